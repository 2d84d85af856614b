package com.ralnono.lbs.location.proto;

import com.ralnono.lbs.protocol.messages.request.modules.lbs.LbsModuleRequest;

/**
 * Wrapper class to send request
 */
public class RequestHolder {

    /**
     * The request
     */
    private LbsModuleRequest.Builder request;
    
    /**
     * Constructor
     * @param request The request
     */
    public RequestHolder(LbsModuleRequest.Builder request) {
        super();
        this.request = request;
    }
    
    /**
     * Get the request
     * @return the request
     */
    public LbsModuleRequest.Builder getRequest() {
        return request;
    }

}
