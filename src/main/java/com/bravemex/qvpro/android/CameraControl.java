/*
 * Streams live and recorded video from network video recorders and hands decoded frames to
 * registered views as Bitmaps. A single shared instance keeps one DeviceController per recorder ID
 * and one CameraController per camera ID, and applies playback commands to all camera controllers
 * at once. A DeviceController owns a QVISConnection, logs in on demand from the device JSON held
 * by MyApplication, and uses a shared lock to serialize requests on that connection. A started
 * CameraController runs an UpdateImageTask on a cached thread pool. The task logs in, opens a
 * stream, pulls frame packets, splits them at separator byte patterns, feeds the pieces to a
 * MediaCodec decoder and converts the decoded YUV output to RGB. Delegates hear about state,
 * resolution and bad-login events through progress updates, and removing the last delegate
 * schedules the task to stop two seconds later.
 */
package com.bravemex.qvpro.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.util.Log;

import com.appsinthesky.qvisapi.NVRCamera;
import com.appsinthesky.qvisapi.NVRFrame;
import com.appsinthesky.qvisapi.QVISConnection;
import com.appsinthesky.qvisapi.QVISException;
import com.appsinthesky.qvisapi.QVISLoginException;
import com.appsinthesky.qvisapi.QVISLoginOrDVRException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Both controller maps are created lazily on first use, so every method that reads them checks for
 * null first.
 */
public class CameraControl {

    /**
     * Callbacks run on the UI thread from onProgressUpdate: updateUI answers a "RESCHANGE"
     * progress value, and cameraStateChanged answers every other progress value.
     */
    protected interface ICameraStreamDelegate
    {
        void cameraStateChanged(CameraController controller);
        public void updateUI();
    }

    /**
     * Thrown by keepTryingTaskAndHandleException when an I/O failure means the stream must be
     * reopened; doInBackground catches it as a plain Exception and goes back through login and
     * stream opening.
     */
    private class ReconnectionRequiredException extends Exception
    {
        public ReconnectionRequiredException()
        {
            super();
        }
    }
    /**
     * Signals that credentials were rejected; doInBackground reacts by publishing "BADLOGIN" so
     * the application can ask for a password.
     */
    private class LoginRequiredException extends Exception
    {
        public LoginRequiredException()
        {
            super();
        }
    }

    /**
     * A unit of connection work that keepTryingTaskAndHandleException runs while holding the
     * device's data-stream lock.
     */
    private interface Task<T>
    {
        T run() throws QVISException, IOException, Exception;
    }

    /**
     * doLoginIfRequired moves NotLoggedIn to LoggingIn and then to LoggedIn, or back to
     * NotLoggedIn on failure; loginErrorDetected and disconnect also reset it to NotLoggedIn.
     */
    protected enum LoginState
    {
        NotLoggedIn,
        LoggingIn,
        LoggedIn
    }

    /**
     * Keyed by device ID; entries are added by deviceControllerFor and by the CameraController
     * constructor, so cameras on the same recorder share one controller and one connection.
     */
    private Hashtable<String, DeviceController> m_deviceControllers;

    /**
     * Per-recorder connection and login state shared by all CameraControllers whose "deviceid"
     * matches.
     */
    public class DeviceController
    {
        /**
         * Set under the data-stream lock just before each login; keepTryingTaskAndHandleException
         * compares it with a failed run's start time to decide whether a simple retry is enough.
         */
        private long m_lastLoginAttempt = 0;
        public long getLastLoginAttempt() { return m_lastLoginAttempt; }

        private String m_password;
        /**
         * While true, shouldStop returns true for every streaming task of this device, so all its
         * streams stop until setLoginBad(false) is called.
         */
        private boolean m_badLogin = false;
        public void setLoginBad(boolean v) { m_badLogin = v; }

        private String m_ip;
        private String m_port;
        private String m_userName;
        private LoginState m_loginState = LoginState.NotLoggedIn;
        /**
         * Guards login state transitions so only one thread performs a login at a time.
         */
        private final Object m_loginSyncBlock = new Object();

        private String DeviceID;

        /**
         * Public lock that serializes requests on the shared connection; the streaming task,
         * thumbnail fetch and push unregistration all take it before using the connection.
         */
        public final Object m_dataStreamSyncBlock = new Object();


        public QVISConnection getQVISConnection()
        {
            // Recreates the connection only if the field has been cleared; otherwise it returns
            // the instance created with the controller.
            if(m_qvisConnection == null) m_qvisConnection = new QVISConnection();
            return m_qvisConnection;
        }

        private QVISConnection m_qvisConnection = new QVISConnection();

        /**
         * Forces the next doLoginIfRequired call to perform a full login again.
         */
        protected void loginErrorDetected()
        {
            synchronized(m_loginSyncBlock)
            {
                m_loginState = LoginState.NotLoggedIn;
            }
        }

        /**
         * The login state is reset before disconnecting, and disconnect errors are swallowed, so
         * even a dead connection leaves the controller ready to log in again.
         */
        protected void disconnect()
        {
            loginErrorDetected();
            try {m_qvisConnection.disconnect();} catch (Exception ex){}
        }

        public DeviceController(String DeviceID) {
            this.DeviceID = DeviceID;
        }

