/*
 * Drives a Vivotek VS8401 or VS8102 video server over HTTP. It fetches frames, sends pan, zoom,
 * focus and patrol commands, switches relays and builds an RTSP address for audio. getBitmap first
 * takes a frame from the ffmpeg audio. If there is none, it reads an MJPEG stream that stays open
 * in _is/_s across calls. Once that stream cannot be opened, it switches for good to single JPEG
 * snapshots, and lostFocus closes the stream. setCamInstance must run before commands, because it
 * sets the zero-based channel _iCamInstance; camid parameters carry the instance string as given.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraVivotekVs8401 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback
{
	static final String TAG = "CameraVivotekVs8401";
	
	/**
	 * Filled with channel, width and height, e.g. channel 0 at 640x480 gives
	 * "...channel=0&resolution=640x480".
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?channel=%1$d&resolution=%2$dx%3$d";
	
	/**
	 * The suffix is empty for instance 1 and the instance number otherwise, e.g. "/video3.mjpg"
	 * for instance 3.
	 */
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";
	
	static final int CAPABILITIES = 4895;
	
	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[]{EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.AUTO_FOCUS, EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.PATROL_OPTIONS};
	/**
	 * Sub-list shown only for the patrol options button; see getExtraButtonList.
	 */
	static final EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[]{EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP};
	
	/**
	 * Open MJPEG connection and its stream, kept between getBitmap calls; both are null when no
	 * stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame end marker taken from the MJPEG response headers, used when reading each frame.
	 */
	byte[] endMarker;
	
	/**
	 * Set when a snapshot above 320 wide fails or takes over 5000 ms; nothing here resets it, so
	 * later snapshots stay at 320x240.
	 */
	boolean m_bLowerResolution = false;
	/**
	 * Cleared when opening the MJPEG stream yields no frame; from then on only snapshots are used.
	 */
	boolean m_bUseMjpeg = true;
	
	public CameraVivotekVs8401(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		// Instance "1" gives channel 0 and "2" gives channel 1.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	public static final String CAMERA_VIVOTEK_VS8102 = "Vivotek VS8102 Video Server";
	public static final String CAMERA_VIVOTEK_VS8401 = "Vivotek VS8401 Video Server";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strCameraMakeModel)
		{
			super(strMake, strCameraMakeModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "For audio, RTSP port needs to be accessible.";
		}
		
		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int nIndex)
		{
			// Returns "RTSP" for every index; with a count of 1 only index 0 is asked for. The
			// name is the key getRtspPlaybackUrl reads from getPortOverrides().
			return "RTSP";
		}
	}
	
	/**
	 * Zero-based channel used in every CGI URL.
	 */
	int _iCamInstance;
	
	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) 
	{
		Bitmap b = getLastFrameFromAudioFfmpeg();
		if(b!=null)
			return b;

		// The MJPEG path needs a foreground request, MJPEG not yet disabled and a camera instance set.
		if(bForeground && m_bUseMjpeg && !StringUtils.isEmpty(m_strCamInstance))
		{
			// Records whether this call opens the stream. A failure on a stream that was already
			// open only closes it, so the next call reopens it and MJPEG stays enabled.
			boolean bTriedToCreate = _is==null;
			try
			{
				if(_is==null)
				{
					// Instance 1 maps to an empty suffix, so only other instances get a number in
					// the path.
					int n = StringUtils.toint(getCamInstance(), 1);
					String str = "";
					if(n!=1)
						str += n;

					_is = (_s=WebCamUtils.createSocketResponse(m_strUrlRoot + String.format(URL_PATH_MJPEG, str), getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true)).getInputStream();
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
				}
				
				if(_is!=null)
					b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, getScaleState().getScaleDown(bForeground), endMarker, null, 0);
			}
			catch(Exception ex)
			{
				Log.d(TAG, "failed to get frame", ex);
			}
			finally
			{
				// Closing on failure or interrupt nulls _is, so the next foreground call starts a
				// fresh connection.
				if(b==null || Thread.currentThread().isInterrupted())
					lostFocus();
				
				if(bTriedToCreate && b==null)
				{
					// MJPEG could not be opened, so fall back to snapshots; no retry if interrupted.
					m_bUseMjpeg = false;
					
					// The recursive call sees m_bUseMjpeg false and goes straight to the snapshot
					// path.
					if(!Thread.currentThread().isInterrupted())
						return getBitmap(nWidth, nHeight, bForeground);
				}
					
			}
			return b;
		}

		// The snapshot path never uses the stream, so any open one is closed here.
		lostFocus();
		
		// Background requests and a previously slow camera both get 320x240 with no further scale-down.
		if(!bForeground || m_bLowerResolution)
		{
			nWidth = 320;
			nHeight = 240;
			getScaleState().setInitialScaleDown(1, 1);
		}
		else
		{
			// Only the width is checked, and both sides are then forced, e.g. 800x600 or 1024x300
			// both become 640x480.
			if(nWidth>640)
			{
				nWidth = 640;
				nHeight = 480;
			}
		}
		String str = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance, nWidth, nHeight);
		
		int scaleDown = getScaleState().getScaleDown(bForeground);
		long ms = System.currentTimeMillis();
		b = WebCamUtils.loadWebCamBitmapManual(str, getUsername(), getPassword(), scaleDown);
		
		long msDiff = System.currentTimeMillis() - ms;
		
		// Only large foreground snapshots are judged. For example, a 640x480 snapshot taking 6000
		// ms sets the flag and is still returned. A null result retries once at 320x240; the retry
		// does not repeat, because nWidth is then 320.
		if(nWidth>320 && !m_bLowerResolution)
		{
			if(b==null || msDiff>5000)
			{
				m_bLowerResolution = true;
				return (b==null && !Thread.currentThread().isInterrupted()) ? getBitmap(nWidth, nHeight, bForeground) : b;
			}
		}
		
		return b;
	}
	
	@Override
	public void lostFocus()
	{
		// Nulling both fields tells getBitmap to reopen the stream on its next MJPEG attempt.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=home", _iCamInstance, getCamInstance());
		WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int nPresetID)
	{
		// Presets are 1-based for callers and 0-based on the device: preset 1 sends index=0. The
		// response is ignored and true is returned.
		String str = m_strUrlRoot + String.format("/cgi-bin/camctrl/recall.cgi?channel=%1$d&index=%2$d", _iCamInstance, nPresetID - 1);
		WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		String str = null;
		switch(panDirection)
		{
		case Left:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=left", _iCamInstance, getCamInstance());
			break;
		case Right:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=right", _iCamInstance, getCamInstance());
			break;
		case Up:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=up", _iCamInstance, getCamInstance());
			break;
		case Down:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&move=down", _iCamInstance, getCamInstance());
			break;
		}
		// Directions other than the four cases leave str null and return false.
		if(str!=null)
		{
			WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom)
	{
		String str = null;
		switch(zoom)
		{
		case IN:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&zoom=tele", _iCamInstance, getCamInstance());
			break;
		case OUT:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&zoom=wide", _iCamInstance, getCamInstance());
			break;
		}
		if(str!=null)
		{
			WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean setRelay(int nRelayIndex, boolean bOn)
	{
		String strUrl = m_strUrlRoot;
		// A VS8102 addresses its output by the zero-based channel, other models by the raw
		// instance. With instance "1" that is do0 versus do1. strUrl is reused for the response,
		// so true means only that some reply came back.
		boolean bVs8102 = CAMERA_VIVOTEK_VS8102.equals(getProvider().getCameraMakeModel());
		if(bVs8102)
			strUrl += "/cgi-bin/dido/setdo.cgi?do" + _iCamInstance + "=" + ((bOn) ? "1" : "0");
		else
			strUrl += "/cgi-bin/dido/setdo.cgi?do" + getCamInstance() + "=" + ((bOn) ? "1" : "0");
		strUrl = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strUrl!=null;
	}

	@Override
	public AudioStub createAudio()
	{
		// The audio object receives this camera as its PlaybackUrlCallback, whose
		// getRtspPlaybackUrl below builds the stream address.
		AudioFfmpeg audio = new AudioFfmpeg(this, getUsername(), getPassword());
		return audio;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int nIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Only the patrol options button opens a sub-list; every other label has none.
		if(EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			return g_extraLabelsPatrol;
		return null;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraButton)
	{
		String str = null;
		switch(extraButton)
		{
		// Focus commands carry camid; the auto pan, patrol and stop commands send only the
		// channel.
		case FOCUS_DECR:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=near", _iCamInstance, getCamInstance());
			break;
		case FOCUS_INCR:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=far", _iCamInstance, getCamInstance());
			break;
		    
		case AUTO_FOCUS:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&camid=%2$s&focus=auto", _iCamInstance, getCamInstance());
			break;
		case PAN_HORZ:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=pan", _iCamInstance);
			break;
		case PATROL:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=patrol", _iCamInstance);
			break;
		case STOP:
			str = m_strUrlRoot + String.format("/cgi-bin/camctrl/camctrl.cgi?channel=%1$d&auto=stop", _iCamInstance);
			break;
		}
		// Any label without a case here, such as PATROL_OPTIONS, sends nothing and returns false.
		if(str!=null)
		{
			WebCamUtils.loadWebCamTextManual(str, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
	
	@Override
	public String getRtspPlaybackUrl()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/getparam.cgi";
		
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(str!=null)
		{
			// i>0 requires the rtsp_port field to be present in the getparam reply.
			int i = StringUtils.indexOf(str, "rtsp_port='", 0, true);
			if(i>0)
			{
				// The text from i to the next single quote is parsed as the port, with 554 if it
				// does not parse. A configured RTSP port override then takes precedence.
				int rtspPort = StringUtils.toint(str.substring(i, str.indexOf("'", i)), 554);
				int override = StringUtils.toint(getPortOverrides().get("RTSP"), rtspPort);
				// A null instance gives "/live.sdp" and "2" gives "/live2.sdp". Unlike the MJPEG
				// path, instance "1" gives "/live1.sdp".
				String strInstance = StringUtils.toString(m_strCamInstance, "");
				
				strUrl = m_strUrlRoot + String.format("/live%1$s.sdp", strInstance);
				strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, override);
				strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
				return strUrl;
			}
		}
		// Null when getparam returns nothing or lacks an rtsp_port field.
		return null;
	}
}
