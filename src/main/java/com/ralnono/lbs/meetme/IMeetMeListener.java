package com.ralnono.lbs.meetme;

import android.util.SparseArray;

import com.ralnono.lbs.common.RalnonoError;

import java.util.HashMap;

/**
 * Listener for MeetMe events
 *
 */
public interface IMeetMeListener {

    /**
     * Event fired when the persons are received
     * @param aGroups the received groups
     * @param aPersons the received persons
     */
    public void onPersonsReceived(SparseArray<Group> aGroups, HashMap<String, Person> aPersons);

    /**
     * Event fired when an error retrieving the persons occurred
     * @param aError all informations related to the error
     */
    public void onMeetMeError(RalnonoError aError);


}
