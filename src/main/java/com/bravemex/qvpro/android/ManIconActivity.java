/*
 * Account panel that shows the stored user name and offers sign-out or a refresh of the
 * configuration from the server. Both actions close the panel, and logOut returns RESULT_OK to the
 * caller after signOut.
 */
package com.bravemex.qvpro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class ManIconActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_man_icon);

        ((TextView)findViewById(R.id.qvproid)).setText(MyApplication.getApplication().getCredentials()[0]);
    }

    public void logOut(View v) {

        MyApplication.getApplication().signOut();

        Intent dialogIntent = new Intent();
        setResult(Activity.RESULT_OK, dialogIntent);

        finish();
    }

    public void doRefresh(View v) {

        // The task has no callback, so its result is not reported and finish does not wait for it;
        // getCredentials must not return null here.
        String[] credentials = MyApplication.getApplication().getCredentials();
        LoginAndUpdateFromAPITask task = new LoginAndUpdateFromAPITask();

        task.execute(new String[] {
                credentials[0],
                credentials[1]
        });

        finish();
    }
}
