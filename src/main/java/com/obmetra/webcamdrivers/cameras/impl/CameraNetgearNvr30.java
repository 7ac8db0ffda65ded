/*
 * Drives a Netgear NVR camera. MJPEG frames come from /mchannel/ followed by the Ch.# value. Home,
 * preset, pan and zoom commands go to the NVR's camcontrol.php with the Ch.# value as the cam_ip
 * parameter. Each command is one authenticated text request with a 15-second timeout, and it
 * counts as successful whenever any response text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraNetgearNvr30 extends CameraStubMjpeg
{
	/**
	 * The Ch.# value is substituted as given, with no conversion between one-based and zero-based
	 * numbering.
	 */
	static final String URL_PATH_MJPEG	= "/mchannel/%1$s";

	public final static String CAMERA_NETGEAR_NVR30	= "Netgear NVR v3.0";
	static final int CAPABILITIES = 287;
	
	public CameraNetgearNvr30(CameraProviderInterface cp, String url, String username, String password)
	{
		super(cp, url, username, password);
	}	
	
	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		return strUrl;
	}	
	
	@Override
	public boolean gotoHomePosition()
	{
		boolean bOk = false;
		String strUrlHome = m_strUrlRoot + String.format("/NVR/cctv/camcontrol.php?cmd=preset_home&cam_ip=%1$s", getCamInstance());
		if (WebCamUtils.loadWebCamTextManual(strUrlHome, getUsername(), getPassword(), 15000) != null)
		{
			bOk = true;
		}
		return bOk;
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean bOk = false;
		// The preset number is passed through unchanged, with no range check.
		String strUrlPreset = m_strUrlRoot + String.format("/NVR/cctv/camcontrol.php?cmd=preset_go&preset_pos=%1$d&cam_ip=%2$s", iPreset, getCamInstance());
		if (WebCamUtils.loadWebCamTextManual(strUrlPreset, getUsername(), getPassword(), 15000) != null)
		{
			bOk = true;
		}
		return bOk;
	}
	
	@Override
	public boolean panKeyDown(PanDirection ePan)
	{
		boolean bOk = false;
		String strCommand = null;
		// Only the four straight directions map to a command. Any other PanDirection leaves
		// strCommand null, so no request is sent and false is returned.
		switch (ePan)
		{
		case Up:
			strCommand = m_strUrlRoot + "/NVR/cctv/camcontrol.php?cmd=up&cam_ip=%1$s";
			break;
		case Down:
			strCommand = m_strUrlRoot + "/NVR/cctv/camcontrol.php?cmd=down&cam_ip=%1$s";
			break;
		case Left:
			strCommand = m_strUrlRoot + "/NVR/cctv/camcontrol.php?cmd=left&cam_ip=%1$s";
			break;
		case Right:
			strCommand = m_strUrlRoot + "/NVR/cctv/camcontrol.php?cmd=right&cam_ip=%1$s";
			break;
		default:
			break;
		}
		if (strCommand != null)
		{
			// The cam_ip placeholder is filled only after a direction is chosen, so one format
			// call serves all four cases.
			strCommand = String.format(strCommand, getCamInstance());
			if (WebCamUtils.loadWebCamTextManual(strCommand, getUsername(), getPassword(), 15000) != null)
			{
				bOk = true;
			}
		}
		return bOk;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom)
	{
		boolean bOk = false;
		String strCommand = null;
		// IN maps to zoom_t and OUT to zoom_w. Any other value sends nothing and returns false.
		switch (eZoom)
		{
		case IN:
			strCommand = m_strUrlRoot + "/NVR/cctv/camcontrol.php?cmd=zoom_t&cam_ip=%1$s";
			break;
		case OUT:
			strCommand = m_strUrlRoot + "/NVR/cctv/camcontrol.php?cmd=zoom_w&cam_ip=%1$s";
			break;
		default:
			break;
		}
		if (strCommand != null)
		{
			strCommand = String.format(strCommand, getCamInstance());
			if (WebCamUtils.loadWebCamTextManual(strCommand, getUsername(), getPassword(), 15000) != null)
			{
				bOk = true;
			}
		}
		return bOk;
	}		
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
	
}
