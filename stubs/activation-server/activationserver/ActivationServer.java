package activationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's activation (licence) server, on this machine: HTTPS with the key that the
 * build makes with keytool. Being the licence server's stand-in, it refuses everything: it answers
 * each topic with one JSON line, a refusal that the app knows.
 *
 * Run: java stubs/activation-server/activationserver/ActivationServer.java [port] [keystore]
 */
public class ActivationServer {
    public static final int PORT = 18443;
    public static final String KEYSTORE = "target/activation/server.p12";
    public static final String PASSWORD = "changeit";
    /** The query of each request, in order. */
    public static final List<String> queries = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, args.length > 1 ? args[1] : KEYSTORE);
        System.out.println("Activation server stand-in on https://localhost:" + port);
    }

    public static HttpsServer start(int port, String keystorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ActivationServer::answer);
        server.start();
        return server;
    }

    /** The refusal for a request's topic. */
    public static String refusal(String query) {
        String topic = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("topic=")) {
                topic = pair.substring("topic=".length());
            }
        }
        switch (topic) {
            case "activate":
                // The account is not known: the app asks the user to pay.
                return "{\"result\":\"device_activation_failed:-1\"}";
            case "deactivate":
                return "{\"result\":\"device_deactivation_failed:-1\"}";
            case "show_devices":
                // No activated devices.
                return "{\"result\":1}";
            case "check_activation":
                // The licence of this device was taken back.
                return "{\"result\":\"device_activation_failed:-3\"}";
            default:
                return "{\"result\":\"unknown_topic\"}";
        }
    }

    public static void answer(HttpExchange exchange) throws IOException {
        queries.add(exchange.getRequestURI().getRawQuery());
        byte[] body = (refusal(exchange.getRequestURI().getRawQuery()) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
