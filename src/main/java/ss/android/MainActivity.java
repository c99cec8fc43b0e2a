/*
 * Runs interactive Groovy scripts on Android and supplies the MainWindow and TextSource callbacks
 * those scripts call to show text, images, buttons, text input, choice lists, gauges and dialogs.
 * A script is found by a locale-specific file name, read into the ScriptContainer, compiled by
 * GrooidShell and run on a single background thread. That thread blocks on a monitor (button,
 * button2, comboBox or a FileChooser) until a UI listener calls notify on it. Any view change
 * requested from that thread is posted to the UI thread. The shared speed factor scales the timed
 * waits and the elapsed times reported back to scripts. When a script returns a name, that script
 * is launched next; otherwise the color, keep-screen-on flag and title are reset.
 */
package ss.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.codehaus.groovy.control.MultipleCompilationErrorsException;

import ss.MainWindow;
import ss.PropertiesWorker;
import ss.ScriptContainer;
import ss.TextSource;
import ss.WebCommunicator;


/** Main Activity
 *
 */
public class MainActivity extends Activity implements MainWindow, TextSource
{
/**
 * Result codes from child activities, matched against resultCode in onActivityResult; 1, 2 and 3
 * differ from RESULT_OK (-1) and RESULT_CANCELED (0), which take the other branch there.
 */
public static final int RESULT_OPTIONS = 1;
public static final int RESULT_IMPORT = 2;
public static final int RESULT_OPEN = 3;
/**
 * A request code, not a result code: it is checked against requestCode only when the result is OK
 * or canceled, and the data is then forwarded to the running script.
 */
public static final int REQUEST_CAMERA_PICTURE = 4;

/**
 * Extra milliseconds added to the button wait. It also keeps the wait argument above zero for a
 * zero timeout, where wait(0) would block with no limit.
 */
private static final int SHOWBUTTON_WAIT_SECURITY_MARGIN_MS = 10;
/**
 * Portrait images taller than this many times their width get a narrower box in
 * updateTextAndImage.
 */
private static final double TOO_THIN_PICTURE_RATIO = 1.4D;
/**
 * Parsed by hasExpired as yyyy-MM-dd; once the current time is past it, onCreate shows a dialog
 * and stops.
 */
private static final String VALIDITY_DATESTR = "2027-01-01";

private LinearLayout layout;
private ImageView image;
private TextView label;
private Gauge gauge;
/**
 * button serves showButtonFromScript; button1 and button2 are the yes/no pair, and button2 is also
 * the OK of text input. Each also acts as the monitor that its waiting method blocks on.
 */
private Button button;
private EditText textField;
private Button button1;
private Button button2;
private Spinner comboBox;

/**
 * The value "data" means the picture is decoded from imageBytes; any other non-null value is a
 * file path, and null hides the image.
 */
private String imageName = null;
private byte[] imageBytes = null ;
/**
 * Raw script text; updateTextAndImage shows it as HTML.
 */
private String text = "";

// Following variables may be read from several threads at same time
private float speed = 1f;
/**
 * The single script thread; stopScriptThreads interrupts and joins it before run starts another.
 */
private Thread thread = null;
private DownloadHelper downloadHelper;
private ScriptContainer sc;
private PropertiesWorker propertiesWorker;
private GrooidShell grooidShell;
/**
 * Set on the UI thread when the button appears, or by showPopupFromScript, and read on the script
 * thread to compute elapsed time.
 */
private long buttonStartTimestamp;
private float buttonResultSeconds;
private int lastSelectionChoice;
/**
 * Written under the button2 lock by the yes/no listeners and read under the same lock by
 * getBooleanFromScript.
 */
private boolean lastBooleanChoice;

/** On create
 * @param savedInstanceState state
 */
@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	Log.i("MainActivity", "onCreate()");

	// On expiry the dialog's OK finishes the activity; nothing below runs, so every field stays
	// null.
	if (hasExpired())
		return;

	// Lifts StrictMode's disk and network checks on the UI thread, where menu actions such as
	// showAbout do their work.
	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	StrictMode.setThreadPolicy(policy);
	
	// Properties are loaded before anything else, because startIntroScript reads the start script
	// name from them.
	propertiesWorker = new PropertiesWorker(this, "data.properties");
	propertiesWorker.updateSystemProperties();
	sc = new ScriptContainer();
	downloadHelper = new DownloadHelper(this);
	grooidShell    = new GrooidShell(getTmpFolder(), Thread.currentThread().getContextClassLoader());

	// The layout must be set before createFrame looks its views up.
	setContentView(R.layout.main);
	createFrame();

	// An images folder marks data that was already unpacked; otherwise data.zip is first unpacked
	// from the assets, and the intro starts once that is done.
	if (new File(getDataFolder(), "images").exists())
		startIntroScript();
	else
		doFirstThings();
}

/** Do first things
 */
