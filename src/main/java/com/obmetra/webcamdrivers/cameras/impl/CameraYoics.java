/*
 * Loads one JPEG per request from a path that embeds the camera instance. The URL root is
 * normalized in the constructor, and the instance is decremented when set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraYoics extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "Yoics Server";
	final static String URL_PATH_IMAGE = "/usr/yoics%1$s.jpg";
	final static int CAPABILITIES = 17;
		
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCameraMake, final String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
	}

	public CameraYoics(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Replaces the root stored by the super constructor with the result of
		// CameraUtils.fixUrlRoot.
		super.m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
	}

	@Override
	public void setCamInstance(final String strCamInstance) {
		// The stored instance is the value after CameraUtils.decrementInteger, and that stored
		// value is what getBitmap formats into URL_PATH_IMAGE.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}
	
	@Override
	public Bitmap getBitmap(final int nWidth, final int nHeight,final boolean bForeground) {
		// getCamInstance fills the %1$s slot, giving a path of the form /usr/yoics<instance>.jpg.
		String strJpegUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		int nScaleDownJpeg = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strJpegUrl, getUsername(), getPassword(), nScaleDownJpeg);
	}
}
