package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

/**
 * Background calls fetch single snapshots. Foreground calls keep one MJPEG stream open and read a
 * frame from it on each call.
 */
public class CameraTrekAiBall extends CameraInterface.Stub
{
  public static final String CAMERA_TREK_AIBALL = "Trek Ai-Ball";
  public static final String CAMERA_SMART_I_MINI = "SMART-I Mini WiFi";
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel, CAPABILITIES);
    }
  }

  static final int CAPABILITIES = 1;

  static final String URL_PATH_MJPEG="/?action=appletvstream";
  static final String URL_PATH_IMAGE="/?action=snapshot";

  public CameraTrekAiBall(CameraProviderInterface cp, String strRootUrl,
      String strAuthName, String strAuthPass)
  {
    super(cp, strRootUrl, strAuthName, strAuthPass);
  }

  byte[] endMarker;
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  /**
   * Fallback frame boundary, used when the response headers give none.
   */
  static final byte END_MARKER[] = "--bo".getBytes();
  
  @Override
  public Bitmap getBitmap(int desiredWidth, int desiredHeight,
      boolean bForeground)
  {
    int scaleDown = getScaleState().getScaleDown(bForeground);
    // Background calls close any open stream first, so no foreground connection is left behind.
    if (!bForeground)
    {
      dropBitmapConnection();
      return WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + URL_PATH_IMAGE, getUsername(), getPassword(),
        scaleDown);
    }

    // A new stream is opened only when none is open. After a failure it is reopened on the next
    // call.
    if (_is == null)
    {
      String url = m_strUrlRoot + URL_PATH_MJPEG;
      try 
      {
        _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, (String) null, true);
        _is = _s.getInputStream();
        // The boundary is set once per connection and reused for every frame read from it.
        endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
      }
      catch (Exception e)
      {
        Log.d(TAG, "create mjpeg connection failed", e);
        dropBitmapConnection();
      }
      
    }
    Bitmap bitmap = null;
    if (_is != null)
    {
      try
      {
        bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
          false, scaleDown, endMarker, null, 0);
      }
      catch (Exception e)
      {
        // read failed, bitmap will be null
      }
      // On a failed read, or when the thread is interrupted, the stream is closed. The next
      // foreground call then reconnects.
      if (bitmap == null)
        dropBitmapConnection();
      
      else if (Thread.currentThread().isInterrupted())
      {
        // we were told to get out, so drop the connection now.
        dropBitmapConnection();
      }
      
    }

    return bitmap;
  }
  
  /**
   * Safe to call when nothing is open. Both fields are cleared, so the next foreground call
   * reconnects.
   */
  public void dropBitmapConnection()
  {
    CloseUtils.close(_is);
    _is = null;
    WebCamUtils.close(_s);
    _s = null;
  }
  
  @Override
  public void lostFocus()
  {
    // The stream is closed before the parent class handles the focus change.
    dropBitmapConnection();
    super.lostFocus();
  }

  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent()
  {
    // True because the foreground and background paths use different endpoints.
    return true;
  }
}
