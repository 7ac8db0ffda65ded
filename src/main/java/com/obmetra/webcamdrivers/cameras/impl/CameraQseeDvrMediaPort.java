/*
 * Fetches still frames from multi-channel recorders over one TCP media port and sends pan, tilt,
 * zoom and preset commands to the same port. Each frame request first takes the per-host access
 * slot from HostInfo. It then logs in by writing a 500-byte request that holds one channel bit and
 * the password, and checks the reply. getBitmap either hands off to getBitmapOld, which saves one
 * H.264 still fragment to a temp file and converts it natively to a BMP, or keeps a socket in
 * _sData and decodes packets that getDataPacket pulls from it. disconnect, called from getBitmap
 * and lostFocus, drops that kept socket, while every PTZ method opens its own short-lived socket
 * through sendPtz.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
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

public class CameraQseeDvrMediaPort extends CameraStubMpeg4
{
	static final String TAG = CameraQseeDvrMediaPort.class.getSimpleName();
	
	
	public static final String CAMERA_GADSPOT_GS2101_MEDIA = "Gadspot GS2101";
	public static final String CAMERA_KGUARD_KG_MEDIA = "KGuard KG-SHA108";
	public static final String CAMERA_CCTVHOTDEALS_9008_MEDIA = "CCTVHotDeals H9008";
	public static final String CAMERA_SVAT_DVR_MEDIA = "SVAT DVR w/ Media Port";
	
	public static final String CAMERA_GADSPOT_DVR_MEDIA = "Gadspot GS2002 DVR";
	public static final String CAMERA_DEFENDER_DVR_MEDIA = "Defender SN301-8CH";
	public static final String CAMERA_RAYSHARP_DVR_MEDIA = "RaySharp H264 DVR";
	public static final String CAMERA_QSEE_DVR_MEDIA = "Q-See DVR w/ Media Port";
	public static final String CAMERA_NIGHTOWL_DVR_MEDIA = "Night Owl FS DVR";
	public static final String CAMERA_ZMODO_DVR_MEDIA = "Zmodo DVR w/ Media Port";
	public static final String CAMERA_IKONIC_IKE_D9004_MEDIA = "IKONIC IKE-D9004";
	public static final String CAMERA_MONACOR_DMR180SET_MEDIA = "Monacor DMR-180SET";
	public static final String CAMERA_SWANN_DVR_MEDIA = "Swann DVR w/ Media Port";
	public static final String CAMERA_FUHO_HA842_MEDIA = "FUHO HA-842";
	public static final String CAMERA_DEFENDER_SN502_MEDIA = "Defender SN502 w/ Media Port";
	public static final String CAMERA_UNKNOWN_DVR5068B_MEDIA = "DVR5068B";
	public static final String CAMERA_LTS_HS04CH_MEDIA = "LTS HS04CH";
	public static final String CAMERA_LTS_LTD_MEDIA = "LTS LTD2294HM";
	
	
	/**
	 * Passed unchanged to every CameraProvider through its superclass constructor.
	 */
	static final int CAPABILITIES = 285;

		
	/**
	 * Describes this driver for one make and model: a custom-port protocol labelled "Media Port",
	 * defaulting to DEFAULT_PORT (9000).
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
    	public CameraProvider(final String strMake, final String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment() {
			return "The default Media Port is either 9000 or 7000.";
		}

		@Override
		public String getPortLabel() {
			return "Media Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
		
	/**
	 * Each entry pairs a make and model name with one of the model constants above; several names
	 * share one constant.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		CameraProviderInterface.CompatibleMakeModel aReturn[] = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl 8500", CAMERA_NIGHTOWL_DVR_MEDIA),
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl Scorpion-168500", CAMERA_NIGHTOWL_DVR_MEDIA),
			new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl Lion", CAMERA_NIGHTOWL_DVR_MEDIA),
						
			new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard KG-SHA104", CAMERA_KGUARD_KG_MEDIA),
			
			new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo DVR-H9104V", CAMERA_ZMODO_DVR_MEDIA),
			
			new CameraProviderInterface.CompatibleMakeModel("VideoSecu", "VideoSecu 4 Channel H.264", CAMERA_FUHO_HA842_MEDIA),
			new CameraProviderInterface.CompatibleMakeModel("Sky", "Sky-8004AP", CAMERA_FUHO_HA842_MEDIA),
			new CameraProviderInterface.CompatibleMakeModel("Rosewill", "Rosewill RSVA-1101 w/Media Port", CAMERA_FUHO_HA842_MEDIA),
			new CameraProviderInterface.CompatibleMakeModel("Bunker Hill", "Bunker Hill 68332 w/Media Port", CAMERA_FUHO_HA842_MEDIA),
			
			new CameraProviderInterface.CompatibleMakeModel("Eminent", "Eminent EM6015 w/Media Port", CAMERA_DEFENDER_SN502_MEDIA),
			
			new CameraProviderInterface.CompatibleMakeModel("Android", "Meye", CAMERA_FUHO_HA842_MEDIA),
		};
				
		return aReturn;
	}

	
	public CameraQseeDvrMediaPort(final CameraProviderInterface cameraProviderInterface, final String strUrlRoot, final String strUsername, final String strPassword)
	{
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	@Override
	public void setCamInstance(final String strCamInstance) 
	{
		super.setCamInstance(strCamInstance);
		
		// Turns the 1-based channel string into a zero-based index, so "3" becomes 2; the default
		// of 1 gives index 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	
	/**
	 * Snapshot path: logs in on a fresh socket, copies one H.264 still fragment into a borrowed
	 * temp file, then converts it natively to a BMP and decodes that at the scale-down chosen for
	 * foreground or background.
	 */
	Bitmap getBitmapOld(final int width, final int height, final boolean bForeground)
	{
		Socket sData = null;
		String strTempFilePrefix= null;
		FileOutputStream dstStream = null;
		Bitmap bitmap = null;
		
		try {
			final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());	
			final Thread synchronizedThread = hostInfo.startSynchronizedAccess();
			if (synchronizedThread == null) {
				return null;
			}
			String strTempH264FileName = null;
			boolean bGotStill = false;
			try {
				synchronized(hostInfo) {
					sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					final InputStream dataStream = sData.getInputStream();
					final OutputStream dataOutputStream = sData.getOutputStream();
					
					final byte data[] = ResourceUtils.getReadBuf();
					// The read buffer is shared, so the first 500 bytes are zeroed before any
					// field is set; every field left unset must go out as zero.
					Arrays.fill(data, 0, 500, (byte)0);
					
					data[3] = 1;
					data[7] = 3;
					data[19] = 104;
					data[23] = 1;
					
					// Choose the channel
					if (m_iCamInstance > 7) {
						data[30] = (byte)(1 << (m_iCamInstance - 8));
					}
					else {
						data[31] = (byte)(1 << m_iCamInstance);
					}
					
					data[35] = 1;
					data[41] = 16;
					data[44] = 4;
					
					// The password that follows starts at offset 72, on top of the last 8 bytes of
					// this 32-byte block (48 to 79).
					System.arraycopy(LOGIN_BLOCK, 0, data, 48, 32);
					
					byte password[] = getPassword().getBytes();
					System.arraycopy(password, 0, data, 72, password.length);
					
					dataOutputStream.write(data, 0, 500);
					
					int iReadSize = ResourceUtils.readIntoBuffer(dataStream, data, 0, 8);
					// The login counts as accepted only when all 8 reply bytes arrive and the
					// first is 16; otherwise bGotStill stays false and no decoding is tried.
					if ((iReadSize == 8) && (data[0] == 16)) {
						
						strTempFilePrefix = H264Utils.borrowTempCacheBitmapFilename();
						strTempH264FileName = strTempFilePrefix + ".raw";
						dstStream = new FileOutputStream(strTempH264FileName);
						if (H264Utils.readAndWriteH264StillFragment(dataStream, dstStream)) {
							// The file stream is closed here so the fragment is fully on disk
							// before the native converter reads it; nulling both handles stops the
							// outer finally from closing them again.
							CloseUtils.close(dstStream); dstStream = null;
							CloseUtils.close(sData); sData = null;
							bGotStill = true;
						}
					}
				}
			}
			finally {
				// Host access is released before the native conversion, so other callers can reach
				// this host while the BMP is being built.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}

			if (bGotStill) {
				final String strBmpFileName = strTempFilePrefix + ".bmp";
				final File fBmp = new File(strBmpFileName);
				// Any old BMP with this prefix is deleted first, so fBmp.exists() below can only
				// be true for this conversion's output.
				fBmp.delete();
				final BitmapFactory.Options scaledOptions = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
				// Native decoding is serialized across all cameras
				synchronized(WebCamUtils.class) {
					if ((NativeLib.getNativeLib().extractRawH264StillToBmp(strTempH264FileName, strBmpFileName, 0) == 0) && fBmp.exists()) {
						bitmap = BitmapFactory.decodeFile(strBmpFileName, scaledOptions);
					}
				}
			}
		}
		catch(OutOfMemoryError oome) {
			// On running out of memory, the shared bitmap cache is emptied and a collection is
			// requested before null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			bitmap = null;
			Log.e(TAG, "OutOfMemoryError", oome);
		}
		catch(Exception e) {
			bitmap = null;
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			CloseUtils.close(sData);
			CloseUtils.close(dstStream);
			// The borrowed temp name goes back to the pool on every path, including failures.
			if (strTempFilePrefix != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempFilePrefix);
			}
		}
		
		return bitmap;
	}
	
	
	/**
	 * Reads up to 34 headers of 16 bytes until one has a known marker, then copies that payload
	 * into data at iDstPos and stores the marker byte in codecPtr. It returns the payload length,
	 * -1 on a short header or no marker, -9 when the payload would not fit, and -10 on a short
	 * payload.
	 */
	int getDataPacket(final InputStream dataStream, final byte data[], final int iDstPos, final Ptr<Byte> codecPtr) throws IOException
	{
		final byte lbData[] = ResourceUtils.getReadBuf();
		for(int i = 0; i < 34; i++) {
			int iReadSize = ResourceUtils.readIntoBuffer(dataStream, lbData, 0, 16);
			if (iReadSize < 16) {
				break;
			}
			if (((lbData[4] == 0x48) && (lbData[5] == 0x32)) || ((lbData[2] == 0x77) && (lbData[3] == 0x62))) {
				int iDataLen = 0;
				int iSkip = 0;
				
				if ((lbData[4] == 0x48) && (lbData[5] == 0x32)) {
					codecPtr.set(lbData[4]);
					// The length is little-endian in bytes 8 and 9; bytes 0x10, 0x02 give 0x0210 =
					// 528.
					iDataLen = ((lbData[8]&0xFF) | ((lbData[9]&0xFF) << 8));
					// Byte 12 sets how much extra header to skip: 8 skips 16 bytes, 16 skips 24,
					// and any other value skips 8.
					final boolean bValidResolution = ((lbData[12] == 8) || (lbData[12] == 16));
					if (!bValidResolution) {
						iSkip = 8;
					}
					else if (lbData[12] != 8) {
						iSkip = 24;
					}
					else {
						iSkip = 16;
					}
				}
				else if ((lbData[2] == 0x77) && (lbData[3] == 0x62)) {
					codecPtr.set(lbData[2]);
					// This header kind keeps its length in bytes 6 and 7 and counts 8 header bytes
					// in it; bytes 0x28, 0x00 give 40 - 8 = 32 payload bytes.
					iDataLen = (((lbData[6]&0xFF) | ((lbData[7]&0xFF) << 8)) - 8);
				}
				else {
					return -1;
				}
				
				if (iSkip > 0) {
					ResourceUtils.skipBytes(dataStream, iSkip);
				}
				if (iDstPos + iDataLen > data.length) {
					return -9;
				}
				else if ((iReadSize = ResourceUtils.readIntoBuffer(dataStream, data, iDstPos, iDataLen)) < iDataLen) {
					return -10;
				}
				else {
					// Payloads are padded to a multiple of 8; 530 bytes leave 530 % 8 = 2, so 6
					// more bytes are skipped and the next header read starts on a boundary.
					final int iLastFragmentSize = iDataLen % 8;
					if (iLastFragmentSize > 0) {
						ResourceUtils.skipBytes(dataStream, 8 - iLastFragmentSize);
					}
					return iDataLen;
				}
			}
		}
		return -1;
	}


	
	@Override
	public Bitmap getBitmap(final int width, final int height, final boolean bForeground)
	{
		Bitmap bitmap = null;
		
		// PREFER_QUALITY_OVER_SPEED selects the older snapshot path
		if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			return getBitmapOld(width, height, bForeground);
		}
		
		// Returns null at once when HostInfo does not grant access to this host.
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());	
		final Thread synchronizedThread = hostInfo.startSynchronizedAccess();
		if (synchronizedThread == null) {
			return null;
		}
		try {
			// At most 20 packets are read per call before it gives up on a frame.
			final int iIterations = 20;
			
			synchronized(hostInfo) {
				try {
					// Login happens only when no socket was kept from an earlier foreground frame.
					if (_sData == null) {
						_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						final InputStream dataStream = _sData.getInputStream();
						final OutputStream dataOutputStream = _sData.getOutputStream();
						
						final byte data[] = ResourceUtils.getReadBuf();
						Arrays.fill(data, 0, 500, (byte)0);
						
						data[3] = 1;
						data[7] = 3;
						data[19] = 104;
						data[23] = 1;
						
						// Choose the channel
						if (m_iCamInstance > 7) {
							data[30] = (byte)(1 << (m_iCamInstance - 8));
						}
						else {
							data[31] = (byte)(1 << m_iCamInstance);
						}
						
						data[35] = 1;
						data[41] = 16;
						data[44] = 4;
						
						System.arraycopy(LOGIN_BLOCK, 0, data, 48, 32);
						
						byte password[] = getPassword().getBytes();
						System.arraycopy(password, 0, data, 72, password.length);
						
						dataOutputStream.write(data, 0, 500);
						
						int iReadSize = ResourceUtils.readIntoBuffer(dataStream, data, 0, 8);
						// An accepted reply starts with 16 and has a zero fifth byte, and 8 more
						// bytes follow that are discarded. An 8-byte reply that does not start
						// with 8 is recorded as a 401 before returning null.
						if ((iReadSize == 8) && (data[0] == 16) && (data[4] == 0)) {
							// Skip another 8 bytes.
							iReadSize = ResourceUtils.skipBytes(dataStream, 8);
							if (iReadSize < 8) {
								return null;
							}
						}
						else if ((iReadSize == 8) && (data[0] != 8)) {
							WebCamUtils.getLastUrlResponse().set(null, 401 /* unauthorized */, -1, null);
							return null;
						}
						else {
							return null;
						}
					}
					
					if (_sData == null) {
						return null;
					}
					
					final InputStream dataStream = _sData.getInputStream();
					
					final ByteBuffer byteBuffer = getVideoByteBuffer(100 * 1024);
					final byte frame[] = byteBuffer.array();
					final Ptr<Byte> codecType = new Ptr<Byte>();	
					
					for(int i = 0; (i < iIterations) && !WebCamUtils.isThreadCancelled(); i++) 
					{
						// Each packet is written at offset 0 and overwrites the one before, so
						// only the current packet is decoded.
						final int iReadSize = getDataPacket(dataStream, frame, 0, codecType);
						if (iReadSize < 0) {
							break;
						}
						// Only packets whose marker byte is 0x48 are decoded; the others are read
						// and dropped so the stream stays aligned.
						if (codecType.get().byteValue() == 0x48) {
							bitmap = decodeVideoFrame(byteBuffer, 0, iReadSize, width, height);
						}
						if (bitmap != null) {
							break;
						}
					}
				}	
				catch(OutOfMemoryError oome) {
					LastBitmapCache.clearCache();
					System.gc();
					bitmap = null;
					Log.e(TAG, "OutOfMemoryError", oome);
				}
				catch(Exception e) {
					bitmap = null;
					Log.d(TAG, "failed to get frame", e);
				}
				finally {
					// The stream is kept only after a foreground frame succeeds, so the next
					// foreground call continues on it; a failure or a background frame forces a fresh
					// login next time.
					if ((bitmap == null) || !bForeground) {
						disconnect();
					}
		
					// Throttle background frame requests
					if ((bitmap != null) && !bForeground && !Thread.currentThread().isInterrupted()) {
						ThreadUtils.sleep(1000L);
					}
				}
			}	

		}
		finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}

        return bitmap;
	}

	
	/**
	 * Closes and clears the kept socket so the next getBitmap call logs in again.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData); _sData = null;
	}

	
	
	@Override
	public void lostFocus() 
	{
		// The kept socket is dropped before the superclass handles the focus change.
		disconnect();
		super.lostFocus();
	}


	/**
	 * Sends one PTZ command on a new socket, outside the HostInfo access slot. The channel bit
	 * goes in as a 4-byte little-endian int at offset 20, the command at 24 and the argument at
	 * 28; index 2 writes 04 00 00 00. It returns false on any exception or a short reply.
	 */
	boolean sendPtz(final byte bComm, final byte bArg)
	{
		boolean bReturn = false;
		
		Socket sData = null;
		try {
			sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			final InputStream dataStream = sData.getInputStream();
			final OutputStream dataOutputStream = sData.getOutputStream();

			// Seven spare bytes let type 1 shift the whole 500-byte command right by 7.
			final byte data[] = new byte[500 + 7];
			Arrays.fill(data, 0, 500, (byte)0);
			data[3] = 1;
			data[7] = 24;
			final int iCamInstance = (1 << m_iCamInstance);
			data[19] = 52;
			ByteUtils.writeIntTo4BytesLittleEndian(iCamInstance, data, 20);
			data[24] = bComm;
			data[28] = bArg;
			
			if (_iPtzType == 1) {
				// Java's arraycopy handles this overlapping copy as though through a temporary
				// array. Bytes 0 to 6 keep their earlier values, and clearing byte 3 leaves all
				// seven zero. Type 1 sends 507 bytes and reads no reply.
				System.arraycopy(data, 0, data, 7, 500);
				data[3] = 0;
				dataOutputStream.write(data, 0, 500 + 7);	
			}
			else {
				dataOutputStream.write(data, 0, 500);

				// Every other PTZ type sends 500 bytes and needs a full 8-byte reply to count as
				// sent.
				int iReadSize = ResourceUtils.readIntoBuffer(dataStream, data, 0, 8);
				if (iReadSize != 8) {
					return bReturn;
				}
			}
			
			bReturn = true;
	
		}
		catch(Exception e) {}
		finally {
			CloseUtils.close(sData);
		}

		return bReturn; 
	}	
		

	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean bReturn = true;
		
		if (_iPtzType == 1) {
			// The preset number is cast to a byte, so preset 200 goes out as the same bit pattern
			// as -56.
			bReturn = sendPtz((byte)31, (byte)(iPreset));
		}
		else {
			bReturn = sendPtz((byte)15, (byte)(iPreset));
		}
		
		return bReturn;
	}
	
	
	@Override
	public boolean panKeyDown(final PanDirection panDirection)
	{
		int iCommand = 0;
		// Only the four directions map to commands 1 to 4; any other direction returns false and
		// nothing is sent.
		switch(panDirection) {
			case Left:
				iCommand = 3;
				break;
			case Right:
				iCommand = 4;
				break;
			case Up:
				iCommand = 1;
				break;
			case Down:
				iCommand = 2;
				break;
		}
		
		if (iCommand > 0) {
			int iArg = ((_iPtzType == 1) ? 31 : 0);
			return sendPtz((byte)iCommand, (byte)iArg);
		}	
		else {
			return false;
		}
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		// Sends command 20 with argument 0 whatever the direction; zoomKeyUp sends the same.
		return sendPtz((byte)20, (byte)0);
	}
	
	
	@Override
	public boolean zoomKeyDown(final CameraInterface.ZOOM zoomDirection) {
		// IN maps to command 7 and OUT to 8; any other value returns false without connecting.
		int iCommand = 0;
		switch(zoomDirection) {
		case IN:
			iCommand = 7;
			break;
		case OUT:
			iCommand = 8;
			break;
		}
		
		if (iCommand > 0) {
			return sendPtz((byte)iCommand, (byte)0);
		}	
		else {
			return false;
		}	
	}

	@Override
	public boolean zoomKeyUp(final CameraInterface.ZOOM zoomDirection) {
		return sendPtz((byte)20, (byte)0);
	}
	
	

	/**
	 * Zero-based channel index set by setCamInstance; it picks the channel bit in login and PTZ
	 * requests.
	 */
	int m_iCamInstance;
	/**
	 * Copied into every login request at offset 48.
	 */
	final static byte LOGIN_BLOCK[] = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 19, 50, 70, 119, 6, 97, 72, 119, -6, 49, 70, 119, 0, 0, 0, 0, 0, 0, 0, 0};	
	final static int DEFAULT_PORT = 9000;
	/**
	 * Port used for every frame, PTZ and probe connection; it starts at the provider's default.
	 */
	int _iDefaultPort = DEFAULT_PORT;

	/**
	 * Selects the PTZ framing in sendPtz and the command codes in gotoPreset and panKeyDown; 1
	 * means the shifted 507-byte form.
	 */
	int _iPtzType;
	/**
	 * Socket kept between getBitmap calls after a foreground frame succeeds; null means the next
	 * call logs in again.
	 */
	Socket _sData = null;
	
	@Override
	public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		// Probes the same port that the frame and PTZ requests use.
		return canConnectPort(tcpPortProbeInfo, _iDefaultPort, false, false, true);
	}
	
	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
	
}
