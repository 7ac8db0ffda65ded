/*
 * A camera driver that fetches snapshots over HTTP and sends CGI requests for pan and tilt,
 * presets, a relay output, IR light, motion detection and reboot. getBitmap prefers the latest
 * frame from the audio stream. Otherwise it probes snapshot stream indexes and stores the chosen
 * one in _iSnapType, so later calls load that index directly. getRealCamInstance turns the user's
 * Ch.# field into a zero-based stream index, and createAudio turns that index back into a
 * one-based number for the RTSP path. Each control method sends one authenticated request and
 * reports success when any text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraZavioB7210 extends CameraInterface.Stub {
	public static final String	CAMERA_BEWARD_N500		= "Beward N500";

	public static final String	CAMERA_AIRLIVE_BU720	= "AirLive BU/DM-720";
	public static final String	CAMERA_ZAVIO_B7210		= "Zavio B7210";
	public static final String	CAMERA_ZAVIO_F3110		= "Zavio F3110";
	public static final String	CAMERA_ZAVIO_F3206		= "Zavio F3206";
	public static final String	CAMERA_ZAVIO_F3210		= "Zavio F3210";
	public static final String	CAMERA_ZAVIO_V1100		= "Zavio V1100";

	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Zavio", "Zavio F3201", "Zavio F3206"),
				new CompatibleMakeModel("Zavio", "Zavio F3115", "Zavio F3110"),
		};
	}

	static final int			CAPABILITIES			= 21023;
	/**
	 * The placeholder takes the zero-based stream index, so index 3 gives
	 * /cgi-bin/view/image?pro_3.
	 */
	static final String	URL_PATH_IMAGE			= "/cgi-bin/view/image?pro_%1$d";

	/**
	 * Filled with a one-based string from createAudio, so index 3 becomes "4" and the path becomes
	 * /video.pro4.
	 */
	static final String	URL_PATH_RTSP			= "/video.pro%1$s";

	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strBrand, String strModel) {
			super(strBrand, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Default is stream 4.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraZavioB7210(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Holds -1 until a stream index is picked. After that, getBitmap skips probing and asks only
	 * for this index, even if its later loads fail.
	 */
	int	_iSnapType	= -1;

	Bitmap getSnapshot(int i, boolean bForeground) {
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, i);
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
				getPassword(), iScaleDown);
		// The index is stored only on a successful load, so a failed probe does not stop getBitmap
		// from trying the next index.
		if (b != null)
			_iSnapType = i;
		return b;
	}

	@Override
	public Bitmap getBitmap(int iPreferredWidth, int iPreferredHeight,
			boolean bForeground) {
		// Snapshot URLs are used only when the audio stream has no frame to give.
		Bitmap b = getLastFrameFromAudioFfmpeg();
		if (b != null)
			return b;

		if (_iSnapType == -1) {
			if (!StringUtils.isEmpty(m_strCamInstance)) {
				// User has set the camera #. Use that instead.
				_iSnapType = getRealCamInstance(bForeground);
				b = getSnapshot(_iSnapType, bForeground);
			} else if (!bForeground) {
				// Background requests try the streams from index 3 down to 0 and keep the first one
				// that loads.
				for (int i = 3; i >= 0 && b == null; i--) {
					b = getSnapshot(i, bForeground);
				}
			} else {
				// Foreground requests try index 2 first, then 1, then 0, and index 3 last.
				int[] ai = {
						2, 1, 0, 3
				};
				for (int i = 0; i < ai.length && b == null; i++) {
					b = getSnapshot(ai[i], bForeground);
				}
			}
		} else {
			b = getSnapshot(_iSnapType, bForeground);
		}
		return b;
	}

	/**
	 * For Beward N500 and Zavio F3210, the fallback 2 minus one gives index 1, and Ch.# "3" gives
	 * index 2. For other models, an empty field gives index 3. Ch.# "4" gives 3, "1" gives 0, and
	 * "3" gives 2, which is then remapped to 3.
	 */
	int getRealCamInstance(boolean bForeground) {
		int i;
		String strCamModel = getProvider().getCameraMakeModel();
		if (CAMERA_BEWARD_N500.equals(strCamModel) ||
				CAMERA_ZAVIO_F3210.equals(strCamModel)
		) {
			i = 2;
			i = StringUtils.toint(m_strCamInstance, i);
			i--;
		} else {
			i = 3;
			if (!StringUtils.isEmpty(m_strCamInstance)) {
				i = StringUtils.toint(m_strCamInstance, 4);
				i--;
				// stream index 2 is not used, fall back to 3
				if (i == 2) {
					i = 3;
				}
			}
		}
		return i;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot +
				"/cgi-bin/view/ptzset?stream=2&move=home";
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000) != null;
	}

	@Override
	public boolean gotoPreset(int iPos) {
		String strUrl = m_strUrlRoot +
				"/cgi-bin/view/ptzset?stream=2&gotoserverpresetno=" + iPos;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// Any direction without a case leaves strUrl null, so the method returns false without a
		// request.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot +
					"/cgi-bin/view/ptzset?stream=2&move=left&move=repeat";
			break;
		case Right:
			strUrl = m_strUrlRoot +
					"/cgi-bin/view/ptzset?stream=2&move=right&move=repeat";
			break;
		case Up:
			strUrl = m_strUrlRoot +
					"/cgi-bin/view/ptzset?stream=2&move=up&move=repeat";
			break;
		case Down:
			strUrl = m_strUrlRoot +
					"/cgi-bin/view/ptzset?stream=2&move=down&move=repeat";
			break;
		}
		if (strUrl != null) {
			return WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000) != null;
		}
		return false;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// One stop request ends movement in any direction, so pan is not used here.
		String strUrl = m_strUrlRoot +
				"/cgi-bin/view/ptzset?stream=2&move=stop";
		return WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000) != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// Drives output O0 to "H" when bOn is true and to "L" otherwise.
		String strUrl =
				m_strUrlRoot +
						"/cgi-bin/operator/param?action=update&Output.O0.DO=" +
						(bOn ? "H" : "L");
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000) != null;
	}

	@Override
	public AudioStub createAudio() {
		int i = getRealCamInstance(true);
		// getRealCamInstance returns a zero-based index and the RTSP path wants the one-based
		// stream number, so zero-based index 3 becomes stream 4.
		i++;
		String strInstance = Integer.toString(i);
		String strUrlRtsp = m_strUrlRoot +
				String.format(URL_PATH_RTSP, strInstance) + "?skip_options";
		// The transmit URL is passed to the audio object together with the RTSP URL and the same
		// credentials.
		String strUrlTx = m_strUrlRoot + "/cgi-bin/operator/transmit";
		AudioZavioMp4 audio = new AudioZavioMp4(strUrlRtsp,
				strUrlTx, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int index) {
		// The top-level buttons are the three option menus. Their sub-lists come from
		// getExtraButtonList.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Each menu label maps to its sub-list. The motion menu uses the list shared in
		// ExtraButtons, and any other label returns null.
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			return g_extraLabelsLight;
		}
		if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsMotion;
		}
		if (EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel)) {
			return g_extraLabelsMore;
		}
		return null;
	}

	static final EXTRA_LABEL[]	g_extraLabels		=
															{
																	EXTRA_LABEL.LIGHT_OPTIONS,
																	EXTRA_LABEL.MOTION_OPTIONS,
																	EXTRA_LABEL.MORE_OPTIONS
															};

	static final EXTRA_LABEL[]	g_extraLabelsMore	=
															{
																	EXTRA_LABEL.REBOOT,
															};

	static final EXTRA_LABEL[]	g_extraLabelsLight	=
															{
																	EXTRA_LABEL.LIGHT_OFF,
																	EXTRA_LABEL.LIGHT_ON,
																	EXTRA_LABEL.LIGHT_AUTO
															};

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL label) {
		String strUrl = null;
		// Labels with no case, including the menu labels themselves, leave strUrl null and the
		// method returns false.
		switch (label) {
		case LIGHT_OFF:
			strUrl =
					m_strUrlRoot +
							"/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=off";
			break;
		case LIGHT_ON:
			strUrl =
					m_strUrlRoot +
							"/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=on";
			break;
		case LIGHT_AUTO:
			strUrl =
					m_strUrlRoot +
							"/cgi-bin/operator/param?action=update&ImageSource.I0.IR.Type=auto";
			break;
		case MOTION_ON:
		// Both motion labels share one URL template, and the ternary fills in "yes" for MOTION_ON
		// and "no" for MOTION_OFF.
		case MOTION_OFF:
			strUrl =
					m_strUrlRoot +
							String.format(
									"/cgi-bin/admin/param?action=update&Motion.M0.Enabled=%1$s",
									(label == EXTRA_LABEL.MOTION_ON ? "yes"
											: "no"));
			break;
		case REBOOT:
			strUrl =
					m_strUrlRoot +
							"/cgi-bin/admin/reboot";
			break;
		}
		if (strUrl != null) {
			return WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000) != null;
		}

		return false;
	}

}
