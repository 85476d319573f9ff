package com.garvabex.push.tracker;

/**
 * interface to return device token which is received from garvaBex
 *  and device id received after processing this token in garvaBex
 */
public interface OnGarvabexRegistrationReceiver {
   void onTokenReceive(String token);
   /**
    * Called from onPostExecute only when the response has a deviceId.
    */
   void onDeviceReceive(String deviceId);
}
