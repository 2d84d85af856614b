/*
 * Wraps a static native routing module. load() initialises it with the itinerary data directory,
 * reads graph.bin as a protobuf Graph and pushes every vertex, then every edge, into the native
 * graph. load, getItinerary and computeShortestPath share one single-permit semaphore, so loading
 * the graph and reading a computed route never overlap. optimizeRoute, updateCurrentLocation and
 * the plain getters call native code without taking that lock. Every native call is static, so all
 * instances of this class drive the same native module.
 */
package com.ralnono.lbs.itinerary.embedded;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.ralnono.lbs.internal.itinerary.graph.EdgeProtos;
import com.ralnono.lbs.internal.itinerary.graph.GraphProtos;
import com.ralnono.lbs.internal.itinerary.graph.CostProtos;
import com.ralnono.lbs.internal.itinerary.graph.VertexProtos;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.itinerary.ItineraryProvider;
import com.ralnono.lbs.itinerary.entities.Itinerary;
import com.ralnono.lbs.location.LocationConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Handle embedded itinerary
 * 
 * @hide
 */
public class EmbeddedItinerary 
{
	/**
	 * Written only inside load() while the lock is held. isLoaded() reads it without the lock.
	 */
	private boolean loaded = false;
	/**
	 * With one permit, at most one of load, getItinerary and computeShortestPath runs at a time.
	 */
	private Semaphore lock = new Semaphore(1);
	
	/**
	 * Check whether embedded itinerary is loaded
	 * 
	 * @return true if loaded
	 */
	public boolean isLoaded()
	{
		return loaded;
	}
	
	/**
	 * Check if pmr mode is activated
	 * 
	 * @return pmr mode
	 */
	public boolean isPmrActivated()
	{
		return EmbeddedItineraryJNI.isPMRActivated();
	}
	