private void doFirstThings()
{
	// Reached only when no images folder exists: if a videos folder does, nothing is unpacked and
	// no intro starts.
	if (new File(getDataFolder(), "videos").exists())
		return;
	Log.i("MainActivity", "perhapsDoFirstThings() will inflate data.zip into " + getDataFolder().getAbsolutePath());
	// Copy and import run in the background task; startIntroScript is posted back to the UI
	// thread, the same thread onCreate uses to call it.
	new ProgressAsyncTask<Void, Void>(this, this)
	{
		@Override
		protected Void doInBackground(Void... v)
		{
			try
			{
				Log.d("MainActivity", "will copy data.zip");
				File dataZip = new File(getDataFolder(), "data.zip");
				// The asset is copied into the data folder first, so it can be imported through a
				// file URI, the same way a downloaded zip is imported in onActivityResult.
				downloadHelper.copyFile(getAssets().open("data.zip"), dataZip.getAbsolutePath());

				sc.importScript(MainActivity.this, Uri.fromFile(dataZip).toString());

				Log.d("MainActivity", "inflated data.zip, start intro now");
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						startIntroScript();
					}
				});
			}
			catch (Exception e)
			{
				Log.w("Mainactivity", "Exception", e);
				// Called from the background thread, so showMessage blocks it until OK is pressed.
				showMessage(getString("error", e.toString()), true);
			}
			return null;
		}
	}.execute();
}

/** Start intro script, from properties file
 */
private void startIntroScript()
{
	// The application.start_script property overrides the default name intro; launchScript then
	// applies the locale lookup to either name.
	String startScript = propertiesWorker.loadString("application.start_script");
	if (startScript == null)
		startScript = "intro";

	launchSpecialScript(startScript);
}

/** Create frame
 */
private void createFrame()
{
	layout = findViewById(R.id.layout);
	image = findViewById(R.id.image);
	label = findViewById(R.id.label);
	gauge = findViewById(R.id.gauge);
	button = findViewById(R.id.button);
	textField = findViewById(R.id.textField);
	button1 = findViewById(R.id.button1);
	button2 = findViewById(R.id.button2);
	comboBox = findViewById(R.id.comboBox);

	// 0xffeeee has no alpha byte; changeColor ORs in full opacity.
	changeColor(0xffeeee);
	image.setVisibility(LinearLayout.GONE);
	gauge.setBackgroundColor(Color.WHITE);
	gauge.setColor(0xffff0000);

	// Each listener hides the controls, then calls notify while holding the monitor the script
	// thread waits on, which wakes that thread.
	button.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			synchronized (button)
			{
				hideUserControls();
				button.notify();
			}
		}
	});
	button1.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// button1 notifies on button2 because getBooleanFromScript waits on button2 for either
			// answer. The choice is stored before notify, so the woken thread reads the new value.
			synchronized (button2)
			{
				lastBooleanChoice = true;
				hideUserControls();
				button2.notify();
			}
		}
	});
	button2.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			synchronized (button2)
			{
				lastBooleanChoice = false;
				hideUserControls();
				button2.notify();
			}
		}
	});
	comboBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener ()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Position 0 is the "?" placeholder added by getSelectedValueFromScript, so selecting
			// it does not end the wait; only a real choice, from position 1 up, does.
			if (position > 0)
			{
				synchronized (comboBox)
				{
					lastSelectionChoice = position;
					hideUserControls();
					comboBox.notify();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	});

	// Every script control starts hidden; each waiting method shows only the ones it needs.
	hideUserControls();
}

/** Get data folder
 * @return the data folder
 */
@Override
public File getDataFolder()
{
	return getFilesDir();
}

/** Get tmp folder
 * @return the tmp folder
 */
@Override
public File getTmpFolder()
{
	return getCacheDir();
}

/** Read script
 */
@Override
public String readScript(String currentScriptFileName)
{
	Log.d("MainActivity", "readScript : " + currentScriptFileName);
	// readFromFile takes no argument, so the file name reaches it through this field.
	sc.currentScriptFileName = currentScriptFileName;
	try
	{
		sc.readFromFile();
		// Special scripts keep the current title; other scripts show their base name in quotes, so
		// scripts/intro_en.groovy gives "intro_en".
		if (!sc.forgetScriptAtEnd)
		{
			String ret = new File(getDataFolder(), sc.currentScriptFileName).getName();		
			setTitle("\"" + ret.substring(0, ret.lastIndexOf(".")) + "\"");
		}
		return sc.currentScriptFileName;
	}
	catch (Exception e)
	{
		// On failure the container is cleared and an empty string is returned, which launchScript
		// treats as not found.
		showMessage("Could not read : " + e, true);
		sc.currentScriptFileName = null;
		sc.currentScriptText = "";
		return "";
	}
}

@Override
public void writeScript(String filename, boolean autorun)
{
	throw new RuntimeException("writeScript not implemented");
}

@Override
public File getFileFromChooser(boolean withFiles, File rootFile,
		String message, Object obj)
{
	// Without a root, FileChooser starts at the public Downloads folder. getFile blocks until a
	// pick, so this must run on the script thread.
	FileChooser fc = rootFile == null ? new FileChooser(message) : new FileChooser(message, rootFile);
	String ret = fc.getFile();
	return ret == null ? null : new File(ret);
}

/** Show online help (opens browser)
 */
private void showOnlineHelp()
{
	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://scripts.example/viewtopic.php?f=3&t=175")));
}

/** Show about box
 */
@Override
public void showAbout()
{
	// "/" stands for a script that has no saved author.
	String author = sc.savedAuthor == null ? "/" : sc.savedAuthor;
	Date date = getLocalModifiedDate();
	String localDateStr = "?";
	// The year range ends with the year of the package's last update; without that date it stays
	// open-ended and the local date shows "?".
	String yearStr = "2011-";
	if (date != null)
	{
		localDateStr = DateFormat.getDateInstance().format(date);
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		yearStr += yearFormat.format(date);
	}

	// The online date of the APK comes from WebCommunicator; when it is null, "?" is shown.
	Date onlineDate = (new WebCommunicator()).getOnlineModifiedDate(WebCommunicator.OnlineModifiedFileType.APK);
	String onlineDateStr = "?";
	if (onlineDate != null)
		onlineDateStr = DateFormat.getDateInstance().format(onlineDate);

	// The about text in the texts bundle takes five format arguments, in this order.
	showMessage(
			getString("about",
					yearStr, localDateStr, onlineDateStr, getString("translator"), author),
					false);
}

