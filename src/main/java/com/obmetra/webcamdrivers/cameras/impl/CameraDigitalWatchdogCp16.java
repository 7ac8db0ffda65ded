/*
 * Streams video over RTSP by giving CameraStubRtsp a URL for one channel and stream, both taken
 * from the camera instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDigitalWatchdogCp16 extends CameraStubRtsp {

	// ******************************************************************************************************************
	// Constants
	// ******************************************************************************************************************

	public static final String CAMERA_DIGITAL_WATCHDOG_CP16 = "Digital Watchdog DW-CP16";
	static final String TAG = "CameraDigitalWatchdogCp16";
	static final int CAPABILITIES = 4113;
	/**
	 * The placeholders are the channel and then the stream number, so channel 2 and stream 1 give
	 * /channel2/stream1.
	 */
	static final String URL_PATH_RTSP = "/channel%1$d/stream%2$d";

	// ******************************************************************************************************************
	// CameraProvider
	// ******************************************************************************************************************

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

	}

	public CameraDigitalWatchdogCp16(CameraProviderInterface icpi, String strUrlRoot, String strUsername, String strPassword) {
		super(icpi, strUrlRoot, strUsername, strPassword);
	}

	// ******************************************************************************************************************
	// Public
	// ******************************************************************************************************************

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// The channel is the return value, and the Ptr receives the stream number as a second
		// result; 1 and 2 are passed to CameraUtils.getChannelAndStream as given.
		Ptr<Integer> p = new Ptr<Integer>();
		int channel = CameraUtils.getChannelAndStream(m_strCamInstance, p, 1, 2);
		Integer stream = p.get();

		// Appends the channel and stream path to the root URL, then converts the whole HTTP-style
		// URL into an RTSP one that carries the username and password.
		String strUrl = convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, channel, stream), getUsername(), getPassword(), true, false);
		return strUrl;

	}

}
