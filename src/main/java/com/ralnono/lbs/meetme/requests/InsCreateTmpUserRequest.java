/*
 * Asks the server for a temporary user identified only by a nickname, on a background thread.
 * start() checks InitProvider, builds the createtempuser URL with the URL-encoded nickname, and
 * lets NetworkLoader.fetchError fill a NameParser. The parser and any error go to
 * MeetMeProvider.onTempConnectResult unless mCancel is set.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.NameParser;

import java.net.URLEncoder;

public class InsCreateTmpUserRequest extends AbstractMeetMeRequest 
{
	private String name = null;

	public InsCreateTmpUserRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aName)
	{
		super(aProvider, aListener);

		name = aName;
	}

	public String getName()
	{
		return name;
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
				NameParser v = new NameParser();
				InitProvider provider = InitProvider.getInstance();
				// Without initialization nothing is sent, and the callback gets an APINOTINIT
				// error with an empty NameParser.
				if (provider.isInitialized())
				{
					String sUrl = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/ralnono/createtempuser/${lang}?Nick=${name}";
					sUrl = sUrl.replace("${siteId}", provider.getSiteId()+"");
					sUrl = sUrl.replace("${appVers}", provider.getAppVersion()+"");
					sUrl = sUrl.replace("${lang}", provider.getLang());
					// Encoding keeps spaces or & in the nickname from breaking the query; for
					// example, "Ann & Bo" becomes "Ann+%26+Bo".
					sUrl = sUrl.replace("${name}", URLEncoder.encode(name));
					error = NetworkLoader.fetchError(sUrl, v);
				}
				else
				{
					Log.d("MeetMe", "Unable to execute request : API is not initialized");
					error = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
				}
				
				if (!mCancel)
				{
					mProvider.onTempConnectResult(InsCreateTmpUserRequest.this, error, v);
				}
			}
		});
		t.start();
	}
}
