/*
 * RTSP driver that appends /mpeg4 to the configured root and converts the result into an RTSP URL
 * carrying the credentials; the parent class handles streaming.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHoneywellHd3MdIp extends CameraStubRtsp
{
  public static final String CAMERA_HONEYWELL_HD3MDIP = "Honeywell HDxMDIP (rtsp)";

  static final String TAG = "CameraHoneywellHd3MdIp";

  final static String URL_PATH_RTSP = "/mpeg4";

  public CameraHoneywellHd3MdIp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
  {
    super(cameraProvider, strUrlRoot, strUsername, strPassword);
  }

  @Override
  protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
  {
    // Size and foreground flag are ignored, so every request uses the same stream path.
    String strUrlRtsp = m_strUrlRoot + URL_PATH_RTSP;

    return convertHttpUrlToRtsp(strUrlRtsp, getUsername(), getPassword(), true, false);
  }

  final static int CAPABILITIES = 4097;

  public static class CameraProvider extends CameraStubRtsp.CameraProvider
  {
    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel, CAPABILITIES);
    }
  }
}
