/*
 * Fetches still frames and an RTSP playback URL for one camera model. getBitmap prefers the last
 * frame from the AudioFfmpeg player, which createAudio sets up with this object as its URL
 * callback. When there is no such frame, it falls back to HTTP JPEG snapshots. The first snapshot
 * path that returns a bitmap is cached in _iSnapType so later calls skip probing.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvigilonHdH264 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_AVIGILON_HD_H264_CAM = "Avigilon HD H.264 Camera";
	static final int CAPABILITIES = 4097;
	static final String URL_PATH_IMAGE = "/media/still.jpg";
	static final String URL_PATH_IMAGE2 = "/media/cam0/still.jpg";
	/**
	 * Index of the snapshot path that last returned a bitmap; -1 means no path has worked yet, so
	 * getBitmap probes them in order.
	 */
	int _iSnapType = -1;
	
	public CameraAvigilonHdH264(CameraProviderInterface provider, String urlRoot, String user, String password) {
		super(provider, urlRoot, user, password);
	}
	
	/**
	 * Maps type 0 and 1 to the two still-image paths; any other type leaves url null and returns
	 * null. Only a successful load records the type as the working path.
	 */
	Bitmap getSnapshot(int type, boolean bForeground) {
		String url = null;
		
		switch (type) {
		case 0:
			url = m_strUrlRoot + URL_PATH_IMAGE;
			break;
			
		case 1:
			url = m_strUrlRoot + URL_PATH_IMAGE2;
			break;
		}
		
		Bitmap bmp = null;
		if (url != null) {		
			int scalePower = getScaleState().getScaleDown(bForeground);
			bmp = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scalePower);
			if (bmp != null) {
				_iSnapType = type;
			}
		}
		return bmp;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// check AudioFfmpeg first
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if (bmp != null) {
			return bmp;
		}
		
		if (_iSnapType == -1) {
			// try each snapshot path until one works
			for (int i = 0; i <= 2 && bmp == null && !WebCamUtils.isThreadCancelled(); i++) {
				bmp = getSnapshot(i, bForeground);
			}
		}
		else {
			bmp = getSnapshot(_iSnapType, bForeground);
		}
		return bmp;
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-x/get-network", getUsername(), getPassword(), 15 * 1000);
		// Pulls the port out of the network-settings JSON text by taking what lies between the
		// rtspPort key and the next comma, e.g. "rtspPort":8554, gives "8554".
		String strPort = StringUtils.getValueBetween(result, "\"rtspPort\":", ",");
		// Falls back to 554 when the value is missing or does not parse; a positive user-set RTSP
		// override then replaces whichever port was found.
		int iPort = StringUtils.toint(strPort, 554);
		int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		if (iPortOverride > 0) {
			iPort = iPortOverride;
		}
		
		// The stream path is built as an HTTP URL with the chosen port, then converted to an rtsp
		// URL carrying the credentials.
		result = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + "/defaultPrimary?streamType=u", iPort);
		result = CameraStubRtsp.convertHttpUrlToRtsp(result, getUsername(), getPassword(), true, false);

		return result;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub result = new AudioFfmpeg(this, getUsername(), getPassword());
		((AudioFfmpeg)result).setRetrieveVideo(true);
		return result;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) { super(company, model, CAPABILITIES); }		
		/**
		 * Declares the single RTSP port override that getRtspPlaybackUrl reads back under the same
		 * key.
		 */
		@Override public int getPortOverrideCount() { return 1; }
		@Override public String getPortOverrideName(int i) { return "RTSP"; }
	}
}
