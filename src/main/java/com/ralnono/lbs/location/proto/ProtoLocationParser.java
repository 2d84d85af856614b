/*
 * Reads one protobuf location response from a stream and keeps its result in a holder. Callers
 * should call getResponse only after parse returns true.
 */
package com.ralnono.lbs.location.proto;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.loader.StreamParser;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.protocol.messages.response.message.LocationResponseProto;

import java.io.InputStream;

/**
 * Response parser (for proto location)
 */
public class ProtoLocationParser implements StreamParser {

    /**
     * The error that the response may contain
     */
    private RalnonoError error = null;

    /**
     * The action containing the response
     */
    private ResponseHolder response = null;

    /**
     * Constructor
     */
    public ProtoLocationParser() {
        super();
    }
    
    @Override
    public boolean parse(InputStream stream) {
        boolean bResult = false;
        
        // On any exception the error is only logged, parse returns false, and the previous
        // response stays in place.
        try {
            LocationResponseProto.LocationResponse response = LocationResponseProto.LocationResponse.parseFrom(stream);
            this.response = new ResponseHolder(response.getResult());
            bResult = true;
        } catch(Exception e) {
            Log.d("ProtoBuf", "Exception while parsing protobuf data ", e);
        }
    
        return bResult;
    }
    
    /**
     * Get the response
     * @return the response
     */
    public ResponseHolder getResponse() {
        // Returns null until a parse has succeeded.
        return response;
    }
    
}
