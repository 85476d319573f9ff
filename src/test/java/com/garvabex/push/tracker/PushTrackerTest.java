/*
 * Covers the requests PushTracker sends: session starts with and without push, page views and
 * events with their parameters, custom tracker URLs, the install and update rules, referrer
 * parameters, the hour sent, stored visitor records, retries against an unreachable tracker, and a
 * success reply with no body. Most tests use captureRequests, which collects each request as a URL
 * string, and drain before reading it; params turns such a URL into its parameter map. Two tests
 * start a local server instead.
 */
package com.garvabex.push.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.garvabex.push.server.TrackerServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class PushTrackerTest extends TrackerTestBase {

    /**
     * Every captured request goes to this default endpoint. Setting a custom URL adds a second
     * request rather than replacing the first.
     */
    private static final String DEFAULT_URL = "https://push.tracker.example/event";

    @Test
    public void sessionWithoutPushTracksInstallAndSessionStartWithoutSecret() throws Exception {
        // Clears the shared tracker instance, so sessionStart begins without earlier state.
        PushTracker.instance = null;
        PushTracker.sessionStart(app, "tracker-id", false);
        TrackerServer tracker = new TrackerServer();
        try {
            PushTracker.setPushUrl(tracker.getUrl());
            // The install request carries "tracker-id" from the first call, not "other-id", and
            // the false argument of the first call is stored as UseLocation false.
            PushTracker.sessionStart(app, "other-id");
            drain();
            List<TrackerServer.Request> requests = tracker.getRequests();
            assertEquals("INSTALL", requests.get(0).params.get("_et"));
            assertEquals("tracker-id", requests.get(0).params.get("_ak"));
            assertEquals("sessionStart", requests.get(1).params.get("_en"));
            // No secret was given, so the request has no Authorization header.
            assertNull(requests.get(1).authorization);
            assertFalse(prefs.getBoolean("UseLocation", true));
        } finally {
            tracker.stop();
        }
    }

    @Test
    public void pageViewsAndEventsCarryTheirFieldsAndEveryCommonParameter() throws Exception {
        List<String> requests = captureRequests();
        // A custom variable set once is sent as _cvar with the requests tracked after it, as the
        // click request below shows.
        PushTracker.setCustomVariable(app, "color", "red");

        PushTracker.trackPageView(app, "Home");
        PushTracker.trackEvent(app, "Signed up");
        PushTracker.trackEvent(app, PushTrackerBack.EventType.CLICK, "category", "broadcast", "label", "value");
        drain();

        assertEquals(3, requests.size());
        Map<String, String> pageView = params(requests.get(0));
        assertEquals("PAGE_VIEW", pageView.get("_et"));
        assertEquals("Home", pageView.get("_en"));
        Map<String, String> event = params(requests.get(1));
        assertEquals("EVENT", event.get("_et"));
        assertEquals("Signed up", event.get("_en"));
        Map<String, String> click = params(requests.get(2));
        assertEquals("CLICK", click.get("_et"));
        assertEquals("broadcast", click.get("_bi"));
        assertEquals("label", click.get("_ri"));
        assertEquals("value", click.get("_dri"));
        // Parameters checked on the click request; each must be present, whatever its value.
        for (String name : new String[] {"_sv", "_ak", "_av", "rec", "r", "h", "m", "s", "_id", "_idts", "_idvc",
                "_idn", "_viewts", "res", "_di", "_tok", "_dv", "_dn", "_tz", "_an_sdk"}) {
            assertTrue(name, click.containsKey(name));
        }
        assertEquals("android", click.get("_dp"));
        assertEquals(PushApplicationHelper.getDevicePlatformId(app), click.get("_di"));
        assertEquals("{\"0\":[\"color\",\"red\"]}", click.get("_cvar"));
        // A request to the default URL is the URL, then '?', then the parameters.
        assertTrue(requests.get(0).startsWith(DEFAULT_URL + "?"));
    }

    @Test
    public void customTrackerUrlGetsEveryRequestBesideTheDefaultOne() throws Exception {
        List<String> requests = captureRequests();
        PushTracker.sessionStartWithPush(app, "key", "secret", "sender", "https://custom.example/t?x=1");
        assertEquals("https://custom.example/t?x=1", PushTracker.getPushUrl());
        drain();
        requests.clear();
        PushTracker.trackEvent(app, "one");
        drain();
        assertEquals(2, requests.size());
        // The custom URL already has a query, so the parameters are appended after '&' instead of
        // '?'. For example, "?x=1" becomes "?x=1&…".
        assertTrue(requests.get(0).startsWith("https://custom.example/t?x=1&"));
        assertTrue(requests.get(1).startsWith(DEFAULT_URL + "?"));

        // the default URL's own text as custom URL is no second tracker
        requests.clear();
        // new String makes a different object with the same text. Only one request follows, so
        // URLs are compared by content, not by reference.
        PushTracker.setPushUrl(new String(DEFAULT_URL));
        PushTracker.trackEvent(app, "two");
        drain();
        assertEquals(1, requests.size());
    }

    @Test
    public void installIsTrackedUntilConfirmedThenUpdateOnANewVersionOnly() throws Exception {
        List<String> requests = captureRequests();
        // Trace of the three starts. First, AppVersion is "1.8" but ServerUpdated is unset, which
        // gives INSTALL and a session start: requests 0 and 1. Second, the install is confirmed
        // and the version is unchanged, which gives only a session start: request 2. Third, the
        // stored version "1.7" differs from the app's "1.8", which gives UPDATE and a session
        // start: requests 3 and 4. That makes five requests in all.
        prefs.edit().putString("AppVersion", "1.8").commit();
        PushTracker.sessionStartWithPush(app, "key", "secret", "sender");
        prefs.edit().putBoolean("ServerUpdated", true).commit();
        PushTracker.sessionStartWithPush(app, "key", "secret", "sender");
        prefs.edit().putString("AppVersion", "1.7").commit();
        PushTracker.sessionStartWithPush(app, "key", "secret", "sender");
        drain();
        assertEquals(5, requests.size());
        assertEquals("INSTALL", params(requests.get(0)).get("_et"));
        assertEquals("pushSessionStart", params(requests.get(2)).get("_en"));
        assertEquals("UPDATE", params(requests.get(3)).get("_et"));
    }

    @Test
    public void referrerParametersGoWithEveryLaterRequest() throws Exception {
        List<String> requests = captureRequests();
        // The referrer arrives percent-encoded. Its decoded pairs are added to later requests,
        // except gclid, which is left out.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Demail%26gclid%3Dx%26click_id%3D42"));
        drain();
        PushTracker.trackEvent(app, "after install");
        drain();
        Map<String, String> request = params(requests.get(0));
        assertEquals("news", request.get("utm_source"));
        assertEquals("email", request.get("utm_medium"));
        assertEquals("42", request.get("click_id"));
        assertFalse(request.containsKey("gclid"));
    }

    @Test
    public void referrerWithAStrayPercentIsStoredAsItCame() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ads&utm_content=50%off"));
        drain();
        Map<String, String> stored = ReferralReceiver.retrieveReferralParams(app);
        assertEquals("ads", stored.get("utm_source"));
        assertEquals("50%off", stored.get("utm_content"));
    }

    @Test
    public void requestTimeIsSentAsTheHourOfTheDay() throws Exception {
        List<String> requests = captureRequests();
        TimeZone timeZone = TimeZone.getDefault();
        // a zone where it is afternoon now, when the 12-hour clock differs
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that makes the local hour 15. If the UTC hour is 10, then (15 - 10 +
        // 24) % 24 = 5, giving GMT+5. If it is 20, the result is 19, which is over 12, so 19 - 24
        // = -5, giving GMT-5.
        int offset = (15 - utcHour + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
        try {
            PushTracker.trackEvent(app, "afternoon");
            drain();
            int hour = Integer.parseInt(params(requests.get(0)).get("h"));
            // A 12-hour clock would send 3. The range 14 to 16 also allows the hour to roll over
            // between choosing the zone and sending.
            assertTrue("h=" + hour, hour >= 14 && hour <= 16);
        } finally {
            TimeZone.setDefault(timeZone);
        }
    }

    @Test
    public void visitorRecordWithEmptyLastFieldsIsReadBack() throws Exception {
        List<String> requests = captureRequests();
        // The stored record has six dot-separated fields, the last two empty. Its first two fields
        // must still come back as _id and _idts.
        prefs.edit().putString("visitorId", "visitor.1000.0.1000..").commit();
        PushTracker.trackEvent(app, "next");
        drain();
        Map<String, String> request = params(requests.get(0));
        assertEquals("visitor", request.get("_id"));
        assertEquals("1000", request.get("_idts"));
    }

    @Test
    public void unreachableTrackerIsRetriedThenGivenUpWithNothingStored() throws Exception {
        // Drains earlier work first, so the measured time covers only this event.
        drain();
        long before = SystemClock.uptimeMillis();
        PushTracker.trackEvent(app, "lost");
        drain();
        // No server answers at the default URL, so every attempt fails. The exact match of 200000
        // ms shows that the uptime clock advances only by the sleeps, so the test does not wait in
        // real time.
        assertEquals("slept 20, 60 and 120 s between 4 attempts", 200000, SystemClock.uptimeMillis() - before);
        assertNull(PushTracker.getDeviceId(app));
        // Giving up stores nothing: there is no device id and no ServerUpdated key.
        assertFalse(prefs.contains("ServerUpdated"));
    }

    @Test
    public void successWithoutBodyIsStoredAsConfirmed() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // A response length of -1 tells HttpServer to send the headers with no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            PushTracker.sessionStartWithPush(app, "key", "secret", "sender",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/event");
            drain();
            // An empty 204 reply still counts as confirmation: ServerUpdated and the version are
            // stored, but no device id is, since the reply carried none.
            assertTrue(prefs.getBoolean("ServerUpdated", false));
            assertEquals("1.8", prefs.getString("AppVersion", null));
            assertNull(PushTracker.getDeviceId(app));
        } finally {
            server.stop(0);
        }
    }
}
