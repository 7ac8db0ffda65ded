/*
 * Drives a camera that serves single JPEG snapshots, a multipart stream that mixes H.264, MPEG-4,
 * JPEG and audio parts, and HTTP control commands. getBitmap first returns any frame already
 * decoded on the ffmpeg audio path. Otherwise, in the foreground, it reads parts from a stream
 * socket `_s` kept open across calls, passing video parts to the inherited decoder and audio parts
 * to the current AudioPushBlocks. In the background, or once streaming has failed, it fetches a
 * snapshot instead. An audio part seen in the stream sets `_eHasAudioInVideoStream`, which
 * createAudio later reads to choose pushed playback over a separate audio connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CameraApproLc74xx extends CameraStubMpeg4
{
	public static final String CAMERA_APPRO_LC74XX = "Appro LC-74xx";
	public static final String CAMERA_HDL_HMS1 = "HDL HMS1 Video Server";
	public static final String CAMERA_DLINK_DCS_6815 = "DLink DCS-6815";
	public static final String CAMERA_DLINK_DCS_2310 = "DLink DCS-2310";
	public static final String CAMERA_DLINK_DCS_6513 = "DLink DCS-6513";
	public static final String CAMERA_DLINK_DCS_4602 = "DLink DCS-4602";
	public static final String CAMERA_HDL_HMEG_70P_70DVIR = "HDL HMEG-70P/70DVIR";
	public static final String CAMERA_ENEO_GXC_1606M = "eneo GXC-1606M-IR";
	/**
	 * `%1$d` in both templates is replaced by m_iCamInstance, the profile number.
	 */
	static final String URL_PATH_IMAGE = "/dms?nowprofileid=%1$d";
	static final String URL_PATH_MJPEG = "/ipcam/stream.cgi?nowprofileid=%1$d&audiostream=1";
	public static final String CAMERA_HDL_HMEG_80PIR = "HDL HMEG-80PIR";
	public static final String CAMERA_DLINK_DCS_3710 = "DLink DCS-3710";

	/**
	 * Adds two more make and model pairs, each mapped onto one of this class's model names, so
	 * they are served by this driver as well.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Appro", "Appro AP-HD7411", CAMERA_APPRO_LC74XX),
				new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-4701/3", CAMERA_DLINK_DCS_4602),
		};
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		@Override
		public String getComment()
		{
			// The hint matches setCamInstance, which reads the Ch.# field as the stream profile
			// number.
			return "Select g726 audio codec in camera settings. Enter stream number in Ch.# field."; 
		}
	}

	/**
	 * Capability bit set handed to the provider.
	 */
	static final int CAPABILITIES = 21279;

	/**
	 * The order sets the index that getExtraButtonLabel resolves; MOTION_OPTIONS opens the submenu
	 * that getExtraButtonList returns.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
		new ExtraButtons.EXTRA_LABEL[] {
			 ExtraButtons.EXTRA_LABEL.FOCUS_DECR
			,ExtraButtons.EXTRA_LABEL.AUTO_FOCUS	
			,ExtraButtons.EXTRA_LABEL.FOCUS_INCR
			,ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
		};

	/**
	 * Profile number put into both URLs; it stays 0 until setCamInstance runs.
	 */
	int m_iCamInstance;

	public CameraApproLc74xx(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(providerInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);

		// Used when the Ch.# value does not parse.
		int iDefaultProfile = 2;
		// For example, "3" selects profile 3, while a blank or non-numeric field selects profile
		// 2.
		m_iCamInstance = StringUtils.toint(strCamInstance, iDefaultProfile);
	}

	protected String getJpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
		return strUrl;
	}

	protected String getMjpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance);
		return strUrl;
	}

	/**
	 * Set to false when the stream throws, or when the call that opened it gets no frame; nothing
	 * here sets it back to true, so snapshots are used from then on.
	 */
	boolean m_bUseMjpeg = true;

	/**
	 * Null until an audio part arrives in the stream; it then records that part's encoding for
	 * createAudio.
	 */
	AudioPushBlocks.ENCODING _eHasAudioInVideoStream = null;

	/**
	 * Stream connection kept open between foreground calls; null means the next such call
	 * reconnects.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary bytes taken from the stream's response headers, with END_MARKER as the fallback.
	 */
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground)
	{
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (null != bitmap)
		{
			return bitmap; 
		}
		
		if (bForeground && m_bUseMjpeg)
		{
			// Records that this call opened the connection, so that a failure here disables
			// streaming and retries once as a snapshot.
			boolean bFirstTime = (_s == null);
			bitmap = null;
			try
			{
				if (_s == null)
				{
					String strMjpegUrl = getMjpegUrl(iMaxWidth, iMaxHeight, bForeground);
					_s = WebCamUtils.createSocketResponse(strMjpegUrl, getUsername(), getPassword(),
							null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				if (_s != null)
				{
					InputStream is = _s.getInputStream();

					{
						Ptr<String> ptrStrContentType = new Ptr<String>();
						byte[] abData = null;
						// audio blocks restart the count, so only consecutive blocks without a frame are limited
						for (int i = 0; i < 20; i++)
						{
							if (i >= 20 || WebCamUtils.isThreadCancelled())
							{
								break;
							}
							// Each part is capped at 512000 bytes, and its content type is
							// returned through ptrStrContentType.
							ByteArrayOutputStream baos = MjpegUtils.getNextBoundaryBlock(is, endMarker, 512000, ptrStrContentType);
							if (baos == null)
							{
								break;
							}
							abData = baos.toByteArray();
							// Part types are matched as substrings of the content type text.
							if (ptrStrContentType.get().contains("video/x-h264"))
							{
								// The codec is chosen from the first video part; later parts reuse
								// it, even if a different video type appears.
								if (!isCodecInited())
								{
									// 0 = H.264
									setCodec(0, 0);
								}
								// A null result, for a part that gives no picture, lets the loop
								// read further parts.
								bitmap = decodeVideoFrame(abData, 0, abData.length, iMaxWidth, iMaxHeight);
							}
							else if (ptrStrContentType.get().contains("image/mpeg4"))
							{
								if (!isCodecInited())
								{
									// 1 = MPEG-4
									setCodec(1, 0);
								}
								bitmap = decodeVideoFrame(abData, 0, abData.length, iMaxWidth, iMaxHeight);
							}
							else if (ptrStrContentType.get().contains("audio/x-mulaw"))
							{
								_eHasAudioInVideoStream = AudioPushBlocks.ENCODING.G711;
								if (_audio != null)
								{
									// `_audio` is tested again inside the lock because another
									// thread may replace or clear it between the outer test and
									// the lock.
									synchronized(_audioLock)
									{
										if (_audio != null)
										{
											if (_audio instanceof AudioPushBlocks)
											{
												((AudioPushBlocks)_audio).addPlaybackBlock(abData, 0, abData.length);
											}
										}
									}
								}
								// After the loop's increment the count resumes at 1, so up to 19
								// more non-audio parts may follow an audio part.
								i = 0;
								continue;
							}
							else if (ptrStrContentType.get().contains("X-Codec: G726"))
							{
								// G.726 is detected by the text "X-Codec: G726" in the content
								// type string, not by a media type.
								_eHasAudioInVideoStream = AudioPushBlocks.ENCODING.G726_32K;
								if (_audio != null)
								{
									synchronized(_audioLock)
									{
										if (_audio != null)
										{
											if (_audio instanceof AudioPushBlocks)
											{
												((AudioPushBlocks)_audio).addPlaybackBlock(abData, 0, abData.length);
											}
										}
									}
								}
								i = 0;
								continue;
							}
							else if (ptrStrContentType.get().contains("image/jpeg"))
							{
								// JPEG parts are decoded directly, at the current scale-down.
								bitmap = WebCamUtils.decodeBitmapFromBuf(abData, getScaleState().getScaleDown(bForeground));
							}
							if (null != bitmap)
							{
								break;
							}
						}
					}
					// Dropping the connection here makes the next call open a fresh one instead of
					// reading a stream that gave no frame.
					if (bitmap == null || Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}
				}
			}
			catch (Exception ex)
			{
				Log.d(TAG, "get frame failed", ex);
				// Any exception while connecting or reading turns streaming off for this instance.
				m_bUseMjpeg = false;
			}
			// If the call that opened the stream got no frame, the recursive call takes the
			// snapshot branch because m_bUseMjpeg is now false, so it recurses only once; when
			// interrupted, null is returned instead.
			if (bFirstTime && bitmap == null)
			{
				m_bUseMjpeg = false;
				if (!Thread.currentThread().isInterrupted())
				{
					return getBitmap(iMaxWidth, iMaxHeight, bForeground);
				}
			}
		}
		else
		{
		
			// Closes any stream left open before loading a single snapshot.
			lostFocus();
			
			String strImageUrl = getJpegUrl(iMaxWidth, iMaxHeight, bForeground);
	
			
			int iScaleDown = getScaleState().getScaleDown(bForeground);
			
			bitmap = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		// The socket is closed and cleared before the parent's cleanup, so the next foreground
		// getBitmap reconnects.
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/viscahome.cgi?action=gohome";
		String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		// Any non-null reply counts as success; the reply text is not checked.
		return strRes != null;
	}

	/**
	 * Fetched on the first gotoPreset; if the fetch returns null, it is tried again on the next
	 * call.
	 */
	String[] _presetNames;

	@Override
	public boolean gotoPreset(int iPreset)
	{
		if (_presetNames == null)
		{
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS);
		}
		// iPreset is one-based: preset 1 reads _presetNames[0].
		String strPreset = _presetNames == null ? null : _presetNames[iPreset - 1];
		if (strPreset == null || strPreset.length() == 0)
		{
			// With no usable name, the number is sent as the name too; for example, preset 4 sends
			// name=4&number=4.
			strPreset = Integer.toString(iPreset);
		}
		String strUrl = m_strUrlRoot + "/cgi-bin/viscapreset.cgi?action=goto&name=" + EncodingUtils.urlEncode(strPreset) + "&number=" + iPreset;
		String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strRes != null;
	}

	@Override
	public boolean panKeyDown(PanDirection ePanDirection)
	{
		String strUrl;
		// Each direction has a fixed command code; any other direction sends nothing and returns
		// false.
		switch (ePanDirection)
		{
		case Up:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5c00040400";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5d00040400";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5f00040400";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5e00040400";
			break;
		default:
			strUrl = null;
			break;
		}
		boolean bDidMove = false;
		if (strUrl != null)
		{
			String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Success requires the reply to start with "OK"; a null or other reply gives false.
			bDidMove = strRes != null && strRes.startsWith("OK");
		}
		return bDidMove;
	}

	@Override
	public boolean panKeyUp(PanDirection ePanDirection)
	{
		// One stop command serves every direction; ePanDirection is not used.
		String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=6400000000";
		String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bStoppedMove = strRes != null && strRes.startsWith("OK");
		return bStoppedMove;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoomDir)
	{
		String strUrl;
		switch (eZoomDir)
		{
		case OUT:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0200000000";
			break;
		case IN:
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0100000000";
			break;
		default:
			strUrl = null;
			break;
		}
		boolean bDidMove = false;
		if (strUrl != null)
		{
			String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bDidMove = strRes != null && strRes.startsWith("OK");
		}
		return bDidMove;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoomDir)
	{
		// One stop command ends both zoom directions.
		String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0000000000";
		String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bStoppedMove = strRes != null && strRes.startsWith("OK");
		return bStoppedMove;
	}

	@Override
	public boolean setRelay(int iRelayIndex, boolean bNewStateIsOn)
	{
		// iRelayIndex does not change the URL; only the on or off state does, as 1 or 0.
		String strUrl = m_strUrlRoot + "/vb.htm?language=ie&giooutalwayson=1:" + (bNewStateIsOn ? "1" : "0");
		String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return strRes != null && strRes.startsWith("OK");
	}

	// -1 = not yet checked, 0 = no, 1 = yes
	int _bUseRtsp = -1;

	@Override
	public AudioStub createAudio()
	{
		// This branch depends on getBitmap having already seen an audio part. Playback then comes
		// from blocks pushed in from the video stream, and recording is handed to a RecordPart on
		// speakstream.cgi, set to 120 data bytes.
		if (_eHasAudioInVideoStream != null)
		{
			AudioPushBlocks audio = new AudioPushBlocks(_eHasAudioInVideoStream, 2048);
			
			String strUrlPullAudio = m_strUrlRoot + "/ipcam/speakstream.cgi";
			AudioDlinkDcs6815.RecordPart audioRecord = new AudioDlinkDcs6815.RecordPart(strUrlPullAudio, getUsername(), getPassword(), audio);
			audioRecord.setDataBytes(120);
			audio.setRecordOnlyDelegate(audioRecord);
			
			return audio;
		}

		// The probe runs only once per instance. RTSP is chosen when audio.cgi does not answer 200
		// or PREFER_QUALITY_OVER_SPEED is set.
		if (_bUseRtsp < 0)
		{
			_bUseRtsp = 0;
			String strAudioPath = "/ipcam/audio.cgi";
			String strUrl = m_strUrlRoot + strAudioPath;
			// Any status other than 200, including a failed request, selects RTSP.
			int iRes = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
			if (iRes == 200 && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			{
			}
			else
			{
				_bUseRtsp = 1;
			}
		}

		if (_bUseRtsp == 1)
		{
			// The RTSP path uses the same speakstream.cgi record delegate as the pushed-block
			// path.
			String strAudioPath = "/live2.sdp";
			String strUrl = m_strUrlRoot + strAudioPath;
			AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());

			String strUrlPullAudio = m_strUrlRoot + "/ipcam/speakstream.cgi";
			AudioDlinkDcs6815.RecordPart audioRecord = new AudioDlinkDcs6815.RecordPart(strUrlPullAudio, getUsername(), getPassword(), audio);
			audioRecord.setDataBytes(120);
			audio.setRecordOnlyDelegate(audioRecord);
			
			return audio;
		}

		// Reached only when audio.cgi answered 200 and PREFER_QUALITY_OVER_SPEED is unset.
		String strAudioPath = "/ipcam/audio.cgi";
		return new AudioDlinkDcs6815(m_strUrlRoot, strAudioPath, m_strUrlRoot + "/ipcam/speakstream.cgi", getUsername(), getPassword());
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Only the MOTION_OPTIONS label has a submenu; any other label gives null.
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			return ExtraButtons.g_extraLabelsMotion;
		}
		return null;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel)
	{
		String strUrlDown = null;
		String strUrlUp = null;
		boolean bIsOk = false;

		// The two focus buttons send a start command and, after a short pause, a stop command.
		// AUTO_FOCUS and the motion buttons send one command each, and any other label sends
		// nothing and returns false.
		switch (eLabel)
		{
		case FOCUS_DECR:
			strUrlDown = m_strUrlRoot + "/vb.htm?ipncvisca=0d00000000";
			strUrlUp = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000";
			break;
		case FOCUS_INCR:
			strUrlDown = m_strUrlRoot + "/vb.htm?ipncvisca=0e00000000";
			strUrlUp = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000";
			break;
		case AUTO_FOCUS:
			strUrlDown = m_strUrlRoot + "/vb.htm?ipncvisca=1200000000";
			break;
		case MOTION_ON:
		case MOTION_OFF:
		{
			int iEnable = eLabel == ExtraButtons.EXTRA_LABEL.MOTION_ON ? 1 : 0;
			// Motion and PIR detection are switched together; for example, MOTION_ON sends
			// motionenable=1&pirenable=1.
			strUrlDown = m_strUrlRoot + String.format("/vb.htm?language=ie&motionenable=%1$d&pirenable=%2$d", iEnable, iEnable);
			break;
		}
		}
		if (strUrlDown != null)
		{
			String strRes = WebCamUtils.loadWebCamTextManual(strUrlDown, getUsername(), getPassword(), 15000);
			if (strRes != null)
			{
				bIsOk = true;
			}
		}
		// The stop command is sent only if the start command got a reply.
		if (strUrlUp != null && bIsOk)
		{
			// Only the 200 ms pause is skipped on cancellation; the stop command is still sent.
			if (!WebCamUtils.isThreadCancelled())
			{
				ThreadUtils.sleep(200);
			}
			WebCamUtils.loadWebCamTextManual(strUrlUp, getUsername(), getPassword(), 15000);
		}

		// Success reflects only the first command's reply; the stop command's reply is ignored.
		return bIsOk;
	}

}
