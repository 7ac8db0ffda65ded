/*
 * Reads every frame from an MJPEG stream at a fixed path under m_strUrlRoot, without redirect
 * lookup or snapshot fallback, and overrides the inherited audio with its own audio class. The
 * stream and its part boundary live in _s, _is and endMarker. getBitmap opens them on demand, and
 * lostFocus closes and clears them. Because a background frame always closes the stream,
 * isBackgroundForegroundBitmapMethodsDifferent reports true.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraTrendNetIp110 extends CameraTrendNetIp410n422Series
  {
  public static final String CAMERA_TRENDNET_110 = "TRENDnet TV-IP110 Series";
  public static final String CAMERA_FITI_CS131 = "Fitivision CS131";
  public static final String CAMERA_ZONET_ZVC7610 = "Zonet ZVC7610";
  
  
  static final int CAPABILITIES = 21007;
  static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";       
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub 
    {
    public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
    }

  CreateSocketResponse _s;
  InputStream _is;
  byte[] endMarker;
  
  public CameraTrendNetIp110(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
    {
    super(cpi, strUrlRoot, strUsername, strPassword);
    }

  
  @Override
  public Bitmap getBitmap(int iWidth, int iHeight,boolean bForeground)
    {
    // A new connection is opened whenever no stream is held, including after every background frame.
    if(_is == null)
      {
      String strUrlMjpeg = m_strUrlRoot + URL_PATH_MJPEG;
      try
        {
        _s = WebCamUtils.createSocketResponse(strUrlMjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
        _is = _s.getInputStream();
        // Uses the boundary from the response headers when present; otherwise the inherited
        // END_MARKER.
        endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
        }
      catch(Exception e)
        {
        Log.d(TAG, "create mjpeg connection failed", e);
        }
      }
    
    Bitmap bmp = null;
    if(_is != null)
      {
      int iSampleSize = getScaleState().getScaleDown(bForeground);
      try
        {
        bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iSampleSize,endMarker,null,0);
        }
      catch(Exception e)
        {
        }
      
      // Background requests close the stream after each frame. Foreground requests keep it open until a
      // read fails or the thread is interrupted.
      if(!bForeground || bmp == null || Thread.currentThread().isInterrupted())
        {
        lostFocus();
        }   
      }
    return(bmp);
    }    
    
  
  @Override
  public void lostFocus()
    {
    // Setting _is to null is what makes the next getBitmap open a new connection.
    CloseUtils.close(_is);
    _is = null;
    WebCamUtils.close(_s);
    _s = null;
    }
  
  
  @Override
  public AudioStub createAudio()
    {
    // The audio class is given the root URL rather than a full audio path.
    return(new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword()));
    }
  
  
  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent() { return(true); }


  }
