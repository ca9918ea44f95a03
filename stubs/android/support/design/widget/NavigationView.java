// Stand-in for the Design Support Library's android.support.design.widget.NavigationView: an
// android.widget.LinearLayout listing the visible items of the menu resource named by its app:menu attribute,
// inflated by android.view.MenuInflater into the menu of an android.widget.PopupMenu.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {

        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu m_menu;

    private OnNavigationItemSelectedListener m_listener;

    private final List<View> m_itemViews = new ArrayList<View>();

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        m_menu = new PopupMenu(context, this).getMenu();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("menu")) {
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), m_menu);
            }
        }
        showItems();
    }

    public Menu getMenu() {
        return m_menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        m_listener = listener;
    }

    // Items hidden or shown through getMenu() take effect the next time the view is shown.
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            showItems();
        }
    }

    private void showItems() {
        for (View view : m_itemViews) {
            removeView(view);
        }
        m_itemViews.clear();
        // Only top-level items get rows, so items inside a submenu are not shown, unlike the
        // library, which lists them under the submenu's title.
        for (int i = 0; i < m_menu.size(); i++) {
            final MenuItem item = m_menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView text = new TextView(getContext());
            text.setText(item.getTitle());
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_listener != null) {
                        // The listener's return value is ignored here; in the library, returning
                        // true marks the item as the selected one.
                        m_listener.onNavigationItemSelected(item);
                    }
                }
            });
            addView(text);
            m_itemViews.add(text);
        }
    }
}
