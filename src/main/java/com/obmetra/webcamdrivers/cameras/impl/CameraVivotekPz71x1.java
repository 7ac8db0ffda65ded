/*
 * Drives Vivotek PZ/PT and similar cameras over HTTP CGI. getBitmap first takes any frame that
 * getLastFrameFromAudioFfmpeg returns. Otherwise it uses a kept-open MJPEG stream in the
 * foreground, or single JPEG snapshots. The stream, its socket response and end marker are opened
 * when needed by getBitmap and cleared by lostFocus. m_bUseMjpeg falls to false for the instance
 * after a failed open or after a fresh stream yields no frame. The home, preset, pan, zoom and
 * extra-button methods each send one camctrl or wled request and return true once it is sent,
 * without checking the response.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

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

public class CameraVivotekPz71x1 extends CameraDlinkDcs5610 {
	public final static String CAMERA_VIVOTEK_PT8133 = "Vivotek PT8133";
	public final static String CAMERA_VIVOTEK_PZ71X1 = "Vivotek PZ-71x1";
	public final static String CAMERA_VIVOTEK_PZ81XX = "Vivotek PZ-81xx";
	public final static String CAMERA_VIVOTEK_PZ7122 = "Vivotek PZ-7122";
	public final static String CAMERA_VIVOTEK_SD7313 = "Vivotek SD-7313";
	public final static String LEVEL1_FCS1040 = "LevelOne FCS-1040";
	public final static String CAMERA_TOSHIBA_IK_WR14A = "Toshiba IK-WR14A";
	final static int CAPABILITIES = 4895;
	
	final static String RESOLUTION_POSTFIX = "?resolution=%1$dx%2$d";
	
	/**
	 * Offers one port override, named RTSP, and its comment asks for the stream number in the Ch.#
	 * field.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		public boolean isDvr() { return false; }
		
		public String getComment() {
			return "Enter stream number in the Ch.# field. RTSP required for audio. Lower resolution/fps if audio stutters.";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
	
		@Override
		public String getPortOverrideName(int which) {
			return "RTSP";
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Vivotek", "Vivotek IP8362", "Vivotek PT8133"),
		};
	}

	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	/**
	 * %1$s takes the stream postfix built in getBitmap.
	 */
	final static String URL_PATH_MJPEG = "/video%1$s.mjpg";
	
	boolean m_bUseMjpeg = true;
	
	byte endMarker[];
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Null until the first getBitmap call decides whether the resolution query is added.
	 */
	Boolean _bUseResolutionPostfix = null;
	/**
	 * Per-number cache of preset names for presets 1 to 20, filled on first use by gotoPreset, so
	 * num must lie in that range.
	 */
	String[] _presetNames = new String[20];

	public CameraVivotekPz71x1(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// This frame takes priority over both HTTP paths, and an open MJPEG stream is left as it
		// is when it is used.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap != null)
			return bitmap;
		
		// This is decided once per instance: with PREFER_QUALITY_OVER_SPEED set, no resolution query is
		// added. Later option changes are not seen.
		if (_bUseResolutionPostfix == null)
			_bUseResolutionPostfix = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
		
		// Background calls, or calls after MJPEG has failed, fetch one JPEG each; an open stream
		// is closed first, so a later foreground call opens a fresh one.
		if (!bForeground || !m_bUseMjpeg) {
			lostFocus();
			
			String urlBitmap = m_strUrlRoot;
			   urlBitmap += URL_PATH_IMAGE;
			   
				// width and height are formatted as width x height, so 640 and 480 give
				// "?resolution=640x480".
				String s = RESOLUTION_POSTFIX;
				if (!_bUseResolutionPostfix)
					s = "";
				if (s != null)
					urlBitmap += String.format(s, width, height);
				
		    int scaleNum = getScaleState().getScaleDown(bForeground);
		    bitmap = WebCamUtils.loadWebCamBitmapManual(urlBitmap, getUsername(), getPassword(), scaleNum);
		    return bitmap;
		}
		
		boolean bReopening = false;
		if (_is == null) {
			int n = StringUtils.toint(getCamInstance(), 1);
			// n of 1 gives an empty postfix and "/video.mjpg"; n of 2 gives "/video2.mjpg".
			String postfix = (n == 1) ? "" : "" + n;
			String urlMjpeg = m_strUrlRoot;
			   urlMjpeg += String.format(URL_PATH_MJPEG, postfix);
			   
				String s = RESOLUTION_POSTFIX;
				if (!_bUseResolutionPostfix)
					s = "";
				if (s != null)
					urlMjpeg += String.format(s, width, height);
			   
			try {
				_s = WebCamUtils.createSocketResponse(urlMjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				// Marks that this call opened the stream, so a null first frame is treated as
				// MJPEG not working.
				bReopening = true;
			}
			catch(Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				m_bUseMjpeg = false;
			}
		}
		
		if (_is != null) {
			int scaleNum = getScaleState().getScaleDown(bForeground);
			
			// One part is read per call, with no custom reader. A read error leaves bitmap null,
			// and the stream is then closed below.
			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleNum, endMarker, null, 0);
			}
			catch(Exception e) {
			}
			
			if (bitmap == null || Thread.currentThread().isInterrupted())
				lostFocus();
			
			// The retry happens at most once, because the recursive call finds m_bUseMjpeg false
			// and takes the snapshot branch.
			if (bReopening && bitmap == null) {
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
					return getBitmap(width, height, bForeground);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Clears _is and _s after closing them, so the next foreground getBitmap reopens the stream.
	 */
	@Override
    public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
    }

	/**
	 * Returns true whether or not the camera answered.
	 */
	@Override
	public boolean gotoHomePosition() {
		String url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=home";
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return true;
	}
	
	/**
	 * Recalls a preset by name. A name read from the camera is cached per number, and when none is
	 * found the number itself is used, so preset 3 without a name sends presetname=3&recall=3. A
	 * failed lookup is stored as null, so the camera is asked again on the next call.
	 */
	@Override
	public boolean gotoPreset(int num) {
		String presetName = _presetNames[num - 1];
		if (presetName == null) {
			presetName = CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, num);
			_presetNames[num - 1] = presetName;
		}
		if (presetName == null)
			presetName = Integer.toString(num);
		
		String url = m_strUrlRoot + "/cgi-bin/camctrl/recall.cgi?presetname=" + presetName + "&recall=" + presetName;
		WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return true;
	}
	
	/**
	 * Directions other than the four listed leave url null and return false without a request.
	 */
	@Override
	public boolean panKeyDown(PanDirection move) {
		String url = null;

		switch (move) {
		case Up:    url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=up"; break;
		case Down:  url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=down"; break;
		case Left:  url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=left"; break;
        case Right: url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=right"; break;
		}

		if (url != null) {
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String url = null;

		switch (zoom) {
		case IN:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=tele";
			break;
		case OUT:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=wide";
			break;
		}

		if (url != null) {
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Main row by index; getExtraButtonList maps the PATROL_OPTIONS and LIGHT_OPTIONS labels to
	 * further label lists.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
	};

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
		// Submenus are matched by label text; any other label gives null.
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(label))
			return g_extraLabelsPatrol;
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
			return ExtraButtons.g_extraLabelsLight;
		return null;
	}
	
	/**
	 * One switch covers labels from the main row and both sub-lists. The two OPTIONS labels and
	 * any other label not listed send nothing and return false.
	 */
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String url = null;

		switch (extraLabel) {
		case FOCUS_DECR:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=near";
			break;
		case AUTO_FOCUS:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=auto";
			break;
		case FOCUS_INCR:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?focus=far";
			break;
		case PAN_HORZ:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=pan";
			break;
		case PATROL:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=patrol";
			break;
		case STOP:
			url = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?auto=stop";
			break;
		case LIGHT_OFF:
		case LIGHT_ON:
			{
				// LIGHT_ON and LIGHT_OFF share one URL and differ only in the turn value.
				boolean bLightOn = extraLabel == ExtraButtons.EXTRA_LABEL.LIGHT_ON;
				url = m_strUrlRoot + "/cgi-bin/wled/setwled.cgi?turn=" + (bLightOn ? "on" : "off");
			}
			break;
		}

		if (url != null) {
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return true;
		}
		
		return false;
	}
}
