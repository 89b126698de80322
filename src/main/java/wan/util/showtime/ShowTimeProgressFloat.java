package wan.util.showtime;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ShowTimeProgress counted in half seconds: 3 is shown as 1.5.
 */
public class ShowTimeProgressFloat extends ShowTimeProgress {

	public ShowTimeProgressFloat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	String format(int value) {
		return String.valueOf(value / 2.0f);
	}
}