        /**
         * Returns true at once when already logged in. Otherwise it reads "ip", "port", "un", "pw"
         * and "type" from the stored device JSON, logs in, then fetches the recorder name/ID and
         * camera list and hands them to the application. It throws LoginRequiredException when
         * login returns false or any QVISException occurs, and returns false for other failures
         * such as a missing JSON key or an unresolvable host.
         */
        boolean doLoginIfRequired() throws LoginRequiredException
        {
            // Fast path read without taking the lock.
            if(m_loginState == LoginState.LoggedIn) return true;
            // Another thread is logging in: wait for it to finish and report its outcome; a failed
            // login returns false here without a second attempt.
            if(m_loginState == LoginState.LoggingIn)
            {
                synchronized(m_loginSyncBlock)
                {
                    return (m_loginState == LoginState.LoggedIn);
                }
            }

            synchronized(m_loginSyncBlock)
            {
                // Re-checked after acquiring the lock because the thread that held it may have
                // just finished logging in.
                if(m_loginState == LoginState.LoggedIn) return true;
                m_loginState = LoginState.LoggingIn;

                try
                {
                    MyApplication app = MyApplication.getApplication();
                    JSONObject oDevice = app.getDevice(DeviceID);

                    String ip = oDevice.getString("ip");
                    String port = oDevice.getString("port");
                    String userName = oDevice.getString("un");
                    String password = oDevice.getString("pw");
                    // The integer type becomes the session type that later picks the separator
                    // pattern used to split frame data.
                    QVISConnection.NvrSessionType sessionType = QVISConnection.NvrSessionType.fromInt(oDevice.getInt("type"));

                    NVRCamera cameras[];
                    String[] DVRNameAndID;

                    boolean success = false;
                    synchronized (m_dataStreamSyncBlock)
                    {
                        // Recorded before the login call so that stream requests that fail after
                        // this point are treated as retryable.
                        m_lastLoginAttempt = System.currentTimeMillis();
                        String relay = "qp2p://";
                        if (ip.startsWith(relay))
                        {
                            String ipOnly = ip.replace(relay, "");
                            success = m_qvisConnection.login(sessionType, null, -1, ipOnly, userName, password);
                        } else {
                            // InetAddress resolves the host name; an unknown host throws, and the
                            // generic catch below turns that into a false return.
                            ip = U.ipv6ToIPv4(InetAddress.getByName(ip).getHostAddress());
                            // A port that does not parse, such as "", stays -1.
                            int nPort = -1;
                            try {
                                nPort = Integer.parseInt(port);
                            } catch (Exception ex) {
                            }
                            success = m_qvisConnection.login(sessionType, ip, nPort, null, userName, password);
                        }
                    }
                    // The state is reset before throwing so that a later call attempts the login
                    // again instead of waiting on LoggingIn.
                    if(!success)
                    {
                        m_loginState = LoginState.NotLoggedIn;
                        throw new LoginRequiredException();
                    }
                    // The state becomes LoggedIn before the camera list is fetched; if
                    // getCameraInfo throws a QVISException, the catch below resets it to
                    // NotLoggedIn.
                    synchronized (m_dataStreamSyncBlock)
                    {
                        DVRNameAndID = m_qvisConnection.getDVRNameAndID();
                        m_loginState = LoginState.LoggedIn;
                        cameras = m_qvisConnection.getCameraInfo();
                    }
                    app.updateNvrConfig(cameras, DeviceID, DVRNameAndID);

                    // Push registration follows the device's "push" flag, and a missing flag
                    // counts as false and unregisters. Any failure here is ignored, so it never
                    // undoes a successful login, and a null or empty token skips the step.
                    try {
                        String token = FirebaseInstanceId.getInstance().getToken();
                        if (token != null && token.length()>0) {
                            boolean post = false;
                            try {
                                post = oDevice.getBoolean("push");
                            } catch (Exception ex) {}
                            if(post){
                                getQVISConnection().registerPushNotify(token);
                            } else {
                                getQVISConnection().unregisterPushNotify(token);
                            }
                        }
                    }catch (Exception ex){
                    }
                    return true;
                }catch (LoginRequiredException ex)
                {
                    // Rethrown as-is so the generic Exception handler below does not turn a
                    // credential failure into a false return.
                    ex.printStackTrace();
                    throw ex;
                }catch (QVISException ex)
                {
                    // Any QVISException during login or the follow-up configuration requests is
                    // reported as a credential problem.
                    ex.printStackTrace();
                    Log.i("LoginRequiredException", "a "+ex.getClass()+"s="+ex.getQVISStatus()+" t="+ex.toString());
                    m_loginState = LoginState.NotLoggedIn;
                    throw new LoginRequiredException();
                }catch (Exception ex)
                {
                    // A false return reaches the streaming task's login step, which turns it into
                    // an IOException and retries after a one-second wait.
                    Log.i("LoginRequiredException", "b");
                    ex.printStackTrace();
                    m_loginState = LoginState.NotLoggedIn;
                    return false;
                }
            }
        }

