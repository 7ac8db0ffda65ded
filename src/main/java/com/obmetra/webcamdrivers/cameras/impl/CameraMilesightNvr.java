/*
 * Builds an RTSP URL for one channel and stream of a network video recorder. getRtspUrl reads the
 * reply from /cgi/main/4018 to find the main RTSP port, applies any "RTSP" override, and builds
 * the path from the stream number and the zero-based channel parsed from the Ch.# field. It
 * returns null when no port is found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraMilesightNvr extends CameraStubRtsp {
    public static final String CAMERA_MILESIGHT_NVR = "Milesight NVR";
    static final String TAG = "CameraMilesightNvr";

    
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "For example: enter 2,1 into Ch.# field for channel 2 and stream 1.";
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int index) {
			return "RTSP";
		}
	}
	
	static final String URL_PATH_RTSP = "/ch_%1$d%2$s";
	static final int CAPABILITIES = 4113;
	
	public CameraMilesightNvr(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		String strRet = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi/main/4018", getUsername(), getPassword(), 15000);
		
		// Takes the "rtspaddr" block up to "} }", then the number after "mainPort": up to the next
		// comma, e.g. "mainPort": 554, gives 554.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(StringUtils.getValueBetween(strRet, "\"rtspaddr\"", "} }"), "mainPort\": ", ","), -1);
		// A numeric override replaces the port even when the camera reported none, so the request
		// can still go ahead.
		iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), iRtspPort);
		if(iRtspPort<0)
			return null;
		
		Ptr<Integer> piMainStream = new Ptr<Integer>();
		// A Ch.# value such as "2,1" yields channel 2, made zero-based here as 1, and stream 1
		// through piMainStream.
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, piMainStream) - 1;
		String strPath = StringUtils.toStringMinDecimalPlaces(iChannel, 2);
		// The stream number goes right after "/ch_", followed by the formatted channel.
		strPath = String.format(URL_PATH_RTSP, piMainStream.get(), strPath);
		String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + strPath, iRtspPort);
		String strUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
        
        return strUrl;
	}
}
