/*
 * Sets up a local account server, an NVR list and an H.264 decoder before every test, and tears
 * down whatever streams the test started. Before each test it resets the CameraControl singleton,
 * writes the NVR list and publishes its path in the qvis.nvrs property, and serves an accounts
 * file on a free port. The API URL goes in qvpro.api, and a video/avc decoder is registered with
 * ShadowMediaCodec. Tests call signIn() after that, so the app logs in against this server. After
 * each test, every known camera controller is asked to stop and waited on before the server stops
 * and the codecs are cleared.
 */
package com.bravemex.qvpro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.bravemex.qvpro.api.AccountServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

// What the tests share: the stand-in account server with one account, the stand-in NVRs
// (a Cortex NVR that the account's device points at, an XM NVR and a P2P NVR for adding), the host's
// H.264 decoder, and stopping the streams that a test started.
@RunWith(RobolectricTestRunner.class)
public abstract class Fixtures {

    static final String EMAIL = "owner@qvpro.example";
    static final String PASSWORD = "secret1";
    static final String DEVICE = "dev-1";
    static final String SERIAL = "SN-CORTEX";

    /**
     * The accounts JSON that AccountServer serves; it is written fresh for each test and deleted
     * when the JVM exits.
     */
    protected File m_accounts;
    /**
     * Started on port 0 so the OS picks a free port; port() is read back to build the qvpro.api
     * URL.
     */
    protected AccountServer m_server;

    // the plan's features; a test changes them before signIn()
    protected JSONObject features() throws Exception {
        // Read once, in startServers, when the account JSON is built, so an override takes effect
        // at that point.
        return new JSONObject("{\"p2p\":1,\"multi_device\":0,\"push_message_notification\":1,\"ptz\":0,\"multi_playback\":1}");
    }

    @Before
    public void startServers() throws Exception {
        // Done first so a test never sees controllers or streams held by the singleton from an
        // earlier test.
        resetCameraControl();
        FeaturesController.kill();

        File nvrs = File.createTempFile("nvrs", ".json");
        nvrs.deleteOnExit();
        U.writeFile(nvrs, "["
                + "{\"host\":\"127.0.0.1\",\"port\":18000,\"type\":1,\"user\":\"admin\",\"password\":\"1234\",\"name\":\"Shop\",\"serial\":\"" + SERIAL + "\","
                + "\"cameras\":[{\"number\":1,\"name\":\"Door\",\"ptz\":false,\"audio\":false},{\"number\":2,\"name\":\"Yard\",\"ptz\":true,\"audio\":true}]},"
                + "{\"host\":\"127.0.0.1\",\"port\":18001,\"type\":0,\"user\":\"admin\",\"password\":\"1234\",\"name\":\"Gate\",\"serial\":\"SN-XM\","
                + "\"cameras\":[{\"number\":1,\"name\":\"Gate cam\",\"ptz\":false,\"audio\":false}]},"
                + "{\"p2p\":\"QV12345\",\"type\":1,\"user\":\"admin\",\"password\":\"1234\",\"name\":\"Remote\",\"serial\":\"SN-P2P\","
                + "\"cameras\":[{\"number\":1,\"name\":\"Drive\",\"ptz\":false,\"audio\":false}]}]");
        // A JVM-wide property: a test can overwrite it before signIn(), as
        // anUnreachableNvrShowsNoPicture does with an empty list.
        System.setProperty("qvis.nvrs", nvrs.getPath());

        JSONObject account = new JSONObject().put("email", EMAIL).put("password", PASSWORD).put("dbversion", 3)
                .put("features", features()).put("devices", new JSONArray().put(new JSONObject(
                "{\"device_guid\":\"" + DEVICE + "\",\"device_cached_name\":\"Shop\",\"device_type_id\":\"1\",\"ip\":\"127.0.0.1\","
                + "\"port\":\"18000\",\"username\":\"admin\",\"password\":\"1234\",\"custom_name\":\"\",\"cameras\":["
                + "{\"camera_guid\":\"cam-1\",\"device_guid\":\"" + DEVICE + "\",\"camera_cached_name\":\"Door\",\"camera_number\":\"1\",\"ptz\":0,\"mic\":0,\"audio\":0,\"serial_number\":\"\"},"
                + "{\"camera_guid\":\"cam-2\",\"device_guid\":\"" + DEVICE + "\",\"camera_cached_name\":\"Yard\",\"camera_number\":\"2\",\"ptz\":1,\"mic\":1,\"audio\":0,\"serial_number\":\"\"}]}")));
        m_accounts = File.createTempFile("accounts", ".json");
        m_accounts.deleteOnExit();
        U.writeFile(m_accounts, new JSONObject().put("accounts", new JSONArray().put(account)).toString());
        m_server = AccountServer.start(0, m_accounts);
        // The trailing slash matters if the app appends endpoint names directly to this base.
        System.setProperty("qvpro.api", "http://127.0.0.1:" + m_server.port() + "/api/");

        // the host's decoder: a YUV 4:2:0 frame for each unit it is given, Y 128 and U, V 192
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, 1920 * 1080 * 3 / 2,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        // Marks the whole input unit as consumed, so each unit given yields one
                        // full output frame.
                        in.position(in.limit());
                        while (out.hasRemaining()) out.put((byte) (out.position() < 1920 * 1080 ? 128 : 192));
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        // Reports planar YUV 4:2:0 as the output colour format, so the app reads
                        // the output in the plane layout filled above.
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    }
                }));
    }

    @After
    public void stopServers() throws Exception {
        // Read reflectively; the null check covers a singleton whose controller table was never
        // created.
        Hashtable<String, CameraControl.CameraController> controllers = controllers();
        if (controllers != null) {
            for (CameraControl.CameraController controller : controllers.values()) {
                // A failure to stop is ignored so the other controllers still stop and the server
                // still shuts down.
                try { controller.stopCamera(); } catch (Exception e) { }
            }
            // Waiting happens only after every stop was requested, so controllers wind down
            // together; each one gets up to 20 seconds.
            for (CameraControl.CameraController controller : controllers.values()) {
                waitFor(() -> controller.getState() == CameraControl.CameraStreamState.Stopped, 20000);
            }
        }
        m_server.stop();
        ShadowMediaCodec.clearCodecs();
    }

    // signs in through the app's own sign-in request, as LoginActivity does
    protected void signIn() {
        // The credentials are stored first, then the login request runs synchronously on the test
        // thread against qvpro.api and its result is written to the database.
        MyApplication.getApplication().saveCredentials(EMAIL, PASSWORD);
        LoginAndUpdateFromAPITask.updateDatabaseWithAPIData(LoginAndUpdateFromAPITask.doLoginAndUpdate(EMAIL, PASSWORD));
    }

    // runs the main looper until the condition holds
    protected static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Background work posts its results to the main looper, so the queue is drained before
            // every check or the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            // On interruption it returns without failing, leaving the caller's assertions to
            // decide.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    @SuppressWarnings("unchecked")
    protected static Hashtable<String, CameraControl.CameraController> controllers() throws Exception {
        Field field = CameraControl.class.getDeclaredField("m_cameraControllers");
        field.setAccessible(true);
        // Read from getInstance(), so this may create the singleton if the test never did.
        return (Hashtable<String, CameraControl.CameraController>) field.get(CameraControl.getInstance());
    }

    // CameraControl is a process-wide singleton: each test starts with a new one
    private static void resetCameraControl() throws Exception {
        Field field = CameraControl.class.getDeclaredField("_cameraControl");
        field.setAccessible(true);
        // Clearing the static field makes the next getInstance() build a new CameraControl.
        field.set(null, null);
    }
}
