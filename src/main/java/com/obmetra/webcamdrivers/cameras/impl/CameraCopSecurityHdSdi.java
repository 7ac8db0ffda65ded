/*
 * Builds the RTSP URL for one channel of a multi-channel device. The RTSP port is read from the
 * device's device_info.xml, may be replaced by a user port override, and is stored in a HostInfo
 * object obtained from the root URL and this class. Once a positive port is stored, later calls
 * skip the lookup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

@SuppressWarnings("deprecation")
public class CameraCopSecurityHdSdi extends CameraStubRtsp {

	public static final String CAMERA_COPSECURITY_HDSDI8 = "COP Security HD-SDI";

	static final String URL_PATH_RTSP = "/ch%1$s/1/live.3gp";
	static final int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		/**
		 * Exposes one override named "RTSP", which getRtspUrl looks up by that name.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}

	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("HST", "HST HC-MIT", CAMERA_COPSECURITY_HDSDI8),
		};
	}

	public CameraCopSecurityHdSdi(CameraProviderInterface cp, String strUrlBase, String strUsername, String strPassword) {
		super(cp, strUrlBase, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int availableWidth, int availableHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

		// Double-checked: the outer test avoids locking once a port is known, and the inner test
		// stops a second waiting thread from repeating the lookup.
		if (hostInfo._iMediaPort <= 0) {
			synchronized (hostInfo) {
				if (hostInfo._iMediaPort <= 0) {
					String results = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/device_info.xml", getUsername(), getPassword(), 15000);
					results = StringUtils.getValueBetween(results, "<RTSP_PORT>", "</RTSP_PORT>");
					// A missing tag or unparsable text gives -1.
					hostInfo._iMediaPort = StringUtils.toint(results, -1);

					// An override that parses replaces the device's port; otherwise the value read
					// from the device is kept.
					hostInfo._iMediaPort = StringUtils.toint(getPortOverrides().get("RTSP"), hostInfo._iMediaPort);

					// No usable port yields a null URL. _iMediaPort is left non-positive, so the
					// next call retries the lookup.
					if (hostInfo._iMediaPort <= 0) return null;
				}
			}
		}

		// The channel is the camera instance minus one, with an unparsable instance treated as 1.
		// For example, instance "3" gives 2, which is then formatted with a minimum of two places.
		String url = m_strUrlRoot + String.format(URL_PATH_RTSP, StringUtils.toStringMinDecimalPlaces(StringUtils.toint(m_strCamInstance, 1) - 1, 2));
		url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, hostInfo._iMediaPort);

		// Converts the HTTP-style URL, still built on m_strUrlRoot, to RTSP with the credentials
		// passed in.
		url = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
		return url;
	}
}
