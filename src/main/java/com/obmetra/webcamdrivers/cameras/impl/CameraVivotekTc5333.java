/*
 * Reads the device's cached parameter page once. From it, it takes the HTTP (MJPEG) and RTSP
 * access names of streams 0 and 1, plus the RTSP port. getParameters fills _arrPathMjpeg,
 * _arrPathRtsp and _iPortRtsp, and getMjpegUrl, getRtspPlaybackUrl and createAudio call it first.
 * The page text is shared per host through HostInfo._miscString. As a PlaybackUrlCallback, this
 * object supplies the RTSP URL that AudioFfmpeg plays.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.ArrayList;

public class CameraVivotekTc5333 extends CameraStubMjpeg
		implements AudioFfmpeg.PlaybackUrlCallback {
	public static final String CAMERA_SIEMENS_CCIC1410 = "Siemens CCIC1410";
	public static final String CAMERA_VIVOTEK_TC5333 = "Vivotek TC-5333";
	
	/**
	 * Index 0 holds the s0 access name and index 1 holds the s1 access name; a missing name is
	 * stored as "".
	 */
	ArrayList<String> _arrPathMjpeg;
	ArrayList<String> _arrPathRtsp;
	/**
	 * The RTSP port used for https roots.
	 */
	int _iPortRtsp;

	public CameraVivotekTc5333(CameraProviderInterface provider,
			String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
	}
	
	/**
	 * Runs its body only while _arrPathMjpeg is null. The lists are created before the fetch, so
	 * it returns true after the first call. A failed fetch leaves the lists empty and is not
	 * retried, and the callers' index checks then return null.
	 */
	boolean getParameters() {
		if (_arrPathMjpeg == null) {
			_arrPathMjpeg = new ArrayList<String>();
			_arrPathRtsp = new ArrayList<String>();
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String strText = hi._miscString;
			if (strText == null) {
				String strUrl = m_strUrlRoot + "/cgi-bin/viewer/getparam_cache.cgi";
				strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			}
			if (strText != null) {
				// The text is stored even when it came from the cache, so other cameras on the
				// host skip the request.
				hi._miscString = strText;
				String strPath = StringUtils.getValueBetween(strText, "network_http_s0_accessname='", "'");
				// Storing "" for a missing name keeps list positions aligned with stream numbers.
				_arrPathMjpeg.add(StringUtils.toString(strPath, ""));
				strPath = StringUtils.getValueBetween(strText, "network_http_s1_accessname='", "'");
				_arrPathMjpeg.add(StringUtils.toString(strPath, ""));

				String strPort = StringUtils.getValueBetween(strText, "network_rtsp_port='", "'");
				// The port falls back to 554 when the page lacks it. A parsable "RTSP" port
				// override then replaces it; otherwise the page value is kept.
				_iPortRtsp = StringUtils.toint(strPort, 554);
				strPort = getPortOverrides().get("RTSP");
				_iPortRtsp = StringUtils.toint(strPort, _iPortRtsp);
				strPath = StringUtils.getValueBetween(strText, "network_rtsp_s0_accessname='", "'");
				_arrPathRtsp.add(StringUtils.toString(strPath, ""));
				strPath = StringUtils.getValueBetween(strText, "network_rtsp_s1_accessname='", "'");
				_arrPathRtsp.add(StringUtils.toString(strPath, ""));
			}
		}
		return _arrPathMjpeg != null;
	}
	
	@Override
	public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		boolean bSuccess = getParameters();
		if (!bSuccess)
			return null;
		// Ch.# defaults to 1, giving stream index 0. Entry "2" selects s1, and any other number
		// returns null.
		int iStream = StringUtils.toint(m_strCamInstance, 1)-1;
		String strUrl = iStream >= 0 && iStream < _arrPathMjpeg.size() ? m_strUrlRoot + "/" + _arrPathMjpeg.get(iStream) : null;
		return strUrl;
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		boolean bSuccess = getParameters();
		if (!bSuccess)
			return null;
		// RTSP defaults to the second stream: with Ch.# empty the index is 1, giving the s1 access
		// name.
		int iStream = StringUtils.toint(m_strCamInstance, 2)-1;
		String strUrlRtsp = iStream >= 0 && iStream < _arrPathRtsp.size() ? m_strUrlRoot + "/" + _arrPathRtsp.get(iStream) : null;
		if (strUrlRtsp == null)
			return null;
		// For an https root, the RTSP URL is first rewritten with the discovered or overridden
		// RTSP port. bHttps and its negation then go to convertHttpUrlToRtsp.
		boolean bHttps = m_strUrlRoot.startsWith("https");
		if (bHttps)
			strUrlRtsp = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrlRtsp, _iPortRtsp);

		String u = CameraStubRtsp.convertHttpUrlToRtsp(strUrlRtsp, getUsername(), getPassword(), bHttps, !bHttps);
		return u;
	}
	
	@Override
	public AudioStub createAudio() {
		boolean bSuccess = getParameters();
		if (!bSuccess)
			return null;
		// Passing this lets AudioFfmpeg obtain its URL from getRtspPlaybackUrl.
		AudioFfmpeg a = new AudioFfmpeg(this, getUsername(), getPassword());

		// PREFER_QUALITY_OVER_SPEED: retrieve audio only
		if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			return a;
		
		// Without PREFER_QUALITY_OVER_SPEED, ffmpeg also pulls video from the same RTSP stream.
		a.setRetrieveVideo(true);
		
		return a;
	}

	/**
	 * Capability flags passed to ClassStub.
	 */
	static final int CAPABILITIES = 4113;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Enter stream number in the Ch.# field. Uses RTSP for audio. Audio can take some time to start.";
		}
		@Override
		public boolean isDvr() {return false;}
		@Override
		public int getPortOverrideCount() {return 1;} // RTSP port override
		@Override
		public String getPortOverrideName(int index) {return "RTSP";}
	}
}
