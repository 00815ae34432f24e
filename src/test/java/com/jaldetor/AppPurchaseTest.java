/*
 * Drives App's purchase path against the local backend. The page calls requestPurchace through its
 * JavaScript object, and billing results are fed in by calling onPurchasesUpdated directly. The
 * test then checks the backend's purchase list, the user's points, the last Adjust event, and what
 * App hands the page through recieverBridge and loadUrl. Each assertion follows idle() or
 * idleFor(), so work App posts to the main looper has run before it is checked.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import backend.Backend;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** M5: buying points through billing; the server confirms each paid order once. */
public class AppPurchaseTest extends AppJobTest {
    /**
     * One OK result is reused for every onPurchasesUpdated call, so only the purchase list differs
     * between calls.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    @Test
    public void paidPurchaseIsConfirmedOnceAndShowsTheConfirmPage() throws Exception {
        register(1001, "qTaro1001");
        App app = start();
        App page = page(app, "App");
        recieverBridge bridge = page(app, "recieverBridge");

        // logId 7 shows up again in the backend's last log row below, which ties that row to this
        // request.
        page.requestPurchace("point_1000", 7, "", "qTaro1001", "1001", "apl_settle_menu", 0, 0);
        idle();
        // the billing stand-in's flow ends unpaid: nothing is confirmed
        assertTrue(Backend.purchases().isEmpty());
        // The log records the connection state. It is true here, against false in the next test,
        // where start() ran in registration mode.
        assertEquals("[productId: point_1000, logId: 7, isBillingClientConnected: true]", lastLog().get("logData"));

        // Play reports the paid order (made by this test)
        Purchase paid = purchase("GPA.0001");
        // Hands App the paid order directly, so the confirm path runs without any billing screen.
        app.onPurchasesUpdated(OK, Collections.singletonList(paid));
        idle();
        Map<String, Object> confirmed = Backend.purchases().get(0);
        assertEquals("GPA.0001 1001 point_1000 1000", confirmed.get("orderId") + " " + confirmed.get("userId") + " "
                + confirmed.get("productId") + " " + confirmed.get("points"));
        // The confirmed row says 1000 points, so a total of 1100 means the user held 100 before.
        assertEquals(1100, Backend.user(1001).get("points"));
        // Read as the last tracked event; clearAdjust empties the list before each test.
        AdjustEvent settle = Adjust.getTrackedEvents().get(Adjust.getTrackedEvents().size() - 1);
        assertEquals("token_settle_no_pay_1000 1000.0 JPY", settle.getEventToken() + " " + settle.getRevenue() + " " + settle.getCurrency());
        assertEquals("apl_settle_googlewallet_confirm", bridge.getPageTarget());
        assertEquals("[\"Result=OK\",\"Q=qTaro1001\",\"id=1001\"]", bridge.getUrlParam());
        // App's last loadUrl call must be showChatPage(false) once the confirm page is set.
        assertEquals("javascript:showChatPage(false);", lastUrl(app));

        // the same order reported again is not applied again, and no second confirm page comes
        bridge.setPageTarget("");
        app.onPurchasesUpdated(OK, Collections.singletonList(paid));
        // 6000 ms is longer than the 5000 ms the NG case waits, so any delayed confirm would have
        // run by now.
        idleFor(6000);
        assertEquals(1, Backend.purchases().size());
        assertEquals(1100, Backend.user(1001).get("points"));
        assertEquals("", bridge.getPageTarget());
    }

    @Test
    public void noBillingConnectionOrAnUnconfirmedOrder() throws Exception {
        // the page is registering the user: no Q.txt yet, so App started no billing connection
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("RegistMode", 1).commit();
        App app = start();
        ((App) page(app, "App")).requestPurchace("point_1000", 8, "", "qTaro1001", "1001", "apl_settle_menu", 0, 0);
        // With no billing connection the request ends at once in the error toast, which is why no
        // idle() is needed first.
        assertEquals(app.getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
        assertEquals("[productId: point_1000, logId: 8, isBillingClientConnected: false]", lastLog().get("logData"));

        // an order the server cannot confirm (its Q is not the user's): the page waits, then shows NG
        register(1001, "qWrong");
        // A second start() builds a new App and replaces the controller field; the first App is no
        // longer used.
        app = start();
        ((App) page(app, "App")).requestPurchace("point_1000", 9, "", "qWrong", "1001", "apl_settle_menu", 0, 0);
        idle();
        app.onPurchasesUpdated(OK, Collections.singletonList(purchase("GPA.0002")));
        ProgressBar bar = find(app.getWindow().getDecorView(), ProgressBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // While App waits for the server, the bar is shown and touches are blocked, and the page
        // is told through SYSTEM.isDisplayProgressBar.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals("javascript:SYSTEM.isDisplayProgressBar = true;", lastUrl(app));
        // After 5000 ms the wait has ended: the bar is hidden, touches work again, and the confirm
        // page gets Result=NG.
        idleFor(5000);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        recieverBridge bridge = page(app, "recieverBridge");
        assertEquals("apl_settle_googlewallet_confirm", bridge.getPageTarget());
        assertEquals("[\"Result=NG\",\"Q=qWrong\",\"id=1001\"]", bridge.getUrlParam());
        assertTrue(Backend.purchases().isEmpty());
    }

    private static Purchase purchase(String orderId) throws Exception {
        // orderId also builds the purchaseToken, so GPA.0001 and GPA.0002 give two distinct orders
        // with distinct tokens.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.jaldetor\",\"productIds\":[\"point_1000\"],"
                + "\"purchaseToken\":\"token-" + orderId + "\",\"purchaseState\":0}", "signature");
    }

    private static Map<String, Object> lastLog() {
        // Throws if the backend has no log rows, since index -1 is out of range.
        List<Map<String, Object>> logs = Backend.logs();
        return logs.get(logs.size() - 1);
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included. It
     * returns null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
