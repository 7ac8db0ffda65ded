/*
 * Plays an RTSP stream chosen by profile number and sends recorded audio to the camera. The RTSP
 * URL is a media.amp request converted for HTTP tunnelling. The audio upload uses a single
 * AudioAxisSeries.RecordPart posting to /audio/toserverd.cgi, created on first use and reused
 * afterwards.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDlinkDcs7513 extends CameraStubRtsp {
    public static final String CAMERA_DLINK_DCS4605 = "DLink DCS-4605";
    public static final String CAMERA_DLINK_DCS_4602_V2 = "DLink DCS-4602 (v2)";
    public static final String CAMERA_DLINK_DCS7513 = "DLink DCS-7513";
    
	static public class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String make, String makeModel) {
			super(make, makeModel, CAPABILITIES);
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

	static final int CAPABILITIES = 20497;

	static final String URL_PATH_RTSP = "/media.amp?streamprofile=Profile%1$d";

	public CameraDlinkDcs7513(CameraProviderInterface cameraProvider, String urlRoot, String login, String password) {
		super(cameraProvider, urlRoot, login, password);
		_iPacketsBeforeGivingUpOnVideo = 300;
	}

	@Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {
		// The DCS-4602 (v2) defaults to profile 1 and the other models to profile 2, so a blank
		// Ch.# on a DCS-7513 requests Profile2.
		int newInstance = "DLink DCS-4602 (v2)".equals(getProvider().getCameraMakeModel()) ? 1 : 2;
    	int cameraInstance = StringUtils.toint(m_strCamInstance, newInstance);

		String url = m_strUrlRoot + String.format(URL_PATH_RTSP, cameraInstance);

		// No forced TCP; RTSP is tunnelled over HTTP.
		url = convertHttpUrlToRtsp(url, getUsername(), getPassword(), false, true);
		return url;
	}

	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		// The RecordPart is built and initialized only once; later calls reuse it and only pass
		// the new audioStub through.
		if (_recordPart == null) {
			String uri = m_strUrlRoot + "/audio/toserverd.cgi";
			AudioAxisSeries.RecordPart recordPart = new AudioAxisSeries.RecordPart(uri, getUsername(), getPassword(), audioStub);
			int nMimeType = 2;
			int nSampleSize = 800;
			recordPart.initializeRecord(uri, nMimeType, nSampleSize);
			_recordPart = recordPart;
		}

		_recordPart.recordAudioInitialize(audioStub);
	}
}
