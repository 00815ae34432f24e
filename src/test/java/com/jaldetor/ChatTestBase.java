package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import de.evlaro.weberknecht.WebSocketConnection;
import de.evlaro.weberknecht.WebSocketEventHandler;
import de.evlaro.weberknecht.WebSocketMessage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import net.arnx.jsonic.JSON;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The chat screen as the program starts it: chatActivity from the intent App.changeChatActivity /
 * changeBulkChatActivity builds, ChatReceiverService started and bound as chatActivity.onResume does
 * it (the bind intent mapped to the real service's binder), and the partner as a plain hixie-76
 * client (the app's own WebSocketConnection) that talks to the backend stand-in as that user.
 */
public abstract class ChatTestBase extends JobTest {
    static final String BIND_ACTION = "com.jaldetor.IChatReceiverService";

    protected ServiceController<ChatReceiverService> service;
    protected final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Partner> partners = new ArrayList<>();

    /** The intent App.changeChatActivity builds (App.java:391-397). */
    protected Intent chatIntent(String targetId, String targetName, String pageTarget, String urlParam, int mode, int profNo) {
        Intent intent = new Intent(context, chatActivity.class);
        intent.putExtra("targetUserID", targetId);
        intent.putExtra("targetUserName", targetName);
        intent.putExtra("targetProfImageNumber", profNo);
        intent.putExtra("pageTarget", pageTarget);
        intent.putExtra("URLParam", urlParam);
        intent.putExtra("mode", mode);
        return intent;
    }

    /** The intent App.changeBulkChatActivity builds (App.java:413-419). */
    protected Intent bulkIntent(String[] ids, String[] names, String pageTarget, String urlParam, String[] boardMsgs, int mode) {
        Intent intent = new Intent(context, chatActivity.class);
        intent.putExtra("targetUserID", ids);
        intent.putExtra("targetUserName", names);
        intent.putExtra("pageTarget", pageTarget);
        intent.putExtra("URLParam", urlParam);
        intent.putExtra("targetBoardMsg", boardMsgs);
        intent.putExtra("mode", mode);
        return intent;
    }

    /**
     * Opens the chat screen: onResume starts ChatReceiverService (recorded; the test runs it with that
     * intent) and binds it by action; the connection reaches onServiceConnected, and the settings task
     * has finished.
     */
    protected chatActivity open(Intent intent) {
        if (service == null) createService();
        ActivityController<chatActivity> c = Robolectric.buildActivity(chatActivity.class, intent);
        screens.add(c);
        c.setup();
        chatActivity a = c.get();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment()).getNextStartedService()) != null) {
            // the list holds the bind intents too (action only); a start names the service class
            if (started.getComponent() != null && ChatReceiverService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
        assertTrue("the screen started ChatReceiverService", startId > 0);
        waitFor(() -> a.isFinishing() || a.chatReceiverServiceIf != null, "service connected");
        settle();
        return a;
    }

    private int startId;

    /** The service object whose binder the screen's bind intent is mapped to, created as a started service is. */
    private void createService() {
        service = Robolectric.buildService(ChatReceiverService.class).create();
        Intent bind = new Intent(BIND_ACTION).setPackage(context.getPackageName());
        IBinder binder = service.get().onBind(bind);
        shadowOf(RuntimeEnvironment()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, ChatReceiverService.class), binder);
        // as on Android: unbindService does not call onServiceDisconnected (only a crashed service does)
        shadowOf(RuntimeEnvironment()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Starts ChatReceiverService by its intent, as StartupReceiver does at boot. */
    protected void boot() {
        createService();
        service.withIntent(new Intent(context, ChatReceiverService.class)).startCommand(0, ++startId);
    }

    private static android.app.Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The device is switched off and on: screens closed, the service gone with its socket; the next open() starts a new one. */
    protected void restartDevice() throws Exception {
        closeScreensAndService();
        if (WebSocketManager.isOpend()) WebSocketManager.close();
        service = null;
        startId = 0;
    }

    /** Waits until the AsyncTasks (settings, profile images, thumbnails) have run and posted their results. */
    protected static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> {
            quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        }, "background tasks");
    }

    /** Types the text into the chat field and taps the send button. */
    protected static void send(android.app.Activity a, String text) {
        ((android.widget.EditText) a.findViewById(R.id.chat_edit)).setText(text);
        a.findViewById(R.id.chat_send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view the chat list shows at this position, as the adapter binds it. */
    protected static android.view.View row(chatActivity a, int position) {
        return a.mLogList.getAdapter().getView(position, null, a.mLogList);
    }

    protected static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest dialog (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
    protected static void tap(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogText() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Idles the main looper until the condition holds (background threads post to it), at most 20 s. */
    protected static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Rows of the local store chat.db, as a query gives them. */
    protected List<Map<String, String>> rows(String where, String... args) {
        List<Map<String, String>> list = new ArrayList<>();
        SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();
        try (Cursor c = db.query("chatlog", null, where, args, null, null, "DeviceChatID ASC")) {
            while (c.moveToNext()) {
                Map<String, String> m = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) m.put(c.getColumnName(i), c.getString(i));
                list.add(m);
            }
        }
        return list;
    }

    /** The message the backend stored last. */
    protected static Map<String, Object> lastMessage() {
        List<Map<String, Object>> all = backend.Backend.messages();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * The device's media picker: the files a user picks, their content through the content resolver, their
     * size and name (OpenableColumns) from this provider, and what the media framework reads from a movie.
     */
    public static final class PickedMedia extends android.content.ContentProvider {
        static final String AUTHORITY = "com.jaldetor.test.picker";

        /** Puts a file on the device and returns the content Uri the picker hands back for it. */
        static android.net.Uri add(android.content.Context context, String name, byte[] data, boolean movie) throws Exception {
            File dir = new File(context.getCacheDir(), "picked");
            dir.mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name))) {
                out.write(data);
            }
            android.net.Uri uri = android.net.Uri.parse("content://" + AUTHORITY + "/" + name);
            File file = new File(dir, name);
            shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileInputStream(file);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            if (movie) {
                org.robolectric.shadows.util.DataSource src = org.robolectric.shadows.util.DataSource.toDataSource(context, uri);
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(src, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
                // getFrameAtTime() asks for time -1 on Android; Robolectric's shadow looks up time 1
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(src, -1, frame);
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(src, 1, frame);
            }
            return uri;
        }

        private File file(android.net.Uri uri) {
            return new File(new File(getContext().getCacheDir(), "picked"), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(
                    new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return c;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A small JPEG, as a camera or gallery file would be. */
    protected static byte[] jpeg(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Uploads a file as that user through the endpoint the app posts chat media to (album or movie); returns its id. */
    protected static int upload(int id, String q, String kind, byte[] data) throws Exception {
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(
                "https://localhost/api_receive_" + kind + ".php?id=" + id + "&Q=" + q + "&width=640").openConnection();
        String boundary = "----chattest";
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (java.io.OutputStream out = con.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"f." + (kind.equals("movie") ? "mp4" : "jpg")
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        String answer = new String(con.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(answer, answer.startsWith("resultOK:"));
        return Integer.parseInt(answer.substring("resultOK:".length()).trim());
    }

    /** A plain HTTPS GET of a page the app shows in a WebView. */
    protected static String fetch(String url) throws Exception {
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(url, 200, con.getResponseCode());
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }

    /** The first app:// link of a page, as the WebView would hand it to shouldOverrideUrlLoading. */
    protected static String appLink(String html, String prefix) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(" + java.util.regex.Pattern.quote(prefix) + "[^\"']*)").matcher(html);
        assertTrue("no " + prefix + " link in " + html, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** The second user: the app's own hixie-76 client, speaking to the backend as that user. */
    protected Partner partner(int id, String q) throws Exception {
        Partner p = new Partner(id, q);
        partners.add(p);
        return p;
    }

    protected static final class Partner implements WebSocketEventHandler {
        final String id, q;
        private final WebSocketConnection socket;
        private final LinkedBlockingQueue<Map<String, Object>> frames = new LinkedBlockingQueue<>();

        Partner(int id, String q) throws Exception {
            this.id = String.valueOf(id);
            this.q = q;
            socket = new WebSocketConnection(new URI("ws://localhost:18081/chat"));
            socket.setEventHandler(this);
            socket.connect();
            send("auth");
            waitFor(() -> backend.Backend.connected(id), "partner " + id + " connected");
        }

        /** Sends a frame of this user: process plus key/value pairs. */
        void send(String process, Object... kv) throws Exception {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("process", process);
            f.put("userId", id);
            f.put("userQ", q);
            for (int i = 0; i < kv.length; i += 2) f.put((String) kv[i], kv[i + 1]);
            socket.send(JSON.encode(f));
        }

        /** The next frame with this process (others are skipped), within 10 s. */
        Map<String, Object> next(String process) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();   // the app's main thread runs meanwhile
                Map<String, Object> f = frames.poll(20, TimeUnit.MILLISECONDS);
                if (f != null && process.equals(f.get("process"))) return f;
            }
            throw new AssertionError("partner " + id + " got no " + process);
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> first(Map<String, Object> frame) {
            return (Map<String, Object>) ((List<?>) frame.get("messages")).get(0);
        }

        @Override
        public void onOpen() {
        }

        @Override
        public void onMessage(WebSocketMessage message) {
            frames.add(JSON.decode(message.getText()));
        }

        @Override
        public void onClose() {
        }

        void close() {
            try {
                socket.close();
            } catch (Exception e) {
                // already gone
            }
        }
    }

    private void closeScreensAndService() throws Exception {
        for (ActivityController<?> c : screens) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        screens.clear();
    }

    @After
    public void closeChat() throws Exception {
        closeScreensAndService();
        for (Partner p : partners) p.close();
        chatActivity.mFailedGetUnSendID.clear();
        chatActivity.mIsStartSendingMovie = false;
    }
}
