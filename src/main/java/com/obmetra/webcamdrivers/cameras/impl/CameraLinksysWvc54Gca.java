/*
 * Fetches frames for a camera from one of three sources: a long-lived MJPEG socket, single
 * snapshot requests, or the audio object while a microphone or speaker is on. getBitmap chooses
 * the source on each call. It keeps the open socket, its input stream and the frame end marker in
 * fields, so later foreground calls read the next frame from the same stream. dropBitmapConnection
 * closes them on lost focus, on a failed read, and whenever the audio or snapshot path takes over.
 * Once MJPEG fails, m_bUseMjpeg stays false and all later calls use snapshots.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraLinksysWvc54Gca extends CameraInterface.Stub {

	public static final String CAMERA_LINKSYS_WVC54GCA = "Linksys WVC54GCA";
	public static final String CAMERA_SITECOM_WL404 = "Sitecom WL-404";

	final static String URL_PATH_MJPEG = "/img/video.mjpeg";
	final static String URL_PATH_IMAGE = "/img/snapshot.cgi?img=vga";

	final static int CAPABILITIES = 4097;

	/**
	 * Starts true and is only ever set to false: on a failed connect, or when a first read yields
	 * no frame.
	 */
	boolean m_bUseMjpeg = true;
	
	final static byte END_MARKER[] = "--Th".getBytes();	
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "If audio is stuttering, lower the MJPEG resolution in your camera's settings, to 320x240 at 5 fps.";
		}
	}
	
	
	public CameraLinksysWvc54Gca(CameraProviderInterface cameraProvider, String strUrlRoot
			, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		// While either audio direction is on, frames come from the audio object, and the separate
		// video socket is closed first. If the audio object has no frame yet, the call waits 500
		// ms unless the thread is cancelled. It then returns the last cached bitmap for this URL
		// root, holding _audioLock the whole time.
		synchronized (_audioLock) {
			if (_audio!=null && _audio instanceof AudioLinksysWvcMjpeg) {					
				AudioLinksysWvcMjpeg audioMjpeg = (AudioLinksysWvcMjpeg)_audio;									
				if (isMicrophoneOn() || isSpeakerOn()) {
					//audio stream also carries the video frames
					dropBitmapConnection();
					Bitmap bitmap = audioMjpeg.getBitmap(iScaleDown);
					if (bitmap==null && (isMicrophoneOn() || isSpeakerOn())) {
						if (!WebCamUtils.isThreadCancelled()) {
							ThreadUtils.sleep(500);
						}
						bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
					}
					return bitmap;
				}
			}
		}
		
		if (bForeground && m_bUseMjpeg) {
			boolean bCreatingConnection = _s==null;
			Bitmap bitmap = null;
			if (_s==null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}				
			}
			
			if (_s!=null) {
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e) {
					Log.d(TAG, "read mjpeg bitmap failed", e);
				}
				if (bitmap==null || Thread.currentThread().isInterrupted()) {
					dropBitmapConnection();
				}
				// A freshly opened stream that yields no frame turns MJPEG off and retries once.
				// Because m_bUseMjpeg is now false, the recursive call takes the snapshot branch
				// and cannot recurse again.
				if (bCreatingConnection && bitmap==null) {
					m_bUseMjpeg = false;	//didn't work? don't do it again
					if (!Thread.currentThread().isInterrupted()) {
						bitmap = getBitmap(iDesiredWidth, iDesiredHeight, bForeground);
					}
				}								
			}
			return bitmap;
		} else {
			// The snapshot path is used for background calls and after MJPEG is disabled. Any open
			// stream is closed first so it does not sit unread between calls.
			dropBitmapConnection();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			return bitmap;						
		}				
	}	
	
	byte[] endMarker;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;	
	
	public void dropBitmapConnection() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;		
	}	

	public void lostFocus() {
		dropBitmapConnection();		
		super.lostFocus();
	}

	public AudioStub createAudio() {
		String strUrlAudio = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";
		String strUrlVideo = null;
		return new AudioLinksysWvcMjpeg(strUrlAudio, strUrlVideo, getUsername(), getPassword(), true);		
	}	
	
}
