/*
 * Checks the rules that chatActivity's sends depend on. These cover charge and limit dialogs shown
 * before or after a send, the server's need-confirm codes, mode gates, unsent rows with their
 * caution mark, the periodic unsent check tied to the service connection, partner id changes,
 * notification kinds, the update gate and an offline deletion in push mode. Tests set Backend
 * settings, register a user and open screens, then send through send(), answer dialogs with tap(),
 * and read local rows with rows() and server state with Backend. holdRead and pick together stall
 * a file upload at a known point, so lifecycle steps can be placed while it is in flight.
 * timerThreads counts live Timer threads to measure how many periodic checks run.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import backend.Backend;
import org.junit.Test;

/** The rules the chat jobs rest on: charge and limit dialogs, the server's need-confirm codes, mode gates, unsent rows, partner-id change. */
public class ChatRulesTest extends ChatTestBase {

    /**
     * Login parameters for user 1003, the paying user of the charge tests; the limit dialog's
     * result is expected to carry them back as urlParam.
     */
    private static final String JIRO = "[\"id=1003\",\"Q=qJiro1003\"]";

    /**
     * The user's current point balance as the Backend test server holds it.
     */
    private int points(int user) {
        return (Integer) Backend.user(user).get("points");
    }

    /**
     * Waits for a shown dialog whose text equals the given text exactly; used where the dialog
     * only comes after a server reply.
     */
    private static void waitForDialog(String text) {
        waitFor(() -> dialog() != null && text.equals(dialogText()), "dialog " + text);
    }

