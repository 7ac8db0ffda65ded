/*
 * Streams video from an ACTi NVR v3 over one long-lived HTTP response split into
 * boundary-delimited blocks. When _s is null, getBitmap opens the /Media/Streaming request for
 * this camera and takes the boundary from the response headers. It then reads blocks until one
 * decodes to a bitmap. The connection stays open for later calls until a call ends without a frame
 * or the thread is interrupted, at which point lostFocus closes it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraActiNvrV3 extends CameraStubMpeg4 {
	public static final String CAMERA_ACTI_NVR_V30 = "ACTi NVR v3.0";

	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_VIDEO = "/Media/Streaming?deviceid=%1$s&streamid=1";

	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary bytes for the stream held in _s; both are set together when the request opens.
	 */
	byte[] endMarker;
	
	public CameraActiNvrV3(CameraProviderInterface provider, String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}

	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		boolean bSPSPPS = _s == null;
		Bitmap retBitmap = null;
	    if (_s == null) {
			String strUrlPathVideo = m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());
			try {
		    	_s = WebCamUtils.createSocketResponse(strUrlPathVideo, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
		    	endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
	    }

	    if (_s != null) {
		    try {
				Ptr<String> headers = ThreadLocalVariables.getPtrString();
		    	InputStream isImage = _s.getInputStream();
		    	ByteBuffer videoByteBuffer = getVideoByteBuffer(2*1024*1024);
		    	byte[] data = videoByteBuffer.array();
				int no_of_retries = 20;
				for (int i = 0; i < no_of_retries; i++) {
		    		if (WebCamUtils.isThreadCancelled())
		    			break;

		    		// Each block's part headers land in headers and its body in data. The body
		    		// starts with a 44-byte prefix, so decoding starts at offset 44 and data[48]
		    		// is the fifth payload byte.
		    		int ndata = MjpegUtils.getNextBoundaryBlock(isImage, endMarker, data, 2*1024*1024, headers);
		    		if (ndata <= 0)
		    			break;

		    		String strContentType = StringUtils.getValueBetween(headers.get(), "Content-Type: ", "\n");
		    		// A block without a Content-Type line is skipped but still counts against the
		    		// 20 tries.
		    		if (strContentType == null)
		    			continue;
		    		if (strContentType.startsWith("video/h264")) {
		    			// while waiting for the first frame, only accept a block starting with an SPS NAL unit
		    			if (!bSPSPPS || (data[48] == 0x67 || data[48] == 0x27)) {
		    				if (!isCodecInited()) 
		    					setCodec(0, 0);
		    				retBitmap = decodeVideoFrame(videoByteBuffer, 44, ndata-44, nMaxWidth, nMaxHeight);
		    			}
		    		} else if (strContentType.startsWith("video/h265")) {
		    			if (!isCodecInited()) 
		    				setCodec(4, 0);
		    			retBitmap = decodeVideoFrame(videoByteBuffer, 44, ndata-44, nMaxWidth, nMaxHeight);
		    		} else if (strContentType.startsWith("application/octet-stream")) {
		    			// Requires more than 4 payload bytes so that data[47] lies inside this
		    			// block.
		    			if (ndata <= 44+4)
		    				continue;
		    			if (!bSPSPPS || data[47] != (byte)0xb6) {
			    			retBitmap = decodeVideoFrame(videoByteBuffer, 44, ndata-44, nMaxWidth, nMaxHeight);
		    			}
		    		}

		    		if (retBitmap != null)
		    			break;
				}
			} catch (Exception e) {
				// bad stuff went wrong reading from the stream
			}
		    
		    // Any call that ends without a frame, including one whose read threw, closes the
		    // stream so the next call reconnects.
		    if (retBitmap == null || Thread.currentThread().isInterrupted()) {
		    	lostFocus();
		    }
	    }

	    return retBitmap;
	}	
	
	@Override
	public void lostFocus() {
    	WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}
}
