/*
 * Offers a yes/no choice plus a separate link button in the custom layout, each reported to a
 * listener supplied through show. It uses the framework DialogFragment and FragmentManager rather
 * than the support library ones, so callers must pass the platform manager.
 */
package com.ralmefen.app.ui.dialog.war;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralmefen.app.R;

public class NetworkDialog extends DialogFragment implements
		android.content.DialogInterface.OnClickListener {

	public interface OnClickListener {

		public void onYesClick();

		public void onNoClick();

		public void onLinkClick();

	}

	/**
	 * Set only by show; any path where it is null just closes the dialog without a callback.
	 */
	private OnClickListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_network, null);
		Button mLinkButton = (Button) v.findViewById(R.id.action_link);
		mLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The link button belongs to the layout, not to the dialog's own buttons, so it
				// doesn't close the dialog by itself; dismissing first closes it before the
				// listener runs.
				dismiss();
				if (listener != null)
					listener.onLinkClick();
			}

		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setView(v)
				.setPositiveButton(R.string.action_yes, this)
				.setNegativeButton(R.string.action_no, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				listener.onYesClick();
			// which holds one value, so at most one of the two callbacks fires.
			if (which == DialogInterface.BUTTON_NEGATIVE)
				listener.onNoClick();
		}
	}

	public static void show(FragmentManager manager, OnClickListener listener) {
		NetworkDialog dialog = new NetworkDialog();
		dialog.listener = listener;
		// The dialog stays cancelable, so back or an outside touch closes it without calling any
		// listener method.
		dialog.show(manager, "network-warning-dialog");
	}

}
