/*
 * Builds an RTSP URL for one camera stream from the channel field and leaves frame fetching to the
 * inherited RTSP code; no login or port lookup is made.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

//RTSP-only driver for Ubiquiti cameras running UniFi v3.2+ software
public class CameraUbiquitiUniFiMicroRtsp extends CameraStubRtsp {
	final static int CAPABILITIES = 4113;
	final static String URL_PATH_RTSP = "/s%1$d";
	public final static String CAMERA_UBIQUITI_UNIFI_V32_RTSP = "Ubiquiti UniFi v3.2+ RTSP";
	
	public CameraUbiquitiUniFiMicroRtsp(CameraProviderInterface factory, 
			String urlRoot, String username, String password) {
		super(factory, urlRoot, username, password);
	}

	@Override
    protected String getRtspUrl(int reqWidth, int reqHeight, boolean bForeground) {
		// Channel "3" gives 3 - 1 = 2 and the path /s2; an empty or non-numeric channel defaults
		// to 2 and gives /s1. The credentials are handed to the converter along with the URL.
		int camInstance = StringUtils.toint( m_strCamInstance, 2 ) - 1;
		String sUrl = m_strUrlRoot;
		String sUrlRtsp = sUrl + String.format(URL_PATH_RTSP, camInstance);
		
		String rtspUrl = convertHttpUrlToRtsp(sUrlRtsp, getUsername(), getPassword(), true, false);
		return rtspUrl;
	}

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Set camera to standalone mode for RTSP.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
    }
    
    /**
     * Lists one further model name that reuses this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] cmms = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Ubiquiti", "Ubiquiti UVC-G3", CAMERA_UBIQUITI_UNIFI_V32_RTSP)
		};
		return cmms;
	}
}
