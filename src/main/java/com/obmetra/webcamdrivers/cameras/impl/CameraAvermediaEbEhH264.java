/*
 * Fetches still frames from an Avermedia DVR over a raw TCP text-and-binary protocol, and sends
 * pan and zoom commands to it. The old path works per call: a probe connection picks the login
 * style, a second connection logs in with GET_VIDEO_START, requests a frame with GET_FRAME, writes
 * the payload to a temp file and has the native library turn it into a BMP. The newer path keeps
 * the logged-in socket in _sData across calls and reads packets through getVideoPacket, decoding
 * JPEG or H.264 payloads. lostFocus closes that socket so the next getBitmap logs in again. Each
 * PTZ command opens its own short connection and writes exactly 32 bytes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAvermediaEbEhH264 extends CameraStubMpeg4 {
  public static final String CAMERA_AVERMEDIA_EH1008H = "Avermedia EH1008H";
  public static final String CAMERA_AVERMEDIA_IWH5416 = "Avermedia IWH5416";
  
  final static String TAG = CameraAvermediaEbEhH264.class.getSimpleName();
  
  // Data socket kept open between frames by getBitmap().
  Socket _sData;
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String make, String model) {
      super(make, model, CAPABILITIES);
    }
  }
  
  static final int CAPABILITIES = 281;
  
  /**
   * Maps the "Android" / "AVer iViewer" make and model to the EH1008H camera name.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    return new CameraProviderInterface.CompatibleMakeModel[] {
        new CameraProviderInterface.CompatibleMakeModel("Android", "AVer iViewer", CAMERA_AVERMEDIA_EH1008H)
    };
  }
  
  public CameraAvermediaEbEhH264(CameraProviderInterface cpi, String urlRoot, String username, String password) {
    super(cpi, urlRoot, username, password);
    
  }
  
  /**
   * One-shot fetch: every call opens fresh connections, and the finally block releases them. Any
   * protocol mismatch returns null, and any exception is logged and also yields null.
   */
  Bitmap getBitmapOld(int nWidth, int nHeight, boolean bForeground) {
    Bitmap bmp = null;

    Socket sViewer = null;
    FileOutputStream fosRaw = null;
    String strBaseFilename = null;
    
    // Send authentication request.
    try {
    
    sViewer = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
    InputStream isFromViewer = sViewer.getInputStream();
    OutputStream osToViewer = sViewer.getOutputStream();
    
    byte[] readBuf = ResourceUtils.getReadBuf();
    // The probe connection only chooses the login form. A reply of at least 22 bytes starting with
    // 'O' selects the CLIENT_AUTH exchange, and the connection is closed before the login
    // connection opens.
    osToViewer.write("NEW_AUTH_PROTOCOL".getBytes());

    // Check response.
    boolean bNewAuthMethod = isFromViewer.read(readBuf) >= 22 && readBuf[0] == 'O';
    CloseUtils.close(sViewer);
    
    sViewer = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
    isFromViewer = sViewer.getInputStream();
    osToViewer = sViewer.getOutputStream();
    
    // When either the username or the password is empty, login is skipped and GET_FRAME goes out
    // on an unauthenticated connection.
    if (getUsername().length() > 0 && getPassword().length() > 0) {
      String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
      // Strips base64 padding. For example, "abcd" encodes to "YWJjZA==" and is sent as "YWJjZA".
      // The password is known to be non-empty here, so the string never empties.
      while(strPassword.charAt(strPassword.length() - 1) == '=') {
        strPassword = strPassword.substring(0, strPassword.length() - 1);
      }
      if (bNewAuthMethod) {
        osToViewer.write(("GET_VIDEO_START " + getUsername() + " " + strPassword + " CLIENT_AUTH").getBytes());

        // Read in expected response.
        int nBytesRead;
        // A challenge reply shorter than 14 bytes aborts the fetch.
        if ((nBytesRead = isFromViewer.read(readBuf)) < 14) {
          return null;
        }
        String strNonce = new String(readBuf, 0, nBytesRead);
        
        Arrays.fill(readBuf, 0, 48, (byte)0);
        System.arraycopy("CLIENT_AUTH_SENDCODE ".getBytes(), 0, readBuf, 0, 21);
        
        // Sends 37 bytes: the 21-byte command word followed by the next 16 bytes of the
        // just-zeroed buffer.
        osToViewer.write(readBuf, 0, 21 + 16);
  
        // Read in The CLIENT_AUTH_SENDCODE response.
        if (isFromViewer.read(readBuf) < 0 || (readBuf[0] != 'O' && readBuf[1] != 'K')) {
          return null;
        }
      }
      else {
        osToViewer.write(("GET_VIDEO_START " + getUsername() + " " + strPassword + " ").getBytes());
        if (ResourceUtils.readIntoBuffer(isFromViewer, readBuf, 0, 128) < 0 || (readBuf[0] != 'O' && readBuf[1] != 'K')) {
          return null;
        }
      }
    }

    // Now authenticated, send request.
    osToViewer.write(("GET_FRAME " + (StringUtils.toint(getCamInstance(), 1) - 1) + " 0 0 MP w=720 h=576").getBytes());
    // getCamInstance is 1-based, defaults to 1 and is sent 0-based, so instance "3" produces
    // "GET_FRAME 2 0 0 MP w=720 h=576". Only the first 16 reply bytes are read here, and they must
    // carry the MP tag.
    if (ResourceUtils.readIntoBuffer(isFromViewer, readBuf, 0, 8 + 8) < 0 || (readBuf[0] != 'M' && readBuf[1] != 'P')) {
      return null;
    }
    
    // Image data follows.

    int nDataLen = StringUtils.toint(new String(readBuf, 3, 5)) - (8 + 8);
    // The five characters at offsets 3 to 7 give a length that includes the 16 header bytes just
    // read, so a value below 16 aborts.
    if (nDataLen < 0) {
      return null;
    }    
    
    // TODO: Get actual width and height.
    ResourceUtils.skipBytes(isFromViewer, 132);
    int nBytesRead;
    
    // The 132 skipped bytes are the rest of the header, so they come off the payload count. For
    // example, a length of 500 leaves 484, then 352 payload bytes.
    nDataLen = nDataLen - 132;
    
    strBaseFilename = H264Utils.borrowTempCacheBitmapFilename();
    String strRawFilename = strBaseFilename + ".raw";
    
    fosRaw = new FileOutputStream(strRawFilename);
    // Copies the payload in whatever chunk sizes read returns. If the stream ends before the count
    // reaches zero, the fetch returns null.
    while(nDataLen > 0) {
      nBytesRead = isFromViewer.read(readBuf);
      if (nBytesRead < 0) {
        return null;
      }
      fosRaw.write(readBuf, 0, nBytesRead);
      nDataLen -= nBytesRead;
    }

    // The raw file must be closed and flushed before the native converter reads it.
    CloseUtils.close(fosRaw);
    fosRaw = null;
    
    CloseUtils.close(sViewer);
    sViewer = null;
    
    String strFinalFilename = strBaseFilename + ".bmp";
    File fFinal = new File(strFinalFilename);
    // Deleting any earlier BMP means the exists() check below can only succeed for output of this
    // conversion.
    fFinal.delete();
    BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
    
    // Do this JNI call with a lock;
    synchronized(WebCamUtils.class) {
      // Convert the the .h264 to a bmp
      if (NativeLib.getNativeLib().extractRawH264StillToBmp(strRawFilename, strFinalFilename, 0) == 0 && fFinal.exists()) {
        // The bitmap is decoded only when the native call returns 0 and the BMP exists. Otherwise
        // bmp stays null. The lock on WebCamUtils.class serialises this native call with other
        // code holding that lock.
        bmp = BitmapFactory.decodeFile(strFinalFilename, options);
      }
    }
    }
    catch (Exception e) {
      Log.d(TAG, "failed to get avermedia eb/eh h.264", e);
    }
    finally {
      CloseUtils.close(sViewer);
      CloseUtils.close(fosRaw);
      // The temp filename is given back to the pool on every path, including early returns.
      if (strBaseFilename != null) {
        H264Utils.returnTempCacheBitmapFilename(strBaseFilename);
      }
    }
    return bmp;
  }

  /**
   * Reads one packet into abFrameBuf and returns its payload length. A packet starts with a
   * 132-byte header tagged OK or MP, whose length field at offsets 3 to 7 counts the header
   * itself. MP packets carry 46 more header bytes. For example, an MP length of 500 gives 500 -
   * 132 - 46 = 322 payload bytes. Errors: -1 for a short header or bad tag, -2 for an unparsable
   * length, -3 for a failed skip, -9 when the payload exceeds the buffer.
   */
  int getVideoPacket(InputStream gis, byte[] abFrameBuf) throws IOException {
    
    byte[] readBuf = ResourceUtils.getReadBuf();
    int    nBytesRead;
    boolean bOK = false;
    int nDataLen;
  
    if ((nBytesRead = ResourceUtils.readIntoBuffer(gis, readBuf, 0, 132)) < 132) {
      return -1;
    }
    
    bOK = (readBuf[0] == 'O' && readBuf[1] == 'K') || (readBuf[0] == 'M' && readBuf[1] == 'P');
    
    if (! bOK) {
      return -1;
    }
    
    nDataLen = StringUtils.toint(new String(readBuf, 3, 5).trim(), -1);
    if (nDataLen < 0) {
      return -2;
    }    
    // Remove the header already read.
    nDataLen = nDataLen - 132;
    if (readBuf[0] == 'M' && readBuf[1] == 'P') {
      // Skip rest of header.
      int nSkipped = 0;
      if ((nSkipped = ResourceUtils.skipBytes(gis, 46)) < 0) return -3;
      nDataLen -= nSkipped;
    }
    if (nDataLen > abFrameBuf.length) {
     return -9;
    }
    ResourceUtils.readIntoBuffer(gis, abFrameBuf, 0, nDataLen);
    return nDataLen;
  }

  /**
   * The persistent-socket path runs only when H264Utils.g_bUseNewerQseeCode is set and
   * PREFER_QUALITY_OVER_SPEED is not. Every other case uses getBitmapOld.
   */
  @Override
  public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
    // Open TCP connection and get and parse image.
    
    if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
    }
    else {
      return getBitmapOld(nWidth, nHeight, bForeground);
    }
    Bitmap bmp = null;

    try {

    byte[] abBuf;
    
    // Send authentication request.
    try {
    
    // Login happens only when no socket is held. A reused socket goes straight to GET_FRAME.
    if (_sData == null) {
      // Logic below is based on getBitmapOld().
      
      _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
      InputStream isFromViewer = _sData.getInputStream();
      OutputStream osToViewer = _sData.getOutputStream();
      
      byte[] readBuf = ResourceUtils.getReadBuf();
      
      
      osToViewer.write("NEW_AUTH_PROTOCOL".getBytes());

      // Check response.
      boolean bNewAuthMethod = isFromViewer.read(readBuf) >= 22 && readBuf[0] == 'O';

      // Reconnect for the video request.
      CloseUtils.close(_sData);
      
      _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
      isFromViewer = _sData.getInputStream();
      osToViewer = _sData.getOutputStream();
      
      if (getUsername().length() > 0 && getPassword().length() > 0) {
        String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
        while(strPassword.charAt(strPassword.length() - 1) == '=') {
          strPassword = strPassword.substring(0, strPassword.length() - 1);
        }
        if (bNewAuthMethod) {
          osToViewer.write(("GET_VIDEO_START " + getUsername() + " " + strPassword + " CLIENT_AUTH").getBytes());

          // Read in expected response.
          int nBytesRead;
          if ((nBytesRead = isFromViewer.read(readBuf)) < 14) {
            return null;
          }
          String strNonce = new String(readBuf, 0, nBytesRead);
          
          Arrays.fill(readBuf, 0, 48, (byte)0);
          System.arraycopy("CLIENT_AUTH_SENDCODE ".getBytes(), 0, readBuf, 0, 21);
          
          osToViewer.write(readBuf, 0, 21 + 16);
    
          // Read in The CLIENT_AUTH_SENDCODE response.
          if (isFromViewer.read(readBuf) < 0 || (readBuf[0] != 'O' && readBuf[1] != 'K')) {
            return null;
          }
        }
        else {
          osToViewer.write(("GET_VIDEO_START " + getUsername() + " " + strPassword + " ").getBytes());
          // The plain login needs a reply of at least 12 bytes. A reply with 'L' at offset 0 and
          // 'F' at offset 6 is recorded as HTTP status 401 in the last URL response.
          if (isFromViewer.read(readBuf) < 12 || (readBuf[0] != 'O' && readBuf[1] != 'K')) {
            if (readBuf[0] == 'L' && readBuf[6] == 'F') {
              WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
            }
            return null;
          }
        }
      }
    }

    if (_sData == null) return null;
    
    InputStream isFromViewer = _sData.getInputStream();
    OutputStream osToViewer = _sData.getOutputStream();
    // abBuf is the array backing videoByteBuffer, so packets read into abBuf are what
    // decodeVideoFrame sees through the buffer. Packets larger than 100 KiB make getVideoPacket
    // return -9 and end the call.
    final int BUF_SIZE = 100 * 1024;
    ByteBuffer videoByteBuffer = getVideoByteBuffer(BUF_SIZE);
    abBuf = videoByteBuffer.array();
    
    // Now authenticated, send request.
    osToViewer.write(("GET_FRAME " + (StringUtils.toint(getCamInstance(), 1) - 1) + " 0 0 MP w=720 h=576").getBytes());

    int nCount = 0;
    // Reads up to 20 packets and returns the first one that decodes to a bitmap. It stops early if
    // the thread is cancelled or a packet read fails.
    while(nCount < 20 && !WebCamUtils.isThreadCancelled()) {
    ++nCount;
    int nDataSize = getVideoPacket(isFromViewer, abBuf);
    if (nDataSize < 0) return null;
    // FF D8 FF (as signed bytes -1, -40, -1) is the JPEG start-of-image marker, so the packet is
    // decoded as a still image.
    if (abBuf[0] == -1 && abBuf[1] == -40 && abBuf[2] == -1) {
      bmp = WebCamUtils.decodeBitmapFromBuf(abBuf, getScaleState().getScaleDown(bForeground));
    }
    else {
      // H.264 Annex B start codes, either 00 00 00 01 or 00 00 01.
      if ((abBuf[0] == 0 && abBuf[1] == 0 && abBuf[2] == 0 && abBuf[3] == 1) ||
          (abBuf[0] == 0 && abBuf[1] == 0 && abBuf[2] == 1)) {
        if (!isCodecInited()) {
          // The codec is set once per codec state. Its first argument is 0 for a four-byte start
          // code (third byte zero) and 1 for a three-byte one.
          setCodec(abBuf[2] == 0 ? 0 : 1, 0);
        }
        bmp = decodeVideoFrame(videoByteBuffer, 0, nDataSize, nWidth, nHeight);
      }
    }
    if (bmp != null) {
      return bmp;
    }
    }
    }
    catch (Exception e) {
      Log.d(TAG, "failed to get frame", e);
    }
    }
    finally {
      // This also runs on every early return. The socket survives only after a frame was decoded
      // with bForeground set and the thread not interrupted; otherwise lostFocus() closes
      // it so the next call reconnects and re-authenticates.
      if (bmp == null || !bForeground || Thread.currentThread().isInterrupted()) {
        lostFocus();
      }
    }
    return bmp;
  }

  @Override
  public void lostFocus() {
    // Dropping _sData forces the next getBitmap to reconnect and log in again before requesting
    // frames.
    if (_sData != null) {
      CloseUtils.close(_sData);
      _sData = null;
    }
    super.lostFocus();
  }

  /**
   * Each command uses its own connection and reads no reply. Exactly the first 32 bytes are
   * written, so a shorter string makes write throw, which is caught and logged here.
   */
  void sendCmd(String strCmd) {
    Socket sViewer = null;
    try {
    sViewer = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
    InputStream isFromViewer = sViewer.getInputStream();
    OutputStream osToViewer = sViewer.getOutputStream();
    
    osToViewer.write(strCmd.getBytes(), 0, 32);
    osToViewer.flush();
    } catch (Exception e) {
      Log.d(TAG, "failed to command avermedia eb/eh: " + strCmd, e);
    } finally {
      CloseUtils.close(sViewer);
    }
  }
  @Override
  public boolean panKeyDown(PanDirection direction) {
    String strCmd = null;
    switch(direction) {
    // For example, instance "2" gives "PTZ_Left 2" plus 32 spaces, and sendCmd sends the first 32
    // characters. Directions without a case return false without connecting.
    case Left: strCmd = "PTZ_Left " + getCamInstance(); break;
    case Right: strCmd = "PTZ_Right " + getCamInstance(); break;
    case Up: strCmd = "PTZ_Up " + getCamInstance(); break;
    case Down: strCmd = "PTZ_Down " + getCamInstance(); break;
    }
    final String strFullCmd;
    if (strCmd != null) {
        // Pad so that at least 32 bytes can be sent.
        strFullCmd = strCmd + "                                ";
    }
    else
      return false;
    sendCmd(strFullCmd);
    return true;
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
    String strCmd = null;
    switch(zoom) {
    // Built the same way as the pan commands: padded past 32 characters. Zoom values other than IN
    // and OUT return false.
    case IN: strCmd = "PTZ_ZoomIn " + getCamInstance(); break;
    case OUT: strCmd = "PTZ_ZoomOut " + getCamInstance(); break;
    }
    final String strFullCmd;
    if (strCmd != null) {
        // Pad so that at least 32 bytes can be sent.
        strFullCmd = strCmd + "                                ";
    }
    else
      return false;
    
    sendCmd(strFullCmd);
    return true;
  }

  @Override
  public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
    return canConnectPort(tppi, -1, true, false, true);
  }

  @Override
  public boolean needsPossibleDeinterlace() {
    // Always true, so every frame from this camera is treated as possibly interlaced.
    return true;
  }

}
