// Stand-in for the app's backend: the chat WebSocket (hixie-76, ws://localhost:18081/chat). JSON text frames keyed
// by "process"; sockets are routed by the userId they sent in "auth" (or in any later frame).
package backend;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import backend.Store.Message;
import backend.Store.Upload;
import backend.Store.User;
import net.arnx.jsonic.JSON;

final class ChatSocket extends WebSocketServer {

    private final Store store;
    private final Map<WebSocket, Integer> userOf = Collections.synchronizedMap(new HashMap<>());
    private final Map<Integer, Integer> heartbeats = new java.util.concurrent.ConcurrentHashMap<>();

    ChatSocket(InetSocketAddress address, Store store) {
        super(address, Collections.<Draft>singletonList(new Draft76()));
        this.store = store;
    }

    /**
     * Draft_76 whose frame decoding and reset do not interleave. Java-WebSocket 1.3.0 resets a connection's
     * draft on the selector thread when the client closes the TCP stream right after its close frame, while a
     * worker thread may still be decoding that frame: the NullPointerException that followed stopped the server.
     */
    private static final class Draft76 extends Draft_76 {
        @Override
        public synchronized List<Framedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {
            return super.translateFrame(buffer);
        }

        @Override
        public synchronized void reset() {
            super.reset();
        }

        @Override
        public Draft copyInstance() {
            return new Draft76();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/chat".equals(handshake.getResourceDescriptor())) conn.close(1008);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        userOf.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // The server itself failed (conn null), or handling a frame threw; a dropped connection is not reported.
        if (conn == null || ex instanceof RuntimeException) ex.printStackTrace();
    }

    boolean connected(int userId) {
        synchronized (userOf) {
            return userOf.containsValue(userId);
        }
    }

    /** Sends a frame to every open socket of the user. */
    void push(int userId, Map<String, Object> frame) {
        String text = JSON.encode(frame);
        List<WebSocket> to = new ArrayList<>();
        synchronized (userOf) {
            for (Map.Entry<WebSocket, Integer> e : userOf.entrySet()) if (e.getValue() == userId) to.add(e.getKey());
        }
        for (WebSocket c : to) send(c, text);
    }

    /**
     * Sends a frame and sees it written. Java-WebSocket 1.3.0's selector thread, each time it has written a
     * connection's queue (or found it empty), sets the connection's interest back to OP_READ without looking at the
     * queue again: a frame another thread queued in that moment lost its OP_WRITE and stayed queued until the next
     * frame to that connection, or for ever (seen: a sendMessageResult 715 never reached the app). So while the frame
     * is still queued, OP_WRITE is asked for again whenever it has been dropped; frames are sent one at a time.
     */
    private void send(WebSocket conn, String text) {
        WebSocketImpl c = (WebSocketImpl) conn;
        synchronized (SENDING) {
            if (!c.isOpen()) return;
            c.send(text);
            long end = System.currentTimeMillis() + 5000;   // a client that stops reading keeps its frames queued
            while (c.isOpen() && !c.outQueue.isEmpty() && System.currentTimeMillis() < end) {
                if (!writing(c)) onWriteDemand(c);
                LockSupport.parkNanos(100_000);
            }
        }
    }

    private static final Object SENDING = new Object();

    private static boolean writing(WebSocketImpl c) {
        try {
            return (c.key.interestOps() & SelectionKey.OP_WRITE) != 0;
        } catch (CancelledKeyException e) {
            return false;
        }
    }

    int heartbeats(int userId) {
        return heartbeats.getOrDefault(userId, 0);
    }

    void drop(int userId) {
        List<WebSocket> to = new ArrayList<>();
        synchronized (userOf) {
            for (Map.Entry<WebSocket, Integer> e : userOf.entrySet()) if (e.getValue() == userId) to.add(e.getKey());
        }
        for (WebSocket c : to) c.close(1001);
    }

    /** A campaign (from -1) or support reply (from -2) as a getMessageResult frame. */
    static Map<String, Object> notice(int from, int id, String body) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("messageId", String.valueOf(id));
        b.put("sendUserId", String.valueOf(from));
        b.put("sendUserName", "");
        b.put("messageBody", body);
        b.put("sendTime", Store.now());
        b.put("albumID", "0");
        b.put("movieID", "0");
        b.put("filePath", "");
        b.put("videoCall", "false");
        b.put("douhouID", from == -1 ? String.valueOf(id) : "0");
        b.put("supportID", from == -2 ? String.valueOf(id) : "0");
        b.put("supportNo", from == -2 ? String.valueOf(id) : "0");
        Map<String, Object> f = frame("getMessageResult");
        f.put("result", "OK");
        f.put("messages", Collections.singletonList(b));
        return f;
    }

