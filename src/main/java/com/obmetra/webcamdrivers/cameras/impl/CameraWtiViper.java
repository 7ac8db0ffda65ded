/*
 * Drives a WTI Viper camera over HTTP GET requests with the stored credentials. The RTSP URL uses
 * the "RTSP" port override when one is set, otherwise the port read from the device's /devinfo
 * text. Pan, tilt, zoom, iris and focus all go to /devctrl/0/ with five speed parameters. Each
 * key-down sets one speed to a nonzero value, and each key-up sends every speed as zero to stop
 * motion. Every command counts as successful only when WebCamUtils.getLastUrlResponse reports
 * status 204, so that check must follow its own request directly.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWtiViper extends CameraStubRtsp
{
   static final String TAG = "CameraWtiViper";
   public static final String CAMERA_WTI_VIPER = "WTI Viper";
   /**
    * Capability bit mask handed to the provider constructor below.
    */
   static final int CAPABILITIES = 37133;
   static final String URL_PATH_RTSP = "/swVideo";

   /**
    * Order matters: getExtraButtonLabel maps a button index to this array, and extraButtonKeyDown
    * has a case for each of the four labels.
    */
   static final ExtraButtons.EXTRA_LABEL [] g_extraLabels = 
   { 
       ExtraButtons.EXTRA_LABEL.IRIS_DECR,
       ExtraButtons.EXTRA_LABEL.IRIS_INCR,
       ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
       ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
   };

   public CameraWtiViper(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
   {
      super(cpi, strUrlRoot, strUsername, strPassword);
   }
   protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
   {
      // A missing or non-numeric override gives -1 through the toint default, which makes the
      // method fall through to asking the device.
      int iPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
      if(iPort < 0)
      {
         // Fetches /devinfo with a 15 s timeout and takes the text between the RtspPort key and
         // the end of that line; a line ending in 554 gives port 554.
         String text = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+ "/devinfo", getUsername(), getPassword(), 15000);
         String s = StringUtils.getValueBetween(text, "\"RtspPort\" : ", "\n");
         iPort = StringUtils.toint(s, -1);         
      }
      // No usable port from either source means no stream URL; the caller receives null.
      if(iPort < 0)
         return null;
      // The port is placed into the root URL plus /swVideo before the scheme and credentials are
      // rewritten for RTSP.
      String rtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + URL_PATH_RTSP, iPort);
      rtspUrl = convertHttpUrlToRtsp(rtspUrl, getUsername(), getPassword(), true, false);
      return rtspUrl;
   }
   public boolean gotoPreset(int iIndex)
   {
      // Preset numbers from the caller start at 1 and the device's start at 0, so preset 1 is sent
      // as /preset/0/goto.
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/devctrl/0/preset/%1$d/goto", iIndex-1), getUsername(), getPassword(), 15000);
      boolean bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
      return bOk;
   }
   public boolean setPreset(int iIndex)
   {
      // Uses the same 1-to-0 index shift as gotoPreset, so a saved preset is recalled by the same
      // number.
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+String.format("/devctrl/0/preset/%1$d/save", iIndex-1), getUsername(), getPassword(), 15000);
      boolean bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
      return bOk;
   }
   public boolean panKeyDown(PanDirection dir)
   {
      boolean bOk = false;
      String strPathQuery = null;
      // A direction not listed here leaves strPathQuery null, so no request is sent and false is
      // returned.
      switch(dir)
      {
         case Up:
            // Up and down drive tilt at plus or minus 30000, and left and right drive pan; the
            // motion continues until panKeyUp sends zero speeds.
            strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=30000&zoomspeed=0&irisspeed=0&focusspeed=0";
            break;
         case Down:
            strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=-30000&zoomspeed=0&irisspeed=0&focusspeed=0";
            break;
         case Left:
            strPathQuery = "/devctrl/0/?panspeed=-30000&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0";
            break;
         case Right:
            strPathQuery = "/devctrl/0/?panspeed=30000&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0";
            break;
      }
      if(strPathQuery != null)
      {
         WebCamUtils.loadWebCamTextManual(m_strUrlRoot+strPathQuery, getUsername(), getPassword(), 15000);
         bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
      }
      return bOk;
   }
   public boolean panKeyUp(PanDirection dir)
   {
      // Stops regardless of dir. It sends the same all-zero request as zoomKeyUp and
      // extraButtonKeyUp, so any key-up halts every axis.
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+ "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0", getUsername(), getPassword(), 15000);
      boolean bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
      return bOk;
   }
   public boolean zoomKeyDown(CameraInterface.ZOOM dir)
   {
      boolean bOk = false;
      String strPathQuery = null;
      switch(dir)
      {
         case IN:
            // Zoom uses a speed of plus or minus 1, not the 30000 used for pan and tilt.
            strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=1&irisspeed=0&focusspeed=0";
            break;
         case OUT:
            strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=-1&irisspeed=0&focusspeed=0";
            break;
      }
      if(strPathQuery != null)
      {
         WebCamUtils.loadWebCamTextManual(m_strUrlRoot+strPathQuery, getUsername(), getPassword(), 15000);
         bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
      }
      return bOk;
   }
   public boolean zoomKeyUp(CameraInterface.ZOOM dir)
   {
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+ "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0", getUsername(), getPassword(), 15000);
      boolean bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
      return bOk;
   }
   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
   {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
   }
   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL buttonLabel)
   {
       boolean bOk = false;
       String strPathQuery = null;
       // Any label other than the four iris and focus labels sends nothing and returns false.
       switch(buttonLabel)
       {
          case IRIS_DECR:
             strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=-1&focusspeed=0";
             break;
          case IRIS_INCR:
             strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=1&focusspeed=0";
             break;
          case FOCUS_DECR:
             strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=-1";
             break;
          case FOCUS_INCR:
             strPathQuery = "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=1";
             break;
       }
       if(strPathQuery != null)
       {
          WebCamUtils.loadWebCamTextManual(m_strUrlRoot+strPathQuery, getUsername(), getPassword(), 15000);
          bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
       }
       return bOk;
   }
   public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL buttonLabel)
   {
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot+ "/devctrl/0/?panspeed=0&tiltspeed=0&zoomspeed=0&irisspeed=0&focusspeed=0", getUsername(), getPassword(), 15000);
      boolean bOk = WebCamUtils.getLastUrlResponse().getStatusCode() == 204;
      return bOk;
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
   }
}
