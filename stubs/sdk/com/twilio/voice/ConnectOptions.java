// Stand-in for Twilio Voice's ConnectOptions: the access token and parameters of an outgoing call.
package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the access token and a copy of the params, but Voice.connect in this stub reads only the
 * token and the params never reach any call, unlike Twilio, which sends them with the call.
 */
public class ConnectOptions {

    public static class Builder {
        private final String accessToken;
        private final Map<String, String> params = new HashMap<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder params(Map<String, String> params) {
            this.params.clear();
            if (params != null) {
                this.params.putAll(params);
            }
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(accessToken, params);
        }
    }

    private final String accessToken;
    private final Map<String, String> params;

    private ConnectOptions(String accessToken, Map<String, String> params) {
        this.accessToken = accessToken;
        this.params = new HashMap<>(params);
    }

    String getAccessToken() {
        return accessToken;
    }
}
