// Stand-in for the Support Library's android.support.v4.view.PagerAdapter: makes the pages a ViewPager shows.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    ViewPager m_pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem was not overridden");
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Unlike the Support Library, no registered DataSetObservers are notified here, only the
     * attached pager.
     */
    public void notifyDataSetChanged() {
        if (m_pager != null) {
            m_pager.dataSetChanged();
        }
    }
}
