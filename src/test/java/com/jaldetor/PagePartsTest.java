/*
 * Tests classes the page reaches by name and the system reaches through broadcasts. These are the
 * ongoing status icon, starting the chat service from the page and at boot, resetting the chat
 * partner marker, and the startup and notification permission flows with their dialogs, re-asks
 * and settings route. answer() feeds permission results back, granting in Robolectric what it
 * reports as granted, so later checks in the same test see the grant.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** M9: StatusIconManager, SubStartReceiver, ChatUserIdManager, StartupReceiver and PermissionRequest. */
public class PagePartsTest extends AppJobTest {

    @Test
    public void stayIconAndChatServiceStartFromThePageAndAtBoot() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        NotificationManager nm = context.getSystemService(NotificationManager.class);

        StatusIconManager icon = page(app, "StatusIconManager");
        icon.putNotice();
        // The icon is posted under id 1119; the flag mask ignores any other flags set on it.
        Notification stay = shadowOf(nm).getNotification(1119);
        assertEquals(Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT, stay.flags & (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT));
        assertEquals("CHANNEL_ID_2", stay.getChannelId());
        assertEquals("チャットを受信しています", shadowOf(stay).getContentText().toString());
        Intent tap = shadowOf(stay.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), tap.getComponent().getClassName());
        // Tapping it brings App forward with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
        icon.removeNotice();
        assertNull(shadowOf(nm).getNotification(1119));

        ShadowApplication system = shadowOf(app.getApplication());
        // Clearing earlier starts makes the next started service the one from startReceiver.
        system.clearStartedServices();
        ((SubStartReceiver) page(app, "SubStartReceiver")).startReceiver();
        assertEquals(ChatReceiverService.class.getName(), system.getNextStartedService().getComponent().getClassName());

        // the device boots: the manifest's StartupReceiver starts the chat service
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the looper so the boot broadcast reaches the receiver.
        idle();
        assertTrue(startedChatService(system));
        // with push registered, the chat service stays off
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PushType", 2).putBoolean("GCMReg", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // startedChatService drained the queue above, so only starts from this second boot count.
        assertFalse(startedChatService(system));

        // the chat screen marked its partner and state; the page (and App's pause) clears them
        ChatUserIdManager ids = page(app, "ChatUserIdManager");
        ids.setUserId(1002);
        ids.setStatus("foreground");
        ids.setDefaultUserId();
        ids.resetStatus();
        // After the resets the partner is 99999999 and the state is "none", whatever was set
        // before.
        assertEquals(99999999, ids.getUserId());
        assertEquals("none", ids.getStatus());
    }

    @Test
    public void startupPermissionsAreAskedAgainOrTakenToSettings() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        ((App) page(app, "App")).userInfoSetup(true);
        // first the server's description of each permission, then the system's request
        AlertDialog description = ShadowAlertDialog.getLatestAlertDialog();
        // The description dialog lists each permission with the server's text before the system
        // asks.
        assertTrue(texts(description.getWindow().getDecorView()).contains("通知: 新しいメッセージをお知らせします。"));
        description.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // Request code 1, asking for both notifications and the microphone.
        assertEquals(1, asked.requestCode);
        List<String> both = Arrays.asList(asked.requestedPermissions);
        assertEquals(2, both.size());
        assertTrue(both.contains(Manifest.permission.POST_NOTIFICATIONS) && both.contains(Manifest.permission.RECORD_AUDIO));
        // notifications allowed, the microphone refused for good: "yes" leads to the app's settings
        answer(app, asked, Manifest.permission.POST_NOTIFICATIONS);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("「音声の録音」の許可が必要です。設定しますか？", shadowOf(again).getMessage().toString());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.jaldetor"), settings.intent.getData());
        // back from the settings, App starts again
        shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.isFinishing());
        assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // refused once more (it may be asked again): "yes" asks again, and refusing then ends App
        app = start();
        // Notifications stay granted from the earlier answer, so only the microphone is asked; a
        // rationale of true makes the refusal one that may be asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ((App) page(app, "App")).userInfoSetup(true);
        asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        answer(app, asked);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(app, shadowOf(app).getLastRequestedPermission());
        // A second refusal followed by "no" ends App.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(app.isFinishing());

        // the page's notification check: a refusal leaves App as it is
        app = start();
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With notifications denied, the check returns true and shows its dialog first.
        assertTrue(((App) page(app, "App")).checkNotificationPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        asked = shadowOf(app).getLastRequestedPermission();
        // Request code 300 separates this request from the startup one, and refusing it does not
        // finish App.
        assertEquals(300, asked.requestCode);
        answer(app, asked);
        assertFalse(app.isFinishing());
    }

    /** The system's answer: the listed permissions granted, the rest refused. */
    private static void answer(App app, PermissionsRequest asked, String... granted) {
        // Results line up with the requested permissions by index.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean ok = Arrays.asList(granted).contains(asked.requestedPermissions[i]);
            // The grant is also recorded on the application, so later permission checks agree with
            // the reported result.
            if (ok) shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions[i]);
            results[i] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Calls the handler directly, as the system would after the user answers.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private static boolean startedChatService(ShadowApplication system) {
        boolean found = false;
        // Drains every queued service start, so a later call sees only newer ones; intents without
        // a component are skipped.
        for (Intent i; (i = system.getNextStartedService()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(ChatReceiverService.class.getName());
        }
        return found;
    }

    private static String texts(View view) {
        // Depth-first collection of every TextView's text, each followed by a newline; a layout
        // with texts "a" and "b" gives "a\nb\n".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
