/*
 * Drives cameras that serve video as a packet stream from livestream.cgi. getBitmap opens a socket
 * to that stream, reads one framed packet through getPacket and decodes it with the inherited
 * decodeVideoFrame. Pan, zoom, presets, relay, extra buttons and JPEG snapshots are all forwarded
 * to a CameraVstarcamH6837V2FoscamClone built from the same root and credentials, and the
 * constructor tunes it per model. getBitmap resolves the camera root through any HTTP 302 redirect
 * and caches it, and checks the stream frame rate until that check first completes. The data
 * socket is kept between calls only after a foreground frame, and createAudio hands it to the
 * audio object for talk.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraVstarcamH6837VcH264 extends CameraStubMpeg4 {

	public static final String CAMERA_SPY_CAMERAS_WF_100PCX_720P = "Spy Cameras WF-100PCX 720P";
	public static final String CAMERA_SUNEYES_T_SERIES_HD = "SunEyes T Series (hd)";
	public static final String CAMERA_VSTARCAM_C7816 = "Vstarcam C7816";
	public static final String CAMERA_VSTARCAM_C7837 = "Vstarcam C7837";
	public static final String CAMERA_VSTARCAM_C33 = "Vstarcam C3x";
	public static final String CAMERA_ZILINK_DH43S = "ZiLink DH43S";
	
	
	public CameraVstarcamH6837VcH264(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_ptzDriver = new CameraVstarcamH6837V2FoscamClone(provider, strUrlRoot, strUsername, strPassword);
		// The model name picks the options. C7816 and C7837 fall back to a JPEG snapshot after a
		// failed stream read. ZiLink DH43S and Vstarcam C3x set zoom types 2 and 3 on the PTZ
		// driver. C7837 starts with the JPEG/MJPEG path skipped.
		String strCameraMakeModel = provider.getCameraMakeModel();
		_bUseJpegSnapshot = CAMERA_VSTARCAM_C7816.equals(strCameraMakeModel) || 
				CAMERA_VSTARCAM_C7837.equals(strCameraMakeModel);

		if (CAMERA_ZILINK_DH43S.equals(strCameraMakeModel))		
			_ptzDriver._iZoomType = 2;
		
		else if (CAMERA_VSTARCAM_C33.equals(strCameraMakeModel))		
			_ptzDriver._iZoomType = 3;
		
		_bAvoidJpegMjpeg = CAMERA_VSTARCAM_C7837.equals(strCameraMakeModel);
	}
	
	@Override
	public void setBitOptions(long iOptions) {
		super.setBitOptions(iOptions);
		// PREFER_QUALITY_OVER_SPEED turns the JPEG/MJPEG path back on for models that avoid it by default.
		if (_bAvoidJpegMjpeg && isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
			_bAvoidJpegMjpeg = false;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "talk-to-camera may be poor.";
		}
	}

	/**
	 * Make and model pairs that reuse this driver, each mapped to one of the model constants the
	 * constructor tests.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C7824", CAMERA_VSTARCAM_C7816),
				new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C25", CAMERA_VSTARCAM_C7837),
				new CameraProviderInterface.CompatibleMakeModel("VESKYS", "VESKYS 720P", CAMERA_VSTARCAM_C7837),
				new CameraProviderInterface.CompatibleMakeModel("Vstarcam", "Vstarcam C22", CAMERA_VSTARCAM_C33),
		};
	}


	static final String TAG = CameraVstarcamH6837VcH264.class.getSimpleName();

	static final int CAPABILITIES = 54031;
	static final String URL_PATH_VIDEO = "/livestream.cgi?%1$s&streamid=0&audio=0";

	/**
	 * Open livestream socket, or null. getBitmap opens it lazily and disconnect closes it.
	 */
	Socket _sData;

	/**
	 * Stays -1 until the first packet header is checked, then becomes 1 or 0 depending on bit 0x10
	 * of header byte 4.
	 */
	int _iVideoType = -1;
	/**
	 * Root after following any HTTP 302 redirect. It is null until resolved, and a failed
	 * resolution is retried on the next call.
	 */
	String _strRealUrlRoot;
	boolean _bCheckedFramerate;
	CameraVstarcamH6837V2FoscamClone _ptzDriver;
	/**
	 * Two credential query forms: user/pwd for the live and audio streams, and loginuse/loginpas
	 * for the parameter CGIs. Java runs these initializers after the superclass constructor
	 * returns and before the constructor body.
	 */
	String strPostfix1 = String.format("user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
	String strPostfix2 = String.format("loginuse=%1$s&loginpas=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
	boolean _bUseJpegSnapshot;
	boolean _bAvoidJpegMjpeg;
	
	// reads a 32-byte header (starting with 0x55 0xAA) followed by the payload whose size is at offset 16
	int getPacket(InputStream is, byte[] abPayload, int request_type) throws IOException {
		byte[] abBuf = ResourceUtils.getReadBuf();

		// Returns -1 for a short header or wrong start bytes, -2 for unexpected flag bits, and -3
		// when the payload will not fit. Otherwise it returns the payload byte count read.
		int iHeaderSize = 32;
		int iRead = ResourceUtils.readIntoBuffer(is, abBuf, 0, iHeaderSize);
		if (iRead < iHeaderSize)
			return -1;
		if (abBuf[0] != 'U' || abBuf[1] != (byte)0xaa) {
			return -1;
		}

		// check video type
		if (_iVideoType < 0) {
			// The codec is fixed from the first header that gets this far, even if that packet is
			// rejected just below, and it is never re-evaluated.
			if ((abBuf[4] & 0x10) == 0x10) {
				_iVideoType = 1;
				setCodec(4, 0);
			} else {
				_iVideoType = 0;
				setCodec(0, 0);
			}
		}
		
		// Byte 4 may carry only bits 0x01 and 0x10, and byte 5 must be zero.
		if ((abBuf[4] & ~0x11) != 0 || abBuf[5] != 0)
			return -2;
		
		// The size is little-endian at offset 16, so bytes 00 10 00 00 give 0x1000 = 4096.
		int iPayloadSize = ByteUtils.convert4BytesLittleEndianToInt(abBuf, 4*4);
		if (iPayloadSize > abPayload.length)
			return -3;
		int iPayloadRead = ResourceUtils.readIntoBuffer(is, abPayload, 0, iPayloadSize);
		
		return iPayloadRead;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;
		// The redirect lookup is cached. While it fails, every call returns null without touching
		// the stream.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		if (_strRealUrlRoot == null)
			return null;
		
		// Tries the JPEG/MJPEG path first. A result narrower than 320 px that arrives within 3 s
		// switches later calls to the stream, unless PREFER_QUALITY_OVER_SPEED is set.
		if (!bForeground && !_bAvoidJpegMjpeg) {
			long ms = System.currentTimeMillis();
			bitmap = _ptzDriver.getBitmap(iWidth, iHeight, bForeground);
			if (WebCamUtils.isThreadCancelled())
				return bitmap;
			if (bitmap != null && bitmap.getWidth() < 320 && System.currentTimeMillis()-ms < 3000 && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
				_bAvoidJpegMjpeg = true;
			else if (bitmap != null)
				return bitmap;
		}


		// If the reply reports an encoder frame rate other than 5, parameter 6 is set to 5. A null
		// reply also marks the check done. A cancellation right after the set request returns
		// before the flag is set, so the check runs again.
		if (!_bCheckedFramerate) {
			String strUrl = _strRealUrlRoot + "/get_camera_params.cgi?" + strPostfix2;
			String strBody = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strBody != null) {
				if (strBody.contains("var enc_framerate=") && !strBody.contains("var enc_framerate=5")) {
					strUrl = _strRealUrlRoot + "/camera_control.cgi?" + strPostfix2 + "&param=6&value=5";
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					if (WebCamUtils.isThreadCancelled())
						return null;
				}
			}
			_bCheckedFramerate = true;
		}
		
		int nActualDataSize = 0;
		try {
			if (_sData == null)
				_sData = WebCamUtils.createSocketManual(_strRealUrlRoot + String.format(URL_PATH_VIDEO, strPostfix1), 
						getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null);
			if (_sData != null) {
		        InputStream is = _sData.getInputStream();
		        // One buffer of 358400 bytes holds a packet. A larger payload makes getPacket
		        // return -3, and no frame is decoded.
		        ByteBuffer bbuf = getVideoByteBuffer(358400);
		        byte[] abData = bbuf.array();
		    	// Only a positive size is decoded. Every error code from getPacket leaves bitmap
		    	// null.
		    	nActualDataSize = getPacket(is, abData, -1);
		    	if (nActualDataSize > 0) {
		    		bitmap = decodeVideoFrame(bbuf, 0, nActualDataSize, iWidth, iHeight);
		    	}
			}
		} 
		catch (OutOfMemoryError ex) {
			// After an out-of-memory error the bitmap cache is cleared and a collection is
			// requested. Bitmap stays null, so finally closes the socket.
			LastBitmapCache.clearCache();
			System.gc();
	        Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The socket stays open only after a frame decoded for a foreground request; otherwise
			// the next call reconnects.
			if (bitmap == null || !bForeground)
				disconnect();
		}		
		
		// Models flagged in the constructor try a plain snapshot from the PTZ driver after a
		// failed stream read, then log that driver out.
		if (bitmap == null && _bUseJpegSnapshot && !WebCamUtils.isThreadCancelled()) {
			bitmap = _ptzDriver.getBitmap(iWidth, iHeight, false);
			CameraUtils.logout(_ptzDriver);
		}
		
		return bitmap;
	}
	
	/**
	 * Closing and clearing the socket makes the next getBitmap reconnect.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		// Drops the stream socket and passes the focus loss to the PTZ driver before the
		// superclass handles it.
		disconnect();
		_ptzDriver.lostFocus();
		super.lostFocus();
	}

	@Override
	public void logout() {
		_ptzDriver.logout();
		super.logout();
	}
	
	@Override
	public boolean gotoHomePosition() {
		// This and the PTZ, relay and extra-button methods below go straight to the PTZ driver, so
		// their results are that driver's.
		return _ptzDriver.gotoHomePosition();
	}
	
	@Override
	public boolean gotoPreset(int iIndex) {
		return _ptzDriver.gotoPreset(iIndex);
	}
	
	@Override
	public boolean setPreset(int iIndex) {
		return _ptzDriver.setPreset(iIndex);
	}
	@Override
	public boolean panKeyDown(PanDirection dir) {
		return _ptzDriver.panKeyDown(dir);
	}
	@Override
	public boolean panKeyUp(PanDirection dir) {
		return _ptzDriver.panKeyUp(dir);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyDown(zoom);
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		return _ptzDriver.zoomKeyUp(zoom);
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		return _ptzDriver.setRelay(iRelay, bOn);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return _ptzDriver.getExtraButtonLabel(iIndex);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		return _ptzDriver.getExtraButtonList(strLabel);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		return _ptzDriver.extraButtonKeyDown(label);
	}
	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
		return _ptzDriver.extraButtonKeyUp(label);
	}
	
	@Override
	public AudioStub createAudio() {
		// The URL is built on the redirect-resolved root that getBitmap sets. The socket passed
		// for talk is non-null only while a foreground frame has kept the stream open.
		String strUrl = _strRealUrlRoot + "/audiostream.cgi?streamid=2&" + strPostfix1;
		AudioVstarcamH6837V2FoscamClone obj = new AudioVstarcamH6837V2FoscamClone(strUrl, null, getUsername(), getPassword());
		obj.setTalkToCameraSocket(_sData);
		return obj;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because getBitmap tries the JPEG/MJPEG path only for background requests and keeps
		// the stream open only for foreground ones.
		return true;
	}
}
