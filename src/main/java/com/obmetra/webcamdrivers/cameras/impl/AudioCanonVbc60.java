/*
 * Streams audio to and from a network camera over HTTP chunked transfer, with G.711 µ-law on the
 * wire and 16-bit PCM at 8 kHz on the device. The worker run loop opens the playback URL and
 * parses each chunk with readPacket. It decodes the chunk payload into an AudioTrack, and hands
 * the connection over to a RecordOnlyDelegate whenever recording is on and full duplex is off.
 * RecordPart is that delegate. It opens a record session to obtain a packet id, then posts ten
 * 80-byte µ-law packets per call and takes the next id from each reply. The outer loop reconnects
 * only after at least one attempt has worked, then reports either failure or a normal stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.PostPart;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudioCanonVbc60 extends AudioStub
{
    static final String TAG = AudioCanonVbc60.class.getPackage().getName();
    /**
     * Optional recording delegate set through setRecordOnlyDelegate; run clears it after disposing
     * the recorder, so a new delegate must be set before each run.
     */
    RecordOnlyDelegate _recordPart;
    String _strUrlPlayback;
    String _strUsername;
    String _strPassword;

    public AudioCanonVbc60(String strUrlPlayback, String strUsername, String strPassword)
    {
        _strUrlPlayback = strUrlPlayback;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    static final int MIME_TYPE_UNKNOWN = 0;
    /**
     * Only this type is ever selected; any other Content-Type is treated as unsupported and ends
     * the playback attempt.
     */
    static final int MIME_TYPE_G711_ULAW = 1;

    /**
     * Reads one line, ending at CRLF, into the start of buf. The count includes the CRLF, which is
     * why readPacket strips the last two bytes before parsing.
     */
    int readLine(InputStream is, byte[] buf) throws IOException
    {
        return ResourceUtils.readIntoBufferUntilBytes(
            is, 
            buf, 0, 
            (byte)'\r', (byte)'\n', (byte)-1);
    }

    /**
     * Reads one HTTP chunk into the start of buf and returns its payload length. For example, the
     * line "56\r\n" is 4 bytes long; "56" parses as hex 86, so 86 bytes are read and the trailing
     * CRLF is skipped. A line of two bytes or fewer, or a zero chunk size, returns the line length
     * instead.
     */
    int readPacket(InputStream is, byte[] buf) throws IOException
    {
        int iLineLen = readLine(is, buf);
        if (iLineLen > 2)
        {
            int iChunkLen = Integer.parseInt(
                    new String(buf, 0, iLineLen - 2),
                    16
                );
            // Rejects chunks larger than the shared buffer rather than overrunning it.
            if (iChunkLen > buf.length)
            {
                throw new IOException("chunk length " + iChunkLen + " exceeds buffer size " + buf.length);
            }
            if (iChunkLen > 0)
            {
                int iBytesRead = ResourceUtils.readIntoBuffer(is, buf, 0, iChunkLen);
                // The CRLF after the payload is consumed only when data was actually read, so the
                // next call starts on a size line.
                if (iBytesRead > 0)
                {
                    ResourceUtils.skipBytes(is, 2);
                }
                return iBytesRead;
            }
        }
        return iLineLen;
    }

    /**
     * Playback buffers, allocated once per AudioTrack: the input holds raw µ-law chunks and the
     * output holds decoded samples.
     */
    short[] _playback_out_buf;
    byte[] _playback_in_buf;

    @Override
    public void run()
    {
        // Read once into a local so initialization uses a consistent delegate; later steps use the
        // field, which setRecordOnlyDelegate may replace.
        RecordOnlyDelegate recordPart = _recordPart;
        if (recordPart != null)
            recordPart.recordAudioInitialize(this);

        AudioTrack audioTrack = null;

        int iBytesRead;
        int iChunkLen;
        // Stays true until some playback chunk or record send succeeds. A false value lets the
        // outer loop reconnect and selects stopped rather than failed notifications.
        boolean isFailedAllAttempts = true;
        Thread currentThread = Thread.currentThread(); 

        // reconnect as long as something is still switched on
        do
        {
            WebCamUtils.CreateSocketResponse csr = null;
            InputStream strmChunks = null;
            boolean isWvaAudio = false;
            try
            {
                NativeLib nativeLib = NativeLib.getNativeLib();

                ThreadLocalVariables.getPtrInteger();
                mainloop:
                while (!currentThread.isInterrupted())
                {
                    // Playback runs when recording is off, or alongside recording in full duplex;
                    // in half duplex an active record session is closed first.
                    if (!_bIsRecordOn || _bFullDuplex)
                    {
                        if (_recordPart != null && !_bFullDuplex)
                            _recordPart.recordSocketStop();

                        if (_bIsPlaybackOn)
                        {
                            if (csr == null)
                            {
                                // Opens the playback stream lazily, only on the first pass with
                                // playback on after a (re)connect.
                                csr = WebCamUtils.createSocketResponse(
                                    _strUrlPlayback, 
                                    _strUsername, 
                                    _strPassword,
                                    null,
                                    WebCamUtils.READ_TIMEOUT,
                                    (String)null,
                                    false);
                                strmChunks = csr.getInputStream();
                                String strMime = WebCamUtils.getHeaderValue(
                                    csr.getResponseHeadersMap(), 
                                    "Content-Type");
                                int iType = MIME_TYPE_UNKNOWN;
                                if ("application/x-wva-100".equalsIgnoreCase(strMime)) 
                                {
                                    isWvaAudio = true;
                                    iType = MIME_TYPE_G711_ULAW;
                                }

                                if (audioTrack == null)
                                {
                                    if (iType != MIME_TYPE_G711_ULAW)
                                    {
                                        Log.e(TAG, "audio format " + strMime + " not supported yet.");
                                        break mainloop;
                                    }

                                    // 8 kHz mono 16-bit matches µ-law decoding, where one wire
                                    // byte yields one sample.
                                    int iMinBufferSize = AudioTrack.getMinBufferSize(
                                        8000, 
                                        AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                        AudioFormat.ENCODING_PCM_16BIT);

                                    // The track buffer is at least 8000 bytes, which is half a
                                    // second at 8000 samples times 2 bytes per second.
                                    audioTrack = new AudioTrack(
                                        AudioManager.STREAM_MUSIC,
                                        8000,
                                        AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                        AudioFormat.ENCODING_PCM_16BIT, 
                                        iMinBufferSize > 8000 ? iMinBufferSize : 8000, 
                                        AudioTrack.MODE_STREAM);
                                    audioTrack.play();

                                    // The buffers get at least 1024 from AudioUtils; the decode
                                    // step below checks the actual output length before writing.
                                    final int PCM16_BUF_SIZE = Math.max(iMinBufferSize, 1024);
                                    _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(PCM16_BUF_SIZE);
                                    _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(PCM16_BUF_SIZE);
                                }

                                readPacket(strmChunks, _playback_in_buf); // ignore header

                                // first chunk
                                iBytesRead = readPacket(strmChunks, _playback_in_buf);
                                // A negative read means the stream failed before any audio
                                // arrived, so the attempt still counts as failed.
                                if (iBytesRead < 0)
                                    break mainloop;
                                isFailedAllAttempts = false;
                            }
                        }
                        if (csr != null)
                        {
                            // One chunk is read per loop pass even when nothing will be played, so
                            // the stream keeps being drained.
                            iChunkLen = readPacket(strmChunks, _playback_in_buf);
                            if (iChunkLen <= 0)
                                break mainloop;

                            // Each condition is rechecked per chunk because the playback, record,
                            // duplex and focus flags can change while streaming. The length test
                            // keeps the decoded samples inside _playback_out_buf; for example, an
                            // 86-byte chunk gives 80 samples.
                            if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex) && isWvaAudio && _bAudioFocusGained
                                && iChunkLen > 6 && iChunkLen - 6 <= _playback_out_buf.length)
                            {
                                // audio data starts after a 6 byte chunk header
                                nativeLib.g711_ulaw2linearBlock(
                                    _playback_in_buf, 6, iChunkLen - 6,
                                    _playback_out_buf);

                                // Writes iChunkLen - 6 shorts, the same count the µ-law decode
                                // produced.
                                audioTrack.write(_playback_out_buf, 0, iChunkLen - 6);
                            }
                        }
                    }
                    if (_bIsRecordOn && _recordPart != null)
                    {
                        // In half duplex the playback connection is dropped before sending, and
                        // the next pass with recording off reopens it from scratch.
                        if (strmChunks != null && !_bFullDuplex)
                        {
                            CloseUtils.close(strmChunks);strmChunks = null;
                            WebCamUtils.close(csr);csr = null;
                        }
                        // Each call sends at most one batch of recorded audio; false means the
                        // session could not be opened or a send was rejected.
                        if (!_recordPart.recordSocketPlay())
                            break mainloop;
                        isFailedAllAttempts = false;
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure ends only this attempt; the finally block below releases everything,
                // and the outer loop decides whether to retry.
                Log.e(TAG, "exception", e);
            }
            finally
            {
                CloseUtils.close(strmChunks);
                WebCamUtils.close(csr);
                if (audioTrack != null)
                {
                    try
                    {
                        // stop can throw if the track never reached the playing state; release
                        // still runs so the native resources are freed.
                        audioTrack.stop();
                    }
                    catch (Exception e)
                    {
                    }
                    audioTrack.release();
                    audioTrack = null;
                }
                if (_recordPart != null)
                {
                    try
                    {
                        // The ignore flag is reset in finally, so it cannot leak if closing the
                        // record socket throws.
                        WebCamUtils.setIgnoreThreadCancelled(true);
                        _recordPart.recordSocketStop();
                    }
                    finally
                    {
                        WebCamUtils.setIgnoreThreadCancelled(false);
                    }
                }
            }
        }
        while (!isFailedAllAttempts && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());

        // Runs once after the last attempt; dispose stops the microphone, which the per-attempt
        // cleanup leaves running across reconnects.
        if (_recordPart != null)
        {
            _recordPart.recordAudioDispose();
            _recordPart = null;
        }
        if (isFailedAllAttempts)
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

    public void setRecordOnlyDelegate(RecordOnlyDelegate recordPart)
    {
        _recordPart = recordPart;
    }

    static public class RecordPart implements RecordOnlyDelegate
    {
        /**
         * The zero-size last chunk with its CRLFs. Bytes 1 to 2 alone serve as the CRLF after each
         * packet's data.
         */
        final static byte[] AUDIO_RECORD_END = 
        {
            '0',
            13,
            10,
            13,
            10
        };
        /**
         * 80 samples per packet and 10 packets per send, so 800 samples, or 100 ms at 8 kHz, go
         * out per round.
         */
        final static int PACKET_SIZE = 80;
        final static int SEND_PACKET_COUNT = 10;
        /**
         * The size is hex 56, which is 86: the 6 header bytes here plus the 80 data bytes of
         * PACKET_SIZE.
         */
        final static byte[] AUDIO_RECORD_PACKET_PREFIX =
        {
            '5', '6', // chunk size in hex
            '\r', '\n', // CRLF
            2,
            0, 0, 0, 0, 0,
        };

        ArrayList<Header> _requestHeaders;

        public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword)
        {
            _parent = parent;
            _strUrlRecord = strUrlRecord;
            _strUsername = strUsername;
            _strPassword = strPassword;
            _requestHeaders = new ArrayList<Header>();
            _requestHeaders.add(new Header("Connection", "Keep-Alive"));
            _requestHeaders.add(new Header(
                "Content-Type", 
                "application/x-wva-100"));
        }

        WebCamUtils.CreateSocketResponse _recordSocketResponse = null;
        NativeLib _recordNativeLib;
        AudioRecord _record = null;
        AudioStub _parent;
        short[] _record_in_buf;
        byte[] _record_out_buf;
        String _strUrlRecord;
        String _strUsername;
        String _strPassword;
        int _iPacketId;
        
        /**
         * The first call, or the first after recordSocketStop, sets up the microphone if needed,
         * opens a session and reads the first packet id. Every call then tries to send one batch.
         */
        @Override
        public boolean recordSocketPlay() throws Exception
        {
            if (_recordNativeLib == null)
                _recordNativeLib = NativeLib.getNativeLib();
            if (_recordSocketResponse == null)
            {
                if (_record == null)
                {
                    int iMinBufferSize = AudioRecord.getMinBufferSize(
                        8000, 
                         AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                        AudioFormat.ENCODING_PCM_16BIT);
                    // At least 800 bytes, which gives room for one full 800-sample read. The
                    // output buffer is twice that size so it can also hold the server reply.
                    final int PCM16_BUF_SIZE = Math.max(800, iMinBufferSize);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(PCM16_BUF_SIZE);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(PCM16_BUF_SIZE * 2);

                    _record = new AudioRecord(
                        AudioSource.MIC, 
                        8000, 
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                        AudioFormat.ENCODING_PCM_16BIT, 
                        PCM16_BUF_SIZE);
                    // An AudioRecord that failed to initialize is released at once; returning
                    // false ends the run loop for this attempt.
                    if(_record.getState() != AudioRecord.STATE_INITIALIZED)
                    {
                        _record.release();
                        _record = null;
                        return false;
                    }
                    _record.startRecording();
                }
                WebCamUtils.setThreadLocalHttpVersion("1.1");
                ArrayList<PostPart> alPostParts = new ArrayList<PostPart>();
                // The opening request carries only the terminating chunk, so its body is empty in
                // chunked form.
                alPostParts.add(new PostPart(AUDIO_RECORD_END, AUDIO_RECORD_END.length));
                _recordSocketResponse = WebCamUtils.createSocketResponse(
                    null,
                    _strUrlRecord, 
                    _strUsername, 
                    _strPassword, 
                    _requestHeaders,
                    15000,
                    alPostParts, 
                    false);
                if(_recordSocketResponse == null || _recordSocketResponse.getStatusCode() != 200)
                    return false;

                // The reply must be complete and at least 18 bytes long, because the packet id is
                // taken big-endian from bytes 12 to 15.
                int iBytesRead = ResourceUtils.readIntoBuffer(
                    _recordSocketResponse.getInputStream(), 
                    _record_out_buf, 
                    0, 
                    Math.min(_recordSocketResponse.getContentLength(), _record_out_buf.length));
                if(iBytesRead < _recordSocketResponse.getContentLength() || iBytesRead < 18)
                    return false;
                _iPacketId = ByteUtils.convert4BytesBigEndianToInt(_record_out_buf, 12);
            }
            int iRecordReadSize = audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE * SEND_PACKET_COUNT);
            // A short read sends nothing but returns true, so the run loop keeps going and tries
            // again on the next pass.
            if(iRecordReadSize != PACKET_SIZE * SEND_PACKET_COUNT)
                return true; // partial read, nothing sent this round
            // Produces one µ-law byte per sample, so the 800 bytes at the start of _record_out_buf
            // hold the ten 80-byte packets.
            _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iRecordReadSize, _record_out_buf);

            ArrayList<PostPart> alPostParts = new ArrayList<PostPart>();
            for(int i = 0; i < SEND_PACKET_COUNT; i++)
            {
                alPostParts.add(new PostPart(AUDIO_RECORD_PACKET_PREFIX, AUDIO_RECORD_PACKET_PREFIX.length));
                alPostParts.add(new PostPart(_record_out_buf, i * PACKET_SIZE, PACKET_SIZE));
                alPostParts.add(new PostPart(AUDIO_RECORD_END, 1, 2));
            }
            alPostParts.add(new PostPart(AUDIO_RECORD_END, AUDIO_RECORD_END.length));

            // The id is appended with '&', so the record URL must already carry a query string.
            String strQuery = _strUrlRecord + "&i=" + _iPacketId;
            // Reuses the open session's response object, whose status and body are checked below
            // instead of a returned value.
            WebCamUtils.createSocketResponse(
                _recordSocketResponse,
                strQuery, 
                _strUsername, 
                _strPassword, 
                _requestHeaders,
                15000,
                alPostParts, 
                false);
            if(_recordSocketResponse == null || _recordSocketResponse.getStatusCode() != 200)
                return false;

            int iBytesRead = ResourceUtils.readIntoBuffer(
                _recordSocketResponse.getInputStream(), 
                _record_out_buf, 
                0, 
                Math.min(_recordSocketResponse.getContentLength(), _record_out_buf.length));
            if(iBytesRead < _recordSocketResponse.getContentLength() || iBytesRead < 18)
                return false;
            // Each reply supplies the id that the next batch must send.
            _iPacketId = ByteUtils.convert4BytesBigEndianToInt(_record_out_buf, 12);
            return true;
        }
        
        @Override
        public void recordAudioDispose()
        {
            // Errors from stop or release are ignored so that the recorder reference is always
            // cleared.
            if (_record != null)
            {
                try
                {
                    _record.stop();
                    _record.release();
                }
                catch (Exception e)
                {
                }
                _record = null;
            }
        }

        @Override
        public void recordSocketStop()
        {
            // Clearing the response makes the next recordSocketPlay open a new session and fetch a
            // fresh packet id, while the microphone keeps running.
            if(_recordSocketResponse != null)
            {
                WebCamUtils.close(_recordSocketResponse);
                _recordSocketResponse = null;
            }
        }

        /**
         * Does nothing; all setup happens lazily in recordSocketPlay.
         */
        @Override
        public void recordAudioInitialize(AudioStub parent)
        {
            
        }
    }
}
