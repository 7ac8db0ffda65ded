/*
 * Builds Digest Authorization header values from a server's WWW-Authenticate challenge and keeps
 * each challenge in process-wide caches so later requests can reuse it. A store call saves the raw
 * response headers under a key made of method, URL, username and password. A later lookup tries
 * the exact key first, then a fallback entry keyed by the root form of the URL. Keys are
 * normalised so the listed RTSP-style methods share one entry and every other method shares
 * another. Each entry carries an nc counter that advances under the class lock on every computed
 * response, and cache lookups and updates run under that same lock.
 */
package com.obmetra.webcamdrivers;

import com.obmetra.common.LRUCache;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.util.HashMap;

public class DigestAuthUtils
{
	/**
	 * Bit in iBitOptions: when set, the algorithm field is written as MD5 without quotes instead
	 * of quoted.
	 */
	public static final int DIGEST_AUTH_BIT_OPTION_ALGORITHM_NO_QUOTES = 1;
	/**
	 * Bit in iBitOptions that pins nc and cnonce to constant values, so the response hash repeats
	 * for the same challenge and inputs.
	 */
	public static final int DIGEST_AUTH_BIT_OPTION_TEST_FIXED_CNONCE = 256;

	/**
	 * Cached challenge for one key: the raw response headers, plus the options and nonce count
	 * used to answer it. The same instance can sit in both caches, so changes to its counter or
	 * URI override show through either lookup.
	 */
	public static class DigestInfoFromServer
	{
		String _responseHeaders;
		int _iBitOptions;
		int _iNcCounter;
		String _strUriOverride; // the uri that HA2 hashes, when the caller forces one
	
		DigestInfoFromServer(String strResponseHeaders,int iBitOptions)
		{
			_responseHeaders = strResponseHeaders;
			_iBitOptions = iBitOptions;
			// nc starts at 1. calculateDigestForClientResponseFromCache uses the current value and
			// then increments it, so successive responses use 1, 2, 3 and so on.
			_iNcCounter = 1;
		}
	}

	/**
	 * Exact-key cache, created with capacity argument 500; null until the first storeDigestCache
	 * call.
	 */
	static LRUCache<String,DigestInfoFromServer> g_hashDigestCache;
	/**
	 * Fallback cache keyed by the root form of a key (capacity argument 50). It is filled only
	 * when a challenge has an empty or "::" domain, and read only when the exact key misses.
	 */
	static LRUCache<String,DigestInfoFromServer> g_hashDigestInfoFromServer;

	public static void storeDigestCache(String strDigestCacheKeyMethod,DigestInfoFromServer digestInfoFromServer)
	{
		synchronized(DigestAuthUtils.class)
		{
			// Both caches are created together, so once g_hashDigestCache is non-null the fallback
			// cache is too.
			if (g_hashDigestCache == null)
			{
				g_hashDigestCache = new LRUCache<String, DigestInfoFromServer>(500);
				g_hashDigestInfoFromServer = new LRUCache<String, DigestInfoFromServer>(50);
			}
			if (digestInfoFromServer == null)
				g_hashDigestCache.remove(internalGetRealKey(strDigestCacheKeyMethod));
			else
				g_hashDigestCache.put(internalGetRealKey(strDigestCacheKeyMethod),digestInfoFromServer);
		}
	}

	public static void clearDigestCacheKeyAndRoot(String strDigestCacheKeyMethod)
	{
		if (g_hashDigestCache != null)
		{
			synchronized(DigestAuthUtils.class)
			{
				// Also drops the root fallback entry, which other paths under the same root would
				// otherwise have fallen back to.
				g_hashDigestCache.remove(internalGetRealKey(strDigestCacheKeyMethod));
				String strRoot = getRootKeyFromDigestCacheKeyMethod(strDigestCacheKeyMethod);
				g_hashDigestInfoFromServer.remove(internalGetRealKey(strRoot));
			}
		}
	}

	public static void clearDigestCache()
	{
		if (g_hashDigestCache != null)
		{
			synchronized(DigestAuthUtils.class)
			{
				// Checked again inside the lock because the first check ran without it.
				if (g_hashDigestCache != null)
				{
					g_hashDigestCache.clear();
					g_hashDigestInfoFromServer.clear();
				}
			}
		}
	}

