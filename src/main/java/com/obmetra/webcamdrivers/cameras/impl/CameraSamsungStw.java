/*
 * Drives a camera over two connections: an HTTP MJPEG stream for frames and a separate binary TCP
 * socket for pan, zoom, focus and preset commands. getBitmap opens the stream lazily and reads one
 * frame per call. It keeps the stream open only for foreground calls that produced a frame.
 * sendCmd logs in on the command socket when none is open, keeps two session bytes from the login
 * reply and stamps them into every command packet; a failed command closes that socket so the next
 * one logs in again. lostFocus closes both connections, and each key-up method sends the same stop
 * code, 0x01.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraSamsungStw extends CameraInterface.Stub
{
	
	/**
	 * The placeholder takes getCamInstance(), so instance "2" appends "/public/video.cgi?ch=2" to
	 * m_strUrlRoot.
	 */
	static final String URL_PATH_MJPEG = "/public/video.cgi?ch=%1$s";
	public static final String CAMERA_SAMSUNG_CAMERA_STW = "Samsung STW Camera";
	public static final String CAMERA_SAMSUNG_SNP3301 = "Samsung SNP-3301";
	static final int CAPABILITIES = 285;

	// login packet, password goes at offset 16 and username at offset 24
	static final byte[] CMD_LOGIN = new byte[]{ 'S', 'D', 'V', 'R', 0, 0x20, 0x0c, 0, 0x11, 'q', 0, 0, 0x14, 0, 0, 0x1, 
		   0, 0, 0, 0, 0, 0, 0, 0,
		   0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Template for every command: sendCmd copies it, puts the session bytes at offsets 10 and 11
	 * and the five command bytes at offsets 16 to 20, and sends the rest unchanged.
	 */
	static final byte[] CMD_PTZ = new byte[]{ 'S', 'D', 'V', 'R', 0, 0x10, 0x0c, 0, 0x11, 'a',
			0, (byte)0x82, 0x0e, 0,
			   1, 0, 2, 2,
			   0, 0x40, 0, 0,
			   0, (byte)0xfd, (byte)0xff, 0x3f};
	
	/**
	 * Command connection: null until the first sendCmd, and reset to null by lostFocus or by any
	 * failed command.
	 */
	Socket _socketCmd;
	/**
	 * Set only after a successful login, from reply offsets 10 and 11, and reused for each command
	 * on the same socket.
	 */
	byte[] _bufSession;
	
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * A null value means no stream is open; getBitmap tests it to decide whether to reconnect.
	 */
	InputStream _is;
	byte[] endMarker;
	
	public CameraSamsungStw(CameraProviderInterface cp, String urlRoot, String username,
			String password)
	{
		super(cp, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		Bitmap bmp = null;
		
		if (_is == null) {
			String srcUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			try
			{
				_s = WebCamUtils.createSocketResponse(
						srcUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				// Worked out once per connection from the response headers and END_MARKER, then
				// reused for each frame read on that stream.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			}
			catch (Exception e)
			{
				// will try reconnecting again
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_is != null) {
			int scaleDown = getScaleState().getScaleDown(bForeground);
			try
			{
				// Any read error is swallowed and leaves bmp null, which closes the stream below.
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(
					_is, false, scaleDown, endMarker, null, 0);
			}
			catch (Exception e) { }
			// The stream stays open only when bForeground is set, a frame was read and the
			// thread was not interrupted. Otherwise everything is closed and the next call
			// reconnects.
			if (!bForeground || bmp == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return bmp;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
		CloseUtils.close(_socketCmd); _socketCmd = null;
	}

	/**
	 * Reads a 13-byte header, then byte 12 minus one more bytes into buf from offset 0,
	 * overwriting the header; for example, byte 12 = 16 reads 15 bytes and returns 15. A short
	 * read at either step returns -1.
	 */
	int readResponse(InputStream is, byte[] buf) throws IOException {
		int tot;
		if (ResourceUtils.readIntoBuffer(is, buf, 0, 13) < 13) {
			return -1;
		} else {
			tot = buf[12] - 1;
			if (ResourceUtils.readIntoBuffer(is, buf, 0, tot) < tot) {
				return -1;
			}
		}
		return tot;
	}
	
	/**
	 * The five bytes land at offsets 16 to 20 of the PTZ packet. The method returns true only when
	 * login (if needed), the write and every reply read succeed; all callers here pass false for
	 * bWaitResponse.
	 */
	boolean sendCmd(
			byte b10, byte b11,
			byte b12, byte b13, byte b14,
			boolean bWaitResponse) {
		boolean ret = false;
		// One shared buffer both builds each outgoing packet and receives the replies, so its
		// contents are overwritten at each step.
		byte[] buf = ResourceUtils.getReadBuf();
		try
		{
			if (_socketCmd == null) {
				_socketCmd = WebCamUtils.createSocketAndConnect(
						m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = _socketCmd.getInputStream();
				OutputStream os = _socketCmd.getOutputStream();
				System.arraycopy(CMD_LOGIN, 0, buf, 0, CMD_LOGIN.length);
				{
					byte[] b = getUsername().getBytes();
					// At most 8 bytes of the username are copied, in the default charset; a
					// shorter name leaves the template's zeros after it.
					System.arraycopy(b, 0, buf, 24, Math.min(b.length, 8));
				}
				{
					byte[] b = getPassword().getBytes();
					System.arraycopy(b, 0, buf, 16, Math.min(b.length, 8));
				}
				os.write(buf, 0, CMD_LOGIN.length);
				// The login reply must be 18 bytes. A nonzero byte 14 is reported as a 401 and
				// returns false, so the finally block closes the socket.
				if (ResourceUtils.readIntoBuffer(is, buf, 0, 18) < 18) {
					return false;
				} else if (buf[14] != 0) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return false;
				} else {
					_bufSession = new byte[]{ buf[10], buf[11] }; 
				}
			}
			InputStream is = _socketCmd.getInputStream();
			OutputStream os = _socketCmd.getOutputStream();
			System.arraycopy(CMD_PTZ, 0, buf, 0, CMD_PTZ.length);
			buf[10] = _bufSession[0];
			buf[11] = _bufSession[1];
			buf[16] = b10;
			buf[17] = b11;
			buf[18] = b12;
			buf[19] = b13;
			buf[20] = b14;
			os.write(buf, 0, CMD_PTZ.length);
			// Each command consumes one reply, so the next command starts reading at a fresh
			// reply.
			if (readResponse(is, buf) < 0) {
				return false;
			}
			if (bWaitResponse) {
				if (readResponse(is, buf) < 0) {
					return false;
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			ret = false;
		} finally {
			// the command connection is kept open only while commands succeed
			if (!ret) {
				CloseUtils.close(_socketCmd); _socketCmd = null;
			}
		}
		return ret;
	}
	
	@Override public boolean gotoPreset(int nPreset)
	{
		// The preset is cast to a byte, so only its low 8 bits are sent; for example, 258 sends 2.
		return sendCmd(
				(byte)0x0f,
				(byte)nPreset, (byte)0, (byte)0, (byte)0, false);
	}
	
	@Override public boolean panKeyDown(PanDirection panDirection)
	{
		// Up and Down put their code in packet byte 18 and 0x34 in byte 20. Left and Right put
		// theirs in byte 17 and 0x34 in byte 19. Any other direction sends nothing and returns
		// false.
		switch (panDirection) {
			case Up: return sendCmd((byte)0x02, (byte)0, (byte)0x08, (byte)0, (byte)0x034, false);
			case Down: return sendCmd((byte)0x02, (byte)0, (byte)0x10, (byte)0, (byte)0x034, false);
			case Left: return sendCmd((byte)0x02, (byte)0x04, (byte)0, (byte)0x034, (byte)0x000, false);
			case Right: return sendCmd((byte)0x02, (byte)0x02, (byte)0, (byte)0x034, (byte)0x000, false);
		}
		return false;
	}

	@Override public boolean panKeyUp(PanDirection panDirection)
	{
		return sendCmd((byte)0x01, (byte)0, (byte)0, (byte)0, (byte)0x000, false);
	}
	
	@Override
	public boolean zoomKeyDown(ZOOM z)
	{
		switch (z) {
		case IN: return sendCmd((byte)0x33, (byte)0, (byte)0x0a, (byte)0, (byte)0x000, false);
		case OUT: return sendCmd((byte)0x34, (byte)0, (byte)0x0a, (byte)0, (byte)0x000, false);
		}
		return false;
	}

	@Override
	public boolean zoomKeyUp(ZOOM z)
	{
		return sendCmd((byte)0x01, (byte)0, (byte)0, (byte)0, (byte)0x000, false);
	}

	/**
	 * The array order fixes the indexes for getExtraButtonLabel: 0 is FOCUS_DECR and 1 is
	 * FOCUS_INCR.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
	
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		switch (label) {
			case FOCUS_DECR: return sendCmd((byte)0x35, (byte)0, (byte)0, (byte)0, (byte)0x000, false);
			case FOCUS_INCR: return sendCmd((byte)0x36, (byte)0, (byte)0, (byte)0, (byte)0x000, false);
		}
		return false;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label)
	{
		return sendCmd((byte)0x01, (byte)0, (byte)0, (byte)0, (byte)0x000, false);
	}
	
	/**
	 * Registers the make and model with this class's CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
	}

}
