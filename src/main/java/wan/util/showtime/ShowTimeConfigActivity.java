/*
 * Runs the settings screen for an on-screen clock overlay, keeping the default SharedPreferences,
 * each preference's summary text and the running ShowTimeService in step. onCreate reads the theme
 * and language from storage before super.onCreate, loads the preference XML, attaches this
 * activity as change and click listener, and fills the summaries. onPreferenceChange accepts or
 * rejects each edit and starts or stops the service according to which display features remain on.
 * onPreferenceClick opens dialogs and child screens, whose results come back through
 * onActivityResult keyed by request code. Static fields hold the polling timer, ad helper, timer
 * end time and some preferences so they outlive one activity instance, and a persisted run counter
 * drives a periodic rating prompt.
 */
package wan.util.showtime;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShowTimeConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Ad helper shared across instances; each onCreate replaces it, onDestroy destroys and nulls
	 * it, and every caller checks for null before showing.
	 */
	private static WanAds wanAds = null;
	/**
	 * Created once with timeSyncTask and 10000 as its period argument, then paused in onPause,
	 * resumed in onResume or a later onCreate, and stopped and nulled in onDestroy so the next
	 * onCreate builds a fresh one.
	 */
	private static PollingTimer pollingTimer = null;
	/**
	 * Built only while null; onDestroy never clears it, so every later timer in the same process
	 * is given this same task object.
	 */
	private static TimeSyncTask timeSyncTask = null;

	/**
	 * Static so onActivityResult and onResume can mirror the stored "key_showtime_on" flag onto
	 * the checkbox; assigned in onCreate.
	 */
	static CheckBoxPreference showTimePreference;
	CheckBoxPreference shakePreference;
	static CheckBoxPreference appListPreference;
	CheckBoxPreference textPosPreference;
	CheckBoxPreference show24HourPreference;
	CheckBoxPreference showAmPmPreference;
	static CheckBoxPreference timerPreference;
	CheckBoxPreference switchPreference;
	CheckBoxPreference rainbowPreference;

	ListPreference gravityPreference;
	ListPreference fontPreference;
	ListPreference temperatureListPreference;
	ListPreference datePreference;
	ListPreference shakeLevelPreference;
	ListPreference themePreference;
	ListPreference burnIntervalPreference;
	ListPreference burnDistancePreference;
	ListPreference autoSyncIntervalPreference;
	ListPreference languagePreference;
	RingtonePreference ringtonePreference;

	ShowTimeProgress posXProgress;
	ShowTimeProgress posYProgress;
	/**
	 * Static so the NTP result handler can reset the manual seconds adjustment to zero after a
	 * successful sync.
	 */
	static ShowTimeProgressFloat adjustSecondPreference;

	ShowTimeColorPicker textColorPicker;
	ShowTimeColorPicker outlineColorPicker;
	ShowTimeColorPicker shadowColorPicker;

	Preference emailPreference;
	Preference sharePreference;
	Preference ratePreference;
	Preference otherPreference;
	Preference memoPreference;
	Preference timerTimePreference;
	Preference prePostDatePreference;
	Preference prePostTimePreference;
	Preference prePostBatteryPreference;
	Preference prePostTemperaturePreference;
	Preference prePostPlugPreference;
	Preference prePostNetworkPreference;
	Preference prePostMemoPreference;
	Preference prePostTimerPreference;
	Preference prePostMemoryPreference;
	Preference prePostVolumePreference;
	Preference reorderPreference;

	/**
	 * Static so the NTP result handler can write the network time, system time and sync result
	 * into its summary.
	 */
	static CheckBoxPreference syncPreference;

	/**
	 * Default shared preferences taken from the application context; every write below makes a new
	 * editor and calls commit, which writes synchronously before the next line runs.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Current memo text: shown as the memo summary, passed to the voice input screen as
	 * "MEMO_EDIT", and replaced by its result under request code 20.
	 */
	String memoText;
	/**
	 * 0 selects the white styles and 1 the black ones; any other value leaves the manifest theme
	 * in place.
	 */
	static int themeIndex;
	/**
	 * Countdown length in seconds, stored as "key_timer_time_sec" with default 600 and shown as
	 * hh:mm:ss.
	 */
	static int timerSeconds;

	/**
	 * Label arrays indexed by the parsed string value of the matching ListPreference, so every
	 * stored value must be a decimal index inside its array.
	 */
	String[] languageOptions;
	String[] positionOptions;
	String[] fontOptions;
	String[] temperatureOptions;
	String[] dateOptions;
	String[] shakeOptions;
	String[] themeOptions;
	String[] burnIntervalOptions;
	String[] burnDistanceOptions;
	String[] autoSyncIntervalOptions;

	/**
	 * Text placed before and after each display item; each summary reads pre + item label + post,
	 * and each pair is saved under "key_pre_*" and "key_post_*".
	 */
	String preDate;
	String postDate;
	String preTime;
	String postTime;
	String preBattery;
	String postBattery;
	String preTemperature;
	String postTemperature;
	String prePlug;
	String postPlug;
	String preNetwork;
	String postNetwork;
	String preMemo;
	String postMemo;
	String preTimer;
	String postTimer;
	String preMemory;
	String postMemory;
	String preVolume;
	String postVolume;

	CheckBoxPreference fullscreenPreference;
	CheckBoxPreference autoSyncPreference;

	/**
	 * Failure count restored from "NTP" and handed to each NtpClientThread; every failed sync
	 * raises it by one modulo ntpMaxFails, so it cycles through 0 to 6.
	 */
	int ntpFailCount = 0;
	int ntpMaxFails = 7;
	/**
	 * Launch counter stored as "RUN"; each onCreate raises it, and onResume offers the rating
	 * dialog when it is a multiple of ratingCheckInterval.
	 */
	int runCount = 1;
	/**
	 * Wrap limit 16777215 (2^24 - 1): a stored 16777214 becomes (16777214 + 1) % 16777215 = 0.
	 */
	int maxRunCount = 16777215;
	/**
	 * With interval 10 and both decrements 5, a skipped or cancelled prompt at count 20 drops the
	 * count to 15, so five more launches bring it back to 20 and the prompt returns.
	 */
	int ratingCheckInterval = 10;
	int ratingSkipDecrement = 5;
	int ratingCancelDecrement = 5;

	private final long backPressIntervalMs = 2000; // 2000ms(2second)
	/**
	 * Time of the last back press that showed the exit toast; 0 until the first press.
	 */
	private long lastBackPressMillis = 0;
	/**
	 * Network time from the latest successful sync; cleared to null each time a sync starts.
	 */
	Date syncedTime = null;

	/**
	 * Wall-clock milliseconds at which the countdown ends, or 0 while the timer is off; set when
	 * "key_timer_on" changes.
	 */
	static long timerEndMillis;
	/**
	 * Set to this activity in onCreate and used as the context for dialogs, toasts, ringtone
	 * lookups and ads.
	 */
	static public Context appContext;	

	/**
	 * Opens a mail chooser addressed through a mailto URI, with the subject prefixed by "[app
	 * name]" and a body that appends package, app version, OS release, device model and screen
	 * size between star lines.
	 */
	private void sendEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
		String subjectText = getResources().getString(R.string.str_config_etc_email_subject);
		String bodyText = getResources().getString(R.string.str_config_etc_email_message);
		String titleText = getResources().getString(R.string.str_config_etc_email);
		int screenX = getWindowManager().getDefaultDisplay().getWidth();
		int screenY = getWindowManager().getDefaultDisplay().getHeight();

		// Height is written before width, for example "Screen Size : 1920 x 1080" on a portrait
		// 1080-wide screen.
		String screenSize = "Screen Size : " + screenY + " x " + screenX + "\n";
		String appPackage = "";
		String appVersion = "";
		// If this package cannot be found, the package and version lines stay empty and the mail
		// is still built.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			appPackage = "Package : " + packageInfo.packageName + "\n";
			appVersion = "App Version : " + packageInfo.versionName + "\n";
		} catch (PackageManager.NameNotFoundException e) {
		}
		String osVersion = "Android Version : " + android.os.Build.VERSION.RELEASE + "\n";
		String modelName = "Deivce : " + android.os.Build.MODEL + "\n";
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + getResources().getString(R.string.str_app_name) + "] " + subjectText);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + "************************" + "\n" + bodyText + appPackage + appVersion + osVersion + modelName + screenSize
				+ "************************" + "\n");
		// Any failure to launch the chooser is swallowed, so the click simply does nothing.
		try {
			startActivity(Intent.createChooser(emailIntent, titleText));
		} catch (Exception ex) {
		}
	}

	/**
	 * Shares a plain-text message made of "[app name]", a store URL and the share text through the
	 * system chooser.
	 */
	private void shareApp() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// The store URL comes from the one-store resource when ShowTimeService.isOneStore is set,
		// otherwise from the Google Play resource; either way it ends with a newline so the body
		// text starts on its own line.
		String url = (ShowTimeService.isOneStore) ? (getResources().getString(R.string.str_config_etc_tstore_url)) + "\n" : (getResources().getString(R.string.str_config_etc_google_url)) + "\n";
		String appName = getResources().getString(R.string.str_app_name);
		String subjectText = getResources().getString(R.string.str_config_etc_share_subject);
		String bodyText = getResources().getString(R.string.str_config_etc_share_message);
		String titleText = getResources().getString(R.string.str_config_etc_share);

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + appName + "] " + subjectText);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "[" + appName + "]\n" + url + bodyText);

		try {
			startActivity(Intent.createChooser(shareIntent, titleText));
		} catch (Exception ex) {
		}
	}

	/**
	 * On API 23 or later, when drawing over other apps is not yet allowed, opens the system
	 * overlay settings page for this package with option as the request code. onCreate passes 10,
	 * which onActivityResult has no case for, and the toggles pass 11, whose case applies the
	 * result; below API 23 or with permission granted, nothing happens.
	 */
	public void requestOverlayPermission(int option) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(this) == false) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, option);
			}
		}
	}

	/**
	 * Reads "RUN" (default 1), adds one, wraps at maxRunCount and commits, also updating the
	 * field; a first launch with nothing stored therefore saves 2.
	 */
	public void incrementRunCount(Context context) {
		runCount = prefs.getInt("RUN", 1);
		runCount = (runCount + 1) % maxRunCount;
		prefsEditor = prefs.edit();
		prefsEditor.putInt("RUN", runCount);
		prefsEditor.commit();
	}

	/**
	 * Opens a store page from three string resource ids: url1 first, url2 as the fallback, and
	 * url3 for the alternate store. Without isOneStore it tries url1 then url2 directly; with it,
	 * a dialog lets the user pick Google Play (url1, then url2) or the one store (url3, then url1,
	 * then url2). Every successful launch bumps the run count, which moves it off a multiple of
	 * ten so returning to onResume does not show the rating prompt again.
	 */
	public void openStoreLink(Context context, final int url1, final int url2, final int url3) {
		if (false == ShowTimeService.isOneStore) {
			String firstUrl = getResources().getString(url1);
			Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(firstUrl));
			try {
				// NEW_TASK starts the store page in its own task, separate from this settings
				// screen.
				urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(urlIntent);
				incrementRunCount(getBaseContext());
			} catch (Exception ex2) {
				String secondUrl = getResources().getString(url2);
				urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(secondUrl));
				try {
					urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(urlIntent);
					incrementRunCount(getBaseContext());
				} catch (Exception ex1) {
				}
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					dlg.cancel();
				}
			});

			alert.setTitle(context.getResources().getString(R.string.str_select));
			// The negative button goes to Google Play; each attempt cancels the dialog only after
			// a successful launch.
			alert.setNegativeButton(context.getResources().getString(R.string.str_google_play), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					String firstUrl = getResources().getString(url1);
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(firstUrl));
					try {
						urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(urlIntent);
						dlg.cancel();
						incrementRunCount(getBaseContext());
					} catch (Exception ex2) {
						String secondUrl = getResources().getString(url2);
						urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(secondUrl));
						try {
							urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(urlIntent);
							dlg.cancel();
							incrementRunCount(getBaseContext());
						} catch (Exception ex1) {
						}
					}
					// Dismisses whether or not any launch succeeded, so the dialog never stays
					// open after a tap.
					dlg.dismiss();
				}
			});
			// The positive button tries the alternate store first, then both Google Play URIs in
			// turn.
			alert.setPositiveButton(context.getResources().getString(R.string.str_one_store), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					String thirdUrl = getResources().getString(url3);
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(thirdUrl));
					try {
						urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(urlIntent);
						dlg.cancel();
						incrementRunCount(getBaseContext());
					} catch (Exception ex3) {
						String firstUrl = getResources().getString(url1);
						urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(firstUrl));
						try {
							urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(urlIntent);
							dlg.cancel();
							incrementRunCount(getBaseContext());
						} catch (Exception ex4) {
							String secondUrl = getResources().getString(url2);
							urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(secondUrl));
							try {
								urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(urlIntent);
								dlg.cancel();
								incrementRunCount(getBaseContext());
							} catch (Exception ex5) {
							}
						}
					}
					// Dismisses the dialog even when all three launches failed.
					dlg.dismiss();
				}
			});
			alert.show();
		}
	}

	/**
	 * Returns true when either the mobile or the Wi-Fi NetworkInfo reports a connection; other
	 * network types are not checked, and a null manager or any exception yields false.
	 */
	public final boolean isNetworkConnected() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null != manager) {
				NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean isMobileAvailable = (null != mobile) ? (mobile.isConnected()) : (false);
				boolean isWifiAvailable = (null != wifi) ? (wifi.isConnected()) : (false);
				return (isMobileAvailable || isWifiAvailable);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Shows the rating prompt with three choices. Any cancel, from the back key or from the
	 * buttons that call cancel, lowers runCount by ratingCancelDecrement and saves it, which
	 * pushes the next prompt five launches later. The stars button opens the store through
	 * openStoreLink, and the done button also sets "RATING_DONE" so onResume stops offering the
	 * prompt.
	 */
	public void showRatingDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				runCount -= ratingCancelDecrement;
				prefsEditor = prefs.edit();
				prefsEditor.putInt("RUN", runCount);
				prefsEditor.commit();
			}
		});

		alert.setTitle(getResources().getString(R.string.str_rate_title));
		alert.setMessage(getResources().getString(R.string.str_rate_msg));
		alert.setNegativeButton(getResources().getString(R.string.str_rate_stars), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				openStoreLink(appContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			}
		});
		alert.setPositiveButton(getResources().getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// cancel rather than dismiss, so the cancel listener runs and the prompt is put
				// off.
				dlg.cancel();
			}
		});
		alert.setNeutralButton(getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// cancel fires the cancel listener too, so the count still drops by five;
				// "RATING_DONE" then keeps the prompt from appearing at all.
				dlg.cancel();
				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("RATING_DONE", true);
				prefsEditor.commit();
			}
		});

		alert.show();
	}

	/**
	 * Shows an ad through the shared helper, using appContext, only when the helper exists.
	 */
	public void showAds() {
		if (null != wanAds) {
			wanAds.show(appContext);
		}
	}

	/**
	 * Starts a network time query on an NtpClientThread, passing it a handler, 5000 and the
	 * current failure count. The handler is created here on the calling thread's Looper, so its
	 * results update the preference views on that thread. A message with what 0 carries the
	 * network Date in obj; any other what counts as a failure.
	 */
	public void startNtpSync() {
		syncedTime = null;
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// System time is read when the message arrives, so the offset compares network
				// time with the local clock at the moment of delivery.
				Calendar toDay = Calendar.getInstance();
				Date currentTime = toDay.getTime();
				String strNetTime = getResources().getString(R.string.str_showtime_network);
				String strSysTime = getResources().getString(R.string.str_showtime_system);
				String strNetSync = getResources().getString(R.string.str_showtime_synchronization);
				String strCntFail = getResources().getString(R.string.str_showtime_connction_fail);
				if (msg.what == 0) {
					syncedTime = (Date) msg.obj;
					long sysTime = toDay.getTimeInMillis();
					// Positive when the network clock is ahead of the device clock.
					long diff = syncedTime.getTime() - sysTime;
					long rem = diff % 1000L;
					// Snaps the offset toward zero to a 500 ms step, then adds 500 ms. Example:
					// diff 1234 gives rem 234 and offset 1500; diff 1734 gives rem 734, step 500,
					// offset 2000; diff -1234 gives rem -234 (Java keeps the dividend's sign) and
					// offset -500.
					long syncOffsetMs = diff - (rem - (rem / 500L) * 500L) + 500L;
					// The rounded millisecond offset goes to storage and straight into the running
					// service's static field; the manual seconds adjustment is cleared in both
					// storage and its preference so the two stay in step.
					prefsEditor = prefs.edit();
					prefsEditor.putLong("key_showtime_sync_sec", syncOffsetMs);
					ShowTimeService.syncOffsetMs = syncOffsetMs;
					prefsEditor.putInt("key_showtime_adjust_second", 0);
					prefsEditor.commit();
					adjustSecondPreference.setValue(0);

					// The summary lists network time, system time and the synced result, each
					// formatted with the deprecated toLocaleString.
					syncPreference.setSummary(strNetTime + ":" + syncedTime.toLocaleString() + "\n" + strSysTime + ":" + currentTime.toLocaleString() + "\n" + strNetSync + ":"
							+ syncedTime.toLocaleString());
					Toast.makeText(getApplicationContext(), strNetSync + ":" + syncedTime.toLocaleString(), Toast.LENGTH_LONG).show();
				} else {
					// On failure the summary shows the connection-failure text and the current
					// system time.
					syncPreference.setSummary(strNetTime + ":" + strCntFail + "\n" + strSysTime + ":" + currentTime.toLocaleString());
					// Wrapped at ntpMaxFails and committed, so the next launch starts with the
					// same count; after 6 the next failure stores 0.
					ntpFailCount = ((ntpFailCount + 1) % ntpMaxFails);
					prefsEditor = prefs.edit();
					prefsEditor.putInt("NTP", ntpFailCount);
					prefsEditor.commit();
				}
			}
		};
		NtpClientThread ntpThread = new NtpClientThread(handler, 5000, ntpFailCount);
		ntpThread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass call runs first, then the request code chooses which result to apply.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// After the reorder screen (code 1), the list and checkbox preferences are refreshed
			// from storage, since Preference objects keep their own copy and do not reread values
			// written elsewhere.
			case 1:
				// The stored value must parse as an index inside dateOptions; the same holds for
				// temperatureOptions below.
				int index = Integer.parseInt(prefs.getString("key_showtime_date_on", "0"));
				datePreference.setValueIndex(index);
				datePreference.setSummary(dateOptions[index]);

				((CheckBoxPreference) findPreference("key_showtime_time_on")).setChecked(prefs.getBoolean("key_showtime_time_on", false));
				((CheckBoxPreference) findPreference("key_showtime_show_second")).setChecked(prefs.getBoolean("key_showtime_show_second", false));
				((CheckBoxPreference) findPreference("key_showtime_show_battery")).setChecked(prefs.getBoolean("key_showtime_show_battery", false));
				index = Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0"));
				temperatureListPreference.setValueIndex(index);
				temperatureListPreference.setSummary(temperatureOptions[index]);
	
				((CheckBoxPreference) findPreference("key_showtime_plug_on")).setChecked(prefs.getBoolean("key_showtime_plug_on", false));
				((CheckBoxPreference) findPreference("key_showtime_network_on")).setChecked(prefs.getBoolean("key_showtime_network_on", false));
				((CheckBoxPreference) findPreference("key_showtime_memo_on")).setChecked(prefs.getBoolean("key_showtime_memo_on", false));
				((CheckBoxPreference) findPreference("key_timer_on")).setChecked(prefs.getBoolean("key_timer_on", false));
				((CheckBoxPreference) findPreference("key_showtime_memory_on")).setChecked(prefs.getBoolean("key_showtime_memory_on", false));
				((CheckBoxPreference) findPreference("key_showtime_volume_on")).setChecked(prefs.getBoolean("key_showtime_volume_on", false));
				break;
			// Back from the usage access settings (code 3): the grant is probed by querying daily
			// usage stats for the last 1,000,000 ms (about 16.7 minutes).
			case 3:
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					// The service is looked up by its string name, so the lint check on the
					// constant is silenced here.
					@SuppressLint("WrongConstant")
					UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
					long end = System.currentTimeMillis();
					long begin = end - (1000 * 1000);
					List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);
					// A null or empty list is taken as no access; the result is stored in
					// "key_showtime_usage_access", which onPreferenceChange checks before opening
					// the app list.
					if ((null == stats) || (stats.size() <= 0)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("key_showtime_usage_access", false);
						editor.commit();
					} else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("key_showtime_usage_access", true);
						editor.commit();
					}
				}
				break;
			// Back from the overlay settings (code 11). The toggle was rejected while permission
			// was missing, so this is where the main switch is finally set: forced off with a
			// toast if permission is still denied, or turned on and the service started if
			// granted.
			case 11:
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					if (Settings.canDrawOverlays(this) == false) {
						Toast.makeText(appContext, getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
						// getBoolean defaults to true here, so a missing key is treated as on and
						// gets written false.
						if (prefs.getBoolean("key_showtime_on", true)) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("key_showtime_on", false);
							editor.commit();
							if (showTimePreference.isChecked()) {
								showTimePreference.setChecked(false);
							}
						}
					} else {
						if (false == prefs.getBoolean("key_showtime_on", true)) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("key_showtime_on", true);
							editor.commit();
							if (!showTimePreference.isChecked()) {
								showTimePreference.setChecked(true);
							}
							// ShowTimeService.appContext being null is taken to mean the service
							// is not running; only then is it started and the widget refreshed.
							if (null == ShowTimeService.appContext) {
								startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
								ShowTimeService.updateWidget(this, true);
							}
						}
					}
				}
				break;
			// Memo result (code 20), applied only on RESULT_OK; the returned intent must carry a
			// "MEMO_TEXT" extra.
			case 20:
				if (resultCode == RESULT_OK) {
					memoText = data.getExtras().getString("MEMO_TEXT");
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_showtime_memo", memoText);
					prefsEditor.commit();
					memoPreference.setSummary(memoText);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Two presses within backPressIntervalMs close the screen. A press at 10,000 ms stores the
		// time and toasts; a press at 11,500 gives a gap of 1,500 and closes; a press at 12,600
		// gives 2,600, so it toasts again and stores the new time.
		long currentTime = System.currentTimeMillis();
		long gapTime = currentTime - lastBackPressMillis;

		// A negative gap, when the clock has moved backwards, is treated as a first press.
		if (0 <= gapTime && backPressIntervalMs >= gapTime) {
			super.onBackPressed();
		} else {
			lastBackPressMillis = currentTime;
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and language are applied before super.onCreate and setContentView so the views are
		// inflated with them.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		themeIndex = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));

		int language = Integer.parseInt(prefs.getString("config_language_type", "0"));
		ShowTimeLanguage.setLanguage(getApplicationContext(), language);
		// A theme value other than 0 or 1 keeps the manifest theme.
		switch (themeIndex) {
			case 0:
				setTheme(R.style.MyWhiteTheme);
				break;
			case 1:
				setTheme(R.style.MyBlackTheme);
				break;
			default:
				break;
		}

		super.onCreate(savedInstanceState);

		// Set before anything below uses appContext for toasts, ringtones or dialogs.
		appContext = this;
		setContentView(R.layout.showtime_config);
		addPreferencesFromResource(R.xml.config);

		// Counts every creation as a run, including the recreate calls made when the theme or
		// language changes.
		incrementRunCount(this);

		// Restored before startNtpSync below so the first sync attempt gets the saved failure
		// count.
		ntpFailCount = prefs.getInt("NTP", 0);
		wanAds = new WanAds(this);
		// The task and timer survive recreation while static; only onDestroy drops the timer, and
		// the task is kept for reuse.
		if (null == timeSyncTask) {
			timeSyncTask = new TimeSyncTask(this);
		}
		if (null == pollingTimer) {
			pollingTimer = new PollingTimer(timeSyncTask, 10000);
			pollingTimer.start();
		} else {
			pollingTimer.resumeTimer();
		}

		showTimePreference = (CheckBoxPreference) findPreference("key_showtime_on");
		showTimePreference.setOnPreferenceChangeListener(this);
		fullscreenPreference = (CheckBoxPreference) findPreference("key_showtime_fullscreen_on");
		fullscreenPreference.setOnPreferenceChangeListener(this);
		shakePreference = (CheckBoxPreference) findPreference("key_showtime_shake_on");
		shakePreference.setOnPreferenceChangeListener(this);

		show24HourPreference = (CheckBoxPreference) findPreference("key_showtime_show_24hour");
		show24HourPreference.setOnPreferenceChangeListener(this);
		showAmPmPreference = (CheckBoxPreference) findPreference("key_showtime_show_ampm");
		// AM/PM has no meaning in 24-hour mode, so it starts disabled; onPreferenceChange keeps it
		// in step afterwards.
		if (show24HourPreference.isChecked()) {
			showAmPmPreference.setEnabled(false);
		}

		timerPreference = (CheckBoxPreference) findPreference("key_timer_on");
		timerPreference.setOnPreferenceChangeListener(this);
		timerTimePreference = findPreference("key_timer_time");
		timerTimePreference.setOnPreferenceClickListener(this);
		timerSeconds = prefs.getInt("key_timer_time_sec", 600);
		// Formats the seconds as hh:mm:ss: 600 gives 00:10:00 and 3725 gives 01:02:05.
		String strTimer = String.format("%02d", (timerSeconds / 3600)) + ":" + String.format("%02d", ((timerSeconds % 3600) / 60)) + ":" + String.format("%02d", (timerSeconds % 60));
		timerTimePreference.setSummary(strTimer);

		switchPreference = (CheckBoxPreference) findPreference("key_showtime_switch_on");
		switchPreference.setOnPreferenceChangeListener(this);
		appListPreference = (CheckBoxPreference) findPreference("key_showtime_app_list_on");
		appListPreference.setOnPreferenceChangeListener(this);
		textColorPicker = (ShowTimeColorPicker) findPreference("key_showtime_text_color");
		outlineColorPicker = (ShowTimeColorPicker) findPreference("key_showtime_text_color_outline");
		shadowColorPicker = (ShowTimeColorPicker) findPreference("key_showtime_text_color_shadow");
		rainbowPreference = (CheckBoxPreference) findPreference("key_showtime_text_color_rainbow");
		rainbowPreference.setOnPreferenceChangeListener(this);
		// A rainbow text color overrides the fixed color, so the picker starts disabled while it
		// is on.
		if (rainbowPreference.isChecked()) {
			textColorPicker.setEnabled(false);
		}
		emailPreference = findPreference("config_etc_email");
		emailPreference.setOnPreferenceClickListener(this);
		sharePreference = findPreference("config_etc_share");
		sharePreference.setOnPreferenceClickListener(this);
		ratePreference = findPreference("config_etc_rate");
		ratePreference.setOnPreferenceClickListener(this);
		otherPreference = findPreference("config_etc_other");
		otherPreference.setOnPreferenceClickListener(this);

		autoSyncPreference = (CheckBoxPreference) findPreference("key_auto_sync_on");
		autoSyncPreference.setOnPreferenceChangeListener(this);

		gravityPreference = (ListPreference) findPreference("key_showtime_text_gravity");
		fontPreference = (ListPreference) findPreference("key_showtime_text_font");
		temperatureListPreference = (ListPreference) findPreference("key_showtime_temperature_on");
		datePreference = (ListPreference) findPreference("key_showtime_date_on");
		ringtonePreference = (RingtonePreference) findPreference("key_timer_sound");
		languagePreference = (ListPreference) findPreference("config_language_type");

		syncPreference = (CheckBoxPreference) findPreference("key_showtime_sync_on");
		syncPreference.setOnPreferenceChangeListener(this);
		// A sync runs on every launch while the sync option is checked.
		if (syncPreference.isChecked()) {
			startNtpSync();
		}

		shakeLevelPreference = (ListPreference) findPreference("key_showtime_shake_level");
		themePreference = (ListPreference) findPreference("key_showtime_theme");
		burnIntervalPreference = (ListPreference) findPreference("key_burn_interval");
		burnDistancePreference = (ListPreference) findPreference("key_burn_distance");
		autoSyncIntervalPreference = (ListPreference) findPreference("key_auto_sync_interval");

		gravityPreference.setOnPreferenceChangeListener(this);
		fontPreference.setOnPreferenceChangeListener(this);
		temperatureListPreference.setOnPreferenceChangeListener(this);
		datePreference.setOnPreferenceChangeListener(this);
		shakeLevelPreference.setOnPreferenceChangeListener(this);
		themePreference.setOnPreferenceChangeListener(this);
		burnIntervalPreference.setOnPreferenceChangeListener(this);
		burnDistancePreference.setOnPreferenceChangeListener(this);
		ringtonePreference.setOnPreferenceChangeListener(this);
		languagePreference.setOnPreferenceChangeListener(this);
		autoSyncIntervalPreference.setOnPreferenceChangeListener(this);

		positionOptions = getResources().getStringArray(R.array.str_array_text_position_options);
		fontOptions = getResources().getStringArray(R.array.str_array_text_font_options);
		temperatureOptions = getResources().getStringArray(R.array.str_array_temperature_options);
		dateOptions = getResources().getStringArray(R.array.str_array_date_options);
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options);
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options);
		burnIntervalOptions = getResources().getStringArray(R.array.str_array_burn_interval_options);
		burnDistanceOptions = getResources().getStringArray(R.array.str_array_burn_distance_options);
		languageOptions = getResources().getStringArray(R.array.str_language_type_options);
		autoSyncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);

		// Each summary indexes its label array with the stored value, so the value must parse and
		// be in range; only the language lookup below is guarded, and any failure there just
		// leaves its summary unchanged.
		gravityPreference.setSummary(positionOptions[Integer.parseInt(gravityPreference.getValue())]);
		fontPreference.setSummary(fontOptions[Integer.parseInt(fontPreference.getValue())]);
		temperatureListPreference.setSummary(temperatureOptions[Integer.parseInt(temperatureListPreference.getValue())]);
		datePreference.setSummary(dateOptions[Integer.parseInt(datePreference.getValue())]);
		shakeLevelPreference.setSummary(shakeOptions[Integer.parseInt(shakeLevelPreference.getValue())]);
		themePreference.setSummary(themeOptions[Integer.parseInt(themePreference.getValue())]);
		burnIntervalPreference.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPreference.getValue())]);
		burnDistancePreference.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePreference.getValue())]);
		autoSyncIntervalPreference.setSummary(autoSyncIntervalOptions[Integer.parseInt(autoSyncIntervalPreference.getValue())]);
		try {
			languagePreference.setSummary(languageOptions[Integer.parseInt(languagePreference.getValue())]);
		} catch (Exception ex) {
		}

		// The ringtone title is shown only while the timer sound is on; a null lookup falls back
		// to the system default ringtone, and any exception leaves the summary empty.
		if (prefs.getBoolean("key_timer_sound_on", false)) {
			String strRingtonePreference = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(appContext, Uri.parse(strRingtonePreference));
				if (null == ringtone) {
					ringtone = RingtoneManager.getRingtone(appContext, Settings.System.DEFAULT_RINGTONE_URI);
					ringtonePreference.setSummary(ringtone.getTitle(appContext));
				} else {
					ringtonePreference.setSummary(ringtone.getTitle(appContext));
				}
			} catch (Exception ex) {
				ringtonePreference.setSummary("");
			}
		}
		memoPreference = findPreference("key_showtime_memo");
		memoPreference.setOnPreferenceClickListener(this);
		// Falls back to the memo string resource when no memo has been saved.
		memoText = prefs.getString("key_showtime_memo", getResources().getString(R.string.str_showtime_memo));
		memoPreference.setSummary(memoText);

		textPosPreference = (CheckBoxPreference) findPreference("key_showtime_text_pos_on");
		textPosPreference.setOnPreferenceChangeListener(this);

		posXProgress = (ShowTimeProgress) findPreference("key_showtime_text_pos_x");
		posYProgress = (ShowTimeProgress) findPreference("key_showtime_text_pos_y");

		adjustSecondPreference = (ShowTimeProgressFloat) findPreference("key_showtime_adjust_second");

		PreferenceCategory backgroundServiceMenu;
		// Below API 16 the switch option is removed from the background service category.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			backgroundServiceMenu = (PreferenceCategory) findPreference("config_background_service");
			backgroundServiceMenu.removePreference(findPreference("key_showtime_switch_on"));
		}

		PackageManager packageManager = this.getPackageManager();
		// Devices without an accelerometer lose the shake option and its level list.
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
			PreferenceCategory serviceCategory;
			CheckBoxPreference shakeCheckBox;
			ListPreference shakeLevelList;

			serviceCategory = (PreferenceCategory) findPreference("config_background_service");

			shakeCheckBox = (CheckBoxPreference) findPreference("key_showtime_shake_on");
			shakeLevelList = (ListPreference) findPreference("key_showtime_shake_level");
			serviceCategory.removePreference(shakeCheckBox);
			serviceCategory.removePreference(shakeLevelList);
		}

		// Pre/post defaults when nothing is stored: date, time and memo have none, battery and
		// network use parentheses, temperature, plug and timer use square brackets.
		prePostDatePreference = findPreference("key_prepost_date");
		prePostDatePreference.setOnPreferenceClickListener(this);
		preDate = prefs.getString("key_pre_date", "");
		postDate = prefs.getString("key_post_date", "");
		prePostDatePreference.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);

		prePostTimePreference = findPreference("key_prepost_time");
		prePostTimePreference.setOnPreferenceClickListener(this);
		preTime = prefs.getString("key_pre_time", "");
		postTime = prefs.getString("key_post_time", "");
		prePostTimePreference.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);

		prePostBatteryPreference = findPreference("key_prepost_battery");
		prePostBatteryPreference.setOnPreferenceClickListener(this);
		preBattery = prefs.getString("key_pre_battery", "(");
		postBattery = prefs.getString("key_post_battery", ")");
		prePostBatteryPreference.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);

		prePostTemperaturePreference = findPreference("key_prepost_temperature");
		prePostTemperaturePreference.setOnPreferenceClickListener(this);
		preTemperature = prefs.getString("key_pre_temperature", "[");
		postTemperature = prefs.getString("key_post_temperature", "]");
		prePostTemperaturePreference.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);

		prePostPlugPreference = findPreference("key_prepost_plug");
		prePostPlugPreference.setOnPreferenceClickListener(this);
		prePlug = prefs.getString("key_pre_plug", "[");
		postPlug = prefs.getString("key_post_plug", "]");
		prePostPlugPreference.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);

		prePostNetworkPreference = findPreference("key_prepost_network");
		prePostNetworkPreference.setOnPreferenceClickListener(this);
		preNetwork = prefs.getString("key_pre_network", "(");
		postNetwork = prefs.getString("key_post_network", ")");
		prePostNetworkPreference.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);

		prePostMemoPreference = findPreference("key_prepost_memo");
		prePostMemoPreference.setOnPreferenceClickListener(this);
		preMemo = prefs.getString("key_pre_memo", "");
		postMemo = prefs.getString("key_post_memo", "");
		prePostMemoPreference.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);

		prePostTimerPreference = findPreference("key_prepost_timer");
		prePostTimerPreference.setOnPreferenceClickListener(this);
		preTimer = prefs.getString("key_pre_timer", "[");
		postTimer = prefs.getString("key_post_timer", "]");
		prePostTimerPreference.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);

		prePostMemoryPreference = findPreference("key_prepost_memory");
		prePostMemoryPreference.setOnPreferenceClickListener(this);
		preMemory = prefs.getString("key_pre_memory", "(RAM:");
		postMemory = prefs.getString("key_post_memory", "MB)");
		prePostMemoryPreference.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);

		prePostVolumePreference = findPreference("key_prepost_volume");
		prePostVolumePreference.setOnPreferenceClickListener(this);
		preVolume = prefs.getString("key_pre_volume", "(Vol:");
		// The default volume suffix uses the music stream's maximum, so a maximum of 15 gives
		// "/15)".
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		postVolume = prefs.getString("key_post_volume", "/" + volumeMax + ")");
		prePostVolumePreference.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);

		reorderPreference = findPreference("key_showtime_reorder");
		reorderPreference.setOnPreferenceClickListener(this);

		// Asks for overlay permission on launch with code 10; onActivityResult has no case for 10,
		// so the result is not acted on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			requestOverlayPermission(10);
		}

		// If any feature that needs the service is checked: on API 23 or later without overlay
		// permission, the main switch is unchecked (setChecked also persists it); otherwise the
		// service is started when not running and the widget is refreshed.
		if (appListPreference.isChecked() || showTimePreference.isChecked() || fullscreenPreference.isChecked() || shakePreference.isChecked() || switchPreference.isChecked()) {
			if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) || (Settings.canDrawOverlays(this) == false))) {
				showTimePreference.setChecked(false);
			} else {
				if (null == ShowTimeService.appContext) {
					startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
					ShowTimeService.updateWidget(this, true);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops and drops the timer and the ad helper; timeSyncTask stays for the next creation.
		super.onDestroy();
		if (null != pollingTimer) {
			pollingTimer.stopTimer();
			pollingTimer = null;
		}
		if (null != wanAds) {
			wanAds.destroy();
			wanAds = null;
		}
	}

	@Override
	public void onPause() {
		// Only pauses the timer; onResume or the next onCreate resumes it.
		super.onPause();
		if (null != pollingTimer) {
			pollingTimer.pauseTimer();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the preference store newValue; returning false rejects it and leaves
		// the stored value unchanged.
		boolean ret = false;
		boolean flag;
		// The main overlay, switch and app-list toggles share one permission and service check.
		if (preference.getKey().equals("key_showtime_on") || preference.getKey().equals("key_showtime_switch_on") || preference.getKey().equals("key_showtime_app_list_on")) {
			if ((Boolean) newValue) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					// Opens the overlay settings (code 11) asynchronously, so permission is still
					// missing right after this call and the change is rejected; case 11 of
					// onActivityResult turns on "key_showtime_on" once permission is granted.
					requestOverlayPermission(11);
				}
				// The condition reduces to API 23 or later without overlay permission.
				if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) || (Settings.canDrawOverlays(this) == false))) {
					ret = false;
				} else {
					if (null == ShowTimeService.appContext) {
						startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
						ShowTimeService.updateWidget(this, true);
					}
					if (preference.getKey().equals("key_showtime_app_list_on")) {
						// On API 21 or later the app list needs usage access. If it is not yet
						// recorded as granted, the usage access settings open (code 3) and the
						// change is rejected; otherwise the app list screen opens with code 2 and
						// the change is kept.
						if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) && (false == prefs.getBoolean("key_showtime_usage_access", false))) {
							startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 3);
							Toast.makeText(appContext, getResources().getString(R.string.str_showtime_usage_stats), Toast.LENGTH_LONG).show();
							ret = false;
						} else {
							startActivityForResult(new Intent(this, ShowTimeAppListActivity.class), 2);
							ret = true;
						}
					} else {
						ret = true;
					}
				}
			} else {
				// The change listener runs before the new value is stored, so prefs still hold the
				// old value of the key being toggled. The switch and app-list keys are each left out
				// of the check when it is the one being switched off, so its stale true does not
				// keep the service alive.
				flag = ((prefs.getBoolean("key_showtime_shake_on", false)) || (prefs.getBoolean("key_showtime_fullscreen_on", false))
						|| ((prefs.getBoolean("key_showtime_switch_on", false)) && (!preference.getKey().equals("key_showtime_switch_on")))
						|| ((prefs.getBoolean("key_showtime_app_list_on", false)) && (!preference.getKey().equals("key_showtime_app_list_on"))));
				if (!flag) {
					stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
				}
				ret = true;
			}
		} else if (preference.getKey().equals("key_showtime_sync_on")) {
			// Turning sync on starts a query whose handler fills the summary; turning it off
			// stores a zero offset and clears the summary.
			if (((Boolean) newValue).booleanValue()) {
				startNtpSync();
			} else {
				prefsEditor = prefs.edit();
				prefsEditor.putLong("key_showtime_sync_sec", 0);
				prefsEditor.commit();
				syncPreference.setSummary("");
			}
			ret = true;
		} else if (preference.getKey().equals("key_showtime_show_24hour")) {
			// Keeps the AM/PM option disabled whenever 24-hour mode is on.
			flag = ((Boolean) newValue).booleanValue();
			if (flag) {
				showAmPmPreference.setEnabled(false);
			} else {
				showAmPmPreference.setEnabled(true);
			}
			ret = true;
		} else if (preference.getKey().equals("key_showtime_text_pos_on")) {
			// Any change of the custom-position switch resets both offsets to 0.
			posXProgress.setValue(0);
			posYProgress.setValue(0);
			ret = true;
		} else if (preference.getKey().equals("key_showtime_shake_on")) {
			if (((Boolean) newValue).booleanValue()) {
				// Shake needs the same overlay permission but does not request it here; without it
				// the change is rejected.
				if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) || (Settings.canDrawOverlays(this) == false))) {
					ret = false;
				} else {
					if (null == ShowTimeService.appContext) {
						startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
					}
					ret = true;
				}
			} else {
				// prefs still hold the stale true of shake itself, so only the other keys count
				flag = ((prefs.getBoolean("key_showtime_fullscreen_on", false))
						|| (prefs.getBoolean("key_showtime_switch_on", false)) || (prefs.getBoolean("key_showtime_app_list_on", false)));
				if (!flag)
					stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
				ret = true;
			}
		} else if (preference.getKey().equals("key_showtime_fullscreen_on")) {
			if (((Boolean) newValue).booleanValue()) {
				// Full screen follows the same rule as shake: rejected without overlay permission
				// on API 23 or later, otherwise it starts the service when none is running.
				if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) || (Settings.canDrawOverlays(this) == false))) {
					ret = false;
				} else {
					if (null == ShowTimeService.appContext) {
						startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
					}
					ret = true;
				}
			} else {
				// prefs still hold the stale true of full screen itself, so only the other keys count
				flag = ((prefs.getBoolean("key_showtime_shake_on", false))
						|| (prefs.getBoolean("key_showtime_switch_on", false)) || (prefs.getBoolean("key_showtime_app_list_on", false)));
				if (!flag) {
					stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
				}
				ret = true;
			}
		} else if (preference.getKey().equals("key_showtime_text_gravity")) {
			int idx = Integer.parseInt(newValue.toString());
			// A new anchor resets the X and Y offsets to 0 so an old offset is not applied to the
			// new position.
			gravityPreference.setSummary(positionOptions[idx]);
			posXProgress.setValue(0);
			posYProgress.setValue(0);
			ret = true;
		} else if (preference.getKey().equals("key_showtime_text_font")) {
			int idx = Integer.parseInt(newValue.toString());
			fontPreference.setSummary(fontOptions[idx]);
			ret = true;
		} else if (preference.getKey().equals("key_showtime_temperature_on")) {
			int idx = Integer.parseInt(newValue.toString());
			temperatureListPreference.setSummary(temperatureOptions[idx]);
			// Only nonzero choices are saved under "key_showtime_temperature_prev", so picking 0
			// keeps the last nonzero choice there.
			if (idx > 0) {
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_showtime_temperature_prev", newValue.toString());
				prefsEditor.commit();
			}
			ret = true;
		} else if (preference.getKey().equals("key_showtime_date_on")) {
			int idx = Integer.parseInt(newValue.toString());
			datePreference.setSummary(dateOptions[idx]);
			// Same rule for the date: "key_showtime_date_prev" holds the last nonzero choice.
			if (idx > 0) {
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_showtime_date_prev", newValue.toString());
				prefsEditor.commit();
			}
			ret = true;
		} else if (preference.getKey().equals("key_showtime_shake_level")) {
			int idx = Integer.parseInt(newValue.toString());
			shakeLevelPreference.setSummary(shakeOptions[idx]);
			ret = true;
		} else if (preference.getKey().equals("key_showtime_theme")) {
			// Recreates only when the theme actually changes; the rebuilt activity's onCreate
			// reads "key_showtime_theme" to pick its style.
			int oldTheme = Integer.parseInt(themePreference.getValue());
			int newTheme = Integer.parseInt(newValue.toString());
			if (oldTheme != newTheme) {
				themePreference.setSummary(themeOptions[newTheme]);
				recreate();
			}
			ret = true;
		} else if (preference.getKey().equals("key_showtime_text_color_rainbow")) {
			flag = ((Boolean) newValue).booleanValue();
			if (flag) {
				textColorPicker.setEnabled(false);
			} else {
				textColorPicker.setEnabled(true);
			}
			ret = true;
		} else if (preference.getKey().equals("key_timer_on")) {
			if (((Boolean) newValue).booleanValue()) {
				timerSeconds = prefs.getInt("key_timer_time_sec", 600);
				// Starting the timer sets its end to now plus the length plus 500 ms; with the
				// default 600 s that is now + 600,500 ms.
				timerEndMillis = System.currentTimeMillis() + (timerSeconds * 1000) + 500;
			} else {
				timerEndMillis = 0;
			}
			ret = true;
		} else if (preference.getKey().equals("key_timer_sound")) {
			String strRingtonePreference = null;
			try {
				// Shows the new ringtone's title; if it cannot be resolved, falls back to the
				// stored URI, which at this point still holds the previous value, then to the
				// default ringtone. Any exception clears the summary, and the change is always
				// accepted.
				Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));
				if (null != ringtone) {
					ringtonePreference.setSummary(ringtone.getTitle(appContext));
				} else {
					strRingtonePreference = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
					ringtone = RingtoneManager.getRingtone(appContext, Uri.parse(strRingtonePreference));
					if (null == ringtone) {
						ringtone = RingtoneManager.getRingtone(appContext, Settings.System.DEFAULT_RINGTONE_URI);
						ringtonePreference.setSummary(ringtone.getTitle(appContext));
					} else {
						ringtonePreference.setSummary(ringtone.getTitle(appContext));
					}
				}
				ret = true;
			} catch (Exception ex) {
				ringtonePreference.setSummary("");
				ret = true;
			}
		} else if (preference.getKey().equals("key_burn_interval")) {
			int idx = Integer.parseInt(newValue.toString());
			burnIntervalPreference.setSummary(burnIntervalOptions[idx]);
			ret = true;
		} else if (preference.getKey().equals("key_burn_distance")) {
			int idx = Integer.parseInt(newValue.toString());
			burnDistancePreference.setSummary(burnDistanceOptions[idx]);
			ret = true;
		} else if (preference.getKey().equals("config_language_type")) {
			// After the summary is updated, the service is stopped and started again and the
			// activity recreated, so both restart under the new language.
			int idx = Integer.parseInt(newValue.toString());
			languagePreference.setSummary(languageOptions[idx]);

			stopService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));
			startService(new Intent(ShowTimeConfigActivity.this, ShowTimeService.class));

			recreate();
			ret = true;
		} else if (preference.getKey().equals("key_auto_sync_on")) {
			// Auto sync is accepted with no further action here.
			ret = true;
		} else if (preference.getKey().equals("key_auto_sync_interval")) {
			int idx = Integer.parseInt(newValue.toString());
			autoSyncIntervalPreference.setSummary(autoSyncIntervalOptions[idx]);
			ret = true;
		} else {
			// Keys not listed above are rejected, so their values are never stored through this
			// listener.
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returns true for the email, share, rating, other-apps, memo and reorder entries; the
		// timer and pre/post entries leave it false.
		boolean ret = false;
		if (preference.getKey().equals("config_etc_email")) {
			ret = true;
			sendEmail();
		} else if (preference.getKey().equals("config_etc_share")) {
			ret = true;
			shareApp();
		} else if (preference.getKey().equals("config_etc_rate")) {
			ret = true;
			// The rating entry and the other-apps entry below use the same three-URI fallback with
			// different resource sets.
			openStoreLink(appContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		} else if (preference.getKey().equals("config_etc_other")) {
			ret = true;
			openStoreLink(appContext, R.string.str_config_etc_market_other_url, R.string.str_config_etc_google_other_url, R.string.str_config_etc_tstore_other_url);
		} else if (preference.getKey().equals("key_showtime_memo")) {
			ret = true;
			// Opens voice input with the memo label and the current text; the result comes back
			// under request code 20.
			Intent intent = new Intent(appContext, ShowTimeVoiceInputActivity.class);
			intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_showtime_memo));
			intent.putExtra("MEMO_EDIT", memoText);
			startActivityForResult(intent, 20);
		} else if (preference.getKey().equals("key_timer_time")) {
			// The activity theme is switched to the picker style only while the dialog is being
			// built, then switched back, so the dialog is created under the picker style.
			switch (themeIndex) {
				case 0:
					setTheme(R.style.SampleTheme_Light);
					break;
				case 1:
					setTheme(R.style.SampleTheme);
					break;
				default:
					break;
			}
			TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(ShowTimeTimePicker view, int hourOfDay, int minute, int second) {
					// Stores the picked time as total seconds: 1 h 2 min 5 s gives 3725.
					timerSeconds = (hourOfDay * 3600) + (minute * 60) + second;
					String strTimer = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
					timerTimePreference.setSummary(strTimer);
					prefsEditor = prefs.edit();
					prefsEditor.putInt("key_timer_time_sec", timerSeconds);
					prefsEditor.commit();
				}
			}, timerSeconds / 3600, (timerSeconds % 3600) / 60, (timerSeconds % 60), true);
			dlg.show();
			switch (themeIndex) {
				case 0:
					setTheme(R.style.MyWhiteTheme);
					break;
				case 1:
					setTheme(R.style.MyBlackTheme);
					break;
				default:
					break;
			}
		} else if (preference.getKey().equals("key_prepost_date")) {
			// Each pre/post dialog opens with the current pair and, on confirm, updates the
			// fields, storage and summary together; the callback parameters shadow the fields,
			// hence the explicit ShowTimeConfigActivity.this.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_date, preDate, postDate) {
				@Override
				public boolean onConfirm(String preDate, String postDate) {
					ShowTimeConfigActivity.this.preDate = preDate;
					ShowTimeConfigActivity.this.postDate = postDate;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_date", preDate);
					prefsEditor.putString("key_post_date", postDate);
					prefsEditor.commit();
					prePostDatePreference.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_time")) {
			// Same pattern for the time item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_time, preTime, postTime) {
				@Override
				public boolean onConfirm(String preTime, String postTime) {
					ShowTimeConfigActivity.this.preTime = preTime;
					ShowTimeConfigActivity.this.postTime = postTime;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_time", preTime);
					prefsEditor.putString("key_post_time", postTime);
					prefsEditor.commit();
					prePostTimePreference.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_battery")) {
			// Same pattern for the battery item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_battery, preBattery, postBattery) {
				@Override
				public boolean onConfirm(String preBattery, String postBattery) {
					ShowTimeConfigActivity.this.preBattery = preBattery;
					ShowTimeConfigActivity.this.postBattery = postBattery;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_battery", preBattery);
					prefsEditor.putString("key_post_battery", postBattery);
					prefsEditor.commit();
					prePostBatteryPreference.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_temperature")) {
			// Same pattern for the temperature item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_temperature, preTemperature, postTemperature) {
				@Override
				public boolean onConfirm(String preTemperature, String postTemperature) {
					ShowTimeConfigActivity.this.preTemperature = preTemperature;
					ShowTimeConfigActivity.this.postTemperature = postTemperature;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_temperature", preTemperature);
					prefsEditor.putString("key_post_temperature", postTemperature);
					prefsEditor.commit();
					prePostTemperaturePreference.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_plug")) {
			// Same pattern for the plug item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_plug, prePlug, postPlug) {
				@Override
				public boolean onConfirm(String prePlug, String postPlug) {
					ShowTimeConfigActivity.this.prePlug = prePlug;
					ShowTimeConfigActivity.this.postPlug = postPlug;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_plug", prePlug);
					prefsEditor.putString("key_post_plug", postPlug);
					prefsEditor.commit();
					prePostPlugPreference.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_network")) {
			// Same pattern for the network item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_network, preNetwork, postNetwork) {
				@Override
				public boolean onConfirm(String preNetwork, String postNetwork) {
					ShowTimeConfigActivity.this.preNetwork = preNetwork;
					ShowTimeConfigActivity.this.postNetwork = postNetwork;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_network", preNetwork);
					prefsEditor.putString("key_post_network", postNetwork);
					prefsEditor.commit();
					prePostNetworkPreference.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_memo")) {
			// Same pattern for the memo item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_memo, preMemo, postMemo) {
				@Override
				public boolean onConfirm(String preMemo, String postMemo) {
					ShowTimeConfigActivity.this.preMemo = preMemo;
					ShowTimeConfigActivity.this.postMemo = postMemo;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_memo", preMemo);
					prefsEditor.putString("key_post_memo", postMemo);
					prefsEditor.commit();
					prePostMemoPreference.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_timer")) {
			// Same pattern for the timer item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_timer, preTimer, postTimer) {
				@Override
				public boolean onConfirm(String preTimer, String postTimer) {
					ShowTimeConfigActivity.this.preTimer = preTimer;
					ShowTimeConfigActivity.this.postTimer = postTimer;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_timer", preTimer);
					prefsEditor.putString("key_post_timer", postTimer);
					prefsEditor.commit();
					prePostTimerPreference.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_memory")) {
			// Same pattern for the memory item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_memory, preMemory, postMemory) {
				@Override
				public boolean onConfirm(String preMemory, String postMemory) {
					ShowTimeConfigActivity.this.preMemory = preMemory;
					ShowTimeConfigActivity.this.postMemory = postMemory;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_memory", preMemory);
					prefsEditor.putString("key_post_memory", postMemory);
					prefsEditor.commit();
					prePostMemoryPreference.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_prepost_volume")) {
			// Same pattern for the volume item.
			PrePostInputDialog dlg = new PrePostInputDialog(appContext, R.string.str_prepost_symbol, R.string.str_prepost_volume, preVolume, postVolume) {
				@Override
				public boolean onConfirm(String preVolume, String postVolume) {
					ShowTimeConfigActivity.this.preVolume = preVolume;
					ShowTimeConfigActivity.this.postVolume = postVolume;
					prefsEditor = prefs.edit();
					prefsEditor.putString("key_pre_volume", preVolume);
					prefsEditor.putString("key_post_volume", postVolume);
					prefsEditor.commit();
					prePostVolumePreference.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
					return true;
				}
			};
			dlg.show();
		} else if (preference.getKey().equals("key_showtime_reorder")) {
			ret = true;
			// Opens the reorder screen with code 1, whose return refreshes the item toggles in
			// onActivityResult.
			Intent intent = new Intent(this, ShowTimeDragListActivity.class);
			startActivityForResult(intent, 1);
		}
		return ret;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// A nested PreferenceScreen opens in its own dialog; copying this window's background
		// drawable into that dialog keeps it matching the current theme. The result of the
		// superclass call is not used, and false is returned regardless.
		super.onPreferenceTreeClick(preferenceScreen, preference);

		if (preference != null) {
			if (preference instanceof PreferenceScreen) {
				if (((PreferenceScreen) preference).getDialog() != null) {
					((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the stored main switch (default true) to the checkbox, since onActivityResult
		// and onCreate can change it while the screen is away.
		if (prefs.getBoolean("key_showtime_on", true)) {
			if (!showTimePreference.isChecked()) {
				showTimePreference.setChecked(true);
			}
		} else {
			if (showTimePreference.isChecked()) {
				showTimePreference.setChecked(false);
			}
		}

		// Resumes the timer paused in onPause and shows an ad if the helper exists.
		if (null != pollingTimer) {
			pollingTimer.resumeTimer();
		}
		if (null != wanAds) {
			wanAds.show(this);
		}

		// On every tenth run the rating prompt appears when online and not yet rated; offline, the
		// count drops by five and is saved, so at 30 it becomes 25 and the prompt is retried five
		// launches later.
		if (0 == (runCount % ratingCheckInterval)) {
			if (isNetworkConnected()) {
				if (!prefs.getBoolean("RATING_DONE", false)) {
					showRatingDialog();
				}
			} else {
				runCount -= ratingSkipDecrement;
				prefsEditor = prefs.edit();
				prefsEditor.putInt("RUN", runCount);
				prefsEditor.commit();
			}
		}
	}
}
