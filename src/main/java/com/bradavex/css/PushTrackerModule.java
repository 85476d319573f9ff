/*
 * Bridges push-registration callbacks into React Native JavaScript. The module stores the latest
 * device id and token in fields and forwards each one as a device event whose payload holds a
 * single "value" key. Callbacks, the setters and the two @ReactMethod getters all read and write
 * the same two fields, and the getters re-emit whatever value is currently held, including null.
 * When a device id arrives, a non-empty registration id already stored by PushApplicationHelper is
 * also taken as the token and emitted. Events are sent only once the JS bridge is active; earlier
 * ones are dropped.
 */
package com.bradavex.css;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvabex.push.tracker.OnGarvabexRegistrationReceiver;
import com.garvabex.push.tracker.PushApplicationHelper;
import com.garvabex.push.tracker.PushTracker;

public class PushTrackerModule extends ReactContextBaseJavaModule implements OnGarvabexRegistrationReceiver {

    /**
     * Null until a callback or setDeviceId assigns it; both receivers write it.
     */
    private String deviceId;
    private String token;
    /**
     * Kept so that PushApplicationHelper can be asked for a stored registration id when a device
     * id arrives.
     */
    private ReactApplicationContext context;

    PushTrackerModule(ReactApplicationContext context) {
        super(context);

        this.context = context;

        // Writes the same fields as the module's own callbacks, but emits no onDeviceReceive
        // event, and its onTokenReceive emits nothing at all.
        OnGarvabexRegistrationReceiver regReceiver =
                new OnGarvabexRegistrationReceiver() {
                    @Override
                    public void onDeviceReceive(String s) {
                        Log.d("PushTrackerModule", "onDeviceReceive ANON -> " + s);
                        Log.d("PushTrackerModule", "before update: " + deviceId);
                        deviceId = s;
                        Log.d("PushTrackerModule", "after update: " + deviceId);

                        // Use a registration token already stored locally, if any
                        String tokenFromRepo = PushApplicationHelper.getRegistrationId(context);
                        // TextUtils.isEmpty is true for both null and "", so neither value
                        // overwrites the current token.
                        if (!TextUtils.isEmpty(tokenFromRepo)) {
                            token = tokenFromRepo;
                            sendEvent("onTokenReceive", token);
                        }
                    }

                    @Override
                    public void onTokenReceive(String s) {
                        Log.d("PushTrackerModule", "onTokenReceive ANON -> " + s);
                        Log.d("PushTrackerModule", "before update TOKEN: " + token);
                        token = s;
                        Log.d("PushTrackerModule", "after update TOKEN: " + token);
                    }
                };
        // Both receivers are handed over in turn, with the module itself last; which of them gets
        // callbacks is decided inside PushTracker.
        PushTracker.setOnGarvabexRegistrationReceiver(regReceiver);
        PushTracker.setOnGarvabexRegistrationReceiver(this);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onDeviceReceive(String deviceId) {
        Log.d("PushTrackerModule", "onDeviceReceive -> " + deviceId);
        setDeviceId(deviceId);
        sendEvent("onDeviceReceive", deviceId);

        // Use a registration token already stored locally, if any
        String tokenFromRepo = PushApplicationHelper.getRegistrationId(context);
        // The device event is emitted first, so a JS listener sees the id before the stored token.
        if(!TextUtils.isEmpty(tokenFromRepo)) {
            token = tokenFromRepo;
            sendEvent("onTokenReceive", tokenFromRepo);
        }
    }

    @Override
    public void onTokenReceive(String token) {
        Log.d("PushTrackerModule", "onTokenReceive -> " + token);
        setToken(token);
        sendEvent("onTokenReceive", token);
    }

    /**
     * Emits the current id as an event as well as returning it; before any id has arrived this
     * emits a null value.
     */
    @ReactMethod
    public String getDeviceId() {
        Log.d("PushTrackerModule", "getDeviceId: " + deviceId);
        sendEvent("onDeviceReceive", deviceId);
        return deviceId;
    }

    @ReactMethod
    public String getDeviceToken() {
        Log.d("PushTrackerModule", "getDeviceToken: " + token);
        sendEvent("onTokenReceive", token);
        return token;
    }

    @Override
    public String getName() {
        return "PushTrackerModule";
    }

    /**
     * Cached after the first successful lookup, so later events skip the lookup.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = null;

    /**
     * sendEvent("onTokenReceive", "abc") emits the event onTokenReceive with the payload
     * {"value":"abc"}.
     */
    private void sendEvent(String eventName, String eventMessage) {

        WritableMap params = Arguments.createMap();
        params.putString("value", eventMessage);

        if (mEmitter == null) {
            ReactContext reactContext = getReactApplicationContext();
            // Without an active catalyst instance the emitter stays null and this event is lost
            // rather than queued; the lookup is retried on the next call.
            if (reactContext.hasActiveCatalystInstance()) {
                mEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            }
        }
        if (mEmitter != null) mEmitter.emit(eventName, params);
    }
}
