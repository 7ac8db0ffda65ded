/*
 * Reads frames from a group of camera models, sends their pan and preset commands, and opens their
 * PCM audio. Foreground fetches keep one MJPEG HTTP connection open across calls in _s and _is,
 * and each call reads the next frame from it. Background fetches, or any fetch after MJPEG has
 * been disabled, close that connection and load a single JPEG instead. m_bUseMjpeg only ever
 * changes from true to false, so once the stream fails to open or yields no first frame, this
 * instance stays on snapshots. lostFocus releases the shared connection and must run whenever a
 * read fails or the thread is interrupted.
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

public class CameraAviosys9000n9100Series extends CameraInterface.Stub {
	public static final String CAMERA_AVIOSYS_9x00 = "AVIOSYS 9000/9100 Series";
	public static final String CAMERA_PLANET_ICA500 = "Planet ICA-500";
	public static final String CAMERA_UNKNOWN_IPC201 = "IPC-201";
	public static final String CAMERA_SVAT_IPCAM = "SVAT Ip Camera";

	static final int CAPABILITIES = 4111;
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";
	static final byte[] END_MARKER = "--WIN".getBytes();
	/**
	 * Cleared when the stream cannot be opened or its first read gives no frame; no code here sets
	 * it back to true.
	 */
	boolean m_bUseMjpeg = true;

	/**
	 * Open MJPEG response, its input stream and the frame boundary marker, all set together when
	 * the stream opens and cleared together by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	/**
	 * Lists other make/model names that this driver also serves.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] result = {
				new CameraProviderInterface.CompatibleMakeModel("Wirepath", "Wirepath 750 Series", "IPC-201"),
		};
		return result;
	}
	
	public CameraAviosys9000n9100Series(CameraProviderInterface provider,
			String urlRoot, String strUsername, String strPassword) {
		super(provider, urlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;

		// Only foreground fetches use the stream; background ones always take a single snapshot.
		if (bForeground && m_bUseMjpeg) {
			// True only on the call that opens the connection, so that a missing first frame can
			// be told apart from a stream that broke later.
			boolean bStartMjpeg = false;
			if (_s == null) {
				bStartMjpeg = true;
				String urlMjpeg = m_strUrlRoot + URL_PATH_MJPEG;

				try {
					_s = WebCamUtils.createSocketResponse(urlMjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
	
					// Uses the boundary named in the response headers when present, otherwise the
					// default END_MARKER bytes.
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					
					// The later _s != null check is skipped, so this call returns null and the
					// next foreground call goes to snapshots.
					m_bUseMjpeg = false;
				}	
			}
			
			if (_s != null) {
				// The scale-down power comes from the shared scale state for foreground use and is
				// passed to the MJPEG frame decoder.
				int scalePower = getScaleState().getScaleDown(bForeground);
				
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scalePower, endMarker, null, 0);
				}
				catch (Exception e) {
				}
								
				// when bitmap null means connection broke.  when interrupted need
				// to kill connection because otherwise waiting on reading stream...
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
								
				// Example: first foreground call opens the stream, the read returns null,
				// lostFocus closes it, the flag is cleared and the recursive call takes the
				// snapshot branch. That recursion goes only one level because the flag is now
				// false.
				if (bStartMjpeg && bitmap == null) {
					// mjpeg never delivered a frame, fall back to snapshots
					m_bUseMjpeg = false;
					
					if (!Thread.currentThread().isInterrupted()) {
						bitmap = getBitmap(width, height, bForeground);
					}
				}
			}
		}
		else {
			// Close any stream left open by an earlier foreground fetch before taking a snapshot.
			lostFocus();
			
			String url = m_strUrlRoot + URL_PATH_IMAGE;
			
			int scalePower = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scalePower);
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Closes the stream before the response and nulls both, so the next foreground fetch
		// reopens the connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		boolean bResult = false;
		// Every PTZ command succeeds when any text comes back; the response content is not
		// checked.
		String url = m_strUrlRoot + "/MoveCamera.cgi?Dir=Home&CameraParam=";

		String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15 * 1000);
		if (res != null) {
			bResult = true;
		}
		
		return bResult;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bResult = false;
		// The preset number is appended as the CameraParam value of the Recall command.
		String url = m_strUrlRoot + "/MoveCamera.cgi?Dir=Recall&CameraParam=" + iPreset;

		String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15 * 1000);
		if (res != null) {
			bResult = true;
		}
		
		return bResult;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bResult = false;
		
		String url = null;
		
		// Directions other than the four handled here leave url null, so the method returns false
		// without sending a request.
		switch (dir) {
		case Left:
			url = m_strUrlRoot + "/MoveCamera.cgi?Dir=Left&CameraParam=";
			break;
			
		case Right:
			url = m_strUrlRoot + "/MoveCamera.cgi?Dir=Right&CameraParam=";
			break;
			
		case Up:
			url = m_strUrlRoot + "/MoveCamera.cgi?Dir=Up&CameraParam=";
			break;
			
		case Down:
			url = m_strUrlRoot + "/MoveCamera.cgi?Dir=Down&CameraParam=";
			break;
		}
		
		if (url != null) {
			String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), null, 15 * 1000);
			if (res != null) {
				bResult = true;
			}
		}

		return bResult;
	}

	@Override
	public AudioStub createAudio() {
		String url = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		// Audio is read as raw PCM from a separate CGI path on the same host.
		return new AudioRawPcm(url, getUsername(), getPassword());
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) { super(company, model, CAPABILITIES); }
		@Override public String getComment() { return "For 9100a, set channels fails so just set dvr to auto rotate channels."; }
	}
}
