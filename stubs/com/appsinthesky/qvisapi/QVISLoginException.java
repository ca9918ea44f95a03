// Stand-in for the QVIS library and an NVR: the NVR refused the user name or password.
package com.appsinthesky.qvisapi;

public class QVISLoginException extends QVISException {

    public QVISLoginException(int status, String message) {
        super(status, message);
    }
}
