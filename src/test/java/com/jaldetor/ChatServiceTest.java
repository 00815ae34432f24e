/*
 * Runs ChatReceiverService without any screen, started by its intent through ChatTestBase.boot(),
 * and checks what it keeps up on its own. It authenticates, sends heartbeats, stays in the
 * foreground and takes settings pushed into prefs. It reconnects after a drop and fetches what was
 * missed, acknowledges a message already stored, and ends its socket and timers when destroyed.
 * The last test uses the app's WebSocketConnection directly against local sockets to show that
 * both a failed handshake and a reset connection end in a close.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.database.sqlite.SQLiteDatabase;
import backend.Backend;
import de.evlaro.weberknecht.WebSocketConnection;
import de.evlaro.weberknecht.WebSocketEventHandler;
import de.evlaro.weberknecht.WebSocketMessage;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** C12: ChatReceiverService started by its intent: connect, auth, heartbeat, foreground, settings push, reconnect, stop; its connection. */
public class ChatServiceTest extends ChatTestBase {

    @Test
    public void keepsTheChatChannel() throws Exception {
        register(1001, "qTaro1001");
        // the device kept the store of an app version that wrote chat.db at version 1
        context.getDatabasePath("chat.db").getParentFile().mkdirs();
        // Leaves an existing chat.db at version 1 with a chatlog table, so the service must start
        // on a store it did not create.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("chat.db"), null);
        old.execSQL("create table chatlog(UserID INTEGER not null, TargetUserID INTEGER not null, DeviceChatID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " ServerChatID INTEGER not null default 0, Msg TEXT not null, Date TEXT not null, Status INTEGER not null default 0)");
        old.setVersion(1);
        old.close();
        // Threads alive before boot, so that only timers started afterwards are looked for at the
        // end.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // The heartbeat count before boot, so that a rise shows the service's own heartbeat.
        int beats = Backend.heartbeats(1001);
        boot();

        waitFor(() -> Backend.connected(1001), "auth");
        waitFor(() -> Backend.heartbeats(1001) > beats, "heartbeat");
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("CHANNEL_ID_2", fg.getChannelId());
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        // A settings change on the backend reaches prefs without any screen; vibration, left
        // untouched, reads 1.
        Backend.updateSetting(1001, "notifer", 0);
        waitFor(() -> prefs().getInt("settings_notifer", -1) == 0, "settings pushed");
        assertEquals(1, prefs().getInt("settings_vibration", -1));

        // The socket held in WebSocketManager's static field, kept to compare with after the
        // reconnect.
        Object before = socket();
        Backend.drop(1001);
        Partner hanako = partner(1002, "qHanako1002");
        // Hanako sends while 1001 is disconnected, so the message can only arrive through a fetch
        // after reconnecting.
        hanako.send("sendMessage", "toId", "1001", "message", "切れてた？", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "3", "forced", 1);
        hanako.next("sendMessageResult");
        waitFor(() -> Backend.connected(1001), "reconnected");
        waitFor(() -> rows("Msg=?", "切れてた？").size() == 1, "message fetched after reconnect");
        waitFor(() -> Boolean.TRUE.equals(lastMessage().get("delivered")), "acknowledged");
        assertTrue(WebSocketManager.isOpend());
        // A reference comparison: the reconnect must have made a new socket object.
        assertTrue("a new connection", before != socket());

        // the service is stopped: its socket closes and its timers end
        service.destroy();
        // Cleared so that the base class's closeChat does not destroy the service a second time.
        service = null;
        waitFor(() -> !Backend.connected(1001), "socket closed");
        // Every thread named Timer-... that did not exist before boot must be gone.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !threads.contains(t) && t.getName().startsWith("Timer-")), "timers ended");
    }

