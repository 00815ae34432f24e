/*
 * Drives chatActivity end to end through ChatTestBase. Each test calls register(1001, ...),
 * connects partners as their own websocket clients, opens the screen with the intent the app
 * builds, and then checks the screen's views, the local chatlog rows, the messages the backend
 * stored and the notifications. Sending goes through send(), which types, taps and idles the main
 * looper once. Anything that arrives over the socket is polled with waitFor(), because socket
 * threads post back to the main looper. Screens, the service and the partners are shared through
 * the base class and are closed after each test.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** C1-C4, C11: the chat screen opened, sending and receiving, bulk and random send, the way out. */
public class ChatScreenTest extends ChatTestBase {

    /**
     * Builds a path in the jaldetor folder of external storage, where the screen writes its header
     * and profile images; for example, ext("profimg1002") is checked with exists().
     */
    private File ext(String name) {
        return new File(Environment.getExternalStorageDirectory() + "/jaldetor/" + name);
    }

    /** C1: settings into prefs and skin, header name, history from the server, profile images, read mark, service, notification. */
    @Test
    public void opensOneToOneChat() throws Exception {
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        // Hanako sends before the screen opens, so the text can reach the list only through the
        // history fetch, not through a live frame.
        hanako.send("sendMessage", "toId", "1001", "message", "こんにちは", "albumID", "0", "movieID", "0", "mode", 0,
                "deviceChatID", "7", "forced", 1);
        // Waiting for the result makes sure the backend has stored the message before the screen
        // asks for history.
        assertEquals("OK", hanako.next("sendMessageResult").get("result"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under the id this test expects for Hanako's chat, so the last
        // assertion shows that opening the chat removes it.
        nm.notify(10020, new Notification.Builder(context, "CHANNEL_ID_1").setSmallIcon(R.drawable.status_msg_icon).build());

        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=1001\"]", 0, 0));

        assertEquals("Taro", prefs().getString("myUserName", ""));
        assertEquals("Hanako here", prefs().getString("TargetUser_Comment", ""));
        assertTrue(prefs().getBoolean("isAgeCertify", false));
        assertTrue(ext("Background_Header").length() > 0);
        assertEquals("[Jaldetor]Hanako", ((TextView) a.findViewById(R.id.chat_header)).getText().toString());
        // The history arrives on a background thread, so the list is polled; a count of 1 is the
        // single message Hanako sent.
        waitFor(() -> a.mLogList.getCount() == 1, "history row listed");
        assertEquals("こんにちは", rows("UserID=?", "1002").get(0).get("Msg"));
        assertTrue(ext("profimg1002").exists() && ext("profimg1001").exists());
        Map<String, Object> m = lastMessage();
        // With the chat in front, the fetched message is marked both delivered and read on the
        // backend.
        assertEquals(true, m.get("delivered"));
        assertEquals(true, m.get("read"));
        assertNotNull(a.chatReceiverServiceIf);
        assertTrue(Backend.connected(1001));
        assertEquals(null, shadowOf(nm).getNotification(10020));
    }

    /** C1, C4: a chat opened without a partner's name (one, random or one of many) finishes in onCreate and is destroyed cleanly. */
    @Test
    public void chatWithoutPartnerNameFinishesCleanly() throws Exception {
        register(1001, "qTaro1001");
        // Three intents, each lacking a name: a one-to-one chat, a random chat (mode 1, id "0")
        // and a bulk chat (mode 2) in which only the second of two names is null.
        for (Intent intent : new Intent[] {chatIntent("1003", null, "apl_mypage", "[\"id=1001\"]", 0, 0),
                chatIntent("0", null, "apl_random", "[\"id=1001\"]", 1, 0),
                bulkIntent(new String[] {"1002", "1003"}, new String[] {"Hanako", null}, "apl_board", "[\"id=1001\"]",
                        new String[] {"よろしく", "はじめまして"}, 2)}) {
            // Only create() is run, because the check is that onCreate alone already finishes the
            // screen.
            ActivityController<chatActivity> c = Robolectric.buildActivity(chatActivity.class, intent).create();
            assertTrue(c.get().isFinishing());
            // Destroying the half-built screen shows that teardown copes with an activity that
            // left onCreate early.
            c.destroy();
            assertTrue(c.get().isDestroyed());
        }
    }

