/*
 * Immutable registration payload made of eight strings. They are passed to the Builder's
 * positional constructor, copied into the DTO and serialized with org.json in toJSON. Only six
 * fields have getters; installTime and lastUpdateTime reach callers only through the JSON output.
 */
package com.garvabex.push.dto;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value object que será utilizado para registrar um dispositivo(device)
 * para receber push notification.
 *
 * {
 * "registrationId":"ffsdfsdfsdfsdfsdfsfsdfsdf",
 * "senderId":"123456",
 * "appName":"Application Name",
 * "appPackage":"com.company.application",
 * "appVersionCode":"0.0.1",
 * "appVersionName":"alpha",
 * "installTime":"xxxxxxx",
 * "lastUpdateTime":"yyyyyyyy"
 * }
 */
public class RegisterDTO implements Serializable {

    /**
     * All fields are final and set once from the Builder; nothing here checks them for null or
     * format.
     */
    private final String
            registrationId,
            senderId,
            appName,
            appPackage,
            appVersionCode,
            appVersionName
            ,installTime,lastUpdateTime;

    public String getRegistrationId() {
        return registrationId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    /**
     * Copies every builder field, so the DTO does not depend on the builder after construction.
     */
    public RegisterDTO(Builder builder) {
        registrationId = builder.registrationId;
        senderId = builder.senderId;
        appName = builder.appName;
        appPackage = builder.appPackage;
        appVersionCode = builder.appVersionCode;
        appVersionName = builder.appVersionName;
        installTime = builder.installTime;
        lastUpdateTime = builder.lastUpdateTime;
    }

    /**
     * org.json's put with a null value drops the key, so a null field is absent from the output
     * rather than written as null. The keys are literals and the values are Strings, so the catch
     * covers only a JSONException from put. In that case the stack trace is printed and the keys
     * already added are still returned.
     */
    public String toJSON() {
        JSONObject js = new JSONObject();
        try {
            js.put("registrationId",registrationId);
            js.put("senderId",senderId);
            js.put("appName",appName);
            js.put("appPackage",appPackage);
            js.put("appVersionCode",appVersionCode);
            js.put("appVersionName",appVersionName);
            js.put("installTime",installTime);
            js.put("lastUpdateTime",lastUpdateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }

    public static class Builder {

        private final String
                registrationId,
                senderId,
                appName,
                appPackage,
                appVersionCode,
                appVersionName
                ,installTime,lastUpdateTime;


        /**
         * All eight parameters are Strings and are taken by position, so swapping two arguments
         * still compiles and silently mislabels both values. For example, Builder("tok", "123",
         * "App", "com.x", "1", "alpha", "10", "20") sets registrationId "tok" and lastUpdateTime
         * "20".
         */
        public Builder(String registrationId, String senderId, String appName, String appPackage, String appVersionCode, String appVersionName, String installTime, String lastUpdateTime) {
            this.registrationId = registrationId;
            this.senderId = senderId;
            this.appName = appName;
            this.appPackage = appPackage;
            this.appVersionCode = appVersionCode;
            this.appVersionName = appVersionName;
            this.installTime = installTime;
            this.lastUpdateTime = lastUpdateTime;
        }

        public RegisterDTO build() {
            return new RegisterDTO(this);
        }

    }

}