    /** A paying user: the charge dialog before sending (No sends nothing, Yes sends and charges), the paid-word dialogs, then 709. */
    @Test
    public void chargeDialogsBeforeSending() throws Exception {
        register(1003, "qJiro1003");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", JIRO, 0, 0));

        // Before anything is stored, the charge dialog shows the stored KakinMsg, which names a
        // charge of 10.
        send(a, "こんにちは");
        assertEquals(prefs().getString("KakinMsg", "-"), dialogText());
        assertTrue(dialogText().contains("10"));
        // No leaves no local row at all.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rows(null).isEmpty());
        send(a, "こんにちは");
        // Yes sends: the partner receives the text, the balance becomes 20 and
        // settings_alert_point is set to 1.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("こんにちは", Partner.first(hanako.next("getMessageResult")).get("messageBody"));
        assertEquals(20, points(1003));
        assertEquals(1, prefs().getInt("settings_alert_point", 0));

        // A text with a paid word shows KakinStringMsg first and then the charge dialog; after
        // both Yes taps the server answers 709.
        send(a, "LINE教えて");
        assertEquals(prefs().getString("KakinStringMsg", "-"), dialogText());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(prefs().getString("KakinMsg", "-"), dialogText());
        tap(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(context.getString(R.string.chat_confirm_709));
        // Yes on the 709 dialog finishes the screen with apl_settle_menu as the result's
        // pageTarget.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("apl_settle_menu", shadowOf(a).getResultIntent().getStringExtra("pageTarget"));
        // The refused message leaves no row, and the balance stays at 20, so 709 charges nothing.
        assertTrue(rows("Msg=?", "LINE教えて").isEmpty());
        assertEquals(20, points(1003));
    }

    /** The charge messages name the partner as written, a dollar sign included. */
    @Test
    public void chargeMessagesKeepThePartnersName() throws Exception {
        register(1003, "qJiro1003");
        // The partner's name contains a dollar sign, and both the text and the image charge
        // messages must show it literally.
        open(chatIntent("1002", "Hanako$", "apl_mypage", JIRO, 0, 0));
        assertTrue(prefs().getString("KakinMsg", "-").contains("Hanako$さんへの"));
        assertTrue(prefs().getString("KakinSendImageMsg", "-").contains("Hanako$さんへの"));
    }

    /** Mode 2: the charge dialog names the points; its Yes sends to every partner off the screen's thread, 100 ms apart. */
    @Test
    public void chargedBulkSendLeavesScreenFree() throws Exception {
        register(1003, "qJiro1003");
        Partner hanako = partner(1002, "qHanako1002");
        // The bulk screen for three partners, with a last message for each, in mode 2.
        chatActivity a = open(bulkIntent(new String[] {"1001", "1002", "9001"}, new String[] {"Taro", "Hanako", "Support"}, "apl_board",
                JIRO, new String[] {"よろしく", "はじめまして", "どうも"}, 2));
        send(a, "みなさんへ");
        assertTrue(dialogText().contains("10"));
        assertEquals(prefs().getString("KakinMsg", ""), dialogText());
        // The time spent inside tap must stay under 300 ms; three sends 100 ms apart on that
        // thread would already spend about 200 ms waiting, plus the sends, so the bound shows they
        // run elsewhere.
        long start = System.nanoTime();
        tap(DialogInterface.BUTTON_POSITIVE);
        long ms = (System.nanoTime() - start) / 1000000;
        assertTrue(ms + " ms on the screen's thread", ms < 300);
        // Hanako, one of the three partners, still gets the message.
        assertEquals("みなさんへ", Partner.first(hanako.next("getMessageResult")).get("messageBody"));
    }

    /** The server's codes: 708 asks and the same row is resent forced; 713 and 715 show the limit dialog, which drops the row. */
    @Test
    public void serverNeedConfirmCodes() throws Exception {
        Backend.updateSetting(1003, "KakinMode", 1);
        register(1003, "qJiro1003");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", JIRO, 0, 0));

        // In KakinMode 1 the send goes out without asking; the KakinMsg dialog comes only after
        // the server's reply, with the row already stored at Status 0.
        send(a, "どうも");
        waitForDialog(prefs().getString("KakinMsg", "-"));
        assertTrue(dialogText().contains("24"));
        // DeviceChatID identifies the local row across the resend, since no server id is stored
        // for it yet.
        String dev = rows("Msg=?", "どうも").get(0).get("DeviceChatID");
        assertEquals("0", rows("Msg=?", "どうも").get(0).get("Status"));
        // Yes resends the same row forced: it turns to Status 1, the server holds one message, and
        // the balance is 20.
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "1".equals(rows("DeviceChatID=?", dev).get(0).get("Status")), "resent row delivered");
        assertEquals(1, Backend.messages().size());
        assertEquals(20, points(1003));

        // Jiro to Taro draws the 715 dialog; its Yes finishes the screen with apl_settle_menu and
        // drops the row.
        chatActivity b = open(chatIntent("1001", "Taro", "apl_mypage", JIRO, 0, 0));
        send(b, "やあ");
        waitForDialog(context.getString(R.string.chat_confirm_715));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
        assertEquals("apl_settle_menu", shadowOf(b).getResultIntent().getStringExtra("pageTarget"));
        assertTrue(rows("Msg=?", "やあ").isEmpty());

        // the input filter takes ChatMaxLength (500 bytes) from the settings stored by now
        chatActivity c = open(chatIntent("1002", "Hanako", "apl_mypage", JIRO, 0, 0));
        // 201 copies of 'a', well under the 500-byte filter, reach the send and draw the
        // ChatLimitLengthMsg dialog, which names a limit of 200.
        send(c, new String(new char[201]).replace('\0', 'a'));
        waitForDialog(prefs().getString("ChatLimitLengthMsg", "-"));
        assertTrue(dialogText().contains("200"));
        // No also finishes, with the opening page apl_mypage and JIRO in the result; only the row
        // delivered after 708 remains, locally and on the server.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(c.isFinishing());
        assertEquals("apl_mypage", shadowOf(c).getResultIntent().getStringExtra("pageTarget"));
        assertEquals(JIRO, shadowOf(c).getResultIntent().getStringExtra("urlParam"));
        assertEquals(1, rows(null).size());
        assertEquals(1, Backend.messages().size());
    }

