package com.ralnono.lbs.location.embedded;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;

import com.ralnono.lbs.common.ScanListener;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.FileUtils;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.location.LocationConstants;
import com.ralnono.lbs.location.LocationSession;
import com.ralnono.lbs.location.scan.BleController;
import com.ralnono.lbs.location.scan.BleScanListener;
import com.ralnono.lbs.location.scan.GpsListener;
import com.ralnono.lbs.location.scan.InertialListener;
import com.ralnono.lbs.location.scan.OrientationListener;
import com.ralnono.lbs.location.scan.WifiListener;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Location provider that computes locations with the embedded library
 */
public class EmbeddedLocProvider implements OrientationListener, InertialListener, GpsListener, WifiListener, BleScanListener {

	/**
	 * Log cat tag
	 */
	public static final String TAG = EmbeddedLocProvider.class.getSimpleName();

	/**
	 * Listener receiving the data given by the embedded library
	 */
    private IEmbeddedLocListener listener;
    
    /**
     * Whether the embedded library is running
     */
    private volatile boolean running;

    /**
     * Whether orientation and magnetism data are forwarded to the library
     */
    private boolean motionEnabled;

    /**
     * Scan mode passed to the embedded library
     */
    private int scanMode;

    /**
     * Location technos supported by the device SDK
     */
    private boolean[] availableTechnos;
    
    /**
     * A custom data dir for embedded library
     */
    private String customDataDir = null;
    
    private static Semaphore initLock = new Semaphore(1);
    
    /**
     * Constructor
     */
    public EmbeddedLocProvider(Context context, IEmbeddedLocListener listener) {
        super();

        this.listener = listener;
        this.running = false;
        this.scanMode = 3;

        this.availableTechnos = new boolean[7];

        PackageManager pkg = context.getPackageManager();
        if(pkg.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            this.availableTechnos[0] = true;
        }

        if(pkg.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.availableTechnos[1] = true;
        }

        final LocationManager mLManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> all = mLManager.getAllProviders();
        Iterator<String> itl = all.iterator();
        while(itl.hasNext()) {
            String provider = itl.next();
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                this.availableTechnos[2] = true;
            }
        }

