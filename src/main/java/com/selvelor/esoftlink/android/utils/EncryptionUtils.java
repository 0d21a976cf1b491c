/*
 * Encrypts and decrypts strings with Tink AEAD through a single enum instance. init loads or
 * creates an AES256-EAX keyset kept in shared preferences, wrapped by an Android Keystore master
 * key, and caches its Aead primitive. attemptEncrypt and attemptDecrypt then convert between UTF-8
 * text and Base64 ciphertext, so init must run first. Every failure is logged and the input string
 * is returned unchanged instead of an exception being thrown.
 */
package com.selvelor.esoftlink.android.utils;

import android.content.Context;
import android.util.Base64;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadKeyTemplates;
import com.google.crypto.tink.config.TinkConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

public enum EncryptionUtils {
    INSTANCE;

    private static final String TINK_KEYSET_NAME = "encrypted_atome_keyset_name";
    private static final String PREF_FILE_NAME = "encrypted_atome_file";
    private static final String MASTER_KEY_URI = "android-keystore://atome_keystore_encrypted_key";

    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
    private static final byte[] EMPTY_ASSOCIATED_DATA = new byte[]{};

    /**
     * Stays null until init succeeds; both attempt methods read it, and a NullPointerException
     * from a null value is caught there like any other failure.
     */
    private Aead aead;

    public void init(Context context) {
        try {
            // Tink registration has to come before getPrimitive, or no AEAD key manager is
            // available for the keyset.
            TinkConfig.register();
            KeysetHandle handle = getOrGenerateNewKeysetHandle(context);
            aead = handle.getPrimitive(Aead.class);
        } catch (GeneralSecurityException | IllegalAccessError | IOException e) {
            // After a failure aead keeps its previous value, which is null on a first call, so
            // later calls pass text through unchanged.
            Crashlytics.logException(e);
        }
    }

    public String attemptEncrypt(String decrypted) {
        String encrypted = decrypted;
        try {
            // Base64.DEFAULT wraps output lines, and base64Decode accepts that same form.
            encrypted = base64Encode(aead.encrypt(decrypted.getBytes(CHARSET_UTF8), EMPTY_ASSOCIATED_DATA));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return encrypted;
    }

    public String attemptDecrypt(String encrypted) {
        String decrypted = "";
        try {
            decrypted = new String(aead.decrypt(base64Decode(encrypted), EMPTY_ASSOCIATED_DATA), CHARSET_UTF8);
        } catch (Exception e) {
            // Input that is not valid ciphertext, such as plain text, comes back as it was given.
            decrypted = encrypted;
            Crashlytics.logException(e);
        }

        return decrypted;
    }

    /**
     * Reads the keyset stored under TINK_KEYSET_NAME in the PREF_FILE_NAME preferences, or
     * generates and stores one if it is absent. Renaming either name or the master key URI makes
     * values encrypted earlier undecryptable.
     */
    private KeysetHandle getOrGenerateNewKeysetHandle(Context context) throws IOException, GeneralSecurityException {
        return new AndroidKeysetManager.Builder()
                .withSharedPref(context, TINK_KEYSET_NAME, PREF_FILE_NAME)
                .withKeyTemplate(AeadKeyTemplates.AES256_EAX)
                .withMasterKeyUri(MASTER_KEY_URI).build().getKeysetHandle();
    }

    private static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static byte[] base64Decode(String b64) {
        return Base64.decode(b64, Base64.DEFAULT);
    }
}
