/*
 * Fetches still frames from a networked video recorder over a custom TCP protocol and sends it
 * pan, tilt, zoom and preset commands. getBitmap logs in on a control socket, opens a second data
 * socket, selects the channel and then decodes H.264 frames that arrive framed by getDataPacket.
 * Those two sockets are kept in _sControl and _sData and reused across calls, and sendPtz writes
 * its commands to the same control socket. When the newer code path is off, or quality is
 * preferred, getBitmapOld does a one-shot session that writes a raw stream fragment to a temporary
 * file and converts it to a bitmap through the native library.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Each session holds the per-host lock from HostInfo, so only one request at a time talks to a
 * given recorder.
 */
public class CameraZmodo8104UV extends CameraStubMpeg4
{
	static final String TAG = CameraZmodo8104UV.class.getSimpleName();

	/**
	 * These model names are the strings that the compatibility list below maps other brands onto.
	 */
	final static public String CAMERA_ZMODO_8104 = "Zmodo DVR-8104UV";
	final static public String CAMERA_TALOS_H264 = "Talos H.264 DVR";
	final static public String CAMERA_VISORTECH_8008 = "VisorTech DVR-8008 Server Port";
	final static public String CAMERA_CCTVHOTDEALS_8108UV = "CCTVHotDeals 8108UV Server Port";
	final static public String CAMERA_EDR_H116_SERVER = "EDR-H116 Server Port";

	/**
	 * Registers this driver as a custom-port driver that uses the class-wide capability bits and
	 * defaults to DEFAULT_PORT.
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
			return "Server Port";
		}
		
		@Override
		public String getComment() {
			return "Recommend you use the Mobile Port driver instead. The default Server Port is 7777.";
		}
	}

	/**
	 * Reads one control reply: a 16-byte header whose first four bytes hold the little-endian
	 * type, then a four-byte little-endian length, then that many payload bytes into abPacket. The
	 * result is -1 or -3 for a short header, -9 if the payload would not fit, -10 for a short
	 * payload, and -2 for a type mismatch. An expectedType of -1 accepts any type. The payload is
	 * consumed even on a mismatch, so the stream stays aligned on the next packet. A zero-length
	 * reply returns 0, and getBitmap treats that as a failed login.
	 */
	int getControlPacket(InputStream is, int expectedType,
			byte[] abPacket) throws IOException
	{
		byte[] abTmp = ResourceUtils.getReadBuf();
		if ( ResourceUtils.readIntoBuffer(is, abTmp, 0, 16) < 16 )
			return -1;
		int type = ByteUtils.convert4BytesLittleEndianToInt(abTmp, 0);
		if ( ResourceUtils.readIntoBuffer(is, abTmp, 0, 4) < 4 )
			return -3;
		int length = ByteUtils.convert4BytesLittleEndianToInt(abTmp, 0);
		if ( length > abPacket.length )
			return -9;
		if ( ResourceUtils.readIntoBuffer(is, abPacket, 0, length) < length )
			return -10;
		return type == expectedType || expectedType == -1 ? length : -2;
	}
	
	/**
	 * Reads one data packet and returns only its media payload. The 16-byte header is discarded,
	 * the length field is reduced by 4, and if more than 12 bytes remain, 12 further bytes are
	 * skipped. For example, a length field of 1004 gives 1000, then 12 are skipped, and 988 bytes
	 * are read into abPacket and returned. A reduced length of 12 or less is read whole, with no
	 * skip.
	 */
	int getDataPacket(InputStream is, byte[] abPacket) throws IOException
	{
		byte[] abTmp = ResourceUtils.getReadBuf();
		if ( ResourceUtils.readIntoBuffer(is, abTmp, 0, 16) < 16 )
			return -1;
		if ( ResourceUtils.readIntoBuffer(is, abTmp, 0, 4) < 4 )
			return -3;
		int length = ByteUtils.convert4BytesLittleEndianToInt(abTmp, 0);
		length -= 4;
		if ( length > 12 )
		{
			int nLeft = 12;
			int nSkipped = ResourceUtils.skipBytes(is, nLeft);
			if ( nSkipped < nLeft )
				return -4;
			length -= nSkipped;
		}
		if ( length > abPacket.length )
			return -9;
		if ( ResourceUtils.readIntoBuffer(is, abPacket, 0, length) < length )
			return -10;
		return length;
	}

