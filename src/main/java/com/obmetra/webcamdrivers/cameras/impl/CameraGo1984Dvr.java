/*
 * Reads the X-Session header from the home page and parses the URL-encoded camera name from the
 * javascript index page, then caches both for later URLs. In the background each call fetches a
 * single JPEG; in the foreground one MJPEG socket stays open across calls and yields a frame per
 * call. lostFocus closes that socket. The PTZ and preset methods read m_strXSession and
 * m_strCamName directly, so they rely on getCamName having already succeeded. Their success means
 * the response body is exactly "1".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class gets JPEG snapshots in the background and an MJPEG stream in the foreground.
 * <p>
 * The first url grab of the home page sends back the session id in the X-Session header,
 * then this session id is used for the subsequent url's.
 * <p>
 * Then the proper cam name is read from the javascript index page.
 */

public class CameraGo1984Dvr extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "go1984 DVR";
	
	static final int CAPABILITIES = 285;
	static final String URL_PATH_IMAGE = "/%1$s/javascript/Jpg?Camera=%2$s&motion=1";
	static final String URL_PATH_MJPEG = "/%1$s/java/mjpeg?camera=%2$s&motion=0";

	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCameraMake,
				String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
	}
	
	/**
	 * Session id from the X-Session response header; it is the first path segment of every later
	 * URL.
	 */
	String m_strXSession;
	String m_strCamName; //gets changed so it is already urlencoded
  
	public CameraGo1984Dvr(CameraProviderInterface cpi, String urlRoot, String username, String password) {
		super(cpi, urlRoot, username, password);
	}

	/**
	 * Returns url-encoded cam name that can be used for following url calls
	 */
	String getCamName() {
		// Once a name has been found, it is reused for every later call; a failed lookup returns
		// null and is retried on the next call.
		if (m_strCamName != null)
			return m_strCamName;
		
		String strHomePage = m_strUrlRoot+"/";
		ArrayList<Header> headersMap = new ArrayList();
		// Header values are collected into headersMap so the session id can be read from them
		// afterward.
		WebCamUtils.loadWebCamTextManual(strHomePage, getUsername(), getPassword(), null, 15000, headersMap);
		m_strXSession = WebCamUtils.getHeaderValue(headersMap, "X-Session");
		
		if (m_strXSession == null) 
			return null;
		
		String strIndexUrl = m_strUrlRoot+"/"+m_strXSession+"/javascript/index_js.htm?compressionLevel=100";
		String strXml = WebCamUtils.loadWebCamTextManual(strIndexUrl, getUsername(), getPassword(), 15000);
		
		if (strXml == null) 
			return null;
		
		// value of the first Camera= parameter after parent.camN, up to the next '&'
		int start = strXml.indexOf("parent.cam"+getCamInstance());
		
		// If the camera entry is not found, m_strCamName stays null and the method returns null.
		if (start > 0) {
			// Adding 7 skips "Camera=" and the name ends at the next '&', so "parent.cam1 ...
			// Camera=Front Door&" yields "Front Door", which is then URL-encoded.
			start = strXml.indexOf("Camera=", start) + 7;
			int end = strXml.indexOf('&', start);
			
			m_strCamName = strXml.substring(start, end);
			
			// if space, then replace with %20
			m_strCamName = EncodingUtils.urlEncode(m_strCamName);
		}
		
		return m_strCamName;
	}
	
	/**
	 * Foreground stream state kept between getBitmap calls: the socket response, its input stream
	 * and the frame end marker.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;
		
		String camName = getCamName();

		if (camName == null) 
			return null;

		if (!bForeground) {
	    String strImageUrl = m_strUrlRoot+String.format(URL_PATH_IMAGE, m_strXSession, camName);
      
			// close any open mjpeg stream before grabbing a snapshot
	    lostFocus();
	    
	    int scaleDown = getScaleState().getScaleDown(bForeground);
	    bitmap = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), scaleDown);
	    
		} else {
			//mjpeg
			if (_is == null) {
				String strMjpegUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG, m_strXSession, camName);
				
				try {
					this._s = _s = WebCamUtils.createSocketResponse(strMjpegUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
					// The frame end marker comes from the response headers, with END_MARKER_BINARY
					// as the fallback.
					this.endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
					
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_is != null) {
				int scaleDown = getScaleState().getScaleDown(bForeground);
				
        try {
        	// A read exception is swallowed, which leaves bitmap null and causes the stream to be
        	// closed below.
        	bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
        	
        } catch (Exception e) {
        }

  			// Closing after a failed read or an interrupt makes the next foreground call
  			// reconnect.
  			if (bitmap == null || Thread.currentThread().isInterrupted()) 
  				lostFocus();
        
  		}
		}

		return bitmap;
	}
	
	

  @Override
  public void lostFocus() {
  	CloseUtils.close(_is);
  	// The stream and socket fields are set to null so that getBitmap opens a fresh connection next
  	// time.
  	_is = null;
  	
  	WebCamUtils.close(_s);
  	
  	_s = null;
  }

	@Override
	public boolean gotoPreset(int preset) {
		boolean ok = false;

		// The preset number is appended to the format string rather than passed as an argument.
		String strControlUrl = m_strUrlRoot+String.format("/%1$s/tree/ptz?camera=%2$s&preset="+preset, m_strXSession, m_strCamName);
		String ret = WebCamUtils.loadWebCamTextManual(strControlUrl, getUsername(), getPassword(), 15000);
		
		ok = StringUtils.equals(ret, "1");
		
		return ok;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String control = null;

		switch (direction) {
			// Relative moves of 5 steps: negative rpan goes left and negative rtilt goes down.
			case Left:  control = m_strUrlRoot+String.format("/%1$s/tree/ptz?camera=%2$s&rpan=-5", m_strXSession, m_strCamName); //moving left
				break;
			case Right: control = m_strUrlRoot+String.format("/%1$s/tree/ptz?camera=%2$s&rpan=5", m_strXSession, m_strCamName);  //moving right
				break;
			case Up: control = m_strUrlRoot+String.format("/%1$s/tree/ptz?camera=%2$s&rtilt=5", m_strXSession, m_strCamName);    //moving up
				break;
			case Down:control = m_strUrlRoot+String.format("/%1$s/tree/ptz?camera=%2$s&rtilt=-5", m_strXSession, m_strCamName); //moving down
				break;
		}

		boolean ok = false;
		
		if (control != null) {
			String ret = WebCamUtils.loadWebCamTextManual(control, getUsername(), getPassword(), 15000);
			ok = StringUtils.equals(ret, "1");
		}
		
		return ok;
	}//go1984

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String control = null;
		boolean ok = false;
		
		switch (zoom) {
		// The same relative scheme as pan: rzoom of 5 zooms in and -5 zooms out.
		case IN:  control = m_strUrlRoot+String.format("/%1$s/tree/ptz?camera=%2$s&rzoom=5", m_strXSession, m_strCamName);
			break;
		case OUT: control = m_strUrlRoot+String.format("/%1$s/tree/ptz?camera=%2$s&rzoom=-5", m_strXSession, m_strCamName);
			break;
		}
			
		if (control != null) {
			String ret = WebCamUtils.loadWebCamTextManual(control, getUsername(), getPassword(), 15000);
			ok = StringUtils.equals(ret, "1");
		}
		
		return ok;
	}//go1984
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Returns true because getBitmap uses different requests for background (JPEG) and
		// foreground (MJPEG).
		return true;
	}
}
