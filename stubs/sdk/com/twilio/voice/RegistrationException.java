// Stand-in for Twilio Voice's RegistrationException: why Voice.register failed. The code is this
// stand-in's own.
package com.twilio.voice;

public class RegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The access token or the FCM token was empty, or no channel was given. */
    static final int ERROR_TOKEN = 1;

    private final int errorCode;

    RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
