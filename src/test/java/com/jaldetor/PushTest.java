/*
 * Drives the app's push paths from the incoming message to what the user sees, and checks the
 * results through three things: the shadow NotificationManager, the intent saved in each
 * notification's content PendingIntent, and the "GCMReceive" preference that records a flag per
 * sender. The setup registers user 1002 and turns push on with PushType 2 and GCMReg true. Single
 * tests then switch these settings off, or mark a chat as open, to show when a notification is
 * left out. FCM messages go through push, while the legacy path goes through gcm, which broadcasts
 * the system intent, runs the started service and waits for its wake lock to be released.
 */
package com.jaldetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import backend.Backend;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldetor.fcm.FirebaseInstanceIDService;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** P5 FCM chat and video pushes, P6 the device token and its refresh, P7 legacy GCM pushes. */
public class PushTest extends CallJobTest {
    /**
     * One chat message from sender 1001 to 1002. Tests build variants with String.replace, so
     * "Taro" and "hello" must each appear only once in this literal.
     */
    private static final String HELLO = "{\"messages\":[{\"sendUserId\":\"1001\",\"sendUserName\":\"Taro\",\"messageBody\":\"hello\","
            + "\"albumID\":\"0\",\"movieID\":\"0\",\"messageId\":\"5\",\"toID\":\"1002\"}]}";
    /**
     * The call details travel in the token field as three comma-separated parts. The second part,
     * 1003_1002, is what the notification's intent later carries as roomName.
     */
    private static final String VIDEO = "{\"messages\":[{\"sendUserId\":\"1003\",\"sendUserName\":\"Jiro\",\"messageBody\":\"\","
            + "\"albumID\":\"0\",\"movieID\":\"0\",\"token\":\"video,1003_1002,token-of-1002\"}]}";
    private SharedPreferences prefs;

    /**
     * Runs before every test, so each test starts with user 1002 registered and push enabled.
     * GCMReg false is what suppresses the chat notification later in
     * fcmNotifiesOnlyWhenPushIsOnAndTheChatIsNotOpen.
     */
    @Before
    public void pushesNotify() throws Exception {
        register(1002, "qHanako1002");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("PushType", 2).putBoolean("GCMReg", true).commit();
    }

