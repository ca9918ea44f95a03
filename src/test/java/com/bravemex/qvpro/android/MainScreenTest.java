/*
 * Drives MainActivity under Robolectric, using the account and device that Fixtures serves. Each
 * test signs in and may place cameras first with addCameraToView(device, camera, view, cell). It
 * then opens the activity and works it through clicks, touches, key and drag events, and
 * permission results. Cells are fragments tagged "view.cell", so "0.1" is cell 1 of view 0; the
 * full-screen one is "focusView". Live frames come from the decoder that Fixtures registers, and
 * tests poll with waitFor until a bitmap or status appears. JUnit runs close() before the
 * superclass's stopServers, so the activity is destroyed before its streams are stopped.
 */
package com.bravemex.qvpro.android;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.appsinthesky.qvisapi.QVISConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

// The main screen: its drawer and pager, layouts, cells, live view, the focus view, drag and drop.
public class MainScreenTest extends Fixtures {

    /**
     * Set by open(); stays null in a test that never opens the activity, which close() checks.
     */
    private ActivityController<MainActivity> m_main;

    private MainActivity open() {
        // setup() takes the activity through create, start and resume until it is visible.
        m_main = Robolectric.buildActivity(MainActivity.class).setup();
        return m_main.get();
    }

    @After
    public void close() {
        if (m_main != null) m_main.pause().stop().destroy();
    }

