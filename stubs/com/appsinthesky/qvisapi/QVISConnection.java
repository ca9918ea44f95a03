// Stand-in for the QVIS library (the maker's native library that talks to the NVRs) and the NVRs themselves.
//
// The NVRs are read, each time a connection logs in, from the JSON file named by the system property
// "qvis.nvrs": an array of NVRs, each
//   {"host":"127.0.0.1", "port":8000, "p2p":"QV1234", "type":0, "user":"admin", "password":"secret",
//    "name":"Shop", "serial":"SN0001",
//    "cameras":[{"number":1, "name":"Door", "ptz":false, "audio":false}]}
// host and port, or p2p, give its address (either may be left out); type is its NvrSessionType value
// (0 XM, 1 CORTEX): the device's own type, which the app stores and logs in with.
// A camera's thumbnail is a small PNG drawn by android.graphics.Bitmap in a colour made from its number.
// A stream's frames are H.264 NAL units (header byte 0x65) behind the session type's start code, the rest
// of the unit being the text "camera=<number> position=<ms>".
// Tests can read an NVR's push recipients (pushRecipients) and the last stream opened on a camera (lastStream).
package com.appsinthesky.qvisapi;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class QVISConnection {

    public enum NvrSessionType {
        XM(0),
        CORTEX(1);

        private final int m_value;

        NvrSessionType(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }

        public static NvrSessionType fromInt(int value) {
            for (NvrSessionType type : values()) {
                if (type.m_value == value) return type;
            }
            return null;
        }
    }

    public enum NvrStreamType {
        LIVE,
        PLAYBACK
    }

    // A stream opened on one of an NVR's cameras. Its position (UTC ms) is now for a live stream; a playback
    // stream's position moves at speed/100 of real time from where configureStream last put it.
    public static final class Stream {

        private final int m_camera;
        private final boolean m_playback;
        private long m_basePosition = System.currentTimeMillis();
        private long m_baseTime = m_basePosition;
        private int m_speed = 100;

        private Stream(int camera, boolean playback) {
            m_camera = camera;
            m_playback = playback;
        }

        public boolean isPlayback() {
            return m_playback;
        }

        public synchronized int speed() {
            return m_speed;
        }

        public synchronized long position() {
            long now = System.currentTimeMillis();
            if (!m_playback) return now;
            return m_basePosition + (now - m_baseTime) * m_speed / 100;
        }

        private synchronized void configure(int speed, long from, int timeRel) {
            long position = position();
            if (timeRel == 0) {
                position += from;
            } else if (timeRel == 3) {
                position = from;
            }
            m_basePosition = position;
            m_baseTime = System.currentTimeMillis();
            m_speed = speed;
        }
    }

    private static final Map<String, Set<String>> s_pushRecipients = new HashMap<>();
    private static final Map<String, Stream> s_lastStreams = new ConcurrentHashMap<>();
    private static final AtomicLong s_nextStreamID = new AtomicLong(1);

    private volatile NvrSessionType m_sessionType;
    private volatile JSONObject m_nvr;
    private volatile boolean m_loginRefused = false;
    private final Map<Long, Stream> m_streams = new ConcurrentHashMap<>();

    public QVISConnection() {
    }

    public static void initOnce() {
        // nothing to load: there is no native library behind this stand-in
    }

    public static String getJNIVersion() {
        return "QVIS stand-in 1.0";
    }

    // For tests: the push tokens the NVR with this serial number sends alarms to.
    public static Set<String> pushRecipients(String serial) {
        synchronized (s_pushRecipients) {
            Set<String> tokens = s_pushRecipients.get(serial);
            return tokens == null ? new HashSet<String>() : new HashSet<>(tokens);
        }
    }

    // For tests: the last stream opened on this camera of the NVR with this serial number, or null.
    public static Stream lastStream(String serial, int cameraNumber) {
        return s_lastStreams.get(serial + "/" + cameraNumber);
    }

    public boolean login(NvrSessionType type, String ip, int port, String p2pId, String user, String password)
            throws QVISException, IOException {
        String file = System.getProperty("qvis.nvrs");
        JSONArray nvrs;
        try {
            nvrs = new JSONArray(file == null ? "[]" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            throw new IOException("the NVR file is not a JSON array", ex);
        }
        JSONObject found = null;
        for (int i = 0; i < nvrs.length(); i++) {
            JSONObject nvr = nvrs.optJSONObject(i);
            boolean atAddress = ip != null ? ip.equals(nvr.optString("host")) && port == nvr.optInt("port", -1)
                    : p2pId != null && p2pId.equals(nvr.optString("p2p"));
            if (atAddress) {
                found = nvr;
                break;
            }
        }
        if (found == null) {
            throw new ConnectException("no NVR answers at " + (ip != null ? ip + ":" + port : p2pId));
        }
        if (!found.optString("user").equals(user) || !found.optString("password").equals(password)) {
            m_loginRefused = true;
            throw new QVISLoginException(1, "user name or password refused");
        }
        m_loginRefused = false;
        m_sessionType = type;
        m_nvr = found;
        return true;
    }

    public void disconnect() {
        m_streams.clear();
        m_nvr = null;
    }

    public void guessSpecificIOError() throws QVISException {
        if (m_loginRefused) throw new QVISLoginException(1, "user name or password refused");
        throw new QVISException(2, "connection to the NVR failed");
    }

    public String[] getDVRNameAndID() throws QVISException {
        JSONObject nvr = nvr();
        return new String[]{nvr.optString("name"), nvr.optString("serial")};
    }

    public NVRCamera[] getCameraInfo() throws QVISException {
        JSONArray cameras = nvr().optJSONArray("cameras");
        NVRCamera[] result = new NVRCamera[cameras.length()];
        for (int i = 0; i < result.length; i++) {
            JSONObject camera = cameras.optJSONObject(i);
            result[i] = new NVRCamera();
            result[i].number = camera.optInt("number");
            result[i].name = camera.optString("name");
            result[i].isPanTiltEnabled = camera.optBoolean("ptz");
            result[i].isZoomEnabled = camera.optBoolean("ptz");
            result[i].isAudioEnabled = camera.optBoolean("audio");
        }
        return result;
    }

    public byte[] getThumbnail(int cameraNumber, String cameraName) throws QVISException {
        camera(cameraNumber);
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(cameraNumber * 67 % 256, cameraNumber * 131 % 256, cameraNumber * 199 % 256));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    public long openStream(int number, String name, int res, NvrStreamType type) throws QVISException {
        camera(number);
        String serial = nvr().optString("serial");
        Stream stream = new Stream(number, type == NvrStreamType.PLAYBACK);
        long streamID = s_nextStreamID.getAndIncrement();
        m_streams.put(streamID, stream);
        s_lastStreams.put(serial + "/" + number, stream);
        return streamID;
    }

    public int configureStream(long streamId, int speed, long from, int timeRel) throws QVISException {
        stream(streamId).configure(speed, from, timeRel);
        return 0;
    }

    public NVRFrame getFrame(long streamId) throws QVISException {
        Stream stream = stream(streamId);
        byte[] startCode = m_sessionType == NvrSessionType.CORTEX ? new byte[]{0, 0, 0, 1} : new byte[]{0, 0, 1};
        byte[] text = ("camera=" + stream.m_camera + " position=" + stream.position()).getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[startCode.length + 1 + text.length];
        System.arraycopy(startCode, 0, data, 0, startCode.length);
        data[startCode.length] = 0x65;
        System.arraycopy(text, 0, data, startCode.length + 1, text.length);
        return new NVRFrame(1, data);
    }

    public void closeStream(long streamId) {
        m_streams.remove(streamId);
    }

    public void registerPushNotify(String token) throws QVISException {
        String serial = nvr().optString("serial");
        synchronized (s_pushRecipients) {
            Set<String> tokens = s_pushRecipients.get(serial);
            if (tokens == null) {
                tokens = new HashSet<>();
                s_pushRecipients.put(serial, tokens);
            }
            tokens.add(token);
        }
    }

    public void unregisterPushNotify(String token) throws QVISException {
        String serial = nvr().optString("serial");
        synchronized (s_pushRecipients) {
            Set<String> tokens = s_pushRecipients.get(serial);
            if (tokens != null) tokens.remove(token);
        }
    }

    private JSONObject nvr() throws QVISException {
        JSONObject nvr = m_nvr;
        if (nvr == null) throw new QVISLoginOrDVRException(3, "not logged in");
        return nvr;
    }

    private JSONObject camera(int number) throws QVISException {
        JSONArray cameras = nvr().optJSONArray("cameras");
        for (int i = 0; i < cameras.length(); i++) {
            JSONObject camera = cameras.optJSONObject(i);
            if (camera.optInt("number") == number) return camera;
        }
        throw new QVISException(4, "no camera " + number);
    }

    private Stream stream(long streamId) throws QVISException {
        Stream stream = m_streams.get(streamId);
        if (stream == null) throw new QVISException(5, "no stream " + streamId);
        return stream;
    }
}
