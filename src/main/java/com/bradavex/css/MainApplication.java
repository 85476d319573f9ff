package com.bradavex.css;

import android.app.Application;

import com.garvabex.push.tracker.PushTracker;

/**
 * The app's Application: starts the push session with the tracker settings of BuildConfig.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PushTracker.sessionStartWithPush(this, BuildConfig.PUSH_TRACKER_APP_KEY,
                BuildConfig.PUSH_TRACKER_APP_SECRET, BuildConfig.PUSH_TRACKER_SENDER_ID);
    }
}
