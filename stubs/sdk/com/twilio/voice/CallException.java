// Stand-in for Twilio Voice's CallException: why a call failed or ended. The codes are this
// stand-in's own.
package com.twilio.voice;

public class CallException extends Exception {

    private static final long serialVersionUID = 1L;

    /** connect() was given an empty access token. */
    static final int ERROR_ACCESS_TOKEN = 1;
    /** The invite was rejected or cancelled. */
    static final int ERROR_INVITE_ENDED = 2;

    private final int errorCode;

    CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
