package com.ralnono.lbs.common;

import android.net.wifi.ScanResult;

import com.ralnono.lbs.location.scan.BleController;

import java.util.List;

/**
 * Interface used to manage Scan Results and Samples from locators
 *
 */
public interface ScanListener
{
    /**
     * Callback for Scan Results
     * @param aScanResults
     *              the results
     */
    void onScanResults(List<ScanResult> aScanResults);

    /**
     * Callback for BLE Scan Samples
     * @param aScanSamples
     *              the samples
     */
    void onScanSamples(List<BleController.ScanSample> aScanSamples);
}
