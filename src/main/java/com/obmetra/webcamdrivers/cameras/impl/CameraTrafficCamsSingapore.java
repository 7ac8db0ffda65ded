/*
 * Fetches a still image for one Singapore traffic camera using two requests. It loads the camera
 * listing page named by the root URL info and reads the current image suffix that follows this
 * camera's id. It then downloads the JPEG whose name is built from the id and that suffix. The
 * generic traffic-cam base class supplies the root info, the instance-to-id map, scaling,
 * credentials and pacing.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsSingapore extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}
	}

	public CameraTrafficCamsSingapore(Context context,CameraProviderInterface cameraProvider,String name)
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

		// The page load waits up to 15000 ms. A null page skips all parsing and returns null.
		String html=WebCamUtils.loadWebCamTextManual(String.format("https://onemotoring.lta.gov.sg/content/onemotoring/home/driving/traffic_information/traffic-cameras/%1$s.html",rootUrlInfo._strRootUrl),null,null,15000);
		if (html!=null)
		{
			String cameraId=rootUrlInfo._camInstances.get(getCamInstance());
			
			// The suffix is the text between "/images/<id>_" and ".jpg" in the page. For example,
			// id 1701 with "/images/1701_abc.jpg" gives "abc".
			String value=StringUtils.getValueBetween(html,"/images/"+cameraId+"_",".jpg");
			if (value!=null)
			{
				String imgUrl=String.format("https://www.mytransport.sg/trafficsmart/images/%1$s_%2$s.jpg",cameraId,value);
				
				int scaleDown=getScaleState().getScaleDown(bForeground);
				image=WebCamUtils.loadWebCamBitmapManual(imgUrl,getUsername(),getPassword(),scaleDown);
				// Only reached when a suffix was found, so a page without one returns null with no
				// delay.
				delayIfNeeded(image,bForeground);
			}
		}

		return image;
	}
	
}
