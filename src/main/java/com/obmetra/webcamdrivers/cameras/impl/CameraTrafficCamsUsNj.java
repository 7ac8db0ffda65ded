/*
 * Creates New Jersey traffic cameras and resolves their HLS stream links. createCamera first tries
 * a specific driver for the root URL. For roots containing "511nj.org" it builds a
 * CameraGenericUrlFfmpeg whose GetRealUrlUsNj reads the stream from a JSON feed, and anything else
 * uses generic creation. The root URL carries the feed address before "#" and the camera id after
 * it. The stream link is cached per root URL, but a fresh token is fetched and appended on each
 * call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsNj extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}

		@Override
		public CameraInterface createCamera(Context context,String siteName,String provider,String username,String password,String instance)
		{
			CameraInterface cameraInterface=null;
			
			TrafficCamUtils.RootUrlInfo rootUrlInfo=getRootUrls(context).get(provider);
			if (rootUrlInfo!=null)
			{
				String urlRoot=buildUrlRoot(rootUrlInfo,instance);
				
				// A specific driver matching the root, when one is found, takes precedence over
				// the video path.
				cameraInterface=CameraGenericUrlImage.findSpecificDriverIfPossible(siteName,urlRoot,username,password,null);

				if (cameraInterface==null)
				{
					if (StringUtils.contains(urlRoot,"511nj.org"))
					{
						// The provider is looked up by its exact name, leading space included.
						CameraProviderInterface genericVideoProviderHls=CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
						cameraInterface=new CameraGenericUrlFfmpeg(genericVideoProviderHls,urlRoot,username,password);
						
						// setGetRealUrl only
						((CameraGenericUrlFfmpeg)cameraInterface).setInterfaceGetRealUrl(new GetRealUrlUsNj());
					}
				}
			}
		
			if (cameraInterface==null)
				cameraInterface=super.createCamera(context,siteName,provider,username,password,instance);
			
			return cameraInterface;
		}
	}

	public CameraTrafficCamsUsNj(Context context,CameraProviderInterface cameraProvider,String name)
	{
		super(context,cameraProvider,name);
	}

/////////////////////////////
// Video
/////////////////////////////

	public static class GetRealUrlUsNj implements CameraStubRtsp.GetRealUrl
	{
		@Override
		public String getRtspUrl(CameraInterface cameraInterface,String rootUrl)
		{
			String cameraId=StringUtils.getValueBetween(rootUrl,"#",null);
			
			String jsonUrl=StringUtils.getValueBetween(rootUrl,null,"#");

			String videoLink=LastBitmapCache.getRealUrl(rootUrl);
			if (videoLink==null)
			{
				String json=WebCamUtils.loadWebCamTextManual(jsonUrl,cameraInterface.getUsername(),cameraInterface.getPassword(),WebCamUtils.getFirefoxRequestHeader(),15000);

				if (json!=null)
				{
					// the camera's URL comes shortly before its cameraid
				    int jsonEnd=json.indexOf(String.format("\"cameraid\":%1$s,",cameraId));
					if (jsonEnd>=0)
					{
					    // Looks back at most 120 characters from the cameraid key, clamped at 0,
					    // so the URL field must lie in that window. For example, a key at index
					    // 300 searches 180 to 300.
					    int jsonStart=Math.max(0,jsonEnd-120);

						String cameraChunk=json.substring(jsonStart,jsonEnd);
					    videoLink=StringUtils.getValueBetween(cameraChunk,"\"URL\":\"","\"");
						if (videoLink!=null)
						{
							// Only the first occurrence of the old host path is replaced, and the
							// rewritten link is what gets cached.
							videoLink=videoLink.replaceFirst("njtpk-wink.xcmdata.org/turnpike","wink.njta.com/media/public");
							LastBitmapCache.putRealUrl(rootUrl,videoLink);
						}
					}
				}
				
			}
			
			// The token request runs on every call, whether the link was cached or just found, so
			// each returned link carries a fresh otp value.
			if (videoLink!=null)
			{
				String otpToken=null;
				
				String AW_COOKIE_URL="https://511nj.org/api/client/camera/getHlsToken?Id=2&rnd=202012282145";
				String json=WebCamUtils.loadWebCamTextManual(AW_COOKIE_URL,null,null,15000);
				
				if (json!=null)
				{
				    otpToken=StringUtils.getValueBetween(json,"\"Token\":\"","\"");
				}
				
				// Without a token, the link is returned with no query appended.
				if (otpToken!=null)
					videoLink=videoLink+"?otp="+otpToken;
			}
			
			return(videoLink);
		}
	}
}
