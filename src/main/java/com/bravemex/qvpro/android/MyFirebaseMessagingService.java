/*
 * Receives each push message and has the application log it. It then rebroadcasts only the "data"
 * payload, as the "extra" string, to receivers inside this package registered for that action.
 */
package com.bravemex.qvpro.android;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "firebase";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i(TAG, "push message received");

        MyApplication.getApplication().logPush(message);

        Intent intent = new Intent("com.appsinthesky.qvisviewer.onMessageReceived");
        intent.putExtra("extra", message.getData().get("data"));
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
