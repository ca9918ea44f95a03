// Stand-in for the QV Pro account server (a sign-in service), on the JDK's com.sun.net.httpserver.
// It keeps the accounts in a JSON file, read at each request and written back when an account is registered:
//   {"accounts":[{"email":"a@b.c", "password":"secret", "dbversion":1,
//                 "features":{"p2p":0, "multi_device":0, ...}, "devices":[ ...as the API sends them... ]}]}
// POST {base}register and POST {base}login_and_get_user_config.php, the base being http://127.0.0.1:<port>/api/.
// Run it with: AccountServer <port> <account file>; tests call start(0, file) for a free port.
package com.bravemex.qvpro.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

    private static final String[] FEATURES = {"p2p", "multi_device", "push_message_notification", "ptz",
            "2_way_audio", "multi_playback", "emap", "smart_motion_search", "sequencing"};

    private final HttpServer m_server;
    private final File m_accounts;

    private AccountServer(int port, File accounts) throws IOException {
        m_accounts = accounts;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/api/register", exchange -> answer(exchange, true));
        m_server.createContext("/api/login_and_get_user_config.php", exchange -> answer(exchange, false));
        m_server.start();
    }

    public static AccountServer start(int port, File accounts) throws IOException {
        return new AccountServer(port, accounts);
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("http://127.0.0.1:" + server.port() + "/api/");
    }

    private void answer(HttpExchange exchange, boolean register) {
        try {
            // the app sends an URL-encoded form
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            JSONObject reply;
            synchronized (this) {
                reply = register ? register(params) : login(params);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject register(Map<String, String> params) throws Exception {
        JSONObject store = readAccounts();
        String email = params.get("user_email");
        String password = params.get("user_password_new");
        if (findAccount(store, email) != null) {
            return error("This email address is already registered.");
        }
        if (password == null || !password.equals(params.get("user_password_repeat"))) {
            return error("The passwords do not match.");
        }
        JSONObject features = new JSONObject();
        for (String feature : FEATURES) {
            features.put(feature, 0);
        }
        JSONObject account = new JSONObject();
        account.put("email", email);
        account.put("password", password);
        account.put("dbversion", 1);
        account.put("features", features);
        account.put("devices", new JSONArray());
        store.getJSONArray("accounts").put(account);
        Files.write(m_accounts.toPath(), store.toString(2).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("ERROR_CODE", 0);
    }

    private JSONObject login(Map<String, String> params) throws Exception {
        JSONObject account = findAccount(readAccounts(), params.get("user_email"));
        if (account == null || !account.getString("password").equals(params.get("user_password"))) {
            return error("Wrong email address or password.");
        }
        JSONObject reply = new JSONObject();
        reply.put("dbversion", account.get("dbversion"));
        reply.put("features", account.get("features"));
        reply.put("devices", account.get("devices"));
        return reply;
    }

    private JSONObject readAccounts() throws Exception {
        if (!m_accounts.exists()) return new JSONObject().put("accounts", new JSONArray());
        return new JSONObject(new String(Files.readAllBytes(m_accounts.toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject findAccount(JSONObject store, String email) throws Exception {
        JSONArray accounts = store.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("email").equals(email)) return account;
        }
        return null;
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("ERROR_CODE", 1).put("ERROR_MESSAGE", message);
    }
}
