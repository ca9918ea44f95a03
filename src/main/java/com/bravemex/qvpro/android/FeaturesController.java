/*
 * Holds on/off feature flags read from a JSON object, and getInstance builds one shared copy from
 * the application's stored features on its first call. A flag becomes true only when its key is
 * present, U.objectAsInt does not throw on it and the result is nonzero. Every key has its own try
 * block, so a missing or bad value leaves just that flag false. kill drops the shared copy so the
 * next getInstance rebuilds from whatever features the application then holds.
 */
package com.bravemex.qvpro.android;

import org.json.JSONObject;

public class FeaturesController {

    private static FeaturesController m_controller = null;

    private boolean m_p2p = false;
    private boolean m_multipleDevice = false;
    private boolean m_push = false;
    private boolean m_ptz = false;
    private boolean m_twoWayAudio = false;
    private boolean m_multiplePlayback = false;
    private boolean m_emap = false;
    private boolean m_smartMotionSearch = false;
    private boolean m_sequencing = false;

    /**
     * A null object leaves every flag false.
     */
    public FeaturesController(JSONObject jsonFeatures) {

        if (jsonFeatures!=null) {

            try {
                m_p2p = U.objectAsInt(jsonFeatures.get("p2p")) != 0;
            } catch (Exception ex) {}

            try {
                m_multipleDevice = U.objectAsInt(jsonFeatures.get("multi_device")) != 0;
            } catch (Exception ex) {}

            try {
                m_push = U.objectAsInt(jsonFeatures.get("push_message_notification")) != 0;
            }catch (Exception ex) {}

            try {
                m_ptz = U.objectAsInt(jsonFeatures.get("ptz")) != 0;
            } catch (Exception ex) {}

            try {
                m_twoWayAudio = U.objectAsInt(jsonFeatures.get("2_way_audio")) != 0;
            } catch (Exception ex) {}

            try {
                m_multiplePlayback = U.objectAsInt(jsonFeatures.get("multi_playback")) != 0;
            } catch (Exception ex) {}

            try {
                m_emap = U.objectAsInt(jsonFeatures.get("emap")) != 0;
            } catch (Exception ex) {}

            try {
                m_smartMotionSearch = U.objectAsInt(jsonFeatures.get("smart_motion_search")) != 0;
            } catch (Exception ex) {}

            try {
                m_sequencing = U.objectAsInt(jsonFeatures.get("sequencing")) != 0;
            } catch (Exception ex) {}
        }
    }

    public static FeaturesController getInstance() {

        if (m_controller==null) {
            JSONObject features = MyApplication.getApplication().getFeatures();

            m_controller = new FeaturesController(features);
        }

        return m_controller;
    }

    public boolean canPTZ() {
        return m_ptz;
    }

    public boolean canP2P() {
        return m_p2p;
    }

    public boolean canMultiPlayback() {
        return m_multiplePlayback;
    }

    public boolean canReceivePush() {
        return m_push;
    }

    public boolean canHaveMultipleDevices() {
        return m_multipleDevice;
    }

    /**
     * Only clears the shared reference; anyone still holding the earlier instance keeps its old
     * flags.
     */
    public static void kill() {
        m_controller = null;
    }
}
