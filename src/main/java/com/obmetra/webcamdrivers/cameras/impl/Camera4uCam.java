/*
 * Reads frames from a 4UCAM or Plustek camera's MJPEG stream and drives its motors with URL
 * requests. getBitmap opens the stream only when none is open and stores the socket response and
 * its input stream in two fields. lostFocus closes and nulls both fields, so the next getBitmap
 * reconnects. A pan is one motor-direction request wrapped by downCmdStart and downCmdEnd.
 * Releasing the key sends a single stop request after upCmdStart(200). The nested provider picks
 * the capability value from the model name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class Camera4uCam extends CameraInterface.Stub
{
	public static final String CAMERA_PLUSTEK_P1000 = "Plustek P1000";
	public static final String CAMERA_PLUSTEK_P2000 = "Plustek P2000";
	public static final String CAMERA_4UCAM = "4UCAM IP Camera";

	final static String TAG = Camera4uCam.class.getSimpleName();

	/**
	 * Capability value given only to the P1000 model; every other model gets CAPABILITIES.
	 */
	final static int CAPABILITIES_NO_PTZ = 1;
	final static int CAPABILITIES = 11;

	/**
	 * The two positional slots take the URL-encoded username and then the password, in that order.
	 */
	final static String URL_PATH_MJPEG = "/cgi-bin/Stream?Video?Acc=%1$s?Pwd=%2$s?webcamPWD=UserCookie00000";
	/**
	 * Fallback end marker, handed to CameraUtils.getEndMarkerFromHeaders together with each new
	 * connection's response headers.
	 */
	final static byte[] END_MARKER = { 0, (byte) 255, (byte) 217 };

	/**
	 * Stream input and its socket response. getBitmap sets them on connect, and lostFocus closes
	 * and clears them together.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

    public Camera4uCam(CameraProviderInterface cameraClassStubInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraClassStubInterface, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Marker that ends each frame. It is recomputed from the headers on every new connection, so
	 * it can change after a reconnect.
	 */
	byte[] endMarker;
	@Override
	public Bitmap getBitmap(int viewwidth, int viewheight, boolean bForeground)
	{
		Bitmap bitmap = null;

		// Connects lazily. If connecting throws, the failure is logged and _s stays null, so this
		// call returns null and the next call tries again.
		if(_s==null)
		{
			String urlmjpeg = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			try
			{
				_s = WebCamUtils.createSocketResponse(urlmjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch(Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed",e);
			}
		}

		if(_s!=null)
		{
			// The scale-down factor is looked up for the foreground or background case on every
			// frame.
			int iScale = getScaleState().getScaleDown(bForeground);
			try
			{
				// Any read exception is swallowed and leaves bitmap null.
				bitmap = WebCamUtils.readBitmapFromInputStream(_is, false, iScale, endMarker, null, -1);
			}
			catch(Exception e)
			{
			}
			// The stream stays open only for foreground requests. A background call, a
			// null frame or an interrupted thread closes it, so the next call reconnects.
			if(!bForeground || bitmap==null  || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition()
	{
		String url = m_strUrlRoot + "/motor_control_center?webcamPWD=RootCookie00000";
		// Success means only that the request returned non-null text within the 15000 timeout; the
		// reply body is not checked.
		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean rc = false;
		String url = null;
		// Any direction other than these four leaves url null, so nothing is sent and false is
		// returned.
		switch(panDirection)
		{
		case Left:
			url = m_strUrlRoot + "/motor_control_left?webcamPWD=RootCookie00000";
			break;
		case Right:
			url = m_strUrlRoot + "/motor_control_right?webcamPWD=RootCookie00000";
			break;
		case Up:
			url = m_strUrlRoot + "/motor_control_up?webcamPWD=RootCookie00000";
			break;
		case Down:
			url = m_strUrlRoot + "/motor_control_down?webcamPWD=RootCookie00000";
			break;
		}

		if(url!=null)
		{
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives the
			// request's result.
			downCmdStart();
			rc = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
			downCmdEnd(rc);
		}

		return rc;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		// upCmdStart(200) runs before the stop request. The stop URL is the same for every
		// direction, so panDirection does not affect what is sent.
		upCmdStart(200);

		String url = m_strUrlRoot + "/motor_control_stop?webcamPWD=RootCookie00000";

		return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000)!=null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbe)
	{
		return canConnectPort(tcpPortProbe, -1, true, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String cameraMakeProviding, String strModelProviding) {
			// Only the exact P1000 name gets CAPABILITIES_NO_PTZ; any other name, null included,
			// gets CAPABILITIES.
			super(cameraMakeProviding, strModelProviding, (CAMERA_PLUSTEK_P1000.equals(strModelProviding)) ? CAPABILITIES_NO_PTZ : CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Requires admin username/password.";
		}
	}


}
