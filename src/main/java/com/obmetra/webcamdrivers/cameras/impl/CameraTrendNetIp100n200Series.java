/*
 * Drives a family of HTTP network cameras. Foreground frames come from an MJPEG stream and other
 * frames from single JPEG snapshots, while pan/tilt, presets, relay, audio and the extra buttons
 * are form posts to CGI paths. getBitmap resolves the real URL root once through the HTTP 302
 * redirect helper and caches it in _strRealUrlRoot, and every control method builds its URL from
 * that cached root. The open stream (_s, _is, endMarker) is kept between foreground calls, and
 * lostFocus releases it. m_bUseMjpeg and _iMjpegMethod record which stream path to try next, or
 * whether to use snapshots.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebCamUtils.CreateSocketResponse;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CameraTrendNetIp100n200Series extends CameraInterface.Stub
  {
  public static final String CAMERA_AIRLINK_250 = "Airlink AIC250 Series";
  public static final String CAMERA_DLINK_DCS50X0 = "DLink DCS-50x0";
  public static final String CAMERA_DLINK_5009L = "DLink DCS-5009L";
  public static final String CAMERA_DLINK_5030L = "DLink DCS-5030L";
  public static final String CAMERA_DLINK_930 = "DLink DCS-930";
  public static final String CAMERA_DLINK_932 = "DLink DCS-932";
  public static final String CAMERA_MARMITEK_ROBOCAM8 = "Marmitek IP RoboCam 8";
  public static final String CAMERA_REPOTEC_370 = "Repotec RP-VP370";
  public static final String CAMERA_SPARKLAN_370 = "SparkLan CAS-370";
  public static final String CAMERA_TRENDNET_100_200_400 = "TRENDnet TV-IP100/200/400 Series";
  public static final String CAMERA_TRENDNET_501 = "TRENDnet TV-IP501";
  public static final String CAMERA_TRENDNET_600 = "TRENDnet TV-IP600W";
  public static final String CAMERA_TRENDNET_TVIP751 = "TRENDnet TV-IP751";
  public static final String CAMERA_TRENDNET_TVIP851 = "TRENDnet TV-IP851";
  public static final String CAMERA_TRENDNET_TVIP651 = "TRENDnet TV-IP551/651";
  
  
  /**
   * Capability bit set handed to every CameraProvider built for this driver.
   */
  static final int CAPABILITIES = 37391;  
  static final String URL_PATH_IMAGE = "/IMAGE.JPG";  
  static final String URL_PATH_MJPEG1 = "/MJPEG.CGI";
  static final String URL_PATH_MJPEG2 = "/VIDEO.CGI";
                             
  /**
   * Default part boundary, used when the stream's response headers supply none.
   */
  static final byte[] END_MARKER = "--vid".getBytes();  
  
  /**
   * Top-level extra buttons; each one opens a sub-list chosen by getExtraButtonList.
   */
  static final EXTRA_LABEL[] g_extraLabels = { EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.TRIGGER_OPTIONS, EXTRA_LABEL.LIGHT_OPTIONS, EXTRA_LABEL.MOTION_OPTIONS };
  static final EXTRA_LABEL[] g_extraLabelsPatrol = { EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP };
  static final EXTRA_LABEL[] g_extraLabelsTrigger = { EXTRA_LABEL.TRIGGER_OFF, EXTRA_LABEL.TRIGGER_ON };
  static final EXTRA_LABEL[] g_extraLabelsLight = { EXTRA_LABEL.LIGHT_OFF, EXTRA_LABEL.LIGHT_ON, EXTRA_LABEL.LIGHT_AUTO };
        
  public static class CameraProvider extends CameraProviderInterface.ClassStub 
    {
    /**
     * Each make/model string of this family gets a provider with the same capabilities; the
     * per-model behaviour comes from comparing that string in setPreset and panKeyDown.
     */
    public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
    
    @Override
    public String getComment() { return "Might require admin account for audio and ptz control."; }
    }
        
  /**
   * Together with _iMjpegMethod, these form a small state machine: first MJPEG.CGI, then snapshots
   * after a failure, then one retry with VIDEO.CGI after a snapshot succeeds.
   */
  boolean m_bUseMjpeg = true;
  int _iMjpegMethod = 1;
  CreateSocketResponse _s;
  InputStream _is;
  byte[] endMarker;
  String _strRealUrlRoot;
  /**
   * Set after the first IR LED command posts manual day/night mode, so later presses skip that
   * post. LIGHT_AUTO clears it.
   */
  boolean _bSetDayNightManual;
  /**
   * Maps further make/model names onto model strings of this class, so they take the same
   * per-model branches.
   */
  public static CompatibleMakeModel[] getCompatibleMakeModels() 
    {
    return new CompatibleMakeModel[] { 
        new CompatibleMakeModel("Pearl", "Pearl PE5808-1120", CAMERA_REPOTEC_370),
        new CompatibleMakeModel("Keebox", "Keebox IPC1000WI", CAMERA_REPOTEC_370),    
        new CompatibleMakeModel("DLink", "DLink DCS-5020", CAMERA_DLINK_DCS50X0),
        new CompatibleMakeModel("DLink", "DLink DCS-5010", CAMERA_DLINK_DCS50X0),
        new CompatibleMakeModel("DLink", "DLink DCS-933", CAMERA_DLINK_932),
        new CompatibleMakeModel("DLink", "DLink DCS-5025", CAMERA_DLINK_DCS50X0)
    };
    }
  
  public CameraTrendNetIp100n200Series(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
    {
    super(cpi, strUrlRoot, strUsername, strPassword);
    }


  @Override
  public android.graphics.Bitmap getBitmap(int iWidth, int iHeight,boolean bForeground)
  {
    // The redirect lookup repeats on each call until it yields a root; while it is null, no frame
    // is fetched.
    if(_strRealUrlRoot == null)
    {
      _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
    }
    if(_strRealUrlRoot == null)
    {
      return(null);
    }

    android.graphics.Bitmap bmp = null;
    if(bForeground && m_bUseMjpeg)
    {      
      boolean bCanTryFallback = true;
      // A stream is opened only when none is held, so bCanTryFallback stays true only for a
      // freshly opened stream.
      if(_s==null)
      {
        String strUrlMjpeg = _strRealUrlRoot + (_iMjpegMethod == 1 ? URL_PATH_MJPEG1 : URL_PATH_MJPEG2);
        try
        {
          _s = WebCamUtils.createSocketResponse(strUrlMjpeg, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
          _is = _s.getInputStream();
          endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
        }
        catch(Exception e)
        {
          Log.d(TAG, "create mjpeg connection failed", e);
        }
      }
      else
      {
        // A read failure on a stream that had already been working just closes it; the next call
        // reopens the same path instead of falling back.
        bCanTryFallback = false;
      }
      if(_s!=null)
      {
        int iSampleSize = getScaleState().getScaleDown(bForeground);
        try
        {
          bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iSampleSize,endMarker,null,0);
        }
        catch(Exception e)
        {
        }
        // Closing on an interrupt as well as on a failed read means the socket is never left open
        // for a thread that is stopping.
        if(bmp == null || Thread.currentThread().isInterrupted())
        {
          lostFocus();
        }
      }
      // Example: MJPEG.CGI fails on first open, so m_bUseMjpeg becomes false and the recursive
      // call takes the snapshot branch. That recursion stops after one level because the flag is
      // now false.
      if(bCanTryFallback && bmp == null)
      {
        m_bUseMjpeg = false;
        if(!Thread.currentThread().isInterrupted())
        {
          return(getBitmap(iWidth, iHeight, bForeground));
        }
      }
    }
    else
    {
      // Any held stream is closed before a snapshot, so switching to the background does not keep
      // the MJPEG socket open.
      lostFocus();
      String strUrlImage = _strRealUrlRoot + URL_PATH_IMAGE;
      int iSampleSize = getScaleState().getScaleDown(bForeground);
      bmp = WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), iSampleSize);
      // After a good snapshot while still on method 1, MJPEG is re-enabled with VIDEO.CGI. If that
      // path also fails, _iMjpegMethod stays 2, so this condition never fires again and snapshots
      // stay in use.
      if(bmp != null && !m_bUseMjpeg && _iMjpegMethod == 1)
      {
        m_bUseMjpeg = true;
        _iMjpegMethod = 2;
      }
    }
    return(bmp);
  }    
    
  
  @Override
  public void lostFocus()
    {
    CloseUtils.close(_is);
    _is = null;
    WebCamUtils.close(_s);
    _s = null;
    super.lostFocus();
    }
   
  
  @Override
  public boolean gotoHomePosition()
    {    
    String strPostText = "PanTiltPresetPositionMove=0";
    // Preset 0 stands for the home position; the result of the post is not checked.
    WebCamUtils.postWebCamTextManual(_strRealUrlRoot + "/PANTILTCONTROL.CGI", getUsername(), getPassword(), 15000, strPostText);
    return(true);
    }

  
  @Override
  public boolean gotoPreset(int iIndex)
    {    
    String strPostText = "PanTiltPresetPositionMove=" + iIndex;
    WebCamUtils.postWebCamTextManual(_strRealUrlRoot + "/PANTILTCONTROL.CGI", getUsername(), getPassword(), 15000, strPostText);
    return(true);
    }

  @Override
  public boolean setPreset(int iIndex)
    {    
    boolean bRet = true;
    
    // This model stores a preset only with explicit coordinates, so its current pan and tilt are
    // first read from the MJPEG stream.
    if(CAMERA_TRENDNET_TVIP651.equals(getProvider().getCameraMakeModel()))
    {
      bRet = false;
    
      int iPanPos = -1;
      int iTiltPos = -1;    
      
      Socket s = null;
      try
      {
        s =  WebCamUtils.createSocketManual(_strRealUrlRoot + URL_PATH_MJPEG1, getUsername(), getPassword(), null, 15000, (String)null);      
        // The HTTP response headers are skipped so that the next read returns the first part
        // header, which carries the position text.
        WebCamUtils.readResponseHeaders(s.getInputStream());
        
        String strPanPosTiltPos = WebCamUtils.readMjpegHeader(s.getInputStream());
        // The text between "PT_" and the carriage return holds pan and tilt joined by an
        // underscore. The part before the underscore becomes pan and the part after becomes tilt,
        // with -1 when a part does not parse.
        strPanPosTiltPos = StringUtils.getValueBetween(strPanPosTiltPos,"PT_","\r");
  
        iPanPos = StringUtils.toint(StringUtils.getValueBetween(strPanPosTiltPos,null,"_"), -1);
        iTiltPos = StringUtils.toint(StringUtils.getValueBetween(strPanPosTiltPos,"_",null), -1);            
      }
      catch(Exception e)
      {
        
      }
      finally
      {
        CloseUtils.close(s);
      }
      
      // The preset is posted only when both coordinates were read; otherwise the method returns
      // false.
      if(iPanPos >= 0 && iTiltPos >= 0)
      {
        String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
        String strPostData = "PanTiltHorizontal=" + iPanPos + "&PanTiltVertical=" + iTiltPos + "&SetName=" + iIndex + "&SetPosition=" + iIndex;
        WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostData);
        
        bRet = true;
      }
    }
    else
    {
      String strUrl = _strRealUrlRoot + "/setControlPanTilt";
      // The same index fills both the position slot and its name.
      String strPostData = String.format("SetCurrentPosition=%1$d&SetName=%1$d",iIndex);
      WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostData);
    }
    return(bRet);
    }

  
  @Override
  public boolean panKeyDown(PanDirection panDir)
    {
    boolean bRet;
    
    String strPostData = null;
    
    int iStep = 1;
    String strProdCode = getProvider().getCameraMakeModel();
    // These three model strings move 5 units per key press, while all other models move 1.
    if(CAMERA_DLINK_DCS50X0.equals(strProdCode) || 
       CAMERA_TRENDNET_TVIP651.equals(strProdCode) || 
       CAMERA_DLINK_5009L.equals(strProdCode))
    {
      iStep = 5;
    }
    
    String strUrl = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
    switch(panDir)
      {
      case Left:
        // The PanTiltSingleMove codes are 3 for left, 5 for right, 1 for up and 7 for down. The
        // step value is sent for both axes.
        strPostData = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=3",iStep, iStep);
        break;
      case Right:
        strPostData = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=5",iStep, iStep);
        break;
      case Up:
        strPostData = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=1",iStep, iStep);
        break;
      case Down:
        strPostData = String.format("PanSingleMoveDegree=%1$d&TiltSingleMoveDegree=%2$d&PanTiltSingleMove=7",iStep, iStep);
        break;
      }

    // A direction outside the four cases leaves the body null, so nothing is posted and false is
    // returned.
    if(strPostData != null)
      {
      WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),15000, strPostData);
      bRet = true;
      }
    else
      {
      bRet = false;
      }

    return(bRet);
    }
  
  @Override
  public boolean setRelay(int iIndex, boolean bOn)
    {    
    // Every call switches Trigger1, whatever the index.
    String strPostData = "Trigger1=" + (bOn ? "1" : "0"); 
    
    String strUrl = _strRealUrlRoot + "/IOCONTROL.CGI";
    String strRet = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),15000, strPostData);
    // Success means only that the post returned response text.
    return(strRet != null);
    }
  
  
  @Override
  public AudioStub createAudio()
    {
    String strUrl = _strRealUrlRoot + "/audio.cgi";
    return(new AudioWavePcm(strUrl, getUsername(), getPassword()));
    }

  
  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) 
    {
    // Looks the index up in the four top-level option groups.
    return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex));
    }

  
  @Override
  public EXTRA_LABEL[] getExtraButtonList(String strLabel) 
    {
    EXTRA_LABEL[] ret = null;
    // Each group label maps to its sub-button array; an unrecognised label gives null.
    if(EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
      {
      ret = g_extraLabelsPatrol;
      }
    else if(EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
      {
      ret = g_extraLabelsTrigger;
      }
    else if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
      {
      ret = g_extraLabelsLight;
      }
    else if(EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
      {
      ret = ExtraButtons.g_extraLabelsMotion;
      }
    return(ret);
    }
  
  String getSessionIfPossible(String strUrl)
    {
    String strSession = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    // Takes the value of the SessionKey form field from the page; callers treat null as "no
    // session" and then send no key.
    strSession = StringUtils.getValueBetween(strSession, "name=\"SessionKey\" value=\"", "\"");
    return(strSession);
    }
  
  @Override
  public boolean extraButtonKeyDown(EXTRA_LABEL label) 
    {
    boolean ret = false;
    
    String strUrlPost = null;
    String strPageReferer = null;
    String strPostTextAppend = null;
    String strSession = null;
    // Each case only sets the target URL, an optional Referer page, an optional session key and
    // the form body. One post at the end sends them all.
    switch(label) 
      {
      case PATROL:
        strPostTextAppend = "PanTiltSwingMode=2";
        strUrlPost = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
        break;
      case STOP:
        strUrlPost = _strRealUrlRoot + "/PANTILTCONTROL.CGI";
        strPostTextAppend = "PanTiltSwingMode=0";
        break;
        
      case TRIGGER_OFF:
      case TRIGGER_ON:
        strUrlPost = _strRealUrlRoot + "/IOCONTROL.CGI";
        strPostTextAppend = "Trigger2=" + (label == EXTRA_LABEL.TRIGGER_OFF ? "0" : "1");
        break;
        
      case LIGHT_OFF:
      case LIGHT_ON:
        {      
        strPageReferer = _strRealUrlRoot + "/night.htm";
        strSession = getSessionIfPossible(strPageReferer);
        // Example: the first LIGHT_ON press posts DayNightMode=1 and then IRLed=1, while a second
        // press posts only IRLed=1.
        if(!_bSetDayNightManual)
          {
          String strUrlSetDayNight = _strRealUrlRoot + "/setDayNightMode";
          String strPostText = "ReplySuccessPage=night.htm&ReplyErrorPage=errrnght.htm&DayNightMode=1&ConfigDayNightMode=Save";
          if(strSession != null)
            {
            strPostText = String.format("SessionKey=%1$s&%2$s", strSession,strPostText);
            }
          List<Header> liHeaders = null;
          if(strPageReferer != null)
            {
            liHeaders = new ArrayList<Header>();
            liHeaders.add(new Header("Referer", strPageReferer));
            }
          WebCamUtils.postWebCamTextManual(strUrlSetDayNight, getUsername(), getPassword(), liHeaders, 15000, strPostText, null);
          
          _bSetDayNightManual = true;
          }
        
        strPageReferer = _strRealUrlRoot + "/home.htm";
        strUrlPost = _strRealUrlRoot + "/nightmodecontrol.cgi";
        strPostTextAppend = "IRLed=" + (label == EXTRA_LABEL.LIGHT_OFF ? "0" : "1");
        // The session key belongs to the night page, so it is cleared: the IR LED post goes
        // without a key and with the home page as Referer.
        strSession = null;
        }
        break;
      case LIGHT_AUTO:
        strPageReferer = _strRealUrlRoot + "/night.htm";
        strSession = getSessionIfPossible(strPageReferer);
        strUrlPost = _strRealUrlRoot + "/setDayNightMode";
        strPostTextAppend = "ReplySuccessPage=night.htm&ReplyErrorPage=errrnght.htm&DayNightMode=0&ConfigDayNightMode=Save";
        // Clearing the flag makes the next LIGHT_ON or LIGHT_OFF press post manual mode again
        // before it switches the LED.
        _bSetDayNightManual = false;
        break;
        
      case MOTION_OFF:
      case MOTION_ON:
        {
        strPageReferer = _strRealUrlRoot + "/motion.htm";
        strSession = getSessionIfPossible(strPageReferer);
        strUrlPost = _strRealUrlRoot + "/setSystemMotion";
        boolean bOn = (label == EXTRA_LABEL.MOTION_ON);
        strPostTextAppend = String.format("ReplySuccessPage=motion.htm&ReplyErrorPage=motion.htm&MotionDetectionEnable=%1$d&ConfigSystemMotion=Save",(bOn ? 1 : 0)) ;
        }
        break;
      default:
        break;
      }
  
    // Labels with no case leave the body null, so nothing is posted and the method returns false.
    // Otherwise it returns true without checking the response.
    if(strPostTextAppend != null)
      {
      List<Header> liHeaders = null;
      if(strPageReferer != null)
        {
        liHeaders = new ArrayList<Header>();
        liHeaders.add(new Header("Referer", strPageReferer));
        }
      
      String strPostData = strPostTextAppend;
      if(strSession != null)
        {
        strPostData = String.format("SessionKey=%1$s&%2$s", strSession,strPostData);
        }

      WebCamUtils.postWebCamTextManual(strUrlPost, getUsername(), getPassword(), liHeaders, 15000, strPostData, null);
      
      ret = true;
      }
  
    return(ret);
    } 
  }
