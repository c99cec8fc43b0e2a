/*
 * Tests what scripts show on screen, what they ask for and how they wait, plus the speed menu.
 * Each test hands a script to run, then polls the screen with until and clicks or answers to let
 * the script go on. The clicks and answers have to come in the same order as the script's calls.
 * Each test ends by checking the label that the script's last show sets.
 */
package ss.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What a script shows, asks and waits for, and the speed menu */
public class ScreenTest extends AppTest {
	@Test
	public void outputShowsTextPicturesPopupsAndInfos() throws Exception {
		// Because setInfos is given version 10, the script raises a popup before anything else.
		// Each setImage is followed by showButton, so the test has to click twice before
		// setImage('none.png') is reached.
		run("output", "setInfos(10, 'Infos', 'me', 'en', '2026', 0x204060, '', [])\n"
				+ "show('text')\nsetImage('intro.png')\nshowButton('next')\n"
				+ "setImage(new File(getDataFolder() + 'images/intro.png').bytes, 0)\nshowButton('next')\n"
				+ "setImage('none.png')\nshowPopup('hello')\nshow('end')");
		// The test reads popups in the order the script raised them: first the version warning,
		// then the missing file, then 'hello'.
		assertTrue(popup().startsWith("This script needs version 10"));
		until(() -> label().equals("text") && shown(R.id.image) && shown(R.id.button));
		// The title is the infos title in quotes.
		assertEquals("\"Infos\"", main.getTitle().toString());
		// The colour 0x204060 has no alpha byte, so it comes back fully opaque as 0xff204060 on
		// the background of the layout's parent.
		assertEquals(0xff204060, ((ColorDrawable) ((android.view.View) main.findViewById(R.id.layout).getParent()).getBackground()).getColor());
		// This click releases the first showButton; the script then shows the image built from
		// bytes and waits at the next button.
		click(R.id.button);
		until(() -> shown(R.id.button) && shown(R.id.image));
		click(R.id.button);
		assertTrue(popup().matches("Missing file: .*/images/none.png"));
		assertEquals("hello", popup());
		until(() -> label().equals("end"));
	}

	@Test
	public void inputTakesTextNumbersChoicesAndTicks() throws Exception {
		// The final show joins every answer, so the label at the end proves each input in turn.
		run("input", "def name = getString('name?', 'x')\ndef n = getInteger('number?', 1)\ndef yes = getBoolean('sure?')\n"
				+ "def i = getSelectedValue('pick', ['a', 'b', 'c'])\ndef ticks = getBooleans('ticks', ['p', 'q'], [true, false])\n"
				+ "def waited = showButton('late', 0.2)\nshow([name, n, yes, i, ticks, waited].join(','))");
		answer("name?", "Bob");
		// "abc" is not an integer, so the question is asked again; the 42 in the final label shows
		// that the refused reply was not kept.
		answer("number?", "abc");
		answer("number?", "42");
		// getBoolean shows two buttons with button2 reading "No"; clicking button1 gives true.
		until(() -> label().equals("sure?") && shown(R.id.button1));
		assertEquals("No", ((android.widget.Button) main.findViewById(R.id.button2)).getText().toString());
		click(R.id.button1);
		until(() -> label().equals("pick") && shown(R.id.comboBox));
		((Spinner) main.findViewById(R.id.comboBox)).setSelection(3);
		// getBooleans opens OptionsActivity for a result, so the test builds that activity itself
		// from the intent.
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
		OptionsActivity activity = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
		assertEquals("ticks", activity.getTitle().toString());
		// View 1001 in row 1 belongs to 'q'; clicking it turns the initial false into true, which
		// gives [true, true].
		activity.getListView().getAdapter().getView(1, null, activity.getListView()).findViewById(1001).performClick();
		activity.finish();
		// The result is handed back only once the script waits in getBooleans.
		untilScriptWaitsIn("getBooleans");
		returnResult(activity);
		until(() -> label().startsWith("Bob,42,true,2,[true, true],"));
		// Nobody clicks 'late', so showButton returns after its 0.2 s timeout; 0.1 s of slack is
		// allowed.
		assertEquals(0.2, Double.parseDouble(label().substring(label().lastIndexOf(',') + 1)), 0.1);
	}

	/**
	 * After clicking, the helper waits for button2 to hide, so a following answer to the same
	 * question, such as "number?" twice, cannot act on the old prompt.
	 */
	private void answer(String question, String reply) {
		until(() -> label().equals(question) && shown(R.id.textField) && shown(R.id.button2));
		((EditText) main.findViewById(R.id.textField)).setText(reply);
		click(R.id.button2);
		until(() -> !shown(R.id.button2));
	}

	@Test
	public void timingWaitsWithAndWithoutGauge() throws Exception {
		// wait(0.3) is timed from within the script. getRandom(5) must land in 0 to 4.
		run("timing", "def t0 = System.currentTimeMillis()\nwait(0.3)\ndef waited = System.currentTimeMillis() - t0\n"
				+ "waitWithGauge(1)\nshow([waited, getTime(), getRandom(5)].join(','))");
		until(() -> shown(R.id.gauge));
		// Excluding "Welcome" skips the screen that was shown before the script set its label.
		until(() -> !label().isEmpty() && !label().contains("Welcome"));
		String[] values = label().split(",");
		assertTrue(Long.parseLong(values[0]) >= 300);
		// getTime is compared with local seconds: UTC milliseconds plus the default zone's offset,
		// divided by 1000, within 5 s.
		long localSeconds = (System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
		assertEquals(localSeconds, Long.parseLong(values[1]), 5);
		assertTrue(Integer.parseInt(values[2]) >= 0 && Integer.parseInt(values[2]) < 5);
		assertTrue(!shown(R.id.gauge));
	}

	@Test
	public void speedMenuIsCheckedAndShortensWaitsAndButtons() throws Exception {
		// A PopupMenu supplies a Menu that the activity can fill.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.label)).getMenu();
		main.onCreateOptionsMenu(menu);
		assertEquals("Fast", menu.findItem(R.id.speed_fast).getTitle().toString());
		main.onPrepareOptionsMenu(menu);
		// The order is slow, normal, fast, faster, and normal starts checked.
		assertEquals("false true false false", checked(menu));
		shadowOf(main).clickMenuItem(R.id.speed_fast);
		main.onPrepareOptionsMenu(menu);
		assertEquals("false false true false", checked(menu));
		// At fast speed, wait(1) plus a 0.25 s button timeout must together take under 1000 ms, so
		// both are shortened.
		run("speed", "def t0 = System.currentTimeMillis()\nwait(1)\nshowButton('b', 0.25)\nshow(System.currentTimeMillis() - t0)");
		until(() -> label().matches("\\d+"));
		assertTrue(Long.parseLong(label()) < 1000);
	}

	private static String checked(Menu menu) {
		return menu.findItem(R.id.speed_slow).isChecked() + " " + menu.findItem(R.id.speed_normal).isChecked() + " "
				+ menu.findItem(R.id.speed_fast).isChecked() + " " + menu.findItem(R.id.speed_faster).isChecked();
	}
}
