/*
 * Drives an RTSP-streaming PTZ camera over HTTP form requests. getRtspUrl picks a stream path from
 * the channel field and a port from the RTSP override, then hands the URL to the RTSP base class.
 * Background bitmaps first try a JPEG snapshot and switch to the stream for good once a snapshot
 * fails, latched in _bIgnoreJpeg. Pan, zoom, focus, iris and preset calls each build a form URL,
 * choosing one of two command sets by _iPtzType, and report success when the text request returns
 * non-null. Light and day/night buttons go through getIrSetUrl, which reads the current IR
 * settings and rewrites only the changed fields.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Map;

public class CameraWodseeWip200Rtsp extends CameraStubRtsp 
{
	public static final String CAMERA_IPCC_9610_RTSP = "IPCC-9610 (rtsp)";
	public static final String CAMERA_3S_SECURITY_N5018_RTSP = "3S Security N5018 (rtsp)";
	
	/**
	 * Describes the model to the app: not a DVR, one port override labelled RTSP that getRtspUrl
	 * reads back through getPortOverrides(), and a hint that the Ch.# field selects the stream.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strMakeModel)
		{
			super(strMake, strMakeModel, CAPABILITIES);
		}
		

		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field.";
					
		}
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		/**
		 * Every index yields "RTSP", in line with the override count of 1; this name is also the
		 * map key getRtspUrl looks up.
		 */
		@Override
		public String getPortOverrideName(int iIndex) 
		{
			return "RTSP";
		}		
	}
	
	
	public CameraWodseeWip200Rtsp(CameraProviderInterface cameraClass, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cameraClass, strUrlRoot, strUsername, strPassword);
	}
	/**
	 * Capability flags handed to the provider's base class in its constructor.
	 */
	static final int CAPABILITIES = 37149;
	
	/**
	 * The Ch.# field is parsed with 2 as the fallback and then reduced by one, so only an entry of
	 * 1 gives channel 0 and the major stream. An empty field or any other number gives the minor
	 * stream. Example: "1" gives iChannel 0 and the path /1/h264major, while "3" gives 2 and
	 * /1/h264minor.
	 */
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) 
	{
		int iChannel = StringUtils.toint(m_strCamInstance, 2) - 1;
		
		String strPath = String.format(URL_PATH_RTSP, iChannel == 0 ? "h264major" : "h264minor");		
		String strUrl = m_strUrlRoot + strPath;
		
		// A missing or non-numeric RTSP override falls back to DEFAULT_PORT before the port is
		// written into the URL.
		Map map = getPortOverrides();
		int iRtspPort = StringUtils.toint((String)map.get("RTSP"), DEFAULT_PORT);
		strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
		
		return CameraStubRtsp.convertHttpUrlToRtsp(strUrl,
				getUsername(), getPassword(), true, false
						);
		
	}
	
	/**
	 * Set once the snapshot URL returns no bitmap and never cleared in this class, so from then on
	 * every background frame for this object comes from the RTSP stream.
	 */
	boolean _bIgnoreJpeg = false;
	
	/**
	 * %1$s becomes h264major or h264minor, giving for example /1/h264major.
	 */
	static final String URL_PATH_RTSP = "/1/%1$s";

	/**
	 * Snapshot path, stored encoded and decoded once when the class loads.
	 */
	final static String URL_PATH_IMAGE = EncodingUtils.decodeVar("_.-*U2I4Yfelg5UzALNFUsG2hJPF8oUzxIP0Iu");
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) 
	{
		// Foreground requests skip the snapshot and always go to the stream.
		if (bForeground == false)
		{
			if (_bIgnoreJpeg == false)
			{
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				// The scale-down factor for background mode comes from the shared scale state and
				// is passed to the JPEG loader.
				int iScaleDownJpeg = getScaleState().getScaleDown(bForeground);
				
				Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDownJpeg);
				if (bm != null)
					return bm;
				
				// snapshot not supported, use the rtsp stream from now on
				_bIgnoreJpeg = true;
			}
		}
		// Foreground calls, and background calls after a failed snapshot, fall through to the RTSP
		// base implementation.
		return super.getBitmap(iWidth, iHeight, bForeground);
	}
	
	/**
	 * Presets are 1-based for the user but presetNum is 0-based, so preset 1 sends presetNum=0.
	 * flag=4 here and flag=3 in setPreset are the only difference between recalling and storing.
	 * Success means only that some text came back within 15 s.
	 */
	@Override
	public boolean gotoPreset(int iPreset) 
	{
		String strUrl = m_strUrlRoot + "/form/presetSet?flag=4&existFlag=1&language=cn&presetNum=" + (iPreset - 1);
		boolean bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		return bResponse;
	}
	
	@Override
	public boolean setPreset(int iPreset) 
	{
		String strUrl = m_strUrlRoot + "/form/presetSet?flag=3&existFlag=1&language=cn&presetNum=" + (iPreset - 1);
		boolean bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		return bResponse;
	}

	/**
	 * Selects the command set. 2 uses /form/setPTZCfg with pan and tilt speed 1, and any other
	 * value uses /form/PTZSet with speed 2. It starts at 2, and nothing in this class changes it.
	 */
	int _iPtzType = 2;
	
	/**
	 * Up, Down, Left and Right send commands 1 to 4 in both command sets, and movement continues
	 * until panKeyUp sends command 0. A direction outside the switch leaves strUrl null and
	 * returns false without a request.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		String strUrl = null;
		if (_iPtzType == 2)
		{
			switch (pan)
			{
			case Left: strUrl = m_strUrlRoot + "/form/setPTZCfg?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0"; break;
			case Right: strUrl = m_strUrlRoot + "/form/setPTZCfg?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0"; break;
			case Up: strUrl = m_strUrlRoot + "/form/setPTZCfg?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0"; break;
			case Down: strUrl= m_strUrlRoot + "/form/setPTZCfg?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0"; break;
			}
		}
		else
		{
			switch (pan)
			{
			case Left: strUrl = m_strUrlRoot + "/form/PTZSet?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0"; break;
			case Right: strUrl = m_strUrlRoot + "/form/PTZSet?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0"; break;
			case Up: strUrl = m_strUrlRoot + "/form/PTZSet?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0"; break;
			case Down: strUrl = m_strUrlRoot + "/form/PTZSet?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0"; break;
			}
		}
		
		boolean bResponse;
		if (strUrl == null)
			bResponse = false;
		else
		{
			bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		}
		return bResponse;
	}
	
	/**
	 * Sends command 0 whatever the direction, so one stop serves every pan key; the zoom, focus
	 * and iris key-ups send the same command.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) 
	{
		String strUrl = null;
		if (_iPtzType == 2)
			strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
		else
			strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
	
		boolean bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		return bResponse;
	}

	/**
	 * IN sends command 13 and OUT command 14; the zoom runs until zoomKeyUp sends command 0. Any
	 * other value returns false without a request.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
		String strUrl = null;
		if (_iPtzType == 2)
		{
			switch (zoom)
			{
			case IN: strUrl = m_strUrlRoot + "/form/setPTZCfg?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0"; break;
			case OUT: strUrl = m_strUrlRoot + "/form/setPTZCfg?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0"; break;
			}
		}
		else
		{
			switch (zoom)
			{
			case IN: strUrl = m_strUrlRoot + "/form/PTZSet?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0"; break;
			case OUT: strUrl = m_strUrlRoot + "/form/PTZSet?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0"; break;
			}
		}
		
		boolean bResponse;
		if (strUrl == null)
			bResponse = false;
		else
		{
			bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		}
		return bResponse;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) 
	{
		String strUrl = null;
		if (_iPtzType == 2)
			strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=3&tiltSpeed=3&focusSpeed=2&zoomSpeed=0";
		else
			strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
		
		
		boolean bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		return bResponse;
	}
	
	/**
	 * Top-level extra buttons, looked up by index. PATROL_OPTIONS and LIGHT_OPTIONS open the
	 * sub-lists that getExtraButtonList returns.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = 
			new ExtraButtons.EXTRA_LABEL[]{EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS};

	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = 
		new ExtraButtons.EXTRA_LABEL[]{
		EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = 
		new ExtraButtons.EXTRA_LABEL[]{
			ExtraButtons.EXTRA_LABEL.DAY_MODE, 
			ExtraButtons.EXTRA_LABEL.NIGHT_MODE, 
			EXTRA_LABEL.LIGHT_OFF, EXTRA_LABEL.LIGHT_ON, EXTRA_LABEL.LIGHT_AUTO};

	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) 
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	/**
	 * Matches the calling button's label text, so only the two option buttons have sub-lists; any
	 * other label gets null.
	 */
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabelCalling)
	{
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabelCalling))
			return g_extraLabelsPatrol;
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabelCalling))
			return g_extraLabelsLight;
		return null;
	}

	// reads the current IR settings and builds the IRset url, -1 keeps the current value
	String getIrSetUrl(int iIrMode, int iIrEnable)
	{
		
		// The IRset form takes all five values, so the current ones are first scraped from the
		// value attributes on the settings page and the unchanged ones are sent back as read.
		String strUrl = m_strUrlRoot + "/browse/settings/cameraSet.asp";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strResponse != null)
		{
			String 
			strIRmode = StringUtils.getValueBetween(strResponse, "\"IRmode_\" value=\"", "\""),
			strIRenable = StringUtils.getValueBetween(strResponse, "\"IRenable_\" value=\"", "\""),
			strIRdelay = StringUtils.getValueBetween(strResponse, "\"IRdelay_\" value=\"", "\""),
			strC2bwthr = StringUtils.getValueBetween(strResponse, "\"c2bwthr_\" value=\"", "\""),
			strBw2cthr = StringUtils.getValueBetween(strResponse, "\"bw2cthr_\" value=\"", "\"");
			
			// If the page fails to load or any of the five values is missing, null is returned,
			// and extraButtonKeyDown then sends nothing and reports false.
			if (strIRmode != null && strIRenable != null && strIRdelay != null && strC2bwthr != null && strBw2cthr != null)
			{
				if (iIrMode != -1)
					strIRmode = StringUtils.toString(Integer.valueOf(iIrMode));
				
				if (iIrEnable != -1)
					strIRenable = StringUtils.toString(Integer.valueOf(iIrEnable));
				
				// Example: day mode calls this with (3, -1). If the page holds IRenable 1, the URL
				// carries IRmode=3 and IRenable=1, with both thresholds and IRdelay copied
				// unchanged.
				strUrl = m_strUrlRoot + String.format("/form/IRset?IRmode=%1$s&c2bwthr=%2$s&bw2cthr=%3$s&IRenable=%4$s&IRdelay=%5$s", 
						strIRmode, strC2bwthr, strBw2cthr, strIRenable, strIRdelay);
				return strUrl;
			}
		}
		return null;
	}
	
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL labelCalled) 
	{
		String strUrl = null;
		
				
		// Focus and iris send commands 9 to 12 on the current command set and keep running until
		// extraButtonKeyUp sends command 0. A label outside the switch leaves strUrl null and
		// returns false.
		switch (labelCalled)
		{
		case FOCUS_DECR:
			if (_iPtzType == 2)
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=11&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			else
				strUrl = m_strUrlRoot + "/form/PTZSet?command=11&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			break;
		case FOCUS_INCR:
			if (_iPtzType == 2)
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=12&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			else
				strUrl = m_strUrlRoot + "/form/PTZSet?command=12&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			break;
		case IRIS_DECR:
			if (_iPtzType == 2)
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=10&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			else
				strUrl = m_strUrlRoot + "/form/PTZSet?command=10&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			break;
		case IRIS_INCR:
			if (_iPtzType == 2)
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=9&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			else
				strUrl = m_strUrlRoot + "/form/PTZSet?command=9&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			break;
		// Patrol uses setSpecialFunc whatever _iPtzType is; the STOP button ends it with command
		// 0.
		case PATROL:
			strUrl = m_strUrlRoot + "/form/setSpecialFunc?flag=2&command=1";
			break;
			
		case STOP:
			if (_iPtzType == 2)
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			else
				strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			break;

		// DAY_MODE passes IRmode 3 and NIGHT_MODE passes 2, keeping the current IRenable. LIGHT_ON
		// and LIGHT_OFF set IRenable to 1 or 0 and keep IRmode, while LIGHT_AUTO sets IRmode 4 and
		// IRenable 1.
		case DAY_MODE:
		case NIGHT_MODE:
			strUrl = getIrSetUrl(ExtraButtons.EXTRA_LABEL.DAY_MODE.equals(labelCalled) ? 3 : 2, -1);
			break;
		case LIGHT_ON:
		case LIGHT_OFF:
			strUrl = getIrSetUrl(-1, ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(labelCalled) ? 1 : 0);
			break;
		case LIGHT_AUTO:
			strUrl = getIrSetUrl(4, 1);
			break;
		}
		
		boolean bResponse;
		if (strUrl == null)
			bResponse = false;
		else
		{
			bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		}
		return bResponse;
	}
	
	@Override
	public boolean extraButtonKeyUp(EXTRA_LABEL eLabel) 
	{
		String strUrl = null;
		
		// Only the focus and iris buttons send a stop on release. Patrol and light buttons return
		// false here without a request.
		switch (eLabel)
		{
		case FOCUS_DECR:
		case FOCUS_INCR:
		case IRIS_DECR:
		case IRIS_INCR:
			if (_iPtzType == 2)
				strUrl = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
			else
				strUrl = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
			break;
		}

		boolean bResponse;
		if (strUrl == null)
			bResponse = false;
		else
		{
			bResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
		}
		return bResponse;
	}


	/**
	 * Reports that frame requests differ by mode, as getBitmap's split between snapshot and stream
	 * shows.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	
}
