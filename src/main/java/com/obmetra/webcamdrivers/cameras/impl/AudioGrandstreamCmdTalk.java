/*
 * Streams two-way G.711 µ-law audio with a camera over one TCP socket. createSocketAndLogin
 * connects, sends a fixed command header and keeps the socket only if the reply contains "@1@";
 * run then loops on that socket. Each pass reads a 4-byte prefix and up to 160 bytes of encoded
 * audio, decodes them and plays them on an AudioTrack. While recording is on, each pass also
 * captures microphone samples, encodes them and sends each block behind a 12-byte header. Once any
 * setup has succeeded the outer loop reconnects after failures, and at the end listeners hear of
 * either failure or stop through the AudioStub notify methods.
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
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioGrandstreamCmdTalk extends AudioStub
{
    static final String    TAG = AudioGrandstreamCmdTalk.class.getPackage().getName();
    /**
     * Connection target handed to WebCamUtils.createSocketAndConnect; it stays the same for every
     * reconnect.
     */
    String                 _strUrlData;

    short[]                _record_in_buf;
    byte[]                 _record_out_buf;
    byte[]                 _playback_in_buf;
    short[]                _playback_out_buf;
    /**
     * Twelve bytes sent ahead of each encoded microphone block; built once when the AudioRecord is
     * created, after which only the timestamp at offset 4 changes per block.
     */
    byte[]                 _record_out_header;

    final static byte[] CONNECT_HEADER =
    {
        0x43, 0x4d, 0x44, 0x3a, 0x54, 0x41, 0x4c, 0x4b, 0x20, 0x4d, 0x43, 0x54, 0x50, 0x2f, 0x31,
        0x2e, 0x30, 0x20, 0x43, 0x53, 0x0a, 0x40, 0x30, 0x40, 0x32, 0x40, 0x0a, 0x45, 0x4e, 0x44,
        0x0a
    };

    /**
     * Bytes read per network packet after the 4-byte prefix; at 8000 samples per second, 160
     * one-byte µ-law samples cover 20 ms.
     */
    static final int         PLAYBACK_BYTE_SIZE = 160;
    /**
     * Samples requested from the microphone per sent block, again 20 ms at 8000 Hz.
     */
    static final int         RECORD_BYTE_SIZE = 160;
    static final int         MIME_TYPE_UNKNOWN = 0;
    static final int          MIME_TYPE_G711U = 1;

    public AudioGrandstreamCmdTalk(String strUrlData)
    {
        _strUrlData = strUrlData;
    }

    static Socket createSocketAndLogin(String strUrlData)
    {
        StringBuilder strbuf;
        InputStream is;
        Socket socket;
        OutputStream os;
        boolean bLoginFound;
        final int READ_MAX = 500;
        int nlcount;
        int i;
        int b;

        socket = null;
        is = null;

        try
        {
            socket = WebCamUtils.createSocketAndConnect(strUrlData, 554, WebCamUtils.CONN_TIMEOUT, 15000);
            if (socket == null)
                return null;
            is = socket.getInputStream();
            os = socket.getOutputStream();

            os.write(CONNECT_HEADER);
            strbuf = new StringBuilder();
            nlcount = 0;
            for (i = 0; i < READ_MAX; i++)
            {
                b = is.read();
                if (b < 0)
                    break;
                strbuf.append((char)b);
                if (b == '\n')
                {
                    nlcount++;
                    if (nlcount == 2)
                        break;
                }
            }
            bLoginFound = strbuf.toString().contains("@1@");

            if (bLoginFound)
            {
                // Clearing socket before returning hands ownership to the caller, so the finally
                // block does not close the socket being returned.
                Socket tmp = socket;
                socket = null;
                return tmp;
            }
            return null;                    // no login prompt, fail connection
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Closes the socket on every failure path: no login marker, short reply or exception.
            if (socket != null)
                CloseUtils.close(socket);
        }
        return null;
    }

    @Override
    public void run()
    {
        Socket socket;
        NativeLib nativeLib;
        OutputStream os;
        InputStream is;

        AudioTrack audioTrack = null;
        AudioRecord audioRecord = null;
        Thread thread;
        int AUDIO_FORMAT;
        // Stays true until an AudioTrack or AudioRecord is set up and is never reset, so after the
        // first successful setup the outer loop keeps reconnecting and the final notification
        // reports a stop rather than a failure.
        boolean bInitFailed = true;
        final int SOUND_SAMPLES_PER_SEC = 8000;
        final int RECORD_HEADER_SIZE = 12;
        int size;
        int timestamp;

        thread = Thread.currentThread();
        // reconnect as long as audio was started once and is still wanted
        do
        {
            is = null;
            os = null;
            socket = null;
            AUDIO_FORMAT = MIME_TYPE_UNKNOWN;
            try
            {
                nativeLib = NativeLib.getNativeLib();
                ThreadLocalVariables.getPtrInteger();
                for (;;)
                {
                    if (thread.isInterrupted())
                        break;
                    if (socket == null)
                    {
                        socket = createSocketAndLogin(_strUrlData);
                        // A failed login ends this pass; if nothing was set up yet, the outer
                        // condition also ends run and reports failure.
                        if (socket == null)
                            break;
                        is = socket.getInputStream();
                        os = socket.getOutputStream();
                        AUDIO_FORMAT = MIME_TYPE_G711U;
                    }

                    // In half-duplex mode the camera's stream is not read while the microphone is
                    // on, so only the record branch runs.
                    if ((_bIsRecordOn && !_bFullDuplex) || socket == null)
                        ;
                    else
                    {
                        if (audioTrack == null)
                        {
                            if (AUDIO_FORMAT == MIME_TYPE_G711U)
                            {
                                size = AudioTrack.getMinBufferSize(SOUND_SAMPLES_PER_SEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                // The track buffer is at least 8000 bytes, half a second of 16-bit
                                // mono at 8000 Hz, even when the platform minimum is smaller.
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SOUND_SAMPLES_PER_SEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SOUND_SAMPLES_PER_SEC), AudioTrack.MODE_STREAM);
                                audioTrack.play();
                                // Conversion buffers are sized from the same minimum but never
                                // below one 160-byte packet, so a full read always fits.
                                size = Math.max(size, PLAYBACK_BYTE_SIZE);
                                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(size);
                                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(size);
                                bInitFailed = false;
                            }
                            else
                            {
                                Log.e(TAG, "audio format " + AUDIO_FORMAT + " not supported yet.");
                                break;
                            }
                        }

                    // read in network packet, playback all

                        if (ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 4) < 0)
                            break;

                        // This read overwrites the 4-byte prefix read just before; only the
                        // following payload is decoded.
                        size = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, PLAYBACK_BYTE_SIZE);
                        if (size < 0)
                            break;
                        // Packets are still read from the socket when playback is off or audio
                        // focus is lost, so the stream keeps being drained; they are just not
                        // played.
                        if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex) && (AUDIO_FORMAT == MIME_TYPE_G711U) && _bAudioFocusGained)
                        {
                            nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, size, _playback_out_buf);
                            audioTrack.write(_playback_out_buf, 0, size);
                        }
                    }

                    // With recording off, the loop goes straight back to reading the next packet.
                    if (!_bIsRecordOn)
                        continue;
                    if (audioRecord == null)
                    {
                        size = AudioRecord.getMinBufferSize(SOUND_SAMPLES_PER_SEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        size = Math.max(size, RECORD_BYTE_SIZE);
                        _record_in_buf = AudioUtils.getRecordInputBuffer(size);
                        _record_out_header = new byte[RECORD_HEADER_SIZE];
                        _record_out_buf = AudioUtils.getRecordOutputBuffer(size*4);
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SOUND_SAMPLES_PER_SEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                        audioRecord.startRecording();
                        // If the recorder did not initialize, the pass ends and the finally block
                        // releases it.
                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                            break;
                        // HEADER: byte 0 = 0xA4, bytes 4-7 = timestamp, byte 9 = mime type, byte 10 = 0x50
                        Arrays.fill(_record_out_header, 0, RECORD_HEADER_SIZE, (byte)0);
                        _record_out_header[0] = (byte)0xa4;
                        _record_out_header[9] = MIME_TYPE_G711U;
                        _record_out_header[10] = 0x50;
                        bInitFailed = false;
                    }

                // write the output AudioRecord samples

                    if ((size = audioRecordReadShort(audioRecord, this, _record_in_buf, RECORD_BYTE_SIZE)) <= 0)
                    {
                        // An empty read sends nothing; the next pass tries again.
                        Log.e(TAG, "no audiorecord samples!");
                        continue;
                    }
                    // The millisecond clock is cut to its low 32 bits and written little-endian at
                    // offset 4, so it wraps about every 49.7 days (2^32 ms).
                    timestamp = (int)System.currentTimeMillis();
                    ByteUtils.writeIntTo4BytesLittleEndian(timestamp, _record_out_header, 4);
                    // Header and payload go out as two writes, and size encoded bytes follow the
                    // header.
                    os.write(_record_out_header);
                    nativeLib.g711_linear2ulawBlock(_record_in_buf, 0, size, _record_out_buf);
                    os.write(_record_out_buf, 0, size);
                }    // end for
            }
            catch (Exception e)
            {
                Log.e(TAG, "exception", e);
            }
            finally
            {
                // Streams and socket are closed on every exit from a pass, before the outer
                // condition decides whether to reconnect.
                CloseUtils.close(is);
                CloseUtils.close(os);
                CloseUtils.close(socket);

                if (audioTrack != null)
                {
                    try
                    {
                        // stop can throw if the track is not in a state to stop, so it is guarded
                        // on its own and release still runs.
                        audioTrack.stop();
                    }
                    catch (Exception e) {}
                    audioTrack.release();
                    // Clearing the reference lets the next pass create a fresh track and buffers.
                    audioTrack = null;
                }

                if (audioRecord != null)
                {
                    try
                    {
                        audioRecord.stop();
                    }
                    catch (Exception e) {}
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        } while (!bInitFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());

        // Both directions are reported together from the one flag, even if only one of them was
        // used.
        if (bInitFailed)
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
}
