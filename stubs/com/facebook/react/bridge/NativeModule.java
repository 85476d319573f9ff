package com.facebook.react.bridge;

/**
 * Stand-in for React Native's native module: a Java object JavaScript calls by its name.
 */
public interface NativeModule {
    String getName();
}
