/*
 * Adds two-way audio to the Grandstream IP camera driver by building an HTTP URL on the data port
 * for AudioGrandstreamCmdTalk. No audio is created when no address is found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGrandstreamIpCamera2 extends CameraGrandstreamIpCamera
{
	public static final String CAMERA_GRANDSTREAM_IP_CAMERA_2 = "Grandstream IP Camera (2)";
	
	public static class CameraProvider extends CameraGrandstreamIpCamera.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel);
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream in Ch.# field. Select MJPEG/PCMU for stream in camera settings. Data port must be accessible for ptz or audio.";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel[] acmm =
		{
			new CameraProviderInterface.CompatibleMakeModel("Grandstream", "Grandstream GXV3611IR_HD", CAMERA_GRANDSTREAM_IP_CAMERA_2),
		};
		
		return acmm;
	}
	
	public CameraGrandstreamIpCamera2(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{
		super(prov, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public AudioStub createAudio()
	{
		// getDataPort runs before the null check on _strIp and before _iDataPort is read below.
		getDataPort();
		if (_strIp == null)
			return null;
		
		// Builds an HTTP base URL from the camera root and _iDataPort for the talk channel.
		String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iDataPort);
		AudioStub audio = new AudioGrandstreamCmdTalk(strUrl);
		return audio;
	}
}
