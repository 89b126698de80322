/*
 * Runs each test under Robolectric with the overlay permission granted and supplies the steps
 * Android would take on its own: fully set-up activities, the service the app asked to start, taps
 * on settings rows, picks from list dialogs and draining the main looper. Every activity
 * controller and the service controller are kept so teardown can destroy them. Teardown then
 * clears the static fields of ShowTimeConfigActivity and ShowTimeService, so one test's timers,
 * preferences and service state cannot leak into the next. Each helper idles the main looper after
 * acting, so posted work has run before a test asserts.
 */
package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up: the overlay permission granted, the app's statics cleared between tests, and
 * the steps Android takes that Robolectric leaves to the test (starting a requested service).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShowTimeTestBase {
	Application app;
	SharedPreferences prefs;
	/**
	 * Every controller that launch builds, kept so teardown can destroy the activities still
	 * alive.
	 */
	final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	/**
	 * Null while no service is running; startRequestedService sets it and stopService clears it.
	 */
	ServiceController<ShowTimeService> serviceController;

	@Before
	public void setUpBase() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void tearDownBase() {
		for (ActivityController<?> controller : activities) {
			// A test may already have finished an activity, so destroying it again is skipped.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		// The service goes down before the statics are cleared below.
		stopService();
		// The activity's polling timer is stopped before its reference is dropped, so it does not
		// keep running into the next test.
		PollingTimer timer = ReflectionHelpers.getStaticField(ShowTimeConfigActivity.class, "pollingTimer");
		if (timer != null) {
			timer.stopTimer();
		}
		ReflectionHelpers.setStaticField(ShowTimeConfigActivity.class, "pollingTimer", null);
		ReflectionHelpers.setStaticField(ShowTimeConfigActivity.class, "timeSyncTask", null);
		ShowTimeConfigActivity.showTimePreference = null;
		ShowTimeConfigActivity.timerPreference = null;
		ShowTimeConfigActivity.syncPreference = null;
		ShowTimeConfigActivity.adjustSecondPreference = null;
		ShowTimeService.connectivityManager = null;
		ShowTimeService.wifiManager = null;
		ShowTimeService.adsRemoved = false;
		ShowTimeService.isOneStore = false;
	}

	<T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, new Intent(app, activityClass));
	}

	<T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		// setup() drives the activity through create, start and resume, as a real launch would.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		activities.add(controller);
		idle();
		return controller.get();
	}

	/** Brings up the service the app asked for, as Android would after startService. */
	ShowTimeService startRequestedService() {
		// Takes the next queued start request. The method returns null without starting anything
		// when there is none or when it names another class.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null || !intent.getComponent().getClassName().equals(ShowTimeService.class.getName())) {
			return null;
		}
		// Any earlier instance is torn down first, so only one service runs.
		stopService();
		serviceController = Robolectric.buildService(ShowTimeService.class, intent).create().startCommand(0, 1);
		idle();
		return serviceController.get();
	}

	void stopService() {
		// The controller is destroyed only while appContext is set; the refresh timer and
		// appContext are cleared either way.
		if (serviceController != null && ShowTimeService.appContext != null) {
			serviceController.destroy();
		}
		serviceController = null;
		if (ShowTimeService.refreshThread != null) {
			ShowTimeService.refreshThread.stopTimer();
			ShowTimeService.refreshThread = null;
		}
		ShowTimeService.appContext = null;
	}

	/** The overlay's text view, as the window manager holds it, or null. */
	ShowTimeTextView overlay() {
		// The shadow window manager lists the views added to it, and the first ShowTimeTextView
		// among them is the overlay.
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : wm.getViews()) {
			if (view instanceof ShowTimeTextView) {
				return (ShowTimeTextView) view;
			}
		}
		return null;
	}

	String overlayText() {
		// Refreshes first so the text reflects the current time. This needs a running service,
		// because serviceController must be non-null. The result is null when the overlay is
		// absent or not VISIBLE.
		serviceController.get().refreshDisplay();
		ShowTimeTextView view = overlay();
		return (view == null || view.getVisibility() != View.VISIBLE) ? null : view.getText().toString();
	}

	/** The settings row holding the preference with this key. */
	static int position(PreferenceActivity activity, String key) {
		// The root adapter flattens the screen, categories included, into list rows. Rows are
		// matched by identity with the preference that findPreference returns, and a missing key
		// fails with an AssertionError.
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(key)) {
				return i;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps the settings row holding the preference with this key, as a user would. */
	void tap(PreferenceActivity activity, String key) {
		int i = position(activity, key);
		// Passing position and id both as i goes through the list's click handling, as a real tap
		// would.
		activity.getListView().performItemClick(null, i, i);
		idle();
	}

	/** Taps a list setting and picks the option at this index from its dialog. */
	void choose(PreferenceActivity activity, String key, int index) {
		tap(activity, key);
		// The newest alert dialog is the one the list preference just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
