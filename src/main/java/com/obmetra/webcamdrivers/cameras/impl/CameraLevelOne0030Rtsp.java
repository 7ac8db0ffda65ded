/*
 * Streams foreground video over RTSP through CameraStubRtsp. An HTTP driver, _cameraPtz, serves
 * background frames, pan and zoom, presets, relays and extra buttons. getRtspUrl resolves the
 * redirected URL root once, gives it to _cameraPtz and creates the talk-back audio object. Until
 * that has happened, the record methods do nothing. lostFocus releases both the HTTP connection
 * and the RTSP connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLevelOne0030Rtsp extends CameraStubRtsp {

	public static final String CAMERA_BRICKCOM_100_RTSP = "BrickCom xx-100 RTSP";
	static final int CAPABILITIES = 21279;
	
	
	static public class CameraProvider extends ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		public boolean isDvr()
		{
			return false;
		}
		
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
	}

	static final String URL_PATH_RTSP = "/stream/bidirect/channel%1$s";

	String _strRealUrlRoot;
	CameraBrickComIpCam _cameraPtz;
	AudioBrickComIpCam _audioRecord;

	public CameraLevelOne0030Rtsp(CameraProviderInterface cpif, String strUrlRoot, String strUsername, 
			String strPassword)
	{
		super(cpif, strUrlRoot, strUsername, strPassword);
		
		// Overrides two base-class settings: initial non-key frames are not ignored, and the
		// packet limit for video is set to 150.
		_bIgnoreInitialNonKeyFrames = false;
		_iPacketsBeforeGivingUpOnVideo = 150;
		
		// pan/zoom, relays, extra buttons and background frames go through the HTTP driver
		_cameraPtz = new CameraBrickComIpCam(cpif, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns null while the redirect cannot be resolved, and the lookup is tried again on the
	 * next call. Example: the resolved root with camera instance "2" gives
	 * root/stream/bidirect/channel2. That URL is then rewritten to an rtsp URL that carries the
	 * credentials.
	 */
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		if (_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot == null)
				return null;
			// This runs only on the first successful resolve, so the HTTP driver and the audio
			// object share one root and are set up once.
			_cameraPtz.setRealUrlRoot(_strRealUrlRoot);
			String strUrlRecordRaw = _strRealUrlRoot + "/stream/bidirect/channel1"; 
			String strUrlRecordFile = _strRealUrlRoot + "/cgi-bin/instream.cgi"; 
			_audioRecord = new AudioBrickComIpCam(strUrlRecordRaw, strUrlRecordFile, getUsername(), getPassword());
		}
		 
		if (_strRealUrlRoot == null)
			return null;
		
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}

	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap b = null;
		// Background requests use the HTTP driver and foreground requests use the RTSP stream. That is
		// why isBackgroundForegroundBitmapMethodsDifferent returns true.
		if (!bForeground) {
			b = _cameraPtz.getBitmap(iWidth, iHeight, bForeground);
		}
		else
			b = super.getBitmap(iWidth, iHeight, bForeground);
		return b;
	}
	
	/**
	 * Closes the HTTP driver's connection as well as the RTSP stream.
	 */
	public void lostFocus()
	{
		_cameraPtz.lostFocus();
		super.lostFocus();
	}

	////////////////////////////
	// camera methods delegated to _cameraPtz
	
	public boolean gotoHomePosition()
	{
		return _cameraPtz.gotoHomePosition();
	}
	
	public boolean gotoPreset(int iPreset)
	{
		return _cameraPtz.gotoPreset(iPreset);
	}
	
	public boolean panKeyDown(PanDirection pd)
	{
		return _cameraPtz.panKeyDown(pd);
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		return _cameraPtz.zoomKeyDown(zoom);
	}

	public boolean setRelay(int iRelay, boolean bOn)
	{
		return _cameraPtz.setRelay(iRelay, bOn);
	}
	
	////////////////////////////
	// audio methods delegated to _audioRecord
	
	public void recordAudioInitialize(AudioStub audioStub)
	{
	}

	/**
	 * Returns false until getRtspUrl has created _audioRecord. recordSocketStop and
	 * recordAudioDispose likewise do nothing before then.
	 */
	public boolean recordSocketPlay() throws Exception 
	{
	    if (_audioRecord == null)
	        return false;
		return _audioRecord.recordSocketPlay();
	}
	
	public void recordSocketStop() {
        if (_audioRecord == null)
            return;
		_audioRecord.recordSocketStop();
	}
	
	public void recordAudioDispose() {
        if (_audioRecord == null)
            return;
		_audioRecord.recordAudioDispose();
	}
		
	////////////////////////////
	// extraButton methods delegated to _cameraPtz
	
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return _cameraPtz.getExtraButtonLabel(iIndex);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		return _cameraPtz.extraButtonKeyDown(extraLabel);
	}

}