    /** The user's notification settings, as the "settings" frame the app stores. */
    static Map<String, Object> settingsFrame(User u) {
        Map<String, Object> f = frame("settings");
        f.putAll(u.notify);
        return f;
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Map<String, Object> in;
        try {
            in = Store.map(JSON.decode(text));
        } catch (RuntimeException e) {
            return;
        }
        String process = Store.str(in.get("process"));
        String userId = in.get("userId") == null ? null : Store.str(in.get("userId"));
        if (userId != null && store.user(userId) != null) userOf.put(conn, Store.num(userId));
        if (process.toLowerCase().contains("heartbeat") && userOf.get(conn) != null) heartbeats.merge(userOf.get(conn), 1, Integer::sum);
        if ("auth".equals(process) || process.toLowerCase().contains("heartbeat")) return;

        List<Object[]> pushes = new ArrayList<>();   // {userId, frame}
        Map<String, Object> reply;
        synchronized (store.lock) {
            User u = store.auth(userId, in.get("userQ") == null ? null : Store.str(in.get("userQ")));
            switch (process) {
                case "getMessage": reply = u == null ? refused() : getMessage(u, in); break;
                case "getMessageSuccess": reply = u == null ? refused() : messageSuccess(u, in); break;
                case "sendMessage": reply = sendMessage(u, in, pushes); break;
                case "viewChatImage":
                case "viewChatMovie": reply = view(u, in, process + "Result"); break;
                case "deleteThumbnail": reply = u == null ? refused() : deleteThumbnail(u, in); break;
                case "getOperatorThumbnail": reply = operatorThumbnail(u, in); break;
                case "deleteMessageSend": reply = u == null ? refused() : deleteSend(u, in, pushes); break;
                case "deleteMessageSuccess":
                case "checkDeleteMessageSuccess": reply = u == null ? refused() : deleteSuccess(u, in); break;
                case "checkDeleteMessage": reply = u == null ? refused() : checkDelete(u); break;
                case "checkUnsend": reply = u == null ? refused() : checkUnsend(u, in); break;
                default: reply = null;
            }
        }
        if (reply != null) send(conn, JSON.encode(reply));
        for (Object[] p : pushes) push((Integer) p[0], Store.map(p[1]));
    }

