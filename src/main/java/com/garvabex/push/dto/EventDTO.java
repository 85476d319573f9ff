/*
 * Immutable record of an app lifecycle event: an event name, a registration id and a timestamp. It
 * is created through the nested Builder and rendered to JSON text by string concatenation. The
 * Events enum lists RESUME and PAUSE, but the event field is a free String and is not checked
 * against it.
 */
package com.garvabex.push.dto;

import java.io.Serializable;

public class EventDTO implements Serializable {

    private final String event, registrationId;
    private final Long eventDate;

    public Long getEventDate() {
        return eventDate;
    }

    public String getEvent() {
        return event;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public EventDTO(Builder builder) {
        registrationId = builder.registrationId;
        eventDate = builder.eventDate;
        event = builder.event;
    }


    /**
     * Values are inserted as they stand. A null field becomes the quoted text "null", and
     * eventDate is quoted as a string, so 1000L gives "eventDate":"1000".
     */
    public String toJson() {
        return "{" +
                "\"registrationId\":\"" + registrationId + "\"," +
                "\"event\":\"" + event + "\"," +
                "\"eventDate\":" + "\"" + eventDate + "\"}";
    }

    public static class Builder {

        private final String registrationId;
        private final Long eventDate;
        private final String event;

        public Builder(String registrationId, Long eventDate, String event) {
            this.registrationId = registrationId;
            this.eventDate = eventDate;
            this.event = event;
        }

        public EventDTO build() {
            return new EventDTO(this);
        }
    }

    public enum Events {
        RESUME,
        PAUSE
    }

}
