/*
 * Asks whether to switch over, with a checkbox that turns off the NetworkManager always-notify
 * setting and a link button that opens a tip dialog on top. show attaches the listener and makes
 * the dialog non-cancelable, so every close goes through onClick. onClick reads the checkbox from
 * the form inflated in onCreateDialog, then calls onSwitch on Yes, or onNegativeClick followed by
 * NetworkManager.setNotify(true) on No.
 */
package com.ralmefen.app.ui.dialog.war;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.ralmefen.app.R;
import com.ralmefen.app.service.nio.NetworkManager;
import com.ralmefen.app.ui.dialog.tip.NetworkTipDialog;

public class SwitchDialog extends DialogFragment implements
		android.content.DialogInterface.OnClickListener {

	public interface OnClickListener {

		public void onSwitch();

		@Deprecated
		public void onNegativeClick();

	}

	/**
	 * Set in onCreateDialog and read in onClick to find the checkbox.
	 */
	private View form;
	private OnClickListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		form = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_mobile_data, null);
		Button mLinkButton = (Button) form.findViewById(R.id.action_link);
		mLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the tip dialog over this one without dismissing it, using the manager this
				// fragment was added to.
				NetworkTipDialog.show(getFragmentManager());
			}

		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setView(form)
				.setPositiveButton(R.string.action_yes, this)
				.setNegativeButton(R.string.action_no, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CheckBox notifyAgain = (CheckBox) form.findViewById(R.id.notify_again);
		// A ticked box turns off always-notify whichever button was pressed, before the listener
		// is called.
		if (notifyAgain.isChecked())
			NetworkManager.setAlwaysNotify(false);
		if (listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				listener.onSwitch();
			else if (which == DialogInterface.BUTTON_NEGATIVE) {
				listener.onNegativeClick();
				// Runs after the listener's callback, only on No, and only when a listener is
				// present.
				NetworkManager.setNotify(true);
			}
		}
	}

	public static void show(FragmentManager manager, OnClickListener listener) {
		SwitchDialog dialog = new SwitchDialog();
		dialog.listener = listener;
		// Non-cancelable means back and outside touches can't close it, so the checkbox setting is
		// always applied through onClick.
		dialog.setCancelable(false);
		dialog.show(manager, "on-mobile-data-dialog");
	}

}
