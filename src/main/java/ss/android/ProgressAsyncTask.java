/*
 * Shows a progress dialog with the "wait" text while the task runs: onPreExecute opens it and
 * onPostExecute closes it, so a subclass overriding either must call super.
 */
package ss.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ss.TextSource;

/**
 * An AsyncTask that shows a progress dialog while it works.
 */
public abstract class ProgressAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	private final ProgressDialog dialog;

	public ProgressAsyncTask(Context context, TextSource textSource) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(textSource.getString("wait"));
		// The dialog cannot be cancelled, so the user cannot close it before the task ends.
		dialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		dialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		dialog.dismiss();
	}
}
