/*
 * Drives Hama, Edimax, Logilink and related cameras through their HTTP CGI interface. A frame
 * comes from the AudioFfmpeg stream when that has one. Otherwise it comes from a persistent MJPEG
 * connection held in _s and _is while in the foreground, or from single JPEG snapshots. lostFocus
 * closes that connection, and m_bUseMjpeg records whether MJPEG is still worth trying. Extra
 * buttons form a main list with three sub-lists, and each button, pan direction or preset action
 * becomes one authenticated GET of a CGI URL with a timeout value of 15000.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraHamaEdimaxLogilink extends CameraInterface.Stub
{
	public static final String CAMERA_HAMA_M360 = "Hama M360";
	public static final String CAMERA_INTELLINET_NSC18 = "Intellinet NSC18";
	public static final String CAMERA_PLANET_ICA = "Planet ICA-M220";
	public static final String CAMERA_MICRONET_SP5532SPSW = "Micronet SP5532SP/SW";
	public static final String CAMERA_EDIMAX_IC1520 = "Edimax IC-1520";
	public static final String CAMERA_EDIMAX_IC7010 = "Edimax IC-7010PTn";
	public static final String CAMERA_EDIMAX_IC7000= "Edimax IC-7000"; 
	public static final String CAMERA_EDIMAX_IC7110= "Edimax IC-7110"; 
	public static final String CAMERA_PLANEX_CSWMV04 = "Planex CS-WMV04"; 
	public static final String CAMERA_PROCCTV_CAMVIEW_H = "PROCCTV CamView H Series";
	public static final String CAMERA_LOGILINK_WC0004 = "Logilink WC0004A"; 
	public static final String CAMERA_LOGILINK_WC0007 = "Logilink WC0007";

	/**
	 * Maps make and model names of other brands to entries this driver handles.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Intellinet", "Intellinet NSC18",  CAMERA_PLANET_ICA),
				new CameraProviderInterface.CompatibleMakeModel("Planet", "Planet HM220W",  CAMERA_PLANET_ICA),
				new CameraProviderInterface.CompatibleMakeModel("Cam2Life", "Cam2Life IC502W",  CAMERA_HAMA_M360),
		};
	}

	/**
	 * URL_PATH_IMAGE serves one JPEG per request; URL_PATH_MJPEG serves the continuous stream that
	 * getBitmap reads.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/snapshot.cgi";
	static final int CAPABILITIES = 53263;

	/**
	 * _is, _s and endMarker belong to one open MJPEG connection. getBitmap sets all three
	 * together, and lostFocus clears _is and _s together.
	 */
	InputStream _is;
	/**
	 * Starts true so the first foreground request tries MJPEG; it is cleared when a connection
	 * fails or yields no frame.
	 */
	boolean m_bUseMjpeg = true;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * The frame delimiter is taken from the response headers, with END_MARKER_BINARY passed as the
	 * fallback.
	 */
	byte[] endMarker;

	public CameraHamaEdimaxLogilink(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
		
		getScaleState().setInitialScaleDown(2, 2);
	}

	@Override
	public void setBitOptions(long l) {
		super.setBitOptions(l);
		// PREFER_QUALITY_OVER_SPEED turns MJPEG off. Because the flag is recomputed on every call, this also
		// re-enables MJPEG after a failed stream turned it off.
		m_bUseMjpeg = ! isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		// A frame from the ffmpeg stream, when present, takes priority over both HTTP paths.
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		if( bm != null )
			return bm;

		// Background requests and the no-MJPEG mode close any open stream and fetch one snapshot,
		// so no stream stays open while the view is not in front.
		if( !bForeground || !m_bUseMjpeg )
		{
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int scaleDown = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
		}
		boolean creating = false;

		// The connection is opened once and reused across calls; creating marks this call as the
		// one that opened it.
		if (_s == null) {
			creating = true;
			String urlStr = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(urlStr, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
						(String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), CameraInterface.END_MARKER_BINARY );
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				// A failed connect disables MJPEG and leaves _s null, so this call returns null
				// and the next foreground call takes the snapshot path.
				m_bUseMjpeg = false;
			}
		}
		
		while (_s != null) {
			int scaleDown = getScaleState().getScaleDown(bForeground);
			
			boolean bClose = false;
			Bitmap bm2 = null;
			try {
				// Read errors are swallowed and leave bm2 null, which closes the stream below so
				// the next call reconnects.
				bm2 = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, bClose, scaleDown, endMarker, null, 0);
			} catch (Exception e) 
			{	
			}

			// The stream is also closed on thread interrupt, even when a frame was read.
			if (bm2 == null || Thread.currentThread().isInterrupted() ) 
			{
				lostFocus();
			}

			// a new stream that yields no frame falls back to snapshots
			if (creating && bm2 == null) {
				// With MJPEG cleared, the recursive call goes straight to the snapshot branch, so
				// the recursion goes at most one level deep; when interrupted, the null frame is
				// returned instead.
				m_bUseMjpeg = false;
				if( !Thread.currentThread().isInterrupted() ) {
					return getBitmap(nWidth, nHeight, bForeground);
				}
			}
			return bm2;
		}
		return null;
	}
	

	@Override
	public void lostFocus() {
		// Both fields are nulled so the next foreground getBitmap opens a fresh connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * This is the main button row; its last three labels open the sub-lists returned by
	 * getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		EXTRA_LABEL.BRIGHTNESS_DECR,
		EXTRA_LABEL.BRIGHTNESS_INCR,
		EXTRA_LABEL.SATURATION_DECR,
		EXTRA_LABEL.SATURATION_INCR,
		EXTRA_LABEL.SHARPNESS_DECR,
		EXTRA_LABEL.SHARPNESS_INCR,
		EXTRA_LABEL.MOTION_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MORE_OPTIONS,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = {
		EXTRA_LABEL.MODE_DECR,
		EXTRA_LABEL.MODE_INCR,
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
		EXTRA_LABEL.LIGHT_OFF,
		EXTRA_LABEL.LIGHT_ON,
		EXTRA_LABEL.LIGHT_AUTO,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String label)
	{
		// Matches the label string of a sub-menu button to its list; any other label gives null.
		if( EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label) )
			return ExtraButtons.g_extraLabelsMotion;

		if( EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label) )
			return g_extraLabelsLight;
		
		if( EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(label) )
			return g_extraLabelsMore;

		return null;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel)
	{
		boolean handled = true;
		String strUrl = null;
		switch (extraLabel) 
		{
			case BRIGHTNESS_DECR:
				// Each case maps a label to a single CGI GET. The image settings step relatively
				// through minus and plus parameters rather than setting absolute values.
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusBrightness=1";
				break;
				
			case BRIGHTNESS_INCR:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusBrightness=1";
				break;
				
			case SATURATION_DECR:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSaturation=1";
		        break;
		        
			case SATURATION_INCR:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSaturation=1";
				break;
				
			case SHARPNESS_DECR:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSharpness=1";
				break;

			case SHARPNESS_INCR:
				strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSharpness=1";
				break;				

			// MODE_DECR and MODE_INCR send zoom=0 and zoom=1 to the PTZ CGI.
			case MODE_DECR:
				strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=0";
				break;

			case MODE_INCR:
				strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=1";
				break;

			// Motion and light use the /form/enet interface instead of the /camera-cgi paths. The
			// IR type sent is 0 for off, 1 for on and 2 for auto.
			case MOTION_OFF:
				strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=No";	
				break;
				
			case MOTION_ON:
				strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=Yes";	
				break;					

			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1";
				break;
				
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0";
				break;		
				
			case LIGHT_AUTO:				
				strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=2";
				break;		
				
			default:
				// Unlisted labels return false without any request. The response of a sent request
				// is not checked, so every listed label returns true.
				return false;
		}		
		
		if( strUrl != null )
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			handled = true;
		}
		
		return handled;
	}	

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=center";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
				15000);
		// Success means only that some text came back.
		return text != null;
	}

	@Override
	public boolean gotoPreset(int preset) {
		// The two indices differ by one: preset 3 sends gotoserverpresetIndex=2 and
		// gotopresetIndex=3.
		String strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?gotoserverpresetIndex=" + (preset - 1) + "&gotopresetIndex=" + preset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
				15000);
		return text != null;
	}

	@Override
	public boolean setPreset(int preset) {
		// Sends the preset number unchanged, without the minus-one index that gotoPreset adds.
		String strUrl = m_strUrlRoot + "/camera-cgi/com/ptzconfig.cgi?setpresetpoint=" + preset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
				15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		boolean handled = true;
		String strUrl = null;

		// All four directions use ptspeed=20; any other PanDirection value returns false without a
		// request.
		switch (panDirection) {
		case Up:
			strUrl = m_strUrlRoot + "/camera-cgi/com/"
					+ "ptz.cgi?move=up&ptspeed=20";
			break;

		case Down:
			strUrl = m_strUrlRoot + "/camera-cgi/com/"
					+ "ptz.cgi?move=down&ptspeed=20";
			break;

		case Left:
			strUrl = m_strUrlRoot
					+ "/camera-cgi/com/" + "ptz.cgi?move=left&ptspeed=20";
			break;

		case Right:
			strUrl = m_strUrlRoot
					+ "/camera-cgi/com/" + "ptz.cgi?move=right&ptspeed=20";
			break;

		default:
			handled = false;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			handled = true;
		}

		return handled;
	}

	@Override
	public AudioStub createAudio() {
		String url2 = m_strUrlRoot
				+ "/camera-cgi/audio/receive.cgi";
		String url = m_strUrlRoot
				+ "/camera-cgi/audio/transmit.cgi";
		// Playback reads from receive.cgi and recording sends to transmit.cgi, both through
		// AudioEdimaxGsm0610.
		return new AudioEdimaxGsm0610(url2, url, getUsername(), getPassword());
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

	}
	
}
