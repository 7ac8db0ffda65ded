package com.obmetra.crypto;

import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtils {
	public final static String TAG = HmacUtils.class.getSimpleName(); 

	/**
	 *  Applies the HmacMD5 algorithm; when applied to a message and with a secret key yields a hash.
	 * @param saltBytes Key bytes for the HMAC.
	 * @param clearTextPassword The current password
	 * @return 32-hex character string MD5 hash, or null on error.
	 */

	public static String generateHmacMd5ForPassword(byte[] saltBytes, String clearTextPassword) {

		String generateHmacHex = null;
		try {
			String algorithm = "MD5";
			String instanceName = "Hmac" + algorithm;
			
			// Any failure, including an empty or null salt, is caught below and gives null.
			SecretKey secretKey = new SecretKeySpec(saltBytes, algorithm);

			// generate an HmacMD5 hash combining the salt bytes with the clear text password
			Mac mac = Mac.getInstance(instanceName);
			mac.init(secretKey);
			// getBytes() uses the platform default charset, so hashes of non-ASCII passwords
			// depend on it.
			generateHmacHex = byteArrayToHex(mac.doFinal(clearTextPassword.getBytes()));
		} catch (Exception e) {
			Log.e(TAG, "hmac md5 exception", e);
		}
		
		return generateHmacHex;
	}
	
	/**
	 * The salt string's characters are the key bytes; they are not decoded from hex. A null salt
	 * or password gives null.
	 */
	public static String generateHmacMd5ForPassword(String salt, String clearTextPassword) {

		String generateHmacHex = null;

		if (salt != null && clearTextPassword != null) {
			generateHmacHex = generateHmacMd5ForPassword(salt.getBytes(), clearTextPassword);
		}

		return generateHmacHex;
	}

	public static String byteArrayToHex(byte[] a) {
		String hex="0123456789abcdef";
	    StringBuffer sb = new StringBuffer(a.length * 2);
	    for(int i = 0; i < a.length; i++){
	        // Masking with 0xff keeps the index non-negative; for example, byte -1 becomes 255,
	        // giving "ff".
	        sb.append(hex.charAt((a[i] & 0xff)/16));
	        sb.append(hex.charAt(a[i] & 0x0f));
	    }
	    return sb.toString();
	}

}
