/*
 * Wraps android.util.Log at debug, error, info, verbose and warn levels, each with the fixed tag
 * or with a caller-given tag, and adds a native heap report. Every method checks mIsDebug first,
 * and since it is false nothing is logged unless that flag is changed.
 */
package com.jaldetor.util;

import android.os.Debug;
import android.util.Log;

public class Logger {
    /**
     * Tag used by the one-argument overloads and by heap().
     */
    private final static String TAG = "iTalk";
    /**
     * Single switch for all output; setting it true turns on every method in this class.
     */
    private final static Boolean mIsDebug =
    		false;

    public final static void d(final String strMessage) {
        if (mIsDebug == true) {
            Log.d(TAG, strMessage);
        }
    }

    /**
     * In the two-argument overloads, strTitle serves as the log tag in place of TAG.
     */
    public final static void d(final String strTitle, final String strMessage) {
        if (mIsDebug == true) {
            Log.d(strTitle, strMessage);
        }
    }

    public final static void e(final String strMessage) {
        if (mIsDebug == true) {
            Log.e(TAG, strMessage);
        }
    }

    public final static void e(final String strTitle, final String strMessage) {
        if (mIsDebug == true) {
            Log.e(strTitle, strMessage);
        }
    }

    public final static void i(final String strMessage) {
        if (mIsDebug == true) {
            Log.i(TAG, strMessage);
        }
    }

    public final static void i(final String strTitle, final String strMessage) {
        if (mIsDebug == true) {
            Log.i(strTitle, strMessage);
        }
    }

    public final static void v(final String strMessage) {
        if (mIsDebug == true) {
            Log.v(TAG, strMessage);
        }
    }

    public final static void v(final String strTitle, final String strMessage) {
        if (mIsDebug == true) {
            Log.v(strTitle, strMessage);
        }
    }

    public final static void w(final String strMessage) {
        if (mIsDebug == true) {
            Log.w(TAG, strMessage);
        }
    }

    public final static void w(final String strTitle, final String strMessage) {
        if (mIsDebug == true) {
            Log.w(strTitle, strMessage);
        }
    }

    public final static void heap() {
        heap(TAG);
    }

    /**
     * strMessage is used as the tag here, and the text is built only when logging is on.
     */
    public final static void heap(final String strMessage) {
        if (mIsDebug == true) {
            // Each size is divided by 1024 with integer division, so 2,560,000 bytes shows as
            // 2500kb and 1535 bytes as 1kb.
            Log.v(strMessage, "heap : Free="
                        + Long.toString(
		                            Debug.getNativeHeapFreeSize() / 1024) + "kb"
		                + ", Allocated="
		                + Long.toString(
		                            Debug.getNativeHeapAllocatedSize() / 1024) + "kb"
		                + ", Size="
		                + Long.toString(
		                            Debug.getNativeHeapSize() / 1024) + "kb");
        }
    }


}
