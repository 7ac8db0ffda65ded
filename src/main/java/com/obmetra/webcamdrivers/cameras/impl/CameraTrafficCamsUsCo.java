/*
 * Loads a still image for a Colorado traffic camera. For custom-call cameras whose root URL is the
 * GraphQL endpoint, the JSON response is cached per host in HostInfo for 15 minutes. Every camera
 * sharing that endpoint finds its own image URL by its mapped id inside the shared response. Other
 * custom-call cameras download their root URL directly, and non-custom cameras use the generic
 * base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraTrafficCamsUsCo extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}
	}

	public CameraTrafficCamsUsCo(Context context,CameraProviderInterface cameraProvider,String name)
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
			int scaleDown=getScaleState().getScaleDown(bForeground);
			
			String url=getUrlRoot();
			if (rootUrlInfo._strRootUrl.startsWith("https://www.cotrip.org/api/graphql?"))
			{
				HostInfo hostInfo=HostInfo.getHostInfo(rootUrlInfo._strRootUrl,getClass());
				
				String json=hostInfo._miscString;
				// 15*60*1000 is 900000 ms, and the cached JSON is reused while it is younger than
				// that. A failed reload leaves the cached string and its time unchanged for later
				// calls.
				if (json==null||(System.currentTimeMillis()-hostInfo._miscTime)>(15*60*1000))
				{
					json=WebCamUtils.loadWebCamTextManual(rootUrlInfo._strRootUrl,null,null,15000);
					if (json!=null)
					{
						hostInfo._miscString=json;
						hostInfo._miscTime=System.currentTimeMillis();
					}
				}
				
				// The slice from "uri":"camera/<id>" to the next "}" is taken as this camera's
				// object, and its "url" field is the image link.
				String substr=StringUtils.getValueBetween(json,"\"uri\":\"camera/"+rootUrlInfo._camInstances.get(getCamInstance())+"\"","}");
				String value=StringUtils.getValueBetween(substr,"\"url\":\"","\"");
				if (value!=null)
				{
					image=WebCamUtils.loadWebCamBitmapManual(value,getUsername(),getPassword(),scaleDown);
				}
			}
			else	
			{
				// The url here is the root returned by getUrlRoot, downloaded as the image itself.
				image=WebCamUtils.loadWebCamBitmapManual(url,getUsername(),getPassword(),scaleDown);
			}
			
			delayIfNeeded(image,bForeground);
			return image;
		}
		else
			return super.getBitmap(width,height,bForeground);
	}
	
}
