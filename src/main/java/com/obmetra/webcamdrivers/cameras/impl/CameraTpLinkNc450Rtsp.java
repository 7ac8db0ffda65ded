/*
 * Streams video from an IP camera over RTSP and sends pan, LED and motion-detection commands as
 * HTTP form posts. Session tokens come from CameraTpLinkNc200.getToken and live in a per-host
 * HostInfo that all instances of this class share. resetPathsIfNeeded closes that HostInfo once a
 * held key is older than the timeout, and logout closes it always. getToken also stores the
 * password type the helper reports, and getPassword uses that type to encode the password. The
 * RTSP URL, by contrast, is built with the plain password from super.getPassword().
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTpLinkNc450Rtsp extends CameraStubRtsp {
		/**
		 * Registers the driver with a single port override named "RTSP" and reports that the
		 * device is not a DVR.
		 */
		public static class CameraProvider extends CameraProviderInterface.ClassStub {
			public CameraProvider(String strMake, String strModel) {
				// The CAMERA_TPLINK_NC450_RTSP model gets capability set 4121; any other model falls
				// back to CAPABILITIES.
				super(strMake, strModel, CAMERA_TPLINK_NC450_RTSP.equals(strModel) ? 4121 : CAPABILITIES);
			}

			@Override
			public boolean isDvr() {
				return false;
			}

			@Override
			public int getPortOverrideCount() {
				return 1;
			}

			@Override
			public String getPortOverrideName(int nIndex) {
				return "RTSP";
			}
		}

		final static String TAG = "CameraTpLinkNc450Rtsp";

		public final static String CAMERA_TPLINK_NC450_RTSP = "TP-Link NC450 (rtsp)"; 

		static final String URL_PATH_RTSP 		= "/h264_%1$s.sdp";

		final static int CAPABILITIES 			= 4113;
		static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS};

		/**
		 * Password encoding type. It starts at 0, getToken updates it through a Ptr, and
		 * getPassword reads it.
		 */
		int _iPasswordType = 0;

		public CameraTpLinkNc450Rtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
			super(provider, strUrlRoot, strUsername, strPassword);
		}

		/**
		 * Closes the shared HostInfo for this root URL. resetPathsIfNeeded and logout both call
		 * it.
		 */
		void resetPaths() {
			HostInfo.close(m_strUrlRoot);
		}

		void resetPathsIfNeeded() {
			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());

			// Locks the shared HostInfo so that the age check and the reset run as one step
			// against other threads using the same host.
			synchronized (info) {
				// A reset happens only when a session key exists, with its age measured from
				// info._miscTime.
				if (info._strSessionKey != null && System.currentTimeMillis() - info._miscTime > 300000) {	// wait 5 minutes
					resetPaths();
				}
			}
		}

		public String getToken() {
			resetPathsIfNeeded();
			
			// The Ptr passes the current type into the helper and brings back any type the helper
			// chose.
			Ptr<Integer> ptrPasswordType = new Ptr<Integer>(_iPasswordType);
			HostInfo info = CameraTpLinkNc200.getToken(m_strUrlRoot, getUsername(), getPassword(), this, ptrPasswordType);
			_iPasswordType = ptrPasswordType.get();

			// Returns null when the helper produced no host info.
			return(info != null ? info._strSessionKey : null);
		}

		@Override
		public String getPassword() {
			// The encoded result depends on _iPasswordType, so it can change after getToken runs.
			return(CameraTpLinkNc200.getPasswordEncoded(super.getPassword(), _iPasswordType));
		}
		
		@Override
		protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
			// Instances are numbered from 1, and a missing or unparsable value counts as 1. For
			// example, "2" gives iCam 1 and "/h264_vga.sdp", "3" gives "qvga", and any other value
			// gives "hd".
			int iCam = StringUtils.toint(m_strCamInstance, 1) - 1;
			
			String strSuffix = String.format(URL_PATH_RTSP, iCam == 1 ? "vga" : iCam == 2 ? "qvga" : "hd");

			// Falls back to DEFAULT_PORT when no usable "RTSP" override is set.
			int iPort = StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT);

			String strUrlRtsp = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + strSuffix, iPort);

			strUrlRtsp = convertHttpUrlToRtsp(strUrlRtsp, getUsername(), super.getPassword(), true, false);

			return(strUrlRtsp);
		}
		
		@Override
		public void logout() {
			// The helper logout runs first, while host info still exists. The shared entry is then
			// closed, and finally the base logout runs.
			CameraTpLinkNc200.internalLogout(m_strUrlRoot, this.getClass());
			resetPaths();
			
			super.logout();	 
		}
		
		boolean sendPtCmd(String strOperation, PanDirection eDirection) {
			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			
			// The cached key is tried first, and getToken runs only when it is null. If getToken
			// also returns null, no command is sent.
			String strToken = info._strSessionKey;

			if (strToken == null) {
				strToken = getToken();
				
				if (strToken == null)
					return(false);
			}

			String strDirection = null;
			// Maps each direction to a compass letter. Any other direction leaves null, so the
			// method returns false without a request.
			switch (eDirection) {
				case Left: 
					strDirection = "w";
					break;
				case Right:
					strDirection = "e";
					break;
				case Up:
					strDirection = "n";
					break;
				case Down:
					strDirection = "s";
					break;
			}

			if (strDirection != null) {
				String strUrl = m_strUrlRoot + "/setTurnDirection.fcgi";
				String strParams = String.format("operation=%1$s&direction=%2$s&token=%3$s", strOperation, strDirection, info._strSessionKey);
				
				// Counts any non-null response as success without reading the body. The timeout is
				// 15000 ms.
				String strResult = WebCamUtils.postWebCamTextManual(strUrl, null, null, info._headers, 15000, strParams);
				return(strResult != null ? true : false);	// success
			}

			return(false);
		}
		
		@Override
		public boolean panKeyDown(PanDirection eDirection) {
			// Movement starts on key down and runs until panKeyUp sends "stop" for the same
			// direction.
			return(sendPtCmd("start", eDirection));
		}
		
		@Override
		public boolean panKeyUp(PanDirection eDirection) {
			return(sendPtCmd("stop", eDirection));
		}
		
		
		@Override
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
			return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex));
		}

		@Override
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
			// Returns the light submenu for the LIGHT_OPTIONS label, the motion submenu for
			// MOTION_OPTIONS, and null for any other label.
			ExtraButtons.EXTRA_LABEL[] eLabels = (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) ? (ExtraButtons.g_extraLabelsLight) : (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) ?  (ExtraButtons.g_extraLabelsMotion) : null;
			
			return(eLabels);
		}
		
		@Override
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			
			String strToken = info._strSessionKey;

			if (strToken == null) {
				strToken = getToken();
				
				if (strToken == null)
					return(false);
			}

			String strUrl, strParams;
			
			switch(eLabel) {
			// Labels outside the four handled cases leave strUrl null, so no request is made and
			// the result is false.
			default:
				strUrl = strParams = null;
				break;
			
			case LIGHT_OFF:
			case LIGHT_ON:
				// iStateInt is declared here and reused in the motion case because all cases share
				// one switch scope. ON maps to 1 and OFF to 0.
				int iStateInt = ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(eLabel) ? 1 : 0;
				strUrl = m_strUrlRoot + "/ledsetting.fcgi";
				strParams = String.format("enable=%1$d&token=%2$s", iStateInt, info._strSessionKey);
				break;
			
			case MOTION_OFF:
			case MOTION_ON:
				iStateInt = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(eLabel) ? 1 : 0;
				strUrl = m_strUrlRoot + "/mdconf.fcgi";
				strParams = String.format("is_enable=%1$d&token=%2$s", iStateInt, info._strSessionKey);
				break;
			}
			
			boolean bResult = false;
			
			if (strUrl != null) {
				String strResult = WebCamUtils.postWebCamTextManual(strUrl, null, null, info._headers, 15000, strParams);
				// Success requires the response to contain the text errorCode":0. A null response
				// therefore gives false.
				bResult = StringUtils.contains(strResult, "errorCode\":0");
			}
			
			return(bResult);
		}
	}
