/*
 * Loads a still image for an Alaska traffic camera. For custom-call cameras, a mapped instance
 * value that is a plain http URL is downloaded directly. Otherwise this camera's record is found
 * in a JSON event feed by its instance name, and the image URL inside it is unescaped and
 * downloaded. Non-custom cameras fall through to the generic base class, and delayIfNeeded runs
 * after either custom path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsAk extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}
	}

	public CameraTrafficCamsUsAk(Context context,CameraProviderInterface cameraProvider,String name)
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
			
			String camInstanceUrl=rootUrlInfo._camInstances.get(getCamInstance());
			if (camInstanceUrl.startsWith("http://"))
			{
				image=WebCamUtils.loadWebCamBitmapManual(camInstanceUrl,getUsername(),getPassword(),scaleDown);
			}
			else	
			{
				String json=WebCamUtils.loadWebCamTextManual("http://511.alaska.gov/alaska511/mappingcomponent/getAllEvents?eventList=camera",null,null,15000);
	
				// The record is cut from the instance name to the next "},", so the image URL must
				// appear inside that slice to be found.
				String cameraStr=StringUtils.getValueBetween(json,getCamInstance(),"},");
				// "imageurl":"https:\/\/images.dot.alaska.gov\/cctv\/southcentral\/Chickaloon_1.jpg"}
	
				String value=StringUtils.getValueBetween(cameraStr,"\"imageurl\":\"","\"");
				if (value!=null)
				{
					value=value.replace("\\/","/");
					image=WebCamUtils.loadWebCamBitmapManual(value,getUsername(),getPassword(),scaleDown);
				}
			}
			
			// Runs even when no image was loaded, so failed custom lookups are paced as well.
			delayIfNeeded(image,bForeground);
			return image;
		}
		else
			return super.getBitmap(width,height,bForeground);
	}
	
}
