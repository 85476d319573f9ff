package com.facebook.react.bridge;

/**
 * Stand-in for React Native's map that is handed to JavaScript as an object.
 */
public interface WritableMap {
    void putString(String key, String value);

    String getString(String key);
}
