/*
 * Checks how the activity opened by a notification click chooses what to start next. clickOn
 * creates the activity with an intent and returns the next activity the activity started; the
 * string overload sends an intent with only a click destination extra. The first test follows a
 * real notification's content intent and checks the started intent and the tracked CLICK. The
 * second writes destinations through PushPreferences and walks the fallbacks: a named destination,
 * then text that is itself a URL, then the configured default, then the launcher.
 */
package com.garvabex.push.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bradavex.css.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushLandingActivityTest extends TrackerTestBase {

    private Intent clickOn(Intent landing) {
        PushLandingActivity activity = Robolectric.buildActivity(PushLandingActivity.class, landing).create().get();
        // Robolectric records started activities instead of launching them; this takes the next
        // one still recorded.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent clickOn(String destination) {
        return clickOn(new Intent(app, PushLandingActivity.class).putExtra(PushManager.PROPERTY_CLICK_DESTINATION, destination));
    }

    @Test
    public void clickOnTheNotificationIsTrackedAndOpensItsDestinationWithThePush() throws Exception {
        List<String> requests = captureRequests();
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(PushListenerServiceTest.push(
                "p:broadcastId", "b7", "p:clickDestination", "https://example.com/offer", "p:text", "Sale"));
        drain();
        // This drops the request sent when the push was received, so requests.get(0) below is the
        // click.
        requests.clear();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        Intent started = clickOn(shadowOf(notification.contentIntent).getSavedIntent());

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), started.getData());
        assertEquals("Sale", started.getStringExtra(PushManager.PROPERTY_TEXT));
        // The started intent must carry FLAG_ACTIVITY_NEW_TASK as well as the push text.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        drain();
        Map<String, String> click = params(requests.get(0));
        assertEquals("CLICK", click.get("_et"));
        assertEquals("b7", click.get("_bi"));
    }

    @Test
    public void destinationsAreTriedInOrderDownToTheLauncher() throws Exception {
        // With nothing written, an unknown destination falls back to the launcher activity.
        assertEquals(MainActivity.class.getName(), clickOn("unknown").getComponent().getClassName());

        PushPreferences.newBuilder()
                .addClickDestinationIntent("offer", MainActivity.class)
                .addClickDestinationIntent("map", "ACTION_VIEW", "geo:1,2")
                .addClickDestinationIntent("dial", "android.intent.action.DIAL", null)
                .setDestinationIntent(Activity.class)
                .build().writeToPreferences(app);

        assertEquals(MainActivity.class.getName(), clickOn("offer").getComponent().getClassName());
        // A named destination with an action and data gives an intent with that action and the
        // data parsed as a Uri.
        Intent map = clickOn("map");
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(Uri.parse("geo:1,2"), map.getData());
        assertEquals(Intent.ACTION_DIAL, clickOn("dial").getAction());
        // A destination that is not a configured name but is a URL opens with that URL as its
        // data.
        assertEquals("http://example.com", clickOn("http://example.com").getDataString());
        assertEquals(Activity.class.getName(), clickOn("unknown").getComponent().getClassName());
        // A blank destination is treated like an unknown one and reaches the configured default
        // class.
        assertEquals(Activity.class.getName(), clickOn(" ").getComponent().getClassName());

        PushPreferences.newBuilder().setDestinationIntent("android.intent.action.VIEW", "geo:3,4").build()
                .writeToPreferences(app);
        // The class default is removed by hand, so the action-and-data default is what an unknown
        // destination now falls to.
        prefs.edit().remove("destinationClass").commit();
        assertEquals("geo:3,4", clickOn("unknown").getDataString());
    }
}
