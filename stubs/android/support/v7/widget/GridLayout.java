// Stand-in for the Support Library's android.support.v7.widget.GridLayout; android.widget.GridLayout does the work.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's GridLayout extends ViewGroup directly. This stub is a framework GridLayout
 * instead.
 */
public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
