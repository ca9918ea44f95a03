/*
 * Sign-up screen that checks the form locally and posts the new account to the server in
 * SignUpAsyncTask. On an error code of zero it signs in at once with LoginAndUpdateFromAPITask and
 * opens MainActivity. Checks stop at the first failure and show one message at a time. showError
 * also hides the spinner, so every failing path leaves the form usable. Reply handling runs on the
 * main thread in onPostExecute, so it can call showError directly.
 */
package com.bravemex.qvpro.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    EditText m_email;
    EditText m_password;
    EditText m_password_repeat;
    LinearLayout m_errorBox;
    LinearLayout m_spinner;
    TextView m_errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        m_email = (EditText)findViewById(R.id.register_user_name);
        m_password = (EditText)findViewById(R.id.register_password);
        m_password_repeat =  (EditText)findViewById(R.id.register_password_repeat);
        m_errorBox = (LinearLayout)findViewById(R.id.register_error_view);
        m_errorMessage = (TextView)findViewById(R.id.register_error_message);

        m_spinner = (LinearLayout)findViewById(R.id.register_spinner);
    }

    public void onCancel(View view) {
        finish();
    }

    public void onSignUp(View view) {

        hideError();

        String email = m_email.getText().toString();
        if (email.length()<=5 || !email.contains("@") || !email.contains(".")) {
            showError(getString(R.string.please_enter_valid_email));
            return;
        }

        String password = m_password.getText().toString();
        // Six or more characters are required, so 12345 is refused.
        if (m_password.length()<=5) {
            showError(getString(R.string.please_enter_a_password_with_six_or_more_charactors));
            return;
        }

        String password_repeat = m_password_repeat.getText().toString();
        // The repeat must match exactly, including case and spaces.
        if (!password.equals(password_repeat)) {
            showError(getString(R.string.passwords_do_not_match));
            return;
        }

        showSpinner(true);

        try {
            // getCurrentFocus may be null when no view has focus; the catch stops that from
            // halting sign-up.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        new SignUpAsyncTask().execute(new String[] {email, password});
    }

    /**
     * Inner class, so its callbacks can reach showError, getString and the activity as a context.
     */
    private class SignUpAsyncTask extends AsyncTask<String, Void, String> {

        private String m_email;
        private String m_password;

        @Override
        protected String doInBackground(String... params) {

            try {
                // A fixed one-second pause before the request keeps the spinner up for at least
                // that long.
                Thread.sleep(1000);

                if (params!=null && params.length>1) {
                    m_email = params[0];
                    m_password = params[1];

                    // One password is sent as both new and repeat, since the form has already
                    // checked that they match.
                    String postParams = "register=1&user_email=" + URLEncoder.encode(m_email, "UTF-8") + "&user_password_new=" + URLEncoder.encode(m_password, "UTF-8") + "&user_password_repeat=" + URLEncoder.encode(m_password, "UTF-8");
                    byte[] data = U.doRequest(postParams, LoginAndUpdateFromAPITask.apiUrl("register"));

                    return new String(data);
                }

            } catch (Exception e) {}

            // Any throw, including a failed request, returns null, which onPostExecute shows as a
            // connection error.
            return null;
        }

        @Override
        protected void onPostExecute(String userString) {

            if (userString==null){
                showError(getString(R.string.unable_to_reach_server_please_check_you_have_a_valid_internet_connection));

            } else {

                try {
                    JSONObject user = new JSONObject(userString);

                    if (userString!=null) {
                        user = new JSONObject(userString);
                    }

                    // A reply without an integer error code throws into the catch, which shows the
                    // unreadable-reply message.
                    int errorCode = user.getInt(MyApplication.ERROR_CODE);

                    if (errorCode==0) {

                        LoginAndUpdateFromAPITask task = new LoginAndUpdateFromAPITask();

                        task.setTaskInterface(new ITaskInterface() {
                            @Override
                            public void onTaskSuccess() {

                                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                // The flags start MainActivity with any activities above an
                                // existing instance cleared; this screen calls no finish of its
                                // own.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void onTaskFail(String errorMessage) {
                                showError(errorMessage);
                            }
                        });

                        // Logs in with the email and password kept in doInBackground, so exactly
                        // what was registered becomes the stored credentials on success.
                        task.execute(new String[] {m_email,m_password});

                    } else {
                        String errorMessage = user.getString(MyApplication.ERROR_MESSAGE);
                        showError(errorMessage);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showError(getString(R.string.unable_to_read_server_reply));
                }
            }
        }
    }

    private void showError(String errorMessage) {
        m_errorMessage.setText(errorMessage);
        m_errorBox.setVisibility(View.VISIBLE);
        showSpinner(false);
    }

    private void hideError() {
        m_errorBox.setVisibility(View.GONE);
    }

    private void showSpinner(boolean show) {
        m_spinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
