/*
 * Runs the app's startup against a local tracker server and checks what it leaves behind: the
 * requests sent, the stored preferences, the notification channels and the events that reach
 * JavaScript through React Native. startWithTracker starts the push session pointed at the server
 * and calls drain before anything is asserted. app, prefs and drain come from TrackerTestBase.
 * Each test instance creates its own server, and stopTracker stops it after each test.
 */
package com.bradavex.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvabex.push.server.TrackerServer;
import com.garvabex.push.tracker.OnGarvabexRegistrationReceiver;
import com.garvabex.push.tracker.PushTracker;
import com.garvabex.push.tracker.SecurePreferences;
import com.garvabex.push.tracker.TrackerTestBase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AppStartTest extends TrackerTestBase {

    private final TrackerServer tracker;

    /**
     * JUnit builds a new instance for every test method, so each test gets a fresh server and sees
     * only its own requests.
     */
    public AppStartTest() throws Exception {
        tracker = new TrackerServer();
    }

    @After
    public void stopTracker() {
        tracker.stop();
    }

    private void startWithTracker() throws Exception {
        PushTracker.sessionStartWithPush(app, BuildConfig.PUSH_TRACKER_APP_KEY, BuildConfig.PUSH_TRACKER_APP_SECRET,
                BuildConfig.PUSH_TRACKER_SENDER_ID, tracker.getUrl());
        // Every assertion in this class follows this drain, which the tests rely on to complete
        // the requests and stored values that the start triggers.
        drain();
    }

    @Test
    public void startTracksInstallThenSessionAndStoresTheTrackersDeviceId() throws Exception {
        assertTrue(app instanceof MainApplication);
        final List<String> deviceIds = new ArrayList<String>();
        PushTracker.setOnGarvabexRegistrationReceiver(new OnGarvabexRegistrationReceiver() {
            public void onTokenReceive(String token) {
            }

            public void onDeviceReceive(String deviceId) {
                deviceIds.add(deviceId);
            }
        });

        startWithTracker();

        List<TrackerServer.Request> requests = tracker.getRequests();
        // The first start sends exactly two requests, in order: INSTALL, then an EVENT named
        // pushSessionStart.
        assertEquals(2, requests.size());
        TrackerServer.Request install = requests.get(0);
        assertEquals("POST", install.method);
        assertEquals("INSTALL", install.params.get("_et"));
        assertEquals(BuildConfig.PUSH_TRACKER_SENDER_ID, install.params.get("_apid"));
        assertEquals(BuildConfig.PUSH_TRACKER_APP_KEY, install.params.get("_ak"));
        assertEquals("1.8", install.params.get("_av"));
        String credentials = BuildConfig.PUSH_TRACKER_APP_KEY + ":" + BuildConfig.PUSH_TRACKER_APP_SECRET;
        // The install request carries HTTP Basic authorization built from key:secret,
        // Base64-encoded without line wraps.
        assertEquals("Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP), install.authorization);
        assertEquals("EVENT", requests.get(1).params.get("_et"));
        assertEquals("pushSessionStart", requests.get(1).params.get("_en"));

        String deviceId = PushTracker.getDeviceId(app);
        assertNotNull(deviceId);
        // The registration receiver is called more than once during start. The second call carries
        // the device id that ends up stored.
        assertEquals(deviceId, deviceIds.get(1));
        assertTrue(prefs.getBoolean("ServerUpdated", false));
        assertEquals("1.8", prefs.getString("AppVersion", null));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, PushTracker.getPushToken(app));
        // Two keys that differ only in case hold different things. AppVersion holds the version
        // name "1.8", and appVersion holds the version code 101.
        assertEquals(101, prefs.getInt("appVersion", 0));
        assertEquals(token, requests.get(1).params.get("_tok"));

        assertEquals(BuildConfig.PUSH_TRACKER_APP_KEY, prefs.getString("AppKey", null));
        assertTrue(prefs.getBoolean("UseLocation", false));
        // No stored value equals the plain client secret.
        assertFalse(prefs.getAll().containsValue(BuildConfig.PUSH_TRACKER_APP_SECRET));
        int entries = prefs.getAll().size();
        // Opening SecurePreferences with the stored AppSecret value as its key, with hashed names,
        // and removing "secret" drops the entry count by one. This proves that an encrypted entry
        // existed under the hashed name of "secret".
        new SecurePreferences(app, "PushTracker", prefs.getString("AppSecret", null), true).put("secret", null);
        assertEquals("the encrypted client secret was stored", entries - 1, prefs.getAll().size());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Start creates two channels, one with badges and one without; the no-badge channel's id
        // and name carry extra suffixes.
        assertEquals("Push Vendorly", notifications.getNotificationChannel("1.6.7").getName());
        assertEquals("Push Vendorly No Badge", notifications.getNotificationChannel("1.6.7_NoBadge").getName());

        // the tracker has confirmed the install: a later start only tracks the session
        tracker.getRequests().clear();
        startWithTracker();
        // requests is still the server's live list, cleared just above. It now holds only the
        // second start's single request, and the device id is unchanged.
        assertEquals(1, requests.size());
        assertEquals("pushSessionStart", requests.get(0).params.get("_en"));
        assertEquals(deviceId, PushTracker.getDeviceId(app));
    }

    @Test
    public void deviceIdAndTokenReachJavaScript() throws Exception {
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        final List<String> events = new ArrayList<String>();
        reactContext.attachJavaScriptReceiver(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            public void emit(String eventName, Object data) {
                // Each event is recorded as name=value, taken from the "value" string of the
                // event's map.
                events.add(eventName + "=" + ((WritableMap) data).getString("value"));
            }
        });
        // The module is created before the start, so the events that the start sends reach the
        // receiver.
        PushTrackerModule module = (PushTrackerModule) new PushTrackerPackage().createNativeModules(reactContext).get(0);

        startWithTracker();

        String deviceId = PushTracker.getDeviceId(app);
        String token = PushTracker.getPushToken(app);
        assertEquals("onDeviceReceive=" + deviceId, events.get(0));
        assertEquals("onTokenReceive=" + token, events.get(1));
        events.clear();
        assertEquals(deviceId, module.getDeviceId());
        assertEquals(token, module.getDeviceToken());
        // Calling the two getters emits their events again, device first, then token, and also
        // returns the stored values.
        assertEquals("[onDeviceReceive=" + deviceId + ", onTokenReceive=" + token + "]", events.toString());
    }
}
