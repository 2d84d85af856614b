package com.ralnono.lbs.common.utils.archive;

import com.ralnono.lbs.common.RalnonoError;

/**
 * Only for internal use of the SDK.
 *
 */
public interface UnzipListener {
	public void onProgress(long filesDone, long filesTotal);
	public void onError(RalnonoError error);
}
