/*
 * Runs scripts' online calls, the Import menu and the About box against a WebServer. Each test
 * gets its own server in a temporary folder. startServer publishes the server's address in the
 * ss.webapp system property and stopServer clears it, so no test sees another's server.
 */
package ss.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ss.WebCommunicator;
import webapp.WebServer;

/** A script's online calls, the Import menu, the About box, with the web server's stand-in */
public class OnlineTest extends AppTest {
	private File serverRoot;
	private WebServer server;

	@Before
	public void startServer() throws Exception {
		serverRoot = Files.createTempDirectory("webapp").toFile();
		server = new WebServer(serverRoot);
		// Scripts and menus in these tests reach the server through this property.
		System.setProperty("ss.webapp", server.getAddress());
	}

	@After
	public void stopServer() {
		// Cleared before the server stops, so later tests do not use an address that no longer
		// answers.
		System.clearProperty("ss.webapp");
		server.stop();
	}

	@Test
	public void scriptSendsAndReceivesValuesAndImages() throws Exception {
		// Each value is sent and then received back. The image is sent from the data folder, and
		// the code sendImage returns is used to fetch it again.
		run("online", "def connected = isConnected()\n"
				+ "send('b', true); send('i', 5); send('f', 1.5f); send('s', 'text'); send('m', [k: 'v', n: 2])\n"
				+ "def code = sendImage(getDataFolder() + 'images/intro.png')\ndef image = receiveImage(code)\nsetImage(image)\n"
				+ "show([connected, receiveBoolean('b'), receiveInteger('i') + 1, receiveFloat('f') * 2, receiveString('s'), receiveMap('m'), image].join(';'))");
		// Expected values: 5+1 gives 6 and 1.5*2 gives 3.0. The last field is the received image's
		// path under images, starting with "received/".
		until(() -> label().startsWith("true;true;6;3.0;text;[k:v, n:2];received/") && shown(R.id.image));
		File received = dataFile("images/" + label().substring(label().lastIndexOf(';') + 1));
		// The received image must have the same bytes as the one sent.
		assertArrayEquals(Files.readAllBytes(dataFile("images/intro.png").toPath()), Files.readAllBytes(received.toPath()));
	}

	@Test
	public void connectionsStayOnHttpsOnAnOldRuntime() throws Exception {
		String version = System.getProperty("java.version");
		// An old runtime version is set only for this check and restored in finally, so other
		// tests see the real value.
		System.setProperty("java.version", "1.6.0_45");
		try {
			assertEquals("https", new WebCommunicator().getConnection("https://webapp.example/proxy.php").getURL().getProtocol());
		} finally {
			System.setProperty("java.version", version);
		}
	}

	@Test
	public void unknownKeyGivesNullOrAnError() throws Exception {
		// receiveInteger gives null for an unknown key, but receiveString on the same key ends the
		// script with an error popup.
		run("unknown", "show(receiveInteger('unknown') == null ? 'null' : 'value')\nreceiveString('unknown')");
		until(() -> label().equals("null"));
		assertTrue(popup().startsWith("Error Key unknown : unknown key"));
	}

	@Test
	public void importMenuListsDownloadsAndUnpacksAScript() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(serverRoot, "files/pack.zip")))) {
			zip.putNextEntry(new ZipEntry("scripts/imported.groovy"));
			zip.write("show('imported')".getBytes(StandardCharsets.UTF_8));
		}
		// The .properties file next to the zip gives the title, author and validated flag that the
		// Import list shows; validated=1 shows as "Validated".
		Files.write(new File(serverRoot, "files/pack.zip.properties").toPath(), "title=Pack\nauthor=Ann\nvalidated=1".getBytes(StandardCharsets.UTF_8));
		shadowOf(main).clickMenuItem(R.id.importScript);
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		ListView list = activity.getListView();
		Map<?, ?> entry = (Map<?, ?>) list.getItemAtPosition(0);
		assertEquals("Pack Ann Validated", entry.get("title") + " " + entry.get("author") + " " + entry.get("validated_text"));
		shadowOf(list).performItemClick(0);
		returnResult(activity);
		// The message comes from importScript's result: one file unpacked, and the script name
		// taken from scripts/imported.groovy.
		assertEquals("1 file(s) imported, imported", popup());
		open("imported.groovy");
		until(() -> label().equals("imported"));
	}

	@Test
	public void aboutShowsTheOnlineDate() throws Exception {
		// The package's name is the one that the app asks the server for
		String classText = new String(WebCommunicator.class.getResourceAsStream("WebCommunicator.class").readAllBytes(), StandardCharsets.ISO_8859_1);
		Matcher apk = Pattern.compile("files/(\\w+\\.apk)").matcher(classText);
		assertTrue(apk.find());
		File online = new File(serverRoot, "files/" + apk.group(1));
		Files.write(online.toPath(), new byte[] { 1 });
		// Backdated 400 days; About must show this last-modified date, formatted with the default
		// date format.
		online.setLastModified(new Date().getTime() - 400L * 24 * 3600 * 1000);
		shadowOf(main).clickMenuItem(R.id.about);
		assertTrue(popup().contains("Online release: " + DateFormat.getDateInstance().format(new Date(online.lastModified()))));
	}
}
