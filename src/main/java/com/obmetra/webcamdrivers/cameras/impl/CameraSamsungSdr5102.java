/*
 * Drives a recorder that streams RTSP tunneled over HTTP and is authorized by a session key.
 * getRtspHttpUrl first asks getSessionKey for a key, then builds the media.smp URL for the chosen
 * channel. The key is created once per host through a CGI call and cached in the HostInfo shared
 * by every instance with the same root URL and class. The RTSP method paths are derived from that
 * HTTP URL by switching to the rtsp scheme and port 554. logout deletes the session on the device
 * and closes the HostInfo before the base logout runs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.UnknownHostException;

public class CameraSamsungSdr5102 extends CameraStubRtspManualOverHttp {
	public final static String TAG = "CameraSamsungSdr5102";

	public static final String CAMERA_SAMSUNG_SDR5102 = "Samsung SDR-5102";
	public static final String CAMERA_SAMSUNG_SDR3100 = "Samsung SDR-3100";
	public static final String CAMERA_SAMSUNG_SDS_SERIES = "Samsung SDS Series";
	public static final String CAMERA_SAMSUNG_SDR_ALT = "Samsung SDR (alt)";

	final static int CAPABILITIES = 4113;
	


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	public CameraSamsungSdr5102(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		setImageBufferKiloBytes(100);
		setPacketsBeforeGivingUpOnVideo(200);
		setSkipPFrames(3);
		
		_bSendHost = false;
	}
	/**
	 * Returns the cached key, or logs in to create one. It returns null when the reply holds no
	 * key, and a null key is not cached, so the next call tries again.
	 */
	String getSessionKey() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String strKey = hi._strSessionKey;		
		if (null == strKey) {
			// Double-checked under the HostInfo lock so that concurrent callers for one host
			// create only one session.
			synchronized (hi) {
				strKey = hi._strSessionKey;
				if (null == strKey) {
					// &rnd_skey = ABCD1234\r\n
					String strSessionHttp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + 
							String.format("/cgi-bin/sdk/system.cgi?msubmenu=mobilesession&action=add&id=%1$s&key=12345",getUsername()),
					getUsername(), getPassword(), 15000);
					
					// The key is the text after "rnd_skey = " up to the CRLF, as in the sample
					// reply above.
					strKey = StringUtils.getValueBetween(strSessionHttp, "rnd_skey = ", "\r\n");
					if (null != strKey) {
						hi._strSessionKey = strKey;
					}
				}
			}
		}
		return strKey;

	}
	@Override
	protected String getRtspHttpUrl(int iWidth, int iHeight, boolean bForeground) {
		String strKey = getSessionKey();
		// Without a session key the device would refuse the stream, so no URL is offered.
		if (null == strKey)
			return null;

		// Users number channels from 1 and the device from 0; an empty or non-numeric field
		// becomes 1 and then ch=0, and "3" becomes ch=2.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;

		String strUrl = m_strUrlRoot + String.format("/media.smp?ch=%1$d&type=live&sessionkey=%2$s&iframeonly=false", iCamInstance,
				strKey);

		// Only the alt model gets the hostname in the stream URL replaced by the resolved IP
		// address.
		if (CAMERA_SAMSUNG_SDR_ALT.equals(getProvider().getCameraMakeModel())) {
			//replace the hostname with an IP address
			Ptr<String> pHost = new Ptr<String>();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pHost, null, null);
			String strHost = null;
			try {
				strHost = NetworkUtils.resolveIpAddressIfNeeded(pHost.get(), true);
			} catch (UnknownHostException uhe) {
			}
			strUrl = WebCamUtils.changeHost(strUrl, strHost);
		}
		

		return strUrl;
	}
	@Override
	protected String getRtspOptionsPath(String strUrlHttp) {
		// Only a default port is replaced with 554, so an explicit port in the URL is kept.
		strUrlHttp = WebCamUtils.replaceDefaultPort(strUrlHttp, 554);
		strUrlHttp = WebCamUtils.replaceUrlScheme(strUrlHttp, "rtsp");
		return strUrlHttp;
	}
	@Override
	protected String getRtspDescribePath(String strUrlHttp) {
		return getRtspOptionsPath(strUrlHttp);
	}
	@Override
	protected String getRtspSetupPath(String strUrlHttp, boolean bForJpeg, String strTrackId, String strProposedTrackId) {
		return getRtspOptionsPath(strUrlHttp) + "/" + strProposedTrackId;
	}
	@Override
	protected String getRtspPlayPath(String strUrlHttp, boolean bForJpeg, String strControlValue) {
		return getRtspOptionsPath(strUrlHttp);
	}
	
	@Override
	public void logout() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		String strKey = hi._strSessionKey;
		// Only a session that was actually created is deleted on the device.
		if (null != strKey) {
			synchronized(hi) {
				try {
					// Cancellation is ignored so that the delete request still goes out from a
					// thread that is shutting down.
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(m_strUrlRoot + 
							String.format("/cgi-bin/sdk/system.cgi?msubmenu=mobilesession&action=del&sid=%1$s",hi._strSessionKey),
					getUsername(), getPassword(), 15000);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					// Runs even if the delete fails, so the HostInfo is always closed for this
					// host once a session existed.
					hi.close();
				}
			}
		}

		super.logout();
	}
	public boolean needsPossibleDeinterlace() { return true; }
	
}
