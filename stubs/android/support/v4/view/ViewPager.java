// Stand-in for the Support Library's android.support.v4.view.ViewPager: an android.widget.FrameLayout holding
// its adapter's current page; android.view.GestureDetector finds the horizontal fling that turns the page.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public static final int SCROLL_STATE_IDLE = 0;

    public interface OnPageChangeListener {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter m_adapter;

    private int m_current = 0;

    private Object m_page;

    private final List<OnPageChangeListener> m_listeners = new ArrayList<OnPageChangeListener>();

    private final GestureDetector m_detector;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                setCurrentItem(velocityX < 0 ? m_current + 1 : m_current - 1);
                return true;
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        if (m_adapter != null) {
            destroyPage();
            m_adapter.m_pager = null;
        }
        m_adapter = adapter;
        m_current = 0;
        if (m_adapter != null) {
            m_adapter.m_pager = this;
            showPage();
        }
    }

    public PagerAdapter getAdapter() {
        return m_adapter;
    }

    public void setCurrentItem(int item) {
        if (m_adapter == null) {
            return;
        }
        item = Math.max(0, Math.min(item, m_adapter.getCount() - 1));
        if (item == m_current) {
            return;
        }
        destroyPage();
        m_current = item;
        showPage();
        for (OnPageChangeListener listener : m_listeners) {
            listener.onPageSelected(item);
        }
        for (OnPageChangeListener listener : m_listeners) {
            // Only the idle state is ever reported and onPageScrolled is never called; the library
            // also reports dragging and settling while pages move.
            listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // smoothScroll is ignored and the page changes at once; the library animates the change
        // when it is true.
        setCurrentItem(item);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        m_listeners.add(listener);
    }

    void dataSetChanged() {
        // The current page is always destroyed and rebuilt; the library keeps pages whose
        // getItemPosition is unchanged.
        destroyPage();
        m_current = Math.max(0, Math.min(m_current, m_adapter.getCount() - 1));
        showPage();
    }

    private void showPage() {
        if (m_current < m_adapter.getCount()) {
            m_page = m_adapter.instantiateItem(this, m_current);
        }
    }

    private void destroyPage() {
        if (m_page != null) {
            m_adapter.destroyItem(this, m_current, m_page);
            m_page = null;
        }
    }

    // A fling over a page's children turns the page, and they get a cancel instead of the rest of the touch.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return m_detector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_detector.onTouchEvent(event);
        return true;
    }
}
