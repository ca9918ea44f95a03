/*
 * Feeds a list view with favourites, taking each row's text from the JSON array given to the
 * constructor rather than from the string list passed to the ArrayAdapter base. The string list
 * only sets the row count, so both must match in length and order. Each row view carries its JSON
 * object as its tag, and getFavourite returns the same object by index.
 */
package com.bravemex.qvpro.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavouritesListViewAdapter extends ArrayAdapter<String> {

    private JSONArray m_favourites = null;

    public FavouritesListViewAdapter(Context context, ArrayList<String> data, JSONArray favs) {
        super(context, 0, data);
        m_favourites = favs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.favourite_list_item, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.lblListItem);
        String cameraName = "";
        JSONObject favourite = null;

        try {
            favourite = m_favourites.getJSONObject(position);
            // Any failure (index past the array, missing key, null array) leaves the label empty
            // and the tag null. Each %20 in the cached name becomes a space, so Front%20Door shows
            // as Front Door.
            cameraName = favourite.getString("cachedname").replace("%20"," ");

        } catch (Exception ex) {}

        label.setText(cameraName);
        convertView.setTag(favourite);

        return convertView;
    }

    public JSONObject getFavourite(int i) {
        try {
            return m_favourites.getJSONObject(i);

        } catch (Exception ex) {}

        return null;
    }
}