    private CameraViewFrag cell(String tag) {
        // Returns null when no fragment has that tag, as the focus view check after back relies
        // on.
        return (CameraViewFrag) m_main.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ViewGroup page() {
        // Tests treat the flipper's first child as the page on screen; after the fling it holds
        // the new view's 4 cells.
        return (ViewGroup) ((ViewGroup) m_main.get().findViewById(R.id.view_flipper)).getChildAt(0);
    }

    private static View withText(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        // Throws IndexOutOfBoundsException if nothing matches, which fails the test.
        return found.get(0);
    }

    private static Intent shared(Activity activity) {
        // Consumes the next started activity, a chooser, and unwraps the ACTION_SEND intent it
        // carries in EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // the shared file, named by the content Uri's last segment, in the Downloads folder's qvpro/
    private static byte[] read(Intent send) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.bravemex.qvpro.android.provider", uri.getAuthority());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The content Uri's last segment is taken as the file name under Downloads/qvpro, where
        // the app is expected to have written it.
        return Files.readAllBytes(new File(downloads, "qvpro/" + uri.getLastPathSegment()).toPath());
    }

    private void waitForFrame(CameraViewFrag cell) {
        ImageView image = (ImageView) cell.getView().findViewById(R.id.camera_image);
        // The image only becomes a BitmapDrawable once a decoded frame has been drawn, so this
        // waits for the first frame.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 20000);
    }

    @Test
    public void drawerOpensHelpAndSendsTheDebugReport() throws Exception {
        signIn();
        MainActivity main = open();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer toggle has no text, so it is found by its content description.
        View toggle = withText(main.findViewById(R.id.toolbar), main.getString(R.string.navigation_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View nav = main.findViewById(R.id.nav_view);

        toggle.performClick();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        withText(nav, main.getString(R.string.help_and_support), View.FIND_VIEWS_WITH_TEXT).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.help_url), help.getDataString());
        // Picking a drawer item also closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // the debug report asks for the storage first, then shares the file with the passwords masked
        toggle.performClick();
        withText(nav, main.getString(R.string.debug), View.FIND_VIEWS_WITH_TEXT).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission prompt is itself a started activity; it is taken off the queue so
        // shared() gets the send intent.
        shadowOf(main).getNextStartedActivity(); // the permission prompt
        shadowOf(main.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result callback is called directly, with a grant, as the system would after the
        // prompt.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent send = shared(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String report = new String(read(send));
        assertTrue(report.contains("\"pw\":\"****\""));
        assertFalse(report.contains("\"pw\":\"1234\""));
    }

    @Test
    public void layoutsAreKeptAndAFlingOpensANewView() throws Exception {
        signIn();
        MainActivity main = open();
        // Pairs of menu item id and expected cell count; the last one, 12 cells, is what the
        // restart below must restore.
        int[][] layouts = {{R.id.one, 1}, {R.id.two_two, 4}, {R.id.three_three, 9}, {R.id.four_four, 16},
                {R.id.four_f, 4}, {R.id.six_f, 6}, {R.id.four_three, 12}};
        for (int[] layout : layouts) {
            withText(main.findViewById(R.id.main_bottom_bar), main.getString(R.string.layout), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            popup.getMenu().performIdentifierAction(layout[0], 0);
            assertEquals(layout[1], page().getChildCount());
        }

        // a restart reads the stored data again
        m_main.pause().stop().destroy();
        // Re-reading json_data.json from the cache dir shows that the chosen layout was saved
        // there, not only held in memory.
        MyApplication.getApplication().init(new File(main.getCacheDir(), "json_data.json"));
        main = open();
        assertEquals(12, page().getChildCount());

        // a fling turns to the next page, the last one: a new view (4 featured)
        View pager = main.findViewById(R.id.view_flipper);
        long t = SystemClock.uptimeMillis();
        // A 250-pixel leftward swipe within 20 ms is treated as a fling to the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
        // View 1 is new, so it gets the default 4 cells; tag "1.3" is the last of them.
        assertEquals(1, main.getCurrentViewID());
        assertEquals(4, page().getChildCount());
        assertNotNull(cell("1.3"));
    }

    @Test
    public void aTapOnAnEmptyCellPicksItsCamera() throws Exception {
        signIn();
        MainActivity main = open();
        // Cell 0.1 has no camera here, so the click opens the picker instead of the focus view.
        cell("0.1").getView().performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceManager.class.getName(), pick.intent.getComponent().getClassName());
        // The picker must carry request 0x43 in its extras.
        assertEquals(0x43, pick.intent.getIntExtra("request", 0));

        // The activity is stopped before the result arrives and restarted afterwards, the order in
        // which the system delivers results.
        m_main.pause().stop();
        // The cell and view ids are echoed back from the request, so the picked camera lands in
        // the cell that was tapped.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("deviceid", DEVICE).putExtra("cameraid", "cam-2")
                .putExtra("cellid", pick.intent.getIntExtra("cellid", -1)).putExtra("viewid", pick.intent.getIntExtra("viewid", -1)));
        m_main.restart().resume();
        CameraViewFrag cell = cell("0.1");
        assertEquals("cam-2", cell.getGuid());
        assertEquals("Yard", ((TextView) cell.getView().findViewById(R.id.camera_name)).getText().toString());
        // The hint is hidden once the cell has a camera.
        assertEquals(View.GONE, cell.getView().findViewById(R.id.camera_hint).getVisibility());
    }

    @Test
    public void liveViewAndNameBarsHiddenAfterFiveSeconds() throws Exception {
        signIn();
        // Placed before open() so the activity builds cell 0.0 with cam-1 and starts its stream.
        MyApplication.getApplication().addCameraToView(DEVICE, "cam-1", 0, 0);
        MainActivity main = open();
        View bar = cell("0.0").getView().findViewById(R.id.camera_name_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        waitForFrame(cell("0.0"));
        // the decoder's Y 128, U and V 192 is (215, 61, 238) in RGB, within the 565 bitmap's steps
        int pixel = ((BitmapDrawable) ((ImageView) cell("0.0").getView().findViewById(R.id.camera_image)).getDrawable()).getBitmap().getPixel(0, 0);
        // The tolerance of 8 covers one step of the bitmap's 5-bit red and blue channels.
        assertEquals(215, Color.red(pixel), 8);
        assertEquals(238, Color.blue(pixel), 8);
        // idleFor advances the looper clock by 6 seconds without real waiting, passing the
        // 5-second hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, bar.getVisibility());

        // A tap shows the bar again only on cells with a camera; the empty cell 0.1 keeps it
        // hidden.
        main.findViewById(R.id.main_bottom_bar).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, cell("0.1").getView().findViewById(R.id.camera_name_bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void anUnreachableNvrShowsNoPicture() throws Exception {
        File none = File.createTempFile("nvrs", ".json");
        none.deleteOnExit();
        U.writeFile(none, "[]");
        System.setProperty("qvis.nvrs", none.getPath());
        signIn();
        MyApplication.getApplication().addCameraToView(DEVICE, "cam-1", 0, 0);
        open();
        TextView status = (TextView) cell("0.0").getView().findViewById(R.id.camera_status);
        waitFor(() -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals("No picture"), 20000);
        // No frame is ever drawn, so the image stays empty.
        assertNull(((ImageView) cell("0.0").getView().findViewById(R.id.camera_image)).getDrawable());
    }

    @Test
    public void focusViewResolutionSnapshotAndBack() throws Exception {
        signIn();
        MyApplication.getApplication().addCameraToView(DEVICE, "cam-1", 0, 0);
        MainActivity main = open();
        cell("0.0").getView().performClick();
        // Runs the fragment transaction that puts the cell into the full-screen container.
        shadowOf(Looper.getMainLooper()).idle();
        View full = main.findViewById(R.id.full_screen);
        assertEquals(View.VISIBLE, full.getVisibility());
        CameraViewFrag focus = cell("focusView");
        assertSame(full, focus.getView().getParent());
        assertEquals("cam-1", focus.getGuid());
        waitForFrame(focus);

        // The current stream object is kept, so a new object for the same serial and camera shows
        // a reconnect.
        QVISConnection.Stream sd = QVISConnection.lastStream(SERIAL, 1);
        TextView resolution = (TextView) focus.getView().findViewById(R.id.camera_resolution);
        resolution.performClick();
        assertEquals("HD", resolution.getText().toString());
        // Switching to HD must open a new stream, not change the existing one.
        waitFor(() -> QVISConnection.lastStream(SERIAL, 1) != sd, 20000);

        // the snapshot asks for the storage first (request 645), then shares a JPEG
        View snapshot = focus.getView().findViewById(R.id.camera_snapshot);
        snapshot.performClick();
        ShadowActivity.PermissionsRequest capture = shadowOf(main).getLastRequestedPermission();
        // Request code 645 distinguishes the snapshot request from the debug report's.
        assertEquals(645, capture.requestCode);
        shadowOf(main).getNextStartedActivity(); // the permission prompt
        shadowOf(main.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(capture.requestCode, capture.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent send = shared(main);
        assertEquals("image/jpeg", send.getType());
        byte[] jpeg = read(send);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // back returns to the grid at SD
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, full.getVisibility());
        assertNull(cell("focusView"));
        // a grant that comes after the focus view closed shares nothing
        main.onRequestPermissionsResult(capture.requestCode, capture.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(main).getNextStartedActivity());
        // Leaving the focus view also switches the camera's controller back to SD.
        assertFalse(controllers().get("cam-1").isHD());
    }

    @Test
    public void dragSwapsCellsAndTheMenuRemovesACamera() throws Exception {
        signIn();
        MyApplication app = MyApplication.getApplication();
        app.addCameraToView(DEVICE, "cam-1", 0, 0);
        app.addCameraToView(DEVICE, "cam-2", 0, 1);
        MainActivity main = open();
        // the long press starts the drag; the drop on the other cell swaps them
        assertTrue(cell("0.0").getView().performLongClick());
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        View target = cell("0.1").getView();
        View window = main.getWindow().getDecorView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // DRAG_STARTED goes first so views can accept the drag; a view that declines it gets no
        // drop.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip)
                .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build());
        assertEquals("cam-2", cell("0.0").getGuid());
        assertEquals("cam-1", cell("0.1").getGuid());

        cell("0.0").getView().findViewById(R.id.camera_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the one that removes the camera, as the assertions below show.
        shadowOf(menu).clickOnItem(0);
        assertFalse(cell("0.0").IsConfigured);
        // Removing the camera also clears the stored config for view 0, cell 0.
        assertNull(app.getConfigForCell(0, 0));
        // The other cell keeps cam-1.
        assertEquals("cam-1", cell("0.1").getGuid());
    }
}
