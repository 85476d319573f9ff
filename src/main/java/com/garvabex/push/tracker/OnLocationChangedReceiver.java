package com.garvabex.push.tracker;

import android.location.Location;

/**
 * interface to return the changed device location
 */
public interface OnLocationChangedReceiver {
    /**
     * Receives the device location that changed.
     */
    void onReceive(Location location);
}