    private static Map<String, Object> frame(String process) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("process", process);
        return f;
    }

    /** Answer to a frame whose userId/userQ is not a user: the app ignores this process. */
    private static Map<String, Object> refused() {
        Map<String, Object> f = frame("authError");
        f.put("result", "NG");
        f.put("errCode", "401");
        return f;
    }

    /** A stored message as the app's MessageBean reads it. */
    private Map<String, Object> messageBean(Message m) {
        User from = store.users.get(m.from);
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("messageId", String.valueOf(m.id));
        b.put("sendUserId", String.valueOf(m.from));
        b.put("sendUserName", from == null ? "" : from.name);
        b.put("toID", String.valueOf(m.to));
        b.put("messageBody", m.body);
        b.put("sendTime", m.time);
        b.put("albumID", String.valueOf(m.albumId));
        b.put("movieID", String.valueOf(m.movieId));
        b.put("filePath", store.thumbUrl(m));
        b.put("mode", String.valueOf(m.mode));
        b.put("videoCall", "false");
        b.put("douhouID", "0");
        b.put("supportID", "0");
        b.put("supportNo", "0");
        return b;
    }

    /** getMessage: the messages to this user not yet confirmed (getMode "all"), or only those from toId. */
    private Map<String, Object> getMessage(User u, Map<String, Object> in) {
        String toId = Store.str(in.get("toId"));
        boolean all = "all".equals(in.get("getMode")) || "-1".equals(toId) || toId.isEmpty();
        List<Object> list = new ArrayList<>();
        for (Message m : store.messages.values()) {
            if (m.to == u.id && !m.delivered && !m.deleted && (all || String.valueOf(m.from).equals(toId))) list.add(messageBean(m));
        }
        Map<String, Object> f = frame("getMessageResult");
        f.put("result", "OK");
        f.put("messages", list);
        return f;
    }

    /** getMessageSuccess: marks the listed messages to this user delivered (and read when their chat is open). */
    private Map<String, Object> messageSuccess(User u, Map<String, Object> in) {
        String viewing = Store.str(in.get("viewTargetId"));
        if (in.get("messageIds") instanceof List) {
            for (Object id : (List<?>) in.get("messageIds")) {
                Message m = store.messages.get(Store.num(id));
                if (m != null && m.to == u.id) {
                    m.delivered = true;
                    if (String.valueOf(m.from).equals(viewing)) m.read = true;
                }
            }
        }
        return null;
    }

    /** sendMessage: decides by the sender's settings and points, stores, answers, and pushes to the recipient. */
    private Map<String, Object> sendMessage(User u, Map<String, Object> in, List<Object[]> pushes) {
        Message m = new Message();
        m.to = Store.num(in.get("toId"));
        m.body = Store.str(in.get("message"));
        m.albumId = Store.num(in.get("albumID"));
        m.movieId = Store.num(in.get("movieID"));
        m.mode = Store.num(in.get("mode"));
        m.deviceChatId = Store.num(in.get("deviceChatID"));
        String code = "401", review = "0";
        if (u != null) {
            Message earlier = m.mode == 1 ? null : store.sameSend(u.id, m.to, m.deviceChatId, m.albumId, m.movieId);
            if (earlier != null) {
                m = earlier;
                code = "0";
            } else {
                code = store.send(u, m, Store.num(in.get("forced")) == 1, Store.num(in.get("targetSex")));
                if ("0".equals(code)) {
                    review = store.reviewAlert(u);
                    Map<String, Object> push = frame("getMessageResult");
                    push.put("result", "OK");
                    push.put("messages", Collections.singletonList(messageBean(m)));
                    pushes.add(new Object[]{m.to, push});
                }
            }
        }
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("messageId", "0".equals(code) ? String.valueOf(m.id) : String.valueOf(Store.num(in.get("serverChatID"))));
        b.put("deviceChatId", String.valueOf(Store.num(in.get("deviceChatID"))));
        b.put("sendTime", "0".equals(code) ? m.time : Store.now());
        b.put("mode", String.valueOf(m.mode));
        b.put("targetUserId", String.valueOf(m.to));
        b.put("toID", String.valueOf(m.to));
        b.put("reviewAlertID", review);
        b.put("sendUserId", u == null ? Store.str(in.get("userId")) : String.valueOf(u.id));
        b.put("messageBody", m.body);
        b.put("albumID", String.valueOf(m.albumId));
        b.put("movieID", String.valueOf(m.movieId));
        Map<String, Object> f = frame("sendMessageResult");
        f.put("result", "0".equals(code) ? "OK" : "NG");
        f.put("errCode", code);
        f.put("messages", Collections.singletonList(b));
        return f;
    }

    /** viewChatImage / viewChatMovie: charges the viewer if needed, then hands out a copy of the thumbnail. */
    private Map<String, Object> view(User u, Map<String, Object> in, String process) {
        Message m = store.messages.get(Store.num(in.get("serverChatID")));
        boolean movie = process.startsWith("viewChatMovie");
        String code = u == null ? "401" : store.view(u, m, movie, Store.num(in.get("forced")) == 1);
        Map<String, Object> f = frame(process);
        f.put("result", "0".equals(code) ? "OK" : "NG");
        f.put("errCode", code);
        f.put("deviceChatId", String.valueOf(Store.num(in.get("deviceChatID"))));
        f.put("messageId", String.valueOf(Store.num(in.get("serverChatID"))));
        f.put("reviewAlertID", "0");
        Upload up = "0".equals(code) ? store.uploads.get(movie ? m.movieId : m.albumId) : null;
        if (up != null) {
            // A copy made for this viewer; the app asks for its deletion (deleteThumbnail) once saved.
            String name = "view/" + Store.randomHex(8) + (movie ? ".png" : ".jpg");
            store.viewThumbs.put(name, new Object[]{u.id, up.thumb});
            f.put("filePath", Backend.BASE + "/files/" + name);
            f.put("serverFilePath", name);
            f.put("isThumbnailExisted", false);
        } else {
            f.put("filePath", "");
            f.put("serverFilePath", "");
            f.put("isThumbnailExisted", true);
        }
        return f;
    }

    private Map<String, Object> deleteThumbnail(User u, Map<String, Object> in) {
        String name = Store.str(in.get("serverFilePath"));
        Object[] v = store.viewThumbs.get(name);
        if (v != null && v[0].equals(u.id)) store.viewThumbs.remove(name);
        return null;
    }

    /** getOperatorThumbnail: an operator's own album/movie, to be sent on to toId. */
    private Map<String, Object> operatorThumbnail(User u, Map<String, Object> in) {
        int albumId = Store.num(in.get("albumID")), movieId = Store.num(in.get("movieID"));
        Upload up = u == null || !u.operator() ? null
                : albumId > 0 ? store.owned(u, albumId, "album") : store.owned(u, movieId, "movie");
        User to = store.user(Store.str(in.get("toId")));
        boolean ok = up != null && to != null;
        Map<String, Object> f = frame("getOperatorThumbnailResult");
        f.put("result", ok ? "OK" : "NG");
        f.put("errCode", ok ? "0" : u == null ? "401" : "1801");
        f.put("filePath", ok ? Store.fileUrl(up, true) : "");
        f.put("targetUserID", String.valueOf(Store.num(in.get("toId"))));
        f.put("albumID", String.valueOf(albumId));
        f.put("movieID", String.valueOf(movieId));
        f.put("mode", String.valueOf(Store.num(in.get("mode"))));
        return f;
    }

    /** deleteMessageSend: deletes the user's messages; the partner gets "deleteMessage" now or via checkDeleteMessage. */
    private Map<String, Object> deleteSend(User u, Map<String, Object> in, List<Object[]> pushes) {
        List<Integer> ids = new ArrayList<>();
        if (in.get("dataList") instanceof List) for (Object o : (List<?>) in.get("dataList")) ids.add(Store.num(o));
        Map<Integer, Integer> notice = new LinkedHashMap<>();
        List<Integer> gone = store.delete(u, ids, notice);
        for (Map.Entry<Integer, Integer> e : notice.entrySet()) {
            Map<String, Object> push = frame("deleteMessage");
            push.put("serverChatId", String.valueOf(e.getKey()));
            pushes.add(new Object[]{e.getValue(), push});
        }
        Map<String, Object> f = frame("deleteMessageSendResult");
        f.put("dataList", gone);
        return f;
    }

    /** deleteMessageSuccess ("12") / checkDeleteMessageSuccess ("12,15,20"): the user removed these. */
    private Map<String, Object> deleteSuccess(User u, Map<String, Object> in) {
        for (String id : Store.str(in.get("serverChatId")).split(",")) u.pendingDeletes.remove(Store.num(id));
        return null;
    }

    private Map<String, Object> checkDelete(User u) {
        Map<String, Object> f = frame("checkDeleteMessageResult");
        f.put("dataList", new ArrayList<>(u.pendingDeletes));
        return f;
    }

    /** checkUnsend: which of the user's unconfirmed rows the server has (complatedList) and which not (inComplatedID). */
    private Map<String, Object> checkUnsend(User u, Map<String, Object> in) {
        List<Object> done = new ArrayList<>();
        Set<Integer> missing = new LinkedHashSet<>();
        if (in.get("dataList") instanceof List) {
            for (Object o : (List<?>) in.get("dataList")) {
                Map<String, Object> item = Store.map(o);
                int dev = Store.num(item.get("deviceChatID"));
                Message m = store.sameSend(u.id, Store.num(item.get("targetUserID")), dev,
                        Store.num(item.get("albumID")), Store.num(item.get("movieID")));
                if (m == null) {
                    missing.add(dev);
                    continue;
                }
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("targetUserID", m.to);
                c.put("deviceChatID", dev);
                c.put("serverChatID", m.id);
                c.put("msg", m.body);
                c.put("albumID", m.albumId);
                c.put("movieID", m.movieId);
                c.put("sendTime", m.time);
                done.add(c);
            }
        }
        Map<String, Object> f = frame("checkUnSendResult");
        f.put("inComplatedID", new ArrayList<>(missing));
        f.put("complatedList", done);
        return f;
    }
}
