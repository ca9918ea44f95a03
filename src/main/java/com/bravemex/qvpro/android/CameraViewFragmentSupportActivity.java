/*
 * Turns button and picker callbacks into calls on the shared CameraControl instance. The transport
 * methods take a View so that layouts can bind them as click handlers. instantDateTime starts a
 * two-step chain: the date listener stores the chosen day in myCalendar and opens a time picker,
 * and the time listener stores hour and minute and sends the resulting epoch milliseconds for
 * absolute-time playback.
 */
package com.bravemex.qvpro.android;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class CameraViewFragmentSupportActivity extends AppCompatActivity
{
    /**
     * Holds the date and time picked so far. It starts at the current moment and keeps the last
     * choice, so each later dialog opens on it.
     */
    Calendar myCalendar = Calendar.getInstance();


    public void play(View view)
    {
        CameraControl.getInstance().play();
    }

    public void pause(View view)
    {
        CameraControl.getInstance().pause();
    }

    public void rewind(View view)
    {
        CameraControl.getInstance().rewind();
    }

    public void fastForward(View view)
    {
        CameraControl.getInstance().fastForward();
    }

    public void returnToLive(View view)
    {
        CameraControl.getInstance().returnToLive();
    }

    /**
     * minutes is passed straight through as the playback offset, with no range check here.
     */
    public void playNMInutesAgoAction(int minutes)
    {
        CameraControl.getInstance().instantPlayback(minutes);
    }

    public void instantDateTime()
    {
        // Calendar months and date-picker months are both zero-based, so they pass through
        // unchanged.
        new DatePickerDialog(CameraViewFragmentSupportActivity.this, R.style.datetime, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The final false gives a 12-hour display, but the value is still stored as 24-hour
            // through HOUR_OF_DAY.
            new TimePickerDialog(CameraViewFragmentSupportActivity.this, R.style.datetime, time, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false).show();
        }
    };

    TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are never reset, so they carry over from when myCalendar
            // was created.
            CameraControl.getInstance().playbackAbsoluteTime(myCalendar.getTimeInMillis());
        }
    };

}
