/*
 * Gives tests a shared HTTPS endpoint and a way to wait on the main looper. start resets the reply
 * table and request log, then binds the server only on its first call. The handler logs each
 * request and answers from replies. waitFor lets queued callbacks run until the expected requests
 * or state appear.
 */
package com.galrabex.uimanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server and the payment server: a local HTTPS server on port 443, where
 * the hosts file of the tests points their names. It answers each path with the status and body
 * set in replies (404 for others) and records each request as "path body".
 */
public class TestServer {
    /**
     * Each value is {Integer status, body}; the body is sent as raw bytes if it is a byte array,
     * otherwise as its toString in UTF-8.
     */
    public static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    public static void start() throws Exception {
        Thread.sleep(100); // requests an earlier test left under way arrive before the reset
        replies.clear();
        requests.clear();
        // The server stays bound across tests, so later calls only reset the shared state.
        if (server != null) {
            return;
        }
        char[] password = "testpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            Object[] reply = replies.getOrDefault(path, new Object[]{404, "{}"});
            byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1]
                    : reply[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is the exact byte count, so an empty body gives length 0, which this
            // server sends as a chunked response with no bytes.
            exchange.sendResponseHeaders((int) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets overlapping requests run in parallel instead of queuing on one
        // thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the 10 s bound, and each round first runs the tasks
        // already queued on the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
