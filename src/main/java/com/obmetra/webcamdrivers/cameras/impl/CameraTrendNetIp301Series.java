/*
 * Drives a family of IP cameras through their /goform endpoints: video frames, pan, home and
 * preset moves, a relay, and audio. getBitmap keeps one socket (_s) and its input stream (_is)
 * open across calls. The first call opens the socket, and the helper sends the first request
 * itself; later calls write a fresh request on that same socket and read one MJPEG frame.
 * lostFocus closes the socket, so the next getBitmap call reconnects. Each control command turns
 * WebCamUtils redirects off for one request and turns them back on in a finally block.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraTrendNetIp301Series extends CameraInterface.Stub {
	final static int CAPABILITIES = 4623;

	public static final String CAMERA_TRENDNET_301 = "TRENDnet TV-IP301 Series";
	public static final String CAMERA_PLANET_ICA210 = "Planet ICA-210";
	public static final String CAMERA_AIRLINK_310 = "Airlink AICP310 Series";
	public static final String CAMERA_AIRLINK_650 = "Airlink AICAP650 Series";
	public static final String CAMERA_SPARKLAN_771 = "Sparklan CAS-771W";
	public static final String CAMERA_REPOTEC_700 = "Repotec RP-VP700";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Select 8K Mono PCM Audio in camera settings.";
		}
	}
	
	final static String URL_PATH_IMAGE = "/goform/video2";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
				new CameraProviderInterface.CompatibleMakeModel("Planet", "Planet ICA-110W", CAMERA_PLANET_ICA210)
		};
	}
	
	boolean _relayForAirlink310;
	byte[] m_bytesAuth;
	
	Socket _s;
	InputStream _is;

	public CameraTrendNetIp301Series(CameraProviderInterface impl,
			String strUrlRoot, String strUsername, String strPassword) {
		super(impl, strUrlRoot, strUsername, strPassword);
		// Built once per instance: the username and password go through EncodingUtils.decodeVar,
		// are joined with a colon and base64-encoded, then Keep-Alive is added. The trailing blank
		// line ends the header block, so these bytes must be written right after a request line.
		m_bytesAuth = ("Authorization: Basic "+EncodingUtils.base64Encode((EncodingUtils.decodeVar(strUsername)+":"+EncodingUtils.decodeVar(strPassword)).getBytes())+"\r\n"+
					"Connection: Keep-Alive\r\n\r\n").getBytes();
		
		// Chosen once here; setRelay uses this flag to pick between two different relay requests.
		_relayForAirlink310 = CAMERA_AIRLINK_310.equals(impl.getCameraMakeModel());
	}

	@Override
	public Bitmap getBitmap(int iMarginWidth, int iMarginHeight,
			boolean bForeground) {
		// createSocketManual sends the first request itself
		boolean bNewSocket = _s == null;
		// bNewSocket is recorded before the socket is created, so a socket opened on this call is
		// not sent a second request below.
		if (_s == null)
		{
			final String url = m_strUrlRoot+URL_PATH_IMAGE;
	    	try {
				_s = WebCamUtils.createSocketManual(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null);
				_is = _s.getInputStream();
				// Wraps the stream only when it lacks mark support, so the frame reader always
				// gets a markable stream.
				if (_is.markSupported() == false)
    				_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
			} catch (Exception e) {
				// On failure _s usually stays null, this call returns null, and the next call
				// tries to connect again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		Bitmap bmp = null;
		if (_s != null)
		{
			int iScaleDown = this.getScaleState().getScaleDown(bForeground);
			try
			{
				// On a reused socket, this sends an HTTP/1.0 request line followed by m_bytesAuth,
				// which carries the auth and Keep-Alive headers and the terminating blank line.
				if (!bNewSocket)
				{
					OutputStream os = _s.getOutputStream();
					os.write(("GET "+URL_PATH_IMAGE+" HTTP/1.0\r\n").getBytes());
					os.write(m_bytesAuth);
				}
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER_BINARY, null, 0);
			}
			catch(Exception e)
			{
				Log.d(TAG, "read mjpeg bitmap failed", e);
			}
			// The socket is kept only after a successful foreground read with no interrupt;
			// background use, a failed read or an interrupt closes it.
			if ((!bForeground || bmp == null) || Thread.currentThread().isInterrupted())
				this.lostFocus();
		}
		return bmp;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bRet = false;
		try {
			// Redirects are switched off through a static call, so the finally block restores them
			// even when the request throws. A null response or an exception yields false.
			WebCamUtils.setAllowRedirect(false);
		String res = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/goform/ptact?m=3&f_mvaction=2", getUsername(), getPassword(), null, 15000);
		bRet = res != null;
		}
		catch (Exception e)
		{
		}
		finally
		{
			WebCamUtils.setAllowRedirect(true);
		}
		return bRet;
	}

	@Override
	public boolean gotoPreset(int id) {
		boolean bRet = false;
		try {
			WebCamUtils.setAllowRedirect(false);
		
		// The preset id is passed through unchanged.
		String res = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/goform/ptpreset?m=3&f_presetact="+id, getUsername(), getPassword(), null, 15000);
		bRet = res != null;
		}
		catch (Exception e)
		{
		}
		finally
		{
			WebCamUtils.setAllowRedirect(true);
		}
		return bRet;
	}

	@Override
	public boolean setRelay(int id, boolean bOn) {
		boolean bRet = false;
		try {
			WebCamUtils.setAllowRedirect(false);
			String res;
			// The Airlink 310 posts Activated=1 or 0 according to bOn. Other models send one fixed
			// GET that uses neither id nor bOn.
			if (_relayForAirlink310)
			{
				res = WebCamUtils.postWebCamTextManual(m_strUrlRoot+"/goform/trigger_cfg", getUsername(), getPassword(), 15000,
							"Activated="+(bOn ? "1" : "0"));
			}
			else
				res = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/goform/devact?f_devno=2&f_devact=1&m=3", getUsername(), getPassword(), null, 15000);
			bRet = res != null;
		}
		catch (Exception e)
		{
		}
		finally
		{
			WebCamUtils.setAllowRedirect(true);
		}
		return bRet;
	}
	
	@Override
	public void lostFocus()
	{
		// Clears the stream reference, then closes and drops the socket, so the next getBitmap
		// takes the new-socket path.
		_is = null;
		CloseUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String url;
        // Each direction maps to an f_mvaction value from -1 for Up to -4 for Right, all with step
        // 5. Any other direction leaves url null, and the method returns false without a request.
        switch(direction)
        {
        case Up: url = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-1"; break;
        case Down: url = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-2"; break;
        case Left: url = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-3"; break;
        case Right: url = m_strUrlRoot+"/goform/ptact?m=3&f_ptHstep=5&f_mvaction=-4"; break;
        default: url = null;
        }
        
        boolean bRet = false;
        if (url != null)
        {
        	try
        	{
        		WebCamUtils.setAllowRedirect(false);
        		String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15000);
        		bRet = res != null;
        	}
        	catch (Exception e)
        	{
        	}
        	finally
        	{
        		WebCamUtils.setAllowRedirect(true);
        	}
        }
        return bRet;
	}

	@Override
	public AudioStub createAudio() {
		final String url = m_strUrlRoot+"/goform/audio2";
    	// The audio stub is given the same prebuilt header bytes used for video requests.
    	return new AudioTrendNet301Series(url, getUsername(), getPassword(), m_bytesAuth);
	}

}
