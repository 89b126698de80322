/*
 * Exercises the settings dialogs and the memo input screen, then follows each value into
 * SharedPreferences, the preference summary and, where it is drawn, the overlay text. The screen
 * is launched with the overlay service running, so the overlay reflects every change. Widgets
 * inside dialogs are reached through view IDs. The time picker and the seek bars are reached by
 * reflection instead.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsDialogsTest extends ShowTimeTestBase {

	/**
	 * Every test here starts from this method, so the service is running before any dialog opens.
	 */
	ShowTimeConfigActivity screen() {
		ShowTimeConfigActivity a = launch(ShowTimeConfigActivity.class);
		startRequestedService();
		return a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void prefixSuffixDialogStoresPairForEachItem() {
		ShowTimeConfigActivity a = screen();
		// Each item gets its own pre/post pair. The summary joins the prefix, the item's own name
		// string and the empty suffix.
		for (String item : "date time battery temperature plug network memo timer memory volume".split(" ")) {
			tap(a, "key_prepost_" + item);
			Dialog dlg = ShadowDialog.getLatestDialog();
			((EditText) dlg.findViewById(R.id.pre_edit)).setText("<" + item);
			((EditText) dlg.findViewById(R.id.post_edit)).setText("");
			dlg.findViewById(R.id.ok_button).performClick();
			idle();
			assertFalse(item, dlg.isShowing());
			assertEquals("<" + item, prefs.getString("key_pre_" + item, null));
			assertEquals(item, "", prefs.getString("key_post_" + item, null));
			int name = a.getResources().getIdentifier("str_prepost_" + item, "string", a.getPackageName());
			assertEquals("<" + item + a.getString(name), a.findPreference("key_prepost_" + item).getSummary());
		}
		// Turning the memo on shows the stored prefix before the default memo text, with the usual
		// trailing space.
		tap(a, "key_showtime_memo_on");
		assertTrue(overlayText().contains("<memo" + a.getString(R.string.str_showtime_memo) + " "));
	}

	@Test
	public void memoInputTypedOrSpokenReachesSummaryAndOverlay() {
		ShowTimeConfigActivity a = screen();
		tap(a, "key_showtime_memo_on");
		tap(a, "key_showtime_memo");
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		String def = a.getString(R.string.str_showtime_memo);
		// Request code 20 is the memo editor, and both extras start as the default memo.
		assertEquals(20, req.requestCode);
		assertEquals(def, req.intent.getStringExtra("MEMO_TEXT"));
		assertEquals(def, req.intent.getStringExtra("MEMO_EDIT"));
		ShowTimeVoiceInputActivity v = launch(ShowTimeVoiceInputActivity.class, req.intent);
		View voice = v.findViewById(R.id.voice_button);
		// With no speech recognizer to resolve, the button only toasts. Registering one makes the
		// same click launch recognition.
		voice.performClick();
		assertEquals(v.getString(R.string.str_no_recognizer), ShadowToast.getTextOfLatestToast());
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "rec";
		ri.activityInfo.name = "rec.Rec";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
		voice.performClick();
		Intent speech = shadowOf(v).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		// Of the returned results, only the first fills the edit box.
		shadowOf(v).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("spoken memo", "other"))));
		assertEquals("spoken memo", v.memoEdit.getText().toString());
		// An empty memo is returned as the default text rather than an empty string.
		type(v, R.id.memo_edit, "");
		v.findViewById(R.id.ok_button).performClick();
		assertEquals(def, shadowOf(v).getResultIntent().getStringExtra("MEMO_TEXT"));
		type(v, R.id.memo_edit, "typed memo");
		v.findViewById(R.id.ok_button).performClick();
		assertTrue(v.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		// Handing the editor's result back updates the summary, the stored memo and the overlay.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
		idle();
		assertEquals("typed memo", a.findPreference("key_showtime_memo").getSummary());
		assertEquals("typed memo", prefs.getString("key_showtime_memo", null));
		assertTrue(overlayText().contains("typed memo"));
	}

	@Test
	public void timerPickerCountdownExpiryAndRepeat() {
		ShowTimeConfigActivity a = screen();
		tap(a, "key_timer_time");
		// The dialog's picker field is read by reflection so the three wheels can be set directly.
		ShowTimeTimePicker p = ReflectionHelpers.getField(ShadowAlertDialog.getLatestAlertDialog(), "picker");
		p.hourPicker.setValue(1);
		p.minutePicker.setValue(2);
		p.secondPicker.setValue(5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("01:02:05", a.findPreference("key_timer_time").getSummary());
		// 1 h 2 min 5 s is 3600 + 120 + 5 = 3725 seconds.
		assertEquals(3725, prefs.getInt("key_timer_time_sec", 0));
		tap(a, "key_timer_on");
		// System.currentTimeMillis runs on in the test, so a few seconds of slack are allowed.
		assertTrue(overlayText().matches("(?s).*\\[01:02:0[0-5]\\].*"));
		tap(a, "key_timer_sound_on");
		final ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
		// Registers a one-second clip for the default ringtone so the fake player can prepare and
		// start it. It also captures the player's shadow when the player is created.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> sound[0] = shadow);
		// Moving the end time into the past expires the timer: the countdown disappears, the sound
		// starts, a toast shows and the timer switch turns off.
		ShowTimeConfigActivity.timerEndMillis = System.currentTimeMillis() - 1;
		assertFalse(overlayText().contains("["));
		assertEquals(ShadowMediaPlayer.State.STARTED, sound[0].getState());
		assertEquals(a.getString(R.string.str_timer_over), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("key_timer_on", true));
		assertFalse(ShowTimeConfigActivity.timerPreference.isChecked());
		// With repeat on, expiry restarts the countdown from the full duration and keeps the timer
		// switch on; clearing toasts first proves that the toast checked is a new one.
		tap(a, "key_timer_repeat");
		tap(a, "key_timer_on");
		ShadowToast.reset();
		ShowTimeConfigActivity.timerEndMillis = System.currentTimeMillis() - 1;
		assertTrue(overlayText().matches("(?s).*\\[01:02:0[0-5]\\].*"));
		assertEquals(a.getString(R.string.str_timer_over), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("key_timer_on", false));
	}

	View row(ShowTimeConfigActivity a, String key) {
		// Builds the preference's row view from the screen's root adapter, so its seek bar and
		// value label can be driven.
		return a.getPreferenceScreen().getRootAdapter().getView(position(a, key), null, a.getListView());
	}

	static String slide(View row, int progress) {
		SeekBar bar = row.findViewById(R.id.progress_seekbar);
		// setProgress reports a change as not made by the user; calling setProgressInternal with
		// fromUser true lets listeners that act only on user changes run, with no animation.
		ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		return ((TextView) row.findViewById(R.id.progress_value)).getText().toString();
	}

	@Test
	public void seekBarsAndColourPickerStoreWhatTheUserSets() {
		ShowTimeConfigActivity a = screen();
		View size = row(a, "key_showtime_text_size");
		SeekBar bar = size.findViewById(R.id.progress_seekbar);
		assertEquals(95, bar.getMax());
		assertEquals(15, bar.getProgress());
		// The shown and stored size is progress + 5, so progress 25 gives 30.
		assertEquals("30", slide(size, 25));
		assertEquals(30, prefs.getInt("key_showtime_text_size", 0));
		View adjust = row(a, "key_showtime_adjust_second");
		// The adjust value is stored as progress − 20 and shown halved: 23 gives 3 and 1.5, and 16
		// gives −4 and −2.0.
		assertEquals("1.5", slide(adjust, 23));
		assertEquals(3, prefs.getInt("key_showtime_adjust_second", 0));
		assertEquals("-2.0", slide(adjust, 16));
		assertEquals(-4, prefs.getInt("key_showtime_adjust_second", 0));
		// Progress 0 is the bottom of the vertical position range, −2000.
		assertEquals("-2000", slide(row(a, "key_showtime_text_pos_y"), 0));
		assertEquals(-2000, prefs.getInt("key_showtime_text_pos_y", 0));
		tap(a, "key_showtime_text_color_outline");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = { R.id.color_alpha, R.id.color_red, R.id.color_green, R.id.color_blue };
		int[] parts = { 255, 10, 20, 30 };
		// Sets alpha, red, green and blue to 255, 10, 20 and 30.
		for (int i = 0; i < 4; i++) {
			((SeekBar) dlg.findViewById(ids[i])).setProgress(parts[i]);
		}
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Color.argb(255, 10, 20, 30), prefs.getInt("key_showtime_text_color_outline", 0));
		// Forcing the alpha byte on means only the RGB parts of the overlay's outline colour are
		// compared.
		assertEquals(Color.rgb(10, 20, 30), overlay().strokeColor | 0xff000000);
	}
}
