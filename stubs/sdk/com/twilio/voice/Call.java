// Stand-in for Twilio Voice's Call: one leg of a call inside this process. Listener callbacks are
// posted to the main looper. disconnect() ends every live leg with the same call id.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Call {

    public interface Listener {

        void onRinging(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        /** callException is null when the call ended normally. */
        void onDisconnected(Call call, CallException callException);
    }

    private enum State {
        RINGING, CONNECTED, DISCONNECTED
    }

    private static final List<Call> liveCalls = new ArrayList<>();

    private final String callSid;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.RINGING;

    Call(String callSid, Listener listener) {
        this.callSid = callSid;
        this.listener = listener;
    }

    /** Outgoing: ringing now, connected after ringMillis unless ended before. */
    void ring(long ringMillis) {
        synchronized (liveCalls) {
            liveCalls.add(this);
        }
        handler.post(() -> listener.onRinging(this));
        handler.postDelayed(() -> {
            synchronized (liveCalls) {
                if (state != State.RINGING) {
                    return;
                }
                state = State.CONNECTED;
            }
            listener.onConnected(this);
        }, ringMillis);
    }

    /** Accepted invite: connected at once. */
    void answer() {
        synchronized (liveCalls) {
            liveCalls.add(this);
            state = State.CONNECTED;
        }
        handler.post(() -> listener.onConnected(this));
    }

    void fail(final CallException error) {
        synchronized (liveCalls) {
            state = State.DISCONNECTED;
        }
        handler.post(() -> listener.onConnectFailure(this, error));
    }

    public void disconnect() {
        endAll(callSid);
    }

    /** Ends every live leg of the call with this id (hang-up, or the callee's reject). */
    static void endAll(String callSid) {
        List<Call> ended = new ArrayList<>();
        synchronized (liveCalls) {
            for (Call call : new ArrayList<>(liveCalls)) {
                if (call.callSid.equals(callSid) && call.state != State.DISCONNECTED) {
                    call.state = State.DISCONNECTED;
                    liveCalls.remove(call);
                    ended.add(call);
                }
            }
        }
        for (Call call : ended) {
            call.handler.post(() -> call.listener.onDisconnected(call, null));
        }
    }
}
