// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service that hands
// each push to onMessageReceived. No push service is reached; a push is delivered by starting the
// service with an intent whose string extras are the message data ("from" gives getFrom()), or by
// calling onMessageReceived directly. Delivery runs on the thread that starts the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    private static final String EXTRA_FROM = "from";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                if (value != null && !EXTRA_FROM.equals(key)) {
                    data.put(key, value);
                }
            }
            onMessageReceived(new RemoteMessage(extras.getString(EXTRA_FROM), data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
