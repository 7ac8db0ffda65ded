/*
 * Fetches still images from a Panasonic recorder that needs a session user id before it serves
 * images. getBitmap asks getServerInfo for a session cached under the URL root. When no session is
 * cached, getServerInfo logs in through start.cgi and ulogin.cgi. getBitmap then requests
 * checkimage.cgi with that id and the camera instance. The session map is static, so every
 * instance pointing at the same URL root shares one login. Lookups and removals lock on the class,
 * and a failed image load drops the session so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraPanasonicWjNd400 extends CameraInterface.Stub
{
	public static final String	CAMERA_PANASONIC_WJ_ND400	= "Panasonic WJ-ND400";
	public static final String	CAMERA_PANASONIC_WJ_NV200	= "Panasonic WJ-NV200";

	static final String			URL_PATH_IMAGE				= "/cgi-bin/checkimage.cgi?UID=%1$s&CAM=%2$s";

	static final int			CAPABILITIES				= 17;

	////////////////////////////////////////////////////////////////////////////////////////////////

	static HashMap<String, ServerInfo>	_hashServerInfo;

	boolean								m_bUseMjpeg	= true;

	////////////////////////////////////////////////////////////////////////////////////////////////

	public CameraPanasonicWjNd400(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		// Created by the first instance constructed and shared by all later ones.
		if (_hashServerInfo == null)
			_hashServerInfo = new HashMap<String, ServerInfo>();
	}

	/**
	 * Returns the cached session, or builds one with two requests. It returns null when either
	 * reply is missing or lacks its marker. On success the session is stored so later calls skip
	 * the login.
	 */
	ServerInfo getServerInfo()
	{
		synchronized (CameraPanasonicWjNd400.class)
		{
			ServerInfo si = _hashServerInfo.get(m_strUrlRoot);
			if (si == null)
			{
				// The first reply carries the server key that both the credentials and the login
				// URL depend on.
				String strUrl = m_strUrlRoot + "/cgi-bin/start.cgi?UID=-1&TEMP=3023";
				String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (strResult == null)
					return null;
				final String STR_KEY = "strKey = \"";
				int iKeyIndex = StringUtils.indexOf(strResult, STR_KEY, 0, true);
				if (iKeyIndex < 0)
					return null;
				// The key is taken from the index returned for the marker up to the next double
				// quote.
				int iEnd = strResult.indexOf("\"", iKeyIndex);
				String strKey = strResult.substring(iKeyIndex, iEnd);

				String strUser = getUsername();
				String strPass = getPassword();
				// username and password are encoded with the server key
				strUser = PasswordUtils.encodePanasonicWjNd(strUser, strKey, 32);
				strPass = PasswordUtils.encodePanasonicWjNd(strPass, strKey, 32);
				String strRawUrl = m_strUrlRoot + String.format("/cgi-bin/ulogin.cgi?USER=%1$s&PASS=%2$s&KEY=%3$s", strUser, strPass, strKey);

				strResult = WebCamUtils.loadWebCamTextManual(strRawUrl, strUser, strPass, 15000);
				if (strResult == null)
					return null;
				// The user id is the text after "?UID=" up to the next "&" in the login reply, and
				// it goes into every image URL.
				final String STR_UID = "?UID=";
				int iUidIndex = StringUtils.indexOf(strResult, STR_UID, 0, true);
				if (iUidIndex < 0)
					return null;
				iEnd = strResult.indexOf("&", iUidIndex);
				String strUserId = strResult.substring(iUidIndex, iEnd);
				if (strUserId == null)
					return null;
				si = new ServerInfo();
				si._strUserId = strUserId;
				si._strLastChannel = null;
				_hashServerInfo.put(m_strUrlRoot, si);
			}
			return si;
		}
	}

	@Override
	public void lostFocus()
	{
		// session info stays cached in _hashServerInfo
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bForeground)
	{
		ServerInfo si = getServerInfo();
		if (si == null)
			return null;

		lostFocus();

		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, si._strUserId, getCamInstance());

		int iSampleSize = getScaleState().getScaleDown(bForeground);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iSampleSize);
		// A null image is treated as a lost session; removing the entry makes getServerInfo log in
		// again on the next frame.
		if (bitmap == null)
		{
			synchronized (CameraPanasonicWjNd400.class)
			{
				_hashServerInfo.remove(m_strUrlRoot);
			}
		}
		return bitmap;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	class ServerInfo
	{
		String	_strUserId;
		String	_strLastChannel;
	}
}
