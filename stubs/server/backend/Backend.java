// Stand-in for the app's backend: starts the HTTPS side (https://localhost, port 443: app_gateway.php, uploads, files,
// images, pages) and the chat WebSocket (ws://localhost:18081/chat) in this JVM, on daemon threads, and gives
// tests reset() and a few read-only views of the stored state.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import backend.Store.Message;
import backend.Store.Purchase;
import backend.Store.Upload;
import backend.Store.User;
import net.arnx.jsonic.JSON;

public final class Backend {

    public static final int HTTPS_PORT = 443;
    public static final int WS_PORT = 18081;
    public static final String BASE = "https://localhost";

    private static final Store store = new Store();
    private static HttpsServer https;
    private static ChatSocket chat;

    private Backend() {
    }

    /** Starts both servers unless they already run in this JVM; the seed data is loaded on the first start. */
    public static synchronized void start() {
        if (https != null) return;
        store.reset();
        String keystore = System.getProperty("backend.keystore");
        if (keystore == null) throw new IllegalStateException("system property backend.keystore is not set");
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress host = InetAddress.getByName("localhost");
            HttpsServer server = HttpsServer.create(new InetSocketAddress(host, HTTPS_PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-https");
                t.setDaemon(true);
                return t;
            }));
            Gateway gateway = new Gateway(store);
            Web web = new Web(store);
            server.createContext("/", exchange -> handle(exchange, gateway, web));
            // Threads inherit daemon status from the thread that creates them (the WebSocket workers are made
            // in ChatSocket's constructor, the HTTP dispatcher in start()).
            ChatSocket[] socket = new ChatSocket[1];
            Thread starter = new Thread(() -> {
                server.start();
                socket[0] = new ChatSocket(new InetSocketAddress(host, WS_PORT), store);
                new Thread(socket[0], "backend-websocket").start();
            }, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            waitForPort(host, WS_PORT);
            https = server;
            chat = socket[0];
        } catch (java.net.BindException e) {
            throw new IllegalStateException("backend could not start: port " + HTTPS_PORT + " or " + WS_PORT
                    + " is taken (another process, or a Backend loaded by another class loader in this JVM)", e);
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start", e);
        }
    }

    /** Back to the seed data (users, settings, points); messages, uploads, purchases and tokens are dropped. */
    public static void reset() {
        store.reset();
    }

    // ---- read-only views for tests ----

    /** A user's stored state: id, name, points, deviceToken, voiceToken, friends, blocks, certifyAge, lastAccess. */
    public static Map<String, Object> user(int id) {
        synchronized (store.lock) {
            User u = store.users.get(id);
            if (u == null) return null;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id);
            m.put("name", u.name);
            m.put("points", u.points);
            m.put("deviceToken", u.deviceToken);
            m.put("voiceToken", u.voiceToken);
            m.put("friends", new ArrayList<>(u.friends));
            m.put("blocks", new ArrayList<>(u.blocks));
            m.put("certifyAge", u.certifyAge);
            m.put("lastAccess", u.lastAccess);
            return m;
        }
    }

    /** Every stored message: id, from, to, body, albumId, movieId, mode, time, delivered, read, deleted. */
    public static List<Map<String, Object>> messages() {
        synchronized (store.lock) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Message x : store.messages.values()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", x.id);
                m.put("from", x.from);
                m.put("to", x.to);
                m.put("body", x.body);
                m.put("albumId", x.albumId);
                m.put("movieId", x.movieId);
                m.put("mode", x.mode);
                m.put("time", x.time);
                m.put("delivered", x.delivered);
                m.put("read", x.read);
                m.put("deleted", x.deleted);
                list.add(m);
            }
            return list;
        }
    }

    /** Every stored upload: id, owner, kind (profile | age_certify | album | movie), size, url. */
    public static List<Map<String, Object>> uploads() {
        synchronized (store.lock) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Upload x : store.uploads.values()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", x.id);
                m.put("owner", x.owner);
                m.put("kind", x.kind);
                m.put("size", x.data.length);
                m.put("url", Store.fileUrl(x, false));
                list.add(m);
            }
            return list;
        }
    }

    /** Every confirmed purchase: orderId, userId, productId, token, points. */
    public static List<Map<String, Object>> purchases() {
        synchronized (store.lock) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Purchase x : store.purchases.values()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("orderId", x.orderId);
                m.put("userId", x.userId);
                m.put("productId", x.productId);
                m.put("token", x.token);
                m.put("points", x.points);
                list.add(m);
            }
            return list;
        }
    }

    /** Every debug log the app sent (setAppDebugLog, setAppSettleDebugLog): its request fields but Q, and time. */
    public static List<Map<String, Object>> logs() {
        synchronized (store.lock) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> x : store.logs) list.add(new LinkedHashMap<>(x));
            return list;
        }
    }

    /** Whether a socket has identified itself as this user. */
    public static boolean connected(int userId) {
        return chat != null && chat.connected(userId);
    }

    /**
     * Changes one of a user's settings, as the site's settings page would: a getAppActivitySettings key or a
     * notification key (icon, manner, vibration, notifer, alertPoint). The user's open sockets get "settings".
     */
    public static void updateSetting(int userId, String key, Object value) {
        Map<String, Object> frame;
        synchronized (store.lock) {
            User u = store.users.get(userId);
            if (u == null) throw new IllegalArgumentException("no user " + userId);
            (u.notify.containsKey(key) ? u.notify : u.settings).put(key, value);
            u.lastModify = Store.now();
            frame = ChatSocket.settingsFrame(u);
        }
        if (chat != null) chat.push(userId, frame);
    }

    // ---- chat-side actions of the site, for tests ----

    /** Every user report (reportdanger): from, target, page, contents, time. */
    public static List<Map<String, Object>> reports() {
        synchronized (store.lock) {
            return new ArrayList<>(store.reports);
        }
    }

    /** Heartbeat frames received on the user's sockets since the backend started. */
    public static int heartbeats(int userId) {
        return chat == null ? 0 : chat.heartbeats(userId);
    }

    /** Closes the user's sockets from the server side, as a server restart would. */
    public static void drop(int userId) {
        if (chat != null) chat.drop(userId);
    }

    /** Pushes a campaign (from -1, douhouID id) or support reply (from -2, supportID id) to the user's sockets. */
    public static void notice(int userId, int from, int id, String body) {
        if (chat != null) chat.push(userId, ChatSocket.notice(from, id, body));
    }

    /** Changes a server-wide value (appOperating, maintenance, minAppVersion, ...). */
    public static void setServer(String key, Object value) {
        synchronized (store.lock) {
            store.server.put(key, value);
        }
    }

    /** The user signs up again under a new id; the old id becomes one of their former ids (GetChangeChatState). */
    public static void reRegister(int oldId, int newId) {
        synchronized (store.lock) {
            User u = store.users.remove(oldId);
            u.formerIds.add(oldId);
            u.id = newId;
            store.users.put(newId, u);
        }
    }

    // ---- HTTP routing ----

    private static void handle(HttpExchange ex, Gateway gateway, Web web) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean post = "POST".equals(ex.getRequestMethod());
            Web.Reply reply;
            if ("/app_gateway.php".equals(path)) {
                Map<String, Object> answer = gateway.answer(query);
                reply = answer == null ? Web.NOT_FOUND : Web.Reply.text(200, "application/json", JSON.encode(answer));
            } else if (post && "/p/api_upload.asp".equals(path)) {
                reply = web.upload(type, body);
            } else if (post && "/api_receive_album.php".equals(path)) {
                reply = web.receive("album", query, type, body);
            } else if (post && "/api_receive_movie.php".equals(path)) {
                reply = web.receive("movie", query, type, body);
            } else if ("/p/apl_chat_view_image.asp".equals(path)) {
                reply = web.viewImagePage(query);
            } else if ("/p/apl_select_send_image.asp".equals(path)) {
                reply = web.selectPage(false, query);
            } else if ("/p/apl_select_send_image_confirm.asp".equals(path)) {
                reply = web.selectPage(true, query);
            } else if (path.startsWith("/files/")) {
                reply = web.file(path);
            } else if (path.startsWith("/site_img/")) {
                reply = web.siteImage(path);
            } else {
                reply = Web.NOT_FOUND;
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException e) {
            // the client went away (FileDownload's status probe closes without reading)
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void waitForPort(InetAddress host, int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                new Socket(host, port).close();
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("the WebSocket port " + port + " did not open");
    }
}
