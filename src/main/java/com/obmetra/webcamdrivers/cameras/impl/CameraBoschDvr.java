/*
 * Drives a Bosch DVR or VIP X1/X2 camera: JPEG snapshots come over HTTP through the MJPEG base
 * class, audio over RTSP, and presets, PTZ, relay, focus and iris over a separate raw socket. Each
 * control method copies a fixed byte template, patches a few bytes for the requested action and
 * hands it to sendCmd. sendCmd opens and logs in the command socket on first use and keeps it,
 * with the session bytes, in _socketCmd and _bufSession. lostFocus closes that socket, so the next
 * command logs in again. Most control methods pick their templates and byte offsets by comparing
 * the provider's make/model string with CAMERA_BOSCH_VIP_X1X2.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraBoschDvr extends CameraStubMjpeg
{
public final static String CAMERA_MAKE_MODEL = "Bosch DVR";
public final static String CAMERA_BOSCH_VIP_X1X2 = "Bosch VIP X1/X2";
/**
 * Declares a single port override named "RTSP"; createAudio reads it back by that same name.
 */
public static class CameraProvider extends CameraProviderInterface.ClassStub { public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); } public String getComment() { return "For audio, RTSP port 554 needs to be accessible."; } public int getPortOverrideCount() { return 1;} public String getPortOverrideName(int index) { return "RTSP"; } }
final static int CAPABILITIES = 37661;
final static String URL_PATH_IMAGE = "/snap.jpg?JpegCam=%1$s&JpegBurst=1&JpegSize=%2$s";

final static byte[] CMD_LOGIN_PART2 = new byte[] { 
	0x03, 0x00, 0x00, 0x14, (byte)0xff, (byte)0xaa, 0x08, 0x30, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
};

final static byte[] CMD_LOGIN_PART3 = new byte[] { 
	0x03, 0x00, 0x00, 0x43, (byte)0xff, 0x00, 0x0c, 0x31, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2f, 0x04, 0x00, 0x00, 0x00, 0x00, 0x0f, 0x00, 0x0c, 0x01, 
	(byte)0xc0, 0x01, (byte)0xc1, 0x01, (byte)0xc2, 0x01, (byte)0xc3, (byte)0xff, 0x03, (byte)0xff, (byte)0xcc, (byte)0xff, 0x0d, 0x09, 0x13, 0x09, 0x26, 0x09, (byte)0x85, 0x00, 
	0x2e, 0x09, (byte)0xca, 0x2b, 0x73, 0x65, 0x72, 0x76, 0x69, 0x63, 0x65, 0x3a, 0x32, 0x36, 0x30, 0x32, 0x39, 0x2b
};

final static byte[] CMD_PRESET = new byte[] { 0x03, 0x00, 0x00, 0x1f, (byte)0xff, (byte)0xdd, 0x0c, 0x31, 0x00, 0x00, 0x01, 0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x0b, 0x00, 0x00, 0x00, 0x05, (byte)0x86, 0x00, 0x00, 0x07, 0x05, 0x01, 0x13, };
final static byte[] CMD_PRESET_X1X2 = new byte[] { 0x03, 0x00, 0x00, 0x1f, (byte)0xff, (byte)0xdd, 0x0c, 0x31, 0x00, 0x00, 0x01, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x0b, 0x00, 0x00, 0x00, 0x05, (byte)0xff, 0x01, 0x00, 0x07, 0x00, 0x01, 0x09, };
final static byte[] CMD_SET_PRESET = new byte[] { 0x03, 0x00, 0x00, 0x1f, (byte)0xff, (byte)0xdd, 0x0c, 0x31, 0x00, 0x00, 0x01, 0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x0b, 0x00, 0x00, 0x00, 0x05, (byte)0x86, 0x00, 0x00, 0x03, 0x05, 0x01, 0x0f, };
final static byte[] CMD_SET_PRESET_X1X2 = new byte[] { 0x03, 0x00, 0x00, 0x1f, (byte)0xff, (byte)0xdd, 0x0c, 0x31, 0x00, 0x00, 0x01, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x0b, 0x00, 0x00, 0x00, 0x05, (byte)0xff, 0x01, 0x00, 0x03, 0x00, 0x01, 0x05, };

