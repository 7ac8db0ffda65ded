/*
 * Drives a family of network cameras over their CGI web interface and a binary server-push socket.
 * getBitmap has three ways to get a frame: an MJPEG helper stub, the server-push stream, and two
 * HTTP snapshot commands. Each way has a tri-state flag (-1 untested, 0 failed, 1 works), and once
 * a way has failed the later calls skip it. The same socket, _sData, carries video packets,
 * incoming audio blocks for AudioPushBlocks, and the outgoing microphone audio written by the
 * record-delegate callbacks. Every command method builds its URL on _strRealUrlRoot, which
 * getRealUrlRootIfNeeded fills during getBitmap, so the commands rely on a getBitmap call having
 * run first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Serves as its own MJPEG path provider, so the helper stub asks getMjpegUrl for its stream URL.
 * It is also the record-only delegate of the AudioPushBlocks it creates, so microphone capture
 * runs through recordSocketPlay, recordSocketStop and recordAudioDispose.
 */
public class CameraFoscam9805 extends CameraStubMpeg4 implements CameraStubMjpeg.PathProvider, AudioStub.RecordOnlyDelegate {

  /**
   * The model-name constants are compared with getProvider().getCameraMakeModel() to pick
   * per-model defaults in setStreamIfNeeded and getBitmap.
   */
  public static final String CAMERA_FOSCAM_FI9805W = "Foscam FI9805W";
  public static final String CAMERA_FOSCAM_FI992X = "Foscam FI992x";
  public static final String CAMERA_FOSCAM_FI990X = "Foscam FI990x";
  public static final String CAMERA_FOSCAM_R2 = "Foscam R2";
  public static final String CAMERA_FOSCAM_FI9826 = "Foscam FI9826/8";
  public static final String CAMERA_FOSCAM_FI98x3 = "Foscam FI9803/9853";
  public static final String CAMERA_7LINKS_IPC440HD = "7Links IPC-440HD";

  public static final String CAMERA_FOSCAM_9821_V2 = "Foscam FI9821 V2";
  public static final String CAMERA_FOSCAM_9831W = "Foscam FI9831W";
  public static final String CAMERA_FOSCAM_C1 = "Foscam C1";

  public static final String CAMERA_INSTEON_HD_CAMERA = "Insteon HD Camera";

  /**
   * Each entry pairs a make and a model name with one of the model constants above. That constant
   * is the string the entry maps to.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[] {
        new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9804W", CAMERA_FOSCAM_FI9805W),
        new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE200", CAMERA_FOSCAM_9821_V2),
        new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam C2", CAMERA_FOSCAM_C1),
        new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9816P", CAMERA_FOSCAM_9821_V2),
        new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam FI9800P", CAMERA_FOSCAM_9821_V2),
        new CameraProviderInterface.CompatibleMakeModel("Opticam", "Opticam O7 v2", CAMERA_FOSCAM_9821_V2),
        new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam G2", CAMERA_FOSCAM_C1),
        new CameraProviderInterface.CompatibleMakeModel("Foscam", "Foscam HT2", CAMERA_FOSCAM_C1),
    };
  }

  /**
   * Capability value passed to CameraProvider's super constructor for every model except the one
   * equal to CAMERA_FOSCAM_FI990X, which gets its own value.
   */
  static final int CAPABILITIES = 53535;

  /**
   * Cache of cruise map names filled lazily by getPatrolNames.
   */
  String[] _arrPatrolNames;
  /**
   * Stream index written into every login and command packet. It stays -1 until setStreamIfNeeded
   * picks a value, and createAudio reads it to choose the audio encoding: 1 selects G726 with a
   * 6-byte header skip, anything else selects PCM.
   */
  int _iMediaStreamPacketParam = -1;

  /**
   * 1 selects the MJPEG helper and 0 the server-push socket; set on the first getBitmap call.
   */
  int _iUseMjpeg = -1;
  /**
   * Set to 0 before each try of snapPicture and back to 1 only on success, so one failure turns
   * that snapshot method off for good.
   */
  int _iHasSnapshot1 = -1;
  /**
   * Same rule as _iHasSnapshot1, applied to the snapPicture2 command.
   */
  int _iHasSnapshot2 = -1;
  /**
   * Recorded on the first MJPEG attempt in getBitmap.
   */
  int _iHasMjpeg = -1;
  /**
   * Recorded in getBitmap's finally block the first time the server-push path runs.
   */
  int _iHasServerPush = -1;
  /**
   * Bytes dropped from the front of each incoming audio packet; createAudio sets it.
   */
  int _iAudioHeaderSkip = 0;

  CameraStubMjpeg _cameraStubMjpeg;


  /**
   * Server-push socket shared by the video loop, the listen requests and the talk audio. Every
   * close in getSnapshot, getBitmap and lostFocus happens under _audioLock and sets the field to
   * null.
   */
  Socket _sData;
  /**
   * True after the start-talk packet (type 4) has gone out; recordSocketStop sends type 5 and
   * clears it.
   */
  boolean _bEnabledTalkToCamera;


  /**
   * True after the listen packet (type 2) was sent on the current socket. lostFocus clears it,
   * because a new socket needs a new listen request.
   */
  boolean _bSentListenToCamera;

  /**
   * The camera root URL after following any HTTP 302 redirect of m_strUrlRoot; null until
   * getRealUrlRootIfNeeded succeeds.
   */
  String _strRealUrlRoot;
  /**
   * Cached preset names in camera order; setPreset sets it to null so the next use reloads the
   * list.
   */
  String[] _presetNames;


  /**
   * The MJPEG helper gets the same credentials but takes its URL from getMjpegUrl. That URL needs
   * _strRealUrlRoot, so the helper is only used after getBitmap has resolved it.
   */
  public CameraFoscam9805(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
    super(cameraProvider, strUrlRoot, strUsername, strPassword);
    setCodec(0, 0);

    (_cameraStubMjpeg = new CameraStubMjpeg(cameraProvider, strUrlRoot, strUsername, strPassword)).setPathProvider(this);


    // Starts false; setBitOptions sets it from PREFER_QUALITY_OVER_SPEED.
    _bSkipPFrames = false;
  }

  /**
   * %1$s and %2$s take the URL-encoded username and password.
   */
  static final String URL_PATH_MJPEG = "/cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr=%1$s&pwd=%2$s";

