/*
 * Fetches frames from the camera over one of four paths, and sends pan, preset, relay, audio and
 * extra-button commands as HTTP requests. On first use getBitmap tries path indices 0 to 3 in
 * order and keeps the first one that returns a bitmap. Indices 0 and 1 keep one streaming socket
 * in _s across calls and read it packet by packet through getDataPacket, while indices 2 and 3
 * fetch a single snapshot per call. The redirect-resolved URL root is cached in _strRealUrlRoot
 * and used by every command. lostFocus closes the stream and clears the audio flag, so the next
 * stream read reconnects and sends the audio switch again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;

public class CameraEasyNF2611B extends CameraInterface.Stub {
	static final String TAG = CameraEasyNF2611B.class.getSimpleName();

	static final String URL_PATH_IMAGE = "/snapshot.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_IMAGE_NOAUTH = "/snapshot0.cgi?1";

	static final String URL_PATH_MJPEG = "/videostream.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_MJPEG_NOAUTH = "/vjpeg.v";

	static final int PACKET_TYPE_VIDEO = 8;
	static final int PACKET_TYPE_AUDIO = 9;

	public static final String CAMERA_EASYN_F2_611B = "EasyN F2-611B";
	public static final String CAMERA_EASYN_F2_M137 = "EasyN F2-M137";
	public static final String CAMERA_EASYN_F2_M176 = "EasyN F2-M176";
	public static final String CAMERA_TENVIS_JPT3815W_2014 = "Tenvis JPT3815W 2014";

	static final int CAPABILITIES = 4621;


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}

	/**
	 * Streaming connection shared between calls for path indices 0 and 1; null means the next
	 * streaming read opens a new one.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Path index chosen by getBitmap: -1 until a probe succeeds, and only the probe loop in
	 * getBitmap assigns it.
	 */
	int _iPathIndex = -1;
	/**
	 * Cached result of the redirect lookup; while the lookup returns null it is retried on every
	 * frame request.
	 */
	String _strRealUrlRoot;
	/**
	 * Records whether audio.cgi was last told to switch audio on, so a request is posted only when
	 * the microphone state changes.
	 */
	boolean _bSentListenToCamera;

	public CameraEasyNF2611B(CameraProviderInterface camManager, String strUrlRoot, String strUsername, String strPassword) {
		super(camManager, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1,1);
	}

	// 16-byte header: 00 00 01 a5, packet type, 2-byte little-endian payload length
	int getDataPacket(InputStream is, byte[] buf, Ptr<Integer> ptrPacketType) throws IOException {
		// The header goes into the shared read buffer and the payload into the caller's buf.
		// Returns the payload byte count, or -1 for a short or unrecognised header, -9 if the
		// payload is larger than buf, and -10 if the stream ends before the payload is complete.
		byte[] bufHeader = ResourceUtils.getReadBuf();
		int iTotal = ResourceUtils.readIntoBuffer(is, bufHeader, 0, 16);
		if(iTotal >= 16 && bufHeader[0] == 0 && bufHeader[1] == 0 && 
				bufHeader[2] == 1 && (bufHeader[3] & 0xff) == 0xa5) {
			// The type byte is read as signed; the caller matches it against 8 (video) and 9
			// (audio).
			ptrPacketType.set((int)bufHeader[4]);
			// Bytes 5 and 6 hold the length, low byte first: for example 0x00 then 0x30 gives
			// 0x3000, which is 12288 bytes.
			int iLen = ByteUtils.convert2BytesLittleEndianToInt(bufHeader, 5);
			if(iLen > buf.length) 
				return -9;//PARSE ERROR
			iTotal = ResourceUtils.readIntoBuffer(is, buf, 0, iLen);
			if(iTotal < iLen) 
				return -10;

			return iTotal;
		}
		return -1;//PARSE ERROR
	}

	static final byte[] END_MARKER = new byte[] { (byte)255, (byte)217, (byte)0, (byte)0};

	public Bitmap internalGetBitmap(int iPathIndex, int newWidth, int newHeight, boolean bForeground) {
		if(_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if(_strRealUrlRoot == null)
			return null;
		Bitmap bm = null;
		try {
			// Indices 0 and 1 stream; 0 puts the credentials in the query string and 1 sends none.
			if(iPathIndex == 0 || iPathIndex == 1) {

				try {
					InputStream is;
					if(_s == null) {
						String strPath;
						if(iPathIndex == 0)
							strPath = URL_PATH_MJPEG;
						else
							strPath = URL_PATH_MJPEG_NOAUTH;
						String strUrl = _strRealUrlRoot + String.format(strPath, getUsernameUrlEncoded(), getPasswordUrlEncoded());
						try {
							_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						} catch(Exception e) {
							// The failure is only logged, so _s stays null, null is returned below
							// and getBitmap can move on to the next index.
							Log.d(TAG,"create mjpeg connection failed",e);
						}
					}
					if(_s == null) 
						return null;
					is = _s.getInputStream();

					int iScaleDown = getScaleState().getScaleDown(bForeground);

					if(iPathIndex == 0 || iPathIndex == 1) {
						
						// At most ten packets are read per call. Audio packets are passed to the
						// player along the way, and the loop stops at the first video packet that
						// decodes.
						for(int a=0;a<10;a++) {
							if(WebCamUtils.isThreadCancelled()) 
								break;
							// The buffer holds 50 * 1024 = 51200 bytes; a packet with a larger
							// payload makes getDataPacket return -9, and this call returns null.
							byte[] buf = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(50*1024).array();
							Ptr<Integer> ptrPacketType = new Ptr<Integer>();
							int iGot = getDataPacket(is, buf, ptrPacketType);
							// Any framing error abandons the frame; bm is still null here, so the
							// finally block calls lostFocus and the next call reconnects.
							if(iGot < 0) return null;
							int iPacketType = ptrPacketType.get().intValue();
							if(iPacketType == PACKET_TYPE_VIDEO) {
								bm = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
								if(bm != null) break;
							} else if(iPacketType == PACKET_TYPE_AUDIO) {
								if(_audio != null) {
									// The null check is repeated inside the lock because _audio
									// can change between the outer check and taking _audioLock.
									// Only an AudioPushBlocks player, the type createAudio
									// returns, is fed data.
									synchronized(_audioLock) {
										if(_audio != null) {
											if(_audio instanceof AudioPushBlocks) {
												((AudioPushBlocks)_audio).addPlaybackBlock(buf, 0, iGot);
											}
										}
									}
								}
							}
						}

						// The audio switch is posted only when the microphone state differs from
						// the last request, after the frame read, with a 15-second timeout.
						if(!_bSentListenToCamera && isMicrophoneOn()) {
							WebCamUtils.postWebCamTextManual(_strRealUrlRoot + "/cgi-bin/audio.cgi", getUsername(), 
									getPassword(), 15000, "channel=0&onoff=1");
							_bSentListenToCamera = true;
						} else if(_bSentListenToCamera && !isMicrophoneOn()) {
							WebCamUtils.postWebCamTextManual(_strRealUrlRoot + "/cgi-bin/audio.cgi", getUsername(), 
									getPassword(), 15000, "channel=0&onoff=0");
							_bSentListenToCamera = false;
						}
					} else {
						bm = WebCamUtils.readBitmapFromInputStream(is, false, iScaleDown, END_MARKER, null, -1);	 
					}

				} catch(Exception e) {
				}
			} else if(iPathIndex == 2 || iPathIndex == 3) {
				String strUrl;
				String strPath;
				if(iPathIndex == 2)
					strPath = URL_PATH_IMAGE;
				else
					strPath = URL_PATH_IMAGE_NOAUTH;
				strUrl = _strRealUrlRoot + String.format(strPath, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				int iScaleDown = getScaleState().getScaleDown(bForeground);
				bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),iScaleDown);
			}
		} catch(Exception e) {
			// failures just leave no bitmap
		} finally {
			// The stream is closed after a background fetch, an empty result or an interrupted
			// thread, so only a successful foreground fetch leaves _s open for the next frame.
			if(!bForeground || bm == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		return bm;
	}

	public Bitmap getBitmap(int newWidth, int newHeight,boolean bForeground) {
		Bitmap bm = null;

		// The first call tries indices 0 to 3 in order. For example, if the authenticated stream
		// fails but the unauthenticated one returns a frame, _iPathIndex becomes 1, and each
		// failed attempt has already closed its stream through lostFocus.
		if(_iPathIndex == -1)  {
			for(int a=0;a<4;a++) {
				if(WebCamUtils.isThreadCancelled()) 
					return null;
				bm = internalGetBitmap(a, newWidth,newHeight, bForeground);
				if(bm != null) {
					_iPathIndex = a;
					return bm;
				}
			}
		}

		// If every probe failed, _iPathIndex stays -1, so the next call probes all four paths
		// again.
		if(_iPathIndex >= 0)
			bm = internalGetBitmap(_iPathIndex, newWidth,newHeight, bForeground);
		else if(bm == null)
			return null;// not supported

		return bm;
	}

	public void lostFocus() {
		WebCamUtils.close( _s);
		_s = null;
		_bSentListenToCamera = false;
	}

	public boolean gotoPreset(int preset) {
		// The reply is not checked, so this always reports success.
		String strUrl = _strRealUrlRoot + "/PTZ+Position" + StringUtils.toStringMinDecimalPlaces(preset,2);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), 
				getPassword(), 15000);		
		return true;
	}

	public boolean panKeyDown(PanDirection panDirection) {
		String strUrl = null;
		switch(panDirection) {
		case Left:
			strUrl = _strRealUrlRoot + "/PTZ+left";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/PTZ+right";
			break;
		case Up:
			strUrl = _strRealUrlRoot + "/PTZ+up";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/PTZ+down";
			break;
		default:
			break;
		}
		boolean bDone = false;
		// Only the four directions send a move request; any other direction returns false without
		// calling downCmdStart.
		if(strUrl != null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), 
					getPassword(), 15000);
			downCmdEnd(true);
			bDone = true;
		}
		return bDone;
	}
	public boolean panKeyUp(PanDirection panDirection) {
		String strUrl = null;
		upCmdStart(50);
		// Every direction sends the same stop request, so panDirection is not used.
		strUrl = _strRealUrlRoot + "/PTZ+stop";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), 
				getPassword(), 15000);
		return true;
	}

	/**
	 * True because getBitmap behaves differently for background calls: it closes the stream after
	 * each one.
	 */
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	public boolean setRelay(int iRelayNum, boolean bOn) {
		// iRelayNum is not used; the bOn flag alone picks the value 1 or 0.
		String strUrl = _strRealUrlRoot + "/cgi-bin/almevent.cgi?channel=0&alarmgpioin=1&setgpioa29value=" + (bOn ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), 
				getPassword(), 15000);
		return true;
	}
	public AudioStub createAudio() {
		// Produces the AudioPushBlocks type that the stream loop checks for, so audio packets from
		// the camera reach playback.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT,1024);
	}

	/**
	 * The array order sets the button index: 0 is PAN_HORZ, 1 is PATROL and 2 is STOP.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,index);
	}
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl = null;
		switch(extraLabel) {
		case PAN_HORZ:
			strUrl = _strRealUrlRoot + "/PTZ+leftright";
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/PTZ+stop";
			break;
		case PATROL:
			strUrl = _strRealUrlRoot + "/PTZ+auto";
			break;
		default:
			break;
		}
		boolean bDone = false;
		if(strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), 
					getPassword(), 15000);
			bDone = true;
		}
		return bDone;
	}


}
