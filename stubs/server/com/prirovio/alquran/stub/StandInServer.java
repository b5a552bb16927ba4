package com.prirovio.alquran.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN SERVER (not the app's real backend): one small HTTPS server on 127.0.0.1:443 that
 * answers for every host the app calls (stubs/hosts points them here; its certificate,
 * stubs/server/standin.p12, covers them all). It does the work itself:
 * - GET /remotequran/android on api.app.example: the remote config, from the settings file
 *   stubs/server/remote-config.json (system property stub.remoteConfig names another one);
 * - GET / on any host: 200 (the app's warm-up).
 * Start it alone: mvn -q test-compile exec:java@server (or java -cp ... StandInServer).
 */
public class StandInServer {

    private static HttpsServer server;

    /** Starts the server once per JVM; a server already listening on the port is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(base() + "standin.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool());
            s.createContext("/", StandInServer::handle);
            s.start();
            server = s;
        } catch (BindException alreadyRunning) {
            // another copy of this server (another class loader of the same JVM) answers
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443");
    }

    static String base() {
        return System.getProperty("stub.dir", "stubs/server/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            if (path.equals("/")) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.app.example") && path.equals("/remotequran/android")) {
                String file = System.getProperty("stub.remoteConfig", base() + "remote-config.json");
                send(ex, 200, "application/json", Files.readAllBytes(Paths.get(file)));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
