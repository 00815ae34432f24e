// Stand-in for Twilio Voice's CancelledCallInvite: the caller gave up before the call was answered.
package com.twilio.voice;

public class CancelledCallInvite {

    private final String callSid;

    CancelledCallInvite(String callSid) {
        this.callSid = callSid;
    }

    public String getCallSid() {
        return callSid;
    }
}