/**
 * Change color
 * @param newColor color
 */
@Override
public void changeColor(int newColor)
{
	// The color goes in through the Runnable's own changeColor method, which returns the Runnable
	// so it can be posted.
	Runnable r = new Runnable(){
		private int color;

		@Override
		public void run()
		{
			// Forces the alpha byte to 0xff, so callers may pass plain RGB such as 0xffeeee.
			color |= 0xff000000;
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			Log.d("MainActivity", "Change color : " + color + " (" + hsv[2] + ")");

			((ScrollView) layout.getParent()).setBackgroundColor(color);

			// The action bar keeps the hue and saturation, with brightness halfway to 1: a value
			// of 0.4 gives 0.7.
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.HSVToColor(
							new float[] {hsv[0], hsv[1], ((1f + hsv[2]) / 2f)})));
			
			// Below half brightness the label turns white so it stays readable on the dark
			// background.
			if (hsv[2] < 0.5f)
				label.setTextColor(Color.WHITE);
			else
				label.setTextColor(Color.BLACK);

			// The gauge background brightness is (v + 2) * 0.33, so v = 1 gives 0.99 and v = 0
			// gives 0.66. The bar itself gets v * 0.33, which always keeps it darker than its
			// background.
			float[] newHsv = new float[]
			{
				hsv[0],
				hsv[1],
				(hsv[2] + 2) * 0.33f
			};
			
			int gaugeBackgroundColor = Color.HSVToColor(newHsv);

			newHsv = new float[]
			{
				hsv[0],
				hsv[1],
				hsv[2] * 0.33f
			};
			int gaugeColor = Color.HSVToColor(newHsv);

			gauge.setColor(gaugeColor);
			gauge.setBackgroundColor(gaugeBackgroundColor);

			layout.requestLayout();
		}			
		
		Runnable changeColor(int color)
		{
			this.color = color;
			return this;
		}
	}.changeColor(newColor);

	// Posted, so script threads can change the color too.
	runOnUiThread(r);
}

/** Set title
 */
@Override
public void setTitle(String newTitle)
{
	// Posted even from the UI thread, so titles land in the order asked: the reset of a script
	// stopped by launchScript comes before the title that readScript then sets.
	new Handler(getMainLooper()).post(new Runnable()
	{
		private String title;

		@Override
		public void run()
		{
			// A blank or whitespace-only title falls back to the bundle's "title" entry; this is
			// how run() resets the title with setTitle("").
			title = title.trim();
			if (title.equals(""))
				title = getString("title");
			// MainActivity.super reaches Activity's CharSequence overload; a plain call with a
			// String would recurse into this method.
			MainActivity.super.setTitle(title);
		}

		Runnable setTitle(String title)
		{
			this.title = title;
			return this;
		}
	}.setTitle(newTitle));
}

/** Update text and image
 */
@Override
public void updateTextAndImage()
{
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			// The text is trimmed and newlines become <br />, so a script can mix plain lines with
			// HTML tags.
			Spanned span = Html.fromHtml("<html>" + text.trim().replace("\n", "<br />") + "</html>");
			label.setText(span);

			if (imageName == null || imageName == "")
			{
				image.setVisibility(LinearLayout.GONE);
				image.requestLayout();
			}
			else
				try
				{
					// The image stays hidden while decoding and is shown only once sized, so a
					// failed decode leaves it hidden.
					image.setVisibility(LinearLayout.GONE);

					Bitmap bitmap = null;
					if (imageName.equals("data"))
						bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					else
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving
						// memory for large pictures.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						bitmap = BitmapFactory.decodeFile(imageName, options);
					}

					image.setImageBitmap(bitmap);

					int w = layout.getWidth();
					LinearLayout.LayoutParams lp;
					// Portrait images get a square box, centered. If they are taller than 1.4
					// times their width, the box shrinks: a 100x200 bitmap in a 700 px layout
					// gives 700 * 140 / 200 = 490, so the box is 490x490.
					if (bitmap.getHeight() > bitmap.getWidth())
					{
						if (bitmap.getHeight() > bitmap.getWidth() * TOO_THIN_PICTURE_RATIO)
							w = (int) (w * ((double) bitmap.getWidth() * TOO_THIN_PICTURE_RATIO / (double) bitmap.getHeight()));

						lp = new LinearLayout.LayoutParams(w, w);
						lp.gravity = Gravity.CENTER_HORIZONTAL;
					}
					else
						lp = new LinearLayout.LayoutParams(w, w * bitmap.getHeight() / bitmap.getWidth());

					image.setLayoutParams(lp);

					image.setVisibility(LinearLayout.VISIBLE);
					image.requestLayout();
				}
				catch (OutOfMemoryError e)
				{
					showMessage(getString("Error", e.toString() + " (" + imageName + ")"), true);
				}
				catch (Exception e)
				{
					// Do nothing
				}
		}
	});
}

/** Show message box
 * @param message the message
 * @param isError is an error
 */
