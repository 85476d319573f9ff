package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's service, which needs Google Play services and Google's FCM
 * server: the four callbacks FCM makes, as hooks on a plain Service. Here FCM's part is played by
 * whoever calls them; the token given to onNewToken becomes the app instance's current token, which
 * FirebaseMessaging.getToken completes with from then on. The other hooks are empty.
 */
public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
        FirebaseMessaging.getInstance().token = token;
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
