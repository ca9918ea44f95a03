package com.bravemex.qvpro.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.appsinthesky.qvisapi.QVISConnection;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Push alarms: the NVR's registration, a push while the app is open, opening the app from an alarm.
public class PushTest extends Fixtures {

    private static String alarm(long time) {
        // time is written as a string of ms; source 1 is the camera alarmPlaysBack later reads as
        // lastStream(SERIAL, 1).
        return "{\"nvr_unique_id\":\"" + SERIAL + "\",\"Alarms\":[{\"alarm_type\":\"100\",\"Sources\":"
                + "[{\"source_id\":\"1\",\"source_name\":\"Door\",\"timeval\":\"" + time + "\"}]}]}";
    }

    // the device manager's edit of the account's device, push alarms on or off, saved
    private static Set<String> editPush(boolean on) {
        Intent edit = new Intent().putExtra("request", 5675).putExtra("deviceid", DEVICE);
        AddDevice add = Robolectric.buildActivity(AddDevice.class, edit).setup().get();
        CheckBox push = add.findViewById(R.id.add_device_push);
        assertEquals(View.VISIBLE, push.getVisibility());
        // Clicks only when the box differs from the wanted state, so two calls with the same flag
        // leave it as it is.
        if (push.isChecked() != on) push.performClick();
        add.findViewById(R.id.add_device_save).performClick();
        // Recipients are read only once saving has finished the activity, since pushRecipients
        // gives a copy taken at the time of the call.
        waitFor(add::isFinishing, 20000);
        return QVISConnection.pushRecipients(SERIAL);
    }

    @Test
    public void registration() throws Exception {
        signIn();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The same token must join the NVR's recipients when push is on and leave them when it is
        // off.
        assertTrue(editPush(true).contains(token));
        assertFalse(editPush(false).contains(token));
    }

    @Test
    public void pushWhileOpen() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String alarm = alarm(System.currentTimeMillis());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("data", alarm)));
        // Runs the main looper's queued work so the toast and broadcast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Push Received", ShadowToast.getTextOfLatestToast());
        // The push log keeps the alarm's raw text, newest checked at index 0.
        assertEquals(alarm, new JSONObject(MyApplication.getApplication().getData()).getJSONArray("pushlog").getString(0));
        // the alarm's broadcast goes to this app alone
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(main.get().getPackageName(), sent.get(sent.size() - 1).getPackage());
        main.pause().stop().destroy();
    }

    private static QVISConnection.Stream stream() {
        return QVISConnection.lastStream(SERIAL, 1);
    }

    // taps the event screen's control with this description and waits for the stream to take it
    private static void tap(Activity activity, String control, int speed) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, control, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText matches descriptions containing the text, ignoring case; the first
        // match is tapped.
        found.get(0).performClick();
        // >= binds tighter than ==, so this reads isPlayback() == (speed >= 0): speed -1 expects a
        // live stream with any speed, and 200 expects playback at 200.
        waitFor(() -> stream().isPlayback() == speed >= 0 && (speed < 0 || stream().speed() == speed), 20000);
    }

    @Test
    public void alarmPlaysBack() throws Exception {
        signIn();
        CameraControl.getInstance().deviceControllerFor(DEVICE).doLoginIfRequired();
        // 600000 ms puts the alarm ten minutes in the past.
        long time = System.currentTimeMillis() - 600000;
        Intent launch = new Intent().putExtra("data", alarm(time));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        waitFor(login::isFinishing, 20000);
        // MainActivity is built from the intent LoginActivity started, and in turn starts
        // PushEventActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Intent event = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PushEventActivity.class.getName(), event.getComponent().getClassName());

        // Captured so the wait below needs a new Stream object, not the live one already open.
        QVISConnection.Stream live = stream();
        ActivityController<PushEventActivity> push = Robolectric.buildActivity(PushEventActivity.class, event).setup();
        // the event's camera plays back from five seconds before the alarm
        waitFor(() -> stream() != live && stream().isPlayback() && Math.abs(stream().position() - (time - 5000)) < 3000, 20000);
        tap(push.get(), "Pause", 0);
        tap(push.get(), "Play", 100);
        tap(push.get(), "Fast forward", 200);
        tap(push.get(), "Return to live", -1);
        push.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
