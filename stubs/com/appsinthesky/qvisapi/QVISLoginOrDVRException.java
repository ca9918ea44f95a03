// Stand-in for the QVIS library and an NVR: a failure that is either a refused login or the NVR itself.
package com.appsinthesky.qvisapi;

public class QVISLoginOrDVRException extends QVISException {

    public QVISLoginOrDVRException(int status, String message) {
        super(status, message);
    }
}
