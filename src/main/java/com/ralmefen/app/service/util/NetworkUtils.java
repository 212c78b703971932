/*
 * Reports whether the device is online and over which kind of network, using the three mode
 * constants. The public methods take the application context and delegate to private versions that
 * query ConnectivityManager. The mobile and Wi-Fi checks also consult the mode returned by
 * Service.getPreferredMode.
 */
package com.ralmefen.app.service.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.service.Service;

/**
 * Utilidades de red
 *
 */
public class NetworkUtils {

    public static final int NOT_CONNECTED = 0;
    public static final int WIFI_NETWORK = 1;
    public static final int MOBILE_NETWORK = 2;

    public static boolean isConnectToInternet() {
        return isConnectToInternet(AppActivity.getContext());
    }

    public static int getNetworkMode() {
        return getNetworkMode(AppActivity.getContext());
    }

    /**
     * True when any network is connected and the preferred mode is mobile, or when the preferred
     * mode is NOT_CONNECTED and the Wi-Fi-first probe finds mobile. For example, preferred 0 with
     * Wi-Fi down and mobile up gives mode 2, so the result is true.
     */
    public static boolean isConnectedByMobile() {
        return (isConnectToInternet() && Service.getPreferredMode() == MOBILE_NETWORK)
                || (getNetworkMode() == MOBILE_NETWORK && Service.getPreferredMode() == NOT_CONNECTED);
    }

    /**
     * Same rule with WIFI_NETWORK. With preferred mode 0, a connected Wi-Fi network wins even when
     * mobile is also up, because getNetworkMode checks Wi-Fi first.
     */
    public static boolean isConnectedByWiFi() {
        return (isConnectToInternet() && Service.getPreferredMode() == WIFI_NETWORK)
                || (getNetworkMode() == WIFI_NETWORK && Service.getPreferredMode() == NOT_CONNECTED);
    }

    private static boolean isConnectToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Any network in the CONNECTED state counts, whatever its type.
            for (NetworkInfo networkInfo : cm.getAllNetworkInfo()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private static int getNetworkMode(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo;
        int mode = 1;

        // Wi-Fi is checked first and keeps mode 1. Mobile is consulted only when Wi-Fi is missing
        // or disconnected, giving 2 if it is connected and 0 otherwise.
        netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo == null || !netInfo.isConnected()) {
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo == null || !netInfo.isConnected()) {
                mode = 0;
            } else {
                mode = 2;
            }
        }

        return mode;
    }

}
