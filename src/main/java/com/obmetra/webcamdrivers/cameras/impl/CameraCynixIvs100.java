/*
 * Drives a camera that serves snapshots and PTZ commands over CGI URLs and video over a separate
 * raw TCP port. getBitmap decides, once per instance, whether to use snapshots or the stream. The
 * stream path, getBitmapInternal, finds the video port from a CGI page or the VIDEO port override,
 * opens a socket, sends a login packet and a start command, then reads one frame per call through
 * getVideoPacket into a reused buffer. The socket, its stream and the frame buffer persist across
 * calls until lostFocus closes the connection, so the next call logs in again. Each pan, zoom,
 * focus, iris and preset action is one ptz.cgi request sent through doPtzCmd.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

// support for Cynix IVS-100 and Blue Net 'Video Encoder'
public class CameraCynixIvs100 extends CameraInterface.Stub
{
	static final String TAG = CameraCynixIvs100.class.getSimpleName();
	static final int CAPABILITIES = 0x810d;
	
	public CameraCynixIvs100(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Stays negative until a port is found; while negative, each getBitmapInternal call asks the
	 * CGI page for it again.
	 */
	int _iVideoPort = -1; // video port on current server
	/**
	 * -1 means the stream has not been probed yet, 1 means use the stream, and 0 means use
	 * snapshots only; once it is 0 or 1 it is never reset.
	 */
	int _iUseMjpeg = -1;
	
	public static final String CAMERA_CYNIX_IVS100 = "IVS-100";

	/**
	 * Declares a single port override named VIDEO, and getBitmapInternal reads that override by
	 * the same name.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		public String getComment()
		{
			return "Video port must be same on LAN and WAN side.";
		}
		public int getPortOverrideCount()
		{
			return 1;
		}
		public String getPortOverrideName(int i)
		{
			return "VIDEO";
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel getCompatibleMakeModels()[] 
	{
		return new CameraProviderInterface.CompatibleMakeModel[] 
		{
			new CameraProviderInterface.CompatibleMakeModel("Cynix", "Cynix IVS-100", CAMERA_CYNIX_IVS100)
		,	new CameraProviderInterface.CompatibleMakeModel("BlueNet", "BlueNet Video Encoder", CAMERA_CYNIX_IVS100)
		};
	}
	
	
	
	/**
	 * Reads tagged records until one complete video frame is in bufScratch, and returns the
	 * frame's byte count or a negative code: -1, -2 or -3 for a short tag or header, -5 for a
	 * chunk that does not fit, -4 for a short payload, -10 for an unknown tag and -11 if the
	 * thread is cancelled.
	 */
	int getVideoPacket(InputStream is, byte bufScratch[]) throws IOException
	{
		// no boundary delimiter between frames
		// pull out CTRL msgs and other msgs
		final int INTBUF_SIZE = 9;
		final byte buf[] = ResourceUtils.getReadBuf();
		int iCurPos = 0;
		int iFrameLen = 0;
		do
		{
			int numBytes = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
			if (numBytes < 4)
			{
				return -1;
			}
			if (buf[0] == 'C'
					&& buf[1] == 'T'
					&& buf[2] == 'R'
					&& buf[3] == 'L'
			)
			{
				// control message, skip it
				numBytes = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
				if (numBytes < 2)
				{
					return -2;
				}
				// A control body of buf[1] plus one bytes is skipped; for example, buf[1] of 10
				// skips 11 bytes.
				int iLen = buf[1]; // not sure if extended 'length' field
				ResourceUtils.skipBytes(is, iLen + 1);
			}
			else if (buf[0] == 'F'
						&& buf[1] == 'R'
						&& buf[2] == 'M'
						&& buf[3] == 'E'
			)
			{
				// video frame
				numBytes = ResourceUtils.readIntoBuffer(is, buf, 0, INTBUF_SIZE);
				if (numBytes < INTBUF_SIZE)
				{
					return -3;
				}
				// The 9-byte header is a 4-byte little-endian length, 1 flag byte and a 4-byte
				// frame length. The length counts the flag and the frame-length field, so a value
				// of 1005 leaves a payload of 1000 bytes.
				int iEntireChunkLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
				int iChunkLen = iEntireChunkLen - 5;
				byte ucChunkFlag = buf[4];
				// Only a start chunk sets the frame length and rewinds the write position. A chunk
				// read before any start chunk leaves iFrameLen at 0, so the method returns after
				// that chunk alone.
				if (ucChunkFlag == 0 /* start of frame */)
				{
					iFrameLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 5);
					iCurPos = 0;
				}
				// Chunks are appended at iCurPos, so the whole frame must fit in bufScratch; a
				// negative payload length is also rejected here.
				if (iChunkLen < 0 || iChunkLen > bufScratch.length - iCurPos)
				{
					return -5;
				}
				numBytes = ResourceUtils.readIntoBuffer(is, bufScratch, iCurPos, iChunkLen);
				if (numBytes < iChunkLen)
				{
					return -4;
				}
				iCurPos += iChunkLen;
				// The frame ends at the first chunk that reaches the announced frame length or
				// carries the end flag, whichever happens first.
				if (iCurPos >= iFrameLen || ucChunkFlag == 2 /* end of frame */)
				{
					return iCurPos;
				}
				continue;
			}
			else
			{
				return -10;
			}
		}
		while (WebCamUtils.isThreadCancelled() == false);
		return -11;
	}
	
	/**
	 * The open video connection and the frame buffer are shared across calls; _s and _is are
	 * cleared together in lostFocus.
	 */
	Socket _s;
	InputStream _is;
	ByteBuffer _bufSrc;
	
	public Bitmap getBitmapInternal(int iWidth, int iHeight, boolean bForeground)
	{
		if (_iVideoPort < 0)
		{
			String strUrlRoot = m_strUrlRoot;
			{
				String strText = WebCamUtils.loadWebCamTextManual(
					strUrlRoot + "/cgi-bin/client_execute.cgi?tUD=0"
					, getUsername()
					, getPassword()
					, 15000
					);
				// The port is taken from the text between "ServerPort = " and ";" and stays -1 if
				// that text is missing or is not a number.
				String strPort = StringUtils.getValueBetween(strText, "ServerPort = ", ";");
				_iVideoPort = StringUtils.toint(strPort, -1);
				// Only a reply containing the login form triggers the POST, which sends the
				// URL-encoded username and password as form fields.
				if (_iVideoPort < 0 && StringUtils.contains(strText, "login_form"))
				{
					// login to get port
					String strUrl = strUrlRoot + "/cgi-bin/client_execute.cgi";
					String strAdditionalData = String.format(
							"tUD=1&tUI=%1$s&tUP=%2$s"
						,	getUsernameUrlEncoded()
						,	getPasswordUrlEncoded()
						);
					strText = WebCamUtils.postWebCamTextManual(strUrl
						, getUsername()
						, getPassword()
						, 15000
						, strAdditionalData
						);
					strPort = StringUtils.getValueBetween(strText, "ServerPort = ", ";");
					_iVideoPort = StringUtils.toint(strPort, -1);
				}
				
				// A positive VIDEO override replaces any port read from the device.
				int iPort = StringUtils.toint(getPortOverrides().get("VIDEO"), -1);
				if (iPort > 0)
				{
					_iVideoPort = iPort;
				}
			}
			
		}
		// Returns before the try block, so this failure neither records a status nor closes
		// anything.
		if (_iVideoPort < 0)
		{
			return null;
		}
		Bitmap bm = null;
		try
		{
			if (_s == null)
			{
				final Ptr<String> refStrHostname = new Ptr<String>();
				final Ptr<Boolean> refbSsl = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, refStrHostname, null, refbSsl);
				final int iRealPort = WebCamUtils.getRealPort(_iVideoPort, refbSsl);
				_s = WebCamUtils.createSocketAndConnect(refStrHostname.get()
					, iRealPort
					, refbSsl.get()
					, WebCamUtils.CONN_TIMEOUT
					, WebCamUtils.READ_TIMEOUT
					);
				_is = _s.getInputStream();
				// A BufferedInputStream is added only when the socket stream cannot mark, and it
				// is sized to the shared read buffer.
				if (_is.markSupported() == false)
				{
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				}
				OutputStream os = _s.getOutputStream();
				// authenticate
				byte bufTmp[] = ResourceUtils.getReadBuf();
				{
					// The login packet is copied into the read buffer, and then the
					// platform-default bytes of the username go at offset 6 and those of the
					// password at offset 16.
					System.arraycopy(LOGIN_PACKET, 0, bufTmp, 0, LOGIN_PACKET.length);
					final int iOffsetUsername = 6;
					byte bufUsername[] = getUsername().getBytes();
					System.arraycopy(bufUsername, 0, bufTmp, iOffsetUsername, bufUsername.length);
					final int iOffsetPassword = 16;
					byte bufPassword[] = getPassword().getBytes();
					System.arraycopy(bufPassword, 0, bufTmp, iOffsetPassword, bufPassword.length);
					os.write(bufTmp, 0, LOGIN_PACKET.length); 
				}
				// Two 8-byte replies are read; only byte 6 of the second one is checked, and a
				// value of zero is treated as a rejected login.
				if (ResourceUtils.readIntoBuffer(_is, bufTmp, 0, 8) < 8)
				{
					return null;
				}
				if (ResourceUtils.readIntoBuffer(_is, bufTmp, 0, 8) < 8)
				{
					return null;
				}
				if (bufTmp[6] == 0)
				{
					return null;
				}
				// The start command is sent only on a new connection; later calls read the next
				// frame from the same stream.
				os.write(START_VIDEO);
			}
			if (_bufSrc == null)
			{
				final int VIDEO_BUF_SIZE = 102400;
				// The buffer is allocated once with 102400 bytes, which caps a frame at that size
				// through the check in getVideoPacket.
				_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(VIDEO_BUF_SIZE);
			}
			final byte bufVideo[] = _bufSrc.array();
			{
				int numBytes = getVideoPacket(_is, bufVideo);
				if (numBytes < 0)
				{
					return null;
				}
			}
			final int iScaleDown = getScaleState().getScaleDown(bForeground);
			// The whole buffer array is passed to the decoder, not just the numBytes that were
			// filled.
			bm = WebCamUtils.decodeBitmapFromBuf(bufVideo, iScaleDown);
			return bm;
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get mjpeg", e);
		}
		finally
		{
			// This runs before lostFocus clears _s, so only a failed connect records CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE
			// and the media port. A failed frame on an open connection records neither.
			if (_s == null)
			{
				WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE, null);
				HostInfo.getHostInfo(m_strUrlRoot, getClass())._iMediaPort = WebCamUtils.getRealPort(_iVideoPort, null);
			}
			// keep the connection open only while frames decode
			if (bm == null)
			{
				lostFocus();
			}
		}
		return null;
	}
	
	/**
	 * Only the length of this table is sent. The credentials are written over it at offsets 6 and
	 * 16 in a copy, so the table itself is never changed.
	 */
	static final byte LOGIN_PACKET[] = 
	{
	0x43, 0x54, 0x52, 0x4C, 0x30, 0x14, 0x00, 0x00, 
	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	0x00, 0x00, -1
	};
	static final byte START_VIDEO[] = {0x43, 0x54, 0x52, 0x4C, 0x14, 0x01, 0x01, (byte)0xff};

	@Override
	public void lostFocus()
	{
		// Closes the stream before its socket and nulls both, so the next getBitmapInternal call
		// reconnects and logs in again. The port and frame buffer are kept.
		CloseUtils.close(_is);
		_is = null;
		CloseUtils.close(_s);
		_s = null;
	}
	
	/**
	 * Fetches one image over HTTP with the credentials both in the query string and passed for
	 * authentication, scaled down by the same factor as stream frames.
	 */
	public Bitmap getBitmapSnapshot(int iWidth, int iHeight, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + String.format(
			URL_PATH_IMAGE
		,	getUsernameUrlEncoded()
		,	getPasswordUrlEncoded()
		);
		final int iScaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}
	
	/**
	 * Chooses between streaming and snapshots. The first stream attempt fixes _iUseMjpeg for this
	 * instance, and PREFER_QUALITY_OVER_SPEED fixes it to snapshots before any probe.
	 */
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// PREFER_QUALITY_OVER_SPEED forces snapshot mode
		if (_iUseMjpeg < 0 && isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
		{
			_iUseMjpeg = 0;
		}
		if (_iUseMjpeg == 0)
		{
			return getBitmapSnapshot(iWidth, iHeight, bForeground);
		}
		// Here _iUseMjpeg is -1 or 1. Snapshots come first only while the stream is unprobed and
		// the request is a background one, and a successful snapshot leaves the stream unprobed.
		final boolean bSnapshotFirst = (bForeground || _iUseMjpeg == 1) == false;
		Bitmap bm;
		if (bSnapshotFirst)
		{
			bm = getBitmapSnapshot(iWidth, iHeight, bForeground);
		}
		else
		{
			bm = null;
		}
		// The stream is tried only if there is still no image. The first stream result fixes the
		// mode, for example a failed first foreground attempt sets _iUseMjpeg to 0, and from then
		// on only snapshots are used.
		if (bm == null && WebCamUtils.isThreadCancelled() == false) 
		{
			bm = getBitmapInternal(iWidth, iHeight, bForeground);
			if (_iUseMjpeg < 0)
			{
				_iUseMjpeg = (bm != null ? 1 : 0);
			}
		}
		// In the foreground path a snapshot is the fallback when the stream gives nothing, so a
		// failed probe can still return an image on the same call.
		if (bm == null && bSnapshotFirst == false && WebCamUtils.isThreadCancelled() == false)
		{
			bm = getBitmapSnapshot(iWidth, iHeight, bForeground);
		}
		return bm;
	}
	
	static final String URL_PATH_IMAGE  = "/cgi-bin/image.cgi?id=%1$s&passwd=%2$s&control=0";
	
	/**
	 * Sends one control code and value to ptz.cgi and counts the action as done only when the
	 * reply text contains "success".
	 */
	boolean doPtzCmd(int iCommand, int iParam)
	{
		String strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ String.format(URL_PATH_PTZ
						, getUsernameUrlEncoded()
						, getPasswordUrlEncoded()
						, iCommand
						, iParam
						)
				, getUsername(), getPassword(), 15000
				);
		return StringUtils.contains(strResponse, "success");
	}
	
	static final String URL_PATH_PTZ = "/cgi-bin/ptz.cgi?id=%1$s&passwd=%2$s&control=%3$d&value=%4$d";
	
	static final int PTZ_PRESET_SET = 0x4a;
	
	static final int PTZ_PRESET_GOTO = 0x4b;
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		return doPtzCmd(PTZ_PRESET_GOTO, iPreset);
	}
	
	@Override
	public boolean setPreset(int iPreset)
	{
		return doPtzCmd(PTZ_PRESET_SET, iPreset);
	}

	static final int PTZ_PAN_LEFT = 0x16;
	static final int PTZ_PAN_LEFT_VALUE = 0x0;
	
	static final int PTZ_PAN_RIGHT = 0x17;
	static final int PTZ_PAN_RIGHT_VALUE = 0x0;

	static final int PTZ_TILT_UP = 0x14;
	static final int PTZ_TILT_UP_VALUE = 0x0;
	
	static final int PTZ_TILT_DOWN = 0x15;
	static final int PTZ_TILT_DOWN_VALUE = 0x0;
	
	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		boolean bHandled = false;
		switch (panDirection)
		{
			case Left:
			{
				bHandled = doPtzCmd(PTZ_PAN_LEFT, PTZ_PAN_LEFT_VALUE);
			}
			break;
			case Right:
			{
				bHandled = doPtzCmd(PTZ_PAN_RIGHT, PTZ_PAN_RIGHT_VALUE);
			}
			break;
			case Up:
			{
				bHandled = doPtzCmd(PTZ_TILT_UP, PTZ_TILT_UP_VALUE);
			}
			break;
			case Down:
			{
				bHandled = doPtzCmd(PTZ_TILT_DOWN, PTZ_TILT_DOWN_VALUE);
			}
			break;
		}
		return bHandled;
	}
	
	static final int PTZ_PAN_LEFT_STOP = 0x29;
	static final int PTZ_PAN_LEFT_STOP_VALUE = 0x0;
	
	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		return doPtzCmd(PTZ_PAN_LEFT_STOP, PTZ_PAN_LEFT_STOP_VALUE);
	}

	static final int PTZ_ZOOM_IN = 0x18;
	static final int PTZ_ZOOM_IN_VALUE = 0x0;
	
	static final int PTZ_ZOOM_OUT = 0x19;
	static final int PTZ_ZOOM_OUT_VALUE = 0x0;
	
	static final int PTZ_ZOOM_STOP = 0x2d;
	static final int PTZ_ZOOM_STOP_VALUE = 0x0;
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean bHandled = false;
		switch (zoom)
		{
			case IN:
			{				
				bHandled = doPtzCmd(PTZ_ZOOM_IN, PTZ_ZOOM_IN_VALUE);
			}
			break;
			case OUT:
			{
				bHandled = doPtzCmd(PTZ_ZOOM_OUT, PTZ_ZOOM_OUT_VALUE);
			}
			break;
		}
		return bHandled;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		return doPtzCmd(PTZ_ZOOM_STOP, PTZ_ZOOM_STOP_VALUE);
	}
	
	static final int PTZ_FOCUS_IN = 0x1a;
	static final int PTZ_FOCUS_IN_VALUE = 0x0;
	
	static final int PTZ_FOCUS_OUT = 0x1b;
	static final int PTZ_FOCUS_OUT_VALUE = 0x0;
	
	static final int PTZ_FOCUS_STOP = 0x2f;
	static final int PTZ_FOCUS_STOP_VALUE = 0x0;

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean bHandled = false;
		switch (extraLabel)
		{
			case IRIS_DECR:
			{
				int iPtz = PTZ_IRIS_DECR;
				int iVal = PTZ_IRIS_DECR_VALUE;
				bHandled = doPtzCmd(iPtz, iVal);
			}
			break;
			case IRIS_INCR:
			{
				int iPtz = PTZ_IRIS_INCR;
				int iVal = PTZ_IRIS_INCR_VALUE;
				bHandled = doPtzCmd(iPtz, iVal);
			}
			break;
			case FOCUS_DECR:
			{
				int iPtz = PTZ_FOCUS_OUT;
				int iVal = PTZ_FOCUS_OUT_VALUE;
				bHandled = doPtzCmd(iPtz, iVal);
			}
			break;
			case FOCUS_INCR:
			{
				int iPtz = PTZ_FOCUS_IN;
				int iVal = PTZ_FOCUS_IN_VALUE;
				bHandled = doPtzCmd(iPtz, iVal);
			}
			break;
		}
		return bHandled;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel)
	{
		boolean bHandled = false;
		switch (extraLabel)
		{
			case IRIS_DECR:
			{
			}
			break;
			case IRIS_INCR:
			{
			}
			break;
			case FOCUS_DECR:
			case FOCUS_INCR:
			{
				int iPtz = PTZ_FOCUS_STOP;
				int iVal = PTZ_FOCUS_STOP_VALUE;
				bHandled = doPtzCmd(iPtz, iVal);
			}
			break;
		}
		return bHandled;
	}
	
	// iris in/out
	static final int PTZ_IRIS_INCR = 0x1c;
	static final int PTZ_IRIS_INCR_VALUE = 0x0;
	static final int PTZ_IRIS_DECR = 0x1d;
	static final int PTZ_IRIS_DECR_VALUE = 0x0;

	/**
	 * The array order fixes the button indices: 0 and 1 are the iris keys, and 2 and 3 are the
	 * focus keys.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
	{
		ExtraButtons.EXTRA_LABEL.IRIS_DECR
	,	ExtraButtons.EXTRA_LABEL.IRIS_INCR
	,	ExtraButtons.EXTRA_LABEL.FOCUS_DECR
	,	ExtraButtons.EXTRA_LABEL.FOCUS_INCR
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	
	public static final String CAMERA_AGILEMESH_G1 = "AgileMesh G1";

}