	/**
	 * Load embedded itinerary
	 * 
	 * @param pPMR activate PMR option
	 * @return loading status (true if the embedded itinerary can be used)
	 */
	public boolean load(boolean pPMR)
	{
		boolean _acquired = false;
		try
		{
			lock.acquire();
			_acquired = true;
			// The graph is (re)built on the first call, or when the requested PMR mode differs
			// from the native one. For example, after load(false) succeeds, load(true) re-runs
			// init and re-adds the whole graph, while load(false) just returns true.
			if (!loaded || pPMR != isPmrActivated())
			{
				boolean _loaded = false;
				InitProvider _init = InitProvider.getInstance();
				//Init graph structure
				String _graphPath = _init.getDataDirPath() + "/" + EPackageType.ITINERARY.getDirName();
				// The graph file is read only when native init returns a positive value. Otherwise
				// _loaded stays false.
				if(EmbeddedItineraryJNI.init(_graphPath, LocationConstants.DEBUG_MODE, _init.getLang(), pPMR) > 0)
				{
					File _graph = new File(_graphPath + "/" + "graph.bin");
					BufferedInputStream _stream = null;
					try 
					{
						_stream = new BufferedInputStream(new FileInputStream(_graph));
						GraphProtos.Graph _graphContainer = GraphProtos.Graph.parseFrom(_stream);
						//Get vertices
						for (VertexProtos.Vertex _vRef : _graphContainer.getVerticesList())
						{
							// Vertices go in before edges, which refer to them by id. The map id
							// is stored as text and parsed here. A non-numeric value throws
							// NumberFormatException, which the IOException handlers do not catch.
							// It leaves the method after the stream is closed and the lock
							// released, and loaded keeps its previous value.
							EmbeddedItineraryJNI.addVertex(_vRef.getId(), Integer.parseInt(_vRef.getPosition().getMapId()), _vRef.getPosition().getX(), _vRef.getPosition().getY(), _vRef.getPosition().getZ());
						}
						//Get edges
						for (EdgeProtos.Edge _eRef : _graphContainer.getEdgesList())
						{
							// Only the time costs reach native code. The PMR argument is 1
							// whenever the edge has a pmrIncrement field set, whatever its value.
							CostProtos.Cost _costs = _eRef.getCosts();
							int _costMin = _costs.getTimeMin();
							int _costMax = _costs.getTimeMax();
							//Add edge
							EmbeddedItineraryJNI.addEdge(_eRef.getId(), _eRef.getVertexIdFrom(), _eRef.getVertexIdTo(), _eRef.getDestinationId(), _costMin, _costMax, _eRef.hasPmrIncrement() ? 1 : 0, _eRef.getOrientationX(), _eRef.getKpiNamePrefix(), _eRef.getKpiRevPrefix(), _eRef.getKpiSufPrefix(), _eRef.getEdgeTypes(), _eRef.getServiceTypes(), _eRef.getCapabilities(), _eRef.getReversible());
						}
						_loaded = true;
					} 
					catch (FileNotFoundException e) 
					{
						Log.d("iti", "Unable open embedded itinerary graph :", e);
					} 
					catch (IOException e) 
					{
						Log.d("iti", "Unable parse embedded itinerary graph :", e);
					}
					finally
					{
						try
						{
							if (_stream != null)
							{
								_stream.close();
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				// Any failure here resets loaded to false, even if an earlier load had succeeded.
				loaded = _loaded;
			}
		} catch (InterruptedException e) 
		{
			Log.d("iti", "INTERRUPTED", e);
		} finally
		{
			if (_acquired)
			{
				lock.release();
			}
		}
		return loaded;
	}
	
	/**
	 * Get computed itinerary
	 * 
	 * @return computed itinerary
	 */
	public Itinerary getItinerary()
	{
		Itinerary _itinerary = null;
		boolean _acquired = false;
		try
		{
			lock.acquire();
			_acquired = true;
			// Totals are 0 and departure and destination are null. Only the remaining values are
			// set, using double division, so a native 2500 becomes 2.5.
			_itinerary = new Itinerary(EmbeddedItineraryJNI.getItinerary().getInstructions(), 0, 0, null, null);
			_itinerary.setRemainingDistance(EmbeddedItineraryJNI.getRemainingDistance()/1000);
			_itinerary.setRemainingTime(EmbeddedItineraryJNI.getRemainingTime()/1000);
		}
		catch (InterruptedException e)
		{
			Log.d("iti", "EmbeddedItinerary.getRoute interrupted", e);
		}
		finally 
		{
			if (_acquired)
			{
				lock.release();
			}
		}
		return _itinerary;
	}
	
	public Itinerary computeShortestPath(ArrayList<Position> pStartPos, ArrayList<Position> pEndPos)
	{
		Itinerary _itinerary = null;
		boolean _acquired = false;
		try
		{
			lock.acquire();
			_acquired = true;
			int _startMapId[] = null;
            double _startX[] = null;
            double _startY[] = null;
            // Parallel arrays: slot i holds the map id, x and y of pStartPos[i]. The end arrays
            // below follow the same layout.
            _startMapId = new int[pStartPos.size()];
            _startX = new double[pStartPos.size()];
            _startY = new double[pStartPos.size()];

			int _endMapId[] = null;
            double _endX[] = null;
            double _endY[] = null;
            _endMapId = new int[pEndPos.size()];
            _endX = new double[pEndPos.size()];
            _endY = new double[pEndPos.size()];

            for (int i = 0; i < pStartPos.size(); i++) {
                _startMapId[i] = pStartPos.get(i).getMapID();
                _startX[i] = pStartPos.get(i).getX();
                _startY[i] = pStartPos.get(i).getY();
            }
            for (int i = 0; i < pEndPos.size(); i++) {
                _endMapId[i] = pEndPos.get(i).getMapID();
                _endX[i] = pEndPos.get(i).getX();
                _endY[i] = pEndPos.get(i).getY();
            }
			// Native code returns the indices of the chosen start and end positions, or null when
			// no route is found, in which case _itinerary stays null.
			int _computedArray[] = EmbeddedItineraryJNI.computeShortestPathMultiPoints(pStartPos.size(), _startMapId, _startX, _startY,
                    pEndPos.size(), _endMapId, _endX, _endY);
			if (_computedArray != null) {
                // The cast binds before the division, so the division is on integers. A native
                // time of 2500.7 becomes 2500 and then 2. Time and distance fill the total slots,
                // and the constructor copies them into the remaining values. The returned indices
                // select the departure and destination.
                _itinerary = new Itinerary(EmbeddedItineraryJNI.getItinerary().getInstructions(), (int) EmbeddedItineraryJNI.getRemainingTime()/1000,
                        (int)EmbeddedItineraryJNI.getRemainingDistance()/1000,
                        pStartPos.get(_computedArray[0]), pEndPos.get(_computedArray[1]));
            }
		}
		catch (InterruptedException e)
		{
			Log.d("iti", "EmbeddedItinerary.getRoute interrupted", e);
		}
		finally 
		{
			if (_acquired)
			{
				lock.release();
			}
		}
		return _itinerary;
	}

	/**
	 * Compute an optimized route through the given positions
	 * @param pPositions positions to go through
	 */
	public Object optimizeRoute(ArrayList<Position> pPositions, ItineraryProvider.EOptimizationMode pMode, boolean pRoundTrip, boolean pAllowDetailedGraph) {
        // Runs without the semaphore, so it can overlap a load or a path computation. The result
        // is whatever object native code builds.
        int _mapIds[] = new int[pPositions.size()];
        double _xs[] = new double[pPositions.size()];
        double _ys[] = new double[pPositions.size()];

        for(int i = 0; i < pPositions.size(); i++) {
            _mapIds[i] = pPositions.get(i).getMapID();
            _xs[i] = pPositions.get(i).getX();
            _ys[i] = pPositions.get(i).getY();
            // Logs every point sent to the optimiser.
            Log.d("debug", _mapIds[i] + " , " + _xs[i] + " , " + _ys[i]);
        }
        return EmbeddedItineraryJNI.optimizeRoute(pPositions.size(), _mapIds, _xs, _ys, pMode.getValue(), pRoundTrip, pAllowDetailedGraph);
	}

    /**
     * Update the current user position
     * @param pPos
     * @return the native result and whether the current instruction changed
     */
    public Pair<Float, Boolean> updateCurrentLocation(Position pPos)
    {
        // An instruction change is detected by comparing the first step id before and after the
        // location update. equals is called on the earlier value, so it must not be null.
        String _firstStepID = EmbeddedItineraryJNI.getFirstStepID();	
        // Coordinates come from getCoord(), not from getX()/getY() as in the route methods.
        float _result = (float) EmbeddedItineraryJNI.setCurrentLocation(pPos.getMapID(),  pPos.getCoord().x, pPos.getCoord().y);
        boolean _instChange = true;
		
        // Equal ids mean the same instruction is still current, so the flag is false.
        if (_firstStepID.equals(EmbeddedItineraryJNI.getFirstStepID())) {
			_instChange = false;
		}
        return new Pair<Float, Boolean>(_result,  _instChange);
    }

	/**
	 * Passed straight to native code without the lock. The meaning of the returned point's two
	 * components is defined there.
	 */
	public PointF getInstructionIndexForPosition(int aMapId, double aX, double aY) 
	{
		return EmbeddedItineraryJNI.getInstructionIndexForPosition(aMapId, aX, aY);
	}

	public RectF getBoundingRect(int aMapId)
	{
		// Delegates to native code for the given map id, without the lock.
		return EmbeddedItineraryJNI.getBoundingRect(aMapId);
	}

	public int getLastError()
	{
		// Reads the native module's last error code, without the lock.
		return EmbeddedItineraryJNI.getLastError();
	}

}
