/*
 * Lists the script file names passed in the "scriptList" extra, shows each without its
 * ".groovy.apk" ending, and returns the tapped entry's display name with RESULT_OPEN.
 */
package ss.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenActivity extends ListActivity {
	/**
	 * Each row map keeps both the full fileName and the shortened name, though only name is bound
	 * to the row view.
	 */
	private List<Map<String, String>>	list;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		list = new ArrayList<Map<String, String>>();
		try {
			String fileNames[] = getIntent().getStringArrayExtra("scriptList");
			// A missing extra makes the loop throw, which the catch logs, leaving an empty list.
			for (String fileName : fileNames) {
				Map<String, String> map = new HashMap<String, String>();

				map.put("fileName", fileName);
				
				// Name is the file with extension chomped
				String name = fileName;
				
				// indexOf finds the first occurrence, so "demo.groovy.apk" shows as "demo"; other
				// names are shown unchanged.
				if (name.endsWith(".groovy.apk")) {
					name = name.substring(0, name.indexOf(".groovy.apk"));
				} 
				map.put("name", name);

				list.add(map);
			}
			Log.d("OpenActivity", "onCreate() : " + list.size() + " items");
		} catch (Exception e) {
			Log.e("OpenActivity", "Error : " + e);
		}

		ColorfullSimpleAdapter adapter = new ColorfullSimpleAdapter(this, list, R.layout.open_list_item, new String[] { "name" }, new int[] { R.id.open_name });

		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("name", list.get(position).get("name"));

		// RESULT_OPEN returns the display name, not the full file name.
		setResult(MainActivity.RESULT_OPEN, resultIntent);
		finish();
	}
}
