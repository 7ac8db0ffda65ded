/*
 * Drives a networked camera server over HTTP. It logs in once per host, pulls a stream path prefix
 * and an auth token out of the watch page, and caches them with cookies in the shared HostInfo.
 * getBitmap uses that cached state in two ways: it fetches single stills in the background, or
 * keeps one MJPEG socket open in the foreground until lostFocus closes it. Pan, zoom, preset,
 * focus and iris calls each run getAuthKey first, then send one or two control requests under the
 * cached path prefix. A nested provider class and a static list register the driver with the
 * camera catalog.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Enter 'mid' into ch# field
 */
public class CameraZoneminder extends CameraInterface.Stub
{
	/**
	 * In each template %1$s is the camera instance, followed by either the URL-encoded user and
	 * password or one auth token. The path prefix from _strBitmapPrefix is prepended when the URL
	 * is built.
	 */
	final static String URL_PATH_IMAGE = "/nph-zms?mode=single&monitor=%1$s&user=%2$s&pass=%3$s";
	final static String URL_PATH_MJPEG = "/nph-zms?mode=jpeg&monitor=%1$s&user=%2$s&pass=%3$s";

	final static String URL_PATH_IMAGE_AUTH = "/nph-zms?mode=single&monitor=%1$s&auth=%2$s";
	final static String URL_PATH_MJPEG_AUTH = "/nph-zms?mode=jpeg&monitor=%1$s&auth=%2$s";

	final static int CAPABILITIES = 287;
	
	/**
	 * The order sets which extra-button index maps to each label through getExtraButtonLabel;
	 * extraButtonKeyDown sends a request for exactly these six labels.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,

		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
	};

	public final static String CAMERA_MAKE_MODEL = "Zoneminder Camera Server";
	public final static String CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO = "Zoneminder Distro Arch Linux";
	
	/**
	 * Passed to CameraUtils.getEndMarkerFromHeaders as the fallback marker, and the result is
	 * stored in endMarker for frame reads.
	 */
	final static byte [] END_MARKER = "Zone".getBytes(); // end marker to help determine end of image 

	public CameraZoneminder(CameraProviderInterface provider, String strUrlRoot, String username, String password)
	{
		super(provider, strUrlRoot, username, password);
	}

