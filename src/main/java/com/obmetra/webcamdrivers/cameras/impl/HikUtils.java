package com.obmetra.webcamdrivers.cameras.impl;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Helpers of the Hik DVR login messages (CameraHikDvr84).
 */
public class HikUtils {

	/** The bytes of a login field; the message buffer around it is already zeroed. */
	public static byte[] createStringBytes(byte[] abString) {
		return Arrays.copyOf(abString, abString.length);
	}

	/**
	 * Second login step: HMAC-MD5 of the credential under the key of the first reply. The outer
	 * pad byte is 0x5c by the standard; some DVRs use another (_bOpadXor).
	 */
	public static class Login2Encoder {
		public byte _bOpadXor = 0x5c;

		public byte[] encode(byte[] abData, int iDataLen, byte[] abKey, int iKeyLen) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] abBlock = new byte[64];
				if (iKeyLen > abBlock.length) {
					md5.update(abKey, 0, iKeyLen);
					abKey = md5.digest();
					iKeyLen = abKey.length;
				}
				System.arraycopy(abKey, 0, abBlock, 0, iKeyLen);
				byte[] abPad = new byte[64];
				for (int i = 0; i < 64; i++) abPad[i] = (byte)(abBlock[i] ^ 0x36);
				md5.update(abPad);
				md5.update(abData, 0, iDataLen);
				byte[] abInner = md5.digest();
				for (int i = 0; i < 64; i++) abPad[i] = (byte)(abBlock[i] ^ _bOpadXor);
				md5.update(abPad);
				md5.update(abInner);
				return md5.digest();
			} catch (Exception e) {
				return new byte[0];
			}
		}
	}
}