	/**
	 * These are persistent sockets shared by getBitmap, sendPtz and disconnect. A non-null _sData
	 * means login and channel selection have already been done.
	 */
	Socket _sControl = null, _sData = null;
	final static int CAPABILITIES = 285;
	final static int DEFAULT_PORT = 7777;

	/**
	 * The data-channel opening packet, the channel-select template and the keepalive are sent
	 * verbatim. Only byte 10 of SET_CHANNEL is overwritten, with the channel index.
	 */
	final static byte[] DATA_HEADER = new byte[] { 0x1e, 0x0, 0x2, 0x0, 0x1, 0x0, 0x0, 0x0, 0x4, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x4, 0x0, 0x0, 0x0, 0x0, 0x0, 0x2, 0x0 };
	final static byte[] SET_CHANNEL = new byte[] { 0x6, 0x0, 0x3, 0x0, 0x3, 0x0, 0x0, 0x0, 0x4, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
	final static byte[] HEARTBEAT = new byte[] { 0x1c, 0x0, 0x2, 0x0, 0x17, 0x0, 0x0, 0x0, 0x2, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, };
	/**
	 * This is the zero-based channel derived from the instance string.
	 */
	int m_iCamInstance;

	/**
	 * Lists four extra make and model names that reuse the settings of the named models above.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR8-4000 Server Port", CAMERA_VISORTECH_8008),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "DVR4004K", CAMERA_EDR_H116_SERVER),
			new CameraProviderInterface.CompatibleMakeModel("Android", "QQEye (2)", CAMERA_TALOS_H264),
			new CameraProviderInterface.CompatibleMakeModel("Android", "Naway", CAMERA_TALOS_H264),
		};
	}
	
	/**
	 * The URL root is normalised once here, because every socket below connects to m_strUrlRoot on
	 * DEFAULT_PORT.
	 */
	public CameraZmodo8104UV(CameraProviderInterface cpi,
		String strUrlRoot, String strUserId, String strUserPwd)
	{
		super(cpi, strUrlRoot, strUserId, strUserPwd);
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	/**
	 * Converts the one-based instance to a zero-based index, so "2" gives 1, and null or empty
	 * gives 0.
	 */
	public void setCamInstance(String strInstance)
	{
		super.setCamInstance(strInstance);
		m_iCamInstance = 0;
		if ( strInstance != null && strInstance.length() > 0 )
			m_iCamInstance = StringUtils.toint(strInstance) - 1;
	}

	/**
	 * This is the one-shot path, and every socket and stream it opens is closed before it returns.
	 * The labeled block s is left early with a break on any failed step, which leaves strTmpRaw
	 * null so no decode is attempted.
	 */
	Bitmap getBitmapOld(int iTargetWidth, int iTargetHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		Socket sData = null;
		Socket sControl = null;
		FileOutputStream os = null;
		final int CONN_TIMEOUT = WebCamUtils.CONN_TIMEOUT;
		final int READ_TIMEOUT = WebCamUtils.READ_TIMEOUT;
		String strTmpFilename = null;
		try
		{
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			Thread thread = hi.startSynchronizedAccess();
			if ( thread == null )
			{
				return null;
			}
			String strTmpRaw = null;
			try
			{
				synchronized (hi)
				{
					byte[] buf = ResourceUtils.getReadBuf();

					// The login packet is 36 bytes: zeroed, a few fixed header bytes, the username
					// copied at offset 20 and the password at offset 28.
					sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, CONN_TIMEOUT, READ_TIMEOUT);
					s: {
						InputStream isControl = sControl.getInputStream();
						OutputStream osControl = sControl.getOutputStream();

						Arrays.fill(buf, 0, 36, (byte) 0);
						buf[0] = 3;
						buf[2] = 2;
						buf[8] = 4;
						buf[16] = 16;
						byte[] ab2 = getUsername().getBytes();
						System.arraycopy(ab2, 0, buf, 20, ab2.length);
						ab2 = getPassword().getBytes();
						System.arraycopy(ab2, 0, buf, 28, ab2.length);
						osControl.write(buf, 0, 36);

						// The login counts as accepted only if at least 20 bytes came back and
						// byte 16 of the reply is nonzero.
						int read = isControl.read(buf); // response
						if ( read < 20 || buf[16] == 0 )
						{
							break s;
						}
						sData = WebCamUtils.createSocketAndConnect(
							m_strUrlRoot, DEFAULT_PORT, CONN_TIMEOUT, READ_TIMEOUT);
						InputStream isData = sData.getInputStream();
						OutputStream osData = sData.getOutputStream();
						System.arraycopy(DATA_HEADER, 0, buf, 0, DATA_HEADER.length);
						osData.write(buf, 0, DATA_HEADER.length);
						read = isData.read(buf); // response
						read = isControl.read(buf); // response
						System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
						// The channel index goes into byte 10 of the copied SET_CHANNEL template
						// before it is sent.
						buf[10] = (byte)m_iCamInstance;
						osControl.write(buf, 0, SET_CHANNEL.length);
						read = isControl.read(buf); // response
						if ( read < 0 ) {
							break s;
						}
						// The temporary name is borrowed from a pool and handed back in the outer
						// finally, even when a step fails.
						strTmpFilename = H264Utils.borrowTempCacheBitmapFilename();
						String strRaw = strTmpFilename + ".raw";
						os = new FileOutputStream(strRaw);
						if ( !H264Utils.readAndWriteH264StillFragment(
							isData, os, 40000, 0) )
						{
							break s;
						}
						// The streams are closed here, before decoding, so the raw file is
						// complete and the host's connections are free before the slower native
						// conversion runs.
						CloseUtils.close(os);
						os = null;
						CloseUtils.close(sData);
						sData = null;
						CloseUtils.close(sControl);
						sControl = null;
						strTmpRaw = strRaw;
					}
				} // sync
			} finally {
				// host access is released before the still is decoded
				hi.endSynchronizedAccessViaUrlRoot();
			}
			if ( strTmpRaw != null )
			{
				// Any stale .bmp is deleted first, so f.exists() after the native call shows that
				// this conversion wrote it.
				String strTmpBitmap = strTmpFilename + ".bmp";
				File f = new File(strTmpBitmap);
				f.delete();
				BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
				// The native conversion is serialised on WebCamUtils.class, and the bitmap is
				// decoded only when it returns 0 and the file exists.
				synchronized (WebCamUtils.class)
				{
					int iRet = NativeLib.getNativeLib().extractRawH264StillToBmp(strTmpRaw, strTmpBitmap, 0);
					if ( iRet == 0 && f.exists() )
						bitmap = BitmapFactory.decodeFile(strTmpBitmap, opts);
				}
			}
		} catch (OutOfMemoryError er) {
			// An out-of-memory error drops the cached bitmaps and requests garbage collection, and
			// the method then returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", er);
		} catch (Exception ex) {
			Log.d(TAG, "failed to get zmodo image", ex);
		} finally {
			CloseUtils.close(os);
			CloseUtils.close(sData);
			CloseUtils.close(sControl);
			if ( strTmpFilename != null ) {
				H264Utils.returnTempCacheBitmapFilename(strTmpFilename);
			}
		}
		return bitmap;
	}
	
	/**
	 * The newer path streams over sockets that persist between calls. It logs in and selects the
	 * channel only when _sData is null, and on later calls it just reads further data packets.
	 */
	public Bitmap getBitmap(int iTargetWidth, int iTargetHeight, boolean bForeground)
	{
		// PREFER_QUALITY_OVER_SPEED forces the older one-shot connection path.
		if ( H264Utils.g_bUseNewerQseeCode && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) )
		{
			// lock access
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			Thread thread = hi.startSynchronizedAccess();
			if ( thread == null )
				return null;
			Bitmap bitmap = null;
			try
			{
				synchronized (hi) {
				try
				{
					if ( _sData == null )
					{
						_sControl = WebCamUtils.createSocketAndConnect(
							m_strUrlRoot, DEFAULT_PORT,
							WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isControl = _sControl.getInputStream();
						OutputStream osControl = _sControl.getOutputStream();
	
						byte[] buf = ResourceUtils.getReadBuf();
						Arrays.fill(buf, 0, 36, (byte) 0);
						buf[0] = 3;
						buf[2] = 2;
						buf[8] = 4;
						buf[16] = 16;
						byte[] ab2 = getUsername().getBytes();
						System.arraycopy(ab2, 0, buf, 20, ab2.length);
						ab2 = getPassword().getBytes();
						System.arraycopy(ab2, 0, buf, 28, ab2.length);
						osControl.write(buf, 0, 36);

						// The login reply must have type 0x20003. Any read error or type mismatch
						// aborts, and the finally block tears both sockets down.
						int read = getControlPacket(isControl, 0x20003, buf);
						if ( read < 0 )
						{
							return null;
						}
						// A well-formed reply with an empty payload means the credentials were
						// refused, so a 401 is recorded for the caller.
						if ( read == 0 )
						{
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null); // unauth
							return null;
						}
	
						_sData = WebCamUtils.createSocketAndConnect(
							m_strUrlRoot, DEFAULT_PORT,
							WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isData = _sData.getInputStream();
						OutputStream osData = _sData.getOutputStream();
						System.arraycopy(DATA_HEADER, 0, buf, 0, DATA_HEADER.length);
						osData.write(buf, 0, DATA_HEADER.length);
						// The short pause gives the recorder time to answer on the control socket
						// after the data socket opens. That reply is drained only if bytes are
						// already there, so the next read sees the channel-select reply.
						if ( !WebCamUtils.isThreadCancelled() )
							Thread.sleep(100);
						if ( isControl.available() > 0 )
							isControl.read(buf); // response
						System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
						buf[10] = (byte)m_iCamInstance;
						osControl.write(buf, 0, SET_CHANNEL.length);
						read = getControlPacket(isControl, -1, buf);
						if ( read < 0 )
							return null;
					}
					InputStream is = _sData == null ? null : _sData.getInputStream();
					if ( is == null )
						return null;
					// The decoder's shared buffer receives each packet payload directly, and the
					// codec is set up once before the first decode.
					ByteBuffer byteBuf = getVideoByteBuffer(153600);
					byte[] buf = byteBuf.array();
					if ( !isCodecInited() )
						setCodec(0, 0);
					// The loop reads at most 20 packets per call and stops at the first frame that
					// decodes, or when the thread is cancelled.
					for ( int i = 0; i < 20 && !WebCamUtils.isThreadCancelled(); i++ )
					{
						int read = getDataPacket(is, buf);
						if ( read < 0 )
						{
							if ( bitmap == null || !bForeground )
								disconnect();
							return null;
						}
						// Only payloads that begin with the H.264 Annex B start code 00 00 00 01
						// are handed to the decoder. Other packets are skipped.
						if ( buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0x1 ) {
							bitmap = decodeVideoFrame(byteBuf, 0, read, iTargetWidth, iTargetHeight);
							if ( bitmap != null )
							{
								// Only after a decoded non-SPS frame for a foreground request: the
								// heartbeat reply is consumed, and a second pending reply is
								// drained if one is already available.
								if ( buf[4] != 0x67 && bForeground)
								// not an SPS frame, send a heartbeat on the control channel
								{
									synchronized (_sControl)
									{
										InputStream isControl = _sControl.getInputStream();
										OutputStream osControl = _sControl
											.getOutputStream();
										osControl.write(HEARTBEAT);
										if ( getControlPacket(isControl, -1, buf) < 0 )
										{
											disconnect();
											return bitmap;
										}
										if ( isControl.available() > 0
											&& getControlPacket(isControl, -1, buf) < 0 )
										{
											disconnect();
											return bitmap;
										}
									}
								}
								break;
							}
						}
					}
				} catch (OutOfMemoryError er) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", er);
					if ( bitmap != null && bForeground ) // unlikely but...
						return bitmap;
				} catch (Exception ex) {
					Log.d(TAG, "failed to get frame", ex);
					if ( bitmap != null && bForeground ) // unlikely but...
						return bitmap;
				} finally {
					// Sockets stay open only when a bitmap was produced for a foreground request.
					// Every null return inside the try, including early login failures, tears both
					// connections down.
					if ( bitmap == null || !bForeground )
					{
						disconnect();
					}
				}
				} // sync
			} finally {
				hi.endSynchronizedAccessViaUrlRoot();
			}
			return bitmap;
		}

		// old code
		return getBitmapOld(iTargetWidth, iTargetHeight, bForeground);
	}
	
