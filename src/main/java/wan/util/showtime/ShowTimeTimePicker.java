/*
 * Builds a centred row of three number pickers for hours, minutes and seconds, each ranging from 0
 * to its max. setTime fills them and the getters read them back.
 */
package wan.util.showtime;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Hours (0-23), minutes and seconds (0-59) side by side.
 */
public class ShowTimeTimePicker extends LinearLayout {
	final NumberPicker hourPicker;
	final NumberPicker minutePicker;
	final NumberPicker secondPicker;

	public ShowTimeTimePicker(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		hourPicker = addPicker(context, 23);
		minutePicker = addPicker(context, 59);
		secondPicker = addPicker(context, 59);
	}

	/**
	 * Pickers are added in call order, so the constructor's order sets their left-to-right layout.
	 */
	private NumberPicker addPicker(Context context, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		addView(picker);
		return picker;
	}

	public void setTime(int hour, int minute, int second) {
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
		secondPicker.setValue(second);
	}

	public int getHour() {
		return hourPicker.getValue();
	}

	public int getMinute() {
		return minutePicker.getValue();
	}

	public int getSecond() {
		return secondPicker.getValue();
	}
}
