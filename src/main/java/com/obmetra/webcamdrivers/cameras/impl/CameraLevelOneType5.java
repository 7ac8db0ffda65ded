/*
 * Drives a family of network cameras through HTTP CGI requests, with an RTSP session for audio.
 * getBitmap tries frame sources in order: a frame from the inherited audio path, then a persistent
 * MJPEG stream for foreground calls, then a one-shot JPEG snapshot. Any MJPEG failure clears
 * m_bUseMjpeg, so later calls go straight to snapshots. The MJPEG and RTSP ports both come from
 * one read of the camera's config page, so createAudio sees a real RTSP port only after getBitmap
 * has taken the MJPEG branch and read that page. Pan and zoom use continuous velocity commands or
 * single step commands depending on _bPtzContinuous, which the constructor sets.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraLevelOneType5 extends CameraInterface.Stub {
	public static final String CAMERA_LEVELONE_TYPE5 = "LevelOne 1131/1141/3071/3081/5051";

	/**
	 * Make/model strings. The constructor compares getCameraMakeModel() with
	 * CAMERA_PLANET_ICA_H652 to choose continuous PTZ, and getCompatibleMakeModels maps other
	 * makes onto CAMERA_ALLNET_2295.
	 */
	public static final String CAMERA_ALLNET_2295 = "Allnet ALL2295";
	public static final String CAMERA_BEWARD_BD_SERIES  = "Beward BD Series";
	public static final String CAMERA_NOVUS_NVIP_2DN4001V  = "NOVUS NVIP-2DN4001V";
	public static final String CAMERA_OPTICA_BD_SERIES  = "Optica B/D Series";
	public static final String CAMERA_BRICKCOM_OSD_200A = "BrickCom OSD-200A";
	public static final String CAMERA_PLANET_ICA_H652 = "Planet ICA-H652";
	public static final String CAMERA_PLANET_ICA_HM620 = "Planet ICA-HM620";
	public static final String CAMERA_GRUNDIG_GCI_MJPEG = "Grundig GCI (mjpeg)";

	/**
	 * Each entry ties a further make and model name to CAMERA_ALLNET_2295, so those cameras are
	 * driven by this same class.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("PROCCTV", "PROCCTV CamView FH Series", CAMERA_ALLNET_2295),
				new CameraProviderInterface.CompatibleMakeModel("OpenEye", "OpenEye VS-201", CAMERA_ALLNET_2295),
				new CameraProviderInterface.CompatibleMakeModel("Ernitec", "Ernitec SX Series", CAMERA_ALLNET_2295),
		};
	}
	
	
	static final int CAPABILITIES = 37647;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/jpg/image.cgi";

	/**
	 * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders, whose result
	 * becomes endMarker for every MJPEG frame read.
	 */
	static final byte[] END_MARKER = "--nes".getBytes();
	
	/**
	 * Stays null until the config page has been read successfully. Once set, it is never reloaded
	 * by this class.
	 */
	String m_strMjpegUrl;
	/**
	 * True only for CAMERA_PLANET_ICA_H652. In that mode panKeyUp and zoomKeyUp send stop
	 * commands; otherwise they send nothing and return false.
	 */
	boolean _bPtzContinuous;
	
	/**
	 * Starts true and is only ever cleared, after a failed config read or a null MJPEG frame.
	 * Nothing here sets it back to true.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * The open MJPEG connection and its stream. Both are null when closed, and lostFocus clears
	 * them together.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	/**
	 * Stays 0 until getBitmap reads the config page. It defaults to 554 when the page lacks the
	 * field.
	 */
	int _iRtspPort;

	public CameraLevelOneType5(CameraProviderInterface camProvider, String baseUrl, String username, String password) {
		super(camProvider, baseUrl, username, password);
		_bPtzContinuous = CAMERA_PLANET_ICA_H652.equals(camProvider.getCameraMakeModel());
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// A non-null frame from the inherited audio path takes priority over both MJPEG and
		// snapshots.
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if(bmp != null)
			return bmp;
		
		// PREFER_QUALITY_OVER_SPEED turns off MJPEG here and also stops createAudio from asking for video.
		if(bForeground && m_bUseMjpeg && 
				!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			if(m_strMjpegUrl == null) {
				// read the MJPEG and RTSP ports from the camera's config page
				String strMjpegPage = WebCamUtils.loadWebCamTextManual(
						m_strUrlRoot + "/cgi-bin/ret.cgi", getUsername(), getPassword(), 15000);
				if(strMjpegPage != null) {
					// Example: a page containing jpegoverhttpport" value="8081" yields 8081. A
					// missing or unparsable field yields 8008.
					int iPort = StringUtils.toint(StringUtils.getValueBetween(strMjpegPage, "jpegoverhttpport\" value=\"", "\""), 8008);
					// The JPEG override replaces the page value only when it parses to a positive
					// number. An override of "9000" gives 9000, while "0" keeps the page value.
					iPort = StringUtils.toint(getPortOverrides().get("JPEG"), -1) > 0 ? StringUtils.toint(getPortOverrides().get("JPEG"), iPort) : iPort;
					m_strMjpegUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
					iPort = StringUtils.toint(StringUtils.getValueBetween(strMjpegPage, "reconnectRTSPport\" value=\"", "\""), 554);
					// Same override rule for RTSP, with a default of 554. This is the only place
					// _iRtspPort is assigned.
					_iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1) > 0 ? StringUtils.toint(getPortOverrides().get("RTSP"), iPort) : iPort;
				}
				// If the page was unreachable, MJPEG is disabled and the method retries once. The
				// recursive call skips the MJPEG branch because m_bUseMjpeg is now false, so it
				// ends in the snapshot path.
				if(m_strMjpegUrl == null) {
					if(m_bUseMjpeg) {
						m_bUseMjpeg = false;
						if(!Thread.currentThread().isInterrupted())
							return getBitmap(width, height, bForeground);
					}
					return null;
				}
			}
			// Opens the stream lazily and keeps it across calls. If an exception occurs, _is stays
			// null, bmp stays null, and the check below turns MJPEG off.
			if(_is == null) {
				String url = m_strMjpegUrl;
				try {
					_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if(_is != null) {
				int scaleDownStartState = getScaleState().getScaleDown(bForeground);
				try {
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDownStartState,  
							endMarker, null, 0);
				} catch (Exception e) {
				}
				// Closing here nulls _is, so any later MJPEG attempt reconnects.
				if(bmp == null || Thread.currentThread().isInterrupted())
					lostFocus();				
			}
			
			// Any MJPEG failure, including a failed connect, turns MJPEG off for the life of this
			// object and retries once as a snapshot.
			if(bmp == null && m_bUseMjpeg) {
				m_bUseMjpeg = false;
				if(!Thread.currentThread().isInterrupted())
					return getBitmap(width, height, bForeground);
			}
			
			return bmp;
		}
		// Releases any MJPEG stream left open by an earlier foreground call before taking a
		// snapshot, for example when the view moves to the background.
		lostFocus();
		String urlRequest = m_strUrlRoot + String.format(URL_PATH_IMAGE, width, height);
		int scaleDownStartState = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(urlRequest, getUsername(), getPassword(), scaleDownStartState);
	}
	
	/**
	 * Closes the stream, then the socket, and nulls both so getBitmap reconnects on its next MJPEG
	 * call.
	 */
	@Override public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * Each PTZ request counts as successful whenever loadWebCamTextManual returns non-null. A null
	 * reply is reported as false.
	 */
	@Override public boolean gotoHomePosition() {
		return (null != WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=home", getUsername(), getPassword(), 15000));
	}
	
	@Override public boolean gotoPreset(int index) {
		return (null != WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/cgi-bin/com/ptz.cgi?gotoserverpresetno=" + index, getUsername(), getPassword(), 15000));
	}
	
	@Override public boolean setPreset(int index) {
		return (null != WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/cgi-bin/com/ptzconfig.cgi?setserverpresetno=" + index, getUsername(), getPassword(), 15000));
	}

	/**
	 * Continuous mode sends a velocity of 30 on one axis (negative for left and down), and the
	 * camera keeps moving until panKeyUp sends 0,0. Step mode sends a single move command.
	 * Directions outside the four cases leave the URL null and return false.
	 */
	@Override public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = true;
		String strUrlRequest = null;
		if(_bPtzContinuous) {
			switch(dir) {
			case Left:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=-30,0";
				break;
			case Right:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=30,0";
				break;
			case Up:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,30";
				break;
			case Down:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,-30";
				break;
			default:
			}
		}
		else {
			switch(dir) {
			case Left:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=left";
				break;
			case Right:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=right";
				break;
			case Up:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=up";
				break;
			case Down:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=down";
				break;
			default:
			}
		}
		
		if(strUrlRequest != null) {
			if(null == WebCamUtils.loadWebCamTextManual(strUrlRequest, getUsername(), getPassword(), 15000)) {
				bSuccess = false;
			}
		}
		else
			bSuccess = false;

		return bSuccess;	
	}
	
	/**
	 * Only continuous mode needs a stop. In step mode no request is made and false is returned.
	 */
	@Override public boolean panKeyUp(PanDirection dir) {
		String strUrlRequest = null;
		if(_bPtzContinuous)
			strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouspantiltmove=0,0";
		return strUrlRequest != null &&
				null != WebCamUtils.loadWebCamTextManual(strUrlRequest, getUsername(), getPassword(), 15000);
	}
	
	/**
	 * Continuous zoom runs at +10 or -10 until zoomKeyUp sends 0. Step mode sends a relative zoom
	 * of +1000 or -1000. Any other ZOOM value returns false without a request.
	 */
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = true;
		String strUrlRequest = null;
		if(_bPtzContinuous) {
			switch(dir) {
			case IN:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=10";
				break;
			case OUT:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=-10";
				break;
			default:
			}
		}
		else {
			switch(dir) {
			case IN:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=1000";
				break;
			case OUT:
				strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-1000";
				break;
			default:
			}
		}
		
		if(strUrlRequest != null) {
			if(null == WebCamUtils.loadWebCamTextManual(strUrlRequest, getUsername(), getPassword(), 15000)) {
				bSuccess = false;
			}
		}
		else
			bSuccess = false;

		return bSuccess;	
	}
	
	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrlRequest = null;
		if(_bPtzContinuous)
			strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?continuouszoommove=0";
		return strUrlRequest != null &&
				null != WebCamUtils.loadWebCamTextManual(strUrlRequest, getUsername(), getPassword(), 15000);
	}
	
	/**
	 * b picks between the two action suffixes sent to output.cgi, and a non-null reply counts as
	 * success.
	 */
	@Override public boolean setRelay(int i, boolean b) {
        String strUrlRequest = m_strUrlRoot + "/cgi-bin/io/output.cgi?action=1:" + (b ? "/" : "\\");
        return (null != WebCamUtils.loadWebCamTextManual(strUrlRequest, getUsername(), getPassword(), 15000));
	}
	
	/**
	 * Targets the /h264_2 path on _iRtspPort, with credentials added by convertHttpUrlToRtsp.
	 */
	@Override public AudioStub createAudio() { 
		String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + "/h264_2", _iRtspPort);
		strRtspUrl = CameraStubRtsp.convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
		AudioFfmpeg a = new AudioFfmpeg(strRtspUrl, getUsername(), getPassword());
		// Video is requested only when PREFER_QUALITY_OVER_SPEED is clear, the same check getBitmap uses for
		// MJPEG.
		if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			a.setRetrieveVideo(true);			
		return a;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "In camera settings, select 'h264+h264+mjpeg', RTP over RTSP(TCP), framerate=3, GOV Length=10 for stream 2."; 
		}
		
		@Override public int getPortOverrideCount() { return 2; }
		/**
		 * Index 1 is "JPEG" and every other index is "RTSP". These names are the keys getBitmap
		 * looks up in getPortOverrides().
		 */
		@Override public String getPortOverrideName(int i) { return i == 1 ? "JPEG" : "RTSP"; }

	}

	/**
	 * The labels this camera offers. getExtraButtonLabel passes them, together with the requested
	 * index, to ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};
	
	@Override 
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	/**
	 * The focus buttons send a relative focus step of -2500 or +2500, or switch autofocus on. The
	 * light buttons pick an ir_choice value on ir.cgi. Labels outside these five return false
	 * without a request.
	 */
	@Override 
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButtonName) {
		boolean bSuccess = true;
		String strUrlRequest = null;
		switch(extraButtonName) {
		case FOCUS_DECR:
			strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500";
			break;
		case AUTO_FOCUS:
			strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on";
			break;
		case FOCUS_INCR:
			strUrlRequest = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500";
			break;
		case LIGHT_ON:
			strUrlRequest = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4";
			break;
		case LIGHT_OFF:
			strUrlRequest = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3";
			break;
		default:
		}
		
		if(strUrlRequest != null) {
			if(null == WebCamUtils.loadWebCamTextManual(strUrlRequest, getUsername(), getPassword(), 15000)) {
				bSuccess = false;
			}
		}
		else
			bSuccess = false;

		return bSuccess;	
	}	

	
}
