/*
 * Drives a camera running Dafang Hacks firmware. Frames come either from the inherited RTSP stream
 * or from /cgi-bin/currentpic.cgi snapshots. Which one is used depends on the foreground flag and
 * on a per-instance choice fixed on the first getBitmap call. The RTSP port is looked up from the
 * HostInfo cache, then the port override, then the camera's status page, and the result is stored
 * back in HostInfo. Motor, IR LED and calibration commands go first to /cgi-bin/api.cgi. When that
 * does not report success and the thread has not been cancelled, they are sent again through
 * /cgi-bin/action.cgi.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraXiaomiDafangHacks extends CameraStubRtsp
{
   static final String TAG = "CameraXiaomiDafangHacks";
   public static final String CAMERA_XIAOMI_DAFANG_HACKS = "Xiaomi Dafang Hacks";
   static final int CAPABILITIES = 4107;

   static final String URL_PATH_IMAGE = "/cgi-bin/currentpic.cgi?width=%1$d&height=%2$d";
   static final String URL_PATH_RTSP = "/unicast";
   /**
    * The single top-level button opens a sub-list, which getExtraButtonList returns.
    */
   static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = 
   { 
      ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
   };
   /**
    * Set on the first getBitmap call from PREFER_QUALITY_OVER_SPEED and never re-evaluated afterwards.
    */
   int _iUseSnapshot = -1; // -1 unknown, 0 no, 1 yes
   
   /**
    * Lets a Wyzecam running this firmware be mapped to this driver under its own model name.
    */
   public static CameraProviderInterface.CompatibleMakeModel [] getCompatibleMakeModels()
   {
      CameraProviderInterface.CompatibleMakeModel [] ret =  
         { new CameraProviderInterface.CompatibleMakeModel("Wyzecam", "Wyzecam (Dafang Hacks)", CAMERA_XIAOMI_DAFANG_HACKS), 
      };
      return ret;
   }
   
   public CameraXiaomiDafangHacks(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
   {
      super(cpi, strUrlRoot, strUsername, strPassword);
      // Sets the inherited buffer and analyze-duration settings in the constructor, so they hold
      // before any getBitmap call.
      _iImageBufferKiloBytes = 350;
      _fMaxAnalyzeDurationMultiplier = 3;
   }

   protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
   {
      // HostInfo is looked up by root URL and class. A cached media port above zero skips both the
      // override and the status page.
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      int iPort = hostInfo._iMediaPort;
      if(iPort <= 0)
      {
         iPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
         if(iPort < 0)
         {
            String strUrl = m_strUrlRoot + "/cgi-bin/status.cgi";
            String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            String s = StringUtils.getValueBetween(text, "H264 RTSP</th>", "</tr>");
            s = StringUtils.getValueBetween(s, "<a href='", "'");
            if(s == null)
               return null;
            Ptr<Integer> pPort = new Ptr<Integer>();
            // DEFAULT_PORT is filled in when the link carries no explicit port.
            WebCamUtils.getHostAndPortFromUrl(s, DEFAULT_PORT, null, pPort, null);
            iPort = pPort.get();
         }
         // Once stored, the port comes from the cached HostInfo on later calls, so neither the
         // override nor status.cgi is read again while it holds.
         hostInfo._iMediaPort = iPort;
      }
      String rtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + URL_PATH_RTSP, iPort);
      rtspUrl = convertHttpUrlToRtsp(rtspUrl, getUsername(), getPassword(), false, true);
      return rtspUrl;
   }
   
   /************************ snapshot ******************************************/
   Bitmap getSnapshot(int iAskWidth, int iAskHeight, boolean bForeground)
   {
      int iWidth;
      int iHeight;
      // Only the requested width picks the snapshot size. A width of 1280 gives 1280x720, and 1281
      // gives 1920x1080. The requested height is not used.
      if(iAskWidth > 1280)
      {
         iWidth=1920;
         iHeight=1080;
      }
      else
      {
         iHeight=720;
         iWidth=1280;
      }
      String strPathQuery = String.format(URL_PATH_IMAGE, iWidth, iHeight);

      String url = m_strUrlRoot + strPathQuery;
      // The decode is downscaled by the current scale state for bForeground.
      int iSampleSize = getScaleState().getScaleDown(bForeground);
      Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iSampleSize);
      return bitmap;
   }
   public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
   {
      if(_iUseSnapshot < 0)
         _iUseSnapshot = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)?1:0;
      
      Bitmap bitmap = null;
      boolean bDoSnapshot = true;
      // Background requests always use a snapshot. Foreground uses the stream unless PREFER_QUALITY_OVER_SPEED
      // forces snapshots.
      if(bForeground)
      {
         if(_iUseSnapshot != 1)
         {
            // Tries the inherited RTSP frame first. A null result leads to a snapshot only when
            // the thread was not cancelled.
            bitmap = super.getBitmap(iWidth, iHeight, bForeground);
            // fall back to a snapshot only if the stream gave nothing and we weren't cancelled
            if(bitmap != null)
               bDoSnapshot = false;
            else if(WebCamUtils.isThreadCancelled())
               bDoSnapshot = false;
         }
      }
      if(bDoSnapshot)
         bitmap = getSnapshot(iWidth, iHeight, bForeground);
      return bitmap;
   }
   
   /************************ ptz ***********************************************/
   boolean sendApiCgi(String strParam)
   {
      // The parameter is inserted into the query as given. Only a reply containing the quoted word
      // success counts as success, so any other reply triggers the action.cgi fallback in the
      // callers.
      String strUrl = m_strUrlRoot + String.format("/cgi-bin/api.cgi?action=%1$s", strParam);
      String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      boolean bRet = StringUtils.contains(text, "\"success\"");
      return bRet;
   }
   boolean sendActionCgi(String strParam)
   {
      // Sends the same command name as a cmd= parameter, which is the fallback path for every
      // command in this class.
      String strUrl = m_strUrlRoot + String.format("/cgi-bin/action.cgi?cmd=%1$s", strParam);
      String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      boolean bRet = StringUtils.contains(text, "'status.cgi'");
      return true; // always report success
   }
   public boolean gotoHomePosition()
   {
      // If api.cgi calibration fails, horizontal then vertical calibration are sent through
      // action.cgi. The vertical step runs only when the horizontal step reports true.
      boolean bRet = sendApiCgi("motor_calibrate");
      // fall back to action.cgi
      if(!bRet && !WebCamUtils.isThreadCancelled())
      {
         bRet = sendActionCgi("motor_hcalibrate");
         if(bRet)
            bRet = sendActionCgi("motor_vcalibrate");
      }
      return bRet;
   }
   public boolean panKeyDown(PanDirection panDirection)
   {
      // A direction not listed leaves strParam null, so nothing is sent and false is returned.
      String strParam = null;
      switch(panDirection)
      {
         case Up:
            strParam = "motor_up";
            break;
         case Down:
            strParam = "motor_down";
            break;
         case Left:
            strParam = "motor_left";
            break;
         case Right:
            strParam = "motor_right";
            break;
      }
      
      boolean bRet = false;
      if(strParam != null)
      {
         bRet = sendApiCgi(strParam);
         // fall back to action.cgi
         if(!bRet && !WebCamUtils.isThreadCancelled())
            bRet = sendActionCgi(strParam);
      }
      return bRet;
   }

   public boolean panKeyUp(PanDirection panDirection)
   {
      // Stops all motor movement whatever direction was pressed, using the same two-step fallback
      // as panKeyDown.
      boolean bRet = sendApiCgi("motor_stop");
      // fall back to action.cgi
      if(!bRet && !WebCamUtils.isThreadCancelled())
         bRet = sendActionCgi("motor_stop");
      return bRet;
   }
   /************************ extras ********************************************/
   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
   {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
   }
   public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
   {
       ExtraButtons.EXTRA_LABEL[] labels = null;
       // Only LIGHT_OPTIONS has a sub-list. Any other label gives null.
       if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
           labels=ExtraButtons.g_extraLabelsLight;
       return labels;
   }
   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonLabel)
   {
      String strParam = null;
      // Only LIGHT_ON and LIGHT_OFF send a command, switching the IR LED. Any other label,
      // including LIGHT_OPTIONS itself, returns false without a request.
      switch(buttonLabel)
      {
         case LIGHT_ON:
            strParam = "ir_led_on";
            break;
         case LIGHT_OFF:
            strParam = "ir_led_off";
            break;
      }
      boolean bRet = false;      
      if(strParam != null)
      {
         bRet = sendApiCgi(strParam);
         // fall back to action.cgi
         if(!bRet && !WebCamUtils.isThreadCancelled())
            bRet = sendActionCgi(strParam);
      }
      return bRet;
   }
   /****************************************************************************/   
   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strCameraMake, String strCameraModel)
      {
         super(strCameraMake, strCameraModel, CAPABILITIES);
      }
      @Override
      public int getPortOverrideCount() { return 1; }
      @Override
      public String getPortOverrideName(int index)
      {
         return "RTSP";
      }
      @Override
      public String getComment() { return "Requires custom f/w https://github.com/jdoe/Xiaomi-Dafang-Hacks"; }
   }
}
