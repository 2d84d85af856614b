package com.ralnono.lbs.location;

import com.ralnono.lbs.location.proto.RequestHolder;
import com.ralnono.lbs.location.proto.ResponseHolder;

/**
 * Generique interface for every RalnonoLocation module.
 */
public interface ILbsModule {

    /**
     * Return the type of the module
     * @return location module enum
     */
    ELocationModule getType();

    /**
     * Add a request to the module queue.
     * @param rh The request to add
     * @return true if the request has successfully been added to the queue
     */
    boolean addLbsModuleRequest(RequestHolder rh);

    /**
     * This method process the response for the LocationModule.
     * @param r The received response
     */
    void setLbsResponse(ResponseHolder r);

    /**
     * Use this method to give the module a new location.
     * @param l The new location
     */
    void setLocation(InsLocation l);

    /**
     * Remove all the element in the modules queue.
     */
    void clear();
}
