/*
 * Displays the activity_billing layout; onOK takes a View, as layout click handlers do, and ends
 * the activity with finish.
 */
package com.bravemex.qvpro.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class BillingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billing);
    }

    public void onOK(View view) {
        finish();
    }
}
