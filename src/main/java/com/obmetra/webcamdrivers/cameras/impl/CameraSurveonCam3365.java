/*
 * Pulls frames from a network camera over a persistent raw socket and offers zoom through HTTP CGI
 * calls. The first getBitmap call reads the live-view port from a CGI reply, unless a "LIVE"
 * override is set. It connects, sends a PLAY line with credentials and reads a 64-byte header that
 * fixes the codec. Each call then reads up to 20 packets and stops at the first one that decodes
 * to a bitmap. The socket is kept only after a foreground frame succeeds. Zoom commands first log
 * in once through checkLogin.cgi and reuse the returned cookie.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraSurveonCam3365 extends CameraStubMpeg4 {
	static final String TAG = "CameraSurveonCam3365";
	public static final String CAMERA_SURVEON_CAM3365 = "Surveon CAM3365";
	

	
	static final int CAPABILITIES = 273;

	public CameraSurveonCam3365(CameraProviderInterface cameraProviderInterface,
			String urlRoot, String username, String password) {
		super(cameraProviderInterface, urlRoot, username, password);
	}


	/**
	 * Codec chosen from the stream header: 0 is H.264, 1 is MPEG-4, 2 is JPEG; it is valid only
	 * while _s is open.
	 */
	int _iVideoType;
	Socket _s;
	/**
	 * Stays -1 until the CGI lookup succeeds; once found it is reused for every later connection.
	 */
	int _iLiveViewPort = -1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }
        @Override
        public boolean isDvr()
        {
        	return false;
        }

        @Override
        public String getComment()
        {
        	return "Lower framerate if video is delayed. Enter stream number in Ch.# field.";
        }
        
        @Override
        public int getPortOverrideCount()
        {
        	return 1;
        }
        
        @Override
        public String getPortOverrideName(int i)
        {
        	return "LIVE";
        }
        
	}
	
	void disconnect()
	{
		CloseUtils.close(_s);
		_s = null;
	}
	
	/**
	 * Fills transbuf through readIntoBufferUntilBytes with the marker 64, 0, 1, 0, then discards
	 * the next 60 bytes. It returns that reported length, or -1 if either step comes up short.
	 */
	int getPacket(InputStream is, byte[] transbuf, int packetLength) throws IOException
	{

		int bufferLength = ResourceUtils.readIntoBufferUntilBytes(is, transbuf, 0, (byte) 64, (byte) 0, (byte) 1, (byte) 0);
		
		if (bufferLength < 0) {
			return -1;
		} 
		
		if (ResourceUtils.skipBytes(is, 60) < 60) {
			return -1;
		}
		return bufferLength;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		
		if (_iLiveViewPort < 0) {
			String strUrl = m_strUrlRoot + "/cgi-bin/liveview/GetCameraParameter.cgi?type=1";
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			if (strText == null) {
				return null;
			}
			String[] astrPos = strText.split(",");
			int iPorPos = 2;
			// The reply must split into exactly four comma-separated fields (2 + iPorPos), and
			// field 1 holds the port, so "a,8080,b,c" gives 8080.
			if (astrPos == null || astrPos.length != 2 + iPorPos) {
				return null;
			}
			
			_iLiveViewPort = StringUtils.toint(astrPos[1], -1);
			
			{
				// allow an override
				int iOver = StringUtils.toint(this.getPortOverrides().get("LIVE"), -1);
				// Only a positive override replaces the port taken from the camera.
				if (iOver > 0) {
					_iLiveViewPort = iOver;
				}
			}
			
			if (_iLiveViewPort < 0) {
				return null;
			}
		}

		Bitmap bm = null;
		try {
		if (_s == null) {
			_s = WebCamUtils.createSocketAndConnect(
					WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, _iLiveViewPort),
					_iLiveViewPort,
					WebCamUtils.CONN_TIMEOUT,
					15000
					);
			InputStream is = _s.getInputStream();
			
			// The Ch.# field is one-based with a default of 2, so an empty field requests ch=1 and
			// "1" requests ch=0.
			String strReq = String.format("PLAY /video?ch=%1$d user=%2$s password=%3$s", StringUtils.toint(m_strCamInstance, 2) - 1, this.getUsername(), this.getPassword());
			
			OutputStream os = _s.getOutputStream();
			byte[] buf = ResourceUtils.getReadBuf();
			os.write(strReq.getBytes());
			// A valid reply starts with "VID". Otherwise, if the bytes at 9, 14 and 22 match the
			// checked letters, a 401 is recorded so callers can report a login failure.
			if (ResourceUtils.readIntoBuffer(is, buf, 0, 512) < 0
					|| buf[0] != 'V' || buf[1] != 'I' || buf[2] != 'D') {
				if (buf[9] == 'U' && buf[14] == 'A' && buf[22] == 'E') {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				}
				return null;
			}
			
			if (ResourceUtils.readIntoBuffer(is, buf, 0, 0x40) < 0x40) {
				return null;
			}
			
			// The codec comes from the 64-byte header: 'H' at byte 14 means H.264; otherwise 'P'
			// or 'J' at byte 15 means MPEG-4 or JPEG, and any other value aborts.
			if ((buf[14] & 0xff) == 'H') {
				_iVideoType = 0;
			} else if ((buf[15] & 0xff) == 'P') {
				_iVideoType = 1;
			} else if ((buf[15] & 0xff) == 'J') {
					_iVideoType = 2;
			} else {
				return null;
			}
		}
		
		if (_s != null) {
			
			InputStream is = _s.getInputStream();

			// transbuf is the backing array of bb, so packets read into it are exactly what
			// decodeVideoFrame sees.
			final ByteBuffer bb = getVideoByteBuffer(153600);
			final byte[] transbuf = bb.array();
			
			// Up to 20 packets are tried, since not every packet yields a picture; an interrupt on
			// the calling thread ends the loop early.
			for (int i = 0; i < 20 && !Thread.currentThread().isInterrupted(); i++) {
				int numberOfBytesToDecode = getPacket(is, transbuf, transbuf.length);
				if (numberOfBytesToDecode < 0) {
					// reset socket
					return null;
				}
				
				if (_iVideoType == 0) {	// h.264
					// The H.264 decoder is set up only when it is not yet initialized, then reused
					// for later packets.
					if (!this.isCodecInited()) {
						setCodec(0, 0);
					}
					bm = this.decodeVideoFrame(bb, 0, numberOfBytesToDecode, iWidth, iHeight);
					if (bm != null) {
						break;
					}
				} else if (_iVideoType == 1) {	// mpeg4

					bm = this.decodeVideoFrame(bb, 0, numberOfBytesToDecode, iWidth, iHeight);
					if (bm != null) {
						break;
					}
				} else if (_iVideoType == 2) {	// jpeg
					bm = WebCamUtils.decodeBitmapFromBuf(transbuf, 
							this.getScaleState().getScaleDown(bForeground));
					if (bm != null) {
						break;
					}
				}
			}
			return bm;
		}
		return null;
		} catch (OutOfMemoryError e) {
			// On memory exhaustion the cached bitmaps are dropped and a collection is requested
			// before returning whatever frame was decoded.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			return bm;
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
			return bm;
		} finally {
			// the stream stays open only after a frame was decoded for a foreground request
			if (bm == null || !bForeground) {
				disconnect();
			}
		}
		
		
	}

	
	ArrayList<Header> _headersPtz;
	
	/**
	 * Posts the URL-encoded credentials once and caches a single Cookie header. If no cookie comes
	 * back, null is returned and the login is retried on the next zoom call.
	 */
	ArrayList<Header> getPtzSession()
	{

		if (_headersPtz == null) {
			String strUrl = m_strUrlRoot + "/cgi-bin/checkLogin.cgi";
			String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, String.format("username=%1$s&password=%2$s&localDate=2013-10-6&localTime=21:6:35", this.getUsernameUrlEncoded(), this.getPasswordUrlEncoded()));
			if (strCookie != null) {
				_headersPtz = new ArrayList<Header>();
				_headersPtz.add(
						new Header("Cookie", strCookie)
						);
			}
			return _headersPtz;
		}
		return _headersPtz;
	}
	
	
	@Override
	public void lostFocus()
	{
		// Closing the kept socket here means the next getBitmap reconnects and sends a new PLAY
		// request.
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM z)
	{
		

			// controlCamera
			String strUrl = null;
			ArrayList<Header> headers = this.getPtzSession();
			if (headers == null) {
				return false;
			}
			// IN sends move=15 and OUT sends move=16; any other zoom value leaves strUrl null and
			// returns false.
			switch (z) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/liveview/controlCamera.cgi?move=15";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/liveview/controlCamera.cgi?move=16";
				break;
			}
			if (strUrl == null) {
				return false;
			}
			// The response is ignored, so true only means a session existed and the request was
			// attempted.
			WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), headers, 15000);
		
		return true;
		
	}
	
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM z)
	{
		
			String strUrl = null;
			ArrayList<Header> headers = this.getPtzSession();
			if (headers == null) {
				return false;
			}
			// The same move=31 command is sent whichever zoom direction is released.
			strUrl = m_strUrlRoot + "/cgi-bin/liveview/controlCamera.cgi?move=31";
			WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), headers, 15000);
		return true;	
	}
	
	
}
