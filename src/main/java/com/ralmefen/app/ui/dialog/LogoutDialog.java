/*
 * Confirms logout with a fixed message. The static show builds the dialog, stores the caller's
 * listener on it and displays it under the tag "logout-dialog". Only the Yes button is wired to
 * onClick, so the listener hears nothing about No or cancellation.
 */
package com.ralmefen.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralmefen.app.R;

/**
 * This uses the framework DialogFragment, so show() needs android.app.FragmentManager, not the
 * support one. Yes logs out through the listener; No only closes.
 */
public class LogoutDialog extends DialogFragment implements
        DialogInterface.OnClickListener {

    public interface OnClickListener {

        public void onLogoutClick();

    }

    /**
     * Assigned only in show. When it is null, Yes just closes the dialog without logging out.
     */
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setMessage("¿Desea cerrar la sesión?")
                .setPositiveButton(R.string.action_yes, this)
                .setNegativeButton(R.string.action_no, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onLogoutClick();
    }

    public static void show(FragmentManager manager, OnClickListener listener) {
        LogoutDialog dialog = new LogoutDialog();
        dialog.listener = listener;
        dialog.show(manager, "logout-dialog");
    }

}
