/*
 * Shows an error dialog with a numbered error line, a cause text and one OK button. show packs the
 * code and cause into the fragment arguments, which are kept when the fragment is re-created, and
 * onCreateDialog reads them back into the inflated layout.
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

public class ErrorDialog extends DialogFragment {

	public ErrorDialog() {
	}

	public static void show(FragmentManager manager, int err, String message) {
		ErrorDialog dialog = new ErrorDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("error_id", err);
		bundle.putString("cause", message);
		dialog.setArguments(bundle);
		dialog.show(manager, "error-dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.error_dialog, null);
		TextView error = (TextView) v.findViewById(R.id.err);
		TextView cause = (TextView) v.findViewById(R.id.text);
		Bundle bundle = getArguments();
		// With err 503 this reads "Error 503"; if the key were absent, getInt would give 0.
		error.setText(String.format("Error %d", bundle.getInt("error_id")));
		cause.setText(bundle.getString("cause"));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null button listener means OK only dismisses the dialog.
		return builder.setView(v).setPositiveButton(R.string.action_ok, null)
				.create();
	}

}
