/*
 * Runs a background service that draws a configurable line of status text (time, date, battery,
 * temperature, charger, network, memo, countdown timer, free memory, volume) in a system overlay
 * window above other apps. Every setting lives in the default shared preferences: apply* methods
 * copy one setting into fields and the view, and onSharedPreferenceChanged sends each changed key
 * to its apply method and then rebuilds the window layout and redraws. refreshDisplay builds the
 * text in an order stored under key_order_item0..14. A shared PollingTimer thread, broadcast
 * receivers for battery, connectivity, screen and time, and a settings observer drive it. onCreate
 * must set appContext, prefs and windowManager and attach the text view before loadAllSettings
 * runs, because many apply methods touch textView and textLayoutParams. Optional parts include an
 * NTP clock offset, shake-to-toggle with the accelerometer, a burn-in shift of the window and a
 * one-pixel probe view that detects fullscreen apps.
 */
package wan.util.showtime;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class ShowTimeService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

	/**
	 * Set in onCreate and cleared at the end of onDestroy. It is static so the network lookups,
	 * the timer ringtone and RefreshHelper can reach the running service's context; it is null
	 * while no service exists.
	 */
	static Context appContext = null;
	static boolean adsRemoved = false;
	static boolean isOneStore = false;
	int textSize;
	int textColor;
	int backColor;
	int fontIndex;
	int outlineColor;
	int outlineWidth;
	int shadowColor;
	/**
	 * Alpha from 0 to 255, derived from the transparency percentage in applyTextTransparency. It
	 * is applied to the text, outline, shadow and every rainbow colour.
	 */
	int textAlpha;
	int rainbowIndex;
	/**
	 * One polling thread shared through a static field. ensureRefreshThread or onCreate creates it
	 * lazily, and onDestroy stops it and sets it back to null.
	 */
	static PollingTimer refreshThread = null;
	static RefreshHelper refreshHelper = null;
	boolean syncOn;
	boolean plugOn = true;
	boolean networkOn = true;
	boolean iconOn = false;
	boolean appListOn = false;
	boolean strengthOn = true;
	boolean ssidOn = true;
	boolean rainbowOn;
	boolean memoryOn = true;
	boolean volumeOn = true;
	boolean lockOn = true;
	boolean burnOn = false;
	boolean autoSyncOn = false;
	boolean lineBreak1On = false;
	boolean lineBreak2On = false;
	boolean lineBreak3On = false;
	boolean lineBreak4On = false;
	boolean lineBreak5On = false;
	/**
	 * Milliseconds added to System.currentTimeMillis while sync is on. The NTP handler writes it
	 * and also persists it under key_showtime_sync_sec.
	 */
	static long syncOffsetMs;
	Date ntpTime = null;
	/**
	 * Persisted under the "NTP" key and handed to NtpClientThread. It cycles from 0 to
	 * ntpMaxFails-1 as failures accumulate.
	 */
	int ntpFailCount = 0;
	int ntpMaxFails = 7;
	String plugStatus;
	WindowManager windowManager;
	WindowManager.LayoutParams textLayoutParams;
	ShowTimeTextView textView;
	static KeyguardManager keyguardManager;
	/**
	 * One instance reused on every pass; only the time item (id 2) in refreshDisplay sets it. In
	 * the default order the date item runs first, so the date is formatted from the time stored on
	 * the previous pass.
	 */
	static Date currentTime = new Date();
	SimpleDateFormat timeFormat;
	DateFormat dateFormat;
	String batteryText;
	String temperatureText;
	String memoText;
	String timerText;
	String timeText;
	String timePattern = "";
	int batteryLevel;
	float temperature;
	boolean isKorean = false;
	boolean isJapanese = false;
	boolean isChinese = false;
	/**
	 * Follows ACTION_SCREEN_ON and ACTION_SCREEN_OFF; timeReceiver redraws only while this is
	 * true.
	 */
	boolean screenOn = true;
	boolean showTimeOn = true;
	boolean statusBarOn = false;
	boolean showTime = true;
	boolean showSecond = true;
	boolean showMilli = false;
	boolean show24Hour = false;
	boolean showAmPm = true;
	boolean showBattery = true;
	boolean outlineOn = true;
	boolean shadowOn = false;
	boolean restartOn = true;
	boolean shakeOn = false;
	boolean fullscreenOn = false;
	boolean memoOn = true;
	boolean timerOn = false;
	boolean switchOn = false;
	/**
	 * Cached lock-screen state, refreshed on screen and user-present broadcasts. When it is true
	 * and lockOn is false, the text is hidden.
	 */
	boolean keyguardRestricted = false;
	/**
	 * Each step adds 500 ms to the displayed time; for example 3 gives +1500 ms.
	 */
	int adjustSecond;
	int screenHeight;
	/**
	 * Direction of the last burn shift, each value in -1..1; the next shift must pick a different
	 * direction.
	 */
	int burnDx = 0;
	int burnDy = 0;
	/**
	 * Second of the current 12-hour half-day at which the last shift was chosen, so one second
	 * never shifts twice.
	 */
	int burnLastTime = 0;
	/**
	 * Seconds between burn shifts; burnDistance is the pixels moved per direction step. Both come
	 * from resource tables in applyBurnInterval and applyBurnDistance.
	 */
	int burnInterval = 6;
	int burnDistance = 2;
	int burnOffsetX = 0;
	int burnOffsetY = 0;

	/**
	 * Seconds between automatic NTP syncs. lastAutoSyncTime holds the half-day second count of the
	 * last sync and is -1 before any sync.
	 */
	int autoSyncInterval = 6;
	int lastAutoSyncTime = -1;
	
	/**
	 * Reused builder for the overlay text; refreshDisplay clears it at the start of each pass.
	 */
	StringBuffer displayBuffer = new StringBuffer();
	/**
	 * Prefix and suffix strings wrap each item. They are loaded from key_pre_* and key_post_*
	 * preferences, and these defaults apply until then.
	 */
	String preDate = "";
	String postDate = "";
	String preTime = "";
	String postTime = "";
	String preBattery = "(";
	String postBattery = ")";
	String preTemperature = "[";
	String postTemperature = "]";
	String prePlug = "[";
	String postPlug = "]";
	String preNetwork = "(";
	String postNetwork = ")";
	String preMemo = "";
	String postMemo = "";
	String preTimer = "[";
	String postTimer = "]";
	String preMemory = "(";
	String postMemory = ")";
	String preVolume = "(";
	String postVolume = ")";

	/**
	 * One-pixel-wide overlay whose height is compared with the real screen height to detect apps
	 * that fill the screen.
	 */
	View layoutListenerView;
	boolean fullScreenLayout = false;
	static ConnectivityManager connectivityManager = null;
	static WifiManager wifiManager = null;
	/**
	 * dateFormatIndex 0 means no date. temperatureUnit is 0 for none, 1 for Celsius and 2 for
	 * Fahrenheit. shakeLevel indexes shakeValues.
	 */
	int dateFormatIndex = 0;
	int temperatureUnit = 0;
	int shakeLevel = 2;
	boolean customPositionOn = false;
	int positionX = 0;
	int positionY = 0;
	/**
	 * Index 0..8 into a 3x3 anchor grid, read row by row: top, middle, bottom, each as left,
	 * centre, right.
	 */
	int gravityIndex = 0;
	SharedPreferences prefs;

	/**
	 * Last values seen by batteryReceiver. They start at -1 so the first broadcast always counts
	 * as a change.
	 */
	int lastBatteryLevel = -1;
	float lastTemperature = -1;
	/**
	 * While milliseconds are shown, counts passes modulo 25 so the rainbow colour advances once
	 * every 25 passes.
	 */
	int milliCounter = 0;
	SimpleDateFormat dateTextFormat = new SimpleDateFormat();

	/**
	 * Rebuilds the 1x1 home-screen widget. Its icon sends the ACTION_CLICK broadcast and shows the
	 * on image when key_showtime_on is set or forceOn is true, otherwise the off image. It is
	 * static so callers without a service instance can use it.
	 */
	public static void updateWidget(Context ctx, boolean forceOn) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				new Intent("wan.util.showtime.ACTION_CLICK"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		RemoteViews views = new RemoteViews(ctx.getPackageName(),
				R.layout.showtime_widget1x1);
		views.setOnClickPendingIntent(R.id.icon, pendingIntent);

		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		boolean showTimeOn = defaultPrefs.getBoolean("key_showtime_on", true);

		if (showTimeOn || forceOn) {
			views.setImageViewResource(R.id.icon, R.drawable.icon_on);
		} else {
			views.setImageViewResource(R.id.icon, R.drawable.icon_off);
		}

		ComponentName thisWidget = new ComponentName(ctx,
				ShowTimeWidget1x1.class);
		appWidgetManager.updateAppWidget(thisWidget, views);
	}

	// 1px wide, full height overlay used to detect full screen layouts
	private void attachDummyView() {
		// Any failure from addView, for example adding a view that is already attached, is
		// swallowed, so calling this more than once has no effect beyond the first success.
		try {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();

			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			// Being 1 px wide and MATCH_PARENT high, the view's height follows the space the
			// system gives overlays, which layoutListener compares with the real display height.
			params.width = 1;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.format = PixelFormat.TRANSPARENT;
			windowManager.addView(layoutListenerView, params);
		} catch (Exception e) {

		}
	}

	/**
	 * removeLayoutListener is the only caller. During onDestroy it runs inside the try block, so a
	 * failure there is contained.
	 */
	private void detachDummyView() {
		windowManager.removeView(layoutListenerView);
	}

	/**
	 * Reads the volume toggle. When on, it registers a single SettingsObserver on all system
	 * settings so volume changes redraw, and it builds the default suffix from the music stream's
	 * maximum; for example a maximum of 15 gives "/15)". When off, it unregisters the observer and
	 * nulls it so a later enable registers a fresh one.
	 */
	public void applyVolume() {
		volumeOn = prefs.getBoolean("key_showtime_volume_on", false);
		if (volumeOn) {
			// The null check keeps at most one observer registered across repeated calls.
			if (volumeObserver == null) {
				volumeObserver = new SettingsObserver(this, new Handler());
				this.getApplicationContext()
						.getContentResolver()
						.registerContentObserver(Settings.System.CONTENT_URI, true,
								volumeObserver);
			}
			preVolume = prefs.getString("key_pre_volume", "(Vol:");
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// get the max volume
			int maxVolume = am
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			postVolume = prefs.getString("key_post_volume", "/"
					+ maxVolume + ")");
		} else {
			if (volumeObserver != null) {
				this.getApplicationContext().getContentResolver()
						.unregisterContentObserver(volumeObserver);
				volumeObserver = null;
			}
		}
	}

	/**
	 * Size is in sp. The shadow offset is derived from textSize, so applyShadow runs again.
	 */
	public void applyTextSize() {
		textSize = prefs.getInt("key_showtime_text_size", 20);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		applyShadow();

	}

	/**
	 * This and the two position methods below call updateTextPosition and applyGravityToView. Both
	 * read the field gravityIndex rather than their argument, and both need textLayoutParams and
	 * an attached textView.
	 */
	public void applyTextPosition() {
		customPositionOn = prefs.getBoolean("key_showtime_text_pos_on", false);
		updateTextPosition(gravityIndex, false);
		applyGravityToView(gravityIndex);
	}

	public void applyPositionX() {
		positionX = prefs.getInt("key_showtime_text_pos_x", 0);
		updateTextPosition(gravityIndex, false);
		applyGravityToView(gravityIndex);
	}

	public void applyPositionY() {
		positionY = prefs.getInt("key_showtime_text_pos_y", 0);
		updateTextPosition(gravityIndex, false);
		applyGravityToView(gravityIndex);
	}

	/**
	 * The offset is loaded even when sync is off; refreshDisplay adds it only while syncOn is
	 * true.
	 */
	public void applySync() {
		syncOn = prefs.getBoolean("key_showtime_sync_on", false);
		syncOffsetMs = prefs.getLong("key_showtime_sync_sec", 0);
	}

	public void applyAutoSync() {
		autoSyncOn = prefs.getBoolean("key_auto_sync_on", false);
	}

	/**
	 * The preference stores an index into a string array of interval values, not the interval
	 * itself. For example, a stored "2" selects the third entry, which is parsed as seconds.
	 */
	public void applyAutoSyncInterval() {
		String[] entryValues = getResources().getStringArray(
				R.array.str_array_auto_sync_interval_options_times);
		autoSyncInterval = Integer.parseInt(entryValues[Integer
				.parseInt(prefs.getString("key_auto_sync_interval", "6"))]);
	}

	public void applyAdjustSecond() {
		adjustSecond = prefs.getInt("key_showtime_adjust_second", 0);
	}

	/**
	 * The stroke keeps the outline RGB but takes textAlpha, so transparency affects the text and
	 * the outline alike.
	 */
	public void applyOutline() {
		if (outlineOn) {
			textView.setTextStroke(true);
			textView.setTextStrokeWidth(outlineWidth);
			textView.setTextStrokeColor(Color.argb(textAlpha,
					Color.red(outlineColor), Color.green(outlineColor),
					Color.blue(outlineColor)));
		} else {
			textView.setTextStroke(false);
		}
	}

	public void applyOutlineOn() {
		outlineOn = prefs.getBoolean("key_showtime_outline_on", true);
		applyOutline();
	}

	public void applyOutlineWidth() {
		outlineWidth = prefs.getInt("key_showtime_outline_size", 5);
		applyOutline();
	}

	public void applyOutlineColor() {
		outlineColor = prefs.getInt("key_showtime_text_color_outline", Color.BLACK);
		applyOutline();
	}

	/**
	 * The parsed level indexes shakeValues, which has five entries, so only 0..4 are usable.
	 */
	public void applyShakeLevel() {
		String defaultLevel = getResources().getString(
				R.string.str_showtime_shake_level_default_value);
		shakeLevel = Integer.parseInt(prefs.getString(
				"key_showtime_shake_level", defaultLevel));
	}

	/**
	 * Combines with the current textAlpha. During loadAllSettings this runs before
	 * applyTextTransparency, which sets the colour again with the final alpha.
	 */
	public void applyTextColor() {
		textColor = prefs.getInt("key_showtime_text_color", Color.CYAN);
		textView.setTextColor(Color.argb(textAlpha, Color.red(textColor),
				Color.green(textColor), Color.blue(textColor)));
	}

	public void applyBackColor() {
		// Used as stored, alpha included; the default 0 is fully transparent.
		backColor = prefs.getInt("key_showtime_back_color", 0);
		textView.setBackgroundColor(backColor);
	}

	/**
	 * Non-null only while the volume item is enabled.
	 */
	SettingsObserver volumeObserver;

	/**
	 * The shadow is offset by textSize/12.5 px on both axes; for example size 20 gives 1.6. Radius
	 * 0 in the else branch removes the shadow layer.
	 */
	public void applyShadow() {
		if (shadowOn) {
			textView.setShadowLayer(1, textSize / 12.5f, textSize / 12.5f,
					Color.argb(textAlpha, Color.red(shadowColor),
							Color.green(shadowColor), Color.blue(shadowColor)));
		} else {
			textView.setShadowLayer(0, 0, 0, 0);
		}
	}

	public void applyShadowOn() {
		shadowOn = prefs.getBoolean("key_showtime_shadow_on", true);
		applyShadow();
	}

	public void applyShadowColor() {
		shadowColor = prefs.getInt("key_showtime_text_color_shadow", Color.BLACK);
		applyShadow();
	}

	public void applyTextTransparency() {
		// Turns a transparency percentage into alpha. The default 10 gives 100-10 = 90, then
		// 90*255/100 = 229 with integer division. The text, outline and shadow colours are then
		// set again with the new alpha.
		textAlpha = 100 - prefs.getInt("key_showtime_text_color_trans", 10);
		textAlpha = textAlpha * 255 / 100;
		textView.setTextColor(Color.argb(textAlpha, Color.red(textColor),
				Color.green(textColor), Color.blue(textColor)));
		applyOutline();
		applyShadow();
	}

	public void loadGravityIndex() {
		// The default "1" is the top-centre anchor.
		gravityIndex = Integer.parseInt(prefs.getString(
				"key_showtime_text_gravity", "1"));
	}

	public void applyFont() {
		// The index 0..3 selects a typeface in applyTypeface.
		fontIndex = Integer.parseInt(prefs.getString("key_showtime_text_font", "0"));
		applyTypeface(fontIndex);
	}

	public void applyRainbow() {
		// Setting the plain colour here means switching rainbow off restores the normal colour;
		// the colour cycling itself happens in refreshDisplay.
		rainbowOn = prefs.getBoolean("key_showtime_text_color_rainbow", false);
		textView.setTextColor(Color.argb(textAlpha, Color.red(textColor),
				Color.green(textColor), Color.blue(textColor)));
	}

	/**
	 * Registered on the application context for five actions. A locale change rebuilds the time
	 * pattern and date format. User-present rechecks the keyguard. The minute tick redraws only
	 * when the time has no seconds, because polling covers the case with seconds. Time and
	 * time-zone changes redraw. No redraw happens while the screen is off.
	 */
	BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				updateLocaleAndPattern();
				applyDateFormat();
				if (screenOn)
					refreshDisplay();
			}
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				keyguardRestricted = keyguardManager
						.inKeyguardRestrictedInputMode();
				if (screenOn)
					refreshDisplay();
			}
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				if (screenOn && (!showTime || !showSecond))
					refreshDisplay();
			}
			if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
					|| intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				if (screenOn)
					refreshDisplay();
			}
		}
	};

	public void updateLocaleAndPattern() {
		// Sets the three language flags from the default locale, then picks timePattern from the
		// 24-hour, seconds, milliseconds and AM/PM flags. Korean, Chinese and Japanese put the
		// marker first. For example, 12-hour time with seconds and AM/PM gives "h:mm:ss aa" in
		// English and "aa h:mm:ss" in Japanese.
		if (Locale.getDefault().getLanguage().equals("ko")) {
			isKorean = true;
		} else {
			isKorean = false;
		}
		if (Locale.getDefault().getLanguage().equals("ja")) {
			isJapanese = true;
		} else {
			isJapanese = false;
		}
		if (Locale.getDefault().getLanguage().equals("zh")) {
			isChinese = true;
		} else {
			isChinese = false;
		}

		if (show24Hour) {
			if (showSecond) {
				if (showMilli) {
					timePattern = "HH:mm:ss.SSS";
				} else {
					timePattern = "HH:mm:ss";
				}
			} else {
				timePattern = "HH:mm";
			}
		} else {
			if (showSecond) {
				if (showMilli) {
					if (showAmPm) {
						if (isKorean || isChinese || isJapanese) {
							timePattern = "aa h:mm:ss.SSS";
						} else {
							timePattern = "h:mm:ss.SSS aa";
						}
					} else {
						timePattern = "h:mm:ss.SSS";
					}
				} else {
					if (showAmPm) {
						if (isKorean || isChinese || isJapanese) {
							timePattern = "aa h:mm:ss";
						} else {
							timePattern = "h:mm:ss aa";
						}
					} else {
						timePattern = "h:mm:ss";
					}
				}
			} else {
				if (showAmPm) {
					if (isKorean || isChinese || isJapanese) {
						timePattern = "aa h:mm";
					} else {
						timePattern = "h:mm aa";
					}
				} else {
					timePattern = "h:mm";
				}
			}
		}
		// When the main time is off but seconds are on, only seconds are shown, as "ss" or
		// "ss.SSS"; this overrides the pattern chosen above.
		if (!showTime && showSecond) {
			if (showMilli) {
				timePattern = "ss.SSS";
			} else {
				timePattern = "ss";
			}
			timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());

		} else {
			timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
		}
	}

	/*******************************************************************
	 * User settings
	 *******************************************************************/

	public void applyShowSecond() {
		// A changed seconds setting alters timePattern, so the formatter is rebuilt.
		showSecond = prefs.getBoolean("key_showtime_show_second", true);
		updateLocaleAndPattern();
	}

	public void applyShowMilli() {
		showMilli = prefs.getBoolean("key_showtime_show_milli", false);
		// Resetting the counter restarts the rainbow pacing from zero.
		milliCounter = 0;
		updateLocaleAndPattern();
	}

	public void applyShow24Hour() {
		show24Hour = prefs.getBoolean("key_showtime_show_24hour", false);
		updateLocaleAndPattern();
	}

	public void applyShowAmPm() {
		showAmPm = prefs.getBoolean("key_showtime_show_ampm", true);
		updateLocaleAndPattern();
	}

	public void applyShowBattery() {
		// batteryText is rebuilt from the last known level so a new prefix or suffix shows before
		// the next battery broadcast.
		showBattery = prefs.getBoolean("key_showtime_show_battery", false);
		preBattery = prefs.getString("key_pre_battery", "(");
		postBattery = prefs.getString("key_post_battery", ")");
		batteryText = preBattery + batteryLevel + "%" + postBattery;
	}

	public void applyTemperature() {
		// temperatureUnit indexes parallel value and unit tables: 0 is a placeholder, 1 is Celsius
		// and 2 is Fahrenheit, computed as C*1.8+32. For example, 30.0 C with unit 2 becomes
		// "86.0" plus the Fahrenheit unit inside the default brackets. Unit 0 still builds text,
		// but refreshDisplay skips it.
		String temperatureUnitStr = prefs.getString(
				"key_showtime_temperature_on", "0");
		temperatureUnit = Integer.parseInt(temperatureUnitStr);
		float[] temperatureList = { 0, temperature, temperature * 1.8f + 32 };
		String[] unitList = { "", "\u00b0C", "\u00b0F" };
		String temp = String.format("%.1f",
				temperatureList[temperatureUnit]);
		preTemperature = prefs.getString("key_pre_temperature", "[");
		postTemperature = prefs.getString("key_post_temperature", "]");
		temperatureText = preTemperature + temp + unitList[temperatureUnit]
				+ postTemperature;
	}

	public void applyMemo() {
		memoText = prefs.getString("key_showtime_memo", getResources()
				.getString(R.string.str_showtime_memo));
	}

	public void applyLockOn() {
		lockOn = prefs.getBoolean("key_showtime_lock_on", true);
	}

	/**
	 * This and the two burn methods below force a new random offset at once, so the change is
	 * visible immediately.
	 */
	public void applyBurnOn() {
		burnOn = prefs.getBoolean("key_burn_on", false);
		updateTextPosition(gravityIndex, true);
	}

	public void applyBurnInterval() {
		String[] entryValues = getResources().getStringArray(
				R.array.str_array_burn_interval_options_times);
		// The stored value is an index into a resource array of second counts, read the same way
		// as the auto-sync interval.
		burnInterval = Integer.parseInt(entryValues[Integer.parseInt(prefs
				.getString("key_burn_interval", "6"))]);
		updateTextPosition(gravityIndex, true);
	}

	public void applyBurnDistance() {
		String[] entryValues = getResources().getStringArray(
				R.array.str_array_burn_distance_options_pixels);
		burnDistance = Integer.parseInt(entryValues[Integer.parseInt(prefs
				.getString("key_burn_distance", "2"))]);
		updateTextPosition(gravityIndex, true);
	}

	/**
	 * Each line-break flag inserts '\n' at its slot in the item order; the slots are item ids 1,
	 * 3, 7, 9 and 11.
	 */
	public void applyLineBreak1() {
		lineBreak1On = prefs.getBoolean("key_showtime_line_break1_on", false);
	}

	public void applyLineBreak2() {
		lineBreak2On = prefs.getBoolean("key_showtime_line_break2_on", false);
	}

	public void applyLineBreak3() {
		lineBreak3On = prefs.getBoolean("key_showtime_line_break3_on", false);
	}

	public void applyLineBreak4() {
		lineBreak4On = prefs.getBoolean("key_showtime_line_break4_on", false);
	}

	public void applyLineBreak5() {
		lineBreak5On = prefs.getBoolean("key_showtime_line_break5_on", false);
	}

	/**
	 * Observes the system settings URI and its descendants, so any system setting change, not only
	 * volume, triggers a full refreshDisplay on the handler's thread. The Context argument is not
	 * stored.
	 */
	public class SettingsObserver extends ContentObserver {
		public SettingsObserver(Context c, Handler h) {
			super(h);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Update textView
			refreshDisplay();
		}
	}

	/***********************************************************************************
	 * 
	 * Notification
	 * 
	 **********************************************************************************/
	public void updateForegroundState() {
		// Leaves foreground and removes the notification when the icon is off. It then enters
		// foreground again with notification id 1 if the icon should show while the display is on,
		// or if the switch notification is enabled. With the icon off and the switch on, both
		// calls run, and the switch notification replaces the removed one.
		if (!iconOn) {
			stopForeground(true);
		}
		if ((showTimeOn && iconOn) || switchOn) {
			startForeground(1, buildNotification());
		}
	}

	/**
	 * Builds a fixed 28-colour palette at the current alpha and returns the entry after
	 * rainbowIndex, wrapping around. For example, index 27 becomes 0, so the first call after
	 * start returns index 1.
	 */
	public int nextRainbowColor() {
		final int rainbow[] = { Color.argb(textAlpha, 255, 0, 0),
				Color.argb(textAlpha, 254, 32, 0),
				Color.argb(textAlpha, 253, 64, 0),
				Color.argb(textAlpha, 252, 96, 0),
				Color.argb(textAlpha, 250, 128, 0),
				Color.argb(textAlpha, 250, 160, 0),
				Color.argb(textAlpha, 250, 192, 0),
				Color.argb(textAlpha, 253, 224, 0),
				Color.argb(textAlpha, 255, 255, 0),
				Color.argb(textAlpha, 192, 255, 0),
				Color.argb(textAlpha, 128, 255, 0),
				Color.argb(textAlpha, 64, 255, 0),
				Color.argb(textAlpha, 0, 255, 0),
				Color.argb(textAlpha, 0, 192, 64),
				Color.argb(textAlpha, 0, 128, 128),
				Color.argb(textAlpha, 0, 64, 192),
				Color.argb(textAlpha, 0, 0, 255),
				Color.argb(textAlpha, 19, 0, 224),
				Color.argb(textAlpha, 38, 0, 193),
				Color.argb(textAlpha, 57, 0, 162),
				Color.argb(textAlpha, 75, 0, 130),
				Color.argb(textAlpha, 120, 0, 162),
				Color.argb(textAlpha, 165, 0, 193),
				Color.argb(textAlpha, 210, 0, 224),
				Color.argb(textAlpha, 255, 0, 255),
				Color.argb(textAlpha, 255, 0, 192),
				Color.argb(textAlpha, 255, 0, 128),
				Color.argb(textAlpha, 255, 0, 64) };

		rainbowIndex = (rainbowIndex + 1) % rainbow.length;
		return rainbow[rainbowIndex];

	}

	/**
	 * Rebuilds and shows the overlay text. It hides the view when no show condition holds, or on
	 * the lock screen unless lockOn is set. Otherwise it walks 15 slots, appends each enabled item
	 * followed by a space, then advances the rainbow colour, applies the burn shift, may start an
	 * automatic NTP sync, sizes the view and sets the text.
	 */
	public void refreshDisplay() {
		if (textView == null) {
			return;
		}
		// There are three ways to stay visible: the global switch is on, the fullscreen option is
		// on and a fullscreen layout was detected, or the app-list option is on and the foreground
		// app's package is flagged in prefs.
		if (!showTimeOn && !(fullscreenOn && fullScreenLayout) && !(appListOn && isForegroundAppInList())) {
			textView.setVisibility(View.INVISIBLE);
			return;
		}
		if (keyguardRestricted && !lockOn) {
			textView.setVisibility(View.INVISIBLE);
			return;
		} else {
			textView.setVisibility(View.VISIBLE);
		}

		displayBuffer.setLength(0);
		for (int i = 0; i <= 14; i++) {
			// Item ids: 0 date, 2 time, 4 battery, 5 temperature, 6 plug, 8 network, 10 memo, 12
			// timer, 13 memory, 14 volume; 1, 3, 7, 9 and 11 are line breaks. A slot whose key is
			// missing shows its own id, a duplicated id appends twice, and ids outside 0..14
			// append nothing.
			int index = prefs.getInt("key_order_item" + i, i);
			switch(index) {
				case 0:
					// For Korean, Japanese and Chinese, every non-zero index uses dateTextFormat.
					// For other languages, 1..3 use the locale's DateFormat styles and 4 and above
					// use dateTextFormat.
					if (dateFormatIndex > 0) {
						if (isKorean || isJapanese || isChinese) {
							displayBuffer.append(preDate + dateTextFormat.format(currentTime) + postDate);
						} else {
							if (dateFormatIndex > 3) {
								displayBuffer.append(preDate + dateTextFormat.format(currentTime) + postDate);
							} else {
								displayBuffer.append(preDate +
										dateFormat.format(currentTime)
										+ postDate);
							}
						}
						displayBuffer.append(' ');
					}
					break;
				case 1:
					if (lineBreak1On) {
						displayBuffer.append('\n');
					}
					break;
				case 2:
					if (showMilli) {
						// Counts 0..24. At the 10 ms poll interval, 25 passes come to roughly the
						// 250 ms used for rainbow without milliseconds.
						milliCounter = (milliCounter + 1) % 25;
					}
					// Adds adjustSecond*500 ms and, while syncing, the NTP offset. For example,
					// adjust 2 with an offset of 1500 gives now+2500 ms. The clock is read only
					// when id 2 appears in the order.
					if (adjustSecond == 0) {
						if (syncOn) {
							currentTime.setTime(System.currentTimeMillis()+ syncOffsetMs);
						} else {
							currentTime.setTime(System.currentTimeMillis());
						}
					} else {
						if (syncOn) {
							currentTime.setTime(System.currentTimeMillis()+ adjustSecond * 500 + syncOffsetMs);
						} else {
							currentTime.setTime(System.currentTimeMillis()	+ adjustSecond * 500);
						}
					}
					if (showTime || showSecond) {
						timeText = timeFormat.format(currentTime);
						try {
							// For Japanese, AM/PM markers are replaced with their Japanese
							// equivalents. The try block keeps a formatting surprise from stopping
							// the redraw.
							if(isJapanese && timeText.contains("AM")){
								timeText = timeText.replace("AM", "午前");
							}
							if(isJapanese && timeText.contains("PM")){
								timeText = timeText.replace("PM", "午後");
							}
						} catch (Exception e) { }
						displayBuffer.append(preTime + timeText
												+ postTime + " ");
					}
					break;
				case 3:
					if (lineBreak2On) {
						displayBuffer.append('\n');
					}
					break;
				case 4:
					if (showBattery) {
						displayBuffer.append(batteryText + " ");
					}
					break;
				case 5: // Temperature
					if (temperatureUnit > 0) {
						displayBuffer.append(temperatureText + " ");
					}
					break;
				case 6:
					// batteryReceiver sets plugStatus to "AC", "USB" or empty; empty or null adds
					// nothing.
					if (plugOn && plugStatus != null && !plugStatus.equals("")) {
						displayBuffer.append(prePlug + plugStatus + postPlug
								+ " ");
					}
					break;
				case 7:
					if (lineBreak3On) {
						displayBuffer.append('\n');
					}
					break;
				case 8:
					// With Wi-Fi and SSID display on, wifiLabel replaces the type label, for
					// example "(" + "Home:80%" + ")". With SSID off it gives "(WiFi:80%)" when
					// strength is on, or "(LTE)" on mobile. No active connection adds nothing.
					if (networkOn) {
						try {
							final String netType = networkType();
							if (netType != null && netType.length() > 0) {
								if (netType.equals("WiFi") && ssidOn) {
									displayBuffer.append(preNetwork);
								} else {
									displayBuffer.append(preNetwork + netType);
								}
							}
							if (netType != null && netType.equals("WiFi")) {
								displayBuffer.append(wifiLabel(ssidOn,strengthOn));
							}							
							if (netType != null && !netType.isEmpty()) {
								displayBuffer.append(postNetwork + " ");
							}
						} catch (Exception e) {
						}
					}
					break;
				case 9:
					if (lineBreak4On) {
						displayBuffer.append('\n');
					}
					break;
				case 10:
					if (memoOn) {
						displayBuffer.append(preMemo + memoText
												+ postMemo + " ");
					}
					break;
				case 11:
					if (lineBreak5On) {
						displayBuffer.append('\n');
					}
					break;
				case 12: // show timer text
					if (timerOn) {
						long current = System.currentTimeMillis();
						// Whole seconds left until the end time stored on ShowTimeConfigActivity.
						// For example, 3725 s becomes "01:02:05", shown as "[01:02:05]" with the
						// default brackets.
						int remainder = (int) ((ShowTimeConfigActivity.timerEndMillis - current) / 1000L);
						if (remainder > 0) {
							timerText = preTimer
									+ String.format("%02d", remainder / 3600)
									+ ":"
									+ String.format("%02d",
											(remainder % 3600) / 60)
									+ ":"
									+ String.format("%02d", remainder % 60)
									+ postTimer;
							displayBuffer.append(timerText + " ");
						} else {
							// On expiry without repeat, the timer is switched off in prefs and in
							// the config checkbox. With repeat, applyTimer restarts the countdown
							// from key_timer_time_sec and the new remaining time is shown. In both
							// cases a toast appears and an optional sound plays.
							boolean bTimerRepeat = prefs.getBoolean(
									"key_timer_repeat", false);
							if (!bTimerRepeat) {
								timerOn = false;
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("key_timer_on", false);
								if (ShowTimeConfigActivity.timerPreference != null) {
									ShowTimeConfigActivity.timerPreference
											.setChecked(false);
								}
								editor.commit();
							} else {
								applyTimer();
								current = System.currentTimeMillis();
								remainder = (int) ((ShowTimeConfigActivity.timerEndMillis -
										current) / 1000L);
								timerText = preTimer
										+ String.format("%02d",
												remainder / 3600)
										+ ":"
										+ String.format("%02d",
												(remainder % 3600) / 60)
										+ ":"
										+ String.format("%02d", remainder % 60)
										+ postTimer;
								displayBuffer.append(timerText + " ");

							}
							Toast.makeText(
									getApplicationContext(),
									getApplicationContext()
											.getResources()
											.getString(
													R.string.str_timer_over),
									Toast.LENGTH_LONG).show();
							boolean timerSoundOn = prefs
									.getBoolean("key_timer_sound_on", false);
							if (timerSoundOn) {
								// The sound URI comes from key_timer_sound and falls back to the
								// system default notification sound when that key is unset.
								String strUri = prefs
										.getString(
												"key_timer_sound",
												Settings.System.DEFAULT_NOTIFICATION_URI
														.toString());
								// fall back to the default ringtone when the chosen sound can't be played
								boolean ringtonePlayed = false;
								try {
									Ringtone ringtone = RingtoneManager.getRingtone(
											appContext, Uri.parse(strUri));
									if (ringtone != null) {
										ringtone.play();
										ringtonePlayed = true;
									}
								} catch (Exception ex) {
								}
								if (!ringtonePlayed) {
									try {
										MediaPlayer mediaplayer = MediaPlayer
												.create(
														this,
														Settings.System.DEFAULT_RINGTONE_URI);
										// The player is released once playback completes, so each
										// expiry frees its own player.
										mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
												mp.release();
											}
										});
										mediaplayer.start();
									} catch (Exception e) {
									}
								}

							}
							// Without repeat, the writes above have already redrawn the whole text
							// through the change listener, so this pass stops here.
							if (!bTimerRepeat) {
								return;
							}
						}
					}
					break;
				case 13: // memory
					if (memoryOn) {
						displayBuffer
								.append(preMemory + ramLabel() + postMemory
										+ " ");
					}
					break;
				case 14:
					if (volumeOn) {
						displayBuffer.append(preVolume + currentVolume()
								+ postVolume + " ");
					}
					break;
			}
		}

		// Without milliseconds the counter stays 0, so the colour advances on every pass; with
		// milliseconds it advances only when the counter wraps to 0.
		if (rainbowOn && milliCounter == 0) {
			textView.setTextColor(nextRainbowColor());
		}

		if (burnOn) {
			// Between interval boundaries this re-adds the stored offset, so the shifted position
			// persists across passes.
			updateTextPosition(gravityIndex, false);
			applyGravityToView(gravityIndex);

		}

		// Counts seconds since the start of the current 12-hour half (Calendar.HOUR is 0..11). A
		// sync fires when that count is divisible by the interval and differs from the last sync.
		// For example, an interval of 3600 syncs on the hour, but only if some pass lands in that
		// exact second.
		if (autoSyncOn && syncOn) {
			Calendar c = Calendar.getInstance();
			int hh = c.get(Calendar.HOUR);
			int mm = c.get(Calendar.MINUTE);
			int ss = c.get(Calendar.SECOND);
			int seconds = hh * 3600 + mm * 60 + ss;
			if ((seconds % autoSyncInterval) == 0
					&& lastAutoSyncTime != seconds) {
				syncNtp();
				lastAutoSyncTime = seconds;
			}
		}
		// The width is measured from displayBuffer before the text is set, so the view is already
		// sized for the new content.
		updateTextWidth();
		textView.setText(displayBuffer);
	}

	// available memory in MB
	String ramLabel() {
		// availMem is in bytes and is divided by 1048576 with truncation; for example
		// 1,610,612,736 bytes gives "1536". It returns "?" if the lookup throws.
		String ramSize = "?";
		try {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			((ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE))
					.getMemoryInfo(info);
			ramSize = "" + (int) (info.availMem / (1024 * 1024));
		} catch (Exception e) {

		}
		return ramSize;

	}

	int currentVolume() {
		// Reads the music stream, the same stream whose maximum applyVolume puts in the suffix.
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		return currentVolume;
	}

	/**
	 * Creates the shared poller once with a 1000 ms interval, then picks the interval by priority:
	 * 10 ms when milliseconds are shown, 250 ms for rainbow, otherwise 1000 ms. The interval is
	 * written directly on the running thread.
	 */
	public void ensureRefreshThread() {
		if (refreshThread == null) {
			refreshHelper = new RefreshHelper(appContext);
			refreshThread = new PollingTimer(refreshHelper, TIMER_INTERVAL);
			refreshThread.start();
		}
		if (showMilli) {
			refreshThread.interval = 10;
		} else if (rainbowOn) {
			refreshThread.interval = 250;
		} else if (appListOn || showSecond || timerOn || burnOn || memoryOn) {
			refreshThread.interval = 1000;
		} else {
			refreshThread.interval = 1000;
		}
	}

	/**
	 * Polling runs only when the text can be visible and some item changes faster than the minute
	 * tick: app list, rainbow, seconds, timer, burn or memory. Otherwise it pauses and
	 * timeReceiver's minute tick keeps the time current.
	 */
	public void updateRefreshThread() {
		ensureRefreshThread();
		showTimeOn = prefs.getBoolean("key_showtime_on", true);

		if ((showTimeOn || (fullscreenOn && fullScreenLayout) || appListOn)
				&& (appListOn || rainbowOn || showSecond || timerOn || burnOn || memoryOn)) {
			if (refreshThread != null) {
				refreshThread.resumeTimer();
			}
		} else {
			if (refreshThread != null) {
				refreshThread.pauseTimer();
			}
		}
	}

	/***********************************************************************************
	 * 
	 * Network
	 * 
	 **********************************************************************************/

	public String networkType() {
		// Returns "WiFi", "2G", "3G", "LTE" or "MOBILE" for a connected active network, and an
		// empty string otherwise, including for transports other than Wi-Fi or mobile. The manager
		// is cached in a static field and looked up through appContext, so the service must be
		// created first.
		String strType = "";
		try {
			if (connectivityManager == null) {
				connectivityManager = (ConnectivityManager) appContext
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
			}
			if (connectivityManager != null) {
				NetworkInfo activeNetwork = connectivityManager
						.getActiveNetworkInfo();

				if (activeNetwork != null && activeNetwork.isConnected()) {
					if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						strType = "WiFi";
					} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
						// Groups the radio subtype into a generation label; subtypes not listed
						// fall back to "MOBILE".
						switch (activeNetwork.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							strType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							strType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_EDGE:
							strType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_GPRS:
							strType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_HSDPA:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_HSPA:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_HSUPA:
							strType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_IDEN:
							strType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							strType = "LTE";
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
							strType = "3G";
							break;
						default:
							strType = "MOBILE";
						}
					}
				}

			}
		} catch (Exception e) {

		}
		return strType;
	}

	/***********************************************************************************
	 * 
	 * wifiLabel : SSID and signal strength
	 * 
	 **********************************************************************************/
	int rssiToLevel(final int rssi, final int numLevels) {
		// Maps RSSI linearly from MIN_RSSI..MAX_RSSI onto 0..numLevels-1. For example, -70 with
		// 101 levels gives 30*100/45 = 66. An RSSI of 0, or anything at or below -100, gives 0.
		if (rssi == 0 || rssi <= MIN_RSSI) {
			return 0;
		}
		int level = 0;
		if (rssi >= MAX_RSSI) {
			level = numLevels - 1;
		} else {
			float partialValue = rssi - MIN_RSSI;
			float maxValue = MAX_RSSI - MIN_RSSI;
			float numLevelsValue = numLevels - 1;
			if (maxValue != 0.0f) {
				level = (int) (partialValue * numLevelsValue / maxValue);
			}
		}
		return level;
	}

	/**
	 * Builds the Wi-Fi part of the network item. The SSID loses its quotes and is cut to 8
	 * characters plus a trailing mark, and strength is a 0..100 level taken from 101 buckets. It
	 * returns "SSID:NN%", "SSID" or ":NN%" depending on the flags, and an empty string when both
	 * flags are off or a lookup throws.
	 */
	public String wifiLabel(final boolean ssidOn, final boolean strengthOn) {
		try {
			String strSSID = null;
			if (wifiManager == null) {
				wifiManager = (WifiManager) appContext
						.getSystemService(Context.WIFI_SERVICE);
			}
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					strSSID = wifiInfo.getSSID();
					if (strSSID != null) {
						strSSID = strSSID.replace("\"", "");
						if (strSSID.length() > SSID_MAX_LENGTH) {
							strSSID = strSSID.substring(0, SSID_MAX_LENGTH)
									+ "\u2025";
						}
					}

					int signalStrength = 0;
					try {
						final int rssi = wifiInfo.getRssi();
						final int numLevels = 100 + 1;
						// API 14 and above use the platform's calculateSignalLevel; older versions
						// use the linear rssiToLevel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							signalStrength = WifiManager.calculateSignalLevel(
									rssi, numLevels);
						} else {
							signalStrength = rssiToLevel(rssi, numLevels);
						}
					} catch (Exception e) {
					}

					if (ssidOn && strengthOn) {
						return strSSID + ":" + signalStrength + "%";
					} else if (ssidOn && !strengthOn) {
						return strSSID;
					} else if (!ssidOn && strengthOn) {
						return ":" + signalStrength + "%";
					}
				}
			}
		} catch (Exception e) {

		}
		return "";
	}

	/**
	 * Clears ntpTime and starts an NtpClientThread, passing a 5000 argument and the failure count.
	 * The result arrives as a Message: what 0 carries the network Date, and any other value is a
	 * failure. The Handler binds to the calling thread's Looper, so the caller must be a thread
	 * that has one.
	 */
	public void syncNtp() {
		ntpTime = null;
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Calendar c = Calendar.getInstance();
				Date curDate = c.getTime();

				String strNetwork = getResources().getString(
						R.string.str_showtime_network);
				String strSystem = getResources().getString(
						R.string.str_showtime_system);
				String strSync = getResources().getString(
						R.string.str_showtime_synchronization);
				String strFail = getResources().getString(
						R.string.str_showtime_connction_fail);

				if (msg.what == 0) {
					ntpTime = (Date) msg.obj;
					long systemTime = c.getTimeInMillis();
					// Rounds the network-minus-system difference to 500 ms steps and adds half a
					// second. For 2730 ms the remainder is 730, of which 230 is dropped, giving
					// 2500 + 500 = 3000. For -2300 the remainder is -300, giving -2000 + 500 =
					// -1500.
					long diffNtp = ntpTime.getTime() - systemTime;
					long remainderMs = diffNtp % 1000;
					// drop the part below a 500 ms step, then add half a second
					diffNtp = diffNtp - (remainderMs - remainderMs / 500 * 500) + 500;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("key_showtime_sync_sec", diffNtp);
					syncOffsetMs = diffNtp;
					// The manual adjustment is reset because the new offset already carries the
					// correction; the committed write reaches applyAdjustSecond through the
					// preference listener.
					editor.putInt("key_showtime_adjust_second", 0);
					editor.commit();
					if (ShowTimeConfigActivity.adjustSecondPreference != null) {
						ShowTimeConfigActivity.adjustSecondPreference
								.setValue(0);
					}
					if (ShowTimeConfigActivity.syncPreference != null) {
						ShowTimeConfigActivity.syncPreference.setSummary(
								strNetwork + ":" + ntpTime.toLocaleString()
										+ "\n" + strSystem + ":"
										+ curDate.toLocaleString() + "\n"
										+ strSync + ":"
										+ ntpTime.toLocaleString());
					}
					Toast.makeText(
							getApplicationContext(),
							strSync + ":" + ntpTime.toLocaleString(),
							Toast.LENGTH_LONG).show();

				} else {
					if (ShowTimeConfigActivity.syncPreference != null) {
						ShowTimeConfigActivity.syncPreference
								.setSummary(strNetwork + ":" + strFail + "\n"
										+ strSystem + ":"
										+ curDate.toLocaleString());
					}
					// The failure count wraps at ntpMaxFails (7), is stored under "NTP" and is
					// read back in onCreate.
					ntpFailCount = (ntpFailCount + 1) % ntpMaxFails;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("NTP", ntpFailCount);
					editor.commit();
				}
			}
		};
		NtpClientThread ntpClientThread = new NtpClientThread(handler, 5000,
				ntpFailCount);
		ntpClientThread.start();
	}

	/**
	 * On Lollipop and later, takes the package with the latest last-used time among daily usage
	 * stats from the past 1,000,000 ms (about 16.7 minutes). Without usage access the list is
	 * empty and the name becomes "NULL". Older versions take the first running process. It returns
	 * true only if a boolean preference keyed by that package name is set, and false on any
	 * exception.
	 */
	public boolean isForegroundAppInList() {
		try {
			String packageName;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				UsageStatsManager usageStatsManager = ((UsageStatsManager) getSystemService(USAGE_STATS_SERVICE));

				long time = System.currentTimeMillis();
				List<UsageStats> stats = usageStatsManager.queryUsageStats(
						UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000,
						time);
				if (stats != null && stats.size() > 0) {
					// Keyed by last-used time, so lastKey is the most recent; entries with equal
					// times overwrite each other and one survives.
					SortedMap<Long, UsageStats> runningtasks = new TreeMap<Long, UsageStats>();
					for (UsageStats us : stats) {
						runningtasks.put(us.getLastTimeUsed(), us);
					}
					if (runningtasks != null && !runningtasks.isEmpty()) {
						packageName = runningtasks
								.get(runningtasks.lastKey())
								.getPackageName();
					} else {
						packageName = "NULL";
					}
				} else {
					packageName = "NULL";
				}
			} else {
				ActivityManager activityManager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));

				List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
						.getRunningAppProcesses();
				packageName = procInfos.get(0).processName;
			}
			if (prefs.getBoolean(packageName, false)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Indexes by the field gravityIndex; the idx argument is not read. A field value outside 0..8
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public int gravityForIndex(int idx) {
		int gravityValues[] = { Gravity.LEFT | Gravity.TOP,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP,
				Gravity.RIGHT | Gravity.TOP,
				Gravity.LEFT | Gravity.CENTER_VERTICAL,
				Gravity.CENTER,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.BOTTOM,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
				Gravity.RIGHT | Gravity.BOTTOM, };
		return gravityValues[gravityIndex];
	}

	/***********************************************************************************
	 * 
	 * SensorManager
	 * 
	 **********************************************************************************/

	SensorManager sensorManager = null;

	/**
	 * Axis values from the previous sample, used to measure the change between samples.
	 */
	private float lastAccelX;
	private float lastAccelY;
	private float lastAccelZ;
	private float accelX;
	private float accelY;
	private float accelZ;

	private long lastShakeTime;
	/**
	 * Shake strength: 50 times the absolute change in x+y+z between two samples.
	 */
	private float shakeGravity;

	/**
	 * Thresholds by shake level; for example level 2 needs a strength above 1000.
	 */
	private final int[] shakeValues = { 500, 700, 1000, 1500, 2500, };

	private final int shakeLowLevel = 0;
	private final int shakeMidLevel = 1;
	private final int shakeHighLevel = 2;

	/**
	 * Treats a jump in the summed acceleration as a shake. For example, a sum rising from 9.8 to
	 * 31.8 gives 50*22 = 1100, above 1000 at level 2. Shakes closer than 700 ms are ignored. When
	 * shaking is enabled it flips key_showtime_on in prefs, which the preference listener then
	 * applies, and updates the config checkbox. The current values are stored on every event.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			synchronized (this) {
				long eventTime = System.currentTimeMillis();
				final long timeGap = eventTime - lastShakeTime;
				accelX = event.values[0];
				accelY = event.values[1];
				accelZ = event.values[2];

				shakeGravity =
						50 * Math.abs(accelX + accelY + accelZ - lastAccelX - lastAccelY
								- lastAccelZ);

				if (shakeGravity > shakeValues[shakeLevel]
						&& timeGap > 700) {
					lastShakeTime = eventTime;
					if (shakeOn) {
						// A local SharedPreferences shadows the field but points at the same
						// default preferences.
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						if (showTimeOn) {
							editor.putBoolean("key_showtime_on", false);
							if (ShowTimeConfigActivity.showTimePreference != null) {
								ShowTimeConfigActivity.showTimePreference
										.setChecked(false);
							}
						} else {
							editor.putBoolean("key_showtime_on", true);
							if (ShowTimeConfigActivity.showTimePreference != null) {
								ShowTimeConfigActivity.showTimePreference
										.setChecked(true);
							}
						}
						editor.commit();
					}

				}
				lastAccelX = event.values[0];
				lastAccelY = event.values[1];
				lastAccelZ = event.values[2];
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Registers the same receiver five times, one action each. onDestroy's single
	 * unregisterReceiver call removes every filter registered for that receiver.
	 */
	void registerTimeReceivers(Context context) {
		context.getApplicationContext().registerReceiver(timeReceiver,
				new IntentFilter(Intent.ACTION_TIME_TICK));
		context.getApplicationContext().registerReceiver(timeReceiver,
				new IntentFilter(Intent.ACTION_TIME_CHANGED));
		context.getApplicationContext().registerReceiver(timeReceiver,
				new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
		context.getApplicationContext().registerReceiver(timeReceiver,
				new IntentFilter(Intent.ACTION_USER_PRESENT));
		context.getApplicationContext().registerReceiver(timeReceiver,
				new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
	}

	void registerConnectivityReceiver(Context context) {
		context.getApplicationContext().registerReceiver(connectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Setting the manager to null makes registerSensor look it up again next time.
	 */
	void unregisterSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	/**
	 * With notify true the foreground notification is refreshed too; polling is re-evaluated in
	 * every case.
	 */
	public void applyShowTimeOn(boolean notify) {
		showTimeOn = prefs.getBoolean("key_showtime_on", true);
		if (notify) {
			updateForegroundState();
		}
		updateRefreshThread();
	}

	public void applyStatusBar() {
		statusBarOn = prefs.getBoolean("key_showtime_status_on", false);
	}

	public void applyRestartOn() {
		restartOn = prefs.getBoolean("key_showtime_restart_on", true);
	}

	/**
	 * switchOn changes what buildNotification produces, so the change goes through
	 * applyShowTimeOn, which can refresh the notification.
	 */
	public void applySwitch(boolean notify) {
		switchOn = prefs.getBoolean("key_showtime_switch_on", false);
		applyShowTimeOn(notify);
	}

	public void applyShakeOn() {
		shakeOn = prefs.getBoolean("key_showtime_shake_on", false);
		if (shakeOn) {
			registerSensor();
		} else {
			unregisterSensor();
		}
	}

	/**
	 * Index 0 is default, 1 bold, 2 serif, 3 monospace. An out-of-range index is caught and
	 * ignored, so the previous typeface stays.
	 */
	public void applyTypeface(int fontType) {
		final Typeface typefaces[] = { Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
				Typeface.SERIF, Typeface.MONOSPACE, };
		fontIndex = fontType;
		try {
			textView.setTypeface(typefaces[fontIndex]);
		} catch (Exception e) {

		}
	}

	/**
	 * The notify argument is not read; the foreground state is always updated.
	 */
	public void applyIconOn(boolean notify) {
		iconOn = prefs.getBoolean("key_showtime_icon_on", false);
		updateForegroundState();
	}

	void registerBatteryReceiver(Context context) {
		context.getApplicationContext()
				.registerReceiver(batteryReceiver,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Builds the foreground notification; tapping it opens ShowTimeConfigActivity. On Jelly Bean
	 * and later with the switch on, a custom layout adds a toggle image that sends the
	 * ACTION_CLICK broadcast and shows the on or off state. Priority is high when the icon is on
	 * and the display is on, otherwise minimum. Below Jelly Bean MR2 without that case, a bare
	 * Notification is returned.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Notification buildNotification() {
		Notification notification = null;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0,
				new Intent("wan.util.showtime.ACTION_CLICK"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentViews = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn) {
			// in the case of notification
			contentViews = new RemoteViews(appContext.getPackageName(),
					R.layout.showtime_notibar);
			contentViews.setImageViewResource(R.id.custom_noti_icon,
					R.drawable.icon);
			contentViews.setOnClickPendingIntent(R.id.imageToggle,
					pendingIntent);
			if (showTimeOn) {
				contentViews.setImageViewResource(R.id.imageToggle,
						R.drawable.toggle_on);
			} else {
				contentViews.setImageViewResource(R.id.imageToggle,
						R.drawable.toggle_off);
			}
		}

		String strTickerText = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			strTickerText = getResources().getString(
					R.string.str_showtime_text_notification);
		}
		Intent notificationIntent = new Intent(appContext,
				ShowTimeConfigActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0,
				notificationIntent, 0);

		if (iconOn && showTimeOn) {
			notification = new Notification.Builder(appContext)
					.setSmallIcon(R.drawable.noti)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(false)
					.setOngoing(true)
					.setPriority(Notification.PRIORITY_HIGH)
					.setContentIntent(contentIntent)
					.setContentTitle(getResources().getString(R.string.str_app_name))
					.setContentText(strTickerText).build();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (switchOn) {
				notification = new Notification.Builder(appContext)
						.setSmallIcon(R.drawable.noti)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(false)
						.setOngoing(true)
						.setPriority(Notification.PRIORITY_MIN)
						.setContentIntent(contentIntent)
						.setContentTitle(getResources().getString(R.string.str_app_name))
						.setContentText(getResources().getString(
								R.string.str_showtime_text_notification))
						.build();
			} else {
				notification = new Notification.Builder(appContext)
						.setSmallIcon(R.drawable.noti)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setOngoing(false)
						.setPriority(Notification.PRIORITY_MIN)
						.setContentIntent(contentIntent)
						.setContentTitle(getResources().getString(R.string.str_app_name))
						.setContentText(getResources().getString(
								R.string.str_showtime_text_notification))
						.build();
			}

		} else {
			notification = new Notification();
		}

		// The custom layout replaces the builder's standard content when the switch notification
		// is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn) {
			notification.contentView = contentViews;
		}
		return notification;
	}

	/**
	 * RSSI bounds in dBm for rssiToLevel, the SSID character limit for wifiLabel, and the poller's
	 * starting interval in milliseconds.
	 */
	private static final int MIN_RSSI = -100;
	private static final int MAX_RSSI = -55;
	private static final int SSID_MAX_LENGTH = 8;
	private static final int TIMER_INTERVAL = 1000;

	/**
	 * Empty text hides the view. Otherwise the width becomes the widest line measured with the
	 * view's paint, plus the outline on both sides; for example a 180 px line with outline 5 gives
	 * 190.
	 */
	public void updateTextWidth() {
		if (displayBuffer == null || displayBuffer.length() == 0) {
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			return;
		} else {
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
			}
		}
		try {
			String text = displayBuffer.toString();
			String[] lines = text.split("\n");
			float maxWidth = textView.getPaint().measureText(lines[0]);
			// 행바꿈으로 여러줄로 이루어질때 각 끝의 길이를 비교한다.
			for (int i = 1; i < lines.length; i++) {
				float lineWidth = textView.getPaint().measureText(
						lines[i]);
				if (lineWidth > maxWidth) {
					maxWidth = lineWidth;
				}
			}
			if (maxWidth > 0) {
				textView.setWidth((int) maxWidth + outlineWidth * 2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the view lazily and only while appContext is set, so it can run again after
	 * detachTextView cleared the field.
	 */
	public void ensureTextView() {
		if (appContext != null && textView == null) {
			textView = new ShowTimeTextView(appContext);
		}
	}

	/**
	 * Measures the widest line. If it plus a 130 px margin reaches the shorter display side, the
	 * window spans the full width; otherwise it wraps its content. For example, on 1080x1920 a 960
	 * px line gives 1090, which is at least 1080, so the window is full width. Status-bar mode
	 * adds FLAG_LAYOUT_IN_SCREEN. Anchor and offsets come from gravityIndex and the custom
	 * position.
	 */
	WindowManager.LayoutParams buildLayoutParams() {
		float maxW = 0f;
		try {
			String text = displayBuffer.toString();
			String[] lines = text.split("\n");
			maxW = textView.getPaint().measureText(lines[0]);

			for (int i = 1; i < lines.length; i++) {
				float lineWidth = textView.getPaint().measureText(
						lines[i]);
				if (lineWidth > maxW) {
					maxW = lineWidth;
				}
			}
		} catch (Exception e) {
		}

		final Display display = windowManager.getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		int min = displayWidth < displayHeight ? displayWidth : displayHeight;
		if (maxW + 130 >= min) {
			if (statusBarOn) {
				textLayoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						PixelFormat.TRANSLUCENT);
			} else {
				textLayoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						PixelFormat.TRANSLUCENT);
			}
		} else {
			if (statusBarOn) {
				textLayoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						PixelFormat.TRANSLUCENT);
			} else {
				textLayoutParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						PixelFormat.TRANSLUCENT);
			}
		}
		textLayoutParams.horizontalMargin = 0.0f;

		if (customPositionOn) {
			loadGravityIndex();
			
			textLayoutParams.gravity = gravityForIndex(gravityIndex);
			// Right-anchored cells (2, 5, 8) measure x from the right edge and bottom cells (6..8)
			// measure y from the bottom, so the offsets are negated; positive values then always
			// move the text right and down.
			if (gravityIndex == 2 || gravityIndex == 5
					|| gravityIndex == 8) {
				textLayoutParams.x = -positionX;
			} else {
				textLayoutParams.x = positionX;
			}
			if ((gravityIndex >= 6) && (gravityIndex <= 8)) {
				textLayoutParams.y = -positionY;
			} else {
				textLayoutParams.y = positionY;
			}
		} else {
			loadGravityIndex();
			textLayoutParams.gravity = gravityForIndex(gravityIndex);
			textLayoutParams.x = 0;
			textLayoutParams.y = 0;
		}
		return textLayoutParams;
	}

	/**
	 * Builds the layout parameters only if none exist yet, then adds the view to the window. In
	 * onCreate this runs before loadAllSettings, so the first parameters use default fields;
	 * updateTextLayout rebuilds them at the end of onCreate.
	 */
	public void attachTextView() {
		if (textLayoutParams == null) {
			textLayoutParams = buildLayoutParams();
		}
		if (textView != null) {
			windowManager.addView(textView, textLayoutParams);
		}

	}

	/**
	 * textView is set to null only after removeView succeeds; a failed removal leaves the
	 * reference in place.
	 */
	public void detachTextView() {
		if (textView != null) {
			try {
				windowManager.removeView(textView);
				textView = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The order matters. The language flags must be set before applyDateFormat reads them.
	 * textView and textLayoutParams must already exist, because the text, position and burn
	 * methods use them. applyTextTransparency comes after the colour methods so the final colours
	 * carry the computed alpha.
	 */
	public void loadAllSettings() {
		updateLocaleAndPattern();
		// Date
		applyDateFormat();
		applySwitch(false);
		applyIconOn(false);
		applyShowTimeOn(false);
		applyAppListOn();
		applyStatusBar();
		applyTextSize();
		applySync();
		applyAdjustSecond();
		applyOutlineWidth();
		applyFont();
		applyRainbow();
		applyTextColor();
		applyBackColor();
		applyTextPosition();
		applyPositionX();
		applyPositionY();
		applyShadowOn();
		applyShadowColor();
		applyTextTransparency();
		applyOutlineOn();
		applyOutlineColor();
		loadGravityIndex();
		applyShowSecond();
		applyShowMilli();
		applyShow24Hour();
		applyShowAmPm();
		applyShowBattery();
		applyTemperature();
		applyFullscreenOn();
		applyRestartOn();
		applyShakeOn();
		applyShakeLevel();
		applyMemoOn();
		applyMemo();
		applyTimer();
		applyPlugOn();
		applyNetworkOn();
		applyStrengthOn();
		applySsidOn();
		applyTimeOn();
		applyMemoryOn();
		applyVolume();
		applyLockOn();
		applyBurnOn();
		applyBurnInterval();
		applyBurnDistance();
		applyLineBreak1();
		applyLineBreak2();
		applyLineBreak3();
		applyLineBreak4();
		applyLineBreak5();
		applyAutoSync();
		applyAutoSyncInterval();
	}

	/**
	 * Rebuilds the parameters from the current text and settings and pushes them to the attached
	 * view. Any burn offset is dropped until the next updateTextPosition adds it back.
	 */
	public void updateTextLayout() {
		textLayoutParams = buildLayoutParams();
		windowManager.updateViewLayout(textView, textLayoutParams);
	}

	/**
	 * Sets the text alignment inside the view using the field gravityIndex; the parameter only
	 * shadows it.
	 */
	public void applyGravityToView(int gravityIndex) {
		int gravityValues[] = { Gravity.LEFT | Gravity.TOP,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP,
				Gravity.RIGHT | Gravity.TOP,
				Gravity.LEFT | Gravity.CENTER_VERTICAL,
				Gravity.CENTER,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.BOTTOM,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
				Gravity.RIGHT | Gravity.BOTTOM, };
		textView.setGravity(gravityValues[this.gravityIndex]);
	}

	/**
	 * Recomputes anchor and offsets the same way buildLayoutParams does, using the field, then
	 * adds the burn offset and pushes the layout. A new direction is picked when forced or at an
	 * interval boundary: dx and dy each in -1..1, not both zero, and different from the last. For
	 * example, dx=-1 with distance 2 moves x by -2.
	 */
	public void updateTextPosition(int gravityIndex, boolean force) {
		int gravityValues[] = { Gravity.LEFT | Gravity.TOP,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP,
				Gravity.RIGHT | Gravity.TOP,
				Gravity.LEFT | Gravity.CENTER_VERTICAL,
				Gravity.CENTER,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.BOTTOM,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
				Gravity.RIGHT | Gravity.BOTTOM, };
		if (customPositionOn) {
			textLayoutParams.gravity = gravityValues[this.gravityIndex];
			if (this.gravityIndex == 2 || this.gravityIndex == 5
					|| this.gravityIndex == 8) {
				textLayoutParams.x = -positionX;
			} else {
				textLayoutParams.x = positionX;
			}
			if ((this.gravityIndex >= 6) && (this.gravityIndex <= 8)) {
				textLayoutParams.y = -positionY;
			} else {
				textLayoutParams.y = positionY;
			}
		} else {
			textLayoutParams.gravity = gravityValues[this.gravityIndex];
			textLayoutParams.x = 0;
			textLayoutParams.y = 0;
		}

		// burn-in prevention: shift the text by a random offset every interval
		if (burnOn) {
			Calendar c = Calendar.getInstance();
			int hh = c.get(Calendar.HOUR);
			int mm = c.get(Calendar.MINUTE);
			int ss = c.get(Calendar.SECOND);
			int seconds = hh * 3600 + mm * 60 + ss;
			// burnLastTime stops a second shift when several passes land in the same boundary
			// second, as happens with 10 ms polling.
			if (force
					|| ((seconds % burnInterval) == 0 && burnLastTime != seconds)) {
				int dx;
				int dy;
				// Eight non-zero directions exist; excluding the previous one leaves seven, or all
				// eight on the first shift.
				do {
					dx = (int) (Math.random() * 3) - 1;
					dy = (int) (Math.random() * 3) - 1;
				} while ((dx == 0 && dy == 0) || (dx == burnDx && dy == burnDy));
				burnOffsetX = dx * burnDistance;
				burnOffsetY = dy * burnDistance;
				burnDx = dx;
				burnDy = dy;
				burnLastTime = seconds;
			}
			textLayoutParams.x += burnOffsetX;
			textLayoutParams.y += burnOffsetY;
		}
		windowManager.updateViewLayout(textView, textLayoutParams);
	}

	/**
	 * Creates and attaches the probe view on the first call, then registers the global layout
	 * listener on it.
	 */
	void attachLayoutListener() {
		if (layoutListenerView == null) {
			layoutListenerView = new View(this);
			if (layoutListenerView != null) {
				attachDummyView();
			}
		}
		if (layoutListenerView != null) {
			layoutListenerView.getViewTreeObserver()
					.addOnGlobalLayoutListener(layoutListener);
		}
	}

	/**
	 * Before Jelly Bean only the older removal method exists. The probe view is detached and set
	 * to null so the next attach creates a new one.
	 */
	void removeLayoutListener() {
		if (layoutListenerView != null) {
			ViewTreeObserver vto = layoutListenerView.getViewTreeObserver();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				vto.removeGlobalOnLayoutListener(layoutListener);
			} else {
				vto.removeOnGlobalLayoutListener(layoutListener);
			}
			detachDummyView();
			layoutListenerView = null;
		}
	}

	void registerScreenReceivers(Context context) {
		context.getApplicationContext().registerReceiver(screenReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.getApplicationContext().registerReceiver(screenReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Listens to the first accelerometer reported, at normal delay; an empty sensor list registers
	 * nothing.
	 */
	void registerSensor() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (!list.isEmpty()) {
				sensorManager.registerListener(this, list.get(0),
						SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, list.get(0),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	/**
	 * Screen on: re-evaluates polling, refreshes the keyguard state and redraws. Screen off:
	 * pauses polling and refreshes the keyguard state before the final redraw.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// Screen on
				screenOn = true;
				updateRefreshThread();
				keyguardRestricted = keyguardManager
						.inKeyguardRestrictedInputMode();
				refreshDisplay();
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Screen off
				screenOn = false;
				if (refreshThread != null) {
					refreshThread.pauseTimer();
				}
				keyguardRestricted = keyguardManager
						.inKeyguardRestrictedInputMode();
				refreshDisplay();
			}
		}
	};

	/**
	 * Reads the real display height (real metrics from API 17) and compares it with the probe
	 * view's height; equal heights mean the foreground layout fills the screen. For example, 1920
	 * equals 1920 in a fullscreen game but not 1845 with bars. Entering fullscreen while the
	 * display is off makes sure the view exists and restarts polling; leaving fullscreen always
	 * re-evaluates and redraws.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (windowManager != null) {
				DisplayMetrics dm = new DisplayMetrics();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					windowManager.getDefaultDisplay().getRealMetrics(dm);
				} else {
					windowManager.getDefaultDisplay().getMetrics(dm);
				}
				screenHeight = dm.heightPixels;
			}
			if (layoutListenerView != null) {
				if (screenHeight == layoutListenerView.getHeight()) {
					fullScreenLayout = true;
					if (!showTimeOn) {
						ensureTextView();
						updateRefreshThread();
						refreshDisplay();
					}
				} else {
					fullScreenLayout = false;
					updateRefreshThread();
					refreshDisplay();
				}
			}
		}
	};

	/**
	 * Any connectivity change redraws so the network item follows the new connection.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				refreshDisplay();
			}
		}
	};

	/**
	 * Sets plugStatus to AC, USB or empty for other sources, and redraws at once. Level and
	 * temperature are then read; EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2
	 * C, or "88.2" in Fahrenheit. A second redraw happens only if the level or temperature
	 * changed.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean refresh = false;
			int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			switch (status) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				plugStatus = "AC";
				refreshDisplay();
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				plugStatus = "USB";
				refreshDisplay();
				break;
			default:
				plugStatus = "";
				refreshDisplay();
				break;
			}
			if (batteryLevel == 0
					|| intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				batteryText = preBattery + batteryLevel + "%"
						+ postBattery;

				temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
				temperature /= 10;

				float[] temperatureList = { 0, temperature,
						temperature * 1.8f + 32 };
				String[] unitList = { "", "\u00b0C", "\u00b0F" };
				String temp = String.format("%.1f",
						temperatureList[temperatureUnit]);
				temperatureText = preTemperature + temp
						+ unitList[temperatureUnit] + postTemperature;
			}

			if (lastBatteryLevel != batteryLevel) {
				lastBatteryLevel = batteryLevel;
				refresh = true;
			}
			if (lastTemperature != temperature) {
				lastTemperature = temperature;
				refresh = true;
			}
			if (refresh) {
				refreshDisplay();
			}

		}
	};

	/***********************************************************************************
	 * 
	 * Load
	 * 
	 **********************************************************************************/

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service runs only as a started service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// appContext must be set first, because ensureTextView, the network lookups and
		// RefreshHelper read it.
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		ShowTimeLanguage.setLanguage(appContext,
				Integer.parseInt(prefs.getString("config_language_type", "0")));

		registerBatteryReceiver(appContext);
		registerConnectivityReceiver(appContext);
		registerScreenReceivers(appContext);
		registerTimeReceivers(appContext);
		// Restores the NTP failure count saved by the sync handler.
		ntpFailCount = prefs.getInt("NTP", 0);
		keyguardManager = (KeyguardManager) appContext
				.getApplicationContext().getSystemService(KEYGUARD_SERVICE);
		windowManager = (WindowManager) appContext
				.getApplicationContext().getSystemService(WINDOW_SERVICE);
		ensureTextView();
		attachTextView();
		loadAllSettings();
		// One sync at start-up when sync is enabled; after that, syncs come only from
		// refreshDisplay's auto-sync check.
		if (syncOn) {
			syncNtp();
		}
		if (layoutListenerView == null) {
			layoutListenerView = new View(this);
		}
		if (layoutListenerView != null) {
			attachDummyView();
		}
		attachLayoutListener();
		updateRefreshThread();
		updateTextPosition(gravityIndex, false);
		applyGravityToView(gravityIndex);
		refreshDisplay();

		// If loading already created the poller through updateRefreshThread, it is resumed here.
		if (refreshThread == null) {
			refreshHelper = new RefreshHelper(appContext);
			refreshThread = new PollingTimer(refreshHelper, TIMER_INTERVAL);
			refreshThread.start();
		} else {
			refreshThread.resumeTimer();
		}
		updateForegroundState();
		// Rebuilds the parameters now that displayBuffer holds real text, so the full-width
		// decision uses its measured width.
		updateTextLayout();
	}

	@Override
	public void onDestroy() {
		// The restart broadcast is sent only while the display setting is on.
		if (showTimeOn) {
			Intent intent = new Intent("ShowTimeRestartEvent");
			sendBroadcast(intent);
		}
		super.onDestroy();
		// All unregister steps share one try block, so a failure in one step skips the steps after
		// it.
		try {
			if (volumeObserver != null) {
				getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
			}
			detachTextView();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			// receivers were registered on the application context
			getApplicationContext().unregisterReceiver(batteryReceiver);
			getApplicationContext().unregisterReceiver(connectivityReceiver);
			getApplicationContext().unregisterReceiver(screenReceiver);
			getApplicationContext().unregisterReceiver(timeReceiver);
			removeLayoutListener();
			unregisterSensor();
		} catch (Exception e) {
		}
		if (refreshThread != null) {
			try {
				refreshThread.stopTimer();
				refreshThread = null;
				refreshHelper = null;
			} catch (Exception e) {
			}
		}
		// Cleared last, after the view and receivers are gone, so nothing started above loses its
		// context early.
		appContext = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		super.onStartCommand(intent, flags, startId);
		if (iconOn) {
			startForeground(1, buildNotification());
		}
		return START_STICKY;
	}

	/***********************************************************************************
	 * 
	 * User settings
	 * 
	 **********************************************************************************/

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Sends each key to its apply method; keys that affect polling also call
		// updateRefreshThread. After every key, including unknown ones and the service's own
		// writes such as "NTP" and key_showtime_sync_sec, it rebuilds the layout and redraws.
		if (key.equals("key_showtime_on")) {
			applyShowTimeOn(true);
			// Keeps the home-screen widget icon in step with the setting.
			updateWidget(this, false);
		} else if (key.equals("key_showtime_status_on")) {
			applyStatusBar();
		} else if (key.equals("key_showtime_text_size")) {
			applyTextSize();
		} else if (key.equals("key_showtime_sync_on")) {
			applySync();
		} else if (key.equals("key_showtime_adjust_second")) {
			applyAdjustSecond();
		} else if (key.equals("key_showtime_text_pos_on")) {
			applyTextPosition();
		} else if (key.equals("key_showtime_text_pos_x")) {
			applyPositionX();
		} else if (key.equals("key_showtime_text_pos_y")) {
			applyPositionY();
		} else if (key.equals("key_showtime_outline_size")) {
			applyOutlineWidth();
		} else if (key.equals("key_showtime_memo")) {
			applyMemo();
		} else if (key.equals("key_showtime_text_color")) {
			applyTextColor();
		} else if (key.equals("key_showtime_back_color")) {
			applyBackColor();
		} else if (key.equals("key_showtime_text_color_outline")) {
			applyOutlineColor();
		} else if (key.equals("key_showtime_text_color_shadow")) {
			applyShadowColor();
		} else if (key.equals("key_showtime_text_color_trans")) {
			applyTextTransparency();
		} else if (key.equals("key_showtime_text_color_rainbow")) {
			applyRainbow();
			updateRefreshThread();
		} else if (key.equals("key_showtime_show_second")) {
			applyShowSecond();
			updateRefreshThread();
		} else if (key.equals("key_showtime_show_milli")) {
			applyShowMilli();
			updateRefreshThread();
		} else if (key.equals("key_showtime_show_24hour")) {
			applyShow24Hour();
		} else if (key.equals("key_showtime_show_ampm")) {
			applyShowAmPm();
		} else if (key.equals("key_showtime_show_battery")) {
			applyShowBattery();
		} else if (key.equals("key_showtime_shadow_on")) {
			applyShadowOn();
		} else if (key.equals("key_showtime_outline_on")) {
			applyOutlineOn();
		} else if (key.equals("key_showtime_restart_on")) {
			applyRestartOn();
		} else if (key.equals("key_showtime_date_on")) {
			updateLocaleAndPattern();
			applyDateFormat();
			updateRefreshThread();
		} else if (key.equals("key_showtime_temperature_on")) {
			applyTemperature();
		} else if (key.equals("key_showtime_fullscreen_on")) {
			applyFullscreenOn();
		} else if (key.equals("key_showtime_shake_on")) {
			applyShakeOn();
		} else if (key.equals("key_showtime_memo_on")) {
			applyMemoOn();
		} else if (key.equals("key_timer_on")) {
			applyTimer();
			updateRefreshThread();
		} else if (key.equals("key_showtime_switch_on")) {
			applySwitch(true);
		} else if (key.equals("key_showtime_plug_on")) {
			applyPlugOn();
		} else if (key.equals("key_showtime_network_on")) {
			applyNetworkOn();
		} else if (key.equals("key_showtime_strength_on")) {
			applyStrengthOn();
		} else if (key.equals("key_showtime_app_list_on")) {
			applyAppListOn();
		} else if (key.equals("key_showtime_ssid_on")) {
			applySsidOn();
		} else if (key.equals("key_showtime_time_on")) {
			applyTimeOn();
			updateRefreshThread();
		} else if (key.equals("key_showtime_memory_on")) {
			applyMemoryOn();
			updateRefreshThread();
		} else if (key.equals("key_showtime_volume_on")) {
			applyVolume();
		} else if (key.equals("key_showtime_text_gravity")) {
			loadGravityIndex();
			updateTextPosition(gravityIndex, false);
			applyGravityToView(gravityIndex);
		} else if (key.equals("key_showtime_text_font")) {
			applyFont();
		} else if (key.equals("key_showtime_shake_level")) {
			applyShakeLevel();	
		} else if (key.equals("key_showtime_lock_on")) {
			applyLockOn();
		} else if (key.equals("key_showtime_icon_on")) {
			applyIconOn(true);
		} else if (key.equals("key_burn_on")) {
			applyBurnOn();
			updateRefreshThread();
		} else if (key.equals("key_burn_interval")) {
			applyBurnInterval();
			updateRefreshThread();
		} else if (key.equals("key_burn_distance")) {
			applyBurnDistance();
		} else if (key.equals("key_pre_date")
				|| key.equals("key_post_date")) {
			applyDateFormat();
		} else if (key.equals("key_pre_time")
				|| key.equals("key_post_time")) {
			applyTimeOn();
		} else if (key.equals("key_pre_battery")
				|| key.equals("key_post_battery")) {
			applyShowBattery();
		} else if (key.equals("key_pre_temperature")
				|| key.equals("key_post_temperature")) {
			applyTemperature();
		} else if (key.equals("key_pre_plug")
				|| key.equals("key_post_plug")) {
			applyPlugOn();
		} else if (key.equals("key_pre_network")
				|| key.equals("key_post_network")) {
			applyNetworkOn();
		} else if (key.equals("key_pre_memo")
				|| key.equals("key_post_memo")) {
			applyMemoOn();
		} else if (key.equals("key_pre_timer")
				|| key.equals("key_post_timer")) {
			applyTimer();
		} else if (key.equals("key_pre_memory")
				|| key.equals("key_post_memory")) {
			applyMemoryOn();
		} else if (key.equals("key_pre_volume")
				|| key.equals("key_post_volume")) {
			applyVolume();
		} else if (key.equals("key_showtime_line_break1_on")) {
			applyLineBreak1();
		} else if (key.equals("key_showtime_line_break2_on")) {
			applyLineBreak2();
		} else if (key.equals("key_showtime_line_break3_on")) {
			applyLineBreak3();
		} else if (key.equals("key_showtime_line_break4_on")) {
			applyLineBreak4();
		} else if (key.equals("key_showtime_line_break5_on")) {
			applyLineBreak5();
		} else if (key.equals("key_auto_sync_on")) {
			applyAutoSync();
		} else if (key.equals("key_auto_sync_interval")) {
			applyAutoSyncInterval();
		}
		updateTextLayout();
		refreshDisplay();
	}

	/*******************************************************************
	 * Preferences.onSharedPreferenceChanged helper functions
	 *******************************************************************/

	public void applyAppListOn() {
		// The app-list option is one of the polling triggers, so polling is re-evaluated.
		appListOn = prefs.getBoolean("key_showtime_app_list_on", false);
		updateRefreshThread();
	}

	public void applyPlugOn() {
		// The default here is false, although the field starts as true; the preference decides
		// once this has run.
		plugOn = prefs.getBoolean("key_showtime_plug_on", false);
		prePlug = prefs.getString("key_pre_plug", "[");
		postPlug = prefs.getString("key_post_plug", "]");
	}

	public void applyNetworkOn() {
		networkOn = prefs.getBoolean("key_showtime_network_on", false);
		preNetwork = prefs.getString("key_pre_network", "(");
		postNetwork = prefs.getString("key_post_network", ")");
	}

	public void applyStrengthOn() {
		strengthOn = prefs.getBoolean("key_showtime_strength_on", false);
	}

	public void applySsidOn() {
		ssidOn = prefs.getBoolean("key_showtime_ssid_on", false);
	}

	public void applyTimeOn() {
		// Turning the main time on or off changes timePattern, so the formatter is rebuilt.
		showTime = prefs.getBoolean("key_showtime_time_on", true);
		updateLocaleAndPattern();
		preTime = prefs.getString("key_pre_time", "");
		postTime = prefs.getString("key_post_time", "");
	}

	public void applyMemoryOn() {
		memoryOn = prefs.getBoolean("key_showtime_memory_on", false);
		preMemory = prefs.getString("key_pre_memory", "(RAM:");
		postMemory = prefs.getString("key_post_memory", "MB)");
	}

	/**
	 * Parses the index from a string preference and picks a pattern from the table for the current
	 * language, with the matching locale. Each table has 25 entries, so valid indices are 0..24.
	 * For other languages, 1..3 select FULL, MEDIUM and SHORT date styles and 4 and above use
	 * custom patterns. The language flags must be current before this runs.
	 */
	public void applyDateFormat() {
		dateFormatIndex = Integer.parseInt(prefs.getString(
				"key_showtime_date_on", "0"));
		if (isKorean) {
			final String[] format = { "",
					"yyyy\ub144M\uc6d4d\uc77c(E)",
					"yyyy\ub144M\uc6d4d\uc77c E",
					"yyyy/M/d(E)",
					"yyyy/M/d E",
					"yyyy-M-d(E)",
					"yyyy-M-d E",
					"M\uc6d4d\uc77c(E)",
					"M\uc6d4d\uc77c E",
					"M\uc6d4d\uc77c(E)",
					"M/d(E)", 
					"M/d E",
					"M-d(E)",
					"M-d E",
					"d(E)",
					"d E",
					"E", 
					"yyyy\ub144M\uc6d4d\uc77c",
					"yyyy/M/d",
					"yyyy-M-d",
					"M\uc6d4d\uc77c",
					"M/d",
					"M-d",
					"M", "d", };
			dateTextFormat = new SimpleDateFormat(
					format[dateFormatIndex], Locale.KOREA);
		} else if (isJapanese) {
			final String[] format = { "",
					"yyyy\u5e74M\u6708d\u65e5(E)",
					"yyyy\u5e74M\u6708d\u65e5 E",
					"yyyy/M/d(E)",
					"yyyy/M/d E",
					"yyyy-M-d(E)",
					"yyyy-M-d E",
					"M\u6708d\u65e5(E)",
					"M\u6708d\u65e5 E",
					"M\u6708d\u65e5(E)",
					"M/d(E)", 
					"M/d E",
					"M-d(E)",
					"M-d E",
					"d(E)",
					"d\u65e5 E",
					"E", 
					"yyyy\u5e74M\u6708d\u65e5",
					"yyyy/M/d",
					"yyyy-M-d",
					"M\u6708d\u65e5",
					"M/d",
					"M-d",
					"M\u6708",
					"d\u65e5", };
			dateTextFormat = new SimpleDateFormat(
					format[dateFormatIndex], Locale.JAPAN);
		} else if (isChinese) {
			final String[] format = { "",
					"yyyy\u5e74M\u6708d\u65e5(E)",
					"yyyy\u5e74M\u6708d\u65e5 E",
					"yyyy/M/d(E)",
					"yyyy/M/d E",
					"yyyy-M-d(E)",
					"yyyy-M-d E",
					"M\u6708d\u65e5(E)",
					"M\u6708d\u65e5 E",
					"M\u6708d\u65e5(E)",
					"M/d(E)", 
					"M/d E",
					"M-d(E)",
					"M-d E",
					"d(E)",
					"d\u65e5 E",
					"E", 
					"yyyy\u5e74M\u6708d\u65e5",
					"yyyy/M/d",
					"yyyy-M-d",
					"M\u6708d\u65e5",
					"M/d",
					"M-d",
					"M\u6708",
					"d\u65e5", };
			dateTextFormat = new SimpleDateFormat(
					format[dateFormatIndex], Locale.CHINA);
		} else {
			if (dateFormatIndex > 3) {
				final String[] format = {
						"",
						"",
						"",
						"",
						"MMM d(E)",
						"MMM d E",
						"M.d(E)", 
						"M/d(E)",
						"M-d(E)",
						"d.M(E)",
						"d/M(E)",
						"d-M(E)",
						"d(E)",
						"d E",
						"E",
						"E d/M",
						"E d MMM",
						"M.d", "M/d", "M-d", "d.M", "d/M", "d-M", "M", "d" };
				dateTextFormat = new SimpleDateFormat(
						format[dateFormatIndex], Locale.getDefault());
			} else {
				// Index 0 also reaches this table when the language is not Korean, Japanese or
				// Chinese, but refreshDisplay never shows index 0.
				final int style[] = { DateFormat.FULL,
										DateFormat.FULL,
										DateFormat.MEDIUM,
										DateFormat.SHORT, };
				dateFormat = DateFormat.getDateInstance(
						style[dateFormatIndex], Locale.getDefault());
			}
		}
		preDate = prefs.getString("key_pre_date", "");
		postDate = prefs.getString("key_post_date", "");
	}

	/**
	 * The probe view and listener exist only while the fullscreen option is on.
	 */
	public void applyFullscreenOn() {
		fullscreenOn = prefs.getBoolean("key_showtime_fullscreen_on", false);
		if (fullscreenOn) {
			attachLayoutListener();
		} else {
			removeLayoutListener();
		}
	}

	public void applyMemoOn() {
		memoOn = prefs.getBoolean("key_showtime_memo_on", false);
		preMemo = prefs.getString("key_pre_memo", "");
		postMemo = prefs.getString("key_post_memo", "");
	}

	/**
	 * Each call while the timer is on restarts the countdown from now, including calls for prefix
	 * changes and from loadAllSettings. The extra 500 ms makes the first display show the full
	 * duration: 600 s gives an end of now+600,500, which shows "00:10:00".
	 */
	public void applyTimer() {
		timerOn = prefs.getBoolean("key_timer_on", false);
		if (timerOn) {
			ShowTimeConfigActivity.timerSeconds = prefs.getInt("key_timer_time_sec", 600);
			ShowTimeConfigActivity.timerEndMillis = System.currentTimeMillis() + ShowTimeConfigActivity.timerSeconds * 1000 + 500L;
		} else {
			ShowTimeConfigActivity.timerEndMillis = 0L;
		}
		preTimer = prefs.getString("key_pre_timer", "[");
		postTimer = prefs.getString("key_post_timer", "]");
	}

}
