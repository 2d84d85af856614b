/*
 * Callbacks that report the outcome and error of an asynchronous sign-in or sign-out.
 */
package com.ralnono.lbs.common.auth;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.auth.entities.User;

public interface IAuthListener {
	public void onLoginDone(boolean success, User user, RalnonoError error);
	public void onLogoutDone(boolean success, RalnonoError error);
	public void onRefreshDone();
}
