// Stand-in for the VPN protocol library (no served package does it): signs in at the gateway over
// HTTP and sends packets through it, counting the bytes really sent and received.
package vpnstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GatewayClient {
    private final String base;
    private String cookie;
    public long txBytes, rxBytes;

    /** gateway: host:port and path of the gateway, as the server's config gives it. */
    public GatewayClient(String gateway) {
        base = "http://" + gateway + "/";
    }

    /** Signs in and returns the tunnel address; a refusal throws with the gateway's message. */
    public String login(String user, String password) throws IOException {
        String form = "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        String[] answer = new String(post("login", form.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8).split("\n");
        cookie = answer[0];
        return answer[1];
    }

    /** Sends one packet through the tunnel; the gateway sends it back. */
    public void exchange(byte[] packet) throws IOException {
        post("tunnel", packet);
    }

    private byte[] post(String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        txBytes += body.length;
        boolean ok = connection.getResponseCode() == 200;
        byte[] answer;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            answer = in.readAllBytes();
        }
        rxBytes += answer.length;
        if (!ok) {
            throw new IOException(new String(answer, StandardCharsets.UTF_8));
        }
        return answer;
    }
}
