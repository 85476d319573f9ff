package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Messaging's entry point, which needs Google Play services and Google's FCM
 * server: getToken completes with a registration token made once for this app instance, or with the
 * newer one that FirebaseMessagingService.onNewToken last handed over.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    volatile String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return new Task<String>(token);
    }
}
