package wan.util.showtime;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad. Billing answers unpaid,
 * so the screens still make room for ads (ShowTimeService.adsRemoved stays false).
 */
public class WanAds {

	public WanAds(Activity activity) {
	}

	public void show(Context context) {
	}

	public void destroy() {
	}
}