    /**
     * Reads the flag stored under the sender's id. It defaults to false, so a sender that was
     * never handled reads as unmarked.
     */
    private boolean marked(String sender) {
        return context.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE).getBoolean(sender, false);
    }

    @Test
    public void fcmChatMessageAndVideoCallNotify() throws Exception {
        push("type", "normal", "message", HELLO);
        // The chat notification is looked up by the fixed id 10010, while the video call uses the
        // id constant from AppNotification.
        Notification chat = shadowOf(notifications).getNotification(10010);
        assertEquals("Taroさんからのメッセージ", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(chatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("targetUserID"));
        // A chat push also records its sender in GCMReceive, separately from posting the
        // notification.
        assertTrue(marked("1001"));

        push("type", "video", "message", VIDEO);
        Notification video = shadowOf(notifications).getNotification(AppNotification.NOTIFICATION_ID_INCOMING_VIDEO_CALL);
        assertEquals("Jiroさんからビデオ通話", video.extras.getString(Notification.EXTRA_TITLE));
        Intent answer = shadowOf(video.contentIntent).getSavedIntent();
        assertEquals("1003_1002", answer.getStringExtra("roomName"));
        // Opening VideoActivity with the notification's own intent answers the call. After that,
        // the incoming-call notification is expected to be gone.
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, answer).setup();
        idle(0);
        assertFalse(c.get().isFinishing());   // joined room 1003_1002 with the pushed token
        assertNull(shadowOf(notifications).getNotification(AppNotification.NOTIFICATION_ID_INCOMING_VIDEO_CALL));
        c.pause().stop().destroy();
    }

    @Test
    public void namesAndLongTextAreShownAsSent() throws Exception {
        // Fifty copies of one non-ASCII letter. Only the first 40 characters are expected back, so
        // the notification text is cut to 40 characters.
        String accented = "\u00d9".repeat(50);
        push("type", "normal", "message", HELLO.replace("Taro", "Ta$ro").replace("hello", accented));
        Notification chat = shadowOf(notifications).getNotification(10010);
        assertEquals("Ta$roさんからのメッセージ", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(accented.substring(0, 40), chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // In Java source "J$i\\\\ro" puts two backslashes into the JSON, which decodes them to
        // one, so the title must show J$i\ro with both $ and the backslash kept literally.
        push("type", "video", "message", VIDEO.replace("Jiro", "J$i\\\\ro"));
        Notification video = shadowOf(notifications).getNotification(AppNotification.NOTIFICATION_ID_INCOMING_VIDEO_CALL);
        assertEquals("J$i\\roさんからビデオ通話", video.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void fcmNotifiesOnlyWhenPushIsOnAndTheChatIsNotOpen() throws Exception {
        // Marks the chat with sender 1001 as open in the foreground, the case in which a chat push
        // must stay silent.
        ChatUserIdManager open = new ChatUserIdManager(context);
        open.setUserId(1001);
        open.setStatus("foreground");
        push("type", "normal", "message", HELLO);
        // Neither a notification nor a GCMReceive flag is produced while that chat is open.
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(marked("1001"));
        push("type", "video", "message", VIDEO.replace("1003", "1001"));   // a video call rings even from the open chat
        assertNotNull(shadowOf(notifications).getNotification(AppNotification.NOTIFICATION_ID_INCOMING_VIDEO_CALL));

        // Back in the background but with GCMReg off: the sender is still marked, yet no
        // notification is posted.
        open.setStatus("background");
        prefs.edit().putBoolean("GCMReg", false).commit();
        push("type", "normal", "message", HELLO);
        assertNull(shadowOf(notifications).getNotification(10010));
        assertTrue(marked("1001"));

        prefs.edit().putBoolean("GCMReg", true).commit();
        // A message that is not JSON yields no notification, and the test goes on without an
        // exception.
        push("type", "normal", "message", "not json");
        assertNull(shadowOf(notifications).getNotification(10010));
    }

    @Test
    public void deviceTokenIsRegisteredWithTheServer() throws Exception {
        // Starts from push off (PushType 0, GCMReg false), so the asserts below can only pass
        // through the bridge call, which asks for type 2.
        register(1001, "qTaro1001");
        prefs.edit().putInt("PushType", 0).putBoolean("GCMReg", false).commit();
        App page = Robolectric.buildActivity(App.class).setup().get();
        ((recieverBridge) shadowOf(webView(page)).getJavascriptInterface("recieverBridge"))
                .SetPushNotificationSettings("1001", "qTaro1001", 2, "", "");
        // The token is read from FirebaseInstanceId, then the test polls until the server's user
        // record holds it and GCMReg has turned true. After that it checks that the token is also
        // stored as REG_ID in the "App" preferences.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> token.equals(Backend.user(1001).get("deviceToken")));
        waitFor(() -> prefs.getBoolean("GCMReg", false));
        assertEquals(2, prefs.getInt("PushType", 0));
        assertEquals(token, context.getSharedPreferences("App", Context.MODE_PRIVATE).getString("REG_ID", ""));
    }

    @Test
    public void tokenRefreshFetchesTheCallTokenAgain() throws Exception {
        // A voice call from the chat menu, 1002 to 1001, holds a server-issued voiceToken before
        // the refresh.
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class,
                VoiceCallTest.chatMenuCall(context, "1002", "qHanako1002", "1001", "Taro")).setup();
        assertNotNull(Backend.user(1002).get("voiceToken"));
        Backend.reset();   // the server forgets the call token it gave
        // A single start of the token-refresh service is enough for a voiceToken to reappear on
        // the server, and the call screen must keep running.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1).destroy();
        idle(0);
        assertNotNull(Backend.user(1002).get("voiceToken"));
        assertFalse(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    /** A GCM push as the system delivers it to the manifest's receiver, then the service that it starts. */
    private void gcm(Intent push) throws Exception {
        // The RECEIVE action plus the package name as category is what lets the manifest's
        // receiver match the broadcast.
        context.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()));
        idle(0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), service.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildService(GCMNotificationIntentService.class, service).create().startCommand(0, 1);
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gcmMessageNotifies() throws Exception {
        gcm(new Intent().putExtra("message", HELLO));
        Notification chat = shadowOf(notifications).getNotification(10010);
        assertEquals("Taroさんからのメッセージ", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1001", shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("targetUserID"));
        assertTrue(marked("1001"));
    }

    @Test
    public void gcmWithoutAMessageNotifiesNothing() throws Exception {
        // A deleted_messages type is ignored even though it carries a message, and an intent with
        // no extras is ignored too. Together they leave no notification and no sender mark.
        gcm(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", HELLO));
        gcm(new Intent());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(marked("1001"));
    }
}
