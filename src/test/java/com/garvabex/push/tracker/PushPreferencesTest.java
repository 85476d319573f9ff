/*
 * Round-trips PushPreferences through the app's preferences. writeToPreferences stores the
 * builder's settings, and readFromPreferences rebuilds them, including classes, click
 * destinations, sound and vibration pattern. The first test also starts a push session to see
 * channels built from the stored values. The second covers nested classes and an empty vibration
 * pattern. The third checks the defaults read back when nothing is stored.
 */
package com.garvabex.push.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.bradavex.css.MainActivity;
import com.bradavex.css.R;

import org.junit.Test;

public class PushPreferencesTest extends TrackerTestBase {

    @Test
    public void writtenPreferencesAreReadBackAndMakeTheChannels() throws Exception {
        PushPreferences.newBuilder().setTitle("Title").setText("Text").setTicker("Ticker")
                .setDestinationIntent("android.intent.action.VIEW", "https://example.com")
                .setDestinationIntent(MainActivity.class)
                .setReceiverDelegateFactory(DelegateFactory.class)
                .addClickDestinationIntent("offer", Activity.class)
                .addClickDestinationIntent("map", "ACTION_VIEW", "geo:1,2")
                .setIcon(7).setColor(0xFF112233).setName("Offers").setDescription("Offer pushes")
                .setGroup("group-id", "Group").setImportance(NotificationManager.IMPORTANCE_HIGH)
                .setLightColor(0xFFFF0000).setLockScreenVisibility(1).enableLights(true).setBypassDnd(true)
                .showBadge(false).setSound(Uri.parse("content://sound/1")).setVibrationPattern(new long[] {0, 100, 200})
                .build().writeToPreferences(app);

        PushPreferences read = PushPreferences.readFromPreferences(app);

        assertEquals("Title", read.getTitle());
        assertEquals("Text", read.getText());
        assertEquals("Ticker", read.getTicker());
        assertEquals("android.intent.action.VIEW", read.getDestinationAction());
        assertEquals("https://example.com", read.getDestinationData());
        assertEquals(MainActivity.class, read.getDestinationClass());
        assertEquals(DelegateFactory.class, read.getReceiverDelegateFactory());
        // A click destination keeps either a class or an action with data, depending on the form
        // of addClickDestinationIntent used.
        assertEquals(Activity.class, read.getClickDestination("offer").getIntentClass());
        assertEquals("ACTION_VIEW", read.getClickDestination("map").getAction());
        assertEquals("geo:1,2", read.getClickDestination("map").getData());
        // A destination name that was never added reads back as null.
        assertNull(read.getClickDestination("other"));
        assertEquals(7, read.getIcon());
        assertEquals(0xFF112233, read.getColor());
        assertEquals("Offer pushes", read.getDescription());
        assertEquals("group-id", read.getGroupId());
        assertEquals("Group", read.getGroupName());
        assertEquals(0xFFFF0000, read.getLightColor());
        assertEquals(1, read.getLockScreenVisibility());
        assertTrue(read.isLightsEnabled() && read.isBypassDndEnabled() && !read.isShowBadgeEnabled());
        assertEquals(Uri.parse("content://sound/1"), read.getSound());
        assertArrayEquals(new long[] {0, 100, 200}, read.getVibrationPattern());

        // an install recreates the channels from them; Android keeps a recreated channel's other settings
        PushTracker.sessionStartWithPush(app, "key", "secret", "sender");
        // The no-badge channel's name is the stored name followed by " No Badge", and its
        // description is the stored description.
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("1.6.7_NoBadge");
        assertEquals("Offers No Badge", channel.getName());
        assertEquals("Offer pushes", channel.getDescription());
    }

    @Test
    public void nestedClassesAndAnEmptyVibrationPatternAreReadBack() {
        // A nested class's binary name contains a dollar sign, as in PushPreferencesTest$Nested.
        // This checks that all three class settings come back from that name.
        PushPreferences.newBuilder().setDestinationIntent(Nested.class).setReceiverDelegateFactory(Nested.class)
                .addClickDestinationIntent("offer", Nested.class).setVibrationPattern(new long[0])
                .build().writeToPreferences(app);

        PushPreferences read = PushPreferences.readFromPreferences(app);

        assertEquals(Nested.class, read.getDestinationClass());
        assertEquals(Nested.class, read.getReceiverDelegateFactory());
        assertEquals(Nested.class, read.getClickDestination("offer").getIntentClass());
        // An empty pattern reads back as null, not as an empty array.
        assertNull(read.getVibrationPattern());
    }

    public static class Nested extends Activity {
    }

    @Test
    public void defaultsWhenNothingIsStored() {
        PushPreferences read = PushPreferences.readFromPreferences(app);

        // With nothing stored, the title and ticker fall back to "CSS", and the text and
        // destination class stay null.
        assertEquals("CSS", read.getTitle());
        assertEquals("CSS", read.getTicker());
        assertNull(read.getText());
        assertNull(read.getDestinationClass());
        assertEquals(R.drawable.ic_launcher, read.getIcon());
        assertEquals("Push Vendorly", read.getName());
        assertEquals("Push Vendorly Group", read.getGroupId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, read.getImportance());
        assertTrue(read.isVibrationEnabled() && read.isShowBadgeEnabled());
        // The default follows Android's vibration pattern form: an initial delay of 0 ms, then
        // alternating on and off times of 250 ms.
        assertArrayEquals(new long[] {0, 250, 250, 250}, read.getVibrationPattern());
        // The default sound is the system's default notification ringtone.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), read.getSound());
    }
}
