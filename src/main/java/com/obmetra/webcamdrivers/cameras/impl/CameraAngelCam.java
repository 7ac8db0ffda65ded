/*
 * Resolves a playable stream URL for a camera shown on the AngelCam site. It fetches the site's
 * iframe page for the camera's instance value and takes the quoted text after "source: '". The
 * result is cached with its fetch time and handed to the RTSP base class through getRtspUrl. The
 * provider supplies the capability flags and a setup hint for the user.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAngelCam extends CameraStubRtsp {
	
	public static final String CAMERA_ANGELCAM = "AngelCam website";
	
	final static int CAPABILITIES = 4113;

	/**
	 * Last resolved stream URL; a failed fetch leaves the previous value in place, so an older URL
	 * keeps being returned.
	 */
	String m_strVideoUrl;
	/**
	 * Time of the last successful resolve; unchanged on failure, so an expired cache retries on
	 * every call until a fetch succeeds.
	 */
	long m_lUpdateMillis;
	
	public CameraAngelCam(CameraProviderInterface factory, String strKey, String strUsername, String strPassword) {
		super(factory, "https://v.angelcam.com", strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int nWidth, int nHeight, boolean bVisible) {
		// re-resolve the stream url every 5 minutes
		if (m_strVideoUrl==null || (System.currentTimeMillis()-m_lUpdateMillis)>(60*5*1000)) {
			String strCamInstance = getCamInstance();
			// A pasted value that still has the escaped "&amp;" tail is cut at the first '&', e.g.
			// "abc&amp;x=1" becomes "abc".
			if (StringUtils.contains(strCamInstance, "&amp;"))
				strCamInstance = StringUtils.getValueBetween(strCamInstance, null, "&");
			String strUrl = String.format("https://v.angelcam.com/iframe?v=%1$s", strCamInstance);
		
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15*1000);
			if (strHtml!=null) {
				// Only a non-null match replaces the cached URL and restarts the five-minute
				// window.
				String strMpegUrl = StringUtils.getValueBetween(strHtml, "source: '", "'");
				if (strMpegUrl!=null) {
					m_strVideoUrl = strMpegUrl;
					m_lUpdateMillis = System.currentTimeMillis();
				}
			}
		}
		return m_strVideoUrl;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String make, final String model) {
	    	super(make, model, CAPABILITIES);
	    }
		
		@Override
		public String getComment() {
			return "Put v.angelcam.com in IP field. Enter value between 'https://v.angelcam.com/iframe?v=' and '&amp;' in Ch.# field";
		}
	}
}
