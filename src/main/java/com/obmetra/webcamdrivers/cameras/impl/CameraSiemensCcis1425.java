/*
 * Points the MJPEG base driver at the Siemens CCIS1425's CGI paths: a still-image path for single
 * JPEG frames and a stream path for MJPEG video, both appended to the URL root. The parent fetches
 * and decodes using these URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSiemensCcis1425 extends CameraStubMjpeg {
	static final String URL_PATH_IMAGE = "/cgi-bin/stilljpeg";
	static final String URL_PATH_MJPEG = "/cgi-bin/getstream.cgi?VideoType=3";
			
	static final int CAPABILITIES = 1;

	public static final String CAMERA_SIEMENS_CCIS1425 = "Siemens CCIS1425";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) {
			super(company, model, CAPABILITIES);
		}
	}

	public CameraSiemensCcis1425(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}
	
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		String fstr;

		// The path has no format specifiers, so String.format returns it unchanged and ignores the
		// extra arguments. No credentials end up in the URL.
		fstr = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
		
		return fstr;
	}	

	@Override
	protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
		// Same as getJpegUrl: the stream path is returned unchanged and the arguments are ignored.
		String fstr = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());

		return fstr;
	}
}
