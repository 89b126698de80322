/*
 * Starts ShowTimeService after boot or on a "ShowTimeRestartEvent" broadcast, if either enabling
 * preference is on. On Android M and later without permission to draw overlays, it shows a toast
 * instead.
 */
package wan.util.showtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

public class ShowTimeBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("ShowTimeRestartEvent")) {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Both preferences default to true, so on a fresh install the service is started.
			if(prefs.getBoolean("key_showtime_restart_on", true) || prefs.getBoolean("key_showtime_on", true)){
			// From M on, drawing over other apps needs the user's grant, and without it the
			// service is not started.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.canDrawOverlays(context))) {
				Toast.makeText(context,context.getResources().getString(R.string.str_no_permission),Toast.LENGTH_LONG).show();
			} else {
				Intent bootIntent = new Intent(context, ShowTimeService.class);
				context.startService(bootIntent);
			}
			}
		}
	}

}
