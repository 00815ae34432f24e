/*
 * Stand-in for Twilio Programmable Video (com.twilio.video), written from this app's callers
 * (VideoActivity and layout video_content); it is not the maker's code. Only the members the app
 * uses are here.
 */
package com.twilio.video;

/**
 * Why a connect failed or a room was lost, with a numeric code.
 */
public class TwilioException extends Exception {
    public static final int ACCESS_TOKEN_INVALID_EXCEPTION = 20101;
    public static final int ROOM_NAME_INVALID_EXCEPTION = 53100;

    private final int code;

    TwilioException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
