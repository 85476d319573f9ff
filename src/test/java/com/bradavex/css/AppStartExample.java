package com.bradavex.css;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvabex.push.server.TrackerServer;
import com.garvabex.push.tracker.PushTracker;
import com.garvabex.push.tracker.TrackerTestBase;

import org.junit.Test;

/**
 * The README's start command: Robolectric boots MainApplication from the manifest, the push URL
 * points at the tracker stand-in on this machine, and JavaScript's part of React Native is played
 * by a receiver that prints each event. Not part of the default test run.
 */
public class AppStartExample extends TrackerTestBase {

    @Test
    public void start() throws Exception {
        TrackerServer tracker = new TrackerServer();
        PushTracker.sessionStartWithPush(app, BuildConfig.PUSH_TRACKER_APP_KEY, BuildConfig.PUSH_TRACKER_APP_SECRET,
                BuildConfig.PUSH_TRACKER_SENDER_ID, tracker.getUrl());

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.attachJavaScriptReceiver(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            public void emit(String eventName, Object data) {
                System.out.println("JavaScript got " + eventName + " " + data);
            }
        });
        PushTrackerModule module = (PushTrackerModule) new PushTrackerPackage().createNativeModules(reactContext).get(0);

        drain();
        System.out.println("tracker got " + tracker.getRequests().size() + " requests");
        System.out.println("device id stored: " + PushTracker.getDeviceId(app));
        System.out.println("push token stored: " + PushTracker.getPushToken(app));
        System.out.println("getDeviceId returned " + module.getDeviceId());
        System.out.println("getDeviceToken returned " + module.getDeviceToken());
        tracker.stop();
    }
}