	private static String internalGetRealKey(String strDigestCacheKeyMethod)
	{
		String[] asRealKey = strDigestCacheKeyMethod.split("<,>", -1);
		String strMethodOrg = asRealKey[0];

		String strReturnKeyMethod;
		if ("OPTIONS".equals(strMethodOrg) || "DESCRIBE".equals(strMethodOrg) || "SETUP".equals(strMethodOrg) || "PLAY".equals(strMethodOrg) || "GET_PARAMETER".equals(strMethodOrg) || "TEARDOWN".equals(strMethodOrg))
			strReturnKeyMethod = "DESCRIBE";
		else
			strReturnKeyMethod = "GET";

		return getDigestCacheKeyMethod(asRealKey[1],asRealKey[2],asRealKey[3],strReturnKeyMethod);
	}

	// the Authorization parameters (after "Digest ") for a cache key, as the callers use it
	public static String getDigestCache(String strDigestCacheKeyMethod)
	{
		// Computing the value advances the entry's nc counter, so each call uses up one count. The
		// substring drops the scheme word: "Digest username=..." becomes "username=...".
		String strDigest = calculateDigestForClientResponseFromCache(strDigestCacheKeyMethod,null);
		return strDigest == null ? null : strDigest.substring(strDigest.indexOf(' ') + 1);
	}

	static DigestInfoFromServer getDigestInfo(String strDigestCacheKeyMethod)
	{
		if (g_hashDigestCache == null || strDigestCacheKeyMethod == null)
			return null;

		synchronized(DigestAuthUtils.class)
		{
			// Exact normalised key first; on a miss, the entry stored under the root form of the
			// same key.
			DigestInfoFromServer digestInfoFromServer = g_hashDigestCache.get(internalGetRealKey(strDigestCacheKeyMethod));
			if (digestInfoFromServer == null && g_hashDigestInfoFromServer != null)
			{
				String strRoot = getRootKeyFromDigestCacheKeyMethod(strDigestCacheKeyMethod);
				digestInfoFromServer = g_hashDigestInfoFromServer.get(internalGetRealKey(strRoot));
			}

			return digestInfoFromServer;
		}
	}

	public static DigestInfoFromServer getDigestCache(String strUrl,String strUsername,String strPassword,String strMethod)
	{
		String strDigestCacheKeyMethod = getDigestCacheKeyMethod(strUrl,strUsername,strPassword,strMethod);
		return strDigestCacheKeyMethod == null ? null : getDigestInfo(strDigestCacheKeyMethod);
	}

	public static String calculateDigestForClientResponseFromCache(String strUrl,String strUsername,String strPassword,String strMethod,String strUriOverride)
	{
		String strDigestOut = null;
		String strDigestCacheKeyMethod = getDigestCacheKeyMethod(strUrl,strUsername,strPassword,strMethod);
		if (strDigestCacheKeyMethod != null)
		{
			DigestInfoFromServer digestInfoFromServer = getDigestInfo(strDigestCacheKeyMethod);
			if (digestInfoFromServer != null)
			{
				// An explicit URI from the caller wins, then the one saved with the entry. If both
				// are null, the URI is derived from the URL.
				if (strUriOverride == null)
					strUriOverride = digestInfoFromServer._strUriOverride;
				int iNcCounter;
				synchronized(DigestAuthUtils.class)
				{
					// Read and increment under the lock, so concurrent callers never get the same
					// nc from one entry.
					iNcCounter = digestInfoFromServer._iNcCounter++;
				}
				strDigestOut = DigestAuthUtils.calculateDigestForClientResponse(strUrl,strUsername,strPassword,strMethod,digestInfoFromServer._responseHeaders,iNcCounter,strUriOverride,digestInfoFromServer._iBitOptions);
			}
		}

		return strDigestOut;
	}

	/**
	 * Splits a key from getDigestCacheKeyMethod back into its fields and delegates. It passes the
	 * original, not normalised, method, so HA2 hashes the real method.
	 */
	public static String calculateDigestForClientResponseFromCache(String strDigestCacheKeyMethod,String strUriOverride)
	{
		String strDigestOut = null;
		if (strDigestCacheKeyMethod != null)
		{
			// Key layout: method, url, username, password.
			String[] as = strDigestCacheKeyMethod.split("<,>", -1);
			strDigestOut = DigestAuthUtils.calculateDigestForClientResponseFromCache(as[1],as[2],as[3],as[0],strUriOverride);
		}

		return strDigestOut;
	}

	public static String getDigestCacheKeyMethod(String strUrl,String strUsername,String strPassword,String strMethod)
	{
		// Null username or password become empty fields; a null URL or method appears as the text
		// null.
		return strMethod + "<,>" + strUrl + "<,>" + (strUsername == null ? "" : strUsername) + "<,>" + (strPassword == null ? "" : strPassword);
	}

