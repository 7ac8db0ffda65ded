/*
 * Drives a camera model that streams over RTSP while handing pan, zoom, presets and background
 * snapshots to an ONVIF driver built in the constructor for the same root URL and credentials.
 * getRtspUrl logs in once per host by posting a JSON command, then caches the session cookie and
 * RTSP port on the shared HostInfo. It then builds the stream URL from the Ch.# field. getBitmap
 * falls back from the ONVIF snapshot to a direct HTTP image and finally to a frame from the
 * stream. Focus loss and logout are passed to both drivers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * Streams over RTSP, but PTZ, presets and background snapshots go to an ONVIF driver built for the
 * same address and credentials.
 */
public class CameraHsScb405Ip extends CameraStubRtsp {

	public static final String CAMERA_HS_SCB405IP = "HS-SCB405IP";

	static final int CAPABILITIES = 37149;

	/**
	 * Lists the single make/model pair this driver answers to, keyed by the model constant above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Huisun", "Huisun " + CAMERA_HS_SCB405IP, CAMERA_HS_SCB405IP),
		};
	}
	
	static final String URL_PATH_IMAGE = "_.-*tj6IjUWxlYKBomHAVCZhk7FRpFIQUhKwVYPwMzWgBGLg==";
	/**
	 * The argument is the stream number, so stream 3 gives the path "/3".
	 */
	static final String URL_PATH_RTSP = "/%1$d";

	/**
	 * Exposes one port override slot named RTSP, which getRtspUrl reads back by that name.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		public boolean isDvr() { return false; }
		public String getComment() { return "Enter stream number in Ch.# field."; }

		@Override
		public int getPortOverrideCount() { return 1; }
		
		@Override
		public String getPortOverrideName(int iPortOverrideIndex) {
			// There is only one override, so the index is ignored.
			return "RTSP";
		}
	}
	
	public CameraHsScb405Ip(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		// PTZ and snapshots go through the ONVIF driver
		CameraProviderInterface onvifProvider = CameraFactory.getSingleton().getProvider(" ONVIF Camera");
		_ptzDriver = new CameraOnvif(onvifProvider, strUrlRoot, strUsername, strPassword);
	}

	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		
		// HostInfo is shared per root URL and class, so every stream on one camera reuses one
		// login.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// The unlocked test skips locking once a session exists, and the re-test inside the lock
		// stops two threads from logging in at once.
		if (hostInfo._strSessionKey == null) {
			
			synchronized(hostInfo) {
			if (hostInfo._strSessionKey == null) {
				
				// The login body carries the lowercase hex MD5 of the password, not the password
				// itself.
				String hash = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase();
				String data = String.format("{\"header\":{\"version\":101,\"seq\":0,\"peer_type\":4001,\"local_version\":0,\"peer_id\":\"ffffffffffffffff0000000000000001\",\"session_id\":\"\",\"tt\":\"20150617114305\",\"cc\":\"\"},\"body\":{\"cmd\":1001,\"user\":\"%1$s\",\"password\":\"%2$s\"}}", getUsername(), hash);

				// The login is posted to /ipnc/ with a 15 second timeout (15 * 1000 ms).
				String strSource = WebCamUtils.postWebCamTextManual(
						m_strUrlRoot + "/ipnc/",
						getUsername(), getPassword(), null,
						15 * 1000, data);

				// A reply without a session value ends the call with null and caches no session
				// key, so the next call logs in again.
				String strSessionKey = StringUtils.getValueBetween(strSource, "\"session\": \"", "\"");
				if (strSessionKey == null)
					return null;
				
				List<Header> listHeaders = new ArrayList<Header>();
				listHeaders.add(new Header("Cookie", "session_id=" + strSessionKey));
				hostInfo._headers = listHeaders;

				// The port is the text after "rtsp_port": up to the next space; if it is missing
				// or not numeric, the result is -1.
				int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strSource, "\"rtsp_port\": ", " "), -1);
				
				// A positive override wins over the reported port, e.g. an override of 8554
				// replaces a reported 554.
				int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
				if (iPortOverride > 0)
					iRtspPort = iPortOverride;
				
				if (iRtspPort < 0)
					return null;
				
				// The session key is stored last, because its non-null value tells later callers
				// that the port and headers are ready.
				hostInfo._iMediaPort = iRtspPort;
				hostInfo._strSessionKey = strSessionKey;
			}
			}
		}
		
		// An empty or non-numeric Ch.# falls back to stream 2, giving the path /2.
		int iChannel = StringUtils.toint(m_strCamInstance, 2);
		String url = m_strUrlRoot + String.format(URL_PATH_RTSP, iChannel);
		// The HTTP URL is turned into an RTSP URL with the cached port and embedded credentials.
		url = convertHttpUrlToRtsp(WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, hostInfo._iMediaPort), getUsername(), getPassword(),
				true, false);

		return url;
	}

	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {

		Bitmap bitmap = null;
		
		// Background tries the ONVIF snapshot, then the direct HTTP image, then a frame from the
		// RTSP stream; foreground mode goes straight to the stream.
		if (!bForeground) {

			// The ONVIF snapshot is tried first, and a null result moves on to the HTTP image.
			bitmap = _ptzDriver.getBitmap(iWidth, iHeight, bForeground);
			if (bitmap == null) {
				// Cancellation is checked so that a cancelled thread does not start another
				// network fetch.
				if (!WebCamUtils.isThreadCancelled()) {
				
					final int iScaleDown = getScaleState().getScaleDown(bForeground); 
					bitmap = WebCamUtils.loadWebCamBitmapManual(
						m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE),
						getUsername(), getPassword(), iScaleDown);
				}
			}
		}
		
		// Foreground calls always reach here with a null bitmap; background calls reach here only
		// when both snapshot paths failed.
		if (bitmap == null) {
			if (!WebCamUtils.isThreadCancelled())
				bitmap = super.getBitmap(iWidth, iHeight, bForeground);
		}
		
		return bitmap;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// This is true because background and foreground calls take different paths in getBitmap.
		return true;
	}
	
	@Override
	public void lostFocus() {
		// The ONVIF driver is notified before this driver's own handling.
		_ptzDriver.lostFocus();
		super.lostFocus();
	}
	
	@Override
	public void logout() {
		_ptzDriver.logout();
		super.logout();
	}
	
	@Override
	public boolean gotoPreset(int iPresetNumber) {
		// Presets and PTZ keys are handled entirely by the ONVIF driver, and its result is
		// returned unchanged.
		return _ptzDriver.gotoPreset(iPresetNumber);
	}
	
	@Override
	public boolean setPreset(int iPresetNumber) {
		return _ptzDriver.setPreset(iPresetNumber);
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		return _ptzDriver.panKeyDown(panDirection);
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		return _ptzDriver.panKeyUp(panDirection);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyDown(zoom);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyUp(zoom);
	}

	
	/**
	 * Set once in the constructor and never replaced.
	 */
	CameraOnvif _ptzDriver;
	
}
