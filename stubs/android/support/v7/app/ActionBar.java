// Stand-in for the Support Library's android.support.v7.app.ActionBar;
// the activity's android.app.ActionBar does the work.
package android.support.v7.app;

/**
 * Unlike the Support Library's abstract ActionBar, this only forwards to the framework bar.
 */
public class ActionBar {

    private final android.app.ActionBar m_actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        m_actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        m_actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        m_actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setCustomView(int resId) {
        m_actionBar.setCustomView(resId);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        m_actionBar.setDisplayShowCustomEnabled(showCustom);
    }
}
