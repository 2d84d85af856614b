/*
 * Hosts either a 3D or a 2D map view, picked from the fragment tag, and makes itself the view's
 * listener. Each IMapListener callback is passed on to the host activity when that activity
 * implements the interface, and dropped otherwise. onMapViewReady sets mapReady, which decides
 * whether onResume restarts rendering; onPause stops rendering every time. The other lifecycle
 * methods only log and call the superclass.
 */
package com.ralnono.lbs.map;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.render.EZoneAction;

/**
 * Map Fragment class
 */
public class MapFragment extends Fragment implements IMapListener {

    /**
     * Mapview
     */
    private MapView mapView;
    /**
     * Listener
     */
    private IMapListener listener;
    /**
     * Is the map ready to work on ?
     */
    private boolean mapReady;

    /**
     * Default constructor
     */
    public MapFragment() {
    }

    /*
     * (non Javadoc)
     *
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity aActivity) {
        try {
            // If the activity does not implement IMapListener, the cast fails and listener is not
            // assigned, so callbacks are not passed on.
            this.listener = (IMapListener) aActivity;
        } catch (ClassCastException e) {
            Log.d("RALNONO_MAP_FRAGMENT", "The current activity does not implement the IMapListener interface");
        }
        super.onAttach(aActivity);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        Log.d("RALNONO_MAP_FRAGMENT", "onCreate"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onCreate(aSavedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        Log.d("RALNONO_MAP_FRAGMENT", "onCreateView"); //$NON-NLS-1$ //$NON-NLS-2$
        // Only the tag "3d" selects the 3D view; a null or any other tag gives the 2D view.
        String dim = getTag();
        // A new view is built here, so rendering is not restarted on resume until this view
        // reports that it is ready.
        mapReady = false;
        if (dim != null && dim.equals("3d")) { //$NON-NLS-1$
            mapView = new Map3DView(getActivity());
        } else {
            mapView = new Map2DView(getActivity());
        }
        // The fragment listens itself so it can record readiness before forwarding each event.
        mapView.setListener(this);
        // The map view becomes the fragment's whole layout.
        return mapView;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        Log.d("RALNONO_MAP_FRAGMENT", "onActivityCreated"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onActivityCreated(aSavedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        Log.d("RALNONO_MAP_FRAGMENT", "onStart"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d("RALNONO_MAP_FRAGMENT", "onResume"); //$NON-NLS-1$ //$NON-NLS-2$
        // Rendering only resumes once the current view has reported ready.
        if (mapReady)
            mapView.startRendering();
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        Log.d("RALNONO_MAP_FRAGMENT", "onPause"); //$NON-NLS-1$ //$NON-NLS-2$
        // Assumes onCreateView has already set mapView.
        mapView.stopRendering();
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        Log.d("RALNONO_MAP_FRAGMENT", "onStop"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        Log.d("RALNONO_MAP_FRAGMENT", "onDestroyView"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.d("RALNONO_MAP_FRAGMENT", "onDestroy"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        Log.d("RALNONO_MAP_FRAGMENT", "onDetach"); //$NON-NLS-1$ //$NON-NLS-2$
        super.onDetach();
    }

    /**
     * Returns null before onCreateView has run.
     */
    public MapView getMapView() {
        return mapView;
    }

    @Override
    //Call the listener and "finish" the creation process
    public void onMapViewReady(final int aMapID, final String aMapName) {
        // mapReady is set before forwarding, so the activity's handler and later resumes both see
        // the map as ready.
        mapReady = true;
        if (listener != null)
            listener.onMapViewReady(aMapID, aMapName);
    }

    @Override
    public void onMapInitFailed(final String aReason) {
        // Like every callback below, this one is forwarded only when the activity implements
        // IMapListener.
        if (listener != null)
            listener.onMapInitFailed(aReason);
    }

    @Override
    public void onMapChanged(final int mapId, final String mapName) {
        if (listener != null)
            listener.onMapChanged(mapId, mapName);
    }

    @Override
    public void onMapMoved() {
        if (listener != null)
            listener.onMapMoved();
    }

    @Override
    public void onMapClicked(final Position aPosition) {
        if (listener != null)
            listener.onMapClicked(aPosition);
    }

    @Override
    public void onZoneClicked(final Zone aZone, final EZoneAction aActionType, final String aPar) {
        // All three arguments, including a null aPar, are passed on unchanged.
        if (listener != null)
            listener.onZoneClicked(aZone, aActionType, aPar);
    }

    @Override
    public void onZoomEnd(int aZoomLevel) {
        // The zoom level is passed on as given.
        if (listener != null)
            listener.onZoomEnd(aZoomLevel);
    }

    @Override
    public void onMapReleased() {
        // Releasing the map does not reset mapReady or mapView here.
        if (listener != null)
            listener.onMapReleased();
    }
}
