/*
 * Fetches JPEG snapshots over HTTP using a session key that a login CGI hands out. The key is
 * cached in the HostInfo shared by every instance of this class with the same URL root, and all
 * reads and writes of it hold that object's lock. getBitmap gets the key, logging in only if none
 * is cached, and builds the snapshot URL from the key and the channel. A failed snapshot calls
 * logout, which clears the key so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraNuvicoEdDvr extends CameraInterface.Stub
{
	public static final String CAMERA_NUVICO_EASYNET = "Nuvico EasyNet DVR";
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico ED-U1600", CAMERA_NUVICO_EASYNET),new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico EDP-1600", CAMERA_NUVICO_EASYNET)}; }

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
	}

	public CameraNuvicoEdDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * %1$s is the session key and %2$s the channel, so key "abc" and channel "2" give
	 * "/getjpeg.cgi?abc&ch2".
	 */
	static final String URL_PATH_IMAGE = "/getjpeg.cgi?%1$s&ch%2$s";
	String getSessionId()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			// The username and password are base64-encoded and then URL-encoded into the query.
			// The key is the text between "GRANT&" and the next "&" of the reply, so "GRANT&abc&x"
			// yields "abc".
			if (hostInfo._strSessionKey == null)
			{
				final String strUsername = EncodingUtils.base64Encode(getUsername().getBytes());
				final String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
				hostInfo._strSessionKey = StringUtils.getValueBetween(WebCamUtils.postWebCamTextManual(m_strUrlRoot + String.format("/login.cgi?username=%1$s&password=%2$s",EncodingUtils.urlEncode(strUsername),EncodingUtils.urlEncode(strPassword)),strUsername, strPassword, 15000, ""), "GRANT&", "&");
			}
		}
		return hostInfo._strSessionKey;
	}

	@Override
	public Bitmap getBitmap(int iBestWidth, int iBestHeight, boolean bForeground)
	{
		String strSessionId = getSessionId();
		if (strSessionId == null)
			return null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + String.format(URL_PATH_IMAGE, strSessionId, getCamInstance()), null, null, getScaleState().getScaleDown(bForeground));
		// A failed fetch discards the cached key, since it may have expired.
		if (bmp == null)
			logout();
		return bmp;
	}

	@Override
	public void logout()
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			hostInfo._strSessionKey = null;
		}
		super.logout();
	}
}
