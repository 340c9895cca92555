package com.evvavio.library.common;

import com.evvavio.vcm.VCMCryptionBridge;

/**
 * The cipher for stored credentials and for the "jsonkey" bodies sent to the push server: the
 * project's VCM cipher (RC4 keyed with an MD5 hash, Base64, with a version prefix). The same text
 * always gives the same result, so stored values can be looked up by their encrypted form.
 * null stays null.
 */
public class Encryption {

    public static String Encrypt(String text) {
        if (text == null) {
            return null;
        }
        return VCMCryptionBridge.encrypt(text);
    }

    /**
     * Text that is not in encrypted form (e.g. an empty column) comes back unchanged.
     */
    public static String Decrypt(String text) {
        if (text == null) {
            return null;
        }
        String plain = VCMCryptionBridge.decrypt(text);
        return plain == null ? text : plain;
    }
}
