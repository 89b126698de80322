/*
 * Handles the home-screen widget's update and click broadcasts, with the redraw done by
 * ShowTimeService.updateWidget. A click inverts key_showtime_on (default true) and refuses to turn
 * it on without overlay permission on Android 6 and later. Otherwise it commits the change, starts
 * the service when ShowTimeService.appContext is null, and redraws the widget.
 */
package wan.util.showtime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * The 1x1 home-screen widget: its icon shows whether the overlay is on, and a tap (ACTION_CLICK,
 * also sent by the switch notification) flips it.
 */
public class ShowTimeWidget1x1 extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ShowTimeService.updateWidget(context, false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super handles the standard widget broadcasts, such as updates, before the click is
		// checked.
		super.onReceive(context, intent);
		if ("wan.util.showtime.ACTION_CLICK".equals(intent.getAction())) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showTimeOn = !prefs.getBoolean("key_showtime_on", true);
			if (showTimeOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
				Toast.makeText(context, context.getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("key_showtime_on", showTimeOn);
			// commit writes the new value before returning.
			editor.commit();
			if (showTimeOn && ShowTimeService.appContext == null) {
				context.startService(new Intent(context, ShowTimeService.class));
			}
			ShowTimeService.updateWidget(context, false);
		}
	}
}
