/*
 * Adds a microphone uplink to an RTSP playback class. recordSocketPlay builds an AudioRecord and
 * G.726 encoder once, then opens a socket to the record URL and writes a hand-built HTTP POST
 * header. On every call it then reads a packet of samples, encodes it and writes it as body data.
 * recordSocketStop closes only the socket, so the next recordSocketPlay reconnects with the same
 * recorder. recordAudioDispose releases the recorder. Encoder state is the static field shared
 * through NativeLib.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioPlanetIcaHm230 extends AudioRtspFfmpeg
{
	static final String TAG = AudioPlanetIcaHm230.class.getPackage().getName();
	
	/**
	 * Samples read per call, and also the floor for the recorder buffer size.
	 */
	static final int PACKET_SIZE = 240;
	
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	
    NativeLib _recordNativeLib;
    AudioRecord _record = null;
    short[] _record_in_buf;
    byte[] _record_out_buf; //g726 output buffer
    int _recMinSize;

    String _strUrlRecord;
    
	public AudioPlanetIcaHm230(String strUrlPlay, String strUrlRecord, String strUsername, String strPassword) 
    {
		super(strUrlPlay, strUsername, strPassword);
		
		_strUrlRecord = strUrlRecord;
	}

	@Override
	public boolean recordSocketPlay() throws Exception
	{
		if (_recordNativeLib == null)
			_recordNativeLib = NativeLib.getNativeLib();
		
		//setup record if needed
		if (_recordSocket == null)
		{
			// The recorder outlives socket closes and is rebuilt only after recordAudioDispose
			// clears it.
			if (_record == null)			
			{
				_recMinSize = AudioRecord.getMinBufferSize(8000,  AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
				
				_record = new AudioRecord(AudioSource.MIC, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						_recMinSize);
				
				// A recorder that failed to initialize is released and false returned before any
				// socket is opened.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED)
				{
					_record.release();
					_record = null;
					return false;
				}				
				_record.startRecording();
				
				// A bit rate of 32000 is 8000 Hz at 4 bits per sample.
				NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
			}

			URL urlRecord = new URL(_strUrlRecord);
            String strProt = urlRecord.getProtocol();
            boolean bIsHttps = strProt.startsWith("https");
            
            String strHostname = urlRecord.getHost();
            int iPort = urlRecord.getPort();
            // URL.getPort returns -1 when no port is written, so the scheme default is used: 443
            // for https, 80 otherwise.
            if (iPort < 0)
            {
            	if (bIsHttps) iPort = 443;
            	else iPort = 80;
            }
            
            // The query is re-attached, so path /a with query x=1 becomes the request target
            // /a?x=1.
            String strQueryParams = urlRecord.getQuery();
            if (strQueryParams != null)
            	strQueryParams = '?' + strQueryParams;
            else
            	strQueryParams = "";
            String strUrlQuery = urlRecord.getPath() + strQueryParams;

			_recordSocket = WebCamUtils.createSocketAndConnect(strHostname, iPort, bIsHttps, WebCamUtils.CONN_TIMEOUT, 15000);
		    _recordOutputStream = _recordSocket.getOutputStream();
		    	    
			StringBuilder sb = new StringBuilder();
			sb.append("POST " + strUrlQuery + " HTTP/1.1\r\n");
			sb.append("User-Agent: Audio client\r\n");
			// The body streams for as long as recording runs, so a large fixed Content-Length is
			// declared up front.
			sb.append("Content-Length: 9995999\r\n");
			sb.append("Connection: Keep-Alive\r\n");
			sb.append("Cache-Control: no-cache\r\n");
			// The content type depends only on whether the path or query contains toserver.cgi.
			String strContentType = strUrlQuery.contains("toserver.cgi") ? "audio/32KADPCM" : "audio/G726-32";
			sb.append("Content-Type: " + strContentType + "\r\n");
			
			String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			// The Authorization header is added only when getBasicAuthString returns non-null.
			if (strBasicAuth != null)
			{
				sb.append("Authorization: Basic ");
				sb.append(strBasicAuth);
				sb.append("\r\n");
			}
			
			sb.append("\r\n");
			
			_recordOutputStream.write(sb.toString().getBytes());
		}
		
		// This runs on every call, including the one that opened the socket. It returns true even
		// when no samples were read, so the caller keeps going.
		int iRecordCount = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, PACKET_SIZE);
		if (iRecordCount > 0)
		{			
			int iEncodeSize = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 0, iRecordCount);
			_recordOutputStream.write(_record_out_buf, 0, iEncodeSize);
		}
		
		return true;
		
	}
	
	@Override
	public void recordSocketStop()
	{
		//close the socket
		
		if (_recordOutputStream != null || _recordSocket != null)
		{
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}
	
	@Override
	public void recordAudioInitialize(AudioStub audioStub)
	{
		//nothing to initialize here; recordSocketPlay sets up the recorder and socket on demand
	}

	@Override
	public void recordAudioDispose()
	{
		//stop our recorder
		if (_record != null)
		{
			// Clearing _record makes the next socket setup build a fresh recorder and re-init the
			// encoder.
			try { _record.stop(); _record.release(); } catch (Exception ex) {}
			_record = null;
		}
	}
}
