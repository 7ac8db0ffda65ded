/*
 * Sends microphone audio to a camera over a raw HTTP POST on a long-lived socket and inherits
 * playback from AudioFfmpeg. The first recordSocketPlay call creates a mono 16-bit 8 kHz
 * AudioRecord and opens the socket. It then writes the request headers, and every later call reads
 * up to one packet of samples and writes it as more body bytes. recordSocketStop closes the
 * connection so the next send reconnects and resends headers, while recordAudioDispose separately
 * stops and frees the recorder. The socket, stream and recorder fields are shared state between
 * these calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioRovioWowwee extends AudioFfmpeg
{
	static final String TAG = AudioRovioWowwee.class.getPackage().getName();

	String _strUrlRecord;

	public AudioRovioWowwee(String strUrl, String strUrlRecord, String strUsername, String strPassword)
	{
		super(strUrl, strUsername, strPassword);
		
		_strUrlRecord = strUrlRecord;
	}

	public AudioRovioWowwee(PlaybackUrlCallback playbackUrlCallback, String strUrlRecord, String strUsername, String strPassword)
	{
		super(playbackUrlCallback, strUsername, strPassword);
		
		_strUrlRecord = strUrlRecord;
	}

	/**
	 * This is the body chunk size in bytes for each recordSocketPlay call, and the output buffer
	 * is sized to hold at least this much.
	 */
	static final int PACKET_SIZE = 1448;
	
	public boolean recordSocketPlay() throws Exception
	{
		final int RECORD_SAMPLE_RATE = 8000;
		
		if (_recordNativeLib == null)
			_recordNativeLib = NativeLib.getNativeLib();
		
		if (_recordSocket == null)
		{
			if (_record == null)
			{
				int iBufferSize =
					AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
					
				// For example, a minimum of 640 bytes becomes 1448, while 4096 stays 4096.
				iBufferSize = Math.max(PACKET_SIZE, iBufferSize);
	
				_record_out_buf = AudioUtils.getRecordOutputBuffer(iBufferSize);
	
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC,
					RECORD_SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					iBufferSize);
	
				// When the recorder fails to initialize, it is freed and the call returns false,
				// so the next call tries to create it again.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED)
				{
					_record.release();
					_record = null;
					return false;
				}
	
				_record.startRecording();
			}
			
			boolean bIsHttps = false;
			URL url = new URL(_strUrlRecord);
			if (url.getProtocol().startsWith("https"))
				bIsHttps = true;
			String strHost = url.getHost();
			int iPort = url.getPort();
			// URL.getPort returns -1 when the URL has no port, so the scheme default is used.
			if (iPort < 0)
			{
				if (bIsHttps)
					iPort = 443;
				else
					iPort = 80;
			}
	
			String strQ = url.getQuery() != null ? "?"+url.getQuery() : "";
			String strUrlPathQEnc = url.getPath() + strQ;
	
		    _recordSocket = WebCamUtils.createSocketAndConnect(strHost, iPort, bIsHttps, 
		    	WebCamUtils.CONN_TIMEOUT, 15000);

		    _recordSocket.getInputStream();
		    _recordOutputStream = _recordSocket.getOutputStream();
	
		    StringBuilder sb = new StringBuilder();
		    
		    // No Content-Length is sent, so the body is the open-ended sequence of packets written
		    // by this and later calls.
		    sb.append("POST " + strUrlPathQEnc + " HTTP/1.1\r\n");
		    sb.append("Content-Type: audio/x-wav\r\n");
		    sb.append("User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)\r\n");
		    sb.append("Host: " + strHost + "\r\n");
		    sb.append("Connection: Keep-Alive\r\n");
		    
		    // could be null, then no authorization header is sent
		    String strA = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
		    if (strA != null)
		    	sb.append("Authorization: Basic " + strA + "\r\n");
		    
		    // The empty line ends the headers; everything written to the stream afterwards is raw
		    // audio body.
		    sb.append("\r\n");
		    
	    	_recordOutputStream.write(sb.toString().getBytes());
		}
   		
   		int iOffset = 0;
   		// Reads are repeated until a full packet is gathered; for example, if the first read
   		// returns 1000 bytes, the next one asks for 448.
   		do
   		{
   			int iReqAmount = PACKET_SIZE - iOffset;

   			int iRet = _record.read(_record_out_buf, iOffset, iReqAmount);
   			if (iRet < 0)
   			{
				Log.e(TAG, "not enough audiorecord samples!");
   				break;
   			}
   			
   			iOffset += iRet;
   		} while (iOffset < PACKET_SIZE && (_bIsPlaybackOn || _bIsRecordOn));
   		
		if (iOffset > 0)
			_recordOutputStream.write(_record_out_buf, 0, iOffset);
		
		return true;
	}
	
	/**
	 * Either reference may be non-null on its own, so both are closed and cleared to force a new
	 * connection and header on the next send.
	 */
	public void recordSocketStop()
	{
		if (_recordOutputStream != null || _recordSocket != null)
		{
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}
	
	/**
	 * A failing stop is only logged, so release and clearing the field always happen and a later
	 * send builds a new recorder.
	 */
	public void recordAudioDispose()
	{
		if (_record != null)
		{
			try
			{
				_record.stop();
			}
			catch(Exception ex)
			{
				Log.e(TAG, "audiorecord stop failed", ex);
			}
			_record.release();
			
			_record = null;
		}
	}
	
	public void recordAudioInitialize(AudioStub audioStub)
	{
		// nothing to do, the AudioRecord is created on the first send
	}
	
	NativeLib _recordNativeLib;
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	
	AudioRecord _record = null;
	byte[] _record_out_buf;
}
