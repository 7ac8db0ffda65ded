/*
 * Drives a Sharx camera, also listed for the LTS 830 and a compatible Avante model. Frames come
 * from one of three places, in order: the last video frame taken from the ffmpeg audio stream, a
 * single snapshot for background requests, or a persistent MJPEG stream for foreground requests.
 * socketResponse, inputStream and endMarker keep the open stream between getBitmap calls, and
 * lostFocus releases it. The day and night buttons send fixed form requests. Motion on and off
 * first read the alarm settings page, then write every setting back with only the alarm mode
 * changed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;

public class CameraSharx extends CameraInterface.Stub {
	public static final String CAMERA_SHARX = "Sharx";
	public static final String CAMERA_LTS_830 = "LTS 830";
	static final int CAPABILITIES = 4097;	
	final static String URL_PATH_MJPEG = "/stream.jpg";
	final static String URL_PATH_IMAGE_LARGE = "/snapshot.jpg";
	final static String URL_PATH_IMAGE_SMALL = "/snapshot_3gp.jpg";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strWebCamMake, String strWebCamModel) {
			super(strWebCamMake, strWebCamModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "For audio, select g726 16kbps in camera settings.";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Avante", "Avante SC200W", CAMERA_LTS_830),
		};
	}
	
	public CameraSharx(CameraProviderInterface cameraProvider, String urlRoot, String username,
			String password) {
		super(cameraProvider, urlRoot, username, password);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	
	/**
	 * Stream state shared by getBitmap and lostFocus; endMarker is taken again from the response
	 * headers each time a connection opens.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	byte[] endMarker;
	@Override
	public Bitmap getBitmap(int destWidth, int destHeight, boolean foreground) {
		// optionally get from audio stream
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		// A frame from the audio stream is used as it is, with no HTTP request; createAudio turns
		// on video retrieval unless PREFER_QUALITY_OVER_SPEED is set.
		if (bitmap != null)
			return bitmap;

		if (!foreground)
		{
			lostFocus();
			// Background requests close any stream and fetch one snapshot: destWidth 640 picks
			// snapshot.jpg, while 320 or less picks snapshot_3gp.jpg.
			String strUrlPath = destWidth > 320 ? URL_PATH_IMAGE_LARGE : URL_PATH_IMAGE_SMALL;
			String strUrl = m_strUrlRoot + strUrlPath;
			int sampleSize = getScaleState().getScaleDown(foreground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), sampleSize);
		}
		
		boolean newConnection = socketResponse == null;
		if (newConnection)
		{
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
						WebCamUtils.READ_TIMEOUT, (String) null, true);
				inputStream = socketResponse.getInputStream();
				// The frame end marker is derived from the response headers by CameraUtils, with
				// END_MARKER_BINARY passed in as well.
				endMarker = CameraUtils.getEndMarkerFromHeaders(socketResponse.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e );
			}
		}
		
		// A failed connect has no snapshot fallback here: the call returns null and the next
		// foreground call tries to connect again.
		if (socketResponse != null)
		{
			int sampleSize = getScaleState().getScaleDown(foreground);
			boolean bClose = false;
			try {
				// The stream is left open so that successive calls read successive frames; a null
				// frame or an interrupt closes it, which forces a reconnect.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, bClose, sampleSize, endMarker, null, 0);
			} catch (Exception e) {
			}
			if (bitmap == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
				
		return bitmap;
	}
	@Override
	public void lostFocus() {
		CloseUtils.close(inputStream);
		inputStream = null;
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl;
		// When NetworkUtils.wasHasSpeed is false, the stream1.asf feed is used; otherwise
		// stream.asf is used.
		if (!NetworkUtils.wasHasSpeed())
			strUrl = m_strUrlRoot + "/stream1.asf";
		else strUrl = m_strUrlRoot + "/stream.asf";
		AudioFfmpeg ffmpeg = new AudioFfmpeg(strUrl, getUsername(), getPassword());
		// also take video frames from the audio stream
		if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			ffmpeg.setRetrieveVideo(true);
		return ffmpeg;
	}
	
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] extraButtons = null;
		// Only the motion options label has a sub-list. Any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			extraButtons = ExtraButtons.g_extraLabelsMotion;
		return extraButtons;
	}
	
	/**
	 * Takes the text between the first and second occurrences of name=FIELD and checks it for
	 * "checked". It therefore tests the part of the page that follows the first radio input's name
	 * and comes before the second input's name.
	 */
	public static boolean isRadioChecked(String strBody, String strField)
	{
		strField = "name=" + strField;
		strBody = StringUtils.getValueBetween(strBody, strField, strField);
		return StringUtils.contains(strBody, "checked");
	}
	
	/**
	 * Reads the value attribute of the tag holding name=FIELD, e.g. name=FTPTRIGTIME value="5">
	 * gives 5.
	 */
	public static String getInputTextValue(String strBody, String strField)
	{
		strField = "name=" + strField;
		strBody = StringUtils.getValueBetween(strBody, strField, ">");
		return StringUtils.getValueBetween(strBody, "value=\"", "\"");
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null;
		boolean fRet = false;
		switch (label) {
		case DAY_MODE:
			strUrl = 
				m_strUrlRoot +
				"/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=auto&BWMODE=auto&IRCUT=auto";
				break;
		case NIGHT_MODE:
			strUrl =  m_strUrlRoot +
				"/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=on&BWMODE=auto&IRCUT=on";
			break;
		// These labels are not in the top-level list, which offers MOTION_OPTIONS with its
		// sub-list from getExtraButtonList.
		case MOTION_ON:
		case MOTION_OFF:
			{
				// get current settings
				int destState = label == ExtraButtons.EXTRA_LABEL.MOTION_ON ? 1 : 0;
				String strBody = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + 
						"/en/alarmsend.asp", getUsername(), getPassword(), 15000);
				// If the settings page cannot be read, the method returns false and sends no
				// request.
				if (strBody == null)
					break;
				// If the ALARMMODE radio already matches the wanted state, nothing is sent and the
				// call counts as a success.
				if (destState == (isRadioChecked(strBody, "ALARMMODE") ? 1 : 0))
				{
					fRet = true;
					break;
				}

				// keep the other alarm settings as they are
				int iFTPTRIGTIME = StringUtils.toint(getInputTextValue(strBody, "FTPTRIGTIME"), 1);
				int iFTPTRIGFPS = StringUtils.toint(getInputTextValue(strBody, "FTPTRIGFPS"), 1);
				boolean fEMAILENABLE = isRadioChecked(strBody, "EMAILENABLE");
				int iEMAILTRIGTIME = StringUtils.toint(getInputTextValue(strBody, "EMAILTRIGTIME"), 1);
				int iEMAILTRIGFPS = StringUtils.toint(getInputTextValue(strBody, "EMAILTRIGFPS"), 1);
				boolean fATTACHMENT = isRadioChecked(strBody, "ATTACHMENT");
				String strEMAILIMGNAME = getInputTextValue(strBody, "EMAILIMGNAME");
				// A checked first radio maps to time for EMAILSUFFIX and to disable for
				// EMAILSCHED; otherwise the values are sn and enable.
				String strEMAILSUFFIX = isRadioChecked(strBody, "EMAILSUFFIX") ? "time" : "sn";
				String strEMAILSCHED = isRadioChecked(strBody, "EMAILSCHED") ? "disable" : "enable";
				int iEMAILALARMINTERVAL = StringUtils.toint(getInputTextValue(strBody, "EMAILALARMINTERVAL"), 0);
				
				// The free-text image name is URL-escaped, and EMAILSCHEDID is always sent as 0.
				strUrl = m_strUrlRoot + String.format(
						"/form/alarmSendApply?ALARMMODE=%1$s&FTPTRIGTIME=%2$d&FTPTRIGFPS=%3$d&EMAILENABLE=%4$s&EMAILTRIGTIME=%5$d&EMAILTRIGFPS=%6$d&ATTACHMENT=%7$s&EMAILIMGNAME=%8$s&EMAILSUFFIX=%9$s&EMAILSCHED=%10$s&EMAILSCHEDID=0&EMAILALARMINTERVAL=%11$d"
						, destState == 1 ? "enable" : "disable"
								, iFTPTRIGTIME
								, iFTPTRIGFPS
								, fEMAILENABLE ? "enable" : "disable"
								, iEMAILTRIGTIME
								, iEMAILTRIGFPS
								, fATTACHMENT ? "on" : "off"
								, EncodingUtils.urlEscape(strEMAILIMGNAME)
								, strEMAILSUFFIX
								, strEMAILSCHED
								, iEMAILALARMINTERVAL
				);
			}
			break;
		}
		// The day/night URLs and the rebuilt alarm URL are all sent as GET requests, and any
		// response text counts as success.
		if (strUrl != null)
		{
			String strInfo = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strInfo != null)
				fRet = true;
		} 
		return fRet;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
