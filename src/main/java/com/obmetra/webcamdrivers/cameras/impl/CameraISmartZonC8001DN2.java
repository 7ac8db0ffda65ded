/*
 * Drives a C8001DN2 camera: jpeg and mjpeg URLs, PTZ moves, presets, a relay output and patrol
 * modes. Credentials go only in the query string as user and pwd, because getUsername and
 * getPassword return null. On first use setupRealUrlRootIfNeeded resolves the configured root
 * through a 302 redirect lookup and caches it, and every URL is built from that cached root.
 * Control requests succeed when the reply contains {"error":0}. extraButtonKeyDown remembers the
 * last patrol mode it started so STOP can send the matching stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraISmartZonC8001DN2 extends CameraStubMjpeg
{
	static final String TAG = "CameraISmartZonC8001DN2";

	static final String URL_PATH_IMAGE = "/snapshot.cgi?";
	static final String URL_PATH_MJPEG = "/videostream.cgi?stream=0&";
	public static final String CAMERA_C8001DN2 = "C8001DN2";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel) 
		{
			super(strMake, strModel, CAPABILITIES);
		}

	}

	final static int CAPABILITIES = 525;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("iSmartZon", "iSmartZon C8001DN2", CAMERA_C8001DN2) };
	}

	public CameraISmartZonC8001DN2(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * This is built once per instance, after the superclass constructor has run, so the encoded
	 * credentials are fixed at creation.
	 */
	String strPostfix = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded()); 
	/**
	 * Root found after following the redirect. It stays null while the lookup returns null, so
	 * each call retries it.
	 */
	String _strRealUrlRoot;
	
	void setupRealUrlRootIfNeeded()
	{
		if(_strRealUrlRoot == null)
		{
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
	}

	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) 
	{
		setupRealUrlRootIfNeeded();
		// With no resolved root, no URL is offered.
		if(_strRealUrlRoot == null)
			return null;
		return _strRealUrlRoot + URL_PATH_IMAGE + strPostfix;
	}

	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground)
	{				
		setupRealUrlRootIfNeeded();
		if(_strRealUrlRoot == null)
			return null;
		return _strRealUrlRoot + URL_PATH_MJPEG + strPostfix;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		setupRealUrlRootIfNeeded();
		// Command 17 recalls the preset given in param. For example, preset 3 gives
		// "param=3&command=17".
		String strUrl = _strRealUrlRoot + String.format("/ptz_control.cgi?param=%1$d&command=17&json=1", iPreset);		
		String str = WebCamUtils.loadWebCamTextManual(strUrl + "&" + strPostfix, getUsername(), getPassword(), 15*1000);
		return StringUtils.contains(str, "{\"error\":0}");
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) 
	{
		setupRealUrlRootIfNeeded();
		String strUrl = null;
		// All moves use param 0, with command 5 left, 4 right, 1 up and 2 down. Other directions
		// send nothing and return false.
		switch(panDirection)
		{
		case Left: strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=5&json=1"; break;
		case Right: strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=4&json=1"; break;
		case Up: strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=1&json=1"; break;
		case Down: strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=2&json=1"; break;
		default: break;
		}
		if(strUrl != null)
		{
			strUrl += "&" + strPostfix;
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			if(StringUtils.contains(str, "{\"error\":0}"))
				return true;
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) 
	{
		setupRealUrlRootIfNeeded();
		// Command 6 is sent on key release for every direction.
		String strUrl = _strRealUrlRoot + "/ptz_control.cgi?param=0&command=6&json=1";
		String str = WebCamUtils.loadWebCamTextManual(strUrl + "&" + strPostfix, getUsername(), getPassword(), 15*1000);
		return StringUtils.contains(str, "{\"error\":0}");
	}

	@Override
	public boolean setRelay(int iDO, boolean bClose)
	{
		setupRealUrlRootIfNeeded();
		// Command 25 switches the relay: param 1 when closing, 0 when opening.
		String strUrl = _strRealUrlRoot + String.format("/ptz_control.cgi?param=%1$d&command=25&json=1", bClose ? 1 : 0);
		String str = WebCamUtils.loadWebCamTextManual(strUrl + "&" + strPostfix, getUsername(), getPassword(), 15*1000);
		return StringUtils.contains(str, "{\"error\":0}");
	}

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
    {
    	// The top-level extra buttons are only PATROL_OPTIONS, which opens the patrol sub-list.
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);    	
    }
    
    // last started patrol mode, so STOP knows which command ends it
    ExtraButtons.EXTRA_LABEL _lastExtra;
    
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
    	// Only the PATROL_OPTIONS label has a sub-list. Every other label gets null.
    	if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
    		return g_extraLabelsPatrol;
        return null;
    }    
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
    {
		setupRealUrlRootIfNeeded();
		String strUrl = null;
		switch(extraLabel)
		{
		// Labels without a case leave strUrl null, so nothing is sent and false is returned.
		default:
			break;
		
		// Starting a mode records it in _lastExtra, so a later STOP knows which stop command to
		// send.
		case PATROL:
			_lastExtra = extraLabel;
			strUrl = "/ptz_control.cgi?param=0&command=15&json=1";
			break;

		case PAN_VERT:
			_lastExtra = extraLabel;
			strUrl = "/ptz_control.cgi?param=0&command=13&json=1";
			break;

		case PAN_HORZ:
			_lastExtra = extraLabel;
			strUrl = "/ptz_control.cgi?param=0&command=14&json=1";
			break;

		// STOP sends command 6 after PATROL, 3 after PAN_HORZ and 0 after PAN_VERT, then clears
		// the mode. A second STOP therefore sends nothing and returns false.
		case STOP:
		{
			if(_lastExtra != null)
			{
				switch(_lastExtra)
				{
				case PATROL:
					strUrl = "/ptz_control.cgi?param=0&command=6&json=1";
					break;
				case PAN_HORZ:
					strUrl = "/ptz_control.cgi?param=0&command=3&json=1";
					break;
				case PAN_VERT:
					strUrl = "/ptz_control.cgi?param=0&command=0&json=1";
					break;
				default:
					strUrl = null;
					break;
				}
				_lastExtra = null;
			}
		}
		break;
		}
		boolean bRet = false;
		if(strUrl != null)
		{
			strUrl += "&" + strPostfix;
			// The extra button paths are relative, so the resolved root is prepended only here.
			String str = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + strUrl, getUsername(), getPassword(), 15*1000);
			bRet = StringUtils.contains(str, "{\"error\":0}");
		}
		return bRet;
    }

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]  
	{
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
	};
	
	/**
	 * Sub-list shown for PATROL_OPTIONS, in display order.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};

	/**
	 * Returning null keeps these credentials out of the user and password arguments of the text
	 * loads in this class.
	 */
	@Override
	public String getPassword() {
		// Password is passed in by URL to each function.
		return null;
	}

	@Override
	public String getUsername() {
		// Username is passed in by URL to each function.
		return null;
	}

}
