/*
 * Checks the item reorder screen and the per-app filter screen, both reached from the settings
 * screen through startActivityForResult. The reorder test drags rows with synthesized touch events
 * and reads back the stored order, the row toggles and the overlay text, then hands the result to
 * the settings screen. The app list test installs fake packages, fakes usage statistics and
 * controls when AsyncTask work runs. This lets it check both the list contents and how long the
 * progress dialog lives.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

public class ReorderAppListTest extends ShowTimeTestBase {

	@Test
	public void reorderScreen() {
		// Items 0 and 2 swap places, so row 0 shows item 2 and row 2 shows item 0. The distinct
		// date and time prefixes make the overlay's first character show which item is drawn
		// first.
		prefs.edit().putInt("key_order_item0", 2).putInt("key_order_item2", 0).putString("key_showtime_date_on", "3")
				.putString("key_showtime_date_prev", "3").putString("key_pre_date", "D").putString("key_pre_time", "T").commit();
		ShowTimeConfigActivity settings = launch(ShowTimeConfigActivity.class);
		tap(settings, "key_showtime_reorder");
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// Request code 1 is the reorder screen.
		assertEquals(1, started.requestCode);
		ShowTimeDragListActivity reorder = launch(ShowTimeDragListActivity.class, started.intent);
		startRequestedService();
		ListView list = reorder.getListView();
		// Fifteen rows, one per order slot.
		assertEquals(15, list.getCount());
		assertEquals(label(2), list.getItemAtPosition(0));
		assertEquals(label(0), list.getItemAtPosition(2));
		assertTrue(overlayText().startsWith("T"));
		// Starts the drag on the centre of row 2's handle and drops it over the middle of row 0,
		// in list coordinates.
		View handle = list.getChildAt(2).findViewById(R.id.ImageView01);
		int x = handle.getLeft() + handle.getWidth() / 2;
		int y = list.getChildAt(2).getTop() + handle.getTop() + handle.getHeight() / 2;
		int to = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_MOVE, x, to);
		touch(list, MotionEvent.ACTION_UP, x, to);
		// The dragged item is inserted at the top and the others shift down one place, so the
		// first three slots become 0, 2, 1.
		assertEquals(0, prefs.getInt("key_order_item0", -1));
		assertEquals(2, prefs.getInt("key_order_item1", -1));
		assertEquals(1, prefs.getInt("key_order_item2", -1));
		assertEquals(label(0), ((TextView) list.getChildAt(0).findViewById(R.id.TextView01)).getText());
		assertTrue(overlayText().startsWith("D"));
		ToggleButton date = list.getChildAt(0).findViewById(R.id.ToggleButton01);
		assertTrue(date.isChecked());
		// Turning the date toggle off writes style 0; turning it on again restores 3, the value
		// also seeded in key_showtime_date_prev.
		date.performClick();
		assertEquals("0", prefs.getString("key_showtime_date_on", ""));
		assertTrue(overlayText().startsWith("T"));
		date.performClick();
		assertEquals("3", prefs.getString("key_showtime_date_on", ""));
		((ToggleButton) list.getChildAt(1).findViewById(R.id.ToggleButton01)).performClick();
		// Row 1 now holds item 2, and its toggle turned the time display off.
		assertFalse(prefs.getBoolean("key_showtime_time_on", true));
		// Reset asks for confirmation. Afterwards each slot holds its own index again, and row 2's
		// toggle reflects that the time is off.
		reorder.onOptionsItemSelected(new RoboMenuItem(R.id.listOptionReset));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, prefs.getInt("key_order_item1", -1));
		assertEquals(label(1), list.getItemAtPosition(1));
		assertFalse(((ToggleButton) list.getChildAt(2).findViewById(R.id.ToggleButton01)).isChecked());
		((ToggleButton) list.getChildAt(1).findViewById(R.id.ToggleButton01)).performClick();
		// Row 1 holds item 1 after the reset, and its toggle sets a line-break flag.
		assertTrue(prefs.getBoolean("key_showtime_line_break1_on", false));
		// Returning the result makes the settings screen re-read the time switch that was changed
		// on the reorder screen.
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertFalse(((CheckBoxPreference) settings.findPreference("key_showtime_time_on")).isChecked());
		assertNull("line breaks are set on the reorder screen only", settings.findPreference("key_showtime_line_break1_on"));
	}

	@Test
	public void appList() throws Exception {
		prefs.edit().putBoolean("key_showtime_on", false).commit();
		install("x.a", true);
		install("x.b", false);
		// Runs AsyncTask work at once, so the app list is filled during launch.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShowTimeConfigActivity settings = launch(ShowTimeConfigActivity.class);
		tap(settings, "key_showtime_app_list_on");
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// Without usage access, the switch opens the usage access settings with request code 3 and
		// toasts, instead of opening the list.
		assertEquals(3, started.requestCode);
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.intent.getAction());
		assertEquals(app.getString(R.string.str_showtime_usage_stats), ShadowToast.getTextOfLatestToast());
		// Marking access as granted lets the same tap open the app list with request code 2.
		prefs.edit().putBoolean("key_showtime_usage_access", true).commit();
		tap(settings, "key_showtime_app_list_on");
		started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		ShowTimeService service = startRequestedService();
		ListView list = launch(ShowTimeAppListActivity.class, started.intent).getListView();
		int row = -1;
		// x.b has no launcher activity, so it must not be listed; the loop also finds the row of
		// x.a.
		for (int i = 0; i < list.getCount(); i++) {
			String name = ((ApplicationInfo) list.getItemAtPosition(i)).packageName;
			assertNotEquals("x.b", name);
			row = name.equals("x.a") ? i : row;
		}
		View view = list.getChildAt(row);
		assertEquals("x.a", ((TextView) view.findViewById(R.id.app_name)).getText().toString());
		assertNotNull(((ImageView) view.findViewById(R.id.app_icon)).getDrawable());
		// Clicking the row checks its box and stores the package name as a boolean key.
		list.performItemClick(view, row, row);
		assertTrue(((CheckBox) view.findViewById(R.id.app_check)).isChecked());
		assertTrue(prefs.getBoolean("x.a", false));
		// The overlay shows only while the most recently used app is a checked one. It is hidden
		// before any usage, shown after x.a is used, and hidden again once the unchecked x.c is
		// used later.
		assertNull(overlayText());
		used("x.a", 1);
		assertNotNull(overlayText());
		used("x.c", 2);
		assertNull(overlayText());
		List<Runnable> loads = new ArrayList<Runnable>();
		// Queues AsyncTask work instead of running it, so the progress dialog stays up while the
		// activity is torn down.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<ShowTimeAppListActivity> loading = Robolectric.buildActivity(ShowTimeAppListActivity.class).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		loading.pause().stop().destroy();
		assertFalse("a load still running leaves no dialog behind", progress.isShowing());
		// The held load then runs after the activity is gone, and the test fails if that throws.
		loads.get(0).run();
		idle();
	}

	private String label(int item) {
		return app.getString(ToggleItemAdapter.itemNameIds[item]);
	}

	private static void touch(ListView list, int action, int x, int y) {
		// Down time and event time are zero and no modifier keys are set; idling lets the list
		// handle each step before the next one.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	/**
	 * Only a launchable package gets an activity with a MAIN/LAUNCHER filter; the other has just
	 * package and application info.
	 */
	private void install(String name, boolean launchable) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (launchable) {
			ComponentName main = new ComponentName(name, name + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	private void used(String name, long later) {
		long now = System.currentTimeMillis();
		// Adds a daily usage record whose last-use time is later by the given milliseconds, so a
		// bigger value ranks as more recently used.
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
				UsageStatsBuilder.newBuilder().setPackageName(name).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
						.setLastTimeUsed(now + later).build());
	}
}
