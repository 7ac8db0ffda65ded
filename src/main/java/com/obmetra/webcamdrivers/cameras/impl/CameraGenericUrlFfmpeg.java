/*
 * Reads any video URL through the RTSP stub and tunes buffering and frame skipping by URL scheme.
 * An optional "refreshrate" parameter turns on throttling. In that mode getBitmap first checks
 * LastBitmapCache, keyed by the URL root, and within the interval it sleeps and then returns the
 * cached frame. Otherwise it fetches through the superclass, and while throttling it then drops
 * the connection, so each refresh opens a new one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlFfmpeg extends CameraStubRtsp {

	public static final String CAMERA_GENERIC_FFMPEG = " Generic Video URL";
	
	final static String TAG = "CameraGenericUrlFfmpeg";
	
	final static int CAPABILITIES = 69633;
	
	public CameraGenericUrlFfmpeg(CameraProviderInterface cameraProvider, String strCameraRoot, String strUsername, String strPassword) {
		super(cameraProvider, strCameraRoot, strUsername, strPassword);
		// Image buffer size of 450 KB.
		_iImageBufferKiloBytes = 450;
		
		// mmsh streams keep frames that arrive before the first keyframe.
		if(strCameraRoot != null && strCameraRoot.startsWith("mmsh://"))
			_bIgnoreInitialNonKeyFrames = false;

		// rtsp streams drop their first two visible frames.
		if(strCameraRoot != null && strCameraRoot.startsWith("rtsp://"))
			_iSkipInitialVisibleFrames = 2;

		_fMaxAnalyzeDurationMultiplier = 3;	
	
		// optional refresh rate in seconds, capped at 10
		String sRefreshRate = ParamUtils.getParameterValue(m_strUrlRoot, "refreshrate");
		// For example, refreshrate=30 becomes 10, while a value that won't parse keeps -1 and
		// leaves throttling off.
		if( sRefreshRate != null ) {
			_iRefreshRate = StringUtils.toint(sRefreshRate, _iRefreshRate);
			_iRefreshRate = Math.min(_iRefreshRate, 10);
		}
	}

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	
    	@Override
    	public CameraProviderInterface.PROTOCOL getProtocol() {
    		return CameraProviderInterface.PROTOCOL.GENERIC_URL;
    	}

    	@Override
    	public String getComment() {
    		return "Enter the full URL (eg. http://xxx.yyy.com:80/stream.asf).";
    	}		
    	
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}

    }

    /**
     * Seconds between fetched frames; zero or less disables throttling.
     */
    int _iRefreshRate = -1;

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {

		if( _iRefreshRate > 0 ) {
			String key = m_strUrlRoot;
			long lLastUpdate = LastBitmapCache.getLastBitmapTime(key);
			long nmof = System.currentTimeMillis() - lLastUpdate;
			// With a 5 s rate and the last frame 2000 ms old, elapsed is 2000 and the sleep is
			// 3000 ms.
			long lsleepmax = _iRefreshRate*1000 - nmof;
			if( nmof < _iRefreshRate*1000 ) {
				if( lsleepmax > 10*1000 )
					lsleepmax = 10*1000;
			}	
	
			// within the refresh interval, wait and reuse the cached frame
			if( nmof < _iRefreshRate*1000 && LastBitmapCache.getLastBitmap(key) != null ) {
				if( !WebCamUtils.isThreadCancelled() )
					ThreadUtils.sleep(lsleepmax);
				// An interrupt during the sleep ends the call with no frame.
				if( Thread.currentThread().isInterrupted() )
					return null;
		
				// Elapsed time is measured again after sleeping; if the interval has passed, the
				// code falls through to a fresh fetch.
				long nmof2 = System.currentTimeMillis() - lLastUpdate;
				if( nmof2 < _iRefreshRate*1000 ) {
					Bitmap oldframe = LastBitmapCache.getLastBitmap(key);
					if( oldframe != null )
						return oldframe;
				}
			}
		}
		

		
		Bitmap bb = super.getBitmap(width, height, bForeground);
		
		// While throttling, the stream is closed after each frame, so no connection stays open
		// through the wait.
		if( bb != null && _iRefreshRate > 0 ) {
			lostFocus();
			logout();
		}
		
		return bb;
	}
}
