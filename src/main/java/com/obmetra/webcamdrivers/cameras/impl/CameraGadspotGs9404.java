/*
 * Serves still JPEG snapshots from a fixed camera path and plays audio from an RTSP stream through
 * AudioFfmpeg. getRtspPlaybackUrl finds the RTSP port by scraping the camera's live-view page,
 * lets an "RTSP" port override win, and builds an rtsp URL with credentials. createAudio hands
 * this object to AudioFfmpeg as its playback-URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGadspotGs9404 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
    public static final String CAMERA_GADSPOT_GS9404 = "Gadspot GS9404";
    public static final String CAMERA_FUHO_VIT_UA626 = "FUHO VIT-UA626";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModelName) {
			super(strMake, strModelName, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Audio uses rtsp.";
		}
        @Override
        public int getPortOverrideCount() {
            return 1;
        }
        @Override
        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }
    };

    static final String URL_PATH_IMAGE = "/ipcam/jpeg";
    
	static final int CAPABILITIES = 4097;
	
	public CameraGadspotGs9404(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}
    @Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
	    // Returns the same URL whatever size or foreground flag is asked for.
	    return m_strUrlRoot + URL_PATH_IMAGE;
	}
	@Override
	public String getRtspPlaybackUrl() {
	    String strLiveViewForm = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webs.cgi?PAGE=LiveViewForm", getUsername(), getPassword(), 15000);
	    final String PREFIX = "'rtsp://";
	    String strPortHostPort = StringUtils.getValueBetween(strLiveViewForm, PREFIX, "/");
	    String strPort = StringUtils.getValueBetween(strPortHostPort, ":", null);
	    int iAudioPort = StringUtils.toint(strPort, -1);
	    
		String strAudioPort = getPortOverrides().get("RTSP");
		int iActualAudioPort = StringUtils.toint(strAudioPort, -1);
		// A positive override replaces the scraped port even when scraping failed. Null is
		// returned only when neither source yields a port.
		if (iActualAudioPort > 0)
			iAudioPort = iActualAudioPort;
	    if (iAudioPort < 0)
	    	return null;
	    
	    String strAudioOut = m_strUrlRoot + "/PSIA/Streaming/channels/0";
	    strAudioOut = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strAudioOut, iAudioPort);
	    // Turns the http root into an rtsp URL that carries the username and password.
	    strAudioOut = CameraStubRtsp.convertHttpUrlToRtsp(strAudioOut, getUsername(), getPassword(), true, false);
	    
	    return strAudioOut;
	}
	@Override
	public AudioStub createAudio() {
		return new AudioFfmpeg(this, getUsername(), getPassword());
	}
}
