/*
 * Combines an RTSP stream with web snapshots for a DVR. The constructor derives the web port from
 * the RTSP port, or takes the WEB port override, and builds a CameraExelonSt4Dvr snapshot driver
 * on that address. This driver keeps the original RTSP root. Camera instance, focus loss and
 * logout are forwarded to both drivers so they stay in step.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMagicDvrXvst extends CameraStubRtsp
{
	public CameraMagicDvrXvst(CameraProviderInterface pi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(pi, strUrlRoot, strUsername, strPassword);

		Ptr<Integer> ptrPort = new Ptr<Integer>();
		WebCamUtils.getHostAndPortFromUrl(strUrlRoot, pi.getDefaultPort(), null, ptrPort, null);
		// Port 554 maps to web port 80; any other RTSP port maps to port + 334. For example, the
		// default 8554 gives 8888.
		int nPort = ptrPort.get().equals(554)?80:(334+ptrPort.get());
		String strPortWeb = getPortOverrides().get("WEB");
		// A missing or unparsable WEB override yields -1, so only a positive override replaces the
		// derived port.
		int nPortWeb = StringUtils.toint(strPortWeb, -1);
		if (nPortWeb > 0)
			strUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(strUrlRoot, nPortWeb);
		else
			strUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(strUrlRoot, nPort);
		_snapshotDriver = new CameraExelonSt4Dvr(pi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String nCamInstance)
	{ super.setCamInstance(nCamInstance); _snapshotDriver.setCamInstance(nCamInstance); }
	
	@Override
	protected String getRtspUrl(int nDisplayWidth, int nDisplayHeight, boolean bForeground)
	{
		// Converts the 1-based instance (default 1) to a 0-based index before it is formatted into
		// the /live path; instance "1" gives 0.
		String strId = StringUtils.toStringMinDecimalPlaces(StringUtils.toint(m_strCamInstance, 1)-1, 2);
		String strUrl = WebCamUtils.replaceDefaultPort(m_strUrlRoot + String.format(URL_PATH_RTSP, strId), getProvider().getDefaultPort());
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int nDisplayWidth, int nDisplayHeight, boolean bForeground)
	{
	    // Background requests try the web snapshot first and fall back to RTSP if it returns null.
	    // Foreground requests always use RTSP.
	    if (!bForeground)
        {
    		Bitmap bitmap = _snapshotDriver.getBitmap(nDisplayWidth, nDisplayHeight, bForeground);
    		if (bitmap != null) return bitmap;
        }
		return super.getBitmap(nDisplayWidth, nDisplayHeight, bForeground);			
	}

	@Override
	public void lostFocus(){ _snapshotDriver.lostFocus(); super.lostFocus(); }

	@Override
	public void logout() { _snapshotDriver.logout(); super.logout(); }

	/**
	 * Points at the web port, unlike this driver's own root.
	 */
	CameraExelonSt4Dvr _snapshotDriver;
	
	static final String TAG = "CameraMagicDvrXvst";
	public static final String CAMERA_MAGIV_DVR_XVST = "Magic DVR XVST";
	
	//http://192.168.0.4/live13
	static final String URL_PATH_RTSP = "/live%1$s";

	static final int CAPABILITIES = 4113;
	public static class CameraProvider extends CameraStubRtsp.CameraProvider 
	{ 
		public CameraProvider(String strMake, String strModel)
		{ super(strMake, strModel, CAPABILITIES); } 
		@Override
		public String getComment()
		{ return "Assumes Web Port is RTSP Port+334 (ie. 8888 if RTSP port is 8554)."; }

		@Override
		public int getDefaultPort() { return 8554; }
		
		@Override
		public int getPortOverrideCount() { return 1; }
		@Override
		public String getPortOverrideName(int nIndex)
		{
			return "WEB";
		}
		
	}
}
