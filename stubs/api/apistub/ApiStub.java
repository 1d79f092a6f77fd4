// Stand-in for the app's API server and VPN gateway, on 127.0.0.1: answers login, server/list and
// server/config from api-data.json, and the gateway's login and tunnel for each server.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiStub {
    private final HttpServer server;
    private final JSONObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> cookies = ConcurrentHashMap.newKeySet();

    public ApiStub(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::api);
        server.createContext("/gateway/", this::gateway);
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL that Constant.API_ENDPOINT and API_ENDPOINT_MULTIPLE take. */
    public String endpoint() {
        return "http://" + address() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = form(exchange.getRequestBody().readAllBytes());
            String call = exchange.getRequestURI().getPath().substring("/api/".length());
            if (call.equals("login")) {
                if (!knownUser(form.get("email"), form.get("password"))) {
                    send(exchange, 401, new JSONObject().put("message", "Invalid email or password").toString());
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, new JSONObject().put("token", token).toString());
            } else if (!tokens.contains(String.valueOf(form.get("token")))) {
                send(exchange, 401, new JSONObject().put("message", "Invalid token").toString());
            } else if (call.equals("server/list")) {
                JSONArray servers = new JSONArray();
                JSONArray all = data.getJSONArray("servers");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject server = all.getJSONObject(i);
                    if (server.getString("type").equals(form.get("vpn_type"))) {
                        servers.put(new JSONObject().put("id", server.getString("id")).put("name", server.getString("name"))
                                .put("country_code", server.getString("country_code")).put("country", server.getString("country")));
                    }
                }
                send(exchange, 200, new JSONObject().put("servers", servers).toString());
            } else if (call.equals("server/config") && server(form.get("serverid")) != null) {
                send(exchange, 200, new JSONObject().put("config", address() + "/gateway/" + form.get("serverid")).toString());
            } else {
                send(exchange, 404, new JSONObject().put("message", "Server not found").toString());
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"message\": " + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    /** /gateway/ID/login signs a user in and answers a cookie and the tunnel address; /gateway/ID/tunnel echoes a packet. */
    private void gateway(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 4 || server(path[2]) == null) {
            send(exchange, 404, "No such gateway");
        } else if (path[3].equals("login")) {
            Map<String, String> form = form(body);
            if (!knownUser(form.get("user"), form.get("password"))) {
                send(exchange, 401, "Login failed");
                return;
            }
            String cookie = UUID.randomUUID().toString();
            cookies.add(cookie);
            send(exchange, 200, cookie + "\n" + data.optString("tunnel_address"));
        } else if (path[3].equals("tunnel") && cookies.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")))) {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            send(exchange, 401, "Not signed in");
        }
    }

    private boolean knownUser(String email, String password) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user.optString("email").equals(email) && user.optString("password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject server(String id) {
        JSONArray servers = data.optJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.optJSONObject(i).optString("id").equals(id)) {
                return servers.optJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
