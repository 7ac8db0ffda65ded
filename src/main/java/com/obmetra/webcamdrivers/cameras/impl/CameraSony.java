/*
 * Drives a network camera over HTTP. Frames come from one persistent streaming connection (JPEG,
 * MPEG-4 or H.264, chosen by the response Content-Type) or, when streaming is off or fails on its
 * first attempt, from single-image URLs tried in order until one works. The socket and stream stay
 * in fields across getBitmap calls, and lostFocus releases them; the streaming path also calls
 * lostFocus on any exception. Pan, zoom, preset, trigger and audio-out setup each send one
 * authenticated GET and count success as getting a text reply back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implements the record-setup callback so the AudioAxisSeries built in createAudio can ask this
 * camera for its audio-out URL and codec.
 */
public class CameraSony extends CameraStubMpeg4 implements
		AudioAxisSeries.SetupRecordCallback {
	
	// constants
	public static final String CAMERA_SONY_SNC_RZ25 = "Sony SNC-RZ25";
	public static final String CAMERA_SONY_IP_CAM = "Sony IP Camera";
	public static final String CAMERA_SONY_WEB_CAM = "Sony Web Cam";
		
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Set JPEG and g726 32kbps audio codec in camera settings.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	/**
	 * Maps one make/model pair onto the CAMERA_SONY_IP_CAM provider name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("GTC", "GTC SNC series", CAMERA_SONY_IP_CAM),
		};
	}

	// member variables
	String _strUrlRecord;
	
	/**
	 * Stays 0 until setupRecordAudioAxis recognises a codec (3 for g726_32, 2 for g711_64), and
	 * recording is only initialised while it is non-zero.
	 */
	int _iRecordMimeType = 0;
	/**
	 * Byte sequence that ends each JPEG part in the stream; it is taken from the response headers,
	 * with END_MARKER passed as the fallback.
	 */
	byte[] endMarker;

	/**
	 * Open streaming connection, kept between getBitmap calls; while it is null, the next
	 * foreground call reconnects and treats that call as a first run.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	int m_iCamInstance;
	/**
	 * Starts true and is cleared when the stream has an unusable type or yields no frame on its
	 * first run; nothing in this class sets it back, so later calls use the single-image URLs.
	 */
	boolean m_bUseMjpeg;
	// 0 = mjpeg, 1 = mpeg4, 2 = h264
	int m_iVideoType;

	public CameraSony(CameraProviderInterface provider, String strIp,
			String strUsername, String strPassword) {
		super(provider, strIp, strUsername, strPassword);
		super.getScaleState().setInitialScaleDown(1, 1);
		m_bUseMjpeg = true;
		m_iVideoType = -1;
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The parsed instance number, falling back to 1, decides the stream URL suffix in
		// getBitmap.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1);
	}

	static final int CAPABILITIES = 53535;
	
	// sony stuff
	static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION = "/oneshotimage%1$s";
	static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION_1 = "/oneshotimage.jpg?resolution=%1$dx%2$d";
	
	static final String URL_PATH_IMAGE_NOT_VISIBLE = "/jpeg/qvga.jpg";
	static final String URL_PATH_MJPEG = "/image%1$s";
	static final String URL_PATH_IMAGE_VISIBLE = "/jpeg/vga.jpg";

	int _iBitmapMethod = -1;
	int _iPtzType = -1;
	/**
	 * Builds one of four image URLs from iMethod (other values return null without a request) and
	 * loads it at the scale the scale state gives. On success it records iMethod in
	 * _iBitmapMethod, so getBitmap stops probing and reuses that method.
	 */
	public Bitmap getBitmapMethod(int iMethod, int iDesiredWidth, int iDesiredHeight, boolean bUseMaxPicSize) {
		Bitmap b = null;
		String strUrl = null;
		switch (iMethod) {
		case 0:
			strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION, getCamInstance());			
			break;
		case 1:
			strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION_1, iDesiredWidth,
							iDesiredHeight);			
			break;
		case 2:
			strUrl = m_strUrlRoot + URL_PATH_IMAGE_NOT_VISIBLE;
			break;
		case 3:
			strUrl = m_strUrlRoot + URL_PATH_IMAGE_VISIBLE;
			break;
		}
		if (strUrl != null) {
			int iImageScaleDown = getScaleState().getScaleDown(
					bUseMaxPicSize);
			b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iImageScaleDown);
			if (b != null)
				_iBitmapMethod = iMethod;
		}
		return b;
	}

	boolean _bSupportH264 = false;	

	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight,
			boolean bForeground) {
		Bitmap b = null;
		if (bForeground && m_bUseMjpeg) {
			boolean bFirstRun = false;
			if (_s == null) {
				bFirstRun = true;
				// Instance 1 or lower asks for "/image"; instance 2 asks for "/image2".
				String strCamInstanceSuffix = (m_iCamInstance > 1) ? Integer.toString(m_iCamInstance) : "";
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, strCamInstanceSuffix);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					// A 404 on the bare "/image" path gets one retry on "/image1"; a suffixed URL
					// is not retried.
					if (_s.getStatusCode() == 404 && StringUtils.equals(strCamInstanceSuffix, "")) {
						WebCamUtils.close(_s);
						strUrl = m_strUrlRoot	+ String.format(URL_PATH_MJPEG, "1");
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);						
					}
						
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					String strContentType = WebCamUtils
							.getHeaderValue(headers, "Content-Type");
					// With no Content-Type header, m_iVideoType stays -1, no frame is decoded, and
					// the first-run fallback below takes over.
					if (strContentType != null) {
						if (strContentType.startsWith("text/plain")) {
							// auto detect
							m_bUseMjpeg = false;
						} else if (strContentType.startsWith("image/jpeg")) {
							m_iVideoType = 0;
						} else if (strContentType.startsWith("video/mpeg")) {
							m_iVideoType = 1;
						}	else if (strContentType.startsWith("video/h264")) {	
							// With _bSupportH264 false, an H.264 stream is dropped the same way as
							// an unknown type.
							if (!_bSupportH264)
								m_bUseMjpeg = false;
							else {
								m_iVideoType = 2;
								setCodec(0,0);
							}
						}	else {
							m_bUseMjpeg = false;
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// Closing here leaves _s null, so the read block is skipped, b stays null and
					// the first-run fallback applies.
					lostFocus();
				}
			}
			if (_s != null && m_bUseMjpeg) {
				int iImageScaleDown = getScaleState().getScaleDown(bForeground);
				try {
					if (m_iVideoType == 0) {
						b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iImageScaleDown, endMarker, null, 0);
					}	else if (m_iVideoType == 1) {
						// Bytes 0-2 of the buffer hold the 00 00 01 prefix, and stream data is
						// written from offset 3.
						final int INITIAL_DATA_BUF_SIZE = 153600;
						final int DATA_BUF_OFFSET = 3;
						ByteBuffer byteBuffer = getVideoByteBuffer(INITIAL_DATA_BUF_SIZE);
						byte[] m_DataBuf = byteBuffer.array();

						// A first run may read two frames so that one gray decoder frame can be
						// passed over.
						int loops = bFirstRun ? 2 : 1;
						int iCount;
						int iOffset = DATA_BUF_OFFSET;

						if (bFirstRun) {
							// The first 3 stream bytes are skipped and replaced by the prefix
							// written into bytes 0-2 below. If fewer than 3 are left, no frame
							// is read and the first-run fallback applies.
							if (ResourceUtils.skipBytes(_is, 3) < 3)
								loops = 0;
						}
						
						m_DataBuf[0] = m_DataBuf[1] = 0;
						m_DataBuf[2] = 1;
						for (int i = 0; i < loops; i++) {
							if (WebCamUtils.isThreadCancelled())
								break;
							// read up to the 00 00 01 B6 start code, then up to the next 00 00 01
							iCount = ResourceUtils.readIntoBufferUntilBytes(_is, m_DataBuf, iOffset, (byte) 0, (byte) 0, (byte) 1, (byte) 0xB6);
							if (iCount < 0)
								break;
							iOffset += iCount;
							iCount = ResourceUtils.readIntoBufferUntilBytes(_is, m_DataBuf, iOffset, (byte) 0, (byte) 0, (byte) 1, (byte) 0xFF);
							if (iCount < 0)
								break;							
							iOffset += iCount;
		
							// The length iOffset - 3 leaves out the last three bytes read; the
							// next call rebuilds the 00 00 01 prefix in bytes 0-2, which is why
							// only the first run skips stream bytes.
							b = decodeVideoFrame(byteBuffer, 0, iOffset - 3, iDesiredWidth, iDesiredHeight);
							// on the first run keep reading while the decoder only gives gray frames
							if (b != null && (!bFirstRun || !Mpeg4Utils.isFfmpegGray(b)))
								break;
						}
						
					}	else if (m_iVideoType == 2) {
						// H.264 uses the four-byte 00 00 00 01 prefix in bytes 0-3, and one call
						// reads at most 25 NAL units before giving up.
						final int INITIAL_DATA_BUF_SIZE = 1000 * 1024;
						ByteBuffer byteBuffer = getVideoByteBuffer(INITIAL_DATA_BUF_SIZE);
						byte[] m_DataBuf = byteBuffer.array();

						int iOffset;
						int iNalUnits = 25;
						if (bFirstRun) {
							if (ResourceUtils.skipBytes(_is, 4) < 4)
								iNalUnits = 0;
						}
						m_DataBuf[0] = m_DataBuf[1] = m_DataBuf[2] = 0;
						m_DataBuf[3] = 1;
						iOffset = 4;
						for (int i = 0; i < iNalUnits; i++) {
							if (WebCamUtils.isThreadCancelled()) {
								break;
							}
							// read up to the next 00 00 00 01 start code
							int iCount = ResourceUtils.readIntoBufferUntilBytes(_is, m_DataBuf, iOffset, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
							if (iCount < 0) {
								break;							
							}
							// The low 5 bits of the first byte after the start code give the NAL
							// unit type of the unit just read.
							byte byType = (byte) (m_DataBuf[iOffset] & 0x1f);
							iOffset += iCount;
							// A decode is tried only when a type-6 unit (SEI in H.264) arrives and
							// at least 1000 bytes have collected; for example, an SEI at offset
							// 400 just keeps collecting. A null or first-run gray result resets to
							// offset 4 and drops the collected units.
							if (byType == 6 && iOffset >= 1000) {
								b = decodeVideoFrame(byteBuffer, 0, iOffset - 4, iDesiredWidth, iDesiredHeight);
								// on the first run keep reading while the decoder only gives gray frames
								if (b != null && (!bFirstRun || !Mpeg4Utils.isFfmpegGray(b)))
									break;
								iOffset = 4;
							}
						}						
					}
				} catch (Exception e) {
					Log.d(TAG, "read sony h264 failed", e);
					lostFocus();
				}
			}
			// When streaming yields nothing on its first run, it is turned off and getBitmap
			// recurses once, now taking the single-image branch; an interrupted thread gets null
			// instead.
			if (b == null && bFirstRun) {
				m_bUseMjpeg = false;
				lostFocus();
				if (!Thread.currentThread().isInterrupted())
					return getBitmap(iDesiredWidth, iDesiredHeight, bForeground);
			}
		} else {
			// Methods 0 to 3 are tried in order until one returns a bitmap; if all fail,
			// _iBitmapMethod stays -1 and the next call probes again.
			if (_iBitmapMethod == -1) {
				int iMethod = 0;
				while (b == null && iMethod <= 3) {
					b = getBitmapMethod(iMethod, iDesiredWidth,
							iDesiredHeight, bForeground);
					iMethod++;
				}
			} else {
				// Once a method has worked, it is reused even when it later fails, because nothing
				// here resets _iBitmapMethod.
				b = getBitmapMethod(_iBitmapMethod, iDesiredWidth, iDesiredHeight, bForeground);
			}
		}
		return b;
	}

	@Override
	public void lostFocus() {
		// Nulling both fields makes the next foreground getBitmap reconnect and skip the stream's
		// header bytes again.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ "/command/presetposition.cgi?HomePos=ptz-recall",
				getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot
				+ "/command/presetposition.cgi?PresetCall="
				+ iPreset + ",10";
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean setPreset(int iPreset) {
		// The preset is stored with the label "Preset<n>", joined by a URL-encoded comma; iPreset
		// 3 gives PresetSet=3%2CPreset3&PresetClear=&PresetNo=3&prename=Preset3.
		String strPreset = "Preset" + iPreset;
		String strUrl = m_strUrlRoot
				+ "/command/presetposition.cgi?PresetSet=" + iPreset
				+ "%2C" + strPreset + "&PresetClear=&PresetNo=" + iPreset
				+ "&prename=" + strPreset;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection d) {
		String strUrl = null;
		switch (d) {
		case Left:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0405";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0605";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0805";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0205";
			break;
		}
		// Directions without a mapped command return false without sending a request.
		if (strUrl != null)
			return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
					getPassword(), 15000) != null;
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		// The zoom command style is probed once and cached in _iPtzType (-1 unknown, 1
		// focuszoom.cgi, 0 ptzf.cgi); a reply without FzMovementRange selects ptzf.cgi.
		if (_iPtzType < 0) {
			// cameras reporting FzMovementRange use focuszoom.cgi for zooming
			String strZoomInquiry = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
					+ "/command/inquiry.cgi?inqjs=focuszoom",
					getUsername(), getPassword(), 15000);
			if (StringUtils.contains(strZoomInquiry, "FzMovementRange"))
				_iPtzType = 1;
			else
				_iPtzType = 0;
		}
		String strUrl = null;
		if (_iPtzType == 1) {
			switch (zoom) {
			case IN:
				strUrl = m_strUrlRoot + "/command/focuszoom.cgi";
				strUrl += "?FzMove=zoom,relative,1000";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/command/focuszoom.cgi";
				strUrl += "?FzMove=zoom,relative,-1000";
				break;
			}
		} else {
			switch (zoom) {
			case IN:
				strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1101";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1001";
				break;
			}
		}
		// Zoom values other than IN and OUT return false without sending a request.
		return strUrl != null
				&& WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
						getPassword(), 15000) != null;
	}

	@Override
	public void setupRecordAudioAxis() {
		// The lookup runs only while no record URL is cached; once _strUrlRecord is set, it is
		// never queried again, even if the codec left the MIME type at 0.
		if (_strUrlRecord == null) {
			String strUrlSystemCamera = m_strUrlRoot
					+ "/command/inquiry.cgi?inqjs=system&inqjs=camera";
			String strParsed = WebCamUtils.loadWebCamTextManual(
					strUrlSystemCamera, getUsername(), getPassword(), 15000);

			// AudioOutFunc is a 1-based index into the slash-separated AudioOutSupportedCodec
			// list: AudioOutFunc="2" with "g711_64/g726_32" gives index 1, g726_32, URL
			// /audio-out/g726_32.cgi and MIME type 3.
			int iCodec = StringUtils.toint(StringUtils.getValueBetween(
					strParsed, "AudioOutFunc=\"", "\""), -1) - 1;
			if (iCodec >= 0) {
				String strSupportedCodec = StringUtils.getValueBetween(
						strParsed, "AudioOutSupportedCodec=\"", "\"");
				if (strSupportedCodec != null) {
					String[] strSupportedCodecs = strSupportedCodec.split("/");
					if (strSupportedCodecs != null
							&& iCodec < strSupportedCodecs.length) {
						String strCodec = strSupportedCodecs[iCodec];
						_strUrlRecord = m_strUrlRoot
								+ String.format("/audio-out/%1$s.cgi",
										strCodec);
						if ("g726_32".equals(strCodec)) {
							_iRecordMimeType = 3;
						} else if ("g711_64".equals(strCodec)) {
							_iRecordMimeType = 2;
						}
					}
				}
			}
		}
		// The cast relies on _audio being the AudioAxisSeries that createAudio builds.
		if (_strUrlRecord != null && _iRecordMimeType != 0)
			((AudioAxisSeries) (_audio)).initializeRecord(_strUrlRecord,
					_iRecordMimeType, 500);
	}

	@Override
	public AudioStub createAudio() {
		String strUrlPlay = m_strUrlRoot + "/audio";
		// The g726_32 record URL is the default; setupRecordAudioAxis may replace it with the
		// codec the camera reports.
		String strUrlRecord = m_strUrlRoot + "/audio-out/g726_32.cgi";
		AudioStub a = new AudioAxisSeries(strUrlPlay, strUrlRecord,
				getUsername(), getPassword());
		((AudioAxisSeries)a).setSetupRecordCallback(this);
		return a;
	}

	/**
	 * Two extra buttons, resolved by index in getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
		ExtraButtons.EXTRA_LABEL.TRIGGER2_ON
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null;
		// Each trigger label fires its own alarm output (1 or 2); any other label returns false
		// without a request.
		switch (label) {
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout1";
			break;
		case TRIGGER2_ON:
			strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout2";
			break;
		}
		return strUrl != null
				&& WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}
}
