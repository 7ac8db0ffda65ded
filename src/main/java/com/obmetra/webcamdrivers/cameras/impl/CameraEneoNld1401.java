/*
 * Driver that plays cameras through numbered RTSP stream paths and falls back to MJPEG through a
 * lazily created CameraStubMjpeg, handing itself over as that driver's PathProvider. Pan, zoom,
 * presets, focus, iris, patrol and relay are single authenticated HTTP requests, each counted a
 * success when loadWebCamTextManual returns non-null. Talk-back audio runs as a cycle.
 * recordSocketPlay is called repeatedly: it starts the recorder and socket on first use and sends
 * one block per call. recordSocketStop closes the socket, and recordAudioDispose releases the
 * recorder. lostFocus, logout and discard reach the MJPEG driver before the base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioRecord;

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

public class CameraEneoNld1401 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider
{
	static final String TAG = "CameraEneoNld1401";

	public static final String CAMERA_SPECO_TECH_VIP2PTZ12X = "Speco Tech VIP2PTZ12X";
	public static final String CAMERA_ENEO_N_SERIES = "eneo NLD/NXC/NXD camera";
	public static final String CAMERA_VISTA_VK2_1080 = "Vista VK2-1080BIR37e";
	
	static final String URL_PATH_RTSP = "/1/stream%1$d";
	static final String URL_PATH_IMAGE = "/snapshot/1/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/api/mjpegvideo.cgi?InputNumber=1&StreamNumber=3";

	static final int CAPABILITIES = 54045;

	static final int PACKET_BYTE_SIZE = 256;

	/**
	 * Extra buttons, looked up by index in getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,
	};

	/**
	 * Once true, getBitmap takes the MJPEG path on every request. It is set by the
	 * PREFER_QUALITY_OVER_SPEED option or after an RTSP frame comes back null.
	 */
	boolean _bUseMjpeg = false;
	/**
	 * Created on first MJPEG use and kept for later requests until discarded with the camera.
	 */
	CameraStubMjpeg _videoDriver;

	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;

	NativeLib _recordNativeLib;
	AudioRecord _record = null;
	/**
	 * Recorder buffer size: PACKET_BYTE_SIZE or more, larger when the platform minimum is larger.
	 */
	int _recMinSize;
	byte[] _record_out_buf;
	short[] _record_in_buf;

	public void setBitOptions(long lBitOptions)
	{
		super.setBitOptions(lBitOptions);

		// PREFER_QUALITY_OVER_SPEED forces MJPEG. Nothing here clears it again.
		if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			_bUseMjpeg = true;
	}

	public CameraEneoNld1401(CameraProviderInterface camProvider,String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider,strUrlRoot, strUsername, strPassword);
	}

	protected String getRtspUrl(int iRequestWidth, int iRequestHeight, boolean bForeground)
	{
		// Speco uses a different default stream number.
		int iDefNumber;
		if (StringUtils.equals(getProvider().getCameraMakeModel(),CAMERA_SPECO_TECH_VIP2PTZ12X))
			iDefNumber = 3;
		else
			iDefNumber = 1;

		// m_strCamInstance selects the stream, so "2" gives /1/stream2. Otherwise the default
		// passed to StringUtils.toint is used: 3 for CAMERA_SPECO_TECH_VIP2PTZ12X, 1 for the rest.
		int iNumber = StringUtils.toint(m_strCamInstance, iDefNumber);
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP,iNumber);
		return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),false,true);
	}

	public String getJpegUrl(int iRequestWidth,int iRequestHeight,boolean bForeground)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	public String getMjpegUrl(int iRequestWidth, int iRequestHeight, boolean bForeground)
	{
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	public Bitmap getBitmap(int widthRequest,int heightRequest,boolean bForeground)
	{
		// MJPEG is used for background requests, when MJPEG is forced, or when the native decoder
		// is not loaded.
		if (!bForeground || _bUseMjpeg || !isNativeLoaded())
		{
			// Runs both the MJPEG driver's and the base class's lostFocus before each MJPEG frame,
			// so the RTSP side is told it lost focus while MJPEG is in use.
			lostFocus();

			if (_videoDriver == null)
			{
				_videoDriver = new CameraStubMjpeg(getProvider(),m_strUrlRoot, getUsername(), getPassword());
				_videoDriver.setPathProvider(this);
			}
			
			return _videoDriver.getBitmap(widthRequest, heightRequest, bForeground);
		}
		else
		{
			Bitmap bmp = super.getBitmap(widthRequest, heightRequest, bForeground);
			// An interrupted thread returns the null frame without switching. Otherwise the retry
			// goes straight to the MJPEG branch because _bUseMjpeg is now true, so the recursion
			// is only one level deep.
			if (bmp == null && !Thread.currentThread().isInterrupted())
			{
				// Fall back to mjpeg from now on.
				_bUseMjpeg = true;
				return getBitmap(widthRequest, heightRequest, bForeground);
			}
			return bmp;
		}
	}

	public void lostFocus()
	{
		if (_videoDriver != null)
			_videoDriver.lostFocus();

		super.lostFocus();
	}

	public void logout()
	{
		if (_videoDriver != null)
			_videoDriver.logout();

		super.logout();
	}

	public void discard()
	{
		if (_videoDriver != null)
			_videoDriver.discard();

		super.discard();
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake,String strModel)
		{
			super(strMake,strModel,CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
		}
	}

	public boolean gotoPreset(int iPreset)
	{
		// Success means only that a response came back; the reply text is not inspected. setPreset
		// works the same way.
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/ptz/control.php?ch=1&preset=" + iPreset,getUsername(),getPassword(),15000) != null;
	}

	public boolean setPreset(int iPreset)
	{
		return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/ptz/control.php?ch=1&presetsave=" + iPreset,getUsername(),getPassword(),15000) != null;
	}

	public boolean panKeyDown(PanDirection pan)
	{
		String strUrlCmd;
		// Directions other than Left, Right, Up and Down send no request and return false.
		switch (pan)
		{
			case Left:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&move=left";
				break;
			case Right:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&move=right";
				break;
			case Up:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&move=up";
				break;
			case Down:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&move=down";
				break;
			default:
				strUrlCmd = null;
				break;
		}

		boolean bOk = false;
		if (strUrlCmd != null)
		{
			bOk = true;

			// downCmdStart and downCmdEnd from the base class bracket the request, and downCmdEnd
			// receives its outcome.
			downCmdStart();

			if (WebCamUtils.loadWebCamTextManual(strUrlCmd,getUsername(),getPassword(),15000) == null)
				bOk = false;

			downCmdEnd(bOk);
		}

		return bOk;
	}

	public boolean panKeyUp(PanDirection pan)
	{
		boolean bOk = true;

		String strUrlCmd;

		upCmdStart(100);

		// The direction is ignored: every release sends the same stop command, after
		// upCmdStart(100).
		strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&move=stop";

		if (WebCamUtils.loadWebCamTextManual(strUrlCmd,getUsername(),getPassword(),15000) == null)
			bOk = false;

		return bOk;
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrlCmd;
		switch (zoom)
		{
			case IN:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=tele";
				break;
			case OUT:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=wide";
				break;
			default:
				strUrlCmd = null;
				break;
		}

		boolean bOk = false;
		if (strUrlCmd != null)
		{
			bOk = true;

			downCmdStart();

			if (WebCamUtils.loadWebCamTextManual(strUrlCmd,getUsername(),getPassword(),15000) == null)
				bOk = false;

			downCmdEnd(bOk);
		}

		return bOk;
	}

	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		boolean bOk = true;

		String strUrlCmd;
		
		upCmdStart(100);

		// As with pan, every zoom release sends one stop command whatever the direction.
		strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=stop";

		if (WebCamUtils.loadWebCamTextManual(strUrlCmd,getUsername(),getPassword(),15000) == null)
			bOk = false;

		return bOk;
	}

	public boolean setRelay(int iRelaySoid, boolean bOn)
	{
		// The on/off digit is appended right after the id. Relay 2 switched on requests
		// make_trigger=21, and switched off requests make_trigger=20.
		String strUrlCmd = m_strUrlRoot + String.format("/event/trigger.php?app=set&make_trigger=%1$d",iRelaySoid) + (bOn ? 1 : 0);
		return WebCamUtils.loadWebCamTextManual(strUrlCmd,getUsername(),getPassword(),15000) != null;
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,iIndex);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL btnExtra)
	{
		boolean bOk = false;

		String strUrlCmd;
		// Unlike pan and zoom, these requests are not wrapped in downCmdStart and downCmdEnd.
		// PATROL starts tour 1 on channel 1.
		switch (btnExtra)
		{
			case IRIS_INCR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&iris=open";
				break;
			case IRIS_DECR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&iris=close";
				break;
			case FOCUS_INCR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&focus=far";
				break;
			case FOCUS_DECR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&focus=near";
				break;
			case PATROL:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&tour=1";
				break;
			default:
				strUrlCmd = null;
				break;
		}

		if (strUrlCmd != null)
		{
			bOk = true;

			if (WebCamUtils.loadWebCamTextManual(strUrlCmd,getUsername(),getPassword(),15000) == null)
				bOk = false;
		}

		return bOk;
	}

	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL btnExtra)
	{
		boolean bOk = false;
		String strUrlCmd;
		// Releasing PATROL, or any label not listed, sends nothing and returns false. Both iris
		// buttons share iris=stop, and both focus buttons share focus=stop.
		switch (btnExtra)
		{
			case IRIS_INCR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
				break;
			case IRIS_DECR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
				break;
			case FOCUS_INCR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
				break;
			case FOCUS_DECR:
				strUrlCmd = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
				break;
			default:
				strUrlCmd = null;
				break;
		}

		if (strUrlCmd != null)
		{
			bOk = true;

			if (WebCamUtils.loadWebCamTextManual(strUrlCmd,getUsername(),getPassword(),15000) == null)
				bOk = false;
		}

		return bOk;
	}

	/**
	 * Header written unchanged before each audio block sent to the camera.
	 */
	static final byte[]AUDIO_HEADER =
	{
		(byte)0x24,(byte)0x00,(byte)0x01,(byte)0x0c,(byte)0x80,(byte)0x61,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x4f,(byte)0x04,(byte)0x47,(byte)0x30,
	};

	public void recordAudioInitialize(AudioStub audio)
	{
	}

	public boolean recordSocketPlay()
		throws Exception
	{
		int iBytesReadFromRecord;

		if (_recordNativeLib == null)
			_recordNativeLib = NativeLib.getNativeLib();

		// Recorder and socket are set up only while no socket is open. After recordSocketStop, the
		// next call reconnects and reuses the recorder, which is still running.
		if (_recordSocket == null)
		{
			// Get rec engine online.
			if (_record == null)
			{
				// getMinBufferSize is asked for 8000 Hz. The max keeps the size at 256 or more,
				// even when getMinBufferSize returns a negative error code.
				_recMinSize = AudioRecord.getMinBufferSize(8000,2,2);
				_recMinSize = Math.max(PACKET_BYTE_SIZE,_recMinSize);
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);

				_record = new AudioRecord(1, 8000, 2, 2, _recMinSize);
				// A recorder that failed to initialise is released and false is returned before
				// any socket opens; the next call tries again.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED)
				{
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}

			// Get connected to camera
			_recordSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1,WebCamUtils.CONN_TIMEOUT,15000);
			_recordOutputStream = _recordSocket.getOutputStream();
		}

		// LOOP: Byte array pass to camera
		iBytesReadFromRecord = AudioStub.audioRecordReadShort(_record,_audio,_record_in_buf,PACKET_BYTE_SIZE);
		if (iBytesReadFromRecord > 0)
		{
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf,0,iBytesReadFromRecord,_record_out_buf);

			_recordOutputStream.write(AUDIO_HEADER);
			_recordOutputStream.write(_record_out_buf,0,iBytesReadFromRecord);
		}

		return true;
	}

	public void recordSocketStop()
	{
		// Nulls both fields so the next recordSocketPlay opens a new connection; the recorder
		// keeps running until recordAudioDispose.
		if (_recordOutputStream != null || _recordSocket != null)
		{
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;

			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	public void recordAudioDispose()
	{
		if (_record != null)
		{
			// Errors from stop or release are ignored. _record is cleared either way, so
			// recordSocketPlay builds a new recorder next time.
			try
			{
				_record.stop();
				_record.release();
			}
			catch (Exception e) {}
			_record = null;
		}
	}

	/**
	 * Extra make and model pairs listed against the CAMERA_ENEO_N_SERIES entry.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("Norbain","Norbain VK2-1080BIR37e",CAMERA_ENEO_N_SERIES),
			new CameraProviderInterface.CompatibleMakeModel("TP-Link","TP-Link C100",CAMERA_ENEO_N_SERIES),
		};
	}
}
