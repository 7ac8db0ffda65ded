/*
 * Drives a second family of IP cameras through /cgi and ptctl.cgi URLs: frames, pan/tilt/zoom,
 * presets, a relay, audio and extra menu buttons. getBitmap chooses once between single JPEG
 * snapshots and a persistent MJPEG stream, and can fall back to snapshots for good. The stream,
 * its response and its frame end marker are kept in fields until lostFocus closes them. Control
 * methods each build one URL and issue a single text request. The extra-button methods give a
 * top-level list and submenus, and extraButtonKeyDown turns each label into a request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import java.util.List;
import java.util.Map;

public class CameraTrendNetIp410n422Series extends CameraInterface.Stub {
	final static int CAPABILITIES = 54031;

	public static final String CAMERA_TRENDNET_121 = "TRENDnet TV-IP121";
	public static final String CAMERA_TRENDNET_212 = "TRENDnet TV-IP212 Series";
	public static final String CAMERA_TRENDNET_252 = "TRENDnet TV-IP252 Series";
	public static final String CAMERA_TRENDNET_422 = "TRENDnet TV-IP422 Series";
	public static final String CAMERA_TRENDNET_312 = "TRENDnet TV-IP312 Series";
	public static final String CAMERA_TRENDNET_410 = "TRENDnet TV-IP410 Series";
	public static final String CAMERA_IPUX1310 = "IPUX ICS-1310";
	public static final String CAMERA_IPUX2330 = "IPUX ICS-2330";
	public static final String CAMERA_QNAP1013 = "QNAP ICS-1013";
	public static final String CAMERA_DIGITUS_DN16025 = "Digitus DN-16025";
	public static final String CAMERA_ENCORE_ENVCWI_G_PTG = "Encore ENVCWI-Gx/PTGx";
	public static final String CAMERA_ROSEWILL_RSCM12002 = "Rosewill RSCM-12002";
	public static final String CAMERA_ICAM_ACTIVA_2800_3100 = "Activa ACT-2800/3100";
	public static final String CAMERA_AIRLINK_777 = "Airlink SkyIPCam 777 Series";
	public static final String CAMERA_7LINKS_ROBOCAMIII = "7Links RoboCam III";
	public static final String CAMERA_ZYXEL_CAM5525 = "ZyXEL CAM5525";
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS
		};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE
	};

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Select Prefer Quality over Speed in more options if camera disconnects.";
		}
	}

	 /**
	  * The first path returns one still image per request; the second returns a continuous MJPEG
	  * stream.
	  */
	 static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	 static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpg.cgi";
	
	/**
	 * Set to -1 for undecided, 0 for snapshots and 1 for MJPEG. The code only ever sets it from -1
	 * to 0 or 1, or to 0, so once snapshots are chosen this object never goes back to streaming.
	 */
	int m_iUseMjpeg = -1;

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Read from each new stream's response headers, with END_MARKER as the default passed to
	 * CameraUtils.
	 */
	byte[] endMarker;
	
	/**
	 * Selects the motion-detection URL: 1 uses /config/motion.cgi, and any other value, including
	 * the initial 0, uses /cgi/motion/md.cgi.
	 */
	int _iMdOnOffType = 0;

	public CameraTrendNetIp410n422Series(CameraProviderInterface impl,
			String strUrlRoot, String strUsername, String strPassword) {
		super(impl, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iMarginWidth, int iMarginHeight,
			boolean bForeground) {
		boolean bContinuousMode = false;
		// PREFER_QUALITY_OVER_SPEED selects single snapshots instead of the mjpeg stream
		if (m_iUseMjpeg < 0)
			m_iUseMjpeg = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) ? 0 : 1;
		
		// Snapshot mode first closes any open stream, so no idle connection is left behind.
		if (m_iUseMjpeg == 0)
		{
			lostFocus();
			final String url = m_strUrlRoot+URL_PATH_IMAGE;
			int iScaleDown = this.getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(url, this.getUsername(), this.getPassword(), iScaleDown);
		}
		else
		{
	    	if(_is == null)
	    	{
	    		final String url = m_strUrlRoot+URL_PATH_MJPEG;
	    		// Marks that the stream was opened on this call; only then does a failed first
	    		// frame trigger the fallback below.
	    		bContinuousMode = true;
		    	try {
					_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
					List<Header> mapHeaders = _s.getResponseHeadersMap();
		    		endMarker = CameraUtils.getEndMarkerFromHeaders(mapHeaders, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// If the stream cannot be opened, _is stays null, this call returns null, and
					// later calls use snapshots.
					m_iUseMjpeg = 0;
				}
	    	}
	    	Bitmap bmp = null;
	    	if (_is != null)
	    	{
	    		int iScaleDown = this.getScaleState().getScaleDown(bForeground);
				try
				{
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0); 
				}
				catch(Exception e)
				{
				}
				// The stream stays open only after a successful foreground read with no interrupt.
				if ((!bForeground || bmp == null) || Thread.currentThread().isInterrupted())
					this.lostFocus();
				
				// If the first frame of a fresh stream fails, the method switches to snapshots and
				// retries once. The recursive call takes the snapshot branch, so it recurses at
				// most one level. Failures on an already-open stream only close it and do not
				// change the mode.
				if (bContinuousMode && bmp == null)
				{
					m_iUseMjpeg = 0;
					if (!Thread.currentThread().isInterrupted())
						return getBitmap(iMarginWidth, iMarginHeight, bForeground);
				}
	    	}
	    	return bmp;
		}
	}
	
	@Override
	public void lostFocus()
	{
		// Closes the stream, then the socket response, and nulls both, so getBitmap reconnects on
		// the next MJPEG call.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		// The response is ignored, and the method returns true even if the request fails.
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/users/ptctl.cgi?move=h", getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int id) {
		// The camera numbers presets from zero. For example, id 1 becomes move=p0.
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/users/ptctl.cgi?move=p"+(id-1), getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean setPreset(int id)
	{
		// Stores at zero-based slot id-1, named with the one-based id. For example, id 3 sends
		// position=2&positionname=3.
		WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/users/ptctl.cgi?position="+(id-1)+"&positionname="+id, getUsername(), getPassword(), 15000);
		return true;
	}
	

	@Override
	public boolean panKeyDown(PanDirection direction) {
		String url = null;
        switch(direction)
        {
        // Up, Down, Left and Right map to move= values; any other direction sends nothing and
        // returns false.
        case Up: url = m_strUrlRoot+"/users/ptctl.cgi?move=up"; break;
        case Down: url = m_strUrlRoot+"/users/ptctl.cgi?move=down"; break;
        case Left: url = m_strUrlRoot+"/users/ptctl.cgi?move=left"; break;
        case Right: url = m_strUrlRoot+"/users/ptctl.cgi?move=right"; break;
        }
        
        boolean bRet = false;
        if (url != null)
        {
        	WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        	bRet = true;
        }
        return bRet;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String url = null;
		switch(zoom)
		{
			// IN sends Zoom=1 and OUT sends Zoom=0; any other value sends nothing and returns
			// false.
			case IN : url = m_strUrlRoot+"/users/ptctl.cgi?Zoom=1"; break;
			case OUT : url = m_strUrlRoot+"/users/ptctl.cgi?Zoom=0"; break;
		}
		
		boolean bRet = false;
		if (url != null)
		{
			WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			bRet = true;
		}
		return bRet;
	}

	@Override
	public boolean setRelay(int id, boolean bOn) {
		// The path segment is "admin" only when the username is exactly "admin", and "users"
		// otherwise. The relay id is not used.
		final String strAuthType = StringUtils.equals(getUsername(), "admin") ? "admin" : "users";
		final String url = m_strUrlRoot+"/"+strAuthType+"/trigger.cgi?alarm="+(bOn ? "1" : "0");
		String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return res != null;
	}
	
	@Override
	public AudioStub createAudio() {
    	return new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword());
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		// These are the top-level buttons; the three *_OPTIONS entries open the submenus returned
		// by getExtraButtonList.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL [] labels = null;
		// A label that matches no submenu returns null.
		if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
			labels = g_extraLabelsAcMode;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			labels = ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			labels = ExtraButtons.g_extraLabelsMotion;
		return labels;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		final String strAuthType = StringUtils.equals(getUsername(), "admin") ? "admin" : "users";
		String url = null;
		switch(label)
		{
		case PATROL:
			url = m_strUrlRoot+"/"+strAuthType+"/ptctl.cgi?move=patrol";
			break;
		case STOP:
			url = m_strUrlRoot+"/"+strAuthType+"/ptctl.cgi?move=stop";
			break;
		// NIGHT_MODE sends night=1 and DAY_MODE sends night=0.
		case DAY_MODE:
		case NIGHT_MODE:
			int iModeDayNight = label == ExtraButtons.EXTRA_LABEL.NIGHT_MODE ? 1 : 0;
			url = m_strUrlRoot+"/"+strAuthType+"/trigger.cgi?night="+(iModeDayNight!=0 ? "1" : "0");
			break;
		case LIGHT_ON:
		case LIGHT_OFF:
			// LIGHT_ON sends irled=0 and LIGHT_OFF sends irled=1. Both use a fixed schedule from
			// 00:01 to 23:59 on the admin path, whatever the username.
			int iLightOnOff = label == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? 0 : 1;
			url = m_strUrlRoot+String.format("/admin/system.cgi?irled=%d&start_hr=00&start_min=01&end_hr=23&end_min=59", iLightOnOff);
			break;
		case MOTION_ON:
		case MOTION_OFF:
			// Both forms take MOTION_ON as enable and MOTION_OFF as disable. The config form
			// writes yes/no, and the md.cgi form writes 1/0 for detection area id 0.
			if (_iMdOnOffType == 1)
			{
				boolean bOn = label == ExtraButtons.EXTRA_LABEL.MOTION_ON;
				url = m_strUrlRoot+String.format("/config/motion.cgi?enable=%1$s", bOn ? "yes" : "no");
			}
			else
			{
				boolean bOn = label == ExtraButtons.EXTRA_LABEL.MOTION_ON;
				url = m_strUrlRoot+String.format("/cgi/motion/md.cgi?action=update&id=0&enable=%1$d", bOn ? 1 : 0);
			}
			break;
		}
		
		boolean bRet = false;
		// Labels not handled above, such as the *_OPTIONS submenu openers, leave url null and
		// return false without a request.
		if (url != null)
		{
			String res = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			bRet = res != null;
		}
		return bRet;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Returns true because getBitmap behaves differently by bForeground: it changes the
		// scale-down and whether the stream stays open.
		return true;
	}
}
