/*
 * Volley Network that chooses, per request, between plain HTTP through BasicNetwork over HurlStack
 * and the mail channel of NautaNetwork. It follows the mode preferred in Service, or the current
 * connection type when no mode is forced. It records the chosen channel on the GsonRequest. Before
 * a mail request it may throw SwitchWarning, governed by a persisted "warning" preference and the
 * static notify flag.
 */
package com.ralmefen.app.service.nio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.gson.GsonRequest;
import com.ralmefen.app.service.util.NetworkUtils;

public class NetworkManager implements Network {
	private Network basicNetwork;
	private Network nautaNetwork;

	public NetworkManager(Context context) {
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			String userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		HttpStack stack = new HurlStack();
		basicNetwork = new BasicNetwork(stack);
		nautaNetwork = new NautaNetwork();
	}

	@Override
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		GsonRequest<?> gsonRequest = (GsonRequest<?>)request;
		NetworkResponse response;
		switch (Service.getPreferredMode()) {
			case Service.WIFI_NETWORK:
				gsonRequest.channel = "http";
				response = basicNetwork.performRequest(gsonRequest);
				break;
			case Service.MOBILE_NETWORK:
				// isNotify clears notify and the setNotify(true) below sets it again, so with
				// warnings on, consecutive mobile requests alternate between throwing
				// SwitchWarning and proceeding, unless setNotify is called in between.
				if (isNotify()) {
					throw new SwitchWarning();
				}
				setNotify(true);
				gsonRequest.channel = "nauta";
				response = nautaNetwork.performRequest(gsonRequest);
				break;
			default:
				// Automatic mode falls back to the live connection type; anything other than Wi-Fi
				// or mobile fails with NoConnectionError.
				int mode = NetworkUtils.getNetworkMode();
				switch (mode) {
					case NetworkUtils.WIFI_NETWORK:
						gsonRequest.channel = "http";
						response = basicNetwork.performRequest(gsonRequest);
						break;
					case NetworkUtils.MOBILE_NETWORK:
						if (isNotify()) {
							throw new SwitchWarning();
						}
						setNotify(true);
						gsonRequest.channel = "nauta";
						response = nautaNetwork.performRequest(gsonRequest);
						break;
					default:
						throw new NoConnectionError();
				}
		}
		return response;
	}

	/**
	 * Persists the warning preference with a synchronous commit and updates the cached copy so
	 * isNotify sees it at once.
	 */
	public static void setAlwaysNotify(boolean value) {
		SharedPreferences prefs = AppActivity.getContext().getSharedPreferences(".network", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("warning", value);
		editor.commit();
		always = value;
	}

	/**
	 * Cache of the "warning" preference; while true it is re-read on every check, and once false
	 * it stays false until setAlwaysNotify(true).
	 */
	private static boolean always = true;

	private static boolean isNotify() {
		if (always) {
			SharedPreferences prefs = AppActivity.getContext().getSharedPreferences(".network", Context.MODE_PRIVATE);
			always = prefs.getBoolean("warning", true);
		}
		// Returns notify ANDed with the preference and then clears it, so one setNotify(true)
		// produces at most one true result.
		notify &= always;
		boolean value = notify;
		notify = false;
		return value;
	}

	private static boolean notify = true;

	public static void setNotify(boolean value) {
		notify = value;
	}
}
