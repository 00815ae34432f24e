package com.jaldetor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import backend.Backend;
import com.adjust.sdk.Adjust;
import de.evlaro.weberknecht.WebSocketConnection;
import de.evlaro.weberknecht.WebSocketEventHandler;
import de.evlaro.weberknecht.WebSocketMessage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the main-screen job tests share: App started as the launcher starts it, and the objects it hands its page. */
public abstract class AppJobTest extends JobTest {
    protected ActivityController<App> controller;

    @Before
    public void clearAdjust() {
        Adjust.clearTrackedEvents();
    }

    /** App from the launcher intent (MAIN/LAUNCHER, resolved from the manifest). */
    protected App start() {
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    protected App start(Intent intent) {
        controller = Robolectric.buildActivity(App.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The object App registered on its WebView under this name, as the page sees it. */
    @SuppressWarnings("unchecked")
    protected static <T> T page(App app, String name) {
        return (T) shadowOf(webView(app)).getJavascriptInterface(name);
    }

    protected static String lastUrl(App app) {
        WebView web = webView(app);
        return shadowOf(web).getLastLoadedUrl();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it), for at most 20 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 20 s");
            Thread.sleep(20);
        }
    }

    protected static void waitForToast() throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        waitUntil(() -> ShadowToast.shownToastCount() > before);
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A file in the app's cache, handed out as the FileProvider's content Uri (as a picker hands a content Uri). */
    protected Uri content(String name, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** A real JPEG (a colour gradient). */
    protected static byte[] jpeg(int width, int height) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A chat client of the backend sends a message as that user. */
    protected static void send(int from, String q, int to, String text, int albumId) throws Exception {
        int before = Backend.messages().size();
        WebSocketConnection socket = new WebSocketConnection(new URI("ws://localhost:18081/chat"));
        socket.setEventHandler(new WebSocketEventHandler() {
            public void onOpen() {
            }

            public void onMessage(WebSocketMessage message) {
            }

            public void onClose() {
            }
        });
        socket.connect();
        socket.send("{\"process\":\"sendMessage\",\"userId\":\"" + from + "\",\"userQ\":\"" + q + "\",\"toId\":\"" + to
                + "\",\"message\":\"" + text + "\",\"albumID\":\"" + albumId + "\",\"movieID\":\"0\",\"mode\":\"0\"}");
        waitUntil(() -> Backend.messages().size() > before);
        socket.close();
    }
}
