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
        a.findViewById(R.id.send_image_btn).performClick();
        shadowOf(dialog()).clickOnItem(item);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(item == 1 ? 110 : 120, req.requestCode);
        assertEquals(item == 1 ? "image/*" : "video/*", req.intent.getType());
        screens.get(0).pause();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(picked));
        screens.get(0).resume();
        waitFor(() -> a.chatReceiverServiceIf != null, "service connected again");
    }

    /** C5: a picked image and a picked movie are uploaded, then sent as chat messages the partner receives. */
    @Test
    public void sendsPickedImageAndMovie() throws Exception {
        Robolectric.setupContentProvider(PickedMedia.class, PickedMedia.AUTHORITY);
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", "[\"id=1001\"]", 0, 0));

        pick(a, 1, PickedMedia.add(context, "photo.jpg", jpeg(320, 240), false));
        Map<String, Object> got = Partner.first(hanako.next("getMessageResult"));
        Map<String, Object> up = Backend.uploads().get(0);
        assertEquals("album", up.get("kind"));
        assertEquals(1001, up.get("owner"));
        assertEquals(String.valueOf(up.get("id")), got.get("albumID"));
        waitFor(() -> "1".equals(rows("AlbumID=?", String.valueOf(up.get("id"))).get(0).get("Status")), "image row delivered");
        Map<String, String> row = rows("AlbumID=?", String.valueOf(up.get("id"))).get(0);
        assertTrue(new File(ImageCommon_thumb(row.get("ThumbnailFileName"))).length() > 0);

        byte[] movie = "not really an mp4, but bytes to upload".getBytes("UTF-8");
        pick(a, 2, PickedMedia.add(context, "clip.mp4", movie, true));
        got = Partner.first(hanako.next("getMessageResult"));
        Map<String, Object> mv = Backend.uploads().get(1);
        assertEquals("movie", mv.get("kind"));
        assertEquals(movie.length, mv.get("size"));
        assertEquals(String.valueOf(mv.get("id")), got.get("movieID"));
        waitFor(() -> "1".equals(rows("MovieID=?", String.valueOf(mv.get("id"))).get(0).get("Status")), "movie row delivered");
        assertEquals("1", rows("MovieID=?", String.valueOf(mv.get("id"))).get(0).get("FileType"));
        assertEquals(2, a.mLogList.getCount());
    }

    static String ImageCommon_thumb(String name) {
        return com.jaldetor.util.ImageCommon.getThumbnailFilePath(name);
    }
}
