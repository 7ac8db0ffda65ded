/*
 * Provides two-way audio for a networked camera at 8000 Hz mono, using G.711 mu-law on the wire.
 * The first run() probes a push_audio CGI and caches the result. If the probe fails, playback is
 * delegated to the ffmpeg-based superclass, which asks getRtspPlaybackUrl for an RTSP address
 * scraped from the camera's web pages. Otherwise run() itself decodes HTTP-streamed mu-law packets
 * into an AudioTrack. While recording is on, run() calls recordSocketPlay on each packet, which
 * lazily opens a microphone AudioRecord and a raw HTTP POST socket and streams encoded samples.
 * recordSocketStop and recordAudioDispose tear that state down after every streaming attempt.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

public class AudioComproIpSeries extends AudioFfmpeg implements AudioFfmpeg.PlaybackUrlCallback {

	static final String TAG = AudioComproIpSeries.class.getPackage().getName();
	
	/**
	 * Fixed packet size read from the playback stream; each mu-law byte decodes to one 16-bit
	 * sample, so 1440 bytes is 180 ms at 8000 Hz.
	 */
	static final int PLAYBACK_PACKET_SIZE_BYTES = 1440;

    Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	NativeLib _recordNativeLib;
	int _recMinSize;
	byte[] _record_out_buf;
	short[] _record_in_buf;
    byte[] _playback_in_buf;
    short[] _playback_out_buf;
	/**
	 * Tri-state probe result: -1 not yet probed, 1 push_audio answered 200, 0 fall back to the
	 * superclass player.
	 */
	int _iHasPushAudio = -1;
	String _strUrlPlayback;
	String _strUrlRoot;
	String _strUrlRecord;
	Map<String, String> _portOverrides;
	
	public AudioComproIpSeries(String strUrlRoot, String strUrlRecord, String strUsername,
                               String strPassword, Map<String, String> portOverrides) {
		// The callback cannot be this before super() returns, so null is passed and _callback is
		// set on the next line.
		super((PlaybackUrlCallback)null, strUsername, strPassword);
		_callback = this;
		_strUrlRoot = strUrlRoot;
		_strUrlRecord = strUrlRecord;
		_portOverrides = portOverrides;
	}

    @Override
    public String getRtspPlaybackUrl() {
        // The result is cached, including the push_audio URL that run() may store here.
        if (_strUrlPlayback != null)
            return _strUrlPlayback;
        String str = WebCamUtils.loadWebCamTextManual(_strUrlRoot + "/cgi-bin/view/index.cgi", _strUsername, _strPassword, 15000);
        // Some firmware serves a frameset index, so the main page is fetched when it is
        // referenced.
        if (StringUtils.contains(str, "/cgi-bin/view/main.cgi"))
            str = WebCamUtils.loadWebCamTextManual(_strUrlRoot + "/cgi-bin/view/main.cgi", _strUsername, _strPassword, 15000);
        if (str == null)
            return null;
        int i = StringUtils.indexOf(str, "str+=':", 0, true);
        if (i < 0)
            return null;

        // The port text runs from the matched marker up to the next double quote.
        String strPort = str.substring(i, str.indexOf("\"", i));
        try {
            URL url1 = new URL(_strUrlRoot);
            _strUrlPlayback = String.format("rtsp://%1$s:%2$s?tcp", url1.getHost(), strPort);
            if (_portOverrides != null) {
                // A positive "RTSP" override replaces the scraped port; missing or non-numeric
                // values parse to -1 and are ignored.
                i = StringUtils.toint(_portOverrides.get("RTSP"), -1);
                if (i > 0) {
                    _strUrlPlayback = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(_strUrlPlayback, i);
                }
            }
        }
        catch (Exception e) {
        }
        return _strUrlPlayback;
    }
	
	@Override
	public void run() {
		// The probe runs once per instance, so later runs reuse the cached decision.
		if (_iHasPushAudio == -1) {
			String strUrl = _strUrlRoot + "/cgi-bin/push_audio.cgi";
			if (WebCamUtils.getStatusCode(strUrl, _strUsername, _strPassword) == 200) {
				_iHasPushAudio = 1;
				_strUrlPlayback = strUrl;
			}
			else
				_iHasPushAudio = 0;
		}
		
		if (_iHasPushAudio == 0) {
			super.run();
			return;
		}

		NativeLib nativeLib = NativeLib.getNativeLib();
		recordAudioInitialize(this);

		InputStream is = null;
		AudioTrack track = null;
		WebCamUtils.CreateSocketResponse csr = null;
		Thread t = Thread.currentThread();
		boolean bFailed = true; // cleared once streaming has started at least once
		try {
			while (true) {
				try {
					csr = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
					is = csr.getInputStream();
			
					// The track buffer is at least 8000 bytes, or the platform minimum if that is
					// larger.
					int iMinBufferSize = 8000;
					int iMin = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					if (iMin > iMinBufferSize)
						iMinBufferSize = iMin;
			
					track = new AudioTrack
						(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT, iMinBufferSize, AudioTrack.MODE_STREAM);
			
					track.play();
			
					// Input and output buffers must hold a full 1440-byte packet even when the
					// platform minimum is smaller.
					iMin = Math.max(iMin, PLAYBACK_PACKET_SIZE_BYTES);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMin);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMin);
					// Reaching this point means one connection succeeded, which lets the outer
					// loop reconnect after later errors.
					bFailed = false;
					while (true) {
						if (!_bIsPlaybackOn && !_bIsRecordOn || t.isInterrupted())
							break;
											
						int cbRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, PLAYBACK_PACKET_SIZE_BYTES);
						// A short read means the stream ended or timed out, so the connection is
						// restarted.
						if (cbRead < PLAYBACK_PACKET_SIZE_BYTES)
							break;
						// playback is muted while recording
						if (!_bIsRecordOn) {
							// In half-duplex mode, any open record socket is closed while playback
							// is active.
							if (!_bFullDuplex)
								recordSocketStop();
							if (_bAudioFocusGained) {
                                nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, cbRead, _playback_out_buf);
                                track.write(_playback_out_buf, 0, cbRead);
                            }
						}
						// Each received packet paces one microphone read and upload; a false
						// result ends this connection.
						if (_bIsRecordOn) {
							if (!recordSocketPlay())
								break;
						}
					}
				}
				catch (Exception e) {
					Log.e(TAG, "exception", e);
				}
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(csr);
				csr = null;
				if (track != null) {
					try { track.stop(); } catch (Exception e) { } finally { track.release(); }
					track = null;
				}
				try {
					// Cleanup runs with thread-cancel checks suppressed so it completes even if
					// the thread is being interrupted.
					WebCamUtils.setIgnoreThreadCancelled(true);
					recordSocketStop();
					recordAudioDispose();
				}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				// Reconnects only after at least one successful start, while either direction is
				// still on and the thread is not interrupted.
				if (!bFailed && (_bIsPlaybackOn || _bIsRecordOn) && !t.isInterrupted()) {
					continue;
				}
				break;
			}
		}
		finally {
			// Repeats the cleanup for exits that skip the loop's own cleanup through an exception.
			CloseUtils.close(is);
			WebCamUtils.close(csr);
			if (track != null) {
				try { track.stop(); track.release(); } catch (Exception e) { }
				track = null;
			}
			try {
				WebCamUtils.setIgnoreThreadCancelled(true);
				recordSocketStop();
				recordAudioDispose();
			}
			finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}
		// A failure before any successful connection reports both directions as failed; otherwise
		// both are reported as stopped.
		if (bFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		if (_recordNativeLib == null)
			_recordNativeLib = NativeLib.getNativeLib();
		// The socket and recorder are created together on first use and are reused until
		// recordSocketStop clears the socket.
		if (_recordSocket == null) {
			if (_record == null) {
				_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The recorder buffer is at least 1460 bytes.
				_recMinSize = Math.max(1460, _recMinSize);

				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*4);

				_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

				// An uninitialized recorder is released and false is returned, which makes run()
				// drop the connection.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					return false; // getState() == AudioRecord.STATE_UNINITIALIZED
				}
				_record.startRecording();
			}
			URL url = new URL(_strUrlRecord);
			boolean bSSL = url.getProtocol().startsWith("https");
			String strHost = url.getHost();
			int iPort = url.getPort();
			if (iPort < 0)
				iPort = bSSL ? 443 : 80;
			String strPQF = url.getQuery();
			if (strPQF != null)
				strPQF = "?" + strPQF;
			else
				strPQF = "";

			// Builds the request target from path plus query, for example "/cgi-bin/a.cgi" and
			// "x=1" give "/cgi-bin/a.cgi?x=1".
			strPQF = url.getPath() + strPQF;
			_recordSocket = WebCamUtils.createSocketAndConnect(strHost, iPort, bSSL, WebCamUtils.CONN_TIMEOUT, 15000);
			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();
			String str = "POST " + strPQF + " HTTP/1.1\r\n";
			str += "Host: " + strHost + "\r\n";
			// the request body is the streamed audio
			str += "Content-Length: 409600\r\n";
			String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			if (strAuth != null)
				str += "Authorization: Basic " + strAuth + "\r\n";
			str += "\r\n";
			_recordOutputStream.write(str.getBytes());
		}

		// Each encoded sample is one byte, so cbRead samples produce cbRead bytes written to the
		// socket.
		int cbRead = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, _recMinSize);
		if (cbRead > 0) {
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, cbRead, _record_out_buf);
			_recordOutputStream.write(_record_out_buf, 0, cbRead);
		}
		return true;
	}

	@Override
	public void recordSocketStop() {
		// Closing is skipped when neither field is set, so repeated calls are harmless.
		if (_recordOutputStream != null || _recordSocket != null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	@Override
	public void recordAudioDispose() {
		if (_record != null) {
			// Stop or release errors are ignored so that the field is still cleared.
			try { _record.stop(); _record.release(); } catch (Exception e) { }
			_record = null;
		}
	}

	@Override
	public void recordAudioInitialize(AudioStub audioStub) {
		// nothing to do here; initialization occurs in recordSocketPlay
	}

}