@Override
public void showMessage(String message, boolean isError)
{
	if (isError)
		Log.w("MainActivity", "showMessage(" + message.replace("\n", " ; ") + "," + isError + ")");
	else
		Log.i("MainActivity", "showMessage(" + message.replace("\n", " ; ") + "," + isError + ")");
	
	final String title = getString("title");

	String msgTitle = title;
	if (isError)
		msgTitle = getString("error", "");
	AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
	b.setMessage(message);
	b.setTitle(msgTitle);
	// OK notifies button2, which is the monitor the non-UI caller waits on below.
	b.setPositiveButton("ok", new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			synchronized (button2)
			{
				button2.notify();
			}
		}
	});

	// From a background thread the dialog is posted and the caller blocks until OK. On the UI
	// thread the dialog is shown and the method returns at once.
	if (!isUiThread())
	{
		Log.i("showMessage", "!isUiThread");
		runOnUiThread(new Runnable()
		{
			private AlertDialog.Builder b;

			@Override
			public void run()
			{
				b.create().show();
			}
			
			Runnable init(AlertDialog.Builder b)
			{
				this.b = b;
				return this;
			}
		}.init(b));
		
		try
		{
			synchronized (button2)
			{
				button2.wait();
			}
		}
		catch (InterruptedException e)
		{
			// Kept for the script, whose next wait then ends it, as stopScriptThreads expects.
			Thread.currentThread().interrupt();
		}
	}
	else
		b.create().show();
}

/** Get input text
 * @param text text
 * @param defaultValue default value
 * @return input text
 * @throws InterruptedException exception,
 */
@Override
public String getInputString(final String text, final String defaultValue)
		throws InterruptedException
{
	throw new RuntimeException("getInputString() not implemented");
}

/** Get properties worker
 * @return the properties worker
 */
@Override
public PropertiesWorker getPropertiesWorker()
{
	return propertiesWorker;
}

/** Get script container
 * @return the script container
 */
@Override
public ScriptContainer getScriptContainer()
{
	return sc;
}

/** Dispose
 */
@Override
public void dispose()
{
	stopScriptThreads();
}

/** Show from script
 * @param message message
 */
@Override
public void showFromScript(String message)
{
	// A null message clears the text.
	if (message == null)
		this.text = "";
	else
		this.text = message;
	updateTextAndImage();
}

/** Show popup from script
 * @param text
 * @return waited seconds
 */
@Override
public float showPopupFromScript(String text)
{
	// The timestamp is taken before the blocking message, so the result is how long the popup
	// stayed open, scaled by speed: 3 real seconds at speed 2 report 6.
	buttonStartTimestamp = System.currentTimeMillis();
	showMessage(text, false);
	buttonResultSeconds = (System.currentTimeMillis() - buttonStartTimestamp) / 1000f;
	return buttonResultSeconds * speed;
}

/** Show button from script
 * @param text text
 * @param timeoutSeconds timeout
 * @return waited seconds
 */
@Override
public double showButtonFromScript(String text, double timeoutSeconds)
		throws InterruptedException
{
	if (text == null)
		text = "";

	runOnUiThread(new Runnable()
	{
		private String text;

		@Override
		public void run()
		{
			// The timestamp is taken when the button actually appears, not when the script asked
			// for it.
			buttonStartTimestamp = System.currentTimeMillis();
			button.setText(text.trim());
			button.setVisibility(LinearLayout.VISIBLE);
		}						
		Runnable init(String text)
		{
			this.text = text;
			return this;
		}
	}.init(text));
	
	synchronized (button)
	{
		// The wait is in real milliseconds, the timeout divided by speed plus the margin: 10 s at
		// speed 2 waits 5010 ms. A click's notify ends it early.
		button.wait((long) (1000 * timeoutSeconds / speed) + SHOWBUTTON_WAIT_SECURITY_MARGIN_MS);
	}

	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			button.setVisibility(LinearLayout.GONE);					
		}						
	});
	
	// Elapsed real time is scaled back to script seconds and capped at the timeout: 5010 ms at
	// speed 2 gives 10.02, and 10 is returned.
	buttonResultSeconds = speed * (System.currentTimeMillis() - buttonStartTimestamp) / 1000f;
	return Math.min(timeoutSeconds, buttonResultSeconds);
}

/** Get string from script
 * @param message message
 * @param defaultValue default value
 * @return text
 * @throws InterruptedException exception
 */
@Override
public String getStringFromScript(String message, final String defaultValue)
		throws InterruptedException
{
	if (message != null)
		showFromScript(message);

	runOnUiThread(new Runnable()
	{
		private String defaultValue;

		@Override
		public void run()
		{
			textField.setText(defaultValue);
			textField.setVisibility(LinearLayout.VISIBLE);
			// button2 is relabeled OK; its listener still sets lastBooleanChoice, hides the
			// controls and notifies.
			button2.setText(android.R.string.ok);
			button2.setVisibility(LinearLayout.VISIBLE);			
		}
		
		Runnable init(String defaultValue)
		{
			this.defaultValue = defaultValue;
			return this;
		}
	}.init(defaultValue));
	
	// This wait has no timeout. It ends on a button2 notify, or with InterruptedException when
	// stopScriptThreads interrupts the script.
	synchronized (button2)
	{
		button2.wait();
	}
	
	// Read on the script thread after the wake-up; the listener has already hidden the field, but
	// it keeps its text.
	return textField.getText().toString();
}

/** Get boolean from script
 * @param message message
 * @param yesMessage yes message
 * @param noMessage no message
 * @return boolean
 * @throws InterruptedException exception 
 */
