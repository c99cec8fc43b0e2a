package ss.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webapp.WebServer;

/**
 * The app's start on its host here: Robolectric launches MainActivity, with the web server's
 * stand-in on this machine, lets the main looper run while the start script runs, and prints what
 * the screen shows. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		WebServer server = new WebServer(Files.createTempDirectory("webapp").toFile());
		System.setProperty("ss.webapp", server.getAddress());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView label = main.findViewById(R.id.label);
		// The screen is shown once the start script waits for the user, or after 20 s
		for (int i = 0; i < 1000 && (label.getText().length() == 0 || !waitsForUser(main)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("=== " + main.getTitle() + " ===");
		print(main.findViewById(R.id.layout));
		server.stop();
	}

	private static boolean waitsForUser(MainActivity main) {
		for (int id : new int[] { R.id.button, R.id.button2, R.id.comboBox })
			if (main.findViewById(id).getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		else if (view instanceof TextView)
			System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
		else
			System.out.println("<" + view.getClass().getSimpleName() + ">");
	}
}
