package wan.util.showtime;

/**
 * The settings screen's tick: while sync is checked and the last attempt failed, it starts the
 * next attempt on the UI thread.
 */
public class TimeSyncTask implements Runnable {
	private final ShowTimeConfigActivity activity;

	public TimeSyncTask(ShowTimeConfigActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ShowTimeConfigActivity.syncPreference != null && ShowTimeConfigActivity.syncPreference.isChecked()
						&& activity.syncedTime == null) {
					activity.startNtpSync();
				}
			}
		});
	}
}
