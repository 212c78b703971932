/*
 * Wraps a platform progress dialog that the user can't cancel. Its message is rewritten as a
 * request moves through NautaNetwork states or reports a percentage, so it can be passed wherever
 * a ProgressListener is expected. Callers show and dismiss it themselves.
 */
package com.ralmefen.app.ui.dialog;

import android.content.Context;

import com.ralmefen.app.service.nio.NautaNetwork;
import com.ralmefen.app.service.util.ProgressListener;

public class ProgressDialog implements ProgressListener {

    private final Context context;

    private android.app.ProgressDialog dialog;

    public ProgressDialog(Context context) {
        this.context = context;
        dialog = new android.app.ProgressDialog(context);
        dialog.setTitle("Procesando...");
        dialog.setMessage("Por favor espere");
        // Since the dialog is not cancelable, the back button won't close it, and dismiss has to
        // be called on every outcome, errors included.
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onNewState(NautaNetwork.State state) {
        // Any state not listed keeps the current message.
        switch (state) {
            case SENDING_REQUEST:
                dialog.setMessage("Eviando solicitud");
                break;
            case WAITING_RESPONSE:
                dialog.setMessage("Esperando respuesta");
                break;
            case GETTING_RESPONSE:
                dialog.setMessage("Obteniendo respuesta");
                break;
            case SUCCESSFUL:
                dialog.setMessage("Solicitud completada");
                break;
            case ERROR:
                dialog.setMessage("Error en la solicitud");
                break;
        }
    }

    @Override
    public void onProgress(int progress) {
        // Replaces any state message, so a progress of 40 reads "Progreso 40%".
        dialog.setMessage("Progreso " + progress + "%");
    }
}
