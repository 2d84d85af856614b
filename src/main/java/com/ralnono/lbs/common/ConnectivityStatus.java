package com.ralnono.lbs.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active network connection, and of which type.
 */
public class ConnectivityStatus {

	/**
	 * @param aContext a context
	 * @return true when the active network is connected
	 */
	public static boolean isConnected(Context aContext) {
		NetworkInfo info = getActiveNetwork(aContext);
		return info != null && info.isConnected();
	}

	/**
	 * @param aContext a context
	 * @return the type name of the active network, "" when there is none
	 */
	public static String getNetworkType(Context aContext) {
		NetworkInfo info = getActiveNetwork(aContext);
		return info == null ? "" : info.getTypeName();
	}

	private static NetworkInfo getActiveNetwork(Context aContext) {
		ConnectivityManager manager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