        /**
         * Returns null when the application has no camera list for this device, when login fails,
         * or on any error, including null or undecodable image bytes.
         */
        public Bitmap getThumbnailForCamera(String cameraName, int res) {
            if (MyApplication.getApplication().getCameras(DeviceID) != null) {
                try {
                    if (doLoginIfRequired())
                    {
                        byte[] source;
                        synchronized (m_dataStreamSyncBlock) {
                            source = getQVISConnection().getThumbnail(res, cameraName);
                        }
                        return BitmapFactory.decodeByteArray(source, 0, source.length);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Does nothing without a push token; otherwise logs in if needed and unregisters the
         * token, logging any failure.
         */
        public void removePushRegistration(){
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                try {
                    if (doLoginIfRequired())
                    {
                        synchronized (m_dataStreamSyncBlock) {
                            getQVISConnection().unregisterPushNotify(token);
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

    }



    /**
     * Lazily creates both the map and the controller for a new ID; a null ID returns null because
     * Hashtable rejects null keys.
     */
    public DeviceController deviceControllerFor(String deviceID)
    {
        if (deviceID != null) {
            if (m_deviceControllers == null) m_deviceControllers = new Hashtable<String, CameraControl.DeviceController>();
            DeviceController device = m_deviceControllers.get(deviceID);
            if (device == null) {
                device = new DeviceController(deviceID);
                m_deviceControllers.put(deviceID, device);
            }
            return device;
        }
        return null;
    }

    /**
     * Keyed by each camera JSON's "ID" value; filled by controllerFor.
     */
    private Hashtable<String, CameraController> m_cameraControllers;
    private Hashtable<String, Bitmap> m_currentFrames;

    static private CameraControl _cameraControl;

    public static Executor getExecutor()
    {
        return CameraExecutor;
    }
    /**
     * A cached pool starts a new thread whenever none is idle, so each long-running streaming task
     * occupies its own thread until it returns.
     */
    protected static Executor CameraExecutor = Executors.newCachedThreadPool();

    /**
     * Lazily creates the shared instance on first call.
     */
    public static CameraControl getInstance()
    {
        if (_cameraControl == null) _cameraControl = new CameraControl();
        return _cameraControl;
    }

    /**
     * Reports the playback flag of whichever controller the Hashtable's key enumeration yields
     * first, so the result reflects that one controller only.
     */
    protected boolean isPlayback()
    {
        if (m_cameraControllers != null && m_cameraControllers.size() > 0)
        {
            return m_cameraControllers.get(m_cameraControllers.keys().nextElement()).m_isPlayback;
        }
        return false;
    }

    /**
     * Each controller seeks back by the given number of minutes; see
     * CameraController.instantPlayback for the offset arithmetic.
     */
    public void instantPlayback(int amountMinutes)
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                m_cameraControllers.get(key).instantPlayback(amountMinutes);
            }
        }
    }

    /**
     * Each controller switches to playback at normal speed from the given UTC time.
     */
    public void playbackAbsoluteTime(long utcTime)
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                m_cameraControllers.get(key).playbackAbsoluteTime(utcTime);
            }
        }
    }

    /**
     * Resumes normal-speed playback on every controller.
     */
    public void play()
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                m_cameraControllers.get(key).play();
            }
        }
    }

    /**
     * Sets playback speed 0 on every controller; the frame loop then stops fetching after an empty
     * result until the parameters change again.
     */
    public void pause()
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                m_cameraControllers.get(key).pause();
            }
        }
    }

    /**
     * Forwards to spinOn, which only acts on controllers already in playback.
     */
    public void fastForward()
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                m_cameraControllers.get(key).spinOn();
            }
        }
    }
    /**
     * Steps every controller's rewind speed; rewind switches a live controller into playback.
     */
    public void rewind()
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                m_cameraControllers.get(key).rewind();
            }
        }
    }
    /**
     * Clears the playback flag, which makes each streaming loop close its playback stream and
     * reopen a live one.
     */
    public void returnToLive()
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                CameraController camera = m_cameraControllers.get(key);
                if(camera != null) camera.returnToLive();
            }
        }
    }

    /**
     * Setting resolution 1 makes each running loop see a resolution change, close its stream and
     * reopen it.
     */
    public void resetToSD()
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                CameraController camera = m_cameraControllers.get(key);
                if(camera != null) camera.resetToSD();
            }
        }
    }

    /**
     * Finds or creates the camera's controller and registers the requester, which also starts or
     * revives the stream; any exception returns false.
     */
    public boolean startReceivingStream(CameraViewFrag requester, JSONObject cameraItem)
    {
        try
        {
            CameraController controller = controllerFor(cameraItem);

            controller.addStreamDelegate(requester);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removing the last delegate does not stop the stream at once; it gives the task a two-second
     * deadline so a quick re-add can keep it.
     */
    public void stopReceivingStream(CameraViewFrag requester, JSONObject cameraItem)
    {
        try
        {
            String cameraID = cameraItem.getString("ID");
            if(m_cameraControllers == null) m_cameraControllers = new Hashtable<String, CameraController>();
            if(m_cameraControllers != null)
            {
                CameraController camera = m_cameraControllers.get(cameraID);
                if (camera != null) {
                    camera.removeStreamDelegate(requester);
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void setDelegateHiden(String cameraID, boolean b)
    {
        if (m_cameraControllers != null) {
            for (String key : m_cameraControllers.keySet()) {
                CameraController controller = m_cameraControllers.get(key);
                if (controller != null)
                {
                    if(b == true && controller.guid.equals(cameraID))
                    {
                    }
                }
            }
        }
    }

    /**
     * When "ID" is missing, cameraID stays null and the lookup is skipped; the later put then
     * throws a NullPointerException because Hashtable rejects null keys, and startReceivingStream
     * turns that into false.
     */
    public CameraController controllerFor(JSONObject cameraItem)
    {
        CameraController controller = null;
        String cameraID = null;
        try
        {
            cameraID = cameraItem.getString("ID");
            if (m_cameraControllers != null) controller = m_cameraControllers.get(cameraID);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (controller == null)
        {
            controller = new CameraController(cameraItem);
            if (m_cameraControllers == null) m_cameraControllers = new Hashtable<String, CameraController>();
            m_cameraControllers.put(cameraID, controller);
        }
        return controller;
    }

    /**
     * setStreamingState moves a task through Starting, Started, Stopping and Stopped, and getState
     * reports Stopped when no task exists.
     */
    protected enum CameraStreamState
    {
        Init,
        Starting,
        Started,
        Unavailable,
        RequiresLogin,
        Stopping,
        Stopped
    }
    /**
     * Owns one camera's streaming task, its registered delegates, the latest decoded frame, and
     * the requested playback and resolution settings the task polls.
     */
    public class CameraController
    {
        /**
         * Set when keepTryingTaskAndHandleException gives up on a run or after a long run of bad
         * frames, and cleared by the next good frame.
         */
        private boolean m_bHasError = false;

        public boolean hasBadPassword() { return m_device.m_badLogin; }

        private Bitmap m_currentFrame;
        /**
         * Starts at -1 and is set to 0 when the frame is cleared, so currentFrameInLastMS returns
         * null for either until a real frame arrives.
         */
        private long m_currentFrameTime = -1;

        protected boolean m_isPlayback = false;
        private String serialNumber;


        /**
         * Resolution 1 counts as standard definition under the greater-than-6 rule in isHD; the
         * loop reopens the stream when it notices the change.
         */
        public void resetToSD() {
            if (m_task != null) m_task.setResolution(1);
        }

        public String getDeviceID() { return m_device.DeviceID; }

        public boolean hasError()
        {
            return m_bHasError;
        }

        /**
         * Without a task the camera reports Stopped; otherwise it reports the task's last
         * published state.
         */
        public CameraStreamState getState()
        {
            if(m_task == null) return CameraStreamState.Stopped;
            return m_task.m_state;
        }

        /**
         * Stamps each stored frame with the current time so currentFrameInLastMS can judge its
         * age.
         */
        private void setCurrentFrame(Bitmap b)
        {
            m_currentFrame = b;
            if(b == null) m_currentFrameTime = 0;
            else				    m_currentFrameTime = System.currentTimeMillis();
        }

        public DeviceController getDevice() {
            return m_device;
        }

        /**
         * Returns the frame only if it is at most ms old: a frame stored at 10000 and read at
         * 10400 is returned for ms=500 (10000 >= 9900) but not for ms=300 (10000 < 10100).
         */
        public Bitmap currentFrameInLastMS(int ms)
        {
            if(m_currentFrameTime < System.currentTimeMillis() - ms)
            {
                return null;
            }
            return m_currentFrame;
        }

        /**
         * Runs the whole streaming cycle on an executor thread and reports state through
         * publishProgress; its fields carry decoder, buffer and stop state across loop iterations.
         */
        protected class UpdateImageTask extends AsyncTask<String, String, String>
        {
            /**
             * Holds bytes received but not yet split off at a separator; it carries over between
             * getFrame calls and is emptied whenever the codec is reconfigured.
             */
            byte m_frameBuffer[] = new byte[0];

            private   CameraStreamState m_state = CameraStreamState.Init;

            private	MediaCodec m_codec;
            private	MediaFormat m_format;

            /**
             * Consecutive fetches without a usable frame, and when the first of them happened;
             * both feed the error rule in the frame loop.
             */
            private int badFrames = 0;
            private long firstBadFrame = 0;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            /**
             * Snapshot of the resolution the current stream was opened with; the frame loop
             * compares it with m_res to detect a requested change.
             */
            int bIsHD = m_res;

            /**
             * Values above 6 count as HD, so the toggle maps 11 to 1, 1 to 11, and for example 7
             * to 1.
             */
            public void toggleResolution()
            {
                m_res = m_res > 6 ? 1 : 11;
            }
            public boolean isHD()
            {
                return m_res > 6;
            }

            /**
             * Clearing the flag makes the frame loop see a mode change, close the playback stream
             * and reopen a live one.
             */
            protected void stopPlayback()
            {
                m_isPlayback = false;
            }

            /**
             * These constants are compared with each packet's protocol field to choose the decoder
             * MIME type.
             */
            private final int DecoderProtocolUnknown = 0;
            private final int DecoderProtocolH264 = 1;
            private final int DecoderProtocolH265 = 2;

            /**
             * Starts at H.264 so the first configureCodec call creates an AVC decoder before any
             * packet arrives.
             */
            private int mCurrentDecoderProtocol = DecoderProtocolH264;

            /**
             * Runs on the UI thread. "BADLOGIN" asks the application for this camera's device
             * password, and "RESCHANGE" asks every delegate to refresh its UI. Any other value,
             * including null or no arguments, is a state change, reported only while this task is
             * still the controller's current task so a replaced task stays silent.
             */
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate();
                MyApplication application = MyApplication.getApplication();
                try {
                    if (values != null && values.length > 0 && "BADLOGIN".equals(values[0])) {
                        application.requestPassword(deviceID);
                    } else if (values != null && values.length > 0 && "RESCHANGE".equals(values[0])) {
                        for (int i = 0; i < m_delegates.size(); i++) {
                            ICameraStreamDelegate delegate = m_delegates.get(i);
                            if (delegate != null) {
                                delegate.updateUI();
                            }
                        }
                    } else {
                        if (m_task == this) {
                            for (ICameraStreamDelegate delegate : m_delegates) {
                                delegate.cameraStateChanged(CameraController.this);
                            }
                        }
                    }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onCancelled() {

            }

            @Override
            protected void onPostExecute(String s) {

            }

            /**
             * Only records the request; the frame loop notices the change and reopens the stream.
             */
            public void setResolution(int res)
            {
                m_res = res;
            }

            /**
             * Stores the requested playback parameters on the controller and switches it to
             * playback mode; the frame loop compares them with what it last sent and calls
             * configureStream on the next pass.
             */
            protected void changePlayback(int speed, long from, int time_rel, boolean bConvertToNvrTime)
            {
                m_lPlaybackFrom = from;
                m_nPlaybackSpeed = speed;
                m_nPlaybackTimeRel = time_rel;
                m_bConvertToNvrTime = bConvertToNvrTime;
                m_isPlayback = true;
            }

            /**
             * Publishing a single null value routes onProgressUpdate to the state-change branch,
             * so delegates see the new state.
             */
            private void setStreamingState(CameraStreamState state)
            {
                m_state = state;
                publishProgress((String) null);
            }

            private long m_streamID = 0;
            /**
             * Snapshot of the mode the current stream was opened in, refreshed before each stream
             * is opened.
             */
            private boolean bPlayback = m_isPlayback;

            /**
             * -1 means no deadline. A positive ms only ever moves the deadline later: with no
             * deadline, a call at 1000 with ms 2000 sets 3000, and a later call at 1500 with ms
             * 1000 keeps 3000. Zero or a negative value removes the deadline.
             */
            private long m_lCancelAfter = -1;
            public void cancelAfter(long ms)
            {
                if (ms <= 0)
                {
                    m_lCancelAfter = -1;
                }
                else
                {
                    m_lCancelAfter = Math.max(m_lCancelAfter, System.currentTimeMillis() + ms);
                }
            }
            /**
             * Stops on task cancellation, on a passed deadline, or when the device has been marked
             * as having bad credentials.
             */
            private boolean shouldStop()
            {
                return isCancelled() ||
                        m_lCancelAfter > 0 && System.currentTimeMillis() > m_lCancelAfter ||
                        m_device.m_badLogin;
            }

            /**
             * Chooses the MIME type from the current protocol and returns without touching the
             * codec for unknown protocols. It then stops and releases any existing codec, ignoring
             * errors such as there being none, clears the frame buffer, and creates, configures
             * and starts a new decoder. No output surface is given, so decoded frames come back as
             * byte buffers for updateOutpuBuffers.
             */
            private void configureCodec() {
                String mime;
                switch(mCurrentDecoderProtocol)
                {
                    case DecoderProtocolUnknown:
                        return;
                    case DecoderProtocolH264:
                        mime = CameraControl.CameraController.H264_MIME_TYPE;
                        break;
                    case DecoderProtocolH265:
                        mime = "video/hevc";
                        break;
                    default:
                        return;
                }
                m_format = MediaFormat.createVideoFormat(mime, 1920, 1080);
                m_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000);

                if (m_format != null) {
                    try {
                        m_codec.stop();
                        m_codec.release();
                        Log.i("buffer", "codec stopped "+m_codec.hashCode()+" task "+hashCode());
                    }catch (Exception ex)
                    {
                        Log.i("buffer", "could not stop codec");
                    }
                    try {
                        // Emptied so that bytes buffered under the previous protocol are never fed
                        // to the new decoder.
                        m_frameBuffer = new byte[0];
                        Log.i("buffer", "recreating codec tcc");
                        m_codec = MediaCodec.createDecoderByType(mime);
                        Log.i("buffer", "configuring it tcc "+m_codec.hashCode()+" task "+hashCode());
                        m_codec.configure(m_format, null, null, 0);
                        Log.i("buffer", "starting it tcc "+m_codec.hashCode()+" task "+hashCode());
                        m_codec.start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.i("buffer", "could not create codec");
                    }
                }
            }

            /**
             * Returns the QVIS status code, or -1 for null or any other exception type.
             */
            private int getQVISExceptionCode(Exception ex)
            {
                if(ex != null && ex instanceof QVISException) return ((QVISException) ex).getQVISStatus();
                return -1;
            }

            /**
             * Runs the task under the device's data-stream lock and returns its result on success,
             * or null if shouldStop is already true. Credential failures become
             * LoginRequiredException, stream I/O failures become ReconnectionRequiredException or
             * an immediate retry, and every other failure flags an error, notifies delegates,
             * waits 0 or 1 second and throws a plain Exception so the caller starts over. The loop
             * repeats only on the immediate-retry path.
             */
            private <T> T keepTryingTaskAndHandleException(Task<T> task, boolean isLogin, boolean closeStreamIfError) throws Exception
            {
                while(! shouldStop())
                {
                    long thisRunStarted = 0;
                    try
                    {
                        synchronized (m_device.m_dataStreamSyncBlock)
                        {
                            // The start time is taken inside the lock so it can be compared with
                            // the device's last login attempt.
                            thisRunStarted = System.currentTimeMillis();
                            return task.run();
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();

                        int ms = 0;
                        // For non-login tasks a credential failure marks the device logged out so
                        // the next login step really logs in.
                        if (ex instanceof QVISLoginException && ! isLogin)
                        {
                            m_device.loginErrorDetected();
                            Log.i("LoginRequiredException", "1");
                            throw new LoginRequiredException();
                        }else if(ex instanceof QVISLoginOrDVRException && ! isLogin)
                        {
                            ex.printStackTrace();
                            // check whether the failure was caused by a login error
                            try
                            {
                                synchronized (m_device.m_dataStreamSyncBlock)
                                {
                                    // Asks the connection to narrow the failure down: a login
                                    // exception becomes LoginRequiredException, any other
                                    // exception leads to a one-second wait, and a normal return
                                    // leads to a zero-second wait before the task gives up.
                                    m_device.getQVISConnection().guessSpecificIOError();
                                }
                            }catch (QVISLoginException loginException)
                            {
                                m_device.loginErrorDetected();
                                Log.i("LoginRequiredException", "2");
                                throw new LoginRequiredException();
                            }catch (Exception exc){
                                ms = 1;
                            }

                        }else if(ex instanceof IOException && ! isLogin)
                        {
                            // During frame fetches an I/O error always ends the stream; if even
                            // closing fails, the whole device connection is dropped.
                            if (closeStreamIfError) {
                                try {
                                    closeStream();
                                } catch (Exception clex)
                                {
                                    synchronized (m_device.m_dataStreamSyncBlock) {m_device.disconnect();}
                                }
                                throw new ReconnectionRequiredException();
                            }

                            // If the run started at 5000 and another thread logged in at 5200, the
                            // task retries at once; if the last login was at 4000, the connection
                            // is dropped and the stream must be reopened.
                            synchronized (m_device.m_dataStreamSyncBlock)
                            {
                                // a login happened after this run started, so just retry
                                if (thisRunStarted < m_device.getLastLoginAttempt()) {
                                    ms = 1;
                                }
                                else {
                                    m_device.disconnect();
                                }
                            }
                            if(ms == 0) throw new ReconnectionRequiredException();
                            continue;
                        }else if(ex instanceof LoginRequiredException)
                        {
                            Log.i("LoginRequiredException", "3");
                            throw ex;
                        }else
                        {
                            ex.printStackTrace();
                            ms = 1;
                        }

                        // Shared tail for failures that are neither retried nor rethrown above.
                        m_bHasError = true;
                        publishProgress((String[]) null);
                        // ms is only ever 0 or 1 here, so the wait is at most one second despite
                        // the 15-second cap.
                        waitForNDelay(Math.min(ms, 15));
                        Log.i("task", "loop ended in KeepTrying function");
                        throw new Exception("task cancelled");
                    }
                }
                return null;
            }

            int frameCount = 0;

            /**
             * The outer loop logs in, opens a live or playback stream, prepares the decoder for
             * live streams and runs the frame loop. A failure at any step goes back to the login
             * step, which returns at once when already logged in. When shouldStop turns true, the
             * decoder is released, the stream closed and the state set to Stopped.
             */
            @Override
            protected String doInBackground(String... params)
            {
                setStreamingState(CameraStreamState.Starting);

                while(! shouldStop())
                {
                    try
                    {
                        // A false login result becomes an IOException; because this is a login
                        // task, keepTryingTaskAndHandleException treats it as a generic failure
                        // and the loop retries after one second.
                        keepTryingTaskAndHandleException(new Task<Boolean>() {
                            @Override
                            public Boolean run() throws QVISException, IOException, Exception {
                                if (!m_device.doLoginIfRequired()) {
                                    throw new IOException();
                                }
                                return true;
                            }
                        }, true, false);
                    }catch (LoginRequiredException ex)
                    {
                        // Marking the device bad makes shouldStop true for this and every other
                        // task of the device, so the continue ends this loop until the flag is
                        // cleared.
                        ex.printStackTrace();
                        m_device.setLoginBad(true);
                        publishProgress("BADLOGIN");
                        continue;
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                        continue;
                    }

                    if(shouldStop()) break;

                    // Snapshots of the mode and resolution this stream is opened with; the frame
                    // loop reopens the stream when either changes.
                    bPlayback = m_isPlayback;
                    bIsHD = m_res;

                    try
                    {
                        // The camera's number and cached name identify the channel, and the
                        // current m_res selects the resolution.
                        if(! bPlayback)
                        {
                            keepTryingTaskAndHandleException(new Task<Boolean>() {
                                @Override
                                public Boolean run() throws QVISException, IOException, Exception {
                                    m_streamID = m_device.getQVISConnection().openStream(number, name, m_res, QVISConnection.NvrStreamType.LIVE);
                                    return true;
                                }
                            }, false, false);
                        }
                        else {
                            keepTryingTaskAndHandleException(new Task<Boolean>() {
                                @Override
                                public Boolean run() throws QVISException, IOException, Exception {
                                    Log.i("NAME", name);
                                    m_streamID = m_device.getQVISConnection().openStream(number, name, m_res, QVISConnection.NvrStreamType.PLAYBACK);
                                    return true;
                                }
                            }, false, false);
                        }
                    }catch (LoginRequiredException ex)
                    {
                        // Unlike the login step, this path does not mark the device bad, so the
                        // loop keeps retrying after prompting for a password.
                        ex.printStackTrace();
                        publishProgress("BADLOGIN");
                        continue;
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                        continue;
                    }

                    if(shouldStop()) break;

                    try
                    {
                        try
                        {
                            // Only live streams rebuild the decoder here, followed by "RESCHANGE"
                            // so delegates refresh; playback reuses the existing decoder unless
                            // the packet protocol changes.
                            if(! bPlayback) {
                                configureCodec();
                                publishProgress("RESCHANGE");
                            }
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                            continue;
                        }catch (Throwable ex)
                        {
                            ex.printStackTrace();
                            continue;
                        }

                        if(shouldStop()) break;

                        setStreamingState(CameraStreamState.Started);

                        try
                        {
                            // Frame pacing: live runs at 4 fps, or 250 ms per frame, and playback
                            // at 20 fps, or 50 ms per frame.
                            long streamStartTime = System.currentTimeMillis();
                            double frameTimeInterval;
                            if(bPlayback)
                            {
                                frameTimeInterval = 1000.0 / PLAYBACK_FPS;
                            } else
                            {
                                frameTimeInterval = 1000.0 / LIVE_FPS;
                            }

                            // True once the latest fetch gave no usable frame; together with a
                            // playback speed of 0 it stops fetching while paused.
                            boolean sentMoreNalusInError = false;

                            // A null session type disables pacing and makes every fetch return
                            // null, so the stream only accumulates bad frames.
                            final QVISConnection.NvrSessionType sessionType = MyApplication.getApplication().getDeviceType(m_device.DeviceID);

                            // Local copies of the playback parameters last sent to the recorder;
                            // they stay behind the requested values until configureStream
                            // succeeds, so the first pass after a changePlayback call sends the
                            // new values.
                            long lPlaybackFrom = -1;
                            int frameNumber = 0;
                            int nPlaybackSpeed = -1;
                            int nPlaybackTimeRel = -1;
                            boolean bConvertToNvrTime = false;

                            while(! shouldStop())
                            {
                                if(sessionType != null) {
                                    // Frame n is due at streamStartTime + n * interval; at live
                                    // rate, frame 3 is due 750 ms after start. frameNumber
                                    // advances only on good frames or paused skips, so after
                                    // failed fetches the due time has already passed and no sleep
                                    // happens.
                                    long nextFrameTimeMillis = streamStartTime + (long) (frameNumber * frameTimeInterval);
                                    long now = System.currentTimeMillis();
                                    if (now < nextFrameTimeMillis) Thread.sleep(nextFrameTimeMillis - now);
                                }
                                // A switch between live and playback requires a new stream, so the
                                // loop closes the current one and breaks back to the opening step.
                                if (bPlayback == m_isPlayback)
                                {
                                    // Any difference between requested and last-sent playback
                                    // parameters triggers one configureStream call before the next
                                    // fetch.
                                    if (bPlayback && (lPlaybackFrom != m_lPlaybackFrom || nPlaybackSpeed != m_nPlaybackSpeed
                                            || nPlaybackTimeRel != m_nPlaybackTimeRel || m_bConvertToNvrTime != bConvertToNvrTime))
                                    {
                                        final long playbackFrom = m_lPlaybackFrom;
                                        final int playbackSpeed = m_nPlaybackSpeed;
                                        final int playbackTimeRel = m_nPlaybackTimeRel;
                                        bConvertToNvrTime = m_bConvertToNvrTime;

                                        if(shouldStop()) break;

                                        keepTryingTaskAndHandleException(new Task<Boolean>() {
                                            @Override
                                            public Boolean run() throws Exception {
                                                Log.i("configureStream", "configureStream result: "+m_device.getQVISConnection().configureStream(m_streamID, playbackSpeed, playbackFrom, playbackTimeRel));
                                                return true;
                                            }
                                        }, false, false);
                                        lPlaybackFrom = playbackFrom;
                                        nPlaybackSpeed = playbackSpeed;
                                        nPlaybackTimeRel = playbackTimeRel;
                                        sentMoreNalusInError = false;
                                    }else if(m_res != bIsHD) // resolution changed, reopen the stream
                                    {
                                        // The outer loop reopens the stream with the new m_res,
                                        // and for live streams it also rebuilds the decoder.
                                        closeStream();
                                        break;
                                    }
                                }else
                                {
                                    closeStream();
                                    break;
                                }
                                // frameNumber still advances here, so the pacing sleep keeps this
                                // idle pass at the playback rate rather than spinning.
                                if (bPlayback && nPlaybackSpeed == 0 && sentMoreNalusInError)
                                {
                                    // playback is paused and the last request returned no frame
                                    frameNumber++;
                                    continue;
                                }

                                if(CameraControl.this.isPlayback()) Log.i("frame", "getting a frame");
                                // Fetch failures here close the stream and raise
                                // ReconnectionRequiredException, which the catch at the end of the
                                // frame loop turns into a reopen.
                                byte[] decoderFrame = keepTryingTaskAndHandleException(new Task<byte[]>() {
                                    @Override
                                    public byte[] run() throws QVISException, IOException, Exception {
                                        if(CameraControl.this.isPlayback()){
                                            Log.i("frame", "getting frame keepTryingTaskAndHandleException");
                                            Log.i("frame", "m_sessionType isNull "+ (sessionType == null) );
                                        }
                                        if (sessionType == null) {
                                            return null;
                                        }
                                        byte nalu[] = null;
                                        int separatorLen = 0;
                                        // The separator pattern depends on the session type: XM
                                        // uses three bytes and CORTEX four.
                                        switch (sessionType)
                                        {
                                            case XM:
                                                nalu = new byte[]{0, 0, 1};
                                                separatorLen = 3;
                                                break;
                                            case CORTEX:
                                                nalu = new byte[]{0, 0, 0, 1};
                                                separatorLen = 4;
                                                break;
                                            default: break;
                                        }
                                        // A change in the packet's protocol rebuilds the decoder,
                                        // which also empties the frame buffer before this packet's
                                        // data is appended.
                                        NVRFrame framePacket = m_device.getQVISConnection().getFrame(m_streamID);
                                        if(mCurrentDecoderProtocol != framePacket.protocol){
                                            mCurrentDecoderProtocol = framePacket.protocol;
                                            configureCodec();
                                        }
                                        byte[] decoderFrame = null;
                                        byte[] frameData = framePacket.data;
                                        // A packet without data yields null, which the loop counts
                                        // as a bad frame.
                                        if(frameData == null){
                                            Log.i("frame", "frame is null");
                                            return null;
                                        }
                                        // The combined result becomes the new buffer that is
                                        // searched below.
                                        m_frameBuffer = (byte[]) U.concatenateArray(m_frameBuffer, (frameData));
                                        int offset = m_frameBuffer.length;

                                        // The search starts at the last position where a whole
                                        // separator still fits and moves toward the start of the
                                        // buffer.
                                        offset -= separatorLen;

                                        // search backwards for the last separator in the buffer
                                        int separatorPos = -1;
                                        // Stops at the last separator in the buffer, or at -1 when
                                        // there is none.
                                        while(offset > -1)
                                        {
                                            boolean foundSeparator = true;
                                            for (int i = 0; i < nalu.length; i++) {
                                                if (m_frameBuffer[offset + i] != nalu[i]) {
                                                    foundSeparator = false;
                                                    break;
                                                }
                                            }
                                            if(foundSeparator) break;
                                            offset--;
                                        }
                                        separatorPos = offset;

                                        // Everything before the last separator is emitted and the
                                        // buffer keeps the rest, starting with that separator. For
                                        // an XM buffer of 10 bytes with the separator at index 6,
                                        // bytes 0..5 become the frame and bytes 6..9 stay. A
                                        // separator at index 0 emits an empty array and keeps the
                                        // whole buffer, so data is emitted only once a later
                                        // separator arrives.
                                        if(separatorPos > -1)
                                        {
                                            decoderFrame = new byte[separatorPos];
                                            System.arraycopy(m_frameBuffer, 0, decoderFrame, 0, decoderFrame.length);

                                            byte[] remaining = new byte[m_frameBuffer.length - separatorPos];
                                            System.arraycopy(m_frameBuffer, separatorPos, remaining, 0, remaining.length);
                                            m_frameBuffer = remaining;
                                        }
                                        return decoderFrame;
                                    }
                                }, false, true);

                                if(shouldStop()) break;
                                // Results of 4 bytes or fewer, including the empty array produced
                                // when the only separator is at the start, count as bad frames.
                                if (decoderFrame != null && decoderFrame.length > 4)
                                {
                                    // A good frame clears the bad-frame streak and the error flag,
                                    // notifies delegates and advances the pacing slot.
                                    badFrames = 0;
                                    m_bHasError = false;
                                    publishProgress();
                                    frameNumber++;

                                    if(shouldStop()) break;

                                    int inputSegmentIndex = -1;
                                    ByteBuffer input = null;

                                    // The frame is split again, this time at every separator, into
                                    // segments that each begin with their separator.
                                    ArrayList<byte[]> segments = new ArrayList<>();
                                    int separatorLen = 3;
                                    byte nalu[];
                                    switch (sessionType)
                                    {
                                        case XM:
                                            nalu = new byte[]{0, 0, 1};
                                            break;
                                        case CORTEX:
                                            nalu = new byte[]{0, 0, 0, 1};
                                            separatorLen = 4;
                                            break;
                                        default:
                                            separatorLen = 0;
                                            nalu = null;
                                            break;
                                    }
                                    {
                                        // Scanning starts after the frame's leading separator so
                                        // that it is not taken as a boundary.
                                        int pos = separatorLen;// segment assembly

                                        int len = decoderFrame.length;
                                        int lastNaluStart = 0;
                                        byte[] currentAssembly = new byte[decoderFrame.length];
                                        int currentAssemblyLen = 0;
                                        // Example with XM bytes [0,0,1,5,9,0,0,1,6,7]: the match
                                        // at pos 5 yields segment [0,0,1,5,9], pos jumps to 9, the
                                        // loop ends because 9 is not below 7, and [0,0,1,6,7]
                                        // becomes the tail segment.
                                        while (pos < len - separatorLen) {
                                            boolean isNaluStart = true;
                                            for (int k = 0; k < nalu.length; k++) {
                                                // Bytes past the end of the frame are not compared,
                                                // so a partial match at the very end still counts as
                                                // a boundary.
                                                if (pos + k < decoderFrame.length && decoderFrame[pos + k] != nalu[k]) {
                                                    isNaluStart = false;
                                                    break;
                                                }
                                            }
                                            if(isNaluStart)
                                            {
                                                byte nextNalu[] = new byte[(pos - lastNaluStart)];
                                                // A segment is kept only if the byte right after its
                                                // separator is non-negative as a signed byte, that
                                                // is, 0 to 127.
                                                boolean isValidNalu = decoderFrame[lastNaluStart + separatorLen] >= 0;
                                                if (isValidNalu) {
                                                    System.arraycopy(decoderFrame, lastNaluStart, nextNalu, 0, nextNalu.length);
                                                    segments.add(nextNalu);
                                                }
                                                lastNaluStart = pos;
                                                pos+=separatorLen;
                                            }
                                            pos++;
                                        }
                                        // The tail segment is added without the header check; the
                                        // queueing loop below filters it instead.
                                        byte nextNalu[] = new byte[len - lastNaluStart];
                                        System.arraycopy(decoderFrame, lastNaluStart, nextNalu, 0, nextNalu.length);
                                        segments.add(nextNalu);
                                        boolean isValidNalu = decoderFrame[lastNaluStart + separatorLen] >= 0;
                                        if (isValidNalu) {
                                            System.arraycopy(decoderFrame, lastNaluStart, currentAssembly, 0, decoderFrame.length - lastNaluStart);
                                            currentAssemblyLen += (decoderFrame.length - lastNaluStart);
                                        }

                                        byte[] assembledDecoderFrame = new byte[currentAssemblyLen];
                                        System.arraycopy(currentAssembly, 0, assembledDecoderFrame, 0, assembledDecoderFrame.length);
                                        decoderFrame = assembledDecoderFrame;

                                        try {
                                            //Queue segments to decoder
                                            for (byte[] thisSegment : segments) {
                                                // Segments that are too short to hold a header byte,
                                                // or whose header byte is negative, are skipped.
                                                if (thisSegment == null || thisSegment.length <= separatorLen || thisSegment[separatorLen] < 0) {
                                                    continue;
                                                }

                                                // Segments whose header byte is 103 or 104 are
                                                // queued with the codec-config flag.
                                                boolean containsCodecConfigurtion = false;
                                                if (thisSegment.length >= 4) {
                                                    if (isSpsOrPps(thisSegment[separatorLen])) {
                                                        containsCodecConfigurtion = true;
                                                    }
                                                }

                                                // Waits at most 1000 microseconds for a free input
                                                // buffer; if none is free, this segment is dropped.
                                                inputSegmentIndex = m_codec.dequeueInputBuffer(1000);
                                                if (inputSegmentIndex >= 0) {
                                                    input = m_codec.getInputBuffer(inputSegmentIndex);
                                                } else {
                                                    input = null;
                                                }
                                                if (input != null) {
                                                    input.put(thisSegment);
                                                    // Each queued segment is followed by one
                                                    // non-blocking attempt to collect decoded output.
                                                    m_codec.queueInputBuffer(inputSegmentIndex, 0, thisSegment.length, 0, containsCodecConfigurtion ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                                                    updateOutpuBuffers();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // A decoder error closes the stream and leaves the
                                            // frame loop; the outer loop reopens it and, for live
                                            // streams, rebuilds the decoder.
                                            ex.printStackTrace();
                                            closeStream();
                                            break;
                                        }
                                    }
                                } else
                                {
                                    // The error flag is raised only when the streak exceeds 20 bad
                                    // frames and more than 2 seconds have passed since its first
                                    // one: 21 bad frames over 2.5 s trigger it, 25 over 1.5 s do
                                    // not.
                                    if(badFrames == 0) firstBadFrame = System.currentTimeMillis();
                                    badFrames++;
                                    if(badFrames > 20 && (System.currentTimeMillis() - firstBadFrame) > 2000)
                                    {
                                        m_bHasError = true;
                                        publishProgress();
                                    }
                                    sentMoreNalusInError = true;
                                }
                            }
                        }catch (Exception ex)
                        {
                            // Any other failure in the frame loop, including
                            // ReconnectionRequiredException from a fetch, closes the stream and
                            // restarts the cycle at login.
                            ex.printStackTrace();
                            closeStream();
                            continue;
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Reached only once shouldStop is true; the states published from here on let
                // delegates see the shutdown.
                setStreamingState(CameraStreamState.Stopping);

                try
                {
                    // Release errors are ignored, for example when no decoder was ever created.
                    m_codec.stop();
                    m_codec.release();
                    m_codec = null;
                }catch (Exception ex){}

                closeStream();
                setStreamingState(CameraStreamState.Stopped);
                return "";
            }

            /**
             * Compares the header byte that follows a segment's separator against the two values
             * treated as codec configuration.
             */
            private boolean isSpsOrPps(byte firstSegmentByte) {
                return firstSegmentByte == 103 || firstSegmentByte == 104;
            }

            /**
             * Dequeues at most one decoded buffer without waiting; when none is ready, nothing
             * happens. The buffer is converted to RGB using the output format's width, height and
             * colour format, stored as the current frame, and announced to delegates. It is always
             * released without rendering, and an OutOfMemoryError is caught so one oversized frame
             * does not end the task.
             */
            private void updateOutpuBuffers(){
                int IndexOutput = -1;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                try {
                    IndexOutput = m_codec.dequeueOutputBuffer(bufferInfo, 0);
                    ByteBuffer outputBuffer = null;
                    if (IndexOutput >= 0) {
                        outputBuffer = m_codec.getOutputBuffer(IndexOutput);
                    }
                    if (outputBuffer != null) {
                        MediaFormat outputFormat = null;
                        outputFormat = m_codec.getOutputFormat();
                        int frameWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int frameHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);

                        byte[] array = new byte[bufferInfo.size];
                        outputBuffer.get(array);
                        int[] bRGBA = convertYUV420_NV21toRGB8888(array, frameWidth, frameHeight, m_codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT));
                        Bitmap frame = Bitmap.createBitmap(bRGBA, frameWidth, frameHeight, Bitmap.Config.RGB_565);
                        if (frame != null) setCurrentFrame(frame);
                        publishProgress();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError error)
                {
                    error.printStackTrace();
                }
                finally {
                    if (IndexOutput >= 0) {
                        try {
                            m_codec.releaseOutputBuffer(IndexOutput, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            /**
             * Closes whatever stream ID was opened last; failures are only logged, so callers can
             * always go on to reopen.
             */
            private void closeStream()
            {
                try
                {
                    synchronized (m_device.m_dataStreamSyncBlock)
                    {
                        m_device.getQVISConnection().closeStream(m_streamID);
                    }
                }catch (Exception ex){ex.printStackTrace();}
            }
        }

        /**
         * The current task; onProgressUpdate compares against it so a replaced task stops
         * reporting state changes.
         */
        private UpdateImageTask m_task;
        /**
         * Added to and removed from under g_delegateSyncBlock.
         */
        private ArrayList<ICameraStreamDelegate> m_delegates;

        /**
         * A task that is still live keeps running with its stop deadline cleared, while a task
         * already marked Stopping or Stopped is replaced. When there is no task, or its shouldStop
         * is true, a new task starts. A delegate re-added 1 s after the last removal therefore
         * keeps the same stream, whereas one re-added after 3 s gets a new task. With the device
         * marked bad, the new task stops immediately.
         */
        public void startCamera()
        {
            try {
                CameraStreamState state = getState();

                if (m_task != null && ! m_task.shouldStop()) {
                    if (state == CameraStreamState.Stopped || state == CameraStreamState.Stopping) {
                        m_task = new UpdateImageTask();
                        m_task.executeOnExecutor(getExecutor(), "");
                    } else {
                        m_task.cancelAfter(-1);
                    }
                } else { // no running task, start a new one
                    m_task = new UpdateImageTask();
                    m_task.executeOnExecutor(getExecutor(), "");
                }

            }catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        public void toggleResolution()
        {
            m_task.toggleResolution();
        }

        private void getBounarySize()
        {
        }

        /**
         * cancel(true) also interrupts the executor thread, which can cut a pacing sleep short;
         * the loop then ends through isCancelled in shouldStop.
         */
        public void stopCamera()
        {
            Log.i("task", "cancel requested");
            m_task.cancel(true);
        }

        public boolean isHD() { return m_task.isHD(); }



        int number;
        /**
         * Resolution code sent with openStream; the initial value 1 counts as standard definition
         * under isHD.
         */
        private int m_res = 1;

        /**
         * Signed speed step: positive for fast forward, negative for rewind, reset to 0 by play
         * and pause.
         */
        private int m_movement = 0;

        /**
         * Each call moves one step back: -1 gives speed -200, -2 gives -400 and -3 gives -800.
         * Further calls keep decrementing but change nothing until play, pause or spinOn resets
         * the counter. It does not check the mode, and changePlayback turns playback on, so
         * calling it from live switches to playback.
         */
        public void rewind()
        {
            int amount = 0;
            if (m_movement > 0) m_movement = 0;
            --m_movement;
            if (m_movement == -1) amount = -200;
            else if (m_movement == -2) amount = -400;
            else if (m_movement == -3) amount = -800;
            else return;
            m_task.changePlayback(amount, 0, 0, false);
        }

        /**
         * Only acts in playback: steps 1, 2 and 3 give speeds 200, 400 and 800, and later calls
         * change nothing until the counter is reset.
         */
        public void spinOn()
        {
            if (m_isPlayback) {
                int amount;
                if (m_movement < 0) m_movement = 0;
                ++m_movement;
                if (m_movement == 1) amount = 200;
                else if (m_movement == 2) amount = 400;
                else if (m_movement == 3) amount = 800;
                else return;
                m_task.changePlayback(amount, 0, 0, false);
            }
        }

        /**
         * Speed 100 is used throughout this class as normal playback.
         */
        public void play()
        {
            m_movement = 0;
            m_task.changePlayback(100, 0, 0, false);
        }

        /**
         * Speed 0 is the paused state the frame loop checks before skipping fetches.
         */
        public void pause()
        {
            m_movement = 0;
            m_task.changePlayback(0, 0, 0, false);
        }

        /**
         * The start is a negative millisecond offset: 5 minutes gives -300000. The int
         * multiplication wraps for more than 35791 minutes.
         */
        public void instantPlayback(int amountMinutes)
        {
            m_task.changePlayback(100, amountMinutes * 60000 * -1, 0, false);
        }

        public void playbackAbsoluteTime(long utcTime)
        {
            // Passes the absolute time with time-relation value 3, where the relative calls above
            // pass 0.
            m_task.changePlayback(100, utcTime, 3, false);
        }

        public void stopPlayback()
        {
            m_task.stopPlayback();
        }

        /**
         * Requested playback parameters written by changePlayback and polled by the frame loop;
         * they start at -1.
         */
        private long m_lPlaybackFrom = -1;
        private int m_nPlaybackSpeed = -1;
        private int m_nPlaybackTimeRel = -1;
        private boolean m_bConvertToNvrTime = false;

        public void returnToLive()
        {
            stopPlayback();
        }

        private boolean m_bIsHD = false;

        /**
         * Guards m_delegates and serializes starting and stop scheduling triggered by delegate
         * changes.
         */
        public Object g_delegateSyncBlock = new Object();

        /**
         * Duplicates are ignored, but startCamera runs on every call, so re-adding a delegate also
         * revives or restarts the stream.
         */
        protected void addStreamDelegate(ICameraStreamDelegate _delegate)
        {
            String cellID = "";
            if (_delegate instanceof CameraViewFrag) cellID += ((CameraViewFrag)_delegate).m_cellID;

            synchronized(g_delegateSyncBlock)
            {
                if (m_delegates == null)
                    m_delegates = new ArrayList<ICameraStreamDelegate>();
                if (!m_delegates.contains(_delegate))
                    m_delegates.add(_delegate);
                startCamera();
            }
        }
        /**
         * When the list becomes empty, the task gets a two-second deadline instead of being
         * cancelled, and a new delegate within that window clears it.
         */
        protected void removeStreamDelegate(final ICameraStreamDelegate _delegate)
        {
            String cellID = "";
            if (_delegate instanceof CameraViewFrag) cellID += ((CameraViewFrag)_delegate).m_cellID;

            synchronized(g_delegateSyncBlock)
            {
                m_delegates.remove(_delegate);
                if (m_delegates.size() == 0)
                {
                    m_task.cancelAfter(2000);
                }
            }
        }

        private String name;
        private String guid;
        boolean PTZ;
        boolean audio;
        boolean mic;
        private String deviceID;
        private DeviceController m_device = null;


        /**
         * Reads the camera fields from the JSON and attaches the device controller for "deviceid",
         * creating it if needed. An exception stops the remaining reads, so later fields keep
         * their defaults and m_device may stay null.
         */
        public CameraController(JSONObject cameraItem)
        {
            try
            {
                name = cameraItem.getString("cachedname");
                guid = cameraItem.getString("ID");
                number = cameraItem.getInt("number");
                PTZ = cameraItem.getBoolean("ptz");
                mic = cameraItem.getBoolean("mic");
                audio = cameraItem.getBoolean("audio");
                deviceID = cameraItem.getString("deviceid");

                if (m_deviceControllers == null) m_deviceControllers = new Hashtable<String, CameraControl.DeviceController>();
                DeviceController device = m_deviceControllers.get(deviceID);
                if (device == null)
                {
                    device = new DeviceController(deviceID);
                    m_deviceControllers.put(deviceID, device);
                }
                m_device = device;
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        private static final String H264_MIME_TYPE = "video/avc";
        /**
         * Target rates used to pace frame fetches in the streaming loop.
         */
        private static final int LIVE_FPS = 4;
        private static final int PLAYBACK_FPS = 20;
    }

    /**
     * Converts one 4:2:0 frame to ARGB ints by walking 2x2 blocks: i indexes the top-left luma
     * sample and output pixel, and k indexes the chroma data after the luma plane. For planar
     * input, U and V sit in separate planes, V starting size/4 after U, and k steps by 1.
     * Otherwise U and V alternate as pairs and k steps by 2. The data must hold at least
     * width*height*3/2 bytes.
     */
    public static int[] convertYUV420_NV21toRGB8888(byte [] data, int width, int height, int colorFormat) {
        int size = width*height;
        int offset = size;
        int[] pixels = new int[size];
        int u, v, y1, y2, y3, y4;

        // i percorre os Y and the final pixels
        // k percorre os pixles U e V
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        for(int i=0, k=0; i < size; i+=2, k+=planar?1:2) {
            y1 = data[i  ]&0xff;
            y2 = data[i+1]&0xff;
            y3 = data[width+i  ]&0xff;
            y4 = data[width+i+1]&0xff;

            u = data[offset+k  ]&0xff;
            v = data[offset+(planar?(k+size/4):k+1)]&0xff;

            u = u-128;
            v = v-128;

            pixels[i  ] = convertYUVtoRGB(y1, u, v);
            pixels[i+1] = convertYUVtoRGB(y2, u, v);
            pixels[width+i  ] = convertYUVtoRGB(y3, u, v);
            pixels[width+i+1] = convertYUVtoRGB(y4, u, v);

            // At the end of a row the index skips the next row, which the block already covered:
            // with width 4, i=2 covers pixels 2, 3, 6 and 7, then jumps to 6 and the loop step
            // brings it to 8.
            if (i!=0 && (i+2)%width==0)
                i+=width;
        }

        return pixels;
    }

    /**
     * The argument is in seconds; an interruption is logged and simply ends the wait early.
     */
    private void waitForNDelay(int seconds) {
        try {
            Thread.sleep(seconds * 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects u and v already centred on zero, clamps each channel to 0..255 and sets full alpha:
     * y=100 with u=v=0 gives 0xff646464, while y=200, v=100 pushes red to 337, which clamps to
     * 255.
     */
    private static int convertYUVtoRGB(int y, int u, int v) {
        int r,g,b;

        r = y + (int)(1.370705f * v);
        g = y - (int)(0.344f * u + 0.714f * v);
        b = y + (int)(1.732446f * u);
        r = r>255? 255 : r<0 ? 0 : r;
        g = g>255? 255 : g<0 ? 0 : g;
        b = b>255? 255 : b<0 ? 0 : b;
        return 0xff000000 | (r<<16) | (g<<8) | b;
    }
}
