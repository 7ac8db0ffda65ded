/*
 * Drives Vilar, Opticam and Eminent IP cameras over HTTP. getBitmap reads one frame per call from
 * an MJPEG stream at "/cgi/sf.cgi" and keeps that stream open across successful foreground calls.
 * Home, pan and extra-button actions each send one "/cgi-bin/action" request and report success
 * when any text reply comes back. The g_extraLabels table fixes which actions appear on the extra
 * buttons, and extraButtonKeyDown maps each of those labels to a request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

//=============================================================================
// Vilar / OPTICAM IP
//=============================================================================
public class CameraVilarOpticamIpSeries extends CameraInterface.Stub
{
	public static final String CAMERA_VILAR_IPC1002 = "Vilar/Vipcam VS-IPC1002";
	public static final String CAMERA_OPTICAM_IP = "Opticam IP Camera";
	public static final String CAMERA_EMINENT_4482 = "Eminent EM4482";

	/**
	 * A JMK model is listed as compatible and served by the Opticam IP entry of this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("JMK", "JMK UP-009 / UP-010", CAMERA_OPTICAM_IP),
		};
	}

	static final int CAPABILITIES = 11;

	static final String URL_PATH_MJPEG = "/cgi/sf.cgi";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}


	/**
	 * The button index passed to getExtraButtonLabel selects from this array in order, so index 0
	 * is brightness down.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
	};


	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte endMarker[];
	/**
	 * This is the multipart boundary used when the response headers do not supply one.
	 */
	static final byte END_MARKER[] = "--IPCAM".getBytes();

	public CameraVilarOpticamIpSeries(
			CameraProviderInterface provider,
			String _strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(provider, _strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// The stream is opened lazily, and again after lostFocus has cleared the fields.
		if(_s == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				// The boundary is read once per connection from the response headers and falls
				// back to "--IPCAM".
				this.endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		// A failed connect leaves the response null, so the caller gets no frame and the next call
		// retries.
		if(_s == null) {
			return null;
		}		

		final int SCALE_DOWN = getScaleState().getScaleDown(bForeground);
		Bitmap bm = null;
		try {
			// Exceptions while reading are swallowed; a null bitmap then triggers the close below.
			bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, SCALE_DOWN, endMarker, null, 0);
		} catch (Exception e) {
		}
		// Only for foreground requests with a good frame is the stream kept for the next call.
		// Otherwise every call opens a new connection.
		if(!bForeground || bm == null || Thread.currentThread().isInterrupted()) {
			// Closing resets both fields, so the next call goes through the connect block again.
			lostFocus();
		}

		return bm;
	}


	//-------------------------------------------------------------------------
	@Override
	public void lostFocus() {
		// Both fields are nulled so getBitmap can detect the closed state and reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	
	//-------------------------------------------------------------------------
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_home";
		// Any non-null reply counts as success; its content is not inspected.
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(strResult != null) {
			return true;
		}
		return false;
	}

	//-------------------------------------------------------------------------
	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		String strUrl = null;
		switch(direction)
		{
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_down";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_right";
			break;
		}
		// A direction not handled by the switch leaves the URL null and returns false without a
		// request.
		if(strUrl != null)
		{
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strResult == null) {
				return false;
			}
			return true;
		}
		return false;
	}

		
	//-------------------------------------------------------------------------
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		// Lookup by index is delegated to ExtraButtons using this driver's label table.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}


	//-------------------------------------------------------------------------
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl = null;
		// All six labels in g_extraLabels have a case here; any other label falls through to
		// false.
		switch(extraLabel) {
		case BRIGHTNESS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=sub";
			break;
		case BRIGHTNESS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=add";
			break;
		case CONTRAST_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=sub";
			break;
		case CONTRAST_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=add";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=pan_scan";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot + "/cgi-bin/action?action=tilt_scan";
			break;
		}
		if(strUrl != null) {
			// False is returned both for an unsupported label and for a request that produced no
			// reply.
			String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strResult != null) {
				return true;
			}
		}
		return false;
	}

}
