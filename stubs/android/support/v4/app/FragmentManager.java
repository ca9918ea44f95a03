// Stand-in for the Support Library's android.support.v4.app.FragmentManager;
// the activity's android.app.FragmentManager does the work.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final android.app.FragmentManager m_manager;

    public FragmentManager(android.app.FragmentManager manager) {
        m_manager = manager;
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (android.app.Fragment fragment : m_manager.getFragments()) {
            if (fragment instanceof Fragment) {
                fragments.add((Fragment) fragment);
            }
        }
        return fragments;
    }

    public Fragment findFragmentByTag(String tag) {
        // A framework fragment with this tag that is not of this class makes the cast throw
        // ClassCastException; the library's separate manager would return null.
        return (Fragment) m_manager.findFragmentByTag(tag);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(m_manager.beginTransaction());
    }

    public boolean executePendingTransactions() {
        return m_manager.executePendingTransactions();
    }
}
