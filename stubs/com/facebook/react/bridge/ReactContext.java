package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for React Native's context, whose bridge needs native libraries and a JavaScript engine
 * that don't load on the JVM. The host attaches the JavaScript side that receives emitted events;
 * the catalyst instance counts as active once one is attached.
 */
public class ReactContext extends ContextWrapper {

    private JavaScriptModule javaScriptReceiver;

    public ReactContext(Context base) {
        super(base);
    }

    public void attachJavaScriptReceiver(JavaScriptModule receiver) {
        this.javaScriptReceiver = receiver;
    }

    public boolean hasActiveCatalystInstance() {
        return javaScriptReceiver != null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(javaScriptReceiver);
    }
}
