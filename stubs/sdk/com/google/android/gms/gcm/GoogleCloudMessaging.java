// Stand-in for Play services' GoogleCloudMessaging (legacy GCM): no push service is reached.
// register() gives a registration id made on this device, the same one for a sender for the life
// of the process; getMessageType() reads the intent's "message_type" extra, and a push intent
// without one is an ordinary message (MESSAGE_TYPE_MESSAGE).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;
    private static final Map<String, String> registrationIds = new HashMap<>();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        StringBuilder key = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.isEmpty()) {
                throw new IOException("empty sender id");
            }
            key.append(id).append(',');
        }
        synchronized (registrationIds) {
            String regId = registrationIds.get(key.toString());
            if (regId == null) {
                regId = "gcm-" + UUID.randomUUID();
                registrationIds.put(key.toString(), regId);
            }
            return regId;
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
