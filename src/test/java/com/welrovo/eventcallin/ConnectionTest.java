/*
 * Starts a plain HTTP server and an HTTPS server on free localhost ports before each test; both
 * answer /image.png with a 3-by-2 PNG, /echo with the request body, /fail with status 500 and any
 * other path with two lines of text. The call helper builds an HTTPConnection and an
 * HTTPSConnection, each reporting to its own Recorder, invokes the named method on both with the
 * matching URL, then pumps the main looper until each recorder holds three entries. The tests
 * check the recorded codes and payloads.
 */
package com.welrovo.eventcallin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.RegistrationServer;

/** Each call of HTTPConnection and HTTPSConnection against a local server of the same scheme. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private HttpServer http;
    private HttpServer https;

    @Before
    public void startServers() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded once per test so the bitmap test can compare the decoded width and height with 3
        // and 2.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The trust-store file named by the system property is loaded as the server's key store,
        // so the certificate the server presents is the one the client side of this JVM trusts by
        // default.
        https = RegistrationServer.https(0, System.getProperty("javax.net.ssl.trustStore"));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The default body holds a newline, and the get test expects the lines joined as
                // "Helloworld".
                byte[] body = path.equals("/image.png") ? png.toByteArray()
                        : path.equals("/echo") ? exchange.getRequestBody().readAllBytes()
                        : "Hello\nworld".getBytes("UTF-8");
                // /fail still sends the normal body, so only the 500 status can make the error
                // test pass; the exact length is given, so no chunked encoding is used.
                exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
                // Closing the response body ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
    }

    @After
    public void stopServers() {
        http.stop(0);
        https.stop(0);
    }

    /** Records the messages a connection sends, and whether each was sent off the main thread. */
    static class Recorder extends Handler {
        /**
         * Holds each message's code and then, for every code but STARTED, its obj, so a finished
         * call gives three entries: STARTED, the result code and the payload.
         */
        final List<Object> replies = new ArrayList<>();
        /**
         * Starts true and is ANDed on every send, so a single message sent from the main thread
         * turns it false for the rest of the test.
         */
        boolean offMainThread = true;

        Recorder() {
            // Bound to the main looper, so handleMessage runs only when a test idles that looper.
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message message, long uptimeMillis) {
            // The Handler's send methods end in sendMessageAtTime, so the sending thread is
            // checked here; handleMessage always runs on the main thread and could not show it.
            offMainThread &= Thread.currentThread() != Looper.getMainLooper().getThread();
            return super.sendMessageAtTime(message, uptimeMillis);
        }

        @Override
        public void handleMessage(Message message) {
            replies.add(message.what);
            if (message.what != HTTPConnection.STARTED) {
                replies.add(message.obj);
            }
        }
    }

    /** Calls method on a new HTTPConnection and a new HTTPSConnection and returns both recorders. */
    private Recorder[] call(String method, String path, Object data) throws Exception {
        // Index 0 is HTTP and index 1 is HTTPS, matching the urls array.
        Recorder[] recorders = {new Recorder(), new Recorder()};
        Object[] connections = {new HTTPConnection(recorders[0]), new HTTPSConnection(recorders[1])};
        String[] urls = {"http://localhost:" + http.getAddress().getPort() + path,
                "https://localhost:" + https.getAddress().getPort() + path};
        for (int i = 0; i < 2; i++) {
            // Methods are matched by name only, and data picks the argument count: null passes the
            // URL alone, anything else passes the URL and data.
            for (Method m : connections[i].getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    if (data == null) {
                        m.invoke(connections[i], urls[i]);
                    } else {
                        m.invoke(connections[i], urls[i], data);
                    }
                }
            }
        }
        // Waits at most 1000 rounds of 10 ms, idling the main looper each round so queued messages
        // reach handleMessage; after a timeout the asserts fail on the short lists.
        for (int i = 0; i < 1000 && (recorders[0].replies.size() < 3 || recorders[1].replies.size() < 3); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorders;
    }

    @Test
    public void getDeliversTheBodyFromAWorkerThread() throws Exception {
        for (Recorder recorder : call("get", "/text", null)) {
            // List equality also checks the order and that no extra message arrived.
            assertEquals(List.of(HTTPConnection.STARTED, HTTPConnection.SUCCEEDED, "Helloworld"), recorder.replies);
            assertTrue(recorder.offMainThread);
        }
    }

    @Test
    public void getBitmapDeliversTheDecodedImage() throws Exception {
        for (Recorder recorder : call("getBitmap", "/image.png", null)) {
            // Index 1 is the result code and index 2 the message's obj, here the decoded Bitmap.
            assertEquals(HTTPConnection.SUCCEEDED, recorder.replies.get(1));
            Bitmap bitmap = (Bitmap) recorder.replies.get(2);
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
        }
    }

    @Test
    public void postSendsFormEncodedFieldsInOrder() throws Exception {
        // LinkedHashMap keeps insertion order, which the expected body depends on; the space turns
        // into '+' in form encoding.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("txtName", "Ann Lee");
        fields.put("txtEventId", "1001");
        for (Recorder recorder : call("post", "/echo", fields)) {
            assertEquals(List.of(HTTPConnection.STARTED, HTTPConnection.SUCCEEDED, "txtName=Ann+Lee&txtEventId=1001"),
                    recorder.replies);
        }
    }

    @Test
    public void postBitmapSendsKeyAndValueJoinedRaw() throws Exception {
        Map<String, Object> fields = new LinkedHashMap<>();
        // The keys already end in '=' and the expected body keeps the space and prints the integer
        // as 7, so keys and values are joined unencoded.
        fields.put("img=", "a b");
        fields.put("n=", 7);
        for (Recorder recorder : call("postBitmap", "/echo", fields)) {
            assertEquals(List.of(HTTPConnection.STARTED, HTTPConnection.SUCCEEDED, "img=a b&n=7"), recorder.replies);
        }
    }

    @Test
    public void errorStatusGivesError() throws Exception {
        for (Recorder recorder : call("get", "/fail", null)) {
            assertEquals(HTTPConnection.ERROR, recorder.replies.get(1));
        }
    }
}
