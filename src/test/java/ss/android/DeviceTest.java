/*
 * Drives scripts that touch the device: intents for files, urls and mail, vibration, sounds, the
 * file chooser and the camera. It also checks that a script interrupted while it waits stops, and
 * that the Open, Online help and Website menus work. Each test runs a script through AppTest.run,
 * then waits on the label, dialogs, started intents or the script thread's state.
 */
package ss.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Media, device, intents, the file chooser, the camera, Open and Online help */
public class DeviceTest extends AppTest {
	@Test
	public void scriptOpensFilesUrlsAndMailVibratesAndExits() throws Exception {
		// Without this mapping the file intent would have no image/png type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		run("intents", "useFile('images/intro.png'); useUrl('https://example.org/a'); useEmailAddress('mailto:a@example.org')\n"
				+ "openCdTrays(); show('done')");
		until(() -> label().equals("done"));
		// Started intents come back in the reverse of the script's calls: the email intent first,
		// then the url, then the file.
		assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals("https://example.org/a", shadowOf(main).getNextStartedActivity().getData().toString());
		Intent file = shadowOf(main).getNextStartedActivity();
		// The expected data is a content uri under the app's authority, followed by the file's
		// canonical path.
		assertEquals(Intent.ACTION_VIEW + " image/png content://ss.android" + dataFile("images/intro.png").getCanonicalPath(),
				file.getAction() + " " + file.getType() + " " + file.getData());
		// openCdTrays is checked through the vibrator's last duration, 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// From now on startActivity throws when no activity resolves the intent, so the mail
		// script falls back to the "Send manually" popup.
		shadowOf(main.getApplication()).checkActivities(true);
		run("mail", "useEmailAddress('mailto:a@example.org'); exit()");
		assertEquals("Send manually an email to mailto:a@example.org", popup());
		until(() -> main.isFinishing());
	}

	@Test
	public void soundsPlayAndWaitOrRepeatInTheBackground() throws Exception {
		write("sounds/beep.wav", "RIFF");
		// Gives the fake wav a 500 ms length, so the time steps below can be traced.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataFile("sounds/beep.wav").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Players are collected in creation order: index 0 is the background sound and index 1 is
		// playSound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		run("sounds", "playBackgroundSound('beep.wav', 2); show('background'); playSound('beep.wav'); show('played'); playSound('none.wav'); show('after')");
		// The label already shows "background" while the background player plays, so
		// playBackgroundSound does not block the script.
		until(() -> label().equals("background") && players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		// 600 ms is more than the 500 ms sound, so playSound ends and the script moves on to
		// "played".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		until(() -> label().equals("played"));
		// The background sound is still playing after 600 ms because it repeats: two plays of 500
		// ms need 1000 ms.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// After 1200 ms in all, both plays are done and the background player has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// A missing sound file gives an error popup with its path, and the script then goes on.
		assertTrue(popup().matches("Missing file: .*/sounds/none.wav"));
		until(() -> label().equals("after"));
		assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void fileChooserOpensFoldersAndGivesTheFileOrNull() throws Exception {
		// The chooser opens in the public downloads folder; each list starts with ".." and then
		// the folder's entries.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		new File(downloads, "sub").mkdirs();
		Files.write(new File(downloads, "sub/a.txt").toPath(), new byte[] { 1 });
		run("chooser", "show(getFile('Pick'))\nshow(String.valueOf(getFile('Again')))");
		assertEquals(Arrays.asList("..", "sub"), Arrays.asList(chooser("Pick").getItems()));
		// Index 1 is "sub" (after ".."), so this opens the folder, and the next click at index 1
		// picks a.txt.
		chooser("Pick").clickOnItem(1);
		assertEquals(Arrays.asList("..", "a.txt"), Arrays.asList(chooser("Pick").getItems()));
		chooser("Pick").clickOnItem(1);
		until(() -> label().equals(new File(downloads, "sub/a.txt").getAbsolutePath()));
		chooser("Again");
		// Pressing OK without picking a file makes getFile give null.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> label().equals("null"));
	}

	/**
	 * Each script is interrupted while it waits in a different place, and the last script still
	 * runs, so none of the stopped waits is left blocking.
	 */
	@Test
	public void aScriptStoppedWhileItWaitsInTheChooserAPopupOrASoundEnds() throws Exception {
		run("chooser", "getFile('Pick'); showButton('late')");
		chooser("Pick");
		stop(untilScriptWaitsIn("getFile"));
		run("popup", "showPopup('wait'); showButton('late')");
		stop(untilScriptWaitsIn("showMessage"));
		write("sounds/long.wav", "RIFF");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataFile("sounds/long.wav").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		run("sound", "playSound('long.wav'); showButton('late')");
		stop(untilScriptWaitsIn("playSound"));
		run("next", "show('next')");
		until(() -> label().equals("next"));
	}

	/** Interrupts the script's thread, as opening another script does, and waits for its end */
	private static void stop(Thread script) {
		// Interrupting makes the waiting call throw InterruptedException, which ends the script's
		// thread.
		script.interrupt();
		until(() -> !script.isAlive());
	}

	private ShadowAlertDialog chooser(String title) {
		// The title only has to begin with the script's message.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith(title));
		return Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cameraPictureComesBackElseTheChooser() throws Exception {
		// With no camera resolving ACTION_IMAGE_CAPTURE, getImage falls back to the file chooser,
		// and OK without a pick gives null.
		run("nocamera", "show(String.valueOf(getImage('Photo')))");
		chooser("Photo");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> label().equals("null"));

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		// Registers an activity for the capture intent, so getImage starts the camera instead of
		// the chooser.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		run("camera", "show(getImage('Photo'))");
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// The camera is expected to write the picture to the file named by EXTRA_OUTPUT; the test
		// writes 2000 bytes there itself.
		File picture = new File(((android.net.Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(picture.toPath(), new byte[2000]);
		// As in AppTest, the result must come only after the script waits in getImage, or it is
		// lost.
		untilScriptWaitsIn("getImage");
		shadowOf(main).receiveResult(intent, android.app.Activity.RESULT_OK, null);
		until(() -> label().equals(picture.getAbsolutePath()));
	}

	@Test
	public void openMenuListsScriptsWithSubfoldersSortedAndRunsOne() throws Exception {
		write("scripts/b.groovy", "show('b')");
		write("scripts/A.groovy", "show('A')");
		write("scripts/pack/c.groovy", "show('c'); showButton('ok')");
		shadowOf(main).clickMenuItem(R.id.open);
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The list holds the bundled scripts and those in subfolders, given by their path under
		// scripts, all sorted together.
		assertArrayEquals(new String[] { "A.groovy", "b.groovy", "intro.groovy", "mensclothes.groovy", "pack/c.groovy", "toys.groovy",
				"womensclothes.groovy" }, intent.getStringArrayExtra("scriptList"));
		open("pack/c.groovy");
		until(() -> label().equals("c") && shown(R.id.button));
		// The title is the script's name in quotes.
		assertEquals("\"c\"", main.getTitle().toString());
	}

	@Test
	public void onlineHelpAndWebsiteOpenTheBrowser() {
		// Online help and Website both open the browser with a VIEW intent on a fixed address.
		shadowOf(main).clickMenuItem(R.id.onlinehelp);
		assertEquals("https://scripts.example/viewtopic.php?f=3&t=175", shadowOf(main).getNextStartedActivity().getDataString());
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.website);
		Intent website = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://webapp.example/scripts.php", website.getAction() + " " + website.getDataString());
	}
}
