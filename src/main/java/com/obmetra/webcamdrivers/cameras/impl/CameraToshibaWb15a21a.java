/*
 * Drives a pan/tilt network camera over HTTP. Frames come from one MJPEG stream that stays open
 * between getBitmap calls. Every control action (home, preset, pan, zoom, patrol, horizontal
 * sweep) is a single GET to a CGI path under the URL root, and it succeeds when a text response
 * arrives within 15 seconds. The socket, its input stream and the frame end marker are set
 * together when the stream opens, and lostFocus clears the socket and stream, so the next
 * getBitmap reconnects. Audio goes to a separate reader on the listen path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

@SuppressWarnings("unused")
public class CameraToshibaWb15a21a extends CameraInterface.Stub {

	public static final String CAMERA_WB21A = "Toshiba IK-WB21A";
	public static final String CAMERA_WB15A = "Toshiba IK-WB15A";

	//

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	//

	static final String URL_PATH_MJPEG = "/user/cgi-bin/getstream.cgi?10&&&&0&0&0&0&0";

	static final String URL_PATH_LISTEN = "/user/cgi-bin/getstream.cgi?1S005056C000089&000001288693199&cm9vdA&aWt3Yg&1&1&1&0&60000";

	static final int CAPABILITIES = 4367;

	/**
	 * Passed to getEndMarkerFromHeaders along with the response headers; the result is the marker
	 * that ends each frame read.
	 */
	static final byte[] END_MARKER = "--TOS".getBytes();

	/**
	 * Order gives the extra-button index used by getExtraButtonLabel: 0 is patrol, 1 is horizontal
	 * pan.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.PAN_HORZ, };

	//

	public CameraToshibaWb15a21a(CameraProviderInterface cameraProvider, String urlRoot, String username, String password) {
		// The superclass gets null for the URL root; m_strUrlRoot is set next from the normalised
		// fixUrlRoot result.
		super(cameraProvider, null, username, password, 2);

		m_strUrlRoot = CameraUtils.fixUrlRoot(urlRoot);
	}

	/**
	 * State of the open MJPEG connection; _s and _is are set on the first frame and nulled
	 * together by lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {

		Bitmap ret = null;

		//
		// the mjpeg connection is kept open between frames
		//

		if (_s == null) {

			String strUrlMjpeg = m_strUrlRoot + URL_PATH_MJPEG;

			try {
				// If opening fails, _s stays null, no read is tried, getBitmap returns null and
				// the next call tries again.
				_s = WebCamUtils.createSocketResponse(
						strUrlMjpeg, 
						getUsername(), 
						getPassword(), 
						null, 
						WebCamUtils.READ_TIMEOUT, 
						(String) null, 
						true
						);
				_is = _s.getInputStream();

				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} 
			catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {

			// The scale-down factor depends on whether the view is in the foreground.
			int scale = getScaleState().getScaleDown(bForeground); 
			
			try {
				// Read errors are swallowed, so ret stays null and the check below closes the
				// connection.
				ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scale, endMarker, null, 0);
			}
			catch (Exception e) {
			}
			
			// The connection is closed after a background frame, a failed read or on an
			// interrupted thread, so only back-to-back foreground frames reuse it.
			if (!bForeground || (ret == null) || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return ret;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		final String strUrlCommand = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=16";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrlCommand, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Presets are offset by 256: preset 3 sends cont_4=259.
		final String strUrlCommand = 
				m_strUrlRoot + 					// /user/cgi-bin/presetapi.cgi?cont_4=xxx
				"/user/cgi-bin/presetapi.cgi" + 
				"?cont_4=" + (iPreset + 256);

		String strResponse = WebCamUtils.loadWebCamTextManual(strUrlCommand, getUsername(), getPassword(), 15000);
		return strResponse != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {

		boolean ret = true;
		String strUrlCommand = null;

		//

		if (ret) {

			// Each direction maps to one cont_2 code; any other direction returns false without a
			// request.
			switch (panDirection) {
			case Up:
				strUrlCommand = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=4";
				break;

			case Down:
				strUrlCommand = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=8";
				break;

			case Left:
				strUrlCommand = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=1";
				break;

			case Right:
				strUrlCommand = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=2";
				break;

			default:
				ret = false;
				break;
			}
		}

		//

		if (ret) {

			if (strUrlCommand != null) {
				// The response is not checked, so a mapped direction returns true whether or not
				// the camera answers.
				WebCamUtils.loadWebCamTextManual(
						strUrlCommand,
						getUsername(), getPassword(),
						15000);
			}
		}

		return ret;
	} 

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomKey) {

		boolean ret = true;
		String strUrlCommand = null;

		switch (zoomKey) {
		case IN:
			strUrlCommand = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Tele";
			break;

		case OUT:
			strUrlCommand = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Wide";
			break;

		default:
			break;
		}

		// Only IN and OUT send a request; any other key, or no response, gives false.
		ret = (strUrlCommand != null) && (WebCamUtils.loadWebCamTextManual(strUrlCommand, getUsername(), getPassword(), 15000) != null);

		return ret;
	}

	@Override
	public AudioStub createAudio() {
		final String strUrlCommand = m_strUrlRoot + URL_PATH_LISTEN;
		// The listen stream uses the same credentials; the reader is set to skip 14 extra bytes
		// and not to ignore the wave length before it is returned.
		AudioToshibaIkWb15 ret = new AudioToshibaIkWb15(strUrlCommand, getUsername(), getPassword());
		ret.setExtraSkip(14);
		ret.setIgnoreWaveLength(false);
		return ret;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int i) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {

		boolean ret = false;
		String strUrlCommand = null;

		// PATROL sends cont_2=64 and PAN_HORZ sends 32; other labels return false without a
		// request.
		switch (extraLabel) {
		case PATROL:

			strUrlCommand = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=64";
			ret = WebCamUtils.loadWebCamTextManual(strUrlCommand, getUsername(), getPassword(), 15000) != null;
			break;

		case PAN_HORZ:

			strUrlCommand = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=32";
			ret = WebCamUtils.loadWebCamTextManual(strUrlCommand, getUsername(), getPassword(), 15000) != null;
			break;

		default:
			break;
		}

		return ret;
	}
}
