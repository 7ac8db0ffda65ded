/*
 * Drives an HTTP camera whose snapshot and pan commands carry the URL-encoded username and
 * password as query parameters. getBitmap loads a JPEG snapshot. The first time a downscaled
 * request is made, it also sends a setvga command, which _enabledHighRes records so the command
 * goes out only once per instance. panKeyDown maps the four basic directions to moveptz commands.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMayGionIpCamera extends CameraInterface.Stub
{
  public static final String CAMERA_EASYSE_M1 = "EasySE M1";
  public static final String CAMERA_IP402B = "IP-402B";
  public static final String CAMERA_MAYGION_IPCAM = "MayGion IP Camera";
  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel, CAPABILITIES);
    }

    @Override
    public String getComment()
    {
      return "May require admin username/password.";
    }
  }

  /**
   * Builds a new single-entry array on each call, mapping the DealExtreme sku to the IP-402B model
   * string.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
  {
    CameraProviderInterface.CompatibleMakeModel[] MAKE_MODELS =
    {
      new CameraProviderInterface.CompatibleMakeModel("DealExtreme", "DealExtreme sku29919",
        CAMERA_IP402B),
    };
    return MAKE_MODELS;
  }

  static final int CAPABILITIES = 9;

  static final String URL_PATH_IMAGE = "/snap.jpg?usr=%1$s&pwd=%2$s";

  /**
   * Set after the setvga command is sent; nothing shown resets it, so a new instance is needed to
   * send it again.
   */
  boolean _enabledHighRes;

  public CameraMayGionIpCamera(CameraProviderInterface provider,
    String strUrlRoot, String strUsername, String strPassword)
  {
    super(provider, strUrlRoot, strUsername, strPassword);
  }

  @Override
  public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground)
  {
    String strImgUrl = m_strUrlRoot
      + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(),
        getPasswordUrlEncoded());
    int nDownscale = getScaleState().getScaleDown(bForeground);
    Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strImgUrl, getUsername(),
      getPassword(), nDownscale);
    // Checked after the snapshot is loaded, so the first downscaled frame is fetched before setvga
    // is sent. The flag is set whatever the command returns.
    if (nDownscale > 1 && !_enabledHighRes)
    {
      // send the setvga command once
      String strUrl = m_strUrlRoot
        + String
          .format(
            "/cgi.cmd?cmd=setvga&9&usr=%1$s&pwd=%2$s",
            getUsernameUrlEncoded(), getPasswordUrlEncoded());
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
        15000);
      _enabledHighRes = true;
    }
    return bm;
  }

  @Override
  public boolean panKeyDown(PanDirection dir)
  {
    // Directions other than the four handled leave the command null, so no request is made and
    // false is returned.
    boolean bRet = false;
    String strUrlCommand = null;
    switch (dir)
    {
      case Up:
        strUrlCommand = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzUp&usr=%1$s&pwd=%2$s";
        break;
      case Down:
        strUrlCommand = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzDown&usr=%1$s&pwd=%2$s";
        break;
      case Left:
        strUrlCommand = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzLeft&usr=%1$s&pwd=%2$s";
        break;
      case Right:
        strUrlCommand = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzRight&usr=%1$s&pwd=%2$s";
        break;
    }
    if (strUrlCommand != null)
    {
      strUrlCommand = String.format(strUrlCommand, getUsernameUrlEncoded(),
          getPasswordUrlEncoded());
      String strResponse = WebCamUtils.loadWebCamTextManual(strUrlCommand,
        getUsername(), getPassword(), 15000);
      // Any response body counts as success; its content is not inspected.
      bRet = strResponse != null;
    }

    return bRet;
  }
}
