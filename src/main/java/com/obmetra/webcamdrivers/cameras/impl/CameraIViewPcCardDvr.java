/*
 * Reads a sequence of numbered JPEGs from the DVR. On the first call, or after a failed image, it
 * logs in when a username is set and parses the channel's HTML page for a starting frame number
 * and an image path prefix. Each later call then requests prefix + index + ".jpg" and advances the
 * index. m_strImagePathPrefix doubles as the "discovered" flag: null forces the whole discovery
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIViewPcCardDvr extends CameraInterface.Stub
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	public static final String CAMERA_MAKE_MODEL = "I-View PC Card DVR";
	final static int CAPABILITIES = 17;

	/**
	 * Null until discovery succeeds, and reset to null after any failed image load.
	 */
	String m_strImagePathPrefix;
	int m_iImageIndex;
	int _iType;

	public CameraIViewPcCardDvr(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
	{
		super(cpi, strUrlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		if (m_strImagePathPrefix == null)
		{
			_iType = -1;
			// The login reply is ignored; it is only sent when a username is set.
			if (!StringUtils.isEmpty(getUsername()))
				WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/Login.html?uid=%1$s&psw=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded()), getUsername(), getPassword(), 15000);
			String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/" + getCamInstance() + ".htm", getUsername(), getPassword(), 15000);
			if (strHtml == null)
				return null;
			// Two page formats are recognised: "seednum = " sets type 1 and "seednumber=" sets
			// type 2. If neither is found, the method returns null with the prefix still null, so
			// the next call retries discovery.
			String strSeednum = StringUtils.getValueBetween(strHtml, "seednum = ", ";");
			if (strSeednum != null)
			{
				_iType = 1;
				m_iImageIndex = StringUtils.toint(strSeednum);
			}
			else
			{
				strSeednum = StringUtils.getValueBetween(strHtml, "seednumber=", ";");
				if (strSeednum != null)
				{
					_iType = 2;
					m_iImageIndex = StringUtils.toint(strSeednum);
				}
			}
			if (_iType < 0)
				return null;
			// The prefix is the text from just after the last quote before the first `-"` up to
			// and including the dash. For example, `"cam1/img-"` yields "cam1/img-" and a URL like
			// root + "/cam1/img-42.jpg".
			int iDash = strHtml.indexOf("-\"");
			if (iDash < 0)
				return null;
			int iStartQuote = strHtml.lastIndexOf("\"", iDash);
			m_strImagePathPrefix = strHtml.substring(iStartQuote + 1, iDash + 1);
		}
		String strUrl = m_strUrlRoot + "/" + m_strImagePathPrefix + m_iImageIndex + ".jpg";
		// Incremented after building the URL, so the next call requests the next frame number.
		m_iImageIndex++;

		int nScaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown, END_MARKER_BINARY, null, null);
		// Clearing the prefix makes the next call log in and re-read the page, picking up a fresh
		// frame number.
		if (b == null)
			m_strImagePathPrefix = null;
		return b;
	}
}
