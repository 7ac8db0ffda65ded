/*
 * Logs into a Synology web API and reads camera frames through Surveillance Station. getSessionId
 * first fetches an RSA key and cipher names, posts encrypted credentials, and caches the cookie
 * and token in the per-host HostInfo, so instances with the same URL root share one login. It then
 * builds this instance's request headers and finds the user id. getBitmap needs that session
 * first. It resolves the camera id, then either loads single JPEG snapshots (microphone off) or
 * reads a multipart live-view stream carrying H.264, PCMU audio and JPEG parts. A failed frame
 * triggers a privilege check that may log out.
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

public class CameraSynologySurveillanceStation43 extends CameraStubMpeg4 {

	public CameraSynologySurveillanceStation43(CameraProviderInterface cameraProvider, String strUrlRoot, String username, String password) {
		super(cameraProvider, strUrlRoot, username, password);
	}

	public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_43 = "Synology 4.3 Surveillance Station";
	public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_5X = "Synology 5.x Surveillance Station";

	/**
	 * Per-instance headers (session cookie, then X-SYNO-TOKEN), built by getSessionId; null means
	 * they must be rebuilt, and logout sets it back to null.
	 */
	protected List<Header> _headers;
	/**
	 * Live-view stream and its socket, opened only when the microphone is on; lostFocus closes and
	 * nulls both so the next getBitmap reconnects.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Resolved on the first getBitmap and then reused for this instance.
	 */
	String _strCamId;
	/**
	 * Part delimiter read from the live-view response headers, with END_MARKER_BINARY as the
	 * fallback.
	 */
	byte[] endMarker;

	/**
	 * Returns the shared cookie string, or null when the encryption info is incomplete or login
	 * fails; locking the shared HostInfo keeps concurrent instances for one host from logging in
	 * at the same time.
	 */
	public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			if (hi._strSessionKey == null) {
				//http://203.0.113.10:5000/webapi/encryption.cgi
				String url = "/webapi/encryption.cgi";
				String strResp = WebCamUtils.postWebCamTextManual(m_strUrlRoot+url, null, null, 15000, "format=module&api=SYNO.API.Encryption&method=getinfo&version=1");
				String cipherKey = StringUtils.getValueBetween(strResp,"cipherkey\":\"","\"");
				String cipherToken = StringUtils.getValueBetween(strResp,"ciphertoken\":\"","\"");
				String publicKey = StringUtils.getValueBetween(strResp,"public_key\":\"","\"");
				String ts = StringUtils.getValueBetween(strResp,"server_time\":","}");
				if (cipherKey == null || cipherToken == null || publicKey == null || ts == null) {
					return null;
				}
				// deltaTime is server clock minus client clock, so the value sent under the cipher
				// token name tracks server time: server 1000 and client 990 give delta 10 and a
				// sent value of 1000.
				long deltaTime = Long.valueOf(ts)-System.currentTimeMillis()/1000;
				long clientTime = System.currentTimeMillis()/1000;
				String enc_data = String.format("username=%1$s&passwd=%2$s&OTPcode=&client_time=%3$d&rememberme=1&%4$s=%5$d", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()), clientTime, cipherToken, System.currentTimeMillis()/1000+deltaTime);
				KeyFactory kf = KeyFactory.getInstance("RSA");
				// The server sends the modulus as a hex string.
				BigInteger modulus = new BigInteger(publicKey, 16); //this is hex
				BigInteger publicExponent = new BigInteger("10001", 16); //this is hex
				RSAPublicKey pub = (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, pub);
				enc_data = EncodingUtils.base64Encode(cipher.doFinal(enc_data.getBytes()));
				// The Base64 ciphertext goes into a form body, where its + / = characters would
				// otherwise be read as form syntax.
				enc_data = EncodingUtils.urlEncode(enc_data);
				enc_data = String.format("OTPcode=&%1$s=%2$s&client_time=%3$d", cipherKey, enc_data, clientTime);

				//http://203.0.113.10:5000/webman/login.cgi?enable_syno_token=yes
				List<Header> outcookies = new ArrayList();
				url = "/webman/login.cgi?enable_syno_token=yes";
				// outcookies receives the login response cookies, joined below into one Cookie
				// header value.
				strResp = WebCamUtils.postWebCamTextManual(m_strUrlRoot+url, null, null, null, 15000, enc_data, outcookies);
				String result = StringUtils.getValueBetween(strResp,"result\" : \"","\"");
				if (!StringUtils.equals(result, "success")) {
					// Recording a 401 lets callers report rejected credentials rather than a
					// generic failure.
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				
				String cookies = WebCamUtils.getCookie(outcookies);
				String token = StringUtils.getValueBetween(strResp,"SynoToken\" : \"","\"");
				// Without both cookie and token nothing is cached, so the method returns null and
				// the next call tries the login again.
				if (cookies != null && token != null) {
					hi._strSessionKey = cookies;
					hi._miscString = token;
					// Forces the block below to rebuild headers with the new cookie.
					_headers = null;
				}

			}

			if (hi._strSessionKey != null) {
				if (_headers == null) {
					_headers = new ArrayList();
					_headers.add(new Header("Cookie", hi._strSessionKey));

					//http://203.0.113.10:5000/webman/3rdparty/SurveillanceStation/
					//http://203.0.113.10:5000/webman/3rdparty/SurveillanceStation/index.php
					//http://203.0.113.10:5000/webman/3rdparty/SurveillanceStation/index.cgi?xxx (after entering SurveillanceStation
					String url  = "/webman/3rdparty/SurveillanceStation/cgi/";
					String defUrl = url;
					// The init data is cut at the first Surveillance Station mention so the next
					// "url" match belongs to that app; without a match the fixed cgi path is used.
					String strInitData = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/webman/initdata.cgi?SynoToken=%1$s", hi._miscString), null, null, _headers, 15000);
					strInitData = StringUtils.getValueBetween(strInitData, "3rdparty/SurveillanceStation", null);
					String configUrl = StringUtils.getValueBetween(strInitData,"\"url\" : \"","\"");
					if (configUrl != null) {
						url = configUrl;
					} else {
						url = defUrl;
					}
					String ret = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+url, null, null, _headers, 15000);

					// The app page carries a referLink.href jump target; on a 302 body, its link
					// is followed once to reach that page.
					String strJumpUrl = StringUtils.getValueBetween(ret, "referLink.href = \"", "\"");
					if (strJumpUrl == null && StringUtils.contains(ret, "302 Found")) {
						String strLoginUrl = StringUtils.getValueBetween(ret, "a href=\"", "\"");
						ret = WebCamUtils.loadWebCamTextManual(strLoginUrl, null, null, _headers, 15000);
						strJumpUrl = StringUtils.getValueBetween(ret, "referLink.href = \"", "\"");
					}
					if (strJumpUrl != null) {
						String strRet = m_strUrlRoot+strJumpUrl;
						// Copies the headers so the Referer goes only on this request and _headers
						// stays unchanged.
						List<Header> headers = new ArrayList(_headers);
						strJumpUrl = m_strUrlRoot+url+String.format("?SynoToken=%1$s", hi._miscString);
						headers.add(new Header("Referer", strJumpUrl));
						ret = WebCamUtils.loadWebCamTextManual(strRet, null, null, headers, 15000);
					}
					// The user id is read cookie-style (USER_ID=...;) first, else JSON-style; it
					// is later sent as UserId in camera.cgi queries.
					String sid = StringUtils.getValueBetween(ret, "USER_ID=", ";");
					hi._miscData = StringUtils.isEmpty(sid) ? StringUtils.getValueBetween(ret, "USER_ID\" : ", ",") : sid;

					// Added only after the page loads above, which sent just the cookie.
					_headers.add(new Header("X-SYNO-TOKEN", hi._miscString));
				}
			}
			return hi._strSessionKey;
		}
	}
	static final int CAPABILITIES = 4113;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;
		String sessionId;
		try {
			sessionId = getSessionId();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "get session failed", e);
			return null;
		}

		if (sessionId == null)
			return null;
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The camera id is looked up once, by the 1-based position given in m_strCamInstance.
		if (_strCamId == null) {
			String deviceResult = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/webman/3rdparty/SurveillanceStation/cgi/camera.cgi?action=enum&UserId=%1$s&statusOnly=true", hi._miscData), null, null, _headers, 15000);
			if (deviceResult != null) {
				// Removing spaces lets the "id": pattern match however the JSON is spaced.
				deviceResult = deviceResult.replaceAll(" ", ""); // strip the spaces
				// For instance "3", camInstance is 2; the loop moves start past three id matches
				// and keeps the third; with fewer ids it stops, and getCamInstance supplies the
				// id.
				int camInstance = StringUtils.toint(m_strCamInstance, 1)-1;
				Ptr<Integer> start = new Ptr(0);
				for (int i=0; i<=camInstance; i++) {
					String id = StringUtils.getValueBetween(deviceResult, "\"id\":", ",", start);
					if (id == null)
						break;
					if (i == camInstance)
						_strCamId = id;
				}
			}
			if (_strCamId == null) {
				_strCamId = getCamInstance();
			}
		}

		
		// With the microphone off, only a snapshot is needed, so any open live stream is closed
		// first.
		if (!isMicrophoneOn()) {
			//get jpeg since we are not using the audio
			lostFocus(); // close our previous audio stream
			//http://203.0.113.10:5000/webman/3rdparty/SurveillanceStation/cgi/snapshot.cgi?cam_id=1&t=1429739181000&preview=1
			String photourl = m_strUrlRoot+String.format("/webman/3rdparty/SurveillanceStation/cgi/snapshot.cgi?cam_id=%1$s&preview=1", _strCamId);
			bitmap = WebCamUtils.loadWebCamBitmapManual(photourl, null, null, getScaleState().getScaleDown(bForeground), null, _headers);
			// A cancelled load is not taken as a sign of a lost session.
			if (bitmap == null && !WebCamUtils.isThreadCancelled()) //in case disconnected
				logoutIfSessionIsInvalid();
			return bitmap;
		}

		//else process as mjpeg stream and get the audio as well
		boolean justStarted = false;
		if (_is == null) {
			justStarted = true;
			String url = m_strUrlRoot+String.format("/webman/3rdparty/SurveillanceStation/cgi/liveview_src.cgi?isFromPlugin=1&camera=%1$s&cookie_cms=%2$s&isCrossSite=0", _strCamId, hi._strSessionKey);

			try {
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, (String)null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch(Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_is != null) {
			// After a fresh connect, H.264 parts are skipped until byte 4 is 0x67, because
			// decoding cannot start mid-stream.
			final boolean needKeyFrame = justStarted;
			byte[] ret = null;
			// At most 60 parts are read per call, and audio parts count toward this limit.
			final int COUNT = 60;
			int i;
			// ret shares the 2 MB buffer's array, so bytes read into ret are what decodeVideoFrame
			// decodes.
			ByteBuffer videoBuffer = getVideoByteBuffer(2*1024*1024);
			ret = videoBuffer.array();
			for (i=0; i<COUNT; i++) {
				try {
	                if (WebCamUtils.isThreadCancelled())
	                	break;
					// Scans up to 512 bytes for "Cont", which consumes the start of the
					// Content-Type header; that is why the type is matched on "ent-Type: ".
					boolean isAtBoundary = ResourceUtils.skipUntilMarker(_is, 512, (byte) 'C', (byte) 'o', (byte) 'n', (byte) 't');
					if (!isAtBoundary)
						break;
					Ptr<String> strHeaders = ThreadLocalVariables.getPtrString();
					int nBytes = MjpegUtils.getNextBoundaryBlock(_is, endMarker, ret, 2*1024*1024, strHeaders);
					if (nBytes < 0)
						break;
					String contentType = StringUtils.getValueBetween(strHeaders.get(), "ent-Type: ", "\n");
					if (contentType.startsWith("image/H264")) {
						if (!isCodecInited())
							setCodec(0, 0);
						if (needKeyFrame && ret[4] != 0x67) //not a keyframe
							continue;
						int off = 0;
						if (ret[4] == 0x09)
							off = 6;
						bitmap = decodeVideoFrame(videoBuffer, off, nBytes-off, iWidth, iHeight);
						if (bitmap != null)
							break; //else, still waiting a keyframe
					} else if (contentType.startsWith("audio/PCMU")) {
						// _audio is checked again under _audioLock because it can change between
						// the unlocked check and taking the lock.
						if (_audio != null) {
							synchronized (_audioLock) {
								if (_audio != null) {
									AudioPushBlocks audio = (AudioPushBlocks) _audio;
									if (!audio.isInitialized())
										audio.initialize(AudioPushBlocks.ENCODING.G711, 8*1024/4);
									audio.addPlaybackBlock(ret, 0, nBytes);
								}
							}
						}
						continue;
					} else if (contentType.startsWith("image/jpeg")) {
						bitmap = WebCamUtils.decodeBitmapFromBuf(ret, getScaleState().getScaleDown(bForeground));
						if (bitmap != null)
							break;
					}
					continue;

				} catch(Exception e) {
					Log.d(TAG, "read frame failed", e);
					break;
				}
			}
			// The stream is closed after 60 parts without a frame, after any failure, or on
			// interrupt, so the next call reconnects and waits for a keyframe again.
			if (i == COUNT || bitmap == null || Thread.currentThread().isInterrupted()) {
				lostFocus(); //close this stream
			}
		}
		if (bitmap == null && !WebCamUtils.isThreadCancelled())
			logoutIfSessionIsInvalid();
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Closes the stream before its socket and nulls both, so getBitmap sees _is == null and
		// reconnects.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}
	
	/**
	 * Probes camera enumeration with the current headers; a null reply or "error_noprivilege" is
	 * taken as an expired session, so the stream is closed and logout runs.
	 */
	void logoutIfSessionIsInvalid() {
		if (_headers != null) {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized (hi) {
				String photourl = m_strUrlRoot+String.format("/webman/3rdparty/SurveillanceStation/cgi/camera.cgi?action=enum&UserId=%1$s&statusOnly=true", hi._miscData);
				String ret = WebCamUtils.loadWebCamTextManual(photourl, null, null, _headers, 15000);
				if (ret == null || ret.contains("error_noprivilege")) {
					lostFocus();
					logout();
				}
			}
		}
	}
	
	@Override
	public void logout() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			if (_headers != null) {
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.setAllowRedirect(false);
					WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/webman/logout.cgi", null, null, _headers, 15000);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					WebCamUtils.setAllowRedirect(true);
				}
				_headers = null;
				hi.close();
			}
		}
		super.logout();
	}

	@Override
	public AudioStub createAudio() {
		return new AudioPushBlocks();
	}

}
