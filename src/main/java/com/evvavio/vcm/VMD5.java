/*
 * Computes MD5 digests of strings, either as an upper-case hex string or as the raw 16 bytes.
 */
package com.evvavio.vcm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class VMD5 {
    private static final VMD5 ourInstance = new VMD5();

	static VMD5 getInstance() {
        return ourInstance;
    }

    private VMD5() {
    }

    /** convert string to upper-case hex MD5 string */
	public static String stringToMD5(String password)
	{
		// If MD5 is unavailable the exception is only printed, and the starting value is returned
		// unchanged.
		String pwdMD5 = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes differently
			// across charsets.
			md5.update(password.getBytes());
			byte[] result = md5.digest();
			StringBuilder buf = new StringBuilder();
			for (byte aResult : result) {
				int num = aResult & 0xff;
				String str = Integer.toHexString(num);
				// Single-digit hex values are left-padded, so each byte always gives two
				// characters and the result is 32 characters long.
				while (str.length() < 2)
					str = "0" + str;
				buf.append(str);
			}
			pwdMD5 = buf.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return pwdMD5;
	}

    /** convert string to MD5 data */
	public static byte[] stringToMD5D(String password) {
		// Returns null if MD5 is unavailable, so callers receive no digest in that case.
		byte[] pwdMD5 = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(password.getBytes());
			pwdMD5 = md5.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return pwdMD5;
	}

}
