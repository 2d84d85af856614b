/*
 * Builds the serialized location request sent to the server. It first offers one shared module
 * request builder to every registered module. The position fields are filled only if at least one
 * module accepts it. With no session, or no accepting module, getBytes yields null.
 */
package com.ralnono.lbs.location.proto;

import com.ralnono.lbs.common.loader.ByteDataSource;
import com.ralnono.lbs.location.ILbsModule;
import com.ralnono.lbs.location.InsLocation;
import com.ralnono.lbs.location.LocationProvider;
import com.ralnono.lbs.location.LocationSession;
import com.ralnono.lbs.protocol.messages.request.location.PositionProto;
import com.ralnono.lbs.protocol.messages.request.location.message.LocationRequest;
import com.ralnono.lbs.protocol.messages.request.modules.lbs.LbsModuleRequest;

import java.util.Map;

/**
 * Request sender implementation
 */
public class LocationRequestSender implements ByteDataSource {
    
    /**
     * The position
     */
    private InsLocation position;
    
    /**
     * The provider
     */
    private LocationProvider provider;
    
    /**
     * Constructor
     * @param position the position
     * @param provider the location provider
     */
    public LocationRequestSender(InsLocation position, LocationProvider provider) {
        super();
        this.position = position;
        this.provider = provider;
    }

    /**
     * Method to add built requests to the active modules
     * @param request The request
     * @return true if at least one request is added, false otherwise
     */
    private boolean addToModules(RequestHolder request) {
        boolean bAtLeastOneIsAdded = false;
        
        if(provider != null) {
            // Every module is asked, with no early exit, so each can add to the shared request
            // even after an earlier one has accepted it.
            for (Map.Entry<?, ?> entry : provider.getAllModules().entrySet()) {
                if(((ILbsModule) entry.getValue()).addLbsModuleRequest(request))
                    bAtLeastOneIsAdded = true;
            }
        }
        
        return bAtLeastOneIsAdded;
    }
    
    @Override
    public byte[] getBytes() {
        byte[] bytes = null;
        
        if(LocationSession.getInstance().hasSession()) {
            LbsModuleRequest.Builder locRequest = LbsModuleRequest.newBuilder();
            // The holder wraps the same builder that is later attached to the message, so what the
            // modules add is carried into the request.
            RequestHolder request = new RequestHolder(locRequest);

            if(addToModules(request)) {
                LocationRequest.Builder locMsg = LocationRequest.newBuilder();
                
                PositionProto.Position.Builder pos = PositionProto.Position.newBuilder();
                pos.setMapId(this.position.getMapID());
                // Coordinates are narrowed from double to float because the position message
                // stores floats.
                pos.setX((float) this.position.getCoord().x);
                pos.setY((float) this.position.getCoord().y);
                pos.setAccuracy(this.position.getAccuracy());
                locMsg.setPosition(pos);
                
                // This is attached only after addToModules has run, so the module contributions
                // are already in the builder.
                locMsg.setModuleRequest(locRequest);
        
                bytes = locMsg.build().toByteArray();
            }
        }
        
        // A null result means there is nothing to send.
        return bytes;
    }
}