    /** Mode 1: the sex selector shown by UseSameSexControl, the random charge dialog, text kept, the random-chat limit (716). */
    @Test
    public void randomChatGates() throws Exception {
        register(1003, "qJiro1003");
        Partner hanako = partner(1002, "qHanako1002");
        // The first random open stores the settings; on the second, the sex selector is visible,
        // as UseSameSexControl requires.
        open(chatIntent("0", "", "apl_random", JIRO, 1, 0)).finish();
        chatActivity a = open(chatIntent("0", "", "apl_random", JIRO, 1, 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.targetSex).getVisibility());
        a.findViewById(R.id.rdo_send_random_target_sex_woman).performClick();

        // Each of three random sends shows RandomKakinMsg, and after Yes each reaches Hanako with
        // 1003 as the sender.
        for (int i = 1; i <= 3; i++) {
            send(a, "誰かいますか");
            assertEquals(prefs().getString("RandomKakinMsg", "-"), dialogText());
            tap(DialogInterface.BUTTON_POSITIVE);
            assertEquals("1003", Partner.first(hanako.next("getMessageResult")).get("sendUserId"));
        }
        // After the sends, the input still holds the text; after three charged sends the balance
        // is 15.
        assertEquals("誰かいますか", ((android.widget.TextView) a.findViewById(R.id.chat_edit)).getText().toString());
        assertEquals(15, points(1003));
        // the partner's copy and the sender's sendMessageResult travel on two sockets: either may come first
        waitFor(() -> rows("TargetUserID=? AND Status=1", "1002").size() == 3, "three rows delivered");

        // The fourth send passes the charge dialog, but the random-chat limit dialog follows; it
        // adds no row and takes no points.
        send(a, "誰かいますか");
        tap(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(prefs().getString("RandomChatLimitCountMsg", "-"));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, rows(null).size());
        assertEquals(15, points(1003));

        // On the random screen, the right move button does not finish the activity.
        a.findViewById(R.id.move_btn_Right).performClick();
        assertFalse(a.isFinishing());
    }

