// Stand-in for Twilio Voice's MessageListener: what Voice.handleMessage found in the push data.
package com.twilio.voice;

public interface MessageListener {

    void onCallInvite(CallInvite callInvite);

    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