    @Test
    public void aRedeliveredMessageWithoutToIdIsAcknowledged() throws Exception {
        register(1001, "qTaro1001");
        prefs().edit().putInt("PushType", 2).putBoolean("GCMReg", true).commit();
        Partner hanako = partner(1002, "qHanako1002");
        hanako.send("sendMessage", "toId", "1001", "message", "もう届いた", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "4", "forced", 1);
        hanako.next("sendMessageResult");
        // The backend's id for the message, reused as ServerChatID of the row stored beforehand.
        int id = ((Number) lastMessage().get("id")).intValue();
        // this device stored it before, but its acknowledgement never arrived
        SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getWritableDatabase();
        db.execSQL("insert into chatlog(UserID, TargetUserID, ServerChatID, Msg, Date, Status) values(1002, 1001, ?, 'もう届いた', '2024/01/01 10:00:00', 1)", new Object[] {id});
        db.close();
        boot();
        waitFor(() -> Backend.connected(1001), "auth");
        // The message is sent again without a toID; the service must still acknowledge it.
        Backend.notice(1001, 1002, id, "もう届いた");   // sent again, with no toID
        waitFor(() -> Boolean.TRUE.equals(lastMessage().get("delivered")), "acknowledged");
        // It is not stored twice: only one row holds that ServerChatID.
        assertEquals(1, rows("ServerChatID=?", String.valueOf(id)).size());
    }

    @Test
    public void aFailedOrLostConnectionIsClosed() throws Exception {
        // a server that answers the handshake with 404: the connect fails and its socket is closed
        try (ServerSocket server = new ServerSocket(0)) {
            WebSocketConnection ws = new WebSocketConnection(new URI("ws://localhost:" + server.getLocalPort() + "/chat"));
            // connect() blocks and then throws on the 404, so it runs on its own thread and the
            // exception is expected.
            Thread t = new Thread(() -> {
                try {
                    ws.connect();
                } catch (Exception expected) {
                }
            });
            t.start();
            Socket s = server.accept();
            // A 404 status line followed by 16 bytes in the place where a hixie-76 handshake
            // carries its reply key.
            s.getOutputStream().write("HTTP/1.1 404 Not Found\r\n\r\n0123456789abcdef".getBytes("UTF-8"));
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            // The read reaches end of stream only once the client closes its socket; the 10 s
            // timeout makes the test fail instead of hang.
            while (in.read() != -1) { }   // the request, then the end the client's close gives
        }

        // a connection through a relay that is reset: the app is told it closed
        try (ServerSocket relay = new ServerSocket(0)) {
            // An array, so the accepting thread can hand the app-side socket back to the test.
            Socket[] app = new Socket[1];
            new Thread(() -> {
                try {
                    app[0] = relay.accept();
                    // Connects on to the backend's websocket port; the two pipes copy bytes in
                    // both directions.
                    Socket backend = new Socket("localhost", Backend.WS_PORT);
                    pipe(app[0], backend);
                    pipe(backend, app[0]);
                } catch (Exception e) {
                }
            }).start();
            CountDownLatch closed = new CountDownLatch(1);
            WebSocketConnection ws = new WebSocketConnection(new URI("ws://localhost:" + relay.getLocalPort() + "/chat"));
            ws.setEventHandler(new WebSocketEventHandler() {
                public void onOpen() { }
                public void onMessage(WebSocketMessage m) { }
                public void onClose() { closed.countDown(); }
            });
            ws.connect();
            // A linger of 0 makes close() reset the connection instead of ending it normally.
            app[0].setSoLinger(true, 0);
            app[0].close();
            assertTrue("onClose", closed.await(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Copies one socket's input to the other's output on a new thread until end of stream or an
     * error.
     */
    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (Exception e) {
            }
        }).start();
    }

    private static Object socket() throws Exception {
        // Reads the static websocket field by reflection; get(null) works because the field is
        // static.
        java.lang.reflect.Field f = WebSocketManager.class.getDeclaredField("websocket");
        f.setAccessible(true);
        return f.get(null);
    }
}
