/*
 * Logs a refreshed messaging token and sends a process-local ACTION_FCM_TOKEN broadcast.
 */
package com.jaldetor.fcm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jaldetor.util.Logger;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseInstanceIDService";

    @Override
    public void onTokenRefresh() {

        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Logger.d(TAG, "Refreshed token: " + fcmToken);
        // The intent carries no extras, so the token value is only logged and is not sent with it.
        Intent intent = new Intent("ACTION_FCM_TOKEN");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
