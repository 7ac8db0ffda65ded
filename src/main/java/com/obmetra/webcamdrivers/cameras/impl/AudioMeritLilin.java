/*
 * Adds microphone upload to the RTSP audio class. Each recordSocketPlay call sends one packet of
 * raw 16-bit PCM to the camera's record URL over an HTTP POST socket, and opens the AudioRecord
 * and socket on first use. recordSocketStop closes only the socket, so the next recordSocketPlay
 * reconnects with the same recorder. recordAudioDispose stops and releases the recorder.
 * recordAudioInitialize does nothing, so all setup is lazy.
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

public class AudioMeritLilin extends AudioRtspFfmpeg
{
    NativeLib _recordNativeLib;
    AudioRecord _record;
    byte[] _record_out_buf;
    String _strUrlRecord;
    Socket _recordSocket;
    OutputStream _recordOutputStream;
    static final String TAG = AudioMeritLilin.class.getPackage().getName();
    /**
     * Bytes per upload packet: 1448 bytes of 16-bit PCM is 724 samples, about 90 ms at 8000 Hz.
     */
    static final int PACKET_SIZE = 1448;
    
    public AudioMeritLilin(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword)
    {
        super(strUrlPlayback, strUsername, strPassword);
        _recordSocket = null;
        _recordOutputStream = null;
        _record = null;
        _strUrlRecord = strUrlRecord;
    }
    
    @Override
    public boolean recordSocketPlay() throws Exception
    {
        if (_recordNativeLib == null)
        {
            _recordNativeLib = NativeLib.getNativeLib();
        }
        if (_recordSocket == null)
        {
            if (_record == null)
            {
                int recordBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The recorder buffer is at least one packet long, so a single packet fits in
                // _record_out_buf.
                recordBufSize = Math.max(PACKET_SIZE, recordBufSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(recordBufSize);
                _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufSize);
                if (_record.getState() != AudioRecord.STATE_INITIALIZED)
                {
                    _record.release();
                    _record = null;
                    return false;
                }                
                _record.startRecording();
            }
            
            URL url = new URL(_strUrlRecord);
            boolean ssl = url.getProtocol().startsWith("https");
            String host = url.getHost();
            int port = url.getPort();
            if (port < 0)
            {
                // A URL without an explicit port uses 443 for https and 80 otherwise.
                port = ssl ? 443 : 80;
            }
            String query = "";
            if (url.getQuery() != null)
            {
                query = "?" + url.getQuery();
            }                        
            String path = url.getPath()+query;
            _recordSocket = WebCamUtils.createSocketAndConnect(host, port, ssl, WebCamUtils.CONN_TIMEOUT, 15000);                        
            _recordSocket.getInputStream();
            _recordOutputStream = _recordSocket.getOutputStream();
            StringBuilder builder = new StringBuilder();
            builder.append("POST "+path+" HTTP/1.1"+"\r\n");
            builder.append("Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-ms-application, application/x-ms-xbap, application/vnd.ms-xpsdocument, application/xaml+xml, application/x-shockwave-flash, */*"+"\r\n");
            builder.append("Accept-Language: zh-tw"+"\r\n");            
            builder.append("User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)"+"\r\n");            
            builder.append("Accept-Encoding: gzip, deflate"+"\r\n");            
            // Unlike the request built in AudioLinksysWvcMjpeg, no Content-Length is sent; after
            // the blank line the PCM bytes follow on the same socket.
            builder.append("Host: "+host+""+"\r\n");
            builder.append("Connection: Keep-Alive"+"\r\n");
            builder.append("Cookie: LANG=0"+"\r\n");
            String auth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            if (auth != null)
            {
                builder.append("Authorization: Basic ");
                builder.append(auth);
                builder.append("\r\n");
            }
            builder.append("\r\n");
            _recordOutputStream.write(builder.toString().getBytes());                                                                        
        }
        
        int total = 0;
        
        do
        {
            // Bytes are read straight from the recorder and sent unencoded. The loop fills one
            // packet, or stops early when playback and record are both turned off.
            int length = _record.read(_record_out_buf, total, PACKET_SIZE-total);
            // A negative read is an AudioRecord error code; whatever bytes were already read are
            // still sent.
            if (length < 0)
            {
                Log.e(TAG, "not enough audiorecord samples!");
                break;
            }
            total += length;
        } while ((total < PACKET_SIZE) && ((_bIsPlaybackOn == true) || (_bIsRecordOn == true)));
        
        if (total > 0)
        {
            _recordOutputStream.write(_record_out_buf, 0, total);                                    
        }
        
        return true;
    }
    
    @Override
    public void recordSocketStop()
    {
        // The stream and socket are nulled so that the next recordSocketPlay opens a new
        // connection; the recorder is kept until recordAudioDispose.
        if ((_recordOutputStream != null) || (_recordSocket != null))
        {
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream = null;                        
            CloseUtils.close(_recordSocket);
            _recordSocket = null;
        }
    }
    @Override
    public void recordAudioInitialize(AudioStub owner)
    {
        ;
    }
    @Override
    public void recordAudioDispose()
    {
        // Stop and release errors are ignored, and the field is cleared either way so a later
        // recordSocketPlay builds a new recorder.
        if (_record != null)
        {
             try
             {
                 _record.stop();
                 _record.release();
             }
             catch (Exception ex)
             {                         
             }
             _record = null;
        }
    }
}
