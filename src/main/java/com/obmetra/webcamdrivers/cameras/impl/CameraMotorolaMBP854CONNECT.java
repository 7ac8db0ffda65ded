/*
 * Drives a camera that streams video over RTSP and takes pan and tilt moves as HTTP commands on a
 * separate web port. The constructor reads the RTSP port from the URL root, derives the web root
 * from it once and keeps it in _strWebRoot. getRtspUrl builds the stream address from the URL
 * root, while both pan methods send their commands to _strWebRoot. A key press starts motion in
 * one direction, and the matching key release sends the stop command for that axis.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMotorolaMBP854CONNECT extends CameraStubRtsp {

	static final String TAG = "CameraMotorolaMBP854CONNECT";
	public static final String CAMERA_MOTOROLA_MBP854CONNECT = "Motorola MBP854CONNECT";
	static final int CAPABILITIES = 4105;
	static final String URL_PATH_RTSP = "/blinkhd";
	static final int DEFAULT_PORT = 6667;
	/**
	 * Web root for pan commands, built once in the constructor and read by panKeyDown and
	 * panKeyUp.
	 */
	String _strWebRoot;
	
	static public class CameraProvider extends CameraStubRtsp.CameraProvider {
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}
    	public int getDefaultPort() {
    		return DEFAULT_PORT;
    	}
   		/**
   		 * The provider exposes a single port override named WEB, which the constructor reads back
   		 * through getPortOverrides().
   		 */
   		public int getPortOverrideCount() {
   			return 1;
   		}
   		public String getPortOverrideName(int i) {
   			return "WEB";
   		}
    	@Override
    	public String getComment() {
    		return "Assumes Web Port is RTSP Port-6587 (ie. 80 if RTSP port is 6667).";
    	}
    }
	
	public CameraMotorolaMBP854CONNECT(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, "user", "pass");
		Ptr<Integer> rtspPort = new Ptr<Integer>();
		// Fills rtspPort from the URL root, with DEFAULT_PORT passed as the default port.
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, null, rtspPort, null);
		// web port is derived from the RTSP port unless overridden
		int portWeb = rtspPort.get() - 6587;
		// An override that is missing or not above zero keeps the derived port. For example, RTSP
		// port 6667 with no override gives 6667 - 6587 = 80.
		int portUser = StringUtils.toint(getPortOverrides().get("WEB"), -1);
		if (portUser > 0)
			portWeb = portUser;
		_strWebRoot = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, portWeb);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String url = m_strUrlRoot + "/blinkhd";
		url = WebCamUtils.replaceDefaultPort(url, DEFAULT_PORT);
		return convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
	}

   	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strPart = null;
		// Down and Up map to move_forward and move_backward. A direction with no case leaves
		// strPart null, and the method then returns false without sending a request.
		switch(dir) {
		case Left: strPart = "/?action=command&command=move_left1.0"; break;
		case Right: strPart = "/?action=command&command=move_right1.0"; break;
		case Down: strPart = "/?action=command&command=move_forward1.0"; break;
		case Up: strPart = "/?action=command&command=move_backward1.0"; break;
		}
		// Success means only that the command URL returned some text within 15 seconds. A null
		// body counts as failure.
		return strPart == null ? false : (WebCamUtils.loadWebCamTextManual(_strWebRoot + strPart, getUsername(), getPassword(), 15000) == null ? false : true);
	}
   	@Override
	public boolean panKeyUp(PanDirection dir) {
		String strPart = null;
		// Stop commands are per axis: Left and Right share lr_stop, and Up and Down share fb_stop.
		// Releasing either key of an axis therefore halts that whole axis.
		switch(dir) {
		case Left:
		case Right:
			strPart = "/?action=command&command=lr_stop"; break;
		case Down:
		case Up:
			strPart = "/?action=command&command=fb_stop"; break;
		}
		return strPart == null ? false : (WebCamUtils.loadWebCamTextManual(_strWebRoot + strPart, getUsername(), getPassword(), 15000) == null ? false : true);
	}

}
