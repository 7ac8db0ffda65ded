/*
 * Drives a camera that offers both an RTSP stream and a JPEG snapshot URL. getRtspUrl builds the
 * stream address that the superclass's RTSP reader uses. getBitmap decides for each frame whether
 * to fetch a snapshot or go through that reader. Background frames try the snapshot first while
 * _iHasSnapshot allows it, and any frame falls back to a snapshot when the stream yields nothing.
 * The nested provider declares the single RTSP port override that getRtspUrl reads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGeovisionGvAdr2702 extends CameraStubRtsp {

	public static final String CAMERA_GEOVISION_GV_ADR2702 = "Geovision GV-ADR2702";
	
	static final int CAPABILITIES = 4113;
	static final String URL_PATH_RTSP = "/media/video%1$s";
	static final String URL_PATH_IMAGE = "/images/snapshot.jpg";
	
	/**
	 * Set from each background snapshot try at the top of getBitmap. Once it is 0 it stays 0,
	 * because the fallback snapshot after the stream does not update it.
	 */
	int _iHasSnapshot = -1; //-1 unknown, 0 no, 1 yes	

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Uniview", "Uniview IPC342E-DLVIR-IN", CAMERA_GEOVISION_GV_ADR2702),
		};
	}
	
	
	public CameraGeovisionGvAdr2702(CameraProviderInterface instantiator, String urlRoot, String username, String password) {
		super(instantiator, urlRoot, username, password);
	}

	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String channel = getCamInstance();
		// The Ch.# value fills %1$s, so channel "2" gives /media/video2.
		String path = String.format(URL_PATH_RTSP, channel);
		String url = m_strUrlRoot + path;
		// An RTSP port override replaces the URL's port, and DEFAULT_PORT is passed when there is
		// none.
		url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, StringUtils.toint(getPortOverrides().get("RTSP"),DEFAULT_PORT));
		String ret = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
		return ret;
	}
	
	public Bitmap getSnapshot(int width, int height, boolean bForeground) {
		// The scale-down factor depends on whether the frame is for the foreground or the
		// background.
		int shrinkAmount = getScaleState().getScaleDown(bForeground);
		String path = URL_PATH_IMAGE;
		String url = m_strUrlRoot + path;
		Bitmap ret = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), shrinkAmount);
		return ret;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// Foreground frames always start with the stream. Background frames start with the
		// snapshot unless an earlier snapshot failed.
		if (!bForeground && (_iHasSnapshot < 0 || _iHasSnapshot == 1)) {
			Bitmap ret = getSnapshot(width, height, bForeground);
			_iHasSnapshot = ret != null ? 1 : 0;
			if (ret != null) {
				return ret;
			}
		}
		Bitmap ret = super.getBitmap(width, height, bForeground);
		// The snapshot retry is skipped when the thread was cancelled, since a null stream result
		// may just mean cancellation.
		if (ret == null && !WebCamUtils.isThreadCancelled()) {
			ret = getSnapshot(width, height, bForeground);
		}
		return ret;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		/**
		 * Returned for any index; it must match the "RTSP" key that getRtspUrl reads.
		 */
		@Override
		public String getPortOverrideName(int index) {
			return "RTSP";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}

	
	
}
