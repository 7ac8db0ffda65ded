/*
 * Plays Grandstream cameras over RTSP by wrapping a CameraGenericUrlRtspTcp driver built from the
 * playback URL. The wrapped driver is created on the first getBitmap call that finds an address
 * and is then kept. Focus loss, logout and discard go to it first and then to the parent. Audio
 * comes from the wrapped driver once it exists, and from the parent before that.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamIpCameraRtsp extends CameraGrandstreamIpCamera
{
	public static final String CAMERA_GRANDSTREAM_IP_CAMERA_RTSP = "Grandstream IP Camera (RTSP)";
	
	/**
	 * Stays null until getBitmap finds an address, and is then reused for every later frame.
	 */
	CameraGenericUrlRtspTcp _videoDriver;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] acmm =
		{
			new CameraProviderInterface.CompatibleMakeModel("Grandstream", "Grandstream GXV3672", CAMERA_GRANDSTREAM_IP_CAMERA_RTSP),
		};
		
		return acmm;
	}
	
	public static class CameraProvider extends CameraGrandstreamIpCamera.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel);
		}
		
		@Override
		public String getComment()
		{
			return "Select H264 for stream in camera settings. Data port must be accessible.";
		}
	}

	public CameraGrandstreamIpCameraRtsp(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{
		super(prov, strUrlRoot, strUsername, strPassword);
	}
	
//	return final image
	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		// If getDataPort leaves _strIp null, no driver is made and null is returned, so the next
		// call tries again.
		if (_videoDriver == null)
		{
			getDataPort();
			if (_strIp == null)
				return null;
			
			String strUrl = getRtspPlaybackUrl();
			// Uses the playback URL, so PREFER_QUALITY_OVER_SPEED selects channel 4 here too.
			_videoDriver = new CameraGenericUrlRtspTcp(getProvider(), strUrl, getUsername(), getPassword());
		}
		
		if (_videoDriver != null)
		{
			Bitmap bmpVideo = _videoDriver.getBitmap(iMaxWidth, iMaxHeight, bForeground);
			return bmpVideo;
		}
		
		return null;
	}

	@Override
	public void lostFocus()
	{
		if (_videoDriver != null)
			_videoDriver.lostFocus();
		
		super.lostFocus();
	}
	
	@Override
	public void logout()
	{
		if (_videoDriver != null)
			_videoDriver.logout();
		
		super.logout();
	}
	
	@Override
	public void discard()
	{
		if (_videoDriver != null)
			_videoDriver.discard();

		super.discard();
	}
	
	@Override
	public AudioStub createAudio()
	{
		// Before the first getBitmap that finds an address there is no wrapped driver, so the
		// parent's audio is used.
		if (_videoDriver != null)
		{
			AudioStub audio = _videoDriver.createAudio();
			// The wrapped driver's audio is cast to AudioPushBlocks and gets this camera as its
			// record-only delegate.
			if (audio != null)
				((AudioPushBlocks)audio).setRecordOnlyDelegate(this);
			
			return audio;
		}
		
		return super.createAudio();
	}
}