final static byte[] CMD_RELAY = new byte[] { 0x03, 0x00, 0x00, 0x15, 0x01, (byte)0xc1, 0x00, 0x31, 0x00, 0x00, 0x00, (byte)0xde, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x01};

final static byte[] CMD_PTZ_STOP = new byte[] { 0x03, 0x00, 0x00, 0x20, (byte)0xff, (byte)0xdd, 0x0c, 0x31, 0x00, 0x00, 0x01, 0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x0c, 0x00, 0x00, 0x00, 0x05, (byte)0x87, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x0c, };
final static byte[] CMD_PTZ_LEFT = new byte[] {0x0f, 0x78, 0x02, 0x15, };
final static byte[] CMD_PTZ_RIGHT = new byte[] {0x0f, 0x78, 0x01, 0x14, };
final static byte[] CMD_PTZ_UP = new byte[] {0x0f, 0x78, 0x08, 0x1b, };
final static byte[] CMD_PTZ_DOWN = new byte[] {0x0f, 0x78, 0x04, 0x17, };
final static byte[] CMD_PTZ_STOP_X1X2 = new byte[] { 0x03, 0x00, 0x00, 0x1f, (byte)0xff, (byte)0xdd, 0x0c, 0x31, 0x00, 0x00, 0x01, (byte)0xe6, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x0b, 0x00, 0x00, 0x00, 0x05, (byte)0xff, 0x01, 0x00, 0x00, 0x00, 0x00, 0x01, };
final static byte[] CMD_PTZ_LEFT_X1X2 = new byte[] {0x04, 0x20, 0x20, 0x45, };
final static byte[] CMD_PTZ_RIGHT_X1X2 = new byte[] {0x02, 0x20, 0x20, 0x43, };
final static byte[] CMD_PTZ_UP_X1X2 = new byte[] {0x08, 0x20, 0x20, 0x49, };
final static byte[] CMD_PTZ_DOWN_X1X2 = new byte[] {0x10, 0x20, 0x20, 0x51, };

final static byte[] CMD_ZOOM_IN = new byte[] {0x50, 0x00, 0x20, 0x7c, };
final static byte[] CMD_ZOOM_OUT = new byte[] {0x50, 0x00, 0x10, 0x6c, };
final static byte[] CMD_ZOOM_IN_X1X2 = new byte[] {0x20, 0x35, 0x35, (byte)0x8b, };
final static byte[] CMD_ZOOM_OUT_X1X2 = new byte[] {0x40, 0x35, 0x35, (byte)0xab, };

final static byte[] CMD_FOCUS_FAR = new byte[] {0x00, 0x01, 0x00, 0x0d, };
final static byte[] CMD_FOCUS_NEAR = new byte[] {0x00, 0x00, 0x40, 0x4c, };
final static byte[] CMD_IRIS_OPEN = new byte[] {0x00, 0x04, 0x00, 0x10, };
final static byte[] CMD_IRIS_CLOSE = new byte[] {0x00, 0x02, 0x00, 0x0e, };

/// X1X2
final static byte[] CMD_FOCUS_AUTO_X1X2 = new byte[] {0x00, 0x2d, 0x00, 0x00, 0x2e, };
final static byte[] CMD_FOCUS_FAR_X1X2 = new byte[] {0x00, (byte)0x80, 0x00, 0x00, (byte)0x81, };
final static byte[] CMD_FOCUS_NEAR_X1X2 = new byte[] {0x01, 0x00, 0x00, 0x00, 0x02, };
final static byte[] CMD_IRIS_OPEN_X1X2 = new byte[] {0x02, 0x00, 0x00, 0x00, 0x03, };
final static byte[] CMD_IRIS_CLOSE_X1X2 = new byte[] {0x04, 0x00, 0x00, 0x00, 0x05, };

