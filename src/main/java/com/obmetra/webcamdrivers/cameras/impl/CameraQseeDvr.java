/*
 * Fetches still frames from DVRs over a raw TCP mobile port by sending a fixed 0x44-byte login
 * packet and then reading length-prefixed reply and video packets. The constructor and
 * setCamInstance fill that login packet with the username, password and zero-based channel.
 * getBitmap either keeps a connected socket in _sData between calls and decodes H.264 packets
 * through the inherited codec, or delegates to getBitmapOld, which opens a socket per call and has
 * the native library turn a raw fragment into a BMP file. All socket work runs between the host's
 * start and end synchronized-access calls and under a lock on the HostInfo object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeDvr extends CameraStubMpeg4
{
	static final String TAG = CameraQseeDvr.class.getSimpleName();
	
	public static final String CAMERA_QSEE_DVR_MOBILE = "Q-See DVR w/ Mobile Port";
	public static final String CAMERA_NIGHTOWL_FS_MOBILE = "Night Owl FS w/ Mobile Port";
	public static final String CAMERA_SWANN_DVR_MOBILE = "Swann DVR w/ Mobile Port";
	public static final String CAMERA_ZMODO_DVR_MOBILE = "Zmodo DVR w/ Mobile Port";
	public static final String CAMERA_ELRO_DVR74S_MOBILE = "Elro DVR74S w/ Mobile Port";

	static final int DEFAULT_PORT = 18600;
		
	static final int CAPABILITIES = 17;
	
	/**
	 * Port used by every connect and by canConnect; starts at DEFAULT_PORT.
	 */
	int _iDefaultPort = DEFAULT_PORT;
	
	byte[] _bufLogin;
	
	/**
	 * Number of bytes dropped from the end of extended packets whose byte 4 is 0x67; only ever set
	 * to 0x20, after a 12-byte handshake reply, and kept for the object's lifetime.
	 */
	int _iTrimIFrame;
	
	/**
	 * Socket held open between foreground getBitmap calls so the stream can continue without a new
	 * login; null means the next call must connect and log in again.
	 */
	Socket _sData = null;
	
	/**
	 * Several makes and models map to the same driver name constant, so they share this protocol.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Night Owl", "Night Owl FS-8100", CAMERA_NIGHTOWL_FS_MOBILE),
				new CompatibleMakeModel("Zmodo", "ZMODO DVR-H9116UVDH", CAMERA_ZMODO_DVR_MOBILE),
				new CompatibleMakeModel("SVAT", "SVAT 502", CAMERA_ELRO_DVR74S_MOBILE),
				new CompatibleMakeModel("Night Owl", "Night Owl o-885 DVR", CAMERA_NIGHTOWL_FS_MOBILE),
				new CompatibleMakeModel("esecure", "esecure ES03A140-Q15114", CAMERA_ELRO_DVR74S_MOBILE),
				new CompatibleMakeModel("Night Owl", "Night Owl 4BL-45GB", CAMERA_NIGHTOWL_FS_MOBILE),
				new CompatibleMakeModel(" Unknown Brand", "APlayer", CAMERA_ELRO_DVR74S_MOBILE),
				new CompatibleMakeModel(" Unknown Brand", "KMeye", CAMERA_ELRO_DVR74S_MOBILE),
				new CompatibleMakeModel("Swann", "Swann DVR8-1400", CAMERA_SWANN_DVR_MOBILE),
				new CompatibleMakeModel("Gadspot", "Gadspot GS2007", CAMERA_ELRO_DVR74S_MOBILE),
				new CompatibleMakeModel("Night Owl", "Night Owl LTE-DVR16", CAMERA_NIGHTOWL_FS_MOBILE),
		};
	}

	public CameraQseeDvr(CameraProviderInterface cpiCreatedBy, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpiCreatedBy, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
		
		// Login layout: bytes 3, 8 and 10 are fixed header values, the username goes from offset
		// 12 and the password from offset 44, where it is cut to the 24 bytes left before the
		// 68-byte end.
		_bufLogin = new byte[0x44];
		Arrays.fill(_bufLogin, (byte) 0);
		_bufLogin[3] = 0x40;
		_bufLogin[8] = 0x29;
		_bufLogin[10] = 0x38;
		if (strUsername != null)
			System.arraycopy(strUsername.getBytes(), 0, _bufLogin, 12, strUsername.length());
		if (strPassword != null)
			System.arraycopy(strPassword.getBytes(), 0, _bufLogin, 44, Math.min(strPassword.length(), _bufLogin.length - 44));
	}
	
	@Override
	public void setCamInstance(String strCamVal)
	{
		super.setCamInstance(strCamVal);
		// The channel string is 1-based but stored zero-based at 0x41, so "3" writes 2.
		if (strCamVal != null && strCamVal.length() > 0)
			_bufLogin[0x41] = (byte) (StringUtils.toint(strCamVal) - 1);
	}
	
	Bitmap getBitmapOld(int iWidth, int iHeight, boolean bForeground)
	{
		Socket sData = null;
		FileOutputStream fos = null;
		Bitmap bmp = null;
		String strTempBase = null;
		try
		{
			HostInfo hiHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			Thread threadSync = hiHostInfo.startSynchronizedAccess();
			if (threadSync == null)
				return(null);			
			
			boolean bSuccess = false;
			try
			{
				synchronized (hiHostInfo)
				{
					sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream is = sData.getInputStream();
					
					sData.getOutputStream().write(_bufLogin);
					byte[] pktbuf = ResourceUtils.getReadBuf();
					// Each reply starts with a 4-byte header whose byte 3 gives the body length, 0
					// to 255.
					if (ResourceUtils.readIntoBuffer(is, pktbuf, 0, 4) != 4)
						return(null);
					
					int iExpected = pktbuf[3] & 0xff;
					if (ResourceUtils.readIntoBuffer(is, pktbuf, 0, iExpected) != iExpected)
						return(null);
					
					// A 20-byte body is the login reply, with byte 16 equal to 1 on success; a
					// parameter packet and 27 more bytes follow it before the video data. Bodies
					// of 12, 0x50 or 0x8c bytes lead straight to video, and any other size aborts.
					if (iExpected == 20)
					{	// login packet
						if (pktbuf[16] != 1)
						{	// login failed
							Log.w(TAG, "Login failed");
							return(null);
						}
						if (ResourceUtils.readIntoBuffer(is, pktbuf, 0, 4) != 4 || pktbuf[3] == 0)
							return(null);
						
						int iParamsSize = pktbuf[3] & 0xff;
						if (ResourceUtils.readIntoBuffer(is, pktbuf, 0, iParamsSize) != iParamsSize)
							return(null);
						if (ResourceUtils.readIntoBuffer(is, pktbuf, 0, 27) != 27)
							return(null);
					}
					else if (iExpected != 12 && iExpected != 0x50 && iExpected != 0x8c)
					{
						return(null);
					}
					
					// The borrowed base name gets ".raw" and ".bmp" suffixes and is handed back in
					// the outer finally.
					strTempBase = H264Utils.borrowTempCacheBitmapFilename();
					fos = new FileOutputStream(strTempBase + ".raw");
					bSuccess = H264Utils.readAndWriteH264StillFragment(is, fos);
					// On success the file and socket are closed while the host lock is still held,
					// so the raw file is complete before conversion.
					if (bSuccess)
					{
						CloseUtils.close(fos);
						fos = null;
						
						CloseUtils.close(sData);
						sData = null;
					}
				}
			}
			finally
			{
				hiHostInfo.endSynchronizedAccessViaUrlRoot();
			}
			
			if (bSuccess)
			{
				File f = new File(strTempBase + ".bmp");
				// Removing any old BMP lets the exists check below reflect only this conversion.
				f.delete();
				
				BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
				// Native conversion and decoding are serialized on WebCamUtils.class.
				synchronized (WebCamUtils.class)
				{
					int iSuccess = NativeLib.getNativeLib().extractRawH264StillToBmp(strTempBase + ".raw", strTempBase + ".bmp", 0);
					bmp = null;
					if (iSuccess == 0)
					{
						if (f.exists())
						{
							bmp = BitmapFactory.decodeFile(strTempBase + ".bmp", options);
						}
					}
				}
			}

			return(bmp);
		}
		catch (OutOfMemoryError e)
		{
			// Clearing the bitmap cache and requesting GC frees memory for later frames; the
			// method then returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get frame", e);			
		}
		finally
		{
			CloseUtils.close(sData);
			CloseUtils.close(fos);
			if (strTempBase != null)
				H264Utils.returnTempCacheBitmapFilename(strTempBase);
		}
		return(null);
	}

	/**
	 * The header must start with two zero bytes; bytes 2 and 3 form a big-endian size. Returns -1
	 * for a bad header, -9 if the body exceeds buf and -10 on a short read. Example: header 00 00
	 * 01 20 gives 288, above 0xff so extended; with pbExtended given, 0x18 bytes are skipped and
	 * 264 are read.
	 */
	int getDataPacket(InputStream is, byte[] buf, Ptr<Boolean> pbExtended)
	throws IOException
	{
		byte[] pktbuf = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(is, pktbuf, 0, 4) < 4 || pktbuf[0] != 0 || pktbuf[1] != 0)
			return(-1);

		int iSize = pktbuf[3] & 0xff;
		iSize |= (pktbuf[2] & 0xff) << 8;
		boolean bExtended = iSize > 0xff;

		if (pbExtended != null)
		{
			pbExtended.set(bExtended);
		}

		// the extended header is only skipped when the caller tracks it
		int iSkipUntilDataStart = (pbExtended != null && bExtended) ? 0x18 : 0;
		if (iSkipUntilDataStart > 0)
		{
			ResourceUtils.skipBytes(is, iSkipUntilDataStart);
			
			iSize -= iSkipUntilDataStart;
		}
		
		if (iSize > buf.length)
		{
			return(-9);
		}
		if (ResourceUtils.readIntoBuffer(is, buf, 0, iSize) < iSize)
		{
			return(-10);
		}
		// When byte 4 is 0x67, the H.264 sequence parameter set header byte, the trailing
		// _iTrimIFrame bytes are excluded from the returned size.
		if (_iTrimIFrame > 0)
		{
			if (pbExtended != null && pbExtended.get() && buf[4] == 0x67)
				iSize -= _iTrimIFrame;
		}
		return(iSize);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// PREFER_QUALITY_OVER_SPEED forces the per-call file-based path even when the newer code
		// is enabled.
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
		{
			HostInfo hiHostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			Thread threadSync = hiHostInfo.startSynchronizedAccess();
			
			if (threadSync == null)
				return(null);			
			
			Bitmap bmp = null;
			try
			{
				synchronized (hiHostInfo)
				{
					try
					{
						// buf is the backing array of bb, so packets read into buf are what
						// decodeVideoFrame reads through bb.
						ByteBuffer bb = getVideoByteBuffer(0x19000);
						byte[] buf = bb.array();
						
						Ptr<Boolean> pbExtended = new Ptr<Boolean>();
						int iSize = 0;
						InputStream is = null;
						if (_sData == null)
						{
							_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							is = _sData.getInputStream();
							_sData.getOutputStream().write(_bufLogin);
							int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
							
							// For channels 1 to 4 the first packet is read into the scratch buffer
							// as a handshake reply. From channel 5 up it goes into buf, because it
							// may already be an extended video packet.
							byte[] bufToUse = iCamInstance < 5 ? ResourceUtils.getReadBuf() : buf;
							
							iSize = getDataPacket(is, bufToUse, pbExtended);
							if (iSize < 0)
								return(null);
							
							// otherwise the first packet already holds frame data in buf
							if (iCamInstance < 5 || !pbExtended.get())
							{
								// 0x14 is the login reply; byte 16 equal to 1 means accepted,
								// anything else is reported as HTTP 401.
								if (iSize == 0x14)
								{	// login packet
									if (bufToUse[16] == 1)
									{
										iSize = getDataPacket(is, bufToUse, pbExtended);
										if (iSize < 0)
											return(null);
									}
									else
									{	// login failed
										WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
										return(null);
									}
								}
								else if (iSize == 0x0c)
								{
									// A 12-byte reply starting with 0x2f is a rejected login;
									// otherwise one more packet is consumed and I-frame trimming
									// is enabled.
									if ((bufToUse[0] & 0xff) == 0x2f)
									{	// bad login
										WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
										return(null);
									}
									iSize = getDataPacket(is, bufToUse, pbExtended);
									if (iSize < 0)
										return(null);
									
									_iTrimIFrame = 0x20;
								}
								else if (iSize == 0x50)
								{
									iSize = getDataPacket(is, bufToUse, pbExtended);
									if (iSize < 0)
										return(null);
								}
								else if (iSize != 0x8c)
								{
									return(null);
								}
								// Reset so the loop reads a fresh video packet instead of reusing
								// the handshake size.
								iSize = 0;
							}
						}
						
						if (_sData == null)
							return(null);
						
						is = _sData.getInputStream();
						
						if (!isCodecInited())
							setCodec(0, 0);
						
						// At most 20 packets are read per call; non-extended packets are passed
						// over, and the loop stops at the first decoded frame.
						for (int iIteration = 0; iIteration < 20 && !WebCamUtils.isThreadCancelled(); iIteration++)
						{
							if (iSize == 0)
							{
								iSize = getDataPacket(is, buf, pbExtended);
								if (iSize < 0)
								{
									if (bmp != null && bForeground)
										return(bmp);
									break;
								}
							}
		
							if (pbExtended.get())
							{
								bmp = decodeVideoFrame(bb, 0, iSize, iWidth, iHeight);
								if (bmp != null)
									break;
							}
							
							iSize = 0;
						}
					}
					catch (OutOfMemoryError e)
					{
						LastBitmapCache.clearCache();
						System.gc();
						Log.e(TAG, "OutOfMemoryError", e);
					}
					catch (Exception e)
					{
						Log.d(TAG, "failed to get frame", e);
					}
					finally
					{
						// The socket is kept open only after a successful foreground fetch, so the
						// next call can continue the stream.
						if (bmp == null || !bForeground)
						{
							// Closing also clears _sData, so the next call logs in from scratch.
							disconnect();						
						}
					}
				}
			}
			finally
			{
				hiHostInfo.endSynchronizedAccessViaUrlRoot();
			}
			return(bmp);			
		}
		else
		{
			return(getBitmapOld(iWidth, iHeight, bForeground));
		}		
	}
	
	/**
	 * Shared by the failure path in getBitmap and by lostFocus; safe to call when no socket is
	 * open.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;		
	}
	
	@Override
	public void lostFocus()
	{
		// Drops the persistent stream so the camera is not kept connected while out of focus.
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return(true);
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi)
	{
		// Probes only the mobile port held in _iDefaultPort.
		return(canConnectPort(tppi, _iDefaultPort, false, false, true));
	}

	/**
	 * Registers the driver with capability flags 17 and reports DEFAULT_PORT, so getComment reads
	 * "The default Mobile Port is 18600".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{		
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
				
		@Override
		public String getComment()
		{
			return("The default " + getPortLabel() + " is " + getDefaultPort());
		}
		
		@Override
		public String getPortLabel()
		{
			return("Mobile Port");
		}
		
		@Override
		public PROTOCOL getProtocol()
		{
			return(CameraProviderInterface.PROTOCOL.CUSTOM_PORT);
		}
		
		@Override
		public int getDefaultPort()
		{
			return(PORT);
		}
		
		static final int PORT = DEFAULT_PORT;
	}	
}
