/*
 * Drives a pan-tilt-zoom network camera on top of the MJPEG base class. Stills come from
 * /config/jpeg.cgi. Every control action is one authenticated GET under /config, and it succeeds
 * when any reply arrives. Pan and zoom start on key-down with a signed speed of 3 on one axis and
 * stop on key-up with all axes at zero. createAudio hands this object to AudioFfmpeg as its
 * playback-URL callback. getRtspPlaybackUrl then builds the RTSP address from the port read from
 * /config/stream.cgi or from a user override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEv8580 extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

   /**
    * Of these model names, getCompatibleMakeModels uses only CAMERA_XTS_MDI_MDVP.
    */
   public final static String CAMERA_ETROVISION_EV8580 = "Etrovision EV8580";
   public final static String CAMERA_MICRONET_SP5711HDA_V3 = "Micronet SP5711HDA V3";
   public final static String CAMERA_XTS_MDI_MDVP = "XTS XTS-MDI/MDVP Series";
   public final static String CAMERA_XTS_BU123 = "XTS XTS-BU1/2/3 Cameras";
   public final static String CAMERA_ETROVISION_EVxx8x = "Etrovision EVxx8x";

   /**
    * Maps the XTS MP model onto the XTS MDI/MDVP entry served by this driver.
    */
   public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
      return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("XTS", "XTS MP", CAMERA_XTS_MDI_MDVP),
      };
   }

   final static int CAPABILITIES = 4893;

   public static class CameraProvider extends CameraProviderInterface.ClassStub {
      public CameraProvider(String strMake, String strModel) {
         super(strMake, strModel, CAPABILITIES);
      }

      @Override
      public String getComment() {
         return "May require admin username/password. Enter stream number in Ch.# field. Lower fps/resolution if video/audio stutters.";
      }

      /**
       * The single override is named RTSP, and getRtspPlaybackUrl reads it back through
       * getPortOverrides().get("RTSP").
       */
      @Override
      public int getPortOverrideCount() {
         return 1;
      }

      @Override
      public String getPortOverrideName(int index) {
         // The same name is returned for any index, since the count is 1.
         return "RTSP";
      }

      @Override
      public boolean isDvr() {
         return false;
      }
   }

   /**
    * This path has no format specifiers, so String.format in getJpegUrl returns it unchanged and
    * ignores the username and password arguments.
    */
   final static String URL_PATH_IMAGE = "/config/jpeg.cgi";
   // rtsp://192.168.1.105:554/rtpvideo1.sdp
   // rtsp://192.168.1.105/rtpvideo2.sdp
   final static String URL_PATH_MJPEG = "/stream/mjpg.cgi?profile=%1$s";

   public CameraEtrovisionEv8580(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
      super(provider, strUrlRoot, strUsername, strPassword);
      getScaleState().setInitialScaleDown(4, 8);
   }

   @Override
   public String getJpegUrl(int maxWidth, int maxHeight, boolean bForeground) {
      return m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
   }

   @Override
   public boolean gotoPreset(int iPreset) {
      boolean result = false;
      String strUrl;

      // The preset number is sent as the name parameter.
      result = (WebCamUtils.loadWebCamTextManual(strUrl = m_strUrlRoot + "/config/ptz_preset.cgi?act=go&name=" + iPreset, getUsername(), getPassword(), 15000) != null);

      return result;
   }

   @Override
   public boolean panKeyDown(PanDirection direction) {
      boolean retval = false;

      String strUrl = null;

      // The axis speed's sign gives the direction, e.g. Up sends t=3 and Left sends p=-3. Any
      // other direction leaves strUrl null, so no request is made and false is returned.
      switch (direction) {
         case Up:
            strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=3&z=0";
            break;
         case Down:
            strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=-3&z=0";
            break;
         case Left:
            strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=-3&t=0&z=0";
            break;
         case Right:
            strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=3&t=0&z=0";
            break;
      }

      if (strUrl != null) {
         // downCmdStart and downCmdEnd wrap the request, and downCmdEnd receives its outcome.
         downCmdStart();
         retval = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);
         downCmdEnd(retval);
      }

      return retval;
   }

   @Override
   public boolean panKeyUp(PanDirection direction) {
      boolean retval = false;

      // upCmdStart runs before the stop request, and the stop is sent whatever the direction.
      upCmdStart(200);

      // All three axes at zero halts pan and zoom alike, so zoomKeyUp sends the same URL.
      String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";

      retval = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);

      return retval;
   }

   @Override
   public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
      boolean retval = false;

      String strUrl = null;

      // IN sends z=3 and OUT sends z=-3; other values send nothing.
      switch (direction) {
         case IN:
            strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=3";
            break;
         case OUT:
            strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=-3";
            break;
      }

      if (strUrl != null) {
         downCmdStart();
         retval = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);
         downCmdEnd(retval);
      }

      return retval;
   }

   @Override
   public boolean zoomKeyUp(CameraInterface.ZOOM direction) {
      boolean retval = false;

      upCmdStart(200);

      String strUrl = m_strUrlRoot + "/config/ptz_move_cont.cgi?p=0&t=0&z=0";

      retval = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);

      return retval;
   }


   @Override
   public boolean setRelay(int iIndex, boolean bOnOff) {
      // iIndex is not used, so every call switches output out1.
      return (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/config/io.cgi?out1=" + (bOnOff ? "on" : "off"), getUsername(), getPassword(), 15000) != null);
   }

   @Override
   public String getRtspPlaybackUrl() {
      // Settings are fetched on every call. The port is the text between rtsp_port":" and the next
      // quote, e.g. "rtsp_port":"554" gives 554, and -1 if it cannot be parsed.
      String strSettings = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/config/stream.cgi", getUsername(), getPassword(), 15000);
      /*
        "preset_1": "1",
        "rtsp_port": "554",
      */

      int iPort = StringUtils.toint(StringUtils.getValueBetween(strSettings, "rtsp_port\":\"", "\""), -1);
      // A positive RTSP override replaces the parsed port, e.g. 8554 wins over 554.
      int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
      if (iPortOverride > 0)
         iPort = iPortOverride;

      if (iPort < 0)
         return null;

      // The stream number comes from getCamInstance, e.g. 2 gives /rtpvideo2.sdp.
      String url = m_strUrlRoot + String.format("/rtpvideo%1$s.sdp", getCamInstance());
      url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, iPort);
      return CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
   }

   @Override
   public AudioStub createAudio() {
      AudioFfmpeg result = new AudioFfmpeg(this, getUsername(), getPassword());
      // Video retrieval is turned on along with the audio.
      result.setRetrieveVideo(true);
      return result;
   }

   /**
    * Array order sets the index that getExtraButtonLabel maps: 0 is LIGHT_OFF and 1 is LIGHT_ON.
    */
   final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
         ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
         ExtraButtons.EXTRA_LABEL.LIGHT_ON,
   };

   @Override
   public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
   }

   @Override
   public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
      boolean result = false;

      String strUrl = null;

      // Labels other than these two send no request and return false.
      switch (label) {
         case LIGHT_OFF:
            strUrl = m_strUrlRoot + "/config/led.cgi?ir=off";
            break;
         case LIGHT_ON:
            strUrl = m_strUrlRoot + "/config/led.cgi?ir=on";
            break;
      }

      if (strUrl != null) {
         result = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);
      }

      return result;
   }
}
