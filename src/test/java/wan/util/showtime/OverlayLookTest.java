/*
 * Robolectric tests, with native graphics so drawn pixels can be checked, of how settings shape
 * the overlay. They cover colours, outline, shadow, transparency, font, background and rainbow
 * colours; window gravity, offsets and burn-in shifts; and shaking, full-screen layout, the lock
 * screen and screen off and on pausing the refresh thread. Each setting is written to shared
 * preferences and idle is called before the overlay or its window params are checked.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayLookTest extends ShowTimeTestBase {

	/**
	 * Launching the settings activity requests the service, which is then started and returned.
	 */
	private ShowTimeService start() {
		launch(ShowTimeConfigActivity.class);
		return startRequestedService();
	}

	/**
	 * Stores the value under the preference type matching its Java type: Integer, Boolean,
	 * otherwise String.
	 */
	private void set(String key, Object value) {
		if (value instanceof Integer) {
			prefs.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Boolean) {
			prefs.edit().putBoolean(key, (Boolean) value).commit();
		} else {
			prefs.edit().putString(key, (String) value).commit();
		}
		idle();
	}

	private WindowManager.LayoutParams params() {
		overlayText();
		return (WindowManager.LayoutParams) overlay().getLayoutParams();
	}

	@Test
	public void appearanceReachesTheOverlay() {
		start();
		set("key_showtime_text_color_trans", 0);
		set("key_showtime_text_color", 0xff00ff00);
		set("key_showtime_outline_on", true);
		set("key_showtime_outline_size", 4);
		set("key_showtime_text_color_outline", 0xffff0000);
		set("key_showtime_shadow_on", false);
		set("key_showtime_text_size", 30);
		overlayText();
		ShowTimeTextView view = overlay();
		// Text size 30 is in sp, so it is compared with 30 sp converted to pixels for the test
		// display.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, app.getResources().getDisplayMetrics()), view.getTextSize(), 0.01);
		assertTrue(view.strokeOn);
		assertEquals(4, view.strokeWidth);
		assertEquals(0xffff0000, view.strokeColor);
		// The view is measured and laid out by hand so it can be drawn into a bitmap of its own
		// size.
		view.measure(0, 0);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int red = 0, green = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int p = bitmap.getPixel(x, y);
				red += p == 0xffff0000 ? 1 : 0;
				green += p == 0xff00ff00 ? 1 : 0;
			}
		}
		// Pure red pixels show the stroke pass painted with the outline colour, and pure green
		// ones show the fill drawn over it.
		assertTrue(red + " outline, " + green + " fill", red > 0 && green > 0);

		set("key_showtime_shadow_on", true);
		set("key_showtime_text_color_shadow", 0xff0000ff);
		set("key_showtime_text_color_trans", 50);
		// Transparency 50 gives text, stroke and shadow an alpha of 0x7f, half of 255 rounded
		// down.
		assertEquals(0x7f00ff00, view.getCurrentTextColor());
		assertEquals(0x7fff0000, view.strokeColor);
		assertEquals(0x7f0000ff, view.getShadowColor());
		// The shadow offset is expected to be the text size divided by 12.5, so 2.4 for size 30.
		assertEquals(30 / 12.5f, view.getShadowDx(), 0.01);
		set("key_showtime_outline_on", false);
		assertFalse(view.strokeOn);
		set("key_showtime_text_font", "3");
		// Font setting "3" is expected to select the monospace typeface.
		assertEquals(Typeface.MONOSPACE, view.getTypeface());
		set("key_showtime_back_color", 0x80123456);
		assertEquals(0x80123456, ((ColorDrawable) view.getBackground()).getColor());
		set("key_showtime_text_color_rainbow", true);
		// With rainbow on, each overlayText call gives a new text colour that keeps the 0x7f
		// alpha.
		overlayText();
		int first = view.getCurrentTextColor();
		overlayText();
		assertNotEquals(first, view.getCurrentTextColor());
		assertNotEquals(0x7f00ff00, first);
		assertEquals(0x7f, Color.alpha(first));
	}

	@Test
	public void positionFollowsGravityOffsetsAndBurnIn() {
		start();
		// By default the overlay window sits at the top centre.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, params().gravity);
		set("key_showtime_text_pos_x", 30);
		set("key_showtime_text_pos_y", 40);
		set("key_showtime_text_gravity", "0");
		// Offsets are ignored until key_showtime_text_pos_on is set.
		assertEquals(0, params().x);
		set("key_showtime_text_pos_on", true);
		assertEquals(30, params().x);
		assertEquals(40, params().y);
		set("key_showtime_text_gravity", "8");
		// Gravity "8" puts the window at bottom right and negates the offsets, so 30 and 40 become
		// -30 and -40, and negative offsets come out positive.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, params().gravity);
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, overlay().getGravity());
		assertEquals(-30, params().x);
		assertEquals(-40, params().y);
		set("key_showtime_text_pos_x", -30);
		set("key_showtime_text_pos_y", -40);
		assertEquals(30, params().x);
		assertEquals(40, params().y);
		set("key_burn_distance", "2");
		set("key_burn_on", true);
		int dx = params().x - 30, dy = params().y - 40;
		// Burn-in distance "2" shifts the window from its set place by 0 or ±4 pixels on each
		// axis, never 0 on both.
		assertTrue(dx + "," + dy, (dx != 0 || dy != 0) && Math.abs(dx) % 4 == 0 && Math.abs(dy) % 4 == 0
				&& Math.abs(dx) <= 4 && Math.abs(dy) <= 4);
	}

	@Test
	public void shakeFullScreenLockAndScreenOff() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A shadow accelerometer is added so the service has a sensor to register with.
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accel);
		ShowTimeService service = start();
		set("key_showtime_shake_on", true);
		// A reading of 1 on every axis is not a shake; a reading of 20 is, and turns the overlay
		// off.
		shake(sensors, accel, 1);
		assertTrue(prefs.getBoolean("key_showtime_on", true));
		shake(sensors, accel, 20);
		assertFalse(prefs.getBoolean("key_showtime_on", true));
		assertNull(overlayText());
		// A calm reading right after must not toggle it again.
		shake(sensors, accel, 0);
		assertFalse("one shake toggles once", prefs.getBoolean("key_showtime_on", true));
		long deadline = System.currentTimeMillis() + 10000;
		// Calm and strong readings alternate until the setting is back on, giving up after 10
		// seconds of wall time; the overlay must show afterwards.
		for (int i = 0; !prefs.getBoolean("key_showtime_on", false) && System.currentTimeMillis() < deadline; i++) {
			shake(sensors, accel, i % 2 * 20);
		}
		assertNotNull(overlayText());

		set("key_showtime_shake_on", false);
		set("key_showtime_fullscreen_on", true);
		set("key_showtime_on", false);
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
		// With key_showtime_on off and the full-screen setting on, a listener view shorter than
		// the real display hides the overlay and pauses refreshing; one as tall as the display
		// shows the overlay and resumes.
		layout(service.layoutListenerView, dm.heightPixels - 50);
		assertNotEquals(View.VISIBLE, overlay().getVisibility());
		assertTrue(paused());
		layout(service.layoutListenerView, dm.heightPixels);
		assertEquals(View.VISIBLE, overlay().getVisibility());
		assertFalse(paused());

		set("key_showtime_on", true);
		// With the keyguard in restricted input mode and the lock setting off, an unlock broadcast
		// leaves no overlay; turning the lock setting on brings it back.
		shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		set("key_showtime_lock_on", false);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertNull(overlayText());
		set("key_showtime_lock_on", true);
		assertNotNull(overlayText());

		assertFalse(paused());
		// Screen off pauses the refresh thread, and screen on resumes it.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(paused());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(paused());
	}

	private void shake(SensorManager sensors, Sensor accel, float v) {
		// Sends one accelerometer event with the same value on all three axes, timestamped now.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
				.setValues(new float[] {v, v, v}).setTimestamp(System.nanoTime()).build());
		idle();
	}

	private void layout(View view, int height) {
		// Lays the view out at the given height and fires its global-layout callbacks by hand, as
		// no real layout pass runs.
		view.layout(0, 0, 1, height);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		idle();
	}

	private boolean paused() {
		// Reads the private paused field of the service's refresh thread.
		return ReflectionHelpers.getField(ShowTimeService.refreshThread, "paused");
	}
}
