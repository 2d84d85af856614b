/*
 * Sends a status change for one user in a set of groups to the external change-status endpoint, on
 * a background thread. start fills a GET URL template with provider settings, the user ID, a
 * dash-joined group ID list and the status value. It then hands the returned error and the
 * ProtoValidator to the provider's onExternalStatusChangeResult. The result is dropped if the
 * request was cancelled before the call returned. start can rewrite the status field to the value
 * it actually sent.
 */
package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;
import com.ralnono.lbs.meetme.UserStatus;
import com.ralnono.lbs.meetme.api.ProtoValidator;

public class ExtChangeStatusRequest extends AbstractMeetMeRequest
{
    /**
     * The array reference is stored as given, not copied, so later changes by the caller show up
     * in the request.
     */
    int[] changedGroupIDs = null;
    String userID = null;
    UserStatus status;

    public ExtChangeStatusRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener, String aUserID, int[] aGroupIDs, UserStatus aNewStatus) {
        super(aProvider, aListener);
        changedGroupIDs = aGroupIDs;
        status = aNewStatus;
        userID = aUserID;
    }
    
    public UserStatus getStatus()
    {
    	return status;
    }
    
    public int[] getChangedGroupIDs()
    {
    	return changedGroupIDs;
    }

    @Override
    public void start()
    {
    	// Each call to start spawns a new thread and issues a new network request.
    	Thread th = new Thread(new Runnable() {
            @Override
            public void run()  {
                RalnonoError rtc;
                
                ProtoValidator responseObject = new ProtoValidator();
                InitProvider provider = InitProvider.getInstance();
                // When the API is not initialized, no network call is made, yet the provider still
                // receives an APINOTINIT error.
                if (provider.isInitialized()) {
                    String urlQuery = provider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/meetme/external/changestatus/${lang}?GUID=${GUID}&GroupIds=${grId}&Status=${status}";
                    urlQuery = urlQuery.replace("${siteId}", provider.getSiteId() + "");
                    urlQuery = urlQuery.replace("${appVers}", provider.getAppVersion() + "");
                    urlQuery = urlQuery.replace("${lang}", provider.getLang());
                    urlQuery = urlQuery.replace("${GUID}", userID);
                    
                    String grIds = "";
                    // Each ID is followed by a dash, so IDs 3 and 7 give "3-7-". A null or empty
                    // array leaves the GroupIds parameter empty.
                    if(changedGroupIDs != null) {   
                        if (changedGroupIDs.length > 0) {
                            for (int aChangedGroupID : changedGroupIDs) {
                                grIds += aChangedGroupID + "-";
                            }
                        }
                    }                
                    urlQuery = urlQuery.replace("${grId}", grIds);
                    // Any status other than HIDDEN is sent, and kept, as VISIBLE
                    String statusValue = "";
                    // A null status throws NullPointerException at this switch, which ends the
                    // thread without any provider callback.
                    switch (status) {
                        case HIDDEN:
                            statusValue += UserStatus.HIDDEN.value();
                            break;
                        default:
                            statusValue += UserStatus.VISIBLE.value();
                            status = UserStatus.VISIBLE;
                            break;
                    }
                    urlQuery = urlQuery.replace("${status}", statusValue);
                    
                    // fetchError performs the GET, fills responseObject from the reply and returns
                    // the error that goes to the provider.
                    rtc = NetworkLoader.fetchError(urlQuery, responseObject);
                } else {
                    Log.d("MeetMe", "Unable to execute request : API is not initialized");
                    rtc = new RalnonoError("APINOTINIT", R.string.ralnono_common_error_init_api);
                }

                // mCancel is checked only after the network call finishes. A cancelled request
                // still reaches the server; only its result is withheld.
                if(!mCancel) {
                	mProvider.onExternalStatusChangeResult(ExtChangeStatusRequest.this, rtc, responseObject);
                }
              
            }
        });
        th.start();
    }
}
