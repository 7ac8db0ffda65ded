/*
 * Supplies only an RTSP URL for one camera model, using the base stub's provider with this class's
 * capability value. getRtspUrl makes no network request: it appends "?skip_options" to the URL
 * root, replaces the default port with the base class's DEFAULT_PORT, and converts the result into
 * an rtsp URL carrying the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMicrosevenHsDdn720Phd extends CameraStubRtsp {
	static final String TAG = "CameraMicrosevenHsDdn720Phd";
    
    public static final String CAMERA_MICROSEVEN_M7_HSDDN720PHD = "Microseven M7-HSDDN720PHD";
	
	static final int CAPABILITIES = 4097;
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraMicrosevenHsDdn720Phd(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		String strUrl = m_strUrlRoot + "?skip_options";
		strUrl = WebCamUtils.replaceDefaultPort(strUrl, DEFAULT_PORT);
        String strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        return strRtspUrl;
	}
}
