/*
 * Drives a network pan/tilt camera through two channels: HTTP CGI requests for snapshots, PTZ,
 * presets, motion detection and infrared light, and a binary TCP connection on the camera's media
 * port for live video and two-way audio. getBitmap opens that socket on demand, logs in with a
 * packet from getLoginPacket, and reads framed packets through getPacket. Video frames are
 * decoded, and audio packets are pushed to the playback object made by createAudio. Microphone
 * audio goes out on the same socket through recordSocketPlay. lostFocus closes the socket and
 * resets the per-connection flags. If the first streaming attempt yields no frame, the driver
 * switches to HTTP snapshots and stays there.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraFoscam9821 extends CameraStubMpeg4 implements AudioStub.RecordOnlyDelegate {
	
	public static final String CAMERA_FOSCAM_9821 = "Foscam FI9821";
	public static final String CAMERA_7LINKS_IPC260 = "7Links IPC-260";
	public static final String CAMERA_FOSCAM_9802W = "Foscam FI9802W";
	
	/**
	 * Maps one other make and model onto the first of this driver's model names, so that camera is
	 * handled by this class.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("Smartteck", "Smartteck ST985x", CAMERA_FOSCAM_9821),
		};
	}
	
	/**
	 * Declares a single port override called "MEDIA"; getMediaPort prefers it over the port the
	 * camera reports.
	 */
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		public boolean isDvr() {
			return false;
		}
		public int getPortOverrideCount() {
			return 1;
		}
		public String getPortOverrideName(int what) {
			return "MEDIA";
		}
		public String getComment() {
			// The default of 4 named here matches the fallback that setStreamIfNeeded passes to
			// StringUtils.toint.
			return "Must open Media Port for audio. Lower framerate if audio stutters. " +
				"Enter stream number in Ch.# field (default=4).";
		}
	};
			  
	static final int CAPABILITIES = 53535;
	static final byte[] AUDIO_HEADER = new byte[] { 6,0,0,0,0x46,0x4f,0x53,0x43,
		(byte)0xc4,3,0,0,(byte)0xc0,3,0,0,
	};
	/**
	 * One outgoing talk block holds 960 bytes: 480 16-bit mono samples, which is 60 ms at the 8000
	 * Hz rate used by recordSocketPlay. AUDIO_HEADER is written in front of each block.
	 */
	static final int AUDIO_BYTE_SIZE = 960;

	/**
	 * Cached media port. A value of 0 or less means it is unknown, so getMediaPort queries the
	 * camera again.
	 */
	int _iMediaPort;
	/**
	 * The one streaming socket. Video, audio playback, the listen packets and the talk audio all
	 * share it, and a null value means no stream is open.
	 */
	Socket _sData;
	String _strRealUrlRoot;
	/**
	 * Once set, every later getBitmap call takes the snapshot path; nothing in this class clears
	 * it.
	 */
	boolean _bForceSnapshot;
	/**
	 * Tracks whether the command-2 packet has been sent on the current socket, so commands 2 and 3
	 * are sent only when the microphone state changes.
	 */
	boolean _bSentListenToCamera;
	int _recMinSize;
	byte[] _record_out_buf;
	AudioRecord _record;
	/**
	 * Tracks whether the command-4 packet has been sent; recordSocketStop sends command 5 and
	 * clears it.
	 */
	boolean _bEnabledTalkToCamera;
	boolean _bSkipPFrames;
	/**
	 * Three states: -1 means untested, 1 means snapPicture2 returned a bitmap, and 0 means it
	 * failed and is never tried again.
	 */
	int _bHasSnapshot2 = -1;
	
	public CameraFoscam9821(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
		setCodec(0, 0);
		_bSkipPFrames = false;
	}
	
	@Override
	public void setBitOptions(long options) {
		super.setBitOptions(options);
		// PREFER_QUALITY_OVER_SPEED makes the stream skip P-frames on every read, not only before the first
		// frame of a connection.
		_bSkipPFrames = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
	}
	
	// command packet: command byte, "FOSC" magic, payload length at [8], then the credentials
	public static int getLoginPacket(byte[] buf, int iParam, byte bCmd, String strUsername, String strPassword) {
		// Zeroing 176 bytes, the largest packet built here, keeps the unused credential bytes and
		// the upper length bytes [9..11] at zero. Because of that, buf[8] alone forms the
		// little-endian payload length.
		Arrays.fill(buf, 0, 176, (byte)0);
		
		buf[0] = bCmd;
		buf[4] = 'F';
		buf[5] = 'O';
		buf[6] = 'S';
		buf[7] = 'C';
		
		// The returned length is payload plus the 12-byte header. Commands 0, 2 and 3 give 0xa1 +
		// 12 = 173, commands 4 and 5 give 0xa0 + 12 = 172, and any other command gives 0xa4 + 12 =
		// 176.
		switch (bCmd) {
		case 0:
		case 2:
		case 3: {
			buf[0] = bCmd;
			buf[8] = (byte)0xa1;
			
			// For commands 0, 2 and 3, iParam takes byte 12, which moves the username to 13 and
			// the password to 77. The other branches put them at 12 and 76, still 64 bytes apart.
			buf[12] = (byte)iParam;
			
			byte[] bs;
			bs = strUsername.getBytes();
			System.arraycopy(bs, 0, buf, 13, bs.length);
			
			bs = strPassword.getBytes();
			System.arraycopy(bs, 0, buf, 77, bs.length);
			break;
		}
		
		case 4:
		case 5:
			buf[0] = bCmd;
			buf[8] = (byte)0xa0;
			
			byte[] bs;
			bs = strUsername.getBytes();
			System.arraycopy(bs, 0, buf, 12, bs.length);
			
			bs = strPassword.getBytes();
			System.arraycopy(bs, 0, buf, 76, bs.length);
			break;
			
		default:
			buf[0] = bCmd;
			buf[8] = (byte)0xa4;
			
			bs = strUsername.getBytes();
			System.arraycopy(bs, 0, buf, 12, bs.length);
			
			bs = strPassword.getBytes();
			System.arraycopy(bs, 0, buf, 76, bs.length);
			break;
		}
		
		return (buf[8] & 0xff) + 12;
	}
	
	/**
	 * Reads one framed packet into buf and returns the payload length read, or a negative code.
	 * The codes are -1 for a bad leading block, -2 for a short or unrecognized header, -3 when the
	 * media header cannot be skipped, and -9 when the payload does not fit in buf. The 12-byte
	 * header holds the command at [0..3] and the length at [8..11], both little-endian.
	 */
	public static int getPacket(InputStream in, byte[] buf, Ptr<Integer> pCommand) throws IOException {
		byte[] readBuf = ResourceUtils.getReadBuf();
		
		int iReadLen;
		int iReadOfs = 0;
		int iReadRem = 12;
		iReadLen = ResourceUtils.readIntoBuffer(in, readBuf, iReadOfs, iReadRem);
		// A leading block that starts with "TAI" is discarded. Its length at [4..7] counts its own
		// 12-byte header, so a value of 40 skips 28 more bytes before the real header is read.
		if (iReadLen == 12 && readBuf[0] == 'T' && readBuf[1] == 'A' && readBuf[2] == 'I') {
			int iLen = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 4) - 12;
			if (iLen < 0 || ResourceUtils.skipBytes(in, iLen) < iLen) {
				return -1;
			}
			iReadLen = ResourceUtils.readIntoBuffer(in, readBuf, iReadOfs, iReadRem);
		}
		// Only bytes 4 and 5 are checked against the magic; bytes 6 and 7 are not.
		if (iReadLen < 12 || readBuf[4] != 'F' || readBuf[5] != 'O') {
			return -2;
		}
		
		int command = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 0);
		if (pCommand != null) {
			pCommand.set(command);
		}
		
		int iLen = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 8);
		int iSkipHdr;
		// video (26) and audio (27) packets carry a 36-byte media header before the payload
		if (command == 26 || command == 27) {
			iSkipHdr = 36;
		} else {
			iSkipHdr = 0;
		}
		// For example, a video header declaring 1000 bytes skips 36 bytes and then reads a
		// 964-byte payload into buf.
		if (iSkipHdr > 0) {
			if (ResourceUtils.skipBytes(in, iSkipHdr) < iSkipHdr) {
				return -3;
			}
			iLen -= iSkipHdr;
		}
		
		if (iLen < 0 || iLen > buf.length) {
			return -9;
		}
		
		iReadLen = ResourceUtils.readIntoBuffer(in, buf, 0, iLen);
		return iReadLen;
	}
	
	/**
	 * The getPortInfo query runs only while the port is unknown. A failed query with no override
	 * leaves -1, so the next call asks again. A positive "MEDIA" override replaces the reported
	 * port but is read only on the same pass as the query.
	 */
	int getMediaPort() {
		if (_iMediaPort <= 0) {
			String sb = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot +
				String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getPortInfo",
					getUsernameUrlEncoded(), getPasswordUrlEncoded()),
				null, null, 15000);
			_iMediaPort = StringUtils.toint(StringUtils.getValueBetween(sb, "mediaPort>", "<"), -1);
			int iPortOverride = StringUtils.toint(getPortOverrides().get("MEDIA"), -1);
			if (iPortOverride > 0) {
				_iMediaPort = iPortOverride;
			}
		}
		
		return _iMediaPort;
	}
	
	/**
	 * Returns the real URL root rewritten to the media port, or null when no port is known.
	 * Callers then connect a raw socket to that address.
	 */
	String getMediaPortUrl() {
		if (getMediaPort() <= 0) {
			return null;
		}
		
		return WebCamUtils.changeToOptionalHttpAndPort(_strRealUrlRoot, _iMediaPort);
	}
	
	/**
	 * Selects the camera stream from the channel field. The field is 1-based and defaults to 4, so
	 * "4" sends streamType=3 and "2" sends 1. The last channel set is stored in HostInfo, shared
	 * per URL root and class, so several views of one camera do not re-send it. A result of -2 is
	 * recorded as HTTP 401 and returns false. A failed request stores nothing and still returns
	 * true, so the next connection tries again.
	 */
	boolean setStreamIfNeeded() {
		if (!StringUtils.isEmpty(m_strCamInstance)) {
			HostInfo host = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			if (!StringUtils.equals(host._strLastChannel, m_strCamInstance)) {
				synchronized (host) {
					int iChan = StringUtils.toint(m_strCamInstance, 4) - 1; 
					String sb = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot +
						String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMainVideoStreamType&streamType=%3$d",
							getUsernameUrlEncoded(), getPasswordUrlEncoded(), iChan),
						null, null, 15000);
					
					if (sb != null && sb.indexOf("<result>-2</result>") != -1) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return false;
					}
					
					if (sb != null) {
						host._strLastChannel = m_strCamInstance;
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		if (_strRealUrlRoot == null) {
			// Resolves any HTTP 302 redirect once. Every CGI URL in this class is built from
			// _strRealUrlRoot rather than m_strUrlRoot.
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}
		if (_strRealUrlRoot == null) {
			return null;
		}
	
		Bitmap bm = null;
		
		if (bForeground && !_bForceSnapshot) {
			// Records whether this call opened the socket. Only a first-time failure triggers the
			// snapshot fallback in the finally block, and only a new connection forces P-frame
			// skipping.
			boolean bFirstTime = _sData == null;
			
			try {
				if (_sData == null) {
					if (!setStreamIfNeeded()) {
						return bm;
					}
					
					String strMediaPortUrl = getMediaPortUrl();
					if (strMediaPortUrl == null) {
						return null;
					}
					_sData = WebCamUtils.createSocketAndConnect(strMediaPortUrl, _iMediaPort,
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					InputStream inData;
					inData = _sData.getInputStream();
					
					OutputStream outData = _sData.getOutputStream();
					byte[] buf = ResourceUtils.getReadBuf();
					// Command 0 is the streaming login. The reply must be command 0x10 with at
					// least 36 payload bytes, or the call gives up and the finally block closes
					// the socket.
					int iLen = getLoginPacket(buf, 0, (byte)0, getUsername(), getPassword());
					outData.write(buf, 0, iLen);
					
					Ptr<Integer> pCommand = new Ptr<Integer>();
					iLen = getPacket(inData, buf, pCommand);
					if (iLen < 36 || pCommand.get() != 0x10) {
						return null;
					}
				}
				
				if (_sData == null) {
					return bm;
				}
				
				InputStream inData;
				inData = _sData.getInputStream();
				ByteBuffer bb = getVideoByteBuffer(100 * 1024);
				byte[] bufImage = bb.array();
				
				Ptr<Integer> pCommand = new Ptr<Integer>();
				// Reads up to 150 packets and stops at the first decoded frame. Audio packets
				// received along the way are forwarded, so audio plays while the loop waits for
				// video.
				for (int iTry = 0; iTry < 150 && !WebCamUtils.isThreadCancelled(); iTry++) {
					int iLen = getPacket(inData, bufImage, pCommand);
					if (iLen < 0) {
						return null;
					}
					
					int iCommand = pCommand.get();

					if (iCommand == 26) {
						// skip frames flagged 'a' (P-frames) and restart the try count
						if (bFirstTime || _bSkipPFrames) {
							if (bufImage[4] == 'a') {
								// Resetting iTry means skipped frames do not count toward the
								// 150-packet limit; only the thread-cancel check and read errors
								// end the wait.
								iTry = 0;
								continue;
							}
						}
						
						bm = decodeVideoFrame(bb, 0, iLen, iWidth, iHeight);
					} else if (iCommand == 27) {
						if (_audio != null) {
							synchronized (_audioLock) {
								// Checked again under _audioLock because _audio may be replaced
								// between the outer test and taking the lock. Each block is capped
								// at 2048 bytes, the block size createAudio gives AudioPushBlocks.
								if (_audio != null && (_audio instanceof AudioPushBlocks)) {
									AudioPushBlocks audio = (AudioPushBlocks)_audio;
									iLen = Math.min(iLen, 2048);
									audio.addPlaybackBlock(bufImage, 0, iLen);
								}
							}
						}
					}
					
					if (bm != null) {
						break;
					}
				}
				
				// Runs after the frame is read, on the same socket. Command 2 is sent when
				// isMicrophoneOn turns true and command 3 when it turns false, with
				// _bSentListenToCamera remembering which was sent last.
				if (!_bSentListenToCamera && isMicrophoneOn()) {
					int iLen = getLoginPacket(bufImage, 0, (byte)2, getUsername(), getPassword());
					_sData.getOutputStream().write(bufImage, 0, iLen);
					_bSentListenToCamera = true;
				} else if (_bSentListenToCamera && !isMicrophoneOn()) {
					int iLen = getLoginPacket(bufImage, 0, (byte)3, getUsername(), getPassword());
					_sData.getOutputStream().write(bufImage, 0, iLen);
					_bSentListenToCamera = false;
				}
				
			} catch (OutOfMemoryError oome) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", oome);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// Inside this branch bForeground is always true, so the socket is closed whenever
				// no frame was produced. The next call then logs in again.
				if (bm == null || !bForeground) {
					lostFocus();
				}
				
				// streaming never worked on this connection, fall back to snapshots
				if (bm == null && bForeground && bFirstTime && !_bForceSnapshot) {
					_bForceSnapshot = true;
					if (!WebCamUtils.isThreadCancelled()) {
						return getBitmap(iWidth, iHeight, bForeground);
					}
				}
			}
			
			return bm;
		}
		
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		
		// The snapshot path is used for background refreshes and after streaming has failed.
		// snapPicture2 returns the image directly; otherwise snapPicture returns text naming a
		// file under /snapPic/, which a second request fetches.
		if (_bHasSnapshot2 == -1 || _bHasSnapshot2 == 1) {
			// see if we have snapPicture2 command to give us the picture directly
			bm = WebCamUtils.loadWebCamBitmapManual(_strRealUrlRoot +
				String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture2",
					getUsernameUrlEncoded(), getPasswordUrlEncoded()),
				null, null, iScaleDown);
			if (bm != null) {
				_bHasSnapshot2 = 1;
				return bm;
			}
			_bHasSnapshot2 = 0;
		}
		
		String sb = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot +
			String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=snapPicture",
				getUsernameUrlEncoded(), getPasswordUrlEncoded()),
			null, null, 15000);
		String strFileName = StringUtils.getValueBetween(sb, "snapPic/", "\"");
		if (strFileName == null) {
			if (sb != null && sb.indexOf("<result>-2</result>") != -1) {
				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
			}
			return null;
		}
		
		return WebCamUtils.loadWebCamBitmapManual(_strRealUrlRoot +
			String.format("/snapPic/%1$s", strFileName),
			null, null, iScaleDown);
	}
	
	@Override
	public void lostFocus() {
		// Clearing _bSentListenToCamera here makes a reconnect re-send command 2 if the microphone
		// is still on.
		CloseUtils.close(_sData);
		_sData = null;
		_bSentListenToCamera = false;

		super.lostFocus();
	}
	
	@Override
	public boolean gotoHomePosition() {
		String sb = WebCamUtils.loadWebCamTextManual(
			_strRealUrlRoot +
			String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzReset",
				getUsernameUrlEncoded(), getPasswordUrlEncoded()),
			null, null, null, 15000);
		// Any response counts as success; the result code in the body is not checked.
		return sb != null;
	}
	
	String[] _presetNames;
	String[] _arrPatrolNames;
	/**
	 * Loads preset and patrol names once, over a separate short-lived media-port connection that
	 * always closes in finally. The list is cached until setPreset clears _presetNames. The reply
	 * to command 0x0c must be command 0x64 with a zero first payload byte.
	 */
	boolean getDeviceInfo(String strUrlRoot, String strUsername, String strPassword) {
		if (_presetNames == null) {
			Socket s = null;
			try {
				String strMediaPortUrl = getMediaPortUrl();
				if (strMediaPortUrl == null) {
					return false;
				}
				s = WebCamUtils.createSocketAndConnect(strMediaPortUrl, _iMediaPort,
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream inData;
				inData = s.getInputStream();
				
				OutputStream outData = s.getOutputStream();
				byte[] buf = new byte[4096];
				int iLen = getLoginPacket(buf, 0, (byte)0x0c, getUsername(), getPassword());
				outData.write(buf, 0, iLen);
				
				Ptr<Integer> pCommand = new Ptr<Integer>();
				iLen = getPacket(inData, buf, pCommand);
				if (iLen < 36 || pCommand.get() != 0x64 || buf[0] != 0) {
					return false;
				}
				
				// Layout: the preset count is at byte 8, followed by 32-byte zero-padded names
				// from byte 9, so preset 2 starts at 41. Since buf[8] is a signed byte, the count
				// is at most 127, and 9 + 127*32 = 4073 fits in the 4096-byte buffer.
				int iPresetCount = buf[8];
				if (iPresetCount < 0 || 9 + iPresetCount*32 > buf.length) {
					return false;
				}
				
				_presetNames = new String[iPresetCount];
				for (int i = 0; i < _presetNames.length; i++) {
					int iOfs = 9 + i*32;
					int iStrLen = StringUtils.strlen(buf, iOfs, 32);
					_presetNames[i] = new String(buf, iOfs, iStrLen);
				}
				
				// The patrol count is always read at fixed offset 9 + 17*32 = 553, whatever the
				// preset count, and its names start at 554. The bounds check allows up to 110
				// patrols: 554 + 110*32 = 4074.
				int iPatrolCount = buf[9+17*32];
				if (iPatrolCount < 0 || 9 + 17*32 + 1 + iPatrolCount*32 > buf.length) {
					// A bad patrol count still reports success when presets were parsed, and
					// leaves _arrPatrolNames as it was.
					return _presetNames != null;
				}
				
				_arrPatrolNames = new String[iPatrolCount];
				for (int i = 0; i < _arrPatrolNames.length; i++) {
					int iOfs = 9 + 17*32 + 1 + i*32;
					int iStrLen = StringUtils.strlen(buf, iOfs, 32);
					_arrPatrolNames[i] = new String(buf, iOfs, iStrLen);
				}
				
				return _presetNames != null;
			} catch (Exception e) {
				// report whatever was parsed before the failure
			} finally {
				CloseUtils.close(s);
			}
		}
		
		return _presetNames != null;
	}
	
	@Override
	public boolean gotoPreset(int nPreset) {
		if (!getDeviceInfo(_strRealUrlRoot, getUsernameUrlEncoded(), getPasswordUrlEncoded())) {
			return false;
		}

		boolean bOk = true;
		
		// nPreset is 1-based. A number past the end of the list sends no request and still returns
		// true.
		if (nPreset-1 < _presetNames.length) {
			String strPreset = _presetNames[nPreset-1];
			
			String sb = WebCamUtils.loadWebCamTextManual(
				String.format(_strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzGotoPresetPoint&name=%3$s",
					getUsernameUrlEncoded(), getPasswordUrlEncoded(), Uri.encode(strPreset)),
				null, null, 15000);
			bOk = sb != null;
		}
		
		return bOk;
	}
	
	@Override
	public boolean setPreset(int nPreset) {
		if (!getDeviceInfo(_strRealUrlRoot, getUsername(), getPassword())) {
			return false;
		}
		
		String strPreset = Integer.toString(nPreset);
		
		boolean bDelete = false;
		
		// An existing slot is deleted by name and re-added under the same name, which stores the
		// current position there.
		if (nPreset-1 < _presetNames.length) {
			strPreset = _presetNames[nPreset-1];
			bDelete = true;
		}
		
		if (bDelete) {
			String sb = WebCamUtils.loadWebCamTextManual(
				String.format(_strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzDeletePresetPoint&name=%3$s",
					getUsernameUrlEncoded(), getPasswordUrlEncoded(), Uri.encode(strPreset)),
				null, null, 15000);
		} else {
			// fill the gap up to the requested preset with numbered presets
			for (int i = _presetNames.length; i < nPreset-1; i++) {
				String strPresetAdd = Integer.toString(i+1);
				String sb = WebCamUtils.loadWebCamTextManual(
					String.format(_strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=" + strPresetAdd,
						getUsernameUrlEncoded(), getPasswordUrlEncoded()),
					null, null, 15000);
			}
		}
			
		// Only this final add decides the result. Clearing the cache makes the next preset call
		// reload the names from the camera.
		String sb = WebCamUtils.loadWebCamTextManual(
			String.format(_strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzAddPresetPoint&name=%3$s",
				getUsernameUrlEncoded(), getPasswordUrlEncoded(), Uri.encode(strPreset)),
			null, null, 15000);
		
		_presetNames = null;
		return sb != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strFmt = null;
		
		// Directions other than the four handled here send nothing and return false.
		switch (dir) {
		case Left:
			strFmt = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveLeft";
			break;

		case Right:
			strFmt = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveRight";
			break;
			
		case Up:
			strFmt = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveUp";
			break;
			
		case Down:
			strFmt = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzMoveDown";
			break;

		default:
			break;
		}

		boolean bOk = false;

		if (strFmt != null) {
			String strUrl = String.format(strFmt,
				getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String sb = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			
			bOk = sb != null;
		}
			
		return bOk;
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir) {
		// The stop command is the same for every direction.
		String strUrl = String.format(_strRealUrlRoot +
			"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopRun", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String sb = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		return sb != null;
	}
	
	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		String strFmt = null;
		
		switch (dir) {
		case IN:
			strFmt = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomIn";
			break;

		case OUT:
			strFmt = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomOut";
			break;

		default:
			break;
		}

		boolean bOk = false;
		
		if (strFmt != null) {
			String strUrl = String.format(strFmt,
				getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String sb = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

			bOk = sb != null;
		}
			
		return bOk;
	}
	
	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		String strUrl = String.format(_strRealUrlRoot +
			"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=zoomStop", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		String sb = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		
		return sb != null;
	}
	
	@Override
	public AudioStub createAudio() {
		// Audio is only offered while the streaming socket is open, because incoming audio arrives
		// in getBitmap and outgoing audio is written to that socket.
		if (_sData != null) {
			AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 2048);
			audio.setRecordOnlyDelegate(this);
			return audio;
		}
		return null;
	}
	
	@Override
	public boolean recordSocketPlay() throws Exception {
		if (_sData == null) {
			return false;
		}

		OutputStream outData = _sData.getOutputStream();
		
		int iMinSize = AUDIO_BYTE_SIZE;
		if (_record == null) {
			_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			_recMinSize = Math.max(iMinSize, _recMinSize);
			_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
			_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
			if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
				_record.release();
				_record = null;
				return false;
			}
			
			_record.startRecording();
		}
		
		if (!_bEnabledTalkToCamera) {
			_bEnabledTalkToCamera = true;
			byte[] buf = new byte[256];
			int iLen = getLoginPacket(buf, 0, (byte)4, getUsername(), getPassword());
			outData.write(buf, 0, iLen);
		}
		
		int iOfs = 0;
		// Collects exactly 960 bytes, or stops early when both microphone and speaker are off or
		// the recorder reports an error.
		while (true) {
			int iLeft = iMinSize - iOfs;
			int iRead = _record.read(_record_out_buf, iOfs, iLeft);
			if (iRead < 0) {
				Log.e(TAG, "not enough audiorecord samples!");
				break;
			}
			iOfs += iRead;
			if (iOfs >= iMinSize || (!isMicrophoneOn() && !isSpeakerOn())) {
				break;
			}
		}
		
		// A partial block is dropped, and the call still returns true.
		if (iOfs == AUDIO_BYTE_SIZE) {
			outData.write(AUDIO_HEADER);
			outData.write(_record_out_buf, 0, iOfs);
		}
		
		return true;
	}
	
	@Override
	public void recordSocketStop() {
		// Command 5 ends the talk session. Write errors are ignored because the socket may already
		// be closed, and clearing the flag makes the next recordSocketPlay send command 4 again.
		if (_bEnabledTalkToCamera) {
			if (_sData != null) {
				try {
					byte[] buf = new byte[256];
					int iLen = getLoginPacket(buf, 0, (byte)5, getUsername(), getPassword());
					_sData.getOutputStream().write(buf, 0, iLen);
				} catch (Exception e) {
				}
			}
			_bEnabledTalkToCamera = false;
		}
	}
	
	@Override
	public void recordAudioInitialize(AudioStub audio) {
	}
	
	@Override
	public void recordAudioDispose() {
		// Stops and releases the recorder. The next recordSocketPlay then creates a new one and
		// recomputes its buffer size.
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			} catch (Exception e) {
			}
			_record = null;
		}
	}
	
	static final EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
		EXTRA_LABEL.LIGHT_OPTIONS,
	};

	static final EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[] {
		EXTRA_LABEL.PAN_VERT,
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.STOP,
	};

	static final EXTRA_LABEL[] g_extraLabelsLight = new EXTRA_LABEL[] {
		EXTRA_LABEL.LIGHT_OFF,
		EXTRA_LABEL.LIGHT_ON,
		EXTRA_LABEL.LIGHT_AUTO,
	};

	/**
	 * The three top-level entries open the sub-lists returned by getExtraButtonList.
	 */
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
			return g_extraLabelsPatrol;
		}
		
		if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsMotion;
		}
		
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			return g_extraLabelsLight;
		}
		
		return null;
	}
	
	/**
	 * Builds at most two CGI commands, strFmt1 and then strFmt2. The second is sent only if the
	 * first returned a response. Labels that set no command return false without a request.
	 */
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL label) {
		String strFmt1 = null;
		String strFmt2 = null;

		switch (label) {
		case MOTION_ON:
		case MOTION_OFF:
		{
			boolean bOn = label == EXTRA_LABEL.MOTION_ON;
			
			String sb = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot +
				String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig",
					getUsernameUrlEncoded(), getPasswordUrlEncoded()),
				null, null, 15000);
			
			// When the stored enable state already matches, the method returns true without
			// writing. Otherwise the set request re-sends every field it read, with the defaults
			// given here for missing fields, and changes only isEnable.
			if (StringUtils.contains(sb, "<result>0</result>")) {
				String strEnable = StringUtils.getValueBetween(sb, "isEnable>", "<");
				if (StringUtils.equals(strEnable, "1") == bOn) {
					return true;
				}
				
				int iLinkage, iSnapInterval, iSensitivity, iTriggerInterval;
				iLinkage = StringUtils.toint(StringUtils.getValueBetween(sb, "linkage>", "<"), 1);
				iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(sb, "snapInterval>", "<"), 2);
				iSensitivity = StringUtils.toint(StringUtils.getValueBetween(sb, "sensitivity>", "<"), 1);
				iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(sb, "triggerInterval>", "<"), 0);
				String str0, str1, str2, str3, str4, str5, str6;
				str0 = StringUtils.getValueBetween(sb, "schedule0>", "<");
				str1 = StringUtils.getValueBetween(sb, "schedule1>", "<");
				str2 = StringUtils.getValueBetween(sb, "schedule2>", "<");
				str3 = StringUtils.getValueBetween(sb, "schedule3>", "<");
				str4 = StringUtils.getValueBetween(sb, "schedule4>", "<");
				str5 = StringUtils.getValueBetween(sb, "schedule5>", "<");
				str6 = StringUtils.getValueBetween(sb, "schedule6>", "<");
				String strX0, strX1, strX2, strX3, strX4, strX5, strX6, strX7, strX8, strX9;
				strX0 = StringUtils.getValueBetween(sb, "area0>", "<");
				strX1 = StringUtils.getValueBetween(sb, "area1>", "<");
				strX2 = StringUtils.getValueBetween(sb, "area2>", "<");
				strX3 = StringUtils.getValueBetween(sb, "area3>", "<");
				strX4 = StringUtils.getValueBetween(sb, "area4>", "<");
				strX5 = StringUtils.getValueBetween(sb, "area5>", "<");
				strX6 = StringUtils.getValueBetween(sb, "area6>", "<");
				strX7 = StringUtils.getValueBetween(sb, "area7>", "<");
				strX8 = StringUtils.getValueBetween(sb, "area8>", "<");
				strX9 = StringUtils.getValueBetween(sb, "area9>", "<");
				int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(sb, "isMovAlarmEnable>", "<"), -1);
				int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(sb, "isPirAlarmEnable>", "<"), -1);
				
				strFmt1 = _strRealUrlRoot +
					"/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setMotionDetectConfig&isEnable=" + (bOn ? 1 : 0);
				strFmt1 += "&snapInterval=" + iSnapInterval;
				strFmt1 += "&sensitivity=" + iSensitivity;
				strFmt1 += "&linkage=" + iLinkage;
				strFmt1 += "&triggerInterval=" + iTriggerInterval;
				strFmt1 += "&schedule0=" + str0;
				strFmt1 += "&schedule1=" + str1;
				strFmt1 += "&schedule2=" + str2;
				strFmt1 += "&schedule3=" + str3;
				strFmt1 += "&schedule4=" + str4;
				strFmt1 += "&schedule5=" + str5;
				strFmt1 += "&schedule6=" + str6;
				strFmt1 += "&area0=" + strX0;
				strFmt1 += "&area1=" + strX1;
				strFmt1 += "&area2=" + strX2;
				strFmt1 += "&area3=" + strX3;
				strFmt1 += "&area4=" + strX4;
				strFmt1 += "&area5=" + strX5;
				strFmt1 += "&area6=" + strX6;
				strFmt1 += "&area7=" + strX7;
				strFmt1 += "&area8=" + strX8;
				strFmt1 += "&area9=" + strX9;
				// The two alarm-enable parameters are added only when the camera reported
				// isMovAlarmEnable.
				if (iIsMovAlarmEnable >= 0) {
					strFmt1 += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
					strFmt1 += "&isPirAlarmEnable=" + iIsPirAlarmEnable;
				}
			} else {
				// Tried when the first query does not return result 0. This variant describes
				// three rectangular areas by x, y, width, height, threshold, sensitivity and
				// validity. If it also fails, strFmt1 stays null and the method returns false.
				sb = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot +
					String.format("/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=getMotionDetectConfig1",
						getUsernameUrlEncoded(), getPasswordUrlEncoded()),
					null, null, 15000);
				
				if (StringUtils.contains(sb, "<result>0</result>")) {
					String strEnable = StringUtils.getValueBetween(sb, "isEnable>", "<");
					if (StringUtils.equals(strEnable, "1") == bOn) {
						return true;
					}
					
					int iLinkage, iSnapInterval, iTriggerInterval;
					iLinkage = StringUtils.toint(StringUtils.getValueBetween(sb, "linkage>", "<"), 1);
					iSnapInterval = StringUtils.toint(StringUtils.getValueBetween(sb, "snapInterval>", "<"), 2);
					iTriggerInterval = StringUtils.toint(StringUtils.getValueBetween(sb, "triggerInterval>", "<"), 0);
					int iIsMovAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(sb, "isMovAlarmEnable>", "<"), -1);
					int iIsPirAlarmEnable = StringUtils.toint(StringUtils.getValueBetween(sb, "isPirAlarmEnable>", "<"), -1);
					String str0, str1, str2, str3, str4, str5, str6;
					str0 = StringUtils.getValueBetween(sb, "schedule0>", "<");
					str1 = StringUtils.getValueBetween(sb, "schedule1>", "<");
					str2 = StringUtils.getValueBetween(sb, "schedule2>", "<");
					str3 = StringUtils.getValueBetween(sb, "schedule3>", "<");
					str4 = StringUtils.getValueBetween(sb, "schedule4>", "<");
					str5 = StringUtils.getValueBetween(sb, "schedule5>", "<");
					str6 = StringUtils.getValueBetween(sb, "schedule6>", "<");
					
					int iX1, iY1, iWidth1, iHeight1, iThreshold1, iSensitivity1, iValid1;
					iX1 = StringUtils.toint(StringUtils.getValueBetween(sb, "x1>", "<"), 0);
					iY1 = StringUtils.toint(StringUtils.getValueBetween(sb, "y1>", "<"), 0);
					iWidth1 = StringUtils.toint(StringUtils.getValueBetween(sb, "width1>", "<"), 0);
					iHeight1 = StringUtils.toint(StringUtils.getValueBetween(sb, "height1>", "<"), 0);
					iThreshold1 = StringUtils.toint(StringUtils.getValueBetween(sb, "threshold1>", "<"), 0);
					iSensitivity1 = StringUtils.toint(StringUtils.getValueBetween(sb, "sensitivity1>", "<"), 0);
					iValid1 = StringUtils.toint(StringUtils.getValueBetween(sb, "valid1>", "<"), 0);
	
					int iX2, iY2, iWidth2, iHeight2, iThreshold2, iSensitivity2, iValid2;
					iX2 = StringUtils.toint(StringUtils.getValueBetween(sb, "x2>", "<"), 0);
					iY2 = StringUtils.toint(StringUtils.getValueBetween(sb, "y2>", "<"), 0);
					iWidth2 = StringUtils.toint(StringUtils.getValueBetween(sb, "width2>", "<"), 0);
					iHeight2 = StringUtils.toint(StringUtils.getValueBetween(sb, "height2>", "<"), 0);
					iThreshold2 = StringUtils.toint(StringUtils.getValueBetween(sb, "threshold2>", "<"), 0);
					iSensitivity2 = StringUtils.toint(StringUtils.getValueBetween(sb, "sensitivity2>", "<"), 0);
					iValid2 = StringUtils.toint(StringUtils.getValueBetween(sb, "valid2>", "<"), 0);
						
					int iX3, iY3, iWidth3, iHeight3, iThreshold3, iSensitivity3, iValid3;
					iX3 = StringUtils.toint(StringUtils.getValueBetween(sb, "x3>", "<"), 0);
					iY3 = StringUtils.toint(StringUtils.getValueBetween(sb, "y3>", "<"), 0);
					iWidth3 = StringUtils.toint(StringUtils.getValueBetween(sb, "width3>", "<"), 0);
					iHeight3 = StringUtils.toint(StringUtils.getValueBetween(sb, "height3>", "<"), 0);
					iThreshold3 = StringUtils.toint(StringUtils.getValueBetween(sb, "threshold3>", "<"), 0);
					iSensitivity3 = StringUtils.toint(StringUtils.getValueBetween(sb, "sensitivity3>", "<"), 0);
					iValid3 = StringUtils.toint(StringUtils.getValueBetween(sb, "valid3>", "<"), 0);
					
					// Uses plain %s placeholders, which String.format fills in order with the
					// username and password, the same as %1$s and %2$s.
					strFmt1 = _strRealUrlRoot +
						"/cgi-bin/CGIProxy.fcgi?usr=%s&pwd=%s&cmd=setMotionDetectConfig1&isEnable=" + (bOn ? 1 : 0);
					strFmt1 += "&linkage=" + iLinkage;
					strFmt1 += "&snapInterval=" + iSnapInterval;
					strFmt1 += "&triggerInterval=" + iTriggerInterval;
					strFmt1 += "&isMovAlarmEnable=" + iIsMovAlarmEnable;
					strFmt1 += "&isPirAlarmEnable=" + iIsPirAlarmEnable;
					strFmt1 += "&schedule0=" + str0;
					strFmt1 += "&schedule1=" + str1;
					strFmt1 += "&schedule2=" + str2;
					strFmt1 += "&schedule3=" + str3;
					strFmt1 += "&schedule4=" + str4;
					strFmt1 += "&schedule5=" + str5;
					strFmt1 += "&schedule6=" + str6;
					strFmt1 += "&x1=" + iX1;
					strFmt1 += "&y1=" + iY1;
					strFmt1 += "&width1=" + iWidth1;
					strFmt1 += "&height1=" + iHeight1;
					strFmt1 += "&threshold1=" + iThreshold1;
					strFmt1 += "&sensitivity1=" + iSensitivity1;
					strFmt1 += "&valid1=" + iValid1;
					strFmt1 += "&x2=" + iX2;
					strFmt1 += "&y2=" + iY2;
					strFmt1 += "&width2=" + iWidth2;
					strFmt1 += "&height2=" + iHeight2;
					strFmt1 += "&threshold2=" + iThreshold2;
					strFmt1 += "&sensitivity2=" + iSensitivity2;
					strFmt1 += "&valid2=" + iValid2;
					strFmt1 += "&x3=" + iX3;
					strFmt1 += "&y3=" + iY3;
					strFmt1 += "&width3=" + iWidth3;
					strFmt1 += "&height3=" + iHeight3;
					strFmt1 += "&threshold3=" + iThreshold3;
					strFmt1 += "&sensitivity3=" + iSensitivity3;
					strFmt1 += "&valid3=" + iValid3;
				}
			}
			
			break;
		}

		case PAN_HORZ:
		case PAN_VERT:
		{
			boolean bOk = getDeviceInfo(_strRealUrlRoot, getUsername(), getPassword());
			if (!bOk) {
				return false;
			}
			
			// PAN_VERT starts the first patrol read from the camera and PAN_HORZ the second. The
			// call fails when the camera lists fewer patrols.
			int iPatrolNum = label == EXTRA_LABEL.PAN_VERT ? 0 : 1;
			if (_arrPatrolNames == null || iPatrolNum >= _arrPatrolNames.length) {
				return false;
			}
			
			String strPatrol = _arrPatrolNames[iPatrolNum];
			
			strFmt1 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStartCruise&mapName=" + strPatrol;
			break;
		}
			
		case STOP:
			strFmt1 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=ptzStopCruise";
			break;
			
		case LIGHT_AUTO:
			strFmt1 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=0";
			break;
			
		// LIGHT_AUTO sends mode=0 only, while LIGHT_ON and LIGHT_OFF first send mode=1 and then
		// the open or close command.
		case LIGHT_ON:
			strFmt1 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
			strFmt2 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=openInfraLed";
			break;
			
		case LIGHT_OFF:
			strFmt1 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=setInfraLedConfig&mode=1";
			strFmt2 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?usr=%1$s&pwd=%2$s&cmd=closeInfraLed";
			break;
		}
		
		boolean bOk = false;
		
		if (strFmt1 != null) {
			String strUrl1 = String.format(strFmt1, getUsernameUrlEncoded(), getPasswordUrlEncoded());
			String sb = WebCamUtils.loadWebCamTextManual(strUrl1, null, null, 15000);
			
			bOk = sb != null;
			if (bOk && strFmt2 != null) {
				String strUrl2 = String.format(strFmt2, getUsernameUrlEncoded(), getPasswordUrlEncoded());
				sb = WebCamUtils.loadWebCamTextManual(strUrl2, null, null, 15000);
				
				bOk = sb != null;
			}
		}
		return bOk;
	}
}