  /**
   * _bSkipPFrames is recomputed each time the options change, so toggling the bit takes effect on
   * the next packet loop.
   */
  @Override
  public void setBitOptions(long value) {
    super.setBitOptions(value);
    _bSkipPFrames = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
  }

  /**
   * When true, getBitmap drops video packets marked 'a' at offset 4 on every loop, not only on the
   * first loop of a new connection.
   */
  boolean _bSkipPFrames;

  /**
   * Width, height and the foreground flag do not affect the URL.
   */
  @Override
  public String getMjpegUrl(int width, int height, boolean bForeground) {
    return _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
  }

  /**
   * Picks _iMediaStreamPacketParam from the channel field and may send setMainVideoStreamType to
   * the camera. The choice is cached in the shared HostInfo for this host and class, so a later
   * instance on the same channel reuses it without an HTTP request. It returns false only when the
   * camera answers with result -2, after recording a 401.
   */
  boolean setStreamIfNeeded() {
    if (_iMediaStreamPacketParam < 0) {
      // A null channel becomes "" so the comparison with the cached channel is well defined.
      String camInstance = StringUtils.toString(m_strCamInstance, "");

      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      // The cache holds the channel last set up for this host together with the packet parameter
      // stored as a string, for example "4" with "0".
      if (StringUtils.equals(camInstance, hostInfo._strLastChannel)) {
        _iMediaStreamPacketParam = StringUtils.toint(hostInfo._miscString);
        return true;
      }

      // Channel table traced from the branches below: "1"→param 0 and stream 0, "2"→1/0, "3"→0/2,
      // "4"→0/3, "5"→1/1. "6" and "7" set param 0 and 1 and send no request. For example, channel
      // "5" sends streamType=1 and logs in with param 1.
      int iSetToStream = -1;

      if ("1".equals(m_strCamInstance)) {
        _iMediaStreamPacketParam = 0;
        iSetToStream = 0;
      }
      else if ("2".equals(m_strCamInstance)) {
        _iMediaStreamPacketParam = 1;
        iSetToStream = 0;
      }
      else if ("3".equals(m_strCamInstance)) {
        _iMediaStreamPacketParam = 0;
        iSetToStream = 2;
      }
      else if ("4".equals(m_strCamInstance)) {
        _iMediaStreamPacketParam = 0;
        iSetToStream = 3;
      }
      else if ("5".equals(m_strCamInstance)) {
        _iMediaStreamPacketParam = 1;
        iSetToStream = 1;
      }
      else if ("6".equals(m_strCamInstance)) {
        _iMediaStreamPacketParam = 0;
      }
      else if ("7".equals(m_strCamInstance)) {
        _iMediaStreamPacketParam = 1;
      }
      else if (!CAMERA_FOSCAM_FI992X.equals(getProvider().getCameraMakeModel())) {
        String cameraModel = getProvider().getCameraMakeModel();
        if (CAMERA_7LINKS_IPC440HD.equals(cameraModel) || CAMERA_FOSCAM_FI9826.equals(cameraModel)) {
          _iMediaStreamPacketParam = 1;
          iSetToStream = 0;
        }
        else {
          _iMediaStreamPacketParam = 0;
          iSetToStream = 3;
        }
      }

      String strSetStreamResult = null;

      // The HTTP request goes out only when a stream type was chosen above; its wait is 15000.
      if (iSetToStream >= 0) {
        String strResetStreamUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMainVideoStreamType&streamType=%3$d", getUsernameUrlEncoded(), getPasswordUrlEncoded(), iSetToStream);
        strSetStreamResult = WebCamUtils.loadWebCamTextManual(strResetStreamUrl, null, null, 15000);
      }

      if (strSetStreamResult != null && strSetStreamResult.contains("<result>-2</result>")) { // Error. Invalid username or password
        // Recording a 401 lets the caller report bad credentials rather than a plain missing
        // frame.
        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
        return false;
      }
      else if (strSetStreamResult != null && strSetStreamResult.contains("<result>0</result>")) {
        // Successfuly set main stream.
      }
      else if (StringUtils.isEmpty(m_strCamInstance)) {
        _iMediaStreamPacketParam = 1;
      }

      // The choice is cached even when the request failed for a reason other than bad credentials.
      hostInfo._strLastChannel = camInstance;
      hostInfo._miscString = StringUtils.toString(_iMediaStreamPacketParam);
    }

    return true;
  }

  /**
   * Tries snapPicture first and snapPicture2 second, each only while its flag is not 0. The target
   * size is ignored; the scale-down factor comes from the scale state for the given foreground
   * flag.
   */
  Bitmap getSnapshot(int targetWidth, int targetHeight, boolean bForeground) {
    // The server-push socket is closed before any snapshot request, so a snapshot never runs while
    // that socket is open.
    if (_sData != null) {
      synchronized (_audioLock) {
        CloseUtils.close(_sData);
        _sData = null;
      }
    }

    Bitmap b = null;
    int nScaleDown = getScaleState().getScaleDown(bForeground);

    if (_iHasSnapshot1 == -1 || _iHasSnapshot1 == 1) {
      _iHasSnapshot1 = 0;
      String strSnapshotUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture", getUsernameUrlEncoded(), getPasswordUrlEncoded());
      String strSnapPic = WebCamUtils.loadWebCamTextManual(strSnapshotUrl, null, null, 15000);
      // The file name lies between "snapPic/" and the next double quote. A reply containing
      // snapPic/a1.jpg" gives the bitmap URL root + /snapPic/a1.jpg.
      String strImgUrl = StringUtils.getValueBetween(strSnapPic, "snapPic/", "\"");
      if (strImgUrl != null) {
        strSnapshotUrl = _strRealUrlRoot + String.format("/snapPic/%1$s", strImgUrl);
        b = WebCamUtils.loadWebCamBitmapManual(strSnapshotUrl, null, null, nScaleDown);
        if (b != null)
          _iHasSnapshot1 = 1;
      }
      else if (strSnapPic != null && strSnapPic.contains("<result>-2</result>")) { // Error. Invalid username or password
        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
        return null;
      }
    }

    if (b == null) {
      // Reached only when snapPicture gave no bitmap or is already marked unavailable.
      if (_iHasSnapshot2 == -1 || _iHasSnapshot2 == 1) {
        _iHasSnapshot2 = 0;
        String strSnapshotUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture2", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        b = WebCamUtils.loadWebCamBitmapManual(strSnapshotUrl, null, null, nScaleDown);
        if (b != null)
          _iHasSnapshot2 = 1;
      }
    }

    return b;
  }

