package wan.util.showtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The service's tick: each run redraws the overlay on the main thread.
 */
public class RefreshHelper implements Runnable {
	private final ShowTimeService service;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			service.refreshDisplay();
		}
	};

	public RefreshHelper(Context context) {
		service = (ShowTimeService) context;
	}

	@Override
	public void run() {
		handler.post(refresh);
	}
}
