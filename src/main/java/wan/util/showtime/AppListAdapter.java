/*
 * Binds a list of app entries to rows built from one layout resource, filling each row's icon,
 * label and checkbox. The checkbox state is read from the default shared preferences, keyed by the
 * app's package name and false when absent, so it shows whatever is stored there when the row is
 * bound.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row per app: its icon, its label and a checkbox showing whether it is chosen.
 */
public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {
	private final int layout;
	private final PackageManager packageManager;
	private final SharedPreferences prefs;

	public AppListAdapter(Context context, int layout, List<ApplicationInfo> apps) {
		super(context, layout, apps);
		this.layout = layout;
		packageManager = context.getPackageManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is; only a null convertView inflates a new one, with
		// parent used for layout params but not attached.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		ApplicationInfo app = getItem(position);
		((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(app.loadIcon(packageManager));
		((TextView) view.findViewById(R.id.app_name)).setText(app.loadLabel(packageManager));
		((CheckBox) view.findViewById(R.id.app_check)).setChecked(prefs.getBoolean(app.packageName, false));
		return view;
	}
}
