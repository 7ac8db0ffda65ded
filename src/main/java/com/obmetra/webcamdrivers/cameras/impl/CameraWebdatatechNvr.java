/*
 * Fetches frames from a networked video recorder in two ways: a JPEG snapshot from a CGI endpoint,
 * and a live binary stream over a raw socket whose frames go to the inherited video decoder. Both
 * ways depend on getSession, which logs in over HTTP and caches, in the per-host HostInfo, a
 * session token and a string of per-channel flags. The socket path sends a tunnel request, then a
 * login packet patched with the username, token and channel, and then reads SDVR-framed packets,
 * joining fragment packets until another packet type arrives. When the stream yields no bitmap,
 * getBitmap falls back to the snapshot path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraWebdatatechNvr extends CameraStubMpeg4  {
  public static final String CAMERA_WEBDATATECH_NVR = "WebDataTech NVR";
  
  static final int CAPABILITIES = 17;
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String make, String model) {
      super(make, model, CAPABILITIES);
    }
  }

  
  public CameraWebdatatechNvr(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
    super(cpi, strUrlRoot, strUsername, strPassword);
    getScaleState().setInitialScaleDown(1, 1);
    setCodec(0, 0);
  }

  
  /**
   * Returns the cached token for this host and logs in only when none is cached. Locking the
   * shared HostInfo means cameras on the same host run at most one login at a time.
   */
  String getSession() {
    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    synchronized(hi) {
      if(null == hi._strSessionKey) {
        StringBuilder sb = new StringBuilder(m_strUrlRoot);
        sb.append("/cgi-bin/login.cgi");
        String strUrl = sb.toString();
        
        sb = new StringBuilder();
        sb.append("name=");
        sb.append(getUsernameUrlEncoded());
        sb.append("&passwd=");
        sb.append(getPasswordUrlEncoded());
        sb.append("&cb_lang=en");
        String strPost = sb.toString();
        
        String str = WebCamUtils.postWebCamTextManual(strUrl, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000, strPost);
        // The token is the quoted text after DmxPassword in the login page; if it is absent, the
        // login is treated as failed.
        String strSession = StringUtils.getValueBetween(str, "DmxPassword = \"", "\"");
        if(null == strSession) {
          if(StringUtils.contains(str, "login failed")) {            
            // Records HTTP 401 as the last response, so a rejected login can be told apart from a
            // network failure.
            WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
          }
          return null;
        }
        // The token is cached before the camera string is checked, so a later call returns it
        // without parsing the page again.
        hi._strSessionKey = strSession;
        
        strSession = StringUtils.getValueBetween(str, "DmxCameraStr = \"", "\"");
        if(null == strSession) {
          return null;
        }
        hi._miscString = strSession;
      }      
    }
    return hi._strSessionKey;
  }
  
  
  Bitmap getBitmapBackground(int screenWidth, int screenHeight, boolean bForeground) {
    String strSession = getSession();
    if(null == strSession) {
      return null;
    }
    // m_strCamInstance is 1-based and defaults to 1; for example "3" becomes channel index 2.
    int inst = StringUtils.toint(m_strCamInstance, 1);
    inst--;
    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    if(null != hi._miscString) {
      // _miscString holds one flag per channel. For "1101" and instance 3, index 2 holds '0', so
      // no request is made.
      if(hi._miscString.length() > inst && hi._miscString.charAt(inst) == '1') {
        int scale = getScaleState().getScaleDown(bForeground);
        StringBuilder sb = new StringBuilder();
        sb.append(m_strUrlRoot);
        sb.append("/cgi-bin/mjpg.cgi?name=");
        sb.append(getUsernameUrlEncoded());
        sb.append("&passwd=");
        // The session token, not the real password, goes in the passwd parameter.
        sb.append(strSession);
        sb.append("&cam=");
        sb.append(inst);
        sb.append("&method=jpg");
        String strUrl = sb.toString();
        return WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, scale);        
      }
    }
    return null;
  }
  
  
  Socket _sData;
  
  static final byte[] LOGIN_HEADER = new byte[] {'S', 'D', 'V', 'R', 0x33, 0x00, 0x00, 0x00, 0x00};
  static final byte[] LOGIN_PACKET = new byte[] {-87, 94, 84, 120, 0, 0, 0, 0, 0, 1, 0, 0, 48, -36, 26, 0, 2, 0, 0, 0, 112, -97, -58, 0, 112, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -58, 0, -47, -8, 18, 4, -104, -102, 3, 4, 1, 1, 1};
  
  
  // reads the 9-byte SDVR header, then the packet payload into buf at offset
  int getPacket(InputStream is, byte[] buf, int offset, Ptr<Integer> ptrType) throws IOException {
    // The 9-byte header holds the "SDVR" marker, a little-endian length in bytes 4 to 7 and the
    // packet type in byte 8.
    byte[] hdr = ResourceUtils.getReadBuf();
    int nRead = ResourceUtils.readIntoBuffer(is, hdr, 0, 9);
    if(nRead < 9) {
      return -1;
    }
    if((hdr[0] != 'S') || (hdr[1] != 'D') || (hdr[2] != 'V') || (hdr[3] != 'R')) {
      return -1;
    }
    byte type = hdr[8];
    if(null != ptrType) {
      ptrType.set((int)type);
    }
    int nLength = ByteUtils.convert4BytesLittleEndianToInt(hdr, 4);
    // Only for the first fragment of a frame (offset 0), 4-byte subheaders are skipped until one
    // has a nonzero second byte, and each is taken off the length. For example, a length of 1000
    // with two subheaders leaves 992 payload bytes.
    if(type == 0xC) {
      if(0 == offset) {
        while(true) {
          if(WebCamUtils.isThreadCancelled()) {
            break;
          }
          nRead = ResourceUtils.readIntoBuffer(is, hdr, 0, 4);
          if(nRead < 4) {
            return -2;
          }
          nLength -= nRead;
          if(hdr[1] != 0) {
            break;
          }
        }
      }
    }
    
    // Returns -9 when the payload would run past the end of buf.
    if((offset + nLength) > buf.length) {
      return -9;
    }
    
    int nFrame = ResourceUtils.readIntoBuffer(is, buf, offset, nLength);
    return nFrame;
  }
  
  
  @Override
  public Bitmap getBitmap(int screenWidth, int screenHeight, boolean bForeground) {
    // PREFER_QUALITY_OVER_SPEED, or a background request, uses the JPEG CGI instead of the socket stream.
    if(!bForeground || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
      return getBitmapBackground(screenWidth, screenHeight, bForeground);
    }
    
    Bitmap bmp = null;
    try {  
    
      // Connecting and logging in happen only when no socket is held. A socket kept after a
      // decoded frame lets the next call go straight to reading.
      if(null == _sData) {
        String strSession = getSession();
        if(null == strSession) {
          return null;
        }
        int inst = StringUtils.toint(m_strCamInstance, 1);
        inst--;
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if(null == hi._miscString || hi._miscString.length() <= inst || hi._miscString.charAt(inst) != '1') {
          return null;
        }
        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
        InputStream is = _sData.getInputStream();
        OutputStream os = _sData.getOutputStream();
        String str = "GET /stunnel?/dev/shm/IPC/monitor_rt\r\n";
        os.write(str.getBytes());
        byte[] buf = ResourceUtils.getReadBuf();
        // The tunnel reply must come in a single read of at least 15 bytes starting with "ST".
        int nRead = is.read(buf, 0, 15);
        if(nRead < 15) {
          return null;
        }
        if((buf[0] != 'S') || (buf[1] != 'T')) {
          return null;
        }
        
        // The fixed template is copied into buf. Then the username is written at offset 4, the
        // token at 25 and the channel index at 46, and the header and packet are sent.
        byte[] b = LOGIN_PACKET;
        System.arraycopy(b, 0, buf, 0, b.length);
        b = getUsername().getBytes();
        System.arraycopy(b, 0, buf, 4, b.length);
        b = strSession.getBytes();
        System.arraycopy(b, 0, buf, 25, b.length);
        buf[46] = (byte)inst;
       
        
        os.write(LOGIN_HEADER);        
        os.write(buf, 0, LOGIN_PACKET.length);
        Ptr<Integer> ptrType = new Ptr<Integer>();
        if(getPacket(is, buf, 0, ptrType) < 0) {
          return null;
        }
        // The login is accepted only if the reply packet has type 2.
        if(ptrType.get() != 2) {
          return null;
        }
      }
      
      if(null == _sData) {
        return null;
      }
      
      InputStream is = _sData.getInputStream();
      int offset = 0;
      byte[] buf;
      // Fragments are appended from offset 0 into a buffer of at least 320*240*2 = 153600 bytes.
      ByteBuffer bb = getVideoByteBuffer(320 * 240 * 2);
      buf = bb.array();
      Ptr<Integer> ptrType = new Ptr<Integer>();
      int nFrame = 0;
      int i = 0;
      while(true) {
        // At most 50 packets are read per call, so a stream that never completes a frame still
        // returns.
        if(nFrame >= 50) {
          break;
        }
        if(WebCamUtils.isThreadCancelled()) {
          break;
        }
        int nLength = getPacket(is, buf, i, ptrType);
        if(nLength < 0) {
          return null;
        }
        // Type 0xC packets are frame fragments. For example, fragments of 4000, 5000 and 3000
        // bytes leave i at 12000.
        if(ptrType.get() == 0xC) {
          i += nLength;
          nFrame++;
          continue;
        }
        if(i > 0) {
          // Any other packet type ends the frame. Only bytes 0 to i are decoded, so that packet's
          // own payload, read at offset i, is not part of the frame.
          bmp = decodeVideoFrame(bb, 0, i, screenWidth, screenHeight);
          
          if(null != bmp) {
            
            // keep alive
            _sData.getOutputStream().write(KEEP_ALIVE);
            
            break;
          }
        }
        // A failed decode, or a packet with no fragments before it, discards the data and starts a
        // new frame.
        i = 0;
        nFrame++;
      } // while nFrame
    } catch (OutOfMemoryError e) {
        // On running out of memory, the bitmap cache is cleared before the failure is logged, and
        // null is returned unless the snapshot fallback succeeds.
        LastBitmapCache.clearCache();
        System.gc();
        Log.e(TAG, "OutOfMemoryError", e);
    } catch(Exception ex) {
      Log.d(TAG, "failed to get frame", ex);
    } finally {
      // The socket stays open only after a decoded frame for a foreground request. In every other
      // case the next call reconnects and logs in again.
      if (null == bmp || !bForeground) {
        disconnect();
      }
    }
    // Falls back to the CGI snapshot, which reuses the cached session, unless the thread was
    // cancelled.
    if(null == bmp && !WebCamUtils.isThreadCancelled()) {
      bmp = getBitmapBackground(screenWidth, screenHeight, bForeground);
    }
    return bmp;
  }
  
  
  /**
   * A header with zero length and type 6, sent after each decoded frame.
   */
  static final byte[] KEEP_ALIVE = new byte[] {'S', 'D', 'V', 'R', 0, 0, 0, 0, 6};
  
  
  /**
   * Clearing _sData makes the next foreground call reconnect and log in on the socket again.
   */
  void disconnect() {
    CloseUtils.close(_sData);
    _sData = null;
  }
  
  @Override
  public void lostFocus() {
    disconnect();
    super.lostFocus();
  }
  
  @Override
  public void logout() {
    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    synchronized(hi) {
      if(null != hi._strSessionKey) {
        
        StringBuilder sb = new StringBuilder(m_strUrlRoot);
        sb.append("/cgi-bin/logout.cgi");
        String strUrl = sb.toString();
        
        // The token is not otherwise URL-encoded, so its underscores are escaped as %5f by hand.
        String strKey = hi._strSessionKey.replaceAll("_", "%5f");
        
        sb = new StringBuilder();
        sb.append("name=");
        sb.append(getUsernameUrlEncoded());
        sb.append("&passwd=");
        sb.append(strKey);
        String strPost = sb.toString();
        
        try {
          WebCamUtils.setIgnoreThreadCancelled(true);
          WebCamUtils.postWebCamTextManual(strUrl, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000, strPost);
        } finally {
          // The finally block resets the flag and closes the host record even when the POST
          // throws.
          WebCamUtils.setIgnoreThreadCancelled(false);
          hi.close();
        }
      }      
    }
    super.logout();
  }
  
  
  
}
