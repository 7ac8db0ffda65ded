/*
 * Points a DVR at its live-view CGI for snapshots and MJPEG and hands both URLs to the MJPEG base
 * class. In both URLs the channel string from getCamInstance becomes the suffix of shm_key after
 * video_.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIntegraWebEye extends CameraStubMjpeg {


	public static final String CAMERA_INTEGRA_WEBEYE = "Integra WebEye";

	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/cgi-bin/av_live.cgi?shm_key=video_%1$s&snapshot=1";
	/**
	 * The requested width and height are passed through, and the frame rate is fixed at 1 fps.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/av_live.cgi?shm_key=video_%1$s&video_width=%2$d&video_height=%3$d&fps=1&video_codec=mjpeg";

	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("iDefender", "iDefender DVR",
						CAMERA_INTEGRA_WEBEYE), };
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	public CameraIntegraWebEye(CameraProviderInterface cp, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	
    /**
     * The snapshot URL ignores the requested size.
     */
    protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
    }

    protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
    	return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iWidth, iHeight);
    }
    
}
