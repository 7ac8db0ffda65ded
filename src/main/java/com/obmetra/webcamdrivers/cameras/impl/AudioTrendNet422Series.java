/*
 * Streams audio between an 8 kHz, 16-bit mono PCM camera endpoint and the device on a background
 * thread. In run(), an inner loop alternates between a playback branch, which reads
 * boundary-delimited blocks from an HTTP response into an AudioTrack, and a recording branch,
 * which sends microphone chunks over a raw socket POST. Unless full duplex is set, enabling one
 * direction closes the other direction's connection. Fields shared with the base class's flags
 * steer each pass. An outer loop rebuilds everything after a stream ends and reports failed or
 * stopped at exit.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class AudioTrendNet422Series extends AudioStub {
  static final String TAG = AudioTrendNet422Series.class.getPackage().getName();
  
  public static int SOURCE_SAMPLE_RATE = 8000;
  public static int SOURCE_DEC_BITS = 16;
  
  /**
   * Stereo detection result that persists across passes and reconnects: -1 is undecided, 0 plays
   * blocks as mono, 1 subsamples stereo to mono first.
   */
  int _iIsStereoOutput = -1;
  
  String _strUrlRoot;
  String _strUrlAudio;
  String _strUrlRecordCheck;
  
  String _strUsername;
  String _strPassword;
  
  ArrayList<Header> _recordHeaders;
  
  public AudioTrendNet422Series(String strUrlRoot,
                                String strUsername, String strPassword) {
    _strUrlRoot = strUrlRoot;
    
    // The same CGI path is hard-coded in the POST request line built in run(), so a path change
    // must be made in both places.
    _strUrlAudio = _strUrlRoot + "/cgi/audio/audio.cgi?type=PCM";
    _strUrlRecordCheck = _strUrlRoot + "/cgi/query/query.cgi?talking";
    
    _strUsername = strUsername;
    _strPassword = strPassword;
    
    _recordHeaders = new ArrayList<Header>();
	_recordHeaders.add(new Header("Content-Type", "multipart/mixed;boundary=myboundary"));
  }
  
  static final byte[] AUDIO_RECORD_HEADER = new byte[] {
      (byte)0x2D, (byte)0x2D, (byte)0x46, (byte)0x49, (byte)0x54, (byte)0x49, (byte)0x56, (byte)0x49, (byte)0x53, (byte)0x49, (byte)0x4F, (byte)0x4E, (byte)0x5F, (byte)0x4D, (byte)0x45, (byte)0x44, (byte)0x49, (byte)0x41, (byte)0x43, (byte)0x47, (byte)0x49, (byte)0x0D, (byte)0x0A, 
      (byte)0x43, (byte)0x6F, (byte)0x6E, (byte)0x74, (byte)0x65, (byte)0x6E, (byte)0x74, (byte)0x2D, (byte)0x4C, (byte)0x65, (byte)0x6E, (byte)0x67, (byte)0x74, (byte)0x68, (byte)0x3A, (byte)0x20, (byte)0x34, (byte)0x30, (byte)0x32, (byte)0x38, (byte)0x0D, (byte)0x0A, 
      (byte)0x0D, (byte)0x0A, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xA0, (byte)0x0F, (byte)0x00, (byte)0x00, (byte)0x41, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
      (byte)0x12, (byte)0xD2, (byte)0x07, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
  };
  
  /**
   * Holds the fixed record header followed by up to 4000 PCM bytes, with _iRecordCurrIndex
   * counting the PCM bytes filled so far.
   */
  byte[] _record_out_buf;
  int _iRecordCurrIndex;
  byte[] _in_buf;
  
  protected OutputStream _recordOutputStream;
  protected Socket _recordSocket;

  @Override
  public void run() {
    boolean bFailed = true;
    
    Thread t = Thread.currentThread();
    
    InputStream in = null;
    WebCamUtils.CreateSocketResponse resp = null;
    
    do {
      AudioRecord audioRecord = null;
      AudioTrack audioTrack = null;
      
      try {
        int minBufferSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 8000 bytes, which is 4000 samples or half a second of 16-bit mono at 8000 Hz.
        minBufferSize = Math.max(minBufferSize, 8000);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        
        int min_rec_buf_size = 0;        
        if (AudioUtils.hasRecordCapabilityAndPermission()) {
          // Recording uses a literal 8000 Hz rather than SOURCE_SAMPLE_RATE, so changing that
          // field does not affect capture.
          min_rec_buf_size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
          
          // The buffer must hold the header plus a full 4000 byte chunk, because reads are capped
          // so the PCM never runs past that end.
          final int rec_out_buf_size = Math.max(min_rec_buf_size, 4000 + AUDIO_RECORD_HEADER.length);
          _record_out_buf = AudioUtils.getRecordOutputBuffer(rec_out_buf_size);
          System.arraycopy(AUDIO_RECORD_HEADER, 0, _record_out_buf, 0, AUDIO_RECORD_HEADER.length);
          
          audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min_rec_buf_size);
          audioRecord.startRecording();
          
          if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // This break leaves the outer do-while, not just the try, so an uninitialised recorder
            // ends run() after the finally block releases resources.
            break;
          }
        }
        
        Ptr<Integer> pBytesRead = ThreadLocalVariables.getPtrInteger();      
        while (!t.isInterrupted()) {
          // Handle playback
          if (!_bIsRecordOn || _bFullDuplex) {
            // Half duplex: while playing, an open record socket is dropped so only one direction
            // stays connected.
            if (!_bFullDuplex && _recordSocket != null) {
              CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
              CloseUtils.close(_recordSocket); _recordSocket = null;
            }
            
            if (_bIsPlaybackOn && resp == null) {
              resp = WebCamUtils.createSocketResponse(_strUrlAudio, _strUsername, _strPassword, null,
                                                      WebCamUtils.READ_TIMEOUT, (String)null, false);
              in = resp.getInputStream();
              // Any successful connect clears bFailed, which lets the outer loop reconnect later
              // and makes the exit report stopped instead of failed.
              bFailed = false;
            }
              
            if (resp != null) {
              _in_buf = AudioUtils.getNextBoundaryBlock(in, pBytesRead);
              if (_in_buf == null) {
                // A null block ends the inner loop. The finally block closes the stream, and the
                // outer loop reconnects if playback or recording is still on.
                break;
              }

              if (_bAudioFocusGained) {                
                // The mono or stereo format is decided only from a block larger than 500 bytes,
                // and only once, while _iIsStereoOutput is still negative.
                if (pBytesRead.get() > 500) {
                  if (_iIsStereoOutput < 0) {
                    if (pBytesRead.get() >= 5000) {
                      _iIsStereoOutput = 1;
                      
                      // Stereo if left and right samples match in the first 20 frames after the 28 byte block header.
                      boolean bStereoTestSucceeded = false;
                      int test_val = 0;
                      // Each pass compares the two bytes of the left sample with those of the
                      // right sample, then skips 2 more so both indexes step one 4 byte frame.
                      // Pass 0 compares bytes 28/30 and 29/31, pass 1 compares 32/34 and 33/35,
                      // and 20 passes read up to byte 107.
                      int r1_idx = 28;
                      int r2_idx = 30;
                      for (int ti = 0; ti < 20; ti++) {
                        if (_in_buf[r1_idx++] != _in_buf[r2_idx++] ||
                            _in_buf[r1_idx++] != _in_buf[r2_idx++]) {
                          break;
                        }
                        r1_idx += 2;
                        r2_idx += 2;
                        test_val++;
                        if (test_val == 20) {
                          bStereoTestSucceeded = true;
                        }
                      }

                      if (!bStereoTestSucceeded) {
                        _iIsStereoOutput = 0;
                      }
                    }
                    else {
                      // Too small to be stereo.
                      _iIsStereoOutput = 0;
                    }
                  }
                }
                
                // PCM data follows the 28 byte block header.
                if (_iIsStereoOutput == 1) {
                  // The returned count is used as the write length instead of the block's size,
                  // because subsampling packs the kept samples into a shorter run at offset 28.
                  int mono_count = AudioUtils.subsamplePcmStereoToMono(_in_buf, 28, pBytesRead.get()-28);
                  audioTrack.write(_in_buf, 28, mono_count);
                }
                else {
                  // For example, a 4028 byte block yields 4000 PCM bytes, which is 2000 samples or
                  // a quarter second at 8000 Hz.
                  audioTrack.write(_in_buf, 28, pBytesRead.get()-28);
                }
              }
            }
          }
          
          if (_bIsRecordOn && audioRecord != null) {  // Handle recording
            // Half duplex: starting to record tears down the playback response, so playback
            // reconnects when recording stops.
            if (!_bFullDuplex && resp != null) {
              CloseUtils.close(in); in = null;
              WebCamUtils.close(resp); in = null; resp = null;
            }
              
            if (_recordSocket == null) {
              _recordSocket = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1,
                                                                 WebCamUtils.CONN_TIMEOUT, 15000);
              _recordOutputStream = _recordSocket.getOutputStream();
              
              StringBuilder s = new StringBuilder();                
              // The request headers end with a blank line and declare no length. The body is then
              // an open-ended series of header-plus-PCM chunks written on this socket.
              s.append("POST /cgi/audio/audio.cgi?type=PCM HTTP/1.1");
              s.append("\r\n");
              
              String encoded = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
              if (encoded != null) {
                s.append("Authorization: Basic ");
                s.append(encoded);
                s.append("\r\n");
              }
              
              s.append("Content-Type: multipart/mixed;boundary=myboundary");
              s.append("\r\n");
              
              s.append("\r\n");
              final byte[] s_bytes = s.toString().getBytes();
              _recordOutputStream.write(s_bytes);                
              // A new connection starts with an empty chunk, so no partial audio from a previous
              // socket is sent.
              _iRecordCurrIndex = 0;
              bFailed = false;
            }
            
            // Reads are capped at both the bytes left to complete the chunk and the recorder's
            // minimum buffer. With 3000 filled and a 1280 byte minimum, at most 1000 bytes are
            // read.
            int size_to_fill = 4000 - _iRecordCurrIndex;
            
            // Never read more than the recorder's minimum buffer size at once.
            size_to_fill = Math.min(size_to_fill, min_rec_buf_size);
            
            final int bytes_read = audioRecord.read(_record_out_buf, AUDIO_RECORD_HEADER.length + _iRecordCurrIndex, size_to_fill);
            if (bytes_read < 0) {
              // read returns a negative error code on failure
              notifyRecordFailed();
              // On a read error the loop just retries on its next pass, with the chunk index
              // unchanged.
              continue;
            }
            
            _iRecordCurrIndex += bytes_read;
                  
            if (_recordSocket != null) {
              if (_iRecordCurrIndex >= 4000) {
                try {
                  // Each send is the fixed header followed by exactly 4000 PCM bytes, which is 250
                  // ms of audio.
                  _recordOutputStream.write(_record_out_buf, 0, 4000 + AUDIO_RECORD_HEADER.length);
                  _recordOutputStream.flush();
                }
                catch (Exception e) {
                  // A write error closes the socket, so the next pass reopens it and resends the
                  // request headers.
                  notifyRecordFailed();
                  CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
                  CloseUtils.close(_recordSocket); _recordSocket = null;
                }
  
                // The index resets after a send or a failed send, dropping the chunk either way.
                _iRecordCurrIndex = 0;
              }
            }
          }
        }
      }
      catch (Exception e) {
        Log.e(TAG, "exception", e);
      }
      finally {        
        CloseUtils.close(in); in = null;
        WebCamUtils.close(resp); resp = null;
            
        if (audioTrack != null) {
          try {
            audioTrack.stop();
          } catch (Exception e) {}
          audioTrack.release();
          audioTrack = null;
        }

        if (audioRecord != null) {
          try {
            audioRecord.stop();
          } catch (Exception e) {}
          audioRecord.release();
          audioRecord = null;
        }
        
        // The record socket is a field and not a local, so it is closed here as well, in case the
        // loop exits while recording.
        CloseUtils.close(_recordOutputStream); _recordOutputStream = null;
        CloseUtils.close(_recordSocket); _recordSocket = null;
      }
    } while (!bFailed && (_bIsPlaybackOn || _bIsRecordOn) && !t.isInterrupted());

    if (bFailed) {
      notifyPlaybackFailed();
      notifyRecordFailed();
    }
    else {
      notifyPlaybackStopped();
      notifyRecordStopped();
    }
  }
}
