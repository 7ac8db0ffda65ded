/*
 * A variant of CameraSony that loads one JPEG per getBitmap call, with no streaming connection,
 * and sends home, preset and zoom as hex VISCA packets through ptzf.cgi. Pan, audio and trigger
 * handling come unchanged from CameraSony.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSonyRz30 extends CameraSony {
	
	// constants
	public static final String CAMERA_SONY_SNC_RZ30 = "Sony SNC-RZ30";
	public static final String CAMERA_SONY_SNC_RZ50 = "Sony SNC-RZ50";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Set Video Mode to JPEG in the camera settings. Supported audio codecs are G711, G726 at 24/32kps.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraSonyRz30(CameraProviderInterface provider, String strIp,
			String strUsername, String strPassword) {
		super(provider, strIp, strUsername, strPassword);
	}

	static final int CAPABILITIES = 53535;
	
	static final String URL_PATH_JPEG = "/oneshotimage.jpg";
	
	/**
	 * Replaces the whole streaming and probing path of CameraSony, so m_bUseMjpeg and
	 * _iBitmapMethod play no part here.
	 */
	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight,
			boolean bForeground) {
		String strUrl = m_strUrlRoot + URL_PATH_JPEG;
		int iImageScaleDown = getScaleState().getScaleDown(
				bForeground);		
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iImageScaleDown);
	}

	@Override
	public boolean gotoHomePosition() {
		return WebCamUtils
				.loadWebCamTextManual(m_strUrlRoot
						+ "/command/ptzf.cgi?visca=81010604FF", getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		StringBuilder sb = new StringBuilder();
		sb.append("/command/ptzf.cgi?visca=8101043F02");
		// Presets are 1-based here and 0-based in the packet: iPreset 1 appends byte 0 as hex
		// before the closing FF, and the byte cast keeps only the low 8 bits, so iPreset 0 becomes
		// 0xFF.
		HexUtils.appendHex(sb, (byte) (iPreset - 1));
		sb.append("FF");
		String strUrl = m_strUrlRoot + sb.toString();
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean setPreset(int iPreset) {
		StringBuilder sb = new StringBuilder();
		sb.append("/command/ptzf.cgi?visca=8101043F01");
		HexUtils.appendHex(sb, (byte) (iPreset - 1));
		sb.append("FF");
		String strUrl = m_strUrlRoot + sb.toString();
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strUrl = null;
		switch (zoom) {
		case IN:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040724FF";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040734FF";
			break;
		}
		if (strUrl != null) {
			boolean b;
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd gets the
			// request's success flag.
			downCmdStart();
			b = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);
			downCmdEnd(b);
			return b;
		}
		return false;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		// One fixed packet is sent for either zoom direction, after upCmdStart(200).
		upCmdStart(200);
		String strUrl = m_strUrlRoot
				+ "/command/ptzf.cgi?visca=8101040700FF";
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
	}

}
