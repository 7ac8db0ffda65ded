/*
 * Drives a network camera that takes still images from one of two snapshot paths and can use an
 * MJPEG preview path under the same root. It also offers an RTSP stream for playback, and every
 * pan, zoom, preset and extra-button request goes to a second driver object built for the same
 * host and credentials. getJpegUrl and getBitmap share two indexes: one records which snapshot
 * path is being attempted, and the other fixes the path that first returned an image. The RTSP
 * port comes from the camera's port status page unless a per-camera RTSP override is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraTrendnetTvip310 extends CameraStubMjpeg 
	implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_TRENDNET_TVIP310 = "TRENDnet TV-IP310";
	public static final String CAMERA_TRENDNET_TVIP311 = "TRENDnet TV-IP311";
	public static final String CAMERA_ABUS_TVIP11560 = "ABUS TVIP11560";
	
	static final int CAPABILITIES = 37133;
	
	@SuppressWarnings("deprecation")
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("TRENDnet", "TRENDnet TV-IP321", CAMERA_TRENDNET_TVIP310),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraMakeModel) {
			super(strCameraMake, strCameraMakeModel, CAPABILITIES);
		}

		/**
		 * The single override slot is named RTSP, which is the key getRtspPlaybackUrl reads from
		 * getPortOverrides().
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int iIdx) {
			return "RTSP";
		}
		
		@Override
		public String getComment() {
			return "May require admin user.";
		}
	}
	
	static final String URL_PATH_IMAGE = "/Streaming/channels/102/picture";
	static final String URL_PATH_IMAGE2 = "/onvif/snapshot";
	static final String URL_PATH_MJPEG = "/Streaming/channels/102/httpPreview";
	
	/**
	 * Index of the snapshot path last handed out while none has succeeded. It is -1 before the
	 * first attempt and stops at 2, a value that matches no case in getJpegUrl.
	 */
	int _iImageTypeTried = -1;
	/**
	 * Index of the snapshot path that first produced a bitmap, or -1 while none has; once it is
	 * set, getJpegUrl always uses it.
	 */
	int _iImageTypeFound = -1;
	
	/**
	 * Separate driver object that carries out all the PTZ, preset and extra-button calls below; it
	 * also receives lostFocus and logout along with this driver.
	 */
	CameraHikvisionDs2Cd8153Fe _ptzDriver;
	
	public CameraTrendnetTvip310(CameraProviderInterface objProvider, String strIp, String strUsername, String strPassword) {
		super(objProvider, strIp, strUsername, strPassword);
		
		// The provider is looked up by a fixed make/model string, so the PTZ driver is set up with
		// that provider rather than this driver's own.
		CameraProviderInterface provider = CameraFactory.getSingleton().getProvider("Hikvision DS-2CD2432F-I");
		_ptzDriver = new CameraHikvisionDs2Cd8153Fe(provider, strIp, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		String url = null;

		// Trace: on the first call found is -1 and tried is -1, so tried becomes 0 and the picture
		// path is returned. The next unfound call gives 1 and the snapshot path, and a third gives
		// 2, which matches no case and returns null.
		int imageType = _iImageTypeFound;
		if(imageType < 0) {
			if(_iImageTypeTried < 2) {
				imageType = ++_iImageTypeTried;
			}
		}
		switch(imageType) {
			case 0:
				url = m_strUrlRoot + URL_PATH_IMAGE;
				break;
			
			case 1:
				url = m_strUrlRoot + URL_PATH_IMAGE2;
				break;
		}
		
		return url;
	}

	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		// Returns null when quality is preferred. For every model except the 311 it also returns
		// null when NetworkUtils.wasWifiOrWired() is true; only otherwise is the preview URL
		// returned.
		if(isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			return null;
		}
		if(!CAMERA_TRENDNET_TVIP311.equals(getProvider().getCameraMakeModel())) {
			if(NetworkUtils.wasWifiOrWired()) {
				return null;
			}
		}

		return m_strUrlRoot + URL_PATH_MJPEG;
	}
	
	/**
	 * After a non-null bitmap, the index being tried is frozen as the found one, so later calls
	 * stop cycling paths. On a null result with no path found and fewer than two tried, the base
	 * method runs once more, and any getJpegUrl call during that retry moves the tried index on.
	 */
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = super.getBitmap(iWidth, iHeight, bForeground);
		
		if(bitmap != null) {
			if(_iImageTypeFound < 0 && _iImageTypeTried >= 0) {
				_iImageTypeFound = _iImageTypeTried;
			}
			return bitmap;
		}
		
		// retry with the next image url while none has worked yet
		if(bitmap == null && _iImageTypeFound < 0 && _iImageTypeTried < 2) {
			return super.getBitmap(iWidth, iHeight, bForeground);
		}
		
		return bitmap;
	}
	
	@Override
	public void lostFocus() {
		super.lostFocus();
		_ptzDriver.lostFocus();
	}
	
	/**
	 * Logs out the PTZ driver before the base driver.
	 */
	@Override
	public void logout() {
		_ptzDriver.logout();
		super.logout();
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		return _ptzDriver.gotoPreset(iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		return _ptzDriver.setPreset(iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		return _ptzDriver.panKeyDown(eDirection);
	}

	@Override
	public boolean panKeyUp(PanDirection eDirection) {
		return _ptzDriver.panKeyUp(eDirection);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		return _ptzDriver.zoomKeyDown(eZoom);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		return _ptzDriver.zoomKeyUp(eZoom);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIdx) {
		return _ptzDriver.getExtraButtonLabel(iIdx);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		return _ptzDriver.getExtraButtonList(strLabel);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
		return _ptzDriver.extraButtonKeyDown(eLabel);
	}
	
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL eLabel) {
		return _ptzDriver.extraButtonKeyUp(eLabel);
	}

	@Override
	public String getRtspPlaybackUrl() {
		// The channel index defaults to 1 when the instance field is empty or not a number;
		// instance 1 formats to /PSIA/streaming/channels/101.
		int iCamRtspIdx = StringUtils.toint(m_strCamInstance, 1);
		String url = m_strUrlRoot + String.format("/PSIA/streaming/channels/10%1$d", iCamRtspIdx);
		// Reads the port status page with a 15 second timeout and keeps the text after the first
		// "rtsp". The externalPort value is taken from that text, or -1 if it is absent.
		String strPorts = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/PSIA/Custom/SelfExt/UPnP/ports/status", getUsername(), getPassword(), 15000);
		strPorts = StringUtils.getValueBetween(strPorts, "rtsp", null);
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strPorts, "<externalPort>", "<"), -1);
		
		// A numeric RTSP override wins over the discovered port; an unparsable override keeps the
		// discovered one.
		iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);
		
		// With no positive port from either source, no playback URL is offered.
		if(iRtspPort <= 0) {
			return null;
		}
		
		url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
			url,
			iRtspPort
		);
		
		// Rewrites the HTTP URL, now carrying the chosen port, into an RTSP URL with the username
		// and password embedded.
		url = CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
		
		return url;
	}
	
	@Override
	public AudioStub createAudio() {
		// This driver is passed as the player's playback URL callback, which the class implements,
		// and video retrieval is switched on.
		AudioStub audio = new AudioFfmpeg(this, getUsername(), getPassword());
		((AudioFfmpeg)audio).setRetrieveVideo(true);
		return audio;
	}
}
