/*
 * Covers the settings screen itself: the summaries built from stored values on opening, and theme
 * and language changes that recreate the screen. It also covers the double back press to close,
 * the feedback and store links, and the rating prompt, which depends on connectivity. Activities
 * started by the screen are read from the application shadow's queue, one per call.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShowTimeConfigActivityTest extends ShowTimeTestBase {

	@Test
	public void opensWithSummariesFromStoredValues() {
		// Gravity 4 shows as Center, and the time prefix and suffix wrap the item name. 3725
		// seconds shows as 01:02:05, and 24-hour mode disables the AM/PM switch.
		prefs.edit().putString("key_showtime_text_gravity", "4").putString("key_pre_time", "<").putString("key_post_time", ">")
				.putInt("key_timer_time_sec", 3725).putString("key_showtime_memo", "Buy milk").putBoolean("key_showtime_show_24hour", true).commit();
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		assertEquals("Center", summary(activity, "key_showtime_text_gravity"));
		assertEquals("<Time>", summary(activity, "key_prepost_time"));
		assertEquals("01:02:05", summary(activity, "key_timer_time"));
		assertEquals("Buy milk", summary(activity, "key_showtime_memo"));
		assertFalse(activity.findPreference("key_showtime_show_ampm").isEnabled());
	}

	@Test
	public void otherThemeRecreatesSameThemeDoesNot() {
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		// Picking a different theme recreates the screen with the black theme; picking the current
		// one again keeps the same instance.
		choose(activity, "key_showtime_theme", 1);
		ShowTimeConfigActivity black = current();
		assertNotSame(activity, black);
		assertEquals(R.style.MyBlackTheme, (int) shadowOf(black).callGetThemeResId());
		assertEquals("Black", summary(black, "key_showtime_theme"));
		choose(black, "key_showtime_theme", 1);
		assertSame(black, current());
	}

	@Test
	public void languageChangesOverlayDateAndAmPm() {
		// Date style 1 makes a date visible, so the language switch can be checked on both the
		// date and the AM/PM marker.
		prefs.edit().putString("key_showtime_date_on", "1").commit();
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		startRequestedService();
		assertTrue(overlayText().matches("(?s).*[AP]M.*"));
		// Choice 2 selects Korean. The change leads to a new service start, and the new text uses
		// the Korean year-month-day markers and the morning/afternoon word.
		choose(activity, "config_language_type", 2);
		assertNotNull(startRequestedService());
		String text = overlayText();
		assertTrue(text, text.matches("(?s).*\\d+년\\d+월\\d+일.*오[전후] .*"));
		assertEquals("한국어", summary(current(), "config_language_type"));
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
		// The app reads the wall clock, which Robolectric does not fake: age the first press instead.
		long first = ReflectionHelpers.getField(activity, "lastBackPressMillis");
		// 2500 ms is past the two-second window, so the next press counts as a new first press,
		// and only the press after it closes the screen.
		ReflectionHelpers.setField(activity, "lastBackPressMillis", first - 2500);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void feedbackShareAndStoreLinks() {
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		tap(activity, "config_etc_email");
		// Feedback mail goes through a chooser wrapping a SENDTO intent with a mailto address.
		Intent mail = chosen();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		tap(activity, "config_etc_share");
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.str_config_etc_google_url)));
		tap(activity, "config_etc_rate");
		assertViews(R.string.str_config_etc_market_url);
		tap(activity, "config_etc_other");
		assertViews(R.string.str_config_etc_market_other_url);

		// With this store flag set, sharing uses the tstore link, and rating first asks which
		// store to open.
		ShowTimeService.isOneStore = true;
		tap(activity, "config_etc_share");
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.str_config_etc_tstore_url)));
		tap(activity, "config_etc_rate");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.str_google_play), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(activity.getString(R.string.str_one_store), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button opens the tstore page.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertViews(R.string.str_config_etc_tstore_url);
	}

	@Test
	public void ratingPromptEveryTenthRunWhileOnline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default mobile network is connected; it is kept so it can be restored
		// later.
		NetworkInfo online = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		assertTrue(online.isConnected());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		// Offline, a launch with the run counter at 9 shows no prompt and leaves the counter at 5.
		prefs.edit().putInt("RUN", 9).commit();
		launch(ShowTimeConfigActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, prefs.getInt("RUN", 0));

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, online);
		prefs.edit().putInt("RUN", 9).commit();
		// Online, the same counter brings up the rating dialog, and answering "later" also leaves
		// 5.
		ShowTimeConfigActivity activity = launch(ShowTimeConfigActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.str_rate_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "later"
		idle();
		assertEquals(5, prefs.getInt("RUN", 0));
	}

	private static String summary(ShowTimeConfigActivity activity, String key) {
		return activity.findPreference(key).getSummary().toString();
	}

	private ShowTimeConfigActivity current() {
		// The base keeps references to launched activities; entry 0 is read as the current screen,
		// which changes when a theme or language change recreates it.
		return (ShowTimeConfigActivity) activities.get(0).get();
	}

	/** The link of the ACTION_VIEW intent the app started last, checked against this URL. */
	private void assertViews(int urlId) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(app.getString(urlId), intent.getDataString());
	}

	/** The intent inside the chooser the app started last. */
	private Intent chosen() {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
