/*
 * Drives PushListenerService directly through onMessageReceived and onNewToken, then inspects the
 * results: the posted notification, its click and delete intents, the OnPushReceiver callback, the
 * stored custom variables and the tracked requests. push builds a RemoteMessage whose data holds
 * the given key and value pairs, with from set to "sender". shown returns the first posted
 * notification or null. DelegateFactory records the intents handed to a receiver delegate.
 */
package com.garvabex.push.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradavex.css.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushListenerServiceTest extends TrackerTestBase {

    /**
     * These field initializers run once per test, since JUnit builds a new instance for each test
     * method.
     */
    private final PushListenerService service = Robolectric.buildService(PushListenerService.class).create().get();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    static RemoteMessage push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // Arguments are read two at a time. For example, push("p:title", "Hi") adds one pair. An
        // odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private Notification shown() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Returns null when nothing was posted, which lets tests assert that a push was not shown.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void pushIsShownWithThePreferencesReadBackAndReceiptTracked() throws Exception {
        List<String> requests = captureRequests();
        // The push carries no ticker or color, so both come from the stored preferences. The
        // push's own title and text take the place of the stored default text.
        PushPreferences.newBuilder().setTicker("Ticker").setText("Default text").setColor(0xFF00FF00)
                .build().writeToPreferences(app);
        final List<Intent> received = new ArrayList<Intent>();
        PushTracker.setOnPushReceiver(new OnPushReceiver() {
            public void onReceive(Intent intent) {
                received.add(intent);
            }
        });

        service.onMessageReceived(push("p:broadcastId", "b1", "p:title", "Hello", "p:text", "World",
                "p:badgeCount", "3", "p:clickDestination", "offer", "v:color", "red"));

        Notification notification = shown();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", notification.tickerText.toString());
        assertEquals(0xFF00FF00, notification.color);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("1.6.7", notification.getChannelId());
        // The p:badgeCount string "3" becomes the notification's number, and since it is non-zero
        // with badges on, the notification uses the badge channel.
        assertEquals(3, notification.number);
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushLandingActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("offer", click.getStringExtra(PushManager.PROPERTY_CLICK_DESTINATION));
        Intent delete = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(PushManager.ACTION_CLEAR, delete.getAction());
        assertEquals("b1", delete.getStringExtra(PushManager.PROPERTY_BROADCAST_ID));

        assertEquals("Hello", received.get(0).getStringExtra(PushManager.PROPERTY_TITLE));
        // A data key with the v: prefix is stored as a Var: preference. It is also sent as _cvar,
        // a JSON object that maps index "0" to the name and value pair.
        assertEquals("red", prefs.getString("Var:color", null));
        drain();
        Map<String, String> receipt = params(requests.get(0));
        assertEquals("RECEIVE", receipt.get("_et"));
        assertEquals("b1", receipt.get("_bi"));
        assertEquals("{\"0\":[\"color\",\"red\"]}", receipt.get("_cvar"));
        // Only the receipt is tracked; showing the notification adds no other request.
        assertEquals(1, requests.size());
    }

    @Test
    public void badgeChannelOnlyForANonZeroCountWithBadgesOnAndPreferencesFillMissingValues() throws Exception {
        // A count of 0 selects the no-badge channel even with badges on. With no title in the push
        // or the preferences, the title and ticker both become "CSS".
        service.onMessageReceived(push("p:broadcastId", "b1", "p:badgeCount", "0"));
        Notification notification = shown();
        assertEquals("1.6.7_NoBadge", notification.getChannelId());
        assertEquals("CSS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("CSS", notification.tickerText.toString());

        PushPreferences.newBuilder().setTitle("Title").showBadge(false).enableVibration(false).build()
                .writeToPreferences(app);
        service.onMessageReceived(push("p:broadcastId", "b2", "p:badgeCount", "5"));
        notification = shown();
        // After showBadge(false), even a count of 5 uses the no-badge channel. Vibration turned
        // off leaves vibrate null.
        assertEquals("1.6.7_NoBadge", notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.vibrate);
    }

    @Test
    public void pushFromAnotherSenderGoesToTheDelegateFactoryWhenOneIsSet() throws Exception {
        List<String> requests = captureRequests();
        service.onMessageReceived(push("p:title", "Not ours"));
        // With no delegate factory stored, this push is shown like any other.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        notifications.cancelAll();

        DelegateFactory.delegated.clear();
        // Only the factory class is stored. Once it is, the same push reaches DelegateFactory's
        // delegate as an intent whose extras are the push's data keys, and nothing is shown.
        PushPreferences.newBuilder().setReceiverDelegateFactory(DelegateFactory.class).build().writeToPreferences(app);
        service.onMessageReceived(push("p:title", "Not ours"));
        assertEquals("Not ours", DelegateFactory.delegated.get(0).getStringExtra("p:title"));
        assertNull(shown());
        drain();
        // Across both pushes, exactly one request is tracked.
        assertEquals(1, requests.size());
    }

    @Test
    public void newTokenIsStoredHandedOnAndTracked() throws Exception {
        List<String> requests = captureRequests();
        final List<String> tokens = new ArrayList<String>();
        PushTracker.setOnGarvabexRegistrationReceiver(new OnGarvabexRegistrationReceiver() {
            public void onTokenReceive(String token) {
                // The callback reads the stored token, so this line shows the token is stored
                // before the receiver is called.
                tokens.add(token + " stored as " + PushTracker.getPushToken(app));
            }

            public void onDeviceReceive(String deviceId) {
            }
        });

        service.onNewToken("new-token");

        assertEquals("new-token stored as new-token", tokens.get(0));
        drain();
        Map<String, String> update = params(requests.get(0));
        assertEquals("EVENT", update.get("_et"));
        assertEquals("updateToken", update.get("_en"));
        // The new token is tracked as an EVENT named updateToken, with the token itself sent as
        // _tok.
        assertEquals("new-token", update.get("_tok"));
        assertEquals("new-token", PushTracker.getPushToken(app));
    }
}

/**
 * A ReceiverDelegate factory as an app configures one: a top-level class, found by its name.
 */
class DelegateFactory {
    /**
     * This list is static and outlives test instances, so the test clears it before use.
     */
    static final List<Intent> delegated = new ArrayList<Intent>();

    /**
     * A static no-argument factory method; each call returns a new delegate that adds every intent
     * it receives to delegated.
     */
    public static ReceiverDelegate getInstance() {
        return new ReceiverDelegate() {
            public void receive(Intent intent) {
                delegated.add(intent);
            }
        };
    }
}
