package com.garvabex.push.tracker;

/**
 * interface to return request url
 */
interface OnTestingReceiver {
    void onRegisterTesting(String registrationUrl);
    /**
     * Gets the full query URL instead of the request being sent.
     */
    void onRequestTesting(String url);
}
