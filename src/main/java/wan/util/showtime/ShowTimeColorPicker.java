/*
 * Picks an ARGB colour in a dialog of four seek bars (alpha, red, green, blue), shows it as an
 * eight-digit hex summary and persists it as an int. The bars are set from the current colour when
 * the dialog is bound, each bar movement repaints the preview, and closing with OK persists the
 * bars' combined colour if the change listener accepts it.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A preference that picks an ARGB colour with four seek bars and stores it as an int.
 */
public class ShowTimeColorPicker extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	int color;
	SeekBar[] bars;
	View preview;

	public ShowTimeColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.showtime_color_picker);
	}

	void setColor(int color) {
		this.color = color;
		// For example 0xff00ff00 gives the summary #FF00FF00.
		setSummary(String.format("#%08X", color));
	}

	int pickedColor() {
		// Needs bars from onBindDialogView; each bar's progress is one channel, in alpha, red,
		// green, blue order.
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// The current field is the fallback, which is 0 before any setColor.
			setColor(getPersistedInt(color));
		} else {
			setColor((Integer) defaultValue);
			// A supplied default is persisted at once, so later restores find it stored.
			persistInt(color);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		preview = view.findViewById(R.id.color_preview);
		bars = new SeekBar[] { (SeekBar) view.findViewById(R.id.color_alpha), (SeekBar) view.findViewById(R.id.color_red),
				(SeekBar) view.findViewById(R.id.color_green), (SeekBar) view.findViewById(R.id.color_blue) };
		int[] parts = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < bars.length; i++) {
			bars[i].setProgress(parts[i]);
			bars[i].setOnSeekBarChangeListener(this);
		}
		preview.setBackgroundColor(color);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Nothing is stored on Cancel or when the change listener rejects the colour.
		if (positiveResult && callChangeListener(pickedColor())) {
			setColor(pickedColor());
			persistInt(color);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		preview.setBackgroundColor(pickedColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
