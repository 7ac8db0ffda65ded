/*
 * Camera driver that pulls frames over HTTP CGI endpoints or through the RTSP parent class, and
 * sends pan/tilt/zoom, preset, relay, trigger, focus/iris, backlight and sound-clip commands as
 * HTTP GETs. getBitmap chooses the path: in HTTP mode it tries resolution types 0 to 4 until one
 * yields a frame, then remembers the working type in _iResolutionType. Background frames are
 * single JPEGs from image.cgi. Foreground frames come from one MJPEG connection (_s, _is,
 * endMarker) that is opened lazily and kept open across calls. lostFocus closes that stream and
 * clears the cached sound-clip buttons, and background fetches call lostFocus first so the two
 * modes never share a connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.Tuple;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;
import com.obmetra.webcamdrivers.cameras.ScaleState;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * RTSP mode falls through to the parent's getBitmap, createAudio and getRtspUrl; every other path
 * is handled here.
 */
public class CameraAxis extends CameraStubRtsp
{
	public static final String CAMERA_AXIS_IP_CAM = "Axis IP Camera";
	public static final String CAMERA_AXIS_RTSP_CAM = "Axis RTSP Camera";
	public static final String CAMERA_AXIS_WEB_CAM = "Axis Web Cam";
	/**
	 * Default capability mask that the two-argument provider constructor passes to the provider
	 * stub.
	 */
	static final int CAPABILITIES = 54047;
		
