/*
 * Gets still frames from a hosted service at a fixed root, so the IP and port entered by the user
 * are never used. The first call logs in with the username and password and caches the returned
 * cookie in a static map that every instance shares. It then scrapes the account page and a jvideo
 * script once to find the JPEG path for the chosen camera, and keeps that path and a matching
 * User-Agent in the instance. A failed frame drops the cached cookie, so the next call logs in
 * again but keeps the path it already found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraChildrenView extends CameraInterface.Stub {

	public static final String CAMERA_CHILDREN_VIEW = "ChildrenView.com";
	final static String URL_PATH_IMAGE = "/treeproxy/cam%1$d.jpg";

	final static int CAPABILITIES = 17;	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "IP/Port are ignored (always childrenview.com)";
		}

	}	

	String _strCamPath;
	String _strUserAgent;
	/**
	 * Keyed by root plus username, so instances that use the same account reuse a single login
	 * cookie.
	 */
	static HashMap<String, List<Header>> m_headers;

	public CameraChildrenView(CameraProviderInterface providerInterface, String urlRoot, String username,
			String password) {
		// The urlRoot argument is discarded here and the fixed service root is used in its place.
		super(providerInterface, "https://www.childrenview.net", username, password);
		if (m_headers==null)
			m_headers = new HashMap<String, List<Header>>();
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bmp = null;
		String strKey = m_strUrlRoot + "," + getUsername();
		List<Header> headers = m_headers.get(strKey);
		if (headers==null) {
			String sCookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/apps/login_app.php", null, null, "loginid=" + EncodingUtils.urlEncode(getUsername()) + "&password=" + EncodingUtils.urlEncode(getPassword()));
			if (sCookie!=null)
			{
				headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", sCookie));
				m_headers.put(strKey, headers);
			}
		}

		if (headers==null)
			return null;

		if (_strCamPath==null)
		{
			// The page is scanned for "JAVA Pages", then for the first service link after it,
			// which is cut at the closing quote and bracket; that link must contain "/java" or no
			// path is found and null is returned.
			String html = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/myaccount.php", null, null, headers, 15000);
			if (html==null)
				return null;

			int indexOf = html.indexOf("JAVA Pages");
			if (indexOf<0)
				return null;
			indexOf = html.indexOf("http://www.childrenview.net", indexOf);
			if (indexOf<0)
				return null;
			String s = html.substring(indexOf, html.indexOf("\">", indexOf));
			indexOf = s.indexOf("/java");
			if (indexOf<0)
				return null;
			// With 1 as the fallback value, the 1-based instance becomes 0-based and ten cameras
			// make up a page; for example, instance "13" gives 12, page 2, "jvideo2.js" and
			// "cam2.jpg", while instance "1" gives 0, "jvideo.js" and "cam0.jpg".
			int camInstance = StringUtils.toint(getCamInstance(), 1) - 1;
			int nPage = camInstance / 10 + 1;
			String url = s.substring(0, indexOf) + "/jvideo" + (nPage==1?"":"" + nPage) + ".js";
			String jvideo = WebCamUtils.loadWebCamTextManual(url, null, null, headers, 15000);
			if (jvideo==null)
				return null;

			indexOf = StringUtils.indexOf(jvideo, "https://www.childrenview.net", 0, true);
			if (indexOf>0)
			{
				String sPath = jvideo.substring(indexOf, jvideo.indexOf("\"", indexOf));
				_strCamPath = m_strUrlRoot + sPath + "cam" + (camInstance % 10) + ".jpg";
				// The User-Agent is kept per instance and added to each frame request.
				_strUserAgent = "GeoVision (Compatible; MSIE 5.00; Windows 98)";
			}
			else
			{
				// This fallback takes the CODEBASE value from the script, cut at the next escaped
				// quote, as the camera path and pairs it with a Java-style User-Agent.
				indexOf = StringUtils.indexOf(jvideo, "CODEBASE=\\\"", 0, true);
				if (indexOf>0)
				{
					_strCamPath = jvideo.substring(indexOf, jvideo.indexOf("\\\"", indexOf)) + "cam" + (camInstance % 10) + ".jpg";
					_strUserAgent = "Mozilla/4.0 (Windows 7 6.1) Java/1.6.0_24";
				}
			}
		}

		String sUrl = _strCamPath;
		if (sUrl==null)
			return null;

		List<Header> reqHeaders = headers;
		if (_strUserAgent!=null) {
			// The cached cookie list is copied before the User-Agent is added, so the shared list
			// in m_headers keeps only its single Cookie header.
			reqHeaders = new ArrayList<Header>(headers);
			reqHeaders.add(new Header("User-Agent", _strUserAgent));
		}
		bmp = WebCamUtils.loadWebCamBitmapManual(sUrl, null, null, getScaleState().getScaleDown(bForeground), null, reqHeaders, null);
		if (bmp==null)
			m_headers.remove(strKey);

		return bmp;

	}

}
