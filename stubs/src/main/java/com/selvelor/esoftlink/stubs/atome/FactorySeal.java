/*
 * The sealing that the Atome key stand-in and the REST server stand-in share: what the key sends for
 * the server only (its PRM and CID) and what the server gives the key through the app (the Wi-Fi
 * SSID and passphrase). AES with a factory key, after one byte giving the count of 16-byte blocks,
 * so that a receiver of chunked writes knows when it has it all.
 */
package com.selvelor.esoftlink.stubs.atome;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class FactorySeal {

    private static final byte[] FACTORY_KEY = "atome-factory-16".getBytes(StandardCharsets.US_ASCII);

    private FactorySeal() {
    }

    /** Seals bytes with the factory key: one byte giving the count of 16-byte blocks, then the blocks. */
    public static byte[] seal(byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(FACTORY_KEY, "AES"));
            byte[] blocks = cipher.doFinal(plain);
            byte[] sealed = new byte[blocks.length + 1];
            sealed[0] = (byte) (blocks.length / 16);
            System.arraycopy(blocks, 0, sealed, 1, blocks.length);
            return sealed;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What seal sealed, or null when the bytes were not sealed with the factory key. */
    public static byte[] open(byte[] sealed) {
        if (sealed == null || sealed.length < 17 || sealed.length != 1 + 16 * (sealed[0] & 0xFF)) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(FACTORY_KEY, "AES"));
            return cipher.doFinal(sealed, 1, sealed.length - 1);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
