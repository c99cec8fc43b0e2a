/*
 * Stand-in for androidx.core's FileProvider, which Maven Central does not serve: only the member
 * that the app calls.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
	/** @return a content: Uri naming the file under the authority */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
	}
}
