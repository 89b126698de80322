/*
 * Shows a dialog with two text fields around a label for the item, prefilled with the given prefix
 * and suffix. OK passes both texts to the subclass's onConfirm and dismisses only when it returns
 * true, so a subclass can reject the input and keep the dialog open. Cancel cancels the dialog.
 */
package wan.util.showtime;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The prefix/suffix dialog: two fields around the item's name. OK calls onConfirm and closes when
 * it returns true.
 */
public abstract class PrePostInputDialog extends Dialog {

	public PrePostInputDialog(Context context, int titleId, int itemNameId, String pre, String post) {
		super(context);
		setTitle(titleId);
		setContentView(R.layout.showtime_prepost);
		// The fields are final so the OK listener can read their text when it is clicked.
		final EditText preEdit = (EditText) findViewById(R.id.pre_edit);
		final EditText postEdit = (EditText) findViewById(R.id.post_edit);
		preEdit.setText(pre);
		postEdit.setText(post);
		((TextView) findViewById(R.id.item_name)).setText(itemNameId);
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onConfirm(preEdit.getText().toString(), postEdit.getText().toString())) {
					dismiss();
				}
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public abstract boolean onConfirm(String pre, String post);
}
