/*
 * Pulls frames from a Vivotek PT3112/3122-type camera over HTTP. It uses a kept-open MJPEG stream
 * in the foreground and single JPEG snapshots otherwise. The stream and its socket response live
 * in _is and _s; getBitmap opens them when needed and lostFocus closes them. m_bUseMjpeg drops to
 * false for the rest of the instance once opening fails or a freshly opened stream gives no frame.
 * CustomBitmapReader takes out the audio parts mixed into the MJPEG stream and feeds them to the
 * AudioZavio from createAudio while the microphone is on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;

public class CameraVivotekPt3112n3122Series extends CameraInterface.Stub {
	public final static String CAMERA_VIVOTEK_3xxx = "Vivotek PT3112/3122 Series"; 
	public final static String AIRLINK_WL2000 = "Airlink WL-2000";
	public final static String CAMERA_GADSPOT_N1250 = "Gadspot N1250";
	public final static String CAMERA_ZAVIO_F520IE = "Zavio F520IE";
	final static int CAPABILITIES = 20481;
	
	final static String URL_PATH_MJPEG = "/video.mjpg";
	final static String URL_PATH_IMAGE = "/jpg/image.jpg?size=3";
	
	/**
	 * Cleared on an MJPEG failure and never set again, which sends every later call down the
	 * snapshot path.
	 */
	boolean m_bUseMjpeg = true;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}
	
	public CameraVivotekPt3112n3122Series(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Part end marker for the MJPEG stream, worked out from the response headers and END_MARKER
	 * each time the stream opens.
	 */
	byte endMarker[];
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// Single JPEGs are used for background requests, once MJPEG has failed, or when
		// PREFER_QUALITY_OVER_SPEED is set. lostFocus first closes any MJPEG stream left open.
		if (!bForeground || !m_bUseMjpeg || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			lostFocus();
			String urlBitmap = m_strUrlRoot + URL_PATH_IMAGE;
		    int scaleNum = getScaleState().getScaleDown(bForeground);
		    Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(urlBitmap, getUsername(), getPassword(), scaleNum);
		    return bitmap;
		}

		// Marks that this call opened the stream, so a failed first read counts as MJPEG not
		// working rather than as a dropped connection.
		boolean bReopening = false;
		if (_is == null) {
			String urlMjpeg = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(urlMjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				bReopening = true;
			}
			catch(Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				m_bUseMjpeg = false;
			}
		}
		
		Bitmap bitmap = null;
		if (_is != null) {
			int scaleNum = getScaleState().getScaleDown(bForeground);
		    
			// audio parts in the stream come back as the loading bitmap; keep reading until a frame arrives
			for(int i=0;i<100;i++) {
				try {
					if (Thread.currentThread().isInterrupted())
						break;
					
					// _customBitmapReader handles the audio parts. At most 100 parts are read, and
					// if every one is audio the loading bitmap itself is returned.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleNum, endMarker, _customBitmapReader, 0);
					if (bitmap == LastBitmapCache.getBitmapLoading(null))
						continue;
					
					break;
				}
				catch(Exception e) {
					// A read error ends the loop with bitmap possibly null; if it is null the
					// stream is closed below and the next call reopens it.
					break; 
				}
			}
			
			if (bitmap == null || Thread.currentThread().isInterrupted())
				lostFocus();
			
			// The retry happens at most once: with m_bUseMjpeg false the recursive call takes the
			// snapshot branch.
			if (bReopening && bitmap == null) {
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
					return getBitmap(width, height, bForeground);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Nulls both fields after closing them, because getBitmap opens a new stream only when _is is
	 * null.
	 */
	@Override
    public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
    }
	
	/**
	 * Outgoing audio goes to the transmit CGI, and the same AudioZavio object receives the G.711
	 * blocks found in the MJPEG stream.
	 */
	@Override
	public AudioStub createAudio() {
		String urlAudio = m_strUrlRoot + "/cgi-bin/view/transmit";
		return new AudioZavio(urlAudio, getUsername(), getPassword());
	}
	
	CustomBitmapReader _customBitmapReader = new CustomBitmapReader();
	
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {
		@Override
		public byte[] preDecode(byte[] data) {
			return data;
		}

		/**
		 * For parts whose headers contain audio/basic, it reads or skips the contentLength bytes,
		 * so the stream sits at the start of the next part. It then returns the loading bitmap as
		 * a marker that getBitmap reads past. Any other part gets null and is not handled here.
		 */
		@Override
		public Bitmap customReadBitmapFromInputStream(
				String strHeaders,
				int contentLength, 
				InputStream is, 
				boolean bClose,
				int sampleSize,
				byte[] endMarker) throws IOException {

			if (strHeaders.contains("audio/basic")) {
			   // _audioLock guards _audio while a block goes to it. The data lands in the shared
			   // read buffer and is played only when n is positive and the microphone is on;
			   // otherwise it is read and dropped.
			   synchronized(_audioLock) {
				   if (_audio != null && _audio instanceof AudioZavio) {
					   AudioZavio audio = (AudioZavio)_audio;

					   byte[] data = ResourceUtils.getReadBuf();
					   int n = ResourceUtils.readIntoBuffer(is, data,  0, contentLength);
					   	
					   if (n > 0 && CameraVivotekPt3112n3122Series.this.isMicrophoneOn())
						   if (audio != null)
					   	  audio.addPlaybackG711Block(data, 0, n);						   
				   } else {
					   ResourceUtils.skipBytes(is, contentLength);					   
				   }
			   }
			   
			   if (bClose) {
			      CloseUtils.close(is);
			   }
			   
			   return LastBitmapCache.getBitmapLoading(null);
			}
			
			return null;
		}
	}
}
