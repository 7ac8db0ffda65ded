/*
 * Fetches single JPEG snapshots over HTTP and sends motor and zoom commands as authenticated GETs
 * to a separate CGI path per action. No connection is kept between calls. Pan and zoom have only
 * key-down handlers, each sending one request per press.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraJvcWebVNetworks extends CameraInterface.Stub
{
   public static final String CAMERA_WEB_V_NETWORKS = "JVC Web V.Networks";

   final static int CAPABILITIES = 269;

   static final String URL_PATH_IMAGE = "/still.jpg";

   public CameraJvcWebVNetworks(CameraProviderInterface cameraProvider, String urlRoot, String username,
                                String password)
   {
      super(cameraProvider, urlRoot, username, password);
   }

   @Override
   public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
   {
      // URL_PATH_IMAGE has no format specifiers, so iWidth and iHeight do not change the path.
      final String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, iWidth, iHeight);
      // The decode scale-down factor comes from getScaleState and may differ between foreground
      // and background requests.
      final int iScaleDown = getScaleState().getScaleDown(bForeground);
      final Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDown);
      return bitmap;
   }

   @Override
   public boolean gotoPreset(int iPresetIdx)
   {
      // The preset index is spliced into the CGI name, so 3 gives /MovMotorSetPos3.cgi. The
      // response is ignored and true is returned regardless.
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/MovMotorSetPos" + iPresetIdx + ".cgi", getUsername(),
            getPassword(), 15000);

      return true;
   }

   @Override
   public boolean panKeyDown(PanDirection eDir)
   {
      String url = null;
      switch (eDir)
      {
         case Up:
            url = m_strUrlRoot + "/UpMotorMov.cgi";
            break;
         case Down:
            url = m_strUrlRoot + "/DownMotorMov.cgi";
            break;
         case Left:
            url = m_strUrlRoot + "/LeftMotorMov.cgi";
            break;
         case Right:
            url = m_strUrlRoot + "/RightMotorMov.cgi";
            break;
      }
      // url stays null for a direction outside the four cases, and false is returned.
      if (url != null)
      {
         WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
         return true;
      }
      
      return false;
   }

   @Override
   public boolean zoomKeyDown(CameraInterface.ZOOM eDir)
   {
      String url = null;
      switch (eDir)
      {
         case IN:
            url = m_strUrlRoot + "/SetZoomIn.cgi";
            break;
         case OUT:
            url = m_strUrlRoot + "/SetZoomOut.cgi";
            break;
      }
      if (url != null)
      {
         WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
         return true;
      }

      return false;
   }

   /**
    * Registers the model with CAPABILITIES and keeps the provider stub's other defaults.
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strMake, String strModel)
      {
         super(strMake, strModel, CAPABILITIES);
      }
   }
}
