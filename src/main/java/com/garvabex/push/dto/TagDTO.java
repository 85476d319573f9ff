package com.garvabex.push.dto;

import java.io.Serializable;

/**
 * Value object que será utilizado para registrar tags para um dispositivo(device)
 * para receber push notification baseado em seu interesse.
 *
 * {
 * "tag":"automotive",
 * "registrationId":"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
 * }
 */
public class TagDTO implements Serializable {

    private final String
            registrationId,
            tag;

    public TagDTO(Builder builder) {
        registrationId = builder.registrationId;
        tag = builder.tag;
    }

    public String getTag() {
        return tag;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String toJson() {
        // For example, tag "automotive" and registrationId "r1" give
        // {"registrationId":"r1","tag":"automotive"}.
        return "{\"registrationId\":\"" + registrationId + "\",\"tag\":\"" + tag + "\"}";
    }

    public static class Builder {

        private final String registrationId, tag;

        /**
         * Takes tag first, the reverse of the field and JSON order, and swapped arguments still
         * compile.
         */
        public Builder(String tag, String registrationId) {
            this.registrationId = registrationId;
            this.tag = tag;
        }

        public TagDTO build() {
            return new TagDTO(this);
        }

    }

}
