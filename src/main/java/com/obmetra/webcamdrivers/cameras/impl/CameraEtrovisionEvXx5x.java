/*
 * Reads frames from a camera over a raw TCP block protocol. getBitmap logs in with a fixed CTRL
 * packet and acknowledges one or two control replies. It then reads tagged blocks until a video
 * frame decodes or a still image is read, passing any audio blocks to the AudioPushBlocks that
 * createAudio builds from the encoding learned from the stream. The socket and its streams persist
 * between calls as shared state; lostFocus closes them, and getBitmap calls it unless it returns a
 * foreground frame. The login variant that last worked is remembered in _iVersion.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

// This is used by many different products using different video modes.
public class CameraEtrovisionEvXx5x extends CameraStubMpeg4 {

	public static final String CAMERA_ETROVISION_EVxx5x = "Etrovision EVxx5x";
	public static final String CAMERA_XTS_IPCAMERA = "XTS IPCAMERA";

	public static final String CAMERA_DLINK_DCS6818A1 = "DLink DCS-6818/A1";

	
	/**
	 * Lists the make and model pairs this driver matches: a single entry, mapped to the
	 * CAMERA_XTS_IPCAMERA name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("EyeView", "EyeView ptz mpeg-4", CAMERA_XTS_IPCAMERA),
		};
	}

	
	static final int CAPABILITIES = 20481;

	
	
	/**
	 * Size of the video buffer taken from getVideoByteBuffer, 153600 bytes; a video payload larger
	 * than this ends the read loop without a frame.
	 */
	static final int PACKET_SIZE = 150 * 1024;
	
	
	/**
	 * Login template copied into the read buffer for each attempt; the user name is written from
	 * offset 22 and the encoded password is placed so that it ends at offset 54.
	 */
	static byte[] DATA_LOGIN = new byte[] {
		'C', 'T', 'R', 'L',
		0x14, 0x00, 0x00, 0x00, // length (packet size)
		0x32, 0, 0, 0, // length (block size)
		0x04, 0x00, 0x00, (byte) 0xe0, // version
		'L','O','G','I', // id, seems to be ASCII encoded
		3,4,
		0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0, // user name
		0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29, 0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29, // encoded password, aligned to the end
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		(byte) 0xd6, 0x29
	};

	/**
	 * Written over offsets 13 to 15, inside the version field, for the second login variant
	 * (iVideoVersion 1).
	 */
	static final byte[] DATA_LOGIN_MPEG4_DIFF = new byte[] { // this is the difference for MPEG4 logins
		'E', 'Y', (byte) 0xed,
	};
	
	/**
	 * Acknowledgement sent after each control reply read during login; its length field 0x14
	 * matches its 20 bytes.
	 */
	static final byte[] DATA_ACK = new byte[] {

			'C', 'T', 'R', 'L',
			0x14, 0x00, 0x00, 0x00, // length (packet size)
			0x00, 0x00, 0x00, 0x00, // length (block size)
			
			0x04, 0x00, 0x00, (byte) 0xe0, // version
			'A', 'C', 'K', '_', 
	};

	
	public CameraEtrovisionEvXx5x(CameraProviderInterface provider, String strUrlRoot, String strUserName, String strPassword) {
		super(provider, strUrlRoot, strUserName, strPassword);
	}

	/**
	 * When positive, replaces the port parsed from the URL, passed through getRealPort.
	 */
	int _iStreamPort = -1;
	/**
	 * When true, login reads and acknowledges a second CTRL block before streaming starts.
	 */
	boolean _bSendAck = true;

	/**
	 * Connection state kept across getBitmap calls; a null socket makes the next call log in
	 * again.
	 */
	Socket _sData;
	InputStream _isData;
	OutputStream _osData;
	
	/**
	 * Set from the first audio block with a recognised tag; createAudio returns null until then.
	 */
	AudioPushBlocks.ENCODING _audioEncoding = null;
	/**
	 * Login variant, 0 or 1, that last succeeded; the login loop starts from it so a working
	 * variant is tried first.
	 */
	int _iVersion = 0;
	
	/**
	 * Fills the shared read buffer with one block header: 8 bytes, then the rest of a header whose
	 * total length is the little-endian int at offset 4 (0 to 512 accepted). The payload size at
	 * offset 8 goes into ptrBlockSize and the payload stays unread. For example, a length of 0x14
	 * reads 12 more bytes, ending the header at byte 20. Short reads and out-of-range sizes return
	 * null.
	 */
	byte[] readBlockHeader(InputStream is, Ptr<Integer> ptrBlockSize) throws IOException {
		byte[] btBuf = ResourceUtils.getReadBuf();
		int iGotBytes = ResourceUtils.readIntoBuffer(is, btBuf, 0, 8);
		if (iGotBytes < 8) return null;
		int iPacketSize = ByteUtils.convert4BytesLittleEndianToInt(btBuf, 4);
		if (iPacketSize < 0 || iPacketSize > 512) return null;
		iGotBytes = ResourceUtils.readIntoBuffer(is, btBuf, 8, iPacketSize-8);
		if (iGotBytes < iPacketSize-8) return null;
		int iBlockSize = ByteUtils.convert4BytesLittleEndianToInt(btBuf, 8);
		if (iBlockSize < 0) return null;
		ptrBlockSize.set(iBlockSize);
		return btBuf;
	}
			
	/**
	 * Returns a decoded frame, or null when login fails or no frame arrives within the block
	 * limit.
	 */
	@Override
	public Bitmap getBitmap(int iResWidth, int iResHeight, boolean bForeground) {
		boolean bConnect = false;
		Bitmap bmpToReturn = null;
		try {
			Ptr<Integer> ptrBlockSize = new Ptr<Integer>(0);
			
			// Marks a call that logged in, which allows a second decode attempt on the first
			// frame.
			bConnect = _sData == null;
			
			if (_sData == null) {
				Ptr<String> ptrsHostName = new Ptr<String>();
				Ptr<Integer> ptrPort = new Ptr<Integer>();
				Ptr<Boolean> ptrbUseSsl = new Ptr<Boolean>();
				int iDefaultPort = getProvider().getDefaultPort();	
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, ptrsHostName, ptrPort, ptrbUseSsl);
				if (_iStreamPort > 0) ptrPort.set(WebCamUtils.getRealPort(_iStreamPort, ptrbUseSsl));
				
				byte[] btBuf = ResourceUtils.getReadBuf();

				// try each login version, starting with the last one that worked
				for (int iVideoVersion = _iVersion; iVideoVersion < 2; iVideoVersion++)  {
					try {
						// Each variant gets a fresh socket; an exception closes it and the loop
						// moves on to the next variant.
						CloseUtils.close(_sData);
						_sData = WebCamUtils.createSocketAndConnect(ptrsHostName.get(), ptrPort.get(), ptrbUseSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						_isData = _sData.getInputStream();
						_osData = _sData.getOutputStream();

						btBuf = ResourceUtils.getReadBuf();
						System.arraycopy(DATA_LOGIN, 0, btBuf, 0, DATA_LOGIN.length);
						if (iVideoVersion == 1) {
							System.arraycopy(DATA_LOGIN_MPEG4_DIFF, 0, btBuf, 13, DATA_LOGIN_MPEG4_DIFF.length);
						}

						byte[] btUserBuf = getUsername().getBytes();
						System.arraycopy(btUserBuf, 0, btBuf, 22, btUserBuf.length);

						// The key byte at 0x30 is read after the user name is copied and before
						// the password is, so it is the template value unless the user name is 27
						// bytes or longer.
						byte[] btPassword = PasswordUtils.encodeXtsXx5x(getPassword(), btBuf[0x30]);
						System.arraycopy(btPassword, 0, btBuf,54-btPassword.length, btPassword.length);

						_osData.write(btBuf, 0, DATA_LOGIN.length);

						// A null header means this variant got no valid reply, so the loop goes on
						// to the next one.
						btBuf = readBlockHeader(_isData, ptrBlockSize);
						if (btBuf != null) {
							_iVersion = iVideoVersion; // store selected version
							break;
						}
					} catch (Exception e) {
						CloseUtils.close(_sData);
						_sData = null;
					}
				}
				// on failure the finally block drops the connection
				if (btBuf == null || ptrBlockSize.get() <= 4 || btBuf[0] != 'C' || btBuf[1] != 'T' || btBuf[2] != 'R' || btBuf[3] != 'L') {
					return null;
				}
				// The payload is read directly after the header, whose length comes from the low
				// byte of the packet size. For example, a 20-byte header and a 50-byte block fill
				// bytes 20 to 69, and this check keeps that range inside the buffer.
				if (btBuf[4] < 0 || btBuf[4] + ptrBlockSize.get() > btBuf.length) {
					return null;
				}
				int iGotBytes = ResourceUtils.readIntoBuffer(_isData, btBuf, btBuf[4], ptrBlockSize.get());
				if (iGotBytes < ptrBlockSize.get()) {
					return null;
				}
				
				// The reply payload has been consumed in full, so the acknowledgement follows it
				// on an aligned stream.
				_osData.write(DATA_ACK);
				
				if (_bSendAck) {
					btBuf = readBlockHeader(_isData, ptrBlockSize);
					if (btBuf == null || btBuf[0] != 'C' || btBuf[1] != 'T' || btBuf[2] != 'R' || btBuf[3] != 'L') {
						return null;
					}
					if (btBuf[4] < 0 || btBuf[4] + ptrBlockSize.get() > btBuf.length) {
						return null;
					}
					iGotBytes = ResourceUtils.readIntoBuffer(_isData, btBuf, btBuf[4], ptrBlockSize.get());
					if (iGotBytes < ptrBlockSize.get()) {
						return null;
					}
					
					_osData.write(DATA_ACK);
				}
			}
			
			try {
				if (_sData == null) return null;

				// The frame is read at offset 0 of the buffer's backing array, so decodeVideoFrame
				// can take the ByteBuffer directly.
				ByteBuffer videoByteBuffer = getVideoByteBuffer(PACKET_SIZE);
				byte[] btBuf = videoByteBuffer.array();
	
				// Audio and skipped blocks count toward the 20 reads, so a call can end with a
				// null frame while the connection is still good.
				for (int iRetry = 0; iRetry < 20; iRetry++) {
					byte[] btBlockHeader;

					if (WebCamUtils.isThreadCancelled()) break;
					
					if ((btBlockHeader = readBlockHeader(_isData, ptrBlockSize)) == null) break;
					
					if (btBlockHeader[0] == 'V' && btBlockHeader[1] == 'I' && btBlockHeader[2] == 'D' && btBlockHeader[3] == 'E') {
						// The codec tag at offset 16 selects the codec once: 'H2' gives type 0 and
						// 'DX' gives type 1.
						if ((btBlockHeader[16] == 'H' && btBlockHeader[17] == '2') || (btBlockHeader[16] == 'D' && btBlockHeader[17] == 'X')) {
							int iFrameSize = ptrBlockSize.get();
							if (iFrameSize <= btBuf.length) {
								int iGotBytes = ResourceUtils.readIntoBuffer(_isData, btBuf, 0, ptrBlockSize.get());
								if (iGotBytes >= ptrBlockSize.get()) {
									if (!isCodecInited()) {
										int iCodecType = 1;
										
										if (btBlockHeader[16] == 'H') iCodecType = 0;
										
										setCodec(iCodecType, 0);
									}
									bmpToReturn = decodeVideoFrame(videoByteBuffer, 0, iGotBytes, iResWidth, iResHeight);
									if (bConnect && bmpToReturn == null) {
										// retry the decode once on a fresh connection
										bmpToReturn = decodeVideoFrame(videoByteBuffer, 0, iGotBytes, iResWidth, iResHeight);
									}
								} else {
									break;
								}
							} else {
								break;
							}
						} else {
							// other video formats are read as a still image
							bmpToReturn = WebCamUtils.readBitmapFromInputStream(_isData, false, getScaleState().getScaleDown(bForeground), null, null, ptrBlockSize.get());
							break;
						}
					} else if (btBlockHeader[0] == 'A' && btBlockHeader[1] == 'U' && btBlockHeader[2] == 'D' && btBlockHeader[3] == 'I') {
						// An unrecognised tag leaves the encoding null, so detection is tried
						// again on later audio blocks.
						if (_audioEncoding == null) {
							if (btBlockHeader[16] == 'M' && btBlockHeader[17] == 'P' && btBlockHeader[18] == 'C' && btBlockHeader[19] == 'M') {
								_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
							} else if (btBlockHeader[16] == 'G' && btBlockHeader[17] == '7' && btBlockHeader[18] == '1' && btBlockHeader[19] == '1') {
								_audioEncoding = AudioPushBlocks.ENCODING.G711;
							} else if (btBlockHeader[16] == 'G' && btBlockHeader[17] == '7' && btBlockHeader[18] == '2' && btBlockHeader[19] == '6') {
								_audioEncoding = AudioPushBlocks.ENCODING.G726_16K;
							}
						}
						
						// Holding _audioLock keeps _audio fixed for the whole block. When there is
						// no player, or the block exceeds its playback buffer, the payload is
						// skipped so the next header read stays aligned.
						synchronized (_audioLock) {
							if (_audio == null) {
								if (ResourceUtils.skipBytes(_isData, ptrBlockSize.get()) < ptrBlockSize.get()) break;
								continue;
							}
							AudioPushBlocks audio = (AudioPushBlocks)_audio;
							byte[] btPlaybackBuf = audio.getPlaybackInBuf();
							if (ptrBlockSize.get() > btPlaybackBuf.length) {
								if (ResourceUtils.skipBytes(_isData, ptrBlockSize.get()) < ptrBlockSize.get()) break;
								continue;
							}
							int iGotBytes = ResourceUtils.readIntoBuffer(_isData, btPlaybackBuf, 0, ptrBlockSize.get());
							if (iGotBytes < ptrBlockSize.get()) break;
							audio.addPlaybackBlock(btPlaybackBuf, 0, ptrBlockSize.get());
						}
					} else {
						// skip other blocks
						if (ResourceUtils.skipBytes(_isData, ptrBlockSize.get()) < ptrBlockSize.get()) break;
					}
					
					// A frame from either path ends the call; without one the loop reads the next
					// block.
					if (bmpToReturn != null) break;
				}
				
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "failed to get frame", e);
			}
			
			return bmpToReturn;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "failed to get frame", e);
			return null;
		} finally {
			// The connection is kept only for a successful foreground frame on a thread that was not
			// interrupted. Every other case closes it, so the next call logs in again.
			if (!bForeground || bmpToReturn == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
	}
	
	@Override
	public void lostFocus() {
		// Each stream and the socket is nulled, so the next getBitmap logs in again before the
		// superclass releases its own state.
		CloseUtils.close(_isData);
		_isData = null;
		
		CloseUtils.close(_osData);
		_osData = null;
		
		CloseUtils.close(_sData);
		_sData = null;
		super.lostFocus();
	}
	
	/**
	 * Provider for this driver: custom-port protocol, default port 554, labelled "Stream Port".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Stream Port";
		}
		
		@Override
		public String getComment() {
			// For example, "The default Stream Port is 554".
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}
		

	}

	@Override
	public AudioStub createAudio() {
		// Playback data comes from getBitmap through addPlaybackBlock; recording is delegated to a
		// RecordPart that posts to speaker.cgi under the URL root.
		if (_audioEncoding == null) return null;
		AudioPushBlocks audio = new AudioPushBlocks(_audioEncoding, 4132);
		
		String path = m_strUrlRoot + "/dev/speaker.cgi";
		audio.setRecordOnlyDelegate(new AudioDlinkAcasSeries.RecordPart(audio, path, getUsername(), getPassword()));
		return audio;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		// Probes the default stream port 554, not the port in the URL.
		return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
	}

	static final int DEFAULT_PORT = 554;
}
