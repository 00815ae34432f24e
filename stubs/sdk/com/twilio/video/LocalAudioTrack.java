/*
 * Stand-in for Twilio Programmable Video (com.twilio.video), written from this app's callers
 * (VideoActivity and layout video_content); it is not the maker's code. Only the members the app
 * uses are here.
 */
package com.twilio.video;

import android.content.Context;

/**
 * The microphone track; disabling it mutes the local party.
 */
public class LocalAudioTrack {
    private boolean enabled;
    private boolean released = false;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        return new LocalAudioTrack(enabled);
    }

    public synchronized void enable(boolean enabled) {
        if (!released) {
            this.enabled = enabled;
        }
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void release() {
        released = true;
        enabled = false;
    }
}
