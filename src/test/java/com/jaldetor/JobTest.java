package com.jaldetor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.os.Environment;
import backend.Backend;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import android.app.Instrumentation;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What every job test starts from: the backend stand-in running with its seed data, external storage
 * mounted (as on a device with storage); afterwards the screens the test opened are closed (as the user
 * leaving them would: work they started, such as Cordova's page-load timeout, ends with them) and the
 * process-wide chat socket is closed.
 */
@RunWith(AppTestRunner.class)
public abstract class JobTest {
    protected Context context;
    /** Each screen opened in this test and not yet destroyed, with how far it came: 1 created, 2 started, 3 resumed. */
    private final Map<Activity, Integer> screens = new LinkedHashMap<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity a, Bundle b) { screens.put(a, 1); }
        public void onActivityStarted(Activity a) { screens.put(a, 2); }
        public void onActivityResumed(Activity a) { screens.put(a, 3); }
        public void onActivityPaused(Activity a) { screens.put(a, 2); }
        public void onActivityStopped(Activity a) { screens.put(a, 1); }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        public void onActivityDestroyed(Activity a) { screens.remove(a); }
    };

    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
        // Work a previous test left running (an AsyncTask's download, a socket's receiver) may have pointed external
        // storage at that test's folder after Robolectric's reset: take this test's own.
        ShadowEnvironment.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        ((Application) context).registerActivityLifecycleCallbacks(tracker);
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
    public void closeScreensAndChatSocket() throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Map.Entry<Activity, Integer> screen : new ArrayList<>(screens.entrySet())) {
            if (screen.getValue() == 3) instrumentation.callActivityOnPause(screen.getKey());
            if (screen.getValue() >= 2) instrumentation.callActivityOnStop(screen.getKey());
            instrumentation.callActivityOnDestroy(screen.getKey());
        }
        if (WebSocketManager.isOpend()) WebSocketManager.close();
        for (String name : new String[] {"websocket", "webSocketOpened", "AppOperate"}) {
            Field field = WebSocketManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("webSocketOpened") ? (Object) false : name.equals("AppOperate") ? (Object) 1 : null);
        }
    }
}
