/*
 * Adapts the ONVIF driver for this camera and for the two compatible makes it lists. It adjusts
 * how the RTSP URL is built, and whether RTSP video is used, before delegating to the parent. The
 * RTSP port can be set through the provider's single "RTSP" port override, which getRtspUrl reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCoho3960Hd extends CameraOnvif {
	public static final String CAMERA_COHU_3960HD = "Cohu 3960HD";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] compat = new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("provision-isr",
						"provision-isr I4-390IPVF", CAMERA_COHU_3960HD),
				new CameraProviderInterface.CompatibleMakeModel("Speco Tech", "Speco Tech O4FB8M",
						CAMERA_COHU_3960HD), };

		return compat;
	}

	static final int CAPABILITIES = 37663;

	static final String TAG = "CameraCoho3960Hd";

	public CameraCoho3960Hd(CameraProviderInterface CPI, String strUrlRoot,
			String strUserName, String strPassword) {
		super(CPI, strUrlRoot, strUserName, strPassword);

		_bForcePtzToken = 1;
	}


	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight,
			boolean bForeground) {
		// The rewritten URL is cached in _strStreamUrl, so the ONVIF lookup runs only while that
		// field is null.
		if (_strStreamUrl == null) {
			String strRet = super.getRtspUrl(iDesiredWidth, iDesiredHeight,
					bForeground);

			if (strRet != null) {
				// Only instance 2, which is also the default, gets the rewrite, and only when the
				// URL root has no explicit port; 99999 is the sentinel meaning no port was parsed.
				int iProfile = StringUtils.toint(m_strCamInstance, 2);

				if (iProfile == 2) {
					Ptr<Integer> pPort = new Ptr<Integer>();

					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, 99999,
							null, pPort, null);

					// no port given in the url, take it from the stream uri
					if (pPort.get() == 99999) {
						iProfile = getProfileIndex(iDesiredWidth,
								iDesiredHeight, false);

						// The port comes from the ONVIF stream URI of the profile chosen for the
						// desired size, unless an RTSP override is set; the first "?http" is then
						// changed to "?tcp".
						String s = getStreamUrl(
								_arrProfiles.get(iProfile)._strToken,
								"RTP-Unicast", "HTTP");

						WebCamUtils.getHostAndPortFromUrl(s, DEFAULT_PORT, null, pPort,
								null);

						_strStreamUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(
								strRet,
								StringUtils.toint(getPortOverrides()
										.get("RTSP"), pPort.get()))
								.replaceFirst("\\?http", "\\?tcp");
					}
				}
			}
		}

		return _strStreamUrl;
	}

	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight,
			boolean bForeground) {

		// Instance 3 sets _iUseRtspVideo to 0 while it is still negative; other instances leave it
		// to the parent.
		if (_iUseRtspVideo < 0) {
			int iChannel = StringUtils.toint(m_strCamInstance, 2);

			if (iChannel == 3)
				_iUseRtspVideo = 0;
		}

		return super.getBitmap(iDesiredWidth, iDesiredHeight, bForeground);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		/**
		 * One override, named "RTSP" for every index, matching the key getRtspUrl looks up.
		 */
		public int getPortOverrideCount() {
			return 1;
		}

		public String getPortOverrideName(int i) {
			return "RTSP";
		}

	}
}
