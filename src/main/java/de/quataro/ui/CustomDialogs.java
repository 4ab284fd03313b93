/*
 * Builds and shows the app's dialogs on the stored Context. The forward method turns Android's
 * DialogInterface clicks into calls on CustomDialogsClickListener. Every alert is built and shown
 * in one call, and no reference to it is kept. Only the progress dialog is held, so that
 * closeProgressDialog can dismiss the one that showProgressDialog opened.
 */
package de.quataro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

/**
 * The app's dialogs: a progress dialog, alerts, questions and a choice from a list. The listeners
 * get the index or button value that was clicked.
 */
public class CustomDialogs {

	private Context context;
	/**
	 * Null while no progress dialog is open, which keeps repeated showProgressDialog calls from
	 * stacking dialogs.
	 */
	private ProgressDialog progressDialog;

	public interface CustomDialogsClickListener {
		public void onClick(int which);
	}

	public CustomDialogs(Context context) {
		this.context = context;
	}

	/**
	 * A null listener gives a handler that only lets the dialog close. For buttons, which is the
	 * DialogInterface constant, BUTTON_POSITIVE -1 or BUTTON_NEGATIVE -2. For setItems it is the
	 * row index, counted from 0.
	 */
	private DialogInterface.OnClickListener forward(final CustomDialogsClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClick(which);
				}
			}
		};
	}

	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, null, "Bitte warten...", true);
		}
	}

	public void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so that the next showProgressDialog opens a fresh dialog instead of keeping
			// the dismissed one.
			progressDialog = null;
		}
	}

	public void showAlert(String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public void showDialogWithView(String title, String message, String positiveText, String negativeText,
			CustomDialogsClickListener listener, View view) {
		// The negative button has no listener, so it only closes the dialog and the caller hears
		// nothing of it.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(view)
				.setPositiveButton(positiveText, forward(listener)).setNegativeButton(negativeText, null).show();
	}

	public void showSelectDialog(String title, CharSequence[] items, CustomDialogsClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setItems(items, forward(listener)).show();
	}

	public void showDialogWithPositiveButton(String title, String message, CustomDialogsClickListener listener) {
		// Both buttons report to the same listener, which must tell them apart by which: -1 for Ja
		// and -2 for Nein.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("Ja", forward(listener))
				.setNegativeButton("Nein", forward(listener)).show();
	}

	public void showDialogWithYesOrNoButton(String title, String message, CustomDialogsClickListener listenerYes,
			CustomDialogsClickListener listenerNo) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("Ja", forward(listenerYes))
				.setNegativeButton("Nein", forward(listenerNo)).show();
	}

	public void showImageAlert(String title, int drawableId, CustomDialogsClickListener listener) {
		ImageView image = new ImageView(context);
		image.setImageResource(drawableId);
		new AlertDialog.Builder(context).setTitle(title).setView(image).setPositiveButton("OK", forward(listener)).show();
	}
}
