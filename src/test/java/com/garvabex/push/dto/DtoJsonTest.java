/*
 * Checks the JSON that the three DTO builders write. RegisterDTO's output is parsed and checked
 * field by field. TagDTO and EventDTO output is compared as exact strings, so their field order
 * and the quoting of the event time as a string are part of what is tested.
 */
package com.garvabex.push.dto;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class DtoJsonTest {

    @Test
    public void registerTagAndEventAreWrittenAsJson() throws Exception {
        JSONObject register = new JSONObject(new RegisterDTO.Builder("reg", "sender", "CSS", "com.bradavex.css",
                "101", "1.8", "1000", null).build().toJSON());
        assertEquals("reg", register.getString("registrationId"));
        assertEquals("sender", register.getString("senderId"));
        assertEquals("CSS", register.getString("appName"));
        assertEquals("com.bradavex.css", register.getString("appPackage"));
        assertEquals("101", register.getString("appVersionCode"));
        assertEquals("1.8", register.getString("appVersionName"));
        assertEquals("1000", register.getString("installTime"));
        // The output has exactly seven keys, so nothing is written beyond the fields checked
        // above.
        assertEquals(7, register.length());

        assertEquals("{\"registrationId\":\"r1\",\"tag\":\"automotive\"}", new TagDTO.Builder("automotive", "r1").build().toJson());
        assertEquals("{\"registrationId\":\"r1\",\"event\":\"RESUME\",\"eventDate\":\"1000\"}",
                new EventDTO.Builder("r1", 1000L, EventDTO.Events.RESUME.name()).build().toJson());
    }
}
