/*
 * Supplies the RTSP stream URL for a Wyzecam V2: the root URL plus /live, rewritten as an RTSP URL
 * with the stored credentials. All frame fetching is inherited from CameraStubRtsp, and the nested
 * provider passes this class's capability mask to the stub provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraWyzeV2Rtsp extends CameraStubRtsp
{
   static final String TAG = "CameraWyzeV2Rtsp";
   public static final String CAMERA_WYZECAM_V2_RTSP = "Wyzecam V2 (RTSP)";
   static final int CAPABILITIES = 4097;
   static final String URL_PATH_RTSP = "/live";
   public CameraWyzeV2Rtsp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
   {
      super(cpi, strUrlRoot, strUsername, strPassword);
   }
   protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
   {
      // The width, height and foreground arguments do not change the result, and no request is
      // made to the camera.
      String strUrl = m_strUrlRoot + URL_PATH_RTSP;
      strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
      return strUrl;
   }
   
   /****************************************************************************/   
   public static class CameraProvider extends CameraStubRtsp.CameraProvider
   {
      public CameraProvider(String strCameraMake, String strCameraModel)
      {
         super(strCameraMake, strCameraModel, CAPABILITIES);
      }
   }
}
