/*
 * Lets the user reorder and review the items of the on-screen display in a draggable list of
 * labels with toggle buttons, and resets that order on request. onCreate reads enabled states from
 * the default shared preferences through loadItemStates, then builds the rows in the order saved
 * under the key_order_item keys and hands them to a ToggleItemAdapter. The drop listener forwards
 * each finished drag to that adapter, while the drag listener only changes how the dragged row
 * looks. onCreate also marks the feature on and starts ShowTimeService when the overlay permission
 * allows it.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ShowTimeDragListActivity extends ListActivity {

	Context context;
	ImageView dotImage;
	TextView reorderText;
	SharedPreferences prefs;
	ToggleItemAdapter adapter;
	/**
	 * itemNames and itemEnabled are indexed by item identity, the position in
	 * ToggleItemAdapter.itemNameIds; itemLabels and itemChecked are indexed by display row.
	 */
	String[] itemNames;
	Boolean[] itemEnabled;
	ArrayList<String> itemLabels;
	ArrayList<Boolean> itemChecked;
	WanAds ads = null;

	/**
	 * Only acts when the list's adapter is a ToggleItemAdapter; invalidating the views afterwards
	 * redraws every row so the moved item appears in its new place.
	 */
	private DropListener dropListener = new DropListener() {
		@Override
		public void onDrop(int from, int to) {
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter instanceof ToggleItemAdapter) {
				((ToggleItemAdapter) listAdapter).onDrop(from, to);
				getListView().invalidateViews();
			}
		}
	};

	/**
	 * Registered with the list view in onCreate.
	 */
	private RemoveListener removeListener = new RemoveListener() {

	};

	private DragListener dragListener = new DragListener() {
		// Holds the background color read when a drag starts so onStopDrag can put it back; it is
		// only meaningful if onStartDrag ran first for the same view.
		int savedColor;
		int dragBackground = 0x88b1b1b1;

		@Override
		public void onStartDrag(View view) {
			view.setVisibility(View.INVISIBLE);
			savedColor = view.getDrawingCacheBackgroundColor();
			view.setBackgroundColor(dragBackground);
			ImageView img = (ImageView) view.findViewById(R.id.ImageView01);
			if (img != null) {
				img.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStopDrag(View view) {
			view.setVisibility(View.VISIBLE);
			view.setBackgroundColor(savedColor);
			ImageView img = (ImageView) view.findViewById(R.id.ImageView01);
			if (img != null) {
				img.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Must run after itemEnabled is allocated; it writes indices 0 through 14, so itemNameIds
	 * needs at least 15 entries.
	 */
	public void loadItemStates()
	{
		int i;

		/* clear all item states */
		for (i = 0; i < ToggleItemAdapter.itemNameIds.length; i++)
		{
			// Clearing first means any preference that is missing or off leaves its item disabled.
			itemEnabled[i] = false;
		}

		/* load states from shared preferences */
		if (Integer.parseInt(prefs.getString("key_showtime_date_on", "0")) > 0) {
			itemEnabled[0] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break1_on", false)) {
			itemEnabled[1] = true;
		}
		if (prefs.getBoolean("key_showtime_time_on", false)) {
			itemEnabled[2] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break2_on", false)) {
			itemEnabled[3] = true;
		}
		if (prefs.getBoolean("key_showtime_show_battery", false)) {
			itemEnabled[4] = true;
		}
		if (Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0")) > 0) {
			itemEnabled[5] = true;
		}
		if (prefs.getBoolean("key_showtime_plug_on", false)) {
			itemEnabled[6] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break3_on", false)) {
			itemEnabled[7] = true;
		}
		if (prefs.getBoolean("key_showtime_network_on", false)) {
			itemEnabled[8] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break4_on", false)) {
			itemEnabled[9] = true;
		}
		if (prefs.getBoolean("key_showtime_memo_on", false)) {
			itemEnabled[10] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break5_on", false)) {
			itemEnabled[11] = true;
		}
		if (prefs.getBoolean("key_timer_on", false)) {
			itemEnabled[12] = true;
		}
		if (prefs.getBoolean("key_showtime_memory_on", false)) {
			itemEnabled[13] = true;
		}
		if (prefs.getBoolean("key_showtime_volume_on", false)) {
			itemEnabled[14] = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded before super.onCreate because the theme has to be applied before
		// the activity creates its views.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());

		/* set theme */
		int theme = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
		// Any theme value other than 0 or 1 leaves the manifest's default theme in place.
		switch(theme) {
			case 0:
				setTheme(R.style.MyWhiteTheme);
				break;
			case 1:
				setTheme(R.style.MyBlackTheme);
				break;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.showtime_drag_list);
		context = this;

		if (ShowTimeService.adsRemoved) {
			/* hide ad area */
			findViewById(R.id.ImageViewAds).setVisibility(View.GONE);
		} else {
			/* load ads */
			ads = new WanAds(this);
		}

		// Both arrays are sized from itemNameIds so every item identity has a name and a state.
		itemNames = new String[ToggleItemAdapter.itemNameIds.length];
		itemEnabled = new Boolean[ToggleItemAdapter.itemNameIds.length];

		itemLabels = new ArrayList<String>(itemNames.length);
		itemChecked = new ArrayList<Boolean>(itemNames.length);

		for (int i = 0; i < ToggleItemAdapter.itemNameIds.length; i++) {
			itemNames[i] = getResources().getString(ToggleItemAdapter.itemNameIds[i]);
		}

		loadItemStates();

		// Row i shows the item whose identity is stored under key_order_item + i, defaulting to i.
		// For example, if key_order_item0 holds 2, the first row shows itemNames[2] with the time
		// state itemEnabled[2].
		for (int i = 0; i < ToggleItemAdapter.itemNameIds.length; i++) {
			int n = prefs.getInt("key_order_item" + i, i);
			itemLabels.add(itemNames[n]);
			itemChecked.add(itemEnabled[n]);
		}

        adapter = new ToggleItemAdapter(
                    this,
                    new int[]{ R.layout.showtime_drag_item },
                    new int[]{ R.id.TextView01 },
                    new int[]{ R.id.ToggleButton01 },
                    itemLabels,
                    itemChecked);
		setListAdapter(adapter);

		ListView listView = getListView();
		// The drag callbacks are attached only when the layout supplies the custom drag list view;
		// a plain ListView gets no reordering.
		if (listView instanceof ShowTimeDragListView) {
			((ShowTimeDragListView) listView).setDropListener(dropListener);
			((ShowTimeDragListView) listView).setRemoveListener(removeListener);
			((ShowTimeDragListView) listView).setDragListener(dragListener);
		}

		dotImage = (ImageView) findViewById(R.id.ImageViewDot);
		dotImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}});

		reorderText = (TextView) findViewById(R.id.TextViewReorder);
		reorderText.setSelected(true);

		/* set 'on' state to preferences */
		Editor editor = prefs.edit();
		// commit writes synchronously, so the flag is stored before the service is started below.
		editor.putBoolean("key_showtime_on", true);
		editor.commit();

		// The whole condition is true only on API 23 or later when overlay drawing has not been
		// granted; in that case the user gets a toast and the service is not started.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
			((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || !Settings.canDrawOverlays(context))) {

			/* display permission not provided toast */
			Toast toast = Toast.makeText(
					context,
					context.getResources().getString(R.string.str_no_permission),
					Toast.LENGTH_LONG);
			toast.show();

		} else {
			/* start the service if it is not running yet */
			if (ShowTimeService.appContext == null) {
				// A null appContext is taken as a sign that the service is not running, which
				// keeps a second start from happening on every visit.
				startService(new Intent(this, ShowTimeService.class));
				ShowTimeService.updateWidget(this, true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_option, menu);
	    return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ads is cleared after destroy so it is released only once; exceptions thrown while
		// destroying the ads are swallowed.
		try {
			if (null != ads) {
				ads.destroy();
				ads = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    // Every item, including ones not handled here, returns true.
	    switch (item.getItemId()) {

	    	case R.id.listOptionReset:
	    		/* reset item order and states to default */
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getResources().getString(R.string.str_reset));
				alert.setPositiveButton(getResources().getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast toast = Toast.makeText(
									getBaseContext(),
									getResources().getString(R.string.str_reset),
									Toast.LENGTH_LONG);
							toast.show();

							Editor editor = PreferenceManager
									.getDefaultSharedPreferences(context).edit();

							// Reloading gives itemEnabled fresh values from preferences so the
							// checked flags match the identity order written below.
							loadItemStates();

							// Restores identity order: row i again shows item i. For example,
							// key_order_item3 is set back to 3 and row 3 gets itemNames[3] and
							// itemEnabled[3]. Enabled states themselves are only reread, not
							// changed.
							for (int i = 0; i < ToggleItemAdapter.itemNameIds.length; i++) {
								editor.putInt("key_order_item" + i, i);
								itemLabels.set(i, itemNames[i]);
								itemChecked.set(i, itemEnabled[i]);
							}
							editor.commit();
							// The adapter holds the same lists that were just edited in place, so
							// notifying it is enough to redraw them.
							adapter.notifyDataSetChanged();
						}
					});
				alert.setNegativeButton(getResources().getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
							dialog.cancel();
						}
					});

				alert.create().show();
				break;
	    } // </switch()>

	    return true;
	}

	@Override
	public void openOptionsMenu() {
		// The Configuration returned here is edited in place, so its screenLayout is lowered to
		// large only around the call to super.openOptionsMenu.
		Configuration config = getResources().getConfiguration();
		/* on screens larger than large, report a large layout while opening the menu */
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
			Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout =
				Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			// Restoring right away means other code reading the configuration sees the real screen
			// size again.
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

}
