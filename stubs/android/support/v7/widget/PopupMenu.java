// Stand-in for the Support Library's android.support.v7.widget.PopupMenu; android.widget.PopupMenu does the work
// (its OnMenuItemClickListener is the one the app implements).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * The library's PopupMenu is not a subclass of the framework PopupMenu, but this stub is one.
 */
public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