final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
	ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	ExtraButtons.EXTRA_LABEL.IRIS_DECR,
	ExtraButtons.EXTRA_LABEL.IRIS_INCR,
};

/**
 * Three session bytes taken from offset 9 of the first login reply; sendCmd writes them into
 * offsets 9 to 11 of every outgoing command.
 */
byte[] _bufSession;
/**
 * Command connection, created lazily in sendCmd and reset to null whenever it is closed, so a null
 * value means the next command must log in again.
 */
Socket _socketCmd;

int _iForceLowRes = -1;


/**
 * Starts with a 1:1 initial scale-down and sets HTTP version 1.1 for the requests made by the base
 * class.
 */
public CameraBoschDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) 
{
	super(cameraProvider, strUrlRoot, strUsername, strPassword);
	getScaleState().setInitialScaleDown(1, 1);
	setHttpVersion("1.1");
}

public String getJpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground) 
{ 		
	String strSize;
	// XL is requested only when the caller allows it and PREFER_QUALITY_OVER_SPEED is set. Otherwise the size
	// is M.
	if (bForeground && isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
		strSize = "XL";
	else
		strSize = "M";
	
	// The camera instance fills both JpegCam and the size slot; for example, with size M the
	// result ends "...&JpegBurst=1&JpegSize=M".
	String strJpegUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), strSize);
	// For size M the whole "&JpegSize=M" suffix is cut off, so the URL ends at "&JpegBurst=1" and
	// carries no size parameter.
	if ("M".equals(strSize))
		strJpegUrl = strJpegUrl.substring(0, strJpegUrl.indexOf("&JpegSize"));
	return strJpegUrl;
}

public void lostFocus()
{
	// Dropping the command socket here means a later control call goes through the full login in
	// sendCmd again.
	CloseUtils.close(_socketCmd);
	_socketCmd = null;
	super.lostFocus();
}

/**
 * Reads one framed reply into bufResp and returns its total length, or -1 when the header is
 * short, does not start with 3, 0, or the body is cut off.
 */
int readResponse(InputStream is, byte[] bufResp)
 throws IOException
{
	int iRead = ResourceUtils.readIntoBuffer(is, bufResp, 0, 4);
	if (iRead >= 4 && bufResp[0] == 3 && bufResp[1] == 0)
	{
		// Bytes 2 and 3 hold the total frame length, high byte first, header included; for example
		// 0x00, 0x14 gives 20, so 16 more bytes are read starting at offset 4.
		int iPayloadSize = (0xff & bufResp[3]) | ((0xff & bufResp[2]) << 8);
		int iTotalSize = iPayloadSize;
		iPayloadSize -= 4;
		return ResourceUtils.readIntoBuffer(is, bufResp, 4, iPayloadSize) < iPayloadSize ? -1 : iTotalSize;
	}
	return -1;
}

/**
 * Sends iLen bytes of bufCmd and waits for one framed reply; returns true only when that reply
 * parses. bufCmd is changed in place, because the session bytes are written into it.
 */
