/*
 * Gets frames from a camera that requires a session cookie. getHeaders logs in and caches a
 * User-Agent and Cookie header list per URL root in a static map shared by all instances, and
 * requests here send those headers. getBitmap first returns a frame from the RTSP audio stream
 * when one is available. Otherwise it reads from a persistent MJPEG connection for foreground
 * requests, or falls back to sized JPEG snapshots. A failed frame calls logout, which tells the
 * camera and drops the cached cookie so the next request logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.ApacheHttpCompat;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CameraCiscoVc240 extends CameraInterface.Stub {
  static final int CAPABILITIES = 4609;
  public static final String CAMERA_CISCO_VC220 = "Cisco VC220";
  public static final String CAMERA_CISCO_VC240 = "Cisco VC240";
  static final String URL_PATH_MJPEG = "/video2.mjpg";
  static final String URL_PATH_IMAGE = "/cgi-bin/viewer/snapshot.jpg?resolution=%1$dx%2$d";

  boolean m_bUseMjpeg = true;
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.DAY_MODE,
    ExtraButtons.EXTRA_LABEL.NIGHT_MODE};
  
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strMake, String strModel) {
      super(strMake, strModel, CAPABILITIES);
    }
    public String getComment() { return "Set MJPEG for stream 2 in camera settings."; }
  }
  
  public CameraCiscoVc240(CameraProviderInterface provider, String strUrlRoot, String strUsername,
    String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
    // The first constructor creates the shared map; getHeaders and logout lock on it, so both rely
    // on an instance having been built.
    if (g_headers == null)
      g_headers = new ConcurrentHashMap<String,List<ApacheHttpCompat.Header>>();
  }
  static ConcurrentHashMap<String, List<ApacheHttpCompat.Header>> g_headers;
  List<ApacheHttpCompat.Header> getHeaders() {
    synchronized (g_headers) {
      List<ApacheHttpCompat.Header> headers = g_headers.get(m_strUrlRoot);
      if (headers == null) {    
        // login to get the session cookie
        String strUrl = m_strUrlRoot + "/login.html?_=" + (((System.currentTimeMillis() / 2) * 2));
        String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
        // Two requests are made and only the cookie from the second, authenticated one is kept. It
        // must contain sessioncookie, or nothing is cached and null is returned.
        strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
        if (strCookie != null && strCookie.contains("sessioncookie")) {
          headers = new ArrayList<ApacheHttpCompat.Header>();
          headers.add(new ApacheHttpCompat.Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
          headers.add(new ApacheHttpCompat.Header("Cookie", strCookie));
          g_headers.put(m_strUrlRoot, headers);
        }
      }
      return headers;
    }
  }
  
  /**
   * The open MJPEG connection, its stream and the frame end marker taken from its response
   * headers; all are kept across calls and released by lostFocus.
   */
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  byte[] endMarker;
  
  @Override
  public Bitmap getBitmap(int iForcedWidth, int iForcedHeight, boolean bForeground) {
    Bitmap bmp = getLastFrameFromAudioFfmpeg();
    if (bmp != null)
      return bmp;
    List<ApacheHttpCompat.Header> headers = getHeaders();
    if (headers == null)
      return null;
    boolean bTryingMjpeg = false;
    // MJPEG is used only for foreground requests and until it fails once. After that this instance
    // always uses snapshots.
    if (bForeground && m_bUseMjpeg) {
      if (_is == null && m_bUseMjpeg) {
        bTryingMjpeg = true;
        String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
        try {
          _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), headers, WebCamUtils.READ_TIMEOUT, (String) null, true);
          _is = _s.getInputStream();
          endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
        }
        catch (Exception e) {
          Log.d(TAG, "create mjpeg connection failed", e);
          m_bUseMjpeg = false;
        }
      }
      if (_is != null) {
        int inSampleSize = getScaleState().getScaleDown(bForeground);
        try {
          // An exception leaves bmp null. A null frame or an interrupted thread closes the
          // connection, so the next foreground call reopens it.
          bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, inSampleSize, endMarker, null, 0);
        }
        catch (Exception e) {}
        if (bmp == null || Thread.currentThread().isInterrupted())
          lostFocus();
      }
      if (bmp == null)
        logout();
      // If this call opened the stream and got no frame, MJPEG is turned off for this instance and
      // the call repeats once; with the flag now false, the retry takes the snapshot branch, so
      // the recursion stops there.
      if (bTryingMjpeg && bmp == null) {
        m_bUseMjpeg = false;
        if (!Thread.currentThread().isInterrupted())
          return getBitmap(iForcedWidth, iForcedHeight, bForeground);
      }
    }
    else {
      // Closes any open MJPEG stream before taking a snapshot; e.g. a 640x480 request fetches
      // /cgi-bin/viewer/snapshot.jpg?resolution=640x480.
      lostFocus();
      String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iForcedWidth, iForcedHeight);
      int inSampleSize = getScaleState().getScaleDown(bForeground);
      bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), inSampleSize, null, headers);
      // A failed snapshot drops the cookie so the next call logs in afresh.
      if (bmp == null)
        logout();
    }
    return bmp;
  }
  
  @Override
  public void lostFocus() {
    CloseUtils.close(_is);
    _is = null;
    WebCamUtils.close(_s);
    _s = null;
  }

  @Override
  public void logout() {
    synchronized (g_headers) {
      List<ApacheHttpCompat.Header> headers = g_headers.get(m_strUrlRoot);
      if (headers != null) {
        String strUrl = m_strUrlRoot + "/login.html?logout";
        try {
          // we want to make sure logout occurs even if interrupted so must temporarily change this
          WebCamUtils.setIgnoreThreadCancelled(true);
          WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
        }
        finally {
          WebCamUtils.setIgnoreThreadCancelled(false);
        }
        // Removing the entry logs out every instance with this URL root, since they all read the
        // same map.
        g_headers.remove(m_strUrlRoot);
      }
    }
    super.logout();
  }

  @Override
  public boolean setRelay(int iRelay, boolean bRelayState) {
    boolean bRet = false;
    List<ApacheHttpCompat.Header> headers = getHeaders();
    if (headers == null)
      return false;
    // Writes output do0 as 1 when on and 0 when off; any response text counts as success.
    String strUrl = m_strUrlRoot + String.format("/cgi-bin/dido/setdo.cgi?do0=%1$s", bRelayState ? "1" : "0");
    String strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
    if (strXml != null)
      bRet = true;
    
    return bRet;
  }
  
  @Override
  public AudioStub createAudio() {
    // The RTSP session description at /live.sdp is opened with the same credentials but without
    // the cookie headers.
    String strUrl = m_strUrlRoot + "/live.sdp";
    AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
    audio.setRetrieveVideo(true); // return video frames gotten from audio stream
    return audio;
  }
  
  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
  }
  
  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
    String strUrl = null;
    List<ApacheHttpCompat.Header> headers = getHeaders();
    if (headers == null)
      return false;
    // Both labels set the IR-cut mode through an admin CGI, sending the cookie headers; any other
    // label returns false.
    switch (label) {
    case DAY_MODE:
      strUrl = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=day";
      break;
    case NIGHT_MODE:
      strUrl = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=night";
      break;
    }
    if (strUrl != null) {
      String strXml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + strUrl, getUsername(), getPassword(), headers, 15000);
      return (strXml != null);
    }
    
    return false;
  }

}
