/*
 * Shows a preference row with a seek bar and its value text, storing an int between the
 * android:min and android:max attributes. The bar works in offsets from min, so the stored value
 * is progress plus min: with min 2 and max 10 the bar runs 0 to 8, and progress 3 stores 5. User
 * moves persist at once if the change listener accepts them, and format decides how the number is
 * shown.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference with a seek bar that stores an int in the range android:min to android:max.
 */
public class ShowTimeProgress extends Preference implements SeekBar.OnSeekBarChangeListener {
	static final String androidNs = "http://schemas.android.com/apk/res/android";
	int min;
	int max;
	int value;
	TextView valueText;

	public ShowTimeProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Missing attributes fall back to 0 and 100.
		min = attrs.getAttributeIntValue(androidNs, "min", 0);
		max = attrs.getAttributeIntValue(androidNs, "max", 100);
		setLayoutResource(R.layout.showtime_progress);
	}

	String format(int value) {
		return String.valueOf(value);
	}

	public void setValue(int value) {
		this.value = value;
		persistInt(value);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			value = getPersistedInt(value);
		} else {
			setValue((Integer) defaultValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.progress_seekbar);
		// The listener is detached while max and progress are set, so these calls are not
		// delivered to onProgressChanged, then attached again.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(max - min);
		seekBar.setProgress(value - min);
		seekBar.setOnSeekBarChangeListener(this);
		valueText = (TextView) view.findViewById(R.id.progress_value);
		valueText.setText(format(value));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user moves are stored; valueText is the one found by the last onBindView.
		if (fromUser && callChangeListener(progress + min)) {
			value = progress + min;
			persistInt(value);
			valueText.setText(format(value));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
