/*
 * Fetches still frames, and optionally audio, from DVRs that speak a binary media-port protocol,
 * on top of CameraQseeDvrMediaPort. getBitmap can first serialize access per host through
 * HostInfo, then calls getBitmapInternal. That method either keeps one logged-in socket in _sData
 * and reads tagged packets until a video frame decodes, or falls back to getBitmapOld.
 * getBitmapOld opens a fresh connection per frame, saves one H.264 fragment to a temp file and
 * converts it natively. Both paths build the same 500-byte login packet, and disconnect clears
 * _sData so the next fetch logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraZmodoH9106 extends CameraQseeDvrMediaPort
{
	public static final String CAMERA_DEFENDER_SN502_002_MEDIA       = "Defender SN502-4CH-002 w/ Media Port";
	public static final String CAMERA_DEFENDER_SN300_MEDIA           = "Defender SN300 DVR";
	public static final String CAMERA_NIGHTOWL_POSEIDON_MEDIA        = "Night Owl Poseidon w/ Media Port";
	public static final String CAMERA_NIGHTOWL_ZEUS_MEDIA            = "Night Owl Zeus w/ Media Port";
	public static final String CAMERA_GADSPOT_GS2x06_MEDIA           = "Gadspot GS2x06 w/ Media Port";
	public static final String CAMERA_ZMODO_H9106_MEDIA              = "Zmodo H9106 w/ Media Port";
	public static final String CAMERA_LOREX_ECO_LH116000_MEDIA       = "Lorex ECO LH116000";
	public static final String CAMERA_KGUARD_KG_V2_MEDIA             = "KGuard KG-SHA108 V2 w/ Media Port";
	public static final String CAMERA_QSEE_DVR_MEDIA_2               = "Q-See DVR w/ Media Port (2)";
	public static final String CAMERA_SVAT_DVR_MEDIA_2               = "SVAT DVR w/ Media Port (2)";
	public static final String CAMERA_RAYSHARP_D9104B                = "Raysharp D9104B";
	public static final String CAMERA_SWANN_DVR4_2500                = "Swann DVR4-2550";


	/**
	 * Passed unchanged to the ClassStub constructor by every provider built from this class.
	 */
	static final int CAPABILITIES = 285;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strMakeModel)
		{
			super(strMake, strMakeModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Media Port";
		}

		@Override
		public String getComment()
		{
			// With the label "Media Port" this yields "The default Media Port is N.", where N is
			// whatever getDefaultPort returns.
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
	}

	static final String TAG = CameraZmodoH9106.class.getSimpleName();

	public CameraZmodoH9106(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);

		// Settings keyed on the exact make and model string: the Swann model gets PTZ type 1, and
		// the Zmodo H9106 model turns on per-host serialized access in getBitmap.
		String strMakeModel = cpi.getCameraMakeModel();
		if (CAMERA_SWANN_DVR4_2500.equals(strMakeModel)) {
			_iPtzType = 1;
		}
		if (CAMERA_ZMODO_H9106_MEDIA.equals(strMakeModel)) {
			_bSynchronizeAccess = true;
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Each entry pairs a vendor and a model label with one of the model-name constants above.
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard CA104/108 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("WolfCom", "WolfCom WL8DVR w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("ALBION", "ALBION A2106 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Night Owl", "Night Owl 4BL-45GB w/ Media Port", CAMERA_NIGHTOWL_ZEUS_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Defender", "Defender SN301-8CH", CAMERA_DEFENDER_SN300_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo H9104U", CAMERA_ZMODO_H9106_MEDIA),		
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo 9216UVDH", CAMERA_ZMODO_H9106_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo H9105", CAMERA_ZMODO_H9106_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("SVAT", "SVAT CV301", CAMERA_SVAT_DVR_MEDIA_2),
				new CameraProviderInterface.CompatibleMakeModel("KGuard", "KGuard SHA104/108 w/ Media Port", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("iOS", "ASee", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Android", "Meye (3)", CAMERA_KGUARD_KG_V2_MEDIA),
				new CameraProviderInterface.CompatibleMakeModel("Lorex", "Lorex ECO LH114000", CAMERA_LOREX_ECO_LH116000_MEDIA),
		};
	}

	/**
	 * While true, START_HEADER is written first on each new connection, before the login packet;
	 * nothing in this class clears it.
	 */
	boolean _bSendStartHeader = true;

	static final byte[] START_HEADER = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36 };

	/**
	 * Copied verbatim into the login packet at offset 48, between the user name and password
	 * fields.
	 */
	static final byte[] LOGIN_BLOCK = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xcc, (byte) 0xd2,
			0x0b, 0x03, 0x20, (byte) 0xee, (byte) 0xba, 0x08, (byte) 0xb8, 0x12, (byte) 0xb8, 0x08, 0x68, (byte) 0xd2,
			0x0b, 0x03, };
	
	// older code
	@Override
	Bitmap getBitmapOld(int iWidth, int iHeight, boolean bForeground)
	{
		// note: inputstream and outputstream closed with socket
		Socket sData = null;
		String strTempCacheBitmapFilename = null;
		FileOutputStream fos = null;
		Bitmap bitmap = null;

		// Each call opens its own socket, logs in, and reads one frame. On every exit path the
		// finally block closes the socket and file stream and returns the borrowed temp filename.
		try {
			sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT,
					WebCamUtils.READ_TIMEOUT);

			InputStream istm = sData.getInputStream();
			OutputStream ostm = sData.getOutputStream();

			if (_bSendStartHeader) {
				ostm.write(START_HEADER);
			}

			// Only the first 500 bytes of the shared read buffer are sent. They are zeroed first,
			// so header bytes not set below and the unused tails of the name and password fields
			// go out as zero.
			int iBufSz = 500;
			byte[] abtBuf = ResourceUtils.getReadBuf();
			Arrays.fill(abtBuf, 0, iBufSz, (byte) 0x00);

			// header 16 bytes
			abtBuf[3] = 0x01;
			abtBuf[7] = 0x03;
			abtBuf[19] = 0x68;
			abtBuf[23] = 0x01;
			abtBuf[27] = 0x10;
			// The camera instance selects one bit of a channel mask. Instances 0 to 7 set a bit in
			// byte 31, and 8 and up set a bit in byte 30. For example, instance 3 puts 0x08 at
			// byte 31, and instance 10 puts 0x04 at byte 30.
			if (m_iCamInstance > 7) {
				abtBuf[30] = (byte) (0x1 << (m_iCamInstance - 8));
			}
			else {
				abtBuf[31] = (byte) (0x1 << m_iCamInstance);
			}
			abtBuf[35] = 0x01;

			// user name pos: 40
			String strUsername = getUsername();
			if (strUsername == null || strUsername.length() == 0) {
				strUsername = "admin";
			}
			byte[] abtUsername = strUsername.getBytes();
			// The user name occupies bytes 40 to 47, because LOGIN_BLOCK is copied at 48 afterward
			// and overwrites anything longer.
			System.arraycopy(abtUsername, 0, abtBuf, 40, abtUsername.length);

			// postfix pos: 48
			System.arraycopy(LOGIN_BLOCK, 0, abtBuf, 48, 24);

			// password pos: 72
			byte[] abtPassword = getPassword().getBytes();
			System.arraycopy(abtPassword, 0, abtBuf, 72, abtPassword.length);

			ostm.write(abtBuf, 0, iBufSz);

			// Only an 8-byte reply whose first byte is 0x10 counts as a successful login; a short
			// read or any other first byte yields null.
			int iRead = ResourceUtils.readIntoBuffer(istm, abtBuf, 0, 8);
			if (iRead != 8 || abtBuf[0] != 0x10) {
				return null;
			}

			// The .raw and .bmp files share this borrowed base name, which the finally block hands
			// back.
			strTempCacheBitmapFilename = H264Utils.borrowTempCacheBitmapFilename();

			String strRawH264 = strTempCacheBitmapFilename + ".raw";
			fos = new FileOutputStream(strRawH264);
			if (!H264Utils.readAndWriteH264StillFragment(istm, fos)) {
				return null;
			}

			// The file and socket are closed before native conversion so the raw fragment is fully
			// flushed. Nulling them makes the finally block skip them.
			CloseUtils.close(fos);
			fos = null;
			CloseUtils.close(sData);
			sData = null;

			NativeLib nl = NativeLib.getNativeLib();

			String strOutFile = strTempCacheBitmapFilename + ".bmp";
			File fileCachedImage = new File(strOutFile);
			// A stale .bmp from an earlier use of this name is removed so the exists check
			// reflects only this conversion.
			fileCachedImage.delete();

			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));

			// Conversion and decoding hold the WebCamUtils class lock, so only one runs at a time
			// among all code locking that class.
			synchronized (WebCamUtils.class) {
				int iRet = nl.extractRawH264StillToBmp(strRawH264, strOutFile, 0);
				if (iRet == 0 && fileCachedImage.exists()) {
					bitmap = BitmapFactory.decodeFile(strOutFile, opts);
				}
			}

			return bitmap;

		}
		catch (OutOfMemoryError e) {
			// Cached bitmaps are dropped and a collection requested before giving up on this
			// frame.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			return null;
		}
		catch (Exception e) {
			// Other failures are only logged and fall through to the final null return.
			Log.d(TAG, "failed to get zmodo dvr image", e);
		}
		finally {
			CloseUtils.close(sData);
			CloseUtils.close(fos);
			if (strTempCacheBitmapFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempCacheBitmapFilename);
			}
		}
		return null;
	}
	
	/**
	 * Set only for the Zmodo H9106 model in the constructor; it makes getBitmap wrap each fetch in
	 * HostInfo's per-host synchronized access.
	 */
	boolean _bSynchronizeAccess;

	// newer code
	Bitmap getBitmapInternal(int iWidth, int iHeight, boolean bForeground)
	{
		// The persistent-connection path runs only when the newer code flag is on and PREFER_QUALITY_OVER_SPEED is
		// not set. Otherwise each frame uses its own connection.
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
			// Counts packets read without a decoded frame; the loop gives up after 50.
			int iLoops = 0;
			Bitmap bitmap = null;

			try {
				// Login happens only when no socket survives from an earlier call; otherwise
				// reading resumes on the open stream.
				if (_sData == null) {
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT,
							WebCamUtils.READ_TIMEOUT);

					InputStream istm = _sData.getInputStream();
					OutputStream ostm = _sData.getOutputStream();

					if (_bSendStartHeader) {
						ostm.write(START_HEADER);
					}

					int iBufSz = 500;
					byte[] abtBuf = ResourceUtils.getReadBuf();
					Arrays.fill(abtBuf, 0, iBufSz, (byte) 0x00);

					// header 16 bytes
					abtBuf[3] = 0x01;
					abtBuf[7] = 0x03;
					abtBuf[19] = 0x68;
					abtBuf[23] = 0x01;
					abtBuf[27] = 0x10;
					if (m_iCamInstance > 7) {
						abtBuf[30] = (byte) (0x1 << (m_iCamInstance - 8));
					}
					else {
						abtBuf[31] = (byte) (0x1 << m_iCamInstance);
					}
					abtBuf[35] = 0x01;

					// user name pos: 40
					String strUsername = getUsername();
					if (strUsername == null || strUsername.length() == 0) {
						strUsername = "admin";
					}
					byte[] abtUsername = strUsername.getBytes();
					System.arraycopy(abtUsername, 0, abtBuf, 40, abtUsername.length);

					// postfix pos: 48
					System.arraycopy(LOGIN_BLOCK, 0, abtBuf, 48, 24);

					// password pos: 72
					byte[] abtPassword = getPassword().getBytes();
					System.arraycopy(abtPassword, 0, abtBuf, 72, abtPassword.length);

					ostm.write(abtBuf, 0, iBufSz);

					int iRead = ResourceUtils.readIntoBuffer(istm, abtBuf, 0, 8);
					// A first byte of 0x10 with byte 4 zero is success, and 8 more reply bytes are
					// skipped. A first byte of 0x08 records HTTP 401 as the last URL response so
					// the failure reads as bad credentials. Any other reply returns null, and the
					// finally block then disconnects.
					if (iRead == 8 && abtBuf[0] == 0x10 && abtBuf[4] == 0) {
						int iSkipRead = ResourceUtils.skipBytes(istm, 8);
						if (iSkipRead < 8) {
							return null;
						}
					}
					else if (iRead == 8 && abtBuf[0] == 0x08) {
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						return null;
					}
					else {
						return null;
					}
				}

				if (_sData == null) {
					return null;
				}

				InputStream istm = _sData.getInputStream();
				// Packets are read into the backing array at offset 0, so decodeVideoFrame sees
				// the same bytes through av.
				ByteBuffer av = getVideoByteBuffer(100 * 1024);
				byte[] abtBuf = av.array();
				Ptr<Byte> ptrPacketTag = new Ptr<Byte>();

				// Ends when a frame decodes, 50 packets pass without one, the thread is cancelled,
				// or getDataPacket returns a negative size.
				while (iLoops < 50 && !WebCamUtils.isThreadCancelled()) {
					int iPacketSz = getDataPacket(istm, abtBuf, 0, ptrPacketTag);
					if (iPacketSz < 0) {
						break;
					}

					// Tag 0x48 packets are decoded as video and 0x77 packets go to audio. Any
					// other tag is only counted.
					if (ptrPacketTag.get() == 0x48) {
						Bitmap b = decodeVideoFrame(av, 0, iPacketSz, iWidth, iHeight);
						if (b != null) {
							bitmap = b;
							break;
						}
					}
					else if (ptrPacketTag.get() == 0x77) {
						// The unlocked test just avoids taking the lock when audio is off; _audio
						// is tested again under _audioLock before use.
						if (_audio != null) {
							synchronized (_audioLock) {
								if (_audio != null && _audio instanceof AudioPushBlocks) {
									((AudioPushBlocks) _audio).addPlaybackBlock(abtBuf, 0, iPacketSz);
								}
							}
						}

						// audio keeps the connection alive, restart the frame count
						iLoops = 0;
					}
					// After an audio packet the reset to 0 is followed by this increment, so the
					// counter restarts at 1.
					iLoops++;
				}
			}
			catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			}
			catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			}
			finally {
				// The socket stays open only after a foreground frame on an uninterrupted thread.
				// Any other outcome closes it, so the next call connects and logs in again.
				if (bitmap == null || !bForeground || Thread.currentThread().isInterrupted()) {
					disconnect();
				}
				if (bitmap != null && !bForeground && !Thread.currentThread().isInterrupted()) {
					// Background fetches that succeed are delayed by 500 ms before returning.
					ThreadUtils.sleep(500);
				}
			}
			return bitmap;
		}
		else {
			return getBitmapOld(iWidth, iHeight, bForeground);
		}
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// A null from startSynchronizedAccess means access was not granted, so no frame is
		// fetched. Once it succeeds, the finally block ends the access on every path, including
		// exceptions.
		if (_bSynchronizeAccess) {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if (hi.startSynchronizedAccess() == null) {
				return null;
			}
			try {
				// synchronize here
				synchronized (hi) {
					return getBitmapInternal(iWidth, iHeight, bForeground);
				}
			}
			finally {
				hi.endSynchronizedAccessViaUrlRoot();
			}	
		}
		else {
			return getBitmapInternal(iWidth, iHeight, bForeground);
		}
	}

	@Override
	void disconnect()
	{
		// Closing and nulling the kept socket makes the next getBitmapInternal call connect and
		// log in afresh.
		CloseUtils.close(_sData);
		_sData = null;
		
		super.disconnect();
	}

	@Override
	public void lostFocus()
	{
		// Losing focus drops the persistent connection before the base class handles the event.
		disconnect();

		super.lostFocus();
	}

	@Override
	public AudioStub createAudio()
	{
		// Audio packets from getBitmapInternal are pushed into this object as G.726 16K blocks.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_16K, 1024);
	}

	@Override
	public boolean needsPossibleDeinterlace()
	{
		// Callers are told frames from these devices may need deinterlacing.
		return true;
	}

}