@Override
public boolean getBooleanFromScript(String message, final String yesMessage,
		final String noMessage) throws InterruptedException
{
	if (message != null)
		showFromScript(message);

	runOnUiThread(new Runnable()
	{
		private String yesMessage;
		private String noMessage;

		@Override
		public void run()
		{
			button1.setText(yesMessage);
			button1.setVisibility(LinearLayout.VISIBLE);
			button2.setText(noMessage);
			button2.setVisibility(LinearLayout.VISIBLE);			
		}						
		
		Runnable init(String yesMessage, String noMessage)
		{
			this.yesMessage = yesMessage;
			this.noMessage = noMessage;
			return this;
		}
	}.init(yesMessage, noMessage));
	
	// lastBooleanChoice is read while still holding the lock that the listener wrote it under.
	synchronized (button2)
	{
		button2.wait();
		return lastBooleanChoice;
	}
}

/** Get selected value from script
 * @param message message
 * @param values values
 * @return chosen value
 * @throws InterruptedException exception
 */
@Override
public int getSelectedValueFromScript(String message, final List<String> values)
		throws InterruptedException
{
	if (message != null)
		showFromScript(message);

	runOnUiThread(new Runnable()
	{
		private List<String> values;

		@Override
		public void run()
		{
			// A "?" entry at position 0 comes before the values, so the result subtracts 1:
			// picking the first real value, at position 1, returns 0.
			List<String> valuesWithPlaceholder = new ArrayList<String>();
			valuesWithPlaceholder.add("?");
			for (String value : values)
				valuesWithPlaceholder.add(value);
			Log.d("MainActivity", "getSelectedValueFromScript() : " + valuesWithPlaceholder.size() + " (-1) values");

			ArrayAdapter<String> myAdapter =
					new ArrayAdapter<String>(MainActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							valuesWithPlaceholder);
			myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			comboBox.setAdapter(myAdapter);
			comboBox.setVisibility(LinearLayout.VISIBLE);			
		}						

		Runnable init(List<String> values)
		{
			this.values = values;
			return this;
		}
	}.init(values));
	
	synchronized (comboBox)
	{
		comboBox.wait();
	}
	
	return comboBox.getSelectedItemPosition() - 1;
}

/** Wait from script
 * @param seconds seconds
 * @throws InterruptedException exception
 */
@Override
public void waitFromScript(double seconds) throws InterruptedException
{
	// For speed modified to be taken into account quicker
	for (int i = 0; i < 10; i++)
		Thread.sleep((int) (100 * seconds / speed));
}

/** Wait with gauge from script
 * @param seconds seconds
 * @throws InterruptedException exception
 */
@Override
public void waitWithGaugeFromScript(double seconds) throws InterruptedException
{
	// Posted, because this method runs on the script thread.
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			gauge.setVisibility(LinearLayout.VISIBLE);			
		}						
	});

	// Seconds become milliseconds here, and the loop recomputes scaledMillis on each 40 ms tick so
	// a speed change applies mid-wait. Example: 5 s at speed 2 gives 2500 ms, about 63 ticks. A
	// zero duration skips the loop.
	seconds *= 1000;
	int scaledMillis = (int) (seconds / speed);
	int interval = 40;
	for (int i = 0; i < scaledMillis; i += interval)
	{
		// setPrc gets the percentage elapsed, so tick 1000 of 2500 gives 40. postInvalidate
		// requests a redraw from this non-UI thread.
		gauge.setPrc(100.0 * i / scaledMillis);
		gauge.postInvalidate();
		Thread.sleep(interval);
		scaledMillis = (int) (seconds / speed);
	}
	
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			gauge.setVisibility(LinearLayout.GONE);			
		}						
	});

}

/** Set image from script
 */
@Override
public void setImageFromScript(String image)
{
	// A path; imageBytes is cleared so no earlier byte image is kept.
	this.imageName = image;
	imageBytes = null;
	updateTextAndImage();
}

/** Set image from script
 */
@Override
public void setImageFromScript(byte[] image)
{
	// "data" is the name updateTextAndImage checks to decode from imageBytes instead of a file.
	this.imageName = "data";
	this.imageBytes = image;
	updateTextAndImage();
}

/** Set waiting
 */
@Override
public void setWaiting(boolean waiting)
{
}

/** Set playing sound
 */
@Override
public void setPlayingSound(boolean playingSound)
{
}

/** Launch Script
 * @param name name
 */
private boolean launchSpecialScript(String name)
{
	// Set before launching, so readScript skips the title and run() clears the script state at the
	// end. The running script is stopped first, since its end resets that state.
	stopScriptThreads();
	sc.forgetScriptAtEnd = true;
	return launchScript(name);
}

/** Launch Script
 * @param name name
 */