	/**
	 * Same key with the URL replaced by the result of WebCamUtils.replaceUrlPath(url, "/"). The
	 * fallback cache is addressed this way for every path that shares that result.
	 */
	static String getRootKeyFromDigestCacheKeyMethod(String strDigestCacheKeyMethod)
	{
		String[] as = strDigestCacheKeyMethod.split("<,>", -1);
		String strMethod = as[0];
		String strUrlRoot = WebCamUtils.replaceUrlPath(as[1],"/");
		return getDigestCacheKeyMethod(strUrlRoot,as[2],as[3],strMethod);
	}

	public static String calculateDigestForClientResponse(String strUrl,String strUsername,String strPassword,String strMethod,String strHeadersFromServer,int iNcCounter,String strUriOverride,int iBitOptions)
	{
		String strDigestOut = null;
		// Returns null when there is no matching WWW-Authenticate value, or when its scheme is
		// neither Digest nor X-Digest. The scheme found is echoed back in the output.
		String strHeader = WebCamUtils.getHeaderValueFromHeaderBlock(strHeadersFromServer,"WWW-Authenticate","Digest ");
		if (strHeader != null)
		{
			if (strHeader.startsWith("Digest ") || strHeader.startsWith("X-Digest "))
			{
				if (strUsername == null)
					strUsername = "";
				if (strPassword == null)
					strPassword = "";

				String strScheme = strHeader.substring(0, strHeader.indexOf(' '));
				HashMap<String,String> hash = StringUtils.parseKeyValuePairs(strHeader.substring(strScheme.length() + 1), ",");

				// Parameters are looked up by upper-case name. A missing one yields null, which
				// then appears as the text null in the hashes and the output.
				String strRealm = hash.get("REALM");
				String strNonce = hash.get("NONCE");
				String strOpaque = hash.get("OPAQUE");
				String strQop = hash.get("QOP");
				// auth-int is answered as plain auth, so HA2 stays MD5(method:uri) with no body
				// hash and the qop field says auth.
				if (strQop != null && strQop.equals("auth-int"))
					strQop = "auth";

				String strHa1 = EncodingUtils.md5EncodeHex(strUsername + ":" + strRealm + ":" + strPassword).toLowerCase();

				String strUri;
				if (strUriOverride == null)
				{
					// An absolute http or https URL is cut to its path and what follows by
					// WebCamUtils.getUrlPathAndBeyond. Any other form, such as an rtsp URL, is
					// hashed whole.
					boolean bAbsoluteURI = strUrl.startsWith("http:") || strUrl.startsWith("https://");
					strUri = bAbsoluteURI ? WebCamUtils.getUrlPathAndBeyond(strUrl) : strUrl;
				}
				else
				{
					strUri = strUriOverride;
				}

				// HA2 and the uri field use the same string, except that the uri field doubles
				// backslashes while the hash uses the raw value.
				String strHa2 = EncodingUtils.md5EncodeHex(strMethod + ":" + strUri).toLowerCase();

				String strAlgorithm = (iBitOptions & DIGEST_AUTH_BIT_OPTION_ALGORITHM_NO_QUOTES) > 0 ? "MD5" : "\"MD5\"";

				if (strQop != null)
				{
					// cnonce is the current time in milliseconds as decimal text. nc is iNcCounter
					// formatted by StringUtils.toStringMinDecimalPlaces with width 8.
					String strCnonce = Long.toString(System.currentTimeMillis());
					String strNc = StringUtils.toStringMinDecimalPlaces(iNcCounter, 8);

					// Only used for verifying digest values.
					if ((iBitOptions & DIGEST_AUTH_BIT_OPTION_TEST_FIXED_CNONCE) > 0)
					{
						strNc = "00000001";
						strCnonce = "cc2bbce6a7bf1a0b782bb743d2899811";
					}

					String strResp = EncodingUtils.md5EncodeHex(strHa1 + ":" + strNonce + ":" + strNc + ":" + strCnonce + ":" + strQop + ":" + strHa2).toLowerCase();

					strDigestOut = strScheme + " " + String.format("username=\"%1$s\",realm=\"%2$s\",nonce=\"%3$s\",uri=\"%4$s\",cnonce=\"%5$s\",nc=%6$s,algorithm=%7$s,response=\"%8$s\",qop=\"%9$s\"", strUsername, strRealm, strNonce, strUri.replace("\\", "\\\\"), strCnonce, strNc, strAlgorithm, strResp, strQop);
				}
				else
				{
					// Without qop, response = MD5(HA1:nonce:HA2), and cnonce, nc and qop are left
					// out of the header.
					String strResp = EncodingUtils.md5EncodeHex(strHa1 + ":" + strNonce + ":" + strHa2).toLowerCase();

					strDigestOut = strScheme + " " + String.format("username=\"%1$s\",realm=\"%2$s\",nonce=\"%3$s\",uri=\"%4$s\",algorithm=%5$s,response=\"%6$s\"", strUsername, strRealm, strNonce, strUri.replace("\\", "\\\\"), strAlgorithm, strResp);
				}

				// opaque is echoed only when the challenge carried a non-empty value.
				if (!StringUtils.isEmpty(strOpaque))
					strDigestOut += String.format(",opaque=\"%1$s\"", strOpaque);
			}
		}

		return strDigestOut;
	}

