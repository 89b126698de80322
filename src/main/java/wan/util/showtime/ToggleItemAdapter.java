/*
 * Backs the reorder list with one row per label, each with a toggle whose state comes from the
 * checked list. The display order is stored as key_order_item0 to key_order_item14, each holding
 * the index of the item shown in that row, defaulting to its own index. A toggle click writes that
 * item's setting through itemKeys, and a drop moves the label, the state and the stored order
 * entry together.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * The reorder screen's rows: each shows an overlay item and a toggle that turns it on or off.
 * Row i shows the item stored under "key_order_item" + i.
 */
public class ToggleItemAdapter extends BaseAdapter {
	// The items in the order of ShowTimeDragListActivity.loadItemStates and refreshDisplay.
	static int[] itemNameIds = { R.string.str_prepost_date, R.string.str_line_break1, R.string.str_prepost_time,
			R.string.str_line_break2, R.string.str_prepost_battery, R.string.str_prepost_temperature,
			R.string.str_prepost_plug, R.string.str_line_break3, R.string.str_prepost_network,
			R.string.str_line_break4, R.string.str_prepost_memo, R.string.str_line_break5,
			R.string.str_prepost_timer, R.string.str_prepost_memory, R.string.str_prepost_volume };
	// The setting each toggle writes; date (0) and temperature (5) are lists, not booleans.
	static final String[] itemKeys = { "key_showtime_date_on", "key_showtime_line_break1_on", "key_showtime_time_on",
			"key_showtime_line_break2_on", "key_showtime_show_battery", "key_showtime_temperature_on",
			"key_showtime_plug_on", "key_showtime_line_break3_on", "key_showtime_network_on",
			"key_showtime_line_break4_on", "key_showtime_memo_on", "key_showtime_line_break5_on", "key_timer_on",
			"key_showtime_memory_on", "key_showtime_volume_on" };

	private final LayoutInflater inflater;
	private final SharedPreferences prefs;
	private final int[] layouts;
	private final int[] textIds;
	private final int[] toggleIds;
	private final ArrayList<String> labels;
	private final ArrayList<Boolean> checked;

	public ToggleItemAdapter(Context context, int[] layouts, int[] textIds, int[] toggleIds, ArrayList<String> labels,
			ArrayList<Boolean> checked) {
		inflater = LayoutInflater.from(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.layouts = layouts;
		this.textIds = textIds;
		this.toggleIds = toggleIds;
		this.labels = labels;
		this.checked = checked;
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Every row uses the first layout, text id and toggle id.
			view = inflater.inflate(layouts[0], parent, false);
		}
		((TextView) view.findViewById(textIds[0])).setText(labels.get(position));
		ToggleButton toggle = (ToggleButton) view.findViewById(toggleIds[0]);
		toggle.setChecked(checked.get(position));
		// The tag carries the row's position to the click handler and is reset on each bind, so a
		// recycled view reports its current row.
		toggle.setTag(position);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setItemState((Integer) v.getTag(), ((ToggleButton) v).isChecked());
			}
		});
		return view;
	}

	void setItemState(int row, boolean on) {
		checked.set(row, on);
		// row is a display position; the stored order maps it to an item index for itemKeys. After
		// row 0 is dragged to row 2, for example, key_order_item2 holds 0, and toggling row 2
		// writes key_showtime_date_on.
		int item = prefs.getInt("key_order_item" + row, row);
		SharedPreferences.Editor editor = prefs.edit();
		// Date and temperature are list settings: turning on restores the saved previous choice
		// (default "1"), and turning off writes "0".
		if (item == 0) {
			editor.putString(itemKeys[item], on ? prefs.getString("key_showtime_date_prev", "1") : "0");
		} else if (item == 5) {
			editor.putString(itemKeys[item], on ? prefs.getString("key_showtime_temperature_prev", "1") : "0");
		} else {
			editor.putBoolean(itemKeys[item], on);
		}
		editor.commit();
	}

	public void onDrop(int from, int to) {
		// The whole order for all 15 items is rebuilt from preferences, with unset entries
		// defaulting to their own index.
		ArrayList<Integer> order = new ArrayList<Integer>(itemNameIds.length);
		for (int i = 0; i < itemNameIds.length; i++) {
			order.add(prefs.getInt("key_order_item" + i, i));
		}
		// Removing and then inserting at to moves one entry and shifts those in between: order
		// 0,1,2,3 with from 0 and to 2 becomes 1,2,0,3.
		order.add(to, order.remove(from));
		// labels and checked get the same move, so the rows stay aligned with the stored order;
		// this holds only while both lists match the order's length.
		labels.add(to, labels.remove(from));
		checked.add(to, checked.remove(from));
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < itemNameIds.length; i++) {
			editor.putInt("key_order_item" + i, order.get(i));
		}
		editor.commit();
		// Redraws the rows from the moved lists.
		notifyDataSetChanged();
	}
}
