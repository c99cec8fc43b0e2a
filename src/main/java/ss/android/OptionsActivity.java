/*
 * Lets the user toggle a list of labelled checkboxes and returns the flags with RESULT_OPTIONS.
 * The labels, starting flags and title come from intent extras. The flags live in the checked
 * array, which is kept through recreation in the saved state. OptionsAdapter builds one checkbox
 * row per label and flips the matching flag on click, and the result intent is refreshed after
 * each change, so finishing at any time returns the current flags.
 */
package ss.android;

import android.app.ListActivity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.security.InvalidParameterException;

public class OptionsActivity extends ListActivity {
	private String[]	values;
	private boolean[]	checked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(this.getIntent().getExtras().getString("title"));

		values = this.getIntent().getExtras().getStringArray("values");
		// Restored flags take priority over the defaults so toggles survive recreation such as a
		// rotation.
		if ((savedInstanceState != null) && savedInstanceState.containsKey("checked")) {
			checked = savedInstanceState.getBooleanArray("checked");
		} else {
			String defaultValues[] = this.getIntent().getExtras().getStringArray("defaultValues");
			checked = new boolean[defaultValues.length];
			for (int i = 0; i < checked.length; i++) {
				// parseBoolean is true only for "true" in any case; every other string, null
				// included, gives false.
				checked[i] = Boolean.parseBoolean(defaultValues[i]);
			}

			// Label and default counts must match; this check runs only on a fresh start, not
			// after a restore.
			if ((values == null) || (checked == null) || (values.length != checked.length)) {
				throw new InvalidParameterException("getBooleans() : invalid parameters (" + this.getIntent().getExtras().toString() + ")");
			}
		}

		// Set up front so that leaving without any click still returns the starting flags.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("result", checked);
		setResult(MainActivity.RESULT_OPTIONS, resultIntent);

		setListAdapter(new OptionsAdapter());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("checked", checked);
	}

	private class OptionsAdapter implements ListAdapter, android.view.View.OnClickListener {
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return values.length;
		}

		@Override
		public Object getItem(int position) {
			return values[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call and convertView is not reused.
			LinearLayout linView = new LinearLayout(OptionsActivity.this);
			linView.setOrientation(LinearLayout.HORIZONTAL);
			CheckBox cb = new CheckBox(OptionsActivity.this);
			linView.addView(cb);
			cb.setChecked(checked[position]);
			cb.setText(values[position]);
			cb.setOnClickListener(this);
			// The id is the position offset by 1000, which onClick subtracts to find the flag to
			// flip; position 2 gets id 1002.
			cb.setId(position + 1000);

			return linView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return values.length == 0;
		}

		@Override
		public void onClick(View view) {
			int position = view.getId() - 1000;
			checked[position] = !checked[position];

			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", checked);
			setResult(MainActivity.RESULT_OPTIONS, resultIntent);
		}
	}
}