    /** C2: the typed text goes through the service and the socket; the server stores it, the row is delivered, the partner gets it. */
    @Test
    public void sendsText() throws Exception {
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=1001\"]", 0, 0));

        send(a, "元気？");

        // Partner.first takes the first entry of the messages list in the getMessageResult frame
        // that Hanako receives.
        Map<String, Object> got = Partner.first(hanako.next("getMessageResult"));
        assertEquals("元気？", got.get("messageBody"));
        assertEquals("1001", got.get("sendUserId"));
        // The row's Status turns to "1" only once the server's result comes back over the socket,
        // so it is polled rather than read once.
        waitFor(() -> "1".equals(rows("Msg=?", "元気？").get(0).get("Status")), "row delivered");
        // The local row keeps the id the backend gave the message, which links it to the server's
        // copy.
        assertEquals(String.valueOf(lastMessage().get("id")), rows("Msg=?", "元気？").get(0).get("ServerChatID"));
        assertEquals("1002", rows("Msg=?", "元気？").get(0).get("TargetUserID"));
        waitFor(() -> a.mLogList.getCount() == 1, "row listed");
        // The input field is emptied after a successful send.
        assertEquals("", ((TextView) a.findViewById(R.id.chat_edit)).getText().toString());
    }

    /** C3: a frame from the server is stored, acknowledged and listed; a notification only when that chat is not in front. */
    @Test
    public void receivesMessage() throws Exception {
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        // A third user whose chat is never opened, used to show notifications for other chats.
        Partner support = partner(9001, "qOperator9001");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=1001\"]", 0, 0));

        hanako.send("sendMessage", "toId", "1001", "message", "やあ", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "1", "forced", 1);
        waitFor(() -> a.mLogList.getCount() == 1, "row listed");
        // A received row is stored with Status "1".
        assertEquals("1", rows("Msg=?", "やあ").get(0).get("Status"));
        waitFor(() -> Boolean.TRUE.equals(lastMessage().get("delivered")), "acknowledged");
        assertEquals(true, lastMessage().get("read"));
        // No notification is raised while Hanako's own chat is in front.
        assertEquals(null, shadowOf(nm).getNotification(10020));

        support.send("sendMessage", "toId", "1001", "message", "お知らせです", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "1", "forced", 1);
        // 90010 is the id this test expects for the support user's chat; a message from a chat
        // that is not open raises a notification even while a screen is in front.
        waitFor(() -> shadowOf(nm).getNotification(90010) != null, "notification of another chat");
        assertTrue(shadowOf(shadowOf(nm).getNotification(90010)).getContentTitle().toString().contains("Support"));
        // The support message is not added to the open chat's list, which still holds only
        // Hanako's row.
        assertEquals(1, a.mLogList.getCount());

        // Pausing the first opened screen takes Hanako's chat out of the front, so her next
        // message must raise a notification carrying its text.
        screens.get(0).pause();
        hanako.send("sendMessage", "toId", "1001", "message", "もしもし", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "2", "forced", 1);
        waitFor(() -> shadowOf(nm).getNotification(10020) != null, "notification once the chat is not in front");
        assertEquals("もしもし", shadowOf(shadowOf(nm).getNotification(10020)).getContentText().toString());
    }

    /** C4 (mode 2): one text to every listed partner, one completion toast, the send button spent. */
    @Test
    public void sendsToMany() throws Exception {
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        Partner jiro = partner(1003, "qJiro1003");
        // Mode 2 with two ids, names and board messages lists one row per partner before anything
        // is sent.
        chatActivity a = open(bulkIntent(new String[] {"1002", "1003"}, new String[] {"Hanako", "Jiro"}, "apl_board",
                "[\"id=1001\"]", new String[] {"よろしく", "はじめまして"}, 2));
        assertEquals(2, a.mLogList.getCount());
        assertEquals("Hanako", ((TextView) row(a, 0).findViewById(R.id.chat_list_username)).getText().toString());
        assertEquals("はじめまして", ((TextView) row(a, 1).findViewById(R.id.chat_list_message)).getText().toString());
        // The adapter lays the row's user image out 120 wide.
        assertEquals(120, row(a, 0).findViewById(R.id.chat_list_userimage).getLayoutParams().width);

        send(a, "みなさんこんにちは");

        assertEquals("みなさんこんにちは", Partner.first(hanako.next("getMessageResult")).get("messageBody"));
        assertEquals("みなさんこんにちは", Partner.first(jiro.next("getMessageResult")).get("messageBody"));
        waitFor(() -> rows("Status=1").size() == 2, "both rows delivered");
        // The backend stores one message per partner, each with mode 2.
        assertEquals(2, backend.Backend.messages().size());
        assertEquals(2, backend.Backend.messages().get(1).get("mode"));
        assertEquals(context.getString(R.string.msg_send_bulk_chat_complete), toast());
        // Only one toast is shown for the whole batch, not one per partner.
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
        // The send button is left disabled after the bulk send.
        assertEquals(false, a.findViewById(R.id.chat_send_btn).isEnabled());
    }

    /** C4 (mode 1): the server picks the partner; the row is re-pointed to them and a toast says it went. */
    @Test
    public void sendsToRandomPartner() throws Exception {
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        // Mode 1 with id "0" and an empty name leaves the choice of partner to the server.
        chatActivity a = open(chatIntent("0", "", "apl_random", "[\"id=1001\"]", 1, 0));
        // The partner's sex field is hidden in random mode.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.targetSex).getVisibility());

        send(a, "だれかいますか");

        waitFor(() -> context.getString(R.string.msg_send_random_chat_complete).equals(toast()), "random chat toast");
        Map<String, Object> m = lastMessage();
        assertEquals(1, m.get("mode"));
        String to = String.valueOf(m.get("to"));
        // The backend chooses the partner, so either id is accepted.
        assertTrue(to.equals("1002") || to.equals("1003"));
        // The local row is re-pointed from "0" to the partner the server chose.
        assertEquals(to, rows("Msg=?", "だれかいますか").get(0).get("TargetUserID"));
        assertEquals("1", rows("Msg=?", "だれかいますか").get(0).get("Status"));
        // Only when Hanako was chosen can her socket be checked for the text.
        if (to.equals("1002")) assertEquals("だれかいますか", Partner.first(hanako.next("getMessageResult")).get("messageBody"));
    }

    /** C11: the return button hands the caller's page back, a move button its own page, and a closed app moves to the prior app's page. */
    @Test
    public void leavesByReturnMoveAndPriorApp() throws Exception {
        register(1001, "qTaro1001");
        String param = "[\"id=1001\",\"Q=qTaro1001\"]";
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mail_list", param, 0, 0));
        a.findViewById(R.id.chat_return).performClick();
        assertTrue(a.isFinishing());
        // Return finishes with RESULT_OK and hands back the caller's page and urlParam unchanged.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("apl_mail_list", shadowOf(a).getResultIntent().getStringExtra("pageTarget"));
        assertEquals(param, shadowOf(a).getResultIntent().getStringExtra("urlParam"));

        chatActivity b = open(chatIntent("1002", "Hanako", "apl_mail_list", param, 0, 0));
        b.findViewById(R.id.move_btn_Left).performClick();
        assertTrue(b.isFinishing());
        assertEquals("apl_mypage", shadowOf(b).getResultIntent().getStringExtra("pageTarget"));
        // The move button sends its own page, apl_mypage, and appends a "null" entry to the
        // caller's parameter list.
        assertEquals("[\"id=1001\",\"Q=qTaro1001\",\"null\"]", shadowOf(b).getResultIntent().getStringExtra("urlParam"));

        // With appOperating false on the server, opening the screen stores MoveApp 1; the next
        // send finishes the screen towards apl_inform_new_app instead of sending, so no row is
        // stored.
        Backend.setServer("appOperating", false);
        chatActivity c = open(chatIntent("1002", "Hanako", "apl_mail_list", param, 0, 0));
        assertEquals(1, prefs().getInt("MoveApp", 0));
        send(c, "届く？");
        assertTrue(c.isFinishing());
        assertEquals("apl_inform_new_app", shadowOf(c).getResultIntent().getStringExtra("pageTarget"));
        // The parameter list is rebuilt from the user's Q and id plus os=1, in this order and with
        // this spacing.
        assertEquals("[\"Q=qTaro1001\", \"id=1001\", \"os=1\"]", shadowOf(c).getResultIntent().getStringExtra("urlParam"));
        assertEquals(0, rows(null).size());
    }
}