boolean sendCmd(byte[] bufCmd, int iLen)
{
	byte[] bufResp = ResourceUtils.getReadBuf();
	try
	{
		if (_socketCmd == null)
		{
			// Connects to the host of m_strUrlRoot with a 15000 ms timeout; the port argument of
			// -1 leaves the port choice to WebCamUtils.
			_socketCmd = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
			InputStream is = _socketCmd.getInputStream();
			OutputStream os = _socketCmd.getOutputStream();
			// Login is a fixed sequence: tunnel request, CMD_LOGIN_PART2, read reply,
			// CMD_LOGIN_PART3, read reply. Each reply has to parse before the next step is taken.
			os.write("GET /rcp_tunnel HTTP1.0\r\n\r\n".getBytes());
			os.write(CMD_LOGIN_PART2);
			int iLenResp = readResponse(is, bufResp);
			if (iLenResp < 0)
			{
				// A failed login step closes the socket and clears it, so the next call starts the
				// handshake from the beginning.
				CloseUtils.close(_socketCmd);
				_socketCmd = null;
				return false;
			}
			_bufSession = new byte[3];
			// The session is taken from the reply to CMD_LOGIN_PART2, before PART3 is sent.
			System.arraycopy(bufResp, 9, _bufSession, 0, _bufSession.length);
			os.write(CMD_LOGIN_PART3);
			iLenResp = readResponse(is, bufResp);
			if (iLenResp < 0)
			{
				CloseUtils.close(_socketCmd);
				_socketCmd = null;
				return false;
			}
		}
		InputStream is = _socketCmd.getInputStream();
		OutputStream os = _socketCmd.getOutputStream();
		// Patches the session into offsets 9 to 11 of the command, so every command must be at
		// least 12 bytes long.
		System.arraycopy(_bufSession, 0, bufCmd, 9, _bufSession.length);
		os.write(bufCmd, 0, iLen);
		int iLenResp = readResponse(is, bufResp);
		// A bad reply to an ordinary command returns false but keeps the socket open; only
		// exceptions and login failures close it.
		if (iLenResp < 0)
			return false;
	}
	catch (Exception ex)
	{
		// Any I/O error closes and clears the socket, so the next command reconnects and logs in.
		CloseUtils.close(_socketCmd);
		_socketCmd = null;
		return false;
	}
	return true;
}

/**
 * Copies the template so the static array stays untouched, then writes the preset number into byte
 * 29 and a dependent value into byte 30.
 */
public boolean gotoPreset(int iPresetNum)
{
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
	{
		byte[] bufCmd = new byte[CMD_PRESET_X1X2.length];
		System.arraycopy(CMD_PRESET_X1X2, 0, bufCmd, 0, CMD_PRESET_X1X2.length);
		bufCmd[29] = (byte)iPresetNum;
		// Byte 30 is 8 plus the preset on X1/X2, 18 plus the preset on other models; for preset 3
		// that gives 11 or 21.
		bufCmd[30] = (byte)(8 + iPresetNum);
		return sendCmd(bufCmd, bufCmd.length);
	}
	else
	{
		byte[] bufCmd = new byte[CMD_PRESET.length];
		System.arraycopy(CMD_PRESET, 0, bufCmd, 0, CMD_PRESET.length);
		bufCmd[29] = (byte)iPresetNum;
		bufCmd[30] = (byte)(18 + iPresetNum);
		return sendCmd(bufCmd, bufCmd.length);
	}
}

/**
 * Same layout as gotoPreset, but with the store templates; byte 30 is 4 plus the preset on X1/X2
 * and 14 plus the preset otherwise, so preset 3 gives 7 or 17.
 */
public boolean setPreset(int iPresetNum)
{
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
	{
		byte[] bufCmd = new byte[CMD_SET_PRESET_X1X2.length];
		System.arraycopy(CMD_SET_PRESET_X1X2, 0, bufCmd, 0, CMD_SET_PRESET_X1X2.length);
		bufCmd[29] = (byte)iPresetNum;
		bufCmd[30] = (byte)(4 + iPresetNum);
		return sendCmd(bufCmd, bufCmd.length);
	}
	else
	{
		byte[] bufCmd = new byte[CMD_SET_PRESET.length];
		System.arraycopy(CMD_SET_PRESET, 0, bufCmd, 0, CMD_SET_PRESET.length);
		bufCmd[29] = (byte)iPresetNum;
		bufCmd[30] = (byte)(14 + iPresetNum);
		return sendCmd(bufCmd, bufCmd.length);
	}
}

