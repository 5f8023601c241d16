// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), not served here before the
// AndroidX versions: hands out this app instance's push token, made once and kept until refreshed.
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The current token; the first call makes one. */
    public synchronized String getToken() {
        if (token == null) {
            refresh();
        }
        return token;
    }

    /** Replaces the token with a new one (what an INSTANCE_ID_EVENT announces). */
    synchronized void refresh() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
