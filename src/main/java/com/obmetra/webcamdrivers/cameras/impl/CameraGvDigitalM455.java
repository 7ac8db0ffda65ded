/*
 * Logs on to a web servlet by posting XML with the username and a SHA digest of the password
 * written in hex with colons. The returned session id is kept as a header in the inherited
 * _headers field. After 15 minutes, resetPathsIfNeeded clears it through resetPaths, which forces
 * a new logon. The logon reply is also searched to map the instance number to a channel string,
 * and the snapshot and transcoded MJPEG URLs are built from that string with size capped at
 * 640x480.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.security.MessageDigest;
import java.util.ArrayList;

public class CameraGvDigitalM455 extends CameraStubMjpeg {

	public static final String CAMERA_GVDIGITAL_M455 = "GVDigital M455";
	static final int CAPABILITIES = 17;

	static final String URL_PATH_MJPEG = "/hdnvr/web/live/transcode?channel=%1$s&x_fps=3&x_resolution=%2$dx%3$d&x_compression=75";
	static final String URL_PATH_IMAGE = "/hdnvr/web/snapshot?channel=%1$s&x_resolution=%2$dx%3$d";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}


	public CameraGvDigitalM455(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
		this.getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
		// Clearing _headers makes the next loginIfNeeded call log on again.
		_headers = null;
		super.resetPaths(bJpeg, bMjpeg);
	}


	long _lLastLoginMillis;
	void resetPathsIfNeeded() {
		if(_headers!=null) {
			// 1000*60*15 = 900000 ms, which is 15 minutes since the last successful logon.
			if(System.currentTimeMillis()-_lLastLoginMillis > 1000*60*15) {
				resetPaths(true, true);
			}
		}
	}
	
	boolean loginIfNeeded() {
		resetPathsIfNeeded();
		if(_headers==null) {
			StringBuilder sb2 = new StringBuilder();
			try {
				// "SHA" gives a 20-byte digest, written as 20 hex groups joined by 19 colons. If
				// hashing fails, the passphrase is empty.
				MessageDigest digest = MessageDigest.getInstance("SHA");
				digest.update(getPassword().getBytes());
				byte[] bArr = digest.digest();
				
				for(int jj = 0; bArr!=null && jj<bArr.length; jj++) {
					if(jj>0)
						sb2.append(':');
					HexUtils.appendHex(sb2, bArr[jj]);
				}
			}
			catch (Exception e) {
			}
			
			
			String strUrl = m_strUrlRoot+"/hdnvr/web/servlet";
			String strXml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><gvhttp:request xmlns:gvhttp=\"http://www.gvdigital.com\">" +
					"<gvhttp:body><gvhttp:logon name='%1$s' passphrase='%2$s' query_detail='Y'/></gvhttp:body></gvhttp:request>",
					getUsername(), sb2.toString());
			ArrayList<Header> headersRequest = new ArrayList<Header>();
			{
				Header h = new Header("x-gvd-web-version", "1.0");
				headersRequest.add(h);
				h = new Header("x-gvd-web-message-id", "Control.MVR.Web.LogonSystem");
				headersRequest.add(h);
			}
			
			ArrayList<Header> responseHeaders = new ArrayList<Header>();
			// The post carries no credentials of its own. Without an x-gvd-web-session-id response
			// header, _headers stays null and both URL getters return null.
			String s = WebCamUtils.postWebCamTextManual(strUrl, null, null, headersRequest, 15000, strXml, responseHeaders);
			String strSid = WebCamUtils.getHeaderValue(responseHeaders, "x-gvd-web-session-id");
			if(strSid!=null) {
				_headers = new ArrayList<Header>();
				Header h = new Header("x-gvd-web-session-id", strSid);
				_headers.add(h);
				_lLastLoginMillis = System.currentTimeMillis();
			}
			
			// Default channel: instance "1" gives nCam 0 and the string "1:0".
			int nCam = StringUtils.toint(m_strCamInstance, 1);
			nCam--;
			_strChannelString = nCam+1+":0";
			if(s!=null) {
				// channel numbers may have gaps, so pick the nCam-th channel listed in the response
				int ii = 0, jj=0;
				// Each pass tests up to 20 further channel numbers for the next one listed. For
				// example, with "1:0","3:0","4:0" listed and instance 2, pass one matches 1, and
				// pass two skips 2 and matches 3, giving "3:0". If a pass finds nothing, the loop
				// stops and the default string stays.
				int nLimit = 20;
				int nChannel = 1;
				boolean b = true;
				while(ii<=nCam && b) {
					b = false;
					for(jj = 0; jj<nLimit; jj++) {
						String strTest = String.format("\"%1$d:0\"",nChannel);
						nChannel++;
						if(s.contains(strTest)) {
							b = true;
							if(ii==nCam) {
								_strChannelString = (nChannel-1)+":0";
							}
							ii++;
							break;
						}
					}
				}
			}
		}
		
		return _headers!=null;
	}
	
	String _strChannelString;
	
	@Override
	protected String getJpegUrl(int w, int h, boolean bForeground) {
		if(!loginIfNeeded())
			return null;

		// Any width over 640 becomes 640x480 whatever the aspect ratio, so 1280x720 is requested
		// as 640x480.
		if(w>640) {
			w = 640;
			h = 480;
		}
		return m_strUrlRoot+String.format(URL_PATH_IMAGE, _strChannelString, w,h);
	}

	@Override
	protected String getMjpegUrl(int w, int h, boolean bForeground) {
		if(!loginIfNeeded())
			return null;
		
		if(w>640) {
			w = 640;
			h = 480;
		}

		// The stream URL also fixes the rate at 3 fps and the compression at 75.
		return m_strUrlRoot+String.format(URL_PATH_MJPEG, _strChannelString, w,h);
	}

	
}
