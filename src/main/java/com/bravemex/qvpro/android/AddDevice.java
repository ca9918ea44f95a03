/*
 * Lets the user enter a recording device's address, port, login and session type, and stores it in
 * the application's device list. It is stored either as a new JSON record or as an update to an
 * existing one, and then a login is tried before the screen closes. onCreate picks the mode from
 * the "request" extra: EDIT_DEVICE fills the fields from the stored record, ADD_P2P_DEVICE fills
 * the address and type from the intent, and any other value starts empty. onSave writes the record
 * and sets m_deviceID, then hands that ID to ConnectAsyncTask on CameraControl's executor.
 * onPostExecute either finishes with RESULT_OK or re-enables Save and shows why the login failed.
 */
package com.bravemex.qvpro.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.appsinthesky.qvisapi.QVISConnection;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDevice extends AppCompatActivity {

    /**
     * Compared against the "request" extra; any other code, or no extra at all (-1), opens the
     * screen in add mode.
     */
    private final int EDIT_DEVICE = 5675;

    static final int ADD_P2P_DEVICE = 7632;

    /**
     * CONNECTED, UNREACHABLE and REFUSED are the results ConnectAsyncTask passes from the
     * background thread to onPostExecute.
     */
    private final int CONNECTED = 0;

    private final int UNREACHABLE = 1;

    private final int REFUSED = 2;

    private EditText m_name;
    private EditText m_address;
    private EditText m_port;
    private EditText m_userName;
    private EditText m_password;
    private RadioButton m_cortex;
    private RadioButton m_xm;
    private CheckBox m_push;
    private TextView m_message;
    private Button m_save;

    // the device being edited, or the new device once it has been saved
    private String m_deviceID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device);

        m_name = (EditText)findViewById(R.id.add_device_name);
        m_address = (EditText)findViewById(R.id.add_device_address);
        m_port = (EditText)findViewById(R.id.add_device_port);
        m_userName = (EditText)findViewById(R.id.add_device_user_name);
        m_password = (EditText)findViewById(R.id.add_device_password);
        m_cortex = (RadioButton)findViewById(R.id.add_device_type_cortex);
        m_xm = (RadioButton)findViewById(R.id.add_device_type_xm);
        m_push = (CheckBox)findViewById(R.id.add_device_push);
        m_message = (TextView)findViewById(R.id.add_device_message);
        m_save = (Button)findViewById(R.id.add_device_save);

        // Hiding the push check box doesn't stop onSave from storing its state, which is unchecked
        // unless the device record set it.
        m_push.setVisibility(FeaturesController.getInstance().canReceivePush() ? View.VISIBLE : View.GONE);
        // Cortex is the default; the edit and P2P branches below may replace it.
        setType(QVISConnection.NvrSessionType.CORTEX);

        Intent intent = getIntent();
        int request = intent.getIntExtra("request", -1);

        if (request == EDIT_DEVICE) {
            setTitle("Edit device");
            m_deviceID = intent.getStringExtra(MyApplication.DEVICE_ID);

            JSONObject device = MyApplication.getApplication().getDevice(m_deviceID);
            if (device != null) {
                String name = device.optString(MyApplication.CUSTOM_NAME);
                // A custom name that is empty or is the literal text "null" falls back to the
                // cached name.
                if (name.length() == 0 || name.equals("null")) {
                    name = device.optString(MyApplication.CACHED_NAME);
                }
                m_name.setText(name);
                m_address.setText(device.optString(MyApplication.IP));
                m_port.setText(device.optString(MyApplication.PORT));
                m_userName.setText(device.optString(MyApplication.USER_NAME));
                m_password.setText(device.optString(MyApplication.PASSWORD));
                // optInt gives 0 when the record has no type, and that 0 is what fromInt receives.
                setType(QVISConnection.NvrSessionType.fromInt(device.optInt(MyApplication.TYPE)));
                m_push.setChecked(device.optBoolean("push"));
            }

            // When the caller passes a password extra, it overrides the stored password in the
            // field and the refusal message is shown as soon as the screen opens.
            if (intent.hasExtra(MyApplication.PASSWORD)) {
                m_password.setText(intent.getStringExtra(MyApplication.PASSWORD));
                showMessage("The device refused the user name or password");
            }
        } else {
            setTitle("Add device");
            if (request == ADD_P2P_DEVICE) {
                m_address.setText(intent.getStringExtra(MyApplication.P2P_ID));
                // The P2P ID is put into the address field; the type comes from the NvrSessionType
                // extra and is Cortex when the extra is absent.
                setType(QVISConnection.NvrSessionType.fromInt(intent.getIntExtra("NvrSessionType", QVISConnection.NvrSessionType.CORTEX.getValue())));
            }
        }
    }

    private void setType(QVISConnection.NvrSessionType type) {
        boolean isXM = type == QVISConnection.NvrSessionType.XM;
        m_xm.setChecked(isXM);
        m_cortex.setChecked(!isXM);
    }

    public void onSave(View view) {

        // Every field except the password is trimmed, so spaces typed around a password are kept
        // as part of it.
        String name = m_name.getText().toString().trim();
        String ip = m_address.getText().toString().trim();
        String port = m_port.getText().toString().trim();
        String userName = m_userName.getText().toString().trim();
        String password = m_password.getText().toString();
        int type = m_xm.isChecked() ? QVISConnection.NvrSessionType.XM.getValue() : QVISConnection.NvrSessionType.CORTEX.getValue();

        if (ip.length() == 0) {
            showMessage("Please enter the device's address");
            return;
        }

        MyApplication app = MyApplication.getApplication();

        // In add mode, m_deviceID stays null only until the first save. A retry after a failed
        // login therefore updates that record instead of meeting the duplicate check, which would
        // now refuse the same address.
        if (m_deviceID == null) {
            // The duplicate check is given only the address, not the port or the type.
            if (app.isDeviceAdded(ip)) {
                showMessage("This device has already been added");
                return;
            }

            // A new record gets a random UUID as its ID, the typed name as both its cached and
            // custom name, and an empty camera list.
            String id = UUID.randomUUID().toString();
            JSONObject device = new JSONObject();
            try {
                device.put(MyApplication.ID, id);
                device.put(MyApplication.CACHED_NAME, name);
                device.put(MyApplication.CUSTOM_NAME, name);
                device.put(MyApplication.IP, ip);
                device.put(MyApplication.PORT, port);
                device.put(MyApplication.USER_NAME, userName);
                device.put(MyApplication.PASSWORD, password);
                device.put(MyApplication.TYPE, type);
                device.put(MyApplication.CAMERAS, new JSONArray());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            app.addDevice(device);
            m_deviceID = id;
        } else {
            app.updateDevice(m_deviceID, ip, port, userName, password, name, type);
        }

        // Push is set after both branches because it is keyed by m_deviceID, which exists only
        // once the record is stored.
        app.setPushForDevice(m_deviceID, m_push.isChecked());

        showMessage("Connecting\u2026");
        // Save stays disabled until onPostExecute, so a second tap can't start a second login
        // while one is running.
        m_save.setEnabled(false);
        new ConnectAsyncTask().executeOnExecutor(CameraControl.getExecutor(), m_deviceID);
    }

    private class ConnectAsyncTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The bad-login flag is cleared and the controller disconnected before the login,
                // so that an earlier session or an earlier refusal doesn't decide this result.
                CameraControl.DeviceController dc = CameraControl.getInstance().deviceControllerFor(params[0]);
                dc.setLoginBad(false);
                dc.disconnect();
                return dc.doLoginIfRequired() ? CONNECTED : UNREACHABLE;
            } catch (Exception e) {
                // the device answered and refused the login
                e.printStackTrace();
                return REFUSED;
            } catch (Throwable t) {
                t.printStackTrace();
                return UNREACHABLE;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the caller receives RESULT_OK and the screen closes; otherwise the screen
            // stays open with Save usable again for another try.
            if (result == CONNECTED) {
                setResult(RESULT_OK);
                finish();
            } else {
                m_save.setEnabled(true);
                if (result == REFUSED) {
                    showMessage("The device refused the user name or password");
                } else {
                    showMessage("Can't reach this device");
                }
            }
        }
    }

    /**
     * Nothing in this class hides the message again, so each call simply replaces the text that is
     * shown.
     */
    private void showMessage(String message) {
        m_message.setText(message);
        m_message.setVisibility(View.VISIBLE);
    }
}
