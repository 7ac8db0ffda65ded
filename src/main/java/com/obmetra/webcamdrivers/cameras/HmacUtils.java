/*
 * Computes an HMAC-MD5 of a password keyed with a shared key and returns it as a lowercase hex
 * string. If anything fails, it logs the error and returns null.
 */
package com.obmetra.webcamdrivers.cameras;

import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtils {
	public static final String TAG = HmacUtils.class.getSimpleName();
	
	/**
	 * Both strings are turned into bytes with the platform default charset. On success the result
	 * is 32 hex characters, since MD5 yields 16 bytes.
	 */
	public static String generateHmacMd5ForPassword(String sharedKey, String password) {
		String output = null;
		
		try {
			byte[] privateKey = sharedKey.getBytes();
			SecretKeySpec sk = new SecretKeySpec(privateKey, "MD5");
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(sk);

			output = byteArrayToHex(mac.doFinal(password.getBytes()));
		} catch (Exception e){
			Log.e(TAG,"hmac md5 exception", e);
		}

		return output;
	}
	
	public static String byteArrayToHex(byte[] ba) {
		String HEX_DIGIT_CHARS = "0123456789abcdef";

		StringBuffer buf= new StringBuffer(ba.length * 2);
		for (int i = 0; i < ba.length; i++) {
			// The mask makes the value unsigned before dividing. For example, byte 0xA3 gives 163
			// / 16 = 10 ('a') and 163 & 0x0F = 3, which produces "a3".
			int hiDigit = (ba[i] & 0xFF) / 16;
			int loDigit = (ba[i] & 0x0F);

			buf.append(HEX_DIGIT_CHARS.charAt(hiDigit));
			buf.append(HEX_DIGIT_CHARS.charAt(loDigit));
		}

		return buf.toString();
	}
}
