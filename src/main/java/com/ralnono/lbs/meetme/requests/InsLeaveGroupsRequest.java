/*
 * Removes a user from several groups in one call on a background thread. start() joins the group
 * ids with dashes, fills the leavegroup URL and lets NetworkLoader.fetchError fill a
 * GroupsProtoParser. That parser and any error reach MeetMeProvider.onLeaveGroupsResult unless
 * mCancel is set. getLeftGroupIDs() returns the same array the caller passed in, so changing that
 * array afterwards changes what the request sends and what the callback sees.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.GroupsProtoParser;

public class InsLeaveGroupsRequest extends AbstractMeetMeRequest
{
	private int[] groupIds = null;
	private String userId = null;

	public InsLeaveGroupsRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, int[] aGroupIDs)
	{
		super(aProvider, aListener);

		groupIds = aGroupIDs;
		userId = aUserID;
	}

	public int[] getLeftGroupIDs()
	{
		return groupIds;
	}

	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// launch request
				GroupsProtoParser v = new GroupsProtoParser();
				RalnonoError error = null;
				InitProvider provider = InitProvider.getInstance();
				// If the API is not initialized, nothing is sent, and the callback gets APINOTINIT
				// with an empty parser.
				if (provider.isInitialized())
				{
					// Each id gets a trailing dash, so {5, 12} yields "5-12-"; a null or empty
					// array sends an empty GroupIds value. This is the same format the
					// status-change request builds.
					StringBuilder grIds = new StringBuilder();
					if (groupIds != null)
					{
						for (int id : groupIds)
						{
							grIds.append(id).append("-");
						}
					}

					String sUrl = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/ralnono/leavegroup/${lang}?GUID=${GUID}&GroupIds=${grId}";
					sUrl = sUrl.replace("${siteId}", provider.getSiteId()+"");
					sUrl = sUrl.replace("${appVers}", provider.getAppVersion()+"");
					sUrl = sUrl.replace("${lang}", provider.getLang());
					sUrl = sUrl.replace("${GUID}", userId);
					sUrl = sUrl.replace("${grId}", grIds.toString());
					error = NetworkLoader.fetchError(sUrl, v);
				}
				else
				{
					Log.d("MeetMe", "Unable to execute request : API is not initialized");
					error = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
				}
				
				if (!mCancel)
				{
					mProvider.onLeaveGroupsResult(InsLeaveGroupsRequest.this, error, v);
				}
			}
		});
		t.start();
	}
}
