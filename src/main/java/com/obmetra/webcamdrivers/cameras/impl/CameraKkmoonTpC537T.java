/*
 * Builds an RTSP stream URL for the camera and hands pan, preset and home commands to a second
 * driver that reaches the camera over P2P. The RTSP port is read from the camera's network
 * settings page, with an "RTSP" port override taking precedence, and is cached in _iRtspPort. The
 * PTZ driver is created on the first PTZ call from the uuid on the p2p settings page. lostFocus
 * and logout are passed on to that driver once it exists.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraKkmoonTpC537T extends CameraStubRtsp	{
	public static final String CAMERA_KKMOON_TP_C537T = "TP-C517/537";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("KKMOON", "KKMOON TP-C517/537", "TP-C517/537"),
				new CameraProviderInterface.CompatibleMakeModel("KKMOON", "KKMOON TP-C517/537", "TP-C517/537"),
		};
	}
	
    /**
     * Provider metadata with one user port override, named RTSP, which getRtspUrl looks up by that
     * name.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. PTZ uses P2P which may not work.";
		}
    	
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
		
		@Override
		public boolean isDvr() {
			// for CameraStubRtsp base
			return false;
		}
    }
    
	static final int CAPABILITIES = 36895;
	
	static final String URL_PATH_RTSP = "/%1$d";
	
	/**
	 * Cached RTSP port. It stays -1 while neither the camera page nor the override yields a
	 * number, so the page is fetched again on every call until one does.
	 */
	int _iRtspPort = -1;
	
	public CameraKkmoonTpC537T(CameraProviderInterface cpiProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cpiProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		if (_iRtspPort < 0) {
			String strInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/goform/network.cgi?action=get", 
					getUsername(), getPassword(), 15000);
			String strRtspPort = StringUtils.getValueBetween(strInfo, "<RtspPort>", "<");
			_iRtspPort = StringUtils.toint(strRtspPort, -1);
			// A numeric override replaces the port read from the camera; otherwise the parsed
			// value, or -1, is kept.
			_iRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), _iRtspPort);
		}
		if (_iRtspPort < 0)
			return null;

		// Ch.# entry minus one. An empty or non-numeric entry defaults to 2, giving path "/1",
		// while entering 3 gives "/2".
		int iDefaultCh = StringUtils.toint(m_strCamInstance, 2) - 1;
		String strUrlRoot = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + 
				String.format(URL_PATH_RTSP, iDefaultCh), _iRtspPort);
		return convertHttpUrlToRtsp(strUrlRoot, getUsername(), getPassword(), true, false);
	}
	
	//
	// ptz
	//
	
	@Override
	public void lostFocus() {
		super.lostFocus();
		if (_ptzDriver != null)
			_ptzDriver.lostFocus();
	}
	
	@Override
	public void logout() {
		if (_ptzDriver != null)
			_ptzDriver.logout();
		super.logout();
	}

	/**
	 * Created lazily by initPtzIfNeeded. It stays null while the camera reports no uuid, so each
	 * PTZ call fetches the p2p page again until one appears.
	 */
	CameraKkmoonTpC537TP2P	_ptzDriver;
	boolean initPtzIfNeeded() {
		if (_ptzDriver == null) {
			String strP2PUrl = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/goform/p2p.cgi?action=get", 
					getUsername(), getPassword(), 15000);
			String strUuid = StringUtils.getValueBetween(strP2PUrl, "<uuid>", "<");
			if (!StringUtils.isEmpty(strUuid)) {
				// The uuid alone becomes the host of the P2P driver's URL root.
				strP2PUrl = "http://" + strUuid;
				CameraProviderInterface cpi = CameraFactory.getSingleton().
						getProvider("TP-C517/537 (p2p)");
				_ptzDriver = new CameraKkmoonTpC537TP2P(cpi, strP2PUrl, getUsername(), getPassword());
				_ptzDriver.setUseAsPtzDriverOnly();
			}
		}
		return (_ptzDriver != null);
	}

	@Override
	public boolean gotoHomePosition() {
		// Each PTZ method returns false without contacting the camera when no P2P driver could be
		// created.
		if (!initPtzIfNeeded())
			return false;
		return _ptzDriver.gotoHomePosition();
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		if (!initPtzIfNeeded())
			return false;
		return _ptzDriver.gotoPreset(iPreset);
	}

	@Override
	public boolean setPreset(int iPreset) {
		if (!initPtzIfNeeded())
			return false;
		return _ptzDriver.setPreset(iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection iDirection) {
		if (!initPtzIfNeeded())
			return false;
		return _ptzDriver.panKeyDown(iDirection);
	}

	@Override
	public boolean panKeyUp(PanDirection iDirection) {
		if (!initPtzIfNeeded())
			return false;
		return _ptzDriver.panKeyUp(iDirection);
	}

}
