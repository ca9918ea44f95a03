/*
 * Signs in, sets the plan's features and builds MainActivity, then selects navigation items and
 * reads which activity each selection started: BillingActivity when the plan lacks the feature,
 * the feature's own screen when it has it. Features are changed on the same activity between
 * selections, so the gate is checked at selection time, not only when the menu was built.
 */
package com.bravemex.qvpro.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

// The upgrade screen: each route opens it where the plan lacks the feature, and goes on where it has it.
public class UpgradeTest extends Fixtures {

    private MainActivity main(String plan) throws Exception {
        signIn();
        // Features are set before the activity is built, so its menu is made with this plan.
        MyApplication.getApplication().setFeatures(new JSONObject(plan));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MenuItem item(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    private static Intent select(MainActivity main, int id) {
        main.onNavigationItemSelected(item(main, id));
        // getNextStartedActivity takes the intent off Robolectric's queue, so each select sees
        // only what its own selection started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void upgradeItem() throws Exception {
        MainActivity main = main("{\"ptz\":0}");
        // With ptz 0 the upgrade item shows; ptz 1 hides it, as the last check shows.
        assertTrue(item(main, R.id.m_upgrade).isVisible());
        Intent billing = select(main, R.id.m_upgrade);
        assertEquals(BillingActivity.class.getName(), started(billing));

        BillingActivity screen = Robolectric.buildActivity(BillingActivity.class, billing).setup().get();
        screen.findViewById(R.id.billing_ok).performClick();
        assertTrue(screen.isFinishing());

        // Signs in again and builds a second MainActivity with the ptz plan.
        assertFalse(item(main("{\"ptz\":1}"), R.id.m_upgrade).isVisible());
    }

    @Test
    public void addDevice() throws Exception {
        MainActivity main = main("{\"multi_device\":0}");
        assertEquals(BillingActivity.class.getName(), started(select(main, R.id.m_add_device)));
        // Changed without rebuilding main, so the same item now leads to AddDevice.
        MyApplication.getApplication().setFeatures(new JSONObject("{\"multi_device\":1}"));
        assertEquals(AddDevice.class.getName(), started(select(main, R.id.m_add_device)));
    }

    @Test
    public void qrScan() throws Exception {
        // Granting the camera permission lets the scan path start without asking.
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        // Registers a scanner for the SCAN intent so the app finds an activity to handle it; its
        // package name is what the started intent must carry.
        shadowOf(MyApplication.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);

        MainActivity main = main("{\"p2p\":0}");
        assertEquals(BillingActivity.class.getName(), started(select(main, R.id.m_qr_scan)));
        MyApplication.getApplication().setFeatures(new JSONObject("{\"p2p\":1}"));
        Intent started = select(main, R.id.m_qr_scan);
        assertEquals(scan.getAction(), started.getAction());
        assertEquals(scanner.activityInfo.packageName, started.getPackage());
    }
}
