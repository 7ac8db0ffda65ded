/*
 * Gets frames only as single snapshots from a capture path and offers audio through a stream class
 * that is given a ready-made header block. The constructor builds that block: username and
 * password go through decodeVar, are joined with a colon and Base64-encoded into a Basic
 * Authorization header. A keep-alive header and the blank line that ends a header block follow.
 * getBitmap does not use the block; it passes the credentials to the snapshot loader, scaled by
 * the current sample size.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrendNetIp201Series extends CameraInterface.Stub
  {
  public static final String CAMERA_MAKE_MODEL = "TRENDnet TV-IP201 Series";
  
  static final int CAPABILITIES = 4097;

  static final String URL_PATH_IMAGE = "/goform/capture";
  byte[] m_bytesAuth;
  
  public static class CameraProvider extends CameraProviderInterface.ClassStub 
    {
    public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
    }

  public CameraTrendNetIp201Series(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
    {
    super(cpi, strUrlRoot, strUsername, strPassword);
    
    m_bytesAuth = ("Authorization: Basic " + EncodingUtils.base64Encode((EncodingUtils.decodeVar(strUsername) + ":" + EncodingUtils.decodeVar(strPassword)).getBytes()) + "\r\n"
        + "Connection: Keep-Alive\r\n\r\n").getBytes(); 
    }

  
  @Override
  public Bitmap getBitmap(int iWidth, int iHeight,boolean bForeground)
    {
    Bitmap bmp;
    
      {
      String strUrlImage = m_strUrlRoot + URL_PATH_IMAGE;       
      int iSampleSize = getScaleState().getScaleDown(bForeground);
      bmp = WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), iSampleSize);
      }

    return(bmp);
    }    
    
  
  @Override
  public AudioStub createAudio()
    {
    String strUrl = m_strUrlRoot + "/goform/audio2";
    return(new AudioTrendNet301Series(strUrl, getUsername(), getPassword(), m_bytesAuth));
    }
  
  }
