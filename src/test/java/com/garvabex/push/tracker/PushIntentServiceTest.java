/*
 * Checks that dismissing a notification is tracked as a DISMISS request carrying the push's
 * broadcast id. It covers two paths: the delete intent of a posted notification, and an
 * ACTION_CLEAR broadcast that starts PushIntentService. dismissTracked runs the service on an
 * intent, drains, and returns the _bi parameter of the last captured request.
 */
package com.garvabex.push.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushIntentServiceTest extends TrackerTestBase {

    private String dismissTracked(List<String> requests, Intent intent) throws Exception {
        Robolectric.buildIntentService(PushIntentService.class, intent).create().handleIntent();
        drain();
        // The last request is read because requests captured earlier in the same test stay in the
        // list.
        Map<String, String> dismiss = params(requests.get(requests.size() - 1));
        assertEquals("DISMISS", dismiss.get("_et"));
        return dismiss.get("_bi");
    }

    @Test
    public void dismissingTheNotificationOrBroadcastingClearTracksDismiss() throws Exception {
        List<String> requests = captureRequests();
        Robolectric.buildService(PushListenerService.class).create().get()
                .onMessageReceived(PushListenerServiceTest.push("p:broadcastId", "b9", "p:title", "Hi"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        assertEquals("b9", dismissTracked(requests, shadowOf(notification.deleteIntent).getSavedIntent()));

        app.sendBroadcast(new Intent(PushManager.ACTION_CLEAR).setPackage(app.getPackageName())
                .putExtra(PushManager.PROPERTY_BROADCAST_ID, "b10"));
        drain();
        // The broadcast checked here results in a started PushIntentService. The test takes that
        // start and runs the service itself through dismissTracked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("b10", dismissTracked(requests, started));
    }
}
