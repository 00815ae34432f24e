/*
 * Tests the full-screen movie player from both ways into it. From the movie-select screen, a movie
 * uploaded to the backend is listed, played and closed, and its list number and id come back so
 * the confirm page offers it for sending. From the main page's script bridge, an http movie
 * address is played over https and closing returns no movie id. Each activity is built with
 * Robolectric from the intent the previous screen started, so the steps must run in order: page,
 * started intent, next screen.
 */
package com.jaldetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;
import backend.Backend;
import com.jaldetor.util.HttpMultipartSender;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

/** P4 full-screen movie player, from the movie-select page and from the main page. */
public class FullScreenMovieTest extends JobTest {

    /**
     * Reads a backend page as UTF-8 text; the finally block disconnects even when reading throws,
     * and an error status surfaces as an exception from getInputStream.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            con.disconnect();
        }
    }

    /** The first link of a page that starts with the prefix, as the WebView would hand it on. */
    private static String link(String page, String prefix) {
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(page);
        // Fails with the whole page as the message when no link has the prefix.
        assertTrue(page, m.find());
        // The page holds &amp;, but a tapped link reaches the WebViewClient with plain &, so the
        // address is turned into that form.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void movieFromSelectPagePlaysAndCloseReturnsItsListAndId() throws Exception {
        register(1001, "qTaro1001");
        // a movie of this user on the server, sent as the app uploads one
        File movie = new File(context.getCacheDir(), "20240101_000000_000_1001.mp4");
        // The file holds zero bytes; the test checks only the url and id the backend records for
        // it.
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write(new byte[2048]);
        }
        // The user id and Q travel as query parameters, as in the app's own uploads.
        HttpURLConnection up = (HttpURLConnection) new URL("https://localhost/api_receive_movie.php?id=1001&Q=qTaro1001").openConnection();
        HttpMultipartSender.sendMultipart(up, "f1", movie, new HashMap<>());
        assertTrue(new String(up.getInputStream().readAllBytes()).startsWith("resultOK:"));
        // Index 0 is this upload because JobTest resets the backend before each test; the player
        // must later return this id.
        String movieId = String.valueOf(Backend.uploads().get(0).get("id"));

        App page = Robolectric.buildActivity(App.class).setup().get();
        ((App) shadowOf(webView(page)).getJavascriptInterface("App")).changeSelectSendImageActivity("movie", "main", "");
        // The select screen is built from the intent App started when the bridge asked for movie
        // mode from main.
        ActivityController<SelectSendImage> select = Robolectric.buildActivity(SelectSendImage.class,
                shadowOf(page).getNextStartedActivity()).setup();
        WebView list = webView(select.get());
        // Takes the first View link from the HTML of the list page the select screen last loaded.
        String view = link(get(shadowOf(list).getLastLoadedUrl()), "app://select_image?Mode=View");
        // Passing the link to the WebViewClient acts like a tap, and the select screen starts the
        // player for a result.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, view);

        ShadowActivity.IntentForResult started = shadowOf(select.get()).getNextStartedActivityForResult();
        ActivityController<FullScreenMovieActivity> player = Robolectric.buildActivity(FullScreenMovieActivity.class, started.intent).setup();
        ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.videoView));
        assertEquals(Backend.uploads().get(0).get("url"), video.getVideoURIString());
        // Before preparation the video is in START state and the spinner shows; invoking the
        // prepared listener directly, with a null player, must hide it.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, player.get().findViewById(R.id.progressBar).getVisibility());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.get().findViewById(R.id.progressBar).getVisibility());

        player.get().findViewById(R.id.close_btn).performClick();
        assertTrue(player.get().isFinishing());
        Intent result = shadowOf(player.get()).getResultIntent();
        assertEquals("1", result.getStringExtra("listNum"));
        assertEquals(movieId, result.getStringExtra("movieID"));
        // Ending the player's lifecycle here removes it from JobTest's tracker, so teardown does
        // not close it again.
        player.pause().stop().destroy();

        // back on the select screen, the confirm page offers that movie for sending
        shadowOf(select.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The confirm page is expected to be loaded by this pause and resume.
        select.pause().resume();
        String confirm = shadowOf(list).getLastLoadedUrl();
        assertTrue(confirm, confirm.contains("apl_select_send_image_confirm.asp") && confirm.endsWith("&SendID=" + movieId));
        assertEquals("app://select_image?Mode=Send&SendID=" + movieId, link(get(confirm), "app://select_image?Mode=Send"));
    }

    @Test
    public void movieFromMainPageIsFetchedOverHttps() throws Exception {
        register(1001, "qTaro1001");
        App page = Robolectric.buildActivity(App.class).setup().get();
        ((App) shadowOf(webView(page)).getJavascriptInterface("App")).changeFullScreenMovieActivity("http://localhost/files/9.mp4", "");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // Request code 4 is the one App uses for this player.
        assertEquals(4, started.requestCode);
        ActivityController<FullScreenMovieActivity> player = Robolectric.buildActivity(FullScreenMovieActivity.class, started.intent).setup();
        assertEquals("https://localhost/files/9.mp4", shadowOf((VideoView) player.get().findViewById(R.id.videoView)).getVideoURIString());
        player.get().findViewById(R.id.close_btn).performClick();
        assertTrue(player.get().isFinishing());
        // A movie opened from the main page has no upload id, so the result carries none.
        assertFalse(shadowOf(player.get()).getResultIntent().hasExtra("movieID"));
        player.pause().stop().destroy();
    }
}
