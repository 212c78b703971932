package com.ralmefen.app.ui.dialog.tip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.ralmefen.app.R;

/**
 * A tip on mobile data versus WiFi, opened over SwitchDialog. It only informs and closes with OK.
 */
public class NetworkTipDialog extends DialogFragment {

	public static void show(FragmentManager manager) {
		new NetworkTipDialog().show(manager, "network-tip-dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder.setMessage("Por datos móviles las solicitudes viajan por correo y tardan más. "
				+ "Para usar WiFi, active el WiFi en los ajustes del teléfono y conéctese a una red.")
				.setPositiveButton(R.string.action_ok, null).create();
	}

}
