// Stand-in for the Adjust SDK's Adjust entry point: nothing is sent. Tracked events are kept, in
// order, where a test can read them (getTrackedEvents) and clear them (clearTrackedEvents).
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {

    private static final String TAG = "Adjust";

    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        Log.d(TAG, "onCreate " + config);
    }

    public static void trackEvent(AdjustEvent event) {
        synchronized (trackedEvents) {
            trackedEvents.add(event);
        }
        Log.d(TAG, "trackEvent " + event);
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    /** The events given to trackEvent, oldest first. */
    public static List<AdjustEvent> getTrackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<>(trackedEvents);
        }
    }

    public static void clearTrackedEvents() {
        synchronized (trackedEvents) {
            trackedEvents.clear();
        }
    }
}