// Each direction command is built on top of CMD_PTZ_STOP; releasing the button sends CMD_PTZ_STOP alone.
public boolean panKeyDown(PanDirection dir)
{
	// The four direction bytes go at offset 27 in the X1/X2 stop template and at offset 28 in the
	// other model's; a value not matched by the switch leaves the template as it is, so a stop is
	// sent.
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
	{
		byte[] bufCmd = new byte[CMD_PTZ_STOP_X1X2.length];
		System.arraycopy(CMD_PTZ_STOP_X1X2, 0, bufCmd, 0, bufCmd.length);
		switch (dir)
		{
		case Left:
			System.arraycopy(CMD_PTZ_LEFT_X1X2, 0, bufCmd, 27, 4);
			break;
		case Right:
			System.arraycopy(CMD_PTZ_RIGHT_X1X2, 0, bufCmd, 27, 4);
			break;
		case Up:
			System.arraycopy(CMD_PTZ_UP_X1X2, 0, bufCmd, 27, 4);
			break;
		case Down:
			System.arraycopy(CMD_PTZ_DOWN_X1X2, 0, bufCmd, 27, 4);
			break;
		}
		return sendCmd(bufCmd, bufCmd.length);
	}
	else
	{
		byte[] bufCmd = new byte[CMD_PTZ_STOP.length];
		System.arraycopy(CMD_PTZ_STOP, 0, bufCmd, 0, bufCmd.length);
		switch (dir)
		{
		case Left:
			System.arraycopy(CMD_PTZ_LEFT, 0, bufCmd, 28, 4);
			break;
		case Right:
			System.arraycopy(CMD_PTZ_RIGHT, 0, bufCmd, 28, 4);
			break;
		case Up:
			System.arraycopy(CMD_PTZ_UP, 0, bufCmd, 28, 4);
			break;
		case Down:
			System.arraycopy(CMD_PTZ_DOWN, 0, bufCmd, 28, 4);
			break;
		}
		return sendCmd(bufCmd, bufCmd.length);
	}
}

/**
 * Any release sends the stop command for the model, whatever the direction.
 */
public boolean panKeyUp(PanDirection dir)
{
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
		return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
	return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
}

/**
 * Uses the same stop-template overlay as panKeyDown, at offset 27 for X1/X2 and 28 otherwise, with
 * zoom bytes in place of direction bytes.
 */
public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
{
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
	{
		byte[] bufCmd = new byte[CMD_PTZ_STOP_X1X2.length];
		System.arraycopy(CMD_PTZ_STOP_X1X2, 0, bufCmd, 0, bufCmd.length);
		switch (zoom)
		{
		case IN:
			System.arraycopy(CMD_ZOOM_IN_X1X2, 0, bufCmd, 27, 4);
			break;
		case OUT:
			System.arraycopy(CMD_ZOOM_OUT_X1X2, 0, bufCmd, 27, 4);
			break;
		}
		return sendCmd(bufCmd, bufCmd.length);
		}
	else
	{
		byte[] bufCmd = new byte[CMD_PTZ_STOP.length];
		System.arraycopy(CMD_PTZ_STOP, 0, bufCmd, 0, bufCmd.length);
		switch (zoom)
		{
		case IN:
			System.arraycopy(CMD_ZOOM_IN, 0, bufCmd, 28, 4);
			break;
		case OUT:
			System.arraycopy(CMD_ZOOM_OUT, 0, bufCmd, 28, 4);
			break;
		}
		return sendCmd(bufCmd, bufCmd.length);
	}
}

/**
 * Zoom release sends the same stop command as a pan release.
 */
public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
{
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
		return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
	return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
}

/**
 * Only byte 20 changes, set to 1 for on and 0 for off; the template is sent to the same command
 * socket for both models.
 */
