/*
 * Creates a password-protected group for a user on a background thread and hands the server's
 * answer, read by a CountParser, to MeetMeProvider.onGroupCreationResult. The constructor stores
 * the group settings and keeps only the MD5 hex of the group password. start() checks
 * InitProvider, fills the creategroup URL placeholders and calls NetworkLoader.fetchError on the
 * worker thread. When the callback arrives, the getters let the provider read back what was
 * requested.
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
import com.ralnono.lbs.meetme.api.CountParser;

import java.net.URLEncoder;

public class InsCreateGroupRequest extends AbstractMeetMeRequest
{
	private String userId = null;
	private String groupName = null;
	private String passwordMD5 = null;
	/**
	 * endDate and closeDate are sent as their plain decimal long values; this class does no unit
	 * conversion.
	 */
	private long endDate;
	private long closeDate;
	private boolean exclusive;

	public InsCreateGroupRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, String aGroupName,
			String aGroupPassword, long aEndDate, long aCloseDate, boolean aIsExclusive)
	{
		super(aProvider, aListener);

		userId = aUserID;
		groupName = aGroupName;
		// A null group password throws NullPointerException during construction.
		passwordMD5 = HashUtils.md5Hex(aGroupPassword.getBytes());
		endDate = aEndDate;
		closeDate = aCloseDate;
		exclusive = aIsExclusive;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getGroupPasswordMD5()
	{
		return passwordMD5;
	}

	public long getEndDate()
	{
		return endDate;
	}

	public long getCloseDate()
	{
		return closeDate;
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
				RalnonoError error = null;
				CountParser v = new CountParser();
				InitProvider provider = InitProvider.getInstance();
				if (provider.isInitialized())
				{
					String sUrl = provider.getLbsUrl()
							+ "/rest/api/${siteId}/${appVers}/meetme/ralnono/creategroup/${lang}?GUID=${GUID}&GName=${grName}&Pass=${pass}&End=${dateEnd}&Close=${dateClose}&Exclu=${isExclu}";
					sUrl = sUrl.replace("${siteId}", provider.getSiteId()+"");
					sUrl = sUrl.replace("${appVers}", provider.getAppVersion()+"");
					sUrl = sUrl.replace("${lang}", provider.getLang());
					sUrl = sUrl.replace("${GUID}", userId);
					// Only the group name is URL-encoded. The user id, the hex digest and the
					// numbers are inserted as they are.
					sUrl = sUrl.replace("${grName}", URLEncoder.encode(groupName));
					sUrl = sUrl.replace("${pass}", passwordMD5);
					sUrl = sUrl.replace("${dateEnd}", endDate+"");
					sUrl = sUrl.replace("${dateClose}", closeDate+"");
					// The exclusive flag travels as "1" or "0".
					sUrl = sUrl.replace("${isExclu}", exclusive ? "1" : "0");
					error = NetworkLoader.fetchError(sUrl, v);
				}
				else
				{
					Log.d("MeetMe", "Unable to execute request : API is not initialized");
					error = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
				}
				
				// The request has already been sent at this point, so when mCancel is set only the
				// provider callback is skipped.
				if (!mCancel)
				{
					mProvider.onGroupCreationResult(InsCreateGroupRequest.this, error, v);
				}
			}
		});
		t.start();
	}
}