	static String internalStoreDigestCacheForResponse(String strUrl,String strUsername,String strPassword,String strMethod,String strResponseHeaders,int iBitOptions)
	{
		// A new entry replaces any earlier one under the normalised key. Its nc restarts at 1, and
		// any saved URI override is gone until set again.
		String strDigestCacheKeyMethod = getDigestCacheKeyMethod(strUrl,strUsername,strPassword,strMethod);
		storeDigestCache(strDigestCacheKeyMethod,new DigestInfoFromServer(strResponseHeaders,iBitOptions));
		return strDigestCacheKeyMethod;
	}

	public static String storeDigestCacheForResponse(String strUrl,String strUsername,String strPassword,String strMethod,String strResponseHeaders)
	{
		return storeDigestCacheForResponse(strUrl,strUsername,strPassword,strMethod,strResponseHeaders,null,0);
	}

	public static String storeDigestCacheForResponse(String strUrl,String strUsername,String strPassword,String strMethod,String strResponseHeaders,String strUriOverride)
	{
		return storeDigestCacheForResponse(strUrl,strUsername,strPassword,strMethod,strResponseHeaders,strUriOverride,0);
	}

	public static String storeDigestCacheForResponse(String strUrl,String strUsername,String strPassword,String strMethod,String strResponseHeaders,String strUriOverride,int iBitOptions)
	{
		String strDigestCacheKeyMethod = storeDigestCacheForResponse(strUrl,strUsername,strPassword,strMethod,strResponseHeaders,iBitOptions);
		synchronized(DigestAuthUtils.class)
		{
			// Sets the override on the entry just stored. A root fallback stored by the call above
			// holds the same instance and sees it too.
			DigestInfoFromServer digestInfoFromServer = g_hashDigestCache.get(internalGetRealKey(strDigestCacheKeyMethod));
			if (digestInfoFromServer != null)
				digestInfoFromServer._strUriOverride = strUriOverride;
		}
		return strDigestCacheKeyMethod;
	}

	public static String storeDigestCacheForResponse(String strUrl,String strUsername,String strPassword,String strMethod,String strResponseHeaders,int iBitOptions)
	{
		String strDigestCacheKeyMethod = internalStoreDigestCacheForResponse(strUrl,strUsername,strPassword,strMethod,strResponseHeaders,iBitOptions);
		if (strDigestCacheKeyMethod != null)
		{
			String strHeader = WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders,"WWW-Authenticate","Digest ");
			if (strHeader != null)
			{
				if (strHeader.startsWith("Digest ") || strHeader.startsWith("X-Digest "))
				{
					String strScheme = strHeader.substring(0, strHeader.indexOf(' '));
					HashMap<String,String> hash = StringUtils.parseKeyValuePairs(strHeader.substring(strScheme.length() + 1), ",");
					// Only a challenge whose domain is empty or "::" also goes into the fallback
					// cache under the root key.
					String strDomain = hash.get("DOMAIN");
					if (StringUtils.isEmpty(strDomain) || StringUtils.equals(strDomain,"::"))
					{
						// A root URL is stored in the fallback cache too, since lookups only fall back there.
						synchronized(DigestAuthUtils.class)
						{
							DigestInfoFromServer digestInfoFromServer = g_hashDigestCache.get(internalGetRealKey(strDigestCacheKeyMethod));

							String strRoot = getRootKeyFromDigestCacheKeyMethod(strDigestCacheKeyMethod);
							if (digestInfoFromServer != null)
								g_hashDigestInfoFromServer.put(internalGetRealKey(strRoot),digestInfoFromServer);
						}
					}
				}
			}
		}

		return strDigestCacheKeyMethod;
	}
}
