/*
 * Extends SimpleAdapter to give list rows alternating background colors from a two-entry ARGB
 * table.
 */
package ss.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class ColorfullSimpleAdapter extends SimpleAdapter {
	private static final int[]	COLOR_LIST	= new int[] { 0xfffdfffd, 0xffffdddf };

	public ColorfullSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Set on every call, recycled views included; position 3 gives 3 % 2 = 1, the second
		// color.
		view.setBackgroundColor(COLOR_LIST[position % COLOR_LIST.length]);

		return view;
	}

}
