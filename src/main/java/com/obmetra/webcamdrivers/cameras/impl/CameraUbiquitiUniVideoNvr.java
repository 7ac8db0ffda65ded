/*
 * Reaches one camera through an NVR. getDeviceInfo logs in with a form post, finds the camera's id
 * on the manage page by channel number and reads the RTSP port, caching all three for later calls.
 * getBitmap uses the RTSP stream for foreground requests until that stream proves unusable.
 * Otherwise it loads the NVR's snapshot of that camera with the login cookie.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

//for Ubiquiti UniFi Video NVR
public class CameraUbiquitiUniVideoNvr extends CameraStubRtsp {
	final static String TAG = CameraUbiquitiUniVideoNvr.class.getSimpleName();
	final static int CAPABILITIES = 4113;
	final static String URL_PATH_IMAGE = "/images/snapshot/camera/%1$s?force=true";
	final static String URL_PATH_RTSP = "/vod/%1$s_1";
	public final static String CAMERA_UBIQUITI_UNIFI_NVR = "Ubiquiti UniFi Video NVR";

	public CameraUbiquitiUniVideoNvr(CameraProviderInterface factory, 
			String urlRoot, String username, String password) {
		super(factory, urlRoot, username, password);
	}
	
	int _iRtspPort;
	String _strCameraId;
	/**
	 * Holds -1 until the first foreground RTSP frame is tried, then 1 if a frame arrived or 0 if
	 * not; 0 sends all later requests to snapshots.
	 */
	int _iRtspAvailable = -1;
	
	boolean getDeviceInfo() {
		// Once a camera id is known, no further login or lookup is made; while it stays null,
		// every call repeats them.
		if (_strCameraId != null)
			return true;
		
		String cookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/login", null, null, 
				String.format("email=%1$s&password=%2$s&login=Login", getUsernameUrlEncoded(), getPasswordUrlEncoded()));
		if (cookie != null) {
			_headers = new ArrayList<Header>();
			_headers.add(new Header("Cookie", cookie));

			String manageHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/manage", null, null, _headers, 15000);
			String cameras = StringUtils.getValueBetween(manageHtml, "\"cameras\":[", "\"servers\":[");
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;//0 origin
			// Channel "2" gives iCamInstance 1: the first pass skips the first uuid, and the
			// second reads the id up to the next quote. With fewer cameras than the channel
			// number, the loop stops and the id stays null.
			for (int i = 0, index = 0; i <= iCamInstance; i++) {
				index = StringUtils.indexOf(cameras, "\"uuid\":\"", index, true);
				if (index < 0)
					break;
				
				if (i == iCamInstance) {
					cameras = cameras.substring(index);
					_strCameraId = StringUtils.getValueBetween(cameras, null, "\"");
					if (_strCameraId != null) {
						
						String sysinfoApi = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/api/2.0/sysinfo", null, null, _headers, 15000);
						// Falls back to the inherited default port when sysinfo has no rtspPort; a
						// positive RTSP override replaces either value.
						_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(sysinfoApi, "\"rtspPort\":", ","), DEFAULT_PORT);
						
						//allow user override of default rtsp port
			    		String sTmp = getPortOverrides().get("RTSP");
			    		int port;
			    		if ((port = StringUtils.toint(sTmp, -1)) > 0)
			    			_iRtspPort = port;
					}
					break;
				}
			}
		}
		return _strCameraId != null;
	}

	ArrayList<Header> _headers;
	
    @Override
    protected String getRtspUrl(int reqWidth, int reqHeight, boolean bForeground) {
    	if (!getDeviceInfo())
    		return null;
			
		String sUrl = m_strUrlRoot;
		String sUrlRtsp = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
				sUrl + String.format(URL_PATH_RTSP, _strCameraId), _iRtspPort);
		
		String rtspUrl = convertHttpUrlToRtsp(sUrlRtsp, getUsernameUrlEncoded(), getPasswordUrlEncoded(), true, false);
		return rtspUrl;
	}

    @Override
    public Bitmap getBitmap(int reqWidth, int reqHeight, boolean bForeground) {
    	if (!getDeviceInfo())
    		return null;
    	
    	if (bForeground && _iRtspAvailable != 0) {
    		Bitmap bm = super.getBitmap(reqWidth, reqHeight, bForeground);
    		if (_iRtspAvailable == -1) {
    			// Only the first try decides. On failure the call repeats itself and, with the
    			// flag now 0, takes the snapshot path.
    			_iRtspAvailable = (bm != null ? 1 : 0);
    			if (_iRtspAvailable == 0)
    				return getBitmap(reqWidth, reqHeight, bForeground);
    		}
   			
    		return bm;
    	}
    	
    	// Signals lost focus to the RTSP side before polling snapshots.
    	lostFocus();
    	
		int scaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + String.format(URL_PATH_IMAGE, _strCameraId), 
				null, null, scaleDown, null, _headers);
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int i) {
			return "RTSP";
		}
    }
}
