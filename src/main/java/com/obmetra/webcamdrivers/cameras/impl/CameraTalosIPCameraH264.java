/*
 * Drives a family of network cameras that share one CGI command set. It serves images, PTZ and
 * preset moves, relay, light, motion and reboot commands, and two-way audio. The constructor
 * matches the camera model string to fix a PTZ command family and, for some models, the snapshot
 * branch and a credential postfix. getBitmap resolves the redirected URL root that every command,
 * snapshot and audio URL is built on. Images come first from the ffmpeg stream's last frame, then
 * from the MJPEG handler, then from a snapshot URL that is probed once and remembered. RecordPart
 * makes a two-request HTTP handshake, then streams encoded microphone audio over the same socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class CameraTalosIPCameraH264 extends CameraStubMpeg4 implements CameraStubMjpeg.PathProvider {
	public static final String CAMERA_ICAM_H264 = "ICam+ H264";
	public static final String CAMERA_AMOVISION_AMCPT540 = "Amovision AM-CPT540";
	public static final String CAMERA_SMARTEYE_NC530 = "SmartEye NC530";
	public static final String CAMERA_TALOS_IPCAM_H264 = "Talos IP Camera H264";
	public static final String CAMERA_WANSVIEW_NCM625W = "Wansview NCM-625W";
	public static final String CAMERA_WANSVIEW_NC530 = "Wansview NC530";
	public static final String CAMERA_IPS_EA1822 = "IPS EA1822";
	public static final String CAMERA_DERICAM_H501 = "Dericam H501";
	public static final String CAMERA_LOFTEK_HDX2640 = "Loftek HDX 2640";
	public static final String CAMERA_VONNIC_C909IP = "Vonnic C909IP";
	public static final String CAMERA_FOSCAM_FI8608 = "Foscam FI8608";
	public static final String CAMERA_FOSCAM_FI8602 = "Foscam FI8602";
	public static final String CAMERA_FOSCAM_FI8620 = "Foscam FI8620";
	public static final String CAMERA_FOSCAM_FI9820 = "Foscam FI9820";
	public static final String CAMERA_TENVIS_IP391W = "Tenvis IP391W";
	public static final String CAMERA_TENVIS_IPROBOT3_H264_ALT = "Tenvis IPROBOT3 H.264 (alt)";
	public static final String CAMERA_PROCCTV_H5523W = "PROCCTV H5523w";
	public static final String CAMERA_INSTAR_IN_567_SERIES= "INSTAR IN-5/6/7 Series";
	public static final String CAMERA_INSTAR_IN_567_HD= "INSTAR IN-5/6/7 HD";
	public static final String CAMERA_INSTAR_IN8415= "INSTAR IN-8415";
	public static final String CAMERA_SUNEYES_V_SERIES = "SunEyes V Series";
	public static final String CAMERA_TIMHILLONE_UC7008WH = "Timhillone UC7008WH";
	public static final String CAMERA_EASYSE_H2 = "EasySE H2";
	public static final String CAMERA_EASYN_H3_P1D3 = "EasyN H3-P1D3";
	public static final String CAMERA_EASYN_HS691 = "EasyN HS-691";

	/**
	 * Capability bits passed by the two-argument CameraProvider constructor.
	 */
	static final int CAPABILITIES = 54047;

	/**
	 * getSnapshot uses URL_PATH_IMAGE for type 0, URL_PATH_IMAGE_SMALL for type 1 and
	 * URL_PATH_IMAGE3 for type 3; type 2 asks the camera for its path. In URL_PATH_MJPEG the %1$s
	 * takes the camera instance, so instance "2" yields "-chn=12".
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/tmpfs/auto.jpg";
	static final String URL_PATH_MJPEG = "/mjpegstream.cgi?-chn=1%1$s";
	static final String URL_PATH_IMAGE3 = "/snap.cgi?chn=1%d";
	static final String URL_PATH_MJPEG3 = "/livestream/13?action=play&media=mjpeg";

	/**
	 * Snapshot branch of getSnapshot (0 to 3), or -1 while unknown. The constructor fixes it for
	 * some models, and the first successful snapshot fixes it otherwise. Once it is set, getBitmap
	 * calls only that branch.
	 */
	int _iSnapType = -1;
	int _iMjpegType = -1;
	/**
	 * URL root after any HTTP 302 redirect is followed. It stays null until getBitmap resolves it,
	 * and the PTZ, preset, relay, extra-button and audio URLs are all appended to it.
	 */
	String _strRealUrlRoot;

	/**
	 * Per-packet header blocks that RecordPart copies and writes in front of each encoded audio
	 * payload. After the handshake, three bytes of the G.711 copy may be replaced.
	 */
	static final byte[] AUDIO_HEADER_G711 = new byte[] { 0x24, 0x00, 0x00, (byte)0xB0, (byte)0x80, 0x61, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x50, 0x00 };
	static final byte[] AUDIO_HEADER_G726_16K = new byte[] { 0x24, 0x00, 0x00, 0x38, (byte)0x80, 0x61, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x14, 0x00 };
	
	/**
	 * Audio encodings RecordPart can end up with: G711 by default, and G726_16K when the first
	 * invitation gets status -1 and the retry is accepted.
	 */
	enum ENCODING {
		G711,
		G726_16K;
	}
	
	/**
	 * Cookie header list for the webui.cgi family and its expiry time in epoch milliseconds.
	 * doCmdV3 logs in again when the list is null or the time has passed.
	 */
	long _lMillisExpires = 0;
	ArrayList<Header> _headersCmdV3 = null;
	
	/**
	 * PTZ command family. Types 0 and 1 use /web/cgi-bin/hi3510/ptzctrl.cgi with -step=1 and
	 * -step=0. Type 2 uses one script per action under /cgi-bin/hi3510 with a speed. Type 3 uses
	 * webui.cgi through doCmdV3. Any other value makes the PTZ methods send nothing.
	 */
	int _iPtzType;
	/**
	 * Set only for the "(alt)" model. Presets then map to camera numbers 1-based and the
	 * preset.cgi number-30 form is skipped.
	 */
	boolean _bPreset1Based;
	/**
	 * Credential query fragment, or null. The command methods splice it in before -act=, -step= or
	 * -chn=, depending on the PTZ type.
	 */
	String _strAuthPostfix;

