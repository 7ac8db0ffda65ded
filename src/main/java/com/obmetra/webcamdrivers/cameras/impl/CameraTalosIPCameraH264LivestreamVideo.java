/*
 * Pulls live H.264 or H.265 video from the camera's livestream endpoint over a raw socket and
 * decodes it into bitmaps. getBitmap resolves the camera address and may try the parent's snapshot
 * path, then calls getBitmapInternal, which connects, picks a stream and a request style from the
 * HTTP status, and reads the response headers. It then reads '$'-framed packets whose payloads are
 * gathered in the video buffer until the timestamp changes, at which point the gathered bytes go
 * to processFrame. In the chunked style (_iApiVersion 1), all packet reads pass through
 * readIntoBufferWrappedApi, which strips the chunk framing. The socket, chunk buffer and
 * partial-frame offset live in fields, so a foreground stream continues across calls until
 * disconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Extends the H.264 driver so that super.getBitmap stays available as a fallback.
 */
public class CameraTalosIPCameraH264LivestreamVideo extends
		CameraTalosIPCameraH264 {

	/**
	 * These model names are compared with the provider's make/model string in the constructor and
	 * in getBitmapInternal; some of those comparisons use equal string literals instead of the
	 * constants.
	 */
	public static final String CAMERA_IPS_EA1824 = "IPS EA1824";
	public static final String CAMERA_AMOVISION_AMQ1039 = "Amovision AM-Q1039";
	public static final String CAMERA_ESCAM_QD900 = "Escam QD900";
	public static final String CAMERA_HEDEN_CAMHD05MD0 = "Heden CAMHD05MD0";
	public static final String CAMERA_HOOTOO_HT_IP008HDP = "HooToo HT-IP008HDP";
	public static final String CAMERA_HOOTOO_HT_IP211HDP = "HooToo HT-IP211HDP";
	public static final String CAMERA_PROCCTV_H202W = "PROCCTV H202w";
	public static final String CAMERA_IPC_B12D13 = "IPCC-B12/D13";
	public static final String CAMERA_WANSCAM_HW0038 = "Wanscam HW0038";
	public static final String CAMERA_WANSVIEW_NCM629W = "Wansview NCM-629W";
	public static final String CAMERA_ZONEWAY_NC8XX = "Zoneway NC8xx";
	public static final String CAMERA_ZONEWAY_NC6XX = "Zoneway NC6xx";
	public static final String CAMERA_ACROMEDIA_IN009 = "Acromedia IN-009";
	public static final String CAMERA_SUNEYES_P_SERIES = "SunEyes P Series";
	public static final String CAMERA_EASYN_H3_V10D = "EasyN H3-V10D";
	public static final String CAMERA_TENVIS_IPROBOT3_H264 = "Tenvis IPROBOT3 H.264";
	public static final String CAMERA_FOSCAM_FI86XX_H264 = "Foscam FI86XX (h264)";
	public static final String CAMERA_INSTAR_IN8415_H264 = "INSTAR IN-8415 (h264)";
	public static final String CAMERA_TENVIS_JPT3815W_HD = "Tenvis JPT3815W-HD";
	public static final String CAMERA_IPCC_7210W_V2 = "IPCC-7210W v2";
	public static final String CAMERA_FLOUREON_SD27W = "Floureon SD27W";
	public static final String CAMERA_TENVIS_TH661 = "Tenvis TH661";
	public static final String CAMERA_WANSCAM_HW0025_V2 = "Wanscam HW0025 v2";
	public static final String CAMERA_MICROSEVEN_M7_V2 = "Microseven M7 (v2)";
	public static final String CAMERA_ZILINK_DH43H = "ZiLink DH43H";
	public static final String CAMERA_DERICAM_P2 = "Dericam P2";
	public static final String CAMERA_FOSCAM_FI9820_H264 = "Foscam FI9820 (h264)";
	public static final String CAMERA_WANSCAM_HW0045 = "Wanscam HW0045";
	public static final String CAMERA_EASYN_MINI_20W = "EasyN Mini 20W";
	public static final String CAMERA_DIGITUS_DN16029 = "Digitus DN-16029";
	public static final String CAMERA_WANSCAM_HW0023 = "Wanscam HW0023";
	
	
	
	/**
	 * Each entry pairs a make and a model with a third string; every entry except Escam G02 uses
	 * one of the constants above as that string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel(
						"KAYS Tech", "KAYS Tech BB-1M", CAMERA_IPS_EA1824),
				new CameraProviderInterface.CompatibleMakeModel("Sunco",
						"Sunco N-512A", CAMERA_IPS_EA1824),

				new CameraProviderInterface.CompatibleMakeModel(
						"Falcon Eye", "Falcon Eye FE-MTR1300", CAMERA_IPS_EA1824),
				new CameraProviderInterface.CompatibleMakeModel("Zoelink",
						"Zoelink ZL6/8 Series", CAMERA_FOSCAM_FI9820_H264),
				new CameraProviderInterface.CompatibleMakeModel("IPS",
						"IPS-Ki-E", CAMERA_IPS_EA1824),
				new CameraProviderInterface.CompatibleMakeModel("IPCC",
						"IPCC-B14", CAMERA_IPC_B12D13),
				new CameraProviderInterface.CompatibleMakeModel("SunEyes",
						"SunEyes SP-P1802SWPTZ", CAMERA_AMOVISION_AMQ1039),
				new CameraProviderInterface.CompatibleMakeModel(
						"Conceptronic", "Conceptronic CIPCAM720OD", CAMERA_FOSCAM_FI86XX_H264),
				new CameraProviderInterface.CompatibleMakeModel(
						"NEO-CoolCam", "NEO-CoolCam NIP-25", CAMERA_WANSCAM_HW0038),
				new CameraProviderInterface.CompatibleMakeModel("Bayit",
						"Bayit BH-1818", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("HawkCam",
						"HawkCam Pro", CAMERA_AMOVISION_AMQ1039),
				new CameraProviderInterface.CompatibleMakeModel("EasyN",
						"EasyN 187V", CAMERA_EASYN_H3_V10D),
				new CameraProviderInterface.CompatibleMakeModel("Dynamode",
						"Dynamode DYN-631", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("Digitus",
						"Digitus DN-16048", CAMERA_DIGITUS_DN16029),
				new CameraProviderInterface.CompatibleMakeModel("TECHView",
						"TECHView QC3836", CAMERA_PROCCTV_H202W),
				new CameraProviderInterface.CompatibleMakeModel("Escam",
						"Escam G02", "EasyN H3-P1D3"),
				new CameraProviderInterface.CompatibleMakeModel("Wanscam",
						"Wanscam HW0041", CAMERA_WANSCAM_HW0038),
				new CameraProviderInterface.CompatibleMakeModel("SV3C",
						"SV3C SV-B01W-960P", CAMERA_FOSCAM_FI9820_H264),
				new CameraProviderInterface.CompatibleMakeModel(
						"Floureon", "Floureon SD37W", CAMERA_FLOUREON_SD27W),
				new CameraProviderInterface.CompatibleMakeModel("Tenvis",
						"Tenvis TH8810", CAMERA_TENVIS_TH661),
				new CameraProviderInterface.CompatibleMakeModel("Tenvis",
						"Tenvis TH661 (v2)", CAMERA_TENVIS_JPT3815W_HD),
				new CameraProviderInterface.CompatibleMakeModel("FDT",
						"FDT FD7903", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("Bluestork",
						"Bluestork BS-CAM-OR", CAMERA_FLOUREON_SD27W),
				new CameraProviderInterface.CompatibleMakeModel("LUOHE",
						"LUOHE USB Charger Cam", CAMERA_FLOUREON_SD27W),
				new CameraProviderInterface.CompatibleMakeModel("Eminent",
						"Eminent EM6330", CAMERA_AMOVISION_AMQ1039),
				new CameraProviderInterface.CompatibleMakeModel("INSTAR",
						"INSTAR 9xxx Series", CAMERA_INSTAR_IN8415_H264),
				new CameraProviderInterface.CompatibleMakeModel("DBPOWER",
						"DBPOWER C300E", CAMERA_FOSCAM_FI9820_H264),
				new CameraProviderInterface.CompatibleMakeModel("Ctronics",
						"Ctronics CTIPC-275C/285C", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("Jennov",
						"Jennov JE-P22HT55", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("Eminent",
						"Eminent EM6325", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("Hjt",
						"Hjt Wifi 5.0MP", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("SV3C",
						"SV3C SD5POE-3MP-HX", CAMERA_IPCC_7210W_V2),
				new CameraProviderInterface.CompatibleMakeModel("Ctronics",
						"Ctronics CT-S20", CAMERA_IPCC_7210W_V2),
						new CameraProviderInterface.CompatibleMakeModel("Dericam",
						"Dericam H501 (h264)", CAMERA_FOSCAM_FI86XX_H264)				
						};
	}

	public static class CameraProvider extends
			CameraTalosIPCameraH264.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

	}

	/**
	 * Capability bits passed to every CameraProvider created for these models.
	 */
	static final int CAPABILITIES = 119583;

	/**
	 * Per-model setup: the first group gets PTZ and snapshot type 2 plus an auth query suffix; for
	 * password "abc" the suffix carries the URL-encoded Base64 text "YWJj". Models matching no
	 * branch keep the inherited values, and all models get a 1:1 initial scale and _iMjpegType 0.
	 */
	public CameraTalosIPCameraH264LivestreamVideo(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		String camTypeInfo = cpi.getCameraMakeModel();
		if (CAMERA_IPS_EA1824.equals(camTypeInfo) 
				|| CAMERA_AMOVISION_AMQ1039.equals(camTypeInfo) 
				|| "HooToo HT-IP211HDP".equals(camTypeInfo)
				|| "Zoneway NC8xx".equals(camTypeInfo) 
				|| "HooToo HT-IP008HDP".equals(camTypeInfo) 
				|| "SunEyes P Series".equals(camTypeInfo)
				|| "Digitus DN-16029".equals(camTypeInfo) 
				|| "Tenvis TH661".equals(camTypeInfo) 
				|| CAMERA_ESCAM_QD900.equals(camTypeInfo)) {
			_iPtzType = _iSnapType = 2;
			_strAuthPostfix = String.format("-checkname=%1$s&-checkpasswd=%2$s",
					StringUtils.toString(strUsername), EncodingUtils.urlEncode(EncodingUtils.base64Encode(StringUtils.toString(strPassword).getBytes())));
		} else if (CAMERA_TENVIS_IPROBOT3_H264.equals(camTypeInfo)) {
			_bPreset1Based = true;
		}
		else if ("IPCC-7210W v2".equals(camTypeInfo) 
				|| "Floureon SD27W".equals(camTypeInfo)
				|| "Dericam P2".equals(camTypeInfo))
			
			{
			_iPtzType = _iSnapType = 1;
		} else if (CAMERA_INSTAR_IN8415_H264.equals(camTypeInfo)) {
			_iPtzType = _iSnapType = 3;
		}
		getScaleState().setInitialScaleDown(1, 1);
		_iMjpegType = 0;
	}
	
	/**
	 * Capacity in bytes (460800) of the buffer that gathers one frame; a payload that would
	 * overflow it ends the read loop.
	 */
	static final int VIDEO_SIZE = 480*960;
	/**
	 * The stream number is appended after the digit 1, so stream 2 gives
	 * "/livestream/12?action=play&media=video".
	 */
	static final String URL_PATH_VIDEO = "/livestream/1%1$d?action=play&media=video";
	
	/**
	 * In the plain style, the request line carries the full URL root and the Authorization header
	 * sends the username and password separated by a space. The body after the blank line is the
	 * Cseq line (9 bytes) plus the Transport line (48 bytes), which makes up the declared
	 * Content-Length of 57, so any edit to the body must change that header too.
	 */
	String createConnectionRequest(int iStream) {
		if (_iApiVersion != 1)
			return "GET " + _strRealUrlRoot + String.format(URL_PATH_VIDEO, iStream) + " HTTP/1.1\r\n" +
			"User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n" +
			"Connection: Keep-Alive\r\n" +
			"Cache-Control: no-cache\r\n" +
			"Authorization: " + getUsername() + " " + getPassword() + "\r\n"
							+ "Content-Length: 57\r\n" +
			"\r\n" +
			"Cseq: 1\r\n" +
			"Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";
		else {
			Ptr<String> rstrDummyHost = new Ptr<String>();
			Ptr<Integer> riPort = new Ptr<Integer>();
			// Only the host and port are used; the port is left out of the Host header when it is
			// 80, so port 8080 gives "Host: host:8080".
			WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, rstrDummyHost, riPort, null);
			return "GET " + String.format(URL_PATH_VIDEO, iStream) + " HTTP/1.1\r\n" +
			"Host: " + rstrDummyHost.get() + (riPort.get() == 80 ? "" : ":" + riPort.get()) + "\r\n" +
			"User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n" +
			"Connection: Keep-Alive\r\n" +
			"Cache-Control: no-cache\r\n" +
			"Authorization: Basic " + WebCamUtils.getBasicAuthString(getUsername(), getPassword()) + "\r\n" 
							+ "\r\n";
		}
	}
	
	/**
	 * Holds the data of the current HTTP chunk in the chunked style; it is created at 4 KB on
	 * first use and dropped by disconnect.
	 */
	byte[] _bufWrappedRtspBuffer = null;
	/**
	 * Number of valid bytes in the chunk buffer; the unread count is this minus the read index.
	 */
	int _iBytesAvailableInWrappedRtspBuffer = 0;
	int _iIndexToReadFromWrappedRtspBuffer = 0;
	/**
	 * 0 selects plain socket reads and 1 selects chunk unwrapping; it is set again on every new
	 * connection.
	 */
	int _iApiVersion = 0;
	
	/**
	 * Reads up to CRLF into a 256-byte array and removes the last two bytes read, which are taken
	 * as the terminator; fewer than 3 bytes, as from an empty line, gives null.
	 */
	String readLine(InputStream is) throws IOException {
		
		byte[] abCache = new byte[256];
		int iBytesRead = ResourceUtils.readIntoBufferUntilBytes(is, abCache, 0, (byte)'\r', (byte)'\n', (byte)-1);
		
		if (iBytesRead < 3)
			return null;
		
		return new String( abCache, 0, iBytesRead-2);
	}
	
	/**
	 * Copies iSize bytes out of HTTP chunked data, refilling from the stream when the current
	 * chunk runs out. Each chunk is a hex size line, the data, then CRLF. A null target discards
	 * the bytes, which is how skipBytes uses it. Returns iSize on success or -1 when a size line,
	 * the data or the trailing CRLF cannot be read.
	 */
	int readIntoBufferWrappedApi(InputStream is, byte[] abBigBuf, int iBigOffset, int iSize) throws IOException {
		int iRequestedSize = iSize;
		
		while (iSize > 0) {
			if (_bufWrappedRtspBuffer == null) {
				_bufWrappedRtspBuffer = new byte[4*1024];
				_iBytesAvailableInWrappedRtspBuffer = 0;
				_iIndexToReadFromWrappedRtspBuffer = 0;
			}
			
			int iBytesAvailableInWrappedRtspBuffer = _iBytesAvailableInWrappedRtspBuffer - _iIndexToReadFromWrappedRtspBuffer;
			if (iBytesAvailableInWrappedRtspBuffer > 0) {
				int iBytesToRead = Math.min(iSize, iBytesAvailableInWrappedRtspBuffer);
				if (abBigBuf != null)
					System.arraycopy(_bufWrappedRtspBuffer, _iIndexToReadFromWrappedRtspBuffer, abBigBuf, iBigOffset, iBytesToRead);
				_iIndexToReadFromWrappedRtspBuffer += iBytesToRead;
				iBigOffset += iBytesToRead;
				iSize -= iBytesToRead;
			}
			else {
				// read in next chunk size
				
				String strChunkSize = readLine(is);
				if (strChunkSize == null || strChunkSize.length() == 0)
					return -1;
				// A one-byte size is taken unsigned ("ff" gives 255); otherwise the first two
				// bytes are read big-endian ("05dc" gives 1500).
				byte[] abChunkSize = HexUtils.hexStrToBytes(strChunkSize);
				int iChunkSize;
				if (abChunkSize.length == 1)
					iChunkSize = (abChunkSize[0] & 0xff);
				else
					iChunkSize = ByteUtils.convert2BytesBigEndianToInt(abChunkSize, 0);
				
				// The buffer only grows, to fit a chunk larger than its current length, and keeps
				// that size until disconnect.
				if (iChunkSize > _bufWrappedRtspBuffer.length)
					_bufWrappedRtspBuffer = new byte[iChunkSize];
				
				int iBytesRead = ResourceUtils.readIntoBuffer(is, _bufWrappedRtspBuffer, 0, iChunkSize);
				if (iBytesRead <= 0)
					return -1;
				
				// The count of bytes actually read becomes the valid length, and reading restarts
				// at index 0.
				_iBytesAvailableInWrappedRtspBuffer = iBytesRead;
				_iIndexToReadFromWrappedRtspBuffer = 0;
				
				// now skip 2 bytes
				if (ResourceUtils.skipBytes(is, 2) <= 0)
					return -1;
			}
		}
	
		return iRequestedSize;
	}
	
	/**
	 * Every packet read in getBitmapInternal goes through this method, so the same parsing works
	 * for both request styles.
	 */
	int readIntoBuffer(InputStream is, byte[] abBigBuf, int iBigOffset, int iSize) throws IOException {
		if (_iApiVersion != 1)
			return ResourceUtils.readIntoBuffer(is, abBigBuf, iBigOffset, iSize);
		else
			return readIntoBufferWrappedApi(is, abBigBuf, iBigOffset, iSize);
	}
	
	int skipBytes(InputStream is, int iSize) throws IOException  {
		if (_iApiVersion != 1)
			return ResourceUtils.skipBytes(is, iSize);
		else
			return readIntoBufferWrappedApi(is, null, 0, iSize);
	}
	
	Socket _s = null;
	/**
	 * Bytes of the not-yet-decoded frame in the video buffer; it carries across calls while the
	 * socket stays open and is reset only when a new connection is made.
	 */
	int _bufVideoOffset;
	/**
	 * Timestamp of the bytes gathered so far; a packet with a different timestamp closes the
	 * frame.
	 */
	int _iLastTimestamp;
	/**
	 * Set at each new connection to the inverse of the PREFER_QUALITY_OVER_SPEED option.
	 */
	boolean _bSkipPFramesIfAudioOn;
	
	/**
	 * Connects when no socket is open, then reads packets until a frame is decoded, a limit is
	 * reached or the data stops matching the expected framing. The finally block keeps the socket
	 * only for a foreground call that returns a bitmap.
	 */
	public Bitmap getBitmapInternal(int iStream, int iReqWidth, int iReqHeight,
			boolean bForeground) {

		Bitmap result = null;

		try {

			if (_s == null) {
				_bufVideoOffset = 0;
				_iLastTimestamp = 0;
				_bSkipPFramesIfAudioOn = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
				
				// With no stream given, m_strCamInstance supplies it (default 2 for snapshot type
				// 3, else 1). Background calls use 3 or 2 instead, and the listed models in the
				// foreground default to 2; for example, a background call on a non-INSTAR model
				// asks for /livestream/12.
				if (iStream <= 0) {
					iStream = StringUtils.toint(m_strCamInstance, (_iSnapType == 3) ? 2 : 1);
					if (!bForeground)
						iStream = (_iSnapType == 3) ? 3 : 2;
					else {
						String camTypeInfo = getProvider().getCameraMakeModel();
						if (CAMERA_AMOVISION_AMQ1039.equals(camTypeInfo) || 
								CAMERA_WANSVIEW_NCM629W.equals(camTypeInfo) ||
								CAMERA_ZONEWAY_NC6XX.equals(camTypeInfo) ||
								CAMERA_TENVIS_JPT3815W_HD.equals(camTypeInfo) ||
								CAMERA_HOOTOO_HT_IP008HDP.equals(camTypeInfo) ||
								CAMERA_IPCC_7210W_V2.equals(camTypeInfo) ||
								CAMERA_DIGITUS_DN16029.equals(camTypeInfo) ||
								CAMERA_MICROSEVEN_M7_V2.equals(camTypeInfo) ||
								CAMERA_TENVIS_TH661.equals(camTypeInfo) ||
								CAMERA_WANSCAM_HW0038.equals(camTypeInfo) ||
								CAMERA_ESCAM_QD900.equals(camTypeInfo) ||
								CAMERA_WANSCAM_HW0045.equals(camTypeInfo)) {
							iStream  = StringUtils.toint(m_strCamInstance, 2);
						}
					}
				}
				
				_iApiVersion = 0;
				String strConnect = createConnectionRequest(iStream);
	
				_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1,
						WebCamUtils.CONN_TIMEOUT, 15000);
	
				InputStream is = _s.getInputStream();
	
				_s.getOutputStream().write(strConnect.getBytes());
	
				int iStatus = WebCamUtils.readStatusCode(is, null);
				
				// A 500 on stream 2 retries once on stream 1; that call passes 1, so the branch
				// cannot recur. Snapshot type 3 skips this retry.
				if (!(_iSnapType == 3) && iStatus == 500 && iStream == 2) {
					// retry with stream 1
					disconnect();
					result = getBitmapInternal(1, iReqWidth, iReqHeight, bForeground);
					return result;
				}
				
				// A 400 makes the method reconnect and send the chunked-style request with Host
				// and Basic auth.
				if (iStatus == 400) {
					// retry with the chunked API
					disconnect();
					_iApiVersion = 1;
					strConnect = createConnectionRequest(iStream);
		
					_s = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1,
							WebCamUtils.CONN_TIMEOUT, 15000);
		
					is = _s.getInputStream();
		
					_s.getOutputStream().write(strConnect.getBytes());
		
					iStatus = WebCamUtils.readStatusCode(is, null);
				}
				
				if (iStatus != 200) {
					disconnect();
					return result;
				}

				// Two header blocks are read: the HTTP response headers, then a second block that
				// is searched for "H265" or "HEVC" to pick the codec.
				if ( WebCamUtils.readResponseHeaders(is) == null) {
					disconnect();
					return result;
				}
				
				String sdpRespHdr = WebCamUtils.readResponseHeaders(is);
				if (sdpRespHdr == null) {
					disconnect();
					return result;
				}
				
				// The codec is set only once and is kept for later reconnects.
				if (!isCodecInited()) {
					if (!StringUtils.contains(sdpRespHdr, "H265") && !StringUtils.contains(sdpRespHdr, "HEVC"))
						setCodec(0, 0); // H.264
					else
						setCodec(4, 0); // H.265
				}
				
				// In the chunked style, two bytes are read straight from the socket before chunk
				// parsing starts.
				if (_iApiVersion == 1 && ResourceUtils.skipBytes(is, 2) <= 0) { // skip blank line
					disconnect();
					return result;
				}
					
				
			}

			if (_s != null) {

				InputStream is = _s.getInputStream();
				
				ByteBuffer bufVideoHeap = getVideoByteBuffer(VIDEO_SIZE);
				byte[] abVideo = bufVideoHeap.array();
				byte[] abReadBuf = ResourceUtils.getReadBuf();


				// Caps the video packets read without getting a usable frame; it is reset after
				// any non-video packet or a stale frame.
				int iMaxSync = 50;

				while (iMaxSync-- > 0) {

					if (Thread.currentThread().isInterrupted())
						break;

					// Each packet starts with 8 bytes: '$', channel 0, then a big-endian size at
					// bytes 4 to 7 that includes the 12-byte RTP header, so a size of 1412 leaves
					// 1400 payload bytes.
					int iBytesRead = readIntoBuffer(is, abReadBuf, 0, 8);
					if (iBytesRead < 8 || abReadBuf[0] != '$' || abReadBuf[1] != 0)
						break;
					
					int iSize = ByteUtils.convert4BytesBigEndianToInt(abReadBuf, 4);
					if (iSize < 12)
						break;
					iSize -= 12;
					
					iBytesRead = readIntoBuffer(is, abReadBuf, 0, 12);
					
					
					int iPayloadLen = iSize;
					// The payload type is the low 7 bits of RTP byte 1 (the marker bit is masked
					// off), and the timestamp is RTP bytes 4 to 7.
					int iPayloadType = (abReadBuf[1] & 0x7f);
					
					int iTimestamp = ByteUtils.convert4BytesBigEndianToInt(abReadBuf, 4);
					
					
					
					// a new timestamp means the pending buffer holds a complete frame
					if (_bufVideoOffset > 0 &&
						(iPayloadType == 96 || iPayloadType == 49 || iPayloadType == 98) &&
						_iLastTimestamp != iTimestamp) {

						// The buffered bytes are decoded before the current packet is appended;
						// the loop then appends that packet and breaks on the result, so the
						// packet's bytes begin the next frame on the next call.
						boolean bGotFrame = processFrame(bufVideoHeap, 0,
								_bufVideoOffset, iReqWidth, iReqHeight);
						_bufVideoOffset = 0;
						
						if (bGotFrame) {
							// A stale frame is not returned, and the sync budget is refilled so
							// that reading continues toward a newer one.
							if (isVideoStale()) {
								iMaxSync = 50;
							}
							else
								result = grabCurrentFrame();
						}
						
					}



					if (iPayloadType == 96 ||
						iPayloadType == 49 ||
						iPayloadType == 98) {

						// A payload that does not fit ends the loop with no result, so the finally
						// block disconnects.
						if (iPayloadLen > abVideo.length - _bufVideoOffset)
							break;

						iBytesRead = readIntoBuffer(is, abVideo, _bufVideoOffset, iPayloadLen);

						if (iBytesRead < iPayloadLen)
							return null;

						_bufVideoOffset += iBytesRead;
						
						_iLastTimestamp = iTimestamp;
						
					} else {
						// Packets of other payload types are discarded, which keeps the stream
						// aligned for the next header.
						skipBytes(is, iPayloadLen);
						iMaxSync = 50;
						continue;
					}

					if (result != null)
						break;
				}

			}

		} catch (java.lang.OutOfMemoryError err) {
			// Drops cached bitmaps and requests garbage collection so that later frames have
			// memory to decode into.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", err);

		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {

			// keep the stream open only when a frame is handed back for streaming
			if (result == null || !bForeground)
				disconnect();
		}

		return result;
	}

	/**
	 * Resolves the real URL root once through the redirect helper, sending Wake-on-LAN first when
	 * enabled. Background calls try the parent's path first. If a socket was already open, one
	 * failure is retried, since the first attempt has disconnected and the retry opens a new
	 * socket. Finally, the parent's path is used if it was not tried yet and the thread is not
	 * cancelled.
	 */
	@Override
	public Bitmap getBitmap(int iReqWidth, int iReqHeight,
			boolean bForeground) {
		if (_strRealUrlRoot == null) {
			if (getWakeOnLanInfo()._bEnabled) {
				WebCamUtils.sendWakeOnLan(m_strUrlRoot, getWakeOnLanInfo()._strMacAddress);
				
			}
			
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(
					m_strUrlRoot);
			if (_strRealUrlRoot != null)
				_strRealUrlRoot = WebCamUtils.replaceDefaultPort(_strRealUrlRoot, -1);
	
		}
		
		if (_strRealUrlRoot == null)
			return null;
		
		if (!isConnected() && getWakeOnLanInfo()._bEnabled) {
			WebCamUtils.sendWakeOnLan(_strRealUrlRoot, getWakeOnLanInfo()._strMacAddress, 6);
			if (WebCamUtils.isThreadCancelled())
				return null;
		}
		
		boolean bJpegTried = false;
		

		if (!bForeground) {
			Bitmap bmJpegRes = super.getBitmap(iReqWidth, iReqHeight,
					bForeground);
			if (bmJpegRes != null)
				return bmJpegRes;
			else
				bJpegTried = true;
		}
		boolean bTryResumeOnError = (_s != null);

		Bitmap bmRes = getBitmapInternal(-1, iReqWidth, iReqHeight,
				bForeground);
		if (bmRes == null && !WebCamUtils.isThreadCancelled() && bTryResumeOnError)
			bmRes = getBitmapInternal(-1, iReqWidth, iReqHeight, bForeground);
		
		if (bmRes == null && !WebCamUtils.isThreadCancelled() && 
				!bJpegTried) {
			return super.getBitmap(iReqWidth, iReqHeight, bForeground);
		}

		return bmRes;
	}
	
	/**
	 * Also clears the chunk state so that a new chunked session has no leftover bytes; the frame
	 * offset is reset on the next connect.
	 */
	void disconnect() {
		CloseUtils.close(_s);
		_s = null;
		
		if (_bufWrappedRtspBuffer != null) {
			_bufWrappedRtspBuffer = null;
			_iBytesAvailableInWrappedRtspBuffer = 0;
			_iIndexToReadFromWrappedRtspBuffer = 0;
		}
	}
	
	
	@Override
	protected boolean isConnected() {
		// An open live socket counts as connected even when the parent reports otherwise.
		return _s != null || super.isConnected();
	}

	@Override
	public void lostFocus() {
		// Closing the stream here makes the next foreground call reconnect and start a fresh
		// frame.
		disconnect();
	}

	@Override
	public AudioStub createAudio() {
		// Audio uses the resolved root and credentials, with a RecordPart on the same address set
		// as its record-only delegate.
		AudioFoscam9820 audio = new AudioFoscam9820(_strRealUrlRoot, getUsername(), getPassword());
		RecordPart parter = new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), audio);
		audio.setRecordOnlyDelegate(parter);
		
		return audio;
	}

}
