package com.jaldetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import backend.Backend;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** M4: camera and photo-picker uploads to the server. */
public class AppUploadTest extends AppJobTest {

    @Test
    public void cameraPhotoBecomesTheProfileImage() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        App page = page(app, "App");

        page.startCamera(0);
        // the system asks for the camera permission; the user allows it
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // the camera app writes its photo where the intent says, and returns OK
        IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(800, 600));
        }
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);

        waitForToast();
        assertEquals("アップロードしました", ShadowToast.getTextOfLatestToast());
        Map<String, Object> upload = Backend.uploads().get(0);
        assertEquals(1001, upload.get("owner"));
        assertEquals("profile", upload.get("kind"));
        // the page is shown again at its current page, with the user's Q and id
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        recieverBridge bridge = page(app, "recieverBridge");
        assertEquals("CurrentPage", bridge.getPageTarget());
        assertEquals("[\"Q=qTaro1001\",\"id=1001\"]", bridge.getUrlParam());
    }

    @Test
    public void pickedAlbumImageAndMovieAreUploadedForReview() throws Exception {
        // Hanako's uploads are published only after the site checks them
        register(1002, "qHanako1002");
        App app = start();
        App page = page(app, "App");

        page.startGallery(2);
        pick(app, content("album.jpg", jpeg(640, 480)));
        waitForToast();
        assertEquals("アップロードしました。確認後に公開されます。", ShadowToast.getTextOfLatestToast());

        Uri movie = content("movie.mp4", mp4());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, movie), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        page.startGallery(3);
        pick(app, movie);
        waitForToast();
        assertEquals("アップロードしました。確認後に公開されます。", ShadowToast.getTextOfLatestToast());

        List<Map<String, Object>> uploads = Backend.uploads();
        assertEquals("album", uploads.get(0).get("kind"));
        assertEquals("movie", uploads.get(1).get("kind"));
        assertEquals(mp4().length, uploads.get(1).get("size"));
        assertEquals(1002, uploads.get(1).get("owner"));
    }

    @Test
    public void refusedOrUnfitUploadsSayWhy() throws Exception {
        // a Q the server does not know
        register(1001, "qWrong");
        App app = start();
        App page = page(app, "App");
        page.startGallery(0);
        pick(app, content("me.jpg", jpeg(320, 240)));
        waitForToast();
        assertEquals("アップロードに失敗しました", ShadowToast.getTextOfLatestToast());

        // a file with no video track
        page.startGallery(3);
        pick(app, content("sound.mp4", mp4()));
        waitForToast();
        assertEquals("この形式のファイルはアップロードできません", ShadowToast.getTextOfLatestToast());

        assertTrue(Backend.uploads().isEmpty());
    }

    @Test
    public void moviesOverTheServersLimitAreRefused() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        App page = page(app, "App");
        Uri bigMovie = content("big.mp4", new byte[0]);
        try (RandomAccessFile f = new RandomAccessFile(new File(context.getCacheDir(), "big.mp4"), "rw")) {
            f.setLength(10485761);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, bigMovie), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        // the app asks the server for its limit (10485760 bytes) and does not send the file
        page.startGallery(3);
        pick(app, bigMovie);
        waitForToast();
        assertEquals("動画のサイズが上限（10485760バイト）を超えています", ShadowToast.getTextOfLatestToast());
        assertEquals(10485760, PreferenceManager.getDefaultSharedPreferences(context).getInt("MovieMaxByteSize", 0));
        // with a larger limit kept from before the site lowered it, the file is sent and the server refuses it
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("MovieMaxByteSize", 20000000).commit();
        page.startGallery(3);
        pick(app, bigMovie);
        waitForToast();
        assertEquals("動画のサイズが上限（10485760バイト）を超えています", ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.uploads().isEmpty());
    }

    /** The photo picker App launched returns this item. */
    private static void pick(App app, Uri item) {
        IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(item));
    }

    /** A small MP4 file: an ftyp box and an mdat box. */
    private static byte[] mp4() {
        byte[] b = new byte[24 + 8 + 64];
        System.arraycopy(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
                0, 0, 0, 72, 'm', 'd', 'a', 't'}, 0, b, 0, 32);
        return b;
    }
}
