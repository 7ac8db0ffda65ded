/*
 * Turns user names, passwords and serial numbers into the byte or string forms that various camera
 * login protocols expect. Each public method stands alone and keeps no state between calls. Many
 * XOR, add to or shift the input bytes against one of the static tables below. Others hash with
 * MD5, encrypt one block with ARIA, or pack selected bits into bytes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.util.Log;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.ARIAEngine;

import java.security.MessageDigest;
import java.util.Arrays;

public class PasswordUtils 
{
	/**
	 * Key tables read by the matching encode methods; they are package-visible mutable arrays, so
	 * a change to one alters every later call of its method.
	 */
	static byte[] _gSzGoingCnXorBytes = {0x00,0x02,0x0b,0x6a,0x09,0x0e,0x0f,0x74,0x44,0x4b,0x44,0x2a,0x42,0x2a,0x44,0x59};
	static byte[] _gNuuoXorBytes = {-0x6e,-0x61,-0x80,-0x77,-0x13,-0x11,-0x08,-0x38,-0x47,0x5a,-0x46,0x60,-0x08,0x2a,0x0c};
	static byte[] _gWebguardAddBytes = {0,0x4f,-0x62,-0x13,0x3c,-0x75,-0x26,0x29};
	static byte[] _gWebguardAddBytesPanasonic = {-0x10,0x40,-0x70,-0x20,0x30,-0x80,-0x30,0x20};
	static byte[] _gSamsungSrdXorBytes = {0x70,-0x4d,0x36,0x6a,-0x40,-0x5d,0x75,-0x56,0x3d};
	static byte[] _gDahuaNetflag2 = {0x64,0x66,0x35,0x34,0x36,0x62,0x6a,0x6e,0x37,0x38};
	static byte[] _gSunellSN = {0x32,0x7b,-0x7f,-0x20,-0x4c,0x7c,-0x43,0x5b};
	/**
	 * Signed offsets applied cyclically by index, so input byte 6 reuses the first entry.
	 */
	static int[] _gCellvisionAdd = {-4,6,1,7,0,2};
	static byte[] _gOpenEyeAria = {0x34,8,0x10,0x32,0x30,0x18,0x12,0x15,0x20,0x24,0x30,0x38,
									0x23,0x19,0x14,6,0x31,0x21,0x26,0x35,3,0x43,0x10,0x20,
									0x27,0x41,0x13,7,0x40,3,9,3};
	static byte[] _gSamsungSnpUsernameXorBytes = {0x6d,-0x77,0x42,-0x7e,0x11,0,0x32,0x24,0,0x51,-0x10,-0x7f,2,13,13,0x3f};
	static byte[] _gSamsungSnpPasswordXorBytes = {0x35,0x63,-0x7e,0x5c,-0x61,6,0x1f,0x19,7,0x17,0x18,0x39,0x3b,0x37,0x5d,-0x67};

	/**
	 * Each input byte is XORed with 0x2a first and then with the table, so 'A' (0x41) becomes 0x6b
	 * before the table pass; getBytes uses the platform default charset.
	 */
	public static byte[] encodeSzGoingCn(String strInput)
	{
		byte[] bytesInput = strInput.getBytes();
		for (int uLo=0; uLo<bytesInput.length; uLo++)
			bytesInput[uLo] = (byte) (bytesInput[uLo]^0x2a);
		bytesInput = EncodingUtils.arrayXor(bytesInput, _gSzGoingCnXorBytes);
		return bytesInput;
	}

	public static byte[] encodeNuuo(String strInput)
	{
		return EncodingUtils.arrayXor(strInput.getBytes(), _gNuuoXorBytes);
	}
	
	public static byte[] encodeWebguard(String strInput)
	{
		// Output is always exactly 8 bytes: characters past the eighth are ignored, and missing
		// ones count as 0, so a padded position holds the table byte itself.
		byte[] bytesOut = new byte[_gWebguardAddBytes.length];

		for (int uLo=0; uLo<_gWebguardAddBytes.length; uLo++)
		{
			// For "ab", index 1 gives 'b' 0x62 + 0x4f = 0xb1, stored as a negative byte.
			int uVal = (uLo < strInput.length() ? strInput.charAt(uLo) : 0);
			uVal += (int)_gWebguardAddBytes[uLo];
			bytesOut[uLo] = (byte) uVal;
		}
		
		return bytesOut;		
	}

	public static byte[] encodeWebguardPanasonic(String strInput)
	{
		// Starts from the same values as _gWebguardAddBytes, so positions beyond the input keep
		// those bytes.
		byte[] rgbOut = new byte[] {0,0x4f,-0x62,-0x13,0x3c,-0x75,-0x26,0x29};
		
		int uCount = Math.min(8, strInput.length());
		for (int uLo=0; uLo<uCount; uLo++)
		{
			byte b = (byte) strInput.charAt(uLo);
			
			// The low nibble comes from b^9 and the high nibble from b plus the table byte; the
			// index is then subtracted. For 'a' (0x61) at index 0: 0x68&0x0f=0x08,
			// (0x61-0x10)&0xf0=0x50, giving 0x58.
			rgbOut[uLo] = (byte) ((b^9) & 0x0f | ((byte) ((b+_gWebguardAddBytesPanasonic[uLo]))) & 0xf0);
			rgbOut[uLo] = (byte) (rgbOut[uLo] - uLo);			
		}		
		
		return rgbOut;
	}

	public static byte[] encodeXtsXx5x(String strInput, byte bKey)
	{
		// Output length equals the input length; characters above 0xff lose their high bits in the
		// cast.
		byte[] bytesTmp = new byte[strInput.length()];
		// Reverses the string while XORing every char with bKey, so "abc" yields 'c', 'b', 'a',
		// each XORed.
		for (int uLo=strInput.length()-1; uLo >= 0; uLo--)
			bytesTmp[strInput.length()-1-uLo] = (byte) (strInput.charAt(uLo) ^ bKey);
		return bytesTmp;
	}

	public static String encodePanasonicWjNd(String strInputOrig, String strXor, int uSize)
	{
		byte[] bytesInputOrig = new byte[uSize];

		int uLastOut = 0;
		for (int uLo=0; uLo<uSize; uLo++)
		{
			// Output is always uSize bytes; a null or short input is padded with 0, and input past
			// uSize is ignored.
			int uInput = (strInputOrig != null && uLo < strInputOrig.length() ? strInputOrig.charAt(uLo) : 0);
			// skip the first char
			if (uLo != 0)
				uInput = uInput ^ uLastOut;

			// run thru xor string
			for (int uLoX=0; uLoX < strXor.length(); uLoX++)
			{
				char cXor = strXor.charAt(uLoX);
				uInput = uInput ^ cXor;
				// Each XOR-then-subtract step can go negative, e.g. 0x02 with 0x03 gives 0x01-0x03
				// = -1, which the mask below turns into 0xff.
				uInput = uInput - cXor;
			}
			
			// The masked byte is both stored and chained into the next position. With uSize 1,
			// input "A" and strXor of char 1: 0x41^1=0x40, minus 1 = 0x3f, giving "3f".
			uLastOut = uInput & 0xff;
			bytesInputOrig[uLo] = (byte) uLastOut;
		}

		String strOut = HexUtils.bytesToHexStr(bytesInputOrig, 0, uSize, false).toLowerCase();

		return strOut;
	}

	public static String encodeSamsungSrd(String strInputOrig)
	{
		// XORs the default-charset bytes with the table, then Base64-encodes the result into a
		// string.
		return EncodingUtils.base64Encode(EncodingUtils.arrayXor(strInputOrig.getBytes(), _gSamsungSrdXorBytes));
	}

	public static byte[] encodeHoneywellHdrp(String strInputOrig)
	{
		byte[] rgbBytesOut = new byte[strInputOrig.length()];
		for (int uLo=0; uLo<rgbBytesOut.length; uLo++)
			rgbBytesOut[uLo] = (byte) strInputOrig.charAt(uLo);

		for (int uLo=0; uLo<rgbBytesOut.length; uLo++)
		{
			// Shifts each low byte left by one and drops the top bit, so 'a' (0x61) becomes 0xc2
			// and 0x81 becomes 0x02.
			rgbBytesOut[uLo] = (byte) (rgbBytesOut[uLo] << 1);
		}
		
		return rgbBytesOut;
	}

	public static byte[] encodeDahuaNetflag2(String strInputOrig)
	{
		byte[] rgbBytesOut = strInputOrig.getBytes();
		rgbBytesOut = EncodingUtils.arrayXor(rgbBytesOut, _gDahuaNetflag2);
		
		return rgbBytesOut;
	}

	public static byte[] encodeDahuaWatchnet(String strInputOrig)
	{
		byte[] rgbBytesOut = new byte[strInputOrig.length()];
		for (int uLo=0; uLo<rgbBytesOut.length; uLo++)
			rgbBytesOut[uLo] = (byte) (strInputOrig.charAt(uLo) + 0x3);
		
		return rgbBytesOut;
	}
	
	public static String encodeWebGateInc(String strUsername, String strPassword)
	{
		// A null password is hashed as empty; the outer hash covers "username:innerHash", and a
		// null username concatenates as "null".
		String strEncodedPassword = EncodingUtils.md5Encode(strPassword != null ? strPassword : "");
		
		String strEncodedForBasicUsage = EncodingUtils.md5Encode(strUsername + ":" + strEncodedPassword);

		return strEncodedForBasicUsage;
	}

	public static byte[] encodeIngidoSecurity(String strPassword, byte[] rgbMacAddress)
	{
		byte[] rgbEncodedForBasicUsage = null;
		
		if (strPassword == null)
			strPassword = "";
		
		byte[] rgbPasswd = strPassword.getBytes();
		// rgbMacAddress must be non-null, because its length is read before the try; the digest
		// covers the password bytes followed by the MAC bytes.
		byte[] rgbCombined = new byte[rgbPasswd.length + rgbMacAddress.length];
		System.arraycopy(rgbPasswd, 0, rgbCombined, 0, rgbPasswd.length);
		System.arraycopy(rgbMacAddress, 0, rgbCombined, rgbPasswd.length, rgbMacAddress.length);
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(rgbCombined);
			rgbEncodedForBasicUsage = md.digest();
		}
		catch (Exception ex)
		{
			
		}
		
		
		// Holds the 16-byte MD5 digest, or null if getting or running the digest threw.
		return rgbEncodedForBasicUsage;
	}

	public static byte[] encodeSunellSn(String strSNOrig)
	{
		byte[] bytesOrig = strSNOrig.getBytes();
		byte[] bytesRet = EncodingUtils.arrayXor(bytesOrig, _gSunellSN);
		return bytesRet;		
	}

	public static byte[] encodeCellvision(String strInput)
	{
		// A null input yields an empty array; otherwise at most the first 8 bytes are encoded.
		byte[] rgbRet = new byte[0];
		
		if (strInput != null)
		{
			byte[] rgbInput = strInput.getBytes();
			int uSize = Math.min(rgbInput.length, 8);
			rgbRet = new byte[uSize];
			
			for (int uLo=0; uLo<rgbRet.length; uLo++)
			{
				int uIndex = uLo % _gCellvisionAdd.length;
				// For "abc": 'a'-4 = 0x5d, 'b'+6 = 0x68, 'c'+1 = 0x64.
				int iOut = rgbInput[uLo] + _gCellvisionAdd[uIndex];
				rgbRet[uLo] = (byte) iOut;
			}			
		}
		
		return rgbRet;		
	}

	public static String escapeCellvision(byte[] rgbInput)
	{
		String strRet = "";
		if (rgbInput != null)
		{
			StringBuilder builder = new StringBuilder();
			for (int uLo=0; uLo<rgbInput.length; uLo++)
			{
				byte bLo = rgbInput[uLo];
				
				// Only ASCII digits and letters pass unchanged; bytes above 0x7f are negative here
				// and always take the escape branch.
				if ((bLo >= '0' && bLo <= '9') || (bLo >= 'a' && bLo <= 'z') || (bLo >= 'A' && bLo <= 'Z'))
				{
					builder.append((char)bLo);
				}
				else
				{
					builder.append('%');
					HexUtils.appendHex(builder, bLo);
				}
			}
			
			strRet = builder.toString();
		}
		
		return strRet;
	}
	
	public static String encodeOpenEyeAria(String strInput)
	{
		String strRet = "";
		// Returns "" when StringUtils.isEmpty rejects the input or encryption fails.
		if (!StringUtils.isEmpty(strInput))
		{
			byte[] rgbInput = new byte[16];
			byte[] rgbOut = new byte[16];
			byte[] rgbTemp = strInput.getBytes();
			Arrays.fill(rgbInput, 0, rgbInput.length, (byte)0);
			// The input is zero-padded to one 16-byte block; more than 16 bytes makes this copy
			// throw outside the try, so the caller sees that exception.
			System.arraycopy(rgbTemp, 0, rgbInput, 0, rgbTemp.length);
	
			try
			{
				// One 16-byte block is encrypted with a 128-bit key taken from _gOpenEyeAria, and
				// the ciphertext is Base64-encoded.
				ARIAEngine aria = new ARIAEngine(128);
				aria.setKey(_gOpenEyeAria);
				aria.encrypt(rgbInput, 0, rgbOut, 0);
				strRet = EncodingUtils.base64Encode(rgbOut);
			}
			catch (Exception ex)
			{
				Log.e(PasswordUtils.class.getSimpleName(), "encode exception", ex);
			}
		}
		
		return strRet;
	}
	
	public static byte[] encodeSamsungSnpUsername(String strInputOrig)
	{
		return EncodingUtils.arrayXor(strInputOrig.getBytes(), _gSamsungSnpUsernameXorBytes);		
	}
	
	public static byte[] encodeSamsungSnpPassword(String strInputOrig)
	{
		// The password uses its own XOR table, separate from the username's.
		return EncodingUtils.arrayXor(strInputOrig.getBytes(), _gSamsungSnpPasswordXorBytes);		
	}
	
	public static int encodeXVisionX2r8n(String strInput, byte[] rgbBytesOut, int uOffset)
	{
		int uLoDestByte = 0;
		int uDestByteLen = 0;
		// Writes one zero byte first, so null or empty input still returns 1; rgbBytesOut must
		// hold at least ceil(length/3), minimum 1, bytes from uOffset.
		rgbBytesOut[uOffset+uLoDestByte] = 0;

		if (strInput != null)
		{
			int len = strInput.length();
		
			for (int uLo=0; uLo<len; uLo++)
			{
				int uMod = uLo % 3;
				// Each group of three characters fills one byte: bits 7 and 6 from char 0's bits 3
				// and 0, a constant bit 5, bit 4 from char 1's bit 2, bits 2 and 1 from char 2's
				// bits 4 and 1. Bit 0 is taken from the next group's first char. "abc" gives
				// 0x40+0x20+0x02 = 0x62 and returns 1.
				switch (uMod)
				{
				case 0:
					{
						byte bLo = (byte)strInput.charAt(uLo);
						if (uLo > 0)
						{
							// Bit 6 of this group's first char completes the previous byte before
							// the index moves on; the bits never overlap, so += acts as OR.
							rgbBytesOut[uOffset+uDestByteLen] += ((bLo & 0x40) >> 6);
							uDestByteLen++;
						}

						rgbBytesOut[uOffset+uDestByteLen] = (byte)(((bLo & 0x08) << 4) | ((bLo & 0x01) << 6));
					}
					break;
				case 1:
					{
						byte bLo = (byte)strInput.charAt(uLo);
						rgbBytesOut[uOffset+uDestByteLen] += (0x20) + (byte)((bLo & 0x04) << 2);
					}
					break;
				case 2:
					{
						byte bLo = (byte)strInput.charAt(uLo);
						rgbBytesOut[uOffset+uDestByteLen] += (byte)(bLo & 0x02) + (byte)((bLo & 0x10) >> 2);
					}
					break;
				}
			}
		}
		
		return uDestByteLen + 1;
	}
	
	public static String encodeDahuaSmartPssMd5(String strInput)
	{
		strInput = StringUtils.toString(strInput);
		String strOut = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(strInput.getBytes());
			byte[] rgbDigest = md.digest();
			// Eight pairs of consecutive digest bytes use all 16 MD5 bytes.
			byte[] rgbOut = new byte[8];
			int iDigestLo = 0;
			for (int uLo=0; uLo<rgbOut.length; uLo++)
			{
				int iChar = (rgbDigest[iDigestLo] & 0xff) + (rgbDigest[iDigestLo+1] & 0xff);
				// Each unsigned pair sum, 0..510, is reduced to 0..61 and mapped to 0-9, A-Z, a-z;
				// bytes 0x10 and 0x20 give 48, and 48-36=12 gives 'm'.
				iChar = iChar % 62;
				rgbOut[uLo] = (byte) iChar;

				if (rgbOut[uLo] < 10)
					rgbOut[uLo] = (byte) (rgbOut[uLo] + '0');
				else
					if (rgbOut[uLo] < 36)
						rgbOut[uLo] = (byte) (rgbOut[uLo] + 'A' - 10);
					else
						rgbOut[uLo] = (byte) (rgbOut[uLo] + 'a' - 36);
				
				iDigestLo = iDigestLo + 2;
			}
			
			strOut = StringUtils.toString(rgbOut);
		}
		catch (Exception ex)
		{
			
		}
		
		// Null if MD5 was unavailable or any step threw.
		return strOut;
	}	
}
