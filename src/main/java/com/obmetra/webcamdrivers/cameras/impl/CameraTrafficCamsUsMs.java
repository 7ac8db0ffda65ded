/*
 * Loads a still image for a Mississippi traffic camera. Custom-call cameras fetch a camera-site
 * page keyed by the mapped instance value, read the image source assigned to javaimgsrc and
 * request a larger size of it. Non-custom cameras use the generic base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMs extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}
	}

	public CameraTrafficCamsUsMs(Context context,CameraProviderInterface cameraProvider,String name)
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
			String camInstanceUrl=rootUrlInfo._camInstances.get(getCamInstance());
			
			int scaleDown=getScaleState().getScaleDown(bForeground);
			
			String html=WebCamUtils.loadWebCamTextManual(String.format("https://www.mdottraffic.com/mapbubbles/camerasite.aspx?site=%1$s",camInstanceUrl),null,null,15000);
			
			// Any exception inside the try is caught and ignored, so image stays null and the
			// delay below still runs.
			try
			{
				String tempStr=StringUtils.getValueBetween(html,"javaimgsrc = \"","\"");
				if (tempStr!=null)
				{
					// Swaps the size text in the URL, so ".../352x240/x.jpg" becomes
					// ".../640x480/x.jpg". A URL without that text is used unchanged.
					String camUrl=tempStr.replace("352x240","640x480");
					
					image=WebCamUtils.loadWebCamBitmapManual(camUrl,null,null,scaleDown);
				}
			}
			catch (Exception ex)
			{
			}
			
			delayIfNeeded(image,bForeground);
		}
		else
			image=super.getBitmap(width,height,bForeground);
		
		return image;
	}
	
}
