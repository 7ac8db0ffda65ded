/*
 * Shows a Missouri traffic camera by handing it off to a video driver once its stream link is
 * known. On the first custom-call getBitmap, the camera page is scraped for the loadVideo link
 * inside this camera's player block. A CameraGenericUrlFfmpeg is then created and kept in
 * _videoDriver, and later getBitmap, lostFocus and logout calls are forwarded to it. Non-custom
 * cameras use the generic base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMo extends CameraTrafficCamsGeneric
{
	/**
	 * Stays null until a stream link is found. Once set, getBitmap delegates to it before any root
	 * lookup, and nothing in this class clears it.
	 */
	CameraGenericUrlFfmpeg _videoDriver;
	
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
	{
		public CameraProvider(String make,String model)
		{
			super(make,model);
		}
	}

	public CameraTrafficCamsUsMo(Context context,CameraProviderInterface cameraProvider,String name)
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
		
		// Checked first, so an active video driver skips the page fetch entirely.
		if (_videoDriver!=null)
			return _videoDriver.getBitmap(width,height,bForeground);
		
		TrafficCamUtils.RootUrlInfo rootUrlInfo=getRootInfo();
		if (rootUrlInfo==null)
			return null;

		if (rootUrlInfo._call==TrafficCamUtils.CALL.CUSTOM)
		{
			String html=WebCamUtils.loadWebCamTextManual(rootUrlInfo._strRootUrl,null,null,15000);
			
			// the player block for this camera passes the stream link to loadVideo('...')
			String playerBlock=StringUtils.getValueBetween(html,String.format("'plr%1$s'",rootUrlInfo._camInstances.get(getCamInstance())),"');</script>");
			
			String videoUrl=StringUtils.getValueBetween(playerBlock,"loadVideo('",null);
		
			if (videoUrl!=null)
			{
				CameraProviderInterface genericVideoProvider=CameraFactory.getSingleton().getProvider(" Generic Video URL");
				_videoDriver=new CameraGenericUrlFfmpeg(genericVideoProvider,videoUrl,null,null);
				return _videoDriver.getBitmap(width,height,bForeground);
			}
			else
			{
				// No link was found, so image stays null, but the delay still applies.
				delayIfNeeded(image,bForeground);
			}
		}
		else
			image=super.getBitmap(width,height,bForeground);
		
		return image;
	}
	
/////////////////////////////
// Video
/////////////////////////////

	@Override public void lostFocus()
	{
		// Forwarded before the base class handles the same event.
		if (_videoDriver!=null)
			_videoDriver.lostFocus();
		super.lostFocus();
	}

	@Override public void logout()
	{
		if (_videoDriver!=null)
			_videoDriver.logout();
		super.logout();
	}
	
}