    /** A refused send becomes an unsent row with the caution mark; it can be resent once allowed, or discarded. */
    @Test
    public void unsentRowsResendOrDiscard() throws Exception {
        // The endpoint's last parameter is the mode; Hanako blocking 1001 makes the server refuse
        // his sends.
        String block = "https://localhost/app_gateway.php?filename=api_gateway&id=1002&Q=qHanako1002&uid=1001&mode=";
        fetch(block + "blocked");
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));

        // The refused send shows msg_send_error and leaves a Status 0 row with the caution mark;
        // the server holds no message.
        send(a, "届かない");
        waitFor(() -> context.getString(R.string.msg_send_error).equals(toast()), "send error toast");
        waitFor(() -> a.mLogList.getAdapter().getCount() > 0 && row(a, 0).findViewById(R.id.chat_list_caution).getVisibility() == View.VISIBLE, "caution mark");
        assertEquals("0", rows(null).get(0).get("Status"));
        assertTrue(Backend.messages().isEmpty());

        // Once unblocked, a tap on the row and item 0 resends it; it is delivered, the row turns
        // to Status 1, and the mark goes.
        fetch(block + "unblocked");
        row(a, 0).findViewById(R.id.chat_list_block_linear).performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("届かない", Partner.first(hanako.next("getMessageResult")).get("messageBody"));
        waitFor(() -> rows(null).size() == 1 && "1".equals(rows(null).get(0).get("Status")), "resent and delivered");
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.chat_list_caution).getVisibility());

        // Blocked again, item 1 of the row dialog discards the new unsent row; the server still
        // holds only the first message.
        fetch(block + "blocked");
        send(a, "やめておく");
        waitFor(() -> a.mLogList.getAdapter().getCount() > 1 && row(a, 1).findViewById(R.id.chat_list_caution).getVisibility() == View.VISIBLE, "caution mark");
        row(a, 1).findViewById(R.id.chat_list_block_linear).performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(rows("Msg=?", "やめておく").isEmpty());
        assertEquals(1, Backend.messages().size());
    }

    /** A movie still uploading when the user left the screen: its row stays unconfirmed until the periodic unsent check. */
    @Test
    public void periodicCheckConfirmsRowSentInBackground() throws Exception {
        // Registers the PickedMedia provider so the picked uris resolve.
        org.robolectric.Robolectric.setupContentProvider(PickedMedia.class, PickedMedia.AUTHORITY);
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));
        byte[] movie = "movie bytes".getBytes("UTF-8");
        android.net.Uri uri = PickedMedia.add(context, "slow.mp4", movie, true);
        // holdRead stalls the upload inside its read, so the screen can be destroyed while the
        // movie is in flight.
        java.util.concurrent.CountDownLatch[] read = holdRead(uri, movie);

        pick(a, 2, uri);
        waitFor(() -> read[0].getCount() == 0, "upload reading the movie");
        // The screen is destroyed first and the read released after; the partner receives the
        // movie, yet the local row stays at Status 0.
        screens.get(0).pause().stop().destroy();
        read[1].countDown();
        hanako.next("getMessageResult");
        assertEquals("0", rows("FileType=1").get(0).get("Status"));

        // A new screen's periodic check sets the row to Status 1, fills in the server's id as
        // ServerChatID and lists the row.
        chatActivity b = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));
        waitFor(() -> "1".equals(rows("FileType=1").get(0).get("Status")), "confirmed by checkUnsend");
        assertEquals(String.valueOf(lastMessage().get("id")), rows("FileType=1").get(0).get("ServerChatID"));
        assertEquals(1, b.mLogList.getCount());
    }

    /** An unsent image resent while a movie is still being sent: the app says so and keeps the row and its thumbnail. */
    @Test
    public void unsentImageKeptWhileMovieSending() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PickedMedia.class, PickedMedia.AUTHORITY);
        String block = "https://localhost/app_gateway.php?filename=api_gateway&id=1002&Q=qHanako1002&uid=1001&mode=";
        fetch(block + "blocked");
        register(1001, "qTaro1001");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));
        // With Hanako blocking, the image goes unsent with a caution mark; its thumbnail file name
        // is kept for the final check.
        pick(a, 1, PickedMedia.add(context, "photo.jpg", jpeg(64, 64), false));
        waitFor(() -> a.mLogList.getAdapter().getCount() > 0 && row(a, 0).findViewById(R.id.chat_list_caution).getVisibility() == View.VISIBLE, "caution mark");
        String thumb = rows("FileType=0").get(0).get("ThumbnailFileName");

        android.net.Uri uri = PickedMedia.add(context, "slow.mp4", "movie bytes".getBytes("UTF-8"), true);
        // The movie read is held, with empty data, so the movie send is still running while the
        // image is resent.
        java.util.concurrent.CountDownLatch[] read = holdRead(uri, new byte[0]);
        pick(a, 2, uri);
        waitFor(() -> read[0].getCount() == 0, "upload reading the movie");
        // Advances the main looper by 4 s of simulated time, so the work posted there with a delay
        // runs while the movie is still held.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));

        // Resending the image now shows msg_repeat_send_movie_error; after the read is released,
        // the image row and its thumbnail file must still exist.
        row(a, 0).findViewById(R.id.chat_list_block_linear).performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(context.getString(R.string.msg_repeat_send_movie_error), toast());
        read[1].countDown();
        assertEquals(1, rows("FileType=0").size());
        assertTrue(new java.io.File(com.jaldetor.util.ImageCommon.getThumbnailFilePath(thumb)).exists());
    }

    /** Makes a read of uri wait until the second latch opens; the first opens when the read starts. */
    private java.util.concurrent.CountDownLatch[] holdRead(android.net.Uri uri, byte[] data) {
        // reading opens as soon as the stream is requested; release is opened by the test when it
        // is ready.
        java.util.concurrent.CountDownLatch reading = new java.util.concurrent.CountDownLatch(1), release = new java.util.concurrent.CountDownLatch(1);
        // Every open of uri through the content resolver calls this supplier, which blocks the
        // opening thread until release opens.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            reading.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Rethrown unchecked because the supplier may not throw checked exceptions.
                throw new IllegalStateException(e);
            }
            return new java.io.ByteArrayInputStream(data);
        });
        return new java.util.concurrent.CountDownLatch[] {reading, release};
    }

    /** Picks a file through the image button's menu item (1 image, 2 movie) while the picker covers the screen. */
    private void pick(chatActivity a, int item, android.net.Uri picked) {
        a.findViewById(R.id.send_image_btn).performClick();
        shadowOf(dialog()).clickOnItem(item);
        // The picker request started by the screen; its result is delivered while the screen is
        // paused, as when a real picker covers it.
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        screens.get(0).pause();
        shadowOf(a).receiveResult(req.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        // Resuming binds the service again; the wait covers the reconnection before the caller
        // goes on.
        screens.get(0).resume();
        waitFor(() -> a.chatReceiverServiceIf != null, "service connected again");
    }

    /** The service's process ends and the service comes back: the periodic unsent check stops with it and runs once again after. */
    @Test
    public void unsentCheckFollowsServiceConnection() throws Exception {
        register(1001, "qTaro1001");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));
        // The first bound connection, which the test uses as the screen's tie to
        // ChatReceiverService.
        android.content.ServiceConnection conn = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        android.content.ComponentName name = new android.content.ComponentName(context, ChatReceiverService.class);
        // The Timer thread count before the disconnect; the screen's periodic check is expected to
        // be one of them.
        int timers = timerThreads();

        // Simulates the service process ending: exactly one Timer thread must stop.
        conn.onServiceDisconnected(name);
        waitFor(() -> timerThreads() == timers - 1, "unsent check stopped");
        // Reconnects with a fresh binder; the count must return to the baseline, not go above it.
        conn.onServiceConnected(name, service.get().onBind(new Intent(BIND_ACTION).setPackage(context.getPackageName())));
        waitFor(() -> a.chatReceiverServiceIf != null && timerThreads() == timers, "one unsent check again");
        // A short pause and a recheck make sure no second timer starts late.
        Thread.sleep(200);
        assertEquals(timers, timerThreads());
    }

    private static int timerThreads() {
        int n = 0;
        // java.util.Timer names its threads Timer- followed by a number by default, so counting
        // the live ones counts running timers.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().startsWith("Timer-")) n++;
        return n;
    }

    /** The partner signed up again: rows under the old id follow the new id; a change seen at send time opens apl_latestuser. */
    @Test
    public void partnerIdChange() throws Exception {
        register(1001, "qTaro1001");
        // Seeds two rows under the old partner id 1012 straight into chat.db, one in each
        // direction, with ServerChatID 50 and 51.
        android.database.sqlite.SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getWritableDatabase();
        for (String[] r : new String[][] {{"1012", "1001", "昔のメッセージ", "50"}, {"1001", "1012", "返事", "51"}}) {
            ContentValues v = new ContentValues();
            v.put("UserID", r[0]);
            v.put("TargetUserID", r[1]);
            v.put("Msg", r[2]);
            v.put("ServerChatID", r[3]);
            v.put("Status", 1);
            // The seconds digit is the second character of ServerChatID: 50 gives 10:00:00 and 51
            // gives 10:00:01, so the reply sorts later.
            v.put("Date", "2024/01/01 10:00:0" + r[3].charAt(1));
            db.insert("chatlog", null, v);
        }
        db.close();

        // Opening with 1012 yields mTargetUserID 1002; both rows are moved to 1002 and both are
        // listed.
        chatActivity a = open(chatIntent("1012", "Hanako", "apl_mypage", "[]", 0, 0));
        assertEquals("1002", a.mTargetUserID);
        assertEquals(2, a.mLogList.getCount());
        assertEquals(1, rows("UserID=? AND TargetUserID=?", "1002", "1001").size());
        assertEquals(1, rows("UserID=? AND TargetUserID=?", "1001", "1002").size());
        assertFalse(a.isFinishing());

        // The partner's id changes again while the screen is open; the send then opens App at
        // apl_latestuser, moves the two rows to 1022 and puts nothing on the server.
        Backend.reRegister(1002, 1022);
        send(a, "いる？");
        Intent latest = shadowOf(a).getNextStartedActivity();
        assertEquals(App.class.getName(), latest.getComponent().getClassName());
        assertEquals("apl_latestuser", latest.getStringExtra("pageTarget"));
        assertEquals("[\"id=1001\",\"Q=qTaro1001\"]", latest.getStringExtra("urlParam"));
        assertEquals(2, rows("UserID=? OR TargetUserID=?", "1022", "1022").size());
        assertTrue(Backend.messages().isEmpty());
    }
    /** Notification kinds from the socket (image, movie, campaign, support reply); none once the user turns notices off. */
    @Test
    public void notificationKinds() throws Exception {
        // Uploads an album image and a movie as Hanako first; their ids go into sendMessage's
        // albumID and movieID.
        int album = upload(1002, "qHanako1002", "album", jpeg(100, 100));
        int movie = upload(1002, "qHanako1002", "movie", "mp4".getBytes("UTF-8"));
        register(1001, "qTaro1001");
        boot();
        waitFor(() -> Backend.connected(1001), "service connected");
        Partner hanako = partner(1002, "qHanako1002");
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        hanako.send("sendMessage", "toId", "1001", "message", "", "albumID", String.valueOf(album), "movieID", "0", "mode", 0, "deviceChatID", "1", "forced", 1);
        // Image and movie notices share id 10020, so the movie's title replaces the image's.
        waitFor(() -> title(nm, 10020).equals("Hanakoさんからの画像"), "image notification");
        hanako.send("sendMessage", "toId", "1001", "message", "", "albumID", "0", "movieID", String.valueOf(movie), "mode", 0, "deviceChatID", "2", "forced", 1);
        waitFor(() -> title(nm, 10020).equals("Hanakoさんからの動画"), "movie notification");
        // A notice from -1 with kind 7 shows under id -10 and is stored as a row with UserID -1;
        // one from -2 with kind 8 shows under id -20.
        Backend.notice(1001, -1, 7, "キャンペーン開催中");
        waitFor(() -> title(nm, -10).equals("Jaldetorからのお知らせ"), "campaign notification");
        assertEquals("キャンペーン開催中", shadowOf(shadowOf(nm).getNotification(-10)).getContentText().toString());
        assertEquals(1, rows("UserID=?", "-1").size());
        Backend.notice(1001, -2, 8, "お問い合わせへの返信です");
        waitFor(() -> title(nm, -20).equals("Jaldetorサポートからの返信"), "support reply notification");

        // With notifer 0 stored as settings_notifer, a new message is still stored, but id 10020
        // keeps the movie's title, so no notice was posted.
        Backend.updateSetting(1001, "notifer", 0);
        waitFor(() -> prefs().getInt("settings_notifer", -1) == 0, "notices off");
        hanako.send("sendMessage", "toId", "1001", "message", "静かに", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "3", "forced", 1);
        waitFor(() -> rows("Msg=?", "静かに").size() == 1, "stored");
        assertEquals("Hanakoさんからの動画", title(nm, 10020));
    }

    private static String title(android.app.NotificationManager nm, int id) {
        android.app.Notification n = shadowOf(nm).getNotification(id);
        // Empty when no notification has that id, so the waits can compare titles with equals.
        return n == null ? "" : String.valueOf(shadowOf(n).getContentTitle());
    }

    /** init's needUpDate: the chat and the bulk screen both ask to update and open the download page. */
    @Test
    public void updateGate() throws Exception {
        // The server's minAppVersion of 99.0 makes init report needUpDate.
        Backend.setServer("minAppVersion", "99.0");
        register(1001, "qTaro1001");
        open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));
        assertEquals(context.getString(R.string.dialog_update), dialogText());
        tap(DialogInterface.BUTTON_POSITIVE);
        // Yes makes the first screen open the download page with ACTION_VIEW.
        Intent view = shadowOf(screens.get(0).get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/p/download.asp", view.getDataString());

        // Clears the recorded dialogs so the next check sees the bulk screen's own update dialog.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        open(bulkIntent(new String[] {"1002"}, new String[] {"Hanako"}, "apl_board", "[]", new String[] {"よろしく"}, 2));
        assertEquals(context.getString(R.string.dialog_update), dialogText());
    }

    /** Push mode (PushType 2): leaving the screen closes the socket; a deletion made offline waits, a movie view fails with the movie error, and the reconnect that follows sends the deletion as deleteMessageSend. */
    @Test
    public void offlineDeletionAndMovieView() throws Exception {
        int movie = upload(1002, "qHanako1002", "movie", "mp4".getBytes("UTF-8"));
        Partner hanako = partner(1002, "qHanako1002");
        hanako.send("sendMessage", "toId", "9001", "message", "", "albumID", "0", "movieID", String.valueOf(movie), "mode", 0, "deviceChatID", "4", "forced", 1);
        // The movie message's server id, which the thumbnail tag must carry later.
        int movieMsg = Integer.parseInt(String.valueOf(Partner.first(hanako.next("sendMessageResult")).get("messageId")));
        register(9001, "qOperator9001");
        boot();   // the pending movie arrives before the app has learnt (init) that this user is an operator
        waitFor(() -> rows("MovieID=?", String.valueOf(movie)).size() == 1, "movie fetched at boot");
        prefs().edit().putInt("PushType", 2).putBoolean("GCMReg", true).commit();   // registered for push since

        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));
        send(a, "送ったけど消す");
        waitFor(() -> rows("Msg=? AND Status=1", "送ったけど消す").size() == 1, "sent");
        int own = (Integer) lastMessage().get("id");
        // In push mode, pausing closes the socket; resuming binds again and lists both the movie
        // and the own message.
        screens.get(0).pause();
        assertFalse(WebSocketManager.isOpend());
        screens.get(0).resume();
        waitFor(() -> a.chatReceiverServiceIf != null && a.mLogList.getCount() == 2, "bound again, both rows listed");

        // Deleting the own row at position 1 does not reach the server yet: the message is still
        // not flagged deleted.
        row(a, 1).findViewById(R.id.chat_list_block_linear).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, lastMessage().get("deleted"));

        // The thumbnail's tag, getThumbnail: followed by the server id, ties the row to the movie
        // message.
        View thumb = row(a, 0).findViewById(R.id.chat_list_thumbnail);
        assertEquals("getThumbnail:" + movieMsg, thumb.getTag());
        // The tap fails with msg_view_movie_error; afterwards the partner receives the waiting
        // deletion with the own id, the server flags it, and the local row goes.
        thumb.performClick();
        waitFor(() -> context.getString(R.string.msg_view_movie_error).equals(toast()), "movie view error");
        assertEquals(String.valueOf(own), hanako.next("deleteMessage").get("serverChatId"));
        assertEquals(true, lastMessage().get("deleted"));
        waitFor(() -> rows("Msg=?", "送ったけど消す").isEmpty(), "own row removed");
    }
}
