/*
 * Logs each page view to Firebase Analytics as a select_content event, with the page name as the
 * item name.
 */
package com.jaldetor.sdk;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Firebase {

    // Firebase AnalyticsのInstance
    private FirebaseAnalytics mFirebaseAnalytics;

    protected Firebase(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Called by SDKManager.showPage once for each shown page.
     */
    protected void  SetAnalytics(String pageName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, pageName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
