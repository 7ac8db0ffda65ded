/*
 * Fetches camera frames from a recorder over a binary TCP protocol on a client port, using one of
 * two paths that getBitmap chooses between. The newer path keeps one control socket and one data
 * socket per instance open between calls. It logs in once, requests a channel stream, joins the
 * packets into H.264 frames for decodeVideoFrame, and sends a keep-alive once more than five
 * seconds have passed. The older path shares one logged-in control socket per URL root across all
 * instances through static maps. On each call it opens a fresh data socket, writes one still
 * fragment to a temporary raw file and decodes that file natively into a bitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class CameraZmodoH9106UV extends CameraStubMpeg4 {

	final static String TAG = CameraZmodoH9106UV.class.getSimpleName();

	// ===========================================
	// Constants

	static final int CAPABILITIES = 17;

	// default ports
	// 9000 - client port
	static final int DEFAULT_PORT = 9000;

	public final static String CAMERA_ZMODO_H9106UV = "Zmodo H9106UV w/ Client Port";
	public final static String CAMERA_LOREX_ECO_2 = "Lorex ECO 2 w/ Client Port";
	public final static String CAMERA_KGUARD_BR401_801 = "KGuard BR401/801";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo 9016 w/ Media Port", CAMERA_ZMODO_H9106UV), };
	}

	// ===========================================
	// Member variables

	int m_iCamInstance; // 0-based instance
	int m_iStreamId; // 0-based stream id
	byte[] _arrSessionId = new byte[4]; // 4 bytes
	byte[] _arrHeaderMarker = new byte[3]; // start marker of the H.264 still fragment

	// ===========================================
	// Methods

	public CameraZmodoH9106UV(CameraProviderInterface providerThis, String strUrlRoot, String strUsername, String strPassword) {
		super(providerThis, strUrlRoot, strUsername, strPassword);
		// The static socket map is created on first construction so that getBitmapOld and logout
		// always have an object to synchronize on.
		this.m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
		getScaleState().setInitialScaleDown(1, 1);
		if (g_mapControlSockets == null)
			g_mapControlSockets = new HashMap<String, Socket>();
	}

	@Override
	public void setCamInstance(String s) {
		super.setCamInstance(s);
		Ptr<Integer> oStream = new Ptr<Integer>();
		// The helper returns the channel and stores the stream in oStream; both come back 1-based
		// and are shifted to 0-based for the request bytes.
		m_iCamInstance = CameraUtils.getChannelAndStream(s, oStream) - 1;
		m_iStreamId = oStream.get() - 1;
	}

	// =========================================================================

	final static byte DATA_HEADER[] = { 0x1E, 0, 0x02, 0, 0x01, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0x02, 0, };

	/**
	 * The keep-alive uses the control header layout that getControlPacket reads: type 0x20 at
	 * bytes 4-7 and a payload length of 0 at bytes 8-11.
	 */
	final static byte KEEP_ALIVE[] = { 0, 0, 0, 0, 0x20, 0, 0, 0, 0, 0, 0, 0, (byte) 0x8E, 0x01, 0, 0, };

	/**
	 * These sockets are used only by the newer path; a non-null _sControl means a logged-in
	 * session already exists, and disconnect resets both to null.
	 */
	Socket _sControl;
	Socket _sData;

	/**
	 * Reads a 16-byte header and then its payload into arrBuf, returning the total length or a
	 * negative code: -1 for a short or malformed header, -2 for a type mismatch (-1 accepts any
	 * type), -9 if the payload would overflow arrBuf, and -10 for a short payload. For example, a
	 * login reply with iLen 184 returns 200.
	 */
	int getControlPacket(InputStream isControl, byte[] arrBuf, int iExpectedType) throws IOException {
		int iErr = -1;
		int iLen = 0;
		int iType = 0;
		int iRead = 0;

		// control packet header (16 bytes)
		// 0-1: 0
		// 4-7: iType
		// 8-11: iLen, payload length after the header

		iRead = ResourceUtils.readIntoBuffer(isControl, arrBuf, 0, 16);
		if (!(iRead >= 16 && arrBuf[0] == 0 && arrBuf[1] == 0)) {
			iErr = -1;
			return iErr;
		}

		iType = ByteUtils.convert4BytesLittleEndianToInt(arrBuf, 4);
		// On a type mismatch the payload is left unread in the stream.
		if (iExpectedType != -1 && iType != iExpectedType) {
			iErr = -2;
			return iErr;
		}

		iLen = ByteUtils.convert4BytesLittleEndianToInt(arrBuf, 8);

		if (16 + iLen > arrBuf.length) {
			iErr = -9;
			return iErr;
		}

		iRead = ResourceUtils.readIntoBuffer(isControl, arrBuf, 16, iLen);
		if (iRead < iLen) {
			iErr = -10;
			return iErr;
		}

		iErr = 16 + iLen;
		return iErr;
	} // getControlPacket

	/**
	 * Appends one packet's payload to arrSrc at iSrc and returns how many bytes were added. The
	 * 12-byte header is read into the shared read buffer, so arrSrc must be a different array.
	 */
	int getVideoPacket(InputStream isData, byte[] arrSrc, int iSrc, Ptr<Boolean> oIsEndFrame) throws IOException {
		int iErr = -1;
		byte[] arrBuf = ResourceUtils.getReadBuf();
		int iLen = 0;
		int iRead = 0;
		int iStartHeader = 12;
		int iHeaderLen = 0;
		boolean bIsEndFrame = false;

		// byte 0: selects the packet size below which the frame ends
		// byte 8-9: both 0 when a 40 byte header precedes the payload
		// byte 10-11: payload size excluding iStartHeader

		iRead = ResourceUtils.readIntoBuffer(isData, arrBuf, 0, iStartHeader);
		if (!(iRead >= iStartHeader && arrBuf[1] == 0)) {
			iErr = -1;
			return iErr;
		}

		iLen = ByteUtils.convert2BytesLittleEndianToInt(arrBuf, 10);

		// A packet smaller than the full size for its kind closes the frame. For example, byte 0
		// equal to 0 with iLen 1000 is below 1400, so this is the last packet of the frame.
		if (arrBuf[0] == 0x00) {
			if (iLen < 1400)
				bIsEndFrame = true;
		} else {
			if (iLen < 8192)
				bIsEndFrame = true;
		}

		if (oIsEndFrame != null)
			oIsEndFrame.set(bIsEndFrame);

		iHeaderLen = 0;

		if (arrBuf[8] == 0 && arrBuf[9] == 0) {
			iHeaderLen = 40;
		}

		if (iHeaderLen > 0) {
			iRead = ResourceUtils.skipBytes(isData, iHeaderLen);
			if (iRead < iHeaderLen) {
				iErr = -8;
				return iErr;
			}
			// The size field counts the skipped 40-byte header, so 1000 becomes 960 payload bytes
			// to read.
			iLen -= iRead;
		}

		if (iSrc + iLen > arrSrc.length) {
			iErr = -9;
			return iErr;
		}

		iRead = ResourceUtils.readIntoBuffer(isData, arrSrc, iSrc, iLen);
		if (iRead < iLen) {
			iErr = -10;
			return iErr;
		}

		iErr = iLen;
		return iErr;
	} // getVideoPacket

	public Bitmap getBitmapNew(int widthOfScreen, int heightOfScreen, boolean bIsVisible) {
		boolean bNewConn = false;
		Bitmap bitmap = null;
		Socket sControl = null;
		Socket sData = null;
		InputStream isControl = null;
		OutputStream osControl = null;
		InputStream isData = null;
		OutputStream osData = null;
		byte[] arrBuf = null;
		int iRead = 0;
		int iPacketLen = 0;

		try {
			// Remembered so that, after a fresh login, frames are discarded until one starts with
			// an SPS.
			bNewConn = _sControl == null;
			if (_sControl == null) {
				// Linger reset is turned off while connecting and is restored in the finally block
				// on every exit.
				WebCamUtils.setLingerResetConnection(false);

				sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_sControl = sControl;
				isControl = sControl.getInputStream();
				osControl = sControl.getOutputStream();

				// login request: username at 16, password (max 6 bytes) at 52
				arrBuf = ResourceUtils.getReadBuf();
				// Zeroing the 96 bytes leaves the unused name and password bytes as null padding.
				Arrays.fill(arrBuf, 0, 96, (byte) 0);

				arrBuf[4] = (byte) 0x1F;
				arrBuf[8] = (byte) 0x50;
				// The header holds type 0x1F and a payload length of 0x50 (80), so the request is
				// 16 + 80 = 96 bytes.
				arrBuf[12] = (byte) 0x30;

				byte[] arrTmp = getUsername().getBytes();
				System.arraycopy(arrTmp, 0, arrBuf, 16, arrTmp.length);

				arrTmp = getPassword().getBytes();
				System.arraycopy(arrTmp, 0, arrBuf, 52, arrTmp.length > 6 ? 6 : arrTmp.length);

				osControl.write(arrBuf, 0, 96);

				// a bare header without payload means the login was rejected
				iRead = getControlPacket(isControl, arrBuf, 0x1F);
				// A result of 16 means header only, so HTTP 401 is recorded as the last response;
				// the finally block then disconnects because bitmap is null.
				if (iRead == 16) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return bitmap;
				} else if (iRead < 0) {
					return bitmap;
				}

				// session id at 176-179
				System.arraycopy(arrBuf, 16 + 160, _arrSessionId, 0, _arrSessionId.length);

				// open a 2nd socket for the stream
				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				_sData = sData;
				isData = sData.getInputStream();
				osData = sData.getOutputStream();

				Arrays.fill(arrBuf, 0, 0 + 16 + 12, (byte) 0);

				// Stream request: type 0x47 with a 12-byte payload (28 bytes in all), the channel
				// at 16, 0 or 1 at 20 depending on visibility, and the session id at 24.
				arrBuf[4] = (byte) 0x47;
				arrBuf[8] = (byte) 0x0C;
				arrBuf[12] = (byte) 0x34;
				arrBuf[16] = (byte) m_iCamInstance;
				arrBuf[20] = (byte) (bIsVisible ? 0 : 1);
				System.arraycopy(_arrSessionId, 0, arrBuf, 16 + 8, _arrSessionId.length);

				osData.write(arrBuf, 0, 16 + 12);

				iRead = getControlPacket(isData, arrBuf, 0x47);
				if (iRead < 16) {
					return bitmap;
				}

				// The codec is set up only once per camera object, not on each reconnect.
				if (!isCodecInited())
					setCodec(0, 0);

				// keep-alive request on the control socket
				osControl.write(KEEP_ALIVE);
				_lastKeepAliveMillis = System.currentTimeMillis();
			}

			sData = _sData;
			if (sData != null) {
				isData = sData.getInputStream();
				// Frames are joined in a 320 * 480 = 153600-byte buffer; a frame that would exceed
				// it makes getVideoPacket return -9, which ends the call with no image.
				ByteBuffer bb = getVideoByteBuffer(320 * 480);
				byte[] arrSrc = bb.array();
				int iSrc = 0;
				int iTries = 0;
				int MAX_TRIES = 30;
				Ptr<Boolean> oIsEndFrame = new Ptr<Boolean>();
				// At most 30 packets are read per call; if no frame is decoded within them, bitmap
				// stays null and the connection is dropped.
				while (iTries < MAX_TRIES && !WebCamUtils.isThreadCancelled()) {

					iPacketLen = getVideoPacket(isData, arrSrc, iSrc, oIsEndFrame);
					if (iPacketLen >= 0) {
						iSrc += iPacketLen;

						if (oIsEndFrame.get()) {
							// The whole joined frame, starting at offset 0, is passed to the
							// decoder, and the offset is reset for the next frame.
							iPacketLen = iSrc;
							iSrc = 0;
							// on a new connection only start decoding at an SPS frame
							if (!bNewConn || arrSrc[4] == 103) {
								bitmap = decodeVideoFrame(bb, 0, iPacketLen, widthOfScreen, heightOfScreen);
								if (bitmap != null) {
									if (System.currentTimeMillis() - _lastKeepAliveMillis > 5000) {
										isControl = _sControl.getInputStream();
										osControl = _sControl.getOutputStream();

										// One pending control packet of any type is read into
										// arrSrc before the keep-alive. Overwriting the frame
										// buffer is harmless here because the frame has already
										// been decoded.
										getControlPacket(isControl, arrSrc, -1);
										osControl.write(KEEP_ALIVE);
										_lastKeepAliveMillis = System.currentTimeMillis();
									}
									break;
								}
							}
						}
					} else {
						// A bad packet ends the call; the finally block then closes both sockets.
						bitmap = null;
						break;
					}

					iTries++;
				}
			}
		} catch (OutOfMemoryError err) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", err);
		} catch (Exception err) {
			Log.d(TAG, "failed to get frame", err);
		} finally {
			WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);

			// A frame fetched while not visible still closes the connection, so hidden views hold
			// no sockets between calls.
			if (bitmap == null || !bIsVisible)
				disconnect();
		}

		return bitmap;
	} // getBitmapNew

	void disconnect() {
		CloseUtils.close(_sControl);
		// Setting the fields to null makes the next getBitmapNew call log in again.
		_sControl = null;

		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	// =========================================================================

	@Override
	public Bitmap getBitmap(int widthOfScreen, int heightOfScreen, boolean bIsVisible) {
		Bitmap bitmap = null;

		// PREFER_QUALITY_OVER_SPEED forces the older path, which decodes each image as a single still.
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			bitmap = getBitmapNew(widthOfScreen, heightOfScreen, bIsVisible);
		} else {
			bitmap = getBitmapOld(widthOfScreen, heightOfScreen, bIsVisible);
		}

		return bitmap;
	}

	public Bitmap getBitmapOld(int widthOfScreen, int heightOfScreen, boolean bIsVisible) {
		Bitmap bitmap = null;
		Socket sControl = null;
		Socket sData = null;

		// The lock is held for the whole fetch, so older-path fetches for every instance of this
		// class run one at a time.
		synchronized (g_mapControlSockets) {
			sControl = g_mapControlSockets.get(m_strUrlRoot);
			// A reused socket's session id is copied back so that the data request carries it.
			if (sControl != null)
				System.arraycopy(g_mapSessionIds.get(m_strUrlRoot), 0, _arrSessionId, 0, _arrSessionId.length);

			if (sControl == null) {
				boolean bStart = false;

				try {
					URL url = new URL(m_strUrlRoot);
					int iPort = DEFAULT_PORT;
					String strHostname;

					strHostname = url.getHost();
					// A port given in the URL overrides the default 9000.
					if (url.getPort() >= 0)
						iPort = url.getPort();

					WebCamUtils.setLingerResetConnection(false);
					sControl = WebCamUtils.createSocketAndConnect(strHostname, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					InputStream isControl = sControl.getInputStream();
					OutputStream osControl = sControl.getOutputStream();

					// login request: username at 16, password (max 6 bytes) at 52
					byte[] arrBuf = ResourceUtils.getReadBuf();
					Arrays.fill(arrBuf, 0, 96, (byte) 0);

					arrBuf[4] = (byte) 0x1F;
					arrBuf[8] = (byte) 0x50;
					arrBuf[12] = (byte) 0x30;

					byte[] arrTmp = getUsername().getBytes();
					System.arraycopy(arrTmp, 0, arrBuf, 16, arrTmp.length);

					arrTmp = getPassword().getBytes();
					System.arraycopy(arrTmp, 0, arrBuf, 52, arrTmp.length > 6 ? 6 : arrTmp.length);

					osControl.write(arrBuf, 0, 96);

					// session id at 176-179
					int iRead = isControl.read(arrBuf);
					if (iRead >= 200) {
						System.arraycopy(arrBuf, 16 + 160, _arrSessionId, 0, _arrSessionId.length);
						bStart = true;

						g_mapControlSockets.put(m_strUrlRoot, sControl);
						// A copy is stored, so later writes to this instance's array do not change
						// the shared entry.
						g_mapSessionIds.put(m_strUrlRoot, _arrSessionId.clone());
					}
				} catch (Exception err) {
					// a failed login is handled below by returning no image
				} finally {
					if (!bStart) {
						// A control socket that did not finish logging in is closed and never
						// shared.
						CloseUtils.close(sControl);
						sControl = null;
					}
				}

				if (sControl == null) {
					WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);
					return null;
				}
			}

			if (sControl != null) {
				boolean bStart = false;
				InputStream isData = null;
				OutputStream osData = null;
				byte[] arrBuf = null;
				int iRead = 0;

				String strTempCacheBmpFilename = null;
				File file = null;
				String strFilename = null;
				OutputStream osH264 = null;

				try {
					URL url = new URL(m_strUrlRoot);

					String strHostname = url.getHost();

					int iPort = DEFAULT_PORT;
					if (url.getPort() >= 0)
						iPort = url.getPort();

					sData = WebCamUtils.createSocketAndConnect(strHostname, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					isData = sData.getInputStream();
					osData = sData.getOutputStream();

					arrBuf = ResourceUtils.getReadBuf();
					Arrays.fill(arrBuf, 0, 0 + 16 + 12, (byte) 0);

					arrBuf[4] = (byte) 0x47;
					arrBuf[8] = (byte) 0x0C;
					arrBuf[12] = (byte) 0x34;
					arrBuf[16] = (byte) m_iCamInstance;
					// Unlike the newer path, byte 20 carries the stream id taken from
					// setCamInstance.
					arrBuf[20] = (byte) m_iStreamId;
					System.arraycopy(_arrSessionId, 0, arrBuf, 16 + 8, _arrSessionId.length);

					osData.write(arrBuf, 0, 16 + 12);

					boolean bProceed = false;
					iRead = ResourceUtils.readIntoBuffer(isData, arrBuf, 0, 16);
					if (iRead >= 16) {
						// The 16-byte reply header is not checked; the next 3 bytes are kept as
						// the marker that delimits the still fragment.
						ResourceUtils.readIntoBuffer(isData, _arrHeaderMarker, 0, 3);

						// The borrowed temporary name is given back in the finally block, along
						// with its .raw and .bmp files.
						strTempCacheBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
						strFilename = strTempCacheBmpFilename + ".raw";
						file = new File(strFilename);
						osH264 = new FileOutputStream(file);

						bProceed = true;
					}

					if (bProceed) {
						// The fragment is copied into the raw file; bStart reports whether a
						// complete still was written.
						bStart = H264Utils.readAndWriteH264StillFragment(isData, osH264, 40000, 0, _arrHeaderMarker[0], _arrHeaderMarker[1], _arrHeaderMarker[2], (byte) 0, 12);
					}

					if (bStart) {
						// The raw file is closed before the native decoder reads it, and the data
						// socket is no longer needed.
						CloseUtils.close(osH264);
						osH264 = null;

						CloseUtils.close(sData);
						sData = null;

						String strBmp = strTempCacheBmpFilename + ".bmp";
						File fileOut = new File(strBmp);

						// Deleting any earlier .bmp lets exists() show whether this decode
						// produced output.
						fileOut.delete();

						BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

						// The native decoder runs under a class-wide lock, one call at a time.
						synchronized (WebCamUtils.class) {// single thread H.264 decoder
							NativeLib lib = NativeLib.getNativeLib();
							if (lib.extractRawH264StillToBmp(strFilename, strBmp, 0) == 0) {
								if (fileOut.exists()) {
									bitmap = BitmapFactory.decodeFile(strBmp, options);
								}
							}
						}

						if (bitmap != null) {
							// After a decoded image, a header-only packet of type 0x20 with 0x35
							// at byte 12 goes out on the shared control socket, and the reply is
							// read and discarded.
							Arrays.fill(arrBuf, 0, 0 + 16, (byte) 0);

							arrBuf[4] = (byte) 0x20;
							arrBuf[12] = (byte) 0x35;
							sControl.getOutputStream().write(arrBuf, 0, 16);
							sControl.getInputStream().read(arrBuf);
						}
					}
				} catch (OutOfMemoryError err) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", err);
				} catch (Exception err) {
					Log.d(TAG, "failed to get zmodo image", err);
				} finally {
					WebCamUtils.setLingerResetConnection(WebCamUtils.g_bDefaultLingerResetConnection);

					CloseUtils.close(osH264);
					CloseUtils.close(sData);

					if (strTempCacheBmpFilename != null)
						H264Utils.returnTempCacheBitmapFilename(strTempCacheBmpFilename);

					// Any failure drops the shared control socket for this URL, so every instance
					// sharing it logs in again on its next call.
					if (bitmap == null)
						logout();
				}
			}
		}

		return bitmap;
	} // getBitmapOld

	@Override
	public void logout() {
		// The session id entry remains in its map, but it is only read while a socket for the same
		// URL is present.
		synchronized (g_mapControlSockets) {
			Socket sControl = null;

			sControl = g_mapControlSockets.get(m_strUrlRoot);
			if (sControl != null) {
				g_mapControlSockets.remove(m_strUrlRoot);
				CloseUtils.close(sControl);
			}
		}
	}

	/**
	 * Keyed by m_strUrlRoot and guarded by synchronizing on the map itself.
	 */
	static HashMap<String, Socket> g_mapControlSockets;

	// session id of each shared control socket, guarded by g_mapControlSockets
	static final HashMap<String, byte[]> g_mapSessionIds = new HashMap<String, byte[]>();

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}

	/**
	 * Set at login and after each keep-alive in the newer path.
	 */
	long _lastKeepAliveMillis;

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo oInfo) {
		// Reachability is judged only by probing the default port 9000.
		boolean bCanConnect = canConnectPort(oInfo, DEFAULT_PORT, false, false, true);

		return bCanConnect;
	}

	//
	//
	// ===========================================
	// Nested Classes

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		//
		//
		// ===========================================
		// Methods

		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			// The port is entered by the user, labelled "Client Port" and defaulting to 9000.
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Client Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d. Enter 3 in Ch.# field for ch." + "3 with default stream. Enter 3,2 for ch.3 and stream 2.", getPortLabel(),
					getDefaultPort());
		}

	}

}
