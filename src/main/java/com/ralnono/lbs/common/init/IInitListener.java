package com.ralnono.lbs.common.init;

import com.ralnono.lbs.common.RalnonoError;

import java.util.Stack;

/**
 * Callback for the engine initialization and data updates
 */
public interface IInitListener {
	
	/**
	 * Called when the engine has been initialized 
	 * 
	 * @param error possible error triggered when updating the data or initializing the engine
	 * @param packages the list of available packages
	 * @return the list of packages you want to use 
	 */
	public Stack<Package> onInitDone(RalnonoError error, Stack<Package> packages);
	
	/**
	 * Called with update on the downloading progress when it has data updates to perform 
	 * 
	 * @param type the type of package being downloaded in this progress update
	 * @param compressed true if the size downloaded is the compressed one, false for the decompressed one
	 * @param downloadedSize current downloaded size
	 * @param totalSize total size to download
	 */
	public void onPackageUpdateProgress(EPackageType type, boolean compressed, long downloadedSize, long totalSize);
	
	/**
	 * Called when the data updates are done
	 * 
	 * @param status whether everything has been downloaded correctly or not
	 * @param error possible error triggered when updating the data 
	 */
	public void onDataUpdateDone(boolean status, RalnonoError error);
}