  /**
   * Resolves the redirect once and keeps the result; a null result is not cached, so the next call
   * tries again.
   */
  public String getRealUrlRootIfNeeded() {
    if (_strRealUrlRoot == null)
      _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
    return _strRealUrlRoot == null ? null : _strRealUrlRoot;
  }

  /**
   * The order is: resolve the root URL, choose MJPEG or server push once, try a snapshot when
   * allowed, then MJPEG, then the server-push socket. If all of these give nothing, the finally
   * block falls back to a snapshot. A foreground call that gets a frame keeps the socket open so
   * the next call continues the stream.
   */
  @Override
  public Bitmap getBitmap(int targetWidth, int targetHeight, boolean bForeground) {

    if (getRealUrlRootIfNeeded() == null)
      return null;

    // Decided once. A positive numeric channel uses the binary server-push stream unless
    // PREFER_QUALITY_OVER_SPEED is set; an empty or non-numeric channel uses MJPEG. The same bit also turns on
    // P-frame skipping in setBitOptions.
    if (_iUseMjpeg < 0) {
      if (StringUtils.toint(m_strCamInstance, -1) > 0 && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
        _iUseMjpeg = 0;
      }
      else {
        _iUseMjpeg = 1;
      }

      // This model always uses server push and has both snapshot methods turned off, whatever the
      // channel or options.
      if (CAMERA_7LINKS_IPC440HD.equals(getProvider().getCameraMakeModel())) {
        _iUseMjpeg = 0;
        _iHasSnapshot1 = 0;
        _iHasSnapshot2 = 0;
      }
    }

    Bitmap last;

    last = null;
    // Snapshots are avoided while audio runs, because getSnapshot closes _sData, which also
    // carries the audio. They are tried for background requests, or once both MJPEG and server push
    // have proved unavailable.
    if (_audio == null) {
      if (!bForeground || (_iHasMjpeg == 0 && _iHasServerPush == 0)) {
        if (_iHasSnapshot1 == 0 && _iHasSnapshot2 == 0) {
          // No snapshots available.
        }
        else {
          if ((last = getSnapshot(targetWidth, targetHeight, bForeground)) != null)
            return last;
        }
      }
    }


    // MJPEG runs only while no audio object exists and MJPEG has not failed before.
    if (_audio == null && _iUseMjpeg == 1 && _iHasMjpeg != 0) {

      // An open server-push socket is closed first, under _audioLock like every other close of
      // _sData.
      if (_sData != null) {
        synchronized (_audioLock) {
          CloseUtils.close(_sData);
          _sData = null;
        }
      }

      last = _cameraStubMjpeg.getBitmap(targetWidth, targetHeight, bForeground);
      // When the first MJPEG attempt fails, _iHasMjpeg becomes 0 and the recursive call goes to
      // the snapshot or server-push paths. A foreground retry reaches server push unless that has
      // also failed.
      if (_iHasMjpeg == -1) {
        _iHasMjpeg = (last == null) ? 0 : 1; // Set first, so this can only ever be called 1 time max.
        if (last == null) {
          if (!WebCamUtils.isThreadCancelled())
            return getBitmap(targetWidth, targetHeight, bForeground);
        }
      }

      return last;
    }

    try {

      // A new connection drops P-frames until another frame type arrives, so decoding starts on a
      // frame that is not marked 'a'.
      boolean bIs1stLoop = _sData == null;

      if (_sData == null) {

        // The MJPEG helper is released before the socket path opens its own connection.
        _cameraStubMjpeg.lostFocus();

        if (!setStreamIfNeeded())
          return last;

        String strUrl = _strRealUrlRoot;

        if (strUrl.startsWith("https://"))
          strUrl = strUrl.replaceFirst("https://", "http://");

        Ptr<String> p_strHost = new Ptr();
        Ptr<Integer> p_nPort = new Ptr();
        // Host and port are parsed from the URL for the Host header; -1 is the default-port
        // argument.
        WebCamUtils.getHostAndPortFromUrl(strUrl, -1, p_strHost, p_nPort, null);

        // The text request line uses the SERVERPUSH method and goes out before the binary login
        // packet on the same socket.
        StringBuilder sbPacket = new StringBuilder();
        sbPacket.append("SERVERPUSH / HTTP/1.1\r\n");
        sbPacket.append(String.format("Host: %1$s:%2$d\r\n", p_strHost.get(), p_nPort.get()));
        sbPacket.append("Accept:*/*\r\n");
        sbPacket.append("Connection: Close\r\n");
        sbPacket.append("\r\n");

        // Shared read buffer from ResourceUtils; the login packet is built in it and the reply is
        // read into it.
        byte[] arrReadBuf = ResourceUtils.getReadBuf();
        Ptr<Integer> p_iCommand = new Ptr();
        int read = -1;

        for (int i = 0; i < 3 && !WebCamUtils.isThreadCancelled(); ++i) {
          if (i == 2) {
            // Third attempt only with the original https url
            if (!_strRealUrlRoot.startsWith("https://"))
              continue;
            strUrl = _strRealUrlRoot;
          }
          // Connect and write errors are not caught inside the loop; they end the whole call
          // through the outer catch.
          _sData = WebCamUtils.createSocketAndConnect(strUrl, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

          InputStream isData = _sData.getInputStream();
          OutputStream osData = _sData.getOutputStream();
          String strLocalScaledPrefix = sbPacket.toString();

          osData.write(strLocalScaledPrefix.getBytes());

          int iStream = _iMediaStreamPacketParam;
          String strUsername = getUsername();
          String strPassword = getPassword();

          // Packet type 0 is the login. The same builder makes type 2 (listen), 3 (stop
          // listening), 4 (start talk) and 5 (stop talk) further down.
          int packetLength = CameraFoscam9821.getLoginPacket(arrReadBuf, iStream, (byte) 0, strUsername, strPassword);
          osData.write(arrReadBuf, 0, packetLength);

          try {
            // Any positive read keeps the socket and ends the retries. A failed or empty read
            // closes the socket before the next attempt.
            read = CameraFoscam9821.getPacket(isData, arrReadBuf, p_iCommand);
            if (read > 0)
              break;
          }
          catch (Exception e) {
            if (WebCamUtils.isThreadCancelled())
              break;
          }

          CloseUtils.close(_sData);
          _sData = null;
        }

        // A reply whose first buffer byte is 1 is treated as a refused login and recorded as 401.
        // Other failed replies fall through, and _sData may then be null.
        if (!(read >= 36 && p_iCommand.get().intValue() == 16 && arrReadBuf[0] == 0) && arrReadBuf[0] == 1) {
          WebCamUtils.getLastUrlResponse().set(null, 401, -1, null); // Wrong username and password
          return last;
        }
      }

      // Runs on the new socket or on one kept open by an earlier foreground call.
      if (_sData != null) {
        InputStream is = _sData.getInputStream();

        byte[] readBuf = null;
        // 480 * 960 = 460800 bytes. processFrame decodes from the ByteBuffer, and packets are read
        // into the array behind it.
        final int MAX_PACKET_SIZE = 480 * 960;
        Ptr<Integer> p_iCommand;

        ByteBuffer videoByteBuffer = getVideoByteBuffer(MAX_PACKET_SIZE);
        readBuf = videoByteBuffer.array();

        p_iCommand = new Ptr();

        // 150 is the budget of packets that carry no usable frame. Dropped P-frames, stale frames
        // and audio packets reset the counter, so a steady stream of those keeps the loop reading.
        for (int i = 0; i < 150; ++i) {
          if (WebCamUtils.isThreadCancelled())
            break;

          int read = CameraFoscam9821.getPacket(is, readBuf, p_iCommand);

          // A negative read ends the stream; the finally block then calls lostFocus because no
          // frame was grabbed.
          if (read < 0)
            break;

          // The command returned through p_iCommand is the packet type. 26 carries a video
          // frame and 27 an audio block; every other type is read and dropped but still counts
          // toward the 150-packet limit.
          int packetType = p_iCommand.get().intValue();

          if (packetType == 26) { // video frame
            if ((bIs1stLoop || _bSkipPFrames) && readBuf[4] == 'a') {
              // ignore P-Frames
              i = 0; // Reset attempts
            }
            else if (processFrame(videoByteBuffer, 0, read, targetWidth, targetHeight)) {
              if (isVideoStale()) {
                // Doesn't show newest frame yet
                i = 0; // Reset attempts
              }
              else {
                last = grabCurrentFrame();
              }
            }
          }
          else if (packetType == 27) { // audio frame

            // _audio is checked again inside the lock because another thread can clear it between
            // the two checks.
            if (_audio != null) {
              synchronized (_audioLock) {
                if (_audio != null && _audio instanceof AudioPushBlocks) {
                  AudioPushBlocks apb = (AudioPushBlocks) _audio;
                  // Blocks are capped at 2048 bytes, the block size createAudio gives
                  // AudioPushBlocks. With a 6-byte skip, a 1000-byte packet adds bytes 6 to 999,
                  // which is 994 bytes.
                  if (read > 2048) {
                    read = 2048;
                  }
                  if (_iAudioHeaderSkip == 0)
                    apb.addPlaybackBlock(readBuf, 0, read);
                  else {
                    int iSkipLength = read - _iAudioHeaderSkip;
                    apb.addPlaybackBlock(readBuf, _iAudioHeaderSkip, iSkipLength);
                  }
                }
              }
            }

            i = 0; // Reset attempts
          }

          // One grabbed frame per call is enough. A foreground call that got a frame leaves the
          // connection open for the next call.
          if (last != null)
            break;
        }

        // After the packet loop the listen state follows the microphone flag: type 2 is sent when
        // it turns on and type 3 when it turns off. readBuf is reused to build the packet because
        // the frame, if any, has already been grabbed.
        if (!_bSentListenToCamera) {
          if (isMicrophoneOn()) {
            // start listening to camera audio
            int packetSize = CameraFoscam9821.getLoginPacket(readBuf, _iMediaStreamPacketParam, (byte) 2, getUsername(), getPassword());
            OutputStream os = _sData.getOutputStream();
            os.write(readBuf, 0, packetSize);
            _bSentListenToCamera = true;
          }
        }
        else if (_bSentListenToCamera) {
          if (!isMicrophoneOn()) {
            // stop listening to camera audio
            int packetSize = CameraFoscam9821.getLoginPacket(readBuf, _iMediaStreamPacketParam, (byte) 3, getUsername(), getPassword());
            OutputStream os = _sData.getOutputStream();
            os.write(readBuf, 0, packetSize);
            _bSentListenToCamera = false;
          }
        }
      }
    }
    catch (OutOfMemoryError e) {
      LastBitmapCache.clearCache();

      System.gc();
      Log.e(TAG, "OutOfMemoryError", e);
    }
    catch (Exception e) {
      Log.d(TAG, "failed to get frame", e);
    }
    finally {
      // Set only by a call that reached the server-push path, including one that returned early on
      // auth failure; MJPEG and snapshot returns skip this block.
      if (_iHasServerPush == -1)
        _iHasServerPush = (last != null) ? 1 : 0;

      // A failed or background read drops the connection and the MJPEG helper.
      if (last == null || !bForeground)
        lostFocus();


      // The snapshot fallback runs only after server push has been marked unavailable and the
      // thread was not cancelled.
      if (last == null && !WebCamUtils.isThreadCancelled()) {
        if (_iHasSnapshot1 == 0 && _iHasSnapshot2 == 0) {
          // No snapshots available.
        }
        else if (_iHasServerPush == 0)
          last = getSnapshot(targetWidth, targetHeight, bForeground);
      }
    }

    return last;
  }


  /**
   * Releases the MJPEG helper and the socket, then the base class. The listen flag is cleared
   * because the camera forgets it with the connection.
   */
  @Override
  public void lostFocus() {
    _cameraStubMjpeg.lostFocus();
    synchronized (_audioLock) {
      CloseUtils.close(_sData);
      _sData = null;
    }
    _bSentListenToCamera = false;
    super.lostFocus();
  }

  /**
   * Logs out both the MJPEG helper and the base class.
   */
  @Override
  public void logout() {
    _cameraStubMjpeg.logout();
    super.logout();
  }

  /**
   * Any response text counts as success; the result code inside it is not checked.
   */
  @Override
  public boolean gotoHomePosition() {
    String homeUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzReset", getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String response = WebCamUtils.loadWebCamTextManual(homeUrl, null, null, null, 15000);
    if (response != null)
      return true;
    return false;
  }

  /**
   * Loads the preset list once. The count comes from <cnt> and the names from <point0>, <point1>,
   * and so on. A reply with <cnt>2</cnt>, <point0>A and <point1>B yields ["A","B"]. It returns
   * false only when the request failed; a count of 0 gives an empty array and true.
   */
  boolean getPresetNames() {
    if (_presetNames == null) {
      String presetUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getPTZPresetPointList", getUsernameUrlEncoded(), getPasswordUrlEncoded());
      String response = WebCamUtils.loadWebCamTextManual(presetUrl, getUsername(), getPassword(), 15000);
      if (response != null) {
        int cnt = StringUtils.toint(StringUtils.getValueBetween(response, "<cnt>", "<"), 0);

        _presetNames = new String[cnt];

        for (int i = 0; i < cnt; ++i) {
          String name = StringUtils.getValueBetween(response, String.format("<point%1$d>", i), "<");
          _presetNames[i] = name;
        }
      }
    }
    if (_presetNames == null)
      return false;
    return true;
  }

  /**
   * number is 1-based. When the list has at least four names and the first is "TopMost", the first
   * four entries are skipped, so preset 1 maps to index 4. A number past the end of the list
   * returns true without sending a request.
   */
  @Override
  public boolean gotoPreset(int number) {
    if (!getPresetNames())
      return false;

    if (_presetNames.length >= 4 && "TopMost".equals(_presetNames[0]))
      number += 4;

    if (--number >= _presetNames.length)
      return true;

    String name = _presetNames[number];
    String gotoPresetUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzGotoPresetPoint&name=%3$s";
    // The preset name is URI-encoded because it comes from the camera and is placed in a query
    // value.
    String url = String.format(_strRealUrlRoot + gotoPresetUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded(), Uri.encode(name));
    String response = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
    if (response != null)
      return true;
    return false;
  }

  /**
   * An existing slot is deleted by its current name and then added again under that same name. A
   * slot past the end first gets placeholder presets for each missing number. For example, with
   * two names and number 5, it adds "3" and "4" in the loop and then "5". The result reflects only
   * the final add.
   */
  @Override
  public boolean setPreset(int number) {
    if (!getPresetNames())
      return false;

    if (_presetNames.length >= 4 && "TopMost".equals(_presetNames[0]))
      number += 4;

    String name = Integer.toString(number);

    // Turns the 1-based number into an index; the shift for "TopMost" has already been applied.
    number -= 1;
    boolean bSetting = number < _presetNames.length;

    if (bSetting) {
      name = _presetNames[number];

      String addPresetUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzDeletePresetPoint&name=%3$s";
      String url = String.format(_strRealUrlRoot + addPresetUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded(), Uri.encode(name));
      WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
    }
    else {

      for (int i = _presetNames.length; i < number; ++i) {
        name = Integer.toString(i + 1);

        String gotoPresetUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=" + name;
        String url = String.format(_strRealUrlRoot + gotoPresetUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
        WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
      }

      name = Integer.toString(number + 1);
    }

    String addPresetUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=%3$s";
    String url = String.format(_strRealUrlRoot + addPresetUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded(), Uri.encode(name));
    String response = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
    // The cache is cleared whether or not the add succeeded, so the next call reloads the real
    // list.
    _presetNames = null;
    if (response != null)
      return true;
    return false;
  }

  /**
   * Starts continuous movement in one of four directions; any other value returns false without a
   * request. Movement lasts until panKeyUp sends ptzStopRun.
   */
  @Override
  public boolean panKeyDown(PanDirection eDirection) {
    String strUrl = null;
    if (eDirection == PanDirection.Left)
      strUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveLeft";
    else if (eDirection == PanDirection.Right)
      strUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveRight";
    else if (eDirection == PanDirection.Up)
      strUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveUp";
    else if (eDirection == PanDirection.Down)
      strUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveDown";

    if (strUrl == null)
      return false;

    strUrl = String.format(_strRealUrlRoot + strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String response = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    return response != null;
  }

  @Override
  public boolean panKeyUp(PanDirection eDirection) {
    // One stop command serves every direction, so eDirection is not used.
    String stopUrl = String.format(_strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopRun", getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String response = WebCamUtils.loadWebCamTextManual(stopUrl, null, null, 15000);
    return response != null;
  }

  /**
   * Starts continuous zoom; only IN and OUT are handled, and zoomKeyUp's zoomStop ends the motion.
   */
  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM eZoom) {
    String strUrl = null;
    if (eZoom == ZOOM.IN) strUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomIn";
    else if (eZoom == ZOOM.OUT) strUrl = "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomOut";

    if (strUrl == null)
      return false;

    strUrl = String.format(_strRealUrlRoot + strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String response = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    return response != null;
  }

  @Override
  public boolean zoomKeyUp(CameraInterface.ZOOM eZoom) {
    String stopUrl = String.format(_strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomStop", getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String response = WebCamUtils.loadWebCamTextManual(stopUrl, null, null, 15000);
    return response != null;
  }


  /**
   * No direct JPEG URL is offered; stills come through getSnapshot inside getBitmap.
   */
  @Override
  public String getJpegUrl(int targetWidth, int targetHeight, boolean bForeground) {
    return null;
  }


  /**
   * getBitmap branches on bForeground: a background call tries snapshots first and drops the
   * connection after each frame.
   */
  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    return true;
  }

  /**
   * The encoding follows _iMediaStreamPacketParam, so this should run after setStreamIfNeeded has
   * chosen it; -1 falls to PCM. The header skip set here is read by getBitmap when it feeds
   * blocks.
   */
  @Override
  public AudioStub createAudio() {
    AudioPushBlocks audioPushBlocks;
    if (_iMediaStreamPacketParam == 1) {
      _iAudioHeaderSkip = 6;
      audioPushBlocks = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_16K, 2048);
    }
    else {
      _iAudioHeaderSkip = 0;
      audioPushBlocks = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 2048);
    }
    audioPushBlocks.setRecordOnlyDelegate(this);
    return audioPushBlocks;
  }

  /**
   * 640 * 3 / 2 = 960 bytes per outgoing block, that is 480 16-bit mono samples, or 60 ms at 8000
   * Hz.
   */
  static final int AUDIO_BYTE_SIZE = 640 * 3 / 2;
  static final byte[] DATA_KEEPALIVE = new byte[]{
      0x0f, 0x00, 0x00, 0x00, 0x46, 0x4f, 0x53, 0x43, 0x04, 0x00, 0x00, 0x00, 0x6d, (byte) 0xa9, (byte) 0xc1, 0x2c,
  };
  /**
   * Fixed 16-byte prefix written before each 960-byte microphone block in recordSocketPlay.
   */
  static final byte[] AUDIO_HEADER = new byte[]{
      0x06, 0x00, 0x00, 0x00, 0x46, 0x4f, 0x53, 0x43, (byte) 0xc4, 0x03, 0x00, 0x00, (byte) 0xc0, 0x03, 0x00, 0x00,
  };

  /**
   * The recorder is created lazily in recordSocketPlay, so nothing is set up here.
   */
  @Override
  public void recordAudioInitialize(AudioStub audio) {

  }

  /**
   * Created on the first recordSocketPlay and released by recordAudioDispose.
   */
  AudioRecord _record;
  /**
   * Recorder buffer size: the platform minimum or AUDIO_BYTE_SIZE, whichever is larger.
   */
  int _recMinSize;
  byte[] _record_out_buf;

  /**
   * Returns false when there is no server-push socket or the recorder fails to initialise.
   * Otherwise it sends start-talk once, fills one 960-byte block and writes the header and the
   * block.
   */
  @Override
  public boolean recordSocketPlay() throws Exception {
    if (_sData == null)
      return false;

    OutputStream osData = _sData.getOutputStream();

    if (_record == null) {
      // If the platform minimum is 640 bytes, 960 is used; if it is 1280, 1280 is used.
      _record_out_buf = AudioUtils.getRecordOutputBuffer((_recMinSize = Math.max(AUDIO_BYTE_SIZE, (_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)))));
      _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
      // A recorder that failed to initialise is released and set to null, so the next call tries
      // to create it again.
      if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
        _record.release();
        _record = null;
        return false;
      }

      _record.startRecording();
    }

    if (!_bEnabledTalkToCamera) {
      _bEnabledTalkToCamera = true;

      // start talking to camera
      byte[] startPacket = new byte[256];
      int packetLength = CameraFoscam9821.getLoginPacket(startPacket, _iMediaStreamPacketParam, (byte) 4, getUsername(), getPassword());
      osData.write(startPacket, 0, packetLength);
    }

    int ofs = 0;

    // Reads until the block is full. It stops early on a read error or when both microphone and
    // speaker are off.
    do {
      int readLength = _record.read(_record_out_buf, ofs, AUDIO_BYTE_SIZE - ofs);
      if (readLength < 0) {
        Log.e(TAG, "not enough audiorecord samples!");
        break;
      }
      ofs += readLength;
    }
    while (ofs < AUDIO_BYTE_SIZE && (isMicrophoneOn() || isSpeakerOn()));

    // A partial block is dropped, yet the call still reports true.
    if (ofs == AUDIO_BYTE_SIZE) {
      osData.write(AUDIO_HEADER);
      osData.write(_record_out_buf, 0, ofs);
    }

    return true;
  }