	/**
	 * Closes both sockets and nulls them, so the next getBitmap call logs in again and sendPtz
	 * fails until then.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
	
	public void lostFocus()
	{
		// Closes the persistent sockets kept open for foreground streaming.
		disconnect();
		super.lostFocus();
	}
	
	/**
	 * Reads the instance string with a default of 1 and makes it zero-based, so a missing instance
	 * gives channel 0.
	 */
	int getChannelIndex()
	{
		int iChannel = StringUtils.toint(m_strCamInstance, 1);
		iChannel--;
		return iChannel;
	}
	
	/**
	 * Builds a 24-byte command with action at byte 8, channel at byte 10, and type, param and
	 * value at bytes 20 to 22, then writes it on the persistent control socket. The reply is read
	 * into the same 256-byte array, and its result is ignored.
	 */
	boolean sendPtz(byte action, byte type, byte param, byte value)
	{
		try
		{
			byte[] abCommand = new byte[256];
			Arrays.fill(abCommand, 0, 24, (byte)0);
			abCommand[0] = 0x3;
			abCommand[2] = 0x05;
			abCommand[4] = -123;
			abCommand[8] = action;
			abCommand[10] = (byte)getChannelIndex();
			abCommand[16] = 4;
			abCommand[20] = type;
			abCommand[21] = param;
			abCommand[22] = value;
			// This lock keeps the command from interleaving with a heartbeat from getBitmap. If
			// there is no session, _sControl is null, synchronizing on it throws
			// NullPointerException, and the method returns false.
			synchronized (_sControl)
			{
				OutputStream osControl = _sControl.getOutputStream();
				osControl.write(abCommand, 0, 24);
				getControlPacket(_sControl.getInputStream(), -1, abCommand);
			}
			// True means only that the command was written, not that the recorder acted on it.
			return true;
		} catch ( Exception ex ) {
			return false;
		}
	}

