/*
 * Implements the RC4 stream cipher. A 256-byte state is first scrambled by the key, then a
 * keystream is generated from it and XORed into the data in place. Because XOR is its own inverse,
 * decrypt simply calls encrypt.
 */
package com.evvavio.vcm;

class VRC4 {

	/** RC4 encrypt */
	public static byte[] encrypt(byte[] key, int key_len, byte[] data,
			int data_len) {
		// The data array is overwritten and also returned, so callers that need the input
		// afterwards must pass a copy.
		return encryptOutput(key, key_len, data, data_len);
	}

	/** RC4 decrypt */
	public static byte[] decrypt(byte[] key, int key_len, byte[] data,
			int data_len) {
		return encrypt(key, key_len, data, data_len);
	}

	/** 初始化 S-box */
	private static void encryptInitialized(byte[] key, int key_len,
			byte[] sBox) {
		for (int i = 0; i < 256; i++)
			sBox[i] = (byte) i;

		for (int j = 0, i = 0; i < 256; i++) {
			// The addition happens before the mask, so signed byte values still sum to the correct
			// value mod 256; the next line keeps the running j within 0 to 255.
			j += (key[i % key_len] + sBox[i] & 0xff);
			j &= 0x000000FF;

			VRC4.swap(sBox, i, j);
		}
	}

	private static void swap(byte[] s, int i, int j) {
		byte c = s[i];

		s[i] = s[j];
		s[j] = c;
	}

	/** 初始化后加密 */
	private static byte[] encryptOutput(byte[] key, int key_len, byte[] data,
			int data_len) {
		// A fresh state per call means each message starts the keystream from its beginning under
		// the same key.
		byte[] sBox = new byte[256];
		encryptInitialized(key, key_len, sBox);

        // 子密码流
        // 为通过密钥流实现加密 以及再由密钥流实现解密 用来生成加密密钥Ｋ的密钥流

		int j = 0;
		int k = 0;
		for (int n = 0; n < data_len; n++) {
			j++;
			j &= 0x000000FF;

			// Masking after the addition turns a signed byte such as -1 into 255, so k always
			// indexes within 0 to 255.
			k = sBox[j] + k & 0xff;
			k &= 0x000000FF;

			VRC4.swap(sBox, j, k);
			// Only the first data_len bytes are processed; the masked sum of the two swapped state
			// bytes selects the keystream byte.
			data[n] = (byte) (data[n] ^ sBox[sBox[j] + sBox[k] & 0xff]);
		}

		return data;
	}

}
