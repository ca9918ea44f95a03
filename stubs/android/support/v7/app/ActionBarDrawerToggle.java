// Stand-in for the Support Library's android.support.v7.app.ActionBarDrawerToggle:
// the Toolbar's navigation button (android.widget.Toolbar's) opens and closes the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout m_drawer;

    private final Toolbar m_toolbar;

    private final int m_openText;

    private final int m_closeText;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openText, int closeText) {
        m_drawer = drawer;
        m_toolbar = toolbar;
        m_openText = openText;
        m_closeText = closeText;
    }

    public void syncState() {
        // A fixed system icon replaces the library's animated drawer-arrow icon.
        m_toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        m_toolbar.setNavigationContentDescription(m_drawer.isDrawerOpen(GravityCompat.START) ? m_closeText : m_openText);
        // The click handler is set here and not in the constructor as in the library, so the
        // button does nothing until syncState runs.
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_drawer.isDrawerOpen(GravityCompat.START)) {
                    m_drawer.closeDrawer(GravityCompat.START);
                } else {
                    m_drawer.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        m_toolbar.setNavigationContentDescription(m_closeText);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        m_toolbar.setNavigationContentDescription(m_openText);
    }
}
