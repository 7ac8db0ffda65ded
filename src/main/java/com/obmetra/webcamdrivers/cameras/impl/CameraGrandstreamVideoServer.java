/*
 * Drives a video server over HTTP for snapshots, MJPEG and the relay output, and over a separate
 * TCP data port for pan/tilt/zoom commands and for sending microphone audio. The channel comes
 * from the camera instance string and is used only when the provider is a DVR. getDataPort works
 * out the host and data port once and caches them, and sendCmd, createAudio and recordSocketPlay
 * call it before they connect. Audio is handled by AudioFfmpeg, with this class as its playback
 * URL callback and its record-only delegate. recordSocketPlay is called repeatedly: the first call
 * sets up the recorder, socket and encoder, and each later call sends at most one encoded packet.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraGrandstreamVideoServer extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback, AudioStub.RecordOnlyDelegate {

	public static final String CAMERA_GRANDSTREAM_VIDEO_SERVER = "Grandstream Video Server";
	static final String URL_PATH_IMAGE = "/snapshot/view%1$d.jpg";
	static final String URL_PATH_MJPEG = "/goform/stream?cmd=get&channel=%1$d";
	
	static final int CAPABILITIES = 21273;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int indexZeroBased) {
			// The single override's name is also the key that getDataPort looks up in the port
			// overrides.
			return "DATA";
		}

		@Override
		public String getComment() {
			return "Select MJPEG for stream in camera settings. Lower framerate if audio stutters. Data port must be accessible for ptz or audio.";
		}
	}
	
	public CameraGrandstreamVideoServer(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[0];
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The instance string is one-based and is stored zero-based, so "3" becomes 2. A missing
		// or unparseable value falls back to 1, which gives 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;
	}
	
	int m_iCamInstance = 0;
	
	@Override
	protected String getJpegUrl(int w, int h, boolean bForeground) {
		int n = m_iCamInstance;
		// A device that is not a DVR always gets view0.jpg, whatever instance is set.
		if(!getProvider().isDvr()) {
			n = 0;
		}
		return m_strUrlRoot+String.format(URL_PATH_IMAGE, n);
	}

	@Override
	protected String getMjpegUrl(int w, int h, boolean bForeground) {
		int n = m_iCamInstance;
		if(!getProvider().isDvr()) {
			n = 0;
			
			// use channel 4 when channel 0 answers with an html page
			boolean b = false;
			// This header request is made on every call, so each time the MJPEG URL is built there
			// is one extra round trip to the device.
			String s = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(m_strUrlRoot+String.format(URL_PATH_MJPEG, n), getUsername(), getPassword(), null, null), "Content-Type");
			b = StringUtils.startsWith(s, "text/html");
			if(b)
				n=4;
		}
		return m_strUrlRoot+String.format(URL_PATH_MJPEG, n);
	}

	int _iDataPort;
	String _strIp;
	/**
	 * Runs its body only while _strIp is still null. If the URL cannot be parsed, _strIp stays
	 * null and each caller gives up. Errors are swallowed.
	 */
	void getDataPort() {
		try {
			if(_strIp==null) {
				URL url = new URL(m_strUrlRoot);
				_strIp = url.getHost();
				_iDataPort = url.getPort();
				// data port is http port + 2000, or 554 when the http port is the default
				if(_iDataPort<=0 || _iDataPort==80) {
					_iDataPort = 554;
				}
				else {
					// For example, a root URL on port 8080 gives data port 10080.
					_iDataPort+=2000; 
				}
				// A missing or non-numeric override gives -1. Only a positive override replaces
				// the derived port.
				int iOverride = StringUtils.toint(getPortOverrides().get("DATA"),-1);
				if(iOverride>0)
					_iDataPort = iOverride;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		
		// iRelay is not used. The request always targets channel 0 and sets the alarm output type
		// to 1 or 0. Success means exactly HTTP 200.
		boolean b = WebCamUtils.getStatusCode(m_strUrlRoot+"/goform/device?cmd=set&channel=0&alarmin.type=0&alarmout.type="+(bOn?"1":"0"),getUsername(), getPassword())==200;
		return b;
		
	}
	
	/**
	 * Opens a new socket for each command, writes the header line, the command and an END line,
	 * then closes the socket without reading a reply. Any failure is silent.
	 */
	void sendCmd(String strCmd) {
		Socket s = null;
		try {
			getDataPort();
			if(_strIp==null)
				return;

			Ptr<Boolean> ptrbIsSsl = new Ptr<Boolean>();
			int realPort = WebCamUtils.getRealPort(_iDataPort, ptrbIsSsl);
			s = WebCamUtils.createSocketAndConnect(_strIp, realPort, ptrbIsSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
			OutputStream os = s.getOutputStream();
			StringBuilder sb = new StringBuilder();
			sb.append("CMD:PTZ MCTP/1.0\n");
			sb.append(strCmd);
			sb.append("\n");
			sb.append("END\n");
			os.write(sb.toString().getBytes());
		}
		catch (Exception e) {
		}
		finally {
			CloseUtils.close(s);
		}
	}

	String getCmdPtz(int z) {
		// With instance 0 and code 3 (left) this produces "@0@3@10".
		String strCommand = String.format("@%1$d@%2$d@10",m_iCamInstance,z);
		return strCommand;
	}

	String getCmdStop() {
		// For instance 0 this is "@0@0@0". The key-up handlers send it whatever direction or zoom
		// was released.
		String strCommand = String.format("@%1$d@0@0",m_iCamInstance);
		return strCommand;
	}
	
	@Override
	public boolean panKeyDown(PanDirection d) {
		String strCommand = null;
		// A direction that has no case leaves strCommand null, so nothing is sent and the method
		// returns false.
		switch(d) {
		case Left:		strCommand = getCmdPtz(3); break;
		case Right:		strCommand = getCmdPtz(4); break;
		case Up:		strCommand = getCmdPtz(1); break;
		case Down:		strCommand = getCmdPtz(2); break;
		}
		
		boolean b = false;
		if(strCommand!=null) {
			downCmdStart();
			sendCmd(strCommand);
			downCmdEnd(true);
			b = true;
		}
		return b;
	}	

	@Override
	public boolean panKeyUp(PanDirection d) {
		sendCmd(getCmdStop());
		return true;
	}	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM z) {
		String strCommand = null;
		switch(z) {
		case IN:		strCommand = getCmdPtz(9); break;
		case OUT:		strCommand = getCmdPtz(10); break;
		}

		boolean b = false;
		if(strCommand!=null) {
			downCmdStart();
			sendCmd(strCommand);
			downCmdEnd(true);
			b = true;
		}
		return b;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM z) {
		sendCmd(getCmdStop());
		return true;
	}

	@Override
	public String getRtspPlaybackUrl() {
		int n = m_iCamInstance;
		// A non-DVR with no instance set uses stream path /1. Otherwise the zero-based index is
		// used, so DVR instance "1" gives /0.
		if(!getProvider().isDvr() && StringUtils.isEmpty(m_strCamInstance)) {
			n = 1;
		}
		// Uses whatever value _iDataPort holds at this point as the RTSP port.
		String s = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot+String.format("/%1$d",n), _iDataPort);
		s = CameraStubRtsp.convertHttpUrlToRtsp(s, getUsername(), getPassword(), true, false);
		return s;
	}
	
	
	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;

		// Audio is created only if a host could be taken from the root URL. Otherwise the method
		// returns null.
		getDataPort();
		if(_strIp!=null) {
			AudioFfmpeg ffmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
			// Video is also retrieved through ffmpeg unless the camera prefers quality over speed.
			if(!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
				ffmpeg.setRetrieveVideo(true);
			}
			ffmpeg.setRecordOnlyDelegate(this);
			audio = ffmpeg;
		}
		return audio;
	}

	AudioRecord _record;

	short[] _record_in_buf;
	byte[] _record_out_buf;
	int _recMinSize;
	Socket _recordSocket;
	NativeLib _recordNativeLib;

	static final byte AUDIO_LOGIN[] = new byte[] {67,77,68,58,84,65,76,75,32,77,67,84,80,47,49,46,48,32,67,83,10,64,48,64,49,54,64,10,69,78,68,10};
	static final byte AUDIO_PREFIX[] = new byte[] {84,0,0,0,-51,121,-110,0,0,1,40,0};
	/**
	 * At 32000 bit/s G.726 with 8000 Hz samples, each sample takes 4 bits. So 160 samples encode
	 * to these 80 bytes.
	 */
	static final int AUDIO_BYTE_SIZE = 80;

	@Override
	public boolean recordSocketPlay() throws Exception {
		if(_recordNativeLib==null) {
			_recordNativeLib = NativeLib.getNativeLib();
		}
		// Setup runs only while _record is null. recordAudioDispose sets it back to null, so the
		// next call opens a new recorder and a new socket.
		if(_record==null) {
			_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer holds at least 160 samples even when the platform minimum is smaller.
			_recMinSize = Math.max(AUDIO_BYTE_SIZE*2, _recMinSize);
			_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
			// Sized to half the input plus the prefix, so the encoded bytes can be shifted right
			// by the prefix length inside the same array.
			_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize/2+AUDIO_PREFIX.length);

			_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
			// A recorder that failed to initialize is released and dropped, so the next call tries
			// the whole setup again.
			if(_record.getState()!=AudioRecord.STATE_INITIALIZED) {
				_record.release();
				_record = null;
				return false;
			}
			_record.startRecording();

			// samples per packet, encoded to AUDIO_BYTE_SIZE bytes
			_recMinSize = AUDIO_BYTE_SIZE*2;

			getDataPort();
			if(_strIp==null)
				return false;

			Ptr<Boolean> ptrbIsSsl = new Ptr<Boolean>();
			int realPort = WebCamUtils.getRealPort(_iDataPort, ptrbIsSsl);
			_recordSocket = WebCamUtils.createSocketAndConnect(_strIp, realPort, ptrbIsSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
			InputStream is = _recordSocket.getInputStream();

			OutputStream os = _recordSocket.getOutputStream();
			// The fixed login bytes go first. The device's reply must arrive as at least 27 bytes
			// in one read, with a first byte of 67, before audio is sent.
			os.write(AUDIO_LOGIN);

			byte sz[] = new byte[256];
			int n = is.read(sz, 0, 27);
			if(n<27 || sz[0]!=67) {
				return false;
			}

			// The encoder state lives in a static NativeLib field, so every user of that field
			// shares one encoder.
			NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
		}

		int iRead = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, _recMinSize);
		// A short read sends nothing. Only full 160-sample blocks are encoded.
		if(iRead==_recMinSize) {
			OutputStream os = _recordSocket.getOutputStream();
			int iCount = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iRead);
			// The encoded data is moved up first, then the prefix is written in front of it. With
			// 80 encoded bytes the packet is 12 + 80 = 92 bytes.
			System.arraycopy(_record_out_buf, 0, _record_out_buf, AUDIO_PREFIX.length, iCount);
			System.arraycopy(AUDIO_PREFIX, 0, _record_out_buf, 0, AUDIO_PREFIX.length);
			long l = System.currentTimeMillis();

			// The low 32 bits of the millisecond clock overwrite bytes 4 to 7 of the prefix copy
			// in the buffer, little-endian.
			ByteUtils.writeIntTo4BytesLittleEndian((int)l, _record_out_buf, 4);
			os.write(_record_out_buf, 0, AUDIO_PREFIX.length+iCount);
		}
		return true;
	}
	@Override
	public void recordSocketStop() {
		// Only the socket is closed here. The recorder stays alive until recordAudioDispose.
		if(_recordSocket!=null) {
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}
	
	@Override
	public void recordAudioInitialize(AudioStub stub) {
		
	}

	@Override
	public void recordAudioDispose() {

		// Stop and release errors are ignored, and the recorder is dropped either way.
		if(_record!=null) {
			try {
				_record.stop();
				_record.release();
			}
			catch(Exception e) {
			}
			_record = null;
		}
		
	}


}
