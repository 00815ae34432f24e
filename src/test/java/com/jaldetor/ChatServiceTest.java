package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import backend.Backend;
import org.junit.Test;

/** C12: ChatReceiverService started by its intent: connect, auth, heartbeat, foreground, settings push, reconnect. */
public class ChatServiceTest extends ChatTestBase {

    @Test
    public void keepsTheChatChannel() throws Exception {
        register(1001, "qTaro1001");
        int beats = Backend.heartbeats(1001);
        boot();

        waitFor(() -> Backend.connected(1001), "auth");
        waitFor(() -> Backend.heartbeats(1001) > beats, "heartbeat");
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("CHANNEL_ID_2", fg.getChannelId());
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        Backend.updateSetting(1001, "notifer", 0);
        waitFor(() -> prefs().getInt("settings_notifer", -1) == 0, "settings pushed");
        assertEquals(1, prefs().getInt("settings_vibration", -1));

        Object before = socket();
        Backend.drop(1001);
        Partner hanako = partner(1002, "qHanako1002");
        hanako.send("sendMessage", "toId", "1001", "message", "切れてた？", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "3", "forced", 1);
        hanako.next("sendMessageResult");
        waitFor(() -> Backend.connected(1001), "reconnected");
        waitFor(() -> rows("Msg=?", "切れてた？").size() == 1, "message fetched after reconnect");
        waitFor(() -> Boolean.TRUE.equals(lastMessage().get("delivered")), "acknowledged");
        assertTrue(WebSocketManager.isOpend());
        assertTrue("a new connection", before != socket());
    }

    private static Object socket() throws Exception {
        java.lang.reflect.Field f = WebSocketManager.class.getDeclaredField("websocket");
        f.setAccessible(true);
        return f.get(null);
    }
}
