/*
 * Streams live frames from an XProtect Mobile server through its XML command endpoint. getVideoId
 * runs the command sequence while holding a lock on the per-host HostInfo. The sequence is Connect
 * with a Diffie-Hellman public value from EncryptUtils, then LogIn with AES-encrypted credentials,
 * then two GetViews calls whose camera list is cached in HostInfo, then RequestStream for the
 * chosen camera. Every instance that gets the same HostInfo shares the session key and camera
 * list, but each instance owns its own video id and socket. getBitmap opens the video socket on
 * first use and reads frames from it, lostFocus closes it and sends CloseStream, and logout sends
 * Disconnect and clears the shared state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.DataInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CameraMilestoneXProtectMobile extends CameraInterface.Stub {
	public static final String CAMERA_MILESTONE_XPROTECT_MOBILE = "Milestone XProtect Mobile";
	static final int CAPABILITIES = 17;
	
	/**
	 * Open video socket; while it is null, the next getBitmap requests a new stream.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Filled from the first four bytes of the video stream, then passed to every frame read as the
	 * end marker.
	 */
	byte[] endMarker = new byte[4];
	/**
	 * Id of the stream this instance requested; lostFocus sends CloseStream for it and resets it
	 * to null.
	 */
	String _strVideoId;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Milestone"
					, "Milestone Essentials 2.1a"
					, CAMERA_MILESTONE_XPROTECT_MOBILE
					)
		};
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
	
	public CameraMilestoneXProtectMobile(
		CameraProviderInterface cpi
		, String strUrlRoot
		, String strUsername
		, String strPassword
	) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	// Diffie-Hellman key exchange with the server, then AES/CBC for the credentials
	public static class EncryptUtils {
		/**
		 * Modulus of the exchange, read as an unsigned big-endian number in the constructor; the
		 * base is 2.
		 */
		static byte[] b_bsc = new byte[] { -12, -120, -3, 88, 78, 73, -37, -51, 32, -76, -99, -28, -111, 7, 54, 107, 51, 108, 56, 13, 69, 29, 15, 124, -120, -77, 28, 124, 91, 45, -114, -10, -13, -55, 35, -64, 67, -16, -91, 91, 24, -115, -114, -69, 85, -116, -72, 93, 56, -45, 52, -3, 124, 23, 87, 67, -93, 29, 24, 108, -34, 51, 33, 44, -75, 42, -1, 60, -31, -79, 41, 64, 24, 17, -115, 124, -124, -89, 10, 114, -42, -122, -60, 3, 25, -56, 7, 41, 122, -54, -107, 12, -39, -106, -97, -85, -48, 10, 80, -101, 2, 70, -45, 8, 61, 102, -92, 93, 65, -97, -100, 124, -67, -119, 75, 34, 25, 38, -70, -85, -94, 94, -61, 85, -23, 47, 120, -57 };
		byte[] bufIv, bufSecret;
		BigInteger biRandom, biMod, bi2ModPow;
		
		/**
		 * Reverses the array in place and returns the same array, converting between BigInteger's
		 * big-endian bytes and the reversed order used in the Base64 key strings.
		 */
		static byte[] mirror(byte[] b) { 
			for ( int i = 0; i < b.length/2; ++i ) { 
				byte t = b[i];
				b[i] = b[b.length-i-1];
				b[b.length-i-1] = t;
			}
			return b;
		}
		
		/**
		 * Draws a random 20-byte exponent r and computes the client public value 2^r mod p; r is
		 * kept for deriving the shared secret later.
		 */
		public EncryptUtils() {
			biMod = new BigInteger(1,b_bsc);
			BigInteger bi2 = BigInteger.valueOf(2);
			SecureRandom sr = new SecureRandom();
			byte[] random = new byte[20];
			sr.nextBytes(random);
			biRandom = new BigInteger(random);
			bi2ModPow = bi2.modPow(biRandom,biMod);
		}
		
		public String getPublicKeyString() {
			return EncodingUtils.base64Encode(mirror(bi2ModPow.toByteArray()));
		}
		
		/**
		 * Must run before createCipher, since it sets the IV and key. The shared secret
		 * serverKey^r mod p is spread over 48 bytes: the first 16 become the IV and the next 32
		 * the AES key.
		 */
		public void setServerPublicKeyString(String strServerPublicKey) {
			byte[] abServerPublicKey = mirror(EncodingUtils.base64Decode(strServerPublicKey));
			BigInteger biServerPublicKey = new BigInteger(abServerPublicKey);
			BigInteger bi = biServerPublicKey.modPow(biRandom,biMod);
			byte[] ab = bi.toByteArray();
			byte[] msgkey = new byte[48];
			// Copies the secret's bytes from last to first, least significant first, and wraps
			// back to the last byte once j passes index 0; for a 3-byte secret [a,b,c] this yields
			// c,b,a,c,b,a,... until all 48 bytes are filled.
			for ( int i = 0, j = ab.length - 1; i < msgkey.length; ++i, j = --j >= 0 ? j : ab.length - 1 ) {
				msgkey[i] = ab[j];
			}
			
			bufIv = new byte[16];
			System.arraycopy(msgkey,0,bufIv,0,bufIv.length);
			bufSecret = new byte[32];
			System.arraycopy(msgkey,bufIv.length,bufSecret,0,bufSecret.length);
		}

		/**
		 * Returns null if setServerPublicKeyString has not run or the BC provider refuses the
		 * transformation, because every exception is swallowed here.
		 */
		public Cipher createCipher(int encryptOrDecrypt) {
			Cipher cipher = null;
			try {
				SecretKeySpec spec = new SecretKeySpec(bufSecret, "AES");
				IvParameterSpec specIv = new IvParameterSpec(bufIv);
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				cipher.init(encryptOrDecrypt, spec, specIv);	
			}
			catch ( Exception e ) {
			}
			return cipher;
		}

		/**
		 * Null or empty input gives an empty string without encrypting; any failure, including a
		 * null cipher, gives null.
		 */
		public String encryptAndEscape(String str) {
			if (StringUtils.isEmpty(str)) return "";
			String strEscaped = null;
			try {
				Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
				byte[] abString = str.getBytes();
				byte[] abEncrypted = new byte[cipher.getOutputSize(abString.length)];
				int ctLength = cipher.update(abString,0,abString.length,abEncrypted, 0);
				// doFinal writes the padded last block right after the bytes update produced, and
				// the whole getOutputSize buffer is then Base64-encoded.
				cipher.doFinal(abEncrypted, ctLength);
				strEscaped = EncodingUtils.base64Encode(abEncrypted);
			} 
			catch ( Exception e ) {
			}
			return strEscaped;
		}		
		
		public String decryptString(String strEncrypted) {
			String strPlaintext = null;
			try {
				Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
				byte[] abEncrypted = EncodingUtils.base64Decode(strEncrypted);
				byte[] decrypted = new byte[cipher.getOutputSize(abEncrypted.length)];
				int ctLength = cipher.update(abEncrypted, 0, abEncrypted.length,decrypted, 0);
				// ctLength adds up the bytes from update and doFinal, so the string leaves out the
				// unused tail of the buffer, which is larger than the plaintext once padding is
				// stripped.
				ctLength += cipher.doFinal(decrypted, ctLength);
				strPlaintext = new String(decrypted, 0, ctLength);
			} 
			catch ( Exception e ) {
			}
			return strPlaintext;
		}
	}
	
	/**
	 * Returns the video id for the camera picked by m_strCamInstance, or null when a step fails.
	 * Each stage runs only when the shared HostInfo lacks its result, so later calls for the same
	 * host go straight to RequestStream.
	 */
	String getVideoId(int resox,int resoy) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized ( hostInfo ) {
			String strUrl = m_strUrlRoot + "/XProtectMobile/Communication";
			if ( hostInfo._strSessionKey == null ) {
				EncryptUtils encryptUtils = new EncryptUtils();
				String strPublicKeySeed = encryptUtils
					.getPublicKeyString();
				String strResponse = WebCamUtils.postWebCamTextManual(
					strUrl
					, null
					, null
					, 15000
					, String.format(""
						+"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
						+"<Communication><Command><Type>Request</Type><Name>Connect</Name>"
						+"<InputParams><Param Name=\"PublicKey\" Value=\"%1$s\" /></InputParams></Command></Communication>\r\n\r\n"
						,strPublicKeySeed
					)
				);
				String strConnectionId = StringUtils.getValueBetween(strResponse,"ConnectionId\" Value=\"","\"");
				String strPublicKey = StringUtils.getValueBetween(strResponse,"PublicKey\" Value=\"","\"");
				if ( !(strConnectionId == null || strPublicKey == null) ) {
					// The session key is stored before login so the LogIn body can carry it, and
					// is cleared below if login fails, so the next call starts again from Connect.
					hostInfo._strSessionKey = strConnectionId;
					encryptUtils.setServerPublicKeyString(strPublicKey);
					String strEscapedUsername = encryptUtils.encryptAndEscape(getUsername());
					String strEscapedPassword = encryptUtils.encryptAndEscape(getPassword());
					strResponse = WebCamUtils.postWebCamTextManual(
						strUrl
						, null
						, null
						, 15000
						, String.format(""
							+"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
							+"<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>LogIn</Name>"
							+"<InputParams><Param Name=\"Password\" Value=\"%2$s\" /><Param Name=\"Username\" Value=\"%3$s\" /></InputParams></Command></Communication>\r\n\r\n"
							,hostInfo._strSessionKey,strEscapedPassword,strEscapedUsername
						)
					);
					if ( strResponse == null || !strResponse.contains("<Result>OK</Result>") ) {
						// A reply containing ErrorCode 15 is recorded as status 401 in
						// WebCamUtils.getLastUrlResponse().
						if ( strResponse != null && strResponse.contains("<ErrorCode>15") ) {
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						}
						hostInfo._strSessionKey = null;
						return null;
					}
				}
				else {
					return null;
				}
			}
			// The camera list is fetched once per session: a GetViews on a fixed view id finds the
			// id of the view named All Cameras, and a second GetViews on that id returns XML that
			// is cached raw in _miscString.
			if ( hostInfo._strSessionKey != null && hostInfo._miscString == null ) {
				String strResponse = WebCamUtils.postWebCamTextManual(
					strUrl
					, null
					, null
					, 15000
					, String.format(""
						+"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
						+"<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>GetViews</Name>"
						+"<InputParams><Param Name=\"ViewId\" Value=\"1926418B-893E-4AD6-A258-FB4A9AB57453\" /></InputParams></Command></Communication>\r\n\r\n"
						,hostInfo._strSessionKey
					)
				);
				String strViewId = StringUtils.getValueBetween(strResponse,"All Cameras\" Id=\"","\"");
				if ( strViewId == null ) {
					return null;
				}
				// If this request returns null, _miscString stays null and both GetViews calls run
				// again next time.
				hostInfo._miscString = WebCamUtils.postWebCamTextManual(
					strUrl
					, null
					, null
					, 15000
					, String.format(""
						+"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
						+"<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>GetViews</Name>"
						+"<InputParams><Param Name=\"ViewId\" Value=\"%2$s\" /></InputParams></Command></Communication>\r\n\r\n"
						,hostInfo._strSessionKey,strViewId
					)
				);
			}
			if ( hostInfo._miscString != null ) {
				// m_strCamInstance is 1-based with default 1; for example "3" becomes index 2, the
				// third camera element.
				int camindex = StringUtils.toint(m_strCamInstance,1);
				camindex--;
				Ptr<Integer> pi = new Ptr<Integer>();
				pi.set(0);
				int index = 0;
				for (;;) {
					// pi carries the search position, so each call returns the next element that
					// starts with Type="Camera and ends at />; null means the list is exhausted.
					String cam = StringUtils.getValueBetween(hostInfo._miscString,"Type=\"Camera","/>",pi);
					if ( cam == null ) {
						break;
					}
					if ( index == camindex ) {
						String strCamId = StringUtils.getValueBetween(cam,"Id=\"","\"");
						// Asks for a pushed live stream of key frames at the caller's size; the
						// VideoId in the reply names the path getBitmap reads frames from.
						String strResponse = WebCamUtils.postWebCamTextManual(
							strUrl
							, null
							, null
							, 15000
							, String.format(""
								+"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
								+"<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>RequestStream</Name>"
								+"<InputParams>"
								+"<Param Name=\"KeyFramesOnly\" Value=\"Yes\" />"
								+"<Param Name=\"CameraId\" Value=\"%2$s\" />"
								+"<Param Name=\"MethodType\" Value=\"Push\" />"
								+"<Param Name=\"SignalType\" Value=\"Live\" />"
								+"<Param Name=\"ComprLevel\" Value=\"73\" />"
								+"<Param Name=\"Fps\" Value=\"3.0\" />"
								+"<Param Name=\"DestWidth\" Value=\"%3$d\" />"
								+"<Param Name=\"DestHeight\" Value=\"%4$d\" />"
								+"</InputParams>"
								+"</Command></Communication>\r\n\r\n"
								,hostInfo._strSessionKey
								,strCamId
								,resox
								,resoy
							)
						);
						_strVideoId = StringUtils.getValueBetween(strResponse,"VideoId\" Value=\"","\"");
						break;
					}
					index++;
				}
			}
		}
		// When camindex lies beyond the listed cameras no request is made and _strVideoId is
		// returned as it was.
		return _strVideoId;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height,boolean bForeground) {
		// Setup runs only when no socket is open; width and height reach only the RequestStream of
		// a new stream, so a size change applies after the next reconnect.
		if ( _s == null ) {
			String strVideoId = getVideoId(width,height);
			if ( strVideoId == null ) {
				return null;
			}			
			String strUrl = m_strUrlRoot + String.format("/XProtectMobile/Video/%1$s/",strVideoId);
			try { 
				_s = WebCamUtils.createSocketResponse(
					strUrl
					, null
					, null
					, null
					, WebCamUtils.READ_TIMEOUT
					, "1\r\n\r\n"
					, true
				);
				
				// On a non-200 status lostFocus sets _s to null, so the read below throws into the
				// catch and no frame is read in this call.
				if ( _s.getStatusCode() != 200 ) {
					lostFocus();
				}
				new DataInputStream(_s.getInputStream()).readFully(endMarker);
			} 
			catch ( Exception e ) {
				Log.d(TAG,"create connection failed", e);
			}
		}
		Bitmap bitmap = null;
		if ( _s != null ) {
			int scaleDown = getScaleState().getScaleDown(bForeground);
			try {
				InputStream is = _s.getInputStream();
				bitmap = WebCamUtils.readBitmapFromInputStream(
					is
					, false
					, scaleDown
					, endMarker
					, null
					, -1
				);
			}
			catch ( Exception e ) {
				Log.d(TAG,"read frame failed", e);
			}
		}
		// A failed frame or an interrupt tears the stream down, so the next call requests a fresh
		// VideoId.
		if ( bitmap == null || Thread.currentThread().isInterrupted() ) {
			lostFocus();		
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// The socket is closed before taking the lock; CloseStream then runs under the HostInfo
		// lock so it cannot interleave with session setup or logout on the same host.
		WebCamUtils.close(_s);
		_s = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized ( hostInfo ) {
			if ( _strVideoId != null ) {
				if ( hostInfo._strSessionKey != null ) {
					try {
						// The flag is set around the request and reset in finally, so it never
						// stays on after an exception; the reply is not checked.
						WebCamUtils.setIgnoreThreadCancelled(true);
						String strResponse = WebCamUtils.postWebCamTextManual(
							m_strUrlRoot + "/XProtectMobile/Communication"
							, null
							, null
							, 15000
							, String.format(""
								+"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
								+"<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>CloseStream</Name>"
								+"<InputParams><Param Name=\"VideoId\" Value=\"%2$s\" /></InputParams></Command></Communication>\r\n\r\n"
								,hostInfo._strSessionKey,_strVideoId
							)
						);
					}
					catch (Exception e) {
					}
					finally {
						WebCamUtils.setIgnoreThreadCancelled(false);
					}
				}
				// Cleared whether or not CloseStream was sent, so a later getVideoId that finds no
				// matching camera returns null instead of this id.
				_strVideoId = null;
			}
		}
	}
	
	@Override
	public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized ( hostInfo ) {
			// Only a live session is disconnected; clearing both the session key and the cached
			// camera XML sends the next getVideoId through Connect, LogIn and GetViews again.
			if ( hostInfo._strSessionKey != null ) {
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					String strResponse = WebCamUtils.postWebCamTextManual(
						m_strUrlRoot + "/XProtectMobile/Communication"
						, null
						, null
						, 15000
						, String.format(""
							+"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
							+"<Communication><ConnectionId>%1$s</ConnectionId><Command><Type>Request</Type><Name>Disconnect</Name>"
							+"<InputParams /></Command></Communication>\r\n\r\n"
							,hostInfo._strSessionKey
						)
					);
				}
				catch (Exception e) {
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				hostInfo._strSessionKey = null;
				hostInfo._miscString = null;
			}
		}
		super.logout();
	}
}
