/*
 * Robolectric tests that start the App activity and check what start-up leaves behind and where
 * incoming intents are routed. Each test first calls register for a user, or skips it to act as an
 * unregistered device, then starts App through start() or start(intent) and inspects the result.
 * The tests check the loaded page URL and the objects looked up by name through page(app, name).
 * They also check the notification channels, the chat database, the server-side user record and
 * any toast shown. Notification taps are built by tap(), which posts a real notification and
 * returns its content intent, so routing is tested end to end from a MessageBean.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import backend.Backend;
import com.adjust.sdk.Adjust;
import java.util.Set;
import java.util.TreeSet;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import receiver.Bean.MessageBean;

/** M1 start-up and M2 intent routing. */
public class AppStartTest extends AppJobTest {

    @Test
    public void launcherStartsTheRegisteredUsersPage() throws Exception {
        register(1001, "qTaro1001");
        // a movie upload that an earlier run left marked as uploading
        SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("UserID", 1001);
        row.put("TargetUserID", 1002);
        row.put("Msg", "");
        row.put("Date", "2024/01/01 10:00:00");
        // This row is the one the count at the end of the test must no longer find: start-up has
        // to leave no chatlog row with IsUploadingMovie=1.
        row.put("IsUploadingMovie", 1);
        db.insert("chatlog", null, row);
        db.close();

        // The user is registered and the stale row is written before start, because start-up reads
        // both.
        App app = start();

        assertFalse(app.isFinishing());
        assertEquals("file:///android_asset/www/index.html", lastUrl(app));
        // The App instance itself is what the name "App" resolves to, while each of the other four
        // names resolves to an object of its own class.
        assertSame(app, page(app, "App"));
        assertTrue(page(app, "recieverBridge") instanceof recieverBridge);
        assertTrue(page(app, "StatusIconManager") instanceof StatusIconManager);
        assertTrue(page(app, "SubStartReceiver") instanceof SubStartReceiver);
        assertTrue(page(app, "ChatUserIdManager") instanceof ChatUserIdManager);
        // A TreeSet sorts the ids, so the expected string does not depend on the order
        // getNotificationChannels returns them in, and exactly these four channels must exist.
        Set<String> channels = new TreeSet<>();
        for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels()) channels.add(c.getId());
        assertEquals("[CHANNEL_ID_1, CHANNEL_ID_2, CHANNEL_ID_3, CHANNEL_ID_4]", channels.toString());
        db = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM chatlog WHERE IsUploadingMovie=1", null));
        db.close();
        // the voice token the server made for this user was fetched (with the user's own id and Q)
        assertNotNull(Backend.user(1001).get("voiceToken"));
        // The first event sent to Adjust on a registered launch must carry the token_firstload
        // event token.
        assertEquals("token_firstload", Adjust.getTrackedEvents().get(0).getEventToken());
    }

    @Test
    public void unregisteredDeviceShowsTheStartScreenUntilRegistrationStarts() throws Exception {
        // No register call comes first, so this is the unregistered case.
        App app = start();

        // No WebView is created; the start button is the first child of the first child of the
        // content root.
        assertNull(webView(app));
        Button button = (Button) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("はじめる", button.getText().toString());
        assertNull(Backend.user(1001).get("voiceToken"));

        button.performClick();
        // The click stores RegistMode=1 in the default preferences and finishes this App, starting
        // a fresh App, which the next lines pick up.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("RegistMode", 0));
        assertTrue(app.isFinishing());
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(App.class.getName(), again.getComponent().getClassName());
        // the reloaded App shows the page, where the user registers
        assertEquals("file:///android_asset/www/index.html", lastUrl(start(again)));
    }

    @Test
    public void startIsRefusedWithoutStorageOrOnARootedDevice() throws Exception {
        register(1001, "qTaro1001");
        // With storage reported as removed, start-up stops before the page bridge is attached, so
        // the WebView has no "App" interface.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        App app = start();
        assertTrue(app.isFinishing());
        assertEquals("SDカードが入っていることを確認してください", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView(app)).getJavascriptInterface("App"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again, so only the test-keys build tag differs, and that alone must
        // refuse the start with the second toast.
        ShadowBuild.setTags("release-keys,test-keys");
        app = start();
        assertTrue(app.isFinishing());
        assertEquals("Root化された端末ではご使用できません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationTapsAndLinksReachThePage() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        recieverBridge bridge = page(app, "recieverBridge");
        // Before any notification tap, the start mode is null.
        assertNull(bridge.getStartMode());

        // a campaign message: its notification's tap brings App (singleTop, on top) a new intent
        controller.newIntent(tap(message("-1", "77", "0", "0")));
        assertEquals("notification", bridge.getStartMode());
        // The sender id "-1" becomes the bridge ID, and the DouhouID "77" becomes the douhou id; a
        // sender of -1 routes to apl_campaign.
        assertEquals(-1, bridge.getID());
        assertEquals(77, bridge.getDouhouId());
        assertEquals("apl_campaign", bridge.getPageTarget());
        // a support reply
        controller.newIntent(tap(message("-2", "0", "5", "2")));
        assertEquals("apl_help_in_answer", bridge.getPageTarget());
        // For sender -2, SupportID 5 and SupportNo 2 become the query MailId=5&MailNo=2.
        assertEquals("MailId=5&MailNo=2", bridge.getUrlParam());
        // a timeline post (the user's id comes in SupportID)
        controller.newIntent(tap(message("-3", "0", "1002", "0")));
        assertEquals("apl_time_line_read", bridge.getPageTarget());
        assertEquals("TargetUserID=1002", bridge.getUrlParam());

        // a link to the site, delivered to the running App, that asks for a reload
        String site = "https://" + context.getString(R.string.domain);
        // The page is moved to a hash URL first, so that the reload can be seen as the last URL
        // going back to the plain index.html.
        webView(app).loadUrl("file:///android_asset/www/index.html#settings");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(site + "/?view=reload")));
        assertEquals("file:///android_asset/www/index.html", lastUrl(app));

        // a link to the site tapped in a browser resolves to App, which keeps its path and query for the page
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(site + "/apl_ranking?Sort=new")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must resolve a browsable https link on the app's domain to App; the
        // resolved names are then used to start App explicitly.
        ResolveInfo to = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(App.class.getName(), to.activityInfo.name);
        bridge = page(start(link.setClassName(to.activityInfo.packageName, to.activityInfo.name)), "recieverBridge");
        // The bridge keeps these values as strings: "true", then the path without its leading
        // slash, then the raw query.
        assertEquals("true", bridge.getStringValue("isSelectedOpen"));
        assertEquals("apl_ranking", bridge.getStringValue("openPath"));
        assertEquals("Sort=new", bridge.getStringValue("openQuery"));
        // one with no path opens the page as it is
        bridge = page(start(new Intent(Intent.ACTION_VIEW, Uri.parse(site)).setClass(context, App.class)), "recieverBridge");
        assertEquals("false", bridge.getStringValue("isSelectedOpen"));
    }

    @Test
    public void permissionResultsReachThePluginThatAsked() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        // A one-element array lets the anonymous plugin record the code it was answered with; -1
        // means no answer came.
        int[] answered = {-1};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                answered[0] = requestCode;
            }
        };
        // a plugin asks through Cordova before the app has asked for anything itself
        CordovaInterface cordova = ReflectionHelpers.getField(app, "cordovaInterface");
        cordova.requestPermission(plugin, 7, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // The request code App actually sent to the system is passed back, so the assertion shows
        // App maps that result back to the plugin's own code 7.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(7, answered[0]);
    }

    /**
     * The sender id given here also picks the notification id that tap() reads back.
     */
    private static MessageBean message(String from, String douhouId, String supportId, String supportNo) {
        MessageBean m = new MessageBean();
        m.setSendUserId(from);
        m.setSendUserName("運営");
        m.setMessageBody("お知らせ");
        m.setDouhouID(douhouId);
        m.setSupportID(supportId);
        m.setSupportNo(supportNo);
        return m;
    }

    /** Posts the notification as the chat service does, and returns the intent its tap sends. */
    private Intent tap(MessageBean m) {
        new AppNotification(context).notificationMessage(m, 0, 0);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The notification is looked up under sender id × 10; for example, sender "-2" gives id
        // -20. The saved intent of its content PendingIntent is what a tap would deliver.
        return shadowOf(shadowOf(nm).getNotification(Integer.parseInt(m.getSendUserId()) * 10).contentIntent).getSavedIntent();
    }
}