public boolean setRelay(int iRelayNum, boolean bOn)
{
	byte[] bufCmd = new byte[CMD_RELAY.length];
	System.arraycopy(CMD_RELAY, 0, bufCmd, 0, bufCmd.length);
	bufCmd[20] = (byte)(bOn ? 1 : 0);
	return sendCmd(bufCmd, bufCmd.length);
}

public AudioStub createAudio()
{
	// The RTSP port comes from the "RTSP" port override declared by CameraProvider and falls back
	// to 554.
	int iPortRtsp = StringUtils.toint(getPortOverrides().get("RTSP"), 554);
	// %1$s appears twice, so line and audio_line both get the camera instance; the HTTP root is
	// then rewritten with the RTSP port.
	String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + String.format("/?line=%1$s&enableaudio=1&audio_line=%1$s&inst=2", getCamInstance()), iPortRtsp);
	// Puts the username and password into the RTSP URL; the same credentials are also passed on to
	// AudioFfmpeg.
	String strRtspUrlWithUserPass = CameraStubRtsp.convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);		
	return new AudioFfmpeg(strRtspUrlWithUserPass, getUsername(), getPassword());
}

public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
{
	// Labels come from g_extraLabels, so index 0 is FOCUS_DECR and index 4 is IRIS_INCR.
	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
}

/**
 * X1/X2 overlays five bytes at offset 26 and has a case for all five labels. The other model
 * overlays four bytes at offset 28 and has cases for four labels; any other label is sent as the
 * unchanged stop template.
 */
public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
{
	byte[] bufCmd;	
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
	{
		bufCmd = new byte[CMD_PTZ_STOP_X1X2.length];
		System.arraycopy(CMD_PTZ_STOP_X1X2, 0, bufCmd, 0, bufCmd.length);
		switch (extraLabel)
		{
		case FOCUS_DECR:
			System.arraycopy(CMD_FOCUS_NEAR_X1X2, 0, bufCmd, 26, 5);
			break;
		case AUTO_FOCUS:
			System.arraycopy(CMD_FOCUS_AUTO_X1X2, 0, bufCmd, 26, 5);
			break;
		case FOCUS_INCR:
			System.arraycopy(CMD_FOCUS_FAR_X1X2, 0, bufCmd, 26, 5);
			break;
		case IRIS_DECR:
			System.arraycopy(CMD_IRIS_CLOSE_X1X2, 0, bufCmd, 26, 5);
			break;
		case IRIS_INCR:
			System.arraycopy(CMD_IRIS_OPEN_X1X2, 0, bufCmd, 26, 5);
			break;
		}
	}
	else
	{
		bufCmd = new byte[CMD_PTZ_STOP.length];
		System.arraycopy(CMD_PTZ_STOP, 0, bufCmd, 0, bufCmd.length);
		switch (extraLabel)
		{
		case FOCUS_DECR:
			System.arraycopy(CMD_FOCUS_NEAR, 0, bufCmd, 28, 4);
			break;
		case FOCUS_INCR:
			System.arraycopy(CMD_FOCUS_FAR, 0, bufCmd, 28, 4);
			break;
		case IRIS_DECR:
			System.arraycopy(CMD_IRIS_CLOSE, 0, bufCmd, 28, 4);
			break;
		case IRIS_INCR:
			System.arraycopy(CMD_IRIS_OPEN, 0, bufCmd, 28, 4);
			break;
		}
	}
	return sendCmd(bufCmd, bufCmd.length);
}

/**
 * Every extra-button release sends the model's stop command, so focus and iris movement end the
 * same way pan and zoom do.
 */
public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) 
{
	if (CAMERA_BOSCH_VIP_X1X2.equals(getProvider().getCameraMakeModel()))
		return sendCmd(CMD_PTZ_STOP_X1X2, CMD_PTZ_STOP_X1X2.length);
	return sendCmd(CMD_PTZ_STOP, CMD_PTZ_STOP.length);
}

}
