// Stand-in for Play services' GooglePlayServicesUtil: the services are always reported available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /** The code for "available" (0). */
    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
