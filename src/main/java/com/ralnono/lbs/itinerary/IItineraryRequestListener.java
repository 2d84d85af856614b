package com.ralnono.lbs.itinerary;

import com.ralnono.lbs.common.RalnonoError;

/**
 * This interface contains callbacks methods to inform the result of an itinerary request
 */
public interface IItineraryRequestListener
{
    // CALLBACK
    /**
     * Inform about an itinerary request result
     * @param aSuccess <code>true</code> if ok, else <code>false</code>
     * @param aRequest the original query
     * @param aError optional error if <code>false</code>
     */
    public void onItineraryRequestDone(boolean aSuccess, ItineraryProvider.BaseRequest aRequest, RalnonoError aError);
    
    /**
     * Inform about an itinerary update result
     * @param aRequest the original query
     * @param aProgress the progress value reported by the routing engine
     */
    public void onItineraryChanged(ItineraryProvider.BaseRequest aRequest, float aProgress);
}
