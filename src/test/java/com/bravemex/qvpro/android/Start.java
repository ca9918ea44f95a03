/*
 * Writes a one-account file to a temporary path, serves it from the account server and sets
 * "qvpro.api" before any activity exists, so code reading that property at start sees the local
 * address. The launcher activity is then found from the manifest's launch intent, set up, and its
 * visible texts printed.
 */
package com.bravemex.qvpro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravemex.qvpro.api.AccountServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start under Robolectric, its Android host here (README: mvn -q test -Dtest=Start):
// the stand-in account server on a free local port, the app launched through its launch intent,
// and the texts its first screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File accounts = File.createTempFile("accounts", ".json");
        accounts.deleteOnExit();
        U.writeFile(accounts, "{\"accounts\":[{\"email\":\"demo@qvpro.example\",\"password\":\"demo1234\",\"dbversion\":1,\"features\":{},\"devices\":[]}]}");
        AccountServer server = AccountServer.start(0, accounts);
        // port() gives the port the server actually bound, as 0 was asked for.
        System.setProperty("qvpro.api", "http://127.0.0.1:" + server.port() + "/api/");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("QV Pro: " + launcher.getSimpleName());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // isShown is false for a view that is hidden or has a hidden ancestor, so a whole hidden
        // subtree prints nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets; an empty field with no hint prints
            // nothing.
            if (text.getText().length() > 0) System.out.println(text.getText());
            else if (text.getHint() != null) System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so lines follow the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
