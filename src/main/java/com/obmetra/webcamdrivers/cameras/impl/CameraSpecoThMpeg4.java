/*
 * Pulls a frame from a DVR's live stream using the same login, thread-id and Forcekick logout
 * protocol as the H.264 DVR driver. It keeps the session id in HostInfo._strSessionKey and reads
 * framed packets into memory. getBitmap logs in, opens the stream if no socket is open, walks
 * packet headers with getVideoPacketLength and decodes payloads until one yields a bitmap. Request
 * paths are fields that subclasses can swap, and lostFocus closes the socket and logs out at the
 * end of each call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSpecoThMpeg4 extends CameraStubMpeg4 {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Don't use admin account because only 1 admin accout is allowed online at a time.";
		}
	}

	public final static String CAMERA_SPECO_TN_MPEG4 = "Speco Tech TN(mpeg4) DVR";
	public final static String CAMERA_AVERTX_HDIP_NVR = "AvertX HDIP NVR";
	public final static String CAMERA_ARM_ELECTRONICS_DVR16640CD120 = "Arm Electronics DVR16640CD120";
	public final static String CAMERA_DYNACOLOR_DYNAGUARD100 = "DynaColor DynaGuard 100";
	final static int CAPABILITIES = 17;
	/**
	 * Builds a new array on each call, mapping two more make/model labels onto this driver's model
	 * names.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Speco Tech","Speco Tech TL",CAMERA_SPECO_TN_MPEG4),				
				new CameraProviderInterface.CompatibleMakeModel("AvertX","Averx Go Camera",CAMERA_AVERTX_HDIP_NVR),
		};
	}

	/**
	 * The three paths are read only when requests are built, so a subclass constructor may
	 * overwrite them.
	 */
	String _strRealUrlRoot;
	String _strUrlLoginPath = "/auth/login";
	String _strUrlVideoPath = "/video.vdo";
	String _strUrlLogoutPath = "/Forcekick.set";
	public CameraSpecoThMpeg4(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Same login and id parsing as the H.264 DVR driver, but the id is cached per host in
	 * HostInfo._strSessionKey under that object's monitor.
	 */
	String getThreadId() throws InterruptedException 
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized(hostInfo) {
			String threadId = hostInfo._strSessionKey;
			if (threadId==null) {
				String strHtml = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + _strUrlLoginPath, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(),15000);
				if (strHtml!=null) {
					// An "another administrator" page is reported like a full device: CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, then
					// null.
					if (strHtml.contains("another administrator")) {
						WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, -1, null);
						return null;
					}
					final String ID_START = "ID=[";					
					int pos1 = strHtml.indexOf(ID_START);
					if (pos1<=0) {
						if (strHtml.contains("connecting full")) {
							WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, -1, null);
						}
						return null;
					}
					pos1 += ID_START.length();
					int pos2 = strHtml.indexOf(']',pos1);
					threadId = strHtml.substring(pos1, pos2);
					hostInfo._strSessionKey = threadId;
				}
			}
			return threadId;
		}
	}
	
	/**
	 * Reads 32-byte headers, at most 32 of them, and returns the payload length of the first
	 * non-empty '@' packet or -1. Headers starting 00 00 00 F0 are skipped with their payload, and
	 * any unrecognised header ends the search.
	 */
	int getVideoPacketLength(InputStream is) throws IOException {
		byte buf[] = ResourceUtils.getReadBuf();
		for (int i=0;i<32;i++) {
			if (ResourceUtils.readIntoBuffer(is, buf, 0, 32)<32) {
				logout();
				return -1;
			}
			int packetLen;
			// Bytes 4..7 hold the length. 00 00 01 00 reads big endian as 256, since buf[4] is 0
			// and buf[5] is below 0x10. 00 10 00 00 reads little endian as 4096. Bytes are signed,
			// so a buf[5] of 0x80 or more also counts as below 0x10.
			if (buf[4] != 0 || buf[5] >= 0x10) {// little endian unless it reads as a small big endian value
				packetLen = ByteUtils.convert4BytesLittleEndianToInt(buf,4);
			} else {
				packetLen = ByteUtils.convert4BytesBigEndianToInt(buf,4);					
			}
			if (buf[0]=='<' && buf[13]=='A') {// text reply instead of a video packet
				logout();
				return -1;
			} else if (buf[0]==0 && buf[1]==0 && buf[2]==0 && buf[3]==(byte)0xF0) {
				ResourceUtils.skipBytes(is, packetLen);
				continue;
			} else if (buf[0]=='@') {
				if (packetLen==0) {
					continue;
				}
				// The length of an '@' packet includes a second 32-byte header, which is read off
				// and subtracted: 1056 returns 1024. A length under 32 gives a negative value,
				// which getBitmap rejects.
				if (ResourceUtils.readIntoBuffer(is,buf,0,32)<32) {
					return -1;
				}
				packetLen -= 32;
				return packetLen;
			}
			return -1;
		}
		return -1;
	}
	
	
	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		if (_strRealUrlRoot==null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot==null) return null;		
		Bitmap bm = null; 
		boolean hasBeenReset = false; 
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		if (hostInfo.startSynchronizedAccess()==null) return null;
		// Ending per-host access sits in the outer finally, so it runs on every return after a
		// successful start.
		try {
			synchronized(hostInfo) {				
				try {
					String threadId = getThreadId();
					if (threadId==null) {
						return null;
					}
					// hasBeenReset marks a freshly opened stream. lostFocus closes the socket at
					// the end of each call that reaches this try, so the stream is normally
					// reopened every time.
					if (_socketResponse==null) {
						hasBeenReset = true;
						_socketResponse = WebCamUtils.createSocketResponse(_strRealUrlRoot + _strUrlVideoPath + "?action=live&ch" + getCamInstance() + "=1&THREAD_ID=" + threadId, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					}
					if (_socketResponse==null) {
						return null;
					}
					InputStream is = _socketResponse.getInputStream();
					// Packets longer than this 153600-byte buffer are rejected rather than read.
					ByteBuffer bb = getVideoByteBuffer(150*1024);
					byte[] ba = bb.array();
					int frame = 0;
					for (;frame<20 && !WebCamUtils.isThreadCancelled();frame++) {
						int packetLen = getVideoPacketLength(is);
						if (packetLen<0) {
							return null;
						} else if (packetLen>bb.capacity()) {
							return null;
						}
						if (ResourceUtils.readIntoBuffer(is, ba, 0, packetLen)<packetLen) {
							return null; 
						}
						int smallSize = getScaleState().getScaleDown(bForeground);
						// The first payload bytes pick the decoder. A leading 0xFF goes to the
						// still-image decoder at the current scale-down. Byte 2 or byte 3 equal to
						// 1 goes to decodeVideoFrame, and the latter sets the codec first if
						// needed.
						if (ba[0]==(byte)0xFF) {
							bm = WebCamUtils.decodeBitmapFromBuf(ba, smallSize);
						} else if (ba[2]==1) {
							bm = decodeVideoFrame(bb, 0, packetLen, nWidth, nHeight);
							// A gray frame right after opening the stream is skipped for another
							// packet; if all 20 packets are used, that gray bitmap is still
							// returned.
							if (bm!=null && hasBeenReset && Mpeg4Utils.isFfmpegGray(bm)) {
								continue;
							}
						} else if (ba[3]==1) {
							if (!isCodecInited()) {
								setCodec(0, 0);
							}
							bm = decodeVideoFrame(bb, 0, packetLen, nWidth, nHeight);
						}
						if (bm!=null) {
							break;
						}
					} 
				} catch (OutOfMemoryError e) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG,"OutOfMemoryError", e);
				} catch (Exception e) {
					Log.d(TAG,"failed to get frame", e);
				} finally {
					lostFocus();
				}
			}
		} finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		return bm;
	}
	
	WebCamUtils.CreateSocketResponse _socketResponse;
	
	/**
	 * Closes the stream first, then logs out with the stored session key and clears it, so the
	 * next getBitmap logs in again.
	 */
	@Override
	public void lostFocus() {
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot,getClass());
		synchronized(hostInfo) {
			String threadId = hostInfo._strSessionKey;
			if (threadId!=null) {
				String strUrl = _strRealUrlRoot + _strUrlLogoutPath + "?ITSELF&THREAD_ID=" + hostInfo._strSessionKey + "&Logout=Logout";
				try {
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				hostInfo._strSessionKey = null;
			}
		}
	}
	@Override
	public boolean needsPossibleDeinterlace() {return true;}
}
