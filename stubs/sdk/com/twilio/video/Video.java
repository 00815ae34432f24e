/*
 * Stand-in for Twilio Programmable Video (com.twilio.video), written from this app's callers
 * (VideoActivity and layout video_content); it is not the maker's code. Only the members the app
 * uses are here.
 */
package com.twilio.video;

import android.content.Context;

/**
 * Entry point: connects to a room by name with an access token.
 */
public final class Video {

    private Video() {
    }

    /**
     * Returns the room at once; the listener hears onConnected, or onConnectFailure for an empty
     * token or room name, posted on the main looper.
     */
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        if (context == null || connectOptions == null || roomListener == null) {
            throw new NullPointerException("context, connectOptions and roomListener must not be null");
        }
        Room room = new Room(connectOptions.getRoomName(), roomListener);
        room.connect(connectOptions.getAccessToken());
        return room;
    }
}
