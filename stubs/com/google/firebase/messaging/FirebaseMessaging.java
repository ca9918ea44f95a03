// Stand-in for Firebase Cloud Messaging (a push service): the app's handle on it.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging s_instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        // This stub always gives the same instance, unlike Firebase, which throws when no default
        // FirebaseApp is initialized.
        return s_instance;
    }
}