  /**
   * Sends stop-talk (type 5) only if start-talk was sent. Write errors are ignored, and the flag
   * is cleared even without a socket so the next play sends start-talk again.
   */
  @Override
  public void recordSocketStop() {
    if (_bEnabledTalkToCamera) {
      if (_sData != null) {
        try {
          // stop talking to camera
          byte[] stopPacket = new byte[256];
          int packetLength = CameraFoscam9821.getLoginPacket(stopPacket, _iMediaStreamPacketParam, (byte) 5, getUsername(), getPassword());

          OutputStream osData = _sData.getOutputStream();

          osData.write(stopPacket, 0, packetLength);
        }
        catch (Exception e) { /* ignore */
        }
      }

      _bEnabledTalkToCamera = false;
    }
  }

  /**
   * Stops and releases the recorder; errors are ignored, and the field is cleared so a later play
   * creates a new one.
   */
  @Override
  public void recordAudioDispose() {
    if (_record != null) {
      try {
        _record.stop();
        _record.release();
      }
      catch (Exception e) { /* ignore */
      }
      _record = null;
    }
  }

  /**
   * Top-level extra buttons; the index passed to getExtraButtonLabel selects from this array
   * through ExtraButtons.
   */
  static final EXTRA_LABEL[] g_extraLabels = {
      EXTRA_LABEL.FOCUS_INCR,
      EXTRA_LABEL.FOCUS_DECR,
      EXTRA_LABEL.PATROL_OPTIONS,
      EXTRA_LABEL.LIGHT_OPTIONS,
      EXTRA_LABEL.MOTION_OPTIONS,
      EXTRA_LABEL.REBOOT,
  };

