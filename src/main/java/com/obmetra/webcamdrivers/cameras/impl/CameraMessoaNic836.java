/*
 * Gets frames from the camera's MJPEG endpoint over one socket that getBitmap opens on demand.
 * Each call reads one image and closes the socket after background requests, failed reads or
 * interruption, so the next call reconnects; lostFocus is the shared close. Audio comes from a
 * separate endpoint through AudioPanasonicWvNpSeries.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraMessoaNic836 extends CameraInterface.Stub {
    public static final String CAMERA_MESSOA_NIC836 = "Messoa NIC836";
    final static int CAPABILITIES = 4097;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
        	super(strMake,strModel,CAPABILITIES);
        }
    }
	public CameraMessoaNic836(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider,strUrlRoot,strUsername,strPassword);
	}
	final static String URL_PATH_MJPEG = "/cgi-bin/getstream.cgi";
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Boundary used when the response headers do not supply one.
	 */
	final static byte END_MARKER[] = "--IP".getBytes();  
	public Bitmap getBitmap(int BitmapWidth,int BitmapHeight,boolean bForeground) {
		Bitmap bmp = null;
		// A failed connection is only logged: _s stays null, the call returns null and the next
		// call tries again.
		if (_s == null) {
	        String strRequestUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(strRequestUrl, getUsername(),getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch (Exception ex) {
				Log.d(TAG,"create mjpeg connection failed",ex);
			}
		}
		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bForeground);
            try {
            	// Read errors are ignored; the resulting null closes the connection below.
            	bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,false,iScaleDown,endMarker,null, 0);
            }
            catch (Exception ex) {
            }
            // Background requests close the stream after every image. Foreground ones keep it open
            // until a read fails or the thread is interrupted.
            if (!bForeground || bmp == null || Thread.currentThread().isInterrupted()) {
            	lostFocus();
            }
		}
		return bmp;
	}
	/**
	 * Clears both fields so getBitmap's null check reopens the stream.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	public AudioStub createAudio() {
		String strStreamAudioUrl = m_strUrlRoot + "/cgi-bin/getstreamaudio.cgi";
		return new AudioPanasonicWvNpSeries(strStreamAudioUrl,getUsername(), getPassword(),131);
	}
	
	

}
