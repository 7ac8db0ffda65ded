/*
 * Plays and sends two-way audio with a camera whose HTTP stream mixes audio blocks and image
 * blocks, each starting with an "MJPG" header. run() connects to the playback URL and pulls blocks
 * through readNextAudioBlock. It decodes each block as G.726 or u-law, chosen by its size, into an
 * AudioTrack. While recording is on, it also opens a second socket and POSTs G.726-encoded
 * microphone audio. Image blocks met while scanning are passed to getBitmap through _lastBitmapBuf
 * under the object's monitor, and a notifyAll after each block wakes a waiting caller. The
 * connect-and-read cycle repeats until playback and record are both off or the thread is
 * interrupted, and it stops after a cycle if no decoder or record connection was ever set up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioLinksysWvcMjpeg extends AudioStub
{
    String _strUrlPlayback;
    String _strUrlRecord;
    String _strUsername;
    String _strPassword;
    ArrayList<Header> _headers;    
    boolean _bDecodeBitmap;
    /**
     * Sample rate used only to size the playback AudioTrack buffer; the track itself and the
     * recorder are built with a literal 8000 Hz.
     */
    public static int SOURCE_SAMPLE_RATE = 8000;
    /**
     * _playback_in_buf holds one raw audio block from the stream; _playback_out_buf receives its
     * decoded 16-bit samples.
     */
    byte[] _playback_in_buf;
    short[] _playback_out_buf;
    /**
     * Record-side buffers: _record_in_buf holds PCM samples from the microphone and
     * _record_out_buf holds the G.726 bytes sent to the camera.
     */
    byte[] _record_out_buf;
    short[] _record_in_buf; 
    /**
     * _bInGetBitmap is true while getBitmap is running. A non-null _lastBitmapBuf is a stored
     * frame not yet taken. _bufImage is reused storage for that frame.
     */
    volatile boolean _bInGetBitmap;
    byte[] _lastBitmapBuf;
    byte[] _bufImage;
    
    static final String TAG = AudioLinksysWvcMjpeg.class.getPackage().getName();    
    /**
     * Only stores settings; the connection, the HTTP headers and all buffers are created in run().
     */
    public AudioLinksysWvcMjpeg(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword,
                                boolean bDecodeBitmap)
    {
        _strUrlPlayback = strUrlPlayback;
        _strUrlRecord = strUrlRecord;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _bDecodeBitmap = bDecodeBitmap;
    }

    @Override
    public void run()
    {
        // The decoder and encoder library handles persist across reconnect cycles, so each codec
        // state is initialised once per run. The AudioRecord, by contrast, is released and nulled
        // in every cycle's finally block.
        AudioRecord record = null;
        NativeLib nativeLib = null;
        NativeLib recordNativeLib = null;
        // stays true until a decoder or the record connection has been set up once
        boolean bSetupFailed = true;
        Thread thread = Thread.currentThread();
        
        // reconnect as long as audio is still wanted and a previous connection worked
        do
        {
            WebCamUtils.CreateSocketResponse response = null;
            InputStream is = null;
            AudioTrack audioTrack = null;
            Socket recordSocket = null;
            OutputStream recordOutputStream = null;
            
            try
            {
                // The request headers are built on the first cycle and reused on every reconnect.
                if (_headers == null)
                {
                    _headers = new ArrayList<Header>();
                    _headers.add(new Header("User-Agent", "Viewer"));
                    _headers.add(new Header("Connection", "Keep-Alive"));
                }
                response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, _headers,
                        WebCamUtils.READ_TIMEOUT, null, false);
                is = response.getInputStream();
                int minSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                // The track buffer is at least 8000 bytes, which is half a second of 16-bit mono
                // audio at 8000 Hz.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, (minSize > 8000) ? minSize : 8000,
                        AudioTrack.MODE_STREAM);
                audioTrack.play();
                
                // Raised to 1920 so the input buffer can hold the largest audio block size handled
                // below; smaller blocks would otherwise be skipped by readNextAudioBlock as too
                // large.
                minSize = Math.max(minSize, 1920);
                
                // Asks for four times minSize shorts: a 1920-byte G.726 block at 2 bits per sample
                // decodes to 7680 samples, which is exactly 4 × 1920.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize * 4);
                
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
                
                int recordBufSize = 0;
                
                while ((_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted())
                {
                    int total = readNextAudioBlock(is, _playback_in_buf);
                    // A negative total means end of stream, a failed read or an interrupt. Leaving
                    // the loop closes this connection, and the outer loop may reconnect.
                    if (total < 0)
                    {
                        break;
                    }
                    
                    // in half duplex mode nothing is played while recording
                    if ((_bIsRecordOn == false) || (_bFullDuplex == true))
                    {
                        // The block size selects the codec. 250, 800 and 1920 bytes are decoded as
                        // G.726 at 16 kbit/s, 500 bytes as G.726 at 32 kbit/s, and 1000 bytes as
                        // u-law. Any other size is dropped.
                        if ((total == 250) || (total == 800) || (total == 1920))
                        {
                            // The decoder state is initialised only on the first audio block of
                            // the run, at the bitrate of that block's size class. Later blocks
                            // reuse it.
                            if (nativeLib == null)
                            {
                                nativeLib = NativeLib.getNativeLib();
                                NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 16000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
                                bSetupFailed = false;
                            }
                            
                            // Without audio focus the block is still read and then discarded,
                            // which keeps the stream position in step.
                            if (_bAudioFocusGained)
                            {        
                                // The decode result is used as the sample count written to the
                                // track. For example, 250 bytes at 2 bits per sample gives 1000
                                // samples, one eighth of a second.
                                total = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0,
                                        total);
                                audioTrack.write(_playback_out_buf, 0, total);
                            }
                        }
                        else if (total == 500)
                        {
                            if (nativeLib == null)
                            {
                                nativeLib = NativeLib.getNativeLib();
                                // 32 kbit/s G.726 is 4 bits per sample, so a 500-byte block gives
                                // 1000 samples, the same duration as a 250-byte 16 kbit/s block.
                                NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 32000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
                                bSetupFailed = false;
                            }
                            
                            if (_bAudioFocusGained)
                            {        
                                total = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, total);
                                audioTrack.write(_playback_out_buf, 0, total);
                            }
                        }
                        // u-law blocks
                        else if (total == 1000)
                        {
                            if (nativeLib == null)
                            {
                                nativeLib = NativeLib.getNativeLib();
                                bSetupFailed = false;
                            }
                            
                            if (_bAudioFocusGained)
                            {
                                // u-law maps one byte to one sample, so the 1000-byte block gives
                                // 1000 samples and total can be passed to write unchanged.
                                nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, total, _playback_out_buf);
                                audioTrack.write(_playback_out_buf, 0, total);
                            }
                        }
                    }
                    
                    if (_bIsRecordOn)
                    {
                        // The record connection is opened at most once per cycle. The AudioRecord
                        // and encoder are created inside it only if they do not exist yet.
                        if (recordSocket == null)
                        {
                            if (record == null)
                            {
                                recordBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                // At least 1200 samples (150 ms at 8000 Hz) per read, even if the
                                // platform minimum is smaller.
                                recordBufSize = Math.max(1200, recordBufSize);
                                _record_in_buf = AudioUtils.getRecordInputBuffer(recordBufSize);
                                _record_out_buf = AudioUtils.getRecordOutputBuffer(recordBufSize*4);                            
                                record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 
                                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufSize);
                                // On init failure the recorder is dropped and the failure
                                // reported. continue moves on to the next playback block, and
                                // recording is tried again as long as _bIsRecordOn stays true.
                                if (record.getState() != AudioRecord.STATE_INITIALIZED)
                                {
                                    record.release();
                                    record = null;
                                    notifyRecordFailed();
                                    continue;
                                }
                                record.startRecording();
                                
                                if (recordNativeLib == null)
                                {
                                    recordNativeLib = NativeLib.getNativeLib();                            
                                    // The encoder uses its own state slot, separate from the
                                    // playback decoder, at 16 kbit/s.
                                    NativeLib._g726EncoderState = recordNativeLib.g726_init(NativeLib._g726EncoderState, 16000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
                                }
                            }
                            
                            URL url = new URL(_strUrlRecord);
                            boolean ssl = url.getProtocol().startsWith("https");
                            String host = url.getHost();
                            int port = url.getPort();
                            if (port < 0)
                            {
                                // A URL without an explicit port falls back to the scheme default:
                                // 443 for https, 80 otherwise.
                                port = ssl ? 443 : 80;
                            }
                            String query = "";
                            if (url.getQuery() != null)
                            {
                                query = "?" + url.getQuery();
                            }                        
                            String path = url.getPath()+query;
                            recordSocket = WebCamUtils.createSocketAndConnect(host, port, ssl, WebCamUtils.CONN_TIMEOUT, 15000);                        
                            recordOutputStream = recordSocket.getOutputStream();
                            StringBuilder builder = new StringBuilder();
                            builder.append("POST "+path+" HTTP/1.1"+"\r\n");
                            builder.append("User-Agent: HttpSendRequestEx"+"\r\n");
                            builder.append("Host: "+host+":"+port+"\r\n");
                            // The header declares an empty body, yet after the blank line the
                            // encoded audio is written as raw bytes on the same socket for as long
                            // as recording lasts.
                            builder.append("Content-Length: 0"+"\r\n");
                            builder.append("Cache-Control: no-cache"+"\r\n");
                            String auth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            if (auth != null)
                            {
                                builder.append("Authorization: Basic ");
                                builder.append(auth);
                                builder.append("\r\n");
                            }
                            builder.append("\r\n");
                            recordOutputStream.write(builder.toString().getBytes());                                                                        
                            // A successful record connection also counts as setup, so the outer
                            // loop will reconnect even if no playback block was ever decoded.
                            bSetupFailed = false;
                        }
                        
                        int length = AudioStub.audioRecordReadShort(record, this, 
                                _record_in_buf, recordBufSize);
                        if (length > 0)
                        {
                            // At 16 kbit/s, 2 bits per sample means 1200 PCM samples encode to 300
                            // bytes, well inside the buffer of four times recordBufSize.
                            int numOutToWrite = recordNativeLib.g726_encode(NativeLib._g726EncoderState, 
                                    _record_out_buf, _record_in_buf, 0, length);
                            recordOutputStream.write(_record_out_buf, 0, numOutToWrite);                                    
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception ends only the current cycle; the finally block frees its resources
                // and the loop condition decides whether to reconnect.
                Log.e(TAG, "exception", ex);
            }
            finally
            {
                CloseUtils.close(is);
                WebCamUtils.close(response);
                if (audioTrack != null)
                {
                     try
                     {
                         audioTrack.stop();
                     }
                     catch (Exception ex)
                     {                         
                     }
                     audioTrack.release();
                }
                // The recorder is released every cycle, so a reconnect recreates it. This means
                // run does not finish holding the microphone.
                if (record != null)
                {
                     try
                     {
                         record.stop();
                         record.release();
                     }
                     catch (Exception ex)
                     {                         
                     }
                     record = null;
                }
                
                CloseUtils.close(recordOutputStream);
                CloseUtils.close(recordSocket);
            }
        } while (!bSetupFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());
        
        // Failure is reported only if no cycle ever set up a decoder or a record connection;
        // otherwise a normal stop is reported for both directions.
        if (bSetupFailed)
        {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else
        {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /**
     * Returns the byte count of the next audio block copied into bytes, or -1 on end of stream or
     * interrupt. Image blocks and audio blocks larger than bytes are consumed along the way.
     */
    int readNextAudioBlock(InputStream is, byte[] bytes) throws Exception
    {
        int marker;
        Thread thread = Thread.currentThread();
        int total = -1;

        try
        {
            while (!thread.isInterrupted())
            {
                // scan for the "MJPG" block header; a mismatching byte is checked again as a possible start
                marker = (byte) is.read();
                while (true)
                {
                    if (marker != 77)
                    {
                        marker = is.read();
                        // Only this read keeps the raw int. Its -1 ends the scan, while the
                        // byte-cast reads below let an end-of-stream value fall back here.
                        if ((marker < 0) || thread.isInterrupted())
                        {
                            return -1;
                        }
                        continue;
                    }
                    marker = (byte) is.read();
                    // On a mismatch the loop restarts with this byte, so a byte such as 'M' inside
                    // a partial match can start a new header.
                    if (marker != 74)
                    {
                        continue;
                    }
                    marker = (byte) is.read();
                    if (marker != 80)
                    {
                        continue;
                    }
                    marker = (byte) is.read();
                    if (marker == 71)
                    {
                        break;
                    }
                }

                // little endian block length
                int imgLen = (is.read() & 0xff) | ((is.read() & 0xff) << 8)|((is.read() & 0xff) << 16)|((is.read() & 0xff) << 24);
                
                // The 40 bytes after the length field are skipped unread, before the length is
                // checked.
                if (ResourceUtils.skipBytes(is, 40) < 0)
                {
                    break;
                }
                
                // A negative length is treated as a false header, and scanning resumes right after
                // the skipped fields.
                if (imgLen < 0)
                {
                    // not a valid block, scan for the next header
                    continue;
                }
                
                int length = 0;
                
                // blocks larger than an audio block are images
                if (imgLen > 1920)
                {                
                    // A frame is kept only if decoding is on, no caller is inside getBitmap, and
                    // the previous frame has been taken. Otherwise it is skipped.
                    if (_bDecodeBitmap && (_bInGetBitmap == false) && (_lastBitmapBuf == null))
                    {
                        synchronized (this)
                        {
                            if ((_bufImage == null) || (_bufImage.length < imgLen))
                            {
                                // The buffer grows with 50% headroom. For example, a 20000-byte
                                // frame allocates 30000 bytes, so slightly larger later frames
                                // reuse it.
                                _bufImage = new byte[imgLen+imgLen/2];
                            }

                            length = ResourceUtils.readIntoBuffer(is, _bufImage, 0, imgLen);
                            
                            _lastBitmapBuf = (length > 0) ? _bufImage : null;
                           
                            notifyAll();

                            // A failed image read leaves no stored frame and ends the scan with
                            // -1.
                            if (_lastBitmapBuf == null)
                            {
                                break;
                            }
                        }
                    }
                    else if (ResourceUtils.skipBytes(is, imgLen) < 0)
                    {
                        break;
                    }
                    
                    continue;
                }
                
                // An audio block that does not fit the caller's buffer is skipped whole rather
                // than truncated.
                if (imgLen > bytes.length)
                {
                    if (ResourceUtils.skipBytes(is, imgLen) < 0)
                    {
                        break;
                    }
                    continue;
                }
                
                total = ResourceUtils.readIntoBuffer(is, bytes, 0, imgLen);
                break;
            }
        }
        finally
        {
            // Every call, whatever its outcome, wakes threads waiting in getBitmap so they recheck
            // _lastBitmapBuf.
            synchronized (this)
            {
                notifyAll();    
            }
        }

        return total;
    }

    /**
     * Blocks for up to 3 seconds or until the reader thread finishes its next block, then decodes
     * whichever frame is stored and clears it. Returns null if decoding is off, the wait is
     * interrupted, or no frame is stored.
     */
    public Bitmap getBitmap(int scaleDown)
    {
        Bitmap bitmap = null;
        
        if (_bDecodeBitmap == false)
        {
            return null;
        }
        
        _bInGetBitmap = true;
        
        synchronized (this)
        {
            try
            {
                // The lock is released during the wait, so the reader thread can enter its
                // synchronized blocks and notify.
                this.wait(3000);
            }
            catch (InterruptedException ex)
            {
                return null;
            }
            
            if (_lastBitmapBuf != null)
            {
                bitmap = WebCamUtils.decodeBitmapFromBuf(_lastBitmapBuf, scaleDown);
                // Clearing the frame lets readNextAudioBlock store the next image.
                _lastBitmapBuf = null;                                
            }
        }
        
        _bInGetBitmap = false;
                    
        return bitmap;
    }
}
