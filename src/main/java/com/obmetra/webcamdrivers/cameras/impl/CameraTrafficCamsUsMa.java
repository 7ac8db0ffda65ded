/*
 * Loads a still image for a Massachusetts traffic camera from a shared JSON feed. For custom-call
 * cameras, the feed is cached in the HostInfo for this site and class and refreshed once it is
 * over two minutes old. Both the fetch and the scan run while holding that HostInfo's lock, so
 * cameras of the same site share one download. The camera is matched by trimmed name, and the
 * foreground flag chooses between two JPEG links. Non-custom cameras use the generic base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraTrafficCamsUsMa extends CameraTrafficCamsGeneric
{
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}
	}

	public CameraTrafficCamsUsMa(Context context,CameraProviderInterface cameraProvider,String name)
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

		int scaleDown=getScaleState().getScaleDown(bForeground);
		if (rootUrlInfo._call==TrafficCamUtils.CALL.CUSTOM)
		{
			HostInfo hostInfo=HostInfo.getHostInfo(m_strSiteName,getClass());
			String value=null;
			synchronized (hostInfo)
			{
				// 2*60*1000 is 120000 ms. A failed fetch keeps any older cached feed, which is
				// still scanned below.
				if (hostInfo._miscString==null||(System.currentTimeMillis()-hostInfo._miscTime)>(2*60*1000))
				{
					try
					{
						// The feed request uses HTTP version "1.1" on this thread only. The
						// finally block sets "1.0" back even if loading throws.
						WebCamUtils.setThreadLocalHttpVersion("1.1");
						
						String json=WebCamUtils.loadWebCamTextManual("https://dotfeeds.state.ma.us/api/trafficland1?type=json",null,null,15000);
						if (json!=null)
						{
							hostInfo._miscString=json;
							hostInfo._miscTime=System.currentTimeMillis();
						}
					}
					finally
					{
						WebCamUtils.setThreadLocalHttpVersion("1.0");
					}
				}
	
				if (hostInfo._miscString!=null)
				{
					String camName=m_strCamInstance.trim();
					
					// ptr is passed to each getValueBetween call, so successive passes walk the
					// feed one record at a time, starting at each "{"mdotId":" marker.
					Ptr<Integer> ptr=new Ptr<Integer>(0);
					for (;;)
					{
						String subStr=StringUtils.getValueBetween(hostInfo._miscString,"{\"mdotId\":\"","}},",ptr);
						if (subStr==null)
							break;
						String thisName=StringUtils.getValueBetween(subStr,"\"name\":\"","\"");
						if (thisName!=null)
							thisName=thisName.trim();
						
						// Both names are trimmed before comparing. A record with no name gives a
						// null thisName, which is compared as it stands.
						if (StringUtils.equals(camName,thisName))
						{
							if (bForeground)
								value=StringUtils.getValueBetween(subStr,"\"hugeJpeg\":\"","\"");
							else
								value=StringUtils.getValueBetween(subStr,"\"fullJpeg\":\"","\"");
							break;
						}
						
						// A negative position ends the scan, so the loop stops at a match, at a
						// missing record or here.
						if (ptr.get()<0)
							break;
					}
					
				}
			}
			
			if (value!=null)
			{
				// \u0026 -> &
				value=value.replaceAll("\\\\u0026","&");
				
				// The image itself is requested without credentials.
				image=WebCamUtils.loadWebCamBitmapManual(value,null,null,scaleDown);
			}
			
			delayIfNeeded(image,bForeground);
			return image;
		}
		else
			return super.getBitmap(width,height,bForeground);
	}
	
}
