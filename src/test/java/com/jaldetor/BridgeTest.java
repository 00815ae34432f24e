/*
 * Robolectric tests of calls the page makes on recieverBridge after App has started for a
 * registered user. One group keeps settings in the default preferences or in named preference
 * files and reads them back. Another group asks the server for data that arrives asynchronously,
 * so those tests poll with waitUntil or idle the looper before asserting. The chat-data tests
 * write chatlog rows directly through chatOpenHelper, using row(), and then check the bridge's
 * existence and deletion queries against them. The push test follows a device token from
 * FirebaseInstanceId to the server record and to the "App" preferences, and back out again.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import backend.Backend;
import com.google.firebase.iid.FirebaseInstanceId;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** M8: what the page does through recieverBridge. */
public class BridgeTest extends AppJobTest {

    @Test
    public void pageKeepsSettingsInPrefsAndGetsChatSettingsFromTheServer() throws Exception {
        register(1001, "qTaro1001");
        recieverBridge bridge = page(start(), "recieverBridge");

        // Before anything is set, all five settings read as 1.
        JSONObject defaults = new JSONObject(bridge.getAppSettings());
        assertEquals("1 1 1 1 1", defaults.getInt("settings_icon") + " " + defaults.getInt("settings_manner") + " "
                + defaults.getInt("settings_vibration") + " " + defaults.getInt("settings_notifer") + " " + defaults.getInt("settings_alert_point"));
        // The five arguments map to the keys in the order icon, manner, vibration, notifer,
        // alert_point, as the second assertion shows with 0 1 0 1 0.
        bridge.setAppSettings(0, 1, 0, 1, 0);
        JSONObject set = new JSONObject(bridge.getAppSettings());
        assertEquals("0 1 0 1 0", set.getInt("settings_icon") + " " + set.getInt("settings_manner") + " "
                + set.getInt("settings_vibration") + " " + set.getInt("settings_notifer") + " " + set.getInt("settings_alert_point"));
        bridge.setPreferenceAppState(0);
        // The default of 1 given here proves that 0 was actually stored under App_Operate.
        assertEquals(0, bridge.getPreferenceValueForInt("App_Operate", 1));

        bridge.setChatSettings("1001", "qTaro1001");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The server's chat settings land in the preferences asynchronously, so the test polls
        // until the user name is stored, then checks the width of 640 and the header colour.
        waitUntil(() -> "Taro".equals(prefs.getString("myUserName", "")));
        assertEquals(640, bridge.getPreferenceValueForInt("UploadImageWidth", 0));
        assertEquals("#3366CC", bridge.getPreferenceValueForString("Color_Background_Header", ""));
        // the page names no partner: the charge messages and the settings stamp are stored all the same
        waitUntil(() -> !prefs.getString("SettingLastModify", "").isEmpty());
        assertFalse(prefs.getString("KakinSendImageMsg", "").isEmpty());
    }

    @Test
    public void chatDataIsFoundAndDeletedWithThePartnersFormerId() throws Exception {
        register(1001, "qTaro1001");
        recieverBridge bridge = page(start(), "recieverBridge");
        // Three rows are written: 1002→1001, 1001→1012 and 1003→1001. checkExistChatData matches
        // 1002 as a sender, and 1004, which appears in no row, is not found.
        row(1002, 1001);
        row(1001, 1012);   // Hanako's former id
        row(1003, 1001);
        assertTrue(bridge.checkExistChatData("1002"));
        assertFalse(bridge.checkExistChatData("1004"));

        // Deleting the history with 1002 removes two rows, its own and the row to 1012, leaving
        // only the 1003 row, so the count is 1.
        bridge.deleteChatHistory("1001", "qTaro1001", "1002");
        assertFalse(bridge.checkExistChatData("1002"));
        assertTrue(bridge.checkExistChatData("1003"));
        SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();
        assertEquals(1, android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM chatlog", null));
        db.close();

        // with push in use, the record of who wrote comes from the push prefs
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PushType", 2).putBoolean("GCMReg", true).commit();
        context.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE).edit().putBoolean("1004", true).commit();
        assertTrue(bridge.checkExistChatData("1004"));
        assertFalse(bridge.checkExistChatData("1003"));
    }

    @Test
    public void reviewDialogRewardsTheReviewAndOpensTheStore() throws Exception {
        // Hanako's fifth message earns a review request (her ReviewAlertCount is 5)
        for (int i = 0; i < 5; i++) send(1002, "qHanako1002", 1001, "msg" + i, 0);
        register(1002, "qHanako1002");
        App app = start();
        recieverBridge bridge = page(app, "recieverBridge");

        bridge.showDialogForReview("1002", "qHanako1002", "1");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_review_offer), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog credits the reward once the looper runs, giving 110 points, and
        // opens the store page for the com.jaldetor package.
        assertEquals(110, Backend.user(1002).get("points"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.jaldetor"), store.getData());

        // the same request again earns nothing and opens nothing
        bridge.showDialogForReview("1002", "qHanako1002", "1");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(110, Backend.user(1002).get("points"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushSettingSendsTheDeviceTokenAndTakesItBack() throws Exception {
        register(1001, "qTaro1001");
        recieverBridge bridge = page(start(), "recieverBridge");
        assertFalse(bridge.GetUsedGCMonApp());

        // Push type 2 sends the FCM token to the server and stores it as REG_ID; both happen off
        // the calling thread, hence the wait.
        bridge.SetPushNotificationSettings("1001", "qTaro1001", 2, "", "");
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil(() -> token.equals(Backend.user(1001).get("deviceToken")) && bridge.GetUsedGCMonApp());
        assertEquals(token, context.getSharedPreferences("App", Context.MODE_PRIVATE).getString("REG_ID", ""));

        // Type 0 clears the server token and REG_ID, and the assertions run at once, with no wait.
        bridge.SetPushNotificationSettings("1001", "qTaro1001", 0, "", "");
        assertEquals("", Backend.user(1001).get("deviceToken"));
        assertEquals("", context.getSharedPreferences("App", Context.MODE_PRIVATE).getString("REG_ID", "-"));
        assertFalse(bridge.GetUsedGCMonApp());
    }

    /**
     * Writes one chatlog row straight to chat.db; the message and date are fixed, because the
     * tests match rows by their two user ids only.
     */
    private void row(int from, int to) {
        SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 1).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("UserID", from);
        row.put("TargetUserID", to);
        row.put("Msg", "hello");
        row.put("Date", "2024/01/01 10:00:00");
        db.insert("chatlog", null, row);
        db.close();
    }
}