	/**
	 * The preset number is cast to a byte, so 300 is sent as 44.
	 */
	@Override
	public boolean gotoPreset(final int preset) {
		return sendPtz((byte)0x4, (byte)0x3, (byte)0x2, (byte)preset);
	}
	
	/**
	 * Key-down sends action 4 and key-up sends action 8, with type 1 for pan. For example, Left
	 * gives sendPtz(4, 1, 2, 0x20).
	 */
	public boolean panKeyDown(PanDirection ePan)
	{
		int command = -1;
		byte direction = -1;
		switch (ePan) {
			case Up:
				direction = 0;
				break;
			case Down:
				direction = 1;
				break;
			case Left:
				direction = 2;
				break;
			case Right:
				direction = 3;
				break;
		}
		// Directions not handled by the switch leave direction at -1, and the method returns false
		// without sending anything.
		if ( direction != -1 )
		{
			command = 1;
		}
		if ( command != -1 )
		{
			return sendPtz((byte)4, (byte)command, direction, (byte) 0x20);
		}
		return false;
	}
	/**
	 * This mirrors panKeyDown with action 8, so the same direction byte is sent for the release.
	 */
	public boolean panKeyUp(PanDirection ePan)
	{
		int command = -1;
		byte direction = -1;
		switch (ePan) {
			case Up:
				direction = 0;
				break;
			case Down:
				direction = 1;
				break;
			case Left:
				direction = 2;
				break;
			case Right:
				direction = 3;
				break;
		}
		if ( direction != -1 )
		{
			command = 1;
		}
		if ( command != -1 )
		{
			return sendPtz((byte) 8, (byte) command, direction, (byte) 0x20);
		}
		return false;
	}
	/**
	 * Zoom uses type 2, with OUT sent as 4 and IN as 5. Any other value returns false.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoom)
	{
		int command = -1;
		byte direction = -1;
		switch (eZoom) {
			case OUT:
				direction = 0x4;
				break;
			case IN:
				direction = 0x5;
				break;
		}
		if ( direction != -1 )
		{
			command = 2;
		}
		if ( command != -1 )
		{
			return sendPtz((byte)4, (byte) command, direction, (byte) 0x20);
		}
		return false;
	}
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoom)
	{
		int command = -1;
		byte direction = -1;
		switch (eZoom) {
			case OUT:
				direction = 0x4;
				break;
			case IN:
				direction = 0x5;
				break;
		}
		if ( direction != -1 )
		{
			command = 2;
		}
		if ( command != -1 )
		{
			return sendPtz((byte)8, (byte) command, direction, (byte) 0x20);
		}
		return false;
	}
	
	/**
	 * Probes DEFAULT_PORT rather than a port taken from the URL.
	 */
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
		boolean bRet = canConnectPort(tppi, DEFAULT_PORT, false, false, true);
		return bRet;
	}

	/**
	 * Always true, so callers may apply deinterlacing to frames from this driver.
	 */
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
}
