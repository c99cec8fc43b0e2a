/*
 * Declares what the scripts and the rest of the program need from the window. It gives the data
 * and tmp folders, reads and writes scripts, shows messages, dialogs, images and waits, and shares
 * one PropertiesWorker and one ScriptContainer. The methods that throw InterruptedException can
 * end early when the calling thread is interrupted.
 */
package ss;

import java.io.File;
import java.util.List;

/**
 * The window that runs the scripts: what a script shows, asks and waits for goes through it.
 */
public interface MainWindow {
	/**
	 * PropertiesWorker resolves its file against this folder, and ScriptContainer.importScript
	 * unpacks zips into it, skipping entries whose canonical path falls outside it.
	 */
	File getDataFolder();

	File getTmpFolder();

	String readScript(String currentScriptFileName);

	void writeScript(String filename, boolean autorun);

	File getFileFromChooser(boolean withFiles, File rootFile, String message, Object obj);

	void showAbout();

	void changeColor(int newColor);

	void setTitle(String newTitle);

	void updateTextAndImage();

	void showMessage(String message, boolean isError);

	String getInputString(String text, String defaultValue) throws InterruptedException;

	/**
	 * Tests read saved script data back through this worker.
	 */
	PropertiesWorker getPropertiesWorker();

	ScriptContainer getScriptContainer();

	void dispose();

	void showFromScript(String message);

	float showPopupFromScript(String text);

	double showButtonFromScript(String text, double timeoutSeconds) throws InterruptedException;

	String getStringFromScript(String message, String defaultValue) throws InterruptedException;

	boolean getBooleanFromScript(String message, String yesMessage, String noMessage) throws InterruptedException;

	int getSelectedValueFromScript(String message, List<String> values) throws InterruptedException;

	void waitFromScript(double seconds) throws InterruptedException;

	void waitWithGaugeFromScript(double seconds) throws InterruptedException;

	void setImageFromScript(String image);

	void setImageFromScript(byte[] image);

	void setWaiting(boolean waiting);

	void setPlayingSound(boolean playingSound);

	/** Runs the current script of the script container */
	void run();

	void stopScriptThreads();
}
