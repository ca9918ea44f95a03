/*
 * Login screen that either signs in at once with stored credentials or waits for the form, and
 * also picks up an alarm sent in a push notification. Login runs LoginAndUpdateFromAPITask:
 * success opens MainActivity and closes this screen, and failure swaps the form for the error
 * panel. Form, spinner and error panel share the screen, and showSpinner, showError and showLogin
 * each make one of them visible. The push payload is parsed in the same onCreate after login
 * starts, so the chosen event is stored before the login result arrives.
 */
package com.bravemex.qvpro.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText m_userName;
    private EditText m_password;

    private ScrollView m_loginView;
    private LinearLayout m_loginSpinner;
    private LinearLayout m_errorView;

    private TextView m_errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // check for stored credentials
        String[] credentials = MyApplication.getApplication().getCredentials();

        setContentView(R.layout.activity_login);

        m_userName = (EditText)findViewById(R.id.login_user_name);
        m_password = (EditText)findViewById(R.id.login_password);
        m_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // && binds tighter than ||, so this fires on a hardware Enter key-down or on the
                // keyboard's Done action, for which event may be null. Returning false lets the
                // default editor handling run as well.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE) {
                    onLogin(v);
                }

                return false;
            }
        });

        m_loginView = (ScrollView)findViewById(R.id.login_details);
        m_loginSpinner = (LinearLayout)findViewById(R.id.login_spinner);

        m_errorView = (LinearLayout)findViewById(R.id.login_error_view);
        m_errorView = (LinearLayout)findViewById(R.id.login_error_view);
        m_errorMessage = (TextView)findViewById(R.id.login_error_message);

        // Auto-login fills the fields first, so a failure returns to a form that still holds the
        // stored values.
        if (credentials!=null) {
            showSpinner(getString(R.string.logging_in));

            m_userName.setText(credentials[0]);
            m_password.setText(credentials[1]);

            login(credentials[0], credentials[1]);
        }

        // look for push event information
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                // The data extra must be JSON text with an Alarms array and an nvr_unique_id. A
                // missing key or a parse error throws and is only logged, leaving no push event
                // set.
                String message = String.valueOf(getIntent().getExtras().get("data"));

                JSONObject jsonData = new JSONObject(message);
                JSONArray possibleAlarm = jsonData.getJSONArray("Alarms");

                if (possibleAlarm!=null) {

                    for (int i = 0; i<possibleAlarm.length(); i++) {
                        JSONObject alarm = possibleAlarm.getJSONObject(i);

                        if (alarm!=null && alarm.length()>0) {
                            String type = alarm.getString("alarm_type");

                            // Only the first alarm of type 100 is used; the break below ends the
                            // scan after it even when no source was chosen.
                            if (type.equals("100")) {
                                // use the most recent source
                                JSONArray sources = alarm.getJSONArray("Sources");
                                JSONObject eventToUse = null;

                                if (sources != null) {

                                    for (int j = 0; j < sources.length(); j++) {
                                        JSONObject event = sources.getJSONObject(j);

                                        // Keeps the source with the largest timeval, so values
                                        // 1500, 1800 and 1700 pick 1800. The test is strictly
                                        // greater, so a tie keeps the earlier source.
                                        long timeVal = Long.parseLong(event.getString("timeval"));
                                        long currentVal = eventToUse == null ? 0 : Long.parseLong(eventToUse.getString("timeval"));

                                        if (eventToUse == null || timeVal > currentVal) {
                                            eventToUse = event;
                                        }
                                    }
                                }

                                if (eventToUse!=null) {
                                    // The stored event carries its recorder's unique id under
                                    // SERIAL_NUMBER.
                                    eventToUse.put(MyApplication.SERIAL_NUMBER, jsonData.get("nvr_unique_id"));
                                    MyApplication.getApplication().setPusEvent(eventToUse);
                                }

                                break;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void login(String userName, String password) {

        LoginAndUpdateFromAPITask task = new LoginAndUpdateFromAPITask();

        task.setTaskInterface(new ITaskInterface() {
            @Override
            public void onTaskSuccess() {
                
                // finish takes the login screen off the back stack, so Back from MainActivity does
                // not return here.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onTaskFail(String errorMessage) {
                showError(errorMessage);
            }
        });

        task.execute(new String[] {userName,password});
    }

    public void onLogin(View view) {
        // INVISIBLE, unlike GONE elsewhere, keeps the form's space in the layout while the spinner
        // shows.
        m_loginView.setVisibility(View.INVISIBLE);
        m_loginSpinner.setVisibility(View.VISIBLE);
        
        login(m_userName.getText().toString(), m_password.getText().toString());
    }

    public void onGetQvisId(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void onDone(View view) {
        finish();
    }

    private void showError(String message) {

        m_loginView.setVisibility(View.GONE);
        m_loginSpinner.setVisibility(View.GONE);
        m_errorView.setVisibility(View.VISIBLE);

        m_errorMessage.setText(message);
    }

    /**
     * Brings the form back from the error panel and hides the spinner.
     */
    public void showLogin(View view) {

        m_loginView.setVisibility(View.VISIBLE);
        m_loginSpinner.setVisibility(View.GONE);
        m_errorView.setVisibility(View.GONE);
    }

    private void showSpinner(String message) {
        
        m_loginView.setVisibility(View.GONE);
        m_loginSpinner.setVisibility(View.VISIBLE);
        m_errorView.setVisibility(View.GONE);
    }
}
