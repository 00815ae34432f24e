package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import java.util.Map;
import org.junit.Test;

/** C1-C4, C11: the chat screen opened, sending and receiving, bulk and random send, the way out. */
public class ChatScreenTest extends ChatTestBase {

    private File ext(String name) {
        return new File(Environment.getExternalStorageDirectory() + "/jaldetor/" + name);
    }

    /** C1: settings into prefs and skin, header name, history from the server, profile images, read mark, service, notification. */
    @Test
    public void opensOneToOneChat() throws Exception {
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        hanako.send("sendMessage", "toId", "1001", "message", "こんにちは", "albumID", "0", "movieID", "0", "mode", 0,
                "deviceChatID", "7", "forced", 1);
        assertEquals("OK", hanako.next("sendMessageResult").get("result"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context_NOTIFICATION);
        nm.notify(10020, new Notification.Builder(context, "CHANNEL_ID_1").setSmallIcon(R.drawable.status_msg_icon).build());

        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=1001\"]", 0, 0));

        assertEquals("Taro", prefs().getString("myUserName", ""));
        assertEquals("Hanako here", prefs().getString("TargetUser_Comment", ""));
        assertTrue(prefs().getBoolean("isAgeCertify", false));
        assertTrue(ext("Background_Header").length() > 0);
        assertEquals("[Jaldetor]Hanako", ((TextView) a.findViewById(R.id.chat_header)).getText().toString());
        waitFor(() -> a.mLogList.getCount() == 1, "history row listed");
        assertEquals("こんにちは", rows("UserID=?", "1002").get(0).get("Msg"));
        assertTrue(ext("profimg1002").exists() && ext("profimg1001").exists());
        Map<String, Object> m = lastMessage();
        assertEquals(true, m.get("delivered"));
        assertEquals(true, m.get("read"));
        assertNotNull(a.chatReceiverServiceIf);
        assertTrue(Backend.connected(1001));
        assertEquals(null, shadowOf(nm).getNotification(10020));
    }

    private static final String Context_NOTIFICATION = android.content.Context.NOTIFICATION_SERVICE;
}
