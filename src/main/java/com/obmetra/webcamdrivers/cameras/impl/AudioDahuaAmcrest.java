/*
 * Streams audio both ways with an IP camera. run() opens an HTTP playback stream, picks a decoder
 * from its Content-Type and feeds fixed 1448-byte packets into an Android AudioTrack. The nested
 * RecordPart captures microphone audio, encodes it as G.711 A-law and posts it over a raw socket.
 * The inherited playback and record flags are checked on every packet. In half duplex, recording
 * closes the playback connection and playback stops the upload socket. Once a stream has started,
 * the outer loop reconnects after it ends as long as either flag is still on, and listeners learn
 * of failure or stop after that loop exits.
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
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioDahuaAmcrest extends AudioStub {
   static final String TAG=AudioDahuaAmcrest.class.getPackage().getName();
   
   /**
    * Codec codes chosen from the playback Content-Type, and read by the per-packet switch in
    * run().
    */
   static final int MIME_TYPE_UNKNOWN=0;
   static final int MIME_TYPE_PCM=1;
   static final int MIME_TYPE_G711A=2;
   static final int MIME_TYPE_G711U=3;
   static final int MIME_TYPE_G726=4;
   
   /**
    * Every playback read asks for exactly this many bytes and a shorter read ends the connection,
    * so input buffers are never sized below it.
    */
   static final int PLAYBACK_PACKET_SIZE_BYTES=1448;
   
   String _strUrlPlayback;
   String _strUsername, _strPassword;
   
   /**
    * Decoded 16-bit samples for the G.711 and G.726 paths; the PCM path sets only the input buffer
    * and writes from it directly.
    */
   short[] _playback_out_buf;
   byte[] _playback_in_buf;
   
   int _mimeType=MIME_TYPE_UNKNOWN;
   
   ArrayList<Header> _headers;
   
   /**
    * Created in the constructor and given this object as its parent at the start of run().
    */
   RecordPart _recordPart;
   
   public AudioDahuaAmcrest(
         String strUrlPlayback,
         String strUrlRecord,
         String strUsername, String strPassword) {
      
      this._strUrlPlayback=strUrlPlayback;
      this._strUsername=strUsername;
      this._strPassword=strPassword;

      this._recordPart=new RecordPart(strUrlRecord, strUsername, strPassword);
   }

   @Override
   public void run() {
      // Native codec library used for the G.711 and G.726 decoding below; the G.726 decoder state
      // is kept in a static field of NativeLib.
      NativeLib nativeLib=NativeLib.getNativeLib();
      
      // Must come before any recordSocketPlay call, because the microphone read passes the parent
      // along.
      if(_recordPart!=null)
         _recordPart.recordAudioInitialize(this);
         
      Thread thread=Thread.currentThread();
      
      AudioTrack audioTrack=null;
      
      // Starts true so that an exception or an unrecognised Content-Type before streaming begins
      // is reported as failure and prevents reconnecting.
      boolean bError=true;

      do {
         InputStream is=null;
         WebCamUtils.CreateSocketResponse response=null;
         
         try {
            // Opens the playback connection with the stored credentials and the read timeout; its
            // content type then decides the decoder.
            response=WebCamUtils.createSocketResponse(
                  _strUrlPlayback, _strUsername, _strPassword,
                  null, WebCamUtils.READ_TIMEOUT, (String)null, false);
            is=response.getInputStream();
            
            String strContentType=response.getContentType();
            // All three codecs play at 8000 samples per second, mono, 16-bit.
            int nSampleRate=8000;
            int nMinBufferSize;
            if(StringUtils.equals(strContentType, "Audio/PCM")) {
               _mimeType=MIME_TYPE_PCM;
               
               nMinBufferSize=AudioTrack.getMinBufferSize(nSampleRate,
                     AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
               
               // the AudioTrack buffer is at least 8000 bytes
               audioTrack=new AudioTrack(
                     AudioManager.STREAM_MUSIC,
                     nSampleRate,
                     AudioFormat.CHANNEL_CONFIGURATION_MONO,
                     AudioFormat.ENCODING_PCM_16BIT,
                     Math.max(nMinBufferSize, 8000),
                     AudioTrack.MODE_STREAM);
               audioTrack.play();      

               _playback_in_buf=AudioUtils.getMicrophoneInputBuffer(
                     Math.max(nMinBufferSize, PLAYBACK_PACKET_SIZE_BYTES));
            }
            else if(StringUtils.equals(strContentType, "Audio/G.711A")
                  || StringUtils.equals(strContentType, "Audio/G.711Mu")) {
               // Both G.711 variants share one buffer setup and differ only in which native
               // expansion runs per packet.
               _mimeType=StringUtils.equals(strContentType, "Audio/G.711A")?MIME_TYPE_G711A:MIME_TYPE_G711U;
               
               nMinBufferSize=AudioTrack.getMinBufferSize(nSampleRate,
                     AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
               
               // the AudioTrack buffer is at least 8000 bytes
               audioTrack=new AudioTrack(
                     AudioManager.STREAM_MUSIC,
                     nSampleRate,
                     AudioFormat.CHANNEL_CONFIGURATION_MONO,
                     AudioFormat.ENCODING_PCM_16BIT,
                     Math.max(nMinBufferSize, 8000),
                     AudioTrack.MODE_STREAM);
               audioTrack.play();      
               
               // G.711 expands each byte to one 16-bit sample, so input and output buffers get the
               // same length, e.g. at least 1448 bytes in and 1448 samples out.
               int nBufferSize=Math.max(nMinBufferSize, PLAYBACK_PACKET_SIZE_BYTES);

               // have to convert from G.711 to PCM
               _playback_out_buf=AudioUtils.getMicrophoneOutputBuffer(nBufferSize);
               _playback_in_buf=AudioUtils.getMicrophoneInputBuffer(nBufferSize);
            }
            
            // Dahua/Amcrest, G726
            // Content-Type=Audio/G.726
            else if(StringUtils.equals(strContentType, "Audio/G.726")) {
               _mimeType=MIME_TYPE_G726;
               nSampleRate=8000;
               nMinBufferSize=AudioTrack.getMinBufferSize(nSampleRate,
                     AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
               
               audioTrack=new AudioTrack(
                     AudioManager.STREAM_MUSIC,
                     nSampleRate,
                     AudioFormat.CHANNEL_CONFIGURATION_MONO,
                     AudioFormat.ENCODING_PCM_16BIT,
                     Math.max(nMinBufferSize, 8000),
                     AudioTrack.MODE_STREAM);
               audioTrack.play();      
               
               // rounded to an even size; the compressed input buffer is half of the decoded output buffer
               int nBufferSize=Math.max(nMinBufferSize, PLAYBACK_PACKET_SIZE_BYTES);
               // Rounding to even keeps the sizes whole, e.g. 1449 becomes 1450, the input buffer
               // gets 1450 bytes and the output buffer 2900 samples. At 32000 bit/s and 8000 samples/s, G.726 uses 4
               // bits per sample, so each input byte decodes to two 16-bit samples.
               nBufferSize=((nBufferSize+1)/2)*2;
               
               // have to convert from G.726 to PCM
               _playback_out_buf=AudioUtils.getMicrophoneOutputBuffer(nBufferSize*2);
               
               _playback_in_buf=AudioUtils.getMicrophoneInputBuffer(nBufferSize);

               // reinitialize a new context
               NativeLib._g726DecoderState=nativeLib.g726_init(
                     NativeLib._g726DecoderState,
                     32000,
                     NativeLib.G726_ENCODING_LINEAR,
                     NativeLib.G726_PACKING_RIGHT);
            }

            // A Content-Type not matched above lands here; breaking out with bError still true
            // skips the reconnect loop and reports failure.
            if(_mimeType==MIME_TYPE_UNKNOWN)
               break;
            
            // once streaming has started, leaving the loop is not a failure
            bError=false;
            
            // Each pass reads one packet, then either plays it or, while recording, sends one
            // microphone packet.
            while(_bIsPlaybackOn || _bIsRecordOn) {
               if(thread.isInterrupted())
                  break;
               // in half duplex the playback connection stays closed while recording
               if(is==null) {
                  // With the playback stream closed, the loop continues only while uploads
                  // succeed. When recording ends or an upload fails, the connection is left, and
                  // the outer loop reconnects playback if a flag is still on.
                  if(_bIsRecordOn && _recordPart.recordSocketPlay())
                     continue;
                  break;
               }
               int nAmountRead=ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, PLAYBACK_PACKET_SIZE_BYTES);
               
               if(nAmountRead<PLAYBACK_PACKET_SIZE_BYTES)
                  break;

               // playback only happens while not recording
               if(!_bIsRecordOn) {
                  // In half duplex the upload socket is closed while playing; recordSocketStop
                  // does nothing when no socket is open.
                  if(!_bFullDuplex)
                     _recordPart.recordSocketStop();
                  
                  switch(_mimeType) {
                     case MIME_TYPE_G711A:
                        // Without audio focus the packet is still read and then dropped, so the
                        // stream keeps being consumed without sound.
                        if(_bAudioFocusGained) {
                           nativeLib.g711_alaw2linearBlock(_playback_in_buf, 0, nAmountRead, _playback_out_buf);
                           audioTrack.write(_playback_out_buf, 0, nAmountRead);
                        }
                        break;
   
                     case MIME_TYPE_PCM:
                        if(_bAudioFocusGained) {
                           audioTrack.write(_playback_in_buf, 0, nAmountRead);
                        }
                        break;
                        
                     case MIME_TYPE_G711U:
                        if(_bAudioFocusGained) {
                           nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, nAmountRead, _playback_out_buf);
                           audioTrack.write(_playback_out_buf, 0, nAmountRead);
                        }
                        break;
                        
                     case MIME_TYPE_G726:
                        if(_bAudioFocusGained) {
                           // Output length comes from the decoder; at 4 bits per sample a
                           // 1448-byte packet yields 2896 samples, which fits the doubled output
                           // buffer.
                           int nSizeOut=nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf,
                                 _playback_in_buf, 0, nAmountRead);
                           audioTrack.write(_playback_out_buf, 0, nSizeOut);
                        }
                        break;
                  }
               }
               
               if(!_bIsRecordOn)
                  continue;

               // recording in half duplex closes the playback connection
               if(!_bFullDuplex && response!=null) {
                  CloseUtils.close(is);
                  WebCamUtils.close(response);

                  is=null;
                  response=null;
               }
   
               // Sends one microphone packet per pass; false means the microphone could not start
               // or the camera answered 400, and the connection ends.
               if(_recordPart.recordSocketPlay()) {
                  continue;
               }

               // if not a success, cleanup
               break;
            }
         }
         catch(Exception e) {
            Log.e(TAG, "exception", e);
         }
         finally {
            // Runs on every exit, including breaks and exceptions, so the AudioTrack and both
            // connections are released before any reconnect.
            CloseUtils.close(is);
            WebCamUtils.close(response);

            if(audioTrack!=null) {
               try {
                  // stop can throw for a track that is not playing; release must still run.
                  audioTrack.stop();
               }
               catch(Exception e) {/**/}
               audioTrack.release();
               audioTrack=null;
            }

            // Set around shutdown and cleared in a nested finally, so the flag is restored even if
            // closing throws.
            WebCamUtils.setIgnoreThreadCancelled(true);
            try {
               _recordPart.recordSocketStop();
               // Releases the microphone on each connection's exit; the next recordSocketPlay
               // creates it again.
               _recordPart.recordAudioDispose();
            }
            finally {
               WebCamUtils.setIgnoreThreadCancelled(false);
            }
         }
         
         // reconnect while still active
      } while(!bError && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());

      // bError is never set back to true, so once any connection has streamed, later exits report
      // stopped rather than failed.
      if(bError) {
         notifyPlaybackFailed();
         notifyRecordFailed();
      }
      else {
         notifyPlaybackStopped();
         notifyRecordStopped();
      }
   }
   
   /**
    * Upload half used by run(). It lazily opens the microphone and a socket, then sends one
    * encoded packet per call. Stop and dispose close the socket and the microphone separately, so
    * the microphone can outlive a half-duplex socket close.
    */
   public static class RecordPart implements RecordOnlyDelegate {
      final static int PACKET_SIZE=1448;
      
      String _strUrlRecord;
      String _strUsername, _strPassword;
      
      Socket _recordSocket=null;
      OutputStream _recordOutputStream=null;
      AudioRecord _record=null;
      int _recMinSize;

      short[] _record_in_buf;
      byte[] _record_out_buf;
       
      /**
       * Time of the last socket open, used to delay the single status check by 5 seconds.
       */
      long _lConnectionStarted;
      boolean _bCheckError;

      // recordAudioDispose/recordSocketStop to shutdown
      NativeLib _recordNativeLib;
      
      AudioStub _parent;
      
      public RecordPart(String strUrlRecord, String strUsername, String strPassword) {
         this._strUrlRecord=strUrlRecord;
         this._strUsername=strUsername;
         this._strPassword=strPassword;
      }
      
      @Override
      public void recordAudioInitialize(AudioStub parent) {
         this._parent=parent;
      }
      
      @Override
      public boolean recordSocketPlay() throws Exception {
         if(_recordNativeLib==null)
            _recordNativeLib=NativeLib.getNativeLib();
         
         // A null socket triggers a new connection; the microphone is reused if still open, so
         // after recordSocketStop only the socket is reopened.
         if(_recordSocket==null) {
            if(_record==null) {
               _recMinSize=AudioRecord.getMinBufferSize(8000,
                     AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
               
               // The buffer must hold at least one full packet, e.g. a platform minimum of 640 is
               // raised to 1448.
               _recMinSize=Math.max(PACKET_SIZE, _recMinSize);
               
               _record_in_buf=AudioUtils.getRecordInputBuffer(_recMinSize);
               _record_out_buf=AudioUtils.getRecordOutputBuffer(_recMinSize*2);
               
               _record=new AudioRecord(MediaRecorder.AudioSource.MIC,
                     8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                     AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                  
               // A recorder that failed to initialise is released and false is returned, so run()
               // ends the connection.
               if(_record.getState()!=AudioRecord.STATE_INITIALIZED) {
                  _record.release();
                  _record=null;
                  return false;
               }

               _record.startRecording();
            }
            
            URL url=new URL(_strUrlRecord);

            // Only the URL's scheme, host, port, path and query are used, and a missing port
            // defaults by scheme to 443 or 80.
            boolean bSecure=url.getProtocol().startsWith("https");
            String strAddress=url.getHost();
            
            int nPort=url.getPort();
            if(nPort<0)
               nPort=bSecure?443:80;
            
            String strQuery=(url.getQuery()!=null)?"?"+url.getQuery():"";
            String strPath=url.getPath()+strQuery;
            StringBuilder sb=new StringBuilder();
            sb.append("POST " + strPath + " HTTP/1.1\r\n");
            // Announces A-law, matching the encoding applied to every packet sent below.
            sb.append("Content-Type: Audio/G.711A\r\n");
            sb.append("Content-Length: 9999999\r\n");
            
            String strBasicAuth=WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            if(strBasicAuth!=null)
               sb.append("Authorization: Basic "+strBasicAuth+"\r\n");
            // The blank line ends the header; everything written afterwards is raw encoded audio,
            // packet by packet.
            sb.append("\r\n");

            // Connects directly and writes the hand-built request; no response is read before the
            // audio follows.
            _recordSocket=WebCamUtils.createSocketAndConnect(
                  strAddress, nPort, bSecure, WebCamUtils.CONN_TIMEOUT, 15000);
            
            _recordSocket.getInputStream();
            _recordOutputStream=_recordSocket.getOutputStream();

            _recordOutputStream.write(sb.toString().getBytes());
            
            _lConnectionStarted=System.currentTimeMillis();
            _bCheckError=true;
         }
         
         // Reads up to one packet of samples; A-law turns each 16-bit sample into one byte, so
         // nAmountRead bytes are written.
         int nAmountRead=AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);

         if(nAmountRead>0) {
            _recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, nAmountRead, _record_out_buf);
            _recordOutputStream.write(_record_out_buf, 0, nAmountRead);

            // after 5s, a 400 reply from the camera means the upload was rejected
            if(_bCheckError) {
               // Checked once, after 5 seconds: if a reply is waiting and its status is 400 the
               // upload fails; otherwise checking stops for this socket.
               if(System.currentTimeMillis()-_lConnectionStarted>5000l) {
                  InputStream is=_recordSocket.getInputStream();
                  if(is.available()>0) {
                     int nCode=WebCamUtils.readStatusCode(is, null);
                     if(nCode==400)
                        return false;
                  }
                  
                  _bCheckError=false;
               }
            }
         }
         
         return true;
      }
      
      @Override
      public void recordSocketStop() {
         // Both fields are nulled so the next recordSocketPlay reconnects; calling again with
         // nothing open does nothing.
         if(_recordOutputStream!=null || _recordSocket!=null) {
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream=null;
            CloseUtils.close(_recordSocket);
            _recordSocket=null;
         }
      }
      
      @Override
      public void recordAudioDispose() {
         // Errors from stop and release are ignored and the field is cleared regardless, so the
         // next recordSocketPlay creates a fresh recorder.
         if(_record!=null) {
            try {
               _record.stop();
               _record.release();
            }
            catch(Exception e) {/**/}

            _record=null;
         }
      }
      
   }
}
