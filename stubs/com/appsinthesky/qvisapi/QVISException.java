// Stand-in for the QVIS library (the maker's native library that talks to the NVRs) and an NVR:
// an error reported by the library, with its status code.
package com.appsinthesky.qvisapi;

public class QVISException extends Exception {

    private final int m_status;

    public QVISException(int status, String message) {
        super(message);
        m_status = status;
    }

    public int getQVISStatus() {
        return m_status;
    }
}
