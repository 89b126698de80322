/*
 * Wraps a ShowTimeTimePicker in an alert dialog set to the given time. OK reports the picked hour,
 * minute and second to the listener, and Cancel only closes the dialog.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog holding a ShowTimeTimePicker; OK hands the hours, minutes and seconds to the listener.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTimeSetListener {
		void onTimeSet(ShowTimeTimePicker view, int hourOfDay, int minute, int second);
	}

	private final OnTimeSetListener listener;
	private final ShowTimeTimePicker picker;

	public TimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, int second, boolean is24Hour) {
		super(context);
		this.listener = listener;
		picker = new ShowTimeTimePicker(context);
		picker.setTime(hour, minute, second);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clearing focus first makes a value typed into a picker's field take effect before the
		// values are read.
		picker.clearFocus();
		listener.onTimeSet(picker, picker.getHour(), picker.getMinute(), picker.getSecond());
	}
}
