/*
 * Drives Edimax-family cameras by reusing the Hama/Edimax/Logilink base driver and changing its
 * RTSP, audio and infrared-light handling. getRtspPlaybackUrl finds the RTSP port from the
 * camera's CGI pages or from a user port override, then picks a stream path by model. createAudio
 * hands this object to AudioFfmpeg as its playback-URL callback, so audio playback depends on that
 * URL, while recording goes to the camera's transmit CGI. The nested provider exposes the single
 * "RTSP" port override that the URL logic reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraHamaEdimax7001 extends CameraHamaEdimaxLogilink implements
		AudioFfmpeg.PlaybackUrlCallback {

	public static final String CAMERA_EDIMAX_IC3140 = "Edimax IC-3140";
	public static final String CAMERA_EDIMAX_IC5150 = "Edimax IC-5150";
	public static final String CAMERA_EDIMAX_IC7113 = "Edimax IC-7113";
	public static final String CAMERA_EDIMAX_IC7001 = "Edimax IC-7001";

	/**
	 * Lists another make and model that maps to the IC-7001 entry handled by this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Medion",
				"Medion P86019", CAMERA_EDIMAX_IC7001) } ;
	}


	static final int CAPABILITIES = 20493;

	public CameraHamaEdimax7001(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	public String getRtspPlaybackUrl() {
		// The first port source is the anonymous CGI page. The two getValueBetween calls take the
		// value after the tag's attributes, so `<rtspPort x>554<` gives "554"; a missing or
		// unparsable value becomes -1.
		String text = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/camera-cgi/public/anonymous.cgi", getUsername(),
						getPassword(), 15000);

		String portStr = StringUtils.getValueBetween(text, "<rtspPort ",
				"<");
		portStr = StringUtils.getValueBetween(portStr, ">",
				null);
		int port = StringUtils.toint(portStr, -1);

		// The system-info page is asked for exAVPort only when the first page gives no positive
		// port.
		if (port <= 0) {
			text = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/camera-cgi/public/getSysteminfo.cgi?action=list&group=SystemInfo_IGD_exAVPort", getUsername(),
							getPassword(), 15000);
			portStr = StringUtils.getValueBetween(text, "<exAVPort",
					"<");
			portStr = StringUtils.getValueBetween(portStr, ">",
					null);
			port = StringUtils.toint(portStr);
		}
		
		// A positive user override always wins over whatever the camera reported; if there is
		// still no positive port, the method returns null.
		int overridePort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		if( overridePort > 0 )
			port = overridePort;

		if( port <= 0 )
			return null;
		
		// The MJPEG SDP path is the default; only the IC-3140 and IC-5150 get their H.264 paths.
		String uri = "/ipcam_mjpeg.sdp";
		String cameraMakeModel = getProvider().getCameraMakeModel();
		if( CAMERA_EDIMAX_IC3140.equals(cameraMakeModel)) {
			uri = "/ipcam_h264.sdp";
		}
		else if( CAMERA_EDIMAX_IC5150.equals(cameraMakeModel)) {					
			uri = "/ipcam_h264s2.sdp";	
		}
		
		String url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + uri, port);
		// Turns the HTTP-style URL into an rtsp URL, passing the username and password along.
		url = CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);

		return url;
	}

	@Override
	public AudioStub createAudio() {
		AudioFfmpeg ff = new AudioFfmpeg(this, getUsername(), getPassword());

		String url = m_strUrlRoot
				+ "/camera-cgi/audio/transmit.cgi";
		AudioEdimaxGsm0610.RecordPart recordPart = new AudioEdimaxGsm0610.RecordPart(ff, url, getUsername(), getPassword());
		// Only the IC-7113 makes the recording part try digest authentication.
		if( StringUtils.equals(getProvider().getCameraMakeModel(), CAMERA_EDIMAX_IC7113)) {			
			recordPart.setTryDigestAuth();
		}
		ff.setRecordOnlyDelegate(recordPart);
		return ff;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean handled = true;
		String strUrl = null;
		switch (extraLabel) 
		{
			case LIGHT_ON:
			case LIGHT_AUTO:
				// LIGHT_ON and LIGHT_AUTO both send IR_ctrl=2, so the two buttons behave alike
				// here; every other label falls through to the base class's mapping.
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&IR_ctrl=2";
				break;	
				
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&IR_ctrl=0";
				break;	
			
			default:
				return super.extraButtonKeyDown(extraLabel);
		}		
		
		if( strUrl != null )
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			handled = true;
		}
		
		return handled;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int position) {
			return "RTSP";
		}

		@Override
		public String getComment() {
			return "Audio may require RTSP port." ;
		}
	}
}
