/*
 * Replaces the MJPEG path with a binary video stream that is checked, split into packets and
 * decoded into bitmaps. A new connection first checks a 46-byte header for fixed marker bytes.
 * Version 3 streams then get START_DATA written back. Each packet after that has an 8-byte header:
 * a key-frame flag, a config-frame flag and a little-endian length at offset 4. Version 5, chosen
 * from the make/model string, builds the URL from the camera name instead of "cam" plus the raw
 * channel field. The decoder and packet buffer are created once and kept across reconnects until
 * `discard`.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CameraBlueIris3H264 extends CameraBlueIris3 {
	public static final String CAMERA_BLUEIRIS_5_H264 = "Blue Iris v5 H.264";
	public static final String CAMERA_BLUEIRIS_3_H264 = "Blue Iris v3 H.264";
	
	static final String URL_PATH_VIDEO = "/video/cam%1$s/2.0?audio=0&stream=0";
	static final String URL_PATH_VIDEO_V5 = "/video/%1$s/2.0?audio=0&stream=0";
	static final byte[] START_DATA = new byte[] {'t', 0, 'i', 0};

	public static class CameraProvider extends CameraBlueIris3.CameraProvider {
		public CameraProvider(String strMake, String strCameraMakeModel) {
			super(strMake, strCameraMakeModel);
		}
	}
	
	
	public CameraBlueIris3H264(CameraProviderInterface ci, String strUrlRoot, String strUsername, String strPassword) {
		super(ci, strUrlRoot, strUsername, strPassword);
		
		if(CAMERA_BLUEIRIS_5_H264.equals(ci.getCameraMakeModel())) {
			_iBlueIrisVersion = 5;
		}
	}
	
	/**
	 * This field hides the parent's `_s`, so `disconnect` closes this stream and the parent's
	 * `lostFocus` closes only its own.
	 */
	WebCamUtils.CreateSocketResponse _s;
	ByteBuffer _bufSrc;
	
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	int _iBlueIrisVersion = 3;
	
	

	/**
	 * Returns the body length, or a negative code: -1 for a short header, -9 when the length
	 * exceeds `aBuf`, -10 for a short body. For example, length bytes 00 10 00 00 give 4096.
	 */
	int getDataPacket(InputStream is, byte[] aBuf, Ptr<Boolean> isKeyFrame, Ptr<Boolean> isConfigFrame) throws IOException {
		int iPacketLen = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		final int HEADER_LEN = 8;
		if(ResourceUtils.readIntoBuffer(is, buf, 0, HEADER_LEN) < HEADER_LEN) {
		}
		else {
			isKeyFrame.set(buf[0] == 1 ? true : false);
			isConfigFrame.set(buf[1] == 1 ? true : false);
			iPacketLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			if(iPacketLen > aBuf.length) {
				// too big
				iPacketLen = -9;
			}
			else {
				if(ResourceUtils.readIntoBuffer(is, aBuf, 0, iPacketLen) < iPacketLen) {
					// end of stream
					iPacketLen = -10;
				}
			}
		}
		return iPacketLen;
	}
	
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		String strSession = getSessionId();
		Bitmap bmLast = null;
		if(strSession == null) { }
		else {
			String strCamName = getCamName();
			if(strCamName == null) {
				logout();
			}
			else {
				HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				// Remembers whether this call opened the connection, which changes which packets
				// may be fed to the decoder below.
				boolean bNewConnection = _s == null;
				
				try {
					if(_s == null) {
						// http://192.168.0.9:81/video/cam7/2.0?audio=0&stream=0
						String httpUri = _iBlueIrisVersion == 5 ? m_strUrlRoot + String.format(URL_PATH_VIDEO_V5, strCamName) : m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());
						_s = WebCamUtils.createSocketResponse(httpUri, null, null, info._headers, WebCamUtils.READ_TIMEOUT, (String) null, true);
					
						InputStream is = _s.getInputStream();
						OutputStream os = _s.getOutputStream();
						byte[] buf = ResourceUtils.getReadBuf();
						// validate the stream header magic
						final int HEADER_LEN_MAGIC = 46;
						if(ResourceUtils.readIntoBuffer(is, buf, 0, HEADER_LEN_MAGIC) < HEADER_LEN_MAGIC) {
							disconnect();
						}
						else {
							if(buf[0] != 'b' || buf[1] != 'l') {
								disconnect();
							}
							else {
								if(buf[22] != 'H' || buf[23] != '2') {
									disconnect();
								}
								else {
									if(_iBlueIrisVersion != 5) {
										os.write(START_DATA);
									}
								}
							}
						}
					}
					
					if(_s != null) {
						InputStream is = _s.getInputStream();
						
						if(_bufSrc == null) {
							// Packets longer than this 204,800-byte buffer make `getDataPacket`
							// return -9 and end the loop.
							_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(200 * 1024);
							_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
						}
						byte[] aBuf = _bufSrc.array();
						Ptr<Boolean> isKeyFrame = new Ptr();
						Ptr<Boolean> isConfigFrame = new Ptr();
						
						// try up to 10 frames to get nonkey frame which appears to always follow key frame, only feed the decoder nonkey frames as decoder takes upto 20 frames to sync
						for(int i = 0; i < 10; i++) {
							if(Thread.currentThread().isInterrupted()) {
								break;
							}
							int iPacketLen = getDataPacket(is, aBuf, isKeyFrame, isConfigFrame);
							if(iPacketLen < 0) {
								break; 
							}
							// On a fresh connection only non-key packets flagged as config are
							// decoded. On a reused connection any non-key packet is decoded, and
							// key frames never reach the decoder.
							if((!bNewConnection || isConfigFrame.get()) && !isKeyFrame.get()) {
								bmLast = _decoder.decodeVideoFrame(_bufSrc, 0, iPacketLen, iWidth, iHeight);
								if(bmLast != null) {
									break;
								}
							}
						}
					}
				}
				catch(OutOfMemoryError ex) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", ex);
				}
				catch(Exception ex) {
					Log.d(TAG, "failed to get frame", ex);
				}
				finally {
					// The connection stays open only after a successful foreground frame. A
					// failure also logs out so the next call starts a new session.
					if(bmLast == null || !bForeground) {
						disconnect();
					}
					if(bmLast == null) {
						logout();
					}
				}
			}
		}
		
		return bmLast;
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
	
	
	@Override
	public void discard() {
		if(_decoder != null) { _decoder.discard(); }
		super.discard();
	}
}
