/*
 * Fetches the script catalogue as JSON into the main activity's temporary folder, and copies data
 * from a url or a local path to a target file.
 */
package ss.android;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import ss.WebCommunicator;

public class DownloadHelper {
	private MainActivity	mainActivity;

	public DownloadHelper(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public File getJsonFilename() {
		// mkdirs creates the folder if needed before the file is written; each update overwrites
		// the same file name.
		File file = new File(mainActivity.getTmpFolder().getAbsolutePath());
		file.mkdirs();
		return new File(file, "sscripts.json");
	}

	/**
	 * Downloads the catalogue to getJsonFilename and only logs failures, so a failed connect keeps
	 * the old file while a failure mid-read leaves a partial one.
	 */
	public void tryUpdate() {
		String address = WebCommunicator.address("https://webapp.example/scripts.php?json=true");
		try {
			URLConnection conn = new URL(address).openConnection();

			byte[] buf = new byte[1024];
			try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(getJsonFilename())) {
				int nbRead;
				while ((nbRead = is.read(buf)) > -1)
					fos.write(buf, 0, nbRead);
			}
		} catch (MalformedURLException e) {
			Log.w("DownloadHelper", e);
		} catch (IOException e) {
			Log.w("DownloadHelper", e);
		}
	}

	public void copyFile(String from, String toPath) throws IOException {
		// Only these three prefixes go through URL.openStream; anything else is treated as a local
		// file path.
		if (from.startsWith("https://") || from.startsWith("http://") || from.startsWith("ftp://")) {
			copyFile((new URL(from)).openStream(), toPath);
		} else {
			copyFile(new FileInputStream(from), toPath);
		}
	}

	public void copyFile(InputStream from, String toPath) throws IOException {
		// Both streams are closed here, including the one passed in, so callers must not reuse it.
		try (InputStream is = new BufferedInputStream(from); OutputStream os = new BufferedOutputStream(new FileOutputStream(toPath))) {
			byte[] buf = new byte[16 * 1024];
			int nbRead;
			while ((nbRead = is.read(buf)) > -1)
				os.write(buf, 0, nbRead);
		}
	}
}
