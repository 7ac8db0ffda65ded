/*
 * Pulls frames from an EverFocus EAN-800A over a long-lived HTTP stream. getSessionId scrapes a
 * connect command from the live page and posts it to cgiStream to get a session id, getBitmap
 * opens the stream socket with that id and reads packets through getPacket until one decodes, and
 * disconnect drops the socket so the next call starts a new session. Packets are decoded as H.264,
 * MPEG-4 or JPEG depending on their first bytes, using the codec inherited from CameraStubMpeg4.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraEverfocusEan800A extends CameraStubMpeg4 {
	public static final String CAMERA_EVERFOCUS_SAMSUNG_EAN_800A = "EverFocus EAN-800A";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String _strMake, String _strModel) {
			super(_strMake, _strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 1;

	public CameraEverfocusEan800A(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Open stream socket; null means the next getBitmap must obtain a session and connect again.
	 */
	WebCamUtils.CreateSocketResponse _s;
	
	// reads a 48 byte header (payload size at offset 4), then the payload, then skips a 4 byte trailer
	int getPacket(InputStream in, byte buf[]) throws IOException {
		byte readBuf[] = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(in, readBuf, 0, 48) < 48)
			return -1;
		
		// Example: header bytes 4 to 7 of 00 00 10 00 give a 4096 byte payload; a size larger than
		// buf yields -9 without reading the payload.
		int size = ByteUtils.convert4BytesBigEndianToInt(readBuf, 4);
		if (size > buf.length)
			return -9;
		
		int size2 = ResourceUtils.readIntoBuffer(in, buf, 0, size);
		ResourceUtils.skipBytes(in, 4);
		return size2;
	}

	String getSessionId() {
		String result = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/liveScreen.htm", getUsername(), getPassword(), 15000);

		// cid is null when the page lacks the gCmdConnect value, and then no session id is
		// requested.
		String cid = StringUtils.getValueBetween(result, "var gCmdConnect=\"", "\"");
		if (cid != null) {			
			String sessionId = StringUtils.getValueBetween(WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/cgiStream",
					getUsername(), getPassword(), 15000, "video=2&xml=<CMD>" + cid + "</CMD>"), "<CID>", "<");
			if (!StringUtils.isEmpty(sessionId))
				return sessionId;
		}
		
		return null;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;
		boolean errored = true;
		try {
			// first is true when this call opened the connection; it drives the frame skipping
			// below for the whole call.
			boolean first = _s == null;
			if (_s == null) {
				String sessionid = getSessionId();
				if (sessionid == null)
					return null;

				String url = m_strUrlRoot + String.format("/cgi-bin/cgiStream?sessionid=%1$s&video=1", sessionid);
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(),
						null, WebCamUtils.READ_TIMEOUT, (String) null, true);
			}

			if (_s == null)
				return null;

			InputStream in = _s.getInputStream();
			// Packets larger than this 102400 byte buffer make getPacket return -9, which ends the
			// call with null and a disconnect.
			ByteBuffer bb = getVideoByteBuffer(102400);
			byte buf[] = bb.array();
			
			// At most 50 packets are read per call; if none decodes, the call returns null and the
			// connection is closed.
			for (int i = 0; i < 50 && !WebCamUtils.isThreadCancelled(); i++) {
				int size = getPacket(in, buf);
				if (size < 0)
					return null;

				Bitmap bmpNew = null;
				if (buf[0] == '\0' && buf[1] == '\0' && buf[2] == '\0' && buf[3] == '\1') {
					// on a fresh connection skip non-key h264 frames
					if (first && buf[4] == 0x41)
						continue;
					
					if (!isCodecInited()) {
						setCodec(0, 0);
					}
					
					bmpNew = decodeVideoFrame(bb, 0, size, width, height);
				}
				else if (buf[0] == '\0' && buf[1] == '\0' && buf[2] == '\1') {
					// Packets starting with the MPEG-4 VOP start code are likewise skipped on a
					// fresh connection.
					if (first && buf[3] == (byte)0xB6)
						continue;
					
					bmpNew = decodeVideoFrame(bb, 0, size, width, height);
				}
				else if (buf[0] == (byte)0xff && buf[1] == (byte)0xd8 && buf[2] == (byte)0xff)
					bmpNew = WebCamUtils.decodeBitmapFromBuf(buf, getScaleState().getScaleDown(bForeground));
				
				if (bmpNew != null) {
					errored = false;
					bitmap = bmpNew;
					break;
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
            System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The connection is kept only after a good frame with bForeground set. Otherwise it
			// is closed and the next call starts a new session.
			if (errored || (bitmap != null && !bForeground))
				disconnect();
		}
		
		return bitmap;
	}
	
	void disconnect() {
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		
		super.lostFocus();
	}	
}
