/*
 * Streams video over RTSP from a recorder, picking the channel from the camera instance number.
 * The constructor raises two base-class settings that govern how long RTSP video is probed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAirliveCoreNvr9 extends CameraStubRtsp {
	public static final String CAMERA_AIRLIVE_CORENVR9 = "AirLive CoreNVR 9";
	static final String URL_PATH_RTSP = "/stream/SCH%1$d";
	static final int CAPABILITIES = 4113;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, CAPABILITIES);
		}
		public String getComment() {
			return "If video has problems, then check NVR's stream settings.";
		}
	}
	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
	{
		// The instance is 1-based and the path is 0-based: "3" becomes SCH2, and an empty or
		// unparseable instance falls back to 1, which gives SCH0.
		int channel = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP,channel);
		
		// Turns the HTTP-style root plus path into an RTSP URL that carries the credentials.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		return strUrl;   
	}

    public CameraAirliveCoreNvr9(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		_iPacketsBeforeGivingUpOnVideo = 500;
		_fMaxAnalyzeDurationMultiplier = 3;
	}
 }
