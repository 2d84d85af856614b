/*
 * Connects an external user, with a display name and a list of external event IDs, to the meetme
 * service on a background thread. start builds the connect URL from provider settings and posts a
 * MembershipRequest built from the stored fields. It then passes the resulting error and the
 * GroupsResponseParser to the provider's onExternalConnectResult unless the request has been
 * cancelled. The getters return the constructor arguments unchanged.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.GroupsResponseParser;
import com.ralnono.lbs.meetme.api.MembershipRequest;

import java.util.List;

public class ExtConnectRequest extends AbstractMeetMeRequest
{
    private String userExtID = null;
    private List<String> eventExtIDs = null;
    private String userName = null;

    public ExtConnectRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserExtId, String aUserName, List<String> aEventExtIds) {
        super(aProvider, aListener);
        userExtID = aUserExtId;
        userName = aUserName;
        eventExtIDs = aEventExtIds;
    }

    public String getUserName() {
        return userName;
    }


    public String getUserExtID() {
        return userExtID;
    }


    public List<String> getEventExtIDs() {
        return eventExtIDs;
    }

    @Override
    public void start()
    {
    	Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                RalnonoError rtc;

                // The parser is created even when the API is not initialized, so the callback
                // always gets a non-null response object, possibly unfilled.
                GroupsResponseParser responseObject = new GroupsResponseParser();
                InitProvider provider = InitProvider.getInstance();
                if (provider.isInitialized()) {
                    String urlString = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/external/connectuser/${lang}";
                    urlString = urlString.replace("${siteId}", provider.getSiteId() + "");
                    urlString = urlString.replace("${appVers}", provider.getAppVersion() + "");
                    urlString = urlString.replace("${lang}", provider.getLang());

                    MembershipRequest request = new MembershipRequest(userExtID, userName, eventExtIDs);
                    // postError sends the membership body to the connect URL and fills
                    // responseObject from the reply.
                    rtc = NetworkLoader.postError(urlString, request, responseObject);
                } else {
                    Log.d("MeetMe", "Unable to execute request : API is not initialized");
                    // No request is sent in this case; the provider still gets a callback carrying
                    // this error.
                    rtc = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
                }

                // Cancellation is checked only after the post completes, so the server still
                // receives a cancelled request.
                if(!mCancel) {
                	mProvider.onExternalConnectResult(ExtConnectRequest.this, rtc, responseObject);
                }
            }
        });
        th.start();
    }
}
