/*
 * Plays a camera's live audio on the device and hands recording to a delegate. Each pass of run's
 * outer loop opens a socket and sends a raw HTTP GET that asks for interleaved RTP over TCP. It
 * then reads framed packets and decodes payload type 0x61 with the native G.726 decoder or type 8
 * with the native A-law decoder into a shared 8000 Hz mono 16-bit AudioTrack. The four record
 * methods forward to the optional RecordOnlyDelegate. After a session that connected ends, run
 * re-initializes recording and reconnects while playback or recording stays on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioFoscam9820 extends AudioStub implements AudioStub.RecordOnlyDelegate {
  /**
   * Lower bound on the playback buffer size used to size the decode buffers.
   */
  static final int AUDIO_SIZE = 1024;
  
  static final String TAG = AudioFoscam9820.class.getPackage().getName();

  static final String URL_PATH_AUDIO = "/livestream/11?action=play&media=audio";
  
  /**
   * Decoded 16-bit samples, fed to the AudioTrack.
   */
  short [] _playback_out_buf;
  /**
   * Raw encoded bytes, gathered across frames until a flush.
   */
  byte [] _playback_in_buf;
  /**
   * Fill level of _playback_in_buf, reset to 0 on each new connection and after each flush.
   */
  int _bufAudioOffset;
  
  String _strUrlRoot, _strUsername, _strPassword;

  /**
   * The root and credentials are copied into locals at each connect and go into the request line
   * and the Authorization header.
   */
  public AudioFoscam9820(String strUrlRoot, String strUsername, String strPassword) {
    _strUrlRoot = strUrlRoot;
    _strUsername = strUsername;
    _strPassword = strPassword;
  }

/**
 * Runs until both audio flags are off, the thread is interrupted or a session ends before any
 * connection succeeded, then reports failure or stop exactly once before returning.
 */
