/*
 * Fetches the list of named groups on a background thread. start() checks InitProvider and builds
 * the getgroups URL from only the site id, app version and language. NetworkLoader.fetchError then
 * fills a NamedGroupsParser, which reaches MeetMeProvider.onGroupsResult with any error unless
 * mCancel is set.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.NamedGroupsParser;

public class InsGetGroupsRequest extends AbstractMeetMeRequest
{
	/**
	 * The request carries no parameters of its own, so the constructor only hands the provider and
	 * listener to the base class.
	 */
	public InsGetGroupsRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener)
	{
		super(aProvider, aListener);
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
				NamedGroupsParser v = new NamedGroupsParser();
				InitProvider provider = InitProvider.getInstance();
				// If the API is not initialized, the parser stays empty and the error is
				// APINOTINIT.
				if (provider.isInitialized())
				{
					String sUrl = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/ralnono/getgroups/${lang}";
					sUrl = sUrl.replace("${siteId}", provider.getSiteId()+"");
					sUrl = sUrl.replace("${appVers}", provider.getAppVersion()+"");
					sUrl = sUrl.replace("${lang}", provider.getLang());
					error = NetworkLoader.fetchError(sUrl, v);
				}
				else
				{
					Log.d("MeetMe", "Unable to execute request : API is not initialized");
					error = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
				}
				
				if (!mCancel)
				{
					mProvider.onGroupsResult(InsGetGroupsRequest.this, error, v);
				}
			}
		});
		t.start();
	}
}
