/*
 * Stand-in for Twilio Programmable Video (com.twilio.video), written from this app's callers
 * (VideoActivity and layout video_content); it is not the maker's code. Only the members the app
 * uses are here.
 */
package com.twilio.video;

import android.content.Context;

/**
 * The camera track. This stand-in captures nothing; it only keeps its enabled state.
 */
public class LocalVideoTrack {
    private boolean enabled;
    private boolean released = false;

    private LocalVideoTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalVideoTrack create(Context context, boolean enabled) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        return new LocalVideoTrack(enabled);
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
