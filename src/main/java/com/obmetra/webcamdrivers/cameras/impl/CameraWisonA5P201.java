/*
 * Drives IP cameras that share a /vb.htm control interface. It loads still snapshots, reads frames
 * and inline audio from a multipart HTTP stream, and can fall back to an ffmpeg player for audio
 * and frames. It also sends pan, zoom, focus and iris commands. The constructor picks one of five
 * PTZ command sets (_iPtzType 0 to 4) from the make/model string, and each PTZ and extra-button
 * method switches on that value to build its request URL. getBitmap keeps the stream connection
 * open across calls in _is and _s, and lostFocus closes it. createAudio depends on
 * _strInlineAudioCodec, which getBitmap fills only after it has read an audio part from the
 * stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.nio.ByteBuffer;

//Wison WS-C5V12 + WS-A5P201
public class CameraWisonA5P201 extends CameraStubMpeg4 implements AudioFfmpeg.PlaybackUrlCallback {
      /**
       * Capability value handed to every CameraProvider through its super constructor.
       */
      static final int CAPABILITIES = 4361;

      /**
       * Make/model strings; the constructor compares cpi.getCameraMakeModel() against several of
       * them to choose the PTZ command set, and any string it does not match gets type 0.
       */
      public static final String CAMERA_WISON_A5P201 = "WS-A5P201";
      public static final String CAMERA_ARLOTTO_AR = "arlotto AR series";
      public static final String CAMERA_PLANET_ICA_4130S = "Planet ICA-4130S";
      public static final String CAMERA_MILESIGHT_CAMERA = "Milesight Camera";
      public static final String CAMERA_IPCX_HD20M410 = "IPCX-HD20M410";
      public static final String CAMERA_SHANY_SNC218 = "Shany SNC-218";
      public static final String CAMERA_AMOVISION_AM_Q15324 = "Amovision AM-Q15324";
      public static final String CAMERA_JETVIEW_M820T1A = "Jetview M820T1A";
      
      /**
       * Each entry ends with one of the model constants above; the second entry's constant is one
       * the constructor maps to PTZ type 1, while the first entry's constant falls to type 0.
       */
      public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
            return new CameraProviderInterface.CompatibleMakeModel[] {
                        new CameraProviderInterface.CompatibleMakeModel("Wision", "Wision WS-C5V12", CAMERA_WISON_A5P201),
                        new CameraProviderInterface.CompatibleMakeModel("Recovision", "Recovision Camera", CAMERA_MILESIGHT_CAMERA),
            };
      }

      /**
       * Kept encoded; getSnapshot runs it through EncodingUtils.decodeVar before appending it to
       * the URL root.
       */
      static final String URL_PATH_IMAGE = "_.-*JfmudCZQUKHEkhIwhCGhQmOAcZGhZsOQgMBRcrJRJDFgMqdRUYFxc3OAMMGA==";
      /**
       * Full stream path, used once _iFeedIndex is 1; the path on the next line is used while
       * _iFeedIndex is 0, which is its starting value since the constructor never sets it.
       */
      static final String URL_PATH_VIDEO = "/ipcam/avc.cgi?audiostream=1";
      static final String URL_PATH_VIDEO_LOW = "/ipcam/avccif.cgi?audiostream=1";


      /**
       * Describes the driver to the provider framework: not a DVR, one port override slot, and a
       * setup hint shown as the comment.
       */
      public static class CameraProvider extends CameraProviderInterface.ClassStub {

            public CameraProvider(String make, String model) {
                  super(make, model, CAPABILITIES);
            }

            @Override
            public boolean isDvr() {
                  return false;
            }

            @Override
            public String getComment() {
                  return "Lower resolution if video fails. Select g711 / 8bit audio codec in camera's settings.";
            }

            @Override
            public int getPortOverrideCount() {
                  return 1;
            }

            /**
             * The same label is returned for any index; with a count of 1, index 0 is the only
             * slot.
             */
            @Override
            public String getPortOverrideName(final int index) {
                 return "RTSP";
            }

            String _strModel;
            String _strCategory;
      }

      /**
       * The scale-down factor comes from getScaleState() for the given preference, and the image
       * is loaded with the camera's login; getBitmap treats a null result as no frame.
       */
      Bitmap getSnapshot(boolean bPreferFullSized) {
            final int iScaleDown = getScaleState().getScaleDown(bPreferFullSized);
            return WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE), getUsername(), getPassword(), iScaleDown);
      }

      /**
       * _is and _s hold the open stream between getBitmap calls; null means no connection, and
       * lostFocus closes both and sets them back to null.
       */
      InputStream _is;
      WebCamUtils.CreateSocketResponse _s;
      /**
       * Part separator for the current connection, computed by CameraUtils.getEndMarkerFromHeaders
       * from the response headers and END_MARKER_BINARY each time a connection opens.
       */
      byte[] endMarker;
      /**
       * Filled from the X-Codec header of the first audio part getBitmap reads; createAudio
       * returns a G.711 push player only when it equals U-LAW.
       */
      String _strInlineAudioCodec;
      /**
       * 0 selects the low-resolution stream path and 1 the full one; getBitmap moves it from 0 to
       * 1 on an HTTP 500 or when a pass yields no frame.
       */
      int _iFeedIndex;
      /**
       * Once true, getBitmap closes the connection after every call, so each later call opens a
       * fresh one.
       */
      boolean _bDropConnectionEachFrame;
      
      /**
       * setCodec(0, 0) runs before the model check. Two model strings give PTZ type 1, three
       * others give types 2, 3 and 4, and every other string, including the first compatible
       * entry's constant, gives type 0.
       */
      public CameraWisonA5P201(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
            super(cpi, strUrlRoot, strUsername, strPassword);

            setCodec(0, 0);

            final String strCameraMakeModel = cpi.getCameraMakeModel();

            if (CAMERA_PLANET_ICA_4130S.equals(strCameraMakeModel) || CAMERA_MILESIGHT_CAMERA.equals(strCameraMakeModel)) {
                  _iPtzType = 1;
            }
            else if (CAMERA_IPCX_HD20M410.equals(strCameraMakeModel)) {
                  _iPtzType = 2;
            }
            else if (CAMERA_SHANY_SNC218.equals(strCameraMakeModel)) {
                  _iPtzType = 3;
            }
            else if (CAMERA_AMOVISION_AM_Q15324.equals(strCameraMakeModel)) {
                  _iPtzType = 4;
            }
            else {
                  _iPtzType = 0;
            }
      }

      @Override
      public Bitmap getBitmap(final int desiredWidth, final int desiredHeight, final boolean bForeground) {
          // Frame sources are tried in this order: a scaled snapshot for background requests
          // only, then the latest frame from the ffmpeg player, then the multipart AVC stream, and
          // finally the snapshot again.
          if (bForeground == false) {
              // Background callers try a snapshot first, with bForeground (false here) passed as
              // the full-size preference, so the stream is never opened when this succeeds.
              Bitmap bitmap = getSnapshot(bForeground);
              if (bitmap != null) {
                  return bitmap;
              }
          }

          Bitmap bitmap = getLastFrameFromAudioFfmpeg();
          if (bitmap != null) {
              return bitmap;
          }
          
          // True when this call opens the connection itself. A gray frame on a fresh connection
          // keeps the loop reading, while one on a connection kept from an earlier call triggers a
          // reconnect.
          final boolean bCloseConnection = _is == null;

          if (_is == null) {
              // PREFER_QUALITY_OVER_SPEED turns on per-frame drop mode from the first call, instead of waiting for
              // a gray frame to switch it on.
              if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
                  _bDropConnectionEachFrame = true;
              }
              
              // Example: on the first call _iFeedIndex is 0, so the URL is the root followed by
              // /ipcam/avccif.cgi?audiostream=1.
              final String strUrl = m_strUrlRoot + (_iFeedIndex == 1 ? URL_PATH_VIDEO : URL_PATH_VIDEO_LOW);
              
              try {
                  // _s keeps the socket response so lostFocus can close it together with the
                  // stream.
                  _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
                  _is = _s.getInputStream();
                  endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
                  
                  // An HTTP 500 on the low-resolution path closes the connection, switches to the
                  // full path and retries by recursion; with _iFeedIndex now 1 this branch cannot
                  // run again.
                  if (_s.getStatusCode() == 500 && _iFeedIndex == 0) {
                      lostFocus();
                      _iFeedIndex = 1;
                      return getBitmap(desiredWidth, desiredHeight, bForeground);
                  }
              }
              catch (Exception e) {
                  // If connecting throws before _is is set, the stream block is skipped and the
                  // method ends with the snapshot fallback.
                  Log.d(TAG, "create mjpeg connection failed", e);
              }
          }
          
          if (_is != null) {
              try {
                  // The buffer is requested at 2 MB, as large as a single block read below may be.
                  final ByteBuffer byteBuffer = getVideoByteBuffer(2*1024*1024);
                  final byte[] buffer = byteBuffer.array();
                  // Holder that getNextBoundaryBlock fills with each part's header text, read
                  // below for Content-Type and X-Codec.
                  final Ptr<String> ptrstrHeaders = ThreadLocalVariables.getPtrString();
                  int gaveup = 0; //give up if we read too much without getting video image

                  // At most 50 parts are read without a usable frame, and the loop also stops when
                  // the thread is cancelled.
                  for(;gaveup < 50 && !WebCamUtils.isThreadCancelled();gaveup++) {
                      // Reads one part of the multipart stream into buffer, allowing up to 2 MB,
                      // and stores that part's headers in ptrstrHeaders. A negative size ends the
                      // loop with no frame.
                      final int iBitmapSize = MjpegUtils.getNextBoundaryBlock(_is, endMarker, buffer, 2*1024*1024, ptrstrHeaders);
                      
                      if (iBitmapSize < 0) {
                            bitmap = null;
                            break;
                      }
                      
                      // The text between "Content-Type: " and the next newline decides how the
                      // part is handled; parts that are neither image/avc nor audio/wav are
                      // skipped but still count toward the 50.
                      final String strContentType = StringUtils.getValueBetween(ptrstrHeaders.get(), "Content-Type: ", "\n");

                      if (strContentType.startsWith("image/avc")) {
                          // Decodes the part from offset 0 of the shared buffer at the requested
                          // size; a null result keeps the loop going.
                          bitmap = decodeVideoFrame(byteBuffer, 0, iBitmapSize, desiredWidth, desiredHeight);
                          
                          if (bitmap != null) {
                              // A frame that Mpeg4Utils.isFfmpegGray does not flag ends the loop
                              // with that frame. On a fresh connection a gray frame is kept in
                              // bitmap, but the loop goes on reading for a better one.
                              if (!Mpeg4Utils.isFfmpegGray(bitmap)) {
                                  break;
                              }
                              //gray frame on a reused connection: reconnect once, otherwise give up
                              if (!bCloseConnection) {
                                  // Setting the flag before reconnecting makes the check after the
                                  // loop close the connection at the end of every later call, so
                                  // the recursive call and all later ones start fresh.
                                  if (_bDropConnectionEachFrame == false) {
                                      _bDropConnectionEachFrame = true;
                                      lostFocus();
                                      if (!WebCamUtils.isThreadCancelled()) {
                                          return getBitmap(desiredWidth, desiredHeight, bForeground);
                                      }
                                  }
                                  break;
                              }
                          }
                      }
                      else if (strContentType.startsWith("audio/wav")) {
                          // The loop's increment turns -1 into 0, so audio parts reset the give-up
                          // count. Example: 49 parts without a frame, then one audio part, allows
                          // 50 more.
                          gaveup = -1;

                          // Captured once, from the first audio part, up to the carriage return
                          // that ends the header line.
                          if (_strInlineAudioCodec == null) {
                              _strInlineAudioCodec = StringUtils.getValueBetween(ptrstrHeaders.get(), "X-Codec: ", "\r");
                          }
                          
                          // The unlocked check skips the lock when there is no player, and the
                          // check is repeated under _audioLock before use. Only an AudioPushBlocks
                          // player receives these blocks; any other player ignores inline audio.
                          if (_audio != null) {
                              synchronized(_audioLock) {
                                  if (_audio != null && _audio instanceof AudioPushBlocks) {
                                      ((AudioPushBlocks)_audio).addPlaybackBlock(buffer, 0, iBitmapSize);
                                  }
                              }
                          }
                      }
                  }
              } catch (Exception e) {
                  //a read error ends the loop; the check below drops the connection
              }
            
              // The connection is closed when no frame was read, the thread was interrupted, or
              // per-frame drop mode is on. Otherwise it stays open, and the next call counts as a
              // reused connection.
              if (bitmap == null || Thread.currentThread().isInterrupted() || _bDropConnectionEachFrame) {
                  lostFocus();

                  // No frame on the low-resolution path: switch to the full path and retry once.
                  // On the full path, or when cancelled, control falls through to the snapshot.
                  if (bitmap == null && _iFeedIndex == 0) {
                      _iFeedIndex = 1;
                      if (!WebCamUtils.isThreadCancelled()) {
                          return getBitmap(desiredWidth, desiredHeight, bForeground);
                      }
                  }
              }
          }
          
          // Last resort whenever no frame was read, skipped when the thread is cancelled; for a
          // foreground call this is the only snapshot attempt.
          if (bitmap == null && !WebCamUtils.isThreadCancelled()) {
              bitmap = getSnapshot(bForeground);
          }
          
          return bitmap;
      }

      @Override
      public void lostFocus() {
          // Closes the stream and its socket response and clears both, so the next getBitmap
          // reconnects. getBitmap calls this before each of its reconnects; super.lostFocus runs
          // last.
          CloseUtils.close(_is);
          _is = null;
          WebCamUtils.close(_s);
          _s = null;
          
          super.lostFocus();
      }

      @Override
      public boolean panKeyDown(final PanDirection panDirection) {
    	  // Builds a move URL for the current _iPtzType and direction; a direction with no case
    	  // leaves strUrl null, so no request is sent and false is returned. Success means only
    	  // that the response text contains OK.
    	  boolean bSuccess = false;
    	  String strUrl = null;
    	  
    	  switch (_iPtzType) {
    	  case 1:
              switch (panDirection) {
              case Left:
                  // In String.format, %% becomes a single %, so this URL carries the same literal
                  // % form as the type-2 strings. Type 1 is the one set that puts URL-encoded
                  // credentials in the query; the others rely on the login passed to
                  // loadWebCamTextManual.
                  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=left%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                  break;
              case Right:
                  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=right%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                  break;
              case Up:
                  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=up%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                  break;
              case Down:
                  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=down%%000.8407668485306203&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                  break;
              }
              break;
    	  case 2:
              switch (panDirection) {
              case Left:
                  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pleft03000%000.7228703310247511";
                  break;
              case Right:
                  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=right03000%000.5509865037599825";
                  break;
              case Up:
                  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=ptzup03000%000.7110823638899615";
                  break;
              case Down:
                  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pdown03000%000.9663286704250091";
                  break;
              }
              break;
    	  case 3:
              switch (panDirection) {
              case Left:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=3&_=1428105619659";
                  break;
              case Right:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=4&_=1428105619659";
                  break;
              case Up:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=1&_=1428105619659";
                  break;
              case Down:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=2&_=1428105619659";
                  break;
              }
              break;
    	  case 4:
              switch (panDirection) {
              case Left:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF0100041C0021";
                  break;
              case Right:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF0100021C001F";
                  break;
              case Up:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010008001C25";
                  break;
              case Down:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010010001C2D";
                  break;
              }
              break;
    	  case 0:
              switch (panDirection) {
              case Left:
                  strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010004200025";
                  break;
              case Right:
                  strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010002200023";
                  break;
              case Up:
                  strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010008002029";
                  break;
              case Down:
                  strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010010002031";
                  break;
              }
              break;
    	  }
    	  
          if (strUrl != null) {
             // downCmdStart and downCmdEnd run only when a request is sent, and downCmdEnd
             // receives that request's outcome.
             downCmdStart();
             final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
             bSuccess = StringUtils.contains(strResult, ("OK"));
             downCmdEnd(bSuccess);
          }

          return bSuccess;
      }
      
      @Override
      public boolean panKeyUp(PanDirection panDirection) {
          // upCmdStart(100) runs first for every type, whether or not a stop URL exists. Each type
          // has a single stop URL whatever the direction.
          upCmdStart(100);

          String strUrl = null;
          boolean bSuccess = false;

    	  switch (_iPtzType) {
    	  case 1:
              strUrl =  m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=stop&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
              break;
    	  case 2:
              strUrl =  m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pstop00000";
              break;
    	  case 3:
              strUrl =  m_strUrlRoot + "/vb.htm?ipncptzcmd=0&_=1428105620041";
              break;
    	  case 4:
              strUrl =  m_strUrlRoot + "/vb.htm?ipncptz=FF010000000001";
              break;
    	  case 0:
              strUrl =  m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
              break;
    	  }

          if (strUrl != null) {
              final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
              bSuccess = StringUtils.contains(strResult, ("OK"));
          }

          return bSuccess;
      }

      @Override
      public boolean zoomKeyDown(final CameraInterface.ZOOM zoom) {
    	  // Same pattern as panKeyDown, with IN and OUT in place of the four directions and the
    	  // same OK test on the reply.
    	  boolean bSuccess = false;
    	  String strUrl = null;
    	  
    	  switch (_iPtzType) {
    	  case 1:
              switch (zoom) {
              case IN:
                  // As in panKeyDown, %% yields a literal %, and the login is URL-encoded into the
                  // query.
                  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomin%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                  break;
              case OUT:
                  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=zoomout%%000.9450765401124954&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
                  break;
              }
              break;
    	  case 2:
              switch (zoom) {
              case IN:
                  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=zoomi00000%000.08688861893895572";
                  break;
              case OUT:
                  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=zoomo00000%000.7006434608589847";
                  break;
              }
              break;
    	  case 3:
              switch (zoom) {
              case IN:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=11&_=1428106024330";
                  break;
              case OUT:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=12&_=1428106024330";
                  break;
              }
              break;
    	  case 4:
              switch (zoom) {
              case IN:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010020000021";
                  break;
              case OUT:
                  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010040000041";
                  break;
              }
              break;
    	  case 0:
              switch (zoom) {
              case IN:
                  strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010020000021";
                  break;
              case OUT:
                  strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010040000041";
                  break;
              }              
      		  break;
    	  }

          if (strUrl != null) {
             downCmdStart();
             final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
             bSuccess = StringUtils.contains(strResult, ("OK"));
             downCmdEnd(bSuccess);
          }

          return bSuccess;
      }

      @Override
      public boolean zoomKeyUp(final CameraInterface.ZOOM zoom) {
          // Types 2, 3, 4 and 0 send the same stop URLs as panKeyUp. Type 1 has no case, so for
          // those models no request is sent and false is returned after upCmdStart.
          upCmdStart(100);

          String strUrl = null;
          boolean bSuccess = false;
        
    	  switch (_iPtzType) {
    	  case 2:
              strUrl =  m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pstop00000";
              break;
    	  case 3:
              strUrl =  m_strUrlRoot + "/vb.htm?ipncptzcmd=0&_=1428105620041";
              break;
    	  case 4:
              strUrl =  m_strUrlRoot + "/vb.htm?ipncptz=FF010000000001";
              break;
    	  case 0:
              strUrl =  m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
              break;
    	  }


          if (strUrl != null) {
              final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
              bSuccess = StringUtils.contains(strResult, ("OK"));
          }

          return bSuccess;
      }

      @Override
      public String getRtspPlaybackUrl() {
          // Tries one other camera class's RTSP URL builder and, if it returns null, a second one,
          // passing both the same arguments, including the port overrides and the fixed 1. The
          // result can still be null.
          String strFfmpegUrl = CameraMilesightBSeries.getRtspUrl(this.m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, 1, getPortOverrides());
          if (strFfmpegUrl == null) {
              strFfmpegUrl = CameraJetviewCamera.getRtspUrl(this.m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, 1, getPortOverrides());
          }
          
          return strFfmpegUrl;
      }
      
      
      @Override
      public AudioStub createAudio() {
    	  // A U-LAW codec seen in the stream's audio parts gives an AudioPushBlocks player that
    	  // getBitmap then feeds. If no audio part has been read yet, or the codec differs, an
    	  // AudioFfmpeg player is built with this object as its playback-URL callback and video
    	  // retrieval turned on.
    	  if("U-LAW".equals(_strInlineAudioCodec)) {
    		  return new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 1024);
    	  }
    	  else {
              final AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
              audioFfmpeg.setRetrieveVideo(true);
              return audioFfmpeg;
    	  }
      }
      
      /**
       * The four extra buttons offered, in the order getExtraButtonLabel indexes them through
       * ExtraButtons.
       */
      final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { 
    	  ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    	  ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
    	  ExtraButtons.EXTRA_LABEL.IRIS_DECR,
    	  ExtraButtons.EXTRA_LABEL.IRIS_INCR
      };
      
      /**
       * Set only in the constructor, always to a value from 0 to 4.
       */
      int _iPtzType;
      
      @Override
      public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int buttonIndex) {
    	  return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
      }

      @Override
      public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extraLabel) {
    	  // Uses the same URL-per-type pattern as panKeyDown, but unlike pan and zoom, no
    	  // downCmdStart/downCmdEnd pair wraps this request.
    	  boolean bSuccess = false;
    	  String strUrl = null;
    	  
    	  switch (_iPtzType) {
    	  case 1:
    		  switch (extraLabel) {
              case FOCUS_DECR:
            	  // As elsewhere, %% in the format string yields a literal % and the login is
            	  // URL-encoded into the query.
            	  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            	  break;
              case FOCUS_INCR:
            	  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=focusin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            	  break;
              case IRIS_DECR:
            	  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisout%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            	  break;
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + String.format("/vb.htm?language=ie&ipncptz=irisin%%000.13413983047939837&user=%1$s&pwd=%2$s&", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            	  break;
    		  }
    		  break;
    	  case 2:
    		  switch (extraLabel) {
              case FOCUS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=fnear00000%000.11842226044490606";
            	  break;
              case FOCUS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=fcfar00000%000.007947531538914531";
            	  break;
              case IRIS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=apsub00000%000.5910507046674223";
            	  break;
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=apadd00000%000.8336788545362366";
            	  break;
    		  }
    		  break;
    	  case 3:
    		  switch (extraLabel) {
              case FOCUS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=10&_=1428106165155";
            	  break;
              case FOCUS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=9&_=1428106135314";
            	  break;
              case IRIS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=13&_=1428106224683";
            	  break;
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=14&_=1428106197532";
            	  break;
    		  }
    		  break;
    	  case 4:
    		  switch (extraLabel) {
              case FOCUS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010100000002";
            	  break;
              case FOCUS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010080000081";
            	  break;
              case IRIS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010400000005";
            	  break;
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010200000003";
            	  break;
    		  }
    		  break;
    	  case 0:
    		  switch (extraLabel) {
              case FOCUS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010100000002";
            	  break;
              case FOCUS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010080000081";
            	  break;
              case IRIS_DECR:
            	  strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010400000005";
            	  break;
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010200000003";
            	  break;
    		  }
    		  break;
		  }
          if (strUrl != null) {
              final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
              bSuccess = StringUtils.contains(strResult, ("OK"));
          }

          return bSuccess;
      }
      
      @Override
      public boolean extraButtonKeyUp(final ExtraButtons.EXTRA_LABEL extraLabel) {
          // For types 2, 3, 4 and 0, any of the four buttons maps to that type's panKeyUp stop
          // URL. Type 1 has no case, so a release sends nothing and returns false, and no
          // upCmdStart call is made here.
          String strUrl = null;
          boolean bSuccess = false;

    	  switch (_iPtzType) {
    	  case 2:
    		  switch (extraLabel) {
              case FOCUS_DECR:
              case FOCUS_INCR:
              case IRIS_DECR:
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?language=ie&ipncptz=pstop00000";
            	  break;
    		  }
    		  break;
    	  case 3:
    		  switch (extraLabel) {
              case FOCUS_DECR:
              case FOCUS_INCR:
              case IRIS_DECR:
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptzcmd=0&_=1428105620041";
            	  break;
    		  }
    		  break;
    	  case 4:
    		  switch (extraLabel) {
              case FOCUS_DECR:
              case FOCUS_INCR:
              case IRIS_DECR:
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?ipncptz=FF010000000001";
            	  break;
    		  }
    		  break;
    	  case 0:
    		  switch (extraLabel) {
              case FOCUS_DECR:
              case FOCUS_INCR:
              case IRIS_DECR:
              case IRIS_INCR:
            	  strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
            	  break;
    		  }
    		  break;
		  }
          if (strUrl != null) {
              final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
              bSuccess = StringUtils.contains(strResult, ("OK"));
          }

          return bSuccess;
      }
}