@Override
public void run() {
  recordAudioInitialize(this);
  AudioTrack audioTrack = null;
  int audio_playback_buffer_size = 0;
  Thread currentThread = Thread.currentThread();
  // Stays true until a playback connection or record start succeeds, and decides between the
  // failed and stopped notifications at the end.
  boolean bNeedsToConnect = true;
  // once a connection has succeeded, reconnect for as long as audio stays on
  while (true) {
    Socket socket = null;
    InputStream in = null;
    try {
      NativeLib nativeLib = NativeLib.getNativeLib();
      byte [] buf = ResourceUtils.getReadBuf();
      int nFailedReads = 0;
      // nFailedReads rises on every check and resets only on progress, so 50 passes without
      // progress end the session.
      while (((_bIsPlaybackOn == true) || (_bIsRecordOn == true)) && currentThread.isInterrupted() == false && (nFailedReads++ < 50)) {
        // Recording without full duplex closes the playback socket and only drives the delegate,
        // and continue skips frame reading.
        if (_bIsRecordOn == true && _bFullDuplex == false) {
          if (socket != null) {
            CloseUtils.close(in);
            in = null;
            CloseUtils.close(socket);
            socket = null;
            in = null;
          }
          if (recordSocketPlay() == false) {
            break;
          }
          bNeedsToConnect = false;
          nFailedReads = 0;
          continue;        
        } else if (_bFullDuplex == false) {
          recordSocketStop();
        }
        
        // A socket is opened only for playback and only when none is open.
        if (socket == null && _bIsPlaybackOn == true) {
          // Drops bytes left from a previous connection so they are not decoded with the new
          // stream.
          _bufAudioOffset = 0;
          String strUrlRoot = _strUrlRoot;
          String strUsername = _strUsername;
          String strPassword = _strPassword;
          String strHttp =
              "GET " + strUrlRoot + URL_PATH_AUDIO + " HTTP/1.1\r\n" +
              "User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n" +
              "Connection: Keep-Alive\r\n" +
              "Cache-Control: no-cache\r\n" +
              "Authorization: " + strUsername + " " + strPassword + "\r\n" +
              "Content-Length: 57\r\n" +
              "\r\n" + 
              "Cseq: 1\r\n" +
              "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";

          int nEffectivePort = -1;
          socket = WebCamUtils.createSocketAndConnect(strUrlRoot, nEffectivePort, WebCamUtils.CONN_TIMEOUT, 15000);
          in = socket.getInputStream();
          OutputStream out = socket.getOutputStream();
          byte [] a = strHttp.getBytes();
          out.write(a);
          
          // A status other than 200 ends the session, and if nothing had connected yet, run
          // reports failure.
          int nStatusCode = WebCamUtils.readStatusCode(in, null);
          if (nStatusCode != 200) {
            break;
          }
          
          // Two header blocks must both parse before the frame stream begins.
          if (WebCamUtils.readResponseHeaders(in) == null) {
            break;
          }
          
          if (WebCamUtils.readResponseHeaders(in) == null) {
            break;
          }
          
          bNeedsToConnect = false;
        }
        
        if (socket != null) {
          // Each frame starts with 8 bytes: '$', channel 0, and at bytes 4 to 7 a big-endian
          // length.
          int nBytesRead = ResourceUtils.readIntoBuffer(in, buf, 0, 8);
          if (nBytesRead < 8 || buf[0] != '$' || buf[1] != '\0') {
            break;
          }

          int nBytesInFrame = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
          // The length must cover the 12-byte header read next.
          if (nBytesInFrame < 12) {
            break;
          } 
          
          // The twelve decrements remove that header from the count, so a length of 528 leaves
          // 516.
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;
          --nBytesInFrame;

          nBytesRead = ResourceUtils.readIntoBuffer(in, buf, 0, 12);
          // The whole second header byte is compared, not a masked field.
          byte payload_type = buf[1];
          if (payload_type != 0x61 && payload_type != 8) {
            // Frames of any other type are skipped in full so the next read lands on a frame
            // start.
            ResourceUtils.skipBytes(in, nBytesInFrame);
          } else {
            // The track and buffers are built once, using the format of the first audio frame.
            if (audioTrack == null) {
              if (payload_type == 0x61) {
                audio_playback_buffer_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int audio_playback_buffer_size_min = 8000;
                // The track buffer is at least 8000 bytes, or the platform minimum if that is
                // larger.
                if (audio_playback_buffer_size > audio_playback_buffer_size_min) {
                  audio_playback_buffer_size_min = audio_playback_buffer_size;
                }
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_playback_buffer_size_min, AudioTrack.MODE_STREAM);
                audioTrack.play();
                // For example, a platform minimum of 640 becomes 1024 here.
                audio_playback_buffer_size = Math.max(audio_playback_buffer_size, AUDIO_SIZE);
                // Four shorts per input byte leave room for G.726 at 16000 bit/s, which gives 2
                // bits per sample at 8000 Hz.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audio_playback_buffer_size * 4);
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audio_playback_buffer_size);
                NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 16000, NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_LEFT);
              } else if (payload_type == 8) {
                audio_playback_buffer_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int audio_playback_buffer_size_min = 8000;
                if (audio_playback_buffer_size > audio_playback_buffer_size_min) {
                  audio_playback_buffer_size_min = audio_playback_buffer_size;
                }
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_playback_buffer_size_min, AudioTrack.MODE_STREAM);
                audioTrack.play();
                
                audio_playback_buffer_size = Math.max(audio_playback_buffer_size, AUDIO_SIZE);
                // A-law gives one sample per byte, so both buffers are the same size.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(audio_playback_buffer_size);
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(audio_playback_buffer_size);
              } 
            }
            
            // 4 more bytes precede the audio data
            int nBytesSkipped = ResourceUtils.skipBytes(in, 4);
            // A short skip means the stream ended.
            if (nBytesSkipped < 4) {
              break;
            }
            // With 516 remaining, 512 audio bytes follow.
            int nBytesToRead = nBytesInFrame - nBytesSkipped;
            // A frame that would overrun the free space in _playback_in_buf ends the session.
            if (nBytesToRead < 0 || _playback_in_buf == null || _bufAudioOffset < 0 || nBytesToRead > _playback_in_buf.length - _bufAudioOffset) {
              break;
            }
            // The data is appended after any bytes already gathered.
            nBytesRead = ResourceUtils.readIntoBuffer(in, _playback_in_buf, _bufAudioOffset, nBytesToRead);
            if (nBytesRead < nBytesToRead) {
              break;
            }
            
            _bufAudioOffset += nBytesRead;
            
            // Flushes once the input is over two thirds full: at size 1024 the limit is 682, so
            // two 512-byte frames trigger a flush.
            if (_bufAudioOffset > audio_playback_buffer_size * 2/3) {
              if (_bIsPlaybackOn == true) {
                if (payload_type == 0x61) {
                  // Without audio focus the data is dropped, but the offset still resets below.
                  if (_bAudioFocusGained) {
                    // The returned sample count bounds the write.
                    int nSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, 0, _bufAudioOffset);
                    audioTrack.write(_playback_out_buf, 0, nSamples);
                  }
                } else if (payload_type == 8) {
                  if (_bAudioFocusGained) {
                    nativeLib.g711_alaw2linearBlock(_playback_in_buf, 0, _bufAudioOffset, _playback_out_buf);
                    // One short per A-law byte, so the byte count is also the sample count.
                    audioTrack.write(_playback_out_buf, 0, _bufAudioOffset);
                  }                
                }
              }
              
              _bufAudioOffset = 0;
            }
            // A complete audio frame counts as progress.
            nFailedReads = 0;
          }
        }
        
        if (_bIsRecordOn == true) {
          // In full duplex the playback socket stays open while playback is on.
          if ((_bFullDuplex == false || _bIsPlaybackOn == false) && socket != null) {
            CloseUtils.close(in);
            in = null;
            CloseUtils.close(socket);
            socket = null;
            in = null;
          }
          // The delegate may be restarted on each pass, and a false return ends the session.
          if (recordSocketPlay() == false) {
            break;
          }
          bNeedsToConnect = false;
          nFailedReads = 0;
        }
        
      }
    } catch (Exception e) {
      // Any exception ends only this session, and cleanup still runs in finally.
      Log.e(TAG, "exception", e);
    } finally {
      CloseUtils.close(in);
      CloseUtils.close(socket);
      
      if (audioTrack != null) {
        try {
          // An exception from stop is ignored so release still runs.
          audioTrack.stop();
        } catch (Exception e) {
        }
        audioTrack.release();
        audioTrack = null;
      }
      
      try {
        // Record teardown runs with this flag set, and the inner finally clears it even if
        // teardown throws.
        WebCamUtils.setIgnoreThreadCancelled(true);

        recordSocketStop();
        recordAudioDispose();
      } finally {
        WebCamUtils.setIgnoreThreadCancelled(false);
      }
    }
    
    if (bNeedsToConnect == false && (_bIsPlaybackOn == true || _bIsRecordOn == true) && currentThread.isInterrupted() == false) {
      // The finally block disposed the record side, so it is initialized again before
      // reconnecting.
      recordAudioInitialize(this);
      continue;
    }
    
    if (bNeedsToConnect) {
      notifyPlaybackFailed();
      notifyRecordFailed();
    } else {
      notifyPlaybackStopped();
      notifyRecordStopped();
    }
    return;
  }
}

  /**
   * Without a delegate the record methods do nothing, and recordSocketPlay reports success.
   */
  public void setRecordOnlyDelegate(AudioStub.RecordOnlyDelegate delegate) {
    _recordOnlyDelegate = delegate;
  }
  AudioStub.RecordOnlyDelegate _recordOnlyDelegate;

  @Override
  public void recordAudioInitialize(AudioStub audioStub) {
    if (_recordOnlyDelegate != null) {
      _recordOnlyDelegate.recordAudioInitialize(audioStub);
    }
  }

  @Override
  public boolean recordSocketPlay() throws Exception {
    if (_recordOnlyDelegate != null) {
      return _recordOnlyDelegate.recordSocketPlay();
    } else {
      // Returning true keeps run's loop going when no delegate is set.
      return true;
    }
  }

  @Override
  public void recordSocketStop() {
    if (_recordOnlyDelegate != null) {
      _recordOnlyDelegate.recordSocketStop();
    }
  }
  
  @Override
  public void recordAudioDispose() {
    if (_recordOnlyDelegate != null) {
      _recordOnlyDelegate.recordAudioDispose();
    }
  }
}
