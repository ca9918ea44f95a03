// Stand-in for Firebase Instance ID (a push service's registration): this install's push token,
// made once and kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();

    private final String m_token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return s_instance;
    }

    public String getToken() {
        return m_token;
    }
}