private boolean launchScript(String name)
{
	try
	{
		// The running script is stopped before the new one is read: its end clears a special
		// script's state.
		stopScriptThreads();
		// Strips a .groovy suffix in any letter case, so "intro.GROOVY" becomes "intro".
		String shortName = name;
		if (shortName.toLowerCase().endsWith(".groovy"))
			shortName = shortName.substring(0, shortName.toLowerCase().lastIndexOf(".groovy"));
		String shortNameFile = null;
		// Candidates go from most to least specific, and the first one that exists wins. For intro
		// under French Canada: intro_fr_CA.groovy, intro_fr.groovy, then intro.groovy, all under
		// scripts/.
		for (String fileName : new String[] {
				new File(getDataFolder(), "scripts/" + shortName + "_"
				           + Locale.getDefault().getLanguage()
				           + "_" + Locale.getDefault().getCountry()
				           + ".groovy").getAbsolutePath(),
				new File(getDataFolder(), "scripts/" + shortName + "_"
				           + Locale.getDefault().getLanguage()
				           + ".groovy").getAbsolutePath(),
				new File(getDataFolder(), "scripts/" + shortName
				           + ".groovy").getAbsolutePath()})
			if (new File(fileName).exists())
			{
				shortNameFile = fileName;
				break;
			}

		String scriptFullfile = "";
		if (shortNameFile != null)
			scriptFullfile = readScript(shortNameFile);
		
		// Returns false when no file was found or the read failed; run() uses that to decide
		// whether to reset.
		if (scriptFullfile == null || scriptFullfile.equals(""))
		{
			Log.i("MainActivity", "launchScript(" + name + ") : finally not found");
			return false;
		}

		Log.d("MainActivity", "launchScript(" + name + ") : is current, will run");
		// run() only starts the script thread and returns; launchScript does not wait for the
		// script.
		run();
	}
	catch (Exception e)
	{
		Log.w("Mainactivity", "Exception", e);
		showMessage(getString("error", e), true);
	}
	// Also true after a caught exception, so a chained launch that failed this way skips the reset
	// in run().
	return true;
}

/** Run
 */
@Override
public void run()
{
	Log.d("MainActivity", "run()");

	// Stops any previous script. stopScriptThreads skips the current thread, so a chained launch
	// from the script thread does not join itself.
	stopScriptThreads();
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			// The screen stays on while a script runs; the flag is cleared at the end unless
			// another script follows.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	});

	thread = new Thread()
	{
		@Override
		public void run()
		{
			hideUserControls();
			String nextScriptName = null;
			try
			{
				String scriptClassText = sc.getScriptClassText(false);
				if (scriptClassText == null)
				{
					showMessage(getString("error", "No script"), true);
					return;
				}

				Log.v("MainActivity", "Full script : \n" + scriptClassText);
				
				// evaluate compiles the script text and returns its classes by name.
				Map<String, Class> classes = grooidShell.evaluate(scriptClassText);
				Log.d("MainActivity", "Found " + classes.size() + " classes.");
				
				for (String key : classes.keySet())
				{
					// Only top-level classes named ss.FullScript_ are run, since inner classes
					// contain "$". Each one runs in turn on this thread, and nextScriptName keeps
					// the last result.
					if (!key.startsWith("ss.FullScript_") || key.contains("$"))
						continue;

					Log.d("MainActivity", "run " + key);

					Class<Script> scriptClass = classes.get(key);
					Constructor<Script> scriptConstructor = scriptClass.getConstructor(
							MainWindow.class, TextSource.class);
					// The activity is passed both as the window and as the text source, matching
					// the two interfaces it implements.
					sc.currentScript = scriptConstructor.newInstance(MainActivity.this, MainActivity.this);

					System.setProperty("user.dir", getDataFolder().getAbsolutePath());

					try
					{
						nextScriptName = sc.currentScript.run();
					}
					catch (InterruptedException e)
					{
						Log.i("MainActivity", key + " interrupted");
					}
					Log.d("MainActivity", "End " + key + ", next:" + nextScriptName);
				}
			}
			catch (MultipleCompilationErrorsException e)
			{
				Log.i("MainActivity", "Error MCEE on " + sc.currentScriptFileName, e);
				// Compilation errors are shown as an invalid script; showMessage blocks this
				// thread until OK.
				showMessage(getString("error", "[Invalid script] " + e.getMessage()), true);
			}
			catch (Throwable e)
			{
				Log.e("MainActivity", "Error", e);
				showMessage(getString("error", e.getMessage()), true);
			}
			
			// Reset everything unless a next script has been launched
			boolean success = false;
			if (nextScriptName != null)
				success = launchScript(nextScriptName);

			if (!success)
			{
				changeColor(0xffeeee);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
				// Special scripts are forgotten, so showAbout no longer shows their author.
				if (sc.forgetScriptAtEnd)
				{
					sc.currentScriptFileName = null;
					sc.currentScriptText = "";
					sc.savedAuthor = null;
					sc.forgetScriptAtEnd = false;
				}
				setTitle("");
			}
		}
	};
	thread.start();
}

/** Stop all the running script threads
 */
@Override
public void stopScriptThreads()
{
	// Skipped when called from the script thread itself, where join would never return.
	if (thread != null && thread.isAlive() && thread != Thread.currentThread())
	{
		// The interrupt wakes the script from wait or sleep with InterruptedException. join then
		// blocks the caller, possibly the UI thread, until the script has ended.
		thread.interrupt();
		try
		{
			thread.join();
		}
		catch (InterruptedException e) {}
	}
}

/** Get string by key
 * @param key
 */
@Override
public String getString(String key, Object... params)
{
	try
	{
		// Looks the key up in the texts bundle and formats it. A missing bundle or key falls back
		// to formatting the key itself, so getString("Error", x) with no entry gives just "Error".
		ResourceBundle rb = ResourceBundle.getBundle("texts");
		return String.format(rb.getString(key), params);
	}
	catch (Exception e)
	{
		return String.format(key, params);
	}
}

