/*
 * Drives a camera over its HTTP XML interface using a session ID. getSessionId logs in once and
 * caches the ID from the login response headers, and every other request carries that ID.
 * getRtspUrl reads the streaming-channel list to build an RTSP URL for the channel picked in the
 * Ch.# field, while presets, pan/tilt/zoom and focus are sent as GETs on XML pages. Key-down
 * methods start a continuous move at speed 50, and key-up methods send a zero speed to stop it.
 * logout ends the session on the camera and clears the cached ID, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraCiscoCivsIpc6020 extends CameraStubRtsp {
  static final int CAPABILITIES = 4381;
  public static final String CAMERA_CISCO_CIVS_IPC_CAM = "Cisco CIVS-IPC Camera";
  String _strSessionId;
  /**
   * Filled in order with the channel ID, the channel name and the session ID; getRtspUrl puts the
   * URL root in front and then rewrites the result into an RTSP URL.
   */
  static final String URL_PATH_RTSP = "/StreamingSetting?version=1.0&ChannelID=%1$s&ChannelName=%2$s&action=getRTSPStream&sessionID=%3$s";

  /**
   * getExtraButtonLabel looks buttons up by index in this array, so the order decides which button
   * position gets which focus action.
   */
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
    ExtraButtons.EXTRA_LABEL.FOCUS_INCR
  };

  public static class CameraProvider extends CameraProviderInterface.ClassStub {
    public CameraProvider(String strMake, String strModel) {
      super(strMake, strModel, CAPABILITIES);
    }
    public boolean isDvr() { return false; }
    public String getComment() { return "Enter H264 stream number in Ch.# field. Lower resolution/framerate if audio/video stutters."; }

    /**
     * One override slot, labelled RTSP for any index; getRtspUrl reads its value under the key
     * RTSP and uses it instead of the camera-reported port when it is positive.
     */
    public int getPortOverrideCount() {
      return 1;
    }

    public String getPortOverrideName(int i) {
      return "RTSP";
    }    
  }
  
  public CameraCiscoCivsIpc6020(CameraProviderInterface provider, String strUrlRoot, String strUsername,
    String strPassword) {
    super(provider, strUrlRoot, strUsername, strPassword);
    _iSkipInitialVisibleFrames = 10;
  }
  
  /**
   * Logs in on first use and caches the ID; if the sessionID header is missing the field stays
   * null, so each later call tries the login again and callers treat null as failure.
   */
  String getSessionId() {
    if (_strSessionId == null) {
      String strUrl = m_strUrlRoot +
        String.format("/System.xml?version=1.0&action=login&userName=%1$s&password=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
      // session id is returned in the login response headers
      _strSessionId = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(strUrl, null, null, null, null), "sessionID");
    }
    return _strSessionId;
  }
  
  @Override
  protected String getRtspUrl(int iForcedWidth, int iForcedHeight, boolean bForeground) {
    String strSessionId = getSessionId();
    String strRet = null;
    if (strSessionId != null) {
      // Ch.# is 1-based and defaults to 1 when it can't be parsed; e.g. "2" becomes index 1 and
      // selects the second StreamingChannelEntry.
      int iCamIndex = StringUtils.toint(m_strCamInstance, 1);
      iCamIndex--;
      String strXml = WebCamUtils.loadWebCamTextManual(
        m_strUrlRoot + 
        String.format("/StreamingSetting.xml?version=1.0&sessionID=%1$s&action=get", strSessionId), null, null, 15000);
      int iIndexOf = StringUtils.indexOf(strXml, "<StreamingChannelEntry>", 0, true);
      int iChannelCount = 0;
      while (iIndexOf > 0) {
        if (iChannelCount == iCamIndex) {
          // Cuts the XML at the matched entry so the value lookups below read that entry's fields
          // rather than an earlier one's.
          strXml = strXml.substring(iIndexOf);
          String strId = StringUtils.getValueBetween(strXml, "<channelID>", "<");
          String strName = StringUtils.getValueBetween(strXml, "<channelName>", "<");
          String strRtspPort = StringUtils.getValueBetween(strXml, "<rtspPortNo>", "<");
          int iRtspPort = -1;
          // A positive RTSP override wins; otherwise the entry's rtspPortNo is used, and -1 means
          // no usable port. E.g. with no override and rtspPortNo 554 the port is 554.
          int iRtspPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
          if (iRtspPortOverride > 0)
            iRtspPort = iRtspPortOverride;
          else
            iRtspPort = StringUtils.toint(strRtspPort, -1);
          if (!StringUtils.isEmpty(strId) && !StringUtils.isEmpty(strName) && iRtspPort > 0) {
            strRet = m_strUrlRoot + 
              String.format(URL_PATH_RTSP, strId, strName, strSessionId);
            // The HTTP URL is first given the chosen port, then turned into an RTSP URL that
            // carries the username and password.
            strRet = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRet, iRtspPort);
            strRet = convertHttpUrlToRtsp(strRet, getUsername(), getPassword(), true, false);
          }
          // Stops at the requested entry whether or not a URL could be built from it.
          break;
        }
        
        iIndexOf = StringUtils.indexOf(strXml, "<StreamingChannelEntry>", iIndexOf, true);
        iChannelCount++;
      }
    }
    return strRet;
  }
  /**
   * Preset cache of (name, ID) pairs in the order the camera lists them, filled once by
   * getPresets.
   */
  Tuple<String,String>[] _arrPresetNames = null;  
  int _iValidPresetNames = 0;
  
  /**
   * Loads up to 15 PresetEntry elements on the first successful fetch, then returns the cache
   * without asking the camera again. A missing session or a failed fetch returns null and leaves
   * the cache unset, so the next call retries. Slots past the last entry found stay null.
   */
  Tuple<String,String>[] getPresets() {
    if (_arrPresetNames == null) {
      String strSessionId = getSessionId();
      if (strSessionId == null)
        return null;
      final String strXml = WebCamUtils.loadWebCamTextManual(
        m_strUrlRoot + 
        String.format("/PresetSetting.xml?version=1.0&sessionID=%1$s&action=get", strSessionId), null, null, 15000);
      if (strXml != null) {
        _arrPresetNames = new Tuple[15];
        int iIndexOf = StringUtils.indexOf(strXml, "<PresetEntry>", 0, true);
        int iCount = 0;
        while (iCount < _arrPresetNames.length && iIndexOf > 0) {
          String strTemp = strXml.substring(iIndexOf);
          String strName = StringUtils.getValueBetween(strTemp, "<presetName>", "<");
          String strPresetId = StringUtils.getValueBetween(strTemp, "<presetID>", "<");
          _arrPresetNames[iCount] = new Tuple<String,String>(strName, strPresetId);
            
          _iValidPresetNames++;
          
          iIndexOf = StringUtils.indexOf(strXml, "<PresetEntry>", iIndexOf, true);
          iCount++;
        }
      }
    }
    return _arrPresetNames;
  }

  /**
   * Preset numbers are 1-based: preset 3 reads slot 2. Numbers above 15 give null, as does a slot
   * with no entry.
   */
  Tuple<String,String> getPresetNameAndId(int iPresetNumber) {
    Tuple<String,String>[] arr = getPresets();
    if (arr != null) {
      iPresetNumber--;
      if (iPresetNumber < arr.length)
        return (arr[iPresetNumber]);
    }
    return null;
  }
  
  @Override
  public boolean gotoPreset(int iPresetNumber) {
    Tuple<String,String> name_id = getPresetNameAndId(iPresetNumber);
    // Calling getSessionId here makes sure _strSessionId is set before it goes into the URL; the
    // name is URL-encoded for the query and the ID is passed as read.
    if (name_id != null && !StringUtils.isEmpty(name_id.get2()) && getSessionId() != null) {
      String strXml = WebCamUtils.loadWebCamTextManual(
        m_strUrlRoot + 
        String.format("/PresetSetting.xml?version=1.0&sessionID=%1$s&action=goto&presetName=%2$s&presetID=%3$s", _strSessionId, EncodingUtils.urlEncode(name_id.get()), name_id.get2()), getUsername(), getPassword(), 15000);
      // Any response body counts as success; the returned XML is not checked.
      if (strXml != null) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public boolean panKeyDown(PanDirection pan) {
    boolean bRet = false;
    String strSessionId = getSessionId();
    if (strSessionId == null)
      return false;
    String strUrl = null;
    // Up and Down set tilt to ±50 and Left and Right set pan to ±50; any other direction leaves
    // the URL null and returns false. The session ID fills %1$s just before the request.
    switch (pan) {
    case Down:
      strUrl = m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=-50&zoom=0";
      break;
    case Left:
      strUrl = m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=-50&tilt=0&zoom=0";
      break;
    case Right:
      strUrl = m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=50&tilt=0&zoom=0";
      break;
    case Up:
      strUrl = m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=50&zoom=0";
      break;
    }
    if (strUrl != null) {
      String strXml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, strSessionId), getUsername(), getPassword(), 15000);
      if (strXml != null)
        bRet = true;
    }
    
    return bRet;
  }
  @Override
  public boolean panKeyUp(PanDirection pan) {
    boolean bRet = false;
    String strSessionId = getSessionId();
    if (strSessionId == null)
      return false;
    // Zero pan, tilt and zoom stops the running continuous move, whichever direction was pressed.
    String strUrl = 
        m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=0";
    String strXml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, strSessionId), getUsername(), getPassword(), 15000);
    if (strXml != null)
      bRet = true;
    
    return bRet;
  }
  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
    boolean bRet = false;
    String strSessionId = getSessionId();
    if (strSessionId == null)
      return false;
    String strUrl = null;
    // IN sends zoom 50 and OUT sends zoom -50, with pan and tilt at zero.
    switch (zoom) {
    case IN:
      strUrl = m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=50";
      break;
    case OUT:
      strUrl = m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=-50";
      break;
    }
    if (strUrl != null) {
      String strXml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, strSessionId), getUsername(), getPassword(), 15000);
      if (strXml != null)
        bRet = true;
    }
    
    return bRet;
  }
  @Override
  public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
    boolean bRet = false;
    String strSessionId = getSessionId();
    if (strSessionId == null)
      return false;
    String strUrl = 
        m_strUrlRoot + 
        "/PTZData.xml?version=1.0&sessionID=%1$s&action=continous&pan=0&tilt=0&zoom=0";
    String strXml = WebCamUtils.loadWebCamTextManual(String.format(strUrl, strSessionId), getUsername(), getPassword(), 15000);
    if (strXml != null)
      bRet = true;
    
    return bRet;
  }
  @Override
  public void logout() {
    // Contacts the camera only when a session was opened; clearing the ID makes the next request
    // log in again.
    if (_strSessionId != null) {
      WebCamUtils.loadWebCamTextManual(
          m_strUrlRoot + 
          String.format("/System.xml?version=1.0&action=logout&sessionID=%1$s", _strSessionId), null, null, 15000);
      _strSessionId = null;
    }
    super.logout();
  }

  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
    return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
  }
  
  /**
   * Holds the autofocus state this instance last sent. It starts true, so the first manual focus
   * press always turns autofocus off on the camera.
   */
  boolean _bAutoFocus = true;
  
  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
    if (getSessionId() == null)
      return false;
    String strUrl = null;
    switch (label) {
    // Turns autofocus back on, with digital zoom off in the same request, and sets the flag so a
    // later manual press switches autofocus off again.
    case AUTO_FOCUS:
      strUrl = m_strUrlRoot +        
        String.format("/PTZSetting.xml?version=1.0&sessionID=%1$s&action=set&enableDigitalZoom=0&enableAutoFocus=1", _strSessionId);
      _bAutoFocus = true;
      break;
    case FOCUS_DECR:
    case FOCUS_INCR:
      // manual focus requires auto focus to be switched off first
      if (_bAutoFocus) {
        WebCamUtils.loadWebCamTextManual(
          m_strUrlRoot +        
          String.format("/PTZSetting.xml?version=1.0&sessionID=%1$s&action=set&enableDigitalZoom=0&enableAutoFocus=0", _strSessionId), null, null, 15000);
        _bAutoFocus = false;
      }
      // FOCUS_DECR drives focus at -50 and FOCUS_INCR at +50 until key-up sends 0.
      int iAmount = 0;
      if (label == ExtraButtons.EXTRA_LABEL.FOCUS_DECR)
        iAmount = -50;
      else
        iAmount = 50;
      strUrl = 
        m_strUrlRoot +        
          String.format("/FocusData.xml?version=1.0&sessionID=%1$s&action=focus&focus=%2$d", _strSessionId, iAmount);
      break;
    }
    if (strUrl != null) {
      String strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      return (strXml != null);
    }
    
    return false;
  }

  @Override
  public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
    if (getSessionId() == null)
      return false;
    // Sent for every label, including AUTO_FOCUS; a zero focus speed stops a running manual focus
    // move.
    String strUrl = 
      m_strUrlRoot +        
      String.format("/FocusData.xml?version=1.0&sessionID=%1$s&action=focus&focus=0", _strSessionId);
    String strXml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    return (strXml != null);
  }

}
