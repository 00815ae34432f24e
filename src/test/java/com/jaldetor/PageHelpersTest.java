/*
 * Tests the helpers App gives its page through the object named App. These cover resource lookups
 * with defaults for missing names, reading and writing the registration text, user setup and
 * billing, clearing notifications and the web cache, and reporting events to analytics. Both tests
 * start App through AppJobTest and fetch that object with page().
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.preference.PreferenceManager;
import backend.Backend;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import receiver.Bean.MessageBean;

/** M6: the helpers App offers its page. */
public class PageHelpersTest extends AppJobTest {

    @Test
    public void pageReadsSettingsAndRegistersTheUser() throws Exception {
        // a new device: the page registers the user by writing Q.txt, then sets the user up
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("RegistMode", 1).commit();
        App app = start();
        App page = page(app, "App");
        // Lookups of missing names return "", false and 0 instead of throwing.
        assertEquals("Jaldetor", page.getXmlString("app_name"));
        assertEquals("", page.getXmlString("no_such_string"));
        assertTrue(page.getXmlSettingBool("use_twilio_voice"));
        assertFalse(page.getXmlSettingBool("no_such_bool"));
        assertEquals(1, page.getXmlSettingIntger("app_id"));
        assertEquals(0, page.getXmlSettingIntger("no_such_integer"));

        // Before anything is registered, getTextQ returns "ERROR"; setTextQ then writes "id,Q" and
        // reads back the same text.
        assertEquals("ERROR", page.getTextQ());
        assertTrue(page.setTextQ("1002,qHanako1002"));
        assertEquals("1002,qHanako1002", page.getTextQ());
        assertNull(Backend.user(1002).get("voiceToken"));
        page.userInfoSetup(false);
        // the user's voice token was fetched, and billing now connects: a purchase request gets no error
        assertNotNull(Backend.user(1002).get("voiceToken"));
        // Lets the queued billing connection finish before the purchase request.
        idle();
        page.requestPurchace("point_480", 3, "", "qHanako1002", "1002", "apl_settle_menu", 0, 0);
        List<java.util.Map<String, Object>> logs = Backend.logs();
        // The newest log entry records the product, log id 3 and a connected billing client.
        assertEquals("[productId: point_480, logId: 3, isBillingClientConnected: true]", logs.get(logs.size() - 1).get("logData"));
    }

    @Test
    public void pageClearsNotificationsAndCacheAndReportsEvents() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        App page = page(app, "App");

        AppNotification notification = new AppNotification(context);
        // Messages from senders -1 and -2 are expected under ids -10 and -20, as the assertions
        // below check.
        notification.notificationMessage(message("-1"), 0, 0);
        notification.notificationMessage(message("-2"), 0, 0);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Cancelling campaign notifications removes only -10; the support reply one stays until
        // its own call.
        page.cancelCampaignNotification();
        assertNull(shadowOf(nm).getNotification(-10));
        assertNotNull(shadowOf(nm).getNotification(-20));
        page.cancelSupportReplyNotification();
        assertNull(shadowOf(nm).getNotification(-20));

        page.clearAppCache();
        // The cache clear runs as queued work, so the looper must run before checking the WebView.
        idle();
        assertTrue(shadowOf(webView(app)).wasClearCacheCalled());

        page.execSettle(480, "point_480", false);
        page.completeRegistUser();
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        // Indices count from the end, so the settle event must be sent just before the
        // registration event; a settle of 480 gives token_settle_paid_480 with revenue 480.0 JPY.
        AdjustEvent settle = events.get(events.size() - 2);
        assertEquals("token_settle_paid_480 480.0 JPY", settle.getEventToken() + " " + settle.getRevenue() + " " + settle.getCurrency());
        assertEquals("token_regist", events.get(events.size() - 1).getEventToken());
        page.showPage("apl_mypage");
        List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The newest FirebaseAnalytics log line must be a select_content event naming the page
        // shown.
        assertTrue(analytics.get(analytics.size() - 1).msg, analytics.get(analytics.size() - 1).msg.matches("event select_content Bundle\\[\\{item_name=apl_mypage\\}\\]"));
    }

    private static MessageBean message(String from) {
        // Only the sender varies between messages; the other fields are fixed so
        // notificationMessage has everything it reads.
        MessageBean m = new MessageBean();
        m.setSendUserId(from);
        m.setSendUserName("運営");
        m.setMessageBody("お知らせ");
        m.setDouhouID("1");
        m.setSupportID("1");
        m.setSupportNo("1");
        return m;
    }
}
