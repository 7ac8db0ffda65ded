/*
 * Pulls single frames from a DVR over a websocket. getBitmap first gets a session id through an
 * XML login, which is cached per host for 15 minutes in the shared HostInfo. It then opens the
 * socket, sends a preview-open JSON request for the channel and stream, and reads binary messages
 * through getData until one decodes into a bitmap. The socket is kept in _ws between calls so
 * later frames reuse the open preview. It is dropped on failure and on logout, and on lostFocus
 * unless the keep-connection option applies. The codec is chosen once, from a marker in the first
 * decoded frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.WebSocketUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CameraNuvicoXcel extends CameraStubMpeg4 {
	public static final String CAMERA_NUVICO_XCEL = "Nuvico Xcel DVR";
	
	final static int CAPABILITIES = 17;

	boolean _bWasVisible;
	/**
	 * Set by setBitOptions when PREFER_QUALITY_OVER_SPEED is present and never cleared there, so
	 * once set it stays set for this instance.
	 */
	boolean _bKeepConnectionUntilLogout = false;
	/**
	 * Open preview socket, or null when disconnected; a non-null value tells getBitmap to skip the
	 * login handshake and preview-open request.
	 */
	WebSocketUtils.WebSocketConn _ws;

	public CameraNuvicoXcel(CameraProviderInterface factory, String strUrlRoot, String strUsername, String strPassword) {
		super(factory, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setBitOptions(long dwOptions) {
		if (PerCameraBitOptions.isOptionSet(dwOptions, PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			_bKeepConnectionUntilLogout = true;

		super.setBitOptions(dwOptions);
	}
	
	/**
	 * Locking the shared HostInfo lets only one caller per host log in at a time. A login that
	 * fails without one of the two reject codes returns the previously stored key (possibly
	 * expired) or null.
	 */
	String getSessionId() {
		HostInfo hostinfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostinfo) {
		if (hostinfo._strSessionKey==null || (System.currentTimeMillis()-hostinfo._miscTime)>(60*15*1000)) {
			// The password is sent base64-encoded inside a CDATA element.
			String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
			String strBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><request version=\"1.0\" systemType=\"NVMS-9000\" clientType=\"WEB\"><content><userName><![CDATA[%1$s]]></userName><password><![CDATA[%2$s]]></password></content></request>", getUsername(), strPassword);
			String strText = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/doLogin", null, null, 15*1000, strBody);
			int nResponse = StringUtils.toint(StringUtils.getValueBetween(strText, "<errorCode>", "</errorCode>"), -1);
			// login rejected error codes
			if (nResponse==0x20000023 || nResponse==0x20000024) {
				WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
				return null;
			}
			if (strText!=null && StringUtils.contains(strText, "<status>success</status>")) {
				// The braces around the id are dropped from the stored key.
				String strSessionId = StringUtils.getValueBetween(strText, "<sessionId>{", "}</sessionId>");
				if (strSessionId!=null) {
					hostinfo._strSessionKey = strSessionId;
					hostinfo._miscTime = System.currentTimeMillis();
				}
			}
		}
		
		return hostinfo._strSessionKey;
		}
	}
	
	/**
	 * Returns the payload byte count copied to abData at nOffset and sets pFrameType to 1; returns
	 * -1 on read failure, a malformed message or a zero length, and -2 when the payload exceeds
	 * nMaxSize.
	 */
	int getData(byte[] abData, int nOffset, int nMaxSize, Ptr<Integer> pFrameType) {		
		try {
			ByteArrayOutputStream bout = _ws.readMessageBinary();
			
			if (bout!=null) {
				// message layout: 4-byte little-endian json length at offset 4, json at offset 8, then video payload
				byte[] abIn = bout.toByteArray();
				if (abIn.length < 8)
					return -1;
				int nJsonSize = ByteUtils.convert4BytesLittleEndianToInt(abIn, 4);
				if (nJsonSize < 0 || nJsonSize > abIn.length - 8)
					return -1;
				String strReplyJson = new String(abIn, 8, nJsonSize);
				// The "live_stream_data" value is comma-separated, and its second field is the
				// payload length: for "a,1200" the size is 1200. Fewer than two fields throws an
				// index exception that only getBitmap's general catch handles.
				String strVideoLength = StringUtils.split(StringUtils.getValueBetween(strReplyJson, "\"live_stream_data\":\"", "\""), ",")[1];
				int nSize = StringUtils.toint(strVideoLength, -1);
				if (nSize>0) {
					if (nSize>nMaxSize)
						return -2;
					// The payload must lie inside the message after the JSON, and the target range
					// must fit in abData.
					if (nSize > abIn.length - 8 - nJsonSize || nOffset < 0 || nOffset > abData.length - nSize)
						return -1;
					System.arraycopy(abIn, 8+nJsonSize, abData, nOffset, nSize);
					if (pFrameType!=null)
						pFrameType.set(1);
					return nSize;
				}
			}
		} catch(IOException e) {
			Log.d(TAG, "getData exceptioned", e);
		}
		
		return -1;
	}
	
	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bVisible) {
		_bWasVisible = bVisible;

		final String strSessionId = getSessionId();
		if (strSessionId == null)
			return null;

		Bitmap bitmap = null;
		try {
			boolean bFirst = (_ws==null);
			if (_ws==null) {
				_ws = WebSocketUtils.connect(m_strUrlRoot + String.format("/requestWebsocketConnection?sessionID=%1$s", strSessionId), getUsername(), getPassword(), "binary");
				if (_ws==null)
					return null;
				// If the first server message lacks "code":0, bitmap stays null, so the finally
				// block also closes the socket.
				String s = _ws.readMessageString();
				if (s==null || !StringUtils.contains(s, "\"code\":0")) {
					HostInfo.close(m_strUrlRoot);
					return null;
				}
				Ptr<Integer> ptr = new Ptr<>();
				// ptr receives the stream value parsed from the instance string; the channel
				// number fills the first group of the channel_id GUID.
				String strChannelId = StringUtils.toStringMinDecimalPlaces(CameraUtils.getChannelAndStream(m_strCamInstance, ptr, 1, 2), 8);
				// Requests that are not visible always use stream index 2.
				int nStreamType = (bVisible) ? ptr.get() : 2;
				String strInitCamera = String.format("{\"url\":\"/device/preview/open\",\"basic\":{\"ver\":\"1.0\",\"time\":1643432625906,\"id\":1,\"nonce\":602150216},\"data\":{\"task_id\":\"{c0671ff9-91f6-9b72-a903-d80fcb606e16}\",\"channel_id\":\"{%1$s-0000-0000-0000-000000000000}\",\"stream_index\":%2$d,\"audio\":false}}", strChannelId, nStreamType);
				_ws.sendMessageString(strInitCamera);
				// The first reply after the open request is read and ignored; only the next one
				// must carry "code":0.
				_ws.readMessageString();
				s = _ws.readMessageString();
				if (s==null || !StringUtils.contains(s, "\"code\":0"))
					return null;
			}
				
			if (_ws==null)
				return null;

			byte[] abBuffer;
			// Payloads over 350 KB make getData return -2, which ends the loop below without a
			// frame.
			ByteBuffer bbuffer = getVideoByteBuffer(350*1024);
			abBuffer = bbuffer.array();
			int n;
			Ptr<Integer> pFrameType = new Ptr<Integer>();
			while (!WebCamUtils.isThreadCancelled()) {
				if ((n=getData(abBuffer, 0, abBuffer.length, pFrameType))<0)
					break;

				// On the call that opened the socket, or when not visible, only frames with a
				// nonzero byte 7 are decoded. Later visible calls decode every frame.
				if ((!bFirst && bVisible) || abBuffer[7]!=0) {
					if (!isCodecInited()) {
						// "HEVC" at offset 0x48 selects codec 4; anything else selects codec 0.
						if (abBuffer[0x48]=='H' && abBuffer[0x49]=='E' && abBuffer[0x4a]=='V' && abBuffer[0x4b]=='C')
							setCodec(4, 0);
						else
							setCodec(0, 0);
					}
					// A nonzero byte 7 means a 0x50-byte header, otherwise 0x44; for n = 5000 with
					// byte 7 set, 4920 bytes from offset 0x50 are decoded.
					int nHeaderSize = (abBuffer[7]!=0) ? 0x50 : 0x44;
					bitmap = decodeVideoFrame(bbuffer, nHeaderSize, n-nHeaderSize, nWidth, nHeight);
					if (bitmap!=null)
						break;
				}
			}
		} catch(OutOfMemoryError e) {
			// On memory exhaustion the bitmap cache is cleared and a collection is requested, and
			// null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch(Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// Any failure closes the socket unless the thread was interrupted, so the next call
			// logs in again through the cache and reopens the preview.
			if (bitmap==null && !Thread.currentThread().isInterrupted())
				disconnect();
		}
		return bitmap;
	}
	
	void disconnect() {
		WebSocketUtils.close(_ws);
		_ws = null;
	}

	@Override
	public void lostFocus() {
		// The connection stays open only when PREFER_QUALITY_OVER_SPEED is set and the last request was not
		// visible.
		if (!_bKeepConnectionUntilLogout || _bWasVisible)
		{
			disconnect();
			super.lostFocus();
		}
	}
	
	@Override
	public void logout() {
		disconnect();
		super.logout();
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(final String make, final String model) {
			super(make, model, CAPABILITIES);
		}
	}
}
