/*
 * Talks to a camera through a binary protocol over four sockets to one host. When no control
 * socket exists, getBitmap logs in on a control connection and opens video and audio connections,
 * each greeted with a fixed block and checked for a reply starting 0x78 0xb6. It then logs in on a
 * second control connection at the data port plus one, or at the "Control" port override. On each
 * call after that setup succeeds, and on the same call that completes it, it reads one image from
 * the video socket using "MJPG" as the end marker, then drains up to four 512-byte audio blocks.
 * Audio data goes to AudioPushBlocks when audio is active and is skipped otherwise. Any null
 * result calls lostFocus, whose override here also closes the second control socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Camera1KingH361 extends Camera1KingH361H264 {
	final static String TAG = Camera1KingH361.class.getSimpleName();
	public final static String CAMERA_1KING_H361 = "1King H361";
	public final static String CAMERA_3RDEYE_NC6200 = "3rd Eye NC6200";
	/**
	 * Passed to the frame reader as the end marker for each image on the video stream.
	 */
	static final byte[] END_MARKER = "MJPG".getBytes();
	static final int CAPABILITIES = 4877;
	static final int DEFAULT_PORT = 3000;
	
	
	/**
	 * Before sending, the username bytes are copied in from offset 48 and the password bytes from
	 * offset 68, overwriting template bytes; only the template's 88-byte length is sent.
	 */
	static final byte[] CONTROL1_LOGIN_PACKET = new byte[] {
		0x78,(byte)0xb6,0x3a,0x12,0x76,0x69,0x64,0x65,0x6f,0x20,0x73,0x65,0x72,0x76,0x65,0x72,
		0x00,0x00,0x00,0x00,0x14,(byte)0xfb,0x07,0x08,(byte)0x96,(byte)0xff,0x3e,0x72,0x01,0x00,0x7c,0x2b,
		0x1a,0x12,(byte)0xb8,0x0b,0x00,0x00,0x00,0x00,0x28,0x00,0x00,0x00,0x21,(byte)0xd3,0x6c,(byte)0x87,
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x73,0x65,0x03,0x00,0x00,0x00,
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x45,(byte)0x9d,0x73,0x76,0x00,0x00,(byte)0x80,0x00
	};

	/**
	 * Sent unchanged on the video connection. The reply must be at least 0x30 bytes and start with
	 * 0x78 0xb6.
	 */
	static final byte[] VIDEO_WELCOME_BLOCK = new byte[] {
		0x78,(byte)0xb6,0x3a,0x12,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,0x3f,0x42,0x58,0x76,(byte)0xd7,(byte)0xab,(byte)0xa8,0x07,
		0x08,0x08,0x00,0x00,(byte)0xff,(byte)0xff,0x00,0x00,0x01,0x10,0x00,0x00,0x02,0x00,0x07,0x08,
		0x04,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x08,0x00,0x00,0x00,0x21,(byte)0xd3,0x6c,(byte)0x87,
		0x4a,0x00,0x00,0x00,0x01,0x00,0x00,0x00,
	};

	/**
	 * Sent unchanged on the audio connection and checked the same way as the video greeting.
	 */
	static final byte[] AUDIO_WELCOME_BLOCK = new byte[] {
		0x78,(byte)0xb6,0x3a,0x12,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,0x3f,0x42,0x58,0x76,(byte)0xd7,(byte)0xab,(byte)0xa8,0x07,
		0x08,0x08,0x00,0x00,(byte)0xff,(byte)0xff,0x00,0x00,0x01,0x10,0x00,0x00,0x02,0x00,0x00,0x00,
		0x04,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x08,0x00,0x00,0x00,0x21,(byte)0xd3,0x6c,(byte)0x87,
		0x4a,0x00,0x00,0x00,0x02,0x00,0x00,0x00,
	};
	
	/**
	 * Second login template. The password is copied in at offsets 20 and 48 and the username at
	 * 28, then the template's full length is sent.
	 */
	static final byte[] CONTROL2_LOGIN_PACKET = new byte[] {
		0x78,(byte)0xb6,0x3a,0x12,0x76,0x69,0x64,0x65,0x6f,0x20,0x73,0x65,0x72,
			0x76,0x65,0x72,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0x80,0x00,
		0x78,(byte)0xb6,0x3a,0x12,0x76,0x69,0x64,0x65,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
			0x00,0x00,0x00,0x00,0x14,(byte)0xfb,0x07,0x08,(byte)0x96,(byte)0xff,0x3e,0x72,0x78,0x00,0x01,0x00,0x1a,0x12,
			(byte)0xb8,0x0b,0x00,0x00,0x00,0x00,0x10,0x00,0x00,0x00,0x21,(byte)0xd3,0x6c,(byte)0x87,
			0x03,0x00,0x00,0x00,0x01,0x00,0x00,0x00,0x4a,0x00,0x00,0x00,
			(byte)0xb8,0x0b,(byte)0xb8,0x0b
	};

	/**
	 * Connection to the second control port, opened last in the login chain and closed by
	 * lostFocus.
	 */
	Socket _sControl2;
	
	public Camera1KingH361(CameraProviderInterface provider, String urlRoot,
			String strUsername, String strPassword) {
		super(provider, urlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;
		try {
			// The handshake runs only when no control socket exists, so one call may both log in
			// and fetch a frame.
			if(_sControl == null) {
				Ptr<String> strDest = new Ptr<String>();
				Ptr<Integer> nPort = new Ptr<Integer>();
				Ptr<Boolean> bSSL = new Ptr<Boolean>();
				int nDefPort = getProvider().getDefaultPort();
				// Fills host, port and SSL flag through the Ptr out-parameters, using the
				// provider's default port (3000) when the URL gives none.
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, nDefPort, strDest, nPort, bSSL);
				
				_sControl = WebCamUtils.createSocketAndConnect(strDest.get(), nPort.get(), bSSL.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);	// control connection.

				InputStream is = _sControl.getInputStream();
				OutputStream os = _sControl.getOutputStream();
				
				// login on the control connection
				byte[] buf = ResourceUtils.getReadBuf();
				// The shared read buffer is used both to build each outgoing packet and to receive
				// each reply, so every reply overwrites the packet just sent.
				System.arraycopy(CONTROL1_LOGIN_PACKET, 0, buf, 0, CONTROL1_LOGIN_PACKET.length);
				byte[] abUsernameReference = getUsername().getBytes();
				System.arraycopy(abUsernameReference, 0, buf, 48, abUsernameReference.length);
				byte[] abPasswordReference = getPassword().getBytes();
				System.arraycopy(abPasswordReference, 0, buf, 68, abPasswordReference.length);
				os.write(buf, 0, CONTROL1_LOGIN_PACKET.length);
				// A single read must return at least 56 bytes with the 0x78 0xb6 header for the
				// login to count.
				int n = is.read(buf);
				if(n >= 56 && buf[0] == 0x78 && buf[1] == (byte) 0xb6 && buf[40] != 0) {	// offset 40 is non-zero on successful login
					_sVideo = WebCamUtils.createSocketAndConnect(strDest.get(), nPort.get(), bSSL.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					is = _sVideo.getInputStream();
					if(!is.markSupported())
						is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
					os = _sVideo.getOutputStream();
					
					os.write(VIDEO_WELCOME_BLOCK);
					n = is.read(buf);
					if(n >= 0x30 && buf[0] == 0x78 && buf[1] == (byte) 0xb6) {
						_sAudio = WebCamUtils.createSocketAndConnect(strDest.get(), nPort.get(), bSSL.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						is = _sAudio.getInputStream();
						os = _sAudio.getOutputStream();
						os.write(AUDIO_WELCOME_BLOCK);
						n = is.read(buf);
						if(n >= 0x30 && buf[0] == 0x78 && buf[1] == (byte) 0xb6) {
							// Example: with data port 3000 and no override, the second control
							// connection goes to 3001.
							int nControlPort = nPort.get() + 1;		// control port defaults to data port + 1
							nControlPort = StringUtils.toint(getPortOverrides().get("Control"), nControlPort);
							nControlPort = WebCamUtils.getRealPort(nControlPort, bSSL);
							_sControl2 = WebCamUtils.createSocketAndConnect(strDest.get(), nControlPort, bSSL.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
							is = _sControl2.getInputStream();
							os = _sControl2.getOutputStream();
							System.arraycopy(CONTROL2_LOGIN_PACKET, 0, buf, 0, CONTROL2_LOGIN_PACKET.length);
							byte[] abPassword = getPassword().getBytes();
							System.arraycopy(abPassword, 0, buf, 20, abPassword.length);				// first one
							System.arraycopy(abPassword, 0, buf, 48, abPassword.length);				// 2nd one
							byte[] abUsername = getUsername().getBytes();
							System.arraycopy(abUsername, 0, buf, 28, abUsername.length);
							os.write(buf, 0, CONTROL2_LOGIN_PACKET.length);

							// Only end of stream counts as failure here; any reply bytes are
							// accepted as a successful login.
							n = is.read(buf);
							if(n < 0) {
								// bad login
								lostFocus();
								return null;
							}
						}
						else
							return null;
					}
					else
						return null;
				}
				else {
					// Only a zero at offset 40 is recorded as an HTTP-style 401. Other failures
					// just return null, and the finally block then calls lostFocus.
					if(buf[40] == 0)
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
			}
			if(_sVideo != null) {
				bitmap = WebCamUtils.readBitmapFromInputStream(_sVideo.getInputStream(), false, getScaleState().getScaleDown(bForeground), END_MARKER, null, -1);
				if(_sAudio != null) {
					// Takes at most four blocks per frame, and only while more than 512 bytes are
					// buffered, so a partly received block waits for a later call.
					for(int i = 0; _sAudio.getInputStream().available() > 512 && i < 4; i++) {
						InputStream is = _sAudio.getInputStream();
						if(_sAudio != null && _sAudio.getInputStream().available() > 512) {
							if(_audio == null)
								ResourceUtils.skipBytes(is, 512);
							else {
								// _audio is checked and used only while _audioLock is held, so it
								// cannot change between the null check and the push.
								synchronized(_audioLock) {
									if(_audio != null && _audio instanceof AudioPushBlocks) {
										AudioPushBlocks audio = (AudioPushBlocks) _audio;
										final byte[] abPlaybackInBuf = audio.getPlaybackInBuf();
										
										// each 512 byte block is a 32 byte header followed by 480 bytes of audio
										ResourceUtils.skipBytes(is, 32);
										
										int nAudioBlockSize = 480;
										// A short read (for example 300 of 480 bytes) drops the
										// block rather than pushing partial audio.
										int nRead = ResourceUtils.readIntoBuffer(is, abPlaybackInBuf, 0, nAudioBlockSize);
										if(nRead == nAudioBlockSize) {
											int nPlaybackIndex = 0;
											audio.addPlaybackBlock(abPlaybackInBuf, nPlaybackIndex, nRead);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// Covers exceptions, a failed handshake and a missing frame: each of these closes the
			// connections.
			if(bitmap == null)
				lostFocus();
		}
		return bitmap;
	}
	
	@Override
	public AudioStub createAudio() {
		// A block size of 512 matches the size of the audio blocks drained from the audio socket
		// in getBitmap.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
	}

	@Override
	public void lostFocus() {
		super.lostFocus();
		// Closed after the superclass cleanup, because this socket belongs only to this subclass.
		com.obmetra.common.CloseUtils.close(_sControl2);
		_sControl2 = null;
	}
	


	/**
	 * Describes this model to the app: a custom-port protocol with default data port 3000 and one
	 * port override.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, Camera1KingH361.CAPABILITIES);
		}
		
		@Override public String getComment() {
			return "Must use MJPEG coding in camera settings for stream 1. Default " + getPortLabel() + " is " + getDefaultPort() + ". " +
					"Will not work if also logged in using active-x browser.";
		}
		@Override public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		@Override public int getDefaultPort() {return Camera1KingH361.DEFAULT_PORT;}
		@Override public String getPortLabel() {return "Data Transfer Port";}
		@Override public int getPortOverrideCount() {return 1;}
		/**
		 * Returns "Control" for any index; that name is the key getBitmap looks up for the second
		 * control port.
		 */
		@Override public String getPortOverrideName(int i) {return "Control";}
}
}
