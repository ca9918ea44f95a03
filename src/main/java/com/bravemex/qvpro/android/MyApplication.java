/*
 * Acts as the process-wide application object and in-memory store for the app's saved state:
 * devices with their cameras, grid views of camera cells, favourites, account credentials, feature
 * flags, a database version, push re-registration requests, a push log and per-camera float
 * triples. onCreate publishes the instance through a static accessor, loads everything from a JSON
 * file in the cache directory through init(File), and installs a crash handler. Most mutators edit
 * the shared JSONArray and JSONObject structures in place and then call saveData, which rewrites
 * the whole file from the fields. Devices are matched by their ID string, cameras inside a device
 * by their ID, and view cells by their cell id.
 */
package com.bravemex.qvpro.android;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.appsinthesky.qvisapi.NVRCamera;
import com.appsinthesky.qvisapi.QVISConnection;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends Application {
    /**
     * Keys used inside the stored JSON and as intent extra names; TYPE and VIEW_TYPE hold the same
     * string, one used on device objects and one on view objects.
     */
    protected static final String DEVICE_ID = "deviceid";
    protected static final String CAMERA_ID = "cameraid";
    protected static final String VIEWS = "views";
    protected static final String CELL_ID = "cellid";
    protected static final String CACHED_NAME = "cachedname";
    protected static final String CUSTOM_NAME = "customname";
    protected static final String TYPE = "type";
    protected static final String IP = "ip";
    protected static final String PORT = "port";
    protected static final String USER_NAME = "un";
    protected static final String PASSWORD = "pw";
    protected static final String MATRIX = "matrix";
    protected static final String PTZ = "ptz";
    protected static final String AUDIO = "audio";
    protected static final String CREDENTIALS = "credentials";
    protected static final String FAVOURITES = "favourites";
    protected static final String VIEW_TYPE = "type";
    protected static final String CURRENT_VIEW = "currentView";
    protected static String DATABASE_UPDATED = "DatabaseUpdated";
    /**
     * The DB_ keys name fields of device and camera objects in the incoming layout read by
     * addOrUpdateDevice and importData, which copy them under the shorter local keys above.
     */
    protected static final String DB_VERSION="dbversion";
    protected static final String DB_CAMERA_CACHED_NAME = "camera_cached_name";
    protected static final String DB_CAMERA_GUID = "camera_guid";
    protected static final String DB_CUSTOM_NAME = "custom_name";
    protected static final String DB_DEVICE_CACHED_NAME = "device_cached_name";
    protected static final String DB_DEVICE_GUID = "device_guid";
    protected static final String DB_DEVICE_ID = "device_id";
    protected static final String DB_DEVICE_PASSWORD = "password";
    protected static final String DB_DEVICE_TYPE_ID = "device_type_id";
    protected static final String DB_NUMBER = "camera_number";
    protected static final String DB_SERIAL_NUMBER = "serial_number";
    protected static final String DB_USERNAME = "username";
    protected static final String DEVICES = "devices";
    protected static final String CAMERAS = "cameras";
    protected static final String MIC = "mic";
    protected static final String FEATURES = "features";
    protected static final String NEEDPUSH = "needpush";
    protected static final String ISPUSH = "ispush";
    protected static final String ISTRYING = "istrying";
    protected static final String PUSHLOG = "pushlog";
    protected static final String SERIAL_NUMBER = "serialnumber";
    protected static final String ID = "ID";
    protected static final String NUMBER = "number";
    protected static final String ERROR_CODE = "ERROR_CODE";
    protected static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String P2P_ID="PTPID";

    /**
     * Last payload passed to setPusEvent; getEventTime reads its timeval from here.
     */
    JSONObject m_pushEvent = null;
	/**
	 * Camera object from m_devices matched to the push event; while set, getConfigForCell with
	 * view index -1 returns it and shouldShowPushEvent reports true.
	 */
	private JSONObject m_eventCamera = null;

    /**
     * Set in onCreate; getApplication returns null before that.
     */
    private static MyApplication _application;

    public static MyApplication getApplication() {
        return _application;
    }

    protected static final int REENTER_PASSWORD = 7635;

    /**
     * Sent as the "request" extra by requestPassword.
     */
    private final int EDIT_DEVICE = 5675;

    private JSONArray m_devices;
    private JSONArray m_views;
    private JSONArray m_favourites;
    private JSONObject m_credentials;
    /**
     * Camera ID to three floats, saved under MATRIX as arrays and parsed back by init(File);
     * entries go away when their camera's device is removed.
     */
    private HashMap<String,float []> m_matrix;

    /**
     * Target of every saveData write.
     */
    private File m_dataFile;

    private Object sync = new Object();

    /**
     * Persisted and restored as its getValue number; init(File) falls back to SixFeatured when
     * that number is missing or bad.
     */
    private ViewTypes CurrentView = ViewTypes.FourFeatured;
    private int m_dbVersion;
    /**
     * Entries are objects with a deviceid and an istrying flag, built by populateNeedPushList.
     */
    private JSONArray m_needReregisterForPushes;
    private JSONArray m_pushLog;

    /**
     * Bitmaps keyed by string, held only in memory; saveData does not write them.
     */
    public HashMap<String,Bitmap> Thumbnails = new HashMap<String, Bitmap>();
    private JSONObject m_features;
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Published first so getApplication works for the rest of the process.
        _application = this;

        // One-time library setup, run before any stored device data is loaded.
        QVISConnection.initOnce();

        try {
            // If the cache file has been cleared, it is recreated empty here and init falls back
            // to defaults.
            File file = new File(getCacheDir(), "json_data.json");
            if(!file.exists()) {
                file.createNewFile();
            }
            init(file);
        } catch (Exception e) {
            e.printStackTrace();
            // Retried with no backing file; whether the fields get set then depends on how
            // U.readFileBytes handles null.
            init(null);
        }

        // Replaces the default handler for every thread, so any uncaught throwable goes through
        // handleUncaughtException and the previously installed handler is not called.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread,ex);
            }
        });

    }

	/**
	 * Prints the trace, launches whatever activity handles the custom SEND_LOG action (NEW_TASK is
	 * required because the start comes from an Application context, not an activity), then ends
	 * the process with status 1.
	 */
	public void handleUncaughtException (Thread thread, Throwable e)
	{
	    e.printStackTrace();
	    Intent intent = new Intent ();
	    intent.setAction ("com.mydomain.SEND_LOG");
	    intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity (intent);
	    
	    System.exit(1); // kill off the crashed app
	}

    /**
     * Resets every section to empty without touching the file path or CurrentView; signOut follows
     * it with saveData to persist the cleared state.
     */
    public void init() {
        m_devices = new JSONArray();
        m_views = new JSONArray();
        m_favourites = new JSONArray();
        m_credentials = new JSONObject();
        m_features = new JSONObject();
        m_dbVersion = 0;
        m_needReregisterForPushes = new JSONArray();
        m_pushLog = new JSONArray();
        m_matrix = new HashMap<String, float[]>();
    }
    
    /**
     * Loads state from the JSON file, reading each section in its own try so a missing or mistyped
     * key only resets that section. Example: a file holding only a devices array keeps the devices
     * and gets empty views and favourites, dbversion 0 and CurrentView SixFeatured.
     */
    public void init(File file) {
        m_dataFile = file;
        String data = new String(U.readFileBytes(file));
        // An empty file skips parsing and takes the defaults.
        if (data.length() > 0){
            try {
                JSONObject json = new JSONObject(data);
                try {
                    m_devices = json.getJSONArray(DEVICES);
                } catch (Exception e) {
                    m_devices = new JSONArray();
                }
                try {
                    m_views = json.getJSONArray(VIEWS);
                } catch (Exception e) {
                    m_views = new JSONArray();
                }
                try {
                    m_favourites = json.getJSONArray(FAVOURITES);
                } catch (Exception e) {
                    m_favourites = new JSONArray();
                }
                try {
                    m_features = json.getJSONObject(FEATURES);
                } catch (Exception e) {
                    m_features = new JSONObject();
                }
                try {
                    m_credentials = json.getJSONObject(CREDENTIALS);
                } catch (Exception e) {
                    m_credentials = new JSONObject();
                }
                try {
                    // Stored as getValue(), which equals the ordinal, so values()[n] maps back:
                    // FourFeatured has value 3, is saved as 2, and values()[2] is FourFeatured. An
                    // out-of-range number throws and falls to SixFeatured.
                    CurrentView = ViewTypes.values()[json.getInt(CURRENT_VIEW)];
                } catch (Exception e) {
                    CurrentView = ViewTypes.SixFeatured;
                }
                try {
                    m_dbVersion = json.getInt(DB_VERSION);
                } catch (Exception e) {
                    m_dbVersion = 0;
                }
                try {
                    m_needReregisterForPushes = json.getJSONArray(NEEDPUSH);
                } catch (Exception e) {
                    m_needReregisterForPushes = new JSONArray();
                }
                try {
                    m_pushLog = json.getJSONArray(PUSHLOG);
                } catch (Exception e) {
                    m_pushLog = new JSONArray();
                }
                try {
                    m_matrix = new HashMap<String, float[]>();
                    JSONObject matrixies = json.getJSONObject(MATRIX);
                    Iterator<String> iterator = matrixies.keys();
                    while (iterator.hasNext()){
                        try {
                            String key = iterator.next();
                            // Each entry is read as three strings parsed to floats; a bad entry is
                            // logged and skipped while the rest still load.
                            float [] matrix = new float[3];
                            JSONArray json_matrix = matrixies.getJSONArray(key);
                            if (json_matrix != null){
                                matrix[0] = Float.parseFloat(json_matrix.getString(0));
                                matrix[1] = Float.parseFloat(json_matrix.getString(1));
                                matrix[2] = Float.parseFloat(json_matrix.getString(2));
                            }
                            m_matrix.put(key, matrix);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // move on to the next one
                        }
                    }
                } catch (Exception e) {
                    m_matrix = new HashMap<String, float[]>();
                }
            } catch (Exception e) {
                // The text is not a JSON object at all, so every section takes its default.
                m_devices = new JSONArray();
                m_views = new JSONArray();
                m_favourites = new JSONArray();
                m_features = new JSONObject();
                m_credentials = new JSONObject();
                CurrentView = ViewTypes.SixFeatured;
                m_dbVersion = 0;
                m_needReregisterForPushes = new JSONArray();
                m_pushLog = new JSONArray();
                m_matrix = new HashMap<String, float[]>();
            }
        }
        else{
            m_devices = new JSONArray();
            m_views = new JSONArray();
            m_favourites = new JSONArray();
            m_features = new JSONObject();
            m_credentials = new JSONObject();
            CurrentView = ViewTypes.SixFeatured;
            m_dbVersion = 0;
            m_needReregisterForPushes = new JSONArray();
            m_matrix = new HashMap<String, float[]>();
        }
    }

    /**
     * Inserts or replaces by ID: every stored entry with the same ID is overwritten in place,
     * keeping its position; otherwise the device is appended. The file is saved even if the loop
     * throws, for example on an entry without an ID.
     */
    public void addDevice(JSONObject device) {
        try {
            boolean exists = false;
            for(int i = 0; i < m_devices.length(); i++) {
                JSONObject d = m_devices.getJSONObject(i);
                if (d.getString(ID).equals(device.getString(ID))) {
                    m_devices.put(i, device);
                    exists = true;
                }
            }
            if (!exists) {
                m_devices.put(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveData();
    }

    /**
     * Edits the stored device object in place; an unknown id changes nothing but still rewrites
     * the file, while a null customName throws before anything is saved. A non-empty custom name
     * also overwrites the cached name, so both name keys hold it.
     */
    public void updateDevice(String deviceid, String ip, String port, String userName,
        String password, String customName, int deviceType) {
        try {
	    JSONObject device=getDevice(deviceid);
	    if (device != null){
		if (customName.length()>0 ) device.put(CACHED_NAME,customName);
		device.put(IP,ip);
		device.put(PORT,port);
		device.put(USER_NAME,userName);
		device.put(PASSWORD,password);
		device.put(CUSTOM_NAME,customName);
		device.put(TYPE,deviceType);
                
	    }
            saveData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens AddDevice with an empty password extra and the device id, flagged NEW_TASK because the
     * start comes from the Application context.
     */
    public void requestPassword(String deviceid) {

        Intent intent = new Intent(this.getApplicationContext(), AddDevice.class);
        intent.putExtra("request", EDIT_DEVICE);
        intent.putExtra(MyApplication.PASSWORD, "");
        intent.putExtra(MyApplication.DEVICE_ID, deviceid);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Removes every stored device whose ID is not in the list, walking backwards so removals do
     * not shift entries still to be visited. Each removal also clears that device's favourites,
     * view cells and matrices and saves the file.
     */
    public void syncDeviceList(ArrayList<String> list) {
        for(int i = m_devices.length() - 1; i >= 0; i--) {
            try {
                JSONObject jdevice = m_devices.getJSONObject(i);
                String id = jdevice.getString(MyApplication.ID);
                if (!list.contains(id)) {
                    removeDevice(jdevice);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the device by ID, then cascades to its cameras' matrices, favourites pointing at it
     * and view cells pointing at it. One try wraps the device and view passes, so a device without
     * a CAMERAS array or a view without VIEWS stops the remaining steps, though the file is still
     * saved.
     */
    public void removeDevice(JSONObject device) {
        try {
            String deviceID = device.getString(ID);
            for (int i = 0; i < m_devices.length(); i++) {
                JSONObject jdevice = m_devices.getJSONObject(i);
                if (jdevice.getString(ID).equals(deviceID)) {
                    JSONArray cameras = jdevice.getJSONArray(MyApplication.CAMERAS);
                    if (cameras != null){
                        for (int j = 0; j < cameras.length(); j++) {
                            JSONObject camera = cameras.getJSONObject(j);
                            if (camera != null){
                                String cameraId = camera.getString(ID);
                                if (cameraId != null){
                                    m_matrix.remove(cameraId);
                                }
                            }
                        }
                    }
                    m_devices.remove(i);
                }
            }

            // Backwards because removeFavourite deletes from this same array.
            for (int i = m_favourites.length() - 1; i >= 0; i--) {
                try {
                    JSONObject favourite = m_favourites.getJSONObject(i);
                    if (favourite.getString(DEVICE_ID).equals(deviceID)) {
                        removeFavourite(favourite);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < m_views.length(); i++) {
                JSONObject view = m_views.getJSONObject(i);
                JSONArray views = view.getJSONArray(VIEWS);
                // Backwards so removing cell j leaves the lower indices still to be checked
                // unchanged.
                for (int j = views.length() - 1; j >= 0; j--) {
                    JSONObject v = views.getJSONObject(j);
                    if (v.getString(DEVICE_ID).equals(deviceID)) {
                        views.remove(j);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveData();
    }

    /**
     * Matches on the IP string only, so an entry on the same address with any port returns true;
     * entries without an IP are ignored.
     */
    public boolean isDeviceAdded(String ip) {
        boolean exists = false;
        if (m_devices != null){
            for(int i = 0; i < m_devices.length(); i++){
                try {
                    JSONObject device = m_devices.getJSONObject(i);
                    if (ip.equals(device.getString(IP))) exists = true;
                } catch (Exception e) {
                }
            }
        }
        return exists;
    }

    public JSONArray getDevices() {
        return m_devices;
    }

    /**
     * Looks up by position in m_devices, not by ID; an out-of-range index gives null.
     */
    public JSONObject getDevice(int deviceID) {
        try {
            return m_devices.getJSONObject(deviceID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear search by ID returning the live object, so edits to the result change stored state
     * but reach the file only on a later saveData. An entry without an ID before the match makes
     * the whole lookup return null.
     */
    public JSONObject getDevice(String deviceID) {
        JSONObject device = null;
        try {
            for (int i = 0; i < m_devices.length(); i++) {
            	JSONObject d = m_devices.getJSONObject(i);
            	if (d != null){
            		if (d.getString(ID).equals(deviceID)) {
                        device = d;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return device;
    }

    /**
     * Converts the stored int TYPE through the library's fromInt; null when the device is unknown
     * or has no TYPE.
     */
    public QVISConnection.NvrSessionType getDeviceType(String deviceID){
        JSONObject device = getDevice(deviceID);
        QVISConnection.NvrSessionType type = null;
        if (device != null){
            try {
                type = QVISConnection.NvrSessionType.fromInt(device.getInt(TYPE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Position-based like getDevice(int); null for a bad index or a missing IP.
     */
    public String getDeviceIP(int deviceIndex) {
        String ip = null;
        try {
            JSONObject device = m_devices.getJSONObject(deviceIndex);
            ip = device.getString(IP);
        } catch (Exception e) {
            ip = null;
        }
        return ip;
    }

    /**
     * Appends without checking for duplicates, then marks the matching camera with isFavourite
     * true; the file is written inside setFavourite and again here.
     */
    public void addFavourite(JSONObject favourite) {
        m_favourites.put(favourite);
        setFavourite(favourite, true);
        saveData();
        Log.v("","");
    }

    /**
     * Finds the camera whose device ID and camera ID match the favourite's deviceid and ID keys
     * and sets its isFavourite flag, so a favourite needs both keys. An exception stops the search
     * but the file is still saved.
     */
    private void setFavourite(JSONObject favourite, boolean fav) {
        try {
            for(int i = 0; i < m_devices.length(); i++) {
                JSONObject device = m_devices.getJSONObject(i);
                if (device.getString(ID).equals(favourite.getString(DEVICE_ID))) {
                    JSONArray cameras = device.getJSONArray(CAMERAS);
                    for (int j = 0; j < cameras.length(); j++) {

                        JSONObject camera = cameras.getJSONObject(j);
                        if (camera.getString(ID).equals(favourite.getString(ID))) {
                            camera.put("isFavourite", fav);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("err", e.getMessage());
        }
        saveData();

    }

    /**
     * Deletes favourites with the same ID and clears the camera flag; a favourite without an ID
     * key throws at once and nothing changes.
     */
    public void removeFavourite(JSONObject favourite) {
        try {
            String id = favourite.getString(ID);
            for (int i = 0; i < m_favourites.length(); i++) {
                if (((JSONObject)m_favourites.get(i)).getString(ID).equals(id)){
                    m_favourites.remove(i);
                }
            }
            setFavourite(favourite, false);
            saveData();
        } catch (Exception e) {
        }
    }

    public JSONArray getFavourites() {
        return m_favourites;
    }

    /**
     * Returns the live CAMERAS array of the device with this ID, or null if none matches or an
     * entry is malformed.
     */
    public JSONArray getCameras(String deviceID) {
        try {
            for(int i = 0; i < m_devices.length(); i++) {
                JSONObject device = m_devices.getJSONObject(i);
                if (device.getString(ID).equals(deviceID)) {
                    return device.getJSONArray(CAMERAS);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public int getViewCount() {
        return m_views.length();
    }

    /**
     * Guarantees at least one view: an empty list gets a FourFeatured view with no cells. Saves on
     * every call, even when nothing changed.
     */
    public JSONArray getViews() {
        try {
            if (m_views.length() == 0) {
                JSONObject view = new JSONObject();
                view.put(VIEW_TYPE, ViewTypes.FourFeatured.getValue() );
                view.put(VIEWS, new JSONArray());
                m_views.put(view);
            }
            saveData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_views;
    }
    
    /**
     * Empty array rather than null for a bad index or a view without cells, so callers can iterate
     * directly.
     */
    public JSONArray getCamerasForView(int index) {
        try {
            return m_views.getJSONObject(index).getJSONArray(VIEWS);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Clears the cell first, so each cell id holds one camera per view, then appends an entry with
     * cellid, cameraid and deviceid. A missing view gets a new FourFeatured view;
     * JSONArray.put(index, value) pads with nulls past the end, so index 3 on a two-view list
     * leaves index 2 null.
     */
    public void addCameraToView(String deviceid, String cameraid, int viewindex, int cellID) {
        try {
            // Also saves the file, before the new entry is added.
            removeCameraFromView(viewindex, cellID);

            JSONObject view = null;
            try {
                view = m_views.getJSONObject(viewindex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (view == null) {

                view = new JSONObject();

                view.put(VIEW_TYPE, ViewTypes.FourFeatured.getValue() );
            }
            JSONArray views = null;
            try {
                views = view.getJSONArray(VIEWS);
            } catch (Exception e) {
            }
            if (views == null) {
                views = new JSONArray();
            }

            JSONObject app_view = new JSONObject();
            app_view.put(CELL_ID, cellID);
            app_view.put(CAMERA_ID, cameraid);
            app_view.put(DEVICE_ID, deviceid);

            views.put(app_view);
            view.put(VIEWS, views);

            m_views.put(viewindex, view);

            saveData();
        } catch (Exception e) {
            Log.v("err", e.getMessage());
        }
    }

    /**
     * Deletes the entry with this cell id; a bad view index is ignored, but the file is saved
     * either way.
     */
    public void removeCameraFromView(int viewindex, int cellID) {
        try {
            JSONObject view = m_views.getJSONObject(viewindex);
            JSONArray views = view.getJSONArray(VIEWS);
            for (int i = 0; i < views.length(); i++) {
                JSONObject cell = views.getJSONObject(i);
                if (cell.getInt(CELL_ID) == cellID) {
                    views.remove(i);
                    view.put(VIEWS, views);
                    m_views.put(viewindex, view);
                }
            }
        } catch (Exception e) {
        }
        saveData();
    }

    /**
     * Exchanges the cell ids of the two entries, so their cameras change places in the grid. Both
     * tests read the original cellID, so an entry just set to cellID2 is not switched back.
     * Example: swapping 0 and 3 turns the 0 entry into 3 and the 3 entry into 0; if only one
     * exists it simply moves.
     */
    public void swapCells(int cellID1, int cellID2, int viewindex) {
        try {

            JSONObject view = m_views.getJSONObject(viewindex);
            JSONArray views = view.getJSONArray(VIEWS);
            for (int i = 0; i < views.length(); i++) {
                JSONObject cell = views.getJSONObject(i);
                int cellID = cell.getInt(CELL_ID);
                if (cellID == cellID1) {
                    cell.put(CELL_ID, cellID2);
                }
                if (cellID == cellID2) {
                    cell.put(CELL_ID, cellID1);
                }
                views.put(i, cell);
            }
            view.put(VIEWS, views);
            m_views.put(viewindex, view);

            saveData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getView(int viewindex) {
        try {
            return m_views.getJSONObject(viewindex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serialises every field except Thumbnails and the push event state into one object and
     * overwrites the data file, so each caller's change is persisted together with all others. A
     * null matrix is written as an empty array, which init(File) then fails to parse and skips.
     */
    private void saveData() {

        JSONObject json = new JSONObject();
        try {
            json.put(DEVICES, m_devices);
            json.put(VIEWS, m_views);
            json.put(FAVOURITES, m_favourites);
            json.put(FEATURES, m_features);
            json.put(CREDENTIALS, m_credentials);
            json.put(CURRENT_VIEW, CurrentView.getValue());
            json.put(DB_VERSION, m_dbVersion);
            json.put(NEEDPUSH, m_needReregisterForPushes);
            json.put(PUSHLOG, m_pushLog);
            JSONObject matrix = new JSONObject();
            Iterator<String> iterator = m_matrix.keySet().iterator();
            while (iterator.hasNext()){
                String key = iterator.next();
                JSONArray json_matrix = new JSONArray();
                float [] m = m_matrix.get(key);
                if (m != null){
                    json_matrix.put(0, m[0]);
                    json_matrix.put(1, m[1]);
                    json_matrix.put(2, m[2]);                    
                }
                matrix.put(key, json_matrix);
            }
            json.put(MATRIX, matrix);

            U.writeFile(m_dataFile, json.toString());

        } catch (Exception e) {
            Log.v("err", e.getMessage());
        }

    }

    /**
     * Builds a smaller export of devices, views, favourites and the push log; credentials,
     * features and matrices are left out. Returns null if building fails.
     */
    protected String getData() {

        JSONObject data = new JSONObject();

        try {

            data.put(DEVICES, m_devices);
            data.put(VIEWS, m_views);
            data.put(FAVOURITES, m_favourites);
            data.put(PUSHLOG, m_pushLog);
            return data.toString();

        } catch (Exception e) {

            Log.v("err", e.getMessage());
            return null;
        }

    }

    /**
     * View index -1 is reserved for a pending push event: with an event camera set, it is returned
     * directly. Otherwise finds the entry with this cell id in the view, then the camera with its
     * camera id inside the device with its device id; null when the cell is empty, the ids match
     * nothing, or any lookup throws.
     */
    public JSONObject getConfigForCell(int currentView, int cellid) {

        if (currentView == -1 && m_eventCamera != null){
        	return m_eventCamera;
        }
        
        try {
            JSONObject v = m_views.getJSONObject(currentView);
            JSONArray a = v.getJSONArray(VIEWS);

            JSONObject cell = null;
            for(int i = 0; i < a.length(); i++) {
                cell = a.getJSONObject(i);
                // cell is reset to null on each miss, so leaving the loop without a break means
                // not found.
                if (cell.getInt(CELL_ID) == cellid) break;
                else cell = null;
            }

            if (cell != null) {

                String deviceid = cell.getString(DEVICE_ID);
                String cameraid = cell.getString(CAMERA_ID);
                JSONObject cctv = null;
                for (int i = 0; i < m_devices.length(); i++) {

                    JSONObject device = m_devices.getJSONObject(i);
                    if (device.getString(ID).equals(deviceid)) {
                        JSONArray cameras = device.getJSONArray(CAMERAS);
                        for (int k = 0; k < cameras.length(); k++) {
                            JSONObject camera = cameras.getJSONObject(k);
                            if (camera.getString(ID).equals(cameraid)) {
                                cctv = camera;
                            }
                        }
                    }

                }
                return  cctv;
            } else {
                return null;
            }
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Sets the layout of the view at this index, creating it with no cells if absent; the stored
     * number is getValue(), 0 for One up to 6 for FourByFour.
     */
    public void setViewType(int currentView, ViewTypes count) {
        JSONObject v = null;
        try {
            v = m_views.getJSONObject(currentView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (v == null) {
            v = new JSONObject();
            try {
                v.put(VIEWS, new JSONArray());
            } catch (Exception e) {
            }
        }
        try {
            v.put(VIEW_TYPE, count.getValue());
            m_views.put(currentView, v);
            saveData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Grid layouts. getValue subtracts 1 from the constructor value, so the saved number equals
     * the ordinal and ViewTypes.values()[n] in init(File) decodes it.
     */
    protected enum ViewTypes {
        One(1),
        TwoByTwo(2),
        FourFeatured(3),
        SixFeatured(4),
        ThreeByThree(5),
    	ThreeByFour(6),
    	FourByFour(7);

        final private int value;

        ViewTypes(int val) {
            value = val;
        }

        public int getValue() {
            return value - 1;
        }
    }

    /**
     * Merges a live camera list into the stored device, with deviceInfo[0] as the name and
     * deviceInfo[1] as the serial number. Cameras pair by position: if the stored camera at index
     * i has the same number, its name, ptz and mic are refreshed, otherwise it is left as is.
     * Extra cameras are appended: 4 stored and 6 reported makes entries 4 and 5 new. An unknown
     * deviceID throws on the first use of device and nothing is saved.
     */
    public void updateNvrConfig(NVRCamera[] cameras, String deviceID, String [] deviceInfo) {

        try {
            JSONObject device = getDevice(deviceID);
            
            if (deviceInfo != null && deviceInfo.length > 1){
                device.put(SERIAL_NUMBER, deviceInfo[1]);
            }
            
            if (deviceInfo != null && !device.getString(CACHED_NAME).equals(deviceInfo[0])){
	        	device.put(CACHED_NAME, deviceInfo[0]);
            }
                        
            JSONArray m_cameras = device.getJSONArray(CAMERAS);

            JSONObject camera = null;
            for (int i = 0; i < cameras.length; i++) {

                NVRCamera c = cameras[i];

                if (i < m_cameras.length()) {
                    try {
                        camera = m_cameras.getJSONObject(i);
                    } catch (Exception e) {
                    }

                    if (camera != null && camera.getInt(NUMBER) == c.number) {
                        String name = c.name;
                        if (!camera.getString(CACHED_NAME).equals(name)) {
                        	camera.put(CACHED_NAME, name);
                        }
                        // PTZ is true when either pan/tilt or zoom is available.
                        boolean ptz = c.isPanTiltEnabled || c.isZoomEnabled;
                        if (camera.getBoolean(PTZ) != ptz) {
                        	camera.put(PTZ, ptz);
                        }
                        boolean mic = c.isAudioEnabled;
                        if (camera.getBoolean(MIC) != mic) {
                        	camera.put(MIC, mic);
                        }
                    }
                } else {
                    camera = new JSONObject();
                    // The ID is the decimal text of Math.random(), unlike the GUIDs carried by
                    // imported cameras.
                    camera.put(ID, "" + Math.random());
                    camera.put(DEVICE_ID, deviceID);
                    camera.put(CACHED_NAME, c.name);
                    camera.put(NUMBER, c.number);

                    boolean ptz = c.isPanTiltEnabled || c.isZoomEnabled;
                    boolean mic = c.isAudioEnabled;

                    camera.put(PTZ, ptz);
                    camera.put(MIC, mic);
                    camera.put(AUDIO, false);
                    camera.put(SERIAL_NUMBER, "");
                    m_cameras.put(camera);
                }
            }
            
            saveData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a device in the DB_ key layout, matches its device_guid against stored IDs, and either
     * appends a converted copy or rewrites the existing object in place. On update the stored
     * password is kept because addPw is false.
     */
    public void addOrUpdateDevice(JSONObject device) {
    	if (device !=null){
        	try {
        		String deviceid = device.getString(DB_DEVICE_GUID);
        		JSONObject existing = null;
            	try {
					existing = getDevice(deviceid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
        		if (existing == null){
        			JSONObject newDevice = transferDataFromAPIDeviceToDBDevice(device, new JSONObject(), true);
        			// A failed conversion returns null and nothing is appended.
        			if (newDevice != null) m_devices.put(newDevice);
        		}
        		else{
        			transferDataFromAPIDeviceToDBDevice(device, existing, false);
        		}
        		saveData();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Copies device fields under the local keys, then rebuilds the camera list from scratch, so
     * cameras absent from the input disappear and camera keys such as isFavourite are dropped. A
     * missing string is passed to put as null, which removes that key; a missing type id makes
     * parseInt throw and the result null, after ID and name have already been written on the
     * update path.
     */
    private JSONObject transferDataFromAPIDeviceToDBDevice(JSONObject device, JSONObject jdevice, boolean addPw){
		try {
	        jdevice.put(ID, tryGetJSONString(DB_DEVICE_GUID, device));
	        jdevice.put(CACHED_NAME, tryGetJSONString(DB_DEVICE_CACHED_NAME, device));
	        jdevice.put(TYPE, Integer.parseInt(tryGetJSONString(DB_DEVICE_TYPE_ID, device )));
	        jdevice.put(IP, tryGetJSONString("ip", device));
	        jdevice.put(PORT, tryGetJSONString("port", device));
	        jdevice.put(USER_NAME, tryGetJSONString(DB_USERNAME, device));
			jdevice.put(CUSTOM_NAME, tryGetJSONString(DB_CUSTOM_NAME, device));
			if (addPw){
				jdevice.put(PASSWORD, tryGetJSONString(DB_DEVICE_PASSWORD, device));
			}
			
			JSONArray cameralist = new JSONArray();
			
			JSONArray cams = device.getJSONArray(CAMERAS);
			for (int j = 0; j < cams.length(); j++) {
	            JSONObject obj = cams.getJSONObject(j);
	            if (obj != null){
	                JSONObject camera = new JSONObject();
	                camera.put(ID, obj.getString(DB_CAMERA_GUID));
	                camera.put(DEVICE_ID, obj.getString(DB_DEVICE_GUID));
	                camera.put(CACHED_NAME, obj.getString(DB_CAMERA_CACHED_NAME));
	                camera.put(NUMBER, Integer.parseInt(obj.getString(DB_NUMBER)));
	                // ptz, mic and audio are read as ints and stored as booleans, non-zero meaning
	                // true.
	                int ptz = U.objectAsInt(obj.get(PTZ));
					camera.put(PTZ, ptz != 0);
					int mic = U.objectAsInt(obj.getInt(MIC));
					camera.put(MIC, mic != 0);
					int audio = U.objectAsInt(obj.getInt(AUDIO));
					camera.put(AUDIO, audio != 0 );
					camera.put(SERIAL_NUMBER, obj.getString(DB_SERIAL_NUMBER));
	                cameralist.put(camera);
	            }
	        }

			jdevice.put(CAMERAS, cameralist);
		} catch (Exception e) {
			e.printStackTrace();
			jdevice = null;
		}
		return jdevice;
    }
    
    /**
     * Replaces the device list wholesale from a DB_ key data set, also taking its dbversion and
     * features. Views, favourites and matrices are kept, so cells may still refer to devices no
     * longer present. A failure after m_devices is reset leaves a partial list in memory and skips
     * the save.
     */
    public void importData(JSONObject data) {

        try {

            JSONArray all_devices = data.getJSONArray(DEVICES);

            m_dbVersion = data.getInt(DB_VERSION);

            m_devices = new JSONArray();
            m_features = data.getJSONObject(FEATURES);
            
            for(int i = 0; i < all_devices.length(); i++) {

                JSONObject jdevice = all_devices.getJSONObject(i);

                JSONObject device = new JSONObject();

                if (jdevice != null){

	                device.put(ID, tryGetJSONString(DB_DEVICE_GUID, jdevice));
	                device.put(CACHED_NAME, tryGetJSONString(DB_DEVICE_CACHED_NAME, jdevice));
	                device.put(TYPE, Integer.parseInt(tryGetJSONString(DB_DEVICE_TYPE_ID, jdevice)));
	                device.put(IP, tryGetJSONString("ip", jdevice));
	                device.put(PORT, tryGetJSONString("port", jdevice));
	                device.put(USER_NAME, tryGetJSONString(DB_USERNAME, jdevice));
	                device.put(PASSWORD, tryGetJSONString(DB_DEVICE_PASSWORD, jdevice));

	                JSONArray cameralist = new JSONArray();

	                JSONArray cams = jdevice.getJSONArray(CAMERAS);
	                for (int j = 0; j < cams.length(); j++) {

	                    JSONObject obj = cams.getJSONObject(j);
	                    if (obj != null){
	                        JSONObject camera = new JSONObject();
	                        camera.put(ID, obj.getString(DB_CAMERA_GUID));
	                        camera.put(MyApplication.DEVICE_ID, obj.getString(DB_DEVICE_GUID));
	                        camera.put(MyApplication.CACHED_NAME, obj.getString(DB_CAMERA_CACHED_NAME));
	                        camera.put(MyApplication.NUMBER, Integer.parseInt(obj.getString(DB_NUMBER)));
	                        int ptz = U.objectAsInt(obj.get(PTZ));
							camera.put(PTZ, ptz != 0);
							int mic = U.objectAsInt(obj.getInt(MIC));
							camera.put(MIC, mic != 0);
							int audio = U.objectAsInt(obj.getInt(AUDIO));
							camera.put(AUDIO, audio != 0 );
							camera.put(SERIAL_NUMBER, obj.getString(DB_SERIAL_NUMBER));
	                        cameralist.put(camera);
	                    }
	                }

	                device.put(CAMERAS, cameralist);
	                m_devices.put(device);
                }
            }

            saveData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null instead of throwing when the key is missing.
     */
    private String tryGetJSONString (String name, JSONObject obj){
        String data = null;
        try {
            data = obj.getString(name);
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Stored in the credentials section and written with everything else.
     */
    public void saveCredentials(String username, String password) {

        try {
            m_credentials.put(USER_NAME, username);
            m_credentials.put(PASSWORD, password);
            saveData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Null when either value has never been saved.
     */
    public String[] getCredentials() {

        try {
            String[] credentials = new String[2];
            credentials[0] = m_credentials.getString(USER_NAME);
            credentials[1] = m_credentials.getString(PASSWORD);
            return credentials;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public void setDBVersion(int version) {
        m_dbVersion = version;
        saveData();
    }

    public String getLoginString() {
    	
    	try {
            return "user_email=" + URLEncoder.encode(m_credentials.getString(USER_NAME), "UTF-8") + "&user_password=" + URLEncoder.encode(m_credentials.getString(PASSWORD), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    	
    }

    public String[] getUserAndPassword() {

        try {

            String[] credentials = new String[2];

            credentials[0] = m_credentials.getString(USER_NAME);
            credentials[1] = m_credentials.getString(PASSWORD);

            return credentials;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public int getDBVersion() {
        return m_dbVersion;
    }

    /**
     * Clears all stored sections, credentials included, and writes the empty state; CurrentView
     * and the file path are kept.
     */
    public void signOut() {
        init();
        saveData();
    }

    public JSONObject getFeatures() {
        
        return m_features;
    }

    public void setFeatures(JSONObject features){
        m_features = features;
        FeaturesController.kill();
        saveData();
    }

    /**
     * With the multiple-devices feature any device is allowed; otherwise only the first stored
     * device is, and an empty list gives false.
     */
    public boolean canUseDevice(String deviceid) {
        
    	if (FeaturesController.getInstance().canHaveMultipleDevices()){
            return true;
        
    	} else {

    		try {
                JSONObject json = m_devices.getJSONObject(0);
                if (deviceid.equals(json.getString(ID))){
                    return true;
                }
    		} catch (Exception e) {
    			e.printStackTrace();
    			return false;
            }
    	}
        return false;
    }

    /**
     * Queues a request for each device whose ispush flag is true, copying its deviceid key;
     * devices lacking either key are skipped through the caught exception. It appends without
     * clearing, so a second call queues the same devices again.
     */
    public void populateNeedPushList() {
        for(int i = 0; i < m_devices.length(); i++) {
            try {
                JSONObject jdevice = m_devices.getJSONObject(i);
                boolean needsPush = jdevice.getBoolean(ISPUSH);
                if (needsPush) {
                    JSONObject request = new JSONObject();
                    request.put(DEVICE_ID, jdevice.getString(DEVICE_ID));
                    request.put(ISTRYING, false);
                    m_needReregisterForPushes.put(request);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveData();
    }

    /**
     * True only if an entry for this device exists with istrying false.
     */
    public boolean needToRegisterWithNVR(String deviceid) {
        boolean res = false;
        for(int i = 0; i < m_needReregisterForPushes.length(); i++) {
            try {
                JSONObject request = m_needReregisterForPushes.getJSONObject(i);
                if (request != null && request.getString(DEVICE_ID).equals(deviceid)){

                    boolean istrying = request.getBoolean(ISTRYING);
                    if (!istrying) {
                        res = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Drops queued requests for this device and saves.
     */
    public void removeFromPushRecipients(String deviceid) {
        for(int i = 0; i < m_needReregisterForPushes.length(); i++) {
            try {
                JSONObject request = m_needReregisterForPushes.getJSONObject(i);
                if (request.getString(DEVICE_ID).equals(deviceid)) {
                    m_needReregisterForPushes.remove(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveData();
    }


    /**
     * Appends the message's "data" payload string; the log is kept in the file and included in
     * getData.
     */
    public void logPush(RemoteMessage message) {
        if (m_pushLog == null){
            m_pushLog = new JSONArray();
        }
        m_pushLog.put(message.getData().get("data"));
        saveData();
    }

    /**
     * The serial number is set by updateNvrConfig; devices without one are skipped.
     */
    public String getDeviceIDFromDeviceSerial(String deviceSerialNumber) {

        for(int i = 0; i < m_devices.length(); i++) {
            try {
               JSONObject device = m_devices.getJSONObject(i);
               if (device != null){
                   String snum = device.getString(SERIAL_NUMBER);
                   if (snum.equals(deviceSerialNumber)){
                       return device.getString(ID);
                   }
               }
            } catch (Exception e) {
                continue;
            }
        }
        return null;
    }

	public boolean shouldShowPushEvent() {
		return m_eventCamera != null;
	}

	/**
	 * Parses the event's timeval string as a long; -1 when there is no event or the value is not a
	 * number.
	 */
	public long getEventTime() {
		long val = -1;
    	try {
            val = m_pushEvent != null ? Long.parseLong(m_pushEvent.getString("timeval")) : -1;
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return val;
	}

	/**
	 * Stores the event, then finds the first device whose serialnumber equals the event's and,
	 * inside it, the camera whose number equals source_id parsed as an int, so source_id "2"
	 * selects camera number 2. When no camera matches, m_eventCamera keeps its earlier value.
	 */
	public void setPusEvent(JSONObject event) {
		m_pushEvent = event;
		
		
		for (int i = 0; i < m_devices.length(); i++){
			try {
				 JSONObject device = m_devices.getJSONObject(i);
				 if (device.getString(SERIAL_NUMBER).equals(m_pushEvent.getString(SERIAL_NUMBER))){
					 JSONArray cameras = device.getJSONArray(CAMERAS);
					 for (int c = 0; c < cameras.length(); c++){
						 JSONObject camera = cameras.getJSONObject(c);
						 if (camera.getInt(NUMBER) == Integer.parseInt(m_pushEvent.getString("source_id"))){
							 m_eventCamera = camera;
							 break;
						 }
					 }
					 break;
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets a "push" key, separate from the ispush key read by populateNeedPushList; an unknown id
	 * throws inside and nothing is saved.
	 */
	public void setPushForDevice(String deviceid, boolean push) {
		try {
			JSONObject device = getDevice(deviceid);
			device.put("push", push);
			saveData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the caller's array itself, so later changes to it appear in the next save.
	 */
	public void saveMatrix(float[] matrix, String cameraID) {
		m_matrix.put(cameraID, matrix);
		saveData();
	}
	
	/**
	 * Null for a camera with no saved matrix.
	 */
	public float [] getMatrix(String cameraID) {
		float [] matrix = null;
		try {
			matrix = m_matrix.get(cameraID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return matrix;
	}
}
