/*
 * Fetches JPEG snapshots from a server over HTTP using a session id. getSessionId logs in with
 * type=200 to get the id, then reads the camera list with type=202 and keeps the three id bytes of
 * the chosen camera. getBitmap formats those values into the type=203 image URL. logout ends the
 * session with type=201. Both values are cached in fields: the id is fetched again only after
 * logout or a failed list read, and the camera ids are fetched only while unset.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDigiVueEdvEx extends CameraInterface.Stub {

	// ******************************************************************************************************************
	// Constants
	// ******************************************************************************************************************

	public static final String CAMERA_DIGIVUE_EDVEX = "DigiVue EDV-EX Server";
	static final String TAG = "CameraDigiVueEdvEx";

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 10063;

	/**
	 * The placeholders are the session id, then the bus, device and channel ids taken from
	 * _byteIds in that order.
	 */
	static final String URL_PATH_IMAGE = "/op?sid=%1$s+type=203+busid=%2$d+devid=%3$d+chanid=%4$d";

	// ******************************************************************************************************************
	// Variables
	// ******************************************************************************************************************

	long _lSessionId = -1;
	/**
	 * Three bytes copied from the chosen camera's entry in the list; logout does not clear them,
	 * so a new session reuses them.
	 */
	byte _byteIds[];

	// ******************************************************************************************************************
	// Construct
	// ******************************************************************************************************************

	public CameraDigiVueEdvEx(CameraProviderInterface icpi, String strUrlRoot, String strUsername, String strPassword) {
		super(icpi, strUrlRoot, strUsername, strPassword);
		if(m_strUrlRoot.lastIndexOf(":") <=5) {
			m_strUrlRoot += ":" + DEFAULT_PORT;
		}
	}

	// ******************************************************************************************************************
	// Private
	// ******************************************************************************************************************

	long getSessionId() {

		if (_lSessionId < 0) {
			byte[] abyResponse = WebCamUtils.loadWebCamBinaryManual(m_strUrlRoot + String.format("/op?sid=-1+type=200+usern=%1$s+passw=%2$s", getUsername(), getPassword()), null, null);
			int iResponseLen = WebCamUtils.getLastUrlResponse().getContentLength();
			if(abyResponse != null && iResponseLen >= 4) {
				// Reads the first four reply bytes as a little-endian int, so 2A 00 00 00 gives
				// 42; a shorter or missing reply leaves the id at -1, and getBitmap returns null.
				_lSessionId = (long) ((abyResponse[0] & 0xff) | ((abyResponse[1] & 0xff) << 8) | ((abyResponse[2] & 0xff) << 16) | ((abyResponse[3] & 0xff) << 24));
			}
		}

		if (_lSessionId >= 0 && _byteIds == null) {
			// Turns the one-based camera instance into a zero-based index, with 1 as the fallback.
			int iCamNumber = StringUtils.toint(getCamInstance(), 1) - 1;

			// each camera entry in the response is 15 bytes long
			byte[] abyResponse = WebCamUtils.loadWebCamBinaryManual(m_strUrlRoot + String.format("/op?sid=%1$d+type=202", _lSessionId), null, null);
			int iResponseLen = WebCamUtils.getLastUrlResponse().getContentLength();
			// Entry n starts at byte n*15, and the ids are its first three bytes; for instance "2"
			// the index is 1, the reply needs at least 30 bytes, and the ids come from bytes 15 to
			// 17.
			if(abyResponse != null && iResponseLen >= (iCamNumber * 15) + 15) {
				_byteIds = new byte[] { abyResponse[iCamNumber * 15], abyResponse[(iCamNumber * 15) + 1], abyResponse[(iCamNumber * 15) + 2], };
			}
			else {
				// Drops the session when the camera entry is missing, so the next call logs in
				// again instead of keeping an id with no camera ids.
				_lSessionId = -1;
			}
		}

		return _lSessionId;
	}

	// ******************************************************************************************************************
	// Public
	// ******************************************************************************************************************

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		long lSessionId = getSessionId();
		if (lSessionId < 0) {
			return null;
		}
		// getSessionId returning a non-negative id ensures _byteIds is set here; session 42 with
		// ids 1, 2, 3 gives /op?sid=42+type=203+busid=1+devid=2+chanid=3.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, lSessionId, _byteIds[0], _byteIds[1], _byteIds[2]);

		int i = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), i, END_MARKER_BINARY, null, null);
	}

	@Override
	public void logout() {
		if (_lSessionId >= 0) {
			String strUrl = m_strUrlRoot + String.format("/op?sid=%1$d+type=201", _lSessionId);
			try {
				// The flag is set only around the logout request and reset in finally even if the
				// request throws, so later loads are unaffected.
				WebCamUtils.setIgnoreThreadCancelled(true);
				WebCamUtils.loadWebCamBinaryManual(strUrl, null, null);
			} finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
			// Cleared whatever the request's outcome, so the next getBitmap logs in again.
			_lSessionId = -1;
		}
		super.logout();
	}

	// ******************************************************************************************************************
	// Class
	// ******************************************************************************************************************

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}

		@Override
		public String getComment() {
			return "Default " + getPortLabel() + " is " + getDefaultPort();
		}
	}

	/**
	 * Registers one more make/model pair that maps to this driver's name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Conexant", "Conexant cx25853", CAMERA_DIGIVUE_EDVEX) };
	}
}
