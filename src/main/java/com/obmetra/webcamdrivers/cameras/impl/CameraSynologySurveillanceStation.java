/*
 * Connects to a Synology Surveillance Station server, logs in with an RSA-encrypted credential
 * string, and returns camera images as bitmaps. getSessionId logs in once per host while holding a
 * lock on the shared HostInfo object. It keeps the session cookie, the station's CGI root and an
 * ExtraData record there, then builds this instance's Cookie header list. getBitmap needs that
 * session first: it resolves the camera id, then either fetches one snapshot or, when the
 * microphone is on, keeps a multipart live stream open across calls. From that stream it decodes
 * H.264 or JPEG parts and pushes PCMU audio. After a failed fetch, logoutIfSessionIsInvalid probes
 * the server and drops the shared session so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CameraSynologySurveillanceStation extends CameraStubMpeg4
{
	public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION = "Synology Surveillance Station";

	public CameraSynologySurveillanceStation(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		/**
		 * Setup help for the user, describing the channel and the optional channel,stream syntax
		 * of the camera instance field.
		 */
		public String getComment()
		{
			return "May require a Spectator user account. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
		}

	}

	static final int CAPABILITIES = 4113;

	/**
	 * Per-host login details kept in HostInfo._miscData. _strWebMan is the path prefix for
	 * initdata.cgi in logoutIfSessionIsInvalid: empty for the index.cgi login and "/webman" for
	 * the webapi login. _strSurveillanceStationPath is the webapi script name used for the camera
	 * list.
	 */
	class ExtraData
	{
		String	_strWebMan;
		String	_strSurveillanceStationPath;
	}

	/**
	 * Returns the shared session cookie, logging in first if the host has none; returns null when
	 * any page lacks an expected value or the login is rejected. Crypto exceptions propagate to
	 * the caller, and getBitmap logs them.
	 */
	public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
	        IllegalBlockSizeException, BadPaddingException
	{
		String strSessionKey = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// All instances for the same URL root and class share one HostInfo, so the lock makes
		// concurrent callers perform a single login and then reuse its cookie.
		synchronized (hostInfo)
		{
			if (hostInfo._strSessionKey == null)
			{
				ExtraData extraData = new ExtraData();
				// The record is attached before any request, so logoutIfSessionIsInvalid finds it
				// even after a failed login; its path field is filled only on success.
				hostInfo._miscData = extraData;
				String strApiInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info&method=query&version=1&query=all",
				        null, null, 15000);
				// Takes the text from the API name up to the next "}" and then the "path" value
				// inside it, so each path is read from its own API entry; if either API is absent
				// the login gives up.
				String strEncryptionOfAuth = StringUtils.getValueBetween(StringUtils.getValueBetween(strApiInfo, "SYNO.API.Encryption", "}"), "path\":\"", "\"");
				String strInfoPath = StringUtils.getValueBetween(StringUtils.getValueBetween(strApiInfo, "SYNO.SurveillanceStation.Info", "}"), "path\":\"",
				        "\"");
				if ((strEncryptionOfAuth == null) || (strInfoPath == null))
					return null;
				// newer firmware exposes SYNO.API.Auth and uses the webapi encryption login
				int nLevel;
				boolean bIsFormModule = strApiInfo.contains("SYNO.API.Auth");
				if (!bIsFormModule)
					nLevel = 40;
				else
					nLevel = 41;

				String strInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.SurveillanceStation.Info&method=GetInfo&version=1", strInfoPath), null, null, 15000);
				String strRoot = StringUtils.getValueBetween(strInfo, "path\":\"", "\"");
				// A trailing slash is removed because later URLs append "/cgi/..." to this root.
				// For example, "/webman/3rdparty/SurveillanceStation/" becomes
				// "/webman/3rdparty/SurveillanceStation".
				if (strRoot != null && strRoot.endsWith("/"))
					strRoot = strRoot.substring(0, strRoot.length()-1);
				
				if(strRoot==null)
					strRoot = "/webman/3rdparty/SurveillanceStation";
					
				String strLoginUrl;
				String strLoginBody;
				if (nLevel == 40)
				{
					extraData._strWebMan = "";
					// This login branch takes the camera id straight from the instance field, so
					// getBitmap skips its camera-list lookup.
					_strCamId = getCamInstance();

					String strIndex = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/index.cgi", null, null, 15000);
					String strCipherKey = StringUtils.getValueBetween(strIndex, "cipherKey\" : \"", "\"");
					String strCipherToken = StringUtils.getValueBetween(strIndex, "cipherToken\" : \"", "\"");
					String strPublicKeyHex = StringUtils.getValueBetween(strIndex, "publicKey\" : \"", "\"");
					String strTimeFromHostToken = StringUtils.getValueBetween(strIndex, "server_time\" : ", "\n");
					if (strCipherKey == null || strCipherToken == null || strPublicKeyHex == null || strTimeFromHostToken == null)
						return null;

					// The token value is the client clock shifted onto the host clock. Example: if
					// the host reports 1000 while the client reads 990, the delta is 10 and the
					// token is 1000 plus any seconds elapsed since.
					long nNowFromHostToken = Long.valueOf(strTimeFromHostToken);
					long nDeltaFromHost = nNowFromHostToken - System.currentTimeMillis() / 1000;
					long nTimeFromClientToken = System.currentTimeMillis() / 1000;

					String strPlaintext = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), nTimeFromClientToken, strCipherToken, System.currentTimeMillis() / 1000 + nDeltaFromHost);
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					// The public key arrives here as a hex modulus; the exponent is the fixed
					// value below.
					BigInteger modulus = new BigInteger(strPublicKeyHex, 16);
					BigInteger exponent = new BigInteger("10001", 16);
					RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(modulus, exponent);
					RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicSpec);
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.ENCRYPT_MODE, publicKey);	
					strLoginUrl = m_strUrlRoot + "/login.cgi";
					// The encrypted, base64-encoded and URL-encoded plaintext is sent under the
					// field name the server supplied as cipherKey.
					strLoginBody = String.format("%1$s=%2$s&action=login",
							strCipherKey, EncodingUtils.urlEncode(EncodingUtils.base64Encode(cipher.doFinal(strPlaintext.getBytes()))));

				} else
				{
					extraData._strWebMan = "/webman";
					// Null forces getBitmap to look the camera id up in the station's camera list.
					_strCamId = null;

					String strAuth = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?format=module&api=SYNO.API.Encryption&method=getinfo&version=1", strEncryptionOfAuth), null, null, 15000);
					String strCipherKey = StringUtils.getValueBetween(strAuth, "cipherkey\":\"", "\"");
					String strCipherToken = StringUtils.getValueBetween(strAuth, "ciphertoken\":\"", "\"");
					String strKey = StringUtils.getValueBetween(strAuth, "public_key\":\"", "\"");
					String strServerTime = StringUtils.getValueBetween(strAuth, "server_time\":", "}");
					if (strCipherKey == null || strCipherToken == null || strKey == null || strServerTime == null)
						return null;
					
					long nNowFromHostToken = Long.valueOf(strServerTime);
					long nDeltaFromHost = nNowFromHostToken - System.currentTimeMillis() / 1000;
					long nTimeFromClientToken = System.currentTimeMillis() / 1000;

					String strPlaintext = String.format("username=%1$s&passwd=%2$s&client_time=%3$d&rememberme=1&%4$s=%5$d", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), nTimeFromClientToken, strCipherToken, System.currentTimeMillis() / 1000 + nDeltaFromHost);
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					BigInteger modulus;
					// A 1024-character key is the modulus in hex, which is 512 bytes. Any other
					// length is treated as base64 and must decode to at least 545 bytes, or
					// arraycopy throws.
					if (strKey.length() == 1024)
					{
						modulus = new BigInteger(strKey, 16);
					} else
					{
						// base64 encoded key: the 512 byte modulus starts at offset 33
						byte[] strKeyDecoded = EncodingUtils.base64Decode(strKey);
						byte[] b = new byte[512];
						System.arraycopy(strKeyDecoded, 33, b, 0, 512);
						// Signum 1 keeps the modulus positive even when its top byte has the high
						// bit set.
						modulus = new BigInteger(1, b);
					}
					BigInteger exponent = new BigInteger("10001", 16);
					RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(modulus, exponent);
					RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicSpec);
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.ENCRYPT_MODE, publicKey);
					strLoginUrl = m_strUrlRoot + "/webman/login.cgi";
					strLoginBody = String.format("%1$s=%2$s&client_time=%3$d",
							strCipherKey, EncodingUtils.urlEncode(EncodingUtils.base64Encode(cipher.doFinal(strPlaintext.getBytes()))), nTimeFromClientToken);
				}

				
				// Filled by the POST with the response headers, from which the session cookie is
				// taken.
				List<Header> cookie_list = new ArrayList<Header>();
				String strLoginRsp = WebCamUtils.postWebCamTextManual(strLoginUrl, null, null, null, 15000, strLoginBody, cookie_list);
				String strSuccess = StringUtils.getValueBetween(strLoginRsp, "result\" : \"", "\"");
				if (!StringUtils.equals(strSuccess, "success"))
				{
					// Records the failure as HTTP 401 so callers reading the last response see an
					// authorization error rather than a parse failure.
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					return null;
				}

				strSessionKey = WebCamUtils.getCookie(cookie_list);
				if (strSessionKey != null)
				{
					hostInfo._strSessionKey = strSessionKey;
					hostInfo._miscString = strRoot;
					extraData._strSurveillanceStationPath = strInfoPath;
					// Clearing the header list makes the block below rebuild it with the new
					// cookie.
					_headers = null;
				}
			}

			// Runs even when the login was done by another instance, so each instance builds its
			// own Cookie header from the shared key.
			if ((hostInfo._strSessionKey != null) && (_headers == null))
			{
				_headers = new ArrayList<Header>();
				_headers.add(new Header("Cookie", hostInfo._strSessionKey));
			}

			strSessionKey = hostInfo._strSessionKey;
			return strSessionKey;
		}
	}

	/**
	 * Request headers holding this instance's Cookie; null means they must be rebuilt from the
	 * shared session key, or that no session exists.
	 */
	protected List<Header> _headers;

	/**
	 * Every path returns null on failure. A null result from a live fetch, unless the thread was
	 * cancelled, triggers a session check.
	 */
	@Override
	public Bitmap getBitmap(int nDesiredWidth, int nDesiredHeight, boolean bForeground)
	{
		String sessionKey;
		try
		{
			sessionKey = getSessionId();
		} catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "get session failed", e);
			return null;
		}
		if (sessionKey==null)
			return null;
			
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Bitmap bm = null;

		if (_strCamId==null)
		{
			String sRsp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("%1$s/cgi/", hostInfo._miscString), null, null, _headers, 15000);
			sRsp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("%1$s/cgi/camera.cgi?action=enum&UserId=1027", hostInfo._miscString), null, null, _headers, 15000);
			// When the CGI enumeration returns an empty camera array, the list is fetched from the
			// webapi Camera List method instead.
			if (StringUtils.contains(sRsp, "\"camera\":[]"))
			{
				ExtraData extraData = (ExtraData) hostInfo._miscData;
				sRsp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?start=0&limit=100&needMask=true&blSkipLoadGblStore=null&blFromCamList=true&blIncludeDeletedCam=false&privCamType=3&basic=true&streamInfo=true&blPrivilege=false&camStm=1&blServerChecked=true&ownerDsId=0&blIncludeCamList=true&api=SYNO.SurveillanceStation.Camera&method=List&version=8", extraData._strSurveillanceStationPath), null, null, _headers, 15000);
			}
			if (sRsp!=null)
			{
				// Spaces are removed so "id": 5 and "id":5 both match the search key below.
				sRsp = sRsp.replaceAll(" ","");
				// Zero-based channel. ptrIndex advances past each match, so for nChannel 2 the
				// loop reads three "id" values and keeps the third. If fewer exist it breaks with
				// _strCamId still null.
				int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
				Ptr<Integer> ptrIndex = new Ptr<Integer>(0);
				// the camera id is the n-th "id" value in the camera list
				for (int nIndex = 0; nIndex <= nChannel; nIndex++)
				{
					String id = StringUtils.getValueBetween(sRsp, "\"id\":", ",", ptrIndex);
					if (id == null)
						break;
					if (nIndex == nChannel)
						_strCamId = id;
				}
			}
			// Falls back to the raw camera instance when no id was found or both list requests
			// failed.
			if (_strCamId==null)
				_strCamId = getCamInstance();
		}
		
		// Without the microphone a single snapshot is enough, so any open live stream is closed
		// first.
		if (!isMicrophoneOn())
		{
			lostFocus();

			Ptr<Integer> ptrStream = new Ptr<Integer>();
			CameraUtils.getChannelAndStream(m_strCamInstance, ptrStream, 1, 2);

			// camStm is the stream number parsed from the camera instance, the second value in
			// "3,2".
			bm = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + String.format("%1$s/cgi/snapshot.cgi?cam_id=%2$s&preview=1&camStm=%3$d", hostInfo._miscString, _strCamId, ptrStream.get()),
					null, null, getScaleState().getScaleDown(bForeground), null, _headers);
			if (bm == null && !WebCamUtils.isThreadCancelled())
				logoutIfSessionIsInvalid();
			return bm;
		}
		
		boolean bWaitForKeyFrame = false;
		if (_is == null)
		{
			// The session key is passed in the query as cookie_cms as well as in the Cookie
			// header.
			String strUrl = m_strUrlRoot + String.format("%1$s/cgi/liveview_src.cgi?isFromPlugin=1&camera=%2$s&cookie_cms=%3$s&isCrossSite=0", hostInfo._miscString, _strCamId, hostInfo._strSessionKey);
			// A fresh connection must start decoding at a key frame; on a reused stream decoding
			// continues straight away.
			bWaitForKeyFrame = true;

			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, (String)null, true);
				_is = _s.getInputStream();
				// The part boundary comes from the response headers, with END_MARKER_BINARY as the
				// default.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		// Connection failed: check the session so the next call can log in again.
		if (_is == null)
		{
			if (bm == null && !WebCamUtils.isThreadCancelled())
				logoutIfSessionIsInvalid();
			return bm;
		}

		ByteBuffer videoByteBuffer = getVideoByteBuffer(640 * 480 * 2);
		byte[] array = videoByteBuffer.array();
		int nTotalFramePackets = 60;
		int nFramePackets = 0;
		// Reads at most 60 parts per call and stops at the first decoded frame; audio, unknown and
		// undecodable parts move on to the next part.
		for (; nFramePackets < nTotalFramePackets; nFramePackets++)
		{
			try
			{
				if (WebCamUtils.isThreadCancelled())
					break;
				boolean bPlaneBoundaryDetected = ResourceUtils.skipUntilMarker(_is, 512, (byte)'C', (byte)'o', (byte)'n', (byte)'t');
				if (bPlaneBoundaryDetected == false)
					break;
				Ptr<String> ptrHeaders = ThreadLocalVariables.getPtrString();
				int nGoodBytes = MjpegUtils.getNextBoundaryBlock(_is, endMarker, array, 2048 * 1024, ptrHeaders);
				if (nGoodBytes < 0)
					break;
				String sContentType = StringUtils.getValueBetween(ptrHeaders.get(), "ent-Type: ", "\n");
				if (sContentType.startsWith("image/H264"))
				{
					// The codec is set up lazily on the first H.264 part.
					if (!isCodecInited())
						setCodec(0, 0);

					// on a new connection only frames starting with an SPS NAL unit are decoded
					if (bWaitForKeyFrame)
					{
						if (array[4] != 0x67 && array[4] != 0x27)
							continue;
					}

					int nStartOfFrame;
					// When the byte at index 4 is 0x09, the first six bytes are skipped before
					// decoding.
					if (array[4] == 0x09)
						nStartOfFrame = 6;
					else
						nStartOfFrame = 0;
					bm = decodeVideoFrame(videoByteBuffer, nStartOfFrame, nGoodBytes - nStartOfFrame, nDesiredWidth, nDesiredHeight);
					if (bm == null)
						continue;
				} else if (sContentType.startsWith("audio/PCMU"))
				{
					if (_audio!=null)
					{
						// _audio is checked again inside the lock because it may change between
						// the unlocked check and taking the lock.
						synchronized (_audioLock)
						{
							if (_audio!=null)
							{
								AudioPushBlocks audio = (AudioPushBlocks)_audio;
								if (!audio.isInitialized())
									audio.initialize(AudioPushBlocks.ENCODING.G711, 2048);
								audio.addPlaybackBlock(array, 0, nGoodBytes);
							}
						}
					}
					// Audio parts never end the loop; it keeps reading until a video frame is
					// decoded.
					continue;
				} else if (sContentType.startsWith("image/jpeg"))
				{
					bm = WebCamUtils.decodeBitmapFromBuf(array, getScaleState().getScaleDown(bForeground));
					if (bm == null)
						continue;
				} else
				{
					continue;
				}
				// A bitmap was decoded, so the stream is left open for the next call.
				break;
			} catch (Exception e)
			{
				Log.d(TAG, "read frame failed", e);
				break;
			}
		}

		// Closing the stream on failure or interrupt makes the next call reconnect and wait for a
		// key frame.
		if ((bm == null) || Thread.currentThread().isInterrupted())
		{
			lostFocus();
		}
		
		if (bm == null && !WebCamUtils.isThreadCancelled())
			logoutIfSessionIsInvalid();
		return bm;
	}

	/**
	 * Probes initdata.cgi with the current cookie. If the reply is missing or lacks "external_ip",
	 * it clears the shared key and this instance's headers so getSessionId logs in again. Nothing
	 * happens when headers were never built.
	 */
	void logoutIfSessionIsInvalid()
	{
		if (_headers!=null)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized(hostInfo)
			{
				ExtraData extraData = (ExtraData) hostInfo._miscData;
				String external_ip = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + extraData._strWebMan + "/initdata.cgi?action=external_ip", null, null, _headers, 15000);
				if (external_ip==null || !external_ip.contains("external_ip"))
				{
					hostInfo._strSessionKey = null;
					_headers = null;
				}
			}
		}
	}
	
	@Override
	public void lostFocus()
	{
		// Both are nulled so getBitmap opens a new connection next time.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}

	@Override
	public void logout()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			if (hostInfo._strSessionKey != null)
			{
				try
				{
					// Lets the logout request go out even when the calling thread is being
					// cancelled; the finally block restores normal behavior.
					WebCamUtils.setIgnoreThreadCancelled(true);
					
					WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("%1$s/cgi/logout.cgi", hostInfo._miscString), null, null, _headers, 15000);
					// Cleared only after the logout request, so a failed request still drops the
					// session locally.
					hostInfo._strSessionKey = null;
					_headers = null;
				} finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
		}
		
		super.logout();
	}
	
	@Override
	public AudioStub createAudio()
	{
		// Push-based audio output, fed with PCMU blocks from the live stream in getBitmap.
		return(new AudioPushBlocks());
	}
	
	/**
	 * Live stream state shared across getBitmap calls: the open input stream, its socket, the
	 * resolved camera id, and the part boundary bytes.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	String _strCamId;
	byte[] endMarker;
}
