// Stand-in for the Support Library's android.support.v7.view.menu.MenuPopupHelper.
// The app reaches it by reflection on a popup's mPopup field; the framework android.widget.PopupMenu
// holds no such helper, so that lookup fails inside the app's own try and the popup shows as the framework draws it.
package android.support.v7.view.menu;

public class MenuPopupHelper {

    /**
     * Does nothing here. In the library, this makes the popup's menu show its icons.
     */
    public void setForceShowIcon(boolean forceShowIcon) {
    }
}
