/*
 * Finds the real address of a camera behind dynamic-DNS or forwarding services.
 * getRealUrlRootForHttp302Redirect chooses by host substring whether to probe for an HTTP
 * redirect, and falls back to getRealUrlBySiteRedirect. That fallback downloads the page and cuts
 * the target out of HTML or script text for a second group of hosts. Both public methods return
 * the input URL when nothing is found. They read WebCamUtils' last response and toggle its shared
 * allow-redirect flag.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.List;

public class RedirectUtils
{

	/**
	 * Returns null unless the last response status is 301, 302 or 303 with a Location header. A
	 * Location that begins with the root URL, such as a path on the same host, also counts as no
	 * redirect.
	 */
	static String handleHttp302Redirect(String strRootUrl)
	{
		String strNewUrl = null;
		List<Header> headers = WebCamUtils.getHeaders(strRootUrl, null, null, null, null);
		// The status is read from WebCamUtils' last response, so it must follow the header request
		// with no other request in between.
		int uResp = WebCamUtils.getLastUrlResponse().getStatusCode();
		if ((uResp == 302 || uResp == 301 || uResp == 303) && headers != null)
		{
			String strLocation = WebCamUtils.getHeaderValue(headers, "Location");
			if (strLocation != null && strLocation.startsWith(strRootUrl) == false)
			{
				strNewUrl = CameraUtils.fixUrlRoot(strLocation);
			}
		}

		return strNewUrl;
	}

	public static String getRealUrlRootForHttp302Redirect(String strRootUrl)
	{
		String strNewUrl = null;

		// Hosts containing ".dns." are returned as given with no request, which also skips the
		// site-redirect fallback.
		if (strRootUrl.contains(".dns."))
		{
			// dynamic ddns site
			strNewUrl = strRootUrl;
		}
		else if (strRootUrl.contains("ddns.iview-ddns.com") || strRootUrl.contains("ddns.specoddns.net") 
			|| strRootUrl.contains("everfocusddns.com") || strRootUrl.contains(".vivtron.in")
			|| strRootUrl.contains(".nwsvr.com") || strRootUrl.contains(".nwsvr1.com")
			|| strRootUrl.contains(".level1dns") || strRootUrl.contains(".gocam.so") 
			|| strRootUrl.contains(".ddns-tvr.net") || strRootUrl.contains(".ipcam.hk")
			|| strRootUrl.contains(".ipcam.so") || strRootUrl.contains(".ipcamhk.com")
			|| strRootUrl.contains(".watch-bot.net") || strRootUrl.contains(".easyn.hk")
			|| strRootUrl.contains(".suneyes.hk") || strRootUrl.contains(".my-ipcam.com")
			|| strRootUrl.contains(".mybrickcom.com") || strRootUrl.contains(".tenvis.info")
			|| strRootUrl.contains(".mytenvis.com") || strRootUrl.contains(".goodcam.net")
			|| strRootUrl.contains(".vipcam.org") || strRootUrl.contains(".p2pipc.com")
			|| strRootUrl.contains(".ddns.net") 
			|| strRootUrl.contains(".supracam.net") || strRootUrl.contains(".kaicong.info")
			|| strRootUrl.contains(".ddnsfree.com")
			)
		{
			strNewUrl = handleHttp302Redirect(strRootUrl);
			// Only this host group records CUSTOM_HTTP_STATUS_CODE_REDIRECT_SERVICE_FAILED when no redirect is found; the no-ip
			// branch leaves the response as it is.
			if (strNewUrl == null)
				WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_REDIRECT_SERVICE_FAILED, 0, null);
		}
		else if (strRootUrl.contains(".no-ip.org") || strRootUrl.contains(".no-ip.biz"))
		{
			strNewUrl = handleHttp302Redirect(strRootUrl);
		}
		
		// The page-scraping fallback runs for every host not resolved above, including
		// ".vipcam.org" when its HTTP redirect probe found nothing.
		if (strNewUrl == null)
		{
			strNewUrl = getRealUrlBySiteRedirect(strRootUrl);
		}
		
		return strNewUrl != null ? strNewUrl : strRootUrl;
	}
	
	public static String getRealUrlBySiteRedirect(String strRootUrl)
	{
		String strNewUrl = null;

		if (strRootUrl.contains(".homeip.net") || strRootUrl.contains(".hopto.org"))
		{
			boolean bAllowRedirect = WebCamUtils.getAllowRedirect();
			// When redirects are already disabled nothing is loaded and the root URL is returned.
			if (bAllowRedirect)
			{
				// Automatic redirects are turned off so the frame page itself is loaded, then the
				// previous setting is restored.
				WebCamUtils.setAllowRedirect(false);
				String strText = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
				WebCamUtils.setAllowRedirect(bAllowRedirect);
				String strMatch = "frame src=\"";
				strNewUrl = StringUtils.getValueBetween(strText, strMatch, "\"");
			}
		}
		else if (strRootUrl.contains(".vipcam.org") || strRootUrl.contains(".ipcpnp.com"))
		{
			String strText = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
			String strMatch = "window.location='";
			strNewUrl = StringUtils.getValueBetween(strText, strMatch, "'");
		}
		else if (strRootUrl.contains(".cam.trendnetcloud.com"))
		{
			String strText = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
			String strMatch = "src=\"";
			String strNewRelativeUrl = StringUtils.getValueBetween(strText, strMatch, "\"");
			
			if (strNewRelativeUrl != null)
			{
				// so remove the file name
				int iLastForward = strNewRelativeUrl.lastIndexOf("/");
				// Keeps the text before the last '/', dropping the file name; a src without '/'
				// makes substring(0, -1) throw.
				strNewRelativeUrl = strNewRelativeUrl.substring(0, iLastForward);
				strNewUrl = strNewRelativeUrl;
			}
		}
		else if (strRootUrl.contains("www.samsungipolis.com"))
		{
			String strText = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
			String strMatch = "0;url=";
			strNewUrl = StringUtils.getValueBetween(strText, strMatch, "\"");
		}
		else if (strRootUrl.contains("www.hik-online.com") || strRootUrl.contains("www.hiddns.com"))
		{
			String strText = WebCamUtils.loadWebCamTextManual(strRootUrl, null, null, 15000);
			String strMatch = "var url='";
			strNewUrl = StringUtils.getValueBetween(strText, strMatch, "'");
		}
		
		// Only scraped targets pass through fixUrlRoot; the input URL is returned untouched.
		if (strNewUrl != null)
			strNewUrl = CameraUtils.fixUrlRoot(strNewUrl);		
		
		return strNewUrl != null ? strNewUrl : strRootUrl;
	}
	
}
