/*
 * Drives a camera whose video the RTSP base class fetches over an HTTP path, and sends pan, zoom
 * and preset moves as one-shot HTTP GETs to CGI paths under m_strUrlRoot. The nested
 * CameraProvider fixes the protocol, default port and capability set. Each camera method builds
 * one URL and passes it, with the stored credentials and a 15000 ms timeout, to
 * WebCamUtils.loadWebCamTextManual; the reply it returns is not used.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLinksysWvc54Gc extends CameraStubRtsp {

	public static final String CAMERA_LINKSYS_WVC54GC = "Linksys WVC54GC";
	public static final String CAMERA_LINKSYS_WVC54G_MPEG4 = "Linksys WVC54G MPEG4";
	public static final String CAMERA_SONY_SNC_M1M3_MPEG4 = "Sony SNC-M1/M3 MPEG4";	
	public static final String CAMERA_CISCO_2500 = "Cisco 2500 IP Camera";
	public static final String CAMERA_PLANET_ICA150_MPEG4 = "Planet ICA-150 MPEG4";		

	final static String URL_PATH_VIDEO = "/img/video.asf";	

	final static int CAPABILITIES = 4097;

	final static int CAPABILITIES_SONY_M1M3 = 4367;	

	static public class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			// The model string picks the capability set. Only an exact match with
			// CAMERA_SONY_SNC_M1M3_MPEG4 gets CAPABILITIES_SONY_M1M3; every other model, including
			// null, gets CAPABILITIES.
			super(strMake, strModel, CAMERA_SONY_SNC_M1M3_MPEG4.equals(strModel)? CAPABILITIES_SONY_M1M3 : CAPABILITIES);
		}

		public PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;			
		}
		
		public int getDefaultPort() {
			return 80;
		}
	}	

	final static String TAG = "CameraLinksysWvc54Gc";
		
	public CameraLinksysWvc54Gc(CameraProviderInterface cameraProvider, String strUrlRoot
			, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);		
	}

	/**
	 * The stream is fetched as an HTTP path with the credentials added. Width, height and
	 * bForeground do not change the URL.
	 */
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;			
		strUrl = addAuthToHttpUrl(strUrl, getUsername(), getPassword());
		return strUrl;
	}	
	
	/**
	 * Home is preset 0, sent with the same ",10" suffix that gotoPreset uses. It returns true
	 * whatever the camera answers.
	 */
	public boolean gotoHomePosition() {
		String strUrl =m_strUrlRoot + "/command/presetposition.cgi?PresetCall=0,10";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
		return true;		
	}

	public boolean gotoPreset(int iPresetNumber) {
		String strUrl =m_strUrlRoot + "/command/presetposition.cgi?PresetCall=" + iPresetNumber + ",10";		
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		
		return true;					
	}


	/**
	 * Each of the four directions maps to one fixed AreaZoom request. Any other PanDirection value
	 * leaves strUrl null, so nothing is sent and false is returned.
	 */
	public boolean panKeyDown(PanDirection direction) {
		boolean bSuccess = true;
		String strUrl = null;
		switch(direction) {
			case Left:
				strUrl =m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=-200,0,0,0";
				break;
			case Right:
				strUrl =m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=200,0,0,0";
				break;
			case Up:
				strUrl =m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,150,0,0";
				break;
			case Down:
				strUrl =m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,-150,0,0";
				break;
		}			
		if (strUrl!=null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		} else {
			bSuccess = false;
		}
		return bSuccess;		
	}

	/**
	 * Only IN and OUT send a request. Any other ZOOM value falls to default and returns false
	 * without contacting the camera.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bSuccess = true;
		String strUrl = null;
		switch(zoom) {
			case IN:
				strUrl =m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=0200";
				break;
			case OUT:
				strUrl =m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=FE00";
				break;
			default:
				break;
		}
		if (strUrl!=null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);			
		} else {
			bSuccess = false;
		}
		return bSuccess;
	}

}
