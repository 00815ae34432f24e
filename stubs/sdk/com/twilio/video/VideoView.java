/*
 * Stand-in for Twilio Programmable Video (com.twilio.video), written from this app's callers
 * (VideoActivity and layout video_content); it is not the maker's code. Only the members the app
 * uses are here.
 */
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view a video track is drawn in. Layouts set app:mirror (draw mirrored, for the local
 * camera) and app:overlaySurface (drawn over another video view). This stand-in draws no frames.
 */
public class VideoView extends View {
    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    private boolean mirror = false;
    private boolean overlaySurface = false;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            mirror = attrs.getAttributeBooleanValue(APP_NAMESPACE, "mirror", false);
            overlaySurface = attrs.getAttributeBooleanValue(APP_NAMESPACE, "overlaySurface", false);
        }
    }

    public boolean getMirror() {
        return mirror;
    }

    public boolean isOverlaySurface() {
        return overlaySurface;
    }
}
