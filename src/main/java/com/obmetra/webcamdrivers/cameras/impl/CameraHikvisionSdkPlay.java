/*
 * Streams live video and audio from a device's /SDK/play endpoint over a raw socket, and sends
 * microphone audio back through the ISAPI two-way audio channel. getBitmap opens the socket on
 * demand, gets access by token, Basic auth, session login or Digest, posts a 44-byte stream
 * request and skips the response body. It then pulls units through getVideoPacket and getPacket,
 * which rebuild fragmented H.264 or H.265 NAL units into start-code form for processFrame. Audio
 * packets in the same stream set _audioEncoding and feed the AudioPushBlocks player; createAudio,
 * setupAudioPushBlocks and RecordPart use the URL root resolved by getBitmap, while pan, zoom,
 * presets and extra buttons go to a second driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * createAudio registers this object as the AudioPushBlocks setup callback, and
 * setupAudioPushBlocks answers it.
 */
public class CameraHikvisionSdkPlay extends CameraStubMpeg4 implements AudioPushBlocks.SetupCallback {

	/**
	 * Make/model names; getBitmap compares the KT&C and LTS ones with getCameraMakeModel to choose
	 * how the DVR stream byte is written and, for LTS, the default stream.
	 */
	static public final String CAMERA_KTC_OMNI960 = "KT&C OMNI960";
	static public final String CAMERA_ANNKE_DU_L81A = "Annke DU-L81A";
	static public final String CAMERA_TRENDNET_TVIP410PI = "TRENDnet TV-IP410PI";
	static public final String CAMERA_LTS_LTD8516 = "LTS LTD8516";

	static public final String CAMERA_ABUS_TVIP61560 = "ABUS TVIP61560";
	static public final String CAMERA_ABUS_TVIP82900 = "ABUS TVIP82900";
    static public final String CAMERA_ABUS_IPCB72500 = "ABUS IPCB7250";
	static public final String CAMERA_CELIUS_IN1_SERIES = "Celius CEL-iN Series A";

	//Preferred camera and nvr names
	public static final String CAMERA_HIKVISION_SDKPLAY_NVR = "Hikvision NVR (active-x)";
	public static final String CAMERA_HIKVISION_SDKPLAY_CAM = "Hikvision IP Camera (active-x)";

	/**
	 * Lists further devices with the driver name each should use, two entries each for the NVR, IP
	 * camera and LTS LTD8516 names.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Alibi",			"Alibi ALI-IPV3030R",		CAMERA_HIKVISION_SDKPLAY_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Security Camera Warehouse",	"SCW NWP5816P16",			CAMERA_HIKVISION_SDKPLAY_NVR),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision",		"Hikvision DS-7616",		CAMERA_HIKVISION_SDKPLAY_NVR),
				new CameraProviderInterface.CompatibleMakeModel("LTS",				"LTS LTD8308T",				CAMERA_LTS_LTD8516),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision",		"Hikvision DS-2CD4665F",	CAMERA_HIKVISION_SDKPLAY_CAM),
				new CameraProviderInterface.CompatibleMakeModel("Hikvision",		"Hikvision DS-9016",		CAMERA_LTS_LTD8516),
		};
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
			}

		/**
		 * Reporting false sends getBitmap down the single-camera branch, where the Ch.# field
		 * holds only a stream number, default 2.
		 */
		public boolean isDvr() {
			return false;
			}

