/*
 * Drives a family of IP cameras through CGI endpoints under /cgi-bin. It gets frames from an RTSP
 * H.264 stream through the superclass, from the last frame of an ffmpeg audio stream, or from a
 * JPEG snapshot. It sends pan, zoom, focus, preset, IR-light and motion-detection commands as form
 * posts to the camera. The RTSP port is looked up from the camera, or taken from a port override,
 * and cached in _iRtspPort; both RTSP URL builders read it. getBitmap stores the first frame
 * method that worked in _iBitmapMethod, and createAudio reads that field to choose between an
 * ffmpeg audio object and the superclass audio.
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
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

/**
 * Implements the playback URL callback so that createAudio can pass this object to AudioFfmpeg,
 * which can then ask getRtspPlaybackUrl for its stream address.
 */
public class CameraIps9xx extends CameraStubRtsp implements AudioFfmpeg.PlaybackUrlCallback
{ 
    public static final String CAMERA_IPS_9XX      = "IPS 9xx";
	
	public static final String CAMERA_IPS_EYE01W   = "IPS EYE01W";
	public static final String CAMERA_IPCC_H0102   = "IPCC-H01/02";
	public static final String CAMERA_DERICAM_H201 = "Dericam H201";
    public static final String CAMERA_DIGITUS_DN16027 = "Digitus DN-16027";
    public static final String CAMERA_DIGITUS_DN16036 = "Digitus DN-16036";
	
    /**
     * Snapshot path used by frame method 1 when the ffmpeg stream has no frame to give.
     */
    final static String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=0";
    
    /**
     * Capability value handed to the provider stub in CameraProvider.
     */
    final static int CAPABILITIES = 37149;
    
    /**
     * Extra buttons in display order; getExtraButtonLabel indexes this array, and the two OPTIONS
     * entries open the sub-lists returned by getExtraButtonList.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.PAN_HORZ,
        ExtraButtons.EXTRA_LABEL.PAN_VERT,
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
            ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
    };
    /**
     * Cached RTSP port, 0 until first looked up. Any value of 0 or below makes getRtspPort query
     * the camera again, so a camera that reports no port is asked on every call.
     */
    int _iRtspPort;
    /**
     * -1 means no frame method has succeeded yet; otherwise it holds 0, 1 or 2, whichever
     * getBitmapMethod last got a bitmap from.
     */
    int _iBitmapMethod = -1;
    /**
     * Provider that exposes one port override named "RTSP", which getRtspPort reads by that exact
     * name.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub 
    {
        public CameraProvider(String strMake,String strModel) { super(strMake, strModel,CAPABILITIES); }

        @Override public int getPortOverrideCount() { return 1; }
        @Override public String getPortOverrideName(int i) { return "RTSP"; }
        @Override public String getComment() {
            return "Enable prefer quality in More Options to use RTSP video.";
        }
        @Override public boolean isDvr() { return false; }
    }

    /**
     * Maps models sold under other makes onto the IPS 9xx driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[]{
    		new CameraProviderInterface.CompatibleMakeModel("DBPOWER","DBPOWER VA060K",CAMERA_IPS_9XX),
    		new CameraProviderInterface.CompatibleMakeModel("Xiaomi","Xiaomi Ants Xiaoyi",CAMERA_IPS_9XX),
    		new CameraProviderInterface.CompatibleMakeModel("Wanscam","Wanscam K54",CAMERA_IPS_9XX)
        };
    }

    public CameraIps9xx(CameraProviderInterface pInterface, String strUrlRoot, String strUsername,String strPassword) {
        super(pInterface,strUrlRoot, strUsername,strPassword);
    }

    /**
     * Returns the RTSP port, asking the camera only while the cache is not positive. It first
     * posts opType=get to netinfo.cgi and parses rtspport:"554" style text, which gives 554. Only
     * if that post returns null does it GET getnetinfo.cgi and parse rtspport="554" instead. A
     * parse failure gives -1.
     */
    int getRtspPort()
    {
       if (_iRtspPort <= 0)
       {
      	 String response = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/netinfo.cgi", 
            getUsername(), getPassword(), 15000, "opType=get"); 
         if (response != null)
         {
         String strPort = StringUtils.getValueBetween(response, "rtspport:\"", "\"");
           _iRtspPort = StringUtils.toint(strPort,-1);
         }
         else
         {
           response = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/getnetinfo.cgi", 
              getUsername(), getPassword(), 15000);
           String strPort = StringUtils.getValueBetween(response, "rtspport=\"", "\"");
           _iRtspPort = StringUtils.toint(strPort, -1);
         }

