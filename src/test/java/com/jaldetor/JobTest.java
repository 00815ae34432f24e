package com.jaldetor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.os.Environment;
import backend.Backend;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What every job test starts from: the backend stand-in running with its seed data, external storage
 * mounted (as on a device with storage), and the process-wide chat socket closed afterwards.
 */
@RunWith(AppTestRunner.class)
public abstract class JobTest {
    protected Context context;

    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
    }

    /** Registers this device to a user as the page does: {@code <ext><storage_path>Q.txt} holds "id,Q". */
    protected void register(int id, String q) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.storage_path) + "Q.txt");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(id + "," + q);
        }
    }

    /** The WebView of a screen (App's Cordova view, ChatImageView's, SelectSendImage's). */
    protected static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @After
    public void closeChatSocket() throws Exception {
        if (WebSocketManager.isOpend()) WebSocketManager.close();
        for (String name : new String[] {"websocket", "webSocketOpened", "AppOperate"}) {
            Field field = WebSocketManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("webSocketOpened") ? (Object) false : name.equals("AppOperate") ? (Object) 1 : null);
        }
    }
}
