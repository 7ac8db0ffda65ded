/*
 * Fetches single JPEG images of a named camera from a fixed hosted website, ignoring the address
 * passed to the constructor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMangocamWebsite extends CameraStubMjpeg
{

	public static final String CAMERA_MANGOCAM_WEBSITE = "Mangocam website";
	
	
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/c/%1$s/img.php";

	

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String make, String modelName) {
			super(make, modelName, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// The camera name typed in the Ch.# field becomes the camera instance used in the
			// image path.
			return "Put www.mangocam.com in IP field. Enter camera name in Ch.# field.";
		}

	}

	
	
	
	public CameraMangocamWebsite(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String password)
	{
		// The given URL root is replaced by the fixed site root, and requests use HTTP 1.1.
		super(cameraProvider, "https://www.mangocam.com", strUsername, password);
		setHttpVersion("1.1");
	}


	@Override
	protected String getJpegUrl(int scaleWidth, int scaleHeight, boolean bForeground)
	{
		// For example, camera instance "front" gives the fixed root followed by
		// "/c/front/img.php".
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}



}