	/**
	 * Factory entry for this driver; the three-argument constructor lets a caller supply its own
	 * capability mask instead of CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(final String strMake, final String strModel){ super(strMake, strModel, CAPABILITIES); }
		public CameraProvider(final String strMake, final String strModel, final int iCapabilities){ super(strMake, strModel, iCapabilities); }		
		public String getComment(){ return "For audio, select the g726 32kbps audio codec in camera's settings and password type to 'encrypted and unencrypted'."; }
		public boolean isDvr() {
			return false;
		}
	}
 	
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P1346", CAMERA_AXIS_IP_CAM),
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P3314", CAMERA_AXIS_IP_CAM),
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P3344", CAMERA_AXIS_IP_CAM),
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis 212", CAMERA_AXIS_IP_CAM),
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis P3344", CAMERA_AXIS_IP_CAM),
			new CameraProviderInterface.CompatibleMakeModel("Axis", "Axis M3106", CAMERA_AXIS_IP_CAM),
		};
	}
			
	/**
	 * Index order is what getExtraButtonLabel returns for index 0..8; the three *_OPTIONS entries
	 * open the sub-lists returned by getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels =
    {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
		ExtraButtons.EXTRA_LABEL.SOUND_OPTIONS
	};
	/**
	 * Sub-list for TRIGGER_OPTIONS; each entry maps to a virtualinput.cgi action in
	 * extraButtonKeyDown.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger =
    {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON
	};
    /**
     * -1 means no working type is known yet, so getBitmap probes types 0..4; getBitmapInternal
     * records the type after any successful frame, and setBitOptions can pin it to 4.
     */
    int _iResolutionType = -1;
    /**
     * Formats to, for example, "resolution=640x480" for width 640 and height 480.
     */
    public static final String RESOLUTION_PARAM = "resolution=%1$dx%2$d";
	/**
	 * null means the camera has not been asked yet and "" means the query found nothing; nothing
	 * in this class clears it, so the first answer is reused for the object's lifetime.
	 */
	String _strBestCamResolution = null;
    /**
     * Open MJPEG connection and its stream, non-null only while foreground streaming is active.
     */
    WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame delimiter taken from the stream's response headers, falling back to END_MARKER.
	 */
	byte[] endMarker;
	static final String DATE_CLOCK_PARAM = "date=1&clock=1";
	/**
	 * True only when the provider's make/model string is the RTSP variant; it routes getBitmap and
	 * createAudio to the parent class.
	 */
	boolean _bUseRtsp;
    public CameraAxis(final CameraProviderInterface cameraProvider, final String strIpAddressOrUrl, final String strUsername, final String strPassword)
    {
    	super(cameraProvider, strIpAddressOrUrl, strUsername, strPassword);
    	final ScaleState scaleState = getScaleState();
    	// Starting scale; choosing resolution type 4 later switches it to setInitialScaleDown(1,
    	// 2).
    	scaleState.setInitialScaleDown(1, 1);
		_bUseRtsp = CAMERA_AXIS_RTSP_CAM.equals(cameraProvider.getCameraMakeModel());
    }
	@Override
    public void  setBitOptions(final long lFlags)
	{
		super.setBitOptions(lFlags);
		// PREFER_QUALITY_OVER_SPEED pins type 4, so getBitmap skips probing.
		if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == true)_iResolutionType = 4;
	}
    // picks a size from a comma separated "WxH" list: the requested entry, or the smallest one still covering iWidth x iHeight
    public static Tuple<Integer, Integer> tryVideoSize(final String strValueAfterEquals, final int iWhichOne, final boolean bCheckAspectRatio, final int iWidth, final int iHeight, final boolean bForeground)
    {
		// Example "1280x720,640x480,320x240" with iWhichOne -1, aspect check on, request 600x400:
		// 640x480 differs in ratio by about 0.44 and is skipped, so 1280x720 is returned; with the
		// check off, 640x480 is kept and returned once 320x240 falls below 600 wide.
		final String strParts[] = strValueAfterEquals.split(",");
		int iX = -1;
		int iY = -1;
		int iCount = 0;
		float fAspectRatio = 0;
		Tuple<Integer, Integer> value = null;
		for (String _strPart : strParts)
		{
			final String[] strXY = _strPart.split("x");
			// The first malformed entry ends the scan, and whatever was accepted so far is
			// returned; an empty string therefore yields null.
			if (strXY == null || strXY.length != 2 || strXY[0] == null || strXY[1] == null) break;
			iX = StringUtils.toint(strXY[0], -1);
			iY = StringUtils.toint(strXY[1], -1);
			if (iX < 0 || iY < 0) break;

			// The first entry sets the reference aspect ratio and is always accepted.
			if (iCount == 0)
			{
				fAspectRatio = (float)iX / (float)iY;
			} 
			else if (bCheckAspectRatio != false)
			{
				final float fTemp = Math.abs(fAspectRatio - (float)iX / (float)iY);
				// Skipped entries do not advance iCount, so iWhichOne counts only entries that
				// pass the aspect filter.
				if (fTemp > .1f) continue;
			}
			if (iWhichOne < 0)
			{
				// Best-fit mode assumes the list runs largest-first: the first entry smaller than
				// the request in either dimension returns the previous, still-covering entry.
				if (value != null && (iX < iWidth || iY < iHeight))
				{
					return (value);
				}
			}
			value = new Tuple<Integer, Integer>(Integer.valueOf(iX), Integer.valueOf(iY));
			// An explicit index returns that accepted entry; an index past the end falls through
			// to the last accepted one.
			if (iWhichOne >= 0 && iWhichOne == iCount)
			{
				return (value);
			}
			iCount++;
		}
		return value;
    }
	Tuple<Integer, Integer> getVideoModeSize(final int iWidth, final int iHeight, final boolean bForeground)
	{;
		// m_strCamInstance is read as a 1-based size index, so "2" becomes 1; a missing or
		// unparsable value stays -1, which means best fit.
		int iWhichOne = StringUtils.toint(m_strCamInstance, -1);
		if (iWhichOne >= 0)iWhichOne--;
		String strRes = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/axis-cgi/param.cgi?action=list&group=Properties.Image.Resolution", getUsername(), getPassword(), 15000);
		// Keeps only the text after the first "=", which is the comma-separated size list that
		// tryVideoSize parses.
		strRes = StringUtils.getValueBetween(strRes, "=", null);
		if (strRes == null)return null;
		// Background frames always use best fit, whatever instance index is configured.
		if (bForeground == false)iWhichOne = -1;
		
		Tuple<Integer, Integer> iRes = tryVideoSize(strRes, iWhichOne, true, iWidth, iHeight, bForeground);
		// Retries without the aspect filter when the filtered pass produced nothing.
		if (iRes == null) iRes = tryVideoSize(strRes, iWhichOne, false, iWidth, iHeight, bForeground);
		return iRes;
	}
	
	String getBestCamResolution(final int iWidth, final int iHeight, final boolean bForeground)
	{
		if (_strBestCamResolution == null)
		{
			final Tuple<Integer, Integer> resolution = getVideoModeSize(iWidth, iHeight, bForeground);
			// On failure the empty string is cached, so later calls skip the network request and
			// types 0 and 1 keep returning a null URL.
			if (resolution != null)_strBestCamResolution = String.format(RESOLUTION_PARAM, resolution.get(), resolution.get2());
			else _strBestCamResolution = "";
		}
		return _strBestCamResolution;
	}
	static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi";
	static final String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi";
	@Override
	protected String getRtspUrl(final int iWidth, final int iHeight, final boolean bForeground)
    {
    	// Width, height and bForeground are ignored, and the stream path is always the same.
    	final String strSuffix = "/axis-media/media.amp";
		final String strUrl = convertHttpUrlToRtsp(m_strUrlRoot + strSuffix, getUsername(), getPassword(), false, true);
        return (strUrl);
    }
	
	String getJpegMjpegUrl(final String strPath, final int iResolutionType, final int iWidth, final int iHeight, final boolean bForeground)
	{
		String strUrl = null;
		String strSuffix = null;
		
       	// Each type is one probe strategy; returning null makes getBitmap move on to the next
       	// type.
       	switch (iResolutionType)
       	{
       	case 1:
			final String strRes = getBestCamResolution(iWidth, iHeight, bForeground);
			if (StringUtils.isEmpty(strRes))return (strUrl);
			strSuffix = String.format("%1$s?%2$s", strPath, strRes);
       		break;
       		
       	case 2: 
			// The fixed 1280x720 size is only offered when the caller wants at least 1280 pixels
			// of width.
			if (iWidth < 1280) return (null);
			final String strSize = String.format(RESOLUTION_PARAM, Integer.valueOf(1280), Integer.valueOf(720));
			strSuffix = String.format("%1$s?%2$s", strPath, strSize);
       		break;
       		
       	case 3:
			final String strSize2 = String.format(RESOLUTION_PARAM, Integer.valueOf(640), Integer.valueOf(480));
			strSuffix = String.format("%1$s?%2$s", strPath, strSize2);
       		break;
       		
       	case 4:
			// No size parameter is sent here, so the camera's default size is scaled down on the
			// client instead.
			getScaleState().setInitialScaleDown(1, 2);
			strSuffix = strPath;
			break;
       		
       	case 0:
       	default:
    		final String strRes1 = getBestCamResolution(iWidth, iHeight, bForeground);
    		if (StringUtils.isEmpty(strRes1))return (strUrl);
    		// Default probe adds the date/clock overlay and fps=3; for example,
    		// ".../video.cgi?date=1&clock=1&resolution=640x480&fps=3".
    		strSuffix = String.format("%1$s?%2$s&%3$s&fps=3", strPath, DATE_CLOCK_PARAM, strRes1);
       		break;
       	}
       	
		strUrl = m_strUrlRoot + strSuffix;
		return (strUrl);
	}
    public Bitmap getBitmapInternal(final int iResolutionType, final int iWidth, final int iHeight, final boolean bForeground)
    {
    	Bitmap bitmap = null;
    	if (bForeground == false)
    	{
    		// Closes any open foreground stream before a single-shot fetch, so a later foreground
    		// call reconnects from scratch.
    		lostFocus();
    		final String strUrl = getJpegMjpegUrl(URL_PATH_IMAGE, iResolutionType, iWidth, iHeight, bForeground);
    		if (strUrl == null)return (bitmap);

    		int iScaleFactor = getScaleState().getScaleDown(bForeground);
       		bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleFactor);
    	}
    	else
    	{
    		
			// Reuses the open MJPEG stream across calls; the connection and end marker are set up
			// only when no stream exists.
			if(_is == null)
			{
				final String strUrl = getJpegMjpegUrl(URL_PATH_MJPEG, iResolutionType, iWidth, iHeight, bForeground);
	    		if (strUrl == null)return (bitmap);

            	try{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
        		}catch(Exception e){
        			// A failed connect leaves _is null, so this call returns null and the next one
        			// tries again.
        			Log.d(TAG, "create mjpeg connection failed", e);
        		}
        	}
       		if (_is != null)
       		{
       			int iScaleFactor = getScaleState().getScaleDown(bForeground);
       			try{ bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleFactor, endMarker, null, 0); }catch(Exception e){ }
        		// Any failed read or thread interrupt closes the stream, so the next foreground
        		// call reopens it.
        		if ((bitmap == null) || Thread.currentThread().isInterrupted()) lostFocus();
			}
    	}
    	// Remembers the type that produced a frame, so getBitmap stops probing and calls only this
    	// type from then on.
    	if (bitmap != null)_iResolutionType = iResolutionType;
    	return (bitmap);
    }
	@Override
	public Bitmap getBitmap(final int iWidth, final int iHeight, final boolean bForeground)
	{
		// HTTP is used when RTSP isn't selected, the native library isn't loaded, or a background
		// frame is wanted and the type isn't 4; RTSP handles every other case.
		if (_bUseRtsp == false || isNativeLoaded() == false || (bForeground == false && _iResolutionType != 4)) 
		{
	    	Bitmap bitmap = null;
			// Probing stops at the first frame or on cancellation; if all five types fail,
			// _iResolutionType stays -1 and the next call probes again.
			if (_iResolutionType == -1) for (int i=0; i <= 4; i++){ if ((bitmap != null) || WebCamUtils.isThreadCancelled())break; bitmap = getBitmapInternal(i, iWidth, iHeight, bForeground); }
			else bitmap = getBitmapInternal(_iResolutionType, iWidth, iHeight, bForeground);
			return bitmap;
		}
		return super.getBitmap(iWidth, iHeight, bForeground);
	}
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent(){ return true; }

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		if (_soundLabels != null)
		{
			// The sound labels are shared enum constants, so their description overrides must be
			// reset here or other cameras would show this camera's clip names.
			for (ExtraButtons.EXTRA_LABEL k : _soundLabels) k.setDescriptionOverride(null);
			_soundLabels = null;
			_soundIds = null;
		}
		super.lostFocus();
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		final String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=home";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Reports success without checking the response; the same holds for the preset, pan, zoom
		// and extra-button commands.
		return (true);
	}
	@Override
	public boolean gotoPreset(final int iNumberOneBased)
	{
		// The one-based number is passed to the camera unchanged.
		final String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?gotoserverpresetno=" + iNumberOneBased;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (true);
	}
	@Override
	public boolean setPreset(final int iNumberOneBased)
	{
		final String strUrl = m_strUrlRoot + "/axis-cgi/com/ptzconfig.cgi?setserverpresetno=" + iNumberOneBased;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (true);
	}
	@Override
	public boolean panKeyDown(final PanDirection panDirection)
	{
		String strUrl = null;
		switch(panDirection)
		{
		case Left: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left"; break;
		case Right: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right"; break;
		case Up: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up"; break;
		case Down: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down"; break;
		}
		// Directions other than the four handled ones leave strUrl null and return false without a
		// request.
		if (strUrl != null){ WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);return (true); }
		return (false);
	}
	@Override
	public boolean zoomKeyDown(final CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		switch(zoom)
		{
		// Relative zoom by a fixed step of 1000 in or out per key press.
		case IN: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000"; break;
		case OUT: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000"; break;
		}
		if (strUrl != null){ WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);return (true); }
		return (false);
	}

	@Override
	public boolean setRelay(final int iNumberOneBased, final boolean bOnOrOff)
	{
		// Drives output 1 with "/" when bOnOrOff is true and "\" otherwise; only HTTP 200 counts
		// as success.
		final String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (bOnOrOff?"/":"\\");
		int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
		return (iStatusCode == 200);
	}

	@Override
	public void recordAudioInitialize(final AudioStub audioStub)
	{
    	// The record part is created once with the first audioStub and reused; each call
    	// re-initializes it with the stub passed in.
    	if (_recordPart == null)
    	{
    		final String strUrlWrite = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";
    		_recordPart = new AudioAxisSeries.RecordPart(strUrlWrite, getUsername(), getPassword(), audioStub);
    	}
    	_recordPart.recordAudioInitialize(audioStub);
	}
	@Override
	public AudioStub createAudio()
	{
		final String strUrlWrite = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";

		// RTSP mode takes audio from the parent; otherwise audio is read through receive.cgi and
		// written through transmit.cgi.
		if (_bUseRtsp) return super.createAudio();
		
    	final String strUrlRead = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart";
		return new AudioAxisSeries(strUrlRead, strUrlWrite, getUsername(), getPassword());
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int iIndex)
	{
		return (ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex));
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(final String strLabel)
	{
		// Returns the sub-list for an options label; the sound list may trigger a page fetch, and
		// any other label gets null.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) return ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) return (g_extraLabelsTrigger);
		else if (ExtraButtons.EXTRA_LABEL.SOUND_OPTIONS.getLabel().equals(strLabel)) return (getSoundLabels());
		return (null);
	}
	@Override
	public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extraButton)
	{
		final ExtraButtons.EXTRA_LABEL button = extraButton;
		String strUrl = null;
		switch(button)
		{
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=-2500"; break;
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autofocus=on"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=2500"; break;
		case IRIS_DECR: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=-250"; break;
		case AUTO_IRIS: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autoiris=on"; break;
		case IRIS_INCR: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=250"; break;
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=off"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=on"; break;
		case TRIGGER_OFF: strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:\\"; break;
		case TRIGGER_ON: strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:/"; break;
		case SOUND1:
		case SOUND2:
		case SOUND3:
		case SOUND4:
		case SOUND5:
		case SOUND6:
		case SOUND7:
		case SOUND8:
		// Drops the label's first character and parses the rest as a 1-based clip number (default
		// 1), then makes it 0-based; a missing clip id gives a null URL and a false result.
		case SOUND9: strUrl = getSoundUrl(StringUtils.toint(button.getLabel().substring(1), 1) - 1); break;
		}
		if (strUrl != null){ WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);return (true); }
		return (false);
	}
	/**
	 * Parallel arrays where _soundLabels[i] is the button for clip id _soundIds[i]; both are
	 * filled by getSoundLabels and cleared by lostFocus.
	 */
	ExtraButtons.EXTRA_LABEL _soundLabels[];
	int _soundIds[];

	String getSoundUrl( final int iNumberZeroBased)
	{
		String strUrl = null;
		// Reads the field once, so a concurrent lostFocus cannot null it between the length check
		// and the index.
		final int _soundIds[] = this._soundIds;
		if (_soundIds != null && iNumberZeroBased < _soundIds.length) strUrl = m_strUrlRoot + "/axis-cgi/playclip.cgi?clip=" + _soundIds[iNumberZeroBased];
		return (strUrl);
	}
	ExtraButtons.EXTRA_LABEL[] getSoundLabels()
	{
		final String url = "/view/view.shtml";

		// Empty or failed loads leave _soundLabels null, so every later call fetches the page
		// again.
		if (_soundLabels == null)
		{
			String strUrl = m_strUrlRoot + url;
			int iReadTimeout = 15000;
			String strX = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), iReadTimeout);
			if (strX != null)
			{
				// page lists media clips as params named root_MediaClip_M<id>_Name with the clip name as value
				String str = "root_MediaClip_MaxGroups";
				int iPos = StringUtils.indexOf(strX, str, 0, true);
				// The clip list is parsed only when the MaxGroups marker is found past position 0.
				if (iPos> 0)
				{
					Map<Integer, String> map = new HashMap<Integer, String>();
					int iEnd;
					String up;
					// iPos lands just past the prefix, so the text up to the next underscore is
					// the numeric clip id and the quoted value after =" is its name.
					while ((iPos = StringUtils.indexOf(strX, "root_MediaClip_M", iPos, true)) >= 0)
					{
						iEnd = strX.indexOf("_", iPos);
						up = strX.substring(iPos, iEnd);
						Integer iSound = StringUtils.toInteger(up, null);
						iEnd = StringUtils.indexOf(strX, "=\"", iEnd, true);	
						iPos = strX.indexOf("\"", iEnd);
						up = strX.substring(iEnd, iPos);
						map.put(iSound, up);
						iPos = strX.indexOf("_Type", iPos);
						// Stops collecting after ten clips.
						if (map.size() >= 10) break;
					}
					if (map.size() > 0)
					{
						iPos = 0;
						final ExtraButtons.EXTRA_LABEL extraLabels[] = ExtraButtons.g_extraLabelsSounds;
						_soundLabels = new ExtraButtons.EXTRA_LABEL[map.size()];
						_soundIds = new int[map.size()];
						// Button order follows the HashMap's iteration order, not the order of the
						// clips on the page.
						for (Map.Entry<Integer, String> entry : map.entrySet())
						{
							_soundLabels[iPos] = extraLabels[iPos];
							_soundLabels[iPos].setDescriptionOverride(entry.getValue());
							_soundIds[iPos] = entry.getKey().intValue();
							iPos++;
						}
					}
				}
			}
		}
		return (_soundLabels);
	}


}
