/*
 * Checks time synchronisation against a local listener on port 37, using the
 * "showtime.time.servers" property to aim the app at it. Each test starts its own listener thread,
 * which closes when the socket does. The tests drive the app through the settings screen and the
 * service, then wait with await, which keeps idling the main looper until the sync results appear
 * or ten seconds pass.
 */
package wan.util.showtime;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.apache.net.time.TimeClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TimeSyncTest extends ShowTimeTestBase {
	ServerSocket server;
	/**
	 * Counts the connections served. It is volatile because the listener thread writes it and the
	 * test thread reads it.
	 */
	volatile int asked;
	/**
	 * A negative value means the listener computes its answer from the clock.
	 */
	volatile long answer = -1;

	@Before
	public void serve() throws Exception {
		System.setProperty("showtime.time.servers", "127.0.0.1");
		server = new ServerSocket(37, 50, InetAddress.getByName("127.0.0.1"));
		// Answers each connection with a four-byte value: the preset answer if one is set,
		// otherwise the current seconds shifted 100 seconds ahead. syncFromSettings expects that
		// shift back as an offset of about 100000 ms.
		new Thread(() -> {
			try {
				while (true) {
					try (Socket s = server.accept()) {
						asked++;
						new DataOutputStream(s.getOutputStream()).writeInt((int) (answer >= 0 ? answer
								: System.currentTimeMillis() / 1000 + 100 + 2208988800L));
					}
				}
			} catch (Exception e) {
			}
		}).start();
	}

	@After
	public void close() throws Exception {
		// Closing the socket makes accept throw, which ends the listener loop through the
		// swallowed exception.
		server.close();
		System.clearProperty("showtime.time.servers");
	}

	@Test
	public void syncFromSettings() {
		prefs.edit().putInt("key_showtime_adjust_second", 4).commit();
		ShowTimeConfigActivity a = launch(ShowTimeConfigActivity.class);
		startRequestedService();
		tap(a, "key_showtime_sync_on");
		await(() -> a.syncedTime != null);
		long sync = prefs.getLong("key_showtime_sync_sec", 0);
		// The stored offset is expected to be a multiple of 500 and within 2000 of the 100 seconds
		// served.
		assertEquals(0, sync % 500);
		assertEquals(100000, sync, 2000);
		assertEquals(0, prefs.getInt("key_showtime_adjust_second", -1));
		String summary = ShowTimeConfigActivity.syncPreference.getSummary().toString();
		assertTrue(summary.contains(app.getString(R.string.str_showtime_network)));
		assertTrue(summary.contains(app.getString(R.string.str_showtime_system)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.str_showtime_synchronization)));
		assertEquals(sync, shown(), 400);
	}

	@Test
	public void failureNextServerRetryAndUncheck() throws Exception {
		System.setProperty("showtime.time.servers", "127.0.0.2,127.0.0.1");
		ShowTimeConfigActivity a = launch(ShowTimeConfigActivity.class);
		tap(a, "key_showtime_sync_on");
		await(() -> prefs.getInt("NTP", 0) == 1);
		assertTrue(ShowTimeConfigActivity.syncPreference.getSummary().toString().contains("connection fail"));
		new TimeSyncTask(a).run();
		await(() -> a.syncedTime != null);
		assertEquals(1, asked);
		new TimeSyncTask(a).run();
		assertNotNull(a.syncedTime);
		tap(a, "key_showtime_sync_on");
		assertEquals(0, prefs.getLong("key_showtime_sync_sec", -1));
		assertEquals("", ShowTimeConfigActivity.syncPreference.getSummary());
		// The all-ones answer is cast to an int on the wire, and the client is expected to read it
		// back as the unsigned 4294967295.
		answer = 0xFFFFFFFFL;
		TimeClient client = new TimeClient();
		client.connect("127.0.0.1");
		assertEquals(4294967295L, client.readTime());
		client.disconnect();
	}

	@Test
	public void serviceAdjustAndAutoSync() {
		prefs.edit().putBoolean("key_showtime_sync_on", true).putBoolean("key_auto_sync_on", true).commit();
		ShowTimeConfigActivity a = launch(ShowTimeConfigActivity.class);
		ShowTimeService s = startRequestedService();
		await(() -> a.syncedTime != null && s.ntpTime != null);
		ShowTimeConfigActivity.adjustSecondPreference.setValue(3);
		// Setting the adjustment to 3 is expected to add 1500 ms on top of the synced offset.
		assertEquals(ShowTimeService.syncOffsetMs + 1500, shown(), 400);
		int before = asked;
		// An interval of 1 makes the next refresh start another sync, which shows up as a new
		// connection.
		s.autoSyncInterval = 1;
		s.refreshDisplay();
		await(() -> asked > before);
	}

	private long shown() {
		long now = System.currentTimeMillis();
		overlayText();
		// The shift between the service's displayed time and the wall clock read just before the
		// refresh.
		return ShowTimeService.currentTime.getTime() - now;
	}

	private static void await(BooleanSupplier done) {
		// Fails the test once ten seconds pass without the condition holding.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.yield()) {
			assertTrue(System.currentTimeMillis() < end);
			idle();
		}
	}
}
