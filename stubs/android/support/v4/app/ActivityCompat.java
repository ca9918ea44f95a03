// Stand-in for the Support Library's android.support.v4.app.ActivityCompat;
// android.app.Activity.requestPermissions does the work.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
