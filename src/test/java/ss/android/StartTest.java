/*
 * Checks that the first start unpacks the data folder and shows the intro script, that a script's
 * return value names the next script to run, and that a script that does not parse ends in an
 * error popup.
 */
package ss.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, a script's run, the texts */
public class StartTest extends AppTest {
	@Test
	public void firstStartUnpacksDataAndShowsIntro() {
		assertTrue(dataFile("images/intro.png").exists());
		assertTrue(dataFile("scripts/intro.groovy").exists());
		assertEquals("\"Intro\"", main.getTitle().toString());
		assertEquals("Start", ((android.widget.Button) main.findViewById(R.id.button)).getText().toString());
	}

	@Test
	public void scriptRunsThenTheScriptItReturns() throws Exception {
		write("scripts/second.groovy", "show(\"second \" + loadString(\"from.first\"))");
		// Returning "second" runs scripts/second.groovy, which reads the value that the first
		// script saved.
		run("first", "save(\"from.first\", \"one\")\nwait(0.1)\nreturn \"second\"");
		until(() -> label().equals("second one"));
	}

	@Test
	public void invalidScriptShowsTheError() throws Exception {
		run("invalid", "show(\"unclosed)");
		assertTrue(popup().startsWith("Error [Invalid script]"));
	}
}
