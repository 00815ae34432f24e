// Stand-in for Twilio Voice's CallInvite: a ringing incoming call, made by Voice.handleMessage
// from push data. Parcelable, so it travels in intents.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

public class CallInvite implements Parcelable {

    /** Ids of invites that were rejected here or cancelled by the caller. */
    private static final Set<String> endedCallSids = new HashSet<>();

    private final String callSid;
    private final String from;

    CallInvite(String callSid, String from) {
        this.callSid = callSid;
        this.from = from;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    /** A call that connects at once, or fails if the invite was already rejected or cancelled. */
    public Call accept(Context context, Call.Listener listener) {
        Call call = new Call(callSid, listener);
        if (isEnded(callSid)) {
            call.fail(new CallException(CallException.ERROR_INVITE_ENDED, "call invite is no longer valid"));
        } else {
            call.answer();
        }
        return call;
    }

    public void reject(Context context) {
        markEnded(callSid);
        Call.endAll(callSid);
    }

    static void markEnded(String callSid) {
        synchronized (endedCallSids) {
            endedCallSids.add(callSid);
        }
    }

    private static boolean isEnded(String callSid) {
        synchronized (endedCallSids) {
            return endedCallSids.contains(callSid);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel source) {
            return new CallInvite(source.readString(), source.readString());
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
