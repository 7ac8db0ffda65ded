package com.obmetra.jsputils;

import com.obmetra.common.HexUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Text and byte encodings shared by the drivers, the web server and the settings.
 *
 * encodeVar / encodeVar2 / decodeVar keep stored or sent values (passwords, names) from plain
 * sight. The scheme is this project's own: a prefix, then base64 of the UTF-8 bytes xor-ed with a
 * position-dependent byte. decodeVar reverses only strings with one of these prefixes; anything
 * else (plain values, and any string of another encoding) comes back unchanged.
 */
public class EncodingUtils
{
	static final String PREFIX_VAR = "_ObV1~";		// standard base64 body (stored values)
	static final String PREFIX_VAR2 = "_ObV2~";	// URL-safe base64 body, no padding (query strings)

	public static String base64Encode(byte[] data)
	{
		if (data == null)
			return null;
		return Base64.getEncoder().encodeToString(data);
	}

	// whitespace and line breaks inside the text are ignored; null for null or bad input
	public static byte[] base64Decode(String str)
	{
		if (str == null)
			return null;
		try {
			return Base64.getMimeDecoder().decode(str.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String urlEncode(String str)
	{
		if (str == null)
			return null;
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static String urlDecode(String str)
	{
		if (str == null)
			return null;
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	// like urlEncode, but a space becomes %20 (for path parts and servers that don't read '+')
	public static String urlEscape(String str)
	{
		String strRet = urlEncode(str);
		return strRet == null ? null : strRet.replace("+", "%20");
	}

	// escapes & < >; with bQuotes also " and ' (for attribute values)
	public static String xmlEscape(String str, boolean bQuotes)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(bQuotes ? "&quot;" : "\""); break;
			case '\'': sb.append(bQuotes ? "&apos;" : "'"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static byte[] digest(String strAlgorithm, byte[] data)
	{
		try {
			return MessageDigest.getInstance(strAlgorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// null counts as ""
	static byte[] utf8(String str)
	{
		if (str == null)
			return new byte[0];
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}

	// md5 as lower-case hex
	public static String md5Encode(String str)
	{
		return md5EncodeHex(str).toLowerCase();
	}

	// md5 as upper-case hex
	public static String md5EncodeHex(String str)
	{
		return md5EncodeHex(utf8(str));
	}

	public static String md5EncodeHex(byte[] data)
	{
		byte[] md5 = digest("MD5", data);
		return HexUtils.bytesToHexStr(md5, 0, md5.length, false);
	}

	public static byte[] sha256Encode(String str)
	{
		return digest("SHA-256", utf8(str));
	}

	// xor of data with the mask, the mask repeating over the length of data
	public static byte[] arrayXor(byte[] data, byte[] mask)
	{
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ mask[i % mask.length]);
		return out;
	}

	static byte[] scramble(byte[] data)
	{
		// xor with a byte that depends on the position only, so applying it twice restores the data
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ (0xA7 + 31 * i) ^ (i >> 3));
		return out;
	}

	public static String encodeVar(String str)
	{
		if (str == null)
			return null;
		return PREFIX_VAR + Base64.getEncoder().encodeToString(scramble(utf8(str)));
	}

	// as encodeVar, but safe to put in a URL query or a text list without further escaping
	public static String encodeVar2(String str)
	{
		if (str == null)
			return null;
		return PREFIX_VAR2 + Base64.getUrlEncoder().withoutPadding().encodeToString(scramble(utf8(str)));
	}

	// reverses encodeVar and encodeVar2; any other string comes back unchanged
	public static String decodeVar(String str)
	{
		if (str == null)
			return null;
		try {
			byte[] data;
			if (str.startsWith(PREFIX_VAR))
				data = Base64.getDecoder().decode(str.substring(PREFIX_VAR.length()));
			else if (str.startsWith(PREFIX_VAR2))
				data = Base64.getUrlDecoder().decode(str.substring(PREFIX_VAR2.length()));
			else
				return str;
			return new String(scramble(data), "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}
}
