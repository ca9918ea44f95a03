// Stand-in for the QVIS library and an NVR: one of the NVR's cameras, as QVISConnection.getCameraInfo gives it.
package com.appsinthesky.qvisapi;

public class NVRCamera {

    public int number;
    public String name;
    public boolean isPanTiltEnabled;
    public boolean isZoomEnabled;
    public boolean isAudioEnabled;
}
