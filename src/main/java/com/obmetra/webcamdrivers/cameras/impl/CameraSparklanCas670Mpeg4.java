/*
 * Fetches MPEG-4 frames from a camera over two raw TCP sockets, after a web-form login. getBitmap
 * gets a session key from getClientId; the key is shared per host through HostInfo and guarded by
 * locking that object. It scrapes the control and video ports from the menu page. It then opens
 * the control socket, sends an init packet and reads two replies, then opens the data socket and
 * sends a start packet. Frames arrive as packets with a 40-byte header, read by getPacket and
 * decoded by the base class. Sockets survive between calls only after a successful foreground
 * call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraSparklanCas670Mpeg4 extends CameraStubMpeg4
{
	static final int CAPABILITIES = 15;
	public static final String CAMERA_SPARKLAN_CAS670_MPEG4 = "SparkLan CAS-670 (2)";

	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] { new CompatibleMakeModel("Aragorn", "Aragorn Server (2)", CAMERA_SPARKLAN_CAS670_MPEG4), };
	}

	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(final String strMake, final String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() 
		{
			return "Camera's AV Control and Streaming Ports must be accessible.";
		}

		@Override
		public int getPortOverrideCount()
		{
			return 2;
		}

		/**
		 * Index 1 is "Video" and any other index, 0 included, is "Control". These names are the
		 * keys getBitmap looks up in getPortOverrides.
		 */
		@Override
		public String getPortOverrideName(final int i)
		{
			switch(i)
			{
			case 1:
				return "Video";
			default:
				return "Control";
			}
		}
	}

	/**
	 * Time of the start packet or of the last keep-alive. getBitmap sends a keep-alive when a
	 * frame decodes more than 2000 ms after it.
	 */
	long _lastFrameMillis;
	Socket _sControl;
	Socket _sData;
	/**
	 * Built once in the constructor. It is sent raw in the init packet and escaped in the login
	 * post.
	 */
	byte[] _bufAuth = null;
	/**
	 * -1 means the ports are not scraped yet. getBitmap scrapes while _iControlPort is negative,
	 * so a failed scrape is retried on the next call.
	 */
	int _iControlPort = -1;
	int _iVideoPort = -1;

	public CameraSparklanCas670Mpeg4(CameraProviderInterface cpi, String strUrlRoot, String strLoginUsername, String strLoginPassword)
	{
		super(cpi, strUrlRoot, strLoginUsername, strLoginPassword);

		// Credentials become "user" or "user:password". A null username becomes empty, so a
		// password alone gives ":password".
		String strEncode = getUsername();
		if (strEncode == null)
			strEncode = "";
		if (!StringUtils.isEmpty(getPassword()))
			strEncode += ":" + getPassword();
		_bufAuth = PasswordUtils.encodeCellvision(strEncode);
	}

	/**
	 * Returns the host's shared session key and logs in only when there is none; null means login
	 * failed. The login happens under hi's lock, so concurrent callers for one host wait and reuse
	 * one key.
	 */
	String getClientId()
	{
		String strSessionKey;

		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi)
		{
			if (hi._strSessionKey == null)
			{
				final String c_strUrl_dologin = m_strUrlRoot + "/goform/formLogin";
				// The current time in milliseconds becomes the key. It is later sent as the AGID
				// cookie and inside the start packet.
				final String c_strSessionKey = Long.toString(System.currentTimeMillis());
				final String c_strLoginPost = String.format("f_CookieValue=%1$s&f_LOGIN=%2$s", c_strSessionKey, PasswordUtils.escapeCellvision(_bufAuth));

				// Log in; the session key is kept only when the menu page is offered
				try
				{
					// Redirects are restored in finally even when the post throws.
					WebCamUtils.setAllowRedirect(false);
					final String strContent = WebCamUtils.postWebCamTextManual(c_strUrl_dologin, null, null, 15000, c_strLoginPost);
					if (strContent != null && strContent.contains("main_menu.asp"))
						hi._strSessionKey = c_strSessionKey;
					else if (strContent != null && strContent.contains("login_error"))
					{
						// A login error page is recorded as HTTP 401, and the key stays null so
						// getBitmap returns null.
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
				}
				finally
				{
					WebCamUtils.setAllowRedirect(true);
				}
			}
			strSessionKey = hi._strSessionKey;
		}

		return strSessionKey;
	}

	/**
	 * Reads a 40-byte header that must start with "Cell", then a payload whose 16-bit
	 * little-endian length sits at offset 24. Header bytes 0x10 0x27 there give 10000 bytes.
	 * Returns -1 for a short header or wrong magic, -9 when the payload exceeds bufAncillary, or
	 * else readIntoBuffer's count. Callers only test for negative.
	 */
	int getPacket(InputStream isControl, byte[] bufAncillary) throws IOException
	{
		final int nPacket = 40;
		final byte[] buf = ResourceUtils.getReadBuf();

		int res = ResourceUtils.readIntoBuffer(isControl, buf, 0, nPacket);
		if (res < nPacket)
			return -1;

		if (buf[0] != (byte) 'C' || buf[1] != (byte) 'e' || buf[2] != (byte) 'l' || buf[3] != (byte) 'l')
			return -1;

		final int nPayloadLen = ByteUtils.convert2BytesLittleEndianToInt(buf, 24);
		if (nPayloadLen > bufAncillary.length)
			return -9;
		return ResourceUtils.readIntoBuffer(isControl, bufAncillary, 0, nPayloadLen);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		// Without a session no socket is touched. This return comes before the try, so nothing is
		// disconnected.
		final String strSessionKey = getClientId();
		if (strSessionKey == null)
			return null;

		Bitmap bmRet = null;
		try
		{
			if (_iControlPort < 0)
			{
				final String c_strCookie = String.format("AGID=%1$s", strSessionKey);
				final ArrayList<Header> headers = new ArrayList<Header>();
				headers.add(new Header("Cookie", c_strCookie));

				final String c_strUrl = m_strUrlRoot + "/web/main_menu.asp";
				final String strContent = WebCamUtils.loadWebCamTextManual(c_strUrl, null, null, headers, 15000);

				// The control and video ports are the last two quoted arguments of start(...)
				final String strArgs = StringUtils.getValueBetween(strContent, "javascript:start('", "')");
				if (strArgs == null)
					return null;

				// For arguments a','4321','4322, i1 lands on the quote before 4322, giving video
				// port 4322. Stepping back two lands on the quote closing 4321, and the search
				// before it gives control port 4321.
				int i1 = strArgs.lastIndexOf("'");
				_iVideoPort = StringUtils.toint(strArgs.substring(i1 + 1), -1);
				// A positive override replaces the scraped port. A missing, unparsable or
				// non-positive override keeps the scraped one.
				int iOverride = StringUtils.toint(getPortOverrides().get("Video"), -1);
				if (iOverride > 0)
					_iVideoPort = iOverride;
				if (_iVideoPort < 0)
					return null;

				i1 -= 2;
				_iControlPort = StringUtils.toint(strArgs.substring(strArgs.lastIndexOf("'", i1 - 1) + 1, i1), -1);
				iOverride = StringUtils.toint(getPortOverrides().get("Control"), -1);
				if (iOverride > 0)
					_iControlPort = iOverride;
				if (_iControlPort < 0)
					return null;
			}

			HostInfo.getHostInfo(m_strUrlRoot, getClass());

			// The handshake runs only when there is no control socket. disconnect nulls both
			// sockets, so after a failed or background call the next call redoes the whole
			// handshake.
			if (_sControl == null)
			{
				String strChange = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iControlPort);
				_sControl = WebCamUtils.createSocketAndConnect(strChange, _iControlPort, WebCamUtils.CONN_TIMEOUT, 15000);
				final InputStream isControl = _sControl.getInputStream();
				final OutputStream osControl = _sControl.getOutputStream();

				byte[] bufAncillary;
				int res;

				// Send the "Init" packet with the encoded credentials
				Arrays.fill(bufAncillary = ResourceUtils.getReadBuf(), 0, 64, (byte) 0);
				final byte[] bufTitle = "ARAGORN_INIT#11#".getBytes();
				System.arraycopy(bufTitle, 0, bufAncillary, 0, bufTitle.length);
				System.arraycopy(_bufAuth, 0, bufAncillary, bufTitle.length, _bufAuth.length);

				osControl.write(bufAncillary, 0, 64);
				// Reply payloads are not inspected; only a negative result aborts.
				res = getPacket(isControl, bufAncillary);
				if (res < 0)
				{
					return null;
				}

				// Read a second reply packet
				res = getPacket(isControl, bufAncillary);
				if (res < 0)
				{
					return null;
				}

				// Open a socket to the data port
				strChange = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iVideoPort);
				_sData = WebCamUtils.createSocketAndConnect(strChange, _iVideoPort, WebCamUtils.CONN_TIMEOUT, 15000);
				final OutputStream osData = _sData.getOutputStream();

				// Send a "Start" to get the data to start
				Arrays.fill(bufAncillary = ResourceUtils.getReadBuf(), 0, 64, (byte) 0);
				final byte[] bufStart = String.format("ARAGORN_START#%1$s#0#1#1", strSessionKey).getBytes();
				System.arraycopy(bufStart, 0, bufAncillary, 0, bufStart.length);
				osData.write(bufAncillary, 0, 64);
				_lastFrameMillis = System.currentTimeMillis();
			}

			if (_sData != null)
			{
				final InputStream isData = _sData.getInputStream();
				// The buffer holds 102400 bytes. A larger payload makes getPacket return -9, which
				// ends the loop.
				final ByteBuffer bbFrame = getVideoByteBuffer(1024 * 100);
				final byte[] bufFrame = bbFrame.array();
				int cFramesProcessed = 0;
				// Reads at most 20 packets per call and stops at the first one that decodes to a
				// bitmap. Packets that decode to null are counted and skipped.
				while (cFramesProcessed < 20)
				{
					if (WebCamUtils.isThreadCancelled())
						break;

					final int iFrameLength = getPacket(isData, bufFrame);
					if (iFrameLength < 0)
						break;
					bmRet = decodeVideoFrame(bbFrame, 0, iFrameLength, width, height);
					if (bmRet != null)
					{
						// The keep-alive reuses the first 64 bytes of the frame buffer after
						// decoding. For example, a frame 2500 ms after the start packet sends one
						// and resets the clock.
						if (_lastFrameMillis > 0 && System.currentTimeMillis() - _lastFrameMillis > 2000)
						{
							final OutputStream osData = _sData.getOutputStream();
							Arrays.fill(bufFrame, 0, 64, (byte) 0);
							final byte[] bufKeepAlive = "ARAGORN_KEEP_ALIVE".getBytes();
							System.arraycopy(bufKeepAlive, 0, bufFrame, 0, bufKeepAlive.length);
							osData.write(bufFrame, 0, 64);
							_lastFrameMillis = System.currentTimeMillis();
						}
						break;
					}
					cFramesProcessed++;
				}
			}
		}
		catch (OutOfMemoryError ex)
		{
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch (Exception ex)
		{
			Log.d(TAG, "failed to get frame", ex);
		}
		finally
		{
			// These checks must run before disconnect nulls the sockets. No control socket records
			// the control port as the host's media port. A control socket without a data socket
			// records the video port.
			if (bmRet == null && _sControl == null)
			{
				WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE, null);
				HostInfo.getHostInfo(m_strUrlRoot, getClass())._iMediaPort = _iControlPort;
			}
			else if (bmRet == null && _sData == null)
			{
				WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE, null);
				HostInfo.getHostInfo(m_strUrlRoot, getClass())._iMediaPort = _iVideoPort;
			}

			// The open stream is kept only after a successful foreground call.
			if (bmRet == null || !bForeground)
				disconnect();
		}

		return bmRet;
	}

	void disconnect()
	{
		// Both sockets are nulled, but the ports are kept, so a reconnect skips scraping.
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public void lostFocus()
	{
		// Sockets are dropped before the base class handles the focus loss.
		disconnect();
		super.lostFocus();
	}

	@Override
	public void logout()
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi)
		{
			if (hi._strSessionKey != null)
			{
				final String c_strUrl_dologout = m_strUrlRoot + String.format("/goform/formLogout?f_CookieValue=%1$s", hi._strSessionKey);
				try
				{
					// Thread cancellation is ignored so the logout still goes out from a cancelled
					// thread. The response is not checked.
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(c_strUrl_dologout, null, null, 15000);
				}
				finally
				{
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				// The key and host state are cleared whatever the logout returned, so the next
				// getClientId logs in again.
				hi._strSessionKey = null;
				hi.close();
			}
		}

		super.logout();
	}

	@Override
	public boolean gotoHomePosition()
	{
		// Home is preset 0 of the same command that gotoPreset uses. Success means only that some
		// response text came back.
		final String c_strUrlCmd = m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM=0";
		final String strContent = WebCamUtils.loadWebCamTextManual(c_strUrlCmd, getUsername(), getPassword(), 15000);
		return strContent != null;
	}

	@Override
	public boolean gotoPreset(final int iPreset)
	{
		final String c_strUrlCmd = m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM=" + iPreset;
		final String strContent = WebCamUtils.loadWebCamTextManual(c_strUrlCmd, getUsername(), getPassword(), 15000);
		return strContent != null;
	}

	@Override
	public boolean panKeyDown(final PanDirection direction)
	{
		String strSearch = null;
		switch (direction)
		{
		case Down:
			strSearch = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=down&PanDegree=&DegreeFlag=pan";
			break;
		case Left:
			strSearch = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=left&PanDegree=&DegreeFlag=pan";
			break;
		case Right:
			strSearch = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=right&PanDegree=&DegreeFlag=pan";
			break;
		case Up:
			strSearch = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=up&PanDegree=&DegreeFlag=pan";
			break;
		default:
			break;
		}

		// Only the four directions listed have a URL; any other returns false without a request.
		if (strSearch == null)
			return false;

		final String strContent = WebCamUtils.loadWebCamTextManual(strSearch, getUsername(), getPassword(), 15000);
		return strContent != null;
	}
}