		public String getComment() {return "Enter stream number in Ch.# field. Select G711 or G726 audio codec and set stream Video Type to Video&Audio.";}
		}

	static public class CameraProviderDvr extends CameraProviderInterface.ClassStub {
		/**
		 * Unlike CameraProvider it keeps the inherited isDvr, and its comment asks for a
		 * channel,stream pair in the Ch.# field.
		 */
		public CameraProviderDvr(String make, String model) {
			super(make, model, CAPABILITIES);
			}
		public String getComment() {return "Enter 3,2 in Ch.# field for ch.3 and stream 2. Select G711 or G726 audio codec and set stream Video Type to Video&Audio.";}
		}

	static final int CAPABILITIES = 53535;

	static final String URL_PATH_VIDEO = "/SDK/play";
	/**
	 * Receives every PTZ, preset and extra-button call, plus lostFocus and logout.
	 */
	CameraHikvisionDs2Cd8153Fe _ptzDriver;

	/**
	 * Root URL after following an HTTP 302 redirect; resolved by getBitmap and reused by
	 * createAudio and setupAudioPushBlocks.
	 */
	String _strRealUrlRoot;
	/**
	 * Selects the H.265 branches in getVideoPacket and getBitmap; false means the stream is
	 * handled as H.264.
	 */
	boolean _bH265;
	/**
	 * Audio codec taken from the type of the first audio packet seen in the video stream; null
	 * until one arrives.
	 */
	AudioPushBlocks.ENCODING _audioEncoding;

	/**
	 * First two bytes of the first valid packet header, used as a resync pattern; 0xff in
	 * _bHeader1 means none learned yet.
	 */
	byte _bHeader1 = (byte)0xff;
	byte _bHeader2 = (byte)0xff;

	/**
	 * PTZ, presets and extra buttons go to _ptzDriver, built from the provider registered as
	 * "Hikvision DS-2CD2432F-I" with the same URL root and credentials.
	 */
	public CameraHikvisionSdkPlay(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		//reuse the PTZ code of an existing driver
		CameraProviderInterface cpiOverride = CameraFactory.getSingleton().getProvider("Hikvision DS-2CD2432F-I");
		_ptzDriver = new CameraHikvisionDs2Cd8153Fe(cpiOverride, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
		}

	/**
	 * Reads one framed packet: a 16-byte header whose bytes 12 to 15 must be 55 66 77 88, then the
	 * payload written to buf at iOfs. Returns the payload length, or -1 when no resync pattern is
	 * known or it wasn't found within 50000 bytes, -2 when the header found by resync is bad, -9
	 * when the length is negative or doesn't fit with 4 spare bytes, and -10 on a short read.
	 */
	int getPacket(InputStream is, byte[] buf, int iOfs, Ptr<Integer> piType) throws IOException {
		byte[] tmp = ResourceUtils.getReadBuf();

		//16 byte header, resync on the first 2 header bytes if the marker is wrong
		if (ResourceUtils.readIntoBuffer(is, tmp, 0, 16) < 16
			|| tmp[12] != (byte)0x55
			|| tmp[13] != 0x66
			|| tmp[14] != 0x77
			|| tmp[15] != (byte)0x88) {
			int iSearchLimit = 50000;
			// The learned two bytes are put back in tmp[0] and tmp[1], and the other 14 header
			// bytes are read behind them.
			if (_bHeader1 != (byte)0xff && ResourceUtils.skipUntilMarker(is, iSearchLimit, _bHeader1, _bHeader2)) {
				tmp[0] = _bHeader1;
				tmp[1] = _bHeader2;
				if (ResourceUtils.readIntoBuffer(is, tmp, 2, 14) < 14
					|| tmp[12] != (byte)0x55
					|| tmp[13] != 0x66
					|| tmp[14] != 0x77
					|| tmp[15] != (byte)0x88) {
					return -2;
					}
				}
			else {
				return -1;
				}
			}

		// The resync pattern is learned from the first header that passed the marker check.
		if (_bHeader1 == (byte)0xff) {
			_bHeader1 = tmp[0];
			_bHeader2 = tmp[1];
			}

		//get length and type
		int iLength = ByteUtils.convert2BytesLittleEndianToInt(tmp, 2);
		iLength -= 16;
		piType.set(ByteUtils.convert2BytesBigEndianToInt(tmp, 4));
		//leave room for the start code that may be put in front of the payload
		if (iLength < 0 || iOfs < 0 || iOfs + iLength + 4 > buf.length) {
			return -9;
			}

		//read in what we need
		if (ResourceUtils.readIntoBuffer(is, buf, iOfs, iLength) < iLength) {
			return -10;
			}

		return iLength;
		}

	/**
	 * Appends one complete unit at iOfsStart and returns how many bytes it added, getPacket's
	 * negative code, or -11 when a video payload is too short for its headers. Non-video packets
	 * and H.265 aggregation packets are copied unchanged; single NAL units get a 00 00 00 01 start
	 * code; fragments are read packet by packet and joined behind one start code and a rebuilt NAL
	 * header until the end bit shows. piType keeps the type of the last packet read, and a
	 * cancelled thread ends the loop with what was gathered.
	 */
	int getVideoPacket(InputStream is, byte[] buf, int iOfsStart, Ptr<Integer> piType) throws IOException {
		//read packets until a NAL unit is complete, return everything stuck together
		byte b;
		int iOfs = iOfsStart;

		//stop if user cancelled
		while (!WebCamUtils.isThreadCancelled()) {
			int iSize = getPacket(is, buf, iOfs, piType);
			if (iSize < 0)
				return iSize;

			//non-video packets are passed through as is
			int iType = piType.get();
			// Types with any bit of 0x1010 set, and the listed types, count as non-video;
			// getBitmap maps 0x8080, 0x8088 and 0x80e6 to audio codecs.
			if (((iType & 0x1010) != 0 || iType == 0x8080 || iType == 0x8088 || iType == 0x80e6 || iType == 0x801a)) {
				iOfs += iSize;

			} else if (_bH265) {
				if (iSize < 2)
					return -11;

				//type of the 2 byte H.265 payload header
				byte fragType = (byte)((buf[iOfs + 0] >> 1) & 0x3f);

				//aggregation packet, passed through as is
				if (fragType == 48) {
					iOfs += iSize;

				} else if (fragType == 49) {
					if (iSize < 3)
						return -11;

					//fragmentation unit, the FU header follows the 2 byte payload header
					byte fuStartBit = (byte)(buf[iOfs + 2] & 0x80);
					byte fuEndBit = (byte)(buf[iOfs + 2] & 0x40);

					// The low 6 bits of the FU header give the type of the NAL unit being rebuilt.
					byte nalType = (byte)(buf[iOfs + 2] & 0x3f);

					if (fuStartBit != 0) {
						//a new NAL unit starts, drop what was gathered so far
						if (iOfs > iOfsStart) {
							// The start fragment just read is discarded too, since the next packet
							// is read at iOfsStart over it.
							iOfs = iOfsStart;
							continue;
							}

						//rebuild the NAL header from the FU type
						byte[] tmp = new byte[2];
						// The new header keeps the F bit and top layer-id bit of the payload
						// header (mask 0x81) with the FU type in bits 1-6, and copies the second
						// byte; iOfs equals iOfsStart here. E.g. header 62 01 with FU type 19
						// gives 26 01.
						tmp[0] = (byte)((buf[iOfsStart + 0] & 0x81) | (nalType << 1));
						tmp[1] = buf[iOfsStart + 1];

						//replace the 3 byte header with start code + NAL header
						iSize -= 3;
						// The 3 header bytes become 6, so the payload moves 3 to the right; a
						// 100-byte packet leaves 97 payload bytes at iOfs+6 and advances iOfs by
						// 103.
						System.arraycopy(buf, iOfs + 3, buf, iOfs + 3 + 3, iSize);

						buf[iOfs + 0] = 0;
						buf[iOfs + 1] = 0;
						buf[iOfs + 2] = 0;
						buf[iOfs + 3] = 1;
						buf[iOfs + 4] = tmp[0];
						buf[iOfs + 5] = tmp[1];
						iOfs += iSize + 6;

					} else {
						//fragment without a start, drop it
						if (iOfs == iOfsStart)
							continue;

						//strip the 3 byte header
						iSize -= 3;
						System.arraycopy(buf, iOfs + 3, buf, iOfs, iSize);
						iOfs += iSize;
					}

					//not the last fragment yet, keep reading
					if (fuEndBit == 0)
						continue;
					b = buf[iOfsStart + 4];

				} else if (fragType == 50) {
					// Type 50 payloads are copied unchanged, with no start code.
					iOfs += iSize;

				} else {
					//prepend the annex-b start code
					System.arraycopy(buf, iOfs + 0, buf, iOfs + 4, iSize);
					iSize += 4;
					buf[iOfs + 0] = 0;
					buf[iOfs + 1] = 0;
					buf[iOfs + 2] = 0;
					buf[iOfs + 3] = 1;
					iOfs += iSize;
					}

			} else {
				//H.264, check for a fragmentation unit, otherwise prepend the nal start code
				if (iSize < 1)
					return -11;
				// The NAL type is the low 5 bits; type 28 is FU-A, whose second byte has the start
				// bit 0x80, end bit 0x40 and the real type in its low 5 bits.
				byte nalHeader = buf[iOfs + 0];
				byte nalType = (byte)(nalHeader & 0x1f);

				if (nalType == 28) {
					if (iSize < 2)
						return -11;
					byte fuHeader = buf[iOfs + 1];
					byte startBit = (byte)((fuHeader & 0x80) >> 7);
					byte endBit = (byte)((fuHeader & 0x40) >> 6);

					//if first, make NAL header from FU type
					if (startBit != 0) {
						//a new NAL unit starts, drop what was gathered so far
						if (iOfs > iOfsStart) {
							// As in the H.265 branch, the start fragment just read is discarded
							// with the partial unit.
							iOfs = iOfsStart;
							continue;
							}

						//replace the 2 byte header with start code + NAL header
						iSize -= 2;
						// The 2 header bytes become 5 (start code plus one NAL header byte), so
						// the payload shifts 3 right and iOfs advances by payload size plus 5.
						System.arraycopy(buf, iOfs + 2, buf, iOfs + 2 + 3, iSize);

						buf[iOfs + 0] = 0;
						buf[iOfs + 1] = 0;
						buf[iOfs + 2] = 0;
						buf[iOfs + 3] = 1;
						// Takes the F and NRI bits (0xe0) from the FU indicator and the type from
						// the FU header; indicator 0x7c with FU header 0x85 gives 0x65, an IDR
						// slice.
						buf[iOfs + 4] = (byte)((byte)(fuHeader & 0x1f) | (byte)(nalHeader & 0xe0));
						iOfs += iSize + 5;

					} else {
						//fragment without a start, drop it
						if (iOfs == iOfsStart)
							continue;

						//strip the 2 byte header
						iSize -= 2;
						System.arraycopy(buf, iOfs + 2, buf, iOfs, iSize);
						iOfs += iSize;
						}

					//not the last fragment yet, keep reading
					if (endBit == 0)
						continue;
					b = buf[iOfsStart + 4];

				} else {
					//put in the annex-b start code
					System.arraycopy(buf, iOfs + 0, buf, iOfs + 4, iSize);
					iSize += 4;
					buf[iOfs + 0] = 0;
					buf[iOfs + 1] = 0;
					buf[iOfs + 2] = 0;
					buf[iOfs + 3] = 1;
					iOfs += iSize;
					}
				}
			// Every path reaching here has a whole unit or a pass-through packet in the buffer, so
			// each call returns one unit.
			break;
			}

		return iOfs - iOfsStart;
		}

	/**
	 * Frames returned on the current connection; reset whenever a new stream request is built, and
	 * used to send a control block every 50 frames.
	 */
	int iFrameCount;

	/**
	 * Returns one decoded frame or null. Opens and authorizes the stream socket when none is kept
	 * from the last call, then reads up to 75 units, decoding at width and height until
	 * processFrame and grabCurrentFrame give a bitmap.
	 */
	@Override public Bitmap getBitmap(int width, int height, boolean bForeground) {

		Bitmap bm = null;

		// While the redirect lookup keeps returning null, each call retries it and returns null.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null)
			return null;

		try {
			//a fresh connection drops P frames until a key frame shows up
			boolean bReconnect = (_s == null);
			if (_s == null) {
				//44 byte stream request block
				iFrameCount = 0;
				// buf holds the 44-byte request block and is later reused to skip the response
				// body.
				byte[] buf = new byte[1024];

				Arrays.fill(buf, 0, 0+44, (byte)0);
				// Byte 3 holds the block length, matching Content-Length: 44 below; only bytes 3,
				// 13, 35, 39 and 42 are set and the rest stay zero.
				buf[3] = 44;
				buf[1 + 12] = 3;
				if (getProvider().isDvr()) {

					String strMake = getProvider().getCameraMakeModel();
					Ptr<Integer> piChan = new Ptr<Integer>();
					// The two defaults passed are 1 and, for LTS LTD8516, 2 instead of 1. For KT&C
					// OMNI960 and LTS byte 35 is the stream itself, otherwise 0x20 plus the
					// stream; byte 39 is the channel counted from 0. Channel 3, stream 2 on
					// another model gives 0x22 and 2.
					int iStream = CameraUtils.getChannelAndStream(m_strCamInstance, piChan, 1, StringUtils.equals(CAMERA_LTS_LTD8516, strMake) ? 2 : 1);
					if (StringUtils.equals(CAMERA_KTC_OMNI960, strMake) || StringUtils.equals(CAMERA_LTS_LTD8516, strMake))
						buf[3 + 32] = (byte)iStream;
					else
						buf[3 + 32] = (byte)(0x20 + iStream);
					buf[3 + 36] = (byte)((int)piChan.get() - 1);

				} else {
					// A stream number of 1 is stored as 0 in byte 39.
					int iStreamNo = StringUtils.toint(m_strCamInstance, 2);
					buf[3 + 32] = 1;
					buf[3 + 36] = (byte)(iStreamNo - 1);
					}

				buf[3 + 39] = 4;

				String strPath = null;
				// The token is optional: with no quoted value after "value": in the JSON, the
				// request uses the bare /SDK/play path and Basic auth.
				String strXmlUrl = _strRealUrlRoot + "/ISAPI/Security/token?format=json";
				String strXmlResponse = WebCamUtils.loadWebCamTextManual(strXmlUrl, getUsername(), getPassword(), 15000);
				String strToken = StringUtils.getValueBetween(StringUtils.getValueBetween(strXmlResponse, "\"value\":", "}"), "\"", "\"");
				if (strToken != null)
					strPath = URL_PATH_VIDEO + "?token=" + strToken;

				StringBuilder sb = new StringBuilder();
				sb.append("GET ");
				sb.append(strPath != null ? strPath : URL_PATH_VIDEO);
				sb.append(" HTTP/1.1\r\n");
				sb.append("HOST: " + new URL(_strRealUrlRoot).getHost() + "\r\n");
				sb.append("User-Agent: HIKVISION-HTTP/1.0\r\n");
				sb.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*.*;q=0.8\r\n");
				sb.append("Accept-Language: ZH-cn;zh;q=0.5\r\n");
				sb.append("Accept-Charset: gb2312,utf8;q=0.7,*;q=0.7\r\n");
				// Placeholder replaced by the chosen auth line just before sending, so the same
				// builder can be re-sent after login.
				sb.append("[AUTH_HEADER]");
				sb.append("Connection: keep-alive\r\n");
				sb.append("Content-Type: application/octet-stream\r\n");
				sb.append("Content-Length: 44\r\n");
				sb.append("\r\n");

				String strAuthHeader = "";
				if (strPath == null) {
					//no token, try basic auth
					String strWebCredentials = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (strWebCredentials != null)
						strAuthHeader = String.format("Authorization: Basic %1$s\r\n", strWebCredentials);
					}

				// The HTTP request and the 44-byte block go out back to back on one raw socket,
				// which then carries the stream.
				_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream isTest = _s.getInputStream();
				OutputStream osTest = _s.getOutputStream();
				osTest.write(sb.toString().replace("[AUTH_HEADER]", strAuthHeader).getBytes());
				osTest.write(buf, 0, 0x2c);

				int iStatus = WebCamUtils.readStatusCode(isTest, null);
				//token request refused
				if (iStatus != 200 && strPath != null)
					return null;

				//digest auth required, log in with a session
				if (iStatus == 401 && !WebCamUtils.isThreadCancelled()) {
					String strHeader = WebCamUtils.readResponseHeaders(isTest);
					if (StringUtils.contains(strHeader, "WWW-Authenticate: Digest")) {
						// The refused socket is closed; a new one is opened at the end of this
						// branch only if the thread is still running.
						CloseUtils.close(_s);
						_s = null;

						//send request for challenge and settings
						String strSessionURL = _strRealUrlRoot + "/ISAPI/Security/sessionLogin/capabilities?username=" + getUsernameUrlEncoded();
						// The capabilities request is sent without credentials after clearing any
						// cached digest for it, and its reply is parsed for sessionID, challenge,
						// iterations, salt and isIrreversible.
						String strDigestKey = DigestAuthUtils.getDigestCacheKeyMethod(strSessionURL, null, null, "GET");
						DigestAuthUtils.clearDigestCacheKeyAndRoot(strDigestKey);
						String strLoginResponse = WebCamUtils.loadWebCamTextManual(strSessionURL, null, null, 15000);

						//do login
						String strSessionID = StringUtils.getValueBetween(strLoginResponse, "<sessionID>", "<");
						String strChallenge = StringUtils.getValueBetween(strLoginResponse, "<challenge>", "<");
						int iIterations = StringUtils.toint(StringUtils.getValueBetween(strLoginResponse, "<iterations>", "<"), -1);
						// Session login runs only when a challenge and a non-negative iteration
						// count came back; otherwise the userCheck Digest path below is tried.
						if (!StringUtils.isEmpty(strChallenge) && iIterations >= 0 && !WebCamUtils.isThreadCancelled()) {
							String strIsIrreversible = StringUtils.getValueBetween(strLoginResponse, "<isIrreversible>", "<");
							String strSalt = StringUtils.getValueBetween(strLoginResponse, "<salt>", "<");
							String strPasswordResponse = "";
							// Irreversible: hex(sha256(user+salt+password)), then
							// hex(sha256(that+challenge)), re-hashed until iterations hashes in
							// all (100 gives 2 + 98). Otherwise hex(sha256(password)) + challenge,
							// hashed iterations-1 more times, so iterations 1 sends the unhashed
							// string. All hex is lowercase.
							if (StringUtils.equals(strIsIrreversible, "true")) {
								byte[] byteHash = EncodingUtils.sha256Encode(getUsername() + strSalt + getPassword());
								byte[] byteHash2 = EncodingUtils.sha256Encode(HexUtils.bytesToHexStr(byteHash, 0, byteHash.length, false).toLowerCase() + strChallenge);
								strPasswordResponse = HexUtils.bytesToHexStr(byteHash2, 0, byteHash2.length, false).toLowerCase();
								for (int i = 2; i < iIterations; i++) {
									byte[] byteHash3 = EncodingUtils.sha256Encode(strPasswordResponse);
									strPasswordResponse = HexUtils.bytesToHexStr(byteHash3, 0, byteHash3.length, false).toLowerCase();
									}
							} else {
								byte[] byteHash = EncodingUtils.sha256Encode(getPassword());
								strPasswordResponse = HexUtils.bytesToHexStr(byteHash, 0, byteHash.length, false).toLowerCase() + strChallenge;
								for (int i = 1; i < iIterations; i++) {
									byte[] byteHash2 = EncodingUtils.sha256Encode(strPasswordResponse);
									strPasswordResponse = HexUtils.bytesToHexStr(byteHash2, 0, byteHash2.length, false).toLowerCase();
									}
								}

							//send login request
							String strXmlRequest = String.format(
								"<SessionLogin><userName>%1$s</userName><password>%2$s</password><sessionID>%3$s</sessionID></SessionLogin>",
								getUsername(),
								strPasswordResponse,
								strSessionID);
							String strLoginURL = _strRealUrlRoot + "/ISAPI/Security/sessionLogin?timeStamp=" + System.currentTimeMillis();
							ArrayList<Header> listHeaders = new ArrayList<Header>();
							listHeaders.add(new Header("If-Modified-Since","0"));
							listHeaders.add(new Header("X-Requested-With","XMLHttpRequest"));
							strLoginResponse = WebCamUtils.postWebCamTextManual(strLoginURL, null, null, listHeaders, 15000, strXmlRequest);

							//create auth header
							int iStatusPass = StringUtils.toint(StringUtils.getValueBetween(strLoginResponse, "<statusValue>", "<"), -1);
							int iSessionVersion = StringUtils.toint(StringUtils.getValueBetween(strLoginResponse, "<sessionIDVersion>", "<"), 1);
							// sessionIDVersion defaults to 1 when absent, which selects the
							// WebSession cookie branch.
							if (iStatusPass == 200 && iSessionVersion > 1) {
								//newer session: get a token with the session cookie and put it in the path
								String strCookie = StringUtils.getValueBetween(WebCamUtils.getLastUrlResponse().getResponseHeaders(), "Set-Cookie: ", ";");
								strAuthHeader = String.format("Cookie: %1$s\r\n", strCookie);

								// The placeholder is removed here, so the later replace finds
								// nothing and the request carries the token in its path instead of
								// the cookie line.
								String strRequest = sb.toString().replace("[AUTH_HEADER]", "");

								strSessionURL = _strRealUrlRoot + "/ISAPI/Security/token?format=json";
								listHeaders.add(new Header("Cookie", strCookie));
								strLoginResponse = WebCamUtils.loadWebCamTextManual(strSessionURL, null, null, listHeaders, 15000);

								String strValue = StringUtils.getValueBetween(strLoginResponse, "\"value\":", "}");
								strPath = URL_PATH_VIDEO + "?token=" + StringUtils.getValueBetween(strValue, "\"", "\"");

								sb = new StringBuilder(strRequest.replace(URL_PATH_VIDEO, strPath));

							} else {
								String strWebSession = StringUtils.getValueBetween(strLoginResponse, "<sessionID>", "<");
								if (iStatusPass != 200 || strWebSession == null) {
									// Status 500 is recorded in the shared last-response object
									// before giving up.
									WebCamUtils.getLastUrlResponse().set(null, 500, -1, null);
									return null;
									}
								strAuthHeader = String.format("Cookie: WebSession=%1$s\r\n", strWebSession);
								}

						} else if (!WebCamUtils.isThreadCancelled()) {
							//no session login, use digest auth from the user check
							String strUrlSess = _strRealUrlRoot + "/ISAPI/Security/userCheck?timeStamp=" + System.currentTimeMillis();
							// userCheck is loaded after clearing its cached digest, and its
							// response headers build a Digest line for GET /SDK/play.
							DigestAuthUtils.clearDigestCacheKeyAndRoot(DigestAuthUtils.getDigestCacheKeyMethod(strUrlSess, null, null, "GET"));
							WebCamUtils.loadWebCamTextManual(strUrlSess, null, null, 15000);

							strHeader = WebCamUtils.getLastUrlResponse().getResponseHeaders();
							strUrlSess = _strRealUrlRoot + URL_PATH_VIDEO;
							strAuthHeader = String.format("Authorization: Digest %1$s\r\n", DigestAuthUtils.getDigestCache(DigestAuthUtils.storeDigestCacheForResponse(strUrlSess, getUsername(), getPassword(), "GET", strHeader)));
							}

						// The request is re-sent with the same 44-byte block on a new socket, and
						// its status decides below whether streaming starts.
						if (strAuthHeader != null && !WebCamUtils.isThreadCancelled()) {
							String strSend = sb.toString().replace("[AUTH_HEADER]", strAuthHeader);
							_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
							isTest = _s.getInputStream();
							osTest = _s.getOutputStream();
							osTest.write(strSend.getBytes());
							osTest.write(buf, 0, 0x2c);

							iStatus = WebCamUtils.readStatusCode(isTest, null);
							}
						}
					}

				if (iStatus != 200)
					return null;

				// Headers are read even without a body length, so the check below can use the
				// content type.
				String strHeaders = WebCamUtils.readResponseHeaders(isTest);
				if (strHeaders == null)
					return null;

				int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Content-Length"), -1);
				//no Content-Length, the body starts with the length of the entire block
				if (iContentLength < 0
					&& (StringUtils.contains(strHeaders, "Opaque/data") || StringUtils.contains(strHeaders, "application/octet-stream"))
					&& ResourceUtils.readIntoBuffer(isTest, buf, 0, 4) == 4) {
					// A prefix of 00 00 00 30 gives 48, so 44 more bytes follow.
					iContentLength = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
					iContentLength -= 4;
					}

				if (iContentLength < 0)
					return null;

				//skip the response body
				while (iContentLength > 0) {
					int iRead = Math.min(iContentLength, buf.length);
					if (ResourceUtils.readIntoBuffer(isTest, buf, 0, iRead) < iRead)
						return null;
					iContentLength -= iRead;
					}
				}

			if (_s == null)
				return null;

			InputStream isVideo = _s.getInputStream();

			//create work buffer
			ByteBuffer bbuf = getVideoByteBuffer(358400);
			byte[] buf = bbuf.array();
			Ptr<Integer> piType = new Ptr<Integer>();
			int iRetryIdx = 0;
			// iOfsVid moves forward only while parameter sets are gathered, so they precede the
			// picture in one processFrame call.
			int iOfsVid = 0;
			int iFrameSize = 0;
			int iPlaySkip = 0;

			// Each pass reads one unit, with at most 75 passes per call.
			while (iRetryIdx++ < 75 && !Thread.currentThread().isInterrupted()) {

				int iVideoCodecSize = getVideoPacket(isVideo, buf, iOfsVid, piType);
				if (iVideoCodecSize < 0)
					return null;

				iFrameSize += iVideoCodecSize;

				int iType = piType.get();
				// Units with a 0x1010 bit set are neither decoded nor played; they are dropped by
				// the reset at the end of the pass.
				if ((iType & 0x1010) == 0) {
					if (iType == 0x8080 || iType == 0x8088 || iType == 0x80e6) {
						//audio packets
						if (_audioEncoding == null)
							_audioEncoding = iType == 0x8080 ? AudioPushBlocks.ENCODING.G711 : iType == 0x8088 ? AudioPushBlocks.ENCODING.G711a : AudioPushBlocks.ENCODING.G726_16K_LEFT;
						if (_audio != null) {
							synchronized (_audioLock) {
								// The second test inside _audioLock guards against _audio changing
								// after the first.
								if (_audio != null && _audio instanceof AudioPushBlocks)
									((AudioPushBlocks) _audio).addPlaybackBlock(buf, iOfsVid, iVideoCodecSize);
								}
							}

					} else if (_bH265) {
						// The NAL type sits right after the 4-byte start code: bits 1-6 for H.265,
						// low 5 bits for H.264.
						byte byteH26xType = (byte)((buf[iOfsVid + 4] >> 1) & 0x3f);
						// bReconnect holds for the whole call, so on a fresh connection every
						// type-1 slice is skipped and decoding starts at a parameter set or key
						// frame.
						if (bReconnect && byteH26xType == 1) {
							//wait for a key frame
						} else if (!bReconnect && byteH26xType == 1 && iPlaySkip-- > 0) {
							processFrame(bbuf, 0, iFrameSize, width, height);

						//parameter sets, keep collecting into the same buffer
						} else if ((byteH26xType == 0x20 || byteH26xType == 0x21 || byteH26xType == 0x22 || byteH26xType == 0x27) && iFrameSize < 500) {
							iOfsVid += iVideoCodecSize;
							continue;

						} else if (byteH26xType == 0x20 || byteH26xType == 0x13 || byteH26xType == 0x01) {
							if (processFrame(bbuf, 0, iFrameSize, width, height)) {
								//stale video, drop the frame
								if (!isVideoStale())
									bm = grabCurrentFrame();
								}
							if (bm != null) {
								//send a control block every 50 frames
								iFrameCount++;
								if ((iFrameCount % 50) == 0) {
									byte[] bufReq = ResourceUtils.getReadBuf();
									// The 32-byte block has its length in byte 3, like the request
									// block, and is written on the stream socket.
									Arrays.fill(bufReq, 0, 32, (byte) 0);
									bufReq[3] = 32;
									bufReq[1 + 12] = 3;
									bufReq[3 + 12] = 6;

									_s.getOutputStream().write(bufReq, 0, 32);
									}
								}
							}

					} else {
						byte byteH26xType = (byte)(buf[iOfsVid + 4] & 0x1f);
						if (bReconnect && byteH26xType == 1) {
							//wait for a key frame
						} else if (!bReconnect && byteH26xType == 1 && iPlaySkip-- > 0) {
							processFrame(bbuf, 0, iFrameSize, width, height);

						//parameter sets, keep collecting into the same buffer
						} else if ((byteH26xType == 7 || byteH26xType == 8 || byteH26xType == 6) && iFrameSize < 200) {
							iOfsVid += iVideoCodecSize;
							continue;

						} else if (byteH26xType == 7 || byteH26xType == 5 || byteH26xType == 1) {
							if (processFrame(bbuf, 0, iFrameSize, width, height)) {
								//stale video, drop the frame
								if (!isVideoStale())
									bm = grabCurrentFrame();
								}
							if (bm != null) {
								//send a control block every 50 frames
								iFrameCount++;
								if ((iFrameCount % 50) == 0) {
									byte[] bufReq = ResourceUtils.getReadBuf();
									Arrays.fill(bufReq, 0, 32, (byte) 0);
									bufReq[3] = 32;
									bufReq[1 + 12] = 3;
									bufReq[3 + 12] = 6;

									_s.getOutputStream().write(bufReq, 0, 32);
									}
								}
							}
						}
					}

				//successfully got a frame, all we need, for now
				if (bm != null)
					break;

				//start a new frame
				iOfsVid = 0;
				iFrameSize = 0;
				}

			//too many packets without a frame
			if (iRetryIdx >= 75)
				restartDecoder();

		} catch (OutOfMemoryError outOfMemoryError) {
			// Dropping cached bitmaps and requesting GC frees memory; bm stays null, so finally
			// closes the socket.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", outOfMemoryError);

		} catch (Exception e) {
			// Any other failure, such as an I/O error, is logged and null returned with the socket
			// closed.
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The socket is kept across calls only when a frame was returned and
			// bForeground is true. The next call then reuses it with bReconnect false.
			if (bm == null || !bForeground)
				disconnect();
			}

		return bm;
		}

	/**
	 * The next getBitmap then builds a fresh request with bReconnect true.
	 */
	void disconnect() {
		CloseUtils.close(_s);
		_s = null;
		}

	Socket _s = null;

	public void lostFocus() {
		// The stream socket is dropped and lostFocus is passed to the PTZ driver before the base
		// class.
		disconnect();

		_ptzDriver.lostFocus();
		super.lostFocus();
		}

	@Override public void logout() {
		_ptzDriver.logout();
		super.logout();
		}

	@Override public boolean gotoHomePosition() {
		return _ptzDriver.gotoHomePosition();
		}

	@Override public boolean gotoPreset(int iPosition) {
		return _ptzDriver.gotoPreset(iPosition);
		}

	@Override public boolean setPreset(int iPosition) {
		return _ptzDriver.setPreset(iPosition);
	}

	@Override public boolean panKeyDown(PanDirection pan) {
		return _ptzDriver.panKeyDown(pan);
		}

	@Override public boolean panKeyUp(PanDirection pan) {
		return _ptzDriver.panKeyUp(pan);
		}

	@Override public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyDown(zoom);
		}

	@Override public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyUp(zoom);
		}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return _ptzDriver.getExtraButtonLabel(index);
		}

	@Override public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		return _ptzDriver.getExtraButtonList(strLabel);
		}

	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButton) {
		return _ptzDriver.extraButtonKeyDown(extraButton);
		}

	@Override public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraButton) {
		return _ptzDriver.extraButtonKeyUp(extraButton);
		}

	/**
	 * Reads the first <id> and audioCompressionType from the two-way audio channel list. The id is
	 * stored whenever both are present, even if the codec is none of G.711ulaw, G.711alaw or
	 * G.726, in which case null is returned.
	 */
	public static AudioPushBlocks.ENCODING getAudioEncoding(String strUrlRoot, String strUsername, String strPassword, Ptr<String> ppstrAudioID) {
		AudioPushBlocks.ENCODING encoding = null;

		String strUrl = strUrlRoot + "/ISAPI/System/TwoWayAudio/channels";
		String strXmlResponse = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		//"<id>1</id>", "<audioCompressionType>G.711ulaw</audioCompressionType>", "<audioInputType>LineIn</audioInputType>", "</"
		String strAudioID = StringUtils.getValueBetween(strXmlResponse, "<id>", "<");
		String strCodec = StringUtils.getValueBetween(strXmlResponse, "audioCompressionType>", "<");

		if (strAudioID != null && strCodec != null) {
			ppstrAudioID.set(strAudioID);
			if (strCodec.equals("G.711ulaw"))
				encoding = AudioPushBlocks.ENCODING.G711;
			else if (strCodec.equals("G.711alaw"))
				encoding = AudioPushBlocks.ENCODING.G711a;
			else if (strCodec.equals("G.726"))
				encoding = AudioPushBlocks.ENCODING.G726_16K_LEFT;
			}

		return encoding;
		}

	/**
	 * On first use asks the device for the talk-back codec and id, initializes playback with 1024
	 * as in createAudio, and hands the id to the RecordPart set there; false when the codec is
	 * unknown.
	 */
	@Override public boolean setupAudioPushBlocks() {
		AudioPushBlocks audioPushBlocks = (AudioPushBlocks)_audio;
		if (!audioPushBlocks.isInitialized()) {

			Ptr<String> ppstrAudioID = new Ptr<String>();
			AudioPushBlocks.ENCODING encoding = getAudioEncoding(_strRealUrlRoot, getUsername(), getPassword(), ppstrAudioID);
			if (encoding == null)
				return false;

			audioPushBlocks.initialize(encoding, 1024);
			((RecordPart)audioPushBlocks.getRecordOnlyDelegate()).setAudioId(ppstrAudioID.get());
			}

		return true;
		}

	/**
	 * If audio packets already revealed the codec, playback starts with it; otherwise
	 * setupAudioPushBlocks fills it in. RecordPart takes the URL root known at this moment, so
	 * getBitmap should have resolved it first.
	 */
	@Override public AudioStub createAudio() {
		AudioPushBlocks audioPushBlocks;

		if (_audioEncoding != null)
			audioPushBlocks = new AudioPushBlocks(_audioEncoding, 1024);
		else
			audioPushBlocks = new AudioPushBlocks();

		audioPushBlocks.setSetupCallback(this);
		audioPushBlocks.setRecordOnlyDelegate(new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), audioPushBlocks));
		return audioPushBlocks;
		}

	/**
	 * Talk-back half: recordSocketPlay opens the two-way audio channel with raw HTTP PUT requests
	 * on its first call and writes encoded microphone audio on later ones; recordSocketStop closes
	 * the channel and recordAudioDispose releases the microphone.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate{

		Socket _s = null;

		String _strUrlRoot;
		String _strUsername;
		String _strPassword;

		AudioPushBlocks _parent;

		public RecordPart(String strUrlRoot, String strUsername, String strPassword, AudioPushBlocks parent) {
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent;
			_strAudioID = null;
			}

		String _strAudioID;

		public void setAudioId(String strAudioID) {
			_strAudioID = strAudioID;
			}

		AudioPushBlocks.ENCODING _recordEncoding;

		public void setRecordEncoding(AudioPushBlocks.ENCODING recordEncoding) {
			_recordEncoding = recordEncoding;
			}
		/**
		 * Encoding set by recordAudioInitialize or setRecordEncoding, else the parent's playback
		 * encoding.
		 */
		AudioPushBlocks.ENCODING getRecordEncoding() {return _recordEncoding != null ? _recordEncoding : _parent.getEncoding();}

		OutputStream _os = null;

		/**
		 * Sends a bodiless PUT on a new socket, returns the status and copies the response headers
		 * into sbStatusAndHeaders. _s and _os stay open for the caller, which writes audio after
		 * the audioData request. A cached PUT digest for the full URL is used if present, else
		 * Basic.
		 */
		int doRequest(String strUrlPath, String strHttpContentType, StringBuilder sbStatusAndHeaders) throws Exception {

			//create connection
			_s = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
			InputStream is = _s.getInputStream();
			_os = _s.getOutputStream();

			String strUrlFull = _strUrlRoot + strUrlPath;

			//create header
			StringBuilder sa = new StringBuilder();
			sa.append("PUT ");
			sa.append(strUrlPath);
			sa.append(" HTTP/1.1\r\n");

			sa.append("User-Agent: HIKVISION-HTTP/1.0\r\n");

			String strAuth = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrlFull, _strUsername, _strPassword, "PUT"));
			if (strAuth != null) {
				sa.append("Authorization: Digest ");
				sa.append(strAuth);
				sa.append("\r\n");

			} else {
				//basic auth
				String strWebCredentials = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				if (strWebCredentials != null) {
					sa.append("Authorization: Basic ");
					sa.append(strWebCredentials);
					sa.append("\r\n");
					}
				}

 			// The header announces no body; the audio written later to _os follows this request on
 			// the same socket.
 			sa.append("Connection: keep-alive\r\n");
 			sa.append("Content-Length: 0\r\n");
 			if (strHttpContentType != null) {
 				sa.append("Content-Type: ");
 				sa.append(strHttpContentType);
 				sa.append("\r\n");
 				}
 			sa.append("\r\n");

 			_os.write(sa.toString().getBytes());

 			int iStatusCode = WebCamUtils.readStatusCode(is, null);
 			String strHeader = WebCamUtils.readResponseHeaders(is);

 			// On 401 a digest is computed from this challenge and cached, the Authorization line
 			// is swapped for it, and the request is re-sent once on a new socket; that second
 			// status is returned as is.
 			if (iStatusCode == 401) {
 				CloseUtils.close(_s);
 				_os = null;

 				//sub in right auth line and retry
 				String strDigest = DigestAuthUtils.getDigestCache(DigestAuthUtils.storeDigestCacheForResponse(strUrlFull, _strUsername, _strPassword, "PUT", strHeader));

 				String strWwwAuth = "Authorization: ";
 				String strSectionToReplace = sa.toString();
 				int iIdxStart = StringUtils.indexOf(strSectionToReplace, strWwwAuth, 0, false);
 				int iIdxEnd = StringUtils.indexOf(strSectionToReplace, "\r\n", iIdxStart, true);
 				strSectionToReplace = strSectionToReplace.substring(iIdxStart, iIdxEnd);
 				String strNewText = strWwwAuth + "Digest " + strDigest + "\r\n";
 				String strNewRequest = sa.toString().replace(strSectionToReplace, strNewText);

 				//recreate connection
 	 			_s = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
 	 			is = _s.getInputStream();
 	 			_os = _s.getOutputStream();
 	 			_os.write(strNewRequest.getBytes());

 	 			iStatusCode = WebCamUtils.readStatusCode(is, null);
 	 			strHeader = WebCamUtils.readResponseHeaders(is);
 			}

 			if (sbStatusAndHeaders != null) {
 				sbStatusAndHeaders.setLength(0);
 				sbStatusAndHeaders.append(strHeader);
 				}
 			return iStatusCode;
 			}

 		@Override public void recordAudioInitialize(AudioStub audioStub) {
 			// Codec and id are fetched only when setupAudioPushBlocks hasn't supplied an id; the
 			// codec found here overrides the parent's in getRecordEncoding.
 			if (_strAudioID == null) {

				Ptr<String> ppstrAudioID = new Ptr<String>();
				_recordEncoding = getAudioEncoding(_strUrlRoot, _strUsername, _strPassword, ppstrAudioID);
				setAudioId(ppstrAudioID.get());
				}
 			}

		int _iSampleSize;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		NativeLib _recordNativeLib;
		AudioRecord _record = null;
		/**
		 * One step per call: with no socket open it sets up the microphone once, opens the channel
		 * and returns; later calls read one block from the mic, encode it and write it. False
		 * means setup or a request failed.
		 */
		@Override public boolean recordSocketPlay() throws Exception {

			if (_recordNativeLib == null)
				_recordNativeLib = NativeLib.getNativeLib();

			//start up connection
 			if (_s == null) {

 				if (_record == null) {
					AudioPushBlocks.ENCODING encoding = getRecordEncoding();
					if (encoding == null || _strAudioID == null)
						return false;

					// Buffers are sized from the platform minimum for 8 kHz mono 16-bit capture,
					// the format the encoders take.
					_iSampleSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_iSampleSize);

					switch(encoding) {
						case G711:
						case G711a:
							_record_out_buf = AudioUtils.getRecordOutputBuffer(_iSampleSize);
							break;
						case G726_16K_LEFT:
							_record_out_buf = AudioUtils.getRecordOutputBuffer(_iSampleSize / 4);
							// The G.726 encoder state lives in a static NativeLib field, so every
							// recorder shares it.
							NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 16000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_LEFT);
							break;
						default:
							return false;
						}

					//startup mic
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _iSampleSize);
					// A recorder that failed to initialize is released and cleared, so the next
					// call builds it again.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
 					}

				//send initial request
				StringBuilder sb = new StringBuilder();
				// The /open reply body must hold a sessionId; that socket is then closed and
				// /audioData opened on a new one that stays open for writing.
				if (doRequest("/ISAPI/System/TwoWayAudio/channels/" + _strAudioID + "/open", null, sb) != 200)
					return false;

				//get length
 				int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValueFromHeaderBlock(sb.toString(), "Content-Length"), 0);
 				if (iContentLength <= 0)
 					return false;

 				//do read and test for session id
 				String strResponse = ResourceUtils.readAsStringFromInputStream(_s.getInputStream(), iContentLength, iContentLength);
				if (StringUtils.getValueBetween(strResponse, "<sessionId>", "<") == null)
					return false;

 				CloseUtils.close(_s);
				_s = null;

				//open the audio data channel
				if (doRequest("/ISAPI/System/TwoWayAudio/channels/" + _strAudioID + "/audioData", "application/octet-stream", sb) != 200)
					return false;
 				//we'll come back in again to write some data
 				}

			//add data to stream
 			int iBytesRead = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, _iSampleSize);
			if (iBytesRead > 0) {
				switch (getRecordEncoding()) {
					case G711:
						_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iBytesRead, _record_out_buf);
						break;
					case G711a:
						_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, iBytesRead, _record_out_buf);
						break;
					case G726_16K_LEFT:
						//run through g726 converter
						iBytesRead = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iBytesRead);
						break;
					default:
						iBytesRead = 0;
						break;
					}

				if (iBytesRead > 0)
					_os.write(_record_out_buf, 0, iBytesRead);
				}
			return true;
			}

		@Override public void recordSocketStop() {
			// Runs only if a channel was opened. /close goes over a new connection with
			// cancellation ignored, so a cancelled thread still sends it; its errors are discarded
			// and the flag is reset in finally.
			if (_os != null || _s != null) {
				CloseUtils.close(_os);
				_os = null;
				CloseUtils.close(_s);
				_s = null;

				try {
					//close the audio channel
					WebCamUtils.setIgnoreThreadCancelled(true);
					StringBuilder sb = new StringBuilder();
					doRequest("/ISAPI/System/TwoWayAudio/channels/" + _strAudioID + "/close", null, sb);
					CloseUtils.close(_s);
					_s = null;

				} catch (Exception e) {
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				}
	 		}

		/**
		 * Stops and releases the microphone, ignoring errors, and clears _record so
		 * recordSocketPlay builds a new one.
		 */
		@Override public void recordAudioDispose() {
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				} catch (Exception e) {
					}
				_record = null;
				}
			}
		}
	}
