/*
 * Stand-in for the registration web service that EventCallinActivity posts to, which cannot be
 * had here. It serves HTTPS on localhost at POST /auth/appentry.aspx, with the self-signed
 * certificate that the build makes (target/stub.p12), and answers from the events in
 * stubs/events.txt ("event ID|event name" a line):
 *   unknown event ID: NOMATCH; call-in or my empty: ERROR;
 *   a call-in's first registration for an event: SUCCESS|name; any later one: DUPLICATE|name.
 * Start: java stubs/RegistrationServer.java PORT [KEYSTORE] [EVENTS]
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationServer {
    public static final String PATH = "/auth/appentry.aspx";

    /** An HTTPS server on localhost:port (0 picks a free one) with the build's certificate, not started. */
    public static HttpsServer https(int port, String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** Starts the registration service; its URL is https://localhost:PORT/auth/appentry.aspx. */
    public static HttpsServer start(int port, String keystore, String events) throws Exception {
        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(events), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", 2);
            if (fields.length == 2) {
                names.put(fields[0].trim(), fields[1].trim());
            }
        }
        Set<String> registered = new HashSet<>();
        HttpsServer server = https(port, keystore);
        server.createContext(PATH, exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length == 2 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            String callin = form.getOrDefault("txtCallin", "");
            String eventId = form.getOrDefault("txtEventId", "");
            String name = names.get(eventId);
            String reply;
            if (callin.isEmpty() || form.getOrDefault("txtMy", "").isEmpty()) {
                reply = "ERROR";
            } else if (name == null) {
                reply = "NOMATCH";
            } else {
                synchronized (registered) {
                    reply = (registered.add(callin + "|" + eventId) ? "SUCCESS|" : "DUPLICATE|") + name;
                }
            }
            System.out.println("registration: " + body + " -> " + reply);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, args.length > 1 ? args[1] : "target/stub.p12", args.length > 2 ? args[2] : "stubs/events.txt");
        System.out.println("Registration stand-in: https://localhost:" + port + PATH);
    }
}
