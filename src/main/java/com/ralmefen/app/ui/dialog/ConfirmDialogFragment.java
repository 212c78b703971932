/*
 * Asks a yes/no question whose text comes from the "message" argument and reports the answer to
 * the host activity through ConfirmDialogListener. onAttach captures the listener before any
 * button can be pressed, and onCreateDialog reads the message back from the arguments. Both
 * buttons and cancellation end in onClick, which sends the positive button to
 * onDialogPositiveClick and every other case to onDialogNegativeClick.
 */
package com.ralmefen.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralmefen.app.R;

/**
 * Yes/No question. The answer goes to the host activity when it implements ConfirmDialogListener;
 * the activities pass it on to their fragments. Back or an outside touch counts as No.
 */
public class ConfirmDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    public interface ConfirmDialogListener {

        public void onDialogPositiveClick();

        public void onDialogNegativeClick();

    }

    /**
     * Null when the host activity does not implement the interface, and then onClick drops every
     * answer.
     */
    private ConfirmDialogListener mCallback;

    /**
     * The message goes into the arguments, not a field, so it is still there when the framework
     * recreates the fragment.
     */
    public static ConfirmDialogFragment newInstance(String message) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ConfirmDialogListener) {
            mCallback = (ConfirmDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.action_yes, this)
                .setNegativeButton(R.string.action_no, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback == null)
            return;
        if (which == DialogInterface.BUTTON_POSITIVE)
            mCallback.onDialogPositiveClick();
        else
            mCallback.onDialogNegativeClick();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Goes through the same path as the No button by passing BUTTON_NEGATIVE, so cancellation
        // reaches onDialogNegativeClick.
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

}
