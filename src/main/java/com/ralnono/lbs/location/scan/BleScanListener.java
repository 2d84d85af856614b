/*
 * Callbacks from BleController carrying batches of samples, Bluetooth state changes, and the
 * adapter being off at start.
 */
package com.ralnono.lbs.location.scan;

import java.util.List;

public interface BleScanListener {
	/**
	 * Receive the original scan results from the Bluetooth LE API
	 */
	void onBleScan(List<BleController.ScanSample> list);
	
	/**
	 * The state of the BLE hardware has changed
	 * @param bleEnabled TRUE if the Bluetooth is on
	 */
	void onBleStateChanged(boolean bleEnabled);
	
	void onBleUnavailable();
}
