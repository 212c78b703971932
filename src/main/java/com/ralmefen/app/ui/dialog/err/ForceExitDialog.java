package com.ralmefen.app.ui.dialog.err;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.Action;

/**
 * Shown after error 105 (invalid token). The only button ends the session: the host activity's
 * onExitClick, or else the activity finishes with FORCE_EXIT for its caller to act on.
 */
public class ForceExitDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	private static final String TAG = "force-exit-dialog";

	public interface OnClickListener {

		public void onExitClick();

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setMessage("Su sesión ha expirado. Inicie sesión de nuevo.")
				.setPositiveButton(R.string.action_ok, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FragmentActivity activity = getActivity();
		if (activity instanceof OnClickListener) {
			((OnClickListener) activity).onExitClick();
		} else {
			activity.setResult(Action.FORCE_EXIT);
			activity.finish();
		}
	}

	public static void show(FragmentManager manager) {
		// Several requests may fail with 105 at once; one dialog is enough.
		if (manager.findFragmentByTag(TAG) != null)
			return;
		ForceExitDialog dialog = new ForceExitDialog();
		// Not cancelable, so the session always ends through onClick.
		dialog.setCancelable(false);
		dialog.show(manager, TAG);
	}

}
