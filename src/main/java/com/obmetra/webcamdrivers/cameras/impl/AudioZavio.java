/*
 * Runs two-way G.711 µ-law audio with a camera at 8 kHz mono. run creates the AudioTrack, and
 * addPlaybackG711Block decodes the blocks it is given into that track; apart from this, run serves
 * only the microphone side. While record is on, run captures up to 1000 samples at a time, µ-law
 * encodes them and sends each packet as its own multipart HTTP POST on a new socket to the record
 * URL. The track is released under the object lock that addPlaybackG711Block also holds, and the
 * listeners hear of failure or stop when run ends.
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
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioZavio extends AudioStub
{
    /**
     * Each body is PACKET_PREFIX (39 bytes), the µ-law payload and PACKET_POSTFIX (16 bytes); with
     * a full 1000-byte payload this totals the 1055 sent as Content-Length.
     */
    final static String PACKET_POSTFIX = "\r\n--myboundary\r\n";
    final static String PACKET_PREFIX = "--myboundary\r\nContent-Type: audio/wav\r\n";

    /**
     * Samples requested per packet and the floor for the record buffer size; at one µ-law byte per
     * sample it is also the length of a full payload.
     */
    final static int PACKET_SIZE = 1000;

    static final String TAG = AudioZavio.class.getPackage().getName();

    String _strUrlRecord, _strUsername, _strPassword;
    byte[] _record_out_buf;
    short[] _record_in_buf;
    short[] _playback_out_buf;
    NativeLib nativeLib;
    /**
     * Created in run and set to null under the lock at its end; addPlaybackG711Block writes only
     * while it is non-null.
     */
    AudioTrack track;
    int _recMinSize;

    public AudioZavio(String strUrlRecord, String strUsername, String strPassword) {
        nativeLib = NativeLib.getNativeLib();
        track = null;
        _strUrlRecord = strUrlRecord;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    public synchronized void addPlaybackG711Block(byte[] buf, int buf_off, int numBytes) {
        // Without full duplex, incoming playback is dropped while recording.
        if (_bIsRecordOn && !_bFullDuplex) {
            return;
        }

        if (null != track && null != nativeLib) {
            if (_bAudioFocusGained) {
                // µ-law expands each byte into one 16-bit sample, so numBytes is also the sample
                // count written, and _playback_out_buf must hold at least that many.
                nativeLib.g711_ulaw2linearBlock(buf, buf_off, numBytes, _playback_out_buf);
                track.write(_playback_out_buf, 0, numBytes);
            }
        }
    }


    @Override
    public void run() {
        NativeLib nativeLib = NativeLib.getNativeLib();

        int playbackMinSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, playbackMinSize > 8000 ? playbackMinSize : 8000,
                AudioTrack.MODE_STREAM);
        track.play();
        // Requests at least 2048, or the track's minimum if that is larger.
        _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackMinSize > 2048 ? playbackMinSize : 2048);


        Thread myThread = Thread.currentThread();
        // Raised only while the recorder and the first connection are being set up, so failing
        // there ends the thread with a failure report.
        boolean hadException = false;

        AudioRecord record = null;


        // retry loop while audio is still on
        while (true) {

            Socket sock = null;
            OutputStream sockOut = null;

            try {

                boolean initOk = true;
                // loop while playback or record is on
                while ( (_bIsPlaybackOn || _bIsRecordOn) &&
                         !myThread.isInterrupted()) {
                    if (_bIsRecordOn) {
                        // A null socket means the previous packet's request was closed, so each
                        // packet opens a new connection.
                        if (null == sock) {

                            // The recorder is built once, on the first pass with record on, and
                            // reused for all later packets.
                            if (null == record) {
                                // counts as failed until the record connection is set up
                                hadException = true;

                                _recMinSize = AudioRecord.getMinBufferSize(8000,
                                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT);

                                final int MIN_RECORD_SIZE = PACKET_SIZE;
                                // E.g. a reported minimum of 640 is raised to 1000.
                                if (_recMinSize < MIN_RECORD_SIZE) {
                                    _recMinSize = MIN_RECORD_SIZE;
                                }

                                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);

                                record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                        8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

                                record.startRecording();

                                // A recorder that did not initialize leads to the break below with
                                // hadException still true.
                                initOk = (record.getState() == AudioRecord.STATE_INITIALIZED);
                            }
                            if (initOk) {

                                URL nameUrl = new URL(_strUrlRecord);
                                boolean isSecure = nameUrl.getProtocol().startsWith("https");
                                int port = nameUrl.getPort();
                                // Without an explicit port, https uses 443 and anything else 80;
                                // the query is re-attached so the request line keeps it.
                                if (port < 0) {
                                    port = isSecure ? 443 : 80;
                                }
                                String query = nameUrl.getQuery();
                                if (null != query) {
                                    query = "?" + query;
                                }
                                else {
                                    query = "";
                                }
                                String path = nameUrl.getPath() + query;

                                sock = WebCamUtils.createSocketAndConnect(nameUrl.getHost(),
                                        port, isSecure,
                                        WebCamUtils.CONN_TIMEOUT, 3*5000);

                                sock.getInputStream();
                                sockOut = sock.getOutputStream();

                                // send the POST header
                                StringBuilder sb = new StringBuilder();
                                // An HTTP/1.0 request with a fixed length carries exactly one
                                // packet.
                                sb.append("POST " + path + " HTTP/1.0\r\n");
                                sb.append("Content-Type: multipart/form-data; boundary=--myboundary\r\n");
                                // prefix + PACKET_SIZE bytes + postfix
                                sb.append("Content-Length: 1055\r\n");

                                String auth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                                if (null != auth) {
                                    sb.append("Authorization: Basic ");
                                    sb.append(auth);
                                    sb.append("\r\n");
                                }
                                sb.append("\r\n");

                                sockOut.write(sb.toString().getBytes());

                                // Cleared after each header is sent, so a later I/O error leads to
                                // a reconnect instead of a failure exit.
                                hadException = false;
                            }
                        }

                        if (initOk) {
                            // A non-positive count sends nothing and keeps the open socket for the
                            // next pass.
                            int recLen = AudioStub.audioRecordReadShort(record, this, _record_in_buf, PACKET_SIZE);
                            if (recLen > 0) {

                                nativeLib.g711_linear2ulawBlock(_record_in_buf, 0, recLen, _record_out_buf);

                                // one packet per connection
                                sockOut.write((PACKET_PREFIX).getBytes());
                                sockOut.write(_record_out_buf, 0, recLen);
                                sockOut.write((PACKET_POSTFIX).getBytes());
                                // Closing ends the request; nulling sock makes the next pass
                                // reconnect.
                                CloseUtils.close(sockOut);
                                CloseUtils.close(sock);
                                sockOut = null;
                                sock = null;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        // With only playback on, this thread idles, because playback arrives
                        // through addPlaybackG711Block.
                        Thread.sleep(250);
                    }

                }

            } catch (Exception ex) {
                Log.e(TAG, "exception", ex);
            } finally {
                CloseUtils.close(sockOut);
                CloseUtils.close(sock);
            }

            // Otherwise the outer loop reopens the connection.
            if (hadException || (!_bIsPlaybackOn && !_bIsRecordOn) || myThread.isInterrupted()) {
                break;
            }
        }

        // Locked so that addPlaybackG711Block cannot write into a track that is being released;
        // nulling the track makes later calls skip.
        synchronized (this) {
            if (null != track) {
                try {
                    track.stop();
                    track.release();
                }
                catch (Exception ex) {
                }

                track = null;
            }
        }


        // A stop error is swallowed so that release still runs.
        if (null != record) {
            try {
                record.stop();
            }
            catch (Exception ex) {
            }
            record.release();
        }

        // Both listeners are told the same outcome, which turns on whether the recorder setup or
        // the first connection failed.
        if (hadException) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
}
