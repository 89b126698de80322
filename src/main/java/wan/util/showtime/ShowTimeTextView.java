package wan.util.showtime;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * A TextView with an outline: the stroke is drawn first and the text fill over it.
 */
public class ShowTimeTextView extends TextView {
	boolean strokeOn = false;
	int strokeWidth = 0;
	int strokeColor = 0xff000000;
	private boolean drawingStroke = false;

	public ShowTimeTextView(Context context) {
		super(context);
	}

	public void setTextStroke(boolean on) {
		strokeOn = on;
		invalidate();
	}

	public void setTextStrokeWidth(int width) {
		strokeWidth = width;
		invalidate();
	}

	public void setTextStrokeColor(int color) {
		strokeColor = color;
		invalidate();
	}

	@Override
	public void invalidate() {
		// Swapping the colour for the stroke pass must not schedule another draw.
		if (!drawingStroke) {
			super.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeOn && strokeWidth > 0) {
			drawingStroke = true;
			ColorStateList fillColors = getTextColors();
			Paint paint = getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(strokeWidth);
			setTextColor(strokeColor);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			setTextColor(fillColors);
			drawingStroke = false;
		}
		super.onDraw(canvas);
	}
}
