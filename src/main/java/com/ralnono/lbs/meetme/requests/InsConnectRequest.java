/*
 * Signs a user in with a login and password on a background thread. The constructor stores the
 * login and an MD5 hex digest of the password bytes, so only the digest is kept and sent. start()
 * checks InitProvider, fills the connectuser URL placeholders, and lets NetworkLoader.fetchError
 * fill a GroupsInfoParser. That parser reaches MeetMeProvider.onConnectResult on the worker thread
 * unless mCancel is set.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.HashUtils;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.GroupsInfoParser;

import java.net.URLEncoder;

public class InsConnectRequest extends AbstractMeetMeRequest
{
	private String login = null;
	private String passwordMD5 = null;

	public InsConnectRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aLogin, String aPassword)
	{
		super(aProvider, aListener);

		login = aLogin;
		// getBytes() uses the platform default charset, so the digest of a non-ASCII password
		// depends on that charset. A null password throws NullPointerException here, before any
		// thread starts.
		passwordMD5 = HashUtils.md5Hex(aPassword.getBytes());
	}

	public String getLogin()
	{
		return login;
	}

	public String getPasswordMD5()
	{
		return passwordMD5;
	}

	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// launch request
				RalnonoError error = null;
				GroupsInfoParser v = new GroupsInfoParser();
				InitProvider provider = InitProvider.getInstance();
				if (provider.isInitialized())
				{
					String sUrl = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/ralnono/connectuser/${lang}?Log=${login}&Pass=${pass}";
					sUrl = sUrl.replace("${siteId}", provider.getSiteId()+"");
					sUrl = sUrl.replace("${appVers}", provider.getAppVersion()+"");
					sUrl = sUrl.replace("${lang}", provider.getLang());
					// The login is URL-encoded because it is free user text; the MD5 digest holds
					// only hex characters and goes in as is.
					sUrl = sUrl.replace("${login}", URLEncoder.encode(login));
					sUrl = sUrl.replace("${pass}", passwordMD5);
					error = NetworkLoader.fetchError(sUrl, v);
				}
				else
				{
					Log.d("MeetMe", "Unable to execute request : API is not initialized");
					error = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
				}
				
				// On the not-initialized path the parser is passed on unfilled, together with the
				// APINOTINIT error.
				if (!mCancel)
				{
					mProvider.onConnectResult(InsConnectRequest.this, error, v);
				}
			}
		});
		t.start();
	}
}
