package com.ralnono.lbs.itinerary.embedded;

import android.graphics.PointF;
import android.graphics.RectF;

import com.ralnono.lbs.itinerary.entities.Itinerary;

/**
 * Native methods for itinerary module
 * @hide
 */
class EmbeddedItineraryJNI
{
	
	
    /**
     * Loads itinerary module
     *
     * @param aResourcesDirectoryPath path of the itinerary data directory
     * @param aDebug ..print logs
     * @param aLanguage : selected language
     * @param pmrActivated activate PMR mode
     */
    public static native int init(String aResourcesDirectoryPath, boolean aDebug, String aLanguage, boolean pmrActivated);
    
    /**
     * Adds a vertex to the itinerary graph
     *
     * @param aId vertex id
     * @param aMapId map id
     * @param aX x coordinate
     * @param aY y coordinate
     * @param aZ z coordinate
     */
    public static native int addVertex(String aId, int aMapId, int aX, int aY, int aZ);
    
    
    /**
     * Adds an edge to the itinerary graph
     *
     * @param aEdgeId edge id
     * @param aVertexIdFrom start vertex id
     * @param aVertexIdTo end vertex id
     * @param aDestinationId destination object id
     * @param aTimeMin minimal cost of the segment
     * @param aTimeMax maximal cost of the segment
     * @param aTimePMRIncrement PMR flag of the segment
     * @param aOrientationX X orientation of the segment
     * @param aKPINamePrefix
     * @param aKPIRevPrefix
     * @param aKPISufPrefix
     * @param aEdgeTypes
     * @param aServiceTypes
     * @param aCapabilities
     * @param aReversible true if the edge is not oriented
     */
    public static native int addEdge(String aEdgeId, String aVertexIdFrom, String  aVertexIdTo, String  aDestinationId, int aTimeMin, int aTimeMax,
    		int aTimePMRIncrement, int aOrientationX, String aKPINamePrefix, String aKPIRevPrefix,
			String aKPISufPrefix, String aEdgeTypes, String aServiceTypes, String aCapabilities, boolean aReversible);
    

    /**
     * Compute the shortest route between one of the start positions and one of the end positions
     * @return indexes of the chosen start and end positions, or null
     */
    public static native int[] computeShortestPathMultiPoints(int pSizeStartMapIds, int[] pStartMapIds, double[] pStartXs, double[] pStartYs,
                                                  int pSizeEndMapIds, int[] pEndMapIds, double[] pEndXs, double[] pEndYs);

    /**
     * Compute an optimized route through the given positions
     */
    public static native Object optimizeRoute(int pSizeMapIds, int[] pMapIds, double[] pXs, double[] pYs,
                                              int pMode, boolean pRoundTrip, boolean pAllowDetailedGraph);
    
    /**
     * Retrieve the last computed route
     */
    public static native Itinerary getItinerary();

    /**
     * Update the user current position
     * @param pMapId
     * @param pX
     * @param pY
     */
    public static native double setCurrentLocation(int pMapId, double pX, double pY);
    
    /**
     * Get the instruction index matching a position
     * @param aMapId map id
     */
    public static native PointF getInstructionIndexForPosition(int aMapId, double aX, double aY);

    /**
     * Get the ID of the first step.</p>
     * Mainly used for identify instruction change
     * @return the ID of the first step
     */
    public static native String getFirstStepID();

    /**
     * Get the remaining distance before next destination attained
     * @return the remaining distance length
     */
    public static native double getRemainingDistance();

    /**
     * Get the remaining time before next destination vertex attained
     * @return the remaining time length
     */
    public static native double getRemainingTime();

	/**
	 * Get maps itinerary bounding rect
	 * @return Bounding rect
	 */
	public static native RectF getBoundingRect(int pMapId);

	/**
	 * Get if PMR mode is actived (optimize PMR edges)
	 * @return If PMR mode is activated
	 */
 	public static native boolean isPMRActivated();

	public static native int getLastError();

    static
    {
    	//Load native itinerary module
    	System.loadLibrary("embeditinerary");
    }
    
}
