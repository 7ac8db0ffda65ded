/*
 * Plays a live streaming channel by building its HLS playlist URL from a numeric channel id. When
 * the channel field holds a name instead, the id is looked up from the channel's mobile page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUStream extends CameraStubRtsp {
	public final static String CAMERA_USTREAM = "Ustream";
	
	final static String URL_PATH_VIDEO = "http://iphone-streaming.ustream.tv/uhls/%1$d/streams/live/iphone/playlist.m3u8";
	
	static final int CAPABILITIES = 4113;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraMakeModel) {
			super(strCameraMake, strCameraMakeModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter ustream.tv in IP field. Enter Channel Name (ex. 'live-iss-stream') or Channel ID (ex. '9408562') in Ch.# field.";
		}
	}
	
	public CameraUStream(CameraProviderInterface objProvider, String strIp, String strUsername, String strPassword) {
		super(objProvider, strIp, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// A numeric field such as 9408562 goes straight into the playlist URL; anything that does
		// not parse becomes -1 and is looked up as a name.
		int iCamMap = StringUtils.toint(m_strCamInstance, -1);
		if(iCamMap < 0) {
			// channel name given, look up its numeric id
			String strHtml = WebCamUtils.loadWebCamTextManual("http://m.ustream.tv/channel/" + m_strCamInstance, null, null, 15000);
			// The id is the number between the embed link prefix and the next "?". If that is
			// missing or not a number, no stream URL is returned.
			iCamMap = StringUtils.toint(StringUtils.getValueBetween(strHtml, "http://www.ustream.tv/embed/", "?"), -1);
			if(iCamMap < 0) {
				return null;
			}
		}
		return String.format(URL_PATH_VIDEO, iCamMap);
	}
}
