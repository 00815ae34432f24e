// Stand-in for Firebase Instance ID: the push token of this device, made on first use and kept for
// the life of the process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder("device-");
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            token = hex.toString();
        }
        return token;
    }
}
