/*
 * Joins an existing group by id with its password on a background thread. The server's answer,
 * read by a PersonsListParser, goes to MeetMeProvider.onJoinGroupResult. The constructor keeps the
 * MD5 hex of the group password. It also stores the group name, which start() does not send; the
 * name is only available through getGroupName().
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
import com.ralnono.lbs.meetme.api.PersonsListParser;

public class InsJoinGroupRequest extends AbstractMeetMeRequest
{
	private String userId = null;
	private int groupId;
	private String groupName;
	private String passwordMD5 = null;
	private boolean exclusive;

	public InsJoinGroupRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, int aGroupID,
			String aGroupName, String aGroupPassword, boolean aIsExclusive)
	{
		super(aProvider, aListener);

		userId = aUserID;
		groupId = aGroupID;
		groupName = aGroupName;
		// A null group password throws NullPointerException here, before any thread starts.
		passwordMD5 = HashUtils.md5Hex(aGroupPassword.getBytes());
		exclusive = aIsExclusive;
	}

	public int getGroupID()
	{
		return groupId;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getPasswordMD5()
	{
		return passwordMD5;
	}

	public boolean isExclusive()
	{
		return exclusive;
	}

	public void start()
	{

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// launch request
				PersonsListParser v = new PersonsListParser();
				RalnonoError error = null;
				InitProvider provider = InitProvider.getInstance();
				if (provider.isInitialized())
				{
					String sUrl = provider.getLbsUrl()
							+ "/rest/api/${siteId}/${appVers}/meetme/ralnono/joingroup/${lang}?GUID=${GUID}&GId=${grId}&Pass=${pass}&Exclu=${isExclu}";
					sUrl = sUrl.replace("${siteId}", provider.getSiteId()+"");
					sUrl = sUrl.replace("${appVers}", provider.getAppVersion()+"");
					sUrl = sUrl.replace("${lang}", provider.getLang());
					sUrl = sUrl.replace("${GUID}", userId);
					// The numeric group id is sent as decimal text, so 42 becomes "42"; no group
					// name goes into the URL.
					sUrl = sUrl.replace("${grId}", groupId+"");
					sUrl = sUrl.replace("${pass}", passwordMD5);
					// Exclusive is sent as "1" or "0", as in group creation.
					sUrl = sUrl.replace("${isExclu}", exclusive ? "1" : "0");
					error = NetworkLoader.fetchError(sUrl, v);
				}
				else
				{
					Log.d("MeetMe", "Unable to execute request : API is not initialized");
					error = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
				}
				
				// The request has already been sent before this check, so cancelling only
				// suppresses the callback.
				if (!mCancel)
				{
					mProvider.onJoinGroupResult(InsJoinGroupRequest.this, error, v);
				}
			}
		});
		t.start();
	}
}
