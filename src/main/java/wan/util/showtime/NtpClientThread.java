package wan.util.showtime;

import android.os.Handler;

import org.apache.net.time.TimeClient;

import java.io.IOException;

/**
 * Asks one time server (RFC 868 on TCP port 37) for the time and sends what 0 with the Date, or
 * what 1 on failure. The server list is the system property "showtime.time.servers", a comma
 * separated list of hosts, by default seven public servers.
 */
public class NtpClientThread extends Thread {
	static final String DEFAULT_SERVERS = "time.nist.gov,time-a.nist.gov,time-b.nist.gov,time-c.nist.gov,time-d.nist.gov,utcnist.colorado.edu,utcnist2.colorado.edu";
	private final Handler handler;
	private final int timeout;
	private final int serverIndex;

	public NtpClientThread(Handler handler, int timeout, int serverIndex) {
		this.handler = handler;
		this.timeout = timeout;
		this.serverIndex = serverIndex;
	}

	@Override
	public void run() {
		String[] servers = System.getProperty("showtime.time.servers", DEFAULT_SERVERS).split(",");
		TimeClient client = new TimeClient();
		client.setSoTimeout(timeout);
		try {
			client.connect(servers[serverIndex % servers.length].trim());
			handler.sendMessage(handler.obtainMessage(0, client.getDate()));
		} catch (IOException e) {
			handler.sendEmptyMessage(1);
		} finally {
			client.disconnect();
		}
	}
}
