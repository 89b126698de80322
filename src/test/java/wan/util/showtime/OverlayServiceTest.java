/*
 * Drives the overlay service through the settings screen, the boot receiver and system broadcasts,
 * then checks which service start and stop requests were made and what text the overlay draws.
 * Preferences are written straight into the shared prefs before a launch, or changed through taps
 * afterwards. Expected text is rebuilt from ShowTimeService.currentTime, so the test and the
 * service format the same instant. started() and the shadow's stopped-service queue each consume
 * one entry per call, so an assertion sees only the requests made since the previous read.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class OverlayServiceTest extends ShowTimeTestBase {

	/**
	 * Pops the next queued service start, so two calls in a row check two separate requests; null
	 * means nothing was started since the last call.
	 */
	private String started() {
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Formats the instant the service last drew, so a test can build the exact expected string
	 * without racing the clock.
	 */
	private static String fmt(String pattern) {
		return new SimpleDateFormat(pattern).format(ShowTimeService.currentTime);
	}

	/**
	 * Every overlay item ends with a space, hence the trailing blank in the expected text.
	 */
	private void assertTime(String pattern) {
		String text = overlayText();
		assertEquals(fmt(pattern) + " ", text);
	}

	/**
	 * Only Boolean and String values are handled; any other type fails the cast. Idling afterwards
	 * lets the preference change reach the running service before the caller reads the overlay.
	 */
	private void set(String key, Object value) {
		if (value instanceof Boolean) {
			prefs.edit().putBoolean(key, (Boolean) value).commit();
		} else {
			prefs.edit().putString(key, (String) value).commit();
		}
		idle();
	}

	/**
	 * Turns the overlay off before launching, then asserts that the launch itself requested no
	 * service. This leaves the start queue empty for the taps that follow.
	 */
	private ShowTimeConfigActivity launchOff() {
		prefs.edit().putBoolean("key_showtime_on", false).commit();
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		assertNull(started());
		return activity;
	}

	@Test
	public void overlayCheckboxStartsServiceShowsTimeAndStopsIt() {
		ShowTimeConfigActivity activity = launchOff();
		tap(activity, "key_showtime_on");
		// The tap both turns the preference on and requests the service start; by default the
		// 12-hour pattern with seconds and AM/PM is drawn.
		assertNotNull(startRequestedService());
		assertTrue(prefs.getBoolean("key_showtime_on", false));
		assertTime("h:mm:ss aa");
		tap(activity, "key_showtime_on");
		// Switching the same box off stops the service and removes the overlay text.
		assertEquals(ShowTimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(overlayText());
	}

	@Test
	public void otherSwitchesStartServiceAndKeepItRunning() {
		// The shake switch is among those tapped below, so the device is given an accelerometer
		// first.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		ShowTimeConfigActivity activity = launchOff();
		// Fullscreen is tapped first, so when the overlay box is switched back off another switch
		// is still on, and no stop request may appear.
		for (String key : new String[] {"key_showtime_fullscreen_on", "key_showtime_on", "key_showtime_shake_on", "key_showtime_switch_on", "key_showtime_app_list_on"}) {
			tap(activity, key);
			assertEquals(key, ShowTimeService.class.getName(), started());
			if (key.equals("key_showtime_on")) {
				tap(activity, key);
				assertFalse(prefs.getBoolean(key, true));
				assertNull(shadowOf(app).getNextStoppedService());
			}
		}
	}

	@Test
	public void lastSwitchOffStopsService() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		ShowTimeConfigActivity activity = launchOff();
		// Each switch is turned on and straight off again, so none is left on, and every off tap
		// must therefore stop the service.
		for (String key : new String[] {"key_showtime_shake_on", "key_showtime_fullscreen_on", "key_showtime_switch_on"}) {
			tap(activity, key);
			tap(activity, key);
			assertFalse(prefs.getBoolean(key, true));
			assertNotNull(key, shadowOf(app).getNextStoppedService());
		}
	}

	@Test
	public void withoutPermissionAsksStaysOffAndToasts() {
		// With overlay drawing denied, tapping the box asks for the permission instead of turning
		// the box on.
		ShadowSettings.setCanDrawOverlays(false);
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		// Drains any request made while the screen opened, so the next read returns the one the
		// tap makes.
		shadowOf(activity).getNextStartedActivityForResult();
		tap(activity, "key_showtime_on");
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
		CheckBoxPreference box = (CheckBoxPreference) activity.findPreference("key_showtime_on");
		assertFalse(box.isChecked());
		assertNull(started());
		// Request code 11 is the permission answer: a cancelled answer toasts and leaves the box
		// off, and a later OK with the permission granted checks the box and starts the service.
		activity.onActivityResult(11, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.str_no_permission), ShadowToast.getTextOfLatestToast());
		assertFalse(box.isChecked());
		ShadowSettings.setCanDrawOverlays(true);
		activity.onActivityResult(11, Activity.RESULT_OK, null);
		assertTrue(box.isChecked());
		assertEquals(ShowTimeService.class.getName(), started());
	}

	@Test
	public void textFollowsOrderPrefixesBreaksAndBattery() {
		// Entry i is stored as key_order_item<i> and gives each display position its item; the
		// expected text shows the memo, then the time, then the battery group, split by the two
		// enabled breaks.
		int[] order = {10, 9, 2, 11, 4, 5, 6, 0, 1, 3, 7, 8, 12, 13, 14};
		for (int i = 0; i < order.length; i++) {
			prefs.edit().putInt("key_order_item" + i, order[i]).commit();
		}
		prefs.edit().putBoolean("key_showtime_line_break4_on", true).putBoolean("key_showtime_line_break5_on", true)
				.putBoolean("key_showtime_memo_on", true).putString("key_showtime_memo", "Hi").putString("key_pre_memo", "<")
				.putString("key_post_memo", ">").putBoolean("key_showtime_show_24hour", true).putBoolean("key_showtime_show_second", false)
				.putBoolean("key_showtime_show_battery", true).putString("key_showtime_temperature_on", "1")
				.putBoolean("key_showtime_plug_on", true).commit();
		launch(ShowTimeConfigActivity.class);
		startRequestedService();
		// Level 57 becomes (57%), temperature 315 in tenths of a degree becomes [31.5°C], and the
		// USB plug type becomes [USB].
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		idle();
		String text = overlayText();
		assertEquals("<Hi> \n" + fmt("HH:mm") + " \n(57%) [31.5\u00b0C] [USB] ", text);
		set("key_showtime_temperature_on", "2");
		assertTrue(overlayText(), overlayText().contains(" [88.7\u00b0F] "));
	}

	@Test
	public void timeAndDatePatterns() {
		launch(ShowTimeConfigActivity.class);
		startRequestedService();
		set("key_showtime_show_milli", true);
		assertTime("h:mm:ss.SSS aa");
		set("key_showtime_show_ampm", false);
		assertTime("h:mm:ss.SSS");
		set("key_showtime_show_24hour", true);
		assertTime("HH:mm:ss.SSS");
		set("key_showtime_time_on", false);
		set("key_showtime_date_on", "19");
		assertTime("M-d ss.SSS");
		set("key_showtime_date_on", "2");
		String text = overlayText();
		assertTrue(text, text.startsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(ShowTimeService.currentTime) + " "));
		set("key_showtime_date_on", "0");
		set("key_showtime_show_second", false);
		assertNull(overlayText());
		assertEquals(View.INVISIBLE, overlay().getVisibility());
	}

	@Test
	public void networkMemoryAndVolume() {
		// Fakes an active Wi-Fi link with a named network, a signal level reported as 50%, 1536 MB
		// of free memory and a music volume of 7.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNetwork");
		shadowOf(info).setRssi(-70);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1536L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		prefs.edit().putBoolean("key_showtime_time_on", false).putBoolean("key_showtime_show_second", false)
				.putBoolean("key_showtime_network_on", true).putBoolean("key_showtime_ssid_on", true)
				.putBoolean("key_showtime_strength_on", true).putBoolean("key_showtime_memory_on", true)
				.putBoolean("key_showtime_volume_on", true).commit();
		launch(ShowTimeConfigActivity.class);
		startRequestedService();
		// The SSID is cut to eight characters plus a two-dot leader, and free memory is shown in
		// megabytes. The volume maximum is read from the same audio manager, so the assertion does
		// not depend on the device default.
		assertEquals("(HomeNetw\u2025:50%) (RAM:1536MB) (Vol:7/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + ") ", overlayText());
	}

	@Test
	public void bootAndRestartEventStartService() {
		// A boot broadcast starts the service; stopping it then leads to a fresh start request.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNotNull(startRequestedService());
		stopService();
		idle();
		assertEquals(ShowTimeService.class.getName(), started());
	}

	@Test
	public void bootWithoutPermissionOrWithBothOffDoesNotStart() {
		// Without overlay permission the receiver only toasts. With permission it starts the
		// service unless both the restart and the overlay switches are off; turning the overlay
		// back on is enough.
		ShadowSettings.setCanDrawOverlays(false);
		new ShowTimeBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(app.getString(R.string.str_no_permission), ShadowToast.getTextOfLatestToast());
		assertNull(started());
		ShadowSettings.setCanDrawOverlays(true);
		prefs.edit().putBoolean("key_showtime_restart_on", false).putBoolean("key_showtime_on", false).commit();
		new ShowTimeBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(started());
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		new ShowTimeBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ShowTimeService.class.getName(), started());
	}
}
