package com.jaldetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"): {@code mvn -B test -Dtest=Start}. Not part of the normal test run
 * (pom.xml excludes it). It starts the backend stand-in, launches App from its launcher intent and prints
 * what the screen shows: first for the registered user 1001 (Q.txt in place), then for a device with no
 * user (the start screen, also drawn to target/app-start.png: native graphics, so the pixels are real). One graphics
 * mode for the whole class: another mode would mean a second sandbox, and a second backend on the same ports.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Start extends JobTest {
    private static final String[] INTERFACES = {"App", "recieverBridge", "StatusIconManager", "SubStartReceiver", "ChatUserIdManager"};

    private App launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher intent: " + intent);
        App app = Robolectric.buildActivity(App.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    @Test
    public void registeredUser() throws Exception {
        register(1001, "qTaro1001");
        System.out.println("== App start, Q.txt = 1001,qTaro1001 ==");
        App app = launch();
        WebView web = webView(app);
        System.out.println("finishing: " + app.isFinishing());
        System.out.println("Cordova loaded: " + shadowOf(web).getLastLoadedUrl());
        for (String name : INTERFACES) {
            Object o = shadowOf(web).getJavascriptInterface(name);
            System.out.println("JavaScript interface " + name + ": " + (o == null ? "-" : o.getClass().getName()));
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (NotificationChannel ch : nm.getNotificationChannels()) {
            System.out.println("notification channel: " + ch.getId() + " \"" + ch.getName() + "\"");
        }
        System.out.println("backend: user 1001 voice token " + backend.Backend.user(1001).get("voiceToken"));
    }

    @Test
    public void unregisteredDevice() throws Exception {
        System.out.println("== App start, no Q.txt (not registered) ==");
        App app = launch();
        View root = app.getWindow().getDecorView();
        print(root, "");
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        findButton(root).performClick();
        System.out.println("after the button: RegistMode=" + android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("RegistMode", 0)
                + ", finishing: " + app.isFinishing() + ", started: " + shadowOf(app).getNextStartedActivity());
    }

    private static View findButton(View view) {
        if (view instanceof android.widget.Button) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
