/*
 * Fetches frames, audio, pan and LED/motion commands from a camera that needs a login token and
 * serves media on a separate host and port. CameraTpLinkNc200.getToken stores the session in the
 * HostInfo looked up by root URL and class, and every request here reads the session key, media
 * host (_miscString) and port from it. getBitmap may try a background snapshot, then opens or
 * reuses the streaming socket in _s and decodes h264 blocks with the inherited decoder. lostFocus
 * closes the stream, and logout clears the session so a later getToken logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraTpLinkNc220 extends CameraStubMpeg4
{
	static final String TAG = "CameraTpLinkNc220";
	public static final String CAMERA_TPLINK_NC220 = "TP-Link NC220";
	public static final String CAMERA_TPLINK_NC250 = "TP-Link NC250";
	public static final String CAMERA_TPLINK_NC450_H264 = "TP-Link NC450 (h264)";
	/**
	 * Adds one make/model pair that links the name "TP-Link NC230 (h264)" to the NC250 model
	 * string.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("TP-Link", "TP-Link NC230 (h264)", CAMERA_TPLINK_NC250),
				};
	}
	
	static final String URL_PATH_IMAGE = "/stream/snapshot.jpg";
	static final String URL_PATH_VIDEO = "/stream/video/h264?resolution=%1$s";
	/**
	 * Capability flags given to the provider; CameraProvider passes a different value for the
	 * NC450 (h264) model.
	 */
	static final int CAPABILITIES = 4113; 

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
			ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		};
	
	/**
	 * Password type that CameraTpLinkNc200.getToken reports back through a Ptr; getPassword uses
	 * it to choose the encoding, starting at 0.
	 */
	int _iPasswordType = 0;
	public CameraTpLinkNc220(CameraProviderInterface provider, String host, String strUsername, String strPassword)
	{
		super(provider, host, strUsername, strPassword);
	}
	
	void resetPaths()
	{
		HostInfo.close(m_strUrlRoot);
	}
	void resetPathsIfNeeded()
	{
		// HostInfo is shared by every instance with the same root URL and class, so the
		// stale-session check and reset run under its lock.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo)
		{
			// keep alive, so protect against using old stale strSession after certain time
			if (hostInfo._strSessionKey != null)
				if ((System.currentTimeMillis() - hostInfo._miscTime) > 1000*60*5)
					resetPaths();
		}
	}

	public String getToken()
	{
		resetPathsIfNeeded();
		
		// The Ptr carries the current password type into getToken and brings back a possibly
		// changed one, which is stored so later getPassword calls encode to match; the method
		// returns null when no HostInfo comes back.
		Ptr<Integer> pt = new Ptr(_iPasswordType);
		HostInfo hostInfo = CameraTpLinkNc200.getToken(m_strUrlRoot, getUsername(), getPassword(), this, pt);
		_iPasswordType = pt.get();
		return hostInfo != null ? hostInfo._strSessionKey : null;
	}

	@Override
	public String getPassword()
	{
		// Every URL request in this class calls getPassword(), so they all send the encoded form
		// rather than the raw stored password.
		return CameraTpLinkNc200.getPasswordEncoded(super.getPassword(), _iPasswordType);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		Throwable le = null;

		getToken();

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// With no _miscData there is no media host or port to build a URL from, so nothing is
		// fetched.
		if (hostInfo._miscData == null)
			return null;

		// background: try a single snapshot before falling back to the h264 stream
		if (bForeground == false)
		{
			// Closes any open stream first, so a later foreground call opens a new one.
			lostFocus();

			// The media URL uses the session's media host and port, not m_strUrlRoot.
			final String strUrl = "http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + URL_PATH_IMAGE; 
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),
						getScaleState().getScaleDown(bForeground));
			if (bitmap != null)
				return bitmap;
		}

		try
		{
			// The stream is opened once and then reused across calls until lostFocus sets _s back
			// to null.
			if (_s == null)
			{
				// These two models default to hd. Others use vga for foreground and qvga for background.
				String strQuality = CAMERA_TPLINK_NC250.equals(getProvider().getCameraMakeModel()) ||
						CAMERA_TPLINK_NC450_H264.equals(getProvider().getCameraMakeModel()) ? 
						"hd" :
						bForeground ? "vga" : "qvga";

				// A non-numeric instance yields -1 and keeps the model default. Otherwise the
				// index chooses the quality: "2" gives index-1 = 1, which is vga, and "3" gives
				// qvga. Index 1 and any index above 3 give hd.
				int index = StringUtils.toint(m_strCamInstance, -1);
				if (index > 0)
				{
					switch(index - 1)
					{
					case 0:
					default:
						strQuality = "hd";
						break;
					case 1:
						strQuality = "vga";
						break;
					case 2:
						strQuality = "qvga";
						break;
					}
				}

				final String strUrl = "http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + String.format(URL_PATH_VIDEO, strQuality);
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null,
							true);
				}
				catch(IOException ee)
				{
					// Records a custom status so callers can see that the video port failed, then
					// rethrows so the catch below logs the error and the finally block logs out.
					WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE, null);
					throw ee;
				}
				
				// The boundary marker comes from the response headers, with END_MARKER passed in,
				// and is kept for every later read on this socket.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			

			if (_s != null)
			{
				InputStream is = _s.getInputStream();
				
				Ptr<String> strHeaders = new Ptr<String>();
				
				// Reads at most 20 blocks, each limited to 1024*150 = 153,600 bytes. The loop
				// stops at the first decoded frame, at a null block (end of data) or when the
				// thread is cancelled.
				for(int i=0;i<20 && !WebCamUtils.isThreadCancelled();i++)
				{
					ByteArrayOutputStream imgBytes = MjpegUtils.getNextBoundaryBlock(is, endMarker, 1024*150, strHeaders);
		
					if (imgBytes != null)
					{
						byte[] mjpegBytes = imgBytes.toByteArray();
						// Only blocks whose part headers mention video/x-h264 are decoded. The
						// codec is set up on the first such block and then reused.
						if (strHeaders.get().contains("video/x-h264"))
						{
							if (!isCodecInited()) setCodec(0, 0);
							bitmap = decodeVideoFrame(mjpegBytes, 0, mjpegBytes.length, iWidth, iHeight);
						}

						if (bitmap != null)
							break;
					}
					else
						break;
				}

				// stop the stream when no frame was decoded or the thread was interrupted
				if (bitmap == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}
		catch (OutOfMemoryError e)
		{
			// Drops cached bitmaps and asks for garbage collection so that later frames have
			// memory to decode into.
			LastBitmapCache.clearCache();
			System.gc();
			le = e;
			Log.e(TAG, "OutOfMemoryError", le);
		}
		catch (Exception e)
		{
			le = e;
			Log.d(TAG, "failed to get frame", le);
		}
		finally
		{
			// Any failed fetch that was not caused by an interrupt ends the session, so the next
			// call logs in again.
			if (bitmap == null && !Thread.currentThread().isInterrupted())
				logout();
		}

		return bitmap;
	}
	
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s = null;
	@Override
	public void lostFocus() 
	{
		// Closes the socket before clearing the field, so the next getBitmap opens a new
		// connection instead of leaving the old one open.
		WebCamUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}

	@Override
	public void logout()
	{
		// Logs out on the camera first, then drops the shared HostInfo, then runs the base logout.
		CameraTpLinkNc200.internalLogout(m_strUrlRoot, getClass());
		resetPaths();

		super.logout();
	}
	
	/**
	 * Maps directions to compass letters. Any other PanDirection sends no request and returns
	 * false. Success only means some response came back; its content is not checked.
	 */
	boolean sendPtCmd(String operation, PanDirection dir)
	{
		String direction = null;
		switch(dir)
		{
		case Up: direction = "n"; break;
		case Down: direction = "s"; break;
		case Left: direction = "w"; break;
		case Right: direction = "e"; break;
		}
		
		boolean success = false;
		if (direction != null)
		{
			String strUrl = m_strUrlRoot + "/setTurnDirection.fcgi";
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String strPostData = String.format("operation=%1$s&direction=%2$s&token=%3$s", operation, direction, hostInfo._strSessionKey);
			String strResponse = 
					WebCamUtils.postWebCamTextManual(strUrl, null, null, hostInfo._headers, 15*1000, strPostData);
			
			success = strResponse != null; 
		}
		
		return success;
	}

	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		return sendPtCmd("start", direction);
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		return sendPtCmd("stop", direction);
	}

	@Override
	public AudioStub createAudio()
	{
		// Refreshes the token so that the media host and port used for the AAC-block audio URL are
		// current.
		getToken();

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._miscData == null)
			return null;

		String strPath = "/stream/audio/mpegaacblock";
		
		return new AudioWavePcmMjpegBoundaries("http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + strPath, getUsername(),
				getPassword());
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label)
	{
		// Gives the submenu for the LIGHT_OPTIONS or MOTION_OPTIONS label, and null for any other
		// label.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
			return ExtraButtons.g_extraLabelsLight;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(label))
			return ExtraButtons.g_extraLabelsMotion;
		return null;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		// No token is fetched here; the session key stored by an earlier getToken is used.
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		String strUrl = null;
		String strPostData = null;
		
		// {"errorCode":0,"is_enable":1}
		
		switch (extra)
		{
			case LIGHT_ON:
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/ledsetting.fcgi";
				strPostData = String.format("enable=%1$d&token=%2$s", extra == ExtraButtons.EXTRA_LABEL.LIGHT_ON ? 1 : 0, hostInfo._strSessionKey);
				break;

			case MOTION_ON:
			case MOTION_OFF:
				strUrl = m_strUrlRoot + "/mdconf.fcgi";
				strPostData = String.format("is_enable=%1$d&token=%2$s",
						extra == ExtraButtons.EXTRA_LABEL.MOTION_ON ? 1 : 0, hostInfo._strSessionKey);
				break;
		}
		
		// Only the four light/motion labels build a URL; any other label returns false without
		// posting. Success needs errorCode":0 in the reply, as in the sample above.
		boolean success = strUrl != null;
		if (success)
		{
			String strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, hostInfo._headers, 15 * 1000, strPostData);
			success = StringUtils.contains(strResponse, "errorCode\":0");
		}
		
		return success;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) 
		{
			// The NC450 (h264) model gets its own capability value; every other model uses
			// CAPABILITIES.
			super(strMake, strModel, CAMERA_TPLINK_NC450_H264.equals(strModel) ?
					4121 : CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() { return false;	}

		@Override
		public String getComment()
		{
			return "Must enable UPnP in camera's settings. UPnP may fail so check setup using IE Browser from outside WAN.";
		}

		@Override
		public int getPortOverrideCount()
		{
			// One port override, which getPortOverrideName labels "Stream" whatever the index.
			return 1;
		}
		@Override
		public String getPortOverrideName(int index)
		{
			return "Stream";
		}

	}
}
