package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import backend.Backend;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** C5-C7: images and movies sent from the device, operator sends, viewing what came in. */
public class ChatMediaTest extends ChatTestBase {

    /** Picks a file through the image button's menu item: the picker covers the screen and returns the Uri. */
    private void pick(chatActivity a, int item, Uri picked) {
        // The image button opens a list dialog; item 1 picks an image with request 110 and item 2
        // picks a movie with request 120.
        a.findViewById(R.id.send_image_btn).performClick();
        shadowOf(dialog()).clickOnItem(item);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(item == 1 ? 110 : 120, req.requestCode);
        assertEquals(item == 1 ? "image/*" : "video/*", req.intent.getType());
        // The chat screen is paused while the result arrives, as if the picker covered it. After
        // resume, the service binding is awaited, because later steps use chatReceiverServiceIf.
        screens.get(0).pause();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(picked));
        screens.get(0).resume();
        waitFor(() -> a.chatReceiverServiceIf != null, "service connected again");
    }

    /** C5: a picked image and a picked movie are uploaded, then sent as chat messages the partner receives. */
    @Test
    public void sendsPickedImageAndMovie() throws Exception {
        // The provider is registered so that the content Uris PickedMedia.add returns can be
        // opened by the app.
        Robolectric.setupContentProvider(PickedMedia.class, PickedMedia.AUTHORITY);
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=1001\"]", 0, 0));

        // The partner's copy of the message carries the album id the backend gave the upload, so
        // the upload and the send can be matched.
        pick(a, 1, PickedMedia.add(context, "photo.jpg", jpeg(320, 240), false));
        Map<String, Object> got = Partner.first(hanako.next("getMessageResult"));
        Map<String, Object> up = Backend.uploads().get(0);
        assertEquals("album", up.get("kind"));
        assertEquals(1001, up.get("owner"));
        assertEquals(String.valueOf(up.get("id")), got.get("albumID"));
        // Status "1" in the row found by AlbumID means the app got the server's confirmation of
        // the send.
        waitFor(() -> "1".equals(rows("AlbumID=?", String.valueOf(up.get("id"))).get(0).get("Status")), "image row delivered");
        Map<String, String> row = rows("AlbumID=?", String.valueOf(up.get("id"))).get(0);
        assertTrue(new File(ImageCommon_thumb(row.get("ThumbnailFileName"))).length() > 0);
        // the 320x240 photo is read at half size for the 160x160 thumbnail
        assertEquals(160, android.graphics.BitmapFactory.decodeFile(ImageCommon_thumb(row.get("ThumbnailFileName"))).getWidth());

        // The movie path uploads the bytes as they are, without parsing them, so the backend
        // records exactly their length as the size.
        byte[] movie = "not really an mp4, but bytes to upload".getBytes("UTF-8");
        pick(a, 2, PickedMedia.add(context, "clip.mp4", movie, true));
        got = Partner.first(hanako.next("getMessageResult"));
        Map<String, Object> mv = Backend.uploads().get(1);
        assertEquals("movie", mv.get("kind"));
        assertEquals(movie.length, mv.get("size"));
        assertEquals(String.valueOf(mv.get("id")), got.get("movieID"));
        waitFor(() -> "1".equals(rows("MovieID=?", String.valueOf(mv.get("id"))).get(0).get("Status")), "movie row delivered");
        // A confirmed movie row has FileType "1", and the image row and the movie row are both
        // listed.
        assertEquals("1", rows("MovieID=?", String.valueOf(mv.get("id"))).get(0).get("FileType"));
        waitFor(() -> a.mLogList.getCount() == 2, "both rows listed");
    }

    /** C6: the operator picks a stock image on the SelectSendImage page; the server hands its thumbnail back and it is sent. */
    @Test
    public void operatorSendsStockImage() throws Exception {
        // The stock image exists on the server before the operator registers, and
        // ChatImageCertify=1 is set for that account.
        int album = upload(9001, "qOperator9001", "album", jpeg(200, 150));
        Backend.updateSetting(9001, "ChatImageCertify", 1);
        register(9001, "qOperator9001");
        Partner hanako = partner(1002, "qHanako1002");
        // After the first chat screen is opened and closed, isOperator is true; the second screen
        // is the one whose image menu offers the stock choices.
        open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=9001\"]", 0, 0)).finish();
        assertTrue(prefs().getBoolean("isOperator", false));
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=9001\"]", 0, 0));

        a.findViewById(R.id.send_image_btn).performClick();
        shadowOf(dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // For an operator, item 0 asks SelectSendImage for an album with request 400, and item 1
        // asks for a movie with request 410.
        assertEquals(400, req.requestCode);
        assertEquals("album", req.intent.getStringExtra("fileType"));
        SelectSendImage select = Robolectric.buildActivity(SelectSendImage.class, req.intent).setup().get();
        android.webkit.WebView web = webView(select);
        // The Send link on the selection page carries SendID, the stock album's id; following it
        // finishes SelectSendImage with that id in its result.
        String link = appLink(fetch(shadowOf(web).getLastLoadedUrl()), "app://select_image?Mode=Send");
        assertEquals("app://select_image?Mode=Send&SendID=" + album, link);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertTrue(select.isFinishing());
        assertEquals(album, shadowOf(select).getResultIntent().getIntExtra("SendID", 0));

        // The result goes to the second chat screen in screens, which is paused and resumed around
        // it.
        screens.get(1).pause();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        screens.get(1).resume();

        Map<String, Object> got = Partner.first(hanako.next("getMessageResult"));
        assertEquals(String.valueOf(album), got.get("albumID"));
        // The partner receives the stock album id with the operator's id, 9001, as the sender.
        assertEquals("9001", got.get("sendUserId"));
        waitFor(() -> rows("AlbumID=? AND Status=1", String.valueOf(album)).size() == 1, "operator row delivered");
        assertTrue(new File(ImageCommon_thumb(rows("AlbumID=?", String.valueOf(album)).get(0).get("ThumbnailFileName"))).length() > 0);
    }

    /** C7: a received image is opened in ChatImageView after the charge dialog; the page charges, the app marks it consumed; report. */
    @Test
    public void viewsReceivedImage() throws Exception {
        int album = upload(1002, "qHanako1002", "album", jpeg(300, 300));
        Partner hanako = partner(1002, "qHanako1002");
        // The partner sends user 1003 a message with the uploaded album id before 1003 registers
        // on the device, so the chat screen loads it as an incoming row.
        hanako.send("sendMessage", "toId", "1003", "message", "", "albumID", String.valueOf(album), "movieID", "0", "mode", 0,
                "deviceChatID", "5", "forced", 1);
        hanako.next("sendMessageResult");
        register(1003, "qJiro1003");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=1003\"]", 0, 0));
        waitFor(() -> a.mLogList.getCount() == 1, "image row");
        String sid = String.valueOf(lastMessage().get("id"));
        android.view.View thumb = row(a, 0).findViewById(R.id.chat_list_thumbnail);
        // The thumbnail's tag names the charged viewer and the server chat id the row will be
        // opened with.
        assertEquals("moveConsumeViewer:" + sid, thumb.getTag());

        thumb.performClick();
        // Tapping the thumbnail first shows the view-charge text from KakinViewImageMsg, which
        // quotes 15 points; only the positive button starts ChatImageView with request 200.
        assertEquals(prefs().getString("KakinViewImageMsg", ""), dialogText());
        assertTrue(dialogText().contains("15"));
        tap(android.content.DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(200, req.requestCode);
        assertEquals(ChatImageView.class.getName(), req.intent.getComponent().getClassName());

        ChatImageView view = Robolectric.buildActivity(ChatImageView.class, req.intent).setup().get();
        android.webkit.WebView web = webView(view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The viewer URL ends with the chat id, the user's id and Q, and isReload=false.
        assertTrue(url, url.endsWith("chatID=" + sid + "&id=1003&Q=qJiro1003&isReload=false"));
        String page = fetch(url);
        // Fetching the viewer page is what charges: afterwards user 1003 has 15 points, and the
        // page links the album's jpg.
        assertEquals(15, Backend.user(1003).get("points"));
        assertTrue(page.contains("/files/" + album + ".jpg"));
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // When the page finishes loading, the client calls ReturnConsumePointInfo in the page.
        assertEquals("javascript:ReturnConsumePointInfo();", shadowOf(web).getLastLoadedUrl());
        // the app scheme is handled by the app, not loaded by the WebView (that would show the error page)
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, appLink(page, "app://view_image?ConsumePoint")));
        // Following the ConsumePoint link marks the row as consumed, with IsConsumeViewPoint "1".
        assertEquals("1", rows("ServerChatID=?", sid).get(0).get("IsConsumeViewPoint"));

        view.findViewById(R.id.report_chat_btn).performClick();
        ((android.widget.EditText) shadowOf(dialog()).getView()).setText("迷惑な画像");
        tap(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.msg_success_report_danger_user), toast());
        Map<String, Object> report = Backend.reports().get(0);
        // The report is filed against the image page's name, with the sender, 1002, as the target,
        // and the text typed into the dialog.
        assertEquals("apl_chat_view_image.asp", report.get("page"));
        assertEquals(1002, report.get("target"));
        assertEquals("迷惑な画像", report.get("contents"));

        view.findViewById(R.id.back_chat_btn).performClick();
        assertTrue(view.isFinishing());
        // A cancelled viewer result makes the chat screen finish and restart itself with its own
        // intent.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(a.getIntent(), shadowOf(a).getNextStartedActivity());
    }

    /**
     * C6/C7 with a movie: the operator views a stock movie full screen from the select page, sends it from the
     * confirm page; then, as the partner (Q.txt switched), the movie is opened in ChatImageView and full screen.
     */
    @Test
    public void stockMovieSelectedAndViewed() throws Exception {
        int movie = upload(9001, "qOperator9001", "movie", "mp4 bytes".getBytes("UTF-8"));
        Backend.updateSetting(9001, "ChatImageCertify", 1);
        register(9001, "qOperator9001");
        Partner hanako = partner(1002, "qHanako1002");
        // As with the stock image, the first chat screen is opened and finished, and only the
        // second one is used.
        open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0)).finish();
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));
        a.findViewById(R.id.send_image_btn).performClick();
        shadowOf(dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(410, req.requestCode);

        org.robolectric.android.controller.ActivityController<SelectSendImage> sc = Robolectric.buildActivity(SelectSendImage.class, req.intent).setup();
        SelectSendImage select = sc.get();
        android.webkit.WebView web = webView(select);
        // View mode on the selection page plays the movie full screen from the backend's
        // /files/<id>.mp4 URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, appLink(fetch(shadowOf(web).getLastLoadedUrl()), "app://select_image?Mode=View"));
        ShadowActivity.IntentForResult play = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(FullScreenMovieActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals("https://localhost/files/" + movie + ".mp4", play.intent.getStringExtra("movieURL"));
        FullScreenMovieActivity player = Robolectric.buildActivity(FullScreenMovieActivity.class, play.intent).setup().get();
        player.findViewById(R.id.close_btn).performClick();
        // The selection activity is paused around the player's result; the result then moves its
        // WebView to the confirm page for the same SendID.
        sc.pause();
        shadowOf(select).receiveResult(play.intent, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        sc.resume();
        String confirm = shadowOf(web).getLastLoadedUrl();
        assertTrue(confirm, confirm.contains("apl_select_send_image_confirm.asp") && confirm.endsWith("SendID=" + movie));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, appLink(fetch(confirm), "app://select_image?Mode=Send"));
        screens.get(1).pause();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        screens.get(1).resume();
        assertEquals(String.valueOf(movie), Partner.first(hanako.next("getMessageResult")).get("movieID"));
        // the partner's copy and the app's sendMessageResult come on two sockets: the device is switched off
        // after the app has its answer (else its row, still without ServerChatID, is not matched to the copy)
        waitFor(() -> rows("MovieID=? AND Status=1", String.valueOf(movie)).size() == 1, "sent row confirmed");

        // The device is restarted and 1002 registers, so the same movie is now viewed from the
        // receiving side.
        restartDevice();
        register(1002, "qHanako1002");
        chatActivity b = open(chatIntent("9001", "Support", "apl_mypage", "[]", 0, 0));
        waitFor(() -> b.mLogList.getCount() == 1, "movie row");
        row(b, 0).findViewById(R.id.chat_list_thumbnail).performClick();
        ShadowActivity.IntentForResult view = shadowOf(b).getNextStartedActivityForResult();
        // A movie thumbnail starts ChatImageView with isMovie set.
        assertTrue(view.intent.getBooleanExtra("isMovie", false));
        ChatImageView viewer = Robolectric.buildActivity(ChatImageView.class, view.intent).setup().get();
        android.webkit.WebView page = webView(viewer);
        String link = appLink(fetch(shadowOf(page).getLastLoadedUrl()), "app://view_image?MovieURL=");
        // The WebView client has to take over the MovieURL link, returning true; after that, the
        // full-screen button starts the player with the backend's movie URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        viewer.findViewById(R.id.full_screen_chat_btn).performClick();
        assertEquals("https://localhost/files/" + movie + ".mp4", shadowOf(viewer).getNextStartedActivity().getStringExtra("movieURL"));
    }

    /** A paying user's image: the send-image charge dialog, then the server's 1709 (points short) drops the row and thumbnail. */
    @Test
    public void chargedImageSend() throws Exception {
        Robolectric.setupContentProvider(PickedMedia.class, PickedMedia.AUTHORITY);
        register(1003, "qJiro1003");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[]", 0, 0));

        pick(a, 1, PickedMedia.add(context, "one.jpg", jpeg(64, 64), false));
        // A paying user's send first shows the KakinSendImageMsg charge dialog, which quotes 20
        // points; the send happens only after the positive tap.
        waitFor(() -> dialog() != null && prefs().getString("KakinSendImageMsg", "-").equals(dialogText()), "send-image charge dialog");
        assertTrue(dialogText().contains("20"));
        tap(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(Integer.parseInt(String.valueOf(Partner.first(hanako.next("getMessageResult")).get("albumID"))) > 0);
        // After one charged send, user 1003 holds 10 points; the same 10 at the end shows that the
        // refused second send took nothing.
        assertEquals(10, Backend.user(1003).get("points"));
        // the app's own sendMessageResult comes on its socket, apart from the partner's copy; one that arrives while
        // the picker covers the screen (no callback registered) is not recorded
        waitFor(() -> rows("Status=1").size() == 1, "first image row confirmed");

        // The dialog list is cleared so that dialog() cannot return the first charge dialog while
        // the second send is awaited.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        pick(a, 1, PickedMedia.add(context, "two.jpg", jpeg(64, 64), false));
        // the image menu pick() tapped is a dialog too: wait for the charge dialog itself
        waitFor(() -> dialog() != null && prefs().getString("KakinSendImageMsg", "-").equals(dialogText()), "send-image charge dialog");
        tap(android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> context.getString(R.string.chat_confirm_709).equals(dialogText()), "1709 dialog");
        // The thumbnail name is read before the 1709 dialog is answered, because answering it
        // drops the unconfirmed row.
        String thumb = rows("Status=0").get(0).get("ThumbnailFileName");
        tap(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Accepting the 1709 dialog finishes the chat screen with apl_settle_menu as the page to
        // open. The Status=0 row and its thumbnail file are gone, and the backend holds only the
        // first message.
        assertEquals("apl_settle_menu", shadowOf(a).getResultIntent().getStringExtra("pageTarget"));
        assertTrue(rows("Status=0").isEmpty());
        assertTrue(!new File(ImageCommon_thumb(thumb)).exists());
        assertEquals(1, Backend.messages().size());
        assertEquals(10, Backend.user(1003).get("points"));
    }

    /**
     * Resolves a stored ThumbnailFileName to its file path through ImageCommon, so the tests can
     * check the file's size or existence.
     */
    static String ImageCommon_thumb(String name) {
        return com.jaldetor.util.ImageCommon.getThumbnailFilePath(name);
    }
}
