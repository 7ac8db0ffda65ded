/*
 * Fetches JPEG stills over HTTP and drives pan, zoom, relay and preset commands for these cameras.
 * getBitmap first returns any frame from getLastFrameFromAudioFfmpeg, and only otherwise loads a
 * still with the thread's HTTP version forced to 1.1. Commands go either as ptz.cgi GET requests
 * whose reply must contain OK, or as command strings sent through a socket to ptz.htm or
 * ext_device.htm. _iPtzType, set from the make/model in the constructor, picks between the two for
 * panning. createAudio builds an AudioFfmpeg with this object as its PlaybackUrlCallback, and
 * getRtspPlaybackUrl builds the stream address from the port shown on the camera's root page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.Socket;

public class CameraICanTekICanView extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
	static final String URL_PATH_IMAGE_SMALL = "/stillimg2.jpg";
	static final String URL_PATH_IMAGE = "/stillimg1.jpg";
	static final String URL_PATH_IMAGE_BACKUP = "/stillimg.jpg";

	public static final String CAMERA_ICANTEK_ICANVIEW_CAMERA = "ICanTek iCanView Camera";
	public static final String CAMERA_INSCAPE_DATA_NVC3026 = "Inscape Data NVC3018/3026";
	public static final String CAMERA_INSCAPE_DATA_NVC910H = "Inscape Data NVC910H";

	static final int CAPABILITIES = 4877;

	/**
	 * Set once a still load fails; from then on every getBitmap requests stillimg.jpg, and nothing
	 * resets it.
	 */
	boolean _bUseImageBackup;
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
		
		@Override public String getComment() { return "For audio, RTSP port needs to be accessible."; }
		
		/**
		 * getRtspPlaybackUrl reads this single override through getPortOverrides().get("RTSP").
		 */
		@Override public int getPortOverrideCount() { return  1; }
		@Override public String getPortOverrideName(int portIndex) { return "RTSP"; }
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] retList = { new CameraProviderInterface.CompatibleMakeModel("ICanTek", "ICanTek 290", CAMERA_ICANTEK_ICANVIEW_CAMERA) };
		return retList;
	}
	
	/**
	 * Only the NVC3018/3026 make/model switches to the ptz.cgi command set; every other model uses
	 * the socket commands.
	 */
	int _iPtzType = PTZ_TYPE_ICANTEK;
	static final int PTZ_TYPE_ICANTEK = 0;
	static final int PTZ_TYPE_STA_INC_306_COMMANDS = 1;

	public CameraICanTekICanView(CameraProviderInterface cmp, String strUrlRoot, String strUsername, String strPassword) {
		super(cmp, strUrlRoot, strUsername, strPassword);
		if (CAMERA_INSCAPE_DATA_NVC3026.equals(cmp.getCameraMakeModel())) {
			_iPtzType = PTZ_TYPE_STA_INC_306_COMMANDS;
		}
	}
	
	@Override public Bitmap getBitmap(int reqWidth, int reqHeight, boolean bForeground) {
		Bitmap retBitmap = getLastFrameFromAudioFfmpeg();
		if (retBitmap != null) {
			return retBitmap;
		}		

		String url;
		// A width of 640 selects stillimg1.jpg and 320 selects stillimg2.jpg.
		if (reqWidth > 320) {
			url = URL_PATH_IMAGE;
		} else {
			url = URL_PATH_IMAGE_SMALL;
		}
		if (_bUseImageBackup) {
			url = URL_PATH_IMAGE_BACKUP;
		}
		url = m_strUrlRoot + url;
		int sampleSize = getScaleState().getScaleDown(bForeground);
		String origHttpVersion = WebCamUtils.getThreadLocalHttpVersion();
		try {
			// The previous thread-local version is restored in finally, so later requests on this
			// thread keep their own setting.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			retBitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), sampleSize);	
		} finally {
			WebCamUtils.setThreadLocalHttpVersion(origHttpVersion);
		}
		if (retBitmap == null && !_bUseImageBackup) {
			if (!Thread.currentThread().isInterrupted()) {
				// fall back to the backup image path from now on
				_bUseImageBackup = true;
				// The recursion happens at most once, because the flag now blocks a further
				// fallback; the retry also checks the audio frame again.
				return getBitmap(reqWidth, reqHeight, bForeground);				
			}
		}	
		return retBitmap;
	}
	
	@Override public boolean gotoPreset(int iPresetIndex) {
		String strUrl = m_strUrlRoot + "/ptz.cgi?cmd=presetgoto&id=" + iPresetIndex;
		// The preset index goes into the id parameter unchanged, and success means only that the
		// reply text contains OK.
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return StringUtils.contains(strResult, "OK");
	}
	
	@Override public boolean panKeyDown(PanDirection pd) {
		boolean retSuccessful = false;
		if (_iPtzType == PTZ_TYPE_STA_INC_306_COMMANDS) {
			String strMove = null;
			switch (pd) {
				// dir is x,y: -1 or 1 on x moves left or right and 1 or -1 on y moves up or down;
				// any other direction leaves strMove null and returns false.
				case Left: 		strMove = "/ptz.cgi?cmd=movecont&dir=-1,0"; 	break;
				case Right: 	strMove = "/ptz.cgi?cmd=movecont&dir=1,0";		break;
				case Up:		strMove = "/ptz.cgi?cmd=movecont&dir=0,1";		break;
				case Down:		strMove = "/ptz.cgi?cmd=movecont&dir=0,-1";		break;
			}
			if (strMove != null) {
				String strUrl = m_strUrlRoot + strMove;
				String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				retSuccessful = StringUtils.contains(strResult, "OK");
			}
		} else {
			String strUrl = m_strUrlRoot + "/ptz.htm";
			String strCmd = null;

			switch (pd) {
				case Left: 		strCmd = "Ch1 left5";		break;
				case Right: 	strCmd = "Ch1 right5";		break;
				case Up: 		strCmd = "Ch1 up5";			break;
				case Down:		strCmd = "Ch1 down5";		break;
			}

			if (strCmd != null) {
				try {
					// Success means only that a socket came back; any exception is swallowed and
					// reported as false.
					Socket s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strCmd);
					retSuccessful = s != null;
					CloseUtils.close(s);
				} catch (Exception ex) {
					
				}
			}
		}
		return retSuccessful;
	}

	@Override public boolean panKeyUp(PanDirection pd) {
		boolean retSuccessful = true;
		// Only the ptz.cgi type sends a stop (dir=0,0); the socket type sends nothing on key
		// release and reports true.
		if (_iPtzType == PTZ_TYPE_STA_INC_306_COMMANDS) {
			String strMove = "/ptz.cgi?cmd=movecont&dir=0,0";
			String strUrl = m_strUrlRoot + strMove;
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			retSuccessful = StringUtils.contains(strResult, "OK");
		}
		return retSuccessful;
	}	
	
	/**
	 * Zoom always uses the socket commands, whatever _iPtzType is, and other zoom values send
	 * nothing and return false.
	 */
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strUrl = m_strUrlRoot + "/ptz.htm";
		String strCmd = null;
		boolean retSuccessful = false;
		switch (zoom) {
			case IN: 		strCmd = "Ch1 z+5";		break;
			case OUT: 		strCmd = "Ch1 z-5";		break;								
		}	
		if (strCmd != null) {
			try {
				Socket s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strCmd);
				retSuccessful = s != null;
				CloseUtils.close(s);
			} catch (Exception ex) {
				
			}
		}
		return retSuccessful;
	}

	@Override public boolean setRelay(int iRelay, boolean bOn) {
		String strUrl = m_strUrlRoot + "/ext_device.htm";
		// iRelay is not read, so every relay index sends the same extDevice01-00 command with on
		// or off appended.
		String strCmd = "Ch1 extDevice01-00 ";
		strCmd += bOn ? "on" : "off";
		boolean retSuccessful = false;
		try {
			Socket s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, strCmd);
			retSuccessful = s != null;
			CloseUtils.close(s);
		} catch (Exception ex) {
			
		}
		return retSuccessful;
	}

	// ------- PlaybackUrlCallback --------------
	
	@Override public String getRtspPlaybackUrl() {
		String strUrl = m_strUrlRoot + "/";
		// The text from the index StringUtils.indexOf returns up to the next quote is parsed as
		// the port, e.g. RtspPort" value="554" gives 554.
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strText != null) {
			String STRING_RTSP_HTTP_PORT = "RtspPort\" value=\"";
			int iHttpPortStart = StringUtils.indexOf(strText, STRING_RTSP_HTTP_PORT, 0, true);
			// If the page lacks the marker or cannot be loaded, no URL is returned, even when an
			// RTSP port override is set.
			if (iHttpPortStart > 0) {
				int iHttpPortEnd = strText.indexOf("\"", iHttpPortStart);
				String strPort = strText.substring(iHttpPortStart, iHttpPortEnd);
				int iPort = StringUtils.toint(strPort, -1);
				// A numeric override replaces the page's port; a missing or non-numeric one keeps
				// the page value, and a result of 0 or less returns null.
				iPort = StringUtils.toint(getPortOverrides().get("RTSP"), iPort);
				if (iPort > 0) {
					// The stream path is always Ch1, whatever camera instance is configured.
					String rtspDirectoryToGet = m_strUrlRoot + "/" + "Ch" + 1;
				    rtspDirectoryToGet = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(rtspDirectoryToGet, iPort);
				    String audioUrl = CameraStubRtsp.convertHttpUrlToRtsp(rtspDirectoryToGet, getUsername(), getPassword(), true, false);					
					return audioUrl;
				}
			}
		}
		return null;
	}
	
	@Override public AudioStub createAudio() {
		// Passing this object lets the player call back getRtspPlaybackUrl for its stream address.
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		// also retrieve video frames
		audio.setRetrieveVideo(true);
		return audio;
	}
}
