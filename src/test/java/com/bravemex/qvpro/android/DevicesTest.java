/*
 * Robolectric tests that drive AddDevice, DeviceManager and MainActivity together through device
 * and camera flows, checking what MyApplication stores afterwards. Each activity started for
 * result is rebuilt from the intent its starter recorded, and that intent is kept in m_request so
 * receiveResult can return the result under the same request. save fills the AddDevice form and
 * taps Save, and connect waits for the login to close the screen with RESULT_OK. Every test signs
 * in first, so DEVICE and its cameras are already stored.
 */
package com.bravemex.qvpro.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

// Devices: add, edit, a refused password, QR codes, the device manager, favourites, picking a camera.
public class DevicesTest extends Fixtures {

    /**
     * The last intent started for result; it is passed back with each result so the starter can
     * match the result to its request.
     */
    private Intent m_request;

    private static MyApplication app() {
        return MyApplication.getApplication();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // types the fields given (null: left as they are) and taps Save
    private static void save(AddDevice add, String address, String port, String password) {
        int[] ids = {R.id.add_device_address, R.id.add_device_port, R.id.add_device_user_name, R.id.add_device_password};
        // The user name is typed as admin only when a password is given. So save(add, "", "18001",
        // "1234") types an empty address, port 18001, admin and 1234, while save(add, null, null,
        // null) leaves every field as it was.
        String[] values = {address, port, password == null ? null : "admin", password};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) ((EditText) add.findViewById(ids[i])).setText(values[i]);
        }
        add.findViewById(R.id.add_device_save).performClick();
    }

    private static void connect(AddDevice add) {
        // Closing alone isn't enough: the result code must be RESULT_OK, which AddDevice sets only
        // after a successful login.
        waitFor(add::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    private AddDevice started(Activity from) {
        m_request = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AddDevice.class, m_request).setup().get();
    }

    private static View row(DeviceManager dm, int group, int child) {
        // Builds a child row directly from the adapter, so it works without any laid-out list on
        // screen.
        return dm.listAdapter.getChildView(group, child, false, null, dm.expListView);
    }

    @Test
    public void addDevice() throws Exception {
        signIn();
        app().setFeatures(new JSONObject("{\"multi_device\":1}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.m_add_device));
        AddDevice add = started(main);
        save(add, "", "18001", "1234");
        assertEquals("Please enter the device's address", text(add, R.id.add_device_message));
        save(add, "127.0.0.1", null, null);
        assertEquals("This device has already been added", text(add, R.id.add_device_message));
        assertEquals(1, app().getDevices().length());

        ((RadioButton) add.findViewById(R.id.add_device_type_xm)).setChecked(true);
        save(add, "localhost", null, null);
        connect(add);
        JSONObject device = app().getDevices().getJSONObject(1);
        assertEquals("localhost 0", device.getString("ip") + " " + device.getInt("type"));

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.m_device_manager));
        m_request = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceManager dm = Robolectric.buildActivity(DeviceManager.class, m_request).setup().get();
        // The name field was left empty, so "Gate" and "Gate cam" come from the device after the
        // login.
        assertEquals("Gate", dm.listAdapter.getGroup(1));
        assertEquals("Gate cam", ((TextView) row(dm, 1, 0).findViewById(R.id.lblListItem)).getText().toString());
    }

    @Test
    public void editDevice() throws Exception {
        signIn();
        DeviceManager dm = Robolectric.buildActivity(DeviceManager.class).setup().get();
        // The group view's edit button starts AddDevice for result in edit mode.
        dm.listAdapter.getGroupView(0, true, null, dm.expListView).findViewById(R.id.editdevice).performClick();
        AddDevice add = started(dm);
        // Edit mode fills every field from the stored record, and the Cortex button is checked for
        // this device.
        assertEquals("Shop 127.0.0.1 18000 admin 1234", text(add, R.id.add_device_name) + " " + text(add, R.id.add_device_address) + " "
                + text(add, R.id.add_device_port) + " " + text(add, R.id.add_device_user_name) + " " + text(add, R.id.add_device_password));
        assertTrue(((RadioButton) add.findViewById(R.id.add_device_type_cortex)).isChecked());
        ((EditText) add.findViewById(R.id.add_device_name)).setText("Front");
        save(add, null, null, null);
        connect(add);
        // Returning RESULT_OK makes DeviceManager reload and show the new name.
        shadowOf(dm).receiveResult(m_request, Activity.RESULT_OK, null);
        assertEquals("Front", dm.listAdapter.getGroup(0));

        // the up button hands the updates on as a string array
        shadowOf(dm).receiveResult(m_request, Activity.RESULT_OK, new Intent().putExtra(MyApplication.DATABASE_UPDATED, "device"));
        dm.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertArrayEquals(new String[] {"device"}, shadowOf(dm).getResultIntent().getStringArrayExtra(MyApplication.DATABASE_UPDATED));
    }

    @Test
    public void refusedPassword() throws Exception {
        signIn();
        // A wrong stored password, with cam-1 placed in cell 0 of view 0, makes MainActivity's
        // stream fail its login. The test then waits for the activity this starts on the
        // application.
        app().updateDevice(DEVICE, "127.0.0.1", "18000", "admin", "wrong", "", 1);
        app().addCameraToView(DEVICE, "cam-1", 0, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.pause();
        AddDevice add = Robolectric.buildActivity(AddDevice.class, request).setup().get();
        // The reopened form shows an empty password field.
        assertEquals("", text(add, R.id.add_device_password));
        save(add, null, null, "bad");
        // Save being enabled again marks the end of the failed login; the screen stays open and
        // shows the refusal message.
        waitFor(() -> add.findViewById(R.id.add_device_save).isEnabled(), 20000);
        assertEquals("The device refused the user name or password", text(add, R.id.add_device_message));
        assertFalse(add.isFinishing());
        // A second save with the right password updates the same record and succeeds.
        save(add, null, null, "1234");
        connect(add);
        assertEquals("1234", app().getDevice(DEVICE).getString("pw"));

        // Resuming MainActivity restarts cell "0.0"'s stream, which now draws a bitmap using the
        // corrected login.
        main.resume();
        CameraViewFrag cell = (CameraViewFrag) main.get().getSupportFragmentManager().findFragmentByTag("0.0");
        ImageView image = cell.getView().findViewById(R.id.camera_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 20000);
        main.pause().stop().destroy();
    }

    private AddDevice scanned(MainActivity main, String code) {
        // Passes a scan result to MainActivity the way the barcode scanner returns one, then
        // builds the AddDevice it starts.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return started(main);
    }

    @Test
    public void qrCodes() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AddDevice cortex = scanned(main, "QV12345");
        assertEquals("qp2p://QV12345", text(cortex, R.id.add_device_address));
        assertTrue(((RadioButton) cortex.findViewById(R.id.add_device_type_cortex)).isChecked());
        save(cortex, null, null, "1234");
        connect(cortex);
        // After the login, the new device's first camera carries the name "Drive".
        assertEquals("Drive", app().getDevices().getJSONObject(1).getJSONArray("cameras").getJSONObject(0).getString("cachedname"));

        AddDevice xm = scanned(main, "00ff12ab");
        assertEquals("qp2p://00ff12ab", text(xm, R.id.add_device_address));
        assertTrue(((RadioButton) xm.findViewById(R.id.add_device_type_xm)).isChecked());

        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("The QR code you scanned isn't a valid QV Pro code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceManagerThumbnails() throws Exception {
        signIn();
        DeviceManager dm = Robolectric.buildActivity(DeviceManager.class).setup().visible().get();
        assertEquals("Shop", dm.listAdapter.getGroup(0));
        // Thumbnails load in the background, so the test waits until cam-1 and cam-2 both have
        // one.
        waitFor(() -> app().Thumbnails.keySet().containsAll(Arrays.asList("cam-1", "cam-2")), 20000);
        View yard = row(dm, 0, 1);
        assertEquals("Yard", ((TextView) yard.findViewById(R.id.lblListItem)).getText().toString());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) yard.findViewById(R.id.imagethumb)).getDrawable();
        // The Yard row's thumbnail is checked by the colour of one pixel.
        assertEquals(Color.rgb(134, 6, 142), thumb.getBitmap().getPixel(1, 1));
    }

    @Test
    public void favourites() throws Exception {
        signIn();
        DeviceManager dm = Robolectric.buildActivity(DeviceManager.class).setup().get();
        CheckBox star = row(dm, 0, 0).findViewById(R.id.star);
        // Starring the first camera makes it a favourite. Showing favourites then flips to the
        // list, where Door is the first item.
        star.performClick();
        dm.onFavsClicked(null);
        ListView favs = dm.findViewById(R.id.fav_list);
        assertSame(favs, ((android.widget.ViewFlipper) dm.findViewById(R.id.flipper)).getCurrentView());
        assertEquals(View.VISIBLE, favs.getVisibility());
        assertEquals("Door", favs.getAdapter().getItem(0));
        assertTrue(((CheckBox) row(dm, 0, 0).findViewById(R.id.star)).isChecked());
        // Unstarring the same box empties the favourites and hides the list.
        star.performClick();
        assertEquals(View.GONE, favs.getVisibility());
        assertEquals(0, app().getFavourites().length());
    }

    private DeviceManager pick(MainActivity main, int cell) {
        // Tapping an empty cell makes MainActivity start DeviceManager for result, to pick a
        // camera for that cell.
        main.getSupportFragmentManager().findFragmentByTag("0." + cell).getView().performClick();
        m_request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceManager.class, m_request).setup().get();
    }

    private void returned(MainActivity main, DeviceManager dm) {
        assertTrue(dm.isFinishing());
        shadowOf(main).receiveResult(m_request, shadowOf(dm).getResultCode(), shadowOf(dm).getResultIntent());
    }

    @Test
    public void pickCamera() throws Exception {
        signIn();
        // a second device with the same name as the first
        app().addDevice(new JSONObject("{\"ID\":\"dev-2\",\"cachedname\":\"Shop\",\"customname\":\"\",\"ip\":\"localhost\",\"port\":\"18001\","
                + "\"un\":\"admin\",\"pw\":\"1234\",\"type\":0,\"cameras\":[{\"ID\":\"gate-1\",\"deviceid\":\"dev-2\",\"cachedname\":\"Gate cam\","
                + "\"number\":1,\"ptz\":false,\"mic\":false,\"audio\":false}]}"));
        // DEVICE's second camera becomes the only favourite, so favourites item 0 below places
        // cam-2.
        app().addFavourite(app().getCameras(DEVICE).getJSONObject(1));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        DeviceManager dm = pick(main.get(), 0);
        assertEquals("Door", ((TextView) row(dm, 0, 0).findViewById(R.id.lblListItem)).getText().toString());
        // In the picker, the first device's camera is enabled and the second device's is not.
        // Clicking the disabled one shows cant_add_camera and keeps the picker open.
        assertTrue(row(dm, 0, 0).isEnabled());
        assertFalse(row(dm, 1, 0).isEnabled());
        // performItemClick takes a flat position, so the packed position of group 1, child 0 is
        // converted first.
        long gate = dm.expListView.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(1, 0));
        dm.expListView.performItemClick(row(dm, 1, 0), (int) gate, 0);
        assertEquals(dm.getString(R.string.cant_add_camera), ShadowToast.getTextOfLatestToast());
        assertFalse(dm.isFinishing());
        // Flat position 1 is group 0's first child, directly after its group header.
        dm.expListView.performItemClick(row(dm, 0, 0), 1, 0);
        returned(main.get(), dm);
        assertEquals("cam-1", app().getConfigForCell(0, 0).getString("ID"));

        dm = pick(main.get(), 1);
        ((ListView) dm.findViewById(R.id.fav_list)).performItemClick(null, 0, 0);
        returned(main.get(), dm);
        assertEquals("cam-2", app().getConfigForCell(0, 1).getString("ID"));
        main.pause().stop().destroy();
    }
}
