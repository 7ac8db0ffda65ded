/*
 * Logs in to the camera's HTTP script API through a Diffie-Hellman key exchange, then uses the
 * resulting session token to build snapshot and RTMP stream URLs and to send pan/tilt/zoom and
 * light-mode commands. Every operation starts with getNid, which detects the API version once per
 * instance and acquires the session under a lock on the HostInfo keyed by getUrlRoot. That
 * HostInfo is shared with any other instance of this class with the same root, and it holds the
 * token, its creation time and the serial number that later URLs address. createNidBaseLid and
 * encodePass derive the token and the encrypted password from the shared key, and escapeParam
 * adapts URL parameters to the detected version.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CameraAnnkeSpi extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	//========================================================================================
	static final String 	LOOKUP_E	 				= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_.-";		// alphabet for NID
	/**
	 * encodeNid indexes these alphabets with 6-bit values, so only indices 0 to 63 are used; type
	 * 1 selects LOOKUP_E, any other type this one.
	 */
	static final String 	LOOKUP_v		 			= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="; 	// alphabet for BASE64 (=Padding)
	/**
	 * Decimal modulus and generator for the key exchange in getNid; both are sent to the server
	 * verbatim in the cacs_dh_req request.
	 */
	static final String		PRIME						= "791658605174853458830696113306796803";
	static final int		ROOT						= 5;

    /**
     * Provider name that every model in getCompatibleMakeModels maps to.
     */
    public static final String   CAMERA_ANNKE_API		= "Annke SPI Camera";
    public static final String   CAMERA_MIPC_APP		= "MIPC App";

	//========================================================================================
	static final int CAPABILITIES = 4361;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return ( new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("Sundirect", "Sundirect F006", CAMERA_ANNKE_API)
			,new CameraProviderInterface.CompatibleMakeModel("Dulcii", "Dulcii IPC8", CAMERA_ANNKE_API)
			,new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER FI368", CAMERA_ANNKE_API)
			,new CameraProviderInterface.CompatibleMakeModel("Enklov", "Enklov F132", CAMERA_ANNKE_API)
			,new CameraProviderInterface.CompatibleMakeModel("Avue", "Avue AVP562W", CAMERA_ANNKE_API)
			,new CameraProviderInterface.CompatibleMakeModel("Yatwin", "Yatwin CA-Alien-WE", CAMERA_ANNKE_API)
			,new CameraProviderInterface.CompatibleMakeModel("Yatwin", "Yatwin CP1-X 2MP", CAMERA_ANNKE_API)
			,new CameraProviderInterface.CompatibleMakeModel("Inkerscoop", "Inkerscoop Wifi Camera", CAMERA_ANNKE_API)
		});
	}

	//========================================================================================
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * CAPABILITIES is passed as the base capability mask; subclasses may OR further flags into
		 * it.
		 */
		public CameraProvider(String strMake, String strModel)
			{ super(strMake, strModel, CAPABILITIES); }
		@Override
		public String getComment()
			{ return "Enter device id or username in username field. For audio, camera's RTSP port must be accessible from WAN."; }
		/**
		 * The single override's name, "RTMP", is the key getRtspPlaybackUrl reads from
		 * getPortOverrides().
		 */
		@Override
		public int getPortOverrideCount()
			{ return 1; }
		/**
		 * Returns "RTMP" for any index, which matches the count of one.
		 */
		@Override
		public String getPortOverrideName(int i)
			{ return "RTMP"; }
	}
	/**
	 * Variant for a web service address rather than a device: the HAS_MULTIPLE_CAMS flag gives
	 * each camera its own root in getUrlRoot, and getNid looks up the real command host only for
	 * this provider.
	 */
	public static class CameraProviderV2 extends CameraProvider
	{
		public CameraProviderV2(String strMake, String strModel)
		{
			super(strMake, strModel);
			// Matches the HAS_MULTIPLE_CAMS test in getUrlRoot.
			_iCapabilities |= CameraCapability.HAS_MULTIPLE_CAMS;
		}
		@Override
		public String getComment()
			{ return "Enter website, like 'mipcm.com', into IP field."; }
		/**
		 * No RTMP override, so getRtspPlaybackUrl keeps the port parsed from the returned stream
		 * URL, or 7010.
		 */
		@Override
		public int getPortOverrideCount()
			{ return 0; }
	}

	//========================================================================================
    String  			_strUrlRootReal;
	/**
	 * -1 means not yet detected; getNid sets 0, 1 or 2 once and never resets it for this instance.
	 */
	int 				_iApiVersion = -1;

    //=============================================================================
    public CameraAnnkeSpi(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

	//=============================================================================
	// qualify url root with camera offset if needed
	@Override
    public String getUrlRoot()
	{
		// Cached on first call. DVR providers with HAS_MULTIPLE_CAMS (set by CameraProviderV2) get a
		// per-user, per-instance root, so each camera gets its own HostInfo and session.
		if (m_strCamHash == null)
			m_strCamHash = (getProvider().hasCapability(CameraCapability.HAS_MULTIPLE_CAMS)  &&  getProvider().isDvr())
				? m_strUrlRoot+"/"+getUsername()+"/"+getCamInstance()
				: m_strUrlRoot;
        return (m_strCamHash);
    }

	//=============================================================================
	byte[] intToMinBytes(int iVal)
	{
		// Writes the big-endian bytes of iVal with leading zero bytes dropped: 1 gives [0x01], 300
		// gives [0x01, 0x2C], 256 gives [0x01, 0x00]. Zero or a negative value gives an empty
		// array.
		ByteArrayOutputStream stream 	= new ByteArrayOutputStream();
		for (int iByte=24; iByte >= 0; iByte -= 8)
		{
			int iVal2 = 1 << iByte;
			if (iVal >= iVal2)
				stream.write((iVal >> iByte) & 0xff);
		}
		return (stream.toByteArray());
	}

	//=============================================================================
	String escapeParam(String strVal)
	{
		// Null passes through, so format calls print "null" instead of failing.
		if (strVal == null)
			return (null);

		// Version 2 percent-encodes '.' and '_', both of which can occur in an NID built from
		// LOOKUP_E. For example "a_b.c" becomes "a%5fb%2ec". The regex needs "\\." because a bare
		// dot would match every character.
		if (_iApiVersion == 2)
		{
			// escape: . = %2e, _ = %5f
			strVal = strVal.replaceAll("\\.", "%2e").replaceAll("_", "%5f");
		}

		return (strVal);
	}

	//=============================================================================
	String encodeNid(byte[] bytesRaw, int iType)
	{
		// Base64-style encoding without padding characters: each group of 3 bytes gives 4
		// characters, and a final group of 2 or 1 bytes gives 3 or 2. For example the single byte
		// 0xFF gives ".w" with LOOKUP_E (top 6 bits 63, then the low 2 bits shifted to 48).
		BigInteger	result					= new BigInteger("0");
		StringBuilder stringBuilder 		= new StringBuilder();
		String		strAlphaBet				= (iType == 1)
			? LOOKUP_E
			: LOOKUP_v;

		// encode
		int iIdx = 0;
		// iIdx advances inside the inner loop, so each outer pass consumes the next group of at
		// most three bytes.
		for (int iChBlockStart=0, iChBlockEnd=bytesRaw.length; iChBlockStart<iChBlockEnd; iChBlockStart = iIdx)
		{
			int iBits;
			//add 3 bytes
			for (iBits=0; 24>iBits && iIdx<iChBlockEnd; iBits+=8)
			{
				byte $bYet 	= bytesRaw[iIdx++];
				result = result.shiftLeft(8);
				BigInteger $bi = BigInteger.valueOf($bYet & 0xff);
				result = result.add($bi);
			}

			for (int iOffset=0; 24 > iOffset; )
			{
				// Number of bits to shift so that the next 6 bits land at the bottom. It is
				// negative only for a short final group, where shifting left pads the remaining
				// bits with zeros.
				int $xBitStart = iBits - iOffset - 6;
				if (iOffset < iBits)
				{
					BigInteger $biSub = ($xBitStart < 0) ? result.shiftLeft(-$xBitStart) : result.shiftRight($xBitStart);
					int iIdx2 = $biSub.intValue();
					char $c = strAlphaBet.charAt(iIdx2);
					stringBuilder.append($c);
				}

				iOffset += 6;
				// Masks off the bits already emitted so the next shift yields exactly 6 bits;
				// after a full 24-bit group the mask is 0, clearing result for the next group.
				BigInteger $biMask = BigInteger.valueOf((1 << (iBits-iOffset))-1);
				result = result.and($biMask);
			}
		}
		return (stringBuilder.toString());
	}

	//=============================================================================
	String createNidBaseLid(int $a, String $b, BigInteger $a2b, int iForButwob, String $devid, String $p2p)
	{
		// Builds a tagged record in which each field is prefixed by a byte of its length plus a
		// type offset: 0x40 for $a, 0x60 for the lid bytes and 0x80 for iForButwob. An MD5 over
		// the record plus the shared key's decimal string is prepended with tag 0x30 (16 + 0x20),
		// and the result is encoded with LOOKUP_E. Any exception, for example a null $b, yields
		// null.
		String		strRes  	= null;

		try
		{
			byte[] $a2 		= intToMinBytes($a);
			// "0x" + [this.lid].byte string
			String $b2 		= $b.substring(2);
			// $b must carry a two-character prefix ahead of its hex digits; substring(2) drops it.
			byte[] $b3 		= HexUtils.hexStrToBytes($b2);
			byte[] $c 		= intToMinBytes(iForButwob);
			ByteArrayOutputStream streamTmp = new ByteArrayOutputStream();
			if ($a2.length > 0)
			{
				// Example: $a = 1 gives bytes 0x41 0x01, and iForButwob = 2 gives 0x81 0x02; a
				// zero value omits its field entirely.
				streamTmp.write($a2.length+0x40);
				streamTmp.write($a2);
			}
			if ($b3.length > 0)
			{
				streamTmp.write($b3.length+0x60);
				streamTmp.write($b3);
			}
			if ($c.length > 0)
			{
				streamTmp.write($c.length+0x80);
				streamTmp.write($c);
			}

			byte[] $a2b2 		= streamTmp.toByteArray();
			ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
			stream2.write($a2b2);

			// The shared key only enters the digest; it is not written into the encoded output.
			byte[] $a2bRaw 		= $a2b.toString().getBytes();			// decimal string of shared key

			byte[] sig;
			{
				if ($a2bRaw.length > 0)
				{
					stream2.write($a2bRaw.length+0x00);
					stream2.write($a2bRaw);
				}
				byte[] stream2Bytes = stream2.toByteArray();
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(stream2Bytes);
				sig 			= messageDigest.digest();
			}

			ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
			// The output puts the signature first, then the same tagged fields that were hashed,
			// so the receiver can recompute the MD5 with its own copy of the key.
			stream3.write(sig.length+0x20);
			stream3.write(sig);
			stream3.write($a2b2);
			strRes 		= encodeNid(stream3.toByteArray(), 1);
		}
		catch (Exception e)
		{
			strRes = null;
		}

		return (strRes);
	}

	//=============================================================================
	String encodePass(String strPass, BigInteger $a2b)
	{
		// Encrypts the MD5 of the password with DES-CBC under a zero IV. The key is the first 8
		// bytes of the MD5 of the shared key's decimal string. Returns lowercase hex, or null on
		// any exception, including a null password.
		byte[] ivBytes = HexUtils.hexStrToBytes("0000000000000000");
		String strRes = null;

		try
		{
			byte[] $lall;
			{
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				String		$a2bRaw 		= $a2b.toString();
				byte[] 		$a2bRawBytes 	= $a2bRaw.getBytes();			// decimal string of shared key
				messageDigest.update($a2bRawBytes);
				$lall 			= messageDigest.digest();			// binary md5sum
			}

			SecretKeySpec keySpec = new SecretKeySpec($lall, 0, 8, "DES");
			IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
			// NoPadding works here because the 16-byte MD5 input is exactly two DES blocks, so the
			// result is always 16 bytes, which is 32 hex characters.
			Cipher cipher 	= Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams);

			byte[] 		passwordCooked;
			{
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				byte[] strPassBytes 	= strPass.getBytes();
				messageDigest.update(strPassBytes);
				passwordCooked 			= messageDigest.digest();			// binary md5sum
			}

			int $iOutputSize = cipher.getOutputSize(passwordCooked.length);
			byte[] $finalOut = new byte[$iOutputSize];

			int $ctOffset = cipher.update(passwordCooked, 0, passwordCooked.length, $finalOut, 0);
			$ctOffset += cipher.doFinal($finalOut, $ctOffset);

			strRes 	= HexUtils.bytesToHexStr($finalOut, 0, $finalOut.length, false).toLowerCase();
		}
		catch (Exception e)
		{
			strRes = null;
		}

		return (strRes);
	}

	//========================================================================================
	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg)
	{
		// Calls HostInfo.close on this camera's root before the audio and base-class resets, so
		// the next getNid starts a new login.
		HostInfo.close(getUrlRoot());
		resetAudioPathsFfmpeg();
		super.resetPaths(bJpeg, bMjpeg);
	}

	//========================================================================================
	void resetPathsIfNeeded()
	{
		// Lock on the same HostInfo as getNid, so a reset cannot interleave with a login in
		// progress.
		HostInfo				hostInfo 			= HostInfo.getHostInfo(getUrlRoot(), getClass());
		synchronized (hostInfo)
		{
			if (hostInfo._strSessionKey != null)
			{
				final int		iLockTime			= 300;
				// Forces a new login once a session is older than 300 seconds. For example, a
				// session stored at time t is dropped by the first call made after t + 300000 ms.
				if ((System.currentTimeMillis() - hostInfo._miscTime) > (iLockTime*1000))
					resetPaths(true, true);
			}
		}

	}

	//========================================================================================
	String getNid()
	{
		//----------------------------------------------------------
		resetPathsIfNeeded();

		//----------------------------------------------------------
		if (_iApiVersion == -1)
		{
			// Set to 0 before probing, so a failed probe is not repeated on later calls; 0 selects
			// the oldest URL forms everywhere else.
			_iApiVersion = 0;
			_strUrlRootReal	= m_strUrlRoot;
			// Version 2 is recognized by the main script mentioning the ccm_pic_get.jpg endpoint;
			// otherwise the v2n script is checked for the same endpoint to decide version 1.
			String strJsApi2 = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/scripts/mipc.min.js", null, null, 15000);
			boolean bJs2 = StringUtils.contains(strJsApi2, "ccm_pic_get.jpg");
			if (bJs2)
			{
				_iApiVersion = 2;

				// get real host that all commands will be sent to
				if (getProvider() instanceof CameraProviderV2)
				{
					String strCgwGetReq2 = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cmipcgw/cmipcgw_get_req.js?handle=0.16788544921445636&dclient=1&dclient_param__x_countz_=1&dclient_param=1&dclient_param_name=appid&dclient_param_value=mipcm%2ecom", null, null, 15000);
					{
						String strSignal = StringUtils.getValueBetween(strCgwGetReq2, "{signal:[", "]");
						if (strSignal != null)
						{
							String strHostReal = StringUtils.getValueBetween(strSignal, "http://", "\"");
							String strUrlRootReal = (strHostReal == null) ? null : WebCamUtils.replaceUrlPath("http://"+strHostReal, "/");
							if (strUrlRootReal != null)
								_strUrlRootReal = strUrlRootReal;
						}
					}
				}
			}
			else
			{
				String strJsApi1 = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/scripts/mipc.v2n.min.js", null, null, 15000);
				bJs2 = StringUtils.contains(strJsApi1, "ccm_pic_get.jpg");
				if (bJs2)
				{
					_iApiVersion = 1;
				}
			}
		}

		//----------------------------------------------------------
        HostInfo            hostInfo            = HostInfo.getHostInfo(getUrlRoot(), getClass());
		// Double-checked: the unlocked test skips the lock when a session exists, and the locked
		// test stops two threads from both logging in.
		if (hostInfo._strSessionKey == null)																			// try acquiring session
		{
			synchronized (hostInfo)
			{
				if (hostInfo._strSessionKey == null)																	// try acquiring session
				{
					String strSerial = null;
					String lid = null;
					String $key_b2a = null;

					Ptr<String> ptrHost = new Ptr<String>();
					// The plain host name of the real root is later sent as the appid parameter of
					// the login request.
					WebCamUtils.getHostAndPortFromUrl(_strUrlRootReal, -1, ptrHost, null, null);

					//----------------------------------------------------------
					// get device
					{
						String strJs = WebCamUtils.loadWebCamTextManual(_strUrlRootReal+"/ccm/CcmGetDeviceRequest.js?hfrom_handle=723704&", null, null, 15000);
						// The device serial is required; without it no key exchange is tried and
						// null is returned, leaving the session empty so the next call retries.
						strSerial = StringUtils.getValueBetween(strJs, "SerialNumber:\"", "\"");
						if (StringUtils.isEmpty(strSerial))
							return (null);
					}

					//----------------------------------------------------------
					hostInfo._miscString = strSerial;

					//----------------------------------------------------------
					String strSerialOpt = (_iApiVersion == 2)
						? getUsername()
						: strSerial;

					//----------------------------------------------------------
					// key exchange
					BigInteger $prime = new BigInteger(PRIME);
					BigInteger $root = BigInteger.valueOf(ROOT);
					// Private exponent of 64 random bits; only 5^a mod PRIME is sent to the
					// server.
					BigInteger $a = new BigInteger(64, new SecureRandom());
					BigInteger $key_a2b = $root.modPow($a, $prime);

					{
						String strJs = WebCamUtils.loadWebCamTextManual(_strUrlRootReal+String.format("/ccm/cacs_dh_req.js?hfrom_handle=723705&dbnum_prime=%1$s&droot_num=%2$d&dkey_a2b=%3$s&dtid=0x7921a66", PRIME, ROOT, $key_a2b.toString()), null, null, 15000);
						// The server's reply supplies the lid used in the first NID and its own
						// public value key_b2a, both required.
						lid = StringUtils.getValueBetween(strJs, ",lid:\"", "\"");
						$key_b2a = StringUtils.getValueBetween(strJs, "key_b2a:\"", "\"");
						if (StringUtils.isEmpty(lid)  ||  StringUtils.isEmpty($key_b2a))
							return (null);
					}

					//----------------------------------------------------------
					// create nonce
					String $nid = null;
					{
						// get $a2b
						BigInteger $b2a 	= new BigInteger($key_b2a);
						// Shared key = key_b2a^a mod PRIME, which the server can compute from its
						// own secret and key_a2b.
						BigInteger $a2b 	= $b2a.modPow($a, $prime);

						// create $nid
						$nid = createNidBaseLid(1, lid, $a2b, 2, null, null);
					}

					//----------------------------------------------------------
					// login
					String $epass = null;
					{
						// encrypt password
						BigInteger $b2a 	= new BigInteger($key_b2a);
						BigInteger $a2b 	= $b2a.modPow($a, $prime);
						// The same shared key derived again for the password encryption.
						$epass = encodePass(getPassword(), $a2b);

						// Version 2 logs in with the username field (device id or account), the
						// other versions with the device serial; NID and host are escaped for
						// version 2.
						String strJs = WebCamUtils.loadWebCamTextManual(_strUrlRootReal+String.format("/ccm/cacs_login_req.js?hfrom_handle=723706&dlid=%1$s&dNid=%2$s&duser=%3$s&dpass=%4$s&dsession_req=1&dparam__x_countz_=1&dparam=1&dparam_name=appid&dparam_value=%5$s", lid, escapeParam($nid), strSerialOpt, $epass, escapeParam(ptrHost.get())), null, null, 15000);
						// A reply containing "invalid", or in version 2 "accounts.user.unknown",
						// is recorded as HTTP 401 in the last URL response so callers can report
						// bad credentials.
						if (	StringUtils.contains(strJs, "invalid")  ||
								(((_iApiVersion == 2)  &&  StringUtils.contains(strJs, "accounts.user.unknown")))
							)
						{
							WebCamUtils.getLastUrlResponse().set(null, -1, HttpURLConnection.HTTP_UNAUTHORIZED, null);
							return (null);
						}

						//----------------------------------------------------------
						// get sid
						String sid = StringUtils.getValueBetween(strJs, "sid:\"", "\"");
						// Both the sid and a non-negative sequence number are needed; a missing
						// seq parses as -1 and aborts.
						int $sid2a0 = StringUtils.toint(StringUtils.getValueBetween(strJs, ",seq:", ","), -1);
						if (StringUtils.isEmpty(sid)  ||  ($sid2a0 < 0))
							return (null);

						//----------------------------------------------------------
						if (_iApiVersion == 2)
						{
							// Version 2 replaces the login NID with one built from the sid and the
							// next sequence number, signed with the same shared key.
							int $sid2 = $sid2a0 + 1;
							$nid = createNidBaseLid($sid2, sid, $a2b, 0, null, null);

							// get sub device
							String strJs2 = WebCamUtils.loadWebCamTextManual(_strUrlRootReal+String.format("/ccm/CcmGetSubDevicesRequest.js?hfrom_handle=723709&dSession=1&dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dStart=0&dCounts=128", escapeParam($nid), strSerial), null, null, 15000);
							// The sub-device list confirms the new NID and lists the cameras
							// behind the account.
							if (StringUtils.contains(strJs2, "InvalidSession"))
								return (null);

							//----------------------------------------------------------
							// get correct serial number for cameras downstream
							int 						iCamInstance = StringUtils.toint(m_strCamInstance, 1);
							int							iIdx		= iCamInstance - 1;
							Ptr<Integer> 				ptr = new Ptr<Integer>(0);
							hostInfo._miscString = null;
							// The loop relies on ptr, reused from 0 across calls, to step from one
							// ",Status:" entry to the next; it ends on cancellation, on the
							// requested entry, or when no entry is left.
							for (int iIter=0; ; iIter++)
							{
								// exit if thread cancelled
								if (WebCamUtils.isThreadCancelled())
									break;

								// extract camera sub-component
								String strCamera = StringUtils.getValueBetween(strJs2, ",Status:", ",Param:", ptr);
								if (strCamera == null)
									break;

								// see if we're done
								if (iIdx == iIter)
								{
									// The camera's own serial replaces the account serial, so
									// later URLs and the audio login address that camera.
									hostInfo._miscString = StringUtils.getValueBetween(strCamera, "SerialNumber:\"", "\"");
									break;
								}
							}
							// Cleared before the loop, so an instance beyond the list length
							// aborts the login.
							if (hostInfo._miscString == null)
								return (null);
						}

						//----------------------------------------------------------
						hostInfo._strSessionKey = $nid;
						hostInfo._miscTime	= System.currentTimeMillis();
					}
				}
			}
		}

		return (hostInfo._strSessionKey);
	}

	//========================================================================================
	@Override
    protected String getJpegUrl(int width, int height, boolean bForeground)
    {
        String jpegUrl      = null;

		//----------------------------------------------------------
		String nid = getNid();
		// A failed login returns null, so the caller gets no URL rather than one without a
		// session.
		if (nid == null)
			return (null);
        HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
        String strSerial = hostInfo._miscString;

		//----------------------------------------------------------
		switch (_iApiVersion)
		{
			// Versions 1 and 2 share the endpoint and differ only in the token, p0 or p1; version
			// 0 uses the older CcmGetImageRequest form. The width, height and foreground arguments
			// are not added to the URL.
			case 1:
				jpegUrl = _strUrlRootReal+String.format("/ccm/ccm_pic_get.jpg?hfrom_handle=887330&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s&dtoken=p0_xxxxxxxxxx", escapeParam(nid), strSerial);
				break;
			case 2:
				jpegUrl = _strUrlRootReal+String.format("/ccm/ccm_pic_get.jpg?hfrom_handle=887330&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s&dtoken=p1_xxxxxxxxxx", escapeParam(nid), strSerial);
				break;
			default:
				jpegUrl = _strUrlRootReal+String.format("/ccm/CcmGetImageRequest.jpg?hfrom_handle=887330&dSession=1&dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dtoken=p0_xxxxxxxxxx", escapeParam(nid), strSerial);
				break;
		}

        return (jpegUrl);
    }

	//========================================================================================
    @Override
    public String getRtspPlaybackUrl()
    {
		//----------------------------------------------------------
		String nid = getNid();
		if (nid == null)
			return (null);
        HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
        String strSerial = hostInfo._miscString;

		//----------------------------------------------------------
		String rtmpUrlRelative = null;
		switch (_iApiVersion)
		{
			case 1:
			case 2:
			{
				// Requests an RTMP unicast stream; some replies name the URL field "url" and
				// others "Uri", so both are tried.
				String strJs = WebCamUtils.loadWebCamTextManual(_strUrlRootReal+String.format("/ccm/ccm_play.js?hfrom_handle=413632&hqid=36610983071&dsess=1&dsess_nid=%1$s&dsess_sn=%2$s&dsetup=1&%3$s", escapeParam(nid), strSerial, "dsetup_stream=RTP%5fUnicast&dsetup_trans=1&dsetup_trans_proto=rtmp&dtoken=p0"), null, null, 15000);
				rtmpUrlRelative = StringUtils.getValueBetween(strJs, "{url:\"", "\"");
				if (rtmpUrlRelative == null)
					rtmpUrlRelative = StringUtils.getValueBetween(strJs, "{Uri:\"", "\"");
				break;
			}
			default:
			{
				String strJs = WebCamUtils.loadWebCamTextManual(_strUrlRootReal+String.format("/ccm/GetStreamUriRequest.js?hfrom_handle=245377&dSession=1&dSession_Nid=%1$s&dSession_SerialNumber=%2$s&dStreamSetup=1&%3$s", escapeParam(nid), strSerial, "dStreamSetup_Stream=RTP%5fUnicast&dStreamSetup_Transport=1&dStreamSetup_Transport_Protocol=rtmp&dProfileToken=p0"), null, null, 15000);
				rtmpUrlRelative = StringUtils.getValueBetween(strJs, "{Uri:\"", "\"");
				break;
			}
		}
		// Null or empty means the server gave no stream, and no playback URL is returned.
		if (StringUtils.isEmpty(rtmpUrlRelative))
			return (null);

		//----------------------------------------------------------
		Ptr<Integer>	ptrPort      					= new Ptr<Integer>();
		// Port 7010 applies when the returned URL names none; a positive RTMP override replaces
		// it, for example "1935" gives port 1935.
		WebCamUtils.getHostAndPortFromUrl(rtmpUrlRelative, 7010, null, ptrPort, null);
		int iPortRtmp = StringUtils.toint(getPortOverrides().get("RTMP"), -1);
		if (iPortRtmp > 0)
			ptrPort.set(iPortRtmp);
		// Only the path of the returned URL is kept; host and port are rebuilt from the real root
		// and the chosen port, then the scheme is forced to rtmp.
		String rtmpPlaybackUrl = WebCamUtils.getUrlPathAndBeyond(rtmpUrlRelative);
		rtmpPlaybackUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(_strUrlRootReal, ptrPort.get()) + rtmpPlaybackUrl;
		rtmpPlaybackUrl = WebCamUtils.replaceUrlScheme(rtmpPlaybackUrl, "rtmp");

        return (rtmpPlaybackUrl);
    }

	//========================================================================================
	boolean sendPtzCmdV1(String strX, String strY, String strZ)
	{
		// Older protocol: a relative move in degrees with fixed pan/tilt speed 30 and zoom speed
		// 0; success means the reply contains "RelativeMoveResponse".
		boolean bRes = false;

		//----------------------------------------------------------
		String nid = getNid();
		if (nid == null)
			return (false);
		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String strSerial = hostInfo._miscString;

		String urlPtzStart = "/ccm/RelativeMoveRequest.js?hfrom_handle=887330&dSession=1"
			+ "&dSession_Nid=%1$s"
			+ "&dSession_SerialNumber=%2$s";
		{
			urlPtzStart = _strUrlRootReal+String.format(urlPtzStart, escapeParam(nid), strSerial);
		}

		String urlPtzParams2 = "&dTranslation=1"
			+ "&dTranslation_PanTilt=1&dTranslation_PanTilt_x="+strX+"&dTranslation_PanTilt_y="+strY+"&dTranslation_PanTilt_space=http%3a%2f%2fwww%2eonvif%2eorg%2fver10%2ftptz%2fPanTiltSpaces%2fSphericalTranslationSpace%20Degrees"
			+ "&dTranslation_Zoom=1&dTranslation_Zoom_x="+strZ+"&dTranslation_Zoom_space="
			+ "&dSpeed=1&dSpeed_PanTilt=1&dSpeed_PanTilt_x=30&dSpeed_PanTilt_y=30&dSpeed_PanTilt_space=&dSpeed_Zoom=1&dSpeed_Zoom_x=0&dSpeed_Zoom_space=";

		{
			String strUrl = urlPtzStart+urlPtzParams2;
			String strJs3 = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			bRes = StringUtils.contains(strJs3, "RelativeMoveResponse");
		}

		return (bRes);
	}

	//========================================================================================
	boolean sendPtzCmdV2(String strX, String strY, String strZ)
	{
		// Newer protocol used by versions 1 and 2, with speed 30 for pan, tilt and zoom; success
		// means the reply contains "ccm_ptz_ctl_ack".
		boolean bRes = false;

		//----------------------------------------------------------
		String nid = getNid();
		if (nid == null)
			return (false);
		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String strSerial = hostInfo._miscString;

		String urlPtzStart = "/ccm/ccm_ptz_ctl.js?hfrom_handle=216049&hqid=45964631146&dsess=1"
			+ "&dsess_nid=%1$s"
			+ "&dsess_sn=%2$s";
		{
			urlPtzStart = _strUrlRootReal+String.format(urlPtzStart, escapeParam(nid), strSerial);
		}

		String urlPtzParams2 = "&dtrans=1&dtrans_pan_tilt=1&dtrans_pan_tilt_x="+strX+"&dtrans_pan_tilt_y="+strY
			+ "&dspeed=1&dspeed_pan_tilt=1&dspeed_pan_tilt_x=30&dspeed_pan_tilt_y=30"
			+ "&dtrans_zoom=1&dtrans_zoom_x="+strZ+"&dspeed_zoom=1&dspeed_zoom_x=30";

		{
			String strUrl = urlPtzStart+urlPtzParams2;
			String strJs3 = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			// The reply is matched only for the acknowledgment text, so an empty or failed load
			// yields false.
			bRes = StringUtils.contains(strJs3, "ccm_ptz_ctl_ack");
		}

		return (bRes);
	}

	//========================================================================================
	boolean sendPtzCmd(String strX, String strY, String strZ)
	{
		// Picks the PTZ protocol from the detected version: 0, or any other value, goes to V1,
		// while 1 and 2 go to V2.
		boolean bRes;

		//----------------------------------------------------------
		switch (_iApiVersion)
		{
			default:
				bRes = sendPtzCmdV1(strX, strY, strZ);
				break;
			case 1:
			case 2:
				bRes = sendPtzCmdV2(strX, strY, strZ);
				break;
		}

		return (bRes);
	}

	//========================================================================================
	@Override
    public boolean panKeyDown(PanDirection direction)
    {
        // Values are inserted into URLs unescaped, so "%2d" is the percent-encoded minus sign:
        // Left pans by -15 and Down tilts by -12. Any other direction sends nothing and returns
        // false.
        boolean bRes = false;

		//----------------------------------------------------------
		switch (direction)
		{
			case Left:  bRes = sendPtzCmd("%2d15", "0", "0"); break;
			case Right: bRes = sendPtzCmd("15", "0", "0"); break;
			case Up:  	bRes = sendPtzCmd("0", "12", "0"); break;
			case Down: 	bRes = sendPtzCmd("0", "%2d12", "0"); break;
			default:
		}

        return (bRes);
    }

	//========================================================================================
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoomDirection)
    {
        // Zoom steps of +1 or -1 ("%2d1"); any other zoom value sends nothing and returns false.
        boolean bRes = false;

		//----------------------------------------------------------
		switch (zoomDirection)
		{
			case IN:  bRes = sendPtzCmd("0", "0", "1"); break;
			case OUT: bRes = sendPtzCmd("0", "0", "%2d1"); break;
		}

        return (bRes);
    }

	//=============================================================================
	@Override
    public AudioStub createAudio()
    {
        // Needs a serial already stored in HostInfo by a successful getNid; before that, no audio
        // is created and null is returned.
        AudioStub       audio       = null;

		//----------------------------------------------------------
        HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
        String strSerial = hostInfo._miscString;
        if (strSerial != null)
        {
            // The camera serial is passed as the user with the configured password, and video
            // retrieval is switched on for the stream.
            audio = new AudioFfmpeg(this, strSerial, getPassword());
			((AudioFfmpeg)audio).setRetrieveVideo(true);
        }

        return (audio);
    }

	//========================================================================================
	boolean sendImgSet(String $mode)
	{
		// Reads the current image settings first and sends them back with the new mode, so
		// changing day/night mode keeps brightness, contrast, saturation and sharpness.
		boolean bRes = false;

		//----------------------------------------------------------
		String nid = getNid();
		if (nid == null)
			return (false);
		HostInfo hostInfo = HostInfo.getHostInfo(getUrlRoot(), getClass());
		String strSerial = hostInfo._miscString;

		String urlOptionsStart = "/ccm/ccm_img_get.js?hfrom_handle=216049&hqid=45964631146&dsess=1"
			+ "&dsess_nid=%1$s"
			+ "&dsess_sn=%2$s";
		{
			urlOptionsStart = _strUrlRootReal+String.format(urlOptionsStart, escapeParam(nid), strSerial);
		}

		String urlPtzParamsGet2 = "&dtoken=vs0";

		String strJs3 = WebCamUtils.loadWebCamTextManual(urlOptionsStart+urlPtzParamsGet2, null, null, 15000);
		// Values are taken as raw text up to the next comma; sharpness ends at "}" because it is
		// the last field of the reply.
		String strBrightness = StringUtils.getValueBetween(strJs3, "brightness:", ",");
		String strSaturation = StringUtils.getValueBetween(strJs3, "color_saturation:", ",");
		String strContrast = StringUtils.getValueBetween(strJs3, "contrast:", ",");
		String strSharpness = StringUtils.getValueBetween(strJs3, "sharpness:", "}");

		String urlImgSetStart = "/ccm/ccm_img_set.js?hfrom_handle=216049&hqid=45964631146&dsess=1"
			+ "&dsess_nid=%1$s"
			+ "&dsess_sn=%2$s";
		{
			urlImgSetStart = _strUrlRootReal+String.format(urlImgSetStart, escapeParam(nid), strSerial);
		}

		String urlPtzParamsSet2 = "&dtoken=vs0&dconf=1";
		// A setting missing from the reply is left out of the set request rather than sent empty.
		if (strBrightness != null)
			urlPtzParamsSet2 += "&dconf_brightness="+strBrightness;
		if (strContrast != null)
			urlPtzParamsSet2 += "&dconf_contrast="+strContrast;
		if (strSaturation != null)
			urlPtzParamsSet2 += "&dconf_color_saturation="+strSaturation;
		if (strSharpness != null)
			urlPtzParamsSet2 += "&dconf_color_sharpness="+strSharpness;
		urlPtzParamsSet2 += "&dconf_mode="+$mode;

		{
			String strUrl = urlImgSetStart+urlPtzParamsSet2;
			String strJs4 = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			// Success means the reply contains "ccm_img_set_ack".
			bRes = StringUtils.contains(strJs4, "ccm_img_set_ack");
		}

		return (bRes);
	}

	//===========================================================================
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
	};

	/**
	 * Sub-list shown for the LIGHT_OPTIONS button; extraButtonKeyDown maps its labels to the modes
	 * day, night and auto.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight =
	{
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF
		,ExtraButtons.EXTRA_LABEL.LIGHT_ON
		,ExtraButtons.EXTRA_LABEL.LIGHT_AUTO
	};

	//===========================================================================
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraButton)
	{
		// Only one top-level extra button exists, LIGHT_OPTIONS, which opens g_extraLabelsLight.
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButton));
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Any label other than LIGHT_OPTIONS has no sub-list, so null is returned.
		ExtraButtons.EXTRA_LABEL[] extraLabels = ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)
			? g_extraLabelsLight
			: null;
		return (extraLabels);
	}

	//===========================================================================
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButton)
	{
		// LIGHT_OFF selects "day" mode, LIGHT_ON "night" and LIGHT_AUTO "auto"; any other button
		// returns false without a request.
		boolean bResult = false;
		switch (extraButton)
		{
			case LIGHT_OFF:		bResult = sendImgSet("day");	break;
			case LIGHT_ON:		bResult = sendImgSet("night");	break;
			case LIGHT_AUTO:	bResult = sendImgSet("auto"); break;
			default: break;
		}
		return (bResult);
	}

}