/* Create options menu
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	getMenuInflater().inflate(R.menu.main, menu);
	updateMenuString(menu);	
	return true;
}

private void updateMenuString(Menu menu)
{
	// Titles in the menu XML are keys: each non-empty one is replaced by its translation,
	// recursing into submenus.
	for (int i = 0; i < menu.size(); i++)
	{
		MenuItem item = menu.getItem(i);
		if (!"".equals(item.getTitle()))
			item.setTitle(getString((String) item.getTitle()));
		if (item.getSubMenu() != null)
			updateMenuString(item.getSubMenu());
	}		
}

/* Prepare options menu
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	// Exact float comparison works because speed is only ever assigned these literal values.
	menu.findItem(R.id.speed_slow).setChecked(speed == 0.5f);
	menu.findItem(R.id.speed_normal).setChecked(speed == 1f);
	menu.findItem(R.id.speed_fast).setChecked(speed == 2f);
	menu.findItem(R.id.speed_faster).setChecked(speed == 4f);

	return true;
}

@Override
public boolean onMenuItemSelected(int featureId, MenuItem item)
{
	// The script list is updated in the background. On success, ImportActivity is started with the
	// JSON list path, and its result is handled in onActivityResult.
	if (item.getItemId() == R.id.importScript)
		new ProgressAsyncTask<Void, File>(this, this)
		{
			@Override
			protected File doInBackground(Void... v)
			{
				downloadHelper.tryUpdate();
				
				return downloadHelper.getJsonFilename();
			}

			@Override
			protected void onPostExecute(File file)
			{
				super.onPostExecute(file);
				if (file == null)
					showMessage(getString("error", "Could not get script list"), true);
				else
				{
					Intent intent = new Intent(MainActivity.this, ImportActivity.class);
					intent.putExtra("jsonFilename", file.getAbsolutePath());
					startActivityForResult(intent, 0);
				}
			}
		}.execute();
	else if (item.getItemId() == R.id.open)
	{
		Intent intent = new Intent(MainActivity.this, OpenActivity.class);
		// Passes the relative paths of every .groovy file under scripts/; a chosen name comes back
		// as RESULT_OPEN.
		intent.putExtra("scriptList", getScriptList());
		startActivityForResult(intent, 0);
	}
	else if (item.getItemId() == R.id.toys)
		launchSpecialScript("toys");
	else if (item.getItemId() == R.id.womensclothes)
		launchSpecialScript("womensclothes");
	else if (item.getItemId() == R.id.mensclothes)
		launchSpecialScript("mensclothes");
	else if (item.getItemId() == R.id.speed_slow)
		speed = 0.5f;
	else if (item.getItemId() == R.id.speed_normal)
		speed = 1f;
	else if (item.getItemId() == R.id.speed_fast)
		speed = 2f;
	else if (item.getItemId() == R.id.speed_faster)
		speed = 4f;
	else if (item.getItemId() == R.id.onlinehelp)
		showOnlineHelp();
	else if (item.getItemId() == R.id.about)
		showAbout();
	else
		return false;

	// True tells the platform the item was handled; unknown items return false above.
	return true;
}

/** On Activity result (ImportActivity or Camera)
 */
@Override
protected void onActivityResult(final int requestCode, int resultCode, Intent data)
{
	Log.d("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + ")");

	// OK and CANCELED only matter for the camera request, whose data goes to the running script.
	if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
	{
		if (requestCode == REQUEST_CAMERA_PICTURE
				&& sc != null
				&& sc.currentScript != null)
			((Script) sc.currentScript).onActivityResult(data);
	}
	else
	{
		switch (resultCode)
		{
		case RESULT_OPEN:
			// The chosen name goes through the same locale lookup as any other launch.
			String scriptName = data.getStringExtra("name");
			if (scriptName != null)
				launchScript(scriptName);
			break;
		case RESULT_OPTIONS:
			if (sc != null
					&& sc.currentScript != null)
				((Script) sc.currentScript).onActivityResult(data);
			break;
		case RESULT_IMPORT:
			final String zipUrl = data.getStringExtra("url");

			if (zipUrl != null)
			{
				new ProgressAsyncTask<String, Void>(this, this)
				{
					@Override
					protected Void doInBackground(String... strs)
					{
						try
						{
							Log.i("MainActivity", "onActivityResult() : will import " + strs[0]);
							// importScript returns the file count at index 0 and a text at index
							// 1; the count is unboxed, so it must be an Integer.
							Object[] result = sc.importScript(MainActivity.this, strs[0]);

							int nbFiles = (Integer) result[0];
							// The suffix is added only when files were imported, so 3 files give
							// ", " plus result[1] and 0 files give nothing.
							String endMsg = (nbFiles > 0 ? ", " + result[1] : "");
							// Called from the background thread, so this blocks the task until OK.
							showMessage(
									getString("import.ok",
											nbFiles, endMsg), false);

							Log.i("MainActivity", "onActivityResult() : Imported " + strs[0]);
						}
						catch (Exception e)
						{
							Log.w("Mainactivity", "Exception", e);
							showMessage(getString("error", e + " (quotas ?)"), true);
						}
						return null;
					}
				}.execute(zipUrl);
			}
			break;
		}
	}
}

/** Get all the scripts
 * @return the filenames of the available scripts
 */
private String[] getScriptList()
{
	return getScriptList("scripts/");
}

/** Get all the scripts from a directory folder
 * @param the directory path from files folder
 * @return the filenames of the available scripts
 */
