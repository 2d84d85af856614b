package com.ralnono.lbs.meetme;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.meetme.requests.AbstractMeetMeRequest;

/**
 * Interface listener for meetme request
 */
public interface IMeetMeRequestListener {

    /**
     * Event fired when the request is done.
     * @param aStatus request status
     * @param aRequest the previously executed request.
     * @param aError error encountered if the request failed
     */
    void onMeetMeRequestDone(boolean aStatus, AbstractMeetMeRequest aRequest, RalnonoError aError);
}
