/*
 * Logs in to a camera server over HTTP, then fetches frames and sends pan, tilt, zoom, preset and
 * audio requests for one camera on it. The login session key and cookie headers live in a HostInfo
 * looked up by URL root and class, and every request method reuses them. `getSessionId` must
 * succeed before `getBitmap` goes further. `getCamName` turns the channel field into the name used
 * in every URL path. `getBitmap` reads single JPEGs in the background and keeps an MJPEG
 * connection open in the foreground. `lostFocus` and `logout` close that connection and the
 * session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraBlueIris3 extends CameraInterface.Stub {
	public static final String CAMERA_BLUEIRIS_3 = "Blue Iris v3";
	static final int CAPABILITIES = 4381;
	
	static final String URL_PATH_MJPEG = "/mjpg/%1$s";
	static final String URL_PATH_IMAGE = "/image/%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strCameraMakeModel) {
			super(strMake, strCameraMakeModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter camera index or camera name into Ch.# field.";
		}
	}

	
	public CameraBlueIris3(CameraProviderInterface ci, String strUrlRoot, String strUsername, String strPassword) {
		super(ci, strUrlRoot, strUsername, strPassword);
	}
	
	
	/**
	 * Returns the cached session key when one exists, so network requests happen only until a
	 * login succeeds. Locking the shared HostInfo lets one thread log in while others wait for its
	 * key. Redirects are turned off so the 302 status and Location header can be read directly,
	 * and the finally block turns them back on even when a request throws.
	 */
	String getSessionId() { 
		
		HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized(info) {
			try {
				WebCamUtils.setAllowRedirect(false);

				if(info._strSessionKey == null) {
					String strSession = null;
					ArrayList<Header> headers = null;
					List<Header> prereqheaders = WebCamUtils.getHeaders(m_strUrlRoot + "/", getUsername(), getPassword(), null, null);
					if(prereqheaders != null) {
						// headers: Set-Cookie: session=2129de9f29e87ba6; path=/; HttpOnly
						String strCookie = WebCamUtils.getCookie(prereqheaders);
						strSession = StringUtils.getValueBetween(strCookie, "session=", null);
						headers = new ArrayList<Header>();
						headers.add(new Header("Cookie", strCookie));
					}
					// A null session here means the root page set no session cookie, and the key
					// stays null.
					if(strSession != null) {
						// a redirect straight to a viewer page means the session is already usable
						if(WebCamUtils.getLastUrlResponse().getStatusCode() == 302 && ((StringUtils.contains(WebCamUtils.getHeaderValue(prereqheaders, "Location"), "jpegpull.htm") || StringUtils.contains(WebCamUtils.getHeaderValue(prereqheaders, "Location"), "mobile.htm")))) {
							info._strSessionKey = strSession;
						}
						else {
							{
								// Fetches the login page with the first cookie; if it sets a new
								// cookie, that session and cookie replace the first ones.
								List<Header> headers2 = WebCamUtils.getHeaders(m_strUrlRoot + "/login.htm", null, null, headers, null);
								if(headers2 != null) {
									// headers: Set-Cookie: session=2129de9f29e87ba6; path=/; HttpOnly
									String strCookie = WebCamUtils.getCookie(headers2);
									strSession = StringUtils.getValueBetween(strCookie, "session=", null);
									headers = new ArrayList<Header>();
									headers.add(new Header("Cookie", strCookie));
								}
							}
	
							// The login answer is the lowercase hex MD5 of
							// "user:session:password", sent as the login query parameter.
							String resp = EncodingUtils.md5EncodeHex(getUsername() + ":" + strSession + ":" + getPassword()).toLowerCase();
							WebCamUtils.CreateSocketResponse s = WebCamUtils.getClosedSocketResponse(m_strUrlRoot + "/?page=undefined&login=" + resp, null, null, headers, null);
							// The login counts as successful only when the reply redirects
							// somewhere other than the login page.
							if(s != null && s.getStatusCode() == 302) {
								// headers: Location: /mobile.htm
								String strLocation = WebCamUtils.getHeaderValue(s.getResponseHeadersMap(), "Location");
								if(strLocation != null && !strLocation.contains("login.htm")) {
									info._strSessionKey = strSession;
								}
							}
						}
					}
					// The headers are stored only together with a key, so the other methods see
					// either both or neither.
					if(info._strSessionKey != null) {
						info._headers = headers;
					}
				}
			}
			finally {
				WebCamUtils.setAllowRedirect(true);
			}
		}
		
		return info._strSessionKey;
	}
	
	
	/**
	 * Cached once it is resolved; while it stays null, `getCamName` repeats the lookup on every
	 * call.
	 */
	String m_strCamName;
	
	/**
	 * A non-numeric channel field is used as the name as it is. A number is a 1-based position
	 * among the names on the jpegpull page, so "2" becomes index 1 and picks the second listed
	 * name that is not "index". "0" becomes -1, matches no entry, and leaves the name null.
	 */
	String getCamName() {
		
		if(m_strCamName == null) {
			
			int iChannelIndex = StringUtils.toint(getCamInstance(), -1);
			if(iChannelIndex < 0) {
				m_strCamName = getCamInstance();
			}
			else {
				iChannelIndex--;
		
				HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());

				String strJpegPull = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/jpegpull.htm", null, null, info._headers, 15000);
				
				// camera names are the path segment just before each ";no;" marker in the page
				if(strJpegPull != null) {
					int index = 0;
					int detected = 0;
					while(true) {
						// A match at position 0 also ends the search, because the name is taken
						// from the text before the marker.
						index = strJpegPull.indexOf(";no;", index);
						if(index <= 0) {
							break;
						}
						// entries flagged with '+' are skipped
						else if(strJpegPull.charAt(index + 7) == '+') {
						}
						else {
							String strName = strJpegPull.substring(strJpegPull.lastIndexOf('/', index) + 1, index);
							if(!"index".equals(strName)) {
								if(iChannelIndex == detected) {
									m_strCamName = strName;
									break;
								}
								detected++;
							}
						}
						// Steps past the current marker so the next `indexOf` finds the following
						// one.
						index++;
					}
				}
			}
		}
		
		return m_strCamName;
	}
	
	/**
	 * These fields hold the foreground MJPEG connection open between calls, so each call reads
	 * only the next frame.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		String strSession = getSessionId();
		Bitmap bm = null;
		if(strSession == null) { }
		else {
			String strCamName = getCamName();
			if(strCamName == null) {
				logout();
			}
			else {
				HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				// In the background, any open stream is closed and one still image is fetched per
				// call.
				if(!bForeground) {
					lostFocus();
					
					bm = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamName), null, null, getScaleState().getScaleDown(bForeground), null, info._headers, null);
					if(bm == null) {
						logout();
					}
				}
				else {
					if(_s == null) {
						String strMjpeg = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamName);
						try {
							_s = WebCamUtils.createSocketResponse(strMjpeg, null, null, info._headers, WebCamUtils.READ_TIMEOUT, (String) null, true);
							_is = _s.getInputStream();
							// The frame end marker comes from the response headers, falling back
							// to END_MARKER_BINARY.
							endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
						}
						catch(Exception ex) {
							Log.d(TAG, "create mjpeg connection failed", ex);
						}
					}
					if(_s != null) {
						try {
							bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, getScaleState().getScaleDown(bForeground), endMarker, null, 0);
						}
						catch(Exception ignore) { }
						// An interrupted thread also closes the stream so the next call
						// reconnects.
						if(bm == null || Thread.currentThread().isInterrupted()) {
							lostFocus();
						}
					}
	
					// Any failed frame logs out, which clears the shared session, so the next call
					// logs in again.
					if(bm == null) {
						logout();
					}
				}
			}
		}
		
		return bm;
	}
	
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	
	@Override
	public void logout() {
		HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(info) {
			if(info._strSessionKey != null && info._headers != null) {
				String strUrl = m_strUrlRoot + "/logout.htm";
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, null, null, info._headers, 15000);
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
			info.close();
		}
		super.logout();
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strCamName = getCamName();
		if(strCamName == null) { 
		}
		else {
			// Presets are offset by 7 in the pos value, so preset 1 sends pos=8.
			String strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=" + (iPreset + 7), strCamName);

			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, info._headers, 15000);
			if(s != null) {
				return true;
			}
		}
		return false;
	}
	

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strCamName = getCamName();
		if(strCamName == null) { 
		}
		else {
			String strUrl = null;
			switch(panDirection) {
			case Up: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2?updown=1", strCamName); 
				break; 
			}
			case Down: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3?updown=1", strCamName); 
				break; 
			}
			case Left: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0?updown=1", strCamName); 
				break; 
			}
			case Right: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1?updown=1", strCamName); 
				break; 
			}	
			}
			
			if(strUrl != null) {
				HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, info._headers, 15000);
				if(s != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		String strCamName = getCamName();
		if(strCamName == null) { 
		}
		else {
			String strUrl = null;
			switch(panDirection) {
			case Up: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2?updown=2", strCamName); 
				break; 
			}
			case Down: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3?updown=2", strCamName); 
				break; 
			}
			case Left: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0?updown=2", strCamName); 
				break; 
			}
			case Right: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1?updown=2", strCamName); 
				break; 
			}	
			}
			
			if(strUrl != null) {
				HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, info._headers, 15000);
				if(s != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		String strCamName = getCamName();
		if(strCamName == null) { 
		}
		else {
			String strUrl = null;
			switch(eZoom) {
			case IN: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5?updown=1", strCamName); 
				break; 
			}
			case OUT: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6?updown=1", strCamName); 
				break; 
			}
			}
			
			if(strUrl != null) {
				HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, info._headers, 15000);
				if(s != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
		String strCamName = getCamName();
		if(strCamName == null) { 
		}
		else {
			String strUrl = null;
			switch(eZoom) {
			case IN: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5?updown=2", strCamName); 
				break; 
			}
			case OUT: {
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6?updown=2", strCamName); 
				break; 
			}
			}
			
			if(strUrl != null) {
				HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, info._headers, 15000);
				if(s != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	@Override
	public AudioStub createAudio() {
		String strCamName = getCamName();
		if(strCamName == null) { 
		}
		else {
			String strAudioWav = m_strUrlRoot + String.format("/audio/%1$s/temp.wav", strCamName);
			AudioWavePcm audio = new AudioWavePcm(strAudioWav, getUsername(), getPassword());
			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			audio.setExtraRequestHeaders(info._headers);
			return audio;
		}
		return null;
	}
	
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
