/*
 * Lets the user enter a memo by typing or by speech recognition, then returns it to the caller.
 * The intent's MEMO_TEXT is shown as the hint and kept as the fallback, and MEMO_EDIT prefills the
 * field. A recogniser result replaces the field's text with its first match, and OK returns the
 * field's text, or the fallback when the field is empty, as MEMO_TEXT.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The memo input screen: the memo is typed, or spoken through the system's speech recogniser. OK
 * returns it as MEMO_TEXT, or the default MEMO_TEXT when the field is empty.
 */
public class ShowTimeVoiceInputActivity extends Activity {
	static final int voiceRequest = 1;
	EditText memoEdit;
	String defaultText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView for it to apply; theme
		// setting "1" picks the dark style.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("key_showtime_theme", "0").equals("1")) {
			setTheme(R.style.MyBlackTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showtime_voice_input);
		defaultText = getIntent().getStringExtra("MEMO_TEXT");
		memoEdit = (EditText) findViewById(R.id.memo_edit);
		memoEdit.setHint(defaultText);
		memoEdit.setText(getIntent().getStringExtra("MEMO_EDIT"));

		findViewById(R.id.voice_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// When no installed activity handles the speech intent, a toast is shown instead
				// of starting it.
				if (getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
					Toast.makeText(ShowTimeVoiceInputActivity.this, R.string.str_no_recognizer, Toast.LENGTH_LONG).show();
				} else {
					startActivityForResult(intent, voiceRequest);
				}
			}
		});
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = memoEdit.getText().toString();
				setResult(RESULT_OK, new Intent().putExtra("MEMO_TEXT", text.length() > 0 ? text : defaultText));
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for this request that carries data updates the field; a missing
		// or empty result list leaves it unchanged.
		if (requestCode == voiceRequest && resultCode == RESULT_OK && data != null) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && !results.isEmpty()) {
				memoEdit.setText(results.get(0));
			}
		}
	}
}
