/*
 * Streams video over RTSP from the camera's root URL and controls it over HTTP. Movement and the
 * home position go through ptz.cgi, presets numbered from 1 by the user map to 0-based numbers on
 * the camera, and patrol plus brightness and contrast go through param.cgi. Brightness and
 * contrast live in a local cache that updateCustomState fills once from the camera. Each button
 * press then steps the cached value by 10 within 10 to 90 and sends the new value, with no re-read
 * from the camera.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAlinkingAl9211 extends CameraStubRtsp {
	public static final String CAMERA_ALINKING_AL9211 = "Alinking AL-9211";
	public static final String CAMERA_GADSPOT_UNC9211 = "Gadspot UNC-9211";
	static final String TAG="CameraAlinkingAl9211";
	static final int CAPABILITIES = 36879;
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR
	};
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, CAPABILITIES);
		}
	}

    public CameraAlinkingAl9211(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
	{
		String strUrl = m_strUrlRoot;
		// Only the root is converted; no stream path is added.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/ptz.cgi?move=home";
		String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return sz != null;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// User presets start at 1 and the camera's at 0, so preset 1 is sent as 0.
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + (iPreset-1);
		String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return sz != null;
	}	
	
	public boolean setPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/ptzconfig.cgi?setserverpresetno="+(iPreset-1);
		String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return sz != null;
	}	
	
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strUrl = null;
		switch (panDirection) {
		case Left:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.cgi?move=down";
			break;
		default:
			strUrl = null;
			break;
		}
		if (null != strUrl) {
			String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return sz != null;
		}
		return false;
	}	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int newIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, newIndex);
	}
	
	/**
	 * Returns the quoted value after name=", so the text Brightness="60" with name Brightness
	 * gives "60".
	 */
	public static String getConfigValue(String s, String szms)
	{
		return StringUtils.getValueBetween(s, szms + "=\"", "\"");
	}
	/**
	 * -1 means the cache is not loaded yet; only m_iContrast is checked as the sentinel.
	 */
	int m_iContrast = -1;
	int m_iBrightness = -1;
	
	public boolean updateCustomState()
	{
		// Loads at most once. A failed request leaves contrast at -1, so the next press tries
		// again.
		if (-1 == m_iContrast)
		{
			String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
			String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (null != sz)
			{
				// A missing or unparseable value defaults to 50, so after any successful request
				// contrast is no longer -1 and loading is not repeated.
				m_iBrightness = StringUtils.toint(getConfigValue(sz,"Brightness"), 50);
				m_iContrast = StringUtils.toint(getConfigValue(sz,"Contrast"), 50);
			}
			if (-1 == m_iContrast)
				return false;
		}
		return true;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strUrl = null;
		switch (label) 
		{
		case PATROL:
			strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=enable";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=disable";
			break;
		case BRIGHTNESS_INCR:
			if (!updateCustomState())
				return false;
			// The value is capped at 90, so 85 becomes 90; at 90 it stays 90 and the request is
			// still sent.
			m_iBrightness = Math.min(90,m_iBrightness + 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			break;	
		case BRIGHTNESS_DECR:
			if (!updateCustomState())
				return false;
			// The value has a floor of 10, so 15 becomes 10.
			m_iBrightness = Math.max(10,m_iBrightness - 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
			break;
		case CONTRAST_INCR:
			if (!updateCustomState())
				return false;
			// Contrast uses the same 10-step and 90 cap as brightness.
			m_iContrast = Math.min(90,m_iContrast + 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
			break;
		case CONTRAST_DECR:
			if (!updateCustomState())
				return false;
			// Contrast uses the same floor of 10 as brightness.
			m_iContrast = Math.max(10,m_iContrast - 10);
			strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
			break;
		default:
			strUrl = null;
			break;
		}
		
		if (null != strUrl)
		{
			String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return null != sz; 
		}
		return false;
	}
}
