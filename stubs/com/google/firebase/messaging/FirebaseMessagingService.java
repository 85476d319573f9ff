package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's service, which needs Google Play services and Google's FCM
 * server: the four callbacks FCM makes, as empty hooks on a plain Service. Here FCM's part is
 * played by whoever calls them.
 */
public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String messageId) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
