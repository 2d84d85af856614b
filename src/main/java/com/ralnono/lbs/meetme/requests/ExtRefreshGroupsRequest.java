/*
 * Fetches the active groups for a user and a list of external events, on a background thread.
 * start posts a GroupFilterRequest to the get-active-groups endpoint and lets
 * GroupListResponseParser fill itself from the reply. It then hands the error and the parser to
 * the provider's onExternalGroupsResult unless cancelled. Unlike the other external requests it
 * has no getters, so the provider sees only the response.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.GroupFilterRequest;
import com.ralnono.lbs.meetme.api.GroupListResponseParser;

import java.util.List;

public class ExtRefreshGroupsRequest extends AbstractMeetMeRequest
{
    private List<String> eventExtIDs = null;
    private String userID = null;

    public ExtRefreshGroupsRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, List<String> aEventExtIDs) {
        super(aProvider, aListener);
        eventExtIDs = aEventExtIDs;
        userID = aUserID;
    }

    @Override
    public void start()
    {
    	Thread th = new Thread(new Runnable() {
            @Override
            public void run()  {
                RalnonoError rtc;
                
                GroupListResponseParser responseObject = new GroupListResponseParser();
                InitProvider provider = InitProvider.getInstance();
                if (provider.isInitialized()) {
                    String urlQuery = null;

                    // Filters travel in the POST body, so the URL carries only site, app version
                    // and language.
                    urlQuery = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/external/getactivegroups/${lang}";

                    urlQuery = urlQuery.replace("${siteId}", provider.getSiteId() + "");
                    urlQuery = urlQuery.replace("${appVers}", provider.getAppVersion() + "");
                    urlQuery = urlQuery.replace("${lang}", provider.getLang());

                    GroupFilterRequest request = new GroupFilterRequest(userID, eventExtIDs);
                    rtc = NetworkLoader.postError(urlQuery, request, responseObject);
                } else {
                    // Without initialization no request is sent; the provider still gets a
                    // callback with an APINOTINIT error and an unfilled parser.
                    Log.d("MeetMe", "Unable to execute request : API is not initialized");
                    rtc = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
                }

                // Cancellation is checked after the post finishes, so it suppresses only the
                // callback, not the request.
                if(!mCancel) {
                	mProvider.onExternalGroupsResult(ExtRefreshGroupsRequest.this, rtc, responseObject);
                }
            }
        });
        th.start();
    }
}
