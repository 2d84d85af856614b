/*
 * Sends a leave-group request for a user, a set of group IDs and a list of external event IDs, on
 * a background thread. start posts a ZoneFilterRequest built from those three values to the
 * leave-group endpoint. It then reports the returned error and the GroupListParser to the
 * provider's onExternalLeaveGroupsResult unless cancelled. getLeftGroupIDs returns the group IDs
 * that were sent.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.GroupListParser;
import com.ralnono.lbs.meetme.api.ZoneFilterRequest;

import java.util.List;

public class ExtLeaveGroupsRequest extends AbstractMeetMeRequest
{
    private List<String> eventExtIDs = null;
    private int[] leftGroupIDs = null;
    private String userID = null;

    public ExtLeaveGroupsRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, int[] aGroupIDs, List<String> aEventExtIDs) {
        super(aProvider, aListener);
        leftGroupIDs = aGroupIDs;
        eventExtIDs = aEventExtIDs;
        userID = aUserID;
    }


    public int[] getLeftGroupIDs() {
        return leftGroupIDs;
    }

    @Override
    public void start()
    {
    	Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                RalnonoError rtc;

                GroupListParser responseObject = new GroupListParser();
                InitProvider provider = InitProvider.getInstance();
                if (provider.isInitialized()) {
                    String urlString = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/external/leavegroup/${lang}";
                    urlString = urlString.replace("${siteId}", provider.getSiteId() + "");
                    urlString = urlString.replace("${appVers}", provider.getAppVersion() + "");
                    urlString = urlString.replace("${lang}", provider.getLang());
                    
                    // All three inputs travel in the POST body, and the group ID array is passed
                    // as given, not copied.
                    ZoneFilterRequest request = new ZoneFilterRequest(userID, eventExtIDs, leftGroupIDs);
                    rtc = NetworkLoader.postError(urlString, request, responseObject);
                } else {
                    Log.d("MeetMe", "Unable to execute request : API is not initialized");
                    // Without initialization nothing is posted, but the provider still gets this
                    // error and an unfilled parser.
                    rtc = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
                }
                
                // The flag is read after the post returns, so cancelling stops only the callback,
                // not the server call.
                if(!mCancel) {
                	mProvider.onExternalLeaveGroupsResult(ExtLeaveGroupsRequest.this, rtc, responseObject);
                }
            }
        });
        th.start();
    }
}
