package com.ralnono.lbs.itinerary;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Pair;

import com.ralnono.lbs.analytics.AnalyticsManager;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.itinerary.embedded.EmbeddedItinerary;
import com.ralnono.lbs.itinerary.entities.Instruction;
import com.ralnono.lbs.itinerary.entities.Itinerary;
import com.ralnono.lbs.itinerary.entities.Section;
import com.ralnono.lbs.location.ELocationModule;
import com.ralnono.lbs.location.ILbsModule;
import com.ralnono.lbs.location.InsLocation;
import com.ralnono.lbs.location.LocationConstants;
import com.ralnono.lbs.location.proto.RequestHolder;
import com.ralnono.lbs.location.proto.ResponseHolder;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * The itinerary provider is the class through which one could request itinerary 
 * It is like a Facade, it hide all the modules compilation to provide an easy way to compute an itinerary<br>
 * <br> To request a path, you must call {@link ItineraryProvider#requestItinerary(Position, Position, IItineraryRequestListener, boolean)}
 */
public class ItineraryProvider implements ILbsModule 
{    
    // CONSTANTS
    public static enum EOptimizationMode
    {
    	EOptimizationModeFullRoute(1), //value equals to bitfield
    	EOptimizationModeEuclidianDistance(2),
    	EOptimizationModeNearestNeighbourEuclidian(4),
    	EOptimizationModeNearestNeighbourShortestPath(5),
    	EOptimizationModeBestMethodPath(7);
    	private int value;

    	private EOptimizationMode(int val)
        {
            value = val;
        }
    	
    	public int getValue()
    	{
    	   return value;
    	}
    };
    
	private static final String TAG = ItineraryProvider.class.getSimpleName();
	private static final ELocationModule MODULE = ELocationModule.ITINERARY;
    
    // VIEW
    private ItineraryRenderer renderer = null;
    private ItineraryRTO routeObserver = null;
    
    // MEMBERS
    private static int requestCounter = 0;
    private ItineraryRequest pendingRequest = null;
    private InsLocation lastLocation = null;
    private int locationUpdateCount = 0;
    private Semaphore computeLock = new Semaphore(1);
    private EmbeddedItinerary embeddedEngine = null;
    private volatile boolean dynamicMode = false;
    
    // METHODS
    /**
     * Enable dynamic mode
     * @param aDynamic activation state
     */
    public void setDynamicMode(boolean aDynamic)
    {
    	dynamicMode = aDynamic;
    }
    
    /**
     * Get or create if needed current renderer
     * @param aResources resources for creation
     * @return the renderer
     */
    public ItineraryRenderer getRenderer(Resources aResources)
    {
        if (renderer == null)
        {
            routeObserver = new ItineraryRTO(1, this);
            renderer = new ItineraryRenderer(aResources);
        }
        
        return renderer;
    }
    
    /**
     * Request an itinerary using an optional current location position as departure
     * Manage renderer on complete
     * @param aDestination destination position
     * @param aUseCurrentLocation optional use of current location position
     * @param aListener the completion listener
     * @param aIsPmr PMR mode flag
     * @return the new request if possible, else null
     */
    public ItineraryRequest requestItineraryFromCurrentLocation(Position aDestination, boolean aUseCurrentLocation, IItineraryRequestListener aListener, boolean aIsPmr)
    {
        Position departure = null;
        
        if (aUseCurrentLocation == true && lastLocation != null)
        {
            departure = new Position(lastLocation.getMapID(), (float)lastLocation.getCoord().x, (float)lastLocation.getCoord().y);
        }
        
        ItineraryRequest request = requestItinerary(departure, aDestination, aListener, aIsPmr);
        if (request != null)
            request.setIsFromLocation(true);
        
        return request;
    }

    /**
     * Request an itinerary using an optional current location position as destination
     * Manage renderer on complete
     * @param aDeparture departure position
     * @param aUseCurrentLocation optional use of current location position
     * @param aListener the completion listener
     * @param aIsPmr PMR mode flag
     * @return the new request if possible, else null
     */
    public ItineraryRequest requestItineraryToCurrentLocation(Position aDeparture, boolean aUseCurrentLocation, IItineraryRequestListener aListener, boolean aIsPmr)
    {
        Position destination = null;
        
        if (aUseCurrentLocation == true && lastLocation != null)
        {
            destination = new Position(lastLocation.getMapID(), (float)lastLocation.getCoord().x, (float)lastLocation.getCoord().y);
        }
        
        ItineraryRequest request = requestItinerary(aDeparture, destination, aListener, aIsPmr);
        if (request != null)
            request.setIsToLocation(true);
        
        return request;
    }
    
    /**
     * Request an itinerary between a departure and destination
     * Manage renderer on complete
     * @param aDeparture departure position
     * @param aDestination destination position
     * @param aListener the completion listener
     * @param aIsPmr PMR mode flag
     * @return the new request if possible, else null
     */
    public ItineraryRequest requestItinerary(Position aDeparture, Position aDestination, IItineraryRequestListener aListener, boolean aIsPmr)
    {
        ItineraryRequest request = new ItineraryRequest(aDeparture, aDestination, aListener, aIsPmr);
        request.computeRoute();
        return request;
    }
    
    /**
     * Request an itinerary between departures and destinations
     * Manage renderer on complete
     * @param aDepartures departures positions
     * @param aDestinations destinations positions
     * @param aListener the completion listener
     * @param aIsPmr PMR mode flag
     * @return the new request if possible, else null
     */
    public ItineraryRequest requestItinerary(ArrayList<Position> aDepartures, ArrayList<Position> aDestinations, IItineraryRequestListener aListener, boolean aIsPmr)
    {
        ItineraryRequest request = new ItineraryRequest(aDepartures, aDestinations, aListener, aIsPmr);
        request.computeRoute();
        return request;
    }
    
    /**
     * Request an optimized itinerary between waypoints according to chosen mode
     * Manage renderer on complete
     * @param aWaypoints waypoints to optimize
     * @param aMode chosen optimization mode
     * @param aKeepFirstWaypoint keep first waypoint as first for the optimized route
     * @param aKeepLastWaypoint keep last waypoint as last for the optimized route
     * @param aListener the completion listener
     * @param aIsPmr PMR mode flag
     * @return the new request if possible, else null
     */
    public OptimizeRequest requestOptimizedItinerary(ArrayList<Position> aWaypoints, EOptimizationMode aMode, boolean aKeepFirstWaypoint, boolean aKeepLastWaypoint, IItineraryRequestListener aListener, boolean aIsPmr)
    {
    	ItineraryProvider.OptimizeRequest request = new OptimizeRequest(aWaypoints, aMode, aKeepFirstWaypoint, aKeepLastWaypoint, aListener, aIsPmr);
        request.startOptimization();
        return request;
    }
    
    // PRIVATE METHODS
	PointF getEmbeddedPoint(int aMapID, double aX, double aY)
	{
		PointF point = new PointF(-1, 0);
		
		if(embeddedEngine != null)	point = embeddedEngine.getInstructionIndexForPosition(aMapID, aX, aY);
		
		return point;
	}
	
    /**
     * Report start analytics
     * @param aRequest the request whose departure and destination are reported
     */
    private void sendStartAnalytics(BaseRequest aRequest)
    {
        if (aRequest instanceof ItineraryRequest)
        {
            ItineraryRequest request = (ItineraryRequest)aRequest;

            AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_ITI_START");
            event.setInt1((request.mIsPmr?1:0));
            event.setPos1(request.departure);
            event.setPos2(request.destination);
            AnalyticsManager.getInstance().addGenericEvent(event);
        }
    }
    
    // INHERITED
    @Override
    public ELocationModule getType()
    {
        return MODULE;
    }

    @Override
    public boolean addLbsModuleRequest(RequestHolder aLocRequest)
    {
    	// Not needed
        return false;
    }

    @Override
    public void setLbsResponse(ResponseHolder aLocResponse)
    {
    	// Not needed
    }
    
    @Override
    public void setLocation(InsLocation aLocation)
    {
        if (aLocation != null)
        {
            Log.d(TAG, "Location : " + aLocation.getPosition().toString());
            
            lastLocation = aLocation;
            if (dynamicMode && pendingRequest != null)
            {
                // Try to get the lock and notify progress
                if (computeLock.tryAcquire())
                {
                    if(embeddedEngine != null)
                    {
	                    Pair<Float, ?> progress = embeddedEngine.updateCurrentLocation(aLocation.getPosition());
	                    pendingRequest.updateRouteProgress(progress.first);
                    }
                    computeLock.release();
                }
               
            }
            
            ++locationUpdateCount;
        }
    }
    
    @Override
    public void clear()
    {
        embeddedEngine = null;
    }
    
    /**
     * Main class to compute an itinerary.
     * Used as an interface between the ItineraryProvider and ItineraryRequest
     * <br> <br>If you want to request an itinerary, you should use {@link ItineraryProvider#requestItinerary(ArrayList, ArrayList, IItineraryRequestListener, boolean)}
     */
    public class BaseRequest
    {
        private IItineraryRequestListener listener = null;
        private int id = -1;
        private Itinerary route = null;
        protected boolean mIsPmr = false;
        
        /**
         * Create a new request
         * @param aID request identifier
         * @param aListener optional listener for feedback notification
         * @param aIsPmr PMR mode flag
         */
        public BaseRequest(int aID, IItineraryRequestListener aListener, boolean aIsPmr)
        {
            id = aID;
            listener = aListener;
            mIsPmr = aIsPmr;
        }
        
        /**
         * Get request id
         * @return this request identifier
         */
        public int getID()
        {   
            return id;
        }
        
        /**
         * Get calculated itinerary
         * @return the result Itinerary
         */
        public Itinerary getRoute()
        {
            return route;
        }
        
        /**
         * Set calculated itinerary
         * @param aRoute the way
         */
        public void setRoute(Itinerary aRoute)
        {
            route = aRoute;
        }
        
        /**
         * Get listener
         * @return the request callback if any
         */
        public IItineraryRequestListener getListener()
        {
            return listener;
        }
        
        /**
         * Get the pmr flag
         * @return <code>true</code> if PMR mode is requested
         */
        public boolean isPmr()
        {
            return mIsPmr;
        }
        
        /**
         * Request an itinerary recompution.
         * Does nothing for a base request
         */
        public void recompute()
        {
            // Do nothing
        }
        
        /**
         * Notify request listener with result
         * @param aSuccess result flag
         * @param aError optional error
         */
        public void notifyRequestDone(boolean aSuccess, RalnonoError aError)
        {
            if (listener != null)
                listener.onItineraryRequestDone(aSuccess, this, aError);
            
            // Update visual
            if (routeObserver != null)
            	routeObserver.setItinerary(aSuccess ? route : null);
        }
    }
    
    public class OptimizeRequest extends BaseRequest
    {
        private EOptimizationMode mode;
        private boolean keepFirstPosition;
        private boolean keepLastPosition;
        private ArrayList<Position> waypoints = null;
        private Position[] sortedWaypoints = null;
        private int[]      sortedWaypointIndexes = null;
        private Position[] pathPositions = null;
        
        public OptimizeRequest(ArrayList<Position> aWaypoints, EOptimizationMode aMode, boolean aKeepFirstPosition, boolean aKeepLastPosition, IItineraryRequestListener aListener, boolean aIsPmr)
        {
            super(-1, aListener, aIsPmr);
            
        	waypoints = aWaypoints;
        	mode = aMode;
            keepFirstPosition = aKeepFirstPosition;
            keepLastPosition = aKeepLastPosition;
        }
        
        private void startOptimization()
        {
            // Check package existence
            if (InitProvider.getInstance().hasPackage(EPackageType.ITINERARY) == false)
            {
                // Fails
                notifyRequestDone(false, new RalnonoError("NOITINERARYPACKAGE", ""));
                return;
            }
            
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    RalnonoError errorCode = null;
                    boolean acquired = false;
                    try
                    {
                        // Obtain lock
                        computeLock.acquire();
                        acquired = true;

                        // Performs optimization
                        errorCode = computeEmbeddedOptimization();
                        
                        if ("XMLLNO".equals(errorCode.getCode()))
                        {
                            // Render result
                            if (renderer != null && routeObserver != null)
                                renderer.removeRTO(routeObserver);
                            if (routeObserver != null)
                                routeObserver.setItinerary(getRoute());
                            if (renderer != null && routeObserver != null)
                                renderer.addRTO(routeObserver);
                            
                            // Succeed
                            notifyRequestDone(true, null);
                        }
                        else
                        {
                            // Fails
                            notifyRequestDone(false, errorCode);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Release lock
                        if (acquired)
                        {
                            computeLock.release();
                        }
                    }
                }
            }).start();
        }
        
        /**
         * Compute an optimized route with the embedded routing engine
         * @return the resulting error status
         */
        private RalnonoError computeEmbeddedOptimization()
        {
            RalnonoError res = new RalnonoError("XMLLNO", "");
            
            // Create engine
            if (embeddedEngine == null)
            {
                embeddedEngine = new EmbeddedItinerary();
                embeddedEngine.load(isPmr());
            }
            
            // Check PMR mode switch
            if (embeddedEngine != null && embeddedEngine.isPmrActivated() != isPmr())
            {
                embeddedEngine.load(isPmr());            
            }
            
            if (embeddedEngine != null && embeddedEngine.isLoaded())
            {
        		ArrayList<Object> optim = null;
        		try
        		{
        			optim = (ArrayList<Object>) embeddedEngine.optimizeRoute(waypoints, mode, keepFirstPosition, keepLastPosition);
        		}
        		catch(ClassCastException aClassCastException)
        		{
        			Log.d(TAG, "Result from OptimizedRoute could not be cast");
        		}
            	
                // Errors test
                if (optim != null)
                {
                	sortedWaypoints		= (optim.size() > 0)?(Position[])optim.get(0):null;
                	sortedWaypointIndexes = (optim.size() > 1)?(int[])optim.get(1):null;
                	pathPositions		= (optim.size() > 2)?(Position[])optim.get(2):null;
                	
                	Itinerary iti = buildOptimizedItinerary();
                	setRoute(iti);
                }
                else
                {
                    // Could not compute itinerary
                    res = new RalnonoError("EMBOPTIMERR", "");
                }
            }
            else
            {
                embeddedEngine = null;
                res = new RalnonoError("EMBINIERR", "");
            }
            
            return res;
        }

        /**
         * Restart the optimization with the same waypoints.
         */
        @Override
        public void recompute()
        {
        	startOptimization();
        }
        
        /**
         * Transform the compute results to fit an itinerary object
         * @return the generated itinerary
         */
        private Itinerary buildOptimizedItinerary()
        {
            Itinerary itinerary = null;
            
            ArrayList<Instruction> instructions;
            
        	//general information
        	if(pathPositions != null)
        	{
                //sections 
        		Section[] sectionArray = new Section[pathPositions.length];
                for (int j = 0; j < pathPositions.length; j++)
                {
                	sectionArray[j] = new Section("", pathPositions[j].getMapID(), pathPositions[j].getX(), pathPositions[j].getY(), 0.0, 0);
                }
                
                // Instructions
                Instruction instruction = new Instruction("", "", 0, 0, 0, 0,
                        null, pathPositions[0].getMapID(), sectionArray, "", "");
                instructions = new ArrayList<Instruction>();
                instructions.add(instruction);
                itinerary = new Itinerary(instructions, 0, 0, pathPositions[0], pathPositions[pathPositions.length-1]);
        	}
            return itinerary;
        }
        
        public Position[] getSortedWaypoints()
        {
        	return sortedWaypoints;
        }
        
        public int[] getSortedWaypointIndexes()
        {
        	return sortedWaypointIndexes;
        }
        
        public ArrayList<Position> getWaypoints()
        {
        	return waypoints;
        }
    }
    
    /**
     * Main class to compute an itinerary.
     * Used as an interface between the ItineraryProvider and ItineraryRequest
     * <br> <br>If you want to request an itinerary, you should use {@link ItineraryProvider#requestItinerary(ArrayList, ArrayList, IItineraryRequestListener, boolean)}
     */
    public class ItineraryRequest extends BaseRequest
    {
        private int locationStamp = 0;
        private boolean isToLocation;
        private boolean isFromLocation;
        private Position destination = null;
        private Position departure = null;
        private ArrayList<Position> destinations = null;
        private ArrayList<Position> departures = null;
        private boolean analyticsSent = false;
        
        /**
         * Create a new request
         * @param aDeparture start position
         * @param aDestination end position
         * @param aListener optional listener for feedback notification
         * @param aIsPmr PMR mode flag
         */
        public ItineraryRequest(Position aDeparture, Position aDestination, IItineraryRequestListener aListener, boolean aIsPmr)
        {
            super(requestCounter++, aListener, aIsPmr);
            
            if (aDestination != null)
            {
                destinations = new ArrayList<Position>(1);
                destinations.add(aDestination);
                destination = aDestination;
            }
            else
            {
                isToLocation = true;
            }
            
            if (aDeparture != null)
            {
                departures = new ArrayList<Position>(1);
                departures.add(aDeparture);
                departure = aDeparture;
            }
            else
            {
                isFromLocation = true;
            }
            
            locationStamp = locationUpdateCount;
        }
        
        /**
         * Create a new request
         * @param aDepartures start positions
         * @param aDestinations end positions
         * @param aListener optional listener for feedback notification
         * @param aIsPmr PMR mode flag
         */
        public ItineraryRequest(ArrayList<Position> aDepartures, ArrayList<Position> aDestinations, IItineraryRequestListener aListener, boolean aIsPmr)
        {
            super(requestCounter++, aListener, aIsPmr);
            
            departures = new ArrayList<Position>(aDepartures);
            destinations = new ArrayList<Position>(aDestinations);
            
            locationStamp = locationUpdateCount;
        }
        
        /**
         * Set flag indicating that current destination is user current location
         * @param aFlag flag to set
         */
        public void setIsToLocation(boolean aFlag)
        {
            isToLocation = aFlag;
        }
        
        /**
         * Set flag indicating that current departure is user current location
         * @param aFlag flag to set
         */
        public void setIsFromLocation(boolean aFlag)
        {
            isFromLocation = aFlag;
        }
        
        /**
         * Get itinerary destination
         * @return the request destination in position
         */
        public Position getDestination()
        {
            return destination;
        }
        
        /**
         * Get itinerary departure
         * @return the request departure in position
         */
        public Position getDeparture()
        {
            return departure;
        }
        
        public RectF getBoundingRect(int aMapID)
        {
            RectF rect = null;
            if (embeddedEngine != null)
                rect = embeddedEngine.getBoundingRect(aMapID);
            
            return rect;
        }
        
        /**
         * Request an itinerary recompution.
         * Computes new Itinerary with current location as departure or destination.
         */
        @Override
        public void recompute()
        {
            if(departure != null && destination != null)
            {
                // Set new departure
                if (isFromLocation == true)
                {
                    departures = null;
                    departure = lastLocation.getPosition();
                }
                else if (isToLocation == true) 
                {
                    destinations = null;
                    destination = lastLocation.getPosition();
                }
                
                // Ask for a recompute
                computeRoute();
            }
        }
        
        /**
         * Set remaining route indicators
         * @param aElapsedMeters the progress value reported by the routing engine
         */
        private void updateRouteProgress(final float aElapsedMeters)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    computeLock.acquireUninterruptibly();
                    try
                    {
                        EmbeddedItinerary engine = embeddedEngine;
                        Itinerary route = (engine != null) ? engine.getItinerary() : null;

                        if (route != null)
                        {
	                        // Set remaining info
	                        getRoute().setRemainingDistance(route.getRemainingDistance());
	                        getRoute().setRemainingTime(route.getRemainingTime());
	    
	                        // Retrieve current instruction
	                        if (route.getInstructions().size() > 0)
	                        {
	                            Instruction instruction = route.getInstructions().get(0);
	    
	                            // Get its identifier
	                            String instructionID = instruction.id;
	                            String sectionID = instruction.steps.get(0).id;
	    
	                            int instructionIndex = 0;
	                            int sectionIndex = 0;
	                            boolean foundIdx = false;
	    
	                            // Retrieve other instruction list index
	                            for (Instruction otherInstruction : getRoute().getInstructions())
	                            {
	                                if (otherInstruction.id.equals(instructionID))
	                                {
	                                    // Check section indexes
	                                    for (Section section : otherInstruction.steps)
	                                    {
	                                        if (section.id.equals(sectionID))
	                                        {
	                                            foundIdx = true;
	                                            break;
	                                        }
	    
	                                        ++sectionIndex;
	                                    }
	    
	                                    break;
	                                }
	    
	                                ++instructionIndex;
	                            }
	    
	                            // Set current instruction index
	                            if (foundIdx == true)
	                            {
	                                getRoute().setCurrentInstructionIndex(instructionIndex);
	                                getRoute().setCurrentSectionIndex(sectionIndex);
	                            }
	    
	                            // Retrieve original current instruction info
	                            getRoute().setCurrentInstructionInfo(instruction.information);
	                        }
	                    
	                        // Update renderer RTO
	                        if (routeObserver != null)
	                            routeObserver.updateItinerary(getRoute());
	                    
	                        // Inform user
	                        if (getListener() != null)
	                            getListener().onItineraryChanged(ItineraryRequest.this, aElapsedMeters);
                        }
                    }
                    finally
                    {
                        computeLock.release();
                    }
                }
            }).start();
        }
        
        /**
         * Compute the route with the embedded routing engine in a background thread
         */
        private void computeRoute()
        {
            // Check package existence
            if (InitProvider.getInstance().hasPackage(EPackageType.ITINERARY) == false)
            {
                // Fails
                notifyRequestDone(false, new RalnonoError("NOITINERARYPACKAGE", ""));
                return;
            }

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    RalnonoError errorCode = null;
                    boolean acquired = false;

                    // Wait for location
                    waitForLocation();

                    try
                    {
                        // Obtain lock
                        computeLock.acquire();
                        acquired = true;
                            
                        // Check information status
                        if (departures == null || departures.isEmpty() == true)
                        {
                            errorCode = new RalnonoError("ITINODEPART", "");
                        }
                        else if (destinations == null || destinations.isEmpty() == true)
                        {
                            errorCode = new RalnonoError("ITINODESTINATION", "");
                        }
                        else
                        {
                            // Get the embedded itinerary
                            errorCode = computeEmbeddedRoute();
                        }
                        
                        if ("XMLLNO".equals(errorCode.getCode()))
                        {
                            // Save as needed
                            pendingRequest = ItineraryRequest.this;
                                
                            // Analytics
                            if (analyticsSent == false)
                            {
                                analyticsSent = true;
                               
                                sendStartAnalytics(ItineraryRequest.this);

                            }
                            
                            // Render result
                            if (renderer != null && routeObserver != null)
                                renderer.removeRTO(routeObserver);
                            if (routeObserver != null)
                                routeObserver.setItinerary(getRoute());
                            if(renderer != null && routeObserver != null)
                                renderer.addRTO(routeObserver);
                                
                            // Succeed
                            notifyRequestDone(true, null);
                        }
                        else
                        {
                            // Fails
                            notifyRequestDone(false, errorCode);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Release lock
                        if (acquired)
                        {
                            computeLock.release();
                        }
                    }
                }
            }).start();
        }
        
        /**
         * Sleep while no location is found and set missing departure or destination to be able to compute itinerary
         */
        private void waitForLocation()
        {
            long before = SystemClock.elapsedRealtime();
            boolean needDepart = (departures == null);
            boolean needDest = (destinations == null);
            
            // Wait for at least one departure or destination
            boolean canStillWait = (needDepart == true && needDest == false) ||
                    (needDepart == false && needDest == true);
            while (canStillWait == true && (SystemClock.elapsedRealtime() - before) < LocationConstants.ITINERARY_WAITFORLOC_TIMEOUT)
            {
                // Check location
                if (lastLocation != null && locationUpdateCount > locationStamp)
                {
                    // Set missing departure
                    if (departures == null)
                    {
                        departure = new Position(lastLocation.getMapID(), (float)lastLocation.getCoord().x, (float)lastLocation.getCoord().y);
                        
                        departures = new ArrayList<Position>(1);
                        departures.add(departure);
                        
                        // Test if we need to continue to wait
                        needDepart = false;
                        canStillWait = (needDepart == true && needDest == false) ||
                                (needDepart == false && needDest == true);
                    }
                    
                    // Set missing destination
                    if (destinations == null)
                    {
                        destination = new Position(lastLocation.getMapID(), (float)lastLocation.getCoord().x, (float)lastLocation.getCoord().y);
                        
                        destinations = new ArrayList<Position>(1);
                        destinations.add(destination);
                        
                        // Test if we need to continue to wait
                        needDest = false;
                        canStillWait = (needDepart == true && needDest == false) ||
                                (needDepart == false && needDest == true);
                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * Compute an itinerary with the embedded routing engine from the current departures and destinations
         * @return the resulting error status
         */
        private RalnonoError computeEmbeddedRoute()
        {
            RalnonoError res = new RalnonoError("XMLLNO", "");
            
            // Create engine
            if (embeddedEngine == null)
            {
                embeddedEngine = new EmbeddedItinerary();
                embeddedEngine.load(isPmr());
            }
            
            // Check PMR mode switch
            if (embeddedEngine != null && embeddedEngine.isPmrActivated() != isPmr())
            {
                embeddedEngine.load(isPmr());            
            }
            
            if (embeddedEngine != null && embeddedEngine.isLoaded())
            {
                Itinerary iti = embeddedEngine.computeShortestPath(departures, destinations);
                
                // Errors test
                if (iti != null)
                {
                    departure = new Position(iti.getDeparture());
                    destination = new Position(iti.getDestination());
                    iti.setID(getID());
                    setRoute(iti);
                }
                else
                {
                    // Could not compute itinerary
                    int error = 0;
                    error = embeddedEngine.getLastError(); 
                    res = new RalnonoError("EMBITIERR", String.valueOf(error));
                }
            }
            else
            {
                embeddedEngine = null;
                res = new RalnonoError("EMBINIERR", "");
            }
            
            return res;
        }
    }
}
