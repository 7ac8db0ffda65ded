/*
 * Finds a camera's VPN URL through a cloud API and builds a snapshot URL from it. getVpnUrl logs
 * in with an OAuth password grant, reads the home data and picks the camera by its Ch.# index. It
 * caches the URL, the token and the login time in the HostInfo shared for this root and class. The
 * cache lasts one hour, and both resetPathsIfNeeded and the double check in getVpnUrl use that
 * limit. resetPaths closes that HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraNetatmoWebsite extends CameraStubMjpeg {

	public static final String CAMERA_NETATMO_WEBSITE = "netatmo camera";
	static final int CAPABILITIES = 17;
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}
    	@Override public boolean isDvr() { return false; }
    	public String getComment() {
    		return "Put my.netatmo.com in IP field. Must grant 3rd party app 'IP Cam Viewer' access to your camera in netatmo.";
    	}
    }

	public CameraNetatmoWebsite(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, "my.netatmo.com", strUsername, strPassword);
		setHttpVersion("1.1");
	}

	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
		HostInfo.close(m_strUrlRoot);
		resetAudioPathsFfmpeg();
		super.resetPaths(bJpeg, bMjpeg);
	}

	void resetPathsIfNeeded() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
			long now = System.currentTimeMillis();
			// Only a cached URL older than 3,600,000 ms (one hour) triggers a reset. The check
			// holds the HostInfo lock, so two threads cannot both reset.
			if (hostInfo._miscString != null && now - hostInfo._miscTime > 1000l * 60l * 60l)
				resetPaths(true, true);
		}
	}
	
	String getVpnUrl() {
		resetPathsIfNeeded();
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The age test runs once without the lock and again under it. When several threads find
		// the cache stale, only the first one logs in.
		if (hostInfo._miscString == null || System.currentTimeMillis() - hostInfo._miscTime > 1000l * 60 * 60l) {
			synchronized(hostInfo) {
				if (hostInfo._miscString == null || System.currentTimeMillis() - hostInfo._miscTime > 1000l * 60 * 60l) {
					String temp = null, url = null;
					temp = "_.-*iriKZzWgdeMmpMUTQiEh42AgVQDDkiCD8+HDMKOggqLi8AKwdfMy8jDQgPKhkgBw==";
					String clientSecret = EncodingUtils.decodeVar(temp);
					String scope = EncodingUtils.urlEncode("read_camera access_camera");
					url = "https://api.netatmo.com/oauth2/token";
					temp = String.format("grant_type=password&client_id=%1$s&client_secret=%2$s&username=%3$s&password=%4$s&scope=%5$s", "YOUR_NETATMO_CLIENT_ID", clientSecret, getUsernameUrlEncoded(), getPasswordUrlEncoded(), scope);
					String response = WebCamUtils.postWebCamTextManual(url, null, null, 15000, temp);
					String accessToken = StringUtils.getValueBetween(response, "\"access_token\":\"", "\"");
					// With no token the method returns null and leaves the cached URL and its time
					// unchanged, so the next call tries again.
					if (accessToken == null)
						return null;
					hostInfo._strSessionKey = accessToken;
					hostInfo._miscTime = System.currentTimeMillis();
					
					url = String.format("https://my.netatmo.com/api/gethomedata?access_token=%1$s", hostInfo._strSessionKey);
					response = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
					if (response == null)
						return null;
					// Ch.# is a 1-based index, default 1. Each pass moves listIter to the next
					// vpn_url entry, and only the last pass stores a value. For example, Ch.# 2
					// reads two entries and keeps the second, with backslashes removed so escaped
					// slashes become plain.
					int numCams = StringUtils.toint(m_strCamInstance, 1);
					int countToGet = numCams - 1;
					Ptr<Integer> listIter = new Ptr<Integer>(0);
					for (int cameraIteratorIndex = 0; cameraIteratorIndex <= countToGet; cameraIteratorIndex++) {
						temp = StringUtils.getValueBetween(response, "\"vpn_url\":\"", "\"", listIter);
						// With fewer entries than the index, nothing is stored, and whatever
						// _miscString already held is returned.
						if (cameraIteratorIndex == countToGet && temp != null) {
							hostInfo._miscString = temp.replaceAll("\\\\", "");
						}
					}
				}
			}
		}
		return hostInfo._miscString;
	}
	
	@Override
	protected String getJpegUrl(int maxWidth, int maxHeight, boolean bForeground) {
		String vpnUrl = getVpnUrl();
		if (vpnUrl == null)
			return null;
		// Appends a fixed snapshot path to the cached VPN URL.
		vpnUrl += "/live/snapshot_720.jpg";
		return vpnUrl;
	}
}