        boolean hasAccelerometer = false;
        boolean hasMagneticField = false;
        final SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> allSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        Iterator<Sensor> it = allSensors.iterator();
        while(it.hasNext()) {
            Sensor s = it.next();
            switch (s.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    this.availableTechnos[3] = true;
                    hasAccelerometer = true;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    hasMagneticField = true; //Compass need magnetic field
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    this.availableTechnos[5] = true;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    this.availableTechnos[4] = true;
                    break;
                case Sensor.TYPE_PRESSURE:
                    this.availableTechnos[6] = true;
                    break;
            }
        }
        // Detection of Compass : Magnetic field sensor and accelerometer need to be available
        if(!this.availableTechnos[5]) {
            this.availableTechnos[5] = hasMagneticField & hasAccelerometer;
        }
    }

    /**
     * Get the location techno priorities from the embedded lib
     * @return the technology priorities return by the library
     */
    public int[] getTechnoPriorities() {
        final String dataDirPath = InitProvider.getInstance().getDataDirPath()+"/"+
                EPackageType.LOCATION.getDirName();

        return EmbeddedLocJNI.getLocationTechnoPriorities(dataDirPath,"Android", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.SDK_INT);
    }

    /**
     * Start the embedded lib
     * @param wifi_available true if wifi is available (if available on sdk phone)
     * @param ble_available true if ble is available (if available on sdk phone)
     * @param gps_available true if gps is available (if available on sdk phone)
     * @param motion_type motion type passed to the library
     * @return true if the library was started
     */
    public boolean start(final boolean wifi_available, final boolean ble_available, final boolean gps_available, final int motion_type) {
    	Log.d(TAG, "Initializing EmbeddedLocProvider with WIFI = "+ wifi_available + ", BLE = "+ble_available+", GPS = "+gps_available
    			+" and MotionType = "+ motion_type);
    	this.running = false;
    	final LocationSession session = LocationSession.getInstance();
        session.reset();

        String dataDirPath = "";
        if (this.customDataDir != null){
        	dataDirPath = this.customDataDir;
        } else {
        	dataDirPath = InitProvider.getInstance().getDataDirPath()+"/"+EPackageType.LOCATION.getDirName();
        }
        final String logLocDirPath = InitProvider.getInstance().getDataDirPath()+"/"+LocationConstants.LOCATION_LOGS_DIR;
        FileUtils.makeDirs(logLocDirPath); //Create the log directory
        
        final int terminalsId = TerminalsReader.findTerminalId(dataDirPath + "/" + "terminals.csv");
        boolean [] config = new boolean[this.availableTechnos.length];
        System.arraycopy(this.availableTechnos, 0, config, 0, this.availableTechnos.length);
        config[0] = this.availableTechnos[0] && wifi_available;
        config[1] = this.availableTechnos[1] && ble_available;
        config[2] = this.availableTechnos[2] && gps_available;

        this.motionEnabled = (motion_type == 2 || motion_type == 1);
        Log.d(TAG, "Initializing library phoneModel = "+terminalsId+", "+config.toString());
        int initRes = -1;
        boolean started = false;
        boolean acquired = false;
        try {
        	initLock.acquire();
        	acquired = true;
        	if(this.listener == null) { //stop() was called before the library was initialized
        		return false;
        	}
	        initRes = EmbeddedLocJNI.init( SystemClock.elapsedRealtime() ,this.listener ,dataDirPath,
                    LocationConstants.DEBUG_MODE, terminalsId, config, this.scanMode, motion_type, logLocDirPath);
	        Log.d(TAG, "Initialized");
	        started = (initRes != -1);
	        if(started) {
	        	session.setSessionId(initRes);
	        	this.running = true;
	        }
        } catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			if (acquired) {
				initLock.release();
			}
		}
        return started;
    }
    
    /**
     * Stop the embedded lib
     */
    public void stop() {
    	boolean acquired = false;
    	try {
    		initLock.acquire();
    		acquired = true;
    		if(this.running) {
    			EmbeddedLocJNI.stop();
    		}
    		this.running = false;
    		this.listener = null;
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	} finally {
    		if (acquired) {
    			initLock.release();
    		}
        }
    }

    /**
     * Change the configuration of the embedded lib
     * @param wifi_available true if wifi is available (if available on sdk phone)
     * @param gps_available true if gps is available (if available on sdk phone)
     * @param motion_type motion type passed to the library
     */
    public void changeConfig(final boolean wifi_available, final boolean gps_available, final int motion_type) {
        if(this.running) {
        	boolean [] config = new boolean[this.availableTechnos.length];
            System.arraycopy(this.availableTechnos, 0, config, 0, this.availableTechnos.length);
            config[0] = this.availableTechnos[0] && wifi_available;
            config[2] = this.availableTechnos[2] && gps_available;
            EmbeddedLocJNI.changeLocConfig( SystemClock.elapsedRealtime() ,config, motion_type);
        }
    }
    
    /**
     * Tells lib what is the default map and if user is in indoor or outdoor
     * @param map_id default current map id
     * @param is_outdoor if user is indoor or outdoor
     */    
    public void setDefaultMap(final int map_id, final boolean is_outdoor) {
    	EmbeddedLocJNI.setDefaultMap(map_id, is_outdoor);
    }

    /**
     * Set Data Directory for localisation engine
     * @param dataDirPath the data directory path
     */   
    public void setDataDir(final String dataDirPath) {
    	this.customDataDir = dataDirPath;
    }

    /**
     * Callback on orientation change
     * Notify the embedded loc lib with new orientation and send new value
     * @param azimuth Azimuth angle
     * @param values orientation values
     * @param accuracy sensor accuracy
     */
    @Override
    public void onOrientation(float azimuth, float[] values, int accuracy)
    {
    	if(this.running && this.motionEnabled) {
    		EmbeddedLocJNI.setOrientation( SystemClock.elapsedRealtime() ,values, accuracy);
    	}
    	if (this.listener != null) {
    		this.listener.onAzimuthChanged(azimuth);
    	}
    }

    /**
     * Callback on magnetic field change
     * Notify the embedded loc lib with new magnetic field and send new value
     * @param values magnetic field. Contains: 3 element array of the geomagnetic values
     */
    @Override
    public void onMagneticField(float[] values, int accuracy)
    {
        if(this.running && this.motionEnabled) {
        	EmbeddedLocJNI.setMagnetism(values, accuracy);
        }
    }

    @Override
    public void onUnreliable() {
        if(this.listener != null) {
            this.listener.onCompassAccuracyTooLow();
        }
    }

    /**
     * Callback on accelerometer change
     * Notify the embedded loc lib with new accelerometer and send new value
     * @param values accelerometer. Contains: 3 element array of the acceleration values
     */
    @Override
    public void onAccelerometer(float[] values, int accuracy) {
        if(this.running) {
        	EmbeddedLocJNI.setAccelerometer(SystemClock.elapsedRealtime() ,values, accuracy);
        }
    }

    /**
     * Callback on gyroscope change
     * Notify the embedded loc lib with new gyroscope and send new value
     * @param values gyroscope Contains: 3 element array of the gyro values
     */
    @Override
    public void onGyroscope(float[] values, int accuracy) {
    	if(this.running) {
    		EmbeddedLocJNI.setGyroscope(SystemClock.elapsedRealtime() , values, accuracy);
    	}
    }
    
    /**
     * Callback on barometer change
     * Notify the embedded loc lib with new barometer and send new value
     * @param pressure pressure value
     * @param accuracy sensor accuracy
     */
    @Override
    public void onPressure(float pressure, int accuracy) {
    	if(this.running) {
    		EmbeddedLocJNI.setBarometer(SystemClock.elapsedRealtime() , pressure, accuracy);
    	}
    }


    /**
     * Notify the embedded loc lib with gps data
     * @param location the gps data
     * @param satellites the satellites, may be null
     */
    @Override
    public void onLocation(Location location, Iterable<GpsSatellite> satellites) {
        if(!this.running || (location == null)) {
            return;
        }

        double[] gpsdata = new double[5];
        gpsdata[0] = location.getLatitude();
        gpsdata[1] = location.getLongitude();
        gpsdata[2] = location.getAccuracy();
        gpsdata[3] = location.getSpeed();
        gpsdata[4] = System.currentTimeMillis() - location.getTime();
        double[] azimuths = null;
        double[] elevations = null;
        int[] svids = null;
        int[] snr = null;

        //Get satellite list if not null
        int count = 0;
        if(satellites != null) {
        	for (GpsSatellite sat : satellites) {
        		count++;
        	}

        	azimuths = new double[count];
        	elevations = new double[count];
        	svids = new int[count];
        	snr = new int[count];

        	int i=0;
        	for (GpsSatellite sat : satellites) {
        		azimuths[i] = sat.getAzimuth();
        		elevations[i] = sat.getElevation();
        		svids[i] = sat.getPrn();
        		snr[i] = Math.round(sat.getSnr());
        		i++;
        	}
        }
        EmbeddedLocJNI.setGps(SystemClock.elapsedRealtime(), gpsdata, count, azimuths, elevations, svids, snr);
    }

    /**
     * Notify the embedded loc lib with wifi scan results when complete
     * @param scans wifi scan list
     */
    @Override
    public void onScanResults(List<ScanResult> scans)
    {
        // forward results from wifi providers
        Log.d(TAG," WIFI scan completed");
        if(!this.running) {
            return;
        }

        int scanSize = scans.size();
        String[] macs = new String[scanSize];
        int[] freq =  new int[scanSize];
        long[] stamps =  new long[scanSize];
        int[] levels =  new int[scanSize];

        for(int i = 0; i < scanSize; ++i) {
            final String bssidValue = scans.get(i).BSSID.toUpperCase(Locale.getDefault());
            try {
                macs[i] = new String(bssidValue.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            freq[i] = scans.get(i).frequency;
            stamps[i] = SystemClock.elapsedRealtime();
            levels[i] = scans.get(i).level; //dBm
            Log.d(TAG,"Adding RSSI Data : " + macs[i]);
        }
        //sourceType 0 for Wifi
        EmbeddedLocJNI.setRssi(SystemClock.elapsedRealtime(), scanSize,0,macs, freq, stamps, levels);
        
        final ScanListener listener = InitProvider.getInstance().getDebugListener();
		if(listener != null) {
			listener.onScanResults(scans);
		}
    }

    /**
     * Callback on wifi activation or deactivation (ignored)
     */
    @Override
    public void onWifiStateChanged(boolean state) {
    }
    
    /**
     * Callback on wifi activation need
     */
    @Override
    public void onWifiDisabled() {
    	if(this.listener != null) {
    		this.listener.onWifiActivationRequired();
    	}
    }

    /**
     * Notify the embedded loc lib with ble scan results when complete
     * @param scans ble scan list
     */
    @Override
    public void onBleScan(List<BleController.ScanSample> scans)
    {
        // forward results from ble providers
        Log.d(TAG," Ble scan completed");
        if(!this.running) {
            return;
        }

        int scanSize = scans.size();

        String[] macs = new String[scanSize];
        int[] freq =  new int[scanSize];
        long[] stamps =  new long[scanSize];
        int[] levels =  new int[scanSize];
        for(int i = 0; i < scanSize; ++i) {
            macs[i] = scans.get(i).id+"";
            freq[i] = -1;
            stamps[i] = scans.get(i).timestamp;
            levels[i] = scans.get(i).rssi;
        }
        Log.d("embedded_loc", "onBleScanComplete");
        //sourceType 1 for Ble
        EmbeddedLocJNI.setRssi(SystemClock.elapsedRealtime(), scanSize,1, macs, freq, stamps, levels);
        final ScanListener listener = InitProvider.getInstance().getDebugListener();
		if(listener != null) {
			listener.onScanSamples(scans);
		}
    }

    /**
     * Callback on Ble activation or deactivation (ignored)
     */
    @Override
    public void onBleStateChanged(boolean state) {
    }
    
    /**
     * Callback on Ble activation need
     */
    @Override
    public void onBleUnavailable() {
    	if(this.listener != null) {
    		this.listener.onBleActivationRequired();
    	}
    }

}
