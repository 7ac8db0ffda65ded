/*
 * Serves frames for a family of network cameras either through a helper MJPEG stub or by reading
 * boundary-delimited blocks from an HTTP video stream and decoding them. It also drives pan, zoom,
 * focus, patrol, presets, the relay and audio with authenticated HTTP GET requests. getBitmap
 * tries MJPEG once and records the outcome in _bUseMjpeg. Otherwise it keeps a stream open in _is
 * and _s across calls. lostFocus closes that stream and the helper's connection, so the next
 * getBitmap reconnects. The control methods return true when the request returned any text and
 * false otherwise.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraAirliveBu3025 extends CameraStubMpeg4 implements CameraStubMjpeg.PathProvider {
	
	public static final String CAMERA_AIRLIVE_BU3025 = "AirLive BU-3025";
	public static final String CAMERA_PLANET_ICA_HM227W = "Planet ICA-HM227W";
	public static final String CAMERA_EDIMAX_PT31E = "Edimax PT-31E";
	public static final String CAMERA_AIRLIVE_BC5010 = "AirLive BC-5010";
	public static final String CAMERA_COMTREND_VD21 = "Comtrend MB-21/MD-21/VD-21";
	public static final String CAMERA_COMTREND_VD21IRVF = "Comtrend VD-21IRVF";
	public static final String CAMERA_LOGILINK_WC0008 = "Logilink WC0008";
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";
	static final String URL_PATH_VIDEO = "/cgi/mpeg/stream1.cgi";
	static final int CAPABILITIES = 37663;
	/**
	 * Tri-state probe result: -1 means not yet tried, 0 means the first MJPEG attempt returned
	 * null so the video stream is used, and 1 means MJPEG worked and is used from then on.
	 */
	int _bUseMjpeg = -1;
	/**
	 * Helper that fetches MJPEG frames; the constructor registers this object as its PathProvider,
	 * so it takes its URLs from getJpegUrl and getMjpegUrl.
	 */
	CameraStubMjpeg _cameraStubMjpeg;
	/**
	 * Open video stream read by getBitmap; it is null when no connection is open, and lostFocus
	 * clears it together with _s, which owns the connection.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary marker used to split the video stream into frames, read from the response headers
	 * each time the stream is opened, with END_MARKER_BINARY passed as the fallback.
	 */
	byte endMarker[];
	/**
	 * Set only in setCamInstance when the instance parses to 1, and never cleared; while true,
	 * foreground requests skip MJPEG.
	 */
	boolean _bForceH264;
	/**
	 * Once true it is never reset, so getBitmap closes the connection after every frame from then
	 * on.
	 */
	boolean _bDropConnectionEachFrame;
	/**
	 * Button order: ExtraButtons maps a button index to an entry here, and extraButtonKeyDown
	 * handles each label.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, CAPABILITIES);
		}
		public String getComment() {
			return "Enter stream number in Ch.# field. Lower resolution/framerate if video/audio stutters. Reboot camera if audio fails.";
		}
		public boolean isDvr()
		{
			return false;
		}
	}

	public CameraAirliveBu3025(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
		_cameraStubMjpeg = new CameraStubMjpeg(cameraProvider, strUrlRoot, strUsername, strPassword);
		// Registration makes the helper call back into this class for its JPEG and MJPEG paths.
		_cameraStubMjpeg.setPathProvider(this);
	}

	public void setCamInstance(String s)
	{
		super.setCamInstance(s);
		// The second argument of toint is the default, so "1" enables forced H.264 and any other
		// parseable value leaves the flag unchanged.
		if (!StringUtils.isEmpty(m_strCamInstance) && 1 == StringUtils.toint(m_strCamInstance,2))
			_bForceH264 = true;
		
	}
	
	public String getJpegUrl(int width, int height, boolean bForeground)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
	public String getMjpegUrl(int width, int height, boolean bForeground)
	{
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {	
		Bitmap bm = null;
		
		// True only when the stream was opened during this call; gray frames on a fresh connection
		// are skipped instead of triggering a reconnect.
		boolean bFirstConnection = false;
    	// Same as !bForeground || !_bForceH264. MJPEG is skipped only for low-res requests with H.264
    	// forced.
    	if (!bForeground || bForeground && !_bForceH264)
    	{
    		// Trace: on the first call (-1), a non-null MJPEG bitmap sets 1 and is returned, while
    		// null sets 0 and falls through to the video stream. With 1, the MJPEG result is
    		// returned even when null, and with 0 MJPEG is never tried again.
    		if (-1 == _bUseMjpeg || 1 == _bUseMjpeg)
    		{
    	    	bm = _cameraStubMjpeg.getBitmap(width, height, bForeground);
    	    	if (-1 == _bUseMjpeg && null == bm)
    	    	{
    	    		_bUseMjpeg = 0;
    	    	}
    	    	else if (-1 == _bUseMjpeg)
    	    	{
    	    		_bUseMjpeg = 1;
    	    		return bm;
    	    	}
    	    	else if (1 == _bUseMjpeg)
    	    	{
    	    		return bm;
    	    	}   			
    		}
    	}
		
		// No open stream, so open one; if this fails, _is stays null and the method returns null.
		if (null == _is)
		{
			bFirstConnection = true;

			// PREFER_QUALITY_OVER_SPEED: drop connection every frame
			if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			{
				_bDropConnectionEachFrame = true;
			}
			
			String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, this.getUsername(), this.getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch (Exception e) {
				Log.d(TAG,"create mjpeg connection failed",e);
			}
		}
		
		if (null != _is)
		{
			try {
				// One 2 MiB buffer backs both the raw block read and the decoder input, and the
				// same size caps each read.
				ByteBuffer bb = this.getVideoByteBuffer(2097152);
				byte a[] = bb.array();
				Ptr<String> out = ThreadLocalVariables.getPtrString();
				// Reads at most 50 blocks, stopping at the first decoded frame that is not gray.
				for (int i = 0; i < 50; i++)
				{
					if (WebCamUtils.isThreadCancelled())
						break;
					int iRead = MjpegUtils.getNextBoundaryBlock(_is, endMarker, a, 2097152, out);
					// A negative count means no further block could be read; the frame is
					// discarded and the connection is closed below.
					if (iRead < 0)
					{
						bm = null;
						break;
					}
					// A null result, for example from a block that does not decode to a picture,
					// just moves on to the next block.
					bm = decodeVideoFrame(bb, 0, iRead, width, height);
					if (null != bm)
					{
						if (!Mpeg4Utils.isFfmpegGray(bm))
							break;

						// A gray frame on a reused connection triggers one reconnect: the drop
						// flag is set, the stream is closed, and the recursive call opens a fresh
						// stream. Because the flag is now set, the recursion cannot repeat, and
						// later gray frames just end the loop.
						if (!bFirstConnection)
						{
							if (!_bDropConnectionEachFrame)
							{
								_bDropConnectionEachFrame = true;
								lostFocus(); // failed; so restart connection and try again
								if (!WebCamUtils.isThreadCancelled())
									return getBitmap(width, height, bForeground);
							}
							// Returns the gray frame as is; the drop flag then closes the
							// connection below.
							break;
						}
							
					}
				}
			}
			catch (Exception e) {				
				Log.d(TAG,"read video frame failed",e);
				bm = null;
			}
			
			// Closes the stream after a failure, an interrupt, or in per-frame reconnect mode, so
			// the next call starts a new connection.
			if (null == bm || Thread.currentThread().isInterrupted() || _bDropConnectionEachFrame)
			{
				lostFocus(); // failed; so restart connection
			}
			
		}
		
		return bm;
	}
	
	@Override
	public void lostFocus()
	{
		// Resets the MJPEG helper as well, so both paths reconnect on the next frame request.
		_cameraStubMjpeg.lostFocus();
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		super.lostFocus();
	}
	
	@Override
	public void logout()
	{
		_cameraStubMjpeg.logout();
		super.logout();
	}
	
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is sent unchanged, with no offset.
		String strUrl = m_strUrlRoot + "/setup.cgi?ptzpreset=" + iPreset;
		String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return sz != null;
	}	
	
	public boolean setPreset(int iPreset)
	{
		// For example, preset 3 gives ptzupdate=3|ENABLE|1.
		String strUrl = m_strUrlRoot + String.format("/setup.cgi?ptzupdate=%1$d|ENABLE|1",iPreset);
		String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return sz != null;
	}	
	
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/setup.cgi?ptzgohome";
		String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return sz != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strUrl = null;
		switch (panDirection) {
		case Left:
			// The move takes an x,y step: negative x moves left, and positive y moves up.
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=-1,0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=1,0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=0,1";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzmove=0,-1";
			break;
		default:
			strUrl = null;
			break;
		}
		if (null != strUrl) {
			String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return sz != null;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		String strUrl = null;
		// The IR variant uses the focus/zoom CGI with absolute motor positions instead of relative
		// zoom commands.
		boolean bIrZoom = CAMERA_COMTREND_VD21IRVF.equals(getProvider().getCameraMakeModel());
		if (bIrZoom)
		{
			String sz = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?getmotorcurpos", getUsername(), getPassword(), 15000);
			// The current position is the text before the first "|", so "4|..." gives 4; text that
			// is missing or cannot be parsed gives -1 and the method returns false.
			int iZoom = StringUtils.toint(StringUtils.getValueBetween(sz, null, "|"), -1);
			if (iZoom < 0)
				return false;
			int iNewZoom = iZoom;
			switch (zoom) 
			{
			case IN:
				// Zooming in lowers the motor position, and zooming out raises it.
				iNewZoom--;
				break;
			case OUT:
				iNewZoom++;
				break;
			default:
				break;
			}
			// zoom motor positions range from 0 to 6
			iNewZoom = Math.min(Math.max(iNewZoom, 0),6);
			// No request is sent once the position is at a limit: at 0, IN gives -1, which clamps
			// back to 0, so the method returns false.
			if (iNewZoom != iZoom)
			   	strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?movezoom=" + iNewZoom;
		}
		else {
			switch (zoom) 
			{
			case IN:
				strUrl = m_strUrlRoot + "/setup.cgi?ptzzoom=in";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/setup.cgi?ptzzoom=out";
				break;
			default:
				strUrl = null;
				break;
			}			
		}
		if (null != strUrl) {
			String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return sz != null;
		}
		return false;
	}


	 @Override
	 
	 public boolean setRelay(int iRelay, boolean on)
	 {
		// "on" maps to setgpo=1 and off to setgpo=0.
		String sz = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/setup.cgi?language=ie&setgpo=" + (on ? "1" : "0"), getUsername(), getPassword(), 15000);
			return sz != null;
	}

	public AudioStub createAudio()
	 {
		// Audio is requested as uLaw and handed to the matching audio class.
		String strUrl = m_strUrlRoot + "/cgi/audio/audio.cgi?type=uLaw";
		return new AudioAirliveBu3025(strUrl, getUsername(), getPassword());
	}	


	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
	

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int newIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, newIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strUrl = null;
		// Focus buttons use the focus/zoom CGI on the IR model; patrol and stop use the same
		// setup.cgi commands on every model.
		boolean bIrZoom = CAMERA_COMTREND_VD21IRVF.equals(getProvider().getCameraMakeModel());
		switch (label) 
		{
		case FOCUS_INCR:
			if (bIrZoom)
			{
				strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?focusplus";
			}
			else
				strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=far";
			break;
		case FOCUS_DECR:
			if (bIrZoom)
			{
				strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?focusminus";
			}
			else
				strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=near";
			break;
		case AUTO_FOCUS:
			if (bIrZoom)
			{
				strUrl = m_strUrlRoot + "/cgi/fz/focuszoomctl.cgi?smartfocusscan";
			}
			else
			strUrl = m_strUrlRoot + "/setup.cgi?ptzfocus=auto";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzpatrol=stop";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/setup.cgi?ptzpatrol=start";
			break;
		default:
			strUrl = null;
			break;
		}
		
		if (null != strUrl)
		{
			String sz = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return null != sz; 
		}
		return false;
	}

	
}
