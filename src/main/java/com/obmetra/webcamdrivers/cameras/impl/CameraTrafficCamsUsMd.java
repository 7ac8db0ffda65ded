/*
 * Serves Maryland traffic cameras as either video or stills. The provider's createCamera builds an
 * ffmpeg video camera for roots on the state chart site and attaches GetRealUrlUsMd, which scrapes
 * the stream link from the camera page. Any other root falls back to generic creation. For stills,
 * custom-call cameras on the county ATMS site read a capture name from the page and download the
 * JPEG with browser-like headers; all other cameras use the base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsMd extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}

		/**
		 * A video camera is returned only when this provider has root info and the built root
		 * contains the chart host. Otherwise, including for unknown providers, super.createCamera
		 * decides.
		 */
		@Override
		public CameraInterface createCamera(Context context,String siteName,String provider,String username,String password,String instance)
		{
			CameraInterface cameraInterface=null;
			
			TrafficCamUtils.RootUrlInfo rootUrlInfo=getRootUrls(context).get(provider);
			if (rootUrlInfo!=null)
			{
				String urlRoot=buildUrlRoot(rootUrlInfo,instance);
				
				if (StringUtils.contains(urlRoot,"chart.maryland.gov"))
				{
					// The provider is looked up by its exact registered name, leading space
					// included.
					CameraProviderInterface genericVideoProvider=CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
					cameraInterface=new CameraGenericUrlFfmpeg(genericVideoProvider,urlRoot,username,password);
					
					// setGetRealUrl only 
					((CameraGenericUrlFfmpeg)cameraInterface).setInterfaceGetRealUrl(new GetRealUrlUsMd());
				}
			}

			if (cameraInterface==null)
				cameraInterface=super.createCamera(context,siteName,provider,username,password,instance);
			
			return cameraInterface;
		}

	}

	public CameraTrafficCamsUsMd(Context context,CameraProviderInterface cameraProvider,String name)
	{
		super(context,cameraProvider,name);
	}

/////////////////////////////
// CameraInterface
/////////////////////////////

	@Override
	public Bitmap getBitmap(int width,int height,boolean bForeground)
	{
		Bitmap image=null;
		TrafficCamUtils.RootUrlInfo rootUrlInfo=getRootInfo();
		if (rootUrlInfo==null)
			return null;

		if (rootUrlInfo._call==TrafficCamUtils.CALL.CUSTOM)
		{
			String urlRoot=getUrlRoot();
			// Only ATMS roots are handled here. Other custom-call roots drop through to
			// super.getBitmap at the end.
			if (urlRoot.contains("atms.montgomerycountymd.gov"))
			{
				String cameraName=null;
				String html=WebCamUtils.loadWebCamTextManual(urlRoot,null,null,15000);
				if (html!=null)
					cameraName=StringUtils.getValueBetween(html,"/jpgcap/capture/",".");
	
				// The URL joins the capture name from the page with the mapped instance value. For
				// example, "/jpgcap/capture/cam12." gives "cam12", and the file becomes
				// "cam12.<value>.jpg".
				String url=String.format("http://atms.montgomerycountymd.gov/jpgcap/capture/%1$s.%2$s.jpg",cameraName,rootUrlInfo._camInstances.get(m_strCamInstance));
				
				int scaleDown=getScaleState().getScaleDown(bForeground);
				
				// The headers are built once per camera object and reused, so Referer stays set to
				// the root URL seen on first use.
				if (m_headers==null)
				{
					m_headers=new ArrayList<Header>();
					m_headers.add(new Header("Accept","image/webp,*/*;q=0.8"));
					m_headers.add(new Header("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
					m_headers.add(new Header("Referer",urlRoot));
				}
				
				// The image is sent without credentials, and the redirect list and requested ETag
				// are passed as null.
				image=WebCamUtils.loadWebCamBitmapManual(url,null,null,scaleDown,null/* redirectList */,m_headers,null /* requestedEtag */);
				
				delayIfNeeded(image,bForeground);
				return image;
			}
		}
		
		return super.getBitmap(width,height,bForeground);
	}
	
/////////////////////////////
// Video
/////////////////////////////

	public static class GetRealUrlUsMd implements CameraStubRtsp.GetRealUrl
	{
		/**
		 * Returns null when the page has no "src:" followed by a tab and an https link, and
		 * nothing is cached in that case. A found link is cached under the root URL.
		 */
		@Override
		public String getRtspUrl(CameraInterface cameraInterface,String rootUrl)
		{
			// stream link is cached per page url; otherwise scraped from the camera page
			String videoLink=LastBitmapCache.getRealUrl(rootUrl);
			if (videoLink==null)
			{
				// The page load uses the camera's credentials and a browser request header,
				// waiting up to 15000 ms.
				String html=WebCamUtils.loadWebCamTextManual(rootUrl,cameraInterface.getUsername(),cameraInterface.getPassword(),WebCamUtils.getFirefoxRequestHeader(),15000);
				
				// just search directly for "src:<tab>'https://"
				String str=StringUtils.getValueBetween(html,"src:\t'https://","'");
				if (str!=null)
				{
					videoLink="https://"+str;
					LastBitmapCache.putRealUrl(rootUrl,videoLink);
				}
			}
			return(videoLink);
		}
	}
}
