/*
 * Drives a pan/tilt camera family. getBitmap picks a frame source on each call, createAudio
 * chooses between two audio transports, and the other methods send single HTTP GETs to CGI paths
 * for moves, presets, relay, motion alerts and light. Frame sources are tried in order: the frame
 * from getLastFrameFromAudioFfmpeg, frames held by the MJPEG audio object, a persistent MJPEG
 * socket, and single snapshots. The socket, its stream and its end marker live in fields between
 * calls, and dropBitmapConnection closes them whenever another source is used or focus is lost.
 * m_bUseMjpeg is null until the first snapshot is timed; failures only ever set it to false.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraLinksysWvcSeries extends CameraInterface.Stub {

	/**
	 * Each entry pairs a display make and model with one of this class's model constants. Three of
	 * the five entries reuse CAMERA_SERCOMM_RC8030.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
			new CameraProviderInterface.CompatibleMakeModel("LevelOne", "LevelOne FCS-3051", CAMERA_LEVELONE_FCS3031),
			new CameraProviderInterface.CompatibleMakeModel("Sercomm", "Sercomm DC401", CAMERA_SERCOMM_RC8030),
			new CameraProviderInterface.CompatibleMakeModel("Sercomm", "Sercomm RC4120/8120/8030", CAMERA_SERCOMM_RC8030),
			new CameraProviderInterface.CompatibleMakeModel("LevelOne", "LevelOne FCS-0040", CAMERA_LEVELONE_WCS0040),
			new CameraProviderInterface.CompatibleMakeModel("Clas Ohlson", "Clas Ohlson RC8030", CAMERA_SERCOMM_RC8030),
			}; 		
	}	

	final static int CAPABILITIES = 21007;
	
	final static String URL_PATH_MJPEG = "/img/video.mjpeg";
	final static String URL_PATH_IMAGE = "/img/snapshot.cgi?size=3";
	
	public static final String CAMERA_LINKSYS_WVC = "Linksys WVC Series";	
	public static final String CAMERA_CISCO_WVC = "Cisco WVC Series";		
	public static final String CAMERA_ALLNET_2250 = "Allnet 2250";
    public static final String CAMERA_SERCOMM_RC8030 = "Sercomm RC8030";	
    public static final String CAMERA_LEVELONE_FCS3031 = "LevelOne FCS-3031";
    public static final String CAMERA_LEVELONE_0010 = "LevelOne 0010/0020";
    public static final String CAMERA_LEVELONE_WCS0040 = "LevelOne WCS-0040";
    public static final String CAMERA_CLAS_OHLSON_NC802APT = "Clas Ohlson NC802APT";
    public static final String CAMERA_EYESPY247PTZ = "EyeSpy247PTZ";
	
	/**
	 * Top-level extra buttons, read by index through getExtraButtonLabel. The last two open the
	 * submenus returned by getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS };
	
	final static byte END_MARKER[] = "--Th".getBytes();
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Enable MJPEG image mode and select G726 16kps Audio in camera settings. Try 320x240 if video is cut off. Try Prefer Quality over speed for alternate 1-way audio.";	
		}
		
	}	
		
	public CameraLinksysWvcSeries(CameraProviderInterface cameraProvider, String strUrlRoot
			, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);		
	}

	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		// Any non-null frame from getLastFrameFromAudioFfmpeg is returned before any other source
		// is checked.
		Bitmap bitmapAudio = getLastFrameFromAudioFfmpeg();
		if (bitmapAudio!=null) return bitmapAudio;

		int iScaleDown = getScaleState().getScaleDown(bForeground);
		// While either audio direction is on with the MJPEG audio object, frames come from that
		// object. When it has none yet, the call waits 500 ms unless cancelled and returns the
		// cached last bitmap for this URL root, holding _audioLock throughout.
		synchronized (_audioLock) {
			if (_audio!=null && _audio instanceof AudioLinksysWvcMjpeg) {					
				AudioLinksysWvcMjpeg audioMjpeg = (AudioLinksysWvcMjpeg)_audio;									
				if (isMicrophoneOn() || isSpeakerOn()) {
					//audio stream also carries the video frames
					dropBitmapConnection();
					Bitmap bitmap = audioMjpeg.getBitmap(iScaleDown);
					if (bitmap==null && (isMicrophoneOn() || isSpeakerOn())) {
						if (!WebCamUtils.isThreadCancelled()) {
							ThreadUtils.sleep(500);
						}
						bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
					}
					return bitmap;
				}				
			}
		}
		
		// MJPEG streaming is tried only in the foreground, and only after the first snapshot has
		// set m_bUseMjpeg to TRUE. Both null and FALSE fall through to snapshots.
		if (bForeground && m_bUseMjpeg!=null && !Boolean.FALSE.equals(m_bUseMjpeg)) {
			boolean bCreatingConnection = _s==null;
			// Stays 0 unless the connection is opened in this call, so only the first frame read
			// gets the response's content length.
			int iContentLength = 0;
			Bitmap bitmap = null;
			if (_s==null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					iContentLength = _s.getContentLength();
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;	//didn't work? don't do it again
				}				
			}			
			if (_s!=null) {
			   	try {
			   		if (bCreatingConnection) {
			   			//peek at the first byte to pick the frame boundary
			   			_is.mark(1024);
				   		int iFirstChar = _is.read();
				   		// Example: a stream starting with '0' turns MJPEG off and skips the read,
				   		// so bitmap stays null and the retry below runs. A stream starting with
				   		// 'M' selects the "MJPG" boundary. Anything else, such as '-', selects
				   		// END_MARKER.
				   		if (iFirstChar==(int)'0') {
				   			m_bUseMjpeg = false;
				   		} else if (iFirstChar==(int)'M') {
				   			endMarker = "MJPG".getBytes();
				   		} else {
				   			endMarker = END_MARKER;
				   		}
						// Rewinds so the peeked byte is still at the front when the frame reader
						// starts.
						_is.reset();			   			
			   		}
			   		if (m_bUseMjpeg) 
			   			bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, iContentLength);
			   	}
				catch (Exception e) {
				}
				// Read errors are swallowed. A null frame or an interrupt closes the socket, so
				// the next foreground call reconnects while m_bUseMjpeg is still TRUE.
				if (bitmap==null || Thread.currentThread().isInterrupted()) {
					dropBitmapConnection();
				}
				// Only a new connection that yields no frame disables MJPEG. The recursive call
				// then sees FALSE and takes the snapshot branch, so it recurses at most once. A
				// failure on an already open stream only forces a reconnect next time.
				if (bCreatingConnection && bitmap==null) {
					m_bUseMjpeg = false;	//didn't work? don't do it again
					if (!Thread.currentThread().isInterrupted()) {
						bitmap = getBitmap(iDesiredWidth, iDesiredHeight, bForeground);
					}
				}								
			}			
			
			return bitmap;
			
		} else {
			dropBitmapConnection();

			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			
			Bitmap bitmap = null;
			if (m_bUseMjpeg==null) {	//first snapshot decides whether to stream MJPEG
				// Example: a first snapshot taking 2000 ms sets TRUE, so the next foreground call
				// streams MJPEG. One taking 800 ms sets FALSE, and later calls never stream. A
				// background first call also makes this decision.
				long lTimeStart = System.currentTimeMillis();
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				if ((System.currentTimeMillis()-lTimeStart)>1500) {	//slow snapshot: use MJPEG instead
					m_bUseMjpeg = Boolean.TRUE;
				} else {
					m_bUseMjpeg = Boolean.FALSE;
				}												
			} else {
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);				
			}
			return bitmap;						
		}						
	}		

	byte[] endMarker;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Three states: null until the first snapshot is timed, TRUE to stream MJPEG in the
	 * foreground, and FALSE to use snapshots from then on.
	 */
	Boolean m_bUseMjpeg = null;
	
	public void dropBitmapConnection() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;		
	}	
	
	public void lostFocus() {
		dropBitmapConnection();		
		super.lostFocus();
	}
	
	/**
	 * Home and presets go through the pan/tilt CGI. Both return true without checking the camera's
	 * reply.
	 */
	public boolean gotoHomePosition() {
		String strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?mv=H,5";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
		return true;		
	}

	public boolean gotoPreset(int iPresetNumber) {
		String strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?preset=move," + iPresetNumber;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
		return true;					
	}
		
	/**
	 * Each direction sends one mv request with the same ",5" argument. Any other PanDirection
	 * sends nothing and returns false.
	 */
	public boolean panKeyDown(PanDirection direction) {
		boolean bSuccess = true;
		String strUrl = null;
		switch(direction) {
			case Left:
				strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?mv=L,5";
				break;
			case Right:
				strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?mv=R,5";
				break;
			case Up:
				strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?mv=U,5";
				break;
			case Down:
				strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?mv=D,5";
				break;
		}			
		if (strUrl!=null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		} else {
			bSuccess = false;
		}
		return bSuccess;
	}	

	public boolean setRelay(int iRelay, boolean bOn) {
		String strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_1=" + (bOn? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
		return true;
	}	

	/**
	 * Caches the audio transport choice across createAudio calls: -1 means not yet probed, 1 means
	 * ASF through ffmpeg, and 0 means the MJPEG audio URL.
	 */
	int _iUseAudioAsf = -1;
	
	public AudioStub createAudio() {		
		String strUrlAudio = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";
		String strUrlVideo = m_strUrlRoot + "/img/g726.cgi";
		boolean bUseAsf;
		// Probes the MJPEG audio URL once, and any status other than 200 selects ASF. Example: a
		// 404 stores 1, so this call and every later one build AudioFfmpeg on /img/video.asf
		// without probing again.
		if (_iUseAudioAsf<0) {			
			bUseAsf = WebCamUtils.getStatusCode(strUrlAudio, getUsername(), getPassword())!=200;
			_iUseAudioAsf = bUseAsf ? 1 : 0;
		} else {
			bUseAsf = _iUseAudioAsf==1;
		}
		// PREFER_QUALITY_OVER_SPEED forces ffmpeg ASF audio even when the MJPEG audio URL answers 200.
		if (!bUseAsf && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			return new AudioLinksysWvcMjpeg(strUrlAudio, strUrlVideo, getUsername(), getPassword(), true);
		} else {
			strUrlVideo = m_strUrlRoot + "/img/video.asf";
			return new AudioFfmpeg(strUrlVideo, getUsername(), getPassword());					
		}
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}	
	/**
	 * Returns null for any label other than the motion and light menus.
	 */
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
		ExtraButtons.EXTRA_LABEL[] extraButtons = null;
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label)) {
			extraButtons = ExtraButtons.g_extraLabelsMotion;
		} else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label)) {
			extraButtons = ExtraButtons.g_extraLabelsLight;
		}
		return extraButtons;	
	}
	
	/**
	 * PAN_HORZ and PATROL run fixed presets 102 and 101 on the pan/tilt CGI. The motion and light
	 * labels send the matching enable/disable or 0/1 request. Any label without a case sends
	 * nothing and returns false; otherwise the result is true whatever the reply.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl = null;
		switch(extraLabel) {
			case PAN_HORZ:
				strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?preset=move,102";
				break;
			case PATROL:
				strUrl =m_strUrlRoot + "/pt/ptctrl.cgi?preset=move,101";
				break;
			case MOTION_OFF:
				strUrl =m_strUrlRoot + "/adm/file.cgi?h_alerts=disable&todo=save";
				break;
			case MOTION_ON:
				strUrl =m_strUrlRoot + "/adm/file.cgi?h_alerts=enable&todo=save";
				break;
			case LIGHT_OFF:
				strUrl =m_strUrlRoot + "/io/wlledctrl.cgi?action=0";
				break;
			case LIGHT_ON:
				strUrl =m_strUrlRoot + "/io/wlledctrl.cgi?action=1";
				break;
		}			
		boolean bSuccess = false;
		if (strUrl!=null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
			bSuccess = true;
		}	
		return bSuccess;
	}
	
	
}
