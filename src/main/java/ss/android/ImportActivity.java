/*
 * Shows the downloaded script catalogue as a list and returns the chosen script's url. onCreate
 * reads the JSON file named by the "jsonFilename" extra, turns each array entry into a map of
 * display strings, and binds those keys to row views through ColorfullSimpleAdapter. A tap returns
 * the url with RESULT_IMPORT, and the menu opens the catalogue page through an ACTION_VIEW intent.
 */
package ss.android;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportActivity extends ListActivity {
	/**
	 * One map per catalogue entry in JSON order; onListItemClick indexes it by list position.
	 */
	private List<Map<String, String>>	list;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		list = new ArrayList<Map<String, String>>();
		try {
			String filename = getIntent().getStringExtra("jsonFilename");
			
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String jsonString = "";
			String line;
			while ((line = br.readLine()) != null)
				jsonString += line + "\n";

			br.close();

			JSONArray jsonArray = new JSONArray(jsonString);

			DateFormat df = DateFormat.getDateInstance();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				Map<String, String> map = new HashMap<String, String>();
				map.put("url", jsonObject.getString("url"));
				map.put("title", jsonObject.getString("script_title"));
				map.put("summary", jsonObject.getString("script_summary"));
				map.put("author", jsonObject.getString("script_author"));
				map.put("language", jsonObject.getString("script_language"));
				map.put("tags", jsonObject.getString("script_tags"));
				map.put("status", jsonObject.getString("script_status"));
				// The field holds seconds as a string; multiplying by 1000 gives milliseconds, so
				// "1000" becomes 1,000,000 ms, then it is formatted in the default locale's date
				// style.
				map.put("modification_date", df.format(new Date(Long.parseLong(jsonObject.getString("script_modificationdate"))*1000)));
				// Only a value of 1 shows the label; other numbers give an empty string, and a
				// non-numeric value throws.
				if (Integer.parseInt(jsonObject.getString("script_validated")) == 1) {
					map.put("validated_text", "Validated");
				} else {
					map.put("validated_text", "");
				}
				
				list.add(map);
			}

			Log.d("ImportActivity", "onCreate() : " + list.size() + " items");
		} catch (Exception e) {
			Log.e("ImportActivity", "Error : " + e);
		}

		ColorfullSimpleAdapter adapter = new ColorfullSimpleAdapter(this, list, R.layout.import_list_item, new String[] { "title", "author", "summary",
				"language", "tags", "status", "validated_text", "modification_date" }, new int[] { R.id.import_title, R.id.import_author,
				R.id.import_summary, R.id.import_language, R.id.import_tags, R.id.import_status, R.id.import_validated_text,
				R.id.import_modificationdate });

		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("url", list.get(position).get("url"));

		// RESULT_IMPORT tells the caller the extra carries the chosen script's url.
		setResult(MainActivity.RESULT_IMPORT, resultIntent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.import1, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// R's ids are not constants, so they cannot be switch labels.
		if (item.getItemId() == R.id.website) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/scripts.php"));
			startActivity(intent);
			return true;
		}
		return false;
	}
}
