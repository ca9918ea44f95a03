/*
 * Robolectric tests for signing in, signing up and the account screen, driven through the real
 * activities against m_server, whose answers follow the accounts file m_accounts. Helpers find
 * views by label, type into fields and wait for the next started activity. Each test drives a
 * form, waits on background work, then checks both the screen and the state held by MyApplication
 * and FeaturesController. Some tests rewrite the accounts file between steps to change the
 * server's next answer.
 */
package com.bravemex.qvpro.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

// The account: sign in, a stored ID at launch, create a QV Pro ID, the account screen.
public class AccountTest extends Fixtures {

    // clicks the view whose label or description is the string res
    static void click(Activity activity, int res) {
        // The test fails when no view in the window matches.
        assertTrue(click(activity.getWindow().getDecorView(), activity.getString(res)));
    }

    /**
     * Searches depth-first from the given view, matching a TextView by its text and any other view
     * by its content description. A match whose performClick returns false doesn't end the search,
     * and with duplicate labels the earliest one in the tree wins.
     */
    private static boolean click(View view, String label) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && label.contentEquals(text)) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits through waitFor until the activity has started another one, then consumes that intent
     * and checks its component class.
     */
    static void waitStarted(Activity activity, Class<?> next) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Types the fixture email and the given password and taps Sign in; the reply is handled in the
     * background.
     */
    private LoginActivity signInForm(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_user_name, EMAIL);
        type(login, R.id.login_password, password);
        click(login, R.string.sign_in);
        return login;
    }

    @Test
    public void signInThroughForm() {
        LoginActivity login = signInForm(PASSWORD);
        waitStarted(login, MainActivity.class);
        MyApplication app = MyApplication.getApplication();
        // A good sign-in stores the credentials, DEVICE's two cameras, database version 3 and the
        // feature flags (P2P on, PTZ off), and it closes the login screen.
        assertArrayEquals(new String[] {EMAIL, PASSWORD}, app.getCredentials());
        assertEquals(2, app.getCameras(DEVICE).length());
        assertEquals(3, app.getDBVersion());
        assertTrue(FeaturesController.getInstance().canP2P() && !FeaturesController.getInstance().canPTZ());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInErrors() throws Exception {
        LoginActivity login = signInForm("wrong1");
        View error = login.findViewById(R.id.login_error_view);
        // A refused password shows in the error view, stores no credentials and starts nothing.
        waitFor(() -> error.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Wrong email address or password.", text(login, R.id.login_error_message));
        assertNull(MyApplication.getApplication().getCredentials());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Try again swaps the error view back for the form.
        click(login, R.string.try_again);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_details).getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        // an answer without the account's devices is an error, not a spinner for ever
        JSONObject store = new JSONObject(new String(U.readFileBytes(m_accounts)));
        // Setting devices to JSON null in the first stored account makes the server's next reply
        // lack its device list.
        store.getJSONArray("accounts").getJSONObject(0).put("devices", JSONObject.NULL);
        U.writeFile(m_accounts, store.toString());
        type(login, R.id.login_password, PASSWORD);
        click(login, R.string.sign_in);
        waitFor(() -> error.getVisibility() == View.VISIBLE, 10000);
        assertEquals(login.getString(R.string.unable_to_read_server_reply), text(login, R.id.login_error_message));
        click(login, R.string.try_again);

        // With the server stopped, the third attempt can't connect and shows the unreachable
        // message.
        m_server.stop();
        click(login, R.string.sign_in);
        waitFor(() -> error.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Unable to reach server", text(login, R.id.login_error_message));
    }

    @Test
    public void storedIdSignsInAtLaunch() {
        // Saved credentials make the login screen show its spinner and sign in with no typing.
        MyApplication.getApplication().saveCredentials(EMAIL, PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_spinner).getVisibility());
        waitStarted(login, MainActivity.class);
        assertNotNull(MyApplication.getApplication().getDevice(DEVICE));
    }

    private RegisterActivity signUp(RegisterActivity register, String email, String password, String repeat) {
        type(register, R.id.register_user_name, email);
        type(register, R.id.register_password, password);
        type(register, R.id.register_password_repeat, repeat);
        click(register, R.string.sign_up);
        return register;
    }

    @Test
    public void register() throws Exception {
        // the form's separators in a password reach the server as they were typed, at sign-up and sign-in
        String password = "p@ss+w&rd=100%";
        RegisterActivity register = signUp(Robolectric.buildActivity(RegisterActivity.class).setup().get(),
                "new@qvpro.example", password, password);
        waitStarted(register, MainActivity.class);
        // The new account is the second one in the store, after the fixture's account. Its email
        // and password must equal what was typed, including every separator.
        JSONObject created = new JSONObject(new String(U.readFileBytes(m_accounts))).getJSONArray("accounts").getJSONObject(1);
        assertEquals("new@qvpro.example " + password, created.getString("email") + " " + created.getString("password"));
        assertArrayEquals(new String[] {"new@qvpro.example", password}, MyApplication.getApplication().getCredentials());
    }

    @Test
    public void registerErrors() throws Exception {
        String accounts = new String(U.readFileBytes(m_accounts));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View error = register.findViewById(R.id.register_error_view);
        // cases[i] is the message expected for inputs[i]: an email with no suffix after the
        // domain, a five-character password, and two passwords that differ.
        int[][] cases = {{R.string.please_enter_valid_email}, {R.string.please_enter_a_password_with_six_or_more_charactors},
                {R.string.passwords_do_not_match}};
        String[][] inputs = {{"new@qvpro", "secret2", "secret2"}, {"new@qvpro.example", "abc12", "abc12"},
                {"new@qvpro.example", "secret2", "secret3"}};
        for (int i = 0; i < cases.length; i++) {
            signUp(register, inputs[i][0], inputs[i][1], inputs[i][2]);
            // Each of these is caught before any request: the error shows at once and the spinner
            // stays hidden.
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(register.getString(cases[i][0]), text(register, R.id.register_error_message));
            assertEquals(View.GONE, register.findViewById(R.id.register_spinner).getVisibility());
        }

        // a taken email: the server's message; the posts run in turn, so none of the above reached the server
        signUp(register, EMAIL, "secret2", "secret2");
        // The spinner going away marks the end of the server round trip.
        waitFor(() -> register.findViewById(R.id.register_spinner).getVisibility() == View.GONE, 10000);
        assertEquals("This email address is already registered.", text(register, R.id.register_error_message));
        // The accounts file is unchanged, so neither the taken email nor the rejected inputs
        // created an account.
        assertEquals(accounts, new String(U.readFileBytes(m_accounts)));
        assertNull(shadowOf(register).getNextStartedActivity());

        // an answer that isn't the server's JSON: an error, not a spinner for ever
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A local page on a free loopback port answers every path with the six bytes of "<html>".
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        page.start();
        // The qvpro.api property points the next request at that page instead of the server.
        System.setProperty("qvpro.api", "http://127.0.0.1:" + page.getAddress().getPort() + "/api/");
        signUp(register, "new@qvpro.example", "secret2", "secret2");
        waitFor(() -> register.findViewById(R.id.register_spinner).getVisibility() == View.GONE, 10000);
        page.stop(0);
        assertEquals(register.getString(R.string.unable_to_read_server_reply), text(register, R.id.register_error_message));
    }

    @Test
    public void accountScreenSignOut() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.string.account);
        // The account item is started for result with LOGGED_OUT as the request code, and the
        // account screen is built from that same intent.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.LOGGED_OUT, started.requestCode);
        ManIconActivity account = Robolectric.buildActivity(ManIconActivity.class, started.intent).setup().get();
        assertEquals(EMAIL, text(account, R.id.qvproid));

        // Signing out clears the credentials, the devices and the database version, then closes
        // the screen. Feeding its result back to MainActivity makes it start LoginActivity and
        // finish.
        click(account, R.string.sign_out);
        assertNull(MyApplication.getApplication().getCredentials());
        assertEquals(0, MyApplication.getApplication().getDevices().length());
        assertEquals(0, MyApplication.getApplication().getDBVersion());
        assertTrue(account.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        waitStarted(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void accountScreenRefresh() throws Exception {
        signIn();
        JSONObject store = new JSONObject(new String(U.readFileBytes(m_accounts)));
        JSONObject account = store.getJSONArray("accounts").getJSONObject(0);
        // The server now reports PTZ on and P2P off, and DEVICE loses its second camera.
        account.getJSONObject("features").put("ptz", 1).put("p2p", 0);
        account.getJSONArray("devices").getJSONObject(0).getJSONArray("cameras").remove(1);
        // a device the server sends without its type, and two stored devices it no longer has, with favourites
        account.getJSONArray("devices").put(new JSONObject("{\"device_guid\":\"dev-9\",\"cameras\":[]}"));
        U.writeFile(m_accounts, store.toString());
        assertFalse(FeaturesController.getInstance().canPTZ());
        MyApplication app = MyApplication.getApplication();
        // dev-2 and dev-3 are stored locally with two cameras each, and both of dev-2's cameras
        // become favourites.
        for (String id : new String[] {"dev-2", "dev-3"}) {
            app.addDevice(new JSONObject("{\"ID\":\"" + id + "\",\"cameras\":[{\"ID\":\"" + id + "a\",\"deviceid\":\"" + id + "\"},"
                    + "{\"ID\":\"" + id + "b\",\"deviceid\":\"" + id + "\"}]}"));
        }
        app.addFavourite(app.getCameras("dev-2").getJSONObject(0));
        app.addFavourite(app.getCameras("dev-2").getJSONObject(1));

        ManIconActivity screen = Robolectric.buildActivity(ManIconActivity.class).setup().get();
        click(screen, R.string.refresh);
        // Refresh closes the screen at once while the reload runs in the background, so the test
        // waits on the PTZ flag.
        assertTrue(screen.isFinishing());
        waitFor(() -> FeaturesController.getInstance().canPTZ(), 10000);
        assertFalse(FeaturesController.getInstance().canP2P());
        // After the reload, one device remains locally. dev-2 and dev-3 are dropped along with
        // their favourites, the typeless dev-9 isn't added, and DEVICE keeps one camera.
        assertEquals(1, app.getCameras(DEVICE).length());
        assertEquals(1, app.getDevices().length());
        assertEquals(0, app.getFavourites().length());
    }
}
