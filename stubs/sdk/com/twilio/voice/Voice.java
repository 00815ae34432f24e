// Stand-in for Twilio Voice's Voice entry point. No voice service is reached: calls live in this
// process only. connect() rings, then connects after RING_MILLIS (or fails at once on an empty
// access token); register() accepts any non-empty pair of tokens; handleMessage() reads call
// invites from plain push data. Call and registration callbacks are posted to the main looper;
// handleMessage() calls its listener directly, on the caller's thread.
//
// Push data keys read by handleMessage (this stand-in's own, plain names):
//   "voice_call_type"  "invite" (a call is ringing here) or "cancel" (the caller gave up)
//   "call_sid"         the call's id; required
//   "call_from"        the caller, e.g. "client:<identity>"; required for "invite" (not "from":
//                      FCM keeps that key for the sender, so it never reaches the data)
// Data without these answers false and reaches no listener.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public final class Voice {

    public enum RegistrationChannel {
        FCM
    }

    /** How long an outgoing call rings before it connects. */
    static final long RING_MILLIS = 1000;

    private static final String KEY_CALL_TYPE = "voice_call_type";
    private static final String KEY_CALL_SID = "call_sid";
    private static final String KEY_FROM = "call_from";

    private Voice() {
    }

    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Call call = new Call("call-" + UUID.randomUUID(), listener);
        String token = options.getAccessToken();
        if (token == null || token.isEmpty()) {
            call.fail(new CallException(CallException.ERROR_ACCESS_TOKEN, "access token is empty"));
        } else {
            call.ring(RING_MILLIS);
        }
        return call;
    }

    public static void register(final String accessToken, final RegistrationChannel channel,
                                final String fcmToken, final RegistrationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (channel != null && accessToken != null && !accessToken.isEmpty()
                    && fcmToken != null && !fcmToken.isEmpty()) {
                listener.onRegistered(accessToken, fcmToken);
            } else {
                listener.onError(new RegistrationException(RegistrationException.ERROR_TOKEN,
                        "access token or FCM token is empty"), accessToken, fcmToken);
            }
        });
    }

    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        if (data == null || listener == null) {
            return false;
        }
        String type = data.get(KEY_CALL_TYPE);
        String callSid = data.get(KEY_CALL_SID);
        if (callSid == null || callSid.isEmpty()) {
            return false;
        }
        if ("invite".equals(type)) {
            String from = data.get(KEY_FROM);
            if (from == null || from.isEmpty()) {
                return false;
            }
            listener.onCallInvite(new CallInvite(callSid, from));
            return true;
        }
        if ("cancel".equals(type)) {
            CallInvite.markEnded(callSid);
            listener.onCancelledCallInvite(new CancelledCallInvite(callSid),
                    new CallException(CallException.ERROR_INVITE_ENDED, "call invite cancelled"));
            return true;
        }
        return false;
    }
}
