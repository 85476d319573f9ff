package com.facebook.react.uimanager;

/**
 * Stand-in for React Native's manager of a native view that JavaScript lays out.
 */
public abstract class ViewManager {
}