private String[] getScriptList(String dir)
{
	List<String> results = new ArrayList<String>();
	// Recurses into subfolders and prefixes their names, so scripts/extra/a.groovy is listed as
	// extra/a.groovy. listFiles returns null for a missing folder, so the folder must exist.
	for (File file : new File(getDataFolder(), dir).listFiles())
	{
		if (file.getName().endsWith(".groovy"))
			results.add(file.getName());
		if (file.isDirectory())
			for (String fileInDir : getScriptList(dir + file.getName() + "/"))
				results.add(file.getName() + "/" + fileInDir);
	}
	// Sorts on the full relative paths, ignoring letter case.
	Collections.sort(results, String.CASE_INSENSITIVE_ORDER);
	return results.toArray(new String[] {});
}

/** Is (current) in UI Thread
 * @return true if is in UI Thread
 */
private boolean isUiThread()
{
	return Thread.currentThread() == getMainLooper().getThread();
}

/** Hide controls from script (from UI Thread)
 */
private void hideUserControls()
{
	// Posted, so it can be called both from the script thread and from listeners.
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			gauge.setVisibility(LinearLayout.GONE);			
			button.setVisibility(LinearLayout.GONE);					
			textField.setVisibility(LinearLayout.GONE);
			button1.setVisibility(LinearLayout.GONE);
			button2.setVisibility(LinearLayout.GONE);
			comboBox.setVisibility(LinearLayout.GONE);
		}						
	});
}

/** Get local modified Date
 * @return the local modified date
 */
private Date getLocalModifiedDate()
{
	Date rd = null;
    try
    {
    	PackageManager pm = getPackageManager();
    	PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
    	// lastUpdateTime is in milliseconds; any failure leaves null, which showAbout shows as
    	// "?".
    	rd = new Date(info.lastUpdateTime);
    }
    catch (Exception e) { }
    
    return rd;
}

/** Has expired
 * @return true if application has expired
 */
private boolean hasExpired()
{
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	try
	{
		Date date = df.parse(VALIDITY_DATESTR);
		// Compares now with midnight of that date in the device's default time zone, which is how
		// SimpleDateFormat parses it.
		if (new Date().getTime() > date.getTime())
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage("Release expired, please download a new release of SexScripts on http://scripts.example");
			b.setTitle(getString("title"));
			b.setPositiveButton("ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Finishing is left to the dialog, because onCreate has already returned
					// without building the screen.
					finish();
				}
			});
			b.show();
			return true;
		}
	}
	catch (ParseException e) { }
	return false;
}

/** File Chooser
 *
 */
public class FileChooser
{
	/**
	 * The current path: a directory keeps the dialog loop going, a file ends it, and null means
	 * cancelled.
	 */
	private File file;
	private String message;
	/**
	 * The names shown in the dialog, with ".." at index 0; the click listener indexes into them.
	 */
	private String[] files;
	
	/** FileChooser
	 * @param message the message
	 */
	public FileChooser(String message)
	{
		this(message, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
	}
	
	/** FileChooser
	 * @param message the message
	 */
	public FileChooser(String message, File file)
	{
		this.message = message;
		this.file = file;
	}

	/** Get File
	 * @return chosen file
	 */
	public String getFile()
	{
		// The dialog is shown again after every pick while the current path is a directory. The
		// method returns once a file is picked, or null on cancel or stop. It waits on this object,
		// so it must not be called from the UI thread.
		while (file != null
				&& file.isDirectory())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
						b.setTitle(message + " (" + file.getAbsolutePath() + ")");
						// A null list (unreadable or not a directory) leaves only "..", so the
						// user can still go up.
						String[] list = file.list();
						if (list == null)
							files = new String[1];
						else
							files = new String[list.length + 1];
						files[0] = "..";
						int i = 0;
						if (list != null)
							for (String el : list)
								files[++i] = el;
						b.setItems(files, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Picking ".." is resolved by getCanonicalPath to the parent, so
								// /a/b plus .. becomes /a.
								file = new File(file, files[which]);

								try
								{
									file = new File(file.getCanonicalPath());
								}
								catch (IOException e)
								{
									// Do nothing
								}
								Log.d("FileChooser", "Chosen file : " + file.getAbsolutePath() + " (" + file.isDirectory() + ")");
								dialog.dismiss();

								synchronized (FileChooser.this)
								{
									// Wakes getFile, whose loop shows the dialog again if the new
									// path is a directory.
									FileChooser.this.notify();
								}
							}
						});
						// The positive button is labeled cancel and clears the path, which ends
						// the loop with null.
						b.setPositiveButton(getString("android.cancel"),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										file = null;
										Log.d("FileChooser", "Cancelled");
										dialog.dismiss();
										synchronized (FileChooser.this)
										{
											FileChooser.this.notify();
										}
									}
								});
						// Back or touching outside the dialog also cancels, with the same effect
						// as the button.
						b.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								file = null;
								Log.d("FileChooser", "Cancelled (back btn)");
								synchronized (FileChooser.this)
								{
									FileChooser.this.notify();
								}
							}
						});
						b.show();
					}
					catch (Exception e)
					{
						// Any failure still notifies; with the path unchanged, the loop posts the
						// dialog again.
						Log.d("FileChooser", "Exception somewhere", e);
						synchronized (FileChooser.this)
						{
							FileChooser.this.notify();
						}
					}
				}
			});

			try
			{
				synchronized (this)
				{
					this.wait();
				}
			}
			catch (InterruptedException e)
			{
				// A stopped script gets no file, and keeps the interrupt for its next wait.
				file = null;
				Thread.currentThread().interrupt();
			}
		}
		// The absolute path of the picked file, or null when cancelled or stopped.
		return (file == null ? null : file.getAbsolutePath());
	}
}
}
