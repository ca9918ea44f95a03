/*
 * Lists the devices and cameras known to MyApplication in an expandable list grouped by device,
 * next to a favourites list, with a ViewFlipper switching between the two pages. setLists reads
 * the device JSON, and prepData builds parallel name and device-id lists plus a map from device id
 * to camera objects. ExpandableListAdapter renders these and asks getThumbnail for images, which
 * ThumbnailAsyncTask fetches in the background and caches in MyApplication.Thumbnails. When
 * launched with request GET_CAMERA_FOR_FRAGMENT, clicking a usable camera returns its details and
 * the target cell as the activity result. Device edits run AddDevice for a result, and the update
 * types they report are collected and handed back on leaving.
 */
package com.bravemex.qvpro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.bravemex.qvpro.android.CameraControl.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManager extends AppCompatActivity
{
    /**
     * listDataHeader and listDeviceID are parallel: index i holds device i's display name and ID,
     * and listDataChild maps that ID to the device's cameras.
     */
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    List<String> listDataHeader;
    List<String> listDeviceID;
    HashMap<String, List<JSONObject>> listDataChild;
    ListView m_favListView;

    MyApplication m_app;

    /**
     * Copied from the launching intent in picker mode and echoed back by returnCamera. Otherwise
     * they stay 0.
     */
    int             m_cellID;
    int             m_viewID;

    /**
     * The caller puts this code in the "request" extra to turn on picker mode.
     */
    private final int           GET_CAMERA_FOR_FRAGMENT = 67;
    /**
     * Sent to AddDevice both as its "request" extra and as the request code for the result.
     */
    private final int           EDIT_DEVICE             = 5675;
    private ViewFlipper         m_flipper;
    private int                 m_currentPage =0;

    /**
     * Holds the distinct update types reported by child activities. They are returned to the
     * caller only when the list is non-empty.
     */
    private ArrayList<String>   m_databaseUpdated;




    public void addImage(String ID, Bitmap image)
    {
        MyApplication.getApplication().Thumbnails.put(ID, image);
    }

    /**
     * Returns the cached bitmap or null. On a cache miss it starts a background fetch and still
     * returns null, so the row shows its default image until the task refreshes the list.
     */
    public  Bitmap getThumbnail(String ID, JSONObject jsonCamera)
    {
        if (MyApplication.getApplication().Thumbnails.containsKey(ID) )
        {
            try
            {
                return MyApplication.getApplication().Thumbnails.get(ID);
            }
            catch (Exception err)
            {

            }
        }
        else
        {
            // thumbnail does not exist. Try to grab it
            ThumbnailAsyncTask asyncTask =new ThumbnailAsyncTask();
            // The ID is kept so that onPostExecute files the bitmap under the same cache key that
            // this method checks.
            asyncTask.setImageView(ID);
            asyncTask.execute(jsonCamera);
        }
        return null;
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find anything.
        setContentView(R.layout.activity_device_manager);

        m_databaseUpdated = new ArrayList<String>();
        m_app = (MyApplication) getApplication();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setCustomView(R.layout.title_bar);
        actionBar.setDisplayShowCustomEnabled(true);

        expListView = (ExpandableListView) findViewById(R.id.lvExp);
        m_favListView = (ListView) findViewById(R.id.fav_list);
        m_flipper     = (ViewFlipper)findViewById(R.id.flipper);

        if(savedInstanceState!=null)
        {
            // Restores the page index written in onSaveInstanceState, defaulting to the first
            // child.
            m_flipper.setDisplayedChild(savedInstanceState.getInt("page", 0));
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // getInt gives 0 when "request" is absent, which matches neither request code, so the
            // lists are browse-only.
            int request = extras.getInt("request");
            if(request == GET_CAMERA_FOR_FRAGMENT)
            {
                m_cellID = extras.getInt("cellid");
                m_viewID = extras.getInt("viewid");

                // In picker mode, clicking a camera returns it only if MyApplication allows its
                // device. Otherwise a toast is shown, and the click still counts as handled.
                expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                    {
                        try
                        {
                            JSONObject jChild = (JSONObject)listAdapter.getChild(groupPosition, childPosition);
                            String szDeviceID = jChild.getString("deviceid");
                            if(MyApplication.getApplication().canUseDevice(szDeviceID))
                            {
                                returnCamera(jChild);
                            }
                            else
                            {
                                U.showLongToast(MyApplication.getApplication().getApplicationContext(), getString(R.string.cant_add_camera));
                            }
                            return true;
                        }
                        catch (Exception err)
                        {
                            Log.v("err", err.getMessage());
                        }

                        // Returning false lets default click handling run when the child row could
                        // not be read.
                        return false;
                    }
                });
            }
        }
        // Also called from onActivityResult, so edits made in AddDevice show up.
        setLists();

    }


    @Override
    public void onPause()
    {
        super.onPause(); // Always call the superclass method first

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {

        // Save the currently displayed page

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        try
        {
            // The displayed child index is stored under "page" and read back in onCreate.
            savedInstanceState.putInt("page",m_flipper.getDisplayedChild());
        }
        catch (Exception err)
        {

        }
    }


    @Override
    public void onResume()
    {
        super.onResume(); // Always call the superclass method first
    }

    private void setLists()
    {
        try
        {
            // get the devices
            JSONArray jsonDevices = ( (MyApplication)  getApplication()).getDevices();
            // prepData has to run before the adapter is built, because the adapter keeps
            // references to the lists it creates. Any exception leaves the old adapter, if there
            // is one, in place.
            prepData(jsonDevices);
            populateFavs();

            listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild, listDeviceID);
            expListView.setAdapter(listAdapter);

            // expand every group
            for(int i=0;i < listDataHeader.size(); i++)
            {
                // Every group is expanded, so all cameras are visible without taps.
                expListView.expandGroup(i);
            }
        }
        catch (Exception err)
        {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Up and back both report the collected update types with RESULT_OK. With none
            // collected, no result is set, and the caller gets the default canceled result.
            if(m_databaseUpdated.size() > 0)
            {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(MyApplication.DATABASE_UPDATED, m_databaseUpdated.toArray(new String[0]) );
                setResult(Activity.RESULT_OK, resultIntent);
            }
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Uses the same result logic as Up, then finishes directly without calling super.
        if(m_databaseUpdated.size() > 0)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(MyApplication.DATABASE_UPDATED, m_databaseUpdated.toArray(new String[0]) );
            setResult(Activity.RESULT_OK, resultIntent);
        }

        finish();
    }

    /**
     * Each call assigns new list and map objects rather than clearing the existing ones.
     */
    private void prepData(JSONArray jsonDevices)
    {
        // preparing list data
        listDataHeader = new ArrayList<String>();
        listDeviceID = new ArrayList<String>();
        listDataChild = new HashMap<String, List<JSONObject>>();

        try
        {
            for(int i = 0; i < jsonDevices.length(); i++)
            {
                // adding child data
                JSONObject jDevice = jsonDevices.getJSONObject(i);

                String custom = "";
                // A missing "cachedname" leaves the header as an empty string.
                try {
                    custom = jDevice.getString("cachedname");
                } catch (Exception e) {

                }
                String altCustom = "";
                try {
                    altCustom = jDevice.getString("customname");
                } catch (Exception e) {

                }

                // A non-empty customname replaces cachedname, except for the text "null", which is
                // how getString reads a JSON null.
                if (altCustom.length() != 0 && !altCustom.equals("null")) {
                    custom = altCustom;
                }

                // adding header data
                listDataHeader.add(custom.replace("%20", " "));
                // A device missing "ID" or "cameras" throws and ends the loop, so devices after it
                // are not listed.
                listDeviceID.add(jDevice.getString("ID"));

                // get the device camnames
                JSONArray jsonCameras = jDevice.getJSONArray("cameras");

                // adding child data to header
                List<JSONObject> cameras = new ArrayList<>();
                for(int j = 0; j < jsonCameras.length(); j++)
                {
                    JSONObject jCamera = jsonCameras.getJSONObject(j);
                    cameras.add(jCamera);
                } // end for

                // get(i) is the ID just added, because each list grows by exactly one entry per
                // device.
                listDataChild.put(listDeviceID.get(i), cameras);
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }


    }

    // when a check box is clicked
    public void onFavouriteClicked(View view)
    {
        // is the favourite selected?
        boolean checked = ((CheckBox) view).isChecked();
        // The tag is the camera JSON that ExpandableListAdapter.getChildView sets on the checkbox.
        JSONObject jFavData = (JSONObject)view.getTag();
        if(checked)
        {
            m_app.addFavourite(jFavData);
        }
        else
        {
            m_app.removeFavourite(jFavData);
        }

        // The favourites list is rebuilt after every toggle.
        populateFavs();
    }

    private void populateFavs()
    {
        JSONArray jFavs = m_app.getFavourites();

        // An empty favourites array hides the list entirely.
        if(jFavs.length() == 0)
        {
            m_favListView.setVisibility(View.GONE);
        }
        else
        {
            m_favListView.setVisibility(View.VISIBLE);
            ArrayList<String> listString  = new ArrayList<String>();
            try
            {
                for(int i = 0; i < jFavs.length(); i++)
                {
                    JSONObject favData = jFavs.getJSONObject(i);
                    // A favourite without "cachedname" ends the loop, so the adapter gets fewer
                    // names than favourites.
                    String custom = favData.getString("cachedname");
                    listString.add(custom.replace("%20", " "));
                }
            }
            catch (Exception err)
            {

            }

            final FavouritesListViewAdapter adapter = new FavouritesListViewAdapter(this, listString, jFavs);
            m_favListView.setAdapter(adapter);

            // Picker mode is checked again here because every redraw of the favourites builds a
            // fresh click listener.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                int request = extras.getInt("request");
                if(request == GET_CAMERA_FOR_FRAGMENT)
                {
                    m_favListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                        {
                            FavouritesListViewAdapter adapter2 = (FavouritesListViewAdapter)m_favListView.getAdapter();
                            JSONObject jChild = adapter2.getFavourite(position);
                            if(MyApplication.getApplication().canUseDevice(jChild.optString("deviceid")))
                            {
                                returnCamera(jChild);
                            }
                            else
                            {
                                U.showLongToast(MyApplication.getApplication().getApplicationContext(), getString(R.string.cant_add_camera));
                            }
                        }

                    });
                }
            }
        }
    }

    /**
     * The result carries the camera's name, number, device id and camera ID, the cell and view
     * ids, and the launching intent's "fragTag" unchanged. If any key is missing, the exception is
     * swallowed and the activity stays open with no result set.
     */
    private void returnCamera(JSONObject jCam)
    {
        try
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("name", jCam.getString("cachedname"));
            resultIntent.putExtra("number", jCam.getInt("number"));
            resultIntent.putExtra("deviceid", jCam.getString("deviceid"));
            resultIntent.putExtra("cameraid", jCam.getString("ID"));
            resultIntent.putExtra("cellid", m_cellID);
            resultIntent.putExtra("viewid", m_viewID);
            resultIntent.putExtra("fragTag", this.getIntent().getStringExtra("fragTag"));

            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        catch (Exception err)
        {

        }

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The lists are rebuilt on every return from a child activity, whatever the result code.
        setLists();

        if(data != null)
        {
            // if returned with data with this tage then the database has been updated
            if(data.hasExtra(MyApplication.DATABASE_UPDATED) == true)
            {
                String updateType = data.getStringExtra(MyApplication.DATABASE_UPDATED);
                // Each update type is recorded only once, however many edits report it.
                if(m_databaseUpdated.contains(updateType) == false)
                {
                    m_databaseUpdated.add(updateType);
                }
            }

        }

    }

    private class ThumbnailAsyncTask extends AsyncTask<JSONObject, Void, Bitmap>
    {
        /**
         * This is the cache key under which the fetched bitmap is stored.
         */
        private String m_taskGuid;

        public ThumbnailAsyncTask()
        {
            m_taskGuid = null;
        }

        public void setImageView(String ID)
        {
            m_taskGuid = ID;
        }


        @Override
        protected void onPreExecute() {}

        @Override
        protected Bitmap doInBackground(JSONObject... params)
        {
            try
            {
                JSONObject jCam = params[0];

                int camNUM = jCam.getInt("number");
                String camName = jCam.getString("cachedname");
                String deviceID = jCam.getString("deviceid");

                // Any exception while looking up the controller or thumbnail is printed, and the
                // task yields null.
                DeviceController aDev = CameraControl.getInstance().deviceControllerFor(deviceID);
                Bitmap bm = aDev.getThumbnailForCamera(camName, camNUM);

                if(bm != null)
                {
                    return bm;
                }

            }catch (Exception err){err.printStackTrace();}


            return null;
        }



        @Override
        protected void onPostExecute(Bitmap bm)
        {
            if(   bm != null)
            {
                // Runs on the UI thread. Once the bitmap is cached, the list data is rebuilt and
                // the adapter notified, so rows redraw and find the image in the cache.
                MyApplication.getApplication().Thumbnails.put(m_taskGuid, bm);
                // notify the application
                MyApplication myApp = MyApplication.getApplication();
                JSONArray jsonDevices = myApp.getDevices();

                prepData(jsonDevices);

                listAdapter.notifyDataSetChanged();

            }

        }
    }

    public void onDevClicked(View v)
    {
        int current = m_flipper.getDisplayedChild();
        if(current !=  0)
        {
            // ViewAnimator wraps past the last child, so from the last page showNext returns to
            // page 0.
            m_flipper.showNext();
        }
    }

    public void onFavsClicked(View v)
    {
        int current = m_flipper.getDisplayedChild();

        if(current !=  1)
        {
            // showPrevious wraps from the first child to the last, so from page 0 it reaches the
            // final page.
            m_flipper.showPrevious();
        }

    }

    public void doEdit(View v)
    {
        Intent intent = new Intent(this, AddDevice.class);
        intent.putExtra("request", EDIT_DEVICE);
        // The device id comes from the tag that ExpandableListAdapter.getGroupView sets on the
        // edit view.
        intent.putExtra("deviceid", (String)v.getTag());
        startActivityForResult(intent, EDIT_DEVICE);
    }


    public void done(View v)
    {

    }

}
