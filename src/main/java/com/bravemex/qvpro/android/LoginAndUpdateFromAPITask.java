/*
 * Signs in to the account server and stores the configuration it returns. doInBackground keeps the
 * user name and password and calls doLoginAndUpdate, which sends them form-encoded and parses the
 * reply as JSON, giving null on any failure. onPostExecute reports through ITaskInterface: no
 * reply, or a reply with an error code, is a failure. Otherwise it saves the credentials, applies
 * the reply with updateDatabaseWithAPIData and reports success only if that returns true. The two
 * static methods work without the task.
 */
package com.bravemex.qvpro.android;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAndUpdateFromAPITask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so the
     * values are present when credentials are saved.
     */
    private String un = null;
    private String pw = null;

    private ITaskInterface m_interface = null;

    public void setTaskInterface(ITaskInterface taskInterface) {
        m_interface = taskInterface;
    }

    // the account server's base address: the system property qvpro.api, else the live server
    public static String apiUrl(String path) {
        return System.getProperty("qvpro.api", "https://api.example/api/") + path;
    }

    public static JSONObject doLoginAndUpdate(String userName, String password) {

        try {
            String postParams = "user_email=" + URLEncoder.encode(userName, "UTF-8") + "&user_password=" + URLEncoder.encode(password, "UTF-8");
            byte[] data = U.doRequest(postParams, apiUrl("login_and_get_user_config.php"));

            // Bytes are decoded in the platform default charset, and Log.i writes the whole reply
            // to the log.
            String ret = new String(data);
            Log.i("config",ret);

            return new JSONObject(ret);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        un = params[0];
        pw = params[1];
        return doLoginAndUpdate(params[0], params[1]);

    }

    @Override
    protected void onPostExecute(JSONObject configUpdate) {
        try {
            if (configUpdate==null) {
                if (m_interface!=null) {
                    m_interface.onTaskFail("Unable to reach server");
                }

            } else {
                // A reply holding the error-code key counts as failure whatever its value. If the
                // message key is then missing, the throw is only logged and no callback fires.
                if (configUpdate.has(MyApplication.ERROR_CODE)) {
                    m_interface.onTaskFail(configUpdate.getString(MyApplication.ERROR_MESSAGE));

                } else {

                    // store new credentials
                    MyApplication.getApplication().saveCredentials(un, pw);
                    if (updateDatabaseWithAPIData(configUpdate)) {
                        if (m_interface != null) {
                            m_interface.onTaskSuccess();
                        }
                    } else if (m_interface != null) {
                        m_interface.onTaskFail(MyApplication.getApplication().getString(R.string.unable_to_read_server_reply));
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns false for a null reply or when any step inside the try throws, and true otherwise.
     */
    public static boolean updateDatabaseWithAPIData(JSONObject configUpdate)
    {
        if (configUpdate!=null) {

            String errorCode = null;

            try {
                errorCode = configUpdate.getString(MyApplication.ERROR_CODE);

            } catch (Exception ex) {}

            try {

                if (errorCode==null || errorCode!="0") {

                    // A missing devices array, device GUID or DB version throws to the outer
                    // catch, so false comes back. Devices added before the throw stay applied, and
                    // syncDeviceList does not run.
                    JSONArray devices = configUpdate.getJSONArray(MyApplication.DEVICES);
                    MyApplication application = MyApplication.getApplication();

                    ArrayList<String> devicesFromUpdate = new ArrayList<>();

                    if (devices!=null) {

                        for (int i = 0; i<devices.length(); i++) {
                            JSONObject device = devices.getJSONObject(i);
                            devicesFromUpdate.add(device.getString(MyApplication.DB_DEVICE_GUID));

                            application.addOrUpdateDevice(device);
                        }
                    }

                    int dbVersionAsInt = U.objectAsInt(configUpdate.get(MyApplication.DB_VERSION));
                    application.setDBVersion(dbVersionAsInt);

                    try {
                        // Has its own try, so a reply without features still succeeds; setFeatures
                        // is then not called.
                        JSONObject features = configUpdate.getJSONObject(MyApplication.FEATURES);
                        application.setFeatures(features);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // trim cached data that is no longer required
                    application.syncDeviceList(devicesFromUpdate);
                }

                return true;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }
}
