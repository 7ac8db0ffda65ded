/*
 * Drives DVR and NVR recorders that speak a binary protocol over a TCP port (default 37777), with
 * an optional JSON web-service login used to find that port and to send PTZ and relay commands.
 * getPortInfo decides once per instance between the web route and direct TCP, and caches the
 * outcome per host in HostInfo._miscData. getControlKey then logs in on a control socket and keeps
 * a 4-byte key. getBitmap uses that key to open a data socket, assembles one frame from
 * getDataPacket and decodes it with the inherited codec or as JPEG, falling back to getBitmapOld,
 * which converts a still through a temporary file. m_controlSocket, m_controlKey and _sData
 * persist between calls until disconnect or logout clears them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.mpeg4.Mpeg4Utils;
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
import java.util.ArrayList;
import java.util.Arrays;

public class CameraDahuaDvr extends CameraStubMpeg4 {
	final static String	TAG	= CameraDahuaDvr.class	.getSimpleName();

	public static final String CAMERA_DAHUA_NVR42XX = "Dahua NVR42xx";
	public static final String CAMERA_DAHUA_HCVR7208AN = "Dahua HCVR7208AN";
	public static final String CAMERA_DAHUA_DH_DVR_TCPPORT = "Dahua DH DVR";
	public static final String CAMERA_ADATA_APOLLO_HD_TCPPORT = "AData Apollo HD DVR";
	public static final String CAMERA_ROBOT_AGILITY_DVR_TCPPORT = "Robox Agility DVR";
	public static final String CAMERA_QSEE_QC444_TCPPORT = "Q-See QC444 DVR";
	public static final String CAMERA_XTS_DVR720_TCPPORT = "XTS DVR720";
	public static final String CAMERA_WEBSERVICE2_DVR_TCPPORT = "WebService v2.0 DVR";
	public static final String CAMERA_AMCREST_NV4108E = "Amcrest NV4108E";
	public static final String CAMERA_QSEE_DVR_TCP = "Q-See DVR w/ TCP Port";
	public static final String CAMERA_DAHUA_DH_IPC_HFW = "Dahua DH-IPC-HFW Camera";
	

	/**
	 * getComment fills in getPortLabel() and getDefaultPort(), so it reads "The default TCP Port
	 * is 37777 but enter WEB port for ptz control..."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d but enter WEB port for ptz control. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.", getPortLabel(), getDefaultPort());
		}

		@Override
		public com.obmetra.webcamdrivers.cameras.CameraProviderInterface.PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "TCP Port";
		}
	}

	/**
	 * Each entry maps another vendor's model to one of the model constants above, so that device
	 * runs with the settings of that constant, for example its default stream in setCamInstance.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QC40108", CAMERA_QSEE_QC444_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Casey", "Casey 16ch dvr", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Security Camera World", "Security Camera World DVR04N", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("CCTVSecurityPros", "CCTVSecurityPros CSP-BCGEN8", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("CP Plus", "CP Plus CP-0402H-U", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("VisioTech", "VisioTech DVR04LFA/DVR08LFA/DVR16LFA", CAMERA_ROBOT_AGILITY_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QC408", CAMERA_QSEE_QC444_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Intelbras", "Intelbras VD16E 480", CAMERA_QSEE_QC444_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Digimerge", "Digimerge DN204P1V4", CAMERA_ADATA_APOLLO_HD_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QC448 DVR", CAMERA_QSEE_QC444_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("RVi", "RVi R04LB-PRO", CAMERA_DAHUA_DH_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("FLIR", "FLIR DNR300", CAMERA_DAHUA_DH_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Lorex", "Lorex LHV2000 Series", CAMERA_DAHUA_DH_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Videotrend", "Videotrend VDK Series", CAMERA_WEBSERVICE2_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Owltech", "Owltech TVR8081C-MS", CAMERA_DAHUA_DH_DVR_TCPPORT),
			new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QC918", CAMERA_QSEE_DVR_TCP),
		};
	}

	static final int CAPABILITIES = 797;
	/**
	 * Used both as the port probed by canConnect and as the provider's default port passed to
	 * createSocket.
	 */
	static final int DEFAULT_PORT = 37777;

	/**
	 * Passed as the byte limit to readAndWriteH264StillFragment in getBitmapOld.
	 */
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	/**
	 * Four bytes taken from offset 16 of the login reply; null means no login is held, and
	 * disconnect and getBitmapOld reset it to null.
	 */
	byte[] m_controlKey;
	/**
	 * Set only after a successful web-service login; together with _headers it selects the JSON
	 * route for PTZ and relay calls.
	 */
	String _strUrlWeb;
	/**
	 * Address handed to createSocket; if both URLs are still null, getPortInfo has not resolved
	 * the route yet.
	 */
	String _strUrlTcp;
	Socket m_controlSocket;
	/**
	 * Zero-based channel index derived in setCamInstance.
	 */
	int m_iCamInstance;
	/**
	 * 320 * 480 * 2 = 307200 bytes requested from getVideoByteBuffer for frame assembly.
	 */
	int m_iBufSrcSize = 320 * 480 * 2;
	int m_iStreamId = 0;
	/**
	 * First byte of the login request sent by getControlKeyOld.
	 */
	byte _bLoginMarker = (byte)0xa0;
	ArrayList<Header> _headers;
	/**
	 * Selects the login format in getControlKey: 0 (the default) for the old layout, 1 for the
	 * username&&password layout.
	 */
	int _iControlKeyType;
	boolean _bIFrame;

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

	public CameraDahuaDvr(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
		
		String make_model = cpi.getCameraMakeModel();
		// Only this model switches to the newer login; all other models keep type 0.
		if(CAMERA_DAHUA_HCVR7208AN.equals(make_model))
			_iControlKeyType = 1;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
		return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		Ptr<Integer> ptr = new Ptr<Integer>();
		String make_model = getProvider().getCameraMakeModel();
		int iDefaultStream = 1;
		if(CAMERA_QSEE_QC444_TCPPORT.equals(make_model) ||
			CAMERA_DAHUA_NVR42XX.equals(make_model) ||
				CAMERA_DAHUA_HCVR7208AN.equals(make_model))
			iDefaultStream = 2;
		// The channel returned and the stream placed in ptr are both decremented, so an entry of
		// "3,2" gives m_iCamInstance 2 and m_iStreamId 1, and "3" alone on a Q-See QC444 gives
		// stream id 1 through the default of 2.
		m_iCamInstance = CameraUtils.getChannelAndStream(strCamInstance, ptr, 1, iDefaultStream) - 1;
		m_iStreamId = ptr.get() - 1;
	}
	
	/**
	 * Returns false only when the web login is rejected with a 401, or when this host is marked 1
	 * and the login fails; in those cases neither URL is set, so the next call tries again.
	 */
	boolean getPortInfo() {
		if(_strUrlWeb == null && _strUrlTcp == null) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// The shared _miscData holds -1 (unknown, try the web login), 1 (web login required)
			// or 0 (skip the web login and use the root URL over TCP), so instances for the same
			// host agree on one route.
			synchronized (hostInfo) {
				int iOverrideAndLoginError = -1;
				if(hostInfo._miscData != null && hostInfo._miscData instanceof Integer) {
					iOverrideAndLoginError = (Integer)hostInfo._miscData;
				}

				boolean bAttemptWebServices30Login = iOverrideAndLoginError == -1 || iOverrideAndLoginError == 1;
				if(bAttemptWebServices30Login && (_headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword())) != null) {
					// it worked
					int tcp_port = CameraDahuaDvrRtsp.WebService30Helper.postGetTcpPort(_strUrlWeb = m_strUrlRoot, _headers);
					_strUrlTcp = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, tcp_port);
					hostInfo._miscData = new Integer(1);
				} else if(bAttemptWebServices30Login && (WebCamUtils.getLastUrlResponse().getStatusCode() == 401 || iOverrideAndLoginError == 1)) {
					// A host already marked 1 never falls back to direct TCP, even without a 401.
					hostInfo._miscData = new Integer(1);
					return false;
				} else {
					_strUrlWeb = null;
					_strUrlTcp = m_strUrlRoot;
					// Marks the host 0 only while its state is unknown, so a recorded 1 is never
					// overwritten here.
					if(iOverrideAndLoginError == -1)
						hostInfo._miscData = new Integer(0);
				}
			}
		}
		return true;
	}
	
	Socket createSocket() throws IOException {
		return WebCamUtils.createSocketAndConnect(_strUrlTcp != null ? _strUrlTcp : m_strUrlRoot, getProvider().getDefaultPort(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	}

	byte[] getControlKeyOld() {
		int colon_index = m_strUrlRoot.lastIndexOf(':');
		if(colon_index > 5) {
			if(getPortInfo() == false) {
				return null;
			}
		}
		// A control socket that is already open is reused as it is, and the stored key is returned
		// without a new login.
		if(m_controlSocket == null) {
			boolean got_key = true;
			try {
				m_controlSocket = createSocket();
				InputStream is = m_controlSocket.getInputStream();
				OutputStream os = m_controlSocket.getOutputStream();
				byte[] b = ResourceUtils.getReadBuf();
				// Builds a 32-byte login packet: the marker at 0, 0x60 at 3, the username at 8,
				// the password at 16 and the fixed bytes at 24, 25, 30 and 31.
				Arrays.fill(b, 0, 24 + 4 + 4, (byte) 0);
				byte[] tmp = getUsername().getBytes();
				System.arraycopy(tmp, 0, b, 8, tmp.length);
				tmp = getPassword().getBytes();
				System.arraycopy(tmp, 0, b, 8 + 8, tmp.length);
				b[0] = _bLoginMarker;
				b[24] = 4;
				b[24 + 1] = 1;
				b[3] = 0x60;
				b[24 + 6] = (byte) 0xa1;
				b[24 + 7] = (byte) 0xaa;
				os.write(b, 0, 24 + 8);
				if(ResourceUtils.readIntoBuffer(is, b, 0, 24 + 8) == 24 + 8) {
					// The reply must be 32 bytes starting with 0xb0; a status of 0 at byte 8 means
					// success, and the key is copied from bytes 16 to 19.
					if(b[0] == (byte) 0xb0) {
						if(b[8] == 0) {
							m_controlKey = new byte[4];
							System.arraycopy(b, 8 + 8, m_controlKey, 0, m_controlKey.length);
						} else {
							got_key = false;
							if(b[8] == 1) {
								// Status 1 is recorded as an HTTP 401 in the last URL response, so
								// callers can report an authentication failure.
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							}
						}
					} else
						got_key = false;
				} else
					got_key = false;
			} catch (Exception e) {
				got_key = false;
				m_controlKey = null;
			} finally {
				// if control key wasn't retrieved, close socket.
				if(got_key == false || m_controlKey == null) {
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
			}
		}
		if(m_controlKey == null)
			return null;
		return m_controlKey;
	}

	byte[] getControlKeyNew() {
		int colon_index = m_strUrlRoot.lastIndexOf(':');
		if(colon_index > 5) {
			if(getPortInfo() == false) {
				return null;
			}
		}
		// Guarded by the key instead of the socket, so a fresh socket is opened whenever no key is
		// held.
		if(m_controlKey == null) {
			boolean got_key = true;
			try {
				m_controlSocket = createSocket();
				InputStream is = m_controlSocket.getInputStream();
				OutputStream os = m_controlSocket.getOutputStream();
				byte[] b = ResourceUtils.getReadBuf();
				Arrays.fill(b, 0, 24 + 8 + 0, (byte) 0);
				// The credentials travel as "user&&password" after the 32-byte header, and their
				// byte length goes in byte 4.
				String s = getUsername() + "&&" + getPassword();
				byte[] tmp = s.getBytes();
				System.arraycopy(tmp, 0, b, 32, tmp.length);
				b[4] = (byte)tmp.length;
				b[0] = (byte)0xa0;
				b[24] = 4;
				b[24 + 1] = 1;
				b[3] = 0x60;
				b[24 + 6] = (byte) 0xa1;
				b[24 + 7] = (byte) 0xaa;
				os.write(b, 0, 24 + 8 + tmp.length);
				if(ResourceUtils.readIntoBuffer(is, b, 0, 24 + 8) == 24 + 8) {
					if(b[0] == (byte)0xb0) {
						if(b[8] == 0) {
							m_controlKey = new byte[4];
							System.arraycopy(b, 8 + 8, m_controlKey, 0, m_controlKey.length);
						} else {
							// Any nonzero status is treated as rejected credentials and recorded
							// as a 401.
							got_key = false;
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						}
					} else
						got_key = false;
				} else
					got_key = false;
			} catch (Exception e) {
				got_key = false;
				m_controlKey = null;
			} finally {
				// if control key wasn't retrieved, close socket.
				if(got_key == false || m_controlKey == null) {
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
			}
		}
		if(m_controlKey == null)
			return null;
		return m_controlKey;
	}

	byte[] getControlKey() {
		
		byte[] result;
		// Any type other than 0 or 1 yields null, which makes every caller give up on that call.
		switch(_iControlKeyType) {
		default:
			result = null;
			break;
		
		case 0:
			result = getControlKeyOld();
			break;
			
		case 1:
			result = getControlKeyNew();
			break;
		}
		return result;
	}
	
	Bitmap getBitmapOld(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		Bitmap bitmap = null;
		String baseFilename = null;
		byte[] controlKey = getControlKey();
		if(controlKey == null)
			return null;
		Socket controlSocket_unused = null;
		OutputStream os = null;
		try {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			Thread t;
			// If host access cannot be obtained, nothing is sent and the method returns null
			// through the cleanup in finally.
			if((t = hostInfo.startSynchronizedAccess()) != null) {
				String rawFilename = null;
				boolean bGotStill = false;
				try {
					synchronized (hostInfo) {
						controlSocket_unused = createSocket();
						InputStream is = controlSocket_unused.getInputStream();
						os = controlSocket_unused.getOutputStream();
						byte[] b = ResourceUtils.getReadBuf();
						// Opens the data connection with a 32-byte 0xf1 packet: the key at 8, 1 at
						// 12 and the one-based channel at 13.
						Arrays.fill(b, 0, 32, (byte) 0);
						System.arraycopy(controlKey, 0, b, 8, controlKey.length);
						b[0] = (byte)(0xf1);
						b[4 + 8] = 1;
						b[4 + 8 + 1] = (byte)(m_iCamInstance + 1);
						os.write(b, 0, 32);
						// The stream request goes out on the control socket as a 48-byte type-17
						// packet with length 16 and a flag at 8 plus the channel index; the reply
						// is then read from the data socket.
						os = m_controlSocket.getOutputStream();
						Arrays.fill(b, 0, 32 + 16 + 0, (byte) 0);
						b[0] = 17;
						b[4] = 16;
						b[8 + m_iCamInstance] = 1;
						os.write(b, 0, 32 + 16);
						if(ResourceUtils.readIntoBuffer(is, b, 0, 24 + 8) == 24 + 8) {
							baseFilename = H264Utils.borrowTempCacheBitmapFilename();
							rawFilename = baseFilename + ".raw";
							FileOutputStream fos = new FileOutputStream(rawFilename);
							try {
								if(H264Utils.readAndWriteH264StillFragment(is, fos, MAX_BYTES_BEFORE_NAL_START, 0, (byte)0xbc, (byte)0, (byte)0, (byte)0, 32)) {
									CloseUtils.close(fos);
									fos = null;

									// closing socket before doing to much else
									CloseUtils.close(controlSocket_unused);
									controlSocket_unused = null;
									bGotStill = true;
								}
							} finally {
								CloseUtils.close(fos);
							}
						}
					}
				} finally {
					// Released in finally, so the host is freed even when the socket work throws.
					hostInfo.endSynchronizedAccessViaUrlRoot();
				}

				// decode the still after releasing the host
				if(bGotStill) {
					String bmpFilename = baseFilename + ".bmp";
					File bmpFile = new File(bmpFilename);
					// Deleting any old BMP first means bmpFile.exists() reflects only this
					// conversion.
					bmpFile.delete();
					BitmapFactory.Options scaleDownOptions = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));

					// Native conversions are serialized on WebCamUtils.class.
					synchronized (WebCamUtils.class) {
						if(NativeLib.getNativeLib().extractRawH264StillToBmp(rawFilename, bmpFilename, 0) == 0 && bmpFile.exists())
							bitmap = BitmapFactory.decodeFile(bmpFilename, scaleDownOptions);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// Out of memory clears the bitmap cache, requests a GC and returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get dahua dvr image", e);
		} finally {
			CloseUtils.close(controlSocket_unused);
			CloseUtils.close(os);
			if(baseFilename != null)
				H264Utils.returnTempCacheBitmapFilename(baseFilename);
			// Every call ends with both sockets closed and the key cleared, so each still needs a
			// full login.
			CloseUtils.close(m_controlSocket);
			m_controlSocket = null;
			m_controlKey = null;
		}
		return bitmap;
	}
	/**
	 * 0 or 1 is passed to setCodec as the codec type, 10001 marks a JPEG frame, and -1 means no
	 * frame header has been seen yet.
	 */
	int _eVideoType = -1;
	/**
	 * Data socket kept open between foreground calls, so the stream continues instead of logging
	 * in again.
	 */
	Socket _sData = null;
	/**
	 * Bytes of the current frame still expected; it carries over from one getDataPacket call to
	 * the next.
	 */
	int _iFrameLeft;

	/**
	 * Reads one 0xbc packet into buf at iOfs and returns its payload length, or a negative code:
	 * -1 short header, -2 wrong packet type, -3 or -5 short sub-header, -9 no room in buf, -10
	 * short payload. The flags report whether the data counts, starts a frame or ends one.
	 */
	int getDataPacket(InputStream is, byte[] buf, int iOfs, Ptr<Boolean> hasSuccessfulRead, Ptr<Boolean> startsFrame, Ptr<Boolean> endsFrame) throws IOException {
		byte[] b = ResourceUtils.getReadBuf();
		if(ResourceUtils.readIntoBuffer(is, b, 0, 32) < 32) {
			return -1;
		}
		// A single 0xf1 acknowledgement may come before the media packet and is skipped.
		if(b[0] == (byte)0xf1) {
			// skip returned empty control packet;
			if(ResourceUtils.readIntoBuffer(is, b, 0, 32) < 32) {
				return -1;
			}
		}

		if(b[0] != (byte)0xbc || b[1] != 0) {
			return -2;
		}

		// Little-endian payload length taken from bytes 4 to 7 of the packet header.
		int iDataToFollow = ByteUtils.convert4BytesLittleEndianToInt(b, 4);

		hasSuccessfulRead.set(false);

		int iToRead;
		// extra header bytes skipped before the payload
		int iSrcOfs = 0;
		// bytes belonging past the end of the current frame
		int iSpill = 0;
		// iOfs of 0 means a frame is starting, so an 8-byte sub-header is read and classified; if
		// it matches no branch, hasSuccessfulRead stays false while the payload is still consumed.
		if(iOfs == 0) {
			if(ResourceUtils.readIntoBuffer(is, b, 0, 8) < 8) {
				return -3;
			}
			iToRead = iDataToFollow - 8;

			// With iDataToFollow 1000, both sub-headers leave iToRead 984; a frame size of 5000
			// gives _iFrameLeft 4016, so endsFrame is false.
			if(b[2] == 1) {
				if(b[3] == (byte)0xfb) {
					_eVideoType = 1;
					hasSuccessfulRead.set(true);
					startsFrame.set(true);
					if(ResourceUtils.readIntoBuffer(is, b, 0, 8) < 8) {
						return -5;
					}
					iToRead -= 8;
					_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(b, 4);
					endsFrame.set((_iFrameLeft -= iToRead) > 0 ? false : true);
				} else if(b[3] == (byte)0xfa) {
					_eVideoType = 1;
					hasSuccessfulRead.set(true);
					startsFrame.set(false);
					endsFrame.set(true);
				} else if(b[3] == (byte)0xfd) {
					_eVideoType = 0;
					hasSuccessfulRead.set(true);
					startsFrame.set(true);
					if(ResourceUtils.readIntoBuffer(is, b, 0, 8) < 8) {
						return -5;
					}
					iToRead -= 8;
					_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(b, 4);
					endsFrame.set((_iFrameLeft -= iToRead) > 0 ? false : true);
				} else if(b[3] == (byte)0xfc) {
					_eVideoType = 0;
					hasSuccessfulRead.set(true);
					startsFrame.set(false);
					endsFrame.set(true);
				}
			} else if(b[0] == 'D' || b[0] == 'H') {
				if(b[4] == (byte)0xfd) {
					hasSuccessfulRead.set(true);
					startsFrame.set(true);
					_eVideoType = 0;
					if(ResourceUtils.readIntoBuffer(is, b, 0, 8) < 8) {
						return -5;
					}
					iToRead -= 8;
					int iSize = ByteUtils.convert4BytesLittleEndianToInt(b, 4);
					_iFrameLeft = Math.min(buf.length, iSize);
					endsFrame.set((_iFrameLeft -= iDataToFollow) > 0 ? false : true);
					iSrcOfs = 16;
				} else if(b[4] == (byte)0xfc) {
					hasSuccessfulRead.set(true);
					// subtype
					startsFrame.set(false);
					endsFrame.set(true);
					iSrcOfs = 16;
				} else if(b[4] == (byte)0xfb) {
					hasSuccessfulRead.set(true);
					startsFrame.set(true);
					_eVideoType = 10001;
					if(ResourceUtils.readIntoBuffer(is, b, 0, 8) < 8) {
						return -5;
					}
					iToRead -= 8;
					int iSize = ByteUtils.convert4BytesLittleEndianToInt(b, 4);
					_iFrameLeft = Math.min(buf.length, iSize);
					endsFrame.set((_iFrameLeft -= iDataToFollow) > 0 ? false : true);
					iSrcOfs = 16;
				}
			} else if(b[0] == 'Z') {
				_eVideoType = 0;
				if(b[4] == (byte)0xfd) {
					hasSuccessfulRead.set(true);
					startsFrame.set(true);
					if(ResourceUtils.readIntoBuffer(is, b, 0, 8) < 8) {
						return -5;
					}
					iToRead -= 8;
					int iSize = ByteUtils.convert4BytesLittleEndianToInt(b, 4);
					_iFrameLeft = Math.min(buf.length, iSize);
					endsFrame.set((_iFrameLeft -= iDataToFollow) > 0 ? false : true);
					iSrcOfs = 16;
				} else if(b[4] == (byte)0xfc) {
					hasSuccessfulRead.set(true);
					startsFrame.set(false);
					endsFrame.set(true);
					iSrcOfs = 16;
				}
			} else if(b[3] == 1) {
				// complete frame: keep the 8 byte header in front of the data
				_eVideoType = 0;
				hasSuccessfulRead.set(true);
				startsFrame.set(true);
				endsFrame.set(true);
				if(iOfs + 8 + iToRead > buf.length) {
					return -9;
				}
				System.arraycopy(b, 0, buf, iOfs, 8);
				if(ResourceUtils.readIntoBuffer(is, buf, iOfs + 8, iToRead) < iToRead) {
					return -10;
				}
				return iToRead + 8;
			}
		} else {
			iToRead = iDataToFollow;
			int left = _iFrameLeft;
			// A packet under 1024 bytes while more than 1024 bytes remain is not counted; the
			// caller discards what it has gathered.
			if(left - iToRead > 1024 && iToRead < 1024) {
				hasSuccessfulRead.set(false);
				startsFrame.set(false);
				endsFrame.set(false);
			} else {
				_iFrameLeft = left - iToRead;
				hasSuccessfulRead.set(true);
				startsFrame.set(true);
				endsFrame.set(_iFrameLeft > 0 ? false : true);
				// With left 300 and iToRead 500, _iFrameLeft becomes -200, the frame ends, and the
				// 200 spilled bytes are skipped after 300 are read.
				if(left > 0 && iToRead > left) {
					iSpill = iToRead - left;
				}
			}
		}
		ResourceUtils.skipBytes(is, iSrcOfs);
		iToRead -= iSrcOfs;

		int iOverflow = 0;
		// The spill is applied only when it is smaller than the payload; otherwise the whole
		// payload is read.
		if(iSpill > 0 && iSpill < iToRead) {
			iToRead -= iSpill;
			iOverflow = iSpill;
		}
		
		if(iOfs + iToRead > buf.length) {
			return -9;
		}
		if(ResourceUtils.readIntoBuffer(is, buf, iOfs, iToRead) < iToRead) {
			return -10;
		}
		if(iOverflow > 0) {
			ResourceUtils.skipBytes(is, iOverflow);
		}
		
		// On a frame's final packet, 8 trailing bytes starting with 0x64 0x68 are left out of the
		// returned length.
		if(hasSuccessfulRead.get() && endsFrame.get() && buf[iOfs + iToRead - (8)] == (byte)0x64) {
			if(buf[iOfs + iToRead - (8 - 1)] == (byte)0x68) {
				iToRead -= 8;
			}
		}
		
		return iToRead;
	}
	
	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		// Falls back to getBitmapOld when the newer path is off or PREFER_QUALITY_OVER_SPEED is set.
		if(H264Utils.g_bUseNewerQseeCode) {
			if(isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == false) {
				HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
				Thread t;
				// Without host access this returns null directly and does not fall back to
				// getBitmapOld.
				if((t = hostInfo.startSynchronizedAccess()) == null) 
					return null;
				Bitmap bitmap = null;
				try {
					synchronized (hostInfo) {
						try {
							byte[] controlKey = getControlKey();
							if(controlKey == null)
								return null;
							// A newly opened data socket drops packets until one starts a frame,
							// so decoding never begins in the middle of a frame.
							boolean init_mode = _sData == null;
							if(_sData == null) {
								_sData = createSocket();
								InputStream is_unused = _sData.getInputStream();
								OutputStream os = _sData.getOutputStream();
								byte[] b = ResourceUtils.getReadBuf();
								Arrays.fill(b, 0, 32, (byte) 0);
								System.arraycopy(controlKey, 0, b, 8, controlKey.length);
								b[0] = (byte)(0xf1);
								b[4 + 8] = 1;
								b[4 + 8 + 1] = (byte) (m_iCamInstance + 1);
								os.write(b, 0, 32);
								os = m_controlSocket.getOutputStream();
								// Channels 16 and up do not fit the 16-byte flag table, so a text
								// request goes instead, with the zero-based channel and stream and
								// byte 26 set to 8.
								if(m_iCamInstance >= 16) {
									String s = String.format("ChannelName:%1$d\r\nStream:%2$d\r\nOperate:1\r\nProtocol:tcp\r\n\r\n", m_iCamInstance, m_iStreamId);
									Arrays.fill(b, 0, 32 + 0, (byte) 0);
									b[0] = 17;
									b[4] = (byte)s.length();
									b[8 + 16 + 2] = 8;
									byte[] c = s.getBytes();
									System.arraycopy(c, 0, b, 32, s.length());
									os.write(b, 0, 32 + s.length());
								} else {
									Arrays.fill(b, 0, 32 + 16 + 0, (byte) 0);
									b[0] = 17;
									b[4] = 16;
									// Channel index 2 with stream id 1 sets b[10] to 1 and b[34]
									// to 1.
									b[8 + m_iCamInstance] = 1;
									b[32 + m_iCamInstance] = (byte)m_iStreamId;
									os.write(b, 0, 32 + 16);
								}
							}
							if(_sData == null)
								return null;
							InputStream is = _sData.getInputStream();
							byte[] imageBuf;
							ByteBuffer bb = getVideoByteBuffer(m_iBufSrcSize);
							imageBuf = bb.array();
							Ptr<Boolean> hasSuccessfulRead = new Ptr<Boolean>();
							Ptr<Boolean> mpeg4Startsframe = new Ptr<Boolean>();
							Ptr<Boolean> mpeg4EndsFrame = new Ptr<Boolean>();
							int iStartDataCount;
							int iLen;
							int iOfs = 0;
							int iCount = 0;
							// The loop stops after 300 discarded or partial packets, when the
							// thread is cancelled, or when the buffer is full.
							while(iCount < 300 && WebCamUtils.isThreadCancelled() == false && iOfs < imageBuf.length) {
								iLen = getDataPacket(is, imageBuf, iOfs, hasSuccessfulRead, mpeg4Startsframe, mpeg4EndsFrame);
								// A negative code ends the loop with no bitmap, and finally then
								// closes the connection.
								if(iLen < 0) {
									break;
								}
								if(hasSuccessfulRead.get()) {
									iOfs += iLen;
								} else {
									iOfs = 0;
									iCount++;
									continue;
								}

								if(mpeg4EndsFrame.get() == false) {
									iCount++;
									continue;
								}
								if(init_mode && mpeg4Startsframe.get() == false) {
									iOfs = 0;
									iCount++;
									continue;
								}

								// A JPEG frame is decoded only if its start marker appears in the
								// first 256 bytes; otherwise the loop falls to the final break
								// with no bitmap.
								if(_eVideoType == 10001) {
									int downScale = getScaleState().getScaleDown(bForeground);
									iStartDataCount = ResourceUtils.findBytes(imageBuf, 0, 256, CameraInterface.JPEG_START);
									if(iStartDataCount >= 0) {
										bitmap = WebCamUtils.decodeBitmapFromBuf(imageBuf, iStartDataCount, downScale);
										break;
									}
								} else {
									// The codec is set once, from the type of the first decoded
									// frame.
									if(isCodecInited() == false)
										setCodec(_eVideoType, 0);
									iStartDataCount = ResourceUtils.findBytes(imageBuf, 0, 256, Mpeg4Utils.H264_NAL_PREFIX);
									if(iStartDataCount >= 0) {
										if(processFrame(bb, iStartDataCount, iOfs - iStartDataCount, iDesiredWidth, iDesiredHeight)) {
											if((bitmap = grabCurrentFrame()) != null) {
												if((mpeg4Startsframe.get() && Mpeg4Utils.isFfmpegGray(bitmap))) {
													// The 128-byte trim applies only to a frame that
													// started in this packet and holds more than 128
													// bytes.
													if(iOfs > 128) {
														// retry without the trailing bytes of a gray frame
														if(processFrame(bb, iStartDataCount, iOfs - 128 - iStartDataCount, iDesiredWidth, iDesiredHeight)) {
															bitmap = grabCurrentFrame();
														}
													}
												}
												break;
											} else {
												// The decoder returned no picture, so accumulation
												// starts again from the beginning of the buffer.
												iOfs = 0;
												iCount++;
												continue;
											}
										} else {
											iOfs = 0;
											iCount++;
											continue;
										}
									}
								}
								// a complete frame was examined, stop reading
								break;
							}
						} catch (OutOfMemoryError e) {
							LastBitmapCache.clearCache();
							System.gc();
							Log.e(TAG, "OutOfMemoryError", e);
						} catch (Exception e) {
							Log.d(TAG, "failed to get dahua dvr image", e);
						} finally {
							// The data socket stays open only when a bitmap was produced and
							// bForeground is set, so the next call continues the stream. Every
							// other outcome, including a null control key, resets the decoder and
							// closes both sockets.
							if(bitmap != null && bForeground)
								;
							else {
								if(_sData != null)
									restartDecoder();
								disconnect();
							}
						}
						// Returned from inside the lock; the outer finally still releases host
						// access.
						return bitmap;
					}
				} finally {
					hostInfo.endSynchronizedAccessViaUrlRoot();
				}
			}
		}
		return getBitmapOld(iDesiredWidth, iDesiredHeight, bForeground);
	}

	/**
	 * Closes both sockets and drops the key so the next getBitmap logs in again; the web session
	 * in _headers is left alone.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(m_controlSocket);
		m_controlSocket = null;
		m_controlKey = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public void logout() {
		// The web logout is sent only when a web session exists; clearing both URLs makes the next
		// getPortInfo resolve the route again.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			if(_headers != null && _strUrlWeb != null) {
				try {
					// Cancellation checking is suspended for the logout request and restored in
					// finally.
					WebCamUtils.setIgnoreThreadCancelled(true);
					CameraDahuaDvrRtsp.WebService30Helper.postLogout(_strUrlWeb, _headers);
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
				_strUrlWeb = null;
				_strUrlTcp = null;
				_headers = null;
			}
		}
		super.logout();
	}

	int getChannelIndex() {
		return m_iCamInstance;
	}

	/**
	 * Sends a 32-byte type-18 packet on the control socket: byte 8 is 0 to start and 1 to stop,
	 * then the channel at 9, the command at 10 and the argument at 12. If no control socket is
	 * open, the exception is caught and false is returned.
	 */
	boolean send20Ptz(boolean bStart, byte bCommand, byte bArg0) {
		try {
			byte[] b1 = new byte[32 + 224];
			Arrays.fill(b1, 0, 32 + 0, (byte) 0);
			b1[0] = 18;
			b1[8] = (byte) (bStart ? 0 : 1);
			b1[9] = (byte) getChannelIndex();
			b1[10] = bCommand;
			b1[12] = bArg0;
			m_controlSocket.getOutputStream().write(b1, 0, 32);
			InputStream is = m_controlSocket.getInputStream();
			// Reads and discards pending replies whenever more than 128 bytes are waiting.
			while (is.available() > 128) {
				is.read(b1);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean gotoPreset(int preset) {
		// Called only to fill _strUrlWeb and _headers; its return value is not used.
		getPortInfo();
		boolean result;
		if(_strUrlWeb != null && _headers != null) {
			int iChannelIndex = getChannelIndex();
			result = CameraDahuaDvrRtsp.WebService30Helper.gotoPreset(_strUrlWeb, _headers, "{\"method\" : \"ptz.start\", \"session\" : %1$s," +
				"\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\"," +
				"\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}", iChannelIndex, preset);
			// A failed web call clears the session through logout, so the next command resolves
			// the route again.
			if (result == false)
				logout();
		} else {
			byte cmd = 0x10;
			// On the TCP route, command 0x10 carries the preset number, cut to one byte, as its
			// argument.
			result = send20Ptz(true, cmd, (byte) preset);
		}
		return result;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		getPortInfo();
		boolean result;
		if(_strUrlWeb != null && _headers != null) {
			int iChannelIndex = getChannelIndex();
			result= CameraDahuaDvrRtsp.WebService30Helper.panKey(_strUrlWeb, _headers, "{\"method\" : \"ptz.start\", \"session\" : %1$s," +
				"\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\"," +
				"\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}", iChannelIndex, panDirection, 3);

			if(result == false)
				logout();
		} else {
			// TCP commands are Up 0, Down 1, Left 2 and Right 3 at speed 5; any other direction
			// returns false without sending.
			byte cmd = -1;
			int speed = 5;
			switch (panDirection) {

			case Up:
				cmd = 0;
				break;
			case Down:
				cmd = 1;
				break;
			case Left:
				cmd = 2;
				break;
			case Right:
				cmd = 3;
				break;
			}
			result = cmd != -1 ? send20Ptz(true, cmd, (byte) speed) : false;
		}
		return result;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		getPortInfo();
		boolean result;
		if(_strUrlWeb != null && _headers != null) {
			int iChannelIndex = getChannelIndex();
			result = CameraDahuaDvrRtsp.WebService30Helper.panKey(_strUrlWeb, _headers, "{\"method\" : \"ptz.stop\", \"session\" : %1$s," +
				"\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\"," +
				"\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}", iChannelIndex, panDirection, 3);
			if(result == false)
				logout();
		} else {
			byte cmd = -1;
			switch (panDirection) {

			case Up:
				cmd = 0;
				break;
			case Down:
				cmd = 1;
				break;
			case Left:
				cmd = 2;
				break;
			case Right:
				cmd = 3;
				break;
			}
			// Stops with the same command codes, the stop flag and argument 0.
			result = cmd != -1 ? send20Ptz(false, cmd, (byte) 0) : false;
		}
		return result;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
		getPortInfo();
		boolean result;
		if(_strUrlWeb != null && _headers != null) {
			int iChannelIndex = getChannelIndex();
			result = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(_strUrlWeb, _headers, "{\"method\" : \"ptz.start\", \"session\" : %1$s," +
				"\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\"," +
				"\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 33}", iChannelIndex, direction, 1);
			if(result == false)
				logout();
		} else {
			// Zoom uses command 4 for IN and 5 for OUT, at speed 5; any other value returns false.
			byte cmd = -1;
			switch (direction) {

			case IN:
				cmd = 4;
				break;
			case OUT:
				cmd = 5;
				break;
			}
			result = cmd != -1 ? send20Ptz(true, cmd, (byte) 5) : false;
		}
		return result;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM direction) {
		getPortInfo();
		boolean result;
		if(_strUrlWeb != null && _headers != null) {
			int iChannelIndex = getChannelIndex();
			result = CameraDahuaDvrRtsp.WebService30Helper.zoomKey(_strUrlWeb, _headers, "{\"method\" : \"ptz.stop\", \"session\" : %1$s," +
				"\"params\" : {\"channel\" : %2$d, \"code\" : \"%3$s\"," +
				"\"arg1\" : %4$d,\"arg2\" : 0,\"arg3\" : 0},\"id\" : 34}", iChannelIndex, direction, 1);
			if(result == false)
				logout();
		} else {
			byte cmd = -1;
			switch (direction) {

			case IN:
				cmd = 4;
				break;
			case OUT:
				cmd = 5;
				break;
			}
			result = cmd != -1 ? send20Ptz(false, cmd, (byte) 0) : false;
		}
		return result;
	}
	
	@Override
	public boolean setRelay(int iRelayNum, boolean bOn) {
		getPortInfo();
		boolean result;
		// Relays are set only through the web service; without a web session the call returns
		// false.
		if(_strUrlWeb != null && _headers != null) {
			result = CameraDahuaDvrRtsp.WebService30Helper.setRelay(_strUrlWeb, _headers, "{\"method\" : \"configManager.setConfig\", \"params\":{\"name\":\"AlarmOut\",\"table\":[{\"Mode\":%1$d,\"Name\":\"Noname\"}],\"options\":\"\"}, \"session\" : %2$s, \"id\" : 44}", iRelayNum, bOn);
			if(result == false)
				logout();
		} else
			result = false;
		return result;
	}
}
