package com.bradavex.css;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvabex.push.server.TrackerServer;
import com.garvabex.push.tracker.PushTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric boots MainApplication from the manifest, the push URL
 * points at the tracker stand-in on this machine, and JavaScript's part of React Native is played
 * by a receiver that prints each event. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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

        // the tracker answers on a background thread; its answers are handled on the main one
        for (int i = 0; i < 600 && (tracker.getRequests().size() < 2 || PushTracker.getDeviceId(app) == null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("tracker got " + tracker.getRequests().size() + " requests");
        System.out.println("device id stored: " + PushTracker.getDeviceId(app));
        System.out.println("push token stored: " + PushTracker.getPushToken(app));
        System.out.println("getDeviceId returned " + module.getDeviceId());
        System.out.println("getDeviceToken returned " + module.getDeviceToken());
        tracker.stop();
    }
}
