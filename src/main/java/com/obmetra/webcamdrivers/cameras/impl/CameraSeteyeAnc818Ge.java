/*
 * Drives a Seteye or TCLINK ANC818 camera. Frames come either from a persistent MJPEG stream held
 * in socketResponse and inputStream, or from single snapshots. getBitmap opens the stream on a
 * foreground call and reads one frame from it per call, while lostFocus closes both stream objects
 * so that the next foreground call reconnects. Once the first frame of a new stream cannot be
 * read, or opening the stream throws, m_bUseMjpeg moves the instance to snapshots. Pan, preset,
 * patrol and day/night controls are single CGI requests that return true when the camera sends
 * back any text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraSeteyeAnc818Ge extends CameraInterface.Stub {
	public static final String CAMERA_SETEYE = "Seteye ANC818GE";
	public static final String CAMERA_TCLINK_ANC818GER = "TCLINK ANC-818GER";
	
	static final int CAPABILITIES = 15;
	
	final static String URL_PATH_MJPEG = "/getimage?video=1&audio=0";
	final static String URL_PATH_IMAGE = "/shot.asp";
	
	/**
	 * Array order sets the button index for getExtraButtonLabel, from 0 for PAN_HORZ to 4 for
	 * NIGHT_MODE.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE
	};
	
	public CameraSeteyeAnc818Ge(CameraProviderInterface cameraProvider, String urlRoot, String username, String password) {
		super(cameraProvider, urlRoot, username, password);
	}
	
	/**
	 * Stream state shared by getBitmap and lostFocus; both are null when no stream is open.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	/**
	 * Byte sequence handed to readBitmapFromInputStream as the end of each frame.
	 */
	final static byte[] END_MARKER = {(byte)(0xFF & 0xFF), (byte)(0xD9 & 0xFF)};
	boolean m_bUseMjpeg = true;
	@Override
	public Bitmap getBitmap(int destWidth, int destHeight, boolean foreground) {
		// Snapshot path, used for background requests, after MJPEG has failed, or when PREFER_QUALITY_OVER_SPEED
		// is set. Any open stream is closed first. m_bUseMjpeg is never set back to true, so a
		// failure keeps this instance on snapshots.
		if (!foreground || !m_bUseMjpeg || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
		{
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int sampleSize = getScaleState().getScaleDown(foreground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), sampleSize);
		}
		
		Bitmap bm = null;
		// A fresh connection is remembered so that a failed first frame can be told apart from a
		// stream that fails later.
		boolean newConnection = socketResponse == null;
		if (newConnection)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
						null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				inputStream = socketResponse.getInputStream();
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e );
				m_bUseMjpeg = false;		// go back to jpeg method
			}
		}
		
		// When createSocketResponse throws, socketResponse stays null, so this call returns null
		// and the next call takes the snapshot path.
		if (socketResponse != null)
		{
			int sampleSize = getScaleState().getScaleDown(foreground);
			boolean bClose = false;
			// With bClose false the stream stays open after the frame, so the next call reads the
			// following frame.
			try {
				bm = WebCamUtils.readBitmapFromInputStream(inputStream, bClose, sampleSize, END_MARKER, null, -1);
			} catch (Exception e) {
			}
			// A missing frame or an interrupted thread closes the stream, so the next foreground
			// call opens a new connection.
			if (bm == null || Thread.currentThread().isInterrupted())
				lostFocus();
			
			// The retry re-enters getBitmap with m_bUseMjpeg false, so it goes straight to the
			// snapshot branch and cannot recurse a second time.
			if (newConnection && bm == null)
			{
				m_bUseMjpeg = false;		// go back to jpeg method
				
				// retry once with the jpeg method
				if (!Thread.currentThread().isInterrupted())
					bm = getBitmap(destWidth, destHeight, foreground);
			}
		}
				
		return bm;
	}
	@Override
	public void lostFocus() {
		// Closes the stream before the socket response and nulls both, which is the state
		// getBitmap tests to decide whether to reconnect.
		CloseUtils.close(inputStream);
		inputStream = null;
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-4&direction=home&end";
		String strInfo = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return strInfo != null;
	}
	@Override
	public boolean gotoPreset(int iPresetId) {
		// The preset id is inserted into the URL exactly as given.
		String strUrl = m_strUrlRoot + "/preset.cgi?Tools.asp&action=ipcam_mv&preset=" + iPresetId + "&end";
		String strInfo = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return strInfo != null;
	}
	@Override
	public boolean panKeyDown(PanDirection direction) {
		String strUrl = null;
		// Left and right use speed -5, up and down use speed -1; any other direction sends nothing
		// and returns false.
		switch (direction) {
		case Left:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=left&end";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=right&end";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=up&end";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=down&end";
			break;
		}
		
		boolean fRet = false;
		if (strUrl != null)
		{
			String strInfo = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (strInfo != null)
				fRet = true;
		} 
		return fRet;
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean fRet = false;
		String strUrl = null;
		String strPostParams = null;
		switch (label) {
		case PAN_HORZ:
			strUrl =  m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=pan&end";
			break;
		case PATROL:
			strUrl =  m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=patrol&end";
			break;
		case STOP:
			strUrl =  m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=stop&end";
			break;
		// Day and night mode are POSTed to apply.cgi-webcam with led=0 or led=1; every other label
		// is sent as a GET request.
		case DAY_MODE:
			strUrl =  m_strUrlRoot + "/apply.cgi-webcam";
			strPostParams = "led=0";
			break;
		case NIGHT_MODE:
			strUrl =  m_strUrlRoot + "/apply.cgi-webcam";
			strPostParams = "led=1";
			break;
		}
		if (strUrl != null)
		{
			String strInfo = null;
			if (strPostParams != null)
				strInfo = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, strPostParams);
			else strInfo = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strInfo != null)
				fRet = true;
		} 
		return fRet;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strWebCamMake, String strWebCamModel) {
			super(strWebCamMake, strWebCamModel, CAPABILITIES);
		}
	}
}
