/*
 * Drives Yi cameras running hack firmware: video comes from an RTSP stream chosen by the Ch.#
 * field, with HTTP snapshots as a fallback, and the day/night, light, motion and reboot buttons
 * map to CGI scripts on the camera. getBitmap chooses between getSnapshot and the superclass RTSP
 * path using two tri-state fields (-1 undecided, 0 no, 1 yes), each fixed on first use.
 * getExtraButtonLabel exposes the top-level buttons, getExtraButtonList expands the two *_OPTIONS
 * entries into sub-lists, and extraButtonKeyDown sends the request for the pressed label.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraXiaomiYiHacks extends CameraStubRtsp {
	final static String TAG = "CameraXiaomiYiHacks";
	
	public static final String CAMERA_XIAOMI_YI_HACKS = "Xiaomi Yi-Hack";
	final static int CAPABILITIES = 4117;
	
	static final String URL_PATH_RTSP = "/ch0_%1$d.h264";	// ch0_1 or ch0_0
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.sh?res=%1$s&base64=no&watermark=no";
	
	/**
	 * Decided on the first getBitmap call: 1 when Ch.# is exactly "9", so only snapshots are used,
	 * and 0 otherwise.
	 */
	int _iUseSnapshot = -1;						
	/**
	 * Set once, from the result of the first RTSP attempt in getBitmap: 0 if it gave no bitmap,
	 * after which every call uses snapshots only, and 1 otherwise; this class never changes it
	 * again.
	 */
	int _iHasRtsp = -1;							
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel)	{ super(strMake, strModel, CAPABILITIES);				}
		@Override public String	getComment() {
			return "Works with Yi cameras using f/w from https://github.com/TheCrypt0/yi-hack-v4. In Ch.# field, use 1 or 2 to select rtsp stream, 9 to force snapshot.";
		}
		@Override public int getPortOverrideCount() {
			return 1;
		}
		@Override public String getPortOverrideName(int i) {
			return "RTSP";
		}
	}

	public CameraXiaomiYiHacks(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword) {
		super(provider, strUrl, strUsername, strPassword);
		_iImageBufferKiloBytes = 350;
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// Ch.# 1 or 2 selects stream ch0_0 or ch0_1
		int port = StringUtils.toint(m_strCamInstance, 1) - 1;
		// toint falls back to 1 when Ch.# is empty or not a number, so the default stream is
		// /ch0_0.h264.
		String strRtspPath = String.format(URL_PATH_RTSP, port);
		String s = m_strUrlRoot + strRtspPath;
		s = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(s, StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT));
		s = convertHttpUrlToRtsp(
				s,
				getUsername(), getPassword(),
				/*bForceTcp=*/ true, 
				/*bAppendRtspTcpMode=*/ false);
		
		return s;
	}
	
	Bitmap getSnapshot(int iWidth, int iHeight, boolean bForeground) {
		String strUrlImage = "";
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		
		// For example, iWidth 640 asks for res=low at scale 1, while iWidth 1280 asks for res=high
		// using the scale state's factor.
		if (iWidth <= 640) {
			// low resolution snapshot is not scaled down
			strUrlImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, "low");
			iScaleDown = 1;
		} else {
			strUrlImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, "high");
		}

		return WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), iScaleDown);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap;
		
		
		if (_iUseSnapshot < 0) {
			// Ch.# 9 forces snapshot mode
			_iUseSnapshot = StringUtils.equals(m_strCamInstance, "9") ? 1 : 0;	
		}
		
		// A background call tries a snapshot first. If that snapshot fails, the call falls through
		// to RTSP, unless snapshots are forced or RTSP is known to be absent.
		if (!bForeground || _iUseSnapshot == 1 ||  _iHasRtsp == 0) {
			//	in background, forced snapshot or no rtsp, try snapshot first
			bitmap = getSnapshot(iWidth, iHeight, bForeground);
			if (bitmap != null || _iUseSnapshot == 1 ||  _iHasRtsp == 0) {						
				return bitmap;
			}			
		}
		
		bitmap = super.getBitmap(iWidth, iHeight, bForeground);	

		// Only the first RTSP attempt decides _iHasRtsp. If that attempt failed and the thread was
		// not cancelled, a snapshot is fetched in the same call so that this frame is still
		// returned.
		if (_iHasRtsp == -1) {
			_iHasRtsp = bitmap == null ? 0 : 1;
			if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
				bitmap = getSnapshot(iWidth, iHeight, bForeground);				
			}
		}
		
		return bitmap;
	}

	@Override
	public boolean gotoPreset(int iNum) {
		// Any non-null response within the 15000 ms timeout counts as success.
		boolean ok = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/preset.sh?num="+iNum, getUsername(), getPassword(), 15000) != null;
		return ok;
	}
	
	/**
	 * Reads the camera config JSON and, for each non-null pointer, sends a change only when the
	 * current "yes"/"no" value differs from the wanted one. If a value can't be found, nothing is
	 * sent and that step counts as ok; the return is false only when a change request returns
	 * null.
	 */
	boolean setConfCamera(Ptr<Boolean> ptrIr, Ptr<Boolean> ptrLed) {
		// current settings as json, e.g. {"IR":"no","LED":"no",...}
		String s = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/get_configs.sh?conf=camera", getUsername(), getPassword(), 15000);
		boolean ok = true;
		
		// IR
		if (ptrIr != null) {
			boolean bOn = ptrIr.get();
			// Takes the text between "IR":" and the next quote, so {"IR":"no",...} gives "no".
			String strCur = StringUtils.getValueBetween(s, "\"IR\":\"", ("\""));
			if (!StringUtils.isEmpty(strCur) && StringUtils.equals(strCur, "yes") != bOn) {
				s = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/cgi-bin/camera_settings.sh?ir=%1$s", bOn ? "yes" : "no"), getUsername(), getPassword(), 15000);
				ok = s != null;
			}
		}
		
		// LED
		if (ok == true) {
			if (ptrLed != null) {
				boolean bOn = ptrLed.get();
				String strCur = StringUtils.getValueBetween(s, "\"LED\":\"", ("\""));
				if (!StringUtils.isEmpty(strCur) && StringUtils.equals(strCur, "yes") != bOn) {
					s = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/cgi-bin/camera_settings.sh?led=%1$s", bOn ? "yes" : "no"), getUsername(), getPassword(), 15000);
					ok = s != null;
				}
			}
		}
		
		return ok;
	}
	
	/**
	 * Toggles REC_WITHOUT_CLOUD in the system config. It returns false if the current value can't
	 * be read or the POST returns null, and true without posting when the value already matches.
	 */
	boolean setConfSystem(boolean bOn) {
		String s = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/get_configs.sh?conf=system", getUsername(), getPassword(), 15000);
		String strLabel = "\"REC_WITHOUT_CLOUD\":\"";
		
		String strCur = StringUtils.getValueBetween(s, strLabel, ("\""));
		if (StringUtils.isEmpty(strCur)) {
			return false;
		}
		// Any current value other than "yes" counts as off; for example, bOn true with "no" posts
		// {"REC_WITHOUT_CLOUD":"yes"}.
		if (bOn && !StringUtils.equals(strCur, "yes") 
		||	!bOn && StringUtils.equals(strCur, "yes")) {
			String strUrl = m_strUrlRoot + "/cgi-bin/set_configs.sh?conf=system";
			String strData = bOn ? "{\"REC_WITHOUT_CLOUD\":\"yes\"}" : "{\"REC_WITHOUT_CLOUD\":\"no\"}";
			String result = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strData);
			if (result == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Top-level button order; LIGHT_OPTIONS and MOTION_OPTIONS open the sub-lists returned by
	 * getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
		ExtraButtons.EXTRA_LABEL.DAY_MODE, 
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE, 
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.REBOOT, 
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Labels other than the two *_OPTIONS entries have no sub-list and give null.
		ExtraButtons.EXTRA_LABEL eb = ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS;
		if (eb.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsLight;
		} else {
			eb = ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS;
			if (eb.getLabel().equals(strLabel)) {
				return ExtraButtons.g_extraLabelsMotion;
			} else {
				return null;
			}
		}
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eb) {
		boolean ok = false;
		
		switch (eb) {
			// Day mode sets IR to off and night mode sets it to on; the motion labels drive the
			// REC_WITHOUT_CLOUD system flag.
			case DAY_MODE:				return setConfCamera(new Ptr<Boolean>(false), null);
			case NIGHT_MODE:			return setConfCamera(new Ptr<Boolean>(true), null);
			case LIGHT_ON:				return setConfCamera(null, new Ptr<Boolean>(true));
			case LIGHT_OFF:				return setConfCamera(null, new Ptr<Boolean>(false));
			case MOTION_ON:				return setConfSystem(true);
			case MOTION_OFF:			return setConfSystem(false);
			case REBOOT:				return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/reboot.sh", getUsername(), getPassword(), 15000) != null;
		}
		
		// Reached only for labels the switch does not handle, which return false.
		return ok;
	}

}
