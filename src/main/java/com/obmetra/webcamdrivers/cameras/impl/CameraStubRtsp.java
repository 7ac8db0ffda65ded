/*
 * Fetches camera frames from a stream URL, either through a delegate driver or by opening a native
 * container decoder through NativeLib, reading packets until a video frame decodes and returning
 * it as a Bitmap. getBitmapRtspInternal first asks getRealCameraDriver whether the URL calls for a
 * delegate. Such URLs end in a tcp or http suffix, or name an image file. A delegate that delivers
 * a frame is kept in _realCameraDriver, and focus, logout, audio, microphone and speaker calls are
 * then forwarded to it. The native handle lives in _pDecoder and is read and changed under the
 * _nativeLib lock, so interrupt, disconnect and discard on other threads see one value; 0 means
 * not connected. Static helpers insert, strip and convert credentials and transport suffixes in
 * URLs.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CameraStubRtsp extends CameraInterface.Stub implements AudioStub.RecordOnlyDelegate {

	/**
	 * Well-known RTSP port; it is the provider default and the port probed by canConnect.
	 */
	public static final int DEFAULT_PORT = 554;

	/**
	 * Hook that rewrites the root URL into the stream URL before getRtspUrl adds credentials.
	 */
	public static interface GetRealUrl {
		String getRtspUrl(CameraInterface camera, String url);
	}

	/**
	 * Base for RTSP providers: a custom port field labelled for RTSP, defaulting to 554.
	 */
	static public abstract class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel, int iCapabilities) {
			super(strMake, strModel, iCapabilities);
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
			return "RTSP Port";
		}
	}

	/**
	 * Passed to getRealCameraDriver, where it selects the TCP or HTTP delegate even for plain
	 * rtsp: URLs and non-bracketed hosts, as long as the suffix matches.
	 */
	public void setForceRtspManualDriver(boolean bForceRtspManualDriver) {
		_bForceRtspManualDriver = bForceRtspManualDriver;
	}
	boolean _bForceRtspManualDriver;

	/**
	 * Copied only into the TCP delegate, and only when non-null.
	 */
	public void setForceDescribePath(String strForceDescribePath) {
		_strForceDescribePath = strForceDescribePath;
	}
	String _strForceDescribePath;

	/**
	 * When false and no delegate exists, getBitmapRtspInternal returns null without connecting.
	 */
	public boolean isNativeLoaded() {
		return NativeLib._bNativeLoaded;
	}

	final static String TAG = "CameraStubRtsp";


	public CameraStubRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);

		// The deallocator gets the Ptr holder rather than a handle value, since no decoder exists
		// yet (0). The weak reference local is never read; only its construction with this driver
		// matters.
		Mpeg4Utils.DeallocFfmpegContainer destructor_object = new Mpeg4Utils.DeallocFfmpegContainer(_nativeLib, _pDecoder);
		@SuppressWarnings("unused")
		WeakReferenceWithDealloc ref = new WeakReferenceWithDealloc(this, destructor_object);
	}

	/**
	 * Once set, no audio stream is requested, decoded audio is discarded, and createAudio returns
	 * null unless a delegate exists.
	 */
	public void setDisableListenToCamera() {
		_bDisableListenToCamera = true;
	}
	boolean _bDisableListenToCamera;

	public void setSupportsAudioBackChannel(boolean bSupportsAudioBackChannel) {
		_bSupportsAudioBackChannel = bSupportsAudioBackChannel;
	}
	boolean _bSupportsAudioBackChannel = false;
	AudioStub.RecordOnlyDelegate _audioBackChannelRecordPart = null;

	/**
	 * Sent to the native decoder; delegates created by getRealCameraDriver are raised to at least
	 * this value, never lowered.
	 */
	int _iImageBufferKiloBytes = 300;
	/**
	 * Packets read without a new frame before the read loop gives up. It is doubled with a floor
	 * of 200 for background requests and plain rtsp URLs, and set to 10000 after the first frame
	 * on a plain rtsp connection.
	 */
	int _iPacketsBeforeGivingUpOnVideo = 150;
	/**
	 * Null until the first connection attempt decides it.
	 */
	Boolean _bIgnoreInitialNonKeyFrames;
	float _fMaxAnalyzeDurationMultiplier = 1;
	boolean _bForceHttp10 = false;
	/**
	 * Decoded frames discarded on a fresh background connection before one is returned.
	 */
	int _iSkipInitialVisibleFrames = 0;

	/**
	 * Time of the last returned frame. It is reset to 0 after connecting so the frame throttle
	 * never skips the first frame, and audio plays only within 750 ms of it.
	 */
	long _lastFrameMillis;
	/**
	 * Reused RGB_565 frame bitmap, its byte size (2 per pixel) and its creation time, used for the
	 * hourly reallocation.
	 */
	Bitmap _bmpImage;
	int _iBufSize;
	long _lBufCreationTime;

	AudioStub.RecordOnlyDelegate _recordPart;

	/**
	 * Delegate driver; while non-null, frame and audio calls go to it instead of the native
	 * decoder.
	 */
	CameraInterface _realCameraDriver;
	/**
	 * Counts lostFocus calls while the connection is kept until logout; disconnect resets it.
	 */
	int _iLostFocusCount;
	boolean _bKeepConnectionUntilLogout;

	/**
	 * _nativeLib doubles as the lock guarding _pDecoder and _currThread. _audioBuf is allocated
	 * once, on the first audio played.
	 */
	NativeLib _nativeLib = new NativeLib();
	Ptr<Long> _pDecoder = new Ptr<Long>(0L);
	ByteBuffer _audioBuf = null;

	/**
	 * Returns the URL unchanged when the username is empty, when no scheme marker is found past
	 * index 0, or when a ':' lies between the marker and the first '@'. Otherwise it inserts
	 * "user:password@" at the index StringUtils.indexOf returns. Password ':', '@', '?' and '&'
	 * are percent-escaped, so "a:b@c" becomes "a%3Ab%40c".
	 */
	static public String addAuthToHttpUrl(String strHttpUrl, String strUsername, String strPassword) {
		if (StringUtils.isEmpty(strUsername)) {
			return strHttpUrl;
		}

		int iStart = StringUtils.indexOf(strHttpUrl, "://", 0, true);
		if (0 < iStart) {
			boolean bUrlHasAuthInformation = false;

			// An '@' without a ':' before it does not count as existing credentials.
			int iEnd = strHttpUrl.indexOf("@", iStart);
			if (0 < iEnd) {
				int iUserNameLen = strHttpUrl.indexOf(":", iStart);
				if (0 < iUserNameLen && iUserNameLen < iEnd) {
					bUrlHasAuthInformation = true;
				}
			}

			if (!bUrlHasAuthInformation) {
				String strEncodedPassword = StringUtils.toString(strPassword, "");
				strEncodedPassword = strEncodedPassword.replaceAll("\\:", "%3A");
				strEncodedPassword = strEncodedPassword.replaceAll("\\@", "%40");
				strEncodedPassword = strEncodedPassword.replaceAll("\\?", "%3F");
				strEncodedPassword = strEncodedPassword.replaceAll("\\&", "%26");
				String strInsert = strUsername + ":" + strEncodedPassword + "@";
				strHttpUrl = strHttpUrl.substring(0,iStart) + strInsert + strHttpUrl.substring(iStart);
			}
		}

		return strHttpUrl;
	}

	/**
	 * Takes the text between the scheme marker and the first '@' as credentials, but only if it
	 * contains ':' and something follows the '@'. The first ':'-separated part is the username and
	 * the second is the password, still percent-escaped as in the URL. Both are cut out of the
	 * returned URL. Either Ptr may be null; each non-null one is set, to null when nothing was
	 * found.
	 */
	static public String removeAuthFromUrl(String strUrl, Ptr<String> ptrUsername, Ptr<String> ptrPassword) {
		String strUsername = null;
		String strPassword = null;

		int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
		if (0 < iStart) {
			int iEnd = strUrl.indexOf("@", iStart);
			if (0 < iEnd && iEnd+1 < strUrl.length()) {
				String strCredentials = strUrl.substring(iStart, iEnd);
				if (strCredentials.contains(":")) {
					//we have credentials
					String[] astrCredentials = strCredentials.split(":");
					if (astrCredentials != null && 0<astrCredentials.length) {
						strUsername = astrCredentials[0];
						if (1 < astrCredentials.length) {
							strPassword = astrCredentials[1];
						}
						strUrl = strUrl.substring(0,iStart) + strUrl.substring(iEnd+1);			
					}
				}
			}

		}

		if (null != ptrUsername) {ptrUsername.set(strUsername);}
		if (null != ptrPassword) {ptrPassword.set(strPassword);}

		return strUrl;
	}

	static public String convertHttpUrlToRtsp(String strHttpUrl, String strUsername, String strPassword, boolean bConvertToTcpTransport, boolean bConvertToHttpTransport) {
		String strUrl = strHttpUrl;

		// For HTTP transport the scheme is switched to http(s) only so replaceDefaultPort sees an
		// HTTP URL. It is switched back to rtsp(s) below, so only the port change lasts.
		if (bConvertToHttpTransport) {
			strUrl = strUrl.replaceFirst("rtsp:", "http:");
			strUrl = strUrl.replaceFirst("rtsps:", "https:");
			strUrl = WebCamUtils.replaceDefaultPort(strUrl,-1);
		}

		strUrl = addAuthToHttpUrl(strUrl, strUsername, strPassword);

		strUrl = strUrl.replaceFirst("http://", "rtsp://");
		strUrl = strUrl.replaceFirst("https://", "rtsps://");

		if (bConvertToTcpTransport || bConvertToHttpTransport) {
			String strTcpSuffix = "?"+(bConvertToTcpTransport?"tcp":"http");
			String strHttpSuffix = "&"+(bConvertToTcpTransport?"tcp":"http");
			// Skipped when "?x" or "&x" is already present, so repeated conversion does not stack
			// suffixes.
			if (!strUrl.contains(strTcpSuffix) && !strUrl.contains(strHttpSuffix)) {
				strUrl += (strUrl.contains("?")?"&":"?") + (bConvertToTcpTransport?"tcp":"http");
			}
		}

		return strUrl;
	}

	GetRealUrl _interfaceGetRealUrl;
	public void setInterfaceGetRealUrl(GetRealUrl interfaceGetRealUrl) {
		_interfaceGetRealUrl = interfaceGetRealUrl;
	}

	/**
	 * Width, height and foreground are ignored here; credentials are always added last, after any
	 * hook rewrite.
	 */
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		String strUrl = getUrlRoot();
		GetRealUrl interfaceGetRealUrl = _interfaceGetRealUrl;
		if (null != interfaceGetRealUrl) {
			strUrl = interfaceGetRealUrl.getRtspUrl(this, strUrl);
		}
		strUrl = addAuthToHttpUrl(strUrl, getUsername(), getPassword());
		return strUrl;
	}

	/**
	 * Returns the delegate for URLs the native decoder should not open, or null to use it. A tcp
	 * suffix needs rtsps:, a bracketed IPv6 host or the force flag; an http suffix also accepts
	 * https:; image extensions get the generic URL driver. Tunnelling delegates receive the URL
	 * without suffix or credentials, with those passed separately. They also receive this driver's
	 * bit options, keep-connection flag, host info and at least its buffer size.
	 */
	CameraInterface getRealCameraDriver(String strUrl, boolean bForceRtspManualDriver){
		CameraInterface realCameraDriver = null;

		{
			Ptr<String> ptrHost = new Ptr<String>();
			WebCamUtils.getHostAndPortFromUrl(strUrl, -1, ptrHost, null, null);
			boolean bIPv6 = bForceRtspManualDriver || StringUtils.startsWith(ptrHost.get(), "[");		

			if ((strUrl.startsWith("rtsps:") || bIPv6 || bForceRtspManualDriver) && (strUrl.endsWith("?tcp") || strUrl.endsWith("&tcp"))) {
				CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
				// "?tcp" and "&tcp" are both four characters, so this strips either form.
				String strTcpUrl = strUrl.substring(0, strUrl.length() - "?tcp".length());
				Ptr<String> ptrRtspManualOverTcpUsername = new Ptr<String>();
				Ptr<String> ptrRtspManualOverTcpPassword = new Ptr<String>();
				strTcpUrl = CameraStubRtsp.removeAuthFromUrl(strTcpUrl, ptrRtspManualOverTcpUsername, ptrRtspManualOverTcpPassword);
				realCameraDriver = new CameraStubRtspManualOverTcp(provider, strTcpUrl, ptrRtspManualOverTcpUsername.get(), ptrRtspManualOverTcpPassword.get());
				((CameraStubRtsp)realCameraDriver).setBitOptions(getBitOptions());

				((CameraStubRtspManualOverTcp)realCameraDriver)._bKeepConnectionUntilLogout = _bKeepConnectionUntilLogout;
				((CameraStubRtspManualOverTcp)realCameraDriver).setTrueHostInfo(HostInfo.getHostInfo(m_strUrlRoot, this.getClass()));
				if (((CameraStubRtspManualOverTcp)realCameraDriver).getImageBufferKiloBytes() < _iImageBufferKiloBytes) {
					((CameraStubRtspManualOverTcp)realCameraDriver).setImageBufferKiloBytes(_iImageBufferKiloBytes);
				}
				if (null != _strForceDescribePath) {
					((CameraStubRtspManualOverTcp)realCameraDriver).setForceDescribePath(_strForceDescribePath);
				}

			} else if ((strUrl.startsWith("rtsps:") || strUrl.startsWith("https:") || bIPv6 || bForceRtspManualDriver) && (strUrl.endsWith("?http") || strUrl.endsWith("&http"))) {
				CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic RTSP over HTTPS");
				String strHttpUrl = strUrl.substring(0, strUrl.length() - "?http".length());
				Ptr<String> ptrRtspManualOverHttpUsername = new Ptr<String>();
				Ptr<String> ptrRtspManualOverHttpPassword = new Ptr<String>();
				strHttpUrl = CameraStubRtsp.removeAuthFromUrl(strHttpUrl, ptrRtspManualOverHttpUsername, ptrRtspManualOverHttpPassword);
				realCameraDriver = new CameraStubRtspManualOverHttp(provider, strHttpUrl, ptrRtspManualOverHttpUsername.get(), ptrRtspManualOverHttpPassword.get());
				((CameraStubRtsp)realCameraDriver).setBitOptions(getBitOptions());

				((CameraStubRtspManualOverHttp)realCameraDriver)._bKeepConnectionUntilLogout = _bKeepConnectionUntilLogout;
				((CameraStubRtspManualOverHttp)realCameraDriver).setTrueHostInfo(HostInfo.getHostInfo(m_strUrlRoot, this.getClass()));
				if (((CameraStubRtspManualOverHttp)realCameraDriver).getImageBufferKiloBytes() < _iImageBufferKiloBytes) {
					((CameraStubRtspManualOverHttp)realCameraDriver).setImageBufferKiloBytes(_iImageBufferKiloBytes);
				}
			} else if (strUrl.endsWith(".mjpg") || strUrl.endsWith(".jpg") || strUrl.endsWith(".gif") || strUrl.endsWith(".png")){
				CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(" Generic URL (e.g. http://x.com/image.jpg)");
				realCameraDriver = new CameraGenericUrlImage(provider, strUrl, getUsername(), getPassword());
				((CameraGenericUrlImage)realCameraDriver).setBitOptions(getBitOptions());
			}
		}

		return realCameraDriver;
	}

	AudioStub.RecordOnlyDelegate getAudioBackChannelRecordPart(String strUrl) {
		AudioStub.RecordOnlyDelegate audioBackChannelRecordPart = null;

		if (strUrl.startsWith("rtsp://") && strUrl.endsWith("tcp")) {
			String strTcpUrl = strUrl.substring(0, strUrl.length() - "?tcp".length());
			Ptr<String> ptrAudioRtspTcpsUsername = new Ptr<String>();
			Ptr<String> ptrAudioRtspTcpsPassword = new Ptr<String>();
			strTcpUrl = CameraStubRtsp.removeAuthFromUrl(strTcpUrl, ptrAudioRtspTcpsUsername, ptrAudioRtspTcpsPassword);
			audioBackChannelRecordPart = new AudioRtspTcps.RecordPart(strTcpUrl, ptrAudioRtspTcpsUsername.get(), ptrAudioRtspTcpsPassword.get());
		} else if (strUrl.startsWith("rtsp://") && strUrl.endsWith("http")) {
			String strHttpUrl = strUrl.substring(0, strUrl.length() - "?http".length());
			Ptr<String> ptrAudioRtspHttpsUsername = new Ptr<String>();
			Ptr<String> ptrAudioRtspHttpsPassword = new Ptr<String>();
			strHttpUrl = CameraStubRtsp.removeAuthFromUrl(strHttpUrl, ptrAudioRtspHttpsUsername, ptrAudioRtspHttpsPassword);
			audioBackChannelRecordPart = new AudioRtspHttps.RecordPart(strHttpUrl, ptrAudioRtspHttpsUsername.get(), ptrAudioRtspHttpsPassword.get());
		}

		return audioBackChannelRecordPart;
	}

	/**
	 * Sent only when enabled in settings and the provider declares the capability.
	 */
	protected void sendWakeOnLanIfNeeded() {
		if (getWakeOnLanInfo()._bEnabled) {
			if (getProvider().hasCapability(CameraCapability.HAS_WAKE_ON_LAN)) {
				WebCamUtils.sendWakeOnLan(m_strUrlRoot, getWakeOnLanInfo()._strMacAddress);
			}
		}
	}

	/**
	 * Delegates first. Otherwise it snapshots the decoder under the lock, connects when none
	 * exists, then reads packets until a frame is returned, video is given up on, or the thread is
	 * interrupted. A failed connect can still end in a delegate frame through the forced manual
	 * driver. The finally block decides whether the connection survives.
	 */
	public Bitmap getBitmapRtspInternal(int iWidth, int iHeight, boolean bForeground, boolean bRetryEnabled) {
		Bitmap bmp = null;

		if (null != _realCameraDriver) {
			bmp = _realCameraDriver.getBitmap(iWidth, iHeight, bForeground);
		} else if (isNativeLoaded()) {
			long decoder;
			synchronized(_nativeLib) {
				_currThread = Thread.currentThread();
				decoder = _pDecoder.get();
			}

			// A decoder of 0 means this call opens a fresh connection; only then are P and B
			// frames skipped until the first frame decodes.
			boolean bKeyFramesOnly = (0 == decoder);
			try {
				//an existing connection is read from directly
				boolean bConnected = (0 != decoder);
				boolean bInitOutputAudio = false;
				if (!bConnected && !_currThread.isInterrupted()) {

					sendWakeOnLanIfNeeded();

					// Decided once per driver. Both branches set true, but only background requests
					// double the packet budget, with a floor of 200 (150 -> 300).
					if (null == _bIgnoreInitialNonKeyFrames) {
						if (!bForeground) {
							//background: try some more packets and ignore initial non-key frames for best image quality
							_bIgnoreInitialNonKeyFrames = true;
							_iPacketsBeforeGivingUpOnVideo = Math.max(200, _iPacketsBeforeGivingUpOnVideo*2);
						} else {
							_bIgnoreInitialNonKeyFrames = true;
						}
					}

					String strUrl = getRtspUrl(iWidth, iHeight, bForeground);
					if (null != strUrl) {
						// Any earlier delegate is torn down before a new one is chosen, so two
						// never coexist.
						discardRealCameraDriver();
						CameraInterface realCameraDriver = getRealCameraDriver(strUrl, _bForceRtspManualDriver);
						if (null != realCameraDriver) {
							bmp = realCameraDriver.getBitmap(iWidth, iHeight, bForeground);
							if (null != bmp) {
								_realCameraDriver = realCameraDriver;
								realCameraDriver = null;
							} else {
								// A delegate that returned no frame is disconnected, logged out
								// and discarded before the native path is tried.
								CameraUtils.disconnect(realCameraDriver, true, true);
								CameraUtils.logout(realCameraDriver);
								CameraUtils.discard(realCameraDriver);
								realCameraDriver = null;
							}
						}
						if (null == bmp && !WebCamUtils.isThreadCancelled()) {
							bInitOutputAudio = (strUrl.startsWith("rtsp://") && !strUrl.endsWith("tcp") && !strUrl.endsWith("http"));

							if (bInitOutputAudio) {
								_iPacketsBeforeGivingUpOnVideo = Math.max(200, _iPacketsBeforeGivingUpOnVideo*2);
								_bSupportsAudioBackChannel = false;
							}

							// Built once, and only when no explicit record part was given.
							if (null == _recordPart && _bSupportsAudioBackChannel && null == _audioBackChannelRecordPart) {
								_audioBackChannelRecordPart = getAudioBackChannelRecordPart(strUrl);
							}

							// Audio is not requested for background requests unless the connection
							// is kept until logout, and never when listening is disabled;
							// otherwise -1 is passed.
							int iPreferAudioStream = -1;
							if (!bForeground && !_bKeepConnectionUntilLogout) {
								iPreferAudioStream = NativeLib.PREFER_NO_STREAM;
							}
							if (_bDisableListenToCamera) {
								iPreferAudioStream = NativeLib.PREFER_NO_STREAM;
							}

							// The handle is published under the lock before connectContainer, so
							// unsynchronizedInterruptToStop on another thread can reach a
							// connection still being opened.
							decoder = _nativeLib.initContainerPath(strUrl, iWidth, iHeight, -1, iPreferAudioStream);

							synchronized(_nativeLib) {
								_pDecoder.set(decoder);
							}

							_nativeLib.setImageBufferKiloBytes(decoder, _iImageBufferKiloBytes);

							// Video waits for audio to drain only off plain rtsp URLs and when
							// quality is not preferred over speed.
							if (!bInitOutputAudio && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
								_nativeLib.setDelayVideoUntilAudioEmptied(decoder);
							}
							if (_bIgnoreInitialNonKeyFrames) {
								_nativeLib.setIgnoreInitialNonKeyFrames(decoder);
							}
							_nativeLib.setContainerDestVideoColorSpace(decoder, 3);
							_nativeLib.setMaxAnalyzeDurationMultiplier(decoder, _fMaxAnalyzeDurationMultiplier);
							if (_bForceHttp10) {
								_nativeLib.forceHttp10(decoder);
							}

							// A negative result or a missing video bit counts as failure. On
							// cancellation nothing is done here; bConnected stays false and the
							// finally block disconnects.
							int iConnect = _nativeLib.connectContainer(decoder);
							if (WebCamUtils.isThreadCancelled()) {
							} else if (iConnect < 0 || 0 == (iConnect & NativeLib.CONNECT_RESULT_BIT_VIDEO)) {
								disconnect();
								// For these three results on a tcp-suffixed URL, the custom
								// port-not-available status is recorded and the URL's port is
								// stored as the host's media port.
								if (iConnect == -901005 || iConnect == -901110 || iConnect == -901060) {
									if (strUrl.startsWith("rtsp") && strUrl.endsWith("tcp")) {
										WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, null);
										Ptr<Integer> ptrPort = new Ptr<Integer>();
										WebCamUtils.getHostAndPortFromUrl(strUrl, -1, null, ptrPort, null);
										HostInfo.getHostInfo(m_strUrlRoot, this.getClass())._iMediaPort = ptrPort.get().intValue();
									}
								} else if (iConnect == -826143872) {
									// This result is reported as HTTP status 401.
									WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
								} else {
									// Any other failure retries through the forced tunnelling
									// delegate. For URLs without a tcp or http suffix or an image
									// extension that yields null, and the call returns null.
									realCameraDriver = getRealCameraDriver(strUrl, true);
									if (null != realCameraDriver && !WebCamUtils.isThreadCancelled()) {
										bmp = realCameraDriver.getBitmap(iWidth, iHeight, bForeground);
										if (null == bmp) {
											CameraUtils.disconnect(realCameraDriver, true, true);
											CameraUtils.logout(realCameraDriver);
											CameraUtils.discard(realCameraDriver);
											realCameraDriver = null;
										} else {
											_realCameraDriver = realCameraDriver;
											realCameraDriver = null;
										}
									}
								}
							} else {
								// Clearing the last frame time keeps the throttle below from
								// skipping the first frame.
								_lastFrameMillis = 0;
								bConnected = true;
							}
						}
					}
				}

				if (bConnected) {
					int iFrameWithoutVideo = 0;
					// Only fresh background connections skip visible frames. When no skip is
					// set, up to 2 gray frames are discarded instead.
					int iTickleVisibleFrames = (bKeyFramesOnly && !bForeground)?_iSkipInitialVisibleFrames:0;
					int iFakeCheckForGrayFrame = (bKeyFramesOnly && !bForeground&& 0 == _iSkipInitialVisibleFrames)?2:0;
					while (0 != decoder && !_currThread.isInterrupted()) {
						// With the default budget, 150 consecutive packets without a decoded frame
						// end the loop.
						if (iFrameWithoutVideo >= _iPacketsBeforeGivingUpOnVideo) {
							Log.d(TAG, String.format("no video found after %1$d packets", iFrameWithoutVideo));
							break;
						}

						int iLen;

						iLen = _nativeLib.readNextPacket(decoder);

						// This read result triggers one reconnect; the recursive call passes
						// false, so there is at most one retry. This method's finally block still
						// runs after the return and applies its disconnect rule again.
						if (iLen == -9990032 && bRetryEnabled) {
							//retry once with a fresh connection
							disconnect();
							bmp = getBitmapRtspInternal(iWidth, iHeight, bForeground, false);
							return bmp;

						} else if (0 <= iLen) {
							int iAudioReady = _nativeLib.isAudioReady(decoder);
							boolean bVideoReady = _nativeLib.isVideoReady(decoder);
							if (0 < iAudioReady || bVideoReady) {

								// Drains all ready audio. It is played only while listening is
								// enabled, an audio sink exists and a frame came within 750 ms;
								// otherwise it is cleared so it does not pile up in the decoder.
								while (0 < iAudioReady & !_currThread.isInterrupted()) {
									if (!_bDisableListenToCamera && null != _audio && (System.currentTimeMillis() - _lastFrameMillis <= 750)) {
										//read all audio in a loop and play it all immediately

										if (null == _audioBuf) {
											// Capped at 8 KiB or the native maximum, whichever is
											// smaller, and set to native byte order for 16-bit
											// PCM.
											_audioBuf = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(Math.min(8*1024,_nativeLib.getMaxAudioBufLen()));
											_audioBuf.order(ByteOrder.nativeOrder());
										}
										_audioBuf.position(0);
										int iBufLen;
										byte[] audio = null;
										// A direct buffer with zero array offset is filled by
										// native code in place; otherwise through its backing
										// array.
										if (_audioBuf.isDirect() && 0 == _audioBuf.arrayOffset()) {
											iBufLen = _nativeLib.getDecodedAudioDirect(decoder, _audioBuf);
										} else {
											audio = _audioBuf.array();
											iBufLen = _nativeLib.getDecodedAudio(decoder, audio, audio.length);
										}

										// _audio is checked again under _audioLock before the
										// block is pushed.
										synchronized (_audioLock) {
											if (null != _audio) {
												((AudioPushBlocks)_audio).addPlaybackBlock(_audioBuf.array(), 0, iBufLen);
											}
										}

									} else {
										_nativeLib.clearDecodedAudio(decoder);
									}

									iAudioReady = _nativeLib.isAudioReady(decoder);
								}

								if (bVideoReady && !_currThread.isInterrupted()) {
									boolean bFrameDecodeFailed = false;
									// On a fresh connection only frames that are not P or B frames
									// are decoded until the first one succeeds.
									if (!bKeyFramesOnly || !_nativeLib.isContainerVideoFramePorB(decoder)) { 
										long lNow = System.currentTimeMillis();
										// Frames are skipped within 50 ms of the last returned
										// one, or within 100 ms while camera audio plays. Example:
										// last frame at 1000 and now 1070 skips with audio playing
										// and decodes without it. Stale video is skipped too.
										if (lNow - _lastFrameMillis < 50 || null != _audio && !_bDisableListenToCamera && lNow - _lastFrameMillis < 100) { 
										} else if (_nativeLib.isContainerVideoStale(decoder)) {
										} else {
											// 60*60*1000 is 3,600,000 ms; the bitmap is dropped
											// and rebuilt at the next frame's size.
											if (null != _bmpImage && _lBufCreationTime > 0 && System.currentTimeMillis() - _lBufCreationTime > 60 * 60 * 1000) {
												//reallocate the frame buffer once an hour
												_bmpImage = null;
												_lBufCreationTime = 0;

												System.gc();
											}
											if (null == _bmpImage) {
												int iVideoWidth = _nativeLib.getDecodedVideoWidth(decoder);
												int iVideoHeight = _nativeLib.getDecodedVideoHeight(decoder);
												// Example: 640x480 gives 614,400 bytes.
												_iBufSize = iVideoWidth*iVideoHeight*2; //RGB_565
												_bmpImage = Bitmap.createBitmap(iVideoWidth, iVideoHeight, Bitmap.Config.RGB_565);
												_lBufCreationTime = System.currentTimeMillis();
											}
											// The generation id changes only if the native call
											// wrote pixels. The bitmap is kept only if the data
											// fit, it changed, and the id is at most 162000.
											int iGenerationIdBefore = _bmpImage.getGenerationId();
											int iBufLen = _nativeLib.getDecodedVideoRGBBitmap(decoder, _bmpImage);
											int iGenerationIdAfter = _bmpImage.getGenerationId();
											if (0 < iBufLen) {
												bmp = _bmpImage;
												if (iBufLen <= _iBufSize && iGenerationIdBefore != iGenerationIdAfter && iGenerationIdBefore <= 162000) {
													//keep bitmap
												} else {
													//buffer outgrown, not updated or reused too often: allocate a new one for the next frame
													_bmpImage = null;
												}
												// Once a plain rtsp connection shows video, the
												// budget rises to 10000 so later reads on a kept
												// connection do not give up early.
												if (bKeyFramesOnly && bInitOutputAudio) {
													_iPacketsBeforeGivingUpOnVideo = 10000;
												}
												// Later frames in this loop may be P or B frames.
												bKeyFramesOnly = false;
												// Visible-frame skips are used up first, then up to
												// two gray frames; any other frame stamps the time
												// and ends the loop.
												if (0 < iTickleVisibleFrames && null != bmp) {
													iTickleVisibleFrames--;
												} else if (0 < iFakeCheckForGrayFrame && null != bmp && Mpeg4Utils.isFfmpegGray(bmp)) {
													iFakeCheckForGrayFrame--;
												} else {
													_lastFrameMillis = System.currentTimeMillis();
													break;
												}
											} else {
												// A zero or negative decode length leaves the
												// no-video counter running.
												bFrameDecodeFailed = true;
											}
										}
									}
									//a video packet restarts the count unless no frame could be decoded from it
									if (!bFrameDecodeFailed) {
										iFrameWithoutVideo = 0;
									}
								}
							}

						} else {
							// Any other negative read result ends the loop.
							break;
						}
						iFrameWithoutVideo++;

					}
				}
			} catch (Exception err) {
				Log.e(TAG, "get rtsp frame failed", err);
			} finally {

				// The connection stays open only after a delivered frame when keep-until-logout or
				// bForeground is set. After a failure it closes unless keep-until-logout is set
				// and the thread was interrupted.
				if (null != bmp && !Thread.currentThread().isInterrupted()) { 
					if (!_bKeepConnectionUntilLogout && !bForeground) {
						disconnect(); 
					}

				} else if (!_bKeepConnectionUntilLogout || !Thread.currentThread().isInterrupted()) { 
					disconnect();
				}

				// Cleared under the lock so no stale thread remains recorded after the call.
				synchronized(_nativeLib) {
					_currThread = null;
				}
			}
		}

		return bmp;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Public entry point; allows the single reconnect retry.
		return getBitmapRtspInternal(iWidth, iHeight, bForeground, true);
	}

	/**
	 * Reads the handle without the lock.
	 */
	boolean wasConnected() {
		return 0 != _pDecoder.get();
	}

	/**
	 * Tears down the delegate, then closes and frees the native container under the lock. Setting
	 * 0 makes repeated calls harmless. The lost-focus count is reset for the next connection.
	 */
	void disconnect() {
		discardRealCameraDriver();

		synchronized(_nativeLib) {
			long decoder = _pDecoder.get();
			if (0 !=  decoder) {
				_nativeLib.disconnectContainer(decoder);
				_nativeLib.deallocContainer(decoder);
				_pDecoder.set(0L);
			}
		}

		_iLostFocusCount = 0;
	}

	volatile Thread _currThread;

	/**
	 * Order is lostFocus, logout, discard; the field is cleared so forwarding stops.
	 */
	void discardRealCameraDriver() {
		if (null != _realCameraDriver) {
			_realCameraDriver.lostFocus();
			_realCameraDriver.logout();
			_realCameraDriver.discard();
			_realCameraDriver = null;
		}		
	}

	/**
	 * With a delegate only the delegate is told. Otherwise the connection closes at once, or on
	 * the second call when kept until logout: the first call raises the count to 1 and returns.
	 */
	@Override
	public void lostFocus() {
		if (null != _realCameraDriver) {
			_realCameraDriver.lostFocus();
		} else {
			// The count rises only when the connection is kept, because || short-circuits.
			boolean bDisconnect = !_bKeepConnectionUntilLogout || ++_iLostFocusCount >= 2;
			if (bDisconnect) {
				disconnect();
				super.lostFocus();
			}
		}
	}

	/**
	 * With a delegate only its logout is called; the delegate itself stays in place until a
	 * disconnect or discard.
	 */
	@Override
	public void logout() {
		if (null != _realCameraDriver) {
			_realCameraDriver.logout();
		} else {
			disconnect();
			super.logout();
		}
	}

	/**
	 * Same teardown as disconnect, without the lost-focus reset, followed by the superclass
	 * discard.
	 */
	@Override
	public void discard() {
		discardRealCameraDriver();

		synchronized(_nativeLib) {
			long decoder = _pDecoder.get();
			if (null != _nativeLib && 0 != decoder) {
				_nativeLib.disconnectContainer(decoder);
				_nativeLib.deallocContainer(decoder);
				_pDecoder.set(0L);
			}
		}

		super.discard();
	}
	
	@Override
	public void unsynchronizedInterruptToStop(int iWaitDel) {
		// A zero wait always interrupts; otherwise kept connections are not interrupted.
		// Interruption goes to the native container under the lock, so it can end a blocking
		// connect or read.
		boolean bNeedInterrupt = (0 == iWaitDel) || !_bKeepConnectionUntilLogout;
		if (bNeedInterrupt) {
			synchronized(_nativeLib) {
				long decoder = _pDecoder.get();
				if (0 != decoder) {
					_nativeLib.interruptToStopContainer(decoder);
				}
			}
		}
	}

	/**
	 * Tunnelling delegates first receive the record part and back-channel flag, then create the
	 * audio themselves. Natively, a PCM 16-bit sink is made only while a decoder exists, with this
	 * driver as record delegate, so back-channel calls reach the methods below.
	 */
	@Override
	public AudioStub createAudio() {
		if (null != _realCameraDriver) {
			if (_realCameraDriver instanceof CameraStubRtspManualOverTcp) {
				if (null != _recordPart) {
					((CameraStubRtspManualOverTcp)_realCameraDriver).setRecordOnlyDelegate(_recordPart);
				}
				((CameraStubRtspManualOverTcp)_realCameraDriver).setSupportsAudioBackChannel(_bSupportsAudioBackChannel);
			} else if (_realCameraDriver instanceof CameraStubRtspManualOverHttp) {
				if (null != _recordPart) {
					((CameraStubRtspManualOverHttp)_realCameraDriver).setRecordOnlyDelegate(_recordPart);
				}
				((CameraStubRtspManualOverHttp)_realCameraDriver).setSupportsAudioBackChannel(_bSupportsAudioBackChannel);
			}
			return _realCameraDriver.createAudio();
		} else if (_bDisableListenToCamera) {
			return null;
		} else {
			synchronized(_nativeLib) {
				AudioPushBlocks audio = null;
				if (0 != _pDecoder.get()) {
					int iAudioBufLen = Math.min(8*1024,_nativeLib.getMaxAudioBufLen());
					audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, iAudioBufLen);
					audio.setRecordOnlyDelegate(this);
				}
				return audio;
			}
		}
	}

	/**
	 * Microphone and speaker calls go to the delegate when one exists, else to the superclass.
	 */
	@Override
	public boolean isMicrophoneOn() {
		if (null != _realCameraDriver) {
			return (_realCameraDriver.isMicrophoneOn());
		} else {
			return super.isMicrophoneOn();
		}
	}
	@Override
	public void turnMicrophoneOn(AudioPlaybackListener audioPlaybackListener) {
		if (null != _realCameraDriver) {
			_realCameraDriver.turnMicrophoneOn(audioPlaybackListener);
		} else {
			super.turnMicrophoneOn(audioPlaybackListener);
		}
	}
	@Override
	public void turnMicrophoneOff() {
		if (null != _realCameraDriver) {
			_realCameraDriver.turnMicrophoneOff();
		} else {
			super.turnMicrophoneOff();
		}
	}
	@Override
	public boolean isSpeakerOn() {
		if (null != _realCameraDriver) {
			return _realCameraDriver.isSpeakerOn();
		} else {
			return super.isSpeakerOn();
		}
	}
	@Override
	public void turnSpeakerOn(AudioRecordListener audioRecordListener) {
		if (null != _realCameraDriver) {
			_realCameraDriver.turnSpeakerOn(audioRecordListener);
		} else {
			super.turnSpeakerOn(audioRecordListener);
		}
	}
	@Override
	public void turnSpeakerOff() {
		if (null != _realCameraDriver) {
			_realCameraDriver.turnSpeakerOff();
		} else {
			super.turnSpeakerOff();
		}
	}







	/**
	 * An explicit record part takes precedence over the one built from the URL.
	 */
	@Override
	public void recordAudioInitialize(AudioStub audio) {
		AudioStub.RecordOnlyDelegate recordPart = null;
		if (null != _recordPart) {
			recordPart = _recordPart;
		} else if (null != _audioBackChannelRecordPart) {
			recordPart = _audioBackChannelRecordPart;
		}		
		if (null != recordPart) {
			recordPart.recordAudioInitialize(audio);
		}
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		AudioStub.RecordOnlyDelegate recordPart = null;
		if (null != _recordPart) {
			recordPart = _recordPart;
		} else if (null != _audioBackChannelRecordPart) {
			recordPart = _audioBackChannelRecordPart;
		}		
		if (null != recordPart) {
			return recordPart.recordSocketPlay();
		} else {
			return false;
		}
	}

	@Override
	public void recordSocketStop() {
		AudioStub.RecordOnlyDelegate recordPart = null;
		if (null != _recordPart) {
			recordPart = _recordPart;
		} else if (null != _audioBackChannelRecordPart) {
			recordPart = _audioBackChannelRecordPart;
		}		
		if (null != recordPart) {
			recordPart.recordSocketStop();
		}
	}

	/**
	 * Only the explicit record part is disposed and cleared; the URL-built back-channel part
	 * stays.
	 */
	@Override
	public void recordAudioDispose() {
		if (null != _recordPart) {
			_recordPart.recordAudioDispose();
			_recordPart = null;
		}		
	}







	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		// Probes the default RTSP port, 554.
		return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, true, true, false);
	}





}
