/*
 * Korean cameras hosted on roadplus become generic RTSP-over-UDP ffmpeg cameras whose real stream
 * URL is looked up when needed; other sites use the generic provider. The lookup reads a site-wide
 * JSON layer kept in static fields shared by all cameras. Each resolved URL is stored in
 * LastBitmapCache.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsKorea extends CameraTrafficCamsGeneric {
	static String g_htmlLastAjax;
	static long g_lLastAjaxLoad;

	public
	CameraTrafficCamsKorea(Context c, CameraProviderInterface provider, String strRootUrl) {
		super(c, provider, strRootUrl);
	}

	public static class GetRealUrlKorea implements CameraStubRtsp.GetRealUrl {
		String _strCamId;

		public GetRealUrlKorea(String strCamId) {
			_strCamId = strCamId;
		}

		@Override
		public String getRtspUrl(CameraInterface cam, String str) {
			// A URL already resolved for the same input is returned without touching the network.
			String strUrl = LastBitmapCache.getRealUrl(str);
			if (strUrl == null) {
				if (g_htmlLastAjax == null
					|| System.currentTimeMillis() - g_lLastAjaxLoad > 86400000)
				{
					synchronized (CameraTrafficCamsKorea.class) {
						// A null page leaves g_htmlLastAjax null, so the next lookup tries again;
						// a good page is reused for 86400000 ms, one day.
						if (g_htmlLastAjax == null
							|| System.currentTimeMillis() - g_lLastAjaxLoad > 86400000)
						{
							g_htmlLastAjax = WebCamUtils.loadWebCamTextManual(
								"http://www.roadplus.co.kr/main/selectGisDbLayerAjax.do?stype=cctv&loadno=0",
								null, null, 15000);
							g_lLastAjaxLoad = System.currentTimeMillis();
						}
					}
				}
				String strAjax = g_htmlLastAjax, strBlock;
				if (strAjax == null)
					return null;

				// Camera id 15 takes the text after camrid":15, up to the next }, then the
				// filepath value inside it.
				strBlock = StringUtils.getValueBetween(
					strAjax, String.format("camrid\":%1$s,", _strCamId), "}");
				strUrl = StringUtils.getValueBetween(strBlock, "filepath\":\"", "\"");

				// Only found URLs are cached, so a miss is retried on the next call.
				if (strUrl != null)
					LastBitmapCache.putRealUrl(str, strUrl);
			}
			return strUrl;
		}
	}

	public static class
	CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public
		CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}

		@Override
		public CameraInterface createCamera(Context c,
											 String strModel, String strRootUrl,
											 String strUser, String strPass, String strCamInstance) {
			CameraInterface cam = null;
			TrafficCamUtils.RootUrlInfo rui = getRootUrls(c).get(strRootUrl);
			if (rui != null) {
				String strCamUrlRoot = buildUrlRoot(rui, strCamInstance);
				if (StringUtils.contains(strCamUrlRoot, "www.roadplus.co.kr")) {
					String strCamId = rui._camInstances.get(strCamInstance);
					CameraProviderInterface provider = CameraFactory.getSingleton()
						.getProvider(" Generic RTSP over UDP");
					CameraGenericUrlFfmpeg genericFfmpeg
						= new CameraGenericUrlFfmpeg(provider, strCamUrlRoot, strUser, strPass);
					genericFfmpeg.setInterfaceGetRealUrl(new GetRealUrlKorea(strCamId));
					cam = genericFfmpeg;
				}
			}
			if (cam == null)
				cam = super.createCamera(c, strModel, strRootUrl, strUser, strPass, strCamInstance);
			return cam;
		}
	}
}
