/*
 * Drives a camera over HTTP. Foreground frames come from one persistent MJPEG connection held in
 * _s and _is, and background frames come from single JPEG snapshots. Pan, tilt, zoom, preset and
 * relay commands are plain GET requests, and each counts as a success only when a non-null text
 * response comes back. getBitmap opens the stream on the first foreground call and reuses it after
 * that; lostFocus closes it, and a failed read or a thread interrupt calls lostFocus so the next
 * foreground call reconnects. A frame from the ffmpeg audio path is returned ahead of either HTTP
 * path.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraLorexLNxSeries extends CameraInterface.Stub {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String _make, String _model) {
			super(_make, _model, CAPABILITIES);
		}
	}

	//========================================================================================
	//== camera info                                                                        ==
	//========================================================================================
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Lists one make/model pair, which maps the Merit LILIN IPR entry to the
		// CAMERA_MERIT_H264_D1 display name; a new array is built on each call.
		CameraProviderInterface.CompatibleMakeModel[] ret = new CameraProviderInterface.CompatibleMakeModel[]{
			new CameraProviderInterface.CompatibleMakeModel("Merit LILIN","Merit Lilin IPR",CAMERA_MERIT_H264_D1),
		};
		
		return ret;
	}
	
	public static final String CAMERA_MERIT_H264_D1 = "Merit Lilin H.264 D1 Camera";
	public static final String CAMERA_LOREX_LNX = "Lorex LNx Ip Cams";
	static final int CAPABILITIES = 21261;
	static final String URL_PATH_MJPEG = "/getimage";
	static final String URL_PATH_IMAGE = "/snapshot";
	
	//========================================================================================
	//== instance data                                                                      ==
	//========================================================================================
 
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * _s and _is hold the open MJPEG connection and its stream between foreground calls; both are
	 * null when no stream is open, and lostFocus resets both together.
	 */
	InputStream _is;
	/**
	 * Frame boundary bytes for the current stream, taken from the response headers when the stream
	 * is opened, with END_MARKER as the fallback.
	 */
	byte[] endMarker;

	public CameraLorexLNxSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Returning true tells callers that foreground and background requests take different
		// paths here: a stream read versus a snapshot.
		return true;
	}


	//========================================================================================
	//== methods                                                                            ==
	//========================================================================================
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		
		// check for audio with ffmpeg
		Bitmap ffbitmap = getLastFrameFromAudioFfmpeg();
		// When the audio path has a decoded video frame, that frame is returned and no HTTP
		// request is made.
		if (null != ffbitmap) {
			return ffbitmap;
		}
		

		Bitmap bitmap;
    	if (!bForeground) {
        	// A background request closes any stream left open by earlier foreground calls before it
        	// fetches one JPEG.
        	lostFocus();
        	
    		String strPath = m_strUrlRoot + URL_PATH_IMAGE;
    		
    		// just grab a bitmap
    		int scaleDown = getScaleState().getScaleDown(bForeground);
    		bitmap = WebCamUtils.loadWebCamBitmapManual(strPath,getUsername(),getPassword(), scaleDown);
    	}
    	else {
    		InputStream is = _is;
    		// The stream is opened only when no connection is held; later foreground calls reuse
    		// _is and read the next frame from where the last read stopped.
    		if (_s == null) {
        		String strPath = m_strUrlRoot + URL_PATH_MJPEG;
       		
        		try {
        			_s = WebCamUtils.createSocketResponse(strPath,getUsername(),getPassword(),null,
        					WebCamUtils.READ_TIMEOUT,(String) null, true);
        			_is = is = _s.getInputStream();
        			endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
        		}
        		catch (Exception e) {
                	// A failed connect is only logged; is stays null, so this call returns null
                	// and the next foreground call tries again.
                	Log.d(TAG,"create mjpeg connection failed",e);
        		}
    		}
    		
    		bitmap = null;
    		if (is != null) {
    			try {
    				int scaleDown = getScaleState().getScaleDown(bForeground);
    				// Any read exception is swallowed and leaves bitmap null, which the check
    				// below treats as a broken stream.
    				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, scaleDown, endMarker, null, 0);
    			}
    			catch (Exception e) {
    			}
    			
    			// Dropping the connection on a null frame or an interrupt means the next
    			// foreground call opens a fresh stream instead of reading from a stalled one.
    			if (bitmap == null || Thread.currentThread().isInterrupted()) {
    				lostFocus();
    			}
    		}
    	}
    	
    	return bitmap;
    }
	
	@Override
	public void lostFocus() {
    	CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

    @Override
    public boolean gotoPreset(int presetNo) {
       String path = m_strUrlRoot + "/ptzpreset?goto_preset=" + presetNo;

       // The preset number goes into the query as given; the result only reports whether the
       // camera sent back any text.
       String res = WebCamUtils.loadWebCamTextManual(path, getUsername(), getPassword(),null,15000);

       boolean bStatusOk = null != res;
       return bStatusOk;
    }

	@Override
	public boolean panKeyDown(PanDirection _direction) {
		String path = null;
		
		// Each direction sends a relative step of 2 on the pan or tilt axis, negative for Left and
		// Down; a direction not matched leaves path null, and false is returned without a request.
		switch (_direction) {
		case Left:
			path = m_strUrlRoot  + "/control?rpan=-2";
			break;
		case Right:
			path = m_strUrlRoot  + "/control?rpan=2";
			break;
		case Up:
			path = m_strUrlRoot  + "/control?rtilt=2";
			break;
		case Down:
			path = m_strUrlRoot  + "/control?rtilt=-2";
			break;
		}
		
        boolean bStatusOk = false;
		if (null != path) {
	        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),null,15000);
	        
	        bStatusOk = null != res;
		}
		return bStatusOk;
	}
	@Override
	public boolean panKeyUp(PanDirection _direction) {
        // Releasing any pan key sends the same stop command whatever the direction; zoomKeyUp
        // sends it too.
        String path = m_strUrlRoot + "/control?stop=1";
        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),null,15000);
        
        boolean bStatusOk = null != res;
        return bStatusOk;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
	    String path = null;
	
	    // IN sends a negative relative zoom step and OUT a positive one, so IN gives
	    // /control?rzoom=-1.
	    switch (zoom) {
	    case IN:
	        path = m_strUrlRoot  + "/control?rzoom=-1";
	        break;
	    case OUT:
	        path = m_strUrlRoot  + "/control?rzoom=1";
	        break;
	    }
	    
	    boolean bStatusOk = false;
	    if (null != path) {
	        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),null,15000);
	        
	        bStatusOk = null != res;
	    }
	    return bStatusOk;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
	    String path = m_strUrlRoot + "/control?stop=1";
	    String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),null,15000);
	    
	    boolean bStatusOk = null != res;
	    return bStatusOk;
	}

    //========================================================================================
    //== relay methods                                                                      ==
    //========================================================================================

	@Override
	public boolean setRelay(int relay,boolean bOn) {
        // The query names relay1 and sets it to 1 when bOn is true and to 0 otherwise.
        String path = m_strUrlRoot + "/setio?relay1=" + (bOn ? "1" : "0");
        String res = WebCamUtils.loadWebCamTextManual(path,getUsername(),getPassword(),null,15000);
        
        boolean bStatusOk = null != res;
        return bStatusOk;
	}

	@Override
	public AudioStub createAudio() {
		String strAudioUrl = m_strUrlRoot + "/rtsph264480p";
		String strTransmitUrl = m_strUrlRoot + "/sendaudio";
		// The session is built from the RTSP path and the sendaudio path, and
		// setRetrieveVideo(true) asks it to retrieve video as well as audio.
		AudioRtspFfmpeg audioRtsp = new AudioMeritLilin(strAudioUrl, strTransmitUrl, getUsername(), getPassword());
		audioRtsp.setRetrieveVideo(true);
		return audioRtsp;
	}
}
