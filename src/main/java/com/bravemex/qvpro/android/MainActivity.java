/*
 * Drives the main camera screen: a ViewPager of camera-grid pages built by CustomPagerAdapter, a
 * navigation drawer, a playback control bar, and a full-screen focus container that overlays the
 * pager. Page changes, lifecycle callbacks and activity results all feed into updateUIAndFragments
 * and showPlaybackFunctions, which re-scan the CameraViewFrag fragments and the shared
 * CameraControl singleton to decide which controls are visible. m_isStartActivityForresult is set
 * before each child activity is launched so that onPause keeps the fragments instead of removing
 * them; onResume and onActivityResult clear it again. While resumed, a broadcast receiver logs
 * incoming push alarm payloads, and a five-second timer hides the fragments' name bars after each
 * tap.
 */
package com.bravemex.qvpro.android;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.appsinthesky.qvisapi.QVISConnection;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.bravemex.qvpro.android.MyApplication.ViewTypes;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends CameraViewFragmentSupportActivity, which supplies play, pause, rewind, fastForward,
 * returnToLive and the instantDateTime hook overridden below; implements the drawer listener
 * through onNavigationItemSelected.
 */
public class MainActivity extends CameraViewFragmentSupportActivity implements NavigationView.OnNavigationItemSelectedListener {

    private String logTag = "err";

    private ViewPager m_views;

    MyApplication m_app;

    /**
     * Reset to false and then set by updateUIAndFragments when a configured fragment on the
     * current page has a guid but does not allow playback.
     */
    private boolean m_hasXMOnScreen = true;

    /**
     * Request code for DeviceManager when picking a camera for a cell; onActivityResult matches on
     * it to read the chosen device and camera.
     */
    private final int GET_CAMERA_FOR_FRAGMENT = 0x43;

    private final int ADD_DEVICE = 0x9d;

    /**
     * Public request code used when launching ManIconActivity; a RESULT_OK reply under this code
     * sends the user to LoginActivity.
     */
    public final static int LOGGED_OUT = 0xf7c0;

    /**
     * Permission request code shared with onRequestPermissionsResult; it must differ from
     * CameraViewFrag.WRITE_EXTERNAL_CAPTURE and CAMERA, because all of them are case labels in one
     * switch.
     */
    private final int WRITE_EXTERNAL_DIR = 0x1937;

    private final int CAMERA = 0xcb7;

    /**
     * Tag of the single focused CameraViewFrag; hasXMOnScreen, onRequestPermissionsResult and the
     * back-key handling all find or remove that fragment by this tag.
     */
    private final String FOCUS_VIEW_TAG = "focusView";

    private FragmentManager m_fragmentManager;

    private LinearLayout m_playbackCTLR;

    private ImageButton m_instantPlayback;

    private ImageButton m_rewind;

    private ImageButton m_playButton;

    private ImageButton m_pauseButton;

    private ImageButton m_fastForward;

    private ImageButton m_returnToLive;

    private TextView m_liveText;

    private LinearLayout m_centre;

    /**
     * Its visibility doubles as the focus-mode flag: several methods treat VISIBLE as meaning a
     * single camera is shown full screen over the pager.
     */
    private RelativeLayout m_cameraFocusView;

    private RelativeLayout m_surfaceContainer;

    private boolean m_startDialogDone = false;

    /**
     * Index of the visible pager page; it is saved across recreation, used to look up the page's
     * view in MyApplication, and sent to DeviceManager as "viewid".
     */
    private int m_currentPageNumber = 0;

    private int m_numberOfCameras = 0;

    /**
     * Mirrors the focus container: set in showCameraFocus and cleared when the back key leaves
     * focus mode.
     */
    private boolean m_isShowFocusView = false;

    /**
     * True while a child activity launched from here is in front; onPause checks it to keep the
     * camera fragments alive.
     */
    private boolean m_isStartActivityForresult = false;

    /**
     * At most one hide timer is pending; popupCameraNames cancels the previous one before starting
     * a new one.
     */
    private CountDownTimer m_countDownTimer;

    private LinearLayout m_bottomBar;

    /**
     * Set from the tapped view's tag before the context menu opens, so the menu handler knows
     * which fragment it applies to.
     */
    protected String FragmentTagForContextMenu = null;

    /**
     * A new receiver is created and registered in every onResume and unregistered in onPause.
     */
    private MyBroadcastReceiver m_recuiver;

    private int mYear;

    private int mMonth;

    private int mDay;

    private int mHour;

    private int mMinute;

    EditText txtDate;

    EditText txtTime;

