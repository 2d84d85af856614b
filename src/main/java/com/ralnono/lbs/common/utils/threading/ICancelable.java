package com.ralnono.lbs.common.utils.threading;

/**
 * Defines an object which can be canceled
 *
 */
public interface ICancelable {
	/**
	 * Cancel the current task
	 * @param mayInterruptIfRunning whether a running task may be interrupted
	 */
	public void cancel(boolean mayInterruptIfRunning);

}