/**
 * Top-level extra buttons. The LIGHT, PATROL and MOTION option entries open the sub-lists returned
 * by getExtraButtonList.
 */
static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
	EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR,
	EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.IRIS_INCR,
	EXTRA_LABEL.LIGHT_OPTIONS, EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.MOTION_OPTIONS, EXTRA_LABEL.REBOOT
};
static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] {
	EXTRA_LABEL.LIGHT_OFF, EXTRA_LABEL.LIGHT_ON, EXTRA_LABEL.LIGHT_AUTO
};
static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
	EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PAN_VERT, EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP
};


	/**
	 * Registers these models as non-DVR cameras, with either the default capability bits or the
	 * bits passed in.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}

		public CameraProvider(String strCameraMake, String strCameraModel, int iCapabilities) {
			super(strCameraMake, strCameraModel, null, iCapabilities);
		}

		public boolean isDvr() { return false; }

		public String getComment() {
			return "Enter stream number in Ch.# field. Configure stream with lower i-frame rate if video is delayed.";
		}
	}

	/**
	 * Lists further makes and models, each paired with one of the model constants declared above.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("EasyN", "EasyN H Series", CAMERA_EASYN_HS691),
			new CompatibleMakeModel("Wansview", "Wansview NC536/537", CAMERA_WANSVIEW_NC530),
			new CompatibleMakeModel("ENSIDIO", "ENSIDIO IP202WN", CAMERA_ICAM_H264),
			new CompatibleMakeModel("Agasio", "Agasio A522W", CAMERA_EASYSE_H2),
			new CompatibleMakeModel("EasyN", "EasyN H3-186V", CAMERA_EASYN_HS691),
			new CompatibleMakeModel("PROCCTV", "PROCCTV H002w", CAMERA_ICAM_H264),
			new CompatibleMakeModel("Aztech", "Aztech WIPC402", CAMERA_ICAM_H264),
			new CompatibleMakeModel("Wenhua", "Wenhua WH_1M0WHPN", CAMERA_ICAM_H264),
			new CompatibleMakeModel("ICam", "ICam M620w", CAMERA_ICAM_H264),
			new CompatibleMakeModel("Wansview", "Wansview NCM-624W", CAMERA_WANSVIEW_NCM625W),
			new CompatibleMakeModel("Wansview", "Wansview NCM-620/630", CAMERA_WANSVIEW_NCM625W),
			new CompatibleMakeModel("Telco", "Telco NC530W", CAMERA_WANSVIEW_NC530),
			new CompatibleMakeModel("Wansview", "Wansview NCM-622W", CAMERA_WANSVIEW_NCM625W),
			new CompatibleMakeModel("SunEyes", "SunEyes SP-Q701W", CAMERA_IPS_EA1822),
			new CompatibleMakeModel("Aztech", "Aztech WIPC408", CAMERA_WANSVIEW_NCM625W),
			new CompatibleMakeModel("Bitron Video", "Bitron Video AV70xx", CAMERA_EASYN_HS691),
			new CompatibleMakeModel("EasyN", "EasyN H3-187V", CAMERA_EASYN_HS691),
			new CompatibleMakeModel("FDT", "FDT FD7902", CAMERA_FOSCAM_FI8602),
			new CompatibleMakeModel("SkyCam", "SkyCam H-Series", CAMERA_EASYN_H3_P1D3),
			new CompatibleMakeModel("upCam", "upCam Hurricane HD", CAMERA_INSTAR_IN_567_SERIES),

		};
	}

	/**
	 * Picks per-model settings from the make/model string, then creates the MJPEG handler that
	 * getBitmap tries first.
	 */
	public CameraTalosIPCameraH264(CameraProviderInterface c, String strUrlRoot, String strUsername, String strPassword) {
		super(c, strUrlRoot, strUsername, strPassword);
		
		String strCameraModel = c.getCameraMakeModel();
		
		_iPtzType=0;
		// A model matching none of these branches keeps PTZ type 0, snapshot type -1 (probe),
		// 0-based presets and no auth postfix.
		if (CAMERA_EASYN_H3_P1D3.equals(strCameraModel) || CAMERA_SUNEYES_V_SERIES.equals(strCameraModel)) {
			_iPtzType = 1;
		} else  if (CAMERA_IPS_EA1822.equals(strCameraModel) || CAMERA_TENVIS_IP391W.equals(strCameraModel)) {
			_iPtzType = 2;
			_iSnapType = 2;
			// The postfix carries the user name as given and the password Base64-encoded, then
			// URL-encoded. This keeps Base64 '+', '/' and '=' from breaking the query.
			_strAuthPostfix = String.format("-checkname=%1$s&-checkpasswd=%2$s", StringUtils.toString(strUsername), EncodingUtils.urlEncode(EncodingUtils.base64Encode(StringUtils.toString(strPassword).getBytes())));
		 } else if (CAMERA_TENVIS_IPROBOT3_H264_ALT.equals(strCameraModel)) {
				_bPreset1Based = true;
		} else if(CAMERA_INSTAR_IN_567_HD.equals(strCameraModel)) {
			_iSnapType =1;	
		 } else if(CAMERA_INSTAR_IN8415.equals(strCameraModel)) {
			_iPtzType = 3;
			_iSnapType = 3;
		 }
		
		
		
		// The handler gets the same root and credentials, with this object set as its path
		// provider.
		_mjpegHandler = new CameraStubMjpeg(c, strUrlRoot, strUsername, strPassword);
		_mjpegHandler.setPathProvider(this);
	}

	CameraStubMjpeg _mjpegHandler;

	@Override
	public String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		return null;
	}

	/**
	 * Returns null for snapshot type 3, so those cameras have no MJPEG path. Otherwise the stream
	 * path has "1" followed by the instance as its channel.
	 */
	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		if (_iSnapType == 3) return null;
		return _strRealUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	}
	

	/**
	 * Returns the first image it gets, from the ffmpeg frame, the MJPEG handler (foreground only)
	 * or a snapshot. It returns null when the root cannot be resolved or every source fails.
	 */
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// A frame from the ffmpeg stream, which createAudio asks to retrieve video, takes priority
		// over any HTTP request.
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if (bmp != null) return bmp;

		// The root is resolved lazily. A failed resolution leaves it null, so the next call tries
		// again.
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot != null) {
				_strRealUrlRoot = WebCamUtils.replaceDefaultPort(_strRealUrlRoot, -1);
			}
		}

		if (_strRealUrlRoot == null) return null;

		// Background requests skip the MJPEG handler and go straight to snapshots.
		if (bForeground) {
			// The MJPEG handler is probed once for foreground requests: -1 means unknown, 1 means it works,
			// and 0 means it is never tried again.
			if (_iMjpegType < 0 || _iMjpegType == 1) {
				bmp = _mjpegHandler.getBitmap(iWidth, iHeight, bForeground);
				
				if (_iMjpegType < 0) {
					_iMjpegType = (bmp != null) ? 1 : 0;
				}

				if (bmp != null) return bmp;
			} 

		}

		// With the type unknown, branches 0 to 3 are tried in order until one returns a bitmap.
		// getSnapshot stores the branch that worked, so probing repeats only while every branch
		// fails.
		if (_iSnapType == -1) {
			for (int i = 0; i <= 3 && bmp == null; i++) {
				bmp = getSnapshot(i, bForeground);
			}
		} else {
			bmp = getSnapshot(_iSnapType, bForeground);
		}

		return bmp;
	}

	@Override
	public void lostFocus() {
		_mjpegHandler.lostFocus();
		super.lostFocus();
	}
	
	/**
	 * Connection state comes from the MJPEG handler, not from the snapshot or command paths.
	 */
	protected boolean isConnected() {
		return _mjpegHandler.isConnected();
	}

	/**
	 * Builds the snapshot URL for the given branch, fetches it with the scale-down factor for this
	 * request, and records the branch when a bitmap arrives. It returns null when no URL could be
	 * built or the fetch failed.
	 */
	Bitmap getSnapshot(int iSnapType, boolean bForeground) {
		String strUrl = null;

		switch (iSnapType) {
		case 0:
			strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
			break;
		case 1: 
			// Types 1 and 2 set initial scale-down values on the shared scale state before
			// getScaleDown reads it below.
			getScaleState().setInitialScaleDown(1, 1);
			 strUrl = _strRealUrlRoot + URL_PATH_IMAGE_SMALL;
			 break;
		case 2:
			getScaleState().setInitialScaleDown(2, 4);
			// Type 2 needs an extra request: param.cgi?cmd=snap answers with text whose path="..."
			// value is the image path. If that value is missing, no URL is built and null is
			// returned.
			String url = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=snap";
			String strXml = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			String strPath = StringUtils.getValueBetween(strXml, "path=\"", "\"");
			if (strPath != null) {
				strUrl = _strRealUrlRoot + strPath;
			}
			break;
		case 3: { 

			// Channel digits are appended after "1": instance 1 gives chn=11. An unparsable
			// instance gives 3, and background requests always use chn=13.
			int snap = StringUtils.toint(m_strCamInstance, 3);
			// URL_PATH_IMAGE3 puts the channel digits after "1".
			if (!bForeground) 
				snap = 3;
			strPath= String.format(URL_PATH_IMAGE3, snap);
			strUrl = _strRealUrlRoot + strPath;

			break; }
		}

		Bitmap bmp = null;
		if (strUrl != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
			if (bmp != null) {
				// Only a success changes _iSnapType, so a failed branch during probing does not
				// fix the type.
				_iSnapType = iSnapType;
				// A camera still on the default PTZ family whose type-3 snapshot works is moved to
				// the webui.cgi PTZ family.
				if (_iPtzType==0 && _iSnapType==3) _iPtzType = 3; 
			}
		}

		return bmp;
	}
	

	/**
	 * Sends a webui.cgi command with the cached login cookie and returns the response text. It
	 * returns null when no login has ever succeeded.
	 */
	String doCmdV3(String strUrlPath) {
		String strResponse = null;

		if (_headersCmdV3 == null || System.currentTimeMillis() > _lMillisExpires) {
			String url = _strRealUrlRoot + "/login.cgi";
			String strCookieHeader = WebCamUtils.getCookieManual(url, getUsername(), getPassword(), "login.cgi");

			// Only a cookie header starting with "ipc_token=" counts as a login. On failure the
			// earlier headers, if any, are kept and used.
			if (strCookieHeader != null && strCookieHeader.startsWith("ipc_token=")) {
				_headersCmdV3 = new ArrayList<Header>();
				_headersCmdV3.add(new Header("Cookie", strCookieHeader));

				// The cookie is reused for 86400000 ms, that is 24 hours, before the next call
				// logs in again.
				_lMillisExpires = System.currentTimeMillis() + 86400000L;
			}
		}

		if (_headersCmdV3 != null) {
			strResponse = WebCamUtils.loadWebCamTextManual(strUrlPath, null, null, _headersCmdV3, 15000);
		}

		return strResponse;
	}

	/**
	 * Sends preset 0 through preset.cgi, with the postfix before -act= when set, and reports true
	 * without checking the response.
	 */
	@Override
	public boolean gotoHomePosition() {
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0";
		if (_strAuthPostfix != null) {
			strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
		}
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return true;
	}
	
	/**
	 * Types 0 and 1 try param.cgi first. Only when its response lacks "[Succeed]" do they send the
	 * preset.cgi forms. Type 2 uses ptzgotopoint.cgi, and type 3 goes through doCmdV3.
	 */
	@Override
	public boolean gotoPreset(int iPresetIndex) {
		boolean bResult = false;
		
		switch (_iPtzType) {
		case 1:
		case 0: // a different variation of the API
			// param.cgi numbers are always 0-based: preset 1 is sent as number 0, even when
			// _bPreset1Based is set.
			String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=preset&-act=goto&-number=" + (iPresetIndex - 1);
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
			}
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
						
			if (strResponse != null && strResponse.contains("[Succeed]")) {
				bResult = true;
			}							

			if (bResult) break;
			
			if (!_bPreset1Based) {
				// Number-30 form: preset 1 becomes 30, preset 2 becomes 32, preset 3 becomes 34.
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + ((iPresetIndex - 1) * 2 + 30);			
				if (_strAuthPostfix != null) {
					strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
				}
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			}
			
			// Final form: preset 3 is sent as number 2, or as 3 on 1-based models. Its response is
			// not read.
			int iTarget = _bPreset1Based ? iPresetIndex : iPresetIndex - 1;
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + iTarget;			
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
			}
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

		
			break;
		case 2:
			// The URL is sent once as built. It is sent again after the postfix is inserted before
			// -chn= when a postfix is set.
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzgotopoint.cgi?&-chn=0&-point=" + iPresetIndex;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			}
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			break;
		case 3:
			// Only type 3 reports the camera's answer, true when the response contains
			// response="200". Types 0 to 2 fall through to return true.
			strResponse = doCmdV3(_strRealUrlRoot + "/webui.cgi?cmd=ptzpreset&-act=goto&-index=" + iPresetIndex);
			bResult = StringUtils.contains(strResponse, "response=\"200\"");
			return bResult;
		default:
			return false;
		}

		return true;
	}
	
	/**
	 * Same sequence as gotoPreset, using -act=set&-status=1 and ptzsetpoint.cgi. Types 0 to 2
	 * report true without checking the later requests, and type 3 reports the webui.cgi answer.
	 */
	@Override
	public boolean setPreset(int iPresetIndex) {
		boolean bResult = false;

		switch (_iPtzType) {
		case 1:
		case 0:
			String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=preset&-act=set&-status=1&-number=" + (iPresetIndex - 1);
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
			}
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			
			if (strResponse != null && strResponse.contains("[Succeed]")) {
				bResult = true;
			}
			
			if (bResult) break; 

			if (!_bPreset1Based) {
				// Example: setting preset 2 on a 0-based model sends number 32 here and number 1
				// below.
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + ((iPresetIndex - 1) * 2 + 30);			
				if (_strAuthPostfix != null) {
					strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
				}
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			}

			int iTarget = _bPreset1Based ? iPresetIndex : iPresetIndex - 1;
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + iTarget;			
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
			}
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

			break;
		case 2:
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzsetpoint.cgi?&-chn=0&-point=" + iPresetIndex;
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			}
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			break;
		case 3:
			strResponse = doCmdV3(_strRealUrlRoot + "/webui.cgi?cmd=ptzpreset&-act=set&-index=" + iPresetIndex);
			bResult = StringUtils.contains(strResponse, "response=\"200\"");
			return bResult;
		default:
			return false;
		}

		return true;
	}
	
	/**
	 * Builds the move URL for the PTZ family; types 0 and 1 differ only in -step. Type 3 returns
	 * the webui.cgi result directly. The other types return false only when no URL was built, for
	 * example for a PTZ type outside 0 to 3.
	 */
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strUrl = null;

		if (_iPtzType == 0) {			
			switch (panDirection) {
			case Up:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=up";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=down";
				break;
			case Left:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=left";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=right";
				break;
			}
		} else if (_iPtzType == 1) {
			switch (panDirection) {
			case Up:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=up";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=down";
				break;
			case Left:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=left";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=right";
				break;
			}
		} else if (_iPtzType == 2) {
			switch (panDirection) {
			case Up:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzup.cgi?&-chn=0&-speed=31";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzdown.cgi?&-chn=0&-speed=31";
				break;
			case Left:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzleft.cgi?&-chn=0&-speed=31";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzright.cgi?&-chn=0&-speed=31";
				break; 
			}
		} else if (_iPtzType == 3) {
			switch (panDirection) {
			case Up:
				strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&-act=up&-speed=5";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&-act=down&-speed=5";
				break;
			case Left:
				strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&-act=left&-speed=5";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&-act=right&-speed=5";
				break; 
			}
			
			String strResponse = doCmdV3(strUrl);
			return StringUtils.contains(strResponse, "response=\"200\"");
		}

		boolean bResult = true;
		if (strUrl != null) {
			if (_strAuthPostfix != null) {
				// Types 0 and 1 get the postfix before -step=. Type 2 sends the plain URL first,
				// then the copy with the postfix before -chn=.
				if (_iPtzType == 0 || _iPtzType == 1) {
					strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
				} else if (_iPtzType == 2) {
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
				}
			}
			
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		} else {
			bResult = false;
		}
		
		return bResult;
	}

	/**
	 * Sends the stop command that matches the family and returns true, except type 3, which
	 * returns the webui.cgi result. For type 0 no request is made.
	 */
	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		String strUrl = null;
		
		if (_iPtzType == 1) {
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
			}
		} else if (_iPtzType == 2) {
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?&-chn=0&-speed=31";
			if (_strAuthPostfix != null) {
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			}
		} else if (_iPtzType == 3) {
			String strResponse = doCmdV3(_strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&act=stop");
			return StringUtils.contains(strResponse, "response=\"200\"");
		}
		
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		
		return true;
	}
	
	/**
	 * Same structure as panKeyDown, using zoom actions. Type 2 uses zoomadd/zoomsub at speed 30
	 * and type 3 uses speed 5.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strUrl = null;
		
		if (_iPtzType == 0) {
			switch (zoom) {
			case IN:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomin";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomout";
				break;
			}			
		} else if (_iPtzType == 1) {
			switch (zoom) {
			case IN:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=zoomin";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=zoomout";
				break;
			}
		} else if (_iPtzType == 2) {
			switch (zoom) {
			case IN:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=zoomadd&-speed=30";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=zoomsub&-speed=30";
				break;
			}
		} else if (_iPtzType == 3) {
			switch (zoom) {
			case IN:
				strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&-act=zoomin&-speed=5";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&-act=zoomout&-speed=5";
				break;
			}
			
			String strResponse = doCmdV3(strUrl);
			return StringUtils.contains(strResponse, "response=\"200\"");
		}
		
		boolean bResult = true;
		if (strUrl != null) {
			if (_strAuthPostfix != null) {
				if (_iPtzType == 0 || _iPtzType == 1) {
					strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
				} else if (_iPtzType == 2) {
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
				}
			}
			
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		} else {
			bResult = false;
		}
		
		return bResult;
	}

	/**
	 * Unlike panKeyUp, types 0 and 1 both send the -step=0 stop here.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		String strUrl = null;
		
		if (_iPtzType == 0 || _iPtzType == 1) {
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
			if (_strAuthPostfix != null) {
				strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
			}
		} else if (_iPtzType == 2) {
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?&-chn=0&-speed=30";
			if (_strAuthPostfix != null) {
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				strUrl = strUrl.replaceFirst("-chn=", _strAuthPostfix + "&-chn=");
			}
		} else if (_iPtzType == 3) {
			String strResponse = doCmdV3(_strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&act=stop");
			return StringUtils.contains(strResponse, "response=\"200\"");
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		
		return true;
	}
	
	/**
	 * Tries two relay commands and sends both every time. The first passes the credentials Base64-
	 * and URL-encoded in the query and counts as success on HTTP 200. The second counts as success
	 * when the text contains "[Succeed]". The result is true if either one succeeded.
	 */
	@Override
	public boolean setRelay(int iOutput, boolean bOn) {
		String strUser = EncodingUtils.urlEncode(EncodingUtils.base64Encode(getUsername().getBytes()));
		String strPass = EncodingUtils.urlEncode(EncodingUtils.base64Encode(getPassword().getBytes()));

		String strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setioalmdoattr&-checkname=%1$s&-checkpasswd=%2$s&-aoactivemode=%3$d", strUser, strPass, bOn ? 1 : 0);
		int iStatus = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		
		boolean bOk1 = (iStatus == 200);

		strUrl = _strRealUrlRoot + String.format("/param.cgi?cmd=relayctrl&-act=%1$s", bOn ? "on" : "off");
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		

		boolean bOk2 = StringUtils.contains(strResponse, "[Succeed]");
		
		return bOk1 || bOk2;
	}
	
	/**
	 * Both branches build their URLs on _strRealUrlRoot.
	 */
	@Override
	public AudioStub createAudio() {
		// PREFER_QUALITY_OVER_SPEED selects the ffmpeg stream, which is also asked to retrieve video.
		// Otherwise AudioFoscam9820 handles playback. Both send microphone audio through
		// RecordPart.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			AudioFoscam9820 audioStub;

			audioStub = new AudioFoscam9820(_strRealUrlRoot, getUsername(), getPassword());
			//Record part
			audioStub.setRecordOnlyDelegate(new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), audioStub));
			return audioStub;
		}
		
		// The stream path is "/iphone/1" plus the instance, then the credentials in the query.
		// Instance "2" gives "/iphone/12?user:pass&".
		String strUrl = _strRealUrlRoot + String.format("/iphone/1%1$s?%2$s:%3$s&", getCamInstance(), getUsername(), getPassword());
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		//Record part
		audio.setRecordOnlyDelegate(new RecordPart(_strRealUrlRoot, getUsername(), getPassword(), audio));
		return audio;
	}	
		
	
	/**
	 * Sends microphone audio to the camera. The first recordSocketPlay opens the recorder and
	 * performs the call_invite/call_ack handshake. Each call then sends one header block plus one
	 * encoded packet. recordSocketStop drops the socket so the next play call repeats the
	 * handshake, and recordAudioDispose releases the recorder.
	 */
	static public class RecordPart implements AudioStub.RecordOnlyDelegate {
		String _strUrlRoot;
		String _strUsername;
		String _strPassword;
		/**
		 * Looked up on the first recordSocketPlay and used for encoding. The separate nativeLib
		 * field below is used only for g726_init.
		 */
		NativeLib _recordNativeLib;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioRecord _record = null;
		int _recMinSize;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		byte[] _headerBlock;
		AudioStub _parent;
		NativeLib nativeLib = NativeLib.getNativeLib();
		ENCODING _encoding = ENCODING.G711;
		/**
		 * Samples read per packet: 160, raised to 320 when the negotiated format's fourth field is
		 * "2".
		 */
		int _SAMPLE_SIZE = 160; 
		
		public RecordPart(String strUrlRoot, String strUsername, String strPassword, AudioStub parent) {
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
			_parent = parent;
		}
		
		@Override
		public void recordAudioInitialize(AudioStub audio) {
		}
		
		/**
		 * Stops and releases the recorder, ignoring any exception, and clears it so the next
		 * recordSocketPlay creates a new one.
		 */
		@Override
		public void recordAudioDispose() {
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				} catch (Exception e) {}
				_record = null;				
			}			
		}

		/**
		 * Returns false when the recorder cannot initialize, a status is not accepted, or the
		 * response lacks Content-Length, Session-ID or AEnc-Format. Otherwise it returns true,
		 * whether or not a packet was written. Socket I/O errors propagate to the caller.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception {
			if (_recordNativeLib == null) {
				_recordNativeLib = NativeLib.getNativeLib();
			}
			
			OutputStream out;
			
			if (_recordSocket == null) {
				int sampleRate = 8000;
				
				if (_record == null) {
					_recMinSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The buffer is never below 512 bytes. A minimum of 320 becomes 512, and a
					// negative error code from getMinBufferSize also ends as 512.
					_recMinSize = Math.max(512, _recMinSize);

					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
				
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					// On failure the recorder is released and cleared, so the next call retries
					// creating it.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
				}
				
				_recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream in = _recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();

				StringBuilder sbHeaders = new StringBuilder();

				// First invitation offers G.711 A-law. Only its status line is read before
				// deciding what to do next.
				sbHeaders.append("POST " + _strUrlRoot + "/call_invite HTTP/1.1\r\n");
				sbHeaders.append("User-Agent: hisilicon-Client\r\n");
				sbHeaders.append("Content-Type: application/octet-stream\r\n");
				sbHeaders.append("Content-Length: 109\r\n");
				sbHeaders.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
				sbHeaders.append("\r\n");
				sbHeaders.append("Audio-Channel: 12\r\n");
				sbHeaders.append("AEnc-Ability: g711A 2115901700 0 1\r\n");
				sbHeaders.append("Transport-Ability: udp RTP/tcp RTP\r\n");
				sbHeaders.append("Audio-Port: 1200\r\n");
				
				_recordOutputStream.write(sbHeaders.toString().getBytes());			
				int iStatusCode = WebCamUtils.readStatusCode(in, null);

				// Status -1 makes the code close this socket and invite again with G.726 on a
				// fresh connection; the encoding switches only if that answer is 200. Any other
				// non-200 status fails at once.
				if (iStatusCode == -1) {
					CloseUtils.close(_recordOutputStream);
					_recordOutputStream = null;
					CloseUtils.close(_recordSocket);
					_recordSocket = null;
					_recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
					in = _recordSocket.getInputStream();
					_recordOutputStream = _recordSocket.getOutputStream();
					
					sbHeaders.setLength(0);
					sbHeaders.append("POST " + _strUrlRoot + "/call_invite HTTP/1.1\r\n");
					sbHeaders.append("User-Agent: hisilicon-Client\r\n");
					sbHeaders.append("Content-Type: application/octet-stream\r\n");
					sbHeaders.append("Content-Length: 104\r\n");
					sbHeaders.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
					sbHeaders.append("\r\n");
					sbHeaders.append("Audio-Channel: 12\r\n");
					sbHeaders.append("AEnc-Ability: g726 245636 0 1\r\n");
					sbHeaders.append("Transport-Ability: udp RTP/tcp RTP\r\n");
					sbHeaders.append("Audio-Port: 1200\r\n");
					
					_recordOutputStream.write(sbHeaders.toString().getBytes());			
					iStatusCode = WebCamUtils.readStatusCode(in, null);

					if (iStatusCode != 200) return false;
					
					_encoding = ENCODING.G726_16K;
				} else if (iStatusCode != 200) {
					return false;
				}
								
				// The body length is taken from the response headers. The body is then read in
				// full, because the session id and format are parsed out of it.
				int iContentLength = StringUtils.toint(WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(WebCamUtils.readResponseHeaders(in)), "Content-Length"), -1);
				if (iContentLength <= 0) return false;
				
				String strResponse = ResourceUtils.readAsStringFromInputStream(in, iContentLength, iContentLength);
				
				String strSessionId = StringUtils.getValueBetween(strResponse, "Session-ID: ", "\r");				
				if (strSessionId == null) return false;
				
				String strEnc = StringUtils.getValueBetween(strResponse, "AEnc-Format: ", "\r");
				if (strEnc == null) return false;

				// The format value is split on spaces and its fourth field selects the packet
				// layout. With fewer than four fields, strG is null and the defaults stay.
				String[] parts = strEnc.split(" ");
				String strG = (parts != null && parts.length >= 4) ? parts[3] : null;
				
				switch (_encoding) {
				case G711:
					_headerBlock = new byte[AUDIO_HEADER_G711.length];
					System.arraycopy(AUDIO_HEADER_G711, 0, _headerBlock, 0, AUDIO_HEADER_G711.length);
					// Field "2" replaces three header bytes and doubles the packet from 160 to 320
					// samples.
					if ("2".equals(strG)) {
						_headerBlock[2] = 0x01;
						_headerBlock[3] = 0x50;
						_headerBlock[18] = (byte)0xA0;
						_SAMPLE_SIZE = 320;
					}
					break;
				case G726_16K:
					// The G.726 encoder state lives in a static NativeLib field. It is
					// reinitialized on each G.726 handshake and is shared with anything else using
					// that field.
					NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);			
					
					_headerBlock = new byte[AUDIO_HEADER_G726_16K.length];
					System.arraycopy(AUDIO_HEADER_G726_16K, 0, _headerBlock, 0, AUDIO_HEADER_G726_16K.length);
					break;
				default:
					return false;
				}

				// Write second command
				sbHeaders.setLength(0);
				// The acknowledgement echoes the session id. No response to it is read before
				// audio starts flowing.
				sbHeaders.append("POST " + _strUrlRoot + "/call_ack HTTP/1.1\r\n");
				sbHeaders.append("User-Agent: hisilicon-Client\r\n");
				sbHeaders.append("Content-Type: application/octet-stream\r\n");
				sbHeaders.append("Authorization: " + _strUsername + " " + _strPassword + "\r\n");
				sbHeaders.append("\r\n");
				sbHeaders.append("Session-ID : " + strSessionId + "\r\n");
				sbHeaders.append("\r\n");
				_recordOutputStream.write(sbHeaders.toString().getBytes());
				
			}
			
			// A read that yields no samples writes nothing, and the call still returns true.
			int writeBufferSize = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, _SAMPLE_SIZE);
			
			if (writeBufferSize > 0) {
				switch (_encoding) {
				case G711:
					// A-law gives one byte per sample, so the payload is writeBufferSize bytes.
					// For G.726 the byte count comes from the encoder's return value.
					_recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, writeBufferSize, _record_out_buf);
					out = _recordOutputStream;
					out.write(_headerBlock);
					out.write(_record_out_buf, 0, writeBufferSize);
					break;
				case G726_16K:					
					int iBytesOutput = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, writeBufferSize);
					out = _recordOutputStream;
					out.write(_headerBlock);
					out.write(_record_out_buf, 0, iBytesOutput);
					break;
				default:
					return false;
				}
			}
			
			return true;
		}

		/**
		 * Closes and clears the stream and socket but leaves the recorder running; only
		 * recordAudioDispose stops it.
		 */
		@Override
		public void recordSocketStop() {
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}		
		}		
	}
	

