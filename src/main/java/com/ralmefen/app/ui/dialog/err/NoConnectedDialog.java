/*
 * Shows a fixed error dialog about having no connection, with one OK button. show stores a string
 * resource id in the arguments, and onCreateDialog resolves it into the message view of the
 * inflated layout.
 */
package com.ralmefen.app.ui.dialog.err;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.ralmefen.app.R;

public class NoConnectedDialog extends DialogFragment {

	public NoConnectedDialog() {
	}

	public static void show(FragmentManager manager) {
		NoConnectedDialog dialog = new NoConnectedDialog();
		Bundle bundle = new Bundle();
		// The resource id is stored rather than the text, so the message is looked up in the
		// current locale when the dialog is built.
		bundle.putInt("error_resid", R.string.error_no_connected);
		dialog.setArguments(bundle);
		// The tag lets callers find this dialog in the manager.
		dialog.show(manager, "no-connected-error-dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_no_connected, null);
		TextView cause = (TextView) v.findViewById(R.id.abc_message);
		Bundle bundle = getArguments();
		cause.setText(getString(bundle.getInt("error_resid")));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setView(v).setPositiveButton(R.string.action_ok, null)
				.create();
	}

}
