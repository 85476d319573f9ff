/*
 * Encrypts string values with AES in CBC mode and writes them as Base64 text into a private
 * SharedPreferences file. The constructor derives one key from secureKey and keeps it. put then
 * uses that key to encrypt the value and, when encryptKeys is set, as the HMAC-SHA256 key that
 * turns the entry's name into its stored name. Each stored value is a fresh random 16-byte IV
 * followed by the ciphertext.
 */
package com.garvabex.push.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps values encrypted in the SharedPreferences file named preferenceName, with an AES key
 * derived from secureKey. With encryptKeys the entry's key is stored as its HMAC, the same each
 * time, so a later put replaces the entry.
 */
public class SecurePreferences {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // The SHA-256 digest is always 32 bytes, so AES runs with a 256-bit key whatever the
            // length of secureKey. Hashing a null secureKey would throw before any key exists.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF8));
            this.secretKey = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the value encrypted; a null value removes the entry.
     */
    public void put(String key, String value) {
        try {
            String storedKey = key;
            if (encryptKeys) {
                Mac mac = Mac.getInstance("HmacSHA256");
                // The HMAC reuses the AES key bytes as its own key. The same secureKey and entry
                // name therefore always map to the same stored name, which is how a later put or
                // remove finds the entry.
                mac.init(new SecretKeySpec(secretKey.getEncoded(), "HmacSHA256"));
                storedKey = Base64.encodeToString(mac.doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
            }
            if (value == null) {
                // The name is hashed before this check, so a removal finds an entry that was
                // written under its hashed name. commit writes synchronously before put returns.
                preferences.edit().remove(storedKey).commit();
                return;
            }
            // A new random IV is drawn on every put, so storing the same value twice gives
            // different stored text.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // The layout is the IV first, then the ciphertext, so the IV can be recovered from the
            // first 16 bytes. For example, a 5-byte value pads to one 16-byte block, so stored
            // holds 32 bytes, which become 44 Base64 characters.
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            preferences.edit().putString(storedKey, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
