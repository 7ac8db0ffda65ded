/*
 * Turns a camera alias into an HLS playlist URL by scraping the hosting service's player page. It
 * falls back to fetching a token from the alias page and then retrying the player page with that
 * token. The root URL is always the fixed service address, whatever the caller passes in. Null is
 * returned whenever the address or stream id cannot be found after the retry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIpCamLive extends CameraStubRtsp {
	public static final String CAMERA_IPCAMLIVE = "ipcamlive.com webcam";

	static final int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String make, final String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Put www.ipcamlive.com in IP field. Put camera alias in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraIpCamLive(final CameraProviderInterface provider, final String urlRoot, 
			final String username, final String password) {
		// The urlRoot argument is discarded, so the IP field entered by the user has no effect on
		// any request.
		super(provider, "https://www.ipcamlive.com", username, password);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String rc = null;
		// The alias is inserted into the query strings as is, without URL encoding.
		final String camInstance = getCamInstance();
		String contents, address, streamid;

		contents = WebCamUtils.
				loadWebCamTextManual(String.format("https://ipcamlive.com/player/player.php?alias=%1$s", camInstance), null, null, 15000);
		// The address is cut at "/'", which drops its trailing slash. For example, an address
		// ending in '/' with streamid 'abc' yields the address without the slash followed by
		// "/streams/abc/stream.m3u8".
		address = StringUtils.getValueBetween(contents, "var address = '", "/'");
		streamid = StringUtils.getValueBetween(contents, "var streamid = '", "'");
		// Missing either value triggers the token path; there is only this one retry.
		if( StringUtils.isEmpty(address) || StringUtils.isEmpty(streamid) ) {
			contents = WebCamUtils.
					loadWebCamTextManual(String.format("https://www.ipcamlive.com/%1$s", camInstance), null, null, 15000);
			String token = StringUtils.getValueBetween(contents, "var token = '", "'");
			// Without a token there is no way to ask for an authorized player page, so the lookup
			// ends here.
			if( StringUtils.isEmpty(token) ) {
				return null;
			}
			contents = WebCamUtils.
					loadWebCamTextManual(String.format("https://ipcamlive.com/player/player.php?alias=%1$s&autoplay=1&disablevideofit=1&token=%2$s", camInstance, token), null, null, 15000);
			address = StringUtils.getValueBetween(contents, "var address = '", "/'");
			streamid = StringUtils.getValueBetween(contents, "var streamid = '", "'");
			if( StringUtils.isEmpty(address) || StringUtils.isEmpty(streamid) ) {
				return null;
			}
		}
		// The playlist URL is rebuilt from both scraped values on every call; nothing is cached.
		rc = address + String.format("/streams/%1$s/stream.m3u8", streamid);
		return rc;
	}
}
