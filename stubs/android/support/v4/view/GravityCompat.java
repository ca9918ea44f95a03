// Stand-in for the Support Library's android.support.v4.view.GravityCompat; android.view.Gravity has the value.
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {

    public static final int START = Gravity.START;
}
