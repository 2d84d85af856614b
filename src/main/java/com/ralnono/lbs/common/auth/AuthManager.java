package com.ralnono.lbs.common.auth;

import android.os.AsyncTask;

import com.ralnono.lbs.analytics.serialization.AlwaysValidStreamParser;
import com.ralnono.lbs.common.CommonConstants;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.auth.entities.User;
import com.ralnono.lbs.common.auth.login.LoginRequest;
import com.ralnono.lbs.common.auth.login.LoginResponse;
import com.ralnono.lbs.common.init.InitProvider.EServerType;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.HashUtils;
import com.ralnono.lbs.common.utils.Log;

public class AuthManager {
	
	private static final String LOG_TAG = AuthManager.class.getSimpleName();

	private static AuthManager instance;
	
	private EServerType server;
	
	private User user;
	
	private IAuthListener listener;

	public static AuthManager getInstance() {
		if(instance == null) instance = new AuthManager();
		return instance;
	}
	
	private AuthManager() {}
	
	public EServerType getServer() {
		return this.server;
	}
	
	public User getUser() {
		return this.user;
	}
	
	/**
	 * Logs in to the portal
	 * @param server the server to talk to
	 * @param email the email (not hashed)
	 * @param password the password (not hashed)
	 */
	public void login(EServerType server, String email, String password, IAuthListener listener) {
		this.listener = listener;
		new LoginTask().execute(server.toString(), email, password);
	}
	
	/**
	 * Logout on the given server
	 */
	public void logout(EServerType server, IAuthListener listener) {
		this.listener = listener;
		new LogoutTask().execute(server.toString());
		
	}
	
	/**
	 * Hashes the email and the password together
	 * @param email
	 * @param password
	 * @return the hashed email and password
	 */
	public static String encrypt(String email, String password) {
		return HashUtils.md5Hex((email + "__HASH_SALT__" + password).getBytes());
	}
	
    /**
     * Task to perform the login
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {

		RalnonoError error = null;
		EServerType server;
		String email, password;
		LoginResponse result = null;
    	
    	/**
    	 * Runs on the background thread: posts the login request.
    	 * Returns false if parameters are missing.
    	 */
		protected Boolean performLogin(String... aParameters) {
			if(aParameters.length < 3) {
				Log.d(LOG_TAG, "Missing required parameters");
				return false;
			}
			
			server = EServerType.valueOf(aParameters[0]);
			email = aParameters[1];
			password = aParameters[2];
			String url = null;
			if(server == EServerType.PROD)
				url ="https://services2.__SERVER_KEY__.corvalo.example/v3/Corvalo.Dispatch.__SERVER_KEY__/Corvalo.Dispatch.svc/rest/api/auth/login";
			else
				url ="https://services.__SERVER_KEY__.corvalo.example/v3/Corvalo.Dispatch.__SERVER_KEY__/Corvalo.Dispatch.svc/rest/api/auth/login";

			url = url.replaceAll("__SERVER_KEY__", server.toString());
			if (CommonConstants.AUTH_BASE_URL != null)
				url = CommonConstants.AUTH_BASE_URL + "/rest/api/auth/login";
			LoginRequest req = new LoginRequest(email,password);
			result = new LoginResponse();
			error = NetworkLoader.postError(url, req, result);
			return true;
		}

		/**
		 * Called when the task is cancelled; nothing to do.
		 */
		@Override
		protected void onCancelled() {
			// skipped
		}

		/**
		 * Runs on the UI thread after doInBackground(Params). The specified result is the value returned by doInBackground()
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			this.onLoginResult(result);
		}

		/**
		 * Runs in a background thread.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			return this.performLogin(params);
		}

		/**
		 * Notifies the listener of the login outcome.
		 * @param success What has been returned by doInBackground() above
		 */
		protected void onLoginResult(Boolean success) {
			if(success){
				if(error.getCode().equals(RalnonoError.NO_ERROR_CODE)){
					//basic error code returned when no error occured
					String pwd = encrypt(email, password);
					user = new User(email, pwd, result.getRole(), server, result.getSites());
					CommonConstants.API_KEY = result.getApiKey();
					CommonConstants.RALNONO_TOKEN = result.getToken();
					
					AuthManager.this.server = server;
					
					if(listener!=null) listener.onLoginDone(true, user, error);
					
				} else {
					if(listener!=null) listener.onLoginDone(false, null, error);
				}
			} else {
				if(listener!=null) listener.onLoginDone(false, null, error);
			}
		}
	}
    
    /**
     * Task to perform the logout
     */
    private class LogoutTask extends AsyncTask<String, Void, Boolean> {

		RalnonoError error = null;
		EServerType server;

    	/**
    	 * Runs on the background thread: sends the logout request.
    	 */
		protected Boolean performLogout(String... aParameters) {
			server = EServerType.valueOf(aParameters[0]);
			String url = null;
			if(server == EServerType.PROD)
				url ="https://services2.__SERVER_KEY__.corvalo.example/v3/Corvalo.Dispatch.__SERVER_KEY__/Corvalo.Dispatch.svc/rest/api/auth/logout";
			else
				url ="https://services.__SERVER_KEY__.corvalo.example/v3/Corvalo.Dispatch.__SERVER_KEY__/Corvalo.Dispatch.svc/rest/api/auth/logout";

			url = url.replaceAll("__SERVER_KEY__", server.toString());
			if (CommonConstants.AUTH_BASE_URL != null)
				url = CommonConstants.AUTH_BASE_URL + "/rest/api/auth/logout";
			error = NetworkLoader.fetchError(url, new AlwaysValidStreamParser());
			return true;
		}

		/**
		 * Called when the task is cancelled; nothing to do.
		 */
		@Override
		protected void onCancelled() {
			// skipped
		}

		/**
		 * Runs on the UI thread after doInBackground(Params). The specified result is the value returned by doInBackground()
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			this.onLogoutResult(result);
		}

		/**
		 * Runs in a background thread.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			return this.performLogout(params);
		}

		/**
		 * Notifies the listener of the logout outcome.
		 * @param result What has been returned by doInBackground() above
		 */
		protected void onLogoutResult(Boolean result) {
			if(listener!=null) listener.onLogoutDone(result,  error);
		}
	}
}
