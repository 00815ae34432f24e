/*
 * Checks the screens App starts when the page calls its JavaScript object. Each started intent is
 * read from ShadowActivity, and results are fed back with receiveResult. The first test walks
 * chat, bulk chat, voice, video and full-screen movie screens, then move. Bridge values carry over
 * between steps, so a later assertion sees what an earlier result left. The second test uploads an
 * image through startGallery, runs SelectSendImage against the backend's page, taps the listed
 * image link, and hands the chooser's result back to App.
 */
package com.jaldetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** M3: screens the page opens, and what their results bring back. */
public class AppScreensTest extends AppJobTest {

    @Test
    public void pageOpensChatCallAndMovieScreensAndTheirResultsReachThePage() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        App page = page(app, "App");
        recieverBridge bridge = page(app, "recieverBridge");
        ShadowActivity screen = shadowOf(app);

        // The fifth argument, 0, becomes the mode extra, and the sixth, 3, becomes
        // targetProfImageNumber, as the assertion below spells out.
        page.changeChatActivity("1002", "Hanako", "apl_chat_list", "Page=2", 0, 3);
        IntentForResult chat = screen.getNextStartedActivityForResult();
        assertEquals(chatActivity.class.getName(), chat.intent.getComponent().getClassName());
        // Chat, voice, video and movie use request codes 1, 2, 3 and 4.
        assertEquals(1, chat.requestCode);
        Bundle x = chat.intent.getExtras();
        assertEquals("1002 Hanako 3 apl_chat_list Page=2 0", x.getString("targetUserID") + " " + x.getString("targetUserName") + " "
                + x.getInt("targetProfImageNumber") + " " + x.getString("pageTarget") + " " + x.getString("URLParam") + " " + x.getInt("mode"));
        // the chat's return button hands back the page to show
        screen.receiveResult(chat.intent, Activity.RESULT_OK, new Intent().putExtra("pageTarget", "apl_chat_list").putExtra("urlParam", "Page=2"));
        assertEquals("apl_chat_list", bridge.getPageTarget());
        assertEquals("Page=2", bridge.getUrlParam());

        // The arrays are paired by index: "1002" goes with "Hanako" and "hi", and "1003" with
        // "Jiro" and "yo".
        page.changeBulkChatActivity(new String[] {"1002", "1003"}, new String[] {"Hanako", "Jiro"}, "apl_board", "", new String[] {"hi", "yo"}, 2);
        IntentForResult bulk = screen.getNextStartedActivityForResult();
        assertArrayEquals(new String[] {"1002", "1003"}, bulk.intent.getStringArrayExtra("targetUserID"));
        assertArrayEquals(new String[] {"hi", "yo"}, bulk.intent.getStringArrayExtra("targetBoardMsg"));
        assertEquals(2, bulk.intent.getIntExtra("mode", 0));

        // true arrives as the isRandomCall extra. The final 1 is not checked here.
        page.changeVoiceActivity("1002", "Hanako", "apl_profile", "TargetUserID=1002", true, 1);
        IntentForResult voice = screen.getNextStartedActivityForResult();
        assertEquals(VoiceActivity.class.getName(), voice.intent.getComponent().getClassName());
        assertEquals(2, voice.requestCode);
        assertEquals(true, voice.intent.getBooleanExtra("isRandomCall", false));
        // a call that ends with the user backing out changes nothing
        screen.receiveResult(voice.intent, Activity.RESULT_CANCELED, null);
        // apl_chat_list is still the value the chat result left, which shows the canceled result
        // wrote nothing.
        assertEquals("apl_chat_list", bridge.getPageTarget());

        page.changeVideoActivity("1002", "Hanako", "apl_profile", "TargetUserID=1002", 0);
        IntentForResult video = screen.getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(3, video.requestCode);
        // Unlike the canceled call, an OK result carrying extras updates both bridge values.
        screen.receiveResult(video.intent, Activity.RESULT_OK, new Intent().putExtra("pageTarget", "apl_profile").putExtra("urlParam", "TargetUserID=1002"));
        assertEquals("apl_profile", bridge.getPageTarget());
        assertEquals("TargetUserID=1002", bridge.getUrlParam());

        // The second argument is empty; only movieURL is checked.
        page.changeFullScreenMovieActivity("https://localhost/files/9.mp4", "");
        IntentForResult movie = screen.getNextStartedActivityForResult();
        assertEquals(FullScreenMovieActivity.class.getName(), movie.intent.getComponent().getClassName());
        assertEquals(4, movie.requestCode);
        assertEquals("https://localhost/files/9.mp4", movie.intent.getStringExtra("movieURL"));

        page.move("https://localhost/p/help.asp");
        // move starts a plain ACTION_VIEW rather than an activity for a result, so it is read with
        // getNextStartedActivity.
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://localhost/p/help.asp"), view.getData());
    }

    @Test
    public void chosenAlbumImageGoesToTheCampaignMessagePage() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        App page = page(app, "App");
        // the user's album holds one image
        page.startGallery(2);
        IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        // The picker returns a content Uri for a 320x240 JPEG. The toast marks the end of the
        // upload, after which the backend lists it.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(content("a.jpg", jpeg(320, 240))));
        waitForToast();
        // The id is read from the first upload row, so the test expects the uploads list to start
        // empty.
        int albumId = (Integer) backend.Backend.uploads().get(0).get("id");

        page.changeSelectSendImageActivity("album", "main", "");
        IntentForResult select = shadowOf(app).getNextStartedActivityForResult();
        // 50 is the request code App uses for the image chooser.
        assertEquals(50, select.requestCode);
        SelectSendImage chooser = Robolectric.buildActivity(SelectSendImage.class, select.intent).setup().get();
        // the server's page lists the album; the user taps the image
        WebView list = chooser.findViewById(R.id.send_image_view);
        // The chooser's WebView only records the URL, so the test fetches the page again over HTTP
        // to read its links.
        String html = get(shadowOf(list).getLastLoadedUrl());
        // The HTML escapes & as &amp;. The group captures the digits of SendID.
        Matcher link = Pattern.compile("app://select_image\\?Mode=Send&amp;SendID=(\\d+)").matcher(html);
        // The result of find() is not asserted; if nothing matched, group(1) throws
        // IllegalStateException.
        link.find();
        assertEquals(String.valueOf(albumId), link.group(1));
        // Turning &amp; back into & gives the URL a tap would load, which is then routed through
        // the chooser's WebViewClient.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, link.group().replace("&amp;", "&"));

        // The chooser's own result code and intent are passed to App, as Android does when an
        // activity finishes.
        shadowOf(app).receiveResult(select.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // "Album" and "Main" come back capitalised from the lower-case "album" and "main" passed
        // at the start.
        assertEquals("javascript:Pages[\"apl_set_douhou_message\"].displaySelectImage(" + albumId + ", \"Album\", \"Main\");", lastUrl(app));
    }

    private static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8; try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
