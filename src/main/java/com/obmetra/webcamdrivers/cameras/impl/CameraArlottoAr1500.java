/*
 * Streams H.264 video from an arlotto AR1500 over RTSP. It builds a PSIA channel URL from the root
 * and the Ch.# field, then hands it to the RTSP base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraArlottoAr1500 extends CameraStubRtsp {

	static final String TAG = "CameraArlottoAr1500";
	
	final static int CAPABILITIES = 4113;
	
	final static String URL_PATH_RTSP = "/PSIA/Streaming/channels/%1$d?videoCodecType=H.264";
		
	public static final String CAMERA_ARLOTTO_AR1500 = "arlotto AR1500";
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strMake, String strModel) {super(strMake,strModel,CAPABILITIES);}
		
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}
		
	public CameraArlottoAr1500(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iImageWidth, int iImageHeight, boolean bForeground) {
		// Ch.# is 1-based while the channel path is 0-based, so Ch.# 2 gives
		// /PSIA/Streaming/channels/1; 1 is the fallback value passed to toint.
		int iStream = StringUtils.toint(m_strCamInstance,1)-1;
		String strUrl = m_strUrlRoot+String.format(URL_PATH_RTSP, iStream);
		// The built URL and the credentials go to convertHttpUrlToRtsp together with its two
		// boolean options.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
}
