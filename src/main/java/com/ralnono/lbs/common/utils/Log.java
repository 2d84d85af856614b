package com.ralnono.lbs.common.utils;

import com.ralnono.lbs.common.CommonConstants;

public class Log {
	/**
	 * display a debug message and print the stack trace of the given exception (debug builds only)
	 * @param title the title of the message
	 * @param message the message
	 * @param e the exception whose stack trace is printed
	 */
	public static void d(String title, String message, Throwable e) {
		if(CommonConstants.DEBUG) {
			android.util.Log.d(title, message);
			e.printStackTrace();
		}
	}
	
	/**
	 * display a debug message (debug builds only)
	 * @param title the title of the message
	 * @param message the message
	 */
	public static void d(String title, String message) {
		if(CommonConstants.DEBUG) {
			android.util.Log.d(title, message);
		}
	}
	
	/**
	 * display the memory status in the debug console
	 * @param context tag displayed with the memory status
	 */
	public static void memory(String context) {
		if (CommonConstants.DEBUG) {
			int usedMem = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
			int maxMem = (int) Runtime.getRuntime().maxMemory() / 1024;
			android.util.Log.d(context, "Memory consumption : " + usedMem + " / " + maxMem);
		}
	}
}
