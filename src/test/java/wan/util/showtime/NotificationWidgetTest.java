/*
 * Robolectric tests of the foreground notification and the 1x1 widget. They change settings
 * through shared preferences and call idle, then check the service's last foreground notification,
 * the views that the notification and the widget display, and key_showtime_on after clicks.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class NotificationWidgetTest extends ShowTimeTestBase {

	private void set(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
		idle();
	}

	/**
	 * Reads the drawable resource id an ImageView was given through its private mResource field,
	 * which the view does not expose.
	 */
	private static int image(View view, int id) {
		return ReflectionHelpers.getField(view.findViewById(id), "mResource");
	}

	private void click() {
		// Sends the same broadcast that the widget handles as a tap.
		app.sendBroadcast(new Intent("wan.util.showtime.ACTION_CLICK"));
		idle();
	}

	@Test
	public void notificationIconAndSwitch() {
		set("key_showtime_icon_on", true);
		launch(ShowTimeConfigActivity.class);
		ShadowService service = shadowOf(startRequestedService());
		Notification notification = service.getLastForegroundNotification();
		// With the icon setting on, the service is in the foreground with the app's small icon and
		// title and no custom layout.
		assertFalse(service.isForegroundStopped());
		assertEquals(R.drawable.noti, notification.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.str_app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertNull(notification.contentView);
		set("key_showtime_icon_on", false);
		// Turning the icon setting off leaves the foreground.
		assertTrue(service.isForegroundStopped());

		set("key_showtime_switch_on", true);
		// The switch setting brings back a foreground notification, this time with the notibar
		// layout.
		assertFalse(service.isForegroundStopped());
		notification = service.getLastForegroundNotification();
		assertEquals(R.layout.showtime_notibar, notification.contentView.getLayoutId());
		View bar = notification.contentView.apply(app, null);
		assertEquals(R.drawable.toggle_on, image(bar, R.id.imageToggle));
		// Clicking the toggle in the inflated remote views turns the overlay off, and the next
		// notification draws the toggle as off.
		bar.findViewById(R.id.imageToggle).performClick();
		idle();
		assertFalse(prefs.getBoolean("key_showtime_on", true));
		assertNull(overlayText());
		bar = service.getLastForegroundNotification().contentView.apply(app, null);
		assertEquals(R.drawable.toggle_off, image(bar, R.id.imageToggle));
	}

	@Test
	public void widgetShowsAndFlipsTheOverlay() throws Exception {
		set("key_showtime_on", false);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Robolectric drops updateAppWidget(ComponentName, views); the home screen redraws the
		// provider's widgets, so do that here.
		Class<?> host = Class.forName("com.android.internal.appwidget.IAppWidgetService");
		// Every call on the proxied service other than updateAppWidgetProvider does nothing and
		// returns null.
		ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(host.getClassLoader(), new Class<?>[] {host}, (proxy, method, args) -> {
			if (method.getName().equals("updateAppWidgetProvider")) {
				manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
			}
			return null;
		}));
		ShadowAppWidgetManager widgets = shadowOf(manager);
		int id = widgets.createWidget(ShowTimeWidget1x1.class, R.layout.showtime_widget1x1);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		idle();
		// With the overlay off, the first update draws the off icon.
		assertEquals(R.drawable.icon_off, image(widgets.getViewFor(id), R.id.icon));

		// The first click turns the setting on; no service is running yet, so one is started and
		// the overlay shows.
		click();
		assertTrue(prefs.getBoolean("key_showtime_on", false));
		assertNotNull("service started", startRequestedService());
		assertNotNull(overlayText());
		assertEquals(R.drawable.icon_on, image(widgets.getViewFor(id), R.id.icon));

		// A second click turns it off and hides the overlay.
		click();
		assertFalse(prefs.getBoolean("key_showtime_on", true));
		assertNull(overlayText());
		assertEquals(R.drawable.icon_off, image(widgets.getViewFor(id), R.id.icon));
		// A third click turns it on again without starting another service, since the earlier one
		// is still running.
		click();
		assertNull("already running", shadowOf(app).getNextStartedService());
		assertNotNull(overlayText());

		set("key_showtime_on", false);
		// With the service stopped and overlay permission withdrawn, a click to turn on is
		// refused: no service starts, the no-permission toast shows, and the setting and the icon
		// stay off.
		stopService();
		ShadowSettings.setCanDrawOverlays(false);
		click();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.str_no_permission), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("key_showtime_on", true));
		assertEquals(R.drawable.icon_off, image(widgets.getViewFor(id), R.id.icon));
	}
}
