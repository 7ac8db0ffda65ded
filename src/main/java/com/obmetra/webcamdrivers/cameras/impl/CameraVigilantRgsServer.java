/*
 * Streams MJPEG frames from an RGS server for one camera, which is chosen by position in the
 * server's camera list. getBitmap first resolves and caches the camera id from "/cmd=list/". It
 * then opens the live MJPEG stream for that id and keeps the stream open only across successful
 * foreground calls. The pan and zoom methods send PTZ URLs built from the same cached id, so they
 * depend on getBitmap having resolved it first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.Socket;

//=============================================================================
// Vigilant RGS Server
//=============================================================================
public class CameraVigilantRgsServer extends CameraInterface.Stub
{
	public static final String CAMERA_RGS_SERVER = "Vigilant RGS Server";
	static final String TAG = CameraVigilantRgsServer.class.getSimpleName();

	static final int CAPABILITIES = 281;

	/**
	 * %1$s is replaced with the id found in the camera list.
	 */
	static final String URL_PATH_MJPEG = "/cmd=live&codec=mjpeg&ID=%1$s/";


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}


	/**
	 * Once set, the id is kept for the lifetime of the object; while it is null, every getBitmap
	 * call repeats the list lookup.
	 */
	String _strCamId;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte endMarker[];

	public CameraVigilantRgsServer(
			CameraProviderInterface handler,
			String _strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(handler, _strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		if(_strCamId == null) {
			// look up the camera id from the camera list
			int iCamInst = StringUtils.toint(getCamInstance(), 1) - 1;
			String strUrl = m_strUrlRoot + "/cmd=list/";
			Socket s = null;
			try {
				s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, 15000, (String) null);
				String str = ResourceUtils.readAsStringFromInputStream(s.getInputStream());
				if(str != null)
				{
					// Each camera in the list reply is found through this quoted key, and iCur
					// counts the matches until it reaches the wanted index.
					final String SUBSTR = "\"ID\":\"";
					int iPos = 0;
					int iCur = 0;
					do
					{
						iPos = StringUtils.indexOf(str, SUBSTR, iPos, true);
						if(iPos < 0) {
							// not found
							break;
						}
						if(iCur == iCamInst) {
							int iPosEnd = str.indexOf('"', iPos);
							// The id runs from the match position up to the next double quote; if
							// the list has fewer entries than the instance number, the id stays
							// null.
							_strCamId = str.substring(iPos, iPosEnd);
							break;
						}
						iCur++;
					} while(true);
				}
			} catch(Exception e) {
			}

			// The list socket is closed whether the lookup succeeded or threw, since exceptions
			// are swallowed above.
			CloseUtils.close(s);
		}

		if(_strCamId == null) {
			return null;
		}

		if(_is == null) {
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, _strCamId);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				// The boundary comes from the response headers, with END_MARKER passed as the
				// fallback.
				this.endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if(_is == null) {
			return null;
		}		

		final int SCALE_DOWN = getScaleState().getScaleDown(bForeground);
		Bitmap bm = null;
		try {
			bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, SCALE_DOWN, endMarker, null, 0);
		} catch (Exception e) {
		}
		// The stream stays open for the next call only for foreground requests after a good frame.
		// Otherwise it is closed and reopened next time.
		if(!bForeground || bm == null || Thread.currentThread().isInterrupted()) {
			// Closing here means the next call reconnects and re-reads the headers, but it keeps
			// the cached camera id.
			lostFocus();
		}

		return bm;
	}

	//-------------------------------------------------------------------------
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	//-------------------------------------------------------------------------
	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		String strUrl = null;
		switch(direction)
		{
		case Up:
			// Each PTZ URL sends a fixed step of 5, and %1$s is filled with the cached id below.
			strUrl = m_strUrlRoot + "/cmd=PTZ&codec=mjpeg&ID=%1$s&tiltUp=5/";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cmd=PTZ&codec=mjpeg&ID=%1$s&tiltDown=5/";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/cmd=PTZ&codec=mjpeg&ID=%1$s&panLeft=5/";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cmd=PTZ&codec=mjpeg&ID=%1$s&panRight=5/";
			break;
		}
		if(strUrl != null)
		{
			strUrl = String.format(strUrl, _strCamId);
			// TODO: Are there limits on the 'amount' parameter?
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}

	//-------------------------------------------------------------------------
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch(zoom)
		{
		case IN:
			// Zoom uses the same PTZ command and fixed step of 5 as panning.
			strUrl = m_strUrlRoot + "/cmd=PTZ&codec=mjpeg&ID=%1$s&zoomIn=5/";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cmd=PTZ&codec=mjpeg&ID=%1$s&zoomOut=5/";
			break;
		}
		if(strUrl != null)
		{
			strUrl = String.format(strUrl, _strCamId);
			// TODO: Are there limits on the 'amount' parameter?
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}

}
