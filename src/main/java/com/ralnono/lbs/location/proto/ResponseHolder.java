package com.ralnono.lbs.location.proto;

import com.ralnono.lbs.protocol.messages.response.result.LocationResultProto;

/**
 * Wrapper class to receive response
 */
public class ResponseHolder {

    /**
     * The response
     */
    private LocationResultProto.LocationResult response;

    /**
     * Constructor
     * @param response the response
     */
    public ResponseHolder(LocationResultProto.LocationResult response) {
        super();
        this.response = response;
    }

    /**
     * Get the response
     * @return the response
     */
    public LocationResultProto.LocationResult getResponse() {
        return response;
    }

}
