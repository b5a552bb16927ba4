package com.prirovio.alquran.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN SERVER (not the app's real backend): one small HTTPS server on 127.0.0.1:443 that
 * answers for every host the app calls (stubs/hosts points them here; its certificate,
 * stubs/server/standin.p12, covers them all). It does the work itself:
 * - GET /remotequran/android on api.app.example: the remote config, from the settings file
 *   stubs/server/remote-config.json (system property stub.remoteConfig names another one);
 * - GET / on any host: 200 (the app's warm-up);
 * - the bookmark and last-read sync API (POST /bookmark-lastread/android/...): BookmarkStore;
 * - GET /quranmurottal/NNN.zip on the three audio mirrors: a zip of the sura's per-aya audio
 *   (short tones made here); the suras listed in system property stub.audio.missing answer 404,
 *   and stub.audio.delayMs makes a slow mirror;
 * - GET /html/premium/<app>_light|_dark on api.app.example: the premium offer page;
 * - the affiliate banner: GET /affiliate/android (its data), GET /affiliate/banner.png,
 *   POST /affiliate/android/click (counts the taps per track id);
 * - reverse geocoding on the geocoding hosts: Geocoder (the nearest city of a small table).
 * Start it alone: mvn -q test-compile exec:exec@server (or java -cp ... StandInServer).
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
            } else if (host.equals("api.app.example") && path.startsWith("/bookmark-lastread/android/")) {
                String reply = BookmarkStore.handle(path.substring(path.lastIndexOf('/') + 1),
                        form(ex), ex.getRequestHeaders().getFirst("Authorization"));
                send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else if (host.endsWith(".app.example") && path.matches("/quranmurottal/\\d{3}\\.zip")) {
                byte[] zip = AudioMirror.suraZip(Integer.parseInt(path.substring(15, 18)));
                if (zip == null) send(ex, 404, "text/plain", "no such sura".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/zip", zip);
            } else if (host.equals("api.app.example") && path.startsWith("/html/premium/")) {
                send(ex, 200, "text/html", premiumPage(path.endsWith("_dark")).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.app.example") && path.startsWith("/affiliate/")) {
                affiliate(ex, path);
            } else if (host.startsWith("api-bdc.")) {
                send(ex, 200, "application/json", Geocoder.reverse(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Taps on the affiliate banner per track id. */
    public static final Map<String, Integer> affiliateClicks = new ConcurrentHashMap<>();

    private static void affiliate(HttpExchange ex, String path) throws IOException {
        if (path.equals("/affiliate/android")) {
            String json = "{\"image\":\"https://api.app.example/affiliate/banner.png\","
                    + "\"url\":\"https://help.app.example/\",\"track_id\":\"home-banner\"}";
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/affiliate/banner.png")) {
            BufferedImage img = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x1F8E84));
            g.fillRect(0, 0, 320, 50);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else if (path.equals("/affiliate/android/click")) {
            affiliateClicks.merge(form(ex).getOrDefault("track_id", ""), 1, Integer::sum);
            send(ex, 200, "application/json", "{\"result\":0}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String premiumPage(boolean dark) {
        String bg = dark ? "#1C1C1E" : "#FAFAF5";
        String fg = dark ? "#EEEEEE" : "#212121";
        return "<html><body style='background:" + bg + ";color:" + fg + ";font-family:sans-serif;padding:16px'>"
                + "<h2>Premium</h2><p>Read without ads. Choose a one-year subscription or a one-time "
                + "purchase below; either removes every ad from the app.</p></body></html>";
    }

    /** The form fields of a POST body (application/x-www-form-urlencoded). */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
