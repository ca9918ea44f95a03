// Stand-in for the Support Library's android.support.v4.app.Fragment; android.app.Fragment does the work.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
