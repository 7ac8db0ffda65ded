/*
 * Reads frames from the camera's MJPEG stream over one connection that stays open between calls,
 * kept in _s and _is. getBitmap opens the stream on first use, reads one frame and closes it again
 * through lostFocus when the request is in the background, nothing was read or the thread was
 * interrupted. The stream number in the request comes from getCamInstance, which defaults to "2".
 * CameraProvider gives the model's capabilities and the hint shown for the Ch.# field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;

public class CameraSiemensCcms1315 extends CameraInterface.Stub {
	static final String TAG = CameraSiemensCcms1315.class.getSimpleName();

	public static final String CAMERA_SIEMENS_CCMS1315 = "Siemens CCMS1315";
	final static String URL_PATH_MJPEG = "/cgi-bin/getstream.cgi?VideoType=%1$s";
	
	final static int CAPABILITIES = 17;

	final static byte[] END_MARKER = ".cgi".getBytes();
	
	public CameraSiemensCcms1315(CameraProviderInterface spi, String strUrlRoot, String strUsername, String strPassword) {
		super(spi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public String getCamInstance() 
	{
		// A null or empty instance falls back to "2", the value the provider hint tells users to
		// enter when unsure.
		String strRet = m_strCamInstance;
		if(strRet == null || strRet.length() == 0)
			strRet = "2";
		return(strRet);
	}

	
public static class CameraProvider extends CameraProviderInterface.ClassStub {
	
	public CameraProvider(String strMake, String strModel) 
	{
		super(strMake, strModel, CAPABILITIES);
	}
	
	public boolean isDvr() { return(false); }
	
	@Override
	public String getComment() { return("Enter stream number in Ch.# field (use \"2\" if unknown)"); }
}	//public static class CameraProvider
	
	/**
	 * These two fields are shared by getBitmap and lostFocus, and null means no stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		Bitmap bmp = null;
		
		if(_s==null)
		{
			final String kstrUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			try {
				_s = WebCamUtils.createSocketResponse(kstrUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
			} catch (Exception e) {
				// If creating the socket fails, _s stays null, the read below is skipped and null
				// is returned. The next call tries to connect again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if(_s!=null)
		{
			// The subsampling factor comes from the scale state and depends on whether the request
			// is in the foreground.
			int iSampling = getScaleState().getScaleDown(bForeground);
			try {
				// Exceptions are swallowed here, so a failed read leaves bmp null and the stream
				// is closed below.
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iSampling, END_MARKER, null, 0);
			} catch (Exception e) {
			}
			// Drops the connection for a background request, when no frame was read, or when the
			// thread was interrupted, so the next call opens a fresh stream.
			if(bForeground==false || bmp==null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		return(bmp);
	}

	@Override
	public void lostFocus() 
	{
		// Both fields are reset to null so that the next getBitmap call reconnects instead of
		// reading a closed stream.
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}

}
