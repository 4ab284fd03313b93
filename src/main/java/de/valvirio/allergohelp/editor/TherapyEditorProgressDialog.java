/*
 * Shows an indeterminate "please wait" dialog while an AsyncTask spins in the background, polling
 * once a second until done() clears the flag. The dialog is closed in onPostExecute, up to about
 * one second after done() is called.
 */
package de.valvirio.allergohelp.editor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

public class TherapyEditorProgressDialog extends AsyncTask<Void, Void, Void> {

	private ProgressDialog progressDialog = null;
	/**
	 * Volatile, because done() is called from another thread while doInBackground keeps reading
	 * this flag.
	 */
	private volatile boolean wait = true;
	private Context context;
	
	public TherapyEditorProgressDialog(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(this.context, null, "Bitte warten...", true);
	}

	@Override
    protected Void doInBackground(Void... args) {
        while (this.wait) {
        	SystemClock.sleep(1000);
        }
        
        return null;
    }

	@Override
    protected void onPostExecute(Void avoid) {
		// Any exception thrown while hiding or dismissing the dialog is printed instead of being
		// passed on.
		try {
			if (progressDialog != null) {
				progressDialog.hide();
				progressDialog.dismiss();
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void done() {
		this.wait = false;
	}
}
