/*
 * Supplies device identifiers and caches each one in a static field after its first lookup. The
 * virtual identifier is a random UUID kept in private shared preferences, so it stays the same
 * across launches. The deprecated methods ask the telephony service for the device ID and line
 * number.
 */
package com.ralmefen.app.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.ralmefen.app.AppActivity;

import java.util.UUID;

/**
 * Esta clase muestra dos mecanismos para calcular un IMEI único
 * que se pueda usar como identificador de un dispositivo Android.
 */

public class AndroidUtils {

    private static String lineNumber;
    private static String vImei;
    @Deprecated
    private static String imei;

    /**
     * Lookup order is the in-memory cache, then the stored "VIMEI" value, then a new UUID that is
     * written back. Later calls return the cached string without touching preferences.
     */
    public static String getVirtualIMEI() {
        if (vImei == null) {

            final SharedPreferences preferences = AppActivity
                    .getContext()
                    .getSharedPreferences(".virtual",
                            Context.MODE_PRIVATE);

            final String virtual = preferences.getString("VIMEI", null);

            if (virtual == null) {
                vImei = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("VIMEI", vImei);
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            } else {
                vImei = virtual;
            }
        }
        return vImei;
    }

    @Deprecated
    public static String getIMEI() {

        // A null result from the telephony service is not cached, so the service is queried again
        // on the next call.
        if (imei == null) {
            final TelephonyManager tm = (TelephonyManager) AppActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }

        return imei;
    }

    @Deprecated
    public static String getLineNumber() {

        if (lineNumber == null) {
            final TelephonyManager tm = (TelephonyManager) AppActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            lineNumber = tm.getLine1Number();
        }

        return lineNumber;
    }

}
