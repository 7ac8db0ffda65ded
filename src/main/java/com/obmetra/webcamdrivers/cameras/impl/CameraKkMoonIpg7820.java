/*
 * Serves one camera through two video paths: an MJPEG helper (_cameraStubMjpeg) that gets its URLs
 * from this class as PathProvider, and the inherited RTSP-over-TCP path built by getRtspUrl.
 * _bUseMjpeg starts true, and setCamInstance clears it once a stream number of 1 or more is
 * entered; nothing in this class sets it back. PTZ, preset, focus and iris commands go out as HTTP
 * PUTs to /PTZ/1/..., with Param1=1 on key down and Param1=0 on key up. Success means the reply
 * contains <statusCode>0</statusCode>. lostFocus and logout are forwarded to both the helper and
 * the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraKkMoonIpg7820 extends CameraStubRtspManualOverTcp implements CameraStubMjpeg.PathProvider,
      AudioFfmpeg.PlaybackUrlCallback
{
   static final String TAG = "CameraKkMoonIpg7820";
   public static final String CAMERA_KKMOON_IPG7820 = "IPG-7820";
   public static final String CAMERA_3S_SECURITY_N5017 = "3S Security N5017";
   final static int CAPABILITIES = 37149;

   static final String URL_PATH_IMAGE = "/Snapshot/1/RemoteImageCapture?ImageFormat=2";
   static final String URL_PATH_MJPEG = "/Streams/1/4/ReceiveData";
   /**
    * Extra buttons on offer, looked up by index through ExtraButtons; doExtraButton maps each one
    * to a PTZ path.
    */
   static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
         {ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
          ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR};
   
   CameraStubMjpeg _cameraStubMjpeg;
   boolean _bUseMjpeg;

   public CameraKkMoonIpg7820(CameraProviderInterface cameraProvider, String urlRoot, String username,
                              String password)
   {
      super(cameraProvider, urlRoot, username, password);
      
      // The helper shares the same root and credentials, and setPathProvider makes it ask this
      // object for its snapshot and MJPEG URLs.
      _cameraStubMjpeg = new CameraStubMjpeg(cameraProvider, urlRoot, username, password);
      _cameraStubMjpeg.setPathProvider(this);

      _bUseMjpeg = true;
   }
   
   @Override
   public void setCamInstance(String strInstance)
   {
      // Instance text that is not a number parses to -1 and keeps MJPEG. For example, "2" switches
      // to RTSP, but "0" or "" does not.
      if (StringUtils.toint(strInstance, -1) >= 1)
      {
         _bUseMjpeg = false;
      }
      super.setCamInstance(strInstance);
   }

   
   @Override
   public String getJpegUrl(int iWidth, int iHeight, boolean bForeground)
   {
       return m_strUrlRoot + URL_PATH_IMAGE;
   }

   @Override
   public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground)
   {
      return m_strUrlRoot + URL_PATH_MJPEG;
   }

   @Override
   protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
   {
      // The RTSP port comes from the provider's single "RTSP" override, or DEFAULT_PORT when that
      // value cannot be parsed.
      int rtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT);

      // Ch.# is 1-based. "1" or an unparsable value gives index 0 and the MAIN stream; any other
      // number gives SUB, for example "2" produces /live/0/SUB.
      int iInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
      String url = m_strUrlRoot +
            String.format("/live/0/%1$s", iInstance == 0 ? "MAIN" : "SUB");
      url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, rtspPort);
      // Produces the TCP form of the URL used by the inherited RTSP decoder.
      return convertHttpUrlToRtspTcp(url);
   }

   @Override
   public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
   {
      Bitmap bitmap = null;
      // Background requests always use MJPEG. RTSP is used only for foreground ones after a stream number
      // has been set.
      if (_bUseMjpeg || !bForeground)
         bitmap = _cameraStubMjpeg.getBitmap(iWidth, iHeight, bForeground);
      else
         bitmap = super.getBitmap(iWidth, iHeight, bForeground);
      
      return bitmap;
   }
   
   @Override
   public void lostFocus()
   {
      _cameraStubMjpeg.lostFocus();
      super.lostFocus();
   }
   
   @Override
   public void logout()
   {
      _cameraStubMjpeg.logout();
      super.logout();
   }
   
   @Override
   public boolean gotoPreset(int iPosition)
   {
      String url = m_strUrlRoot + "/PTZ/1/Presets/Goto";
      // Converts the 1-based preset number to a 0-based Param1, so preset 3 sends Param1=2.
      String postContent = "Param1=" + (iPosition - 1);
      String result = WebCamUtils.doPut(url, getUsername(), getPassword(), postContent);
      
      return StringUtils.contains(result, "<statusCode>0</statusCode>");
   }
   
   @Override
   public boolean setPreset(int iPreset)
   {
      String url = m_strUrlRoot + "/PTZ/1/Presets/Set";
      String postContent = "Param1=" + (iPreset - 1);
      String result = WebCamUtils.doPut(url, getUsername(), getPassword(), postContent);
      
      // Only a non-null reply is checked here, unlike gotoPreset, which requires statusCode 0.
      return result != null;
   }
   
   boolean doPan(PanDirection eDir, String postContent)
   {
      String url = null;
      switch (eDir)
      {
         case Up:
            url = m_strUrlRoot + "/PTZ/1/TurnUp";
            break;
         case Down:
            url = m_strUrlRoot + "/PTZ/1/TurnDown";
            break;
         case Left:
            url = m_strUrlRoot + "/PTZ/1/TurnLeft";
            break;
         case Right:
            url = m_strUrlRoot + "/PTZ/1/TurnRight";
            break;
      }
      if (url != null)
      {
         String result = WebCamUtils.doPut(url, getUsername(), getPassword(), postContent);
         return StringUtils.contains(result, "<statusCode>0</statusCode>");
      }
      
      return false;
   }
   
   @Override
   public boolean panKeyDown(PanDirection eDir)
   {
      // Sends Param1=1 on press and Param1=0 on release (panKeyUp) to the same direction path.
      // Param2=8 is passed unchanged in both.
      return doPan(eDir, "Param1=1&Param2=8");
   }
   
   @Override
   public boolean panKeyUp(PanDirection eDir)
   {
      return doPan(eDir, "Param1=0&Param2=8");
   }
   
   boolean doZoom(CameraInterface.ZOOM eDir, String postContent)
   {
      String url = null;

      switch (eDir)
      {
         case IN:
            url = m_strUrlRoot + "/PTZ/1/ZoomIn";
            break;
         case OUT:
            url = m_strUrlRoot + "/PTZ/1/ZoomOut";
            break;
      }
      if (url != null)
      {
         String result = WebCamUtils.doPut(url, getUsername(), getPassword(), postContent);
         return StringUtils.contains(result, "<statusCode>0</statusCode>");
      }
      
      return false;
   }
   
   @Override
   public boolean zoomKeyDown(CameraInterface.ZOOM eDir)
   {
      return doZoom(eDir, "Param1=1&Param2=8");
   }
   
   @Override
   public boolean zoomKeyUp(CameraInterface.ZOOM eDir)
   {
      return doZoom(eDir, "Param1=0&Param2=8");
   }
   
   @Override
   public String getRtspPlaybackUrl()
   {
      int rtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT);

      int iInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
      // Makes the same MAIN/SUB choice as getRtspUrl, but converts the URL with the username and
      // password for the audio player that calls back here.
      String url = m_strUrlRoot +
            String.format("/live/0/%1$s", iInstance == 0 ? "MAIN" : "SUB");
      url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, rtspPort);
      return CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
   }

   @Override
   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIdx)
   {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIdx);
   }

   boolean doExtraButton(ExtraButtons.EXTRA_LABEL eLabel, String postContent)
   {
      String url = null;

      // The pairing is IRIS_INCR to ApertureSmaller and IRIS_DECR to ApertureBigger. Any other
      // label leaves url null and returns false.
      switch (eLabel)
      {
         case IRIS_INCR:
            url = m_strUrlRoot + "/PTZ/1/ApertureSmaller";
            break;
         case IRIS_DECR:
            url = m_strUrlRoot + "/PTZ/1/ApertureBigger";
            break;
         case FOCUS_INCR:
            url = m_strUrlRoot + "/PTZ/1/FocusFar";
            break;
         case FOCUS_DECR:
            url = m_strUrlRoot + "/PTZ/1/FocusNear";
            break;
      }
      if (url != null)
      {
         String result = WebCamUtils.doPut(url, getUsername(), getPassword(), postContent);
         return StringUtils.contains(result, "<statusCode>0</statusCode>");
      }
      
      return false;
   }
   
   @Override
   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel)
   {
      return doExtraButton(eLabel, "Param1=1&Param2=8");
   }
   
   @Override
   public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL eLabel)
   {
      return doExtraButton(eLabel, "Param1=0&Param2=8");
   }
   
   @Override
   public AudioStub createAudio()
   {
      // Audio follows the video path. In MJPEG mode an AudioFfmpeg gets its URL from
      // getRtspPlaybackUrl through this callback; once RTSP is selected, the parent's audio is
      // used.
      return _bUseMjpeg ? new AudioFfmpeg(this, getUsername(), getPassword()) : super.createAudio();
   }

   /**
    * Declares one port override named "RTSP", the key that getRtspUrl and getRtspPlaybackUrl read
    * from getPortOverrides.
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub
   {
      public CameraProvider(String strMake, String strModel)
      {
         super(strMake, strModel, CAPABILITIES);
      }

      @Override
      public boolean isDvr()
      {
         return false;
      }
      
      @Override
      public int getPortOverrideCount()
      {
         return 1;
      }
      
      @Override
      public String getPortOverrideName(int iIdx)
      {
         return "RTSP";
      }
      
      @Override
      public String getComment()
      {
         return "Enter stream number in Ch.# field.";
      }
   }
}
