/*
 * Shows the video as MJPEG from a fixed path, opens the door through the relay call, and turns on
 * the light through a two-level extra-button menu. The top-level LIGHT_OPTIONS button expands into
 * a list with LIGHT_ON, and pressing it sends light-on.cgi. Both actions count as successful only
 * when the reply contains the RETURNCODE 1 text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraDoorBird extends CameraStubMjpeg {
	public static final String CAMERA_DOORBIRD_B10X_D10X_D20X = "DoorBird B10X/D10X/D20X";

	static public class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String make, String makeModel) {
			super(make, makeModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Frames can be truncated due to camera dropping slow connection.";
		}
	}

    static final int CAPABILITIES = 513;

	static final String URL_PATH_MJPEG = "/bha-api/video.cgi";

	/**
	 * The top-level extra buttons; index 0 is LIGHT_OPTIONS.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    };

	/**
	 * Submenu shown when LIGHT_OPTIONS is chosen.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.LIGHT_ON,
    };

	public CameraDoorBird(CameraProviderInterface cameraProvider, String urlRoot, String login, String password) {
		super(cameraProvider, urlRoot, login, password);
    }

	@Override
	protected String getMjpegUrl(int width, int height, boolean bForeground) {
        String url = m_strUrlRoot + URL_PATH_MJPEG;
		return url;
	}

	@Override
	public boolean setRelay(int nRelay, boolean bOn) {
		String url = null;		
		
		// Only turning on sends a request; turning off returns false with no call, and nRelay is
		// not used.
		url = bOn ? m_strUrlRoot + "/bha-api/open-door.cgi" : null;
			
		if (url != null) {
			String s;
			s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			// The match requires this exact text and spacing, so a reply formatted differently
			// counts as failure.
			return StringUtils.contains(s, "\"RETURNCODE\": \"1\"");
		}

		return false;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nButton);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strButtonLabel) {
		ExtraButtons.EXTRA_LABEL[] aLabels = null;

		// Any other label has no submenu and returns null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strButtonLabel)) {
			aLabels = g_extraLabelsLight;
        }
        return aLabels;
    }

	@Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String url = null;
	        
	    // Labels other than LIGHT_ON send nothing and return false.
	    switch (extraLabel) {
	    case LIGHT_ON:
			url = m_strUrlRoot + "/bha-api/light-on.cgi";
			break;
	    }
		
		if (url != null) {
			String s;
			s = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return StringUtils.contains(s, "\"RETURNCODE\": \"1\"");
		}

		return false;
	}
}
