// Stand-in for the QVIS library and an NVR: a piece of a stream, as QVISConnection.getFrame gives it
// (protocol 1 is H.264, data is the stream's bytes).
package com.appsinthesky.qvisapi;

public class NVRFrame {

    public int protocol;
    public byte[] data;

    public NVRFrame(int protocol, byte[] data) {
        this.protocol = protocol;
        this.data = data;
    }
}
