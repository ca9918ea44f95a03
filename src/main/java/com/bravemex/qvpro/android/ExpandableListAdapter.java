/*
 * Adapts DeviceManager's device and camera data to an ExpandableListView, with one group per
 * device and one child per camera JSON object. Groups are looked up by position in the header and
 * device-id lists, and children through the map from device id to cameras, so the three
 * collections must stay aligned. Each child row shows the camera name and a favourite checkbox
 * tagged with the camera JSON, which DeviceManager.onFavouriteClicked reads. The row is tinted
 * grey or blue depending on whether MyApplication allows the device, and its thumbnail comes from
 * DeviceManager.getThumbnail.
 */
package com.bravemex.qvpro.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExpandableListAdapter extends BaseExpandableListAdapter
{
    private DeviceManager _context;
    private List<String> _listDataHeader; // header titles
    private HashMap<String, List<JSONObject>> _listDataChild;
    /**
     * Turns a group position into the key for _listDataChild.
     */
    private List<String> m_deviceIDs;

    public ExpandableListAdapter(DeviceManager context, List<String> listDataHeader, HashMap<String, List<JSONObject>> listChildData, List<String> deviceIDs)
    {

        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        m_deviceIDs = deviceIDs;

    }

    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        // A device id with no entry in the map makes this throw.
        return this._listDataChild.get(this.m_deviceIDs.get(groupPosition)).get(childPosititon);

    }

    public JSONObject getChildData()
    {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids are only unique within a group, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        String childText = "";
        JSONObject jCamera = null;
        // If reading fails, jCamera may stay null and childText empty. The later try blocks catch
        // the errors this causes.
        try
        {
            jCamera = (JSONObject) getChild(groupPosition, childPosition);
            childText = jCamera.getString("cachedname").replace("%20", " ");
            jCamera.getString("ID"); // camera id
        }
        catch (Exception e)
        {

        }
        // Recorded so that only reused rows have their image reset.
        boolean convertViewRecycled = convertView != null;

        if (convertViewRecycled == false)
        {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }
        TextView txtListChild = (TextView) convertView .findViewById(R.id.lblListItem);
        CheckBox m_favourite = (CheckBox) convertView .findViewById(R.id.star);
        ImageView m_imageView =(ImageView)convertView .findViewById(R.id.imagethumb);

        // reset the image of a recycled view to the default
        if (convertViewRecycled)
        {
            // A reused row may still show another camera's thumbnail, so it is reset before a
            // lookup that may return null.
            m_imageView.setImageResource(R.mipmap.ic_camera_device);
        }

        // onFavouriteClicked reads this tag to know which camera was toggled.
        m_favourite.setTag(jCamera);
        // check if this is a favourite lets set the check box according
        try
        {
            // A missing "isFavourite" key, or a null camera, leaves the box unchecked.
            m_favourite.setChecked(jCamera.getBoolean("isFavourite"));
        } catch (Exception err) {
            m_favourite.setChecked(false);
        }

        try
        {
            String deviceID = jCamera.getString("deviceid");
            boolean canAddCamera = MyApplication.getApplication().canUseDevice(deviceID);
            int colour;
            // Rows for devices MyApplication does not allow are greyed and disabled. Allowed ones
            // use the app's dark blue.
            if (canAddCamera == false)
            {
                colour = Color.GRAY;
                txtListChild.setTextColor(Color.GRAY);
                m_favourite.setTextColor(Color.GRAY);
            }
            else
            {
                colour = ContextCompat.getColor(MyApplication.getApplication().getApplicationContext(), R.color.darkBlue);
                txtListChild.setTextColor(colour);
                m_favourite.setTextColor(colour);
            }

            convertView.setEnabled(canAddCamera);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }


        if(m_imageView != null)
        {
            Bitmap bm = null;
            try
            {
                // A null bitmap means a cache miss. The row keeps its default image until the
                // fetch started by getThumbnail finishes and the list redraws.
                bm = _context.getThumbnail(jCamera.getString("ID"), jCamera);

                if(bm != null)
                {
                    m_imageView.setImageBitmap(bm);
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }

        }

        txtListChild.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Uses the same device-id lookup as getChild, and it throws in the same way when the map
        // has no entry.
        return this._listDataChild.get(this.m_deviceIDs.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // Out-of-range positions give null instead of throwing.
        try
        {
            return this._listDataHeader.get(groupPosition);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public int getGroupCount()
    {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }


        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        TextView editDevice = (TextView) convertView.findViewById(R.id.editdevice);

        // DeviceManager.doEdit reads this tag to know which device to edit.
        editDevice.setTag(this.m_deviceIDs.get(groupPosition));


        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    /**
     * Every camera row is reported as selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // camera
        return true;
    }
}
