/*
 * Loads a still image for a Montana traffic camera. It scans one camera summary page for the image
 * name that begins with "Vid-" plus the mapped instance value, then downloads that file from the
 * images folder. Non-custom cameras use the generic base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMt extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}
	}

	public CameraTrafficCamsUsMt(Context context,CameraProviderInterface cameraProvider,String name)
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
			
			String html=WebCamUtils.loadWebCamTextManual("http://rwis.mdt.mt.gov/scanweb/SWCameraSummary.asp?Pageid=CamSummary",null,null,15000);
			
			// Exceptions here, such as from a null page or a missing ".jpg" after the match, are
			// swallowed and leave image null.
			try
			{
				// The text from "Vid-<value>" through the next ".jpg" names the file, for example
				// "Vid-123abc.jpg". Only a match after index 0 is used.
				int start=html.indexOf("Vid-"+camInstanceUrl);
				if (start>0)
				{
					int end=html.indexOf(".jpg",start);
					String camUrl=html.substring(start,end)+".jpg";
					image=WebCamUtils.loadWebCamBitmapManual("http://rwis.mdt.mt.gov/ScanWeb/Wx/images/"+camUrl,getUsername(),getPassword(),scaleDown);
				}
			}
			catch (Exception ex)
			{
			}
			
			// Runs on every custom-call path, whether or not an image was found.
			delayIfNeeded(image,bForeground);
		}
		else
			image=super.getBitmap(width,height,bForeground);
		
		return image;
	}
	
}