  @Override
  public EXTRA_LABEL getExtraButtonLabel(int index) {
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
  }

  /**
   * Sub-menu shown for PATROL_OPTIONS; extraButtonKeyDown handles these as cruise start and stop.
   */
  static final EXTRA_LABEL[] g_extraLabelsPatrol = {
      EXTRA_LABEL.PAN_VERT,
      EXTRA_LABEL.PAN_HORZ,
      EXTRA_LABEL.STOP,
  };

  /**
   * Sub-menu shown for LIGHT_OPTIONS; each entry maps to infrared LED commands in
   * extraButtonKeyDown.
   */
  static final EXTRA_LABEL[] g_extraLabelsLight = {
      EXTRA_LABEL.LIGHT_OFF,
      EXTRA_LABEL.LIGHT_ON,
      EXTRA_LABEL.LIGHT_AUTO,
  };

  /**
   * Labels that have no sub-menu get null.
   */
  @Override
  public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
    if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
      return g_extraLabelsPatrol;
    else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
      return ExtraButtons.g_extraLabelsMotion;
    else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
      return g_extraLabelsLight;
    return null;
  }

  /**
   * Loads cruise map names once, from <cnt> and <map0>, <map1>, and so on. It returns false only
   * when the request failed.
   */
  boolean getPatrolNames() {
    if (_arrPatrolNames == null) {
      String patrolUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getCruiseMapList", getUsernameUrlEncoded(), getPasswordUrlEncoded());
      String response = WebCamUtils.loadWebCamTextManual(patrolUrl, getUsername(), getPassword(), 15000);
      if (response != null) {
        int cnt = StringUtils.toint(StringUtils.getValueBetween(response, "<cnt>", "<"), 0);

        _arrPatrolNames = new String[cnt];

        for (int i = 0; i < cnt; ++i) {
          String name = StringUtils.getValueBetween(response, String.format("<map%1$d>", i), "<");
          _arrPatrolNames[i] = name;
        }
      }
    }
    if (_arrPatrolNames == null)
      return false;
    return true;
  }

  /**
   * Each branch builds a URL with %1$s and %2$s placeholders, and the credentials are filled in at
   * the end. For LIGHT_ON and LIGHT_OFF a second request is sent only if the first one succeeded.
   * The result is true when every request sent got a response.
   */
  @Override
  public boolean extraButtonKeyDown(EXTRA_LABEL label) {
    String strUrl = null;
    String strExtraUrl = null;
    if (label == EXTRA_LABEL.FOCUS_INCR) { // Focus incr
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusFar";
    }
    else if (label == EXTRA_LABEL.FOCUS_DECR) { // Focus decr
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusNear";
    }
    else if (label == EXTRA_LABEL.REBOOT) { // Reboot
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=rebootSystem";
    }
    else if (label == EXTRA_LABEL.MOTION_ON || label == EXTRA_LABEL.MOTION_OFF) {
      boolean bChangeOn = label == EXTRA_LABEL.MOTION_ON;
      String configUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig", getUsernameUrlEncoded(), getPasswordUrlEncoded());
      String response = WebCamUtils.loadWebCamTextManual(configUrl, null, null, 15000);
      if (StringUtils.contains(response, "<result>0</result>")) {
        boolean bIsEnable = StringUtils.equals(StringUtils.getValueBetween(response, "isEnable>", "<"), "1") ? true : false;
        if (bIsEnable == bChangeOn) {
          // Nothing to do
          return true;
        }
        // Defaults for fields the camera leaves out: linkage 1, snapInterval 2, sensitivity 1,
        // triggerInterval 0.
        int linkage = StringUtils.toint(StringUtils.getValueBetween(response, "linkage>", "<"), 0x00000001);
        int snapInterval = StringUtils.toint(StringUtils.getValueBetween(response, "snapInterval>", "<"), 2);
        int sensitivity = StringUtils.toint(StringUtils.getValueBetween(response, "sensitivity>", "<"), 1);
        int triggerInterval = StringUtils.toint(StringUtils.getValueBetween(response, "triggerInterval>", "<"), 0);
        String schedule0 = StringUtils.getValueBetween(response, "schedule0>", "<");
        String schedule1 = StringUtils.getValueBetween(response, "schedule1>", "<");
        String schedule2 = StringUtils.getValueBetween(response, "schedule2>", "<");
        String schedule3 = StringUtils.getValueBetween(response, "schedule3>", "<");
        String schedule4 = StringUtils.getValueBetween(response, "schedule4>", "<");
        String schedule5 = StringUtils.getValueBetween(response, "schedule5>", "<");
        String schedule6 = StringUtils.getValueBetween(response, "schedule6>", "<");
        String area0 = StringUtils.getValueBetween(response, "area0>", "<");
        String area1 = StringUtils.getValueBetween(response, "area1>", "<");
        String area2 = StringUtils.getValueBetween(response, "area2>", "<");
        String area3 = StringUtils.getValueBetween(response, "area3>", "<");
        String area4 = StringUtils.getValueBetween(response, "area4>", "<");
        String area5 = StringUtils.getValueBetween(response, "area5>", "<");
        String area6 = StringUtils.getValueBetween(response, "area6>", "<");
        String area7 = StringUtils.getValueBetween(response, "area7>", "<");
        String area8 = StringUtils.getValueBetween(response, "area8>", "<");
        String area9 = StringUtils.getValueBetween(response, "area9>", "<");

        int isMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(response, "isMovAlarmEnable>", "<"), -1);
        int isPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(response, "isPirAlarmEnable>", "<"), -1);

        strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMotionDetectConfig" +
                "&isEnable=" + (bChangeOn ? 1 : 0) +
                "&snapInterval=" + snapInterval +
                "&sensitivity=" + sensitivity +
                "&linkage=" + linkage +
                "&triggerInterval=" + triggerInterval +
                "&schedule0=" + schedule0 +
                "&schedule1=" + schedule1 +
                "&schedule2=" + schedule2 +
                "&schedule3=" + schedule3 +
                "&schedule4=" + schedule4 +
                "&schedule5=" + schedule5 +
                "&schedule6=" + schedule6 +
                "&area0=" + area0 +
                "&area1=" + area1 +
                "&area2=" + area2 +
                "&area3=" + area3 +
                "&area4=" + area4 +
                "&area5=" + area5 +
                "&area6=" + area6 +
                "&area7=" + area7 +
                "&area8=" + area8 +
                "&area9=" + area9;

        // The alarm flags are appended only when isMovAlarmEnable was present; isPirAlarmEnable
        // may then be -1.
        if (isMovAlarmEnable >= 0) {
          strUrl += "&isMovAlarmEnable=" + isMovAlarmEnable +
                  "&isPirAlarmEnable=" + isPirAlarmEnable;
        }
      }
      else {
        configUrl = _strRealUrlRoot + String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig1", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        response = WebCamUtils.loadWebCamTextManual(configUrl, null, null, 15000);
        if (StringUtils.contains(response, "<result>0</result>")) {
          boolean bIsEnable = StringUtils.equals(StringUtils.getValueBetween(response, "isEnable>", "<"), "1") ? true : false;
          if (bIsEnable == bChangeOn) {
            // Nothing to do
            return true;
          }

          int linkage = StringUtils.toint(StringUtils.getValueBetween(response, "linkage>", "<"), 0x00000001);
          int snapInterval = StringUtils.toint(StringUtils.getValueBetween(response, "snapInterval>", "<"), 2);
          int triggerInterval = StringUtils.toint(StringUtils.getValueBetween(response, "triggerInterval>", "<"), 0);
          int isMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(response, "isMovAlarmEnable>", "<"), -1);
          int isPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(response, "isPirAlarmEnable>", "<"), -1);

          String schedule0 = StringUtils.getValueBetween(response, "schedule0>", "<");
          String schedule1 = StringUtils.getValueBetween(response, "schedule1>", "<");
          String schedule2 = StringUtils.getValueBetween(response, "schedule2>", "<");
          String schedule3 = StringUtils.getValueBetween(response, "schedule3>", "<");
          String schedule4 = StringUtils.getValueBetween(response, "schedule4>", "<");
          String schedule5 = StringUtils.getValueBetween(response, "schedule5>", "<");
          String schedule6 = StringUtils.getValueBetween(response, "schedule6>", "<");

          int x1 = StringUtils.toint(StringUtils.getValueBetween(response, "x1>", "<"), 0);
          int y1 = StringUtils.toint(StringUtils.getValueBetween(response, "y1>", "<"), 0);
          int width1 = StringUtils.toint(StringUtils.getValueBetween(response, "width1>", "<"), 0);
          int height1 = StringUtils.toint(StringUtils.getValueBetween(response, "height1>", "<"), 0);
          int threshold1 = StringUtils.toint(StringUtils.getValueBetween(response, "threshold1>", "<"), 0);
          int sensitivity1 = StringUtils.toint(StringUtils.getValueBetween(response, "sensitivity1>", "<"), 0);
          int valid1 = StringUtils.toint(StringUtils.getValueBetween(response, "valid1>", "<"), 0);

          int x2 = StringUtils.toint(StringUtils.getValueBetween(response, "x2>", "<"), 0);
          int y2 = StringUtils.toint(StringUtils.getValueBetween(response, "y2>", "<"), 0);
          int width2 = StringUtils.toint(StringUtils.getValueBetween(response, "width2>", "<"), 0);
          int height2 = StringUtils.toint(StringUtils.getValueBetween(response, "height2>", "<"), 0);
          int threshold2 = StringUtils.toint(StringUtils.getValueBetween(response, "threshold2>", "<"), 0);
          int sensitivity2 = StringUtils.toint(StringUtils.getValueBetween(response, "sensitivity2>", "<"), 0);
          int valid2 = StringUtils.toint(StringUtils.getValueBetween(response, "valid2>", "<"), 0);

          int x3 = StringUtils.toint(StringUtils.getValueBetween(response, "x3>", "<"), 0);
          int y3 = StringUtils.toint(StringUtils.getValueBetween(response, "y3>", "<"), 0);
          int width3 = StringUtils.toint(StringUtils.getValueBetween(response, "width3>", "<"), 0);
          int height3 = StringUtils.toint(StringUtils.getValueBetween(response, "height3>", "<"), 0);
          int threshold3 = StringUtils.toint(StringUtils.getValueBetween(response, "threshold3>", "<"), 0);
          int sensitivity3 = StringUtils.toint(StringUtils.getValueBetween(response, "sensitivity3>", "<"), 0);
          int valid3 = StringUtils.toint(StringUtils.getValueBetween(response, "valid3>", "<"), 0);

          // %s here fills in order, like %1$s and %2$s. Unlike the first variant, this one always
          // sends both alarm flags, using -1 when they are absent.
          strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%s&pwd=%s&cmd=setMotionDetectConfig1" +
                  "&isEnable=" + (bChangeOn ? 1 : 0) +
                  "&linkage=" + linkage +
                  "&snapInterval=" + snapInterval +
                  "&triggerInterval=" + triggerInterval +
                  "&isMovAlarmEnable=" + isMovAlarmEnable +
                  "&isPirAlarmEnable=" + isPirAlarmEnable +

                  "&schedule0=" + schedule0 +
                  "&schedule1=" + schedule1 +
                  "&schedule2=" + schedule2 +
                  "&schedule3=" + schedule3 +
                  "&schedule4=" + schedule4 +
                  "&schedule5=" + schedule5 +
                  "&schedule6=" + schedule6 +

                  "&x1=" + x1 +
                  "&y1=" + y1 +
                  "&width1=" + width1 +
                  "&height1=" + height1 +
                  "&threshold1=" + threshold1 +
                  "&sensitivity1=" + sensitivity1 +
                  "&valid1=" + valid1 +

                  "&x2=" + x2 +
                  "&y2=" + y2 +
                  "&width2=" + width2 +
                  "&height2=" + height2 +
                  "&threshold2=" + threshold2 +
                  "&sensitivity2=" + sensitivity2 +
                  "&valid2=" + valid2 +

                  "&x3=" + x3 +
                  "&y3=" + y3 +
                  "&width3=" + width3 +
                  "&height3=" + height3 +
                  "&threshold3=" + threshold3 +
                  "&sensitivity3=" + sensitivity3 +
                  "&valid3=" + valid3;
        }
      }
    }
    else if (label == EXTRA_LABEL.LIGHT_OFF) {
      // LIGHT_OFF and LIGHT_ON send mode=1 before the close or open command; LIGHT_AUTO sends
      // mode=0 only.
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
      strExtraUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=closeInfraLed";
    }
    else if (label == EXTRA_LABEL.LIGHT_ON) {
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
      strExtraUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=openInfraLed";
    }
    else if (label == EXTRA_LABEL.LIGHT_AUTO) {
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=0";
    }
    else if (label == EXTRA_LABEL.PAN_VERT || label == EXTRA_LABEL.PAN_HORZ) {
      // The cruise map names are fixed strings; names loaded by getPatrolNames are not used here.
      String patrolName = label == EXTRA_LABEL.PAN_VERT ? "Vertical" : "Horizontal";
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStartCruise&mapName=" + patrolName;
    }
    else if (label == EXTRA_LABEL.STOP) {
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopCruise";
    }

    // Menu labels and unknown labels return false without a request.
    if (strUrl == null)
      return false;

    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String response = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    boolean bResult = response != null;

    if (bResult && strExtraUrl != null) {
      strExtraUrl = String.format(strExtraUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
      response = WebCamUtils.loadWebCamTextManual(strExtraUrl, null, null, 15000);
      bResult = response != null;
    }

    return bResult;
  }

  @Override
  public boolean extraButtonKeyUp(EXTRA_LABEL label) {
    String strUrl = null;
    // Only the focus buttons need a stop command; every other release returns true without a
    // request.
    if (label == EXTRA_LABEL.FOCUS_INCR || label == EXTRA_LABEL.FOCUS_DECR)
      strUrl = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=focusStop";
    if (strUrl == null)
      return true;

    strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    String response = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
    return response != null;
  }


  /**
   * Picks the capability value by model name when the provider is built.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub {

    public CameraProvider(String make, String model) {
      super(make, model, StringUtils.equals(CAMERA_FOSCAM_FI990X, model) ? 20753 : CAPABILITIES);
    }

    @Override
    public String getComment() {
      // The channel numbers this hint asks for are the ones matched in setStreamIfNeeded.
      return "Enter stream number in Ch.# field. Try 4 or 2 (lower resolution/framerate if video stutters). See https://forums.example/viewtopic.php?f=8&t=5454";
    }

    /**
     * Reports false, so the channel field selects a stream rather than a separate camera.
     */
    @Override
    public boolean isDvr() {
      return false;
    }

  }
}
