/*
 * Fetches frames from an NVR over RTSP, with RTP interleaved on one TCP socket, and decodes H.264
 * video into a Bitmap. On the first call, getBitmap resolves the port and path, then sends
 * DESCRIBE, SETUP for video (channel 0) and optionally audio (channel 2), and PLAY. It then reads
 * packets until a frame decodes. The socket, RTSP state, SDP streams and formats live in fields,
 * so a foreground session carries over between calls. lostFocus sends TEARDOWN, closes the socket
 * and clears it, so the next getBitmap reconnects. Audio packets reach handleAudio as a callback
 * from the packet reader and are pushed into the AudioPushBlocks made by createAudio.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraAceSeeNvr extends CameraStubMpeg4 implements RtspUtils.RtspAudioCallback {
	public static final String CAMERA_ACESEE_NVR = "ACESEE AS-Nxxxx NVR";
	static final int CAPABILITIES = 4113;

	/**
	 * Lists the make and model that this driver serves under the NVR model name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Cantonk", "Cantonk CK-PM9104", CAMERA_ACESEE_NVR),
		};
	}

	/**
	 * Declares a single port override named "RTSP", which is the key getRtspPort reads from
	 * getPortOverrides().
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		@Override
		public String getPortOverrideName(int iIndex) {
			return "RTSP";
		}
	}


	public CameraAceSeeNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Returns the port cached in HostInfo if it is positive. Otherwise it reads "rtspserverport="
	 * from the device's ini.htm page, and a positive user override wins over that value. The
	 * result is cached only when it is positive, so a failed lookup is retried on the next call
	 * and -1 is returned meanwhile.
	 */
	int getRtspPort() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iPort = hostInfo._iMediaPort;
		if (iPort <= 0) {
			String strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/ini.htm", getUsername(), getPassword(), 15000);
			iPort = StringUtils.toint(StringUtils.getValueBetween(strResponse, ">rtspserverport=", "<"), -1);				
			int iPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if (iPortOverride > 0)
				iPort = iPortOverride;
			if (iPort > 0)
				hostInfo._iMediaPort = iPort;
		}
		return iPort;
	}
	/**
	 * Builds the stream path from the one-based camera instance. Instance "3" gives channel 2, so
	 * the path is "21". When the instance parses to the fallback of 1, the path is "01".
	 */
	String getRtspChannelStreamPart() {
		int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
		return iChannel + "1";
	}
	
	/**
	 * Returns null when no port is known, so getBitmap gives up before opening a socket. The Ptr
	 * arguments receive the port, host and secure-socket flag that are later used to connect.
	 */
	String getRtspPath(Ptr<String> pstrHost, Ptr<Integer> piPort, Ptr<Boolean> pbWsSecurity) {
		int iPort = getRtspPort();
		if (iPort <= 0)
			return null;
			
		if (piPort != null)
			piPort.set(iPort);
		
		WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, pstrHost, null, pbWsSecurity);
		String strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot, iPort);
		strRtspUrl += "/" + getRtspChannelStreamPart();
		return strRtspUrl;
	}

	/**
	 * Keeps the session between calls. A null _s means no session is open, and getBitmap must run
	 * the full DESCRIBE/SETUP/PLAY exchange.
	 */
	String _strRtspHttpUrl;
	Socket _s = null;
	RtspUtils.RtspState _rtspState;
	RtspUtils.SdpResponse.Stream _videoSdp;
	RtspUtils.SdpResponse.Stream _audioSdp;
	RtspUtils.VIDEO_FORMAT _videoFormat;
	AudioPushBlocks.ENCODING _audioFormat;
	/**
	 * Size of the video buffer, 200 KiB (200 × 1024 bytes).
	 */
	static final int VIDEO_SIZE = 204800;

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;
		boolean bWasNewConnection = false;

		try {
			InputStream isFromSocket = null;
			OutputStream osToSocket = null;
			if (_s == null) {
				bWasNewConnection = true;

				Ptr<String> pstrHost = new Ptr<String>();
				Ptr<Integer> pInt = new Ptr<Integer>();
				Ptr<Boolean> pbWsSecurity = new Ptr<Boolean>();
				_strRtspHttpUrl = getRtspPath(pstrHost, pInt, pbWsSecurity);
				if (_strRtspHttpUrl == null)
					return null;
				
				// ///////////////////////////////
				// DESCRIBE
				{
					int iPort = pInt.get();
					_s = WebCamUtils.createSocketAndConnect(pstrHost.get(), iPort, pbWsSecurity.get(), WebCamUtils.CONN_TIMEOUT, 15000);
					
					isFromSocket = _s.getInputStream();
					osToSocket = _s.getOutputStream();
					
				
					_rtspState = new RtspUtils.RtspState();
					RtspUtils.RtspRequest rtspRequest = new RtspUtils.RtspRequest("DESCRIBE", _strRtspHttpUrl);
					rtspRequest.addRequestHeader("Accept", "application/sdp");
					rtspRequest.addRequestHeader("User-Agent", "Client");
					String strBasicAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
					if (strBasicAuth != null)
						rtspRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
					rtspRequest.sendRequest(_rtspState, osToSocket);
					RtspUtils.RtspResponse describeResponse = RtspUtils.RtspResponse.readResponse(isFromSocket);
					if (describeResponse == null || describeResponse.getStatusCode() != 200 || describeResponse.getContent() == null)
						return null;
					RtspUtils.SdpResponse sdpResponse = RtspUtils.SdpResponse.parseSdp(describeResponse.getContent());
					if (sdpResponse == null) 
						return null;
					
					// get the video media
					int iIndex = sdpResponse.getFirstStreamIndex(false, true);
					if (iIndex < 0)
						return null;
					
					_videoSdp = sdpResponse.getStreams().get(iIndex);
					String strVideoControl = _videoSdp.getFirstAttribute("CONTROL");
					if (strVideoControl == null)
						return null;
					
	            	int iTypePayload = _videoSdp.getPayloadType();

					// Only an rtpmap naming H264 with a payload type above 34 selects a format.
					// The codec is set up once, before the first decode.
					if (iTypePayload > 34 && StringUtils.contains(_videoSdp.getFirstAttribute("RTPMAP"), "H264")) {
						_videoFormat = RtspUtils.VIDEO_FORMAT.VIDEO_H264;
						if (!isCodecInited())
							setCodec(0, 0);
					}
						
					if (_videoFormat == null)
						return null;
	
					String strAudioControl = null;
					_audioFormat = null;
					_audioSdp = null;
					if (bForeground && hasCapability(CameraCapability.HAS_MICROPHONE)) {
						// Payload types 0 and 8 are the static RTP types for G.711 µ-law and
						// A-law. Any other audio type leaves audio off.
						iIndex = sdpResponse.getFirstStreamIndex(true, false);
						if (iIndex >= 0) {
							RtspUtils.SdpResponse.Stream audioStream = sdpResponse.getStreams().get(iIndex);
							int iPt = audioStream.getPayloadType();
							if (iPt == 0) {
								_audioSdp = audioStream;
								_audioFormat = AudioPushBlocks.ENCODING.G711;
								strAudioControl = _audioSdp.getFirstAttribute("CONTROL");
							}
							else if (iPt == 8) {
								_audioSdp = audioStream;
								_audioFormat = AudioPushBlocks.ENCODING.G711a;
								strAudioControl = _audioSdp.getFirstAttribute("CONTROL");
							}
						}
					}
					
					// ///////////////////////////////
					// video SETUP 
					
					// setup
					{
						// The control attribute from the SDP is appended to the base URL. The
						// session id from the reply is stored in _rtspState for the requests that
						// follow.
						String strSetupPath = _strRtspHttpUrl + "/" + strVideoControl;
					 	RtspUtils.RtspRequest setupRequest = new RtspUtils.RtspRequest("SETUP", strSetupPath);
						setupRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=0-1");
						setupRequest.addRequestHeader("User-Agent", "Client");
						if (strBasicAuth != null)
							setupRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
						setupRequest.sendRequest(_rtspState, osToSocket);
						
						RtspUtils.RtspResponse setupResponse = RtspUtils.RtspResponse.readResponse(isFromSocket);
						if (setupResponse == null || setupResponse.getStatusCode() != 200)
							return null;			
						
						String strSession = setupResponse.getFirstResponseHeader("SESSION");
						if (strSession == null)
							return null;
						_rtspState.setSessionId(strSession);
					}
					
					// ///////////////////////////////
					// audio SETUP 
					
					if (_audioSdp != null) {
						// Without an audio object, the audio track is not set up. Clearing
						// _audioSdp also tells the reader to route no payload type to channel 2.
						if (_audio == null) {
							_audioSdp = null;
						}
						else {
							String strSetupPath = _strRtspHttpUrl + "/" + strAudioControl;
						 	RtspUtils.RtspRequest setupRequest = new RtspUtils.RtspRequest("SETUP", strSetupPath);
							setupRequest.addRequestHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=2-3");
							setupRequest.addRequestHeader("User-Agent", "Client");
							if (strBasicAuth != null)
								setupRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
							setupRequest.sendRequest(_rtspState, osToSocket);
							RtspUtils.RtspResponse setupResponse = RtspUtils.RtspResponse.readResponse(isFromSocket);
							if (setupResponse == null || setupResponse.getStatusCode() != 200)
								return null;
						}
					}
					
					
				
					// ///////////////////////////////
					// PLAY
					
					{
						RtspUtils.RtspRequest playRequest = new RtspUtils.RtspRequest("PLAY", _strRtspHttpUrl);
						// Asks the device to play from the start of the live stream.
						playRequest.addRequestHeader("Range", "npt=0.000-");
						playRequest.addRequestHeader("User-Agent", "Client");
						if (strBasicAuth != null)
							playRequest.addRequestHeader("Authorization", "Basic " + strBasicAuth);
						playRequest.sendRequest(_rtspState, osToSocket);
						RtspUtils.RtspResponse playResponse = RtspUtils.RtspResponse.readResponse(isFromSocket);
						if (playResponse == null)
							return null;
						int iStatus = playResponse.getStatusCode();
						if (iStatus != 200)
							return null;
					}
				}
			}
	
			// ///////////////////////////////
			// loop for bitmap or until error
			
			InputStream is = null;
			if (_s != null) 
				is = _s.getInputStream();
			if (is != null) {
				// On a fresh connection, non-key slices are thrown away so that decoding starts
				// from a key frame. The flag is never cleared inside this loop.
				boolean bSkipAccumulate = bWasNewConnection;
				
				ByteBuffer videoBuffer = getVideoByteBuffer(VIDEO_SIZE);			
				byte[] abVideo = videoBuffer.array();
				
				int iVideoCount = 0;
				int offset = 0, lenNetworkBlock = abVideo.length;
				int iFails = 0;
				// iFails counts every packet read, not only failures, so at most 50 packets are
				// examined per call unless the thread is cancelled.
				while (iFails++ < 50 && !WebCamUtils.isThreadCancelled()) {
					// video on interleaved channel 0, audio on channel 2
					int iLen = RtspUtils.getRtspOverTcpRtpPacketVideo(is, abVideo, offset, lenNetworkBlock, 100, (byte)0, (byte)_videoSdp.getPayloadType(), _videoFormat, (byte)2, (byte)(_audioSdp != null ? _audioSdp.getPayloadType() : 0xff), this);			
					// A negative length means a read error or end of stream, and the loop stops.
					if (iLen < 0)
						break;
					iVideoCount += iLen;	
					if (bSkipAccumulate && _videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264) {
						// on a new connection, drop non-key frames
						if ((abVideo[offset + 4] & 0x1f) == 0x01) {
							offset = 0;
							iVideoCount = 0;
							continue;
						}
					}
					if (_videoFormat == RtspUtils.VIDEO_FORMAT.VIDEO_H264) {
						byte b = abVideo[offset + 4];
						byte bType = (byte)(b & 0x1f);
						// SPS (7), PPS (8) and SEI (6) stay in the buffer ahead of the next slice
						// while fewer than 200 bytes have gathered. For example, a 20-byte SPS at
						// offset 0 moves offset to 20, and a following IDR slice is decoded
						// together with it from byte 0.
						if ((bType == 7 || bType == 8 /*sps pps*/|| bType == 6 /*sei?*/) && iVideoCount < 200) {
							// keep sps/pps/sei in the buffer ahead of the next frame
							offset += iLen;
							continue;
						}
						// Types 7 and 5 (IDR) and 1 decode everything gathered from byte 0. A type
						// 7 reaches this point only when 200 or more bytes were already gathered.
						if (bType == 7 || bType == 5 /*key frame*/ || bType == 1) {
							bitmap = decodeVideoFrame(videoBuffer, 0, iVideoCount, iWidth, iHeight);
						}
					}
					if (bitmap != null)
						break;
					// After a decode that failed or a packet that was skipped, the buffer starts
					// again from empty.
					offset = 0;
					iVideoCount = 0;
				}
			}
		}
		catch (OutOfMemoryError e) {
			// Clears the bitmap cache and asks for garbage collection so that later calls have
			// memory to work with.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// The connection is kept open only when a frame was returned with bForeground set, so
			// frames keep flowing between calls; every other outcome, including exceptions, tears
			// the session down and the next call reconnects.
			if (bitmap == null || !bForeground)
				lostFocus();
		}
		// The session was made without an audio track, but audio now exists. Dropping the
		// connection makes the next call set up audio too.
		if (bitmap != null && _audio != null && _audioFormat != null && _audioSdp == null)
			lostFocus();
		return bitmap;
	}
	@Override
	public void lostFocus() {
		// TEARDOWN is sent only if a session id was received. Errors during teardown are ignored,
		// so the socket is still closed and cleared.
		if (_s != null && _rtspState != null && _rtspState.getSessionId() != null) {
			try {
				InputStream isFromSocket = _s.getInputStream();
				OutputStream osToSocket = _s.getOutputStream();
	
				if (_strRtspHttpUrl != null) {
					RtspUtils.RtspRequest teardownRequest = new RtspUtils.RtspRequest("TEARDOWN", _strRtspHttpUrl);
					teardownRequest.addRequestHeader("User-Agent", "Client");
					teardownRequest.sendRequest(_rtspState, osToSocket);
					RtspUtils.RtspResponse.readResponse(isFromSocket);
				}
			}
			catch (Exception e) {
			}
			_rtspState = null;
		}
		CloseUtils.close(_s);
		_s = null;
	}
	
	@Override
	public AudioStub createAudio() {
		// Audio exists only after a DESCRIBE chose a G.711 format; otherwise this returns null.
		return _audioFormat != null ? new AudioPushBlocks(_audioFormat, 2048) : null;
	}
	@Override
	public void handleAudio(byte[] abAudio, int iOffsetStart, int iLenStart, byte bChannelID, byte bPayloadType) {
		// Called by the packet reader for interleaved audio packets. _audio is checked again under
		// _audioLock, since it may change between the first check and taking the lock.
		if (abAudio != null && iLenStart > 0 && _audio != null) {
			synchronized (_audioLock) {
				if (_audio != null && _audio instanceof AudioPushBlocks) {
					((AudioPushBlocks)_audio).addPlaybackBlock(abAudio, iOffsetStart, iLenStart);
				}
			}
		}
	}
}
