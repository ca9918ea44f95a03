// Stand-in for the Support Library's android.support.v4.app.FragmentTransaction;
// android.app.FragmentTransaction does the work.
package android.support.v4.app;

/**
 * Unlike the Support Library's abstract FragmentTransaction, this only forwards to a framework
 * transaction.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction m_transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        m_transaction = transaction;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        m_transaction.add(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        m_transaction.remove(fragment);
        return this;
    }

    public int commit() {
        return m_transaction.commit();
    }

    public int commitAllowingStateLoss() {
        return m_transaction.commitAllowingStateLoss();
    }
}
