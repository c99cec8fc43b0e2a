/*
 * Checks that data saved by scripts comes back with its type after a restart, that a special
 * script's ticks are saved, and that the flatten/rebuild pair of PropertiesWorker round-trips
 * nested values.
 */
package ss.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import ss.PropertiesWorker;

/** A script's data kept across starts, the start-script setting, the special scripts */
public class DataTest extends AppTest {
	@Test
	public void dataSavedByOneScriptIsReadByAnotherAfterARestart() throws Exception {
		// The "system." key is later copied into the system properties without its prefix, and
		// application.start_script picks the script that the next start runs.
		run("writer", "save('s', 'text'); save('i', 3); save('f', 1.5f); save('b', false); save('t', true)\n"
				+ "save('m', [k: 'v', n: 2]); save('application.start_script', 'reader')\n"
				+ "save('system.ss.saved', 'kept'); show('saved')");
		until(() -> label().equals("saved"));
		write("scripts/reader.groovy", "show([loadString('s'), loadInteger('i') + 1, loadFloat('f') * 2, loadBoolean('b'),"
				+ " loadMap('m'), loadFirstTrue('b', 'never', 't'), loadFirstTrue('b'), load('never')].join(';'))");
		// A new activity stands for a restart and runs reader as its start script.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The expected values: 3+1 gives 4 and 1.5*2 gives 3.0. loadFirstTrue skips the false 'b'
		// and the missing 'never', then stops at 't'. The map keeps n as an Integer, and the
		// entries come back sorted by the TreeSet.
		until(() -> label().equals("text;4;3.0;false;[k:v, n:2];t;null;null"));
		assertEquals("kept", System.getProperty("ss.saved"));
	}

	@Test
	public void specialScriptFromTheMenuKeepsTheTicks() {
		click(R.id.button);
		until(() -> label().startsWith("Choose"));
		until(() -> main.getTitle().toString().equals("Scripts"));
		shadowOf(main).clickMenuItem(R.id.toys);
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
		OptionsActivity activity = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
		assertEquals(Arrays.asList("a ball", "a puzzle", "a kite"), Arrays.asList(options.getStringArrayExtra("values")));
		// Clicks the control in the third row, "a kite"; the saved values checked below show it
		// ticked and "a ball" not.
		activity.getListView().getAdapter().getView(2, null, activity.getListView()).findViewById(1002).performClick();
		activity.finish();
		// The result is handed over only once the script waits in getBooleans, because a result
		// given earlier is lost.
		untilScriptWaitsIn("getBooleans");
		returnResult(activity);
		until(() -> label().equals("Kept."));
		// A special script is forgotten at its end, but the title it set stays.
		until(() -> main.getScriptContainer().currentScriptFileName == null);
		assertEquals("Scripts", main.getTitle().toString());
		assertEquals(Boolean.TRUE, main.getPropertiesWorker().loadBoolean("toys.a kite"));
		assertEquals(Boolean.FALSE, main.getPropertiesWorker().loadBoolean("toys.a ball"));
	}

	@Test
	public void nestedValuesKeepTheirTypesThroughTheFlatteningPair() {
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("f", 2.5f);
		inner.put("list", Arrays.asList(1, "two", Arrays.asList(true)));
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("b", true);
		map.put("i", 7);
		map.put("inner", inner);
		// This String is stored as "S:I:not a number". Reading it back uses only the first prefix,
		// so it stays a String and is not parsed as an Integer.
		map.put("s", "I:not a number");
		Map<String, String> flat = PropertiesWorker.getPropertiesListFromObjectRec("key", map);
		// Ignored when the map is rebuilt, because only keys starting with "key." become entries.
		flat.put("other", "S:not under key");
		assertEquals(map, PropertiesWorker.getObjectFromPropertiesListRec("key", flat));
		assertNull(PropertiesWorker.getObjectFromPropertiesListRec("missing", flat));
		// The nested path reaches the list's first item, flattened as "I:1".
		assertTrue(PropertiesWorker.getObjectFromPropertiesListRec("key.inner.list.0", flat) instanceof Integer);
	}
}
