/*
 * Asks a yes/no question with a checkbox that, when ticked, records on the current user that this
 * warning should not be shown again. show attaches the caller's listener and makes the dialog
 * non-cancelable, so it closes only through its buttons. onClick reads the checkbox from the form
 * inflated in onCreateDialog and then forwards the choice.
 */
package com.ralmefen.app.ui.dialog.war;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;

public class FillCurriculumWarning extends DialogFragment implements
		DialogInterface.OnClickListener {

	public static interface OnClickListener {

		public void onPositiveClick();

		public void onNegativeClick();

	}

	/**
	 * Set in onCreateDialog; onClick needs it to find the checkbox.
	 */
	private View form;
	private OnClickListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		form = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_open_curriculum, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setView(form)
				.setPositiveButton(R.string.action_yes, this)
				.setNegativeButton(R.string.action_no, this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CheckBox mNoShowAgain = (CheckBox) form
				.findViewById(R.id.no_show_again);
		// The opt-out is saved whichever button was pressed, before the listener is told.
		if (mNoShowAgain.isChecked())
			AppActivity.getContext().getCurrentUser().noShowCurriculumWarning();
		if (listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				listener.onPositiveClick();
			else if (which == DialogInterface.BUTTON_NEGATIVE)
				listener.onNegativeClick();
		}
	}

	public static void show(FragmentManager manager, OnClickListener listener) {
		FillCurriculumWarning dialog = new FillCurriculumWarning();
		// The listener lives only in this field, not in the arguments, so an instance made without
		// show has none and the null check in onClick skips the callbacks.
		dialog.listener = listener;
		dialog.setCancelable(false);
		dialog.show(manager, "fill-curriculum-warning");
	}

}
