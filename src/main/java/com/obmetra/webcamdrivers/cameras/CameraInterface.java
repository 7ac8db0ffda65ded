/*
 * Defines the contract every camera driver meets and an abstract base, Stub, that supplies
 * defaults so drivers override only what their hardware supports. The Stub constructor normalises
 * the URL root and percent-encodes the credentials once, and getters then return the cached
 * results. Microphone and speaker share one lazily created AudioStub, guarded by _audioLock, and
 * it is released only when both directions are off. Stub registers itself as the audio listener
 * and forwards each event to the caller's listener before shutting that direction down. Pan, zoom
 * and extra-button presses run as a key-down followed by a key-up only when the down succeeded,
 * and the PTZ timing helpers must run in the order downCmdStart, downCmdEnd, upCmdStart.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.impl.AudioFfmpeg;
import com.obmetra.webcamdrivers.cameras.impl.AudioRtspHttps;

import java.util.HashMap;
import java.util.Map;

public interface CameraInterface {
	public static final String TAG = CameraInterface.class.getName();

	public static final byte END_MARKER[] = "--mybo".getBytes();
	/**
	 * These two bytes are the standard JPEG end-of-image marker, the counterpart of the
	 * start-of-image sequence declared next.
	 */
	public static final byte END_MARKER_BINARY[] = { (byte)0xff, (byte)0xd9 };
	public static final byte JPEG_START[] = { (byte)0xff, (byte)0xd8, (byte)0xff };
	public static final byte END_MARKER_NONE[] = { };

	public static enum ZOOM {
		IN, OUT
	}

	public static abstract class Stub implements CameraInterface, AudioPlaybackListener, AudioRecordListener {

	    CameraProviderInterface m_provider;
	    String m_strUsername;
	    String m_strPassword;
	    String _strUsernameUrlEncoded;
	    String _strPasswordUrlEncoded;
	    ScaleState m_scaleState;
		protected String m_strUrlRoot;
		/**
		 * Cache for getUrlRoot, built on first use and cleared by setCamInstance so the next call
		 * rebuilds it for the new instance.
		 */
		protected String m_strCamHash;
		protected String m_strCamInstance;
		/**
		 * One object carries both playback (microphone) and record (speaker); it is created,
		 * shared and dropped only under _audioLock.
		 */
		protected AudioStub _audio;
		AudioPlaybackListener _playbackListener;
		AudioRecordListener _recordListener;
	    long m_bitOptions;
	    HashMap<String, String> _portOverrides;

		WakeOnLanInfo _wakeOnLanInfo;

	    WebCamUtils.RotateMirror _rotateMirror;

	    public Stub(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
	    	this(provider, strUrlRoot, strUsername, strPassword, 1);
	    }

	    /**
	     * The shorter constructor passes 1 as the scale value; the credentials are encoded here,
	     * so later changes to encoding rules affect only new instances.
	     */
	    public Stub(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword, int scaleStateValue) {
	    	m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
	        m_provider = provider;
	        m_strUsername = strUsername;
	        m_strPassword = strPassword;
	        _strUsernameUrlEncoded = encodeUsernamePassword(strUsername);
	        _strPasswordUrlEncoded = encodeUsernamePassword(strPassword);
	        m_scaleState = new ScaleState(scaleStateValue);
	        m_bitOptions = PerCameraBitOptions.DEFAULT_OPTIONS;
	        _portOverrides = new HashMap<String, String>();
	        _wakeOnLanInfo = new WakeOnLanInfo();
	        _rotateMirror = new WebCamUtils.RotateMirror(0, false);
	        _audioLock = System.currentTimeMillis();
	    }

	    public Stub(CameraProviderInterface provider, String strUsername, String strPassword, int scaleStateValue) {
	    	this(provider, null, strUsername, strPassword, scaleStateValue);
	    }

	    @Override
	    public CameraProviderInterface getProvider() {
	        return m_provider;
	    }

		@Override
		public String getUrlRoot() {
			if (m_strCamHash == null) {
				if (m_provider.hasCapability(CameraCapability.HAS_MULTIPLE_CAMS) && m_provider.isDvr()) {
					m_strCamHash = m_strUrlRoot + "/" + getCamInstance();
				} else {
					m_strCamHash = m_strUrlRoot;
				}
			}
			return m_strCamHash;
		}

		@Override
	    public String getUrlWebAdmin() {
			return m_strUrlRoot + "/";
	    }

		@Override
	    public boolean hasCapability(int capability) {
	        return m_provider.hasCapability(capability);
	    }

		@Override
	    public String getUsername() {
	    	return m_strUsername;
	    }
		@Override
	    public String getPassword() {
	        return m_strPassword;
	    }

		/**
		 * Percent-encodes only the listed punctuation; letters, digits, characters such as '-',
		 * '.', '_', '*', '(' and ')' and non-ASCII text pass through unchanged, so "a b@c" becomes
		 * "a%20b%40c".
		 */
		static void encodeUrlQueryParameterValueChar(StringBuilder strResult, char ch) {
			switch (ch) {
				case ' ':	strResult.append("%20"); break;
				case '!':	strResult.append("%21"); break;
				case '"':	strResult.append("%22"); break;
				case '#':	strResult.append("%23"); break;
				case '$':	strResult.append("%24"); break;
				case '%':	strResult.append("%25"); break;
				case '&':	strResult.append("%26"); break;
				case ',':	strResult.append("%2C"); break;
				case '+':	strResult.append("%2B"); break;
				case '/':	strResult.append("%2F"); break;
				case ':':	strResult.append("%3A"); break;
				case ';':	strResult.append("%3B"); break;
				case '<':	strResult.append("%3C"); break;
				case '=':	strResult.append("%3D"); break;
				case '>':	strResult.append("%3E"); break;
				case '?':	strResult.append("%3F"); break;
				case '@':	strResult.append("%40"); break;
				case '[':	strResult.append("%5B"); break;
				case '\\':	strResult.append("%5C"); break;
				case ']':	strResult.append("%5D"); break;
				case '^':	strResult.append("%5E"); break;
				case '`':	strResult.append("%60"); break;
				case '{':	strResult.append("%7B"); break;
				case '|':	strResult.append("%7C"); break;
				case '}':	strResult.append("%7D"); break;
				case '~':	strResult.append("%7E"); break;
			  default:		strResult.append(ch); break;
			}
		}

		/**
		 * A null input yields null rather than an empty string, so callers of the
		 * encoded-credential getters can see null.
		 */
		public static String encodeUrlQueryParameterValue(String strToEncode) {
			if (strToEncode == null) {
				return null;
			}
			StringBuilder strResult = new StringBuilder();
			for (int i = 0; i < strToEncode.length(); i++) {
				char ch = strToEncode.charAt(i);
				encodeUrlQueryParameterValueChar(strResult, ch);
			}
			return strResult.toString();
		}
		public String encodeUsernamePassword(String strUsernamePassword) {
			return encodeUrlQueryParameterValue(strUsernamePassword);
		}

	    @Override
	    public String getUsernameUrlEncoded() {
	        return _strUsernameUrlEncoded;
	    }
	    @Override
	    public String getPasswordUrlEncoded() {
	        return _strPasswordUrlEncoded;
	    }

		@Override
	    public boolean pan(PanDirection panDirection) {
			// The up half is sent only after a successful down; with the base no-op down, pan
			// returns false unless a subclass overrides panKeyDown.
			boolean bResult = panKeyDown(panDirection);
			if (bResult) {
				panKeyUp(panDirection);
	    	}
	    	return bResult;
	    }

		@Override
	    public boolean panKeyDown(PanDirection panDirection) {
			return false;
		}
		@Override
		public boolean panKeyUp(PanDirection panDirection) {
			return false;
		}

		@Override
		public boolean gotoHomePosition() {
			return false;
		}

		@Override
		public boolean gotoPreset(int nPreset) {
			return false;
		}

		@Override
		public String getCamInstance() {
			// A null or empty instance falls back to "1", which is also what getUrlRoot appends
			// for multi-camera DVRs.
			if (m_strCamInstance == null || m_strCamInstance.length() == 0) {
				return "1";
			}
			return m_strCamInstance;
		}

		@Override
		public void setCamInstance(String strCamInstance) {
			m_strCamInstance = strCamInstance;
			m_strCamHash = null;
		}

		@Override
		public boolean setPreset(int nPreset) {
			// Not implemented on base class.
			return false;
		}

		@Override
		public void set2faCode(String strCode) {
			// Not implemented on base class.
		}

		@Override
		public boolean isBackgroundForegroundBitmapMethodsDifferent() {
			return false;
		}

	    @Override
	    public ScaleState getScaleState() {
	    	return m_scaleState;
	    }

		@Override
		public boolean zoom(ZOOM zoom) {
			boolean bResult = zoomKeyDown(zoom);
			if (bResult) {
				zoomKeyUp(zoom);
	    	}
	    	return bResult;
		}

		@Override
	    public boolean zoomKeyDown(ZOOM zoom) {
			return false;
		}
		@Override
		public boolean zoomKeyUp(ZOOM zoom) {
			return false;
		}

		@Override
		public AudioStub createAudio() {
			return null;
		}

		/**
		 * Monitor for every read-modify-write of _audio; the constructor assigns it a boxed time
		 * value and later code only synchronizes on it, never reassigns it.
		 */
		protected Long _audioLock;

		@Override
		public boolean isMicrophoneOn() {
			return _audio != null && _audio.isPlaybackOn();
		}

		@Override
		public void turnMicrophoneOn(final AudioPlaybackListener playbackListener) {
			boolean bFailed = false;
			synchronized (_audioLock) {
				try {
					// The audio object is reused when the speaker already created it, so both
					// directions run on the same stream.
					if (_audio == null)
						_audio = createAudio();
					if (_audio != null) {
						if (isOptionSet(PerCameraBitOptions.FULL_DUPLEX_AUDIO)) {	// Full duplex only if requested.
							_audio.setFullDuplex();
						}
						// The listener is stored before startPlayback(this) so that any callback
						// the audio object makes during or after start reaches it through
						// playbackFailed or playbackStopped.
						_playbackListener = playbackListener;
						_audio.startPlayback(this);
					}
				} catch (Exception away) {
					Log.e(this.getClass().getSimpleName(), "turnMicrophoneOn exceptioned", away);
					bFailed = true;
				}
			}
			// The listener hears of failure when no audio object exists or starting it threw.
			if (_audio == null || bFailed) {
				if (playbackListener != null) {
					playbackListener.playbackFailed();
				}
			}
		}

		@Override
		public void turnMicrophoneOff() {
			synchronized (_audioLock) {
				if (_audio != null) {
					// After stopping playback the shared object is dropped only when recording is
					// also off, so turning the microphone off leaves a running speaker intact.
					_audio.stopPlayback();
					if (!_audio.isPlaybackOn() && !_audio.isRecordOn()) {
						_audio = null;
					}
					_playbackListener = null;
				}
			}
		}

		@Override
		public boolean isSpeakerOn() {
			return _audio != null && _audio.isRecordOn();
		}

		@Override
		public void turnSpeakerOn(AudioRecordListener recordListener) {
			boolean bFailed = false;
			synchronized (_audioLock) {
				try {
					if (_audio == null)
						_audio = createAudio();
					if (_audio != null) {
						if (isOptionSet(PerCameraBitOptions.FULL_DUPLEX_AUDIO)) {	// Full duplex only if requested.
							_audio.setFullDuplex();
						}
						_recordListener = recordListener;
						_audio.startRecord(this);
					}
				} catch (Exception away) {
					Log.e(this.getClass().getSimpleName(), "turnSpeakerOn exceptioned", away);
					bFailed = true;
				}
			}
			// Same rule as for the microphone: a null createAudio result or an exception during
			// start is reported to the caller's listener as recordFailed.
			if (_audio == null || bFailed) {
				if (recordListener != null) {
					recordListener.recordFailed();
				}
			}
		}

		@Override
		public void turnSpeakerOff() {
			synchronized (_audioLock) {
				if (_audio != null) {
					// Mirror of turnMicrophoneOff: stop only recording and keep the object while
					// playback is still running.
					_audio.stopRecord();
					if (!_audio.isPlaybackOn() && !_audio.isRecordOn()) {
						_audio = null;
					}
					_recordListener = null;
				}
			}
		}

		@Override
	    public boolean isOptionSet(long optionLong) {
	    	return PerCameraBitOptions.isOptionSet(m_bitOptions, optionLong);
	    }

		@Override
	    public void unsynchronizedInterruptToStop(int nMethod) {
	    }

		@Override
		public void logout() {
		}

	    @Override
	    public void discard() {
	    }

		/**
		 * Timestamp shared by the PTZ timing helpers; downCmdEnd may push it into the future or
		 * zero it.
		 */
		long _lStartPtz;

		/**
		 * Call before sending a PTZ key-down command so downCmdEnd can measure how long the
		 * request took.
		 */
		protected void downCmdStart() {
			_lStartPtz = System.currentTimeMillis();
		}
		protected void downCmdEnd(boolean bExpectCommandExecution) {
			final long lNow = System.currentTimeMillis();
			if (bExpectCommandExecution) {
				// Set start time to (now + previous time) but after faking that it took only 75% as long to do.
				final long lCmdSpeedupMs = (lNow - _lStartPtz) * 3 / 4;
				_lStartPtz = lNow + lCmdSpeedupMs;
			} else {
				_lStartPtz = 0;	// Cause immediate finish on up command.
			}
		}
		/**
		 * Sleeps so the move lasts about nPtzMaxTime ms after the adjusted start. With 500 ms and
		 * an elapsed time of 100 ms it sleeps 400 ms; with a negative elapsed time it sleeps the
		 * full 500; from 450 ms on, or when the start was zeroed, it does not sleep.
		 */
		protected void upCmdStart(int nPtzMaxTime) {
			final long lNow = System.currentTimeMillis();
			final long lElapsed = lNow - _lStartPtz;
			// If has already taken longer than nPtzMaxTime then don't need to wait any longer.
			if (lElapsed < nPtzMaxTime - 50 && !WebCamUtils.isThreadCancelled()) {
				final long nStopSleepTime = lElapsed > 0 ? nPtzMaxTime - lElapsed : nPtzMaxTime;
				ThreadUtils.sleep(nStopSleepTime);
			}
		}

		/**
		 * Each enabled flag accepts its matching protocol detected on the port; only when all
		 * three flags are false does any successful TCP connection count.
		 */
		public static boolean canConnectStatic(NetworkUtils.TcpPortProbeInfo portProbeInfo, int nTcpPort, boolean bHttp, boolean bRtsp, boolean bOthersTcp) {
			NetworkUtils.TcpProtocolProbeInfo tcpInfo = portProbeInfo.tcpProbePort(nTcpPort);
			if (bHttp && (tcpInfo.isHttp() || tcpInfo.isRtspOverHttp())) {
				return true;
			}
			if (bRtsp && tcpInfo.isRtspOverTcpUdp()) {
				return true;
			}
			if (bOthersTcp && tcpInfo.isBinary()) {
				return true;
			}
			if (!bHttp && !bRtsp && !bOthersTcp) {
				return tcpInfo.canConnect();
			}
			return false;
		}
	    /**
	     * The port actually probed is the one in the URL root if present, otherwise nTcpPort.
	     */
	    protected boolean canConnectPort(NetworkUtils.TcpPortProbeInfo portProbeInfo, int nTcpPort, boolean bHttp, boolean bRtsp, boolean bOthersTcp) {
	    	boolean bResult = false;
			Ptr<Integer> pnTcpPort = new Ptr<Integer>();
	    	// Url has port that overrides default port.
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, nTcpPort, null, pnTcpPort, null);
			CameraProviderInterface provider = getProvider();
			if (!bOthersTcp) {
				if (provider.getProtocol() == CameraProviderInterface.PROTOCOL.CUSTOM_PORT) {
					// Custom port protocols whose default port isn't HTTP/HTTPS/RTSP also accept binary.
					int nDefaultTcpPort = provider.getDefaultPort();
					// For example, a custom-port provider whose default port is 8000 also counts a
					// binary response as a successful connection.
					if (nDefaultTcpPort != 80 && nDefaultTcpPort != 443 && nDefaultTcpPort != 554) {
						bOthersTcp = true;
					}
				}
			}
			if (canConnectStatic(portProbeInfo, pnTcpPort.get(), bHttp, bRtsp, bOthersTcp)) {
				bResult = true;
			}
			return bResult;
	    }
		@Override
	    public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbeInfo) {
			// The base implementation probes only for HTTP, or RTSP over HTTP, on the URL's port.
			return canConnectPort(portProbeInfo, -1, true, false, false);
		}

		@Override
		public boolean needsPossibleDeinterlace() {
			return false;
		}

		@Override
		public void setPortOverrides(Map<String, String> portOverrides) {
			if (portOverrides != null) {
				// The map is copied, so later changes by the caller do not affect this camera; a
				// null argument keeps the existing overrides.
				_portOverrides = new HashMap<String, String>(portOverrides);
			}
		}

		@Override
		public HashMap<String, String> getPortOverrides() {
			return _portOverrides;
		}

		@Override
		public WakeOnLanInfo getWakeOnLanInfo() {
			return _wakeOnLanInfo;
		}

		@Override
		public void setWakeOnLanInfo(WakeOnLanInfo wakeOnLanInfo) {
			_wakeOnLanInfo = wakeOnLanInfo;
		}

		@Override
		public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
	    	return WebCamUtils.TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST;
		}

		@Override
		public long getBitOptions() {
			return m_bitOptions;
		}

		@Override
		public void setBitOptions(long optionBits) {
			// Rotation and mirroring are derived here from the bits, so options must be set
			// through this method for getRotateMirror to stay in step.
			m_bitOptions = optionBits;
		    int nRotate = PerCameraBitOptions.getRotateOption(m_bitOptions);
		    boolean bMirror = PerCameraBitOptions.isOptionSet(m_bitOptions, PerCameraBitOptions.MIRROR_VIDEO_LR);
		    _rotateMirror = new WebCamUtils.RotateMirror(nRotate, bMirror);
		}

		@Override
		public WebCamUtils.RotateMirror getRotateMirror() {
			return _rotateMirror;
		}

		@Override
		public void playbackFailed() {
			// Stub is the listener handed to the audio object; it notifies the caller first,
			// because turnMicrophoneOff clears _playbackListener.
			if (_playbackListener != null) {
				_playbackListener.playbackFailed();
			}
			turnMicrophoneOff();
		}

		@Override
		public void playbackStopped() {
			if (_playbackListener != null) {
				_playbackListener.playbackStopped();
			}
			turnMicrophoneOff();
		}

		@Override
		public void recordFailed() {
			// Forwards to the speaker's listener before turnSpeakerOff clears it and possibly
			// drops the shared audio object.
			if (_recordListener != null) {
				_recordListener.recordFailed();
			}
			turnSpeakerOff();
		}

		@Override
		public void recordStopped() {
			if (_recordListener != null) {
				_recordListener.recordStopped();
			}
			turnSpeakerOff();
		}

		@Override
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nSequence) {
			return null;
		}

		@Override
		public String getExtraButtonDescription(Context context, ExtraButtons.EXTRA_LABEL extraLabel) {
			// Unlike the other extra-button defaults, this dereferences extraLabel and takes the
			// text from the label itself.
			return extraLabel.getDescription(context);
		}

		@Override
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
			return false;
		}
		@Override
		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
			return false;
		}
		@Override
		public boolean extraButton(ExtraButtons.EXTRA_LABEL extraLabel) {
			// Same down-then-up pattern as pan and zoom; the base key-down returns false, so
			// nothing is sent by default.
			boolean bResult = extraButtonKeyDown(extraLabel);
			if (bResult) {
				extraButtonKeyUp(extraLabel);
	    	}
	    	return bResult;
		}
		@Override
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
			return null;
		}

		@Override
		public void lostFocus() {
		}

		@Override
		public boolean setRelay(int iRelay, boolean bOn) {
			return false;
		}

		/** Returns the last video frame decoded by an ffmpeg audio stream, if it retrieves video.
		 * Calls lostFocus() when a frame was obtained.
		 */
		public Bitmap getLastFrameFromAudioFfmpeg() {
			Bitmap bitmap = null;
			// The unlocked null test skips taking the lock when no audio exists; the condition
			// inside is checked again once the lock is held.
			if (_audio != null) {
				synchronized (_audioLock) {
					// Re-check under the lock.
					if (_audio != null && _audio instanceof AudioFfmpeg && ((AudioFfmpeg)_audio).getRetrieveVideo()) {
						bitmap = ((AudioFfmpeg)_audio).getLastVideoFrame();
						if (bitmap != null) {
							if (WebCamUtils.isThreadCancelled()) {
								return null;
							}
							// The 250 ms and 500 ms sleeps run while holding _audioLock, so
							// microphone and speaker calls on other threads wait for them.
							ThreadUtils.sleep(250);
						} else {
							// When audio retrieves no video, sleep and check again one more time.
							if (WebCamUtils.isThreadCancelled()) {
								return null;
							}
							ThreadUtils.sleep(500);
							bitmap = ((AudioFfmpeg)_audio).getLastVideoFrame();
							if (bitmap == null) {
								// If no current frame appears even after the retry, the last good
								// frame is used, so a stale image can be returned.
								bitmap = ((AudioFfmpeg)_audio).getLastGoodVideoFrame();
							}
						}
						if (bitmap != null) {
							lostFocus();
						}
					}
				}
			}
			return bitmap;
		}

		/** Resets the paths of the current ffmpeg or RTSP-over-HTTPS audio stream, if any. */
		public void resetAudioPathsFfmpeg() {
			if (_audio != null) {
				synchronized (_audioLock) {
					// Only the ffmpeg and RTSP-over-HTTPS audio types support path resets; any
					// other audio type is left untouched.
					if (_audio != null && _audio instanceof AudioFfmpeg) {
						((AudioFfmpeg)_audio).resetPaths();
					} else if (_audio != null && _audio instanceof AudioRtspHttps) {
						((AudioRtspHttps)_audio).resetPaths();
					}
				}
			}
		}
	}

    public CameraProviderInterface getProvider();

    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nSequence);

    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel);
    public String getExtraButtonDescription(Context context, ExtraButtons.EXTRA_LABEL extraButton);
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButton);
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraButton);
    public boolean extraButton(ExtraButtons.EXTRA_LABEL extraButton);

    public void lostFocus();

    public String getUrlRoot();
    public String getUrlWebAdmin();
    public boolean hasCapability(int capability);

    public String getUsername();
    public String getPassword();

    public String getUsernameUrlEncoded();
    public String getPasswordUrlEncoded();

	public boolean needsPossibleDeinterlace();
	public boolean isBackgroundForegroundBitmapMethodsDifferent();

    public ScaleState getScaleState();

    public String getCamInstance();
    public void setCamInstance(String strCamInstance);

	public boolean pan(PanDirection panDirection);
    public boolean panKeyDown(PanDirection panDirection);
    public boolean panKeyUp(PanDirection panDirection);
    public boolean gotoHomePosition();
    public boolean gotoPreset(int nPreset);

    public boolean zoom(ZOOM zoom);
    public boolean zoomKeyDown(ZOOM zoom);
    public boolean zoomKeyUp(ZOOM zoom);

	public boolean setRelay(int iRelay, boolean bOn);

    public boolean setPreset(int nPreset);

    public void set2faCode(String strCode);

	public AudioStub createAudio();
	public boolean isMicrophoneOn();
	public void turnMicrophoneOn(final AudioPlaybackListener listener);
	public void turnMicrophoneOff();
	public boolean isSpeakerOn();
	public void turnSpeakerOn(AudioRecordListener listener);
	public void turnSpeakerOff();

    public boolean isOptionSet(long optionBits);
    public long getBitOptions();
	public void setBitOptions(long optionBits);

    public void setPortOverrides(Map<String, String> portOverrides);
    public HashMap<String, String> getPortOverrides();

    public WakeOnLanInfo getWakeOnLanInfo();
    public void setWakeOnLanInfo(WakeOnLanInfo wakeOnLanInfo);

    // Runtime: rotate.
    public WebCamUtils.RotateMirror getRotateMirror();

	/**
	 * Stub does not implement this, so every concrete camera must supply its own frame grab;
	 * bForeground matters only where isBackgroundForegroundBitmapMethodsDifferent returns true.
	 */
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground);

    /**
     * The Stub version does nothing, so drivers that block on network calls must override it to
     * support being stopped from another thread.
     */
    public void unsynchronizedInterruptToStop(int nMethod);

	public void logout();

    public void discard();

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbeInfo);
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType();
}
