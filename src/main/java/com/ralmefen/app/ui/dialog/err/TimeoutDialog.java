/*
 * Offers a retry after a request timeout. show creates the dialog, keeps the caller's listener in
 * it and displays it under "timeout-error-dialog". The negative button has no listener of its own
 * and only dismisses.
 */
package com.ralmefen.app.ui.dialog.err;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.ralmefen.app.R;

/**
 * Shown when a request timed out. Retry hands back to the caller, which resends its last request;
 * Cancel only closes.
 */
public class TimeoutDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	public interface OnClickListener {

		public void onRetryClick();

	}

	private OnClickListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setMessage("Se agotó el tiempo de espera de la solicitud.")
				.setPositiveButton("Reintentar", this)
				.setNegativeButton(R.string.action_cancel, null).create();
	}

	/**
	 * Only the positive button is registered with this class, so any call here means the user
	 * chose to retry.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener != null)
			listener.onRetryClick();
	}

	public static void show(FragmentManager manager, OnClickListener listener) {
		TimeoutDialog dialog = new TimeoutDialog();
		dialog.listener = listener;
		dialog.show(manager, "timeout-error-dialog");
	}

}