         // A positive user override wins over whatever the camera reported, but the camera is
         // still queried first.
         int iPort = StringUtils.toint(getPortOverrides().get("RTSP"),-1);
         if (iPort > 0)
           _iRtspPort = iPort;
       }
           
       return _iRtspPort;
    }
  
   @Override
   protected String getRtspUrl(int iWidth,int iHeight,boolean bForeground) 
   {
     int iPort = getRtspPort();
      // A negative port means no RTSP URL can be built, so null is returned to the caller.
      if (iPort < 0)
        return null;

      // Instance text is one-based with a default of 2. For example, "1" gives /ch0_0.h264, and a
      // missing instance gives /ch0_1.h264.
      int iCam = StringUtils.toint(m_strCamInstance, 2) - 1;

      // Switches the URL to RTSP on the looked-up port; convertHttpUrlToRtsp then puts the
      // credentials into it.
      String strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot +
        String.format("/ch0_%1$d.h264",iCam),iPort);

      return convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
    }

   // Tries the methods from the starting one down to 0 until one returns a bitmap;
   // the method that worked is then used on its own from then on.
   @Override
   public Bitmap getBitmap(int iWidth,int iHeight,boolean bForeground)
   {
      Bitmap bitmap = null;
      
      @SuppressWarnings("UnnecessaryLocalVariable")
      int iMethod = _iBitmapMethod;
      // A stored method from an earlier success is tried alone. If it fails, null is returned
      // without falling back, and _iBitmapMethod keeps its value.
      boolean bFirstMethodSpecified = iMethod >= 0;
      
      if (!bFirstMethodSpecified)
      {
        // prefer quality option: start with the RTSP stream
        if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
          iMethod = 2;
        else 
          iMethod = 1;
      }
        
      // Counting down from the start method: with prefer quality set, the order is 2 (RTSP), 1
      // (ffmpeg or JPEG), then 0 (RTSP again through the superclass); without it, the order is 1
      // then 0.
      while (iMethod >= 0 && bitmap == null)
      {
         bitmap = getBitmapMethod(iMethod, iWidth,iHeight,bForeground);
         if (bFirstMethodSpecified)
           break; // Only the first method for bFirstMethodSpecified case
         
        iMethod --;
      }
      
      return bitmap;
   }
   
   /**
    * Fetches one frame by method number; methods 0 and 2 take the same superclass RTSP path. Any
    * other number returns null and leaves _iBitmapMethod untouched.
    */
   public Bitmap getBitmapMethod(int iMethod, int iWidth,int iHeight,boolean bForeground)
   {
      Bitmap bitmapRet = null;

      if (iMethod == 1)
      {
         // last frame from the ffmpeg audio stream, else a jpeg snapshot
         bitmapRet = getLastFrameFromAudioFfmpeg();
         if (bitmapRet == null)
         {
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            // Scale-down factor for the snapshot request, chosen by whether the view is in the
            // foreground.
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bitmapRet = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(), iScaleDown);
         }
      }
      else if (iMethod == 0 || iMethod == 2)
      {
         bitmapRet = super.getBitmap(iWidth,iHeight,bForeground);

         // drop the stream so the next attempt reconnects
         if (bitmapRet == null)
         {
            super.lostFocus();
            super.logout();
         }
      }
           
      // Recording the method here also switches createAudio to the ffmpeg path once method 1 has
      // worked.
      if (bitmapRet != null)
        _iBitmapMethod = iMethod;
      return bitmapRet;
   }

    /**
     * Moves to a preset by posting ptz_cmd 16 with the preset number as data. Any non-null
     * response counts as success; the body is not checked.
     */
    @Override
    public boolean gotoPreset(int iPreset) {

        boolean bDone = false;

        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = "opType=set&cmd=ptz&ptz_cmd=16&protocol=1&band=2400&speed=16&addr=1&data=" + iPreset;

        if (WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strData) != null)
            bDone = true;

        return bDone;
    }
    
    /**
     * Stores the current position as a preset with ptz_cmd 14, judged successful on the same
     * non-null response rule as gotoPreset.
     */
    @Override
    public boolean setPreset(int iPreset) {

        boolean bDone = false;

        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = "opType=set&cmd=ptz&ptz_cmd=14&protocol=1&band=2400&speed=16&addr=1&data=" + iPreset;

        if (WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strData) != null)
            bDone = true;

        return bDone;
    }

    /**
     * Maps Left, Right, Up and Down to ptz_cmd 3, 4, 1 and 2. Any other direction leaves strData
     * null, so nothing is sent, downCmdStart is not called, and false is returned.
     */
    @Override
    public boolean panKeyDown(PanDirection direction)
    {
        boolean bDone = false;

        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = null;
        
        switch (direction)
        {
            case Left:  strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1",3); break;
            case Right: strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1",4); break;
            case Up:    strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1",1); break;
            case Down:  strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1",2); break;
        }

        if (strData != null)
        {
        	// downCmdStart and downCmdEnd bracket the post, and downCmdEnd receives the post's
        	// outcome.
        	downCmdStart();
            if (WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strData) != null)
                bDone = true;
        	downCmdEnd(bDone);
        }

        return bDone;
    }

    /**
     * Stops movement with ptz_cmd 5, the same stop command used for zoom and focus key-up.
     * upCmdStart(100) runs before the post, and no end call follows it.
     */
    @Override
    public boolean panKeyUp(PanDirection direction)
    {
        boolean bDone = false;

    	upCmdStart(100);

        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1";

        if (WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strData) != null)
            bDone = true;

        return bDone;
    }

    /**
     * Zoom IN posts ptz_cmd 11 and zoom OUT posts ptz_cmd 10, each with data=1, inside the same
     * start and end bracket used for panning.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    {
        boolean bDone = false;

        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = null;

        switch (zoom)
        {
            case IN : strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1",11); break;
            case OUT: strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1",10); break;
        }

        if (strData != null)
        {
        	downCmdStart();
        	bDone = true;
            if (WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strData) == null)
            	bDone = false;
        	downCmdEnd(bDone);
        }

        return bDone;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
    {
        boolean bDone = false;

    	upCmdStart(100);

        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1";

        if (WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strData) != null)
            bDone = true;

        return bDone;
    }
    
    /**
     * Builds the same kind of URL as getRtspUrl, but the instance defaults to 4, so a missing
     * instance gives /ch0_3.h264. It returns null when the port is negative.
     */
    @Override
    public String getRtspPlaybackUrl()
    {
       String strUrl = null;
       
       int iPort = getRtspPort();
       if (iPort >= 0)
       {
         int iCam = StringUtils.toint(m_strCamInstance,4) - 1;
      
         strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + String.format("/ch0_%1$d.h264",iCam),iPort);
         strUrl = convertHttpUrlToRtsp(strUrl,getUsername(),getPassword(),true,false);
       }
       
       return strUrl;
    }
    
    @Override
	public AudioStub createAudio() {
	  // The ffmpeg audio object is built only after frame method 1 has succeeded; in every other
	  // case the superclass audio is used.
	  if (_iBitmapMethod != 1)
		  return super.createAudio();
	  
	  int iCam = StringUtils.toint(m_strCamInstance,4) - 1; // assumes zero based
	  
	  AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
	  
	  // Video retrieval is enabled on every channel except index 3, which is also the default when
	  // no instance is set.
	  if (iCam != 3)
        audioFfmpeg.setRetrieveVideo(true);

	  return audioFfmpeg;
	}
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int which) {
      return ExtraButtons.getExtraButtonLabel(g_extraLabels,which);
    }

    /**
     * Returns the light sub-list for the LIGHT_OPTIONS label, the motion sub-list for
     * MOTION_OPTIONS, and null for any other label.
     */
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label)
    {
        return ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label) ? ExtraButtons.g_extraLabelsLight : ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label) ? ExtraButtons.g_extraLabelsMotion : null;
    }
    
    /**
     * Focus and pan buttons post a single ptz command. Light and motion buttons first read the
     * current settings and post a set request only when the state must change. If the state
     * already matches, the result is true whenever the read returned something. If a post is sent,
     * its result replaces bDone.
     */
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
        boolean bDone = false;
        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = null;

        switch (extraLabel) {
        case FOCUS_DECR: strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1",8); break;
        case FOCUS_INCR: strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1",9); break;
        case PAN_HORZ:   strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1",4); break;
        case PAN_VERT:   strData = String.format("opType=set&cmd=ptz&ptz_cmd=%1$d&protocol=1&band=2400&speed=16&addr=1&data=1",1); break;
        case LIGHT_OFF:
        case LIGHT_ON: {
            // Reads the current image settings, which the set request below must send back in
            // full.
            String response = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/getcmos.cgi?opType=get",getUsername(),getPassword(),15000);
            boolean bOn = ExtraButtons.EXTRA_LABEL.LIGHT_ON == extraLabel;
            if (response != null)
                bDone = true;

            // other_irswitch is 0 while the light is on
            boolean bIrSwitch = "1".equals(StringUtils.getValueBetween(response,"other_irswitch:\"","\""));
            // Example: for LIGHT_ON with other_irswitch "1", both flags are true, so a set request
            // with other_irswitch=0 is built; if the camera already reports "0", nothing is
            // posted.
            if (bIrSwitch == bOn)
            {
                // Each other field is copied unchanged from the get response into the set request.
                String other_flip = StringUtils.getValueBetween(response,"other_flip:\"","\"");
                String other_power = StringUtils.getValueBetween(response,"other_power:\"","\"");
                String other_brightness = StringUtils.getValueBetween(response,"other_brightness:\"","\"");
                String other_contrast = StringUtils.getValueBetween(response,"other_contrast:\"","\"");
                String other_saturation = StringUtils.getValueBetween(response,"other_saturation:\"","\"");
                String other_saturation_fine = StringUtils.getValueBetween(response,"other_saturation_fine:\"","\"");
                String other_hue = StringUtils.getValueBetween(response,"other_hue:\"","\"");
                String other_sharpness = StringUtils.getValueBetween(response,"other_sharpness:\"","\"");
                String other_wdr = StringUtils.getValueBetween(response,"other_wdr:\"","\"");
                String other_colorswitch = StringUtils.getValueBetween(response,"other_colorswitch:\"","\"");
                String other_irswitchLevel = StringUtils.getValueBetween(response,"other_irswitchLevel:\"","\"");

                // The set request goes to the same getcmos.cgi endpoint, with opType=set sent in
                // the body.
                strUrl = m_strUrlRoot + "/cgi-bin/getcmos.cgi";
                strData = String.format("opType=set&other_flip=%1$s&other_power=%2$s&other_brightness=%3$s&other_contrast=%4$s&other_saturation=%5$s&other_saturation_fine=%6$s&other_hue=%7$s&other_sharpness=%8$s&other_wdr=%9$s&other_colorswitch=%10$s&other_irswitch=%11$d&other_irswitchLevel=%12$s",
                        other_flip,other_power,other_brightness,other_contrast,other_saturation,other_saturation_fine,other_hue,other_sharpness,other_wdr,other_colorswitch,bOn ? 0 : 1,other_irswitchLevel);
            }

            break; }
        case MOTION_OFF:
        case MOTION_ON: {
            String response = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/getmd.cgi?opType=get",getUsername(),getPassword(),15000);
            boolean bOn = ExtraButtons.EXTRA_LABEL.MOTION_ON == extraLabel;
            if (response != null)
                bDone = true;
            // md_switch "1" is read as motion detection on; a post is built only when this differs
            // from the requested state.
            boolean bMotionOn = "1".equals(StringUtils.getValueBetween(response,"md_switch:\"","\""));
            if (bMotionOn != bOn) {

                // Level and interval are echoed back so that only the switch changes.
                String md_level = StringUtils.getValueBetween(response,"md_level:\"","\"");
                String md_interval = StringUtils.getValueBetween(response,"md_interval:\"","\"");

                strUrl = m_strUrlRoot + "/cgi-bin/getmd.cgi";
                strData = String.format("dev_num=1&opType=set&md_switch=%1$d&md_level=%2$s&md_interval=%3$s", bOn ? 1 : 0,md_level,md_interval);
            }

            break; }
        }

        if (strData != null)
            bDone = WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strData) != null;

        return bDone;
    }

    /**
     * Only the focus buttons send the ptz_cmd 5 stop on release. Pan and option buttons return
     * false and send nothing.
     */
    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {

        boolean bDone = false;

        String strUrl = m_strUrlRoot + "/cgi-bin/cmd.cgi";
        String strData = null;

        switch (extraLabel) {
        case FOCUS_DECR:
        case FOCUS_INCR: strData = "opType=set&cmd=ptz&ptz_cmd=5&protocol=1&band=2400&speed=16&addr=1"; break;
        }

        if (strData != null)
            if (WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strData) != null)
                bDone = true;

        return bDone;
    }

}
