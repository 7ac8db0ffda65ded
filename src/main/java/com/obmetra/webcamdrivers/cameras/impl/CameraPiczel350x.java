/*
 * Reads frames from one long-lived MJPEG response from GetData.cgi. The socket and its input
 * stream stay in fields between calls and are reopened lazily when missing. A frame is read with
 * the end marker taken from the response headers. Pan, tilt, zoom and presets are plain
 * authenticated GETs to MoveCamera.cgi, and audio is raw PCM from GetAudioData.cgi. lostFocus
 * closes the connection, so the next getBitmap reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraPiczel350x extends CameraInterface.Stub
{
	static final String TAG = "CameraPiczel350x";
	public static final String CAMERA_PICZEL_350x = "Piczel 3500/3505";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0";
	static final int CAPABILITIES = 4367;
	/**
	 * Stream from _s; both are null whenever no connection is open, and getBitmap uses that null
	 * check to decide when to reconnect.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Set on each connect from the response headers, using END_MARKER as the default passed in.
	 */
	byte[] endMarker;
	// 0xff, 0xd9, 0x00, 0x00
	static final byte END_MARKER[] = new byte[]{-1, -39, 0, 0};
	
	
	public CameraPiczel350x(CameraProviderInterface cp, String strUrlRoot, String strUserName, String strPassword)
	{
		super(cp, strUrlRoot, strUserName, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int nMinWidth, int nMinHeight, boolean bForeground){
		Bitmap bitmap = null;
		if(_s==null){
			String url = m_strUrlRoot + URL_PATH_MJPEG;
			try{
				// Only runs when no connection is held; on an exception, getBitmap falls through
				// and, because _s stays null, returns null.
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}catch(Exception e){
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if(_s!=null){
			int scaleDown = getScaleState().getScaleDown(bForeground);
			try{
				// Any read exception is swallowed and leaves bitmap null, which makes the check
				// below close the connection.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
			}catch(Exception e){
			}
			
			// Only successful foreground reads keep the stream open; a background request always
			// reconnects on the next call.
			if(bForeground==false || bitmap==null || Thread.currentThread().isInterrupted()){
				lostFocus();	//close the stream so the next read reconnects
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		// Both stream and socket are closed and nulled, so the next getBitmap opens a new
		// connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		// Home is preset 0 (Go0); gotoPreset appends the number the same way, e.g. 3 gives Go3.
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Go0";
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return result!=null;
	}
	

	@Override
	public boolean gotoPreset(int nPreset)
	{
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Go" + nPreset;
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return result!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		String strUrl = null;
		// Each direction maps to its own PTZ command; a direction that is not listed returns false
		// without a request, skipping downCmdStart/downCmdEnd.
		switch(dir){
		case Left:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Down";
			break;
		}
		boolean bReturn;
		if(strUrl!=null){
			downCmdStart();
			String strReturn = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bReturn = strReturn!=null;
			downCmdEnd(bReturn);
		}else{
			bReturn = false;
		}
		return bReturn;
	}

	@Override
	public boolean panKeyUp(PanDirection dir)
	{
		// Pan and zoom both stop with the same PTZ=Stop command.
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Stop";
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return result!=null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch(zoom){
		case IN:
			// ZoomTele zooms in and ZoomWide zooms out.
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=ZoomTele";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=ZoomWide";
			break;
		}
		boolean bReturn;
		if(strUrl!=null){
			String strReturn = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bReturn = strReturn!=null;
		}else{
			bReturn = false;
		}
		return bReturn;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		String strUrl = m_strUrlRoot + "/MoveCamera.cgi?PTZ=Stop";
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return result!=null;
	}
	
	@Override
	public AudioStub createAudio(){
		AudioStub audio;
		String url = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		// Uses the same credentials as the video stream; the provider notes that admin credentials
		// are required.
		audio = new AudioRawPcm(url, getUsername(), getPassword());
		return audio;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
		return canConnectPort(probeInfo, -1, true, false, true);
	}



	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// Shown to users when they set up the camera.
			return "Requires admin username/password.";
		}
	}
}
