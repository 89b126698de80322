/*
 * Shows a checklist of installed apps that have a launcher entry and stores each tick as a boolean
 * preference keyed by package name. onCreate picks the theme from preferences, shows or hides the
 * ad strip, and starts LoadAppsTask. That task builds the list off the UI thread behind a progress
 * dialog. It then installs the adapter on the UI thread, and the apps list it fills is the one
 * onListItemClick indexes by position.
 */
package wan.util.showtime;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ShowTimeAppListActivity extends ListActivity {
	WanAds ads = null;
	SharedPreferences prefs;
	private PackageManager packageManager = null;
	private List<ApplicationInfo> apps = null;
	private AppListAdapter adapter = null;
	private LoadAppsTask loadAppsTask = null;

	/**
	 * Keeps only packages for which the package manager returns a launch intent; an app whose
	 * lookup throws is logged and dropped, while the rest are still checked.
	 */
	private List<ApplicationInfo> filterLaunchableApps(
			List<ApplicationInfo> appList) {
		List<ApplicationInfo> launchableApps = new ArrayList<ApplicationInfo>();

		for (ApplicationInfo appInfo : appList) {
			try {
				if (this.packageManager
						.getLaunchIntentForPackage(appInfo.packageName) != null) {
					launchableApps.add(appInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return launchableApps;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
        // Any value other than "0" or "1" keeps the default theme.
        switch (Integer.parseInt(prefs.getString("key_showtime_theme","0"))) {
        case 0:
            this.setTheme(R.style.MyWhiteTheme);
        	break;
        case 1:
        	this.setTheme(R.style.MyBlackTheme);
        	break;
        default:
        	break;
        }
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showtime_app_list);
		// When ShowTimeService.adsRemoved is set, the banner view is hidden and no WanAds is
		// created, so ads stays null.
		if (ShowTimeService.adsRemoved)
			this.findViewById(R.id.ImageViewAds).setVisibility(View.GONE);// 关闭广告条
		else
			ads = new WanAds(this);

		packageManager = getPackageManager();
		loadAppsTask = new LoadAppsTask();
		loadAppsTask.execute();

	}

	@Override
	protected void onDestroy() {
		// A load still running must not leave its dialog on a destroyed window; dismissing again
		// when the load ends does nothing.
		loadAppsTask.dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Positions match apps because the adapter was built from this same list.
		ApplicationInfo app = apps.get(position);
		SharedPreferences.Editor edit = prefs.edit();

		CheckBox check = (CheckBox) v.findViewById(R.id.app_check);

		// The click flips the row's checkbox and writes the new state, so the stored value always
		// equals what the row shows.
		if (!check.isChecked()) {
			check.setChecked(true);
			edit.putBoolean(app.packageName, true);
		} else {
			check.setChecked(false);
			edit.putBoolean(app.packageName, false);
		}
		// commit writes synchronously on the UI thread.
		edit.commit();
	}

	private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog = null;

		/**
		 * Runs on the background thread and fills apps and adapter, which displayApps then reads
		 * on the UI thread.
		 */
		protected Void loadApps(Void... params) {

			apps = filterLaunchableApps(packageManager.getInstalledApplications(
					PackageManager.GET_META_DATA));
			adapter = new AppListAdapter(ShowTimeAppListActivity.this,
					R.layout.showtime_app_item, apps);

			return null;
		}

		/**
		 * Called from onPostExecute, so it runs on the UI thread after loading, where the adapter
		 * is attached and the dialog opened in onPreExecute is closed.
		 */
		protected void displayApps(Void result) {
			setListAdapter(adapter);
			dialog.dismiss();

			super.onPostExecute(result);
		}

		protected void updateProgress(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadApps(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			displayApps(result);
		}

		@Override
		protected void onPreExecute() {
			// Shown before doInBackground starts, so the dialog exists before onDestroy or
			// displayApps dismisses it.
			dialog = ProgressDialog.show(ShowTimeAppListActivity.this, null, "");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}
	}
}
