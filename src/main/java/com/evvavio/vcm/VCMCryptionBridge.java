package com.evvavio.vcm;

import java.nio.charset.StandardCharsets;

/**
 * Opens the package-private VCMCryption to library.common.Encryption, which uses the same cipher
 * for the credentials it stores and the bodies it sends to the push server.
 */
public final class VCMCryptionBridge {

    private VCMCryptionBridge() {
    }

    public static String encrypt(String text) {
        return VCMCryption.encrypt(text, 0);
    }

    /**
     * Returns the plain text, or null when the text is not in VCMCryption's form.
     */
    public static String decrypt(String text) {
        if (!text.startsWith(VCMCryption.ENCRYPT_B64_V0)) {
            return null;
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] plain = VCMCryption.decrypt(data, data.length);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }
}