    /**
     * Keys into the push payload JSON: NVR_ID and the ALARMS array sit at the top level, each
     * alarm has ALARM_TYPE and a SOURCES array, and the first source carries SOURCE_ID,
     * SOURCE_NAME and EVENT_TIME.
     */
    private final String ALARMS = "Alarms";

    private final String DATA = "data";

    private final String NVR_ID = "nvr_unique_id";

    private final String ALARM_TYPE = "alarm_type";

    private final String SOURCES = "Sources";

    private final String SOURCE_ID = "source_id";

    private final String SOURCE_NAME = "source_name";

    private final String EVENT_TIME = "timeval";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(logTag, "JNI VERSION () " + QVISConnection.getJNIVersion());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Restores the page index before any adapter exists, so onResume can reselect the same
        // page after recreation.
        if (savedInstanceState != null) m_currentPageNumber = savedInstanceState.getInt(PAGE_NUMBER);

        m_app = (MyApplication) getApplication();

        //    Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Tapping the toolbar or the bottom bar shows every fragment's name bar again and restarts
        // the five-second hide timer.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupCameraNames();
            }
        });

        m_bottomBar = (LinearLayout) findViewById(R.id.main_bottom_bar);
        m_bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupCameraNames();
            }
        });

        //    Container fragment
        m_fragmentManager = getSupportFragmentManager();

        m_centre = (LinearLayout) findViewById(R.id.centre);
        m_playbackCTLR = (LinearLayout) findViewById(R.id.playback_controls);


        m_instantPlayback = (ImageButton) findViewById(R.id.instantPlay);
        m_rewind          = (ImageButton) findViewById(R.id.rewind_button);
        m_playButton      = (ImageButton) findViewById(R.id.play_button);
        m_pauseButton     = (ImageButton) findViewById(R.id.pause_button);
        m_fastForward     = (ImageButton) findViewById(R.id.fast_forward_button);
        m_returnToLive    = (ImageButton) findViewById(R.id.return_to_live_button);
        m_liveText        = (TextView) findViewById(R.id.live_text);

        m_cameraFocusView = (RelativeLayout) findViewById(R.id.full_screen);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawer.setScrimColor(Color.TRANSPARENT);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The first-run dialog appears only when no devices are stored and the flag is still
        // false; the flag is written only on Continue, so a dialog dismissed any other way shows
        // again on the next create.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();
        boolean adisplayed = prefs.getBoolean("ADDDEVICEDIALOG",false);
        if(m_app.getDevices().length() == 0 && !adisplayed){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_devices))
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Set before startActivityForResult so that the onPause triggered by
                            // AddDevice does not remove the fragments.
                            m_isStartActivityForresult = true;
                            editor.putBoolean("ADDDEVICEDIALOG",true);
                            editor.commit();
                            Intent addDevice = new Intent(getApplicationContext(), AddDevice.class);
                            startActivityForResult(addDevice, ADD_DEVICE);
                        }
                    });
            builder.create().show();
        }

        //    FOCUSED CAMERA
        if(m_isShowFocusView){
            m_cameraFocusView.setVisibility(View.VISIBLE);
        }

        m_views = (ViewPager) findViewById(R.id.view_flipper);
        // On selecting a page, playback is forced back to live and the buttons are refreshed; the
        // fragment rescan waits until scrolling settles to SCROLL_STATE_IDLE.
        m_views.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                m_currentPageNumber = position;
                CameraControl.getInstance().returnToLive();
                showPlaybackFunctions();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateUIAndFragments();
                }
            }
        });

        // Runs before any adapter is set, so it only finds fragments the fragment manager
        // restored; onResume scans again after the pager is rebuilt.
        updateUIAndFragments();

        FirebaseMessaging.getInstance();

        // Requests the messaging token; any exception is printed and ignored so startup continues.
        try {
            FirebaseInstanceId.getInstance().getToken();
            Log.i("firebase", "token requested");
        } catch (Exception e) {
            e.printStackTrace();
        }

        long eventTime = MyApplication.getApplication().getEventTime();

        // The push event screen opens only when the application flags a push event and its event
        // time is not negative; -1 skips it.
        if(MyApplication.getApplication().shouldShowPushEvent()&&eventTime > -1){
            startActivity(new Intent(this,PushEventActivity.class));
        }
        NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
        Menu m = nv.getMenu();
        // The upgrade entry shows only while the PTZ feature is unavailable.
        m.findItem(R.id.m_upgrade).setVisible(!FeaturesController.getInstance().canPTZ());
    }

    /**
     * Handles the push broadcast: it parses the "extra" string as JSON, logs each alarm with its
     * first source, then shows a toast. A missing key or bad JSON throws, the catch prints the
     * error, and no toast is shown.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("firebase","broadcast message received");
            Bundle b = intent.getExtras();
            try {
                if(intent.getAction().equals("com.appsinthesky.qvisviewer.onMessageReceived")){
                    String extra = b.getString("extra");
                    JSONObject justBeenPushed = new JSONObject(extra);
                    String NVRID = justBeenPushed.getString(NVR_ID);

                    MyApplication.getApplication().getDeviceIDFromDeviceSerial(NVRID);

                    JSONArray alarms = justBeenPushed.getJSONArray(ALARMS);

                    for (int i = 0; i < alarms.length(); i++) {
                        JSONObject alarm = alarms.getJSONObject(i);
                        Log.i("firebase","alarm " + i + " = " + alarm.getString(ALARM_TYPE) + " from " + NVRID);

                        // Only the first source of each alarm is read; an empty SOURCES array
                        // throws and ends the loop for the remaining alarms.
                        JSONObject source = alarm.getJSONArray(SOURCES).getJSONObject(0);
                        Log.i("firebase","source number " + source.getString(SOURCE_ID) + ", source name \"" + source.getString(SOURCE_NAME) + "\", time stamp " + source.getString(EVENT_TIME));
                    }

                    U.showLongToast(MyApplication.getApplication().getApplicationContext(), "Push Received");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Fragments are removed when leaving for anything other than a child activity launched
        // from here, and onResume rebuilds them through a new adapter.
        if (!m_isStartActivityForresult) {
            killFragments();
        }

        super.onPause();
        // Unregistered after super.onPause; this pairs with the registration at the end of
        // onResume.
        unregisterReceiver(m_recuiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared here because a child activity launched for a result has returned by the time the
        // activity resumes.
        m_isStartActivityForresult = false;
        //Setting the start position of the view.
        m_views.setCurrentItem(m_currentPageNumber);
        showPlaybackFunctions();

        // Resuming always leaves focus mode visually, hiding the full-screen container.
        m_cameraFocusView.setVisibility(View.GONE);

        // Set by onActivityResult after a camera was assigned to a cell.
        if (m_haveUpdatedDatabase)
            m_views.getAdapter().notifyDataSetChanged();
        // A fresh adapter recreates the pages after onPause removed their fragments; setting a new
        // adapter moves the pager back to the first page, so the saved page is selected again
        // straight after.
        m_views.setAdapter(new CustomPagerAdapter(this, getSupportFragmentManager(), getResources()));
        m_views.setCurrentItem(m_currentPageNumber);
        updateUIAndFragments();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.appsinthesky.qvisviewer.onMessageReceived");

        m_recuiver = new MyBroadcastReceiver();
        // Receives the message-received action only while the activity is resumed.
        registerReceiver(m_recuiver, filter);

        popupCameraNames();
    }

    /**
     * Shows the name bar on every CameraViewFrag, then hides them all when a new five-second timer
     * finishes. Because the 4999 ms interval is almost the whole 5000 ms, ticks are rare and only
     * onFinish matters. A null fragment manager means onCreate has not yet run, so the method does
     * nothing.
     */
    private void popupCameraNames(){
        if(m_fragmentManager == null){
            return;
        }

        List<Fragment> fragments = m_fragmentManager.getFragments();
        if(fragments != null){
            setFragmentBarsVisibility(fragments,true);
        }

        if(m_countDownTimer != null){
            m_countDownTimer.cancel();
        }

        m_countDownTimer = new CountDownTimer(5000,4999) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("timer","");
            }

            @Override
            public void onFinish() {
                List<Fragment> fragments = m_fragmentManager.getFragments();
                if(fragments != null){
                    setFragmentBarsVisibility(fragments, false);
                }
            }
        };
        m_countDownTimer.start();
    }

    /**
     * Entries that are not CameraViewFrag, including null entries, fail the instanceof test and
     * are skipped; forward true shows the bars and false hides them.
     */
    private void setFragmentBarsVisibility(@NonNull List<Fragment> fragments, boolean forward) {
        for(int i = 0; i < fragments.size(); i++) {
            Fragment frag = fragments.get(i);
            if (frag instanceof CameraViewFrag) {
                CameraViewFrag cvf = (CameraViewFrag) frag;
                if(forward){
                    cvf.showBar();
                }
                else{
                    cvf.hideBar();
                }
            }

        }
    }

    /**
     * Only ever shows the playback bar and the instant-playback button, when multi-playback is
     * enabled; hiding them is left to updateUIAndFragments.
     */
    public void setHasConfigured(){
        FeaturesController fc = FeaturesController.getInstance();
        if (fc.canMultiPlayback()) {
            m_playbackCTLR.setVisibility(View.VISIBLE);
            m_instantPlayback.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds an empty GridLayout with a generated id straight into the pager and returns it.
     */
    private GridLayout addNewGrid() {
        GridLayout temp = new GridLayout(this);
        temp.setId(View.generateViewId());

        m_views.addView(temp);
        return temp;
    }

    /**
     * Each fragment is removed in its own commit; commits run asynchronously, so the fragments
     * leave the manager once the pending transactions execute.
     */
    private void killFragments() {
        List<Fragment> fragments = m_fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fr : fragments) {
                if (fr != null) {
                    m_fragmentManager.beginTransaction().remove(fr).commit();
                }
            }
        }
    }

    /**
     * DeviceManager receives the fragment tag, cell and current page, and is expected to return
     * "cellid" and "viewid" together with "deviceid" and "cameraid", which onActivityResult reads.
     */
    public void getDeviceForFragment(String fragTag,int cellID) {
        Intent intent = new Intent(this, DeviceManager.class);
        intent.putExtra("fragTag",fragTag);
        intent.putExtra("request",GET_CAMERA_FOR_FRAGMENT);
        intent.putExtra("cellid",cellID);
        intent.putExtra("viewid",m_currentPageNumber);
        m_isStartActivityForresult = true;
        startActivityForResult(intent, GET_CAMERA_FOR_FRAGMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        m_isStartActivityForresult = false;
        if (requestCode == GET_CAMERA_FOR_FRAGMENT && responseCode == RESULT_OK) {
            String deviceId = data.getStringExtra("deviceid");
            String cameraId = data.getStringExtra("cameraid");
            // -1 is the default for both cell and page when the reply lacks them, and it is passed
            // on unchanged to addCameraToView.
            int positionToReplace = data.getIntExtra("cellid",-1);
            int viewId = data.getIntExtra("viewid",-1);
            m_app.addCameraToView(deviceId, cameraId, viewId, positionToReplace);

            m_haveUpdatedDatabase = true;
        }
        else if (requestCode == LOGGED_OUT && responseCode == RESULT_OK){
            // After logging out, the pages are refreshed, the login screen is opened and this
            // activity finishes.
            m_views.getAdapter().notifyDataSetChanged();
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        }
        else if (requestCode == IntentIntegrator.REQUEST_CODE && responseCode == RESULT_OK) {
            try
            {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, responseCode, data);
                if (scanResult != null)
                {
                    U.showLongToast(this, scanResult.getContents());
                    String contents = scanResult.getContents();
                    int type = -1;
                    if(contents != null){
                        if(contents.matches("[a-fA-F0-9]*")){
                            type = QVISConnection.NvrSessionType.XM.getValue();
                        }
                        else{
                            if(contents.contains("QV")){
                                type = QVISConnection.NvrSessionType.CORTEX.getValue();
                            }
                        }

                        if(type != -1){
                            String uri = "qp2p://" + contents;
                            Intent addDevice = new Intent(this,AddDevice.class);
                            addDevice.putExtra(MyApplication.P2P_ID,uri);
                            addDevice.putExtra("request",AddDevice.ADD_P2P_DEVICE);
                            addDevice.putExtra("NvrSessionType",type);
                            startActivityForResult(addDevice,AddDevice.ADD_P2P_DEVICE);
                        }
                        else{
                            U.showLongToast(this,"The QR code you scanned isn't a valid QV Pro code");
                        }
                    }
                    else{
                        U.showLongToast(this,"The QR code you scanned isn't a valid QV Pro code");
                    }
                }

            }
            catch (Exception ex)
            {
                U.showLongToast(getApplicationContext(), "Unable to read QR code");
                ex.printStackTrace();
            }
        }
        // Runs after every result, including request codes not handled above, so the playback bar
        // reflects any cell changes.
        updateUIAndFragments();

    }

    /**
     * Each layout option stores a view type for the current page in MyApplication and then
     * rebuilds the pages. The reflection on the popup's "mPopup" field forces menu icons to show;
     * if it fails, the exception is swallowed and the menu shows without icons.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.actions, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.one:
                        m_app.setViewType(m_currentPageNumber, ViewTypes.One);
                        resetAdapter();
                        return true;

                    case R.id.two_two:
                        m_app.setViewType(m_currentPageNumber, ViewTypes.TwoByTwo);
                        resetAdapter();
                        return true;

                    case R.id.three_three:
                        m_app.setViewType(m_currentPageNumber, ViewTypes.ThreeByThree);
                        resetAdapter();
                        return true;

                    case R.id.four_four:
                        m_app.setViewType(m_currentPageNumber, ViewTypes.FourByFour);
                        resetAdapter();
                        return true;

                    case R.id.four_f:
                        m_app.setViewType(m_currentPageNumber, ViewTypes.FourFeatured);
                        resetAdapter();
                        return true;

                    case R.id.six_f:
                        m_app.setViewType(m_currentPageNumber, ViewTypes.SixFeatured);
                        resetAdapter();
                        return true;

                    case R.id.four_three:
                        m_app.setViewType(m_currentPageNumber, ViewTypes.ThreeByFour);
                        resetAdapter();
                        return true;

                }
                return false;
            }
        });
        try {
            Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {

        }
        popup.show();
    }

    /**
     * Builds the adapter with the application context and reselects the current page without
     * animation, so a layout change keeps the user on the same page.
     */
    public void resetAdapter(){
        if(m_views != null) {
            m_views.setAdapter(new CustomPagerAdapter(getApplicationContext(), m_fragmentManager, getResources()));
            m_views.setCurrentItem(m_currentPageNumber, false);
        }
    }

    /**
     * In focus mode only the focused fragment's device is checked; otherwise every cell of the
     * current page's "views" array is checked. A device counts as XM when its stored "type"
     * integer maps to NvrSessionType.XM. A cell that throws is skipped, and a page that throws
     * yields false.
     */
    private boolean hasXMOnScreen(){
        boolean xmDeviceFound = false;
        if(m_cameraFocusView.getVisibility() == View.VISIBLE){
            try {
                Fragment f = m_fragmentManager.findFragmentByTag(FOCUS_VIEW_TAG);
                if (f != null && f instanceof CameraViewFrag) {
                    CameraViewFrag cvf = (CameraViewFrag) f;
                    String id = cvf.getDeviceId();
                    if (id != null) {
                        JSONObject device = MyApplication.getApplication().getDevice(id);
                        QVISConnection.NvrSessionType type;
                        if (device != null) {
                            type = QVISConnection.NvrSessionType.fromInt(device.getInt("type"));

                            if (type == QVISConnection.NvrSessionType.XM) {
                                xmDeviceFound = true;
                            }
                        }
                    }
                }
            } catch (Exception e) { }
        }
        else {
            try {
                JSONObject v = MyApplication.getApplication().getView(m_currentPageNumber);
                JSONArray views = v.getJSONArray("views");
                int cells = views.length();
                for (int i = 0; i < cells; i++) {
                    try {
                        String id = ((JSONObject) views.get(i)).getString("deviceid");
                        QVISConnection.NvrSessionType sessionType = QVISConnection.NvrSessionType.fromInt(MyApplication.getApplication().getDevice(id).getInt("type"));
                        if(sessionType == QVISConnection.NvrSessionType.XM){
                            xmDeviceFound = true;
                        }
                    } catch (Exception e) {
                        // We can ignore this cell.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return xmDeviceFound;
    }

    /**
     * Pages with an XM device skip the preset menu and go straight to the custom date and time
     * picker; other pages get the 1, 5, 10, 15 and 20 minute presets plus the custom option.
     */
    public void showPlaybackPopup(View v){

        if(!hasXMOnScreen()) {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.playback_actions, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.p_one:
                            playNMinutesAgo(1);
                            return true;

                        case R.id.p_five:
                            playNMinutesAgo(5);
                            return true;

                        case R.id.p_ten:
                            playNMinutesAgo(10);
                            return true;

                        case R.id.p_fifteen:
                            playNMinutesAgo(15);
                            return true;

                        case R.id.p_twenty:
                            playNMinutesAgo(20);
                            return true;

                        case R.id.p_custom:
                            instantDateTime();
                            return true;

                    }
                    return false;
                }
            });
            try {
                Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
                mFieldPopup.setAccessible(true);
                MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
                mPopup.setForceShowIcon(true);
            } catch (Exception e) {

            }
            popup.show();
        }
        else{
            instantDateTime();
        }
    }

    /**
     * The bandwidth warning appears only in grid mode, when not already in playback, and while
     * "HIGHBANDWIDTH" is unset; confirming stores the flag and starts playback. Dismissing it any
     * other way starts nothing. The buttons are refreshed at once, before any answer, and again
     * after confirming.
     */
    private void playNMinutesAgo(final int n) {
        final CameraControl cc = CameraControl.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();
        boolean adisplayed = prefs.getBoolean("HIGHBANDWIDTH",false);
        if(m_cameraFocusView.getVisibility() != View.VISIBLE && !cc.isPlayback() && !adisplayed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.bandwidth);
            builder.setMessage(getString(R.string.bandwidthmessage))
                    .setPositiveButton(getString(R.string.showonce), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            editor.putBoolean("HIGHBANDWIDTH", true);
                            editor.commit();
                            playNMInutesAgoAction(n);
                            showPlaybackFunctions();
                        }
                    });
            builder.create().show();
        }
        else{
            playNMInutesAgoAction(n);
        }
        showPlaybackFunctions();
    }

    /**
     * In playback, the transport buttons are hidden when an XM device is on screen, return-to-live
     * shows and the Live label hides. Only on smaller-than-large portrait screens is the centre
     * group moved from centred to left-aligned; elsewhere it keeps its current alignment. In live
     * mode everything is hidden, the Live label shows, and the group is centred again.
     */
    private void showPlaybackFunctions(){
        CameraControl cc = CameraControl.getInstance();
        boolean allowPlayback = cc.isPlayback();
        boolean hasXMOnScreen = hasXMOnScreen();
        if(allowPlayback) {
            m_rewind.setVisibility(hasXMOnScreen ? View.GONE : View.VISIBLE);
            m_playButton.setVisibility(hasXMOnScreen ? View.GONE : View.VISIBLE);
            m_pauseButton.setVisibility(hasXMOnScreen ? View.GONE : View.VISIBLE);
            m_fastForward.setVisibility(hasXMOnScreen ? View.GONE : View.VISIBLE);
            m_returnToLive.setVisibility(View.VISIBLE);
            m_liveText.setVisibility(View.GONE);

            Configuration config = getResources().getConfiguration();
            if(!(config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)||
                    config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)) &&
                    config.orientation == Configuration.ORIENTATION_PORTRAIT){
                android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)m_centre.getLayoutParams();
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_LEFT);
                m_centre.setLayoutParams(params);
            }
        }
        else{
            m_rewind.setVisibility(View.GONE);
            m_playButton.setVisibility(View.GONE);
            m_pauseButton.setVisibility(View.GONE);
            m_fastForward.setVisibility(View.GONE);
            m_returnToLive.setVisibility(View.GONE);
            m_liveText.setVisibility(View.VISIBLE);
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)m_centre.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_LEFT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            m_centre.setLayoutParams(params);
        }
    }

    public void doUserButton(View v){
        doLogin(v);
    }

    public void doHelpAndSupport(View v){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));
    }

    /**
     * Always hides the source fragment's stream delegate by guid. Only when not already focused
     * does it clear any old focus fragment and the container, create a new CameraViewFrag for the
     * same cell and index marked as focus and configured, bring the container above the pager, and
     * add the fragment under FOCUS_VIEW_TAG.
     */
    public void showCameraFocus(String deviceId,CameraViewFrag cvf,int idOfLayout,int cellID,int index){
        CameraControl.getInstance().setDelegateHiden(cvf.getGuid(), true);
        if(m_cameraFocusView.getVisibility() != View.VISIBLE) {
            removeFragmentFromManager(FOCUS_VIEW_TAG);//Remove the FocusView
            m_cameraFocusView.removeAllViews();//Remove View

            CameraViewFrag ncvf = CameraViewFrag.newInstance(cellID, index);
            ncvf.IsFocusView = true;
            ncvf.IsConfigured = true;

            m_cameraFocusView.setVisibility(View.VISIBLE);
            m_isShowFocusView = true;
            m_cameraFocusView.bringToFront();
            FragmentTransaction ft = m_fragmentManager.beginTransaction();
            ft.add(m_cameraFocusView.getId(), ncvf, FOCUS_VIEW_TAG).commit();
        }
    }

    /**
     * A missing tag does nothing, and any exception from the lookup or commit is swallowed.
     */
    private void removeFragmentFromManager(String tag){
        try {
            Fragment parent = m_fragmentManager.findFragmentByTag(tag);
            if (parent != null) {
                m_fragmentManager.beginTransaction().remove(parent).commit();
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Starts a drag whose clip carries the params JSON as plain text labelled with the device; the
     * dragged view itself is the local state for the drop target.
     */
    public void doLongPress(View view, JSONObject params, String device){
        view.startDrag(ClipData.newPlainText(device,params.toString()), new DragShadowBuilder(view), view, 0);
    }

    /**
     * Starts a drag whose clip is an intent with the action and a "cellid" extra, so a drop can
     * tell which cell it came from.
     */
    public void doLongPress(View view, int cellID, String action){
        view.startDrag(ClipData.newIntent(action, new Intent().putExtra("cellid",cellID)), new DragShadowBuilder(view), view, 0);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first; only a closed drawer lets the default back
        // handling run.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Focused Camera

        if (keyCode == KeyEvent.KEYCODE_BACK  && m_cameraFocusView.getVisibility() == View.VISIBLE) {
            // Leaves focus mode: the container is hidden and emptied, the focus fragment is
            // removed, and CameraControl returns to live and calls resetToSD. Returning true
            // without calling super keeps this press from reaching the default back handling.
            m_cameraFocusView.setVisibility(View.GONE);
            m_isShowFocusView = false;
            m_cameraFocusView.removeAllViews();
            removeFragmentFromManager(FOCUS_VIEW_TAG);
            CameraControl in = CameraControl.getInstance();
            in.returnToLive();
            in.resetToSD();
            showPlaybackFunctions();
            return true;
        }
        else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Adding a device is allowed when multiple devices are enabled or none exist yet;
        // otherwise the billing screen opens. The flag is set in both cases so the fragments
        // survive while the user is away.
        if (id == R.id.m_add_device) {
            FeaturesController fc = FeaturesController.getInstance();
            if(fc.canHaveMultipleDevices() || MyApplication.getApplication().getDevices().length() == 0) {
                m_isStartActivityForresult = true;
                Intent intent = new Intent(this, AddDevice.class);
                startActivityForResult(intent, ADD_DEVICE);
            }
            else{
                m_isStartActivityForresult = true;
                Intent intent = new Intent(this,BillingActivity.class);
                startActivity(intent);
            }

        } else if (id == R.id.m_device_manager) {
            m_isStartActivityForresult = true;
            Intent intent = new Intent(this, DeviceManager.class);
            startActivityForResult(intent, 0);
        } else if (id == R.id.m_qr_scan) {
            // Without camera permission, the scan continues in onRequestPermissionsResult under
            // CAMERA; with it, scanning still needs the P2P feature, otherwise billing opens.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA);
            } else {
                if(FeaturesController.getInstance().canP2P()) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.addExtra("PROMPT_MESSAGE", "Place QR code in front of camera");
                    integrator.initiateScan();
                }
                else{
                    showNoPtp();
                }
            }
        } else if (id == R.id.m_help_and_support) {
            doHelpAndSupport(null);
        } else if (id == R.id.m_upgrade) {
            m_isStartActivityForresult = true;
            Intent intent = new Intent(this,BillingActivity.class);
            startActivity(intent);
        } else if (id == R.id.m_debug) {
            // The debug report needs external storage permission; once it is granted,
            // onRequestPermissionsResult sends the same report.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_DIR);
            }
            else{
                sendEmail(m_app.getData());
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer closes and the item counts as handled whichever entry was chosen.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showNoPtp(){
        m_isStartActivityForresult = true;
        Intent intent = new Intent(this,BillingActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a debug report from the app data, replacing every "pw" value, for example "pw":"abc"
     * becomes "pw":"****", then appends manufacturer, model, Android release and the active
     * network type or "none". It writes the report to qvpro/qvpro-debug.txt under Downloads and
     * shares it as an attachment through the FileProvider authority packageName + ".provider" in a
     * mail chooser.
     */
    private void sendEmail(String data) {
        data = data.replaceAll("\\\"pw\\\":\\\"[^\\\"]*\\\"", "\"pw\":\"****\"") + " Device: " + Build.MANUFACTURER + " " + Build.MODEL;
        data += ", Android-Version: " + Build.VERSION.RELEASE;
        ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        data += ", Connection-Type: " + (activeNetwork != null ? activeNetwork.getTypeName() : "none");

        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dirLocation = new File(sdCard.getAbsolutePath() + "/qvpro/");
        // mkdirs creates any missing parent folders; its boolean result is not checked.
        if (!dirLocation.exists()){
            dirLocation.mkdirs();
        }
        File locationFile = new File(dirLocation, "qvpro-debug.txt");
        U.writeFile(locationFile, data);
        Uri fileUri = FileProvider.getUriForFile(MyApplication.getApplication(),
                MyApplication.getApplication().getPackageName() + ".provider",
                locationFile);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "QV Pro feedback");
        sendIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
        sendIntent.putExtra(Intent.EXTRA_TEXT   , "");
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivityForResult(Intent.createChooser(sendIntent, "Send mail..."), 1222);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Both storage codes share one grant check and then split: a capture grant resends the
        // focus fragment's capture, and the debug grant sends the report. An empty grantResults
        // array means the request was cancelled, and nothing happens.
        switch (requestCode) {
            case CameraViewFrag.WRITE_EXTERNAL_CAPTURE:
            case WRITE_EXTERNAL_DIR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    if(requestCode == CameraViewFrag.WRITE_EXTERNAL_CAPTURE){
                        CameraViewFrag cvf = (CameraViewFrag) m_fragmentManager.findFragmentByTag(FOCUS_VIEW_TAG);
                        if (cvf != null) cvf.sendCapture();
                    }
                    else {
                        sendEmail(m_app.getData());
                    }
                }
                break;
            }
            case CAMERA: {

                // Camera denied or cancelled: the scan is not started.
                if (grantResults.length == 0 || grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) break;
                if(FeaturesController.getInstance().canP2P()) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.initiateScan();
                }
                else{
                    showNoPtp();
                }
                break;
            }

        }
    }

    /**
     * The view's tag must be a String fragment tag; a non-String tag makes the cast throw.
     */
    public void onShowCameraViewMenu(View view) {
        FragmentTagForContextMenu = (String) view.getTag();

        //Open contextMenu
        this.openContextMenu(view);
    }

    public void doPlay(View v){
        play(v);
    }

    public void doPause(View v){
        pause(v);
    }

    /**
     * Rewind and return-to-live change playback state, so the buttons are refreshed afterwards;
     * play, pause and fast forward leave them as they are.
     */
    public void doRewind(View v){
        rewind(v);
        showPlaybackFunctions();
    }

    public void doFastForward(View v){
        fastForward(v);
    }

    public void returnToLiveStream(View v){
        returnToLive(v);
        showPlaybackFunctions();
    }

    /**
     * Looks up every possible cell fragment by tag, views times MAX_NUMBER_OF_CELLS; 3 views means
     * 48 lookups. Every fragment found is told the on-screen page. A configured fragment on the
     * current page enables the playback bar, if multi-playback is allowed, and one with a guid
     * that disallows playback marks an XM device as on screen.
     */
    protected void updateUIAndFragments() {
        m_hasXMOnScreen = false;        // Optimism
        boolean hasConfiguredCamera = false;

        int views = m_app.getViewCount();
        for(int viewindex = 0; viewindex < views; viewindex++) {
            for (int index = 0; index < MAX_NUMBER_OF_CELLS; index++) {
                String tag = CustomPagerAdapter.getFragmentTag(viewindex, index);
                CameraViewFrag temp = (CameraViewFrag) m_fragmentManager.findFragmentByTag(tag);
                if (temp != null) {
                    temp.setOnScreenPageID(m_currentPageNumber);

                    if(temp.IsConfigured) {
                        if(temp.getViewId() == m_currentPageNumber){
                            if(temp.getGuid() != null){
                                if(!temp.isPlaybackAllowed()){
                                    m_hasXMOnScreen = true;
                                }
                            }
                            hasConfiguredCamera = true;
                        }
                    }
                }
            }
        }

        if(hasConfiguredCamera && FeaturesController.getInstance().canMultiPlayback()){
            m_playbackCTLR.setVisibility(View.VISIBLE);
            m_instantPlayback.setVisibility(View.VISIBLE);
        }
        else{
            m_playbackCTLR.setVisibility(View.GONE);
            m_instantPlayback.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker seeded from myCalendar; its listener then opens a time picker, and that
     * listener starts absolute-time playback.
     */
    @Override
    public void instantDateTime() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.datetime, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Shared by both picker listeners, so the next picker opens at the last chosen moment; seconds
     * and milliseconds are never set, so they keep their values from when the activity was
     * created.
     */
    Calendar myCalendar = Calendar.getInstance();

    TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            CameraControl in = CameraControl.getInstance();
            // Plays back from the picked date and time in the device time zone, as epoch
            // milliseconds.
            in.playbackAbsoluteTime(myCalendar.getTimeInMillis());
            showPlaybackFunctions();
        }
    };

    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The time picker opens in 12-hour mode, because is24HourView is false.
            TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this, R.style.datetime, time,
                    myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false);
            timePickerDialog.show();
        }
    };

    public int getCurrentViewID() {
        return m_currentPageNumber;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Stores the page index that onCreate reads back under the same key.
        savedState.putInt(PAGE_NUMBER, m_currentPageNumber);
    }

    /**
     * ManIconActivity is started under LOGGED_OUT, so its RESULT_OK reply leads to the login path
     * in onActivityResult.
     */
    public void doLogin(View view) {
        m_isStartActivityForresult = true;
        Intent intent = new Intent(this, ManIconActivity.class);
        startActivityForResult(intent, LOGGED_OUT);
    }

    /**
     * Upper bound of cells per page scanned in updateUIAndFragments; a cell index at or above 16
     * is never found.
     */
    private final static int MAX_NUMBER_OF_CELLS = 16;

    private final String PAGE_NUMBER = "pageNumber";

    /**
     * Once true, each onResume notifies the current adapter before replacing it.
     */
    private boolean m_haveUpdatedDatabase = false;

    public void showDB(View v){
    }


}
