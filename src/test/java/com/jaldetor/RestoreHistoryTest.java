/*
 * Seeds the server with three messages, one of them an uploaded album image, and seeds this device
 * with an old row and its thumbnail. It then calls the page's restoreChatHistory and waits on the
 * unique work "RestoreChatHistoryWorkerTag" until it finishes. On success, the local chatlog must
 * hold exactly the server's rows in ServerChatID order, with the escapes decoded and the album
 * thumbnail downloaded. The old thumbnail must be deleted, and a toast and notification 6 must
 * report the result. With an unknown Q the work fails, and the old row stays.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.jaldetor.util.ImageCommon;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** M7: the page's restoreChatHistory, run by WorkManager's restoreChatHistoryWorker. */
public class RestoreHistoryTest extends AppJobTest {

    @Test
    public void historyIsReplacedByTheServersMessages() throws Exception {
        // Hanako sends Taro a text (with an emoji, as the app writes it) and an album image; Taro answers
        int album = new ImageCommon(context).uploadAlbumImageFile(content("a.jpg", jpeg(200, 150)),
                "https://localhost/api_receive_album.php?id=1002&Q=qHanako1002&width=100", 100, "1002");
        // Expected back as the surrogate pair for U+1F600, so the restore decodes _U+hex_ escapes.
        send(1002, "qHanako1002", 1001, "こんにちは_U+1f600_", 0);
        send(1002, "qHanako1002", 1001, "", album);
        // _U+0024_ decodes to $, while _U+110000_ lies above the highest code point and is
        // expected to stay literal text.
        send(1001, "qTaro1001", 1002, "ありがとう_U+0024__U+110000_", 0);
        // this device still holds an old row with a thumbnail
        File oldThumb = new File(Environment.getExternalStorageDirectory() + "/jaldetor/thumbnail/old.jpg");
        oldThumb.getParentFile().mkdirs();
        oldThumb.createNewFile();
        insertRow(1003, 1001, "old", "old.jpg");

        register(1001, "qTaro1001");
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        App app = start();
        ((App) page(app, "App")).restoreChatHistory();
        assertEquals(WorkInfo.State.SUCCEEDED, finished());

        List<String> rows = rows();
        assertEquals(3, rows.size());
        assertEquals("1002>1001 こんにちは\uD83D\uDE00 0 0", rows.get(0));
        // The album row has an empty message, the album id and IsShowThumbnail 1. Its thumbnail
        // name is not fixed, so only the prefix is compared.
        assertTrue(rows.get(1), rows.get(1).startsWith("1002>1001  " + album + " 1 "));
        assertEquals("1001>1002 ありがとう$_U+110000_ 0 0", rows.get(2));
        // The thumbnail name is the last space-separated field of the row string.
        String thumb = rows.get(1).substring(rows.get(1).lastIndexOf(' ') + 1);
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/jaldetor/thumbnail/" + thumb).length() > 0);
        assertFalse(oldThumb.exists());
        waitUntil(() -> "チャット履歴を復元しました".equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertEquals("チャット履歴を復元しました", shadowOf(shadowOf(nm).getNotification(6)).getContentTitle().toString());
    }

    @Test
    public void unknownQRestoresNothingAndKeepsTheOldRows() throws Exception {
        insertRow(1003, 1001, "old", "");
        register(1001, "qWrong");
        App app = start();
        ((App) page(app, "App")).restoreChatHistory();
        assertEquals(WorkInfo.State.FAILED, finished());
        assertEquals(1, rows().size());
        waitUntil(() -> "チャット履歴を復元できませんでした".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Polls WorkManager until the unique work's first WorkInfo is in a finished state, then
     * returns that state. The list stays empty until the work has been enqueued. The one-element
     * array carries the result out of the lambda, and checked exceptions from get() are rethrown
     * unchecked.
     */
    private WorkInfo.State finished() throws Exception {
        WorkManager wm = WorkManager.getInstance(context);
        WorkInfo[] info = new WorkInfo[1];
        waitUntil(() -> {
            try {
                List<WorkInfo> list = wm.getWorkInfosForUniqueWork("RestoreChatHistoryWorkerTag").get();
                info[0] = list.isEmpty() ? null : list.get(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return info[0] != null && info[0].getState().isFinished();
        });
        return info[0].getState();
    }

    /**
     * Writes a row straight into chat.db with a fixed date and no ServerChatID, standing for
     * history that exists only on this device.
     */
    private void insertRow(int from, int to, String msg, String thumb) {
        SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("UserID", from);
        row.put("TargetUserID", to);
        row.put("Msg", msg);
        row.put("Date", "2024/01/01 10:00:00");
        row.put("ThumbnailFileName", thumb);
        db.insert("chatlog", null, row);
        db.close();
    }

    /** "from>to Msg AlbumID IsShowThumbnail [ThumbnailFileName]" per row, in server order. */
    private List<String> rows() {
        SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // Sorting by ServerChatID reproduces the server's order, which the index-based asserts
        // above rely on.
        try (Cursor c = db.rawQuery("SELECT UserID, TargetUserID, Msg, AlbumID, IsShowThumbnail, ThumbnailFileName FROM chatlog ORDER BY ServerChatID", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + ">" + c.getInt(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getInt(4)
                        + (c.getString(5).isEmpty() ? "" : " " + c.getString(5)));
            }
        }
        db.close();
        return rows;
    }
}
