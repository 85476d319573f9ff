package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * Stand-in for React Native's factory of the values handed to JavaScript.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new JavaMap();
    }

    private static class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public String getString(String key) {
            return (String) get(key);
        }
    }
}
