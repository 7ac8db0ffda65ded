/*
 * Gives CameraStubMjpeg the snapshot URL for this camera and picks the size query only for
 * requests wider than 640 pixels.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZosiIpc extends CameraStubMjpeg {

	public static final String CAMERA_ZOSI_IPC = "Zosi 1AC-28110M-W";
	final static int CAPABILITIES = 1;
	final static String URL_PATH_IMAGE_SMALL = "/snapshot.jpg";
	/**
	 * The full variant is the small path plus a size=-1x-1 query.
	 */
	final static String URL_PATH_IMAGE = URL_PATH_IMAGE_SMALL + "?size=-1x-1";

	public CameraZosiIpc(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * e.g. width 640 gives /snapshot.jpg and width 641 gives /snapshot.jpg?size=-1x-1; height and
	 * foreground do not affect the choice.
	 */
	@Override
	protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
		// full size image only for wide requests
		String strImageUrl = m_strUrlRoot + ((iWidth > 640) ? URL_PATH_IMAGE : URL_PATH_IMAGE_SMALL);
		return strImageUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
	}
}