	/**
	 * Returns the HostInfo shared by this class for the same URL root, logging in only while it
	 * has neither a session key nor headers. Locking on hi makes concurrent callers wait for a
	 * single login. Redirects are off during login so the POST's 302 status can be checked, and
	 * the finally block turns them back on even when a request throws.
	 */
	HostInfo getAuthKey()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi)
		{
			if (hi._strSessionKey == null && hi._headers == null)
			{
				try
				{
					WebCamUtils.setAllowRedirect(false);
					
					List<Header> headers = new ArrayList<Header>();
					// _miscString is the web path prefix that every control URL is built from. It
					// starts as "/zm" and is cleared to "" below if the prefixed requests fail.
					hi._miscString = "/zm";

					String strUrl = m_strUrlRoot + hi._miscString + "/index.php";
					String strPost = "action=login&view=postlogin&postLoginQuery=view%3Dconsole&"
							+ String.format("username=%1$s&password=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());

					// The POST fills headers with the response headers, which is where the cookie
					// is read from.
					WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, strPost, headers);
					String strCookie = WebCamUtils.getCookie(headers);
					if (strCookie != null)
					{
						// Keeps only the text from the last session id key onward, dropping any
						// cookies listed before it.
						int strCookiePos = strCookie.lastIndexOf("ZMSESSID=");
						if (strCookiePos > 0)
						{
							strCookie = strCookie.substring(strCookiePos); // example: ZMSESSID="espn2eigsqq238gm65fmtjg4m6; ZMSERIES"
						}
					}

					int nStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
					String str = null;
					// A 302 together with a cookie is taken as an accepted form login, so the
					// watch page is fetched with that cookie sent explicitly.
					if (nStatusCode == 302 && strCookie != null)
					{
						ArrayList<Header> headers2 = new ArrayList<Header>();
						headers2.add(new Header("Cookie", strCookie));
						headers2.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
	
						str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/zm/index.php?view=watch&mid=%1$s", getCamInstance()), getUsername(), getPassword(), headers2, 15000, headers);
						// A login error page records a 401 as the last response and returns the
						// HostInfo without a session key. Nothing is cached, so the next call logs in again.
						if (StringUtils.contains(str, "loginError"))
						{
							WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
							return hi;
						}
					}
					// Reached when the 302 branch was skipped or returned an empty page.
					if (StringUtils.isEmpty(str))
					{
						// fall back to logging in via query parameters
						str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/zm/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login",
								getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded()), getUsername(), getPassword(), null, 15000, headers);

						// A null page or one whose title starts with 302 is taken to mean the /zm
						// path is wrong for this host.
						if (str == null || str.contains("<title>302"))
						{
							headers.clear();
							hi._miscString = "";
							
							// retry without the /zm path prefix
							str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login", getCamInstance(),
									getUsernameUrlEncoded(), getPasswordUrlEncoded()), getUsername(), getPassword(), null, 15000, headers);
						}
					}

					if (str != null)
					{
						// find the stream source url in the page
						String strSrc = StringUtils.getValueBetween(str, "var streamSrc = \"", "\"");
						if (strSrc == null)
						{
							strSrc = StringUtils.getValueBetween(str, String.format("id=\"liveStream%1$s\" src=\"", getCamInstance()), "\"");
							if (strSrc == null)
							{
								strSrc = StringUtils.getValueBetween(str, "id=\"liveStream\" src=\"", "\"");
							}
						}

						if (strSrc == null)
						{
							// <input type="hidden" name="url" value="http://192.168.0.180/cgi-bin/nph-zms?mode=jpeg&scale=100&maxfps=30&monitor=1&username=xxxxxx&auth=9060a6caffb53eb90c7be2be74cb70a5">
							strSrc = StringUtils.getValueBetween(str, "name=\"url\" value=\"", "\"");
						}
						// Absolute URLs are cut down to their path so the prefix can later be
						// joined to m_strUrlRoot.
						if (StringUtils.startsWith(strSrc, "http"))
							strSrc = WebCamUtils.getUrlPathAndBeyond(strSrc);

						// The prefix is whatever comes before the stream CGI name:
						// "/cgi-bin/nph-zms?mode=jpeg" gives "/cgi-bin". Stored in hi._miscData so
						// other instances on the same host can use it.
						int nCgi = StringUtils.indexOf(strSrc, "/nph-zms?", 0, false);
						if (nCgi > 0)
						{
							_strBitmapPrefix = strSrc.substring(0, nCgi);
							hi._miscData = _strBitmapPrefix;
						}

						// The token runs from "auth=" to the first '&', single quote or other
						// character that is not a letter or digit. For example, "auth=abc&x" gives "abc".
						int nAuth = str.indexOf("auth=");
						// The search runs over the whole page, not just strSrc.
						if (nAuth > 0)
						{
							nAuth += "auth=".length();
							int nAmp = str.indexOf("&", nAuth);
							int nQuote = str.indexOf("'", nAuth);
							int n = nAmp;
							if (nQuote > 0 && nQuote < nAmp)
								n = nQuote;
							int nEnd = nAuth;
							while (nEnd < str.length() && Character.isLetterOrDigit(str.charAt(nEnd)))
								nEnd++;
							// For "auth=ab12'" with no later '&', nAmp is -1, so n falls back to
							// nEnd, the first non-alphanumeric position, and the token is "ab12".
							if (n < 0 || n > nEnd)
								n = nEnd;
							hi._strSessionKey = str.substring(nAuth, n);
						}
						// If the POST set no cookie, the cookie from the watch-page requests is
						// used instead.
						if (strCookie == null)
							strCookie = WebCamUtils.getCookie(headers);
						if (strCookie != null)
						{
							// A non-null _headers also stops getAuthKey from logging in again,
							// even when no token was found.
							hi._headers = new ArrayList<Header>();
							hi._headers.add(new Header("Cookie", strCookie));
						}
					}
				}
				finally
				{
					WebCamUtils.setAllowRedirect(true);
				}
			}
		}
		return hi;
	}
	
	/**
	 * Path placed before the stream CGI in still and MJPEG URLs, held per instance. It is set from
	 * the login page when found, otherwise in getBitmap.
	 */
	String _strBitmapPrefix;
	/**
	 * Background requests fetch a still with a new request each time. Foreground requests use
	 * MJPEG and keep _s and _is open across calls until lostFocus.
	 */
	@Override
	public Bitmap getBitmap(int nDesiredWidth, int nDesiredHeight, boolean bForeground)
	{
		HostInfo hi = getAuthKey();
		if (_strBitmapPrefix == null)
		{
			// The default depends on the provider's make/model string. A prefix cached in
			// hi._miscData by any login on this host replaces it.
			_strBitmapPrefix = CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO.equals(getProvider().getCameraMakeModel()) ? "/cgi-zm" : "/cgi-bin";
			if (hi._miscData != null)
				_strBitmapPrefix = (String)hi._miscData;
		}
		
		if (!bForeground)
		{
			// A background request closes any open MJPEG stream so it is not left idle.
			lostFocus();
			
			String strUrl = null;
			// Without a token the user name and password go in the query string; with one, the
			// auth template is used.
			if (hi._strSessionKey == null)
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			else
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE_AUTH, getCamInstance(), hi._strSessionKey);
			
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown, null, hi._headers, null);
			// Only a failure that was not caused by thread interruption closes the shared
			// HostInfo, and it does so under the same lock getAuthKey uses.
			if (bitmap == null && !Thread.currentThread().isInterrupted())
			{
				synchronized (hi)
				{
					hi.close();
				}
			}
			return bitmap;
		}
		else if (_is == null)
		{
			String strUrl = null;
			if (hi._strSessionKey == null)
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			else
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG_AUTH, getCamInstance(), hi._strSessionKey);

			try
			{
				// Opens the MJPEG socket once. _s and _is stay set until lostFocus, so later
				// foreground calls skip this block and read the next frame from the same stream.
				// If opening throws, _is stays null and the call returns null.
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), hi._headers, WebCamUtils.READ_TIMEOUT, (String)null, true);
				_is = _s.getInputStream();
				
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		Bitmap bitmap = null;
		if (_is != null)
		{
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			try
			{
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, nScaleDown, endMarker, null, 0);
			}
			catch (Exception e)
			{
			}
			
			// A failed read or an interrupt closes the stream, so the next foreground call
			// reconnects.
			if (bitmap == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		if (bitmap == null && !Thread.currentThread().isInterrupted())
		{
			synchronized (hi)
			{
				// Foreground failures close the host entry by URL root, not through hi.
				HostInfo.close(m_strUrlRoot);
			}
		}
		return bitmap;
	}
	/**
	 * Foreground stream state, owned by this instance and used without locking.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte [] endMarker;
	
	/**
	 * Called at the start of every background fetch and after any failed frame read. Both fields
	 * are nulled so getBitmap opens a new stream next time.
	 */
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Tells callers that background and foreground fetches take different paths in getBitmap.
		return true;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		// Calls getAuthKey first so _miscString and _headers are set; credentials also go in the
		// query string. Success means a non-null response that does not contain "Error".
		HostInfo hi = getAuthKey();
		String strUrl = m_strUrlRoot + hi._miscString + String.format("/?view=request&request=control&id=%1$s&control=presetHome&user=%2$s&pass=%3$s", getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000, null);
		return str != null && !str.contains("Error");
	}

	@Override
	public boolean gotoPreset(int nPreset)
	{
		HostInfo hi = getAuthKey();
		// %2$d takes the preset number; user and password move to positions 3 and 4.
		String strUrl = m_strUrlRoot + hi._miscString + String.format("/?view=request&request=control&id=%1$s&control=presetGoto&preset=%2$d&user=%3$s&pass=%4$s", getCamInstance(), nPreset, getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000, null);
		return str != null && !str.contains("Error");
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		HostInfo hi = getAuthKey();

		String strUrl = null;
		// Any other direction leaves strUrl null, so nothing is sent and false is returned.
		switch (panDirection)
		{
			case Left: strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=moveConLeft&xge=75&yge=75&user=%2$s&pass=%3$s"; break;
			case Right: strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=moveConRight&xge=75&yge=75&user=%2$s&pass=%3$s"; break;
			case Up: strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=moveConUp&xge=75&yge=75&user=%2$s&pass=%3$s"; break;
			case Down: strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=moveConDown&xge=75&yge=75&user=%2$s&pass=%3$s"; break;
		}

		boolean b = false;
		if (strUrl != null)
		{
			// All four templates are formatted after the switch with one shared argument list.
			strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000, null);
			b = str != null && !str.contains("Error");
		}
		return b;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		HostInfo hi = getAuthKey();

		String strUrl = m_strUrlRoot + hi._miscString + String.format("/?view=request&request=control&id=%1$s&control=moveStop&xge=75&yge=75&user=%2$s&pass=%3$s", getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000, null);
		// Only checks that a response arrived. Unlike panKeyDown, a body containing "Error" still
		// counts as success.
		return str != null;
	}

	
	@Override
	public boolean zoomKeyDown(final CameraInterface.ZOOM nZooming)
	{
		HostInfo hi = getAuthKey();
		
		String strUrl = null;
		String strUrl2 = null;
		boolean b = false;
		// Each direction sends a relative zoom step followed by a continuous zoom request; any
		// other value sends nothing and returns false.
		switch (nZooming)
		{
			case OUT:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=zoomRelWide&yge=30&user=%2$s&pass=%3$s";
				strUrl2 = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=zoomConWide&yge=75&user=%2$s&pass=%3$s";
				break;
			case IN:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=zoomRelTele&yge=30&user=%2$s&pass=%3$s";
				strUrl2 = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=zoomConTele&yge=75&user=%2$s&pass=%3$s";
				break;
		}
		if (strUrl != null)
		{
			strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000, null);
			if (str != null)
			{
				b = true;
			}
		}
		if (strUrl2 != null)
		{
			strUrl2 = String.format(strUrl2, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String str = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), hi._headers, 15000, null);
			// The result depends only on the second request and overwrites the first one's.
			b = str != null;
		}
		return b;
	}
	

	@Override
	public com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		HostInfo hi = getAuthKey();
		
		String strUrl = null;
		// Labels that are not in g_extraLabels leave strUrl null and return false.
		switch (extraLabel)
		{
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=focusRelNear&yge=20&user=%2$s&pass=%3$s";
				break;
			case AUTO_FOCUS:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=focusAuto&yge=20&user=%2$s&pass=%3$s";
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=focusRelFar&yge=20&user=%2$s&pass=%3$s";
				break;
				
			case IRIS_DECR:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=irisRelClose&yge=20&user=%2$s&pass=%3$s";
				break;
			case AUTO_IRIS:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=irisAuto&yge=20&user=%2$s&pass=%3$s";
				break;
			case IRIS_INCR:
				strUrl = m_strUrlRoot + hi._miscString + "/?view=request&request=control&id=%1$s&control=irisRelOpen&yge=20&user=%2$s&pass=%3$s";
				break;
		}

		boolean b = false;
		if (strUrl != null)
		{
			strUrl = String.format(strUrl, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hi._headers, 15000, null);
			b = (str != null && !str.contains("Error"));
		}
		return b;		
	}


	/**
	 * Passes make, model and CAPABILITIES to the base stub and supplies setup guidance through
	 * getComment.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public String getComment()
		{
			return "For v1.3.1 and older. Enter camera 'mid' into Ch.# field. Use 'plain' authentication.";
		}
	}

	/**
	 * Lists one more make/model pair that maps to this driver's CAMERA_MAKE_MODEL.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("AViaLLe", "AViaLLe Video Server", CAMERA_MAKE_MODEL),
		};
	}
}
