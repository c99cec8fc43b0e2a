package ss.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as Android does, and drives it as its user does */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MainActivity main;

	@Before
	public void startApp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> label().contains("Welcome"));
	}

	/** Lets the main looper run until the condition holds, 20 s at most */
	protected static void until(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("still waiting", condition.getAsBoolean());
	}

	protected String label() {
		return ((TextView) main.findViewById(R.id.label)).getText().toString();
	}

	protected boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected void click(int id) {
		until(() -> shown(id));
		main.findViewById(id).performClick();
	}

	protected File dataFile(String name) {
		return new File(main.getDataFolder(), name);
	}

	protected void write(String name, String text) throws Exception {
		dataFile(name).getParentFile().mkdirs();
		Files.write(dataFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes scripts/name.groovy and runs it through the Open menu */
	protected void run(String name, String text) throws Exception {
		write("scripts/" + name + ".groovy", text);
		open(name + ".groovy");
	}

	/** Picks the entry of the Open menu's list */
	protected void open(String entry) {
		shadowOf(main).clickMenuItem(R.id.open);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		OpenActivity open = Robolectric.buildActivity(OpenActivity.class, intent).setup().get();
		ListView list = open.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (entry.equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("fileName")))
				shadowOf(list).performItemClick(i);
		returnResult(open);
	}

	/** Waits until a script's thread waits in the Script method, and gives it: a result given before is lost */
	protected static Thread untilScriptWaitsIn(String method) {
		Thread[] waiting = new Thread[1];
		until(() -> (waiting[0] = Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().getState() == Thread.State.WAITING
				&& java.util.Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals(method))).map(java.util.Map.Entry::getKey)
				.findFirst().orElse(null)) != null);
		return waiting[0];
	}

	/** Hands the finished activity's result to MainActivity, as Android does */
	protected void returnResult(android.app.Activity child) {
		ShadowActivity shadow = shadowOf(child);
		assertTrue(child.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, child.getClass()), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Waits for a new dialog, presses its OK, and gives its message */
	protected String popup() {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}
}
