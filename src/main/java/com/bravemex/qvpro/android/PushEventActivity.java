/*
 * Plays back recorded video around a pushed alarm by adding one focused camera fragment, set to
 * start shortly before the event time held by the application. The playback buttons forward to the
 * base class's play, pause, rewind, fast-forward and return-to-live methods. A popup offers jumps
 * of one to twenty minutes back or a custom time, and Back switches camera control to live before
 * closing.
 */
package com.bravemex.qvpro.android;

import android.os.Bundle;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

public class PushEventActivity extends CameraViewFragmentSupportActivity {

    RelativeLayout m_cell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_event);

        m_cell = (RelativeLayout)findViewById(R.id.activity_push_event);

        CameraViewFrag fragment = CameraViewFrag.newInstance(-1, -1);
        fragment.IsFocusView = true;
        fragment.IsConfigured = true;
        // Starts 5000 before the stored event time, so footage leading up to the event is
        // included.
        fragment.setStartPlaybackOnCreationTime(MyApplication.getApplication().getEventTime() - 5000);

        // The fragment goes into the root view found by its id; commit is asynchronous, so the
        // fragment is not yet attached when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(m_cell.getId(), fragment, "").commit();
    }

    @Override
    public void onBackPressed() {
        // Returning to live first keeps the shared camera control from staying in playback once
        // this screen closes.
        CameraControl.getInstance().returnToLive();
        finish();
    }

    public void showPlaybackPopup(View view) {
        // create pop-up
        PopupMenu popup = new PopupMenu(this, view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.playback_actions, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Each preset passes its minute count to playNMInutesAgoAction; unknown ids return
                // false so the menu can handle them.
                switch (item.getItemId()) {

                    case R.id.p_custom:
                        instantDateTime();
                        return true;

                    case R.id.p_fifteen:
                        playNMInutesAgoAction(15);
                        return true;

                    case R.id.p_five:
                        playNMInutesAgoAction(5);
                        return true;

                    case R.id.p_one:
                        playNMInutesAgoAction(1);
                        return true;

                    case R.id.p_ten:
                        playNMInutesAgoAction(10);
                        return true;

                    case R.id.p_twenty:
                        playNMInutesAgoAction(20);
                        return true;
                }
                return false;
            }
        });

        // force the menu icons to show, via reflection
        try {
            // PopupMenu keeps its helper in a private field named mPopup. If that lookup or cast
            // throws, the empty catch lets the menu show without icons.
            Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
            mPopup.setForceShowIcon(true);

        } catch (Exception ex) {
        }

        // show pop-up
        popup.show();
    }


    /**
     * These public methods take a View and pass it to the base class's playback methods.
     */
    public void doPlay(View view)
    {
        play(view);
    }

    public void doPause(View view)
    {
        pause(view);
    }

    public void doRewind(View view)
    {
        rewind(view);
    }

    public void doFastForward(View view)
    {
        fastForward(view);
    }

    public void returnToLiveStream(View view)
    {
        returnToLive(view);
    }
}
