/*
 * Encrypts text and decrypts it back. The input is run through VRC4, keyed with the VMD5 digest of
 * ENCRYPT_HASH, then Base64-encoded with the seven-character ENCRYPT_B64_V0 tag in front.
 */
package com.evvavio.vcm;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

class VCMCryption {

    public static final String ENCRYPT_HASH = "CSI-VIGIL";
    public static final String ENCRYPT_B64_V0 = "CSIB640";

    private static final VCMCryption ourInstance = new VCMCryption();

    static VCMCryption getInstance() {
        return ourInstance;
    }

    private VCMCryption() {
    }

    /**
     * Any exception is printed and turns the result into an empty string.
     */
    static String encrypt(String text, int version) {
        String ret = "";
        try {
            byte[] bPwdHash = VMD5.stringToMD5D(ENCRYPT_HASH);  // hash

            byte[] inputArray = text.getBytes("UTF-8");
            byte[] encArray = VRC4.encrypt(bPwdHash, bPwdHash.length, inputArray, inputArray.length);

            String base64 =  Base64.encodeToString(encArray, Base64.DEFAULT);
            ret = ENCRYPT_B64_V0 + base64;

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The first seven characters must equal ENCRYPT_B64_V0, or null is returned. The characters
     * from 7 up to len are Base64-decoded and run through VRC4 with the same key.
     */
    static byte[] decrypt(byte[] data, int len) {

        String textVersion = "";
        try {
            String str = new String(data, "UTF-8");
            textVersion = str.substring(0,7);
            str = str.substring(7,len);

            if ( !textVersion.equals(ENCRYPT_B64_V0) )
                return null;

            byte[] bPwdHash = VMD5.stringToMD5D(ENCRYPT_HASH);  // hash
            byte[] encryptArray = Base64.decode(str, Base64.DEFAULT);
            return VRC4.decrypt(bPwdHash,bPwdHash.length,encryptArray,encryptArray.length);
        } catch (UnsupportedEncodingException ee) {
            ee.printStackTrace();
        }
        return null;
    }
}
