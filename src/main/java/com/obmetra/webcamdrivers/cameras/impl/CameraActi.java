/*
 * Driver for one family of network cameras, driven through their HTTP CGI interface. getBitmap
 * either fetches a single snapshot or keeps a multipart stream open across calls in _is, _s and
 * endMarker, reading parts until one decodes to a frame. Video parts go to the inherited decoder,
 * and audio parts are pushed into the shared audio object. lostFocus closes the stream, and the
 * next foreground call reopens it. PTZ, preset, relay and image-adjustment calls each send one GET
 * and judge success by "OK" in the reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraActi extends CameraStubMpeg4 {
	/**
	 * Every CameraProvider constructor passes this value to the provider base class.
	 */
	static final int CAPABILITIES = 54047;

	static final String URL_PATH_MJPEG = "/cgi-bin/cmd/system?GET_STREAM&USER=%1$s&PWD=%2$s";
	static final String URL_PATH_IMAGE = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&SNAPSHOT" ;
	/**
	 * Placeholder %1$s takes the encoded user and %2$s the encoded password; %3$d fills both MEDIA
	 * and Channel with the same stream number.
	 */
	static final String URL_PATH_MJPEG2 = "/cgi-bin/cmd/encoder?GET_STREAM&USER=%1$s&PWD=%2$s&MEDIA=%3$d&Channel=%3$d";

	public static final String CAMERA_ACTI_IP_CAMERA = "ACTi IP Camera";
	public static final String CAMERA_SPECO_TECH_IP_CAMERA = "Speco Tech IP Camera";
	public static final String CAMERA_LEVELONE_FCS5053 = "LevelOne FCS-5053";

	/**
	 * Every model listed here maps to CAMERA_ACTI_IP_CAMERA; the other two name constants are not
	 * used in this list.
	 */
	public static com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi ACM-1231", CAMERA_ACTI_IP_CAMERA),
			new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi ACM 3401", CAMERA_ACTI_IP_CAMERA),
			new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi TCM-7811", CAMERA_ACTI_IP_CAMERA),
			new CameraProviderInterface.CompatibleMakeModel("ACTi", "ACTi B912", CAMERA_ACTI_IP_CAMERA),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		public String getComment() {
			return "Lower resolution/framerate if video/audio stutters. Enter stream number in Ch.# field.";
		}		

		public boolean isDvr() {
			return false;
		}

	}
	public CameraActi(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2,4);		
	}

	/**
	 * When true, foreground calls read the stream. setBitOptions clears it when
	 * PREFER_QUALITY_OVER_SPEED is set, and getBitmap clears it when a freshly opened stream
	 * yields no frame. From then on foreground calls use snapshots until setBitOptions runs again.
	 */
	boolean m_bUseMjpeg = true;

	public void setBitOptions(long bitOptions) {
		super.setBitOptions(bitOptions);
		m_bUseMjpeg = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// Snapshot path. It is used for background requests or when MJPEG is disabled.
		// PREFER_QUALITY_OVER_SPEED sets m_bUseMjpeg to false.
		if(!bForeground || !m_bUseMjpeg) {
			lostFocus(); // make sure we aren't doing both the mjpeg decode path and image snapshot path at same time.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			int iSample = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iSample);
		}
		boolean bFallBackToImage = false;
		// A stream is opened only when none is held. bFallBackToImage records that this call
		// opened it, so only a failure on a new stream switches to snapshots. A failure on an
		// already open stream just closes it and returns null, and the next call reopens it.
		if(_is == null) {
			bFallBackToImage = true;
			// The Ch.# text becomes the stream number, with -1 when it is not a number, which
			// selects URL_PATH_MJPEG. For example "2" gives MEDIA=2&Channel=2.
			int iChan = StringUtils.toint(m_strCamInstance, -1);
			String strUrl = iChan >= 0 ? m_strUrlRoot + String.format(URL_PATH_MJPEG2, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iChan) : m_strUrlRoot + String.format(
					URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				// The part end marker comes from the response headers, with END_MARKER_BINARY as
				// the default.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);

				// read past --myboundary
				ResourceUtils.skipBytes(_is, 2);
			} catch(Exception exc) {
				// If this fails before _is is assigned, the read loop is skipped and the snapshot
				// fallback below runs.
				Log.d(TAG, "create mjpeg connection failed", exc);
			}
		}
		
		Bitmap bitmap = null;
		if(_is != null) {
			final int iSample = getScaleState().getScaleDown(bForeground);
			try {				
				// The requested buffer capacity matches the 2 MB part limit below.
				ByteBuffer bbVideoBuffer = getVideoByteBuffer(2*1024*1024);
				byte[] arrVideoBuf = bbVideoBuffer.array();
				Ptr<String> sHeaders = ThreadLocalVariables.getPtrString();
				// At most 20 parts are read per call, and cancellation is checked before each one.
				// Audio parts reset i, so a run of audio never uses up the frame attempts.
				for(int i=0;i<20 && !WebCamUtils.isThreadCancelled();i++) {
					// The part body is copied into arrVideoBuf, up to 2 MB, and its headers go
					// into sHeaders. A negative length ends the loop.
					int iBufLen = MjpegUtils.getNextBoundaryBlock(_is, endMarker, arrVideoBuf, 2*1024*1024, sHeaders);
					if(iBufLen < 0) break; // no data left to read
					// A missing Content-Type becomes "", which matches no branch below, so that
					// part is skipped.
					String strContentType = StringUtils.getValueBetween(sHeaders.get(), "Content-Type: ", "\n");
					strContentType = strContentType != null ? strContentType.toLowerCase() : "";
					
					int iOffset = 0;
					// A part longer than 44 bytes that starts with these four bytes is decoded
					// from offset 44. audio/pcm parts keep offset 0 because their payload is read
					// from byte 28 instead.
					if(iBufLen > 44 && arrVideoBuf[0] == 0x0 && arrVideoBuf[1] == 0x0 && arrVideoBuf[2] == 0x1 && arrVideoBuf[3] == (byte)0xb2) {
						// if we find VOP header, strip header from video buffer
						if(!strContentType.startsWith("audio/pcm")) {
							iOffset = 44; // header extension
						}
					}
					
					if(strContentType != null && strContentType.startsWith("image/jpeg")) {
						bitmap = WebCamUtils.decodeBitmapFromBuf(arrVideoBuf, iOffset, iSample);
					} else if(strContentType.startsWith("video/h264")) {
						// The codec is set once, from the first H.264 part. A byte of 0x40 at
						// index 4 selects setCodec(4, 0), and anything else selects setCodec(0,
						// 0).
						if(!isCodecInited()) {
							if(arrVideoBuf[4] == 0x40) {
								setCodec(4, 0);
							} else {
								setCodec(0, 0);
							}
						}
						// The decode length excludes the skipped bytes. For example, iBufLen 5000
						// with offset 44 decodes 4956 bytes.
						bitmap = decodeVideoFrame(bbVideoBuffer, iOffset, iBufLen-iOffset, width, height);						
					} else if(strContentType.startsWith("video/mpeg4")) {
						if(!isCodecInited()) setCodec(1, 0);
						bitmap = decodeVideoFrame(bbVideoBuffer, iOffset, iBufLen-iOffset, width, height);
					} else if(strContentType.startsWith("audio/pcm")) {
						bitmap = null;
						// This flag makes createAudio return a push-block player fed from this
						// stream instead of opening a separate audio stream.
						_bHasAudioInVideoStream = true;

						if(_audio != null) {
							// _audio is checked again under the lock because another thread may
							// replace it between the first check and the lock.
							synchronized(_audioLock) {
								if(_audio != null && _audio instanceof AudioPushBlocks) {
									AudioPushBlocks audioPcm = (AudioPushBlocks)_audio;
									if(audioPcm.isInitialized() == false) audioPcm.initialize(AudioPushBlocks.ENCODING.PCM_16BIT, 1024);															
									// Audio payload starts 28 bytes into the part. The player is
									// initialized lazily with block size 1024, and the branch's
									// content type sets its encoding.
									audioPcm.addPlaybackBlock(arrVideoBuf, 28, iBufLen-28);
								}
							}
						}
						i = 0; // audio blocks don't count toward the frame attempt limit
					} else if(strContentType.startsWith("audio/g711u")) {
						bitmap = null;
						_bHasAudioInVideoStream = true;
						if(_audio != null) {
							synchronized(_audioLock) {
								if(_audio != null && _audio instanceof AudioPushBlocks) {
									AudioPushBlocks audioPcm = (AudioPushBlocks)_audio;
									if(audioPcm.isInitialized() == false) audioPcm.initialize(AudioPushBlocks.ENCODING.G711, 1024);															
									audioPcm.addPlaybackBlock(arrVideoBuf, 28, iBufLen-28);
								}
							}
						}
						i = 0;
					} else if(strContentType.startsWith("audio/g711a")) {
						bitmap = null;
						_bHasAudioInVideoStream = true;
						if(_audio != null) {
							synchronized(_audioLock) {
								if(_audio != null && _audio instanceof AudioPushBlocks) {
									AudioPushBlocks audioPcm = (AudioPushBlocks)_audio;
									if(audioPcm.isInitialized() == false) audioPcm.initialize(AudioPushBlocks.ENCODING.G711a, 1024);															
									audioPcm.addPlaybackBlock(arrVideoBuf, 28, iBufLen-28);
								}
							}
						}
						i = 0;
					}
					if(bitmap != null) { break;}
				}
			} catch(Exception exc) {
			}
			// The stream is closed when no frame was produced or the thread was interrupted, so
			// the next call starts from a fresh connection and boundary.
			if(bitmap == null || Thread.currentThread().isInterrupted()) lostFocus();
		}
		// Because m_bUseMjpeg is now false, the recursive call takes the snapshot branch, so
		// recursion goes only one level deep.
		if(bFallBackToImage && bitmap == null) {
			m_bUseMjpeg = false;
			if(!Thread.currentThread().isInterrupted()) {
				return getBitmap(width, height, bForeground);
			}
		}
		return bitmap;
	}
	InputStream _is;
	byte endMarker[];
	WebCamUtils.CreateSocketResponse _s;

	boolean _bHasAudioInVideoStream;
	
	/**
	 * This releases both the input stream and the socket and nulls them, which is the signal
	 * getBitmap uses to reopen. The snapshot branch calls it too, so the stream and snapshot paths
	 * never run together.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}	


	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=HOME", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// A failed request returns null, which counts as failure, as does a reply without "OK".
		if(s != null && s.contains("OK")) return true;
		return false;		
	}


	@Override
	public boolean gotoPreset(int index) {
		// The preset index is appended after formatting, as a decimal number.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GO=", getUsernameUrlEncoded(), getPasswordUrlEncoded()) + index;
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if(s != null && s.contains("OK")) return true;
		return false;
	}

	String[] _arrPresetNames;
	/**
	 * The preset list is fetched once and cached. Each entry n from 1 to 10 is read from
	 * PTZ_PRESET_GET='n,...' and the name after the last comma is kept. The index is 1-based and
	 * must be 1 to 10. For example, index 3 reads slot 2, and a missing name there becomes
	 * "Entry_3" and is cached. If the fetch returns null, null is returned and the next call
	 * retries.
	 */
	String getPresetName(int index) {
		if(_arrPresetNames == null) {
			String strCfg = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GET", getUsernameUrlEncoded(), getPasswordUrlEncoded()), getUsername(), getPassword(), null, 15000);
			if(strCfg != null) {
				_arrPresetNames = new String[10];
				for(int i=0;i<10;i++) {
					String s = StringUtils.getValueBetween(strCfg, "PTZ_PRESET_GET='" + (i+1) + ",", "'");
					int j = s == null ? -1 : s.lastIndexOf(',');
					// Parsing stops at the first entry that is missing or has no comma after its
					// first character, so later slots stay null.
					if(j <= 0) break;
					String strName = s.substring(j+1);
					_arrPresetNames[i] = strName;
				}
			}
		}
		if(_arrPresetNames != null) {
			index--; // zero based array
			String strName = _arrPresetNames[index];
			if(strName == null) {
				strName = "Entry_" + (index+1);
				_arrPresetNames[index] = strName;
			}
		}
		return _arrPresetNames != null ? _arrPresetNames[index] : null;
	}

	public boolean setPreset(int index) {
		String strName = getPresetName(index);
		if(strName == null) return false;
		// The name comes from getPresetName and the index is the same 1-based number. The fields
		// between index and name are fixed.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_SET=%3$d,1,0,0,65535,5,5,7,10,%4$s", getUsernameUrlEncoded(), getPasswordUrlEncoded(), index, strName);
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if(s != null && s.contains("OK")) return true;
		return false;
	}

	public boolean panKeyDown(PanDirection panDirection) {
		String strUrl = null;
		switch(panDirection) {
		// These templates still hold placeholders, which are filled after the switch. A direction
		// not listed leaves strUrl null and returns false.
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=LEFT,2"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=RIGHT,2"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=UP,2"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=DOWN,2"; break;
		}

		boolean bSuccess = false;
		if(strUrl != null) {			
			strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = s != null && s.contains("OK");
		}
		return bSuccess;
	}

	/**
	 * A single STOP command ends movement in any direction, so the argument is not used.
	 */
	public boolean panKeyUp(PanDirection panDirection) {
		String strUrlPath = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=STOP,5,5";
		strUrlPath = String.format(strUrlPath, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String s = WebCamUtils.loadWebCamTextManual(strUrlPath, getUsername(), getPassword(), 15000);
		boolean bSuccess = s != null && s.contains("OK");
		return bSuccess;
	}
	
	/**
	 * STEPPED_ZOOM is tried first. The ZOOM command is sent only if that failed and the thread was
	 * not cancelled.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strUrlPath = null;
		String strUrlPath2 = null;
		boolean bSuccess = false;
		switch(zoom) {
		case IN: 
			strUrlPath = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=TELE,200", getUsernameUrlEncoded(), getPasswordUrlEncoded()); 
			strUrlPath2 = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=TELE,0x2", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		case OUT: 
			strUrlPath = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=WIDE,200", getUsernameUrlEncoded(), getPasswordUrlEncoded()); 
			strUrlPath2 = m_strUrlRoot + String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=WIDE,0x2", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			break;
		}
		if(strUrlPath != null) {
			String s = WebCamUtils.loadWebCamTextManual(strUrlPath, getUsername(), getPassword(), 15000);
			bSuccess = s != null && s.contains("OK");
			if(!bSuccess && !WebCamUtils.isThreadCancelled()) {
				s = WebCamUtils.loadWebCamTextManual(strUrlPath2, getUsername(), getPassword(), 15000);
				bSuccess = s != null && s.contains("OK");
			}
		}
		return bSuccess;
	}
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		// One STOP command ends zooming in either direction.
		String strUrlPath = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&ZOOM=STOP";
		strUrlPath = String.format(strUrlPath, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String strUrlPath2 = m_strUrlRoot + strUrlPath;
		String s = WebCamUtils.loadWebCamTextManual(strUrlPath2, getUsername(), getPassword(), 15000);
		boolean bSuccess = s != null && s.contains("OK");
		return bSuccess;
	}
	@Override
	public boolean setRelay(int index, boolean value) {
		String strUrlPath = m_strUrlRoot + "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&DIO_OUTPUT=0x1";
		// The state digit is appended to "0x1", giving "0x11" for on and "0x10" for off. The index
		// is not used, and success needs a reply that starts with "OK".
		strUrlPath = String.format(strUrlPath, getUsernameUrlEncoded(), getPasswordUrlEncoded()) + (value ? "1" : "0");
		String s = WebCamUtils.loadWebCamTextManual(strUrlPath, getUsername(), getPassword(), null, 15000);
		boolean bOn = s != null && s.startsWith("OK");
		return bOn;
	}

	
	/**
	 * _bHasAudioInVideoStream is set only by getBitmap after it has seen audio parts. So the
	 * result depends on whether a stream has been read first. Otherwise a separate audio stream
	 * URL is used. Both kinds get a RecordPart delegate built from the same root and credentials.
	 */
	public AudioStub createAudio() {
		if(_bHasAudioInVideoStream) {
			AudioPushBlocks audioPushBlocks = new AudioPushBlocks();
			audioPushBlocks.setRecordOnlyDelegate(new AudioActiCamera.RecordPart(audioPushBlocks, m_strUrlRoot, getUsername(), getPassword()));
			return audioPushBlocks;
		}
		
		String strUrlPath = m_strUrlRoot + "/cgi-bin/cmd/system?GET_STREAM=AUDIO";
		AudioActiCamera audioStub = new AudioActiCamera(strUrlPath, getUsername(), getPassword());
		audioStub.setRecordOnlyDelegate(new AudioActiCamera.RecordPart(audioStub, m_strUrlRoot, getUsername(), getPassword()));
		return audioStub;
	}

	/**
	 * This finds key=' and returns the text up to the next single quote, for example "60" from
	 * VIDEO_BRIGHTNESS='60'. It returns null when the key is not found after position 0.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		strKey += "='";
		String strVal = null;
		int i = strConfig.indexOf(strKey);
		if(i > 0) {
			int j = i + strKey.length();
			strVal = strConfig.substring(j, strConfig.indexOf('\'', j));
		}
		return strVal;
	}

	/**
	 * The order of this array sets which label each extra-button index gets.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.AUTO_SCAN,		
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, 
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,	
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,	
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	boolean _bAutoScanOn;

	String _strImageAdjustmentPath;
	/**
	 * -1 means not yet read from the camera. m_iContrast serves as the loaded marker.
	 */
	int m_iBrightness = -1, m_iSaturation = -1, m_iContrast = -1;

	@Override
	public boolean  extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		// The first press reads the current values, trying the encoder path and then the mpeg4
		// path. The path that answered is kept in _strImageAdjustmentPath for later writes. Values
		// missing from the reply default to 50. If both reads fail, the press returns false and
		// the next press retries.
		if(m_iContrast == -1) {
			_strImageAdjustmentPath = String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&CHANNEL=1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
	       String strCfg = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + _strImageAdjustmentPath + "&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION", getUsername(), getPassword(), 15000);
	       if(strCfg == null) {
				_strImageAdjustmentPath = String.format("/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
			       strCfg = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + _strImageAdjustmentPath + "&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION", getUsername(), getPassword(), 15000);
	       }
			if(strCfg != null) {
				m_iBrightness = StringUtils.toint(getConfigValue(strCfg, "VIDEO_BRIGHTNESS"), 50);
				m_iSaturation = StringUtils.toint(getConfigValue(strCfg, "VIDEO_SATURATION"), 50);
				m_iContrast = StringUtils.toint(getConfigValue(strCfg, "VIDEO_CONTRAST"), 50);
			}
			if(m_iContrast == -1) return false;
		}


		String strPath = null;
		boolean bSuccess = false;
		switch(extraLabel) {
		case AUTO_SCAN:
			// The scan state flips locally before the request and stays flipped even if the camera
			// does not answer "OK".
			_bAutoScanOn = !_bAutoScanOn;
			strPath = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_TOUR_STATE=" + (_bAutoScanOn ? "SCAN" : "DISABLE");
			break;


		case BRIGHTNESS_DECR:
			// Each step moves the value by 10, clamped to 0..100. For example, 95 goes to 100 on
			// increase and 5 goes to 0 on decrease. The stored value changes before the request is
			// sent.
			m_iBrightness = Math.max(0, m_iBrightness-10);
			strPath = _strImageAdjustmentPath + "&VIDEO_BRIGHTNESS=" + m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness = Math.min(100, m_iBrightness+10);
			strPath = _strImageAdjustmentPath + "&VIDEO_BRIGHTNESS=" + m_iBrightness;
			break;
		case SATURATION_DECR:
			m_iSaturation = Math.max(0, m_iSaturation-10);
			strPath = _strImageAdjustmentPath + "&VIDEO_SATURATION=" + m_iSaturation;
			break;
		case SATURATION_INCR:
			m_iSaturation = Math.min(100, m_iSaturation+10);
			strPath = _strImageAdjustmentPath + "&VIDEO_SATURATION=" + m_iSaturation;
			break;

		case CONTRAST_DECR:
			m_iContrast = Math.max(0, m_iContrast-10);
			strPath = _strImageAdjustmentPath + "&VIDEO_CONTRAST=" + m_iContrast;
			break;
		case CONTRAST_INCR:
			m_iContrast = Math.min(100, m_iContrast+10);
			strPath = _strImageAdjustmentPath + "&VIDEO_CONTRAST=" + m_iContrast;
			break;
		}

		if(strPath != null) {
			// Formatting fills the credential placeholders still present in the AUTO_SCAN path.
			// The image paths were already formatted when they were first read.
			String strUrlPath = m_strUrlRoot + String.format(strPath, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String s = WebCamUtils.loadWebCamTextManual(strUrlPath, getUsername(), getPassword(), 15000);
			bSuccess = s != null && s.contains("OK");
		}
		return bSuccess;
	}
}
