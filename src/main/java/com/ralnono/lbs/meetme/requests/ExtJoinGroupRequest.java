/*
 * Asks the server's join-group endpoint to add a user for one external event, on a background
 * thread, passing the event's name, time window and exclusivity. start fills a GET URL template
 * with provider settings and the stored fields and runs it through NetworkLoader. It then gives
 * the resulting error and the PersonsResponseParser to the provider's onExternalJoinGroupResult,
 * unless the request was cancelled in the meantime.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.api.PersonsResponseParser;

import java.net.URLEncoder;

public class ExtJoinGroupRequest extends AbstractMeetMeRequest
{
    private String userID = null;
    private String eventID = null;
    private String eventName = null;
    /**
     * Begin and end are sent as plain decimal long values, with no conversion.
     */
    private long beginDate;
	private long endDate;
    /**
     * This flag is sent as Exclu=1 when true and Exclu=0 when false.
     */
    private boolean exclusive;

    public ExtJoinGroupRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, String aEventExtID, String aEventName, long aBeginDate, long aEndDate, boolean aIsExclusive) {
        super(aProvider, aListener);
        userID = aUserID;
        eventID = aEventExtID;
        eventName = aEventName;
        beginDate = aBeginDate;
        endDate = aEndDate;
        exclusive = aIsExclusive;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public String getEventName() {
        return eventName;
    }
    
    public String getEventID(){
    	return eventID;
    }

    @Override
    public void start()
    {
    	Thread th = new Thread(new Runnable() {
            @Override
            public void run()  {
                RalnonoError rtc;
                
                PersonsResponseParser responseObject = new PersonsResponseParser();
                InitProvider provider = InitProvider.getInstance();
                if (provider.isInitialized()) {
                    String urlQuery = null;
                    urlQuery = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/external/joingroup/${lang}?GUID=${GUID}&EId=${eventExtID}&EName=${eventName}&Begin=${dateBegin}&End=${dateEnd}&Exclu=${isExclu}";

                    urlQuery = urlQuery.replace("${siteId}", provider.getSiteId() + "");
                    urlQuery = urlQuery.replace("${appVers}", provider.getAppVersion() + "");
                    urlQuery = urlQuery.replace("${lang}", provider.getLang());
                    urlQuery = urlQuery.replace("${GUID}", userID);

                    // Event ID and name are URL-encoded, so reserved characters survive in the
                    // query; for example, "Team A&B" becomes "Team+A%26B". The user ID and the
                    // numbers are inserted as they are. A null event ID or name throws
                    // NullPointerException here, and no callback follows.
                    urlQuery = urlQuery.replace("${eventExtID}", URLEncoder.encode(eventID));
                    urlQuery = urlQuery.replace("${eventName}", URLEncoder.encode(eventName));
                    urlQuery = urlQuery.replace("${dateBegin}", beginDate + "");
                    urlQuery = urlQuery.replace("${dateEnd}", endDate + "");
                    urlQuery = urlQuery.replace("${isExclu}", exclusive ? "1" : "0");
                       
                    // fetchError performs the GET and fills responseObject with the reply.
                    rtc = NetworkLoader.fetchError(urlQuery, responseObject);

                } else {
                    Log.d("MeetMe", "Unable to execute request : API is not initialized");
                    // No request is sent; the provider still receives this error together with an
                    // unfilled parser.
                    rtc = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
                }
                
                // The cancel flag is read after the network call, so a cancelled join still
                // reaches the server.
                if(!mCancel) {
                	mProvider.onExternalJoinGroupResult(ExtJoinGroupRequest.this, rtc, responseObject);
                }
            }
        });
        th.start();
    }
}
