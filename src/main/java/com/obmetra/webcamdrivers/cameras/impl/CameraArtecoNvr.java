/*
 * Plays MJPEG from an Arteco NVR's mobile interface, which needs a session cookie obtained by
 * posting the credentials to login.fcgi. The cookie is kept in the HostInfo shared by instances of
 * this class with the same URL root, and it is dropped five minutes after login by resetting the
 * paths. From the first frame, getBitmap learns the stream size and shrinks it to fit the view,
 * and later stream URLs request that size.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraArtecoNvr extends CameraStubMjpeg {

	final static String SIZE_PARAM = "szx=%1$d&szy=%2$d";
	final static String URL_PATH_MJPEG = "/arteco-mobile/camera.fcgi?serverId=1&camera=%1$d&mode=1&qty=95&fps=%2$s";
	final static int CAPABILITIES = 17;
	public final static String CAMERA_ARTECO_NVR = "Arteco NVR";
	
	/**
	 * A value of -1 means the stream size is not yet known; getBitmap fills both fields from the
	 * first frame, and only then does getMjpegUrl add szx and szy.
	 */
	int _iImageWidth = -1;
	int _iImageHeight = -1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {super(strMake,strModel,CAPABILITIES);}
	}
	
	public CameraArtecoNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg){
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		// Clearing the local cookie makes the next getSession take the shared one or log in again.
		_headers = null;
		super.resetPaths(bJpeg,bMjpeg);
	}

	// drop the shared session cookie after 5 minutes
	void resetPathsIfNeeded(){
		// Locking the shared HostInfo keeps this age check from interleaving with a login in
		// getSession.
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized(hi){
			if (hi._headers!=null){
				long lDt = System.currentTimeMillis(); 
				if (lDt-hi._miscTime > 300000L) {
					resetPaths(true,true);
				}
			}
		}
	}
	
	List<Header> getSession(){
		resetPathsIfNeeded();
		if (_headers==null){
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,getClass());
			synchronized(hi){
				if (hi._headers!=null){
					_headers = hi._headers;
				} else {
					String strUrl = m_strUrlRoot+"/arteco-mobile/login.fcgi";
					String strPostContent = String.format("serverId=1&username=%1$s&password=%2$s",getUsernameUrlEncoded(),getPasswordUrlEncoded());
					String strCookie = WebCamUtils.getCookieManual(strUrl,null,null,strPostContent);
					// On an empty cookie nothing is stored and null is returned, which makes
					// getMjpegUrl return null; the next call tries to log in again.
					if (!StringUtils.isEmpty(strCookie)){
						List<Header> headers = new ArrayList<Header>();
						headers.add(new Header("Cookie",strCookie));
						hi._headers = headers;
						_headers = hi._headers;
						hi._miscTime = System.currentTimeMillis();
					}
				}
			}
		}
		return _headers;
	}


	
	@Override
	protected String getMjpegUrl(int iImageWidth, int iImageHeight, boolean bForeground) {
		if (getSession()==null) return null;
		// Ch.# is 1-based and the camera parameter is 0-based, so Ch.# 3 gives camera=2.
		int iCh = StringUtils.toint(m_strCamInstance,1)-1;
		// Foreground requests ask for 1 fps, background ones for 10.
		String strFps = bForeground ? "1" : "10";
		String strUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG,iCh,strFps);
		if (_iImageWidth>0){
			strUrl+="&"+String.format(SIZE_PARAM,_iImageWidth,_iImageHeight);
		}
		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iImageWidth, int iImageHeight, boolean bForeground ) {
		Bitmap bm = super.getBitmap(iImageWidth,iImageHeight,bForeground);
		if (bm!=null&&_iImageWidth<0){
			_iImageWidth = bm.getWidth();
			_iImageHeight = bm.getHeight();
			// halve the requested stream size while it still covers the view
			boolean bResetPaths = false;
			// Example: a 1280x720 first frame in a 300x200 view halves once to 640x360, then stops
			// because 180 is under 200.
			while(_iImageWidth/2>=iImageWidth&&_iImageHeight/2>=iImageHeight){
				bResetPaths = true;
				_iImageWidth = _iImageWidth/2;
				_iImageHeight = _iImageHeight/2;
			}
			// Resetting the paths makes the next URL carry the new szx and szy values.
			if (bResetPaths){
				resetPaths(true,true);
				getScaleState().setInitialScaleDown(1, 1);
			}
		}			
		return bm;
	}
}
