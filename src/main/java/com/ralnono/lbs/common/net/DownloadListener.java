package com.ralnono.lbs.common.net;

import com.ralnono.lbs.common.RalnonoError;

/**
 * Download action listener
 */
public interface DownloadListener {

    /**
     * On download progression
     * @param adownloadedBytes Number of downloaded bytes
     * @param totalBytes Total bytes to download
     */
    void onDownloadProgress(long adownloadedBytes, long totalBytes);

    /** On completion callback
     * @param error RalnonoError if any
     */
    void onCompleted(RalnonoError error);   

}
