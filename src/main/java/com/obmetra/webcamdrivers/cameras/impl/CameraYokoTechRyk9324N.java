/*
 * Serves several channels of one device through a single snapshot URL. Each request first sends a
 * channel-switch CGI command, then downloads the JPEG. Switching and fetching are serialized per
 * host through HostInfo, so two instances pointing at the same device cannot interleave and
 * receive each other's channel. Audio is raw PCM from a CGI URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraYokoTechRyk9324N extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCameraMake, final String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Requires admin account to change channels.";
		}
	}
	public final static String CAMERA_YOKO_TECH_RYK_9324 = "Yoko Tech RYK-9324";
	public final static String CAMERA_SVAT_CLEARVU4 = "SVAT CLEARVU4";
	public final static String CAMERA_SECURITY_LABS_SLD251 = "Security Labs SLD251";
	
	final static String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";

	final static int CAPABILITIES = 4113;
	
	public CameraYokoTechRyk9324N(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(final int nWidth, final int nHeight,final boolean bForeground) {
		Bitmap bitmap = null;
		// HostInfo is looked up by URL root and driver class, so every instance of this driver on
		// the same device shares one object to lock on.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		// Returns null without fetching when access is not granted. This return sits before the
		// try, so endSynchronizedAccessViaUrlRoot runs only after a successful start.
		if (hostInfo.startSynchronizedAccess() == null)
			return null;
		try {
			synchronized (hostInfo) {
				String strUrl;
				String strCameraMakeModel = getProvider().getCameraMakeModel();
				// The RYK-9324 and CLEARVU4 models take the YK9805 parameter; every other make,
				// SLD251 included, takes Dir. Example: instance 3 on a RYK-9324 gives
				// /MoveCamera.cgi?YK9805=CH3.
				if (CAMERA_YOKO_TECH_RYK_9324.equals(strCameraMakeModel) || CAMERA_SVAT_CLEARVU4.equals(strCameraMakeModel)) {
					strUrl = m_strUrlRoot + "/MoveCamera.cgi?YK9805=CH" + getCamInstance();
				} else {
					strUrl = m_strUrlRoot + "/MoveCamera.cgi?Dir=CH" + getCamInstance();
				}
				// The response text is discarded and only the switch matters. The 15000 ms
				// argument is the timeout for this call.
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
				String strJpegUrl = m_strUrlRoot + URL_PATH_IMAGE;
				int nScaleDownJpeg = getScaleState().getScaleDown(bForeground);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strJpegUrl, getUsername(), getPassword(), nScaleDownJpeg);
			}
		} finally {
			// Access is released even when the switch or download throws.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		return bitmap;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		AudioStub audio = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return audio;
	}
}
