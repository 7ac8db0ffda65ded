/*
 * Drives the camera through CGI requests on its web server. Snapshots come from a JPEG URL. Home,
 * pan, zoom and preset moves are camctrl or recall requests that count as successful when any
 * reply text comes back. Preset names are looked up once and kept in a 20-slot cache. The RTSP
 * playback URL is built from the camera's getparam reply. Audio goes through AudioFfmpeg, which is
 * given this object as its playback-URL callback.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraDlinkDcs5610 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
    public static final String DLINK_5610 = "DLink DCS-5610";
    public static final String TOSHIBA_IKWB16A = "Toshiba IK-WB16A";
    
	/**
	 * The provider declares a single port override named "RTSP", and getRtspPlaybackUrl reads that
	 * name back from getPortOverrides().
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String make, String makeModel) {
			super(make, makeModel, CAPABILITIES);
		}

		@Override
        public int getPortOverrideCount() {
        	return 1;
        }

        @Override
        public String getPortOverrideName(int nAt) {
        	return "RTSP";
        }
	}

	/**
	 * Capability bits passed to the provider base constructor.
	 */
	static final int CAPABILITIES = 4895;

	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";	

	/**
	 * Cache of preset names indexed by preset ID minus one, so gotoPreset expects IDs 1 to 20
	 * (preset 1 uses slot 0).
	 */
	String[] _presetNames = new String[20];
	
	public CameraDlinkDcs5610(CameraProviderInterface cameraProvider, String urlRoot, String login, String password) {
		super(cameraProvider, urlRoot, login, password, 2);
    }

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		String url = m_strUrlRoot + URL_PATH_IMAGE;
		// Scale-down factor depends on whether the frame is for the foreground view.
		int scale = getScaleState().getScaleDown(bForeground);

		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scale);
		return bm;
	}

	@Override
	public boolean gotoHomePosition() {
		String url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=home";
		String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return s != null;
	}

	@Override
	public boolean gotoPreset(int nPresetID) {
		String name = _presetNames[nPresetID-1];
		if (name == null) {
			CameraUtils.PRESETNAME_TYPE ePresetNameType = CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET;
			// A null lookup result is stored as null, so the next call for that preset queries the
			// camera again.
			name = CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), ePresetNameType, nPresetID);
			_presetNames[nPresetID-1] = name;
		}

		// Falls back to the numeric ID without caching it; for example, preset 3 with no name
		// sends recall=3.
		if (name == null) name = Integer.toString(nPresetID);

		String url = m_strUrlRoot + "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall=" + name;
		String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return s != null;
	}

	@Override
	public boolean panKeyDown(PanDirection ePanDirection) {
		String url = null;

		// Directions not listed leave url null, so no request is sent and the method returns
		// false.
		switch (ePanDirection) {
		case Left:
			url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=left";
			break;
		case Right:
			url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=right";
			break;
		case Up:
			url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=up";
			break;
		case Down:
			url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=down";
			break;
		}
		if (url != null) {
			String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return s != null;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
		String url = null;
		// Zoom values other than IN and OUT send nothing and return false.
		switch (eZoom) {
		case IN:
			url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=tele";
			break;
		case OUT:
			url = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=wide";
			break;
		}
		if (url != null) {
			String s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return s != null;
		}
		return false;
	}

	@Override
	public boolean setRelay(int nRelay, boolean bOn) {
		// Only output do0 is switched, whatever nRelay is, and the method reports true whatever
		// the reply.
		@SuppressWarnings("unused")
		String s = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (bOn ? "1" : "0"), getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
    public String getRtspPlaybackUrl() {
		// A blank or non-numeric Ch.# falls back to instance 1.
		int cameraInstance = StringUtils.toint(getCamInstance(), 1);
		// Instance 1 gives "/live.sdp" and instance 2 gives "/live2.sdp"; this path is used if the
		// parameter query fails or has no access name.
		String extra = cameraInstance == 1 ? "" : Integer.toString(cameraInstance) + "";
		String url = m_strUrlRoot + String.format("/live%1$s.sdp", extra);
        
		String strInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/viewer/getparam.cgi?network_rtsp_port&network_rtsp_s0_accessname&network_rtsp_s1_accessname", getUsername(), getPassword(), 15000);
		if (strInfo != null) {
			// Instance 1 reads s0 and instance 2 reads s1; a reply value 'abc.sdp' for that stream
			// makes the URL root plus "/abc.sdp".
			String start = String.format("network_rtsp_s%1$d_accessname='", cameraInstance - 1);
			extra = StringUtils.getValueBetween(strInfo, start, "'");

	        if (!StringUtils.isEmpty(extra)) {
	        	url = m_strUrlRoot + "/" + extra;
	        }

            // For an https root, the port is the user's "RTSP" override, else the camera's
            // reported RTSP port, else 554, and the stream uses TCP without HTTP tunnelling.
            if (m_strUrlRoot.startsWith("https")) {
            	int nDefaultPort = StringUtils.toint(StringUtils.getValueBetween(strInfo, "network_rtsp_port='", "'"), 554);
	            
                int nRtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), nDefaultPort);
                url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, nRtspPort);
   	
	            boolean bConvertToHttpTransport = false;
				return CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, bConvertToHttpTransport);
            }
		}

        // Every other case, including a failed query, tunnels RTSP over HTTP.
        boolean bConvertToTcpTransport = false;
        boolean bConvertToHttpTransport = true;
		return CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), bConvertToTcpTransport, bConvertToHttpTransport);
    }

	@Override
	public AudioStub createAudio() {
		AudioStub audioStub = new AudioFfmpeg(this, this.getUsername(), this.getPassword());
		
		// Unless PREFER_QUALITY_OVER_SPEED is set, the audio player is asked to retrieve video as well.
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			((AudioFfmpeg)audioStub).setRetrieveVideo(true);
		return audioStub;
    }
}