@Override
public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
}

/**
 * Returns the sub-list for an options label. Any other label returns null.
 */
@Override
public EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
	if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strExtraLabel)) {
		return g_extraLabelsLight;
	}
	if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strExtraLabel)) {
		return g_extraLabelsPatrol;
	}
	if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strExtraLabel)) {
		return ExtraButtons.g_extraLabelsMotion;
	}
	return null;
}

/**
 * Sends one command per button and reports true when the response is non-null and does not contain
 * "403". Type 3 supports only the patrol sub-list, through doCmdV3, and returns false for every
 * other label.
 */
@Override
public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
	String strUrl = null;
	String strAltUrl = null;
	boolean bResult = false;
	
	if (_iPtzType == 3) {
		switch (extraLabel) {
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&act=hscan";
			break;
		case PAN_VERT:
			strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&act=vscan";
			break;				
		case PATROL:
			strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&act=tour";
			break;				
		case STOP:
			strUrl = _strRealUrlRoot + "/webui.cgi?cmd=ptzctrl&step=0&act=stop";					
			break;
		default:break;
		}
		if (strUrl != null) {
			String strResponse = doCmdV3(strUrl);
			return StringUtils.contains(strResponse, "response=\"200\"");						
		}
		return false;
	}
	
	// Only the "(alt)" model uses setinfrared.cgi for the light buttons. The others use
	// param.cgi?cmd=setinfra.
	boolean bTenvisAlt = CAMERA_TENVIS_IPROBOT3_H264_ALT.equals(getProvider().getCameraMakeModel());
	
	switch (extraLabel) {
	case FOCUS_DECR:
		// Focus and iris build no URL for types other than 0, 1 and 2, so the method returns false
		// for them.
		if (_iPtzType == 0 || _iPtzType == 1) {
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusout";
		} else if (_iPtzType == 2) {
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=foucessub&-speed=64";
		}
		break;
	case FOCUS_INCR:
		if (_iPtzType == 0 || _iPtzType == 1) {
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusin";
		} else if (_iPtzType == 2) {
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=foucesadd&-speed=64";
		}
		break;
	case IRIS_DECR:
		if (_iPtzType == 0 || _iPtzType == 1) {
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=apertureout";
		} else if (_iPtzType == 2) {
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=aperturesub&-speed=64";
		}
		break;
	case IRIS_INCR:
		if (_iPtzType == 0 || _iPtzType == 1) {
			strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=aperturein";
		} else if (_iPtzType == 2) {
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzctrl.cgi?&-chn=0&-act=apertureadd&-speed=64";
		}
		break;
	case LIGHT_OFF:				
		strAltUrl = null;
		strUrl = bTenvisAlt ? _strRealUrlRoot + "/web/cgi-bin/hi3510/setinfrared.cgi?-infraredstat=close":
			_strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close";
		break;
	case LIGHT_ON:				
		strAltUrl = null;
		strUrl = bTenvisAlt ? _strRealUrlRoot + "/web/cgi-bin/hi3510/setinfrared.cgi?-infraredstat=open":
			_strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open";
		break;
	case LIGHT_AUTO:				
		strAltUrl = null;
		strUrl = bTenvisAlt ? _strRealUrlRoot + "/web/cgi-bin/hi3510/setinfrared.cgi?-infraredstat=auto":
			_strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=auto";
		break;
	case PAN_HORZ:
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=hscan";
		strAltUrl = null;
		break;
	case PAN_VERT:
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=vscan";
		strAltUrl = null;
		break;				
	case PATROL:
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=tour";
		strAltUrl = null;
		break;				
	case MOTION_ON:
	case MOTION_OFF:

		// MOTION_ON sends -enable=1 and MOTION_OFF sends -enable=0.
		strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setmdattr&-name=1&-enable=%1$d&-chn=1", extraLabel == EXTRA_LABEL.MOTION_ON ? 1 : 0);				
		strAltUrl = null;
		break;				
	case STOP:
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
		strAltUrl = null;
		break;
	case REBOOT:
		// Reboot sends the postfix as the query, then always sends the alternate sysreboot URL.
		// The result comes from the second request.
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/reboot.cgi?" + StringUtils.toString(_strAuthPostfix);
		strAltUrl = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=sysreboot";
		break;
	default:break;
	}

	if (strUrl != null) {
		// Type 2 URLs are sent without the postfix. The other types get it before the first -act=
		// and the first -step=, whichever are present.
		if (_strAuthPostfix != null && _iPtzType != 2) {
			strUrl = strUrl.replaceFirst("-act=", _strAuthPostfix + "&-act=");
			strUrl = strUrl.replaceFirst("-step=", _strAuthPostfix + "&-step=");
		}
		
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bResult = (strResponse != null && !strResponse.contains("403"));
				
		// A null or empty answer to a setinfra request triggers a setinfrared retry on the
		// /cgi-bin path with the same state.
		if (StringUtils.isEmpty(strResponse) && strUrl.contains("setinfra&-status=")) {
			if (strUrl.contains("close")) {
				strAltUrl = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=close";
			} else if (strUrl.contains("open")) {
				strAltUrl = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=open";
			} else if (strUrl.contains("auto")) {
				strAltUrl = _strRealUrlRoot + "/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=auto";
			}
		}
		
		// When an alternate request is sent, its answer replaces the first result.
		if (strAltUrl != null) {
			strResponse = WebCamUtils.loadWebCamTextManual(strAltUrl, getUsername(), getPassword(), 15000);
			bResult = (strResponse != null && !strResponse.contains("403"));
		}			
	}
	
	return bResult;
}

/**
 * Only focus buttons on type 2 send a stop on release; it returns true only when that stop was
 * sent.
 */
@Override
public boolean extraButtonKeyUp(EXTRA_LABEL extraLabel) {
	String strUrl = null;
	
	switch (extraLabel) {
	case FOCUS_DECR:
	case FOCUS_INCR:
		if (_iPtzType == 2) {
			strUrl = _strRealUrlRoot + "/cgi-bin/hi3510/ptzstop.cgi?&-chn=0&-speed=64";
		}
		break;				
	default:break;
	}
	
	if (strUrl != null) {
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	return false;
}

}
