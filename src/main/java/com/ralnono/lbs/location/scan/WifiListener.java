/*
 * Receives Wi‑Fi scan results and radio state changes from WifiController.
 */
package com.ralnono.lbs.location.scan;

import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiListener {
	void onScanResults(List<ScanResult> scanResults);
	
	void onWifiStateChanged(boolean wifiEnabled);

	void onWifiDisabled();
}
