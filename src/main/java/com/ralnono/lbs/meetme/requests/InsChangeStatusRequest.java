/*
 * Asks the server to set one user's visibility for a list of groups, on a background thread. The
 * constructor only stores the user id, group ids and status. start() checks InitProvider, builds
 * the changestatus URL by replacing each ${...} placeholder, and lets NetworkLoader.fetchError
 * fill an EmptyResponseValidator. Unless the inherited mCancel flag is set, the error and
 * validator go to MeetMeProvider.onStatusChangeResult on that worker thread. After run() has
 * executed, getStatus() returns what was actually sent, because run() rewrites the field.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.UserStatus;
import com.ralnono.lbs.meetme.api.EmptyResponseValidator;

public class InsChangeStatusRequest extends AbstractMeetMeRequest
{
	String userId		= null;
	int[] groupIds 		= null;
	UserStatus status;

	public InsChangeStatusRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, int[] aGroupIDs, UserStatus aNewStatus)
	{
		super(aProvider, aListener);

		userId = aUserID;
		groupIds = aGroupIDs;
		status = aNewStatus;
	}

	public int[] getGroupIDs()
	{
		return groupIds;
	}

	public UserStatus getStatus() 
	{
		return status;
	}

	/**
	 * Each call starts a new thread and so sends a new request; the method returns at once without
	 * waiting for the server.
	 */
	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// launch request
				EmptyResponseValidator v = new EmptyResponseValidator();
				InitProvider provider = InitProvider.getInstance();
				RalnonoError error = null;
				// When the shared InitProvider is not initialized, no URL is built, and the
				// callback gets an APINOTINIT error with the validator left unfilled.
				if (provider.isInitialized())
				{
					String grId = "";
					// Each id is followed by a dash, so {3, 7} becomes "3-7-"; a null or empty
					// array gives an empty GroupIds value.
					if (groupIds != null)
					{
						for (int id : groupIds)
						{
							grId += id+"-";
						}
					}

					String sStatus = "";
					switch (status)
					{
					case HIDDEN:
						sStatus += UserStatus.HIDDEN.value();
						break;
					// default sits above VISIBLE, so any status other than HIDDEN falls through
					// and is sent as VISIBLE. The field is set to VISIBLE as well, so getStatus()
					// matches what was sent.
					default:
					case VISIBLE:
						sStatus += UserStatus.VISIBLE.value();
						status = UserStatus.VISIBLE;
						break;
					}

					String sUrl = provider.getLbsUrl()
							+ "/rest/api/${siteId}/${appVers}/meetme/ralnono/changestatus/${lang}?GUID=${GUID}&GroupIds=${grId}&Status=${status}";
					sUrl = sUrl.replace("${siteId}", provider.getSiteId()+"");
					sUrl = sUrl.replace("${appVers}", provider.getAppVersion()+"");
					sUrl = sUrl.replace("${lang}", provider.getLang());
					sUrl = sUrl.replace("${GUID}", userId);
					sUrl = sUrl.replace("${grId}", grId);
					sUrl = sUrl.replace("${status}", sStatus);
					error = NetworkLoader.fetchError(sUrl, v);
				}
				else
				{
					Log.d("MeetMe", "Unable to execute request : API is not initialized");
					error = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
				}
				
				// The network call has already run by this point, so cancelling only drops the
				// result.
				if (!mCancel)
				{
					mProvider.onStatusChangeResult(InsChangeStatusRequest.this, error, v);
				}
			}
		});
		t.start();
	}
}
