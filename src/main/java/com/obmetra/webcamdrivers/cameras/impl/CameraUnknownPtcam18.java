/*
 * Drives a family of HTTP-controlled pan/tilt cameras. It serves fixed snapshot and MJPEG paths
 * and turns pan, zoom, preset, home, relay, iris/focus, patrol and IR-light requests into
 * `camctrl.cgi`, `ccdctrl.cgi` or `setaudvid.cgi` GETs. Each GET uses `loadWebCamTextManual` with
 * a 15-second timeout. Audio pairs an RTSP receiver for `/liveN.sdp` with a nested `RecordPart`.
 * `RecordPart` opens the microphone and a raw HTTP socket to `/goform/2WayAudio` on its first
 * `recordSocketPlay` call. Each later call sends one block of G.711 u-law bytes, until
 * `recordSocketStop` closes the socket and `recordAudioDispose` releases the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraUnknownPtcam18 extends CameraStubMjpeg
{
	public final static String				AFREEY_ANC_SERIES					= "Afreey ANC Series";
	public final static String				HIQVIEW_AFREEY					= "hiQview HIQ-A series";
	public final static String				EDIMAX_MD111E					= "Edimax MD-111E";
	public final static String				CAMERA_PTCAM18				= "PTCam-18";
	public final static String				CAMERA_OVISLINK_OC700				= "OvisLink OC-700";
	public final static String				CAMERA_TCLINK_ADC3008_3018				= "TCLINK ADC-3008/3018";
	public final static String				CAMERA_TCLINK_ANC808_818				= "TCLINK ANC-808/818";
	public final static String				CAMERA_LEVELONE_WCS6020				= "LevelOne WCS-6020/6050";
	static final String				URL_PATH_IMAGE							= "/imagep/picture.jpg";
	static final String				URL_PATH_MJPEG							= "/video4.mjpg";

	/**
	 * Capability bits handed to the provider through `CameraProvider`'s constructor.
	 */
	static final int		CAPABILITIES	= 21279;

	/**
	 * Each entry maps an advertised make/model to one of the model-name constants above, so two
	 * listed models reuse this driver.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
		{
			return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("GTC", "GTC x82", CAMERA_PTCAM18) //
					, new CameraProviderInterface.CompatibleMakeModel("LevelOne", "LevelOne FCS-1041/4101", CAMERA_LEVELONE_WCS6020) //
			};
		}
	
	public CameraUnknownPtcam18(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
		{
			super(parent, strUrlRoot, strUsername, strPassword);
	}

	

	/**
	 * Width, height and bForeground are ignored; every call returns the same URL.
	 */
	@Override
	public String getJpegUrl(int width, int height, boolean bForeground)
		{
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			return strUrl;
		}

	@Override
	public String getMjpegUrl(int width, int height, boolean bForeground)
		{
			// Like the JPEG URL, the stream path ignores width, height and foreground state.
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			return strUrl;
		}

	@Override
	public boolean gotoHomePosition()
		{
			// The home command is a plain GET, and any non-null reply counts as success, whatever
			// the body says; the same test is used by the preset, pan, relay and extra-button
			// commands.
			final String urlHome = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=3";
			String strData = WebCamUtils.loadWebCamTextManual(urlHome, getUsername(), getPassword(), 15000);
			boolean bRet = strData != null;
			return bRet;
		}

	@Override
	public boolean gotoPreset(int nPreset)
		{
			// The preset number is appended unchecked; for example, nPreset 4 yields
			// `/cgi-bin/camctrl.cgi?recall=4`.
			final String url_prefix = m_strUrlRoot + "/cgi-bin/camctrl.cgi?recall=";
			final String url = url_prefix + nPreset;
			String strData = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			boolean bRet = strData != null;
			return bRet;
		}

	@Override
	public boolean panKeyDown(PanDirection direction)
		{
			String strUrl = null;
			// Any direction other than these four leaves strUrl null, so no request is sent and
			// false is returned.
			switch (direction)
				{
				case Right:
					strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=4";
					break;
				case Left:
					strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=2";
					break;
				case Up:
					strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=1";
					break;
				case Down:
					strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=5";
					break;
				}
			boolean bRet = false;
			if (strUrl != null)
				{
					String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					bRet = strData != null;
				}
			return bRet;
		}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
		{
			String strUrl = null;
			// Any zoom value other than IN or OUT sends nothing and returns false.
			switch (zoom)
				{
				case IN:
					strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=1";
					break;
				case OUT:
					strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=2";
					break;
				}
			boolean bRet = false;
			if (strUrl != null)
				{
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					bRet = true;	// even unknown
				}
			return bRet;
		}

	@Override
	public boolean setRelay(int nBit, boolean bOn)
		{
		// nBit is not used, so every call toggles the same output; bOn only picks the Digital
		// value, 14 for on and 15 for off.
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?Digital=" + (bOn ? "14" : "15");
		String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bRet = strData != null;
		return bRet;
		}

	@Override
	public AudioStub createAudio()
		{
			final String strAudioUrl = "/goform/2WayAudio";

			// The Ch.# instance string picks the RTSP stream, with 2 passed to `StringUtils.toint`
			// as the fallback; an instance of "1" gives `/live1.sdp`.
			int nChannel = StringUtils.toint(m_strCamInstance, 2);

			final String urlLive = m_strUrlRoot + String.format("/live%1$d.sdp",nChannel);
			AudioRtspFfmpeg audioRtspFfmpeg = new AudioRtspFfmpeg(urlLive, getUsername(), getPassword());
			
			// Unless PREFER_QUALITY_OVER_SPEED is set, the same RTSP session also retrieves video.
			if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
				audioRtspFfmpeg.setRetrieveVideo(true);

			final String urlRecord = m_strUrlRoot + strAudioUrl;
			// The RTSP object is given to `RecordPart` as its parent, which passes it to
			// `audioRecordReadShort` on every read.
			RecordPart recordPart = new RecordPart(audioRtspFfmpeg, urlRecord, getUsername(), getPassword());
			audioRtspFfmpeg.setRecordOnlyDelegate(recordPart);

			return audioRtspFfmpeg;
		}

	@Override

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nButtonIndex)
		{
		// The index is resolved against `g_extraLabels`, so button positions follow that array's
		// order.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nButtonIndex);
		}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strOptionLabel)
		{
		// Only the patrol and light option labels open a sub-list; any other label, including
		// null, returns null.
		ExtraButtons.EXTRA_LABEL[] ret = null;

		if(ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strOptionLabel))
			ret = g_extraLabelsPatrol;
		else if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strOptionLabel))
			ret = g_extraLabelsLight;
		
		return ret;
		}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
		{
			String strUrl = null;

			// Iris and focus go to `ccdctrl.cgi`, patrol modes to `camctrl.cgi?auto=`, and light
			// modes to `setaudvid.cgi`. Labels without a case here, such as `PATROL_OPTIONS`,
			// leave strUrl null and return false.
			switch (extraLabel)
				{
					case IRIS_INCR:
						strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=5";
						break;
					case AUTO_IRIS:
						strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=8";
						break;
					case IRIS_DECR:
						strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=6";
						break;
	
					case FOCUS_INCR:
						strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=4";
						break;
					case FOCUS_DECR:
						strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=3";
						break;
					case AUTO_FOCUS:
						strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=7";
						break;

					case PAN_HORZ:
						strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=6";
						break;
					case PATROL:
						strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=8";
						break;
					case STOP:
						strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=7";
						break;

					case LIGHT_AUTO:
						strUrl = m_strUrlRoot + "/cgi-bin/setaudvid.cgi?ir-mode=auto";
						break;
					case LIGHT_ON:
						strUrl = m_strUrlRoot + "/cgi-bin/setaudvid.cgi?ir-mode=manual&led-mode=on&dark-mode=on";
						break;
					case LIGHT_OFF:
						strUrl = m_strUrlRoot + "/cgi-bin/setaudvid.cgi?ir-mode=manual&led-mode=off&dark-mode=off";
						break;
				}
			boolean bRet = false;
			if (strUrl != null)
				{
					String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					bRet = strData != null;
				}
			return bRet;
		}

	/**
	 * The order fixes the button indexes used by `getExtraButtonLabel`. The last two entries are
	 * group labels whose contents come from `getExtraButtonList`.
	 */
	final static ExtraButtons.EXTRA_LABEL[]	g_extraLabels						= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
																													ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS};

	/**
	 * Sub-lists returned for `PATROL_OPTIONS` and `LIGHT_OPTIONS`; every label in them has a URL
	 * in `extraButtonKeyDown`.
	 */
	final static ExtraButtons.EXTRA_LABEL[]	g_extraLabelsPatrol						= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP };
	final static ExtraButtons.EXTRA_LABEL[]	g_extraLabelsLight						= new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.LIGHT_AUTO, ExtraButtons.EXTRA_LABEL.LIGHT_ON, ExtraButtons.EXTRA_LABEL.LIGHT_OFF};
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public String getComment()
		{
			return "Enter stream number in the Ch.# field. Audio can be slow to start.";
		}
		
	}
	
	/**
	 * Two-way audio sender: captures 8 kHz mono 16-bit microphone audio and writes it as u-law
	 * bytes into the body of an open-ended HTTP/1.0 GET.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate
	{
		AudioStub						_parent;
		String							_strUrlRecord;
		String							_strUsername;
		String							_strPassword;
		/**
		 * Samples requested per read: 16 * 32 = 512.
		 */
		final static int				PACKET_SIZE					= 16 * 32 * 1;

		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword)
			{
				_parent = parent;
				_strUrlRecord = strUrlRecord;
				_strUsername = strUsername;
				_strPassword = strPassword;
			}

		/**
		 * Recorder, buffers and socket persist across `recordSocketPlay` calls. They are created
		 * lazily on the first call and cleared by `recordSocketStop` or `recordAudioDispose`.
		 */
		short							_record_in_buf[];
		byte							_record_out_buf[];
		int								_recMinSize;
		Socket							_recordSocket				= null;
		OutputStream					_recordOutputStream			= null;
		AudioRecord						_record						= null;
		NativeLib						_recordNativeLib;


		/**
		 * Nothing is set up here; every resource is created on demand in `recordSocketPlay`.
		 */
		@Override
		public void recordAudioInitialize(AudioStub parent)
		{
			
		}
		
		/**
		 * Called repeatedly. The first call, or the first after a stop, sets up the recorder and
		 * socket and sends the request header. Every call then forwards at most one block of
		 * samples.
		 */
		@Override
		public boolean recordSocketPlay() throws Exception
		{
			boolean bOk = true;
			if (_recordNativeLib == null)
				{
					_recordNativeLib = NativeLib.getNativeLib();
				}
			if (_recordSocket == null)
				{
					// The recorder survives `recordSocketStop`, so after a stop only the socket
					// and header are redone unless `recordAudioDispose` cleared `_record`.
					if (_record == null)
						{
							_recMinSize = PACKET_SIZE;

							final int recMinSizeOrg = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

							// The buffer size is at least 512 and grows to the platform minimum
							// for 8000 Hz mono PCM16 when that is larger.
							_recMinSize = Math.max(_recMinSize, recMinSizeOrg);

							_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
							_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);

							_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
							// If the recorder fails to initialize, it is released and false is
							// returned before any socket is opened, so the next call tries again.
							bOk = _record.getState() == AudioRecord.STATE_INITIALIZED;
							if (!bOk)
								{
									_record.release();
									_record = null;
									return bOk;
								}
							_record.startRecording();
						}

					URL url = new URL(_strUrlRecord);
					boolean bSsl = url.getProtocol().startsWith("https");

					String strHost = url.getHost();
					int nPort = url.getPort();
					nPort = nPort < 0 ? bSsl ? 443 : 80 : nPort;

					String strQuery = url.getQuery();
					// The query is kept so the request line matches the full path; with no query,
					// nothing is appended.
					strQuery = strQuery != null ? "?" + strQuery : "";

					String strUrlWithoutHost = url.getPath() + strQuery;
					// The socket is opened with `CONN_TIMEOUT` for connecting and 15000 as the
					// second timeout.
					_recordSocket = WebCamUtils.createSocketAndConnect(strHost, nPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);

					_recordSocket.getInputStream();
					_recordOutputStream = _recordSocket.getOutputStream();

					StringBuilder s = new StringBuilder();
					// The request has no Content-Length, and the header is ended by the blank line
					// added below. Everything written afterwards is audio on the same stream.
					s.append("GET " + strUrlWithoutHost + " HTTP/1.0\r\n");
					s.append("User-Agent: ai2wa-1.0.1\r\n");

					String basicAuthString = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
					if (basicAuthString != null)
						{
							s.append("Authorization: Basic ");
							s.append(basicAuthString);
							s.append("\r\n");
						}
					s.append("\r\n");

					_recordOutputStream.write(s.toString().getBytes());
				}

			// At most `PACKET_SIZE` samples are requested, so `_record_in_buf` must hold at least
			// 512 shorts.
			int readSize = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);

			if (readSize > 0)
				{
					// encode PCM samples to G.711 u-law before sending
					_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, readSize, _record_out_buf);

					// u-law packs one 16-bit sample into one byte, so readSize samples give
					// readSize bytes; for example, 512 samples become 512 bytes.
					_recordOutputStream.write(_record_out_buf, 0, readSize);
				}
			// Once set up, this returns true even when no samples were read on this call.
			return bOk;
		}

		@Override
		public void recordSocketStop()
		{
			// Only the network side is closed; the recorder keeps running, and the next
			// `recordSocketPlay` reconnects and resends the header.
			if (_recordOutputStream != null || _recordSocket != null)
				{
					CloseUtils.close(_recordOutputStream);
					_recordOutputStream = null;
					CloseUtils.close(_recordSocket);
					_recordSocket = null;
				}
		}

		@Override
		public void recordAudioDispose()
		{
			// Errors from stopping or releasing are swallowed, and the reference is cleared either
			// way, so the next `recordSocketPlay` builds a fresh recorder.
			if (_record != null)
				{
					try
						{
							_record.stop();
							_record.release();
						}
					catch (final Exception e)
						{
						}
					_record = null;
				}
		}
	}}
