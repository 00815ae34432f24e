// Stand-in for the Adjust SDK's AdjustConfig: the app token and environment given to Adjust.onCreate.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    @Override
    public String toString() {
        return "AdjustConfig(" + appToken + ", " + environment + ")";
    }
}
