/*
 * Streams video and audio from DVRs and cameras that speak a framed JSON protocol over TCP, and
 * sends them PTZ commands. getBitmap logs in over a control socket (openControlConnection), opens
 * a second data socket, sends Claim and Start, and then rebuilds outer packets (getOuterPacket)
 * into inner media blocks that are decoded or pushed to audio. The sockets, both forms of the
 * session ID, the frame buffer bbSrc and the count of leftover bytes iInnerLength persist between
 * calls under the HostInfo lock. disconnect sends Stop and clears that state. setCamInstance
 * supplies the channel, the stream index and the _bOlderModel flag that the later requests read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraHisung3016B extends CameraStubMpeg4
{
	/**
	 * Make/model keys. The first five make setCamInstance set _bOlderModel and the other four do
	 * not. Only CAMERA_HISUNG_DVR changes login encryption and deinterlacing.
	 */
	public static final String CAMERA_HISUNG_DVR = "HISUNG 3016B DVR";
	public static final String CAMERA_DVR9008HV = "DVR-9008HV";
	public static final String CAMERA_ZMODO_DVRH8008 = "Zmodo DVR-H8008";
	public static final String CAMERA_AVSISTEMI_61XX = "A.V. Sistemi 61xx DVR";
	public static final String CAMERA_HISUNG_R5003 = "HISUNG R5003";
	public static final String CAMERA_XMEYE_APP = "XMeye DVR";
	public static final String CAMERA_ICSEE_APP ="ICSee Camera";
	public static final String CAMERA_ANNKE_AU_N81NB1 = "Annke AU-N81NB1";
	public static final String CAMERA_DEFEWAY_D3104H = "Defeway D3104H";

	static final String TAG = CameraHisung3016B.class.getSimpleName();
	
	
	/**
	 * Every entry here maps to one of the four keys that setCamInstance treats as an older model.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo 9108", CAMERA_ZMODO_DVRH8008),
			new CameraProviderInterface.CompatibleMakeModel("CCDCAM", "CCDCAM EDR-6604", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("WMG", "WMG DVR 8016W", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("Dawson", "Dawson KR7008", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("LuxVision", "LuxVision LVDVR16N", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("ArmorView", "ArmorView ADR-8303", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("ESP", "ESP Digiview4i", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS LX ZEUSHD", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "DVR-9218V / DVR-9318LV", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS SHANGRI-LA", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "IPC-8800", CAMERA_HISUNG_DVR),
			
			new CameraProviderInterface.CompatibleMakeModel("CCTV DISCOVER", "CCTV DISCOVER MP-13104 (2)", CAMERA_HISUNG_R5003),
			
			new CameraProviderInterface.CompatibleMakeModel("Digital ID View", "Digital ID View IV-DE*", CAMERA_DVR9008HV),
			new CameraProviderInterface.CompatibleMakeModel("Wodsee", "Wodsee WIP-FC100", CAMERA_DVR9008HV),
			new CameraProviderInterface.CompatibleMakeModel("Anran", "Anran AR-24NB-IP20", CAMERA_DVR9008HV),
			new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo ZMD-DT-SCN8", CAMERA_ZMODO_DVRH8008),
			new CameraProviderInterface.CompatibleMakeModel("Defeway", "Defeway D7113WH16", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("Venetian", "Venetian VNT7016", CAMERA_HISUNG_DVR),
			new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QD300/310/320/520 Camera", CAMERA_HISUNG_R5003),
			new CameraProviderInterface.CompatibleMakeModel("Escam", "Escam QF001/002", CAMERA_HISUNG_R5003),
			new CameraProviderInterface.CompatibleMakeModel("Phoenix", "Phoenix PH208S", CAMERA_DVR9008HV),
			new CameraProviderInterface.CompatibleMakeModel("DBPOWER", "DBPOWER VA0092", CAMERA_HISUNG_R5003),
			new CameraProviderInterface.CompatibleMakeModel("Golbong", "Golbong Bird Box", CAMERA_HISUNG_R5003),
			new CameraProviderInterface.CompatibleMakeModel("IMATEK", "IMATEK X126", CAMERA_HISUNG_R5003),
			};
	}

	/**
	 * Provider for DVR entries. It reports a custom TCP port, and CameraProvider2 below derives
	 * from it with single-camera instance parsing.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getComment()
		{
			return "Default TCP Port is 34567. Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		@Override
		public String getPortLabel()
		{
			return "TCP Port";
		}
	};
	static final int CAPABILITIES = 37149;
    
    /**
     * True for the first five make/model keys, or when PREFER_QUALITY_OVER_SPEED is set at connect
     * time. It disables PTZ and audio and makes getBitmap disconnect after every call.
     */
    boolean _bOlderModel;
    
    static final int DEFAULT_PORT = 34567;
	/**
	 * Start of an inner media block. getOuterPacket keeps reading until it appears, and
	 * resyncPacket moves it to index 0 of the frame buffer.
	 */
	static final byte[] INNER_PACKET_MARKER = new byte[] { 0, 0, 1 };
	/**
	 * OPMonitor request: %1 is the action (Claim, Start, Stop), %2 the zero-based channel and %3
	 * the session string. "Main" is replaced by "Extra1" when _iStream0Based is 1.
	 */
	static final String START_DATA =
		"{ \"Name\" : \"OPMonitor\", \"OPMonitor\" : { \"Action\" : \"%1$s\", \"Parameter\" : { \"Channel\" : %2$s, \"CombinMode\" : \"NONE\", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\" } }, \"SessionID\" : \"%3$s\" }\n";
	/**
	 * %1 is the user and %2 the password. createLoginData turns "None" into "MD5" when it hashes
	 * the password.
	 */
	static final String LOGIN_DATA =
	    "{ \"EncryptType\" : \"None\", \"LoginType\" : \"DVRIP-Web\", \"PassWord\" : \"%2$s\", \"UserName\" : \"%1$s\" }\n";
	static final String CMD_DATA =
		"{ \"Name\" : \"%1$s\", \"SessionID\" : \"%2$s\" }\n";
	/**
	 * %1 is the PTZ command, %2 the zero-based channel, %3 the preset and %4 the session string.
	 */
	static final String CMD_DATA_PTZ =
		"{ \"Name\" : \"OPPTZControl\", \"OPPTZControl\" : { \"Command\" : \"%1$s\", \"Parameter\" : { \"AUX\" : { \"Number\" : 0, \"Status\" : \"On\" }, \"Channel\" : %2$d, \"MenuOpts\" : \"Enter\", \"POINT\" : { \"bottom\" : 0, \"left\" : 0, \"right\" : 0, \"top\" : 0 }, \"Pattern\" : \"SetBegin\", \"Preset\" : %3$d, \"Step\" : 5, \"Tour\" : 1 } }, \"SessionID\" : \"%4$s\" }\n";
	
	
	/**
	 * The control socket carries login, Start, Stop, keep-alive and PTZ. The data socket carries
	 * Claim and then the media stream. A null _sData is what makes getBitmap reconnect.
	 */
	Socket _sControl = null;
    Socket _sData = null;

    /**
     * Reassembly buffer reused across calls: its array holds iInnerLength unconsumed bytes
     * starting at index 0. It is allocated on connect when absent and dropped by disconnect.
     */
    ByteBuffer bbSrc = null;
    
	public CameraHisung3016B(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override 
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		// Reset on each call so that a changed make/model is re-evaluated.
		_bOlderModel = false;
		String makeModel = getProvider().getCameraMakeModel();
		if (CAMERA_HISUNG_DVR.equals(makeModel) || 
			CAMERA_DVR9008HV.equals(makeModel) ||
			CAMERA_ZMODO_DVRH8008.equals(makeModel) ||
			CAMERA_AVSISTEMI_61XX.equals(makeModel) || 
			CAMERA_HISUNG_R5003.equals(makeModel))
		{
			_bOlderModel = true;
		}
		// One-based stream used when none is given: 1 (Main) for older models, 2 (Extra1) for
		// newer ones.
		final int iStreamExDef = _bOlderModel ? 1 : 2;
		if (getProvider().isDvr())
		{
			Ptr<Integer> stream = new Ptr<Integer>();
			// For the input "3,2" described in the provider comment, this yields channel 3 and
			// stream 2. They are stored as channel "2" and _iStream0Based 1, which selects Extra1.
			int iChannel = CameraUtils.getChannelAndStream(strCamInstance, stream, 1, iStreamExDef);
			iChannel--;
			m_strChannel0Based = StringUtils.toString(iChannel);
			_iStream0Based = stream.get() - 1;
		}
		else
		{
			m_strChannel0Based = StringUtils.toString(0);
			// Non-DVR devices always use channel 0, and the instance number selects the stream.
			// For example, "2" gives _iStream0Based 1.
			_iStream0Based = CameraUtils.getChannelAndStream(strCamInstance, null, iStreamExDef, 1) - 1;
		}
	}

	/**
	 * The session ID from login, kept in two forms. The four raw reply-header bytes are copied
	 * into bytes 4–7 of every later header. The 10-character string from the JSON reply goes into
	 * every JSON body.
	 */
	String m_strSessionId;
	byte[] m_byteSessionId;
	int _iStream0Based;
	
	String m_strChannel0Based;
	/**
	 * Number of valid, not yet parsed bytes at the start of bbSrc's array.
	 */
	int iInnerLength;
	/**
	 * Set once a bitmap is decoded. disconnect sends Stop only when it is true.
	 */
	boolean _bFrameReceived;
	/**
	 * Time of connect or of the last keep-alive. A new keep-alive is due after 15000 ms.
	 */
	long lLastKeepAlive;
	/**
	 * Builds the login JSON. The password is sent plain with EncryptType None only for the
	 * CAMERA_HISUNG_DVR key and a password other than the three listed. In every other case "None"
	 * becomes "MD5" and the password is hashed by PasswordUtils. Both fields are JSON-escaped
	 * before formatting.
	 */
	static String createLoginData(CameraProviderInterface cpi, String strUsername, String strPassword)
	{
		boolean bUseNoEncryption;
		if ("admin".equals(strPassword) || "111111".equals(strPassword) || "L33ch".equals(strPassword))
			bUseNoEncryption = false;
		else
			bUseNoEncryption = true;
		
		boolean bIsHisung3016B = CAMERA_HISUNG_DVR.equals(cpi.getCameraMakeModel());
		String strLoginFormat = LOGIN_DATA;
		
		if (!bIsHisung3016B || !bUseNoEncryption)
		{
			strLoginFormat = strLoginFormat.replace("None", "MD5");
			//md5
			strPassword = PasswordUtils.encodeDahuaSmartPssMd5(strPassword);
		}
		String strLogin = String.format(strLoginFormat, CameraUbiquitiUniFiMicro.escapeJson(strUsername), CameraUbiquitiUniFiMicro.escapeJson(strPassword));
		return strLogin;
	}
	
	/**
	 * Writes one framed command: a 20-byte header followed by the CMD_DATA JSON. The header holds
	 * 0xff in byte 0, the session bytes at 4, the caller's bytes at 8, 14 and 15, and the body
	 * length at 16. It locks hostInfo so that writes for the same host do not interleave. It reads
	 * no reply and returns true whenever the write does not throw. tmp must hold 20 bytes plus the
	 * body.
	 */
	public static boolean sendCmd(HostInfo hostInfo, InputStream s0, OutputStream s1,
			byte[] byteSessionId, String strSessionId,
			String strName,
			byte _0e, byte _0f, byte _14,
			byte[] tmp) throws IOException
	{
		synchronized (hostInfo)
		{
			byte[] tmp2 = String.format(CMD_DATA,
				strName, strSessionId).getBytes();

			final int OFFSET_HEADER = 20;
			final byte[] HEADER = {(byte)0xff, 0, 0, 0};
			Arrays.fill(tmp, 0, OFFSET_HEADER, (byte)0);
			System.arraycopy(HEADER, 0, tmp, 0, HEADER.length);
			System.arraycopy(byteSessionId, 0, tmp, 4, byteSessionId.length);

			tmp[8] = _0e;

			tmp[14] = _0f;
			tmp[15] = _14;

			tmp[16] = (byte)tmp2.length;

			System.arraycopy(tmp2, 0, tmp, OFFSET_HEADER, tmp2.length);

			s1.write(tmp, 0, OFFSET_HEADER + tmp2.length);
			
			return true;
		}
	}
	/**
	 * Writes a PTZ command with a full 4-byte little-endian length. It then reads the 20-byte
	 * reply header and one read of up to the length that header gives. It returns that read's byte
	 * count, which internalPtz treats as success when positive.
	 */
	public static int sendCmdPtz(HostInfo hostInfo, InputStream s0, OutputStream s1,
		byte[] byteSessionId, String strSessionId,
		int iChannel0Based, String strCommand, int iPreset1Based) throws IOException
	{
		synchronized (hostInfo)
		{
			byte[] tmp = new byte[1024];
			byte[] tmp2 = String.format(CMD_DATA_PTZ,
				strCommand, iChannel0Based, iPreset1Based, strSessionId).getBytes();
			
			final int OFFSET_CMD = 20;
			final byte[] HEADER = { (byte)0xff, 0x00, 0x00, 0x00 };
			Arrays.fill(tmp, 0, OFFSET_CMD, (byte)0x00);
			System.arraycopy(HEADER, 0, tmp, 0, HEADER.length);
			System.arraycopy(byteSessionId, 0, tmp, 4, byteSessionId.length);
			
			tmp[14] = 0x78;
			tmp[15] = 0x05;
			ByteUtils.writeIntTo4BytesLittleEndian(tmp2.length, tmp, 16);
			System.arraycopy(tmp2, 0, tmp, OFFSET_CMD, tmp2.length);

			s1.write(tmp, 0, OFFSET_CMD + tmp2.length);

			s0.read(tmp, 0, 20);
			// Reply length from bytes 16–17, little-endian. For example, 0x2C then 0x01 gives 300.
			int iLen = tmp[16] & 0xFF | (tmp[17] & 0xFF) << 8;
			int iLen2 = s0.read(tmp, 0, iLen);
			return iLen2;
		}
	}
	
	/**
	 * Reads one packet: a 20-byte header, then its body into abDest from index 0. It returns -1 on
	 * a short header or a lead byte other than 0xff, -9 if the little-endian length at bytes 16–19
	 * is negative or exceeds abDest, and otherwise the body bytes read. iCmdOut, when given, gets
	 * header bytes 0–3 as a big-endian int.
	 */
	static int getPacket(InputStream s0, byte[] abDest, Ptr<Integer> iCmdOut) throws IOException
	{
		final int HEADER_SIZE = 20;
		byte[] tmp = ResourceUtils.getReadBuf();
		int iHead = ResourceUtils.readIntoBuffer(s0, tmp, 0, HEADER_SIZE);
		if (iHead < HEADER_SIZE || tmp[0] != (byte)0xff)
			return -1;

		if (iCmdOut != null)
		{
			int iCmd = ByteUtils.convert4BytesBigEndianToInt(tmp, 0);
			iCmdOut.set(new Integer(iCmd));
		}
		int iLen = ByteUtils.convert4BytesLittleEndianToInt(tmp, 16);
		if (iLen < 0 || iLen > abDest.length)
			return -9;

		int iLen2 = ResourceUtils.readIntoBuffer(s0, abDest, 0, iLen);
		return iLen2;
	}
	/**
	 * Logs in on a new socket and returns it, still open for later commands. It returns null on
	 * connect or IO failure, on a short or undersized reply, or on a reply lacking ": 100,"; that
	 * last case also records status 401 as the last URL response. On success the session bytes and
	 * session string come back through the two Ptr arguments.
	 */
	public static Socket openControlConnection(CameraProviderInterface cpi, String strUrlRoot, final int iPort,
		String strUsername, String strPassword,
		Ptr<byte[]> byteSessionId, Ptr<String> strSessionId)
	{
		Socket sControl = null;
		Socket s = null;
		try
		{
			s = WebCamUtils.createSocketAndConnect(strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
			InputStream s0 = s.getInputStream();
			OutputStream s1 = s.getOutputStream();
						
			byte[] byteLoginData = createLoginData(cpi, strUsername, strPassword).getBytes();

			final int OFFSET_CMD = 20;
			final byte[] HEADER = new byte[] { (byte)0xff, 0x00, 0x00, 0x00 };
			final byte _0e = (byte)0xE8;
			final byte _0f = 0x03;

			byte[] tmp = ResourceUtils.getReadBuf();

			Arrays.fill(tmp, 0, OFFSET_CMD, (byte)0x00);
			System.arraycopy(HEADER, 0, tmp, 0, HEADER.length);
			tmp[14] = _0e;
			tmp[15] = _0f;
			tmp[16] = (byte)byteLoginData.length;

			System.arraycopy(byteLoginData, 0, tmp, OFFSET_CMD, byteLoginData.length);

			s1.write(tmp, 0, OFFSET_CMD + byteLoginData.length);

			int iHead = ResourceUtils.readIntoBuffer(s0, tmp, 0, OFFSET_CMD);
			if (iHead < OFFSET_CMD)
			{
				CloseUtils.close(s);
				return null;
			}
			// The reply header must announce at least 0x70 (112) body bytes. Only header byte 16
			// is read for this.
			int iMinReadSize = 0x70;
			int iReadSize = tmp[16] & 0xFF;
			if (iReadSize < iMinReadSize)
			{
				CloseUtils.close(s);
				return null;
			}

			// Copied before the body is read, because that read reuses tmp from index 0 and
			// overwrites the header.
			byte[] bsessionId = { tmp[4], tmp[5], tmp[6], tmp[7] };
			byteSessionId.set(bsessionId);

			int iLen2 = ResourceUtils.readIntoBuffer(s0, tmp, 0, iReadSize);
			String strResp = new String(tmp, 0, iLen2);
			if (!strResp.contains(": 100,"))
			{
				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
				CloseUtils.close(s);
				return null;
			}
			// "SessionID\" : \"" is 14 characters, so the offset skips the key, its closing quote,
			// " : " and the opening quote. Exactly the 10 characters that follow are taken.
			int iStart = strResp.indexOf("SessionID") + "SessionID\" : \"".length();
			strSessionId.set(strResp.substring(iStart, iStart + 10));
			sControl = s;
		}
		catch (IOException e)
		{
			CloseUtils.close(s);
		}
		return sControl;
	}

	/**
	 * Appends the bodies of consecutive outer packets, each with a 0xff, 0x01 header, to abDest
	 * from iPos until the marker appears near the new bytes. It returns the new end. It returns -1
	 * on a bad header, -3 if a body would pass iLength, and -4 on a short read. On cancellation it
	 * returns the end reached so far.
	 */
	int getOuterPacket(InputStream s0, byte[] abDest, int iPos, int iLength) throws IOException
	{
		final int HEADER_SIZE = 20;
		int iPos0 = iPos;
		byte[] tmp = ResourceUtils.getReadBuf();
		while (true)
		{
			if (WebCamUtils.isThreadCancelled())
				break;

			int iHead = ResourceUtils.readIntoBuffer(s0, tmp, 0, HEADER_SIZE);

			if (iHead < HEADER_SIZE || tmp[0] != (byte)0xff || tmp[1] != 1)
				return -1;

			int iLen = ByteUtils.convert4BytesLittleEndianToInt(tmp, 16);
			// Space check against the buffer end. For example, with iLength 512000 and iPos0
			// 511000, any body over 1000 bytes is rejected.
			if (iLen < 0 || iLen > iLength - iPos0)
				return -3;

			int iLen2 = ResourceUtils.readIntoBuffer(s0, abDest, iPos0, iLen);
			if (iLen2 < iLen)
				return -4;
			
			// search from slightly before the new data in case the marker spans two packets
			int iStart = iPos0;
			// For example, with iPos0 = 100 the search starts at 97, so a marker whose first bytes
			// arrived at 98–99 still matches.
			if (iStart > INNER_PACKET_MARKER.length)
				iStart -= INNER_PACKET_MARKER.length;
			iPos0 += iLen2;
			int iPosMarker = ResourceUtils.findBytes(abDest, iStart, iPos0, INNER_PACKET_MARKER);
			if (iPosMarker >= 0)
				break;
		}
		return iPos0;

	}
	
	/**
	 * Sends KeepAlive on the given socket. When bWaitReply is set, it also reads one packet and
	 * fails on any negative getPacket result.
	 */
	public static boolean sendKeepAlive(HostInfo hostInfo, Socket s, byte[] byteSessionId, String strSessionId,
		boolean bWaitReply) throws IOException
	{
		byte tmp[] = ResourceUtils.getReadBuf();
		InputStream s0 = s.getInputStream();
		OutputStream s1 = s.getOutputStream();
		if (!sendCmd(hostInfo, s0, s1, byteSessionId, strSessionId, "KeepAlive", (byte)0, (byte)0xEE, (byte)0x03, tmp))
			return false;
		if (bWaitReply)
		{
			int iLen = getPacket(s0, tmp, null);
			if (iLen < 0)
				return false;
		}
		return true;
	}
	/**
	 * Drops buffered data and reads outer packets into bbSrc from index 0 until one contains the
	 * marker. It then shifts that marker to index 0 and sets iInnerLength. It returns false on a
	 * read error, on cancellation, or after more than 10 reads with no marker.
	 */
	boolean resyncPacket() throws IOException
	{
		int cntNextPacketTry = 0;
		InputStream sData0 = _sData.getInputStream();
		byte[] tmp = bbSrc.array();
		while (true)
		{
			if (WebCamUtils.isThreadCancelled())
				return false;
			
			int iLen2 = getOuterPacket(sData0, tmp, 0, tmp.length);
			if (iLen2 < 0)
				return false;

			int iPos = ResourceUtils.findBytes(tmp, 0, iLen2, INNER_PACKET_MARKER);
			if (iPos < 0)
			{
				if (++cntNextPacketTry > 10)
					return false;
			}
			else
			{
				// For example, a marker at 37 in 1000 bytes moves 963 bytes to the front and sets
				// iInnerLength to 963.
				if (iPos > 0)
					System.arraycopy(tmp, iPos, tmp, 0, iLen2 - iPos);
				iInnerLength = iLen2 - iPos;
				
				break;
			}
		}
		return true;
	}
	/**
	 * Returns one decoded frame or null. If there is no data socket, it connects, claims and
	 * starts the stream, and resyncs. It then parses inner blocks by type until a bitmap is
	 * decoded, a read fails, or 20 tries pass without progress. Whether the connection survives
	 * the call is decided in the finally block.
	 */
	@Override
	public Bitmap getBitmap(int iWidthMax, int iHeightMax, boolean bForeground)
	{
		Socket sData;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread t = hostInfo.startSynchronizedAccess();
		// Returns without connecting when synchronized access is not granted.
		if (t == null)
			return null;
	
		Bitmap bmReturn = null;
		try
		{
			synchronized (hostInfo)
			{
				// after (re)connecting or resyncing, only key frames are decoded
				boolean bKeyFrameOnly = (_sData == null);
				if ((sData = _sData) == null)
				{
					// PREFER_QUALITY_OVER_SPEED only forces _bOlderModel. Among other effects, this makes the
					// finally block disconnect after every call.
					if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
						_bOlderModel = true;
					
					if (bbSrc == null)
						bbSrc = getVideoByteBuffer((_iStream0Based == 0) ? 500*1024 : 300*1024);

					iInnerLength = 0;
					_bFrameReceived = false;
					Ptr<byte[]> byteSessionId = new Ptr<byte[]>();
					Ptr<String> strSessionId = new Ptr<String>();
		
					_sControl = openControlConnection(getProvider(), m_strUrlRoot, DEFAULT_PORT, getUsername(), getPassword(),
						byteSessionId, strSessionId);
					if (_sControl == null)
						return null;
					
					m_byteSessionId = byteSessionId.get();
					m_strSessionId = strSessionId.get();
						
					InputStream s0 = _sControl.getInputStream();
					OutputStream s1 = _sControl.getOutputStream();
							
					byte[] tmp = ResourceUtils.getReadBuf();
					{
						//open data connection
						final String START_DATA =
							"{ \"Name\" : \"OPMonitor\", \"OPMonitor\" : { \"Action\" : \"%1$s\", \"Parameter\" : { \"Channel\" : %2$s, \"CombinMode\" : \"NONE\", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\" } }, \"SessionID\" : \"%3$s\" }\n";
						
	
						_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						sData = _sData;
						InputStream sData0 = sData.getInputStream();
						OutputStream sData1 = sData.getOutputStream();
	
						byte[] tmp2 = String.format(START_DATA,
							"Claim", m_strChannel0Based, m_strSessionId).getBytes();
						// Only index 1 switches to "Extra1". Any other index, such as 2, still
						// requests "Main".
						if (_iStream0Based == 1)
							tmp2 = new String(tmp2).replaceFirst("\"Main\"", "\"Extra1\"").getBytes();
	
						Arrays.fill(tmp, 0, 20, (byte)0);
						final byte[] HEADER2 = new byte[] { (byte)0xff, 0x00, 0x00, 0x00 };
						System.arraycopy(HEADER2, 0, tmp, 0, HEADER2.length);
						
						// Same header layout as sendCmd. Byte 14 is 0x85 for Claim and 0x82 for
						// Start; byte 15 is 0x05 for both.
						System.arraycopy(m_byteSessionId, 0, tmp, 4, m_byteSessionId.length);
						tmp[14] = (byte)0x85;
						tmp[15] = 0x05;
						tmp[16] = (byte)tmp2.length;
						System.arraycopy(tmp2, 0, tmp, 20, tmp2.length);
		
						sData1.write(tmp, 0, 20 + tmp2.length);
						
						tmp2 = String.format(START_DATA,
							"Start", m_strChannel0Based, m_strSessionId).getBytes();
						if (_iStream0Based == 1)
							tmp2 = new String(tmp2).replaceFirst("\"Main\"", "\"Extra1\"").getBytes();
	
						// The header from Claim is reused. Byte 16 stays correct because "Claim"
						// and "Start" have the same length, so both bodies are the same size.
						System.arraycopy(tmp2, 0, tmp, 20, tmp2.length);
						tmp[14] = (byte)0x82;
						
						// Claim went out on the data socket, while Start goes on the control
						// socket. The replies are checked in that order below.
						s1.write(tmp, 0, 20 + tmp2.length);
						
						int iLen2 = getPacket(sData0, tmp, null);
						if (iLen2 < 0)
							return null;
						String strResp = StringUtils.toString(tmp);
						if (!StringUtils.contains(strResp, "\"Ret\" : 100,"))
							return null;
	
						//reply on the control connection
						iLen2 = getPacket(s0, tmp, null);
						if (iLen2 < 0)
							return null;
						strResp = StringUtils.toString(tmp);
						if (!StringUtils.contains(strResp, "\"Ret\" : 100,"))
							return null;
					}
	
					// Aligns the buffer to the first inner block before parsing.
					if (!resyncPacket())
						return null;
					// Makes the first keep-alive due 15 s after connecting.
					lLastKeepAlive = System.currentTimeMillis();
				}
		
				if (sData == null)
					return null;
				InputStream sData0 = sData.getInputStream();
				
				int cntNextPacketTry = 0;
				// This is bbSrc's own array. decodeVideoFrame receives bbSrc with offsets into
				// these same bytes.
				byte[] abFrameBuf = bbSrc.array();
				boolean bNextOuter = false;
				while (cntNextPacketTry < 20)
				{
					if (WebCamUtils.isThreadCancelled())
						break;
				
					// With nothing buffered, another outer packet must be read before byte 3 can
					// be examined.
					if (iInnerLength == 0)
						bNextOuter = true;
					if (bNextOuter)
					{
						// Appends after the leftover bytes, so a block split across outer packets
						// is rebuilt in place.
						iInnerLength = getOuterPacket(sData0, abFrameBuf, iInnerLength, abFrameBuf.length);
						if (iInnerLength < 0)
							break;
	
						if (WebCamUtils.isThreadCancelled())
							break;

						bNextOuter = false;
					}

					int iAdvance = 0;
					// Byte 3 of each block gives its type. Bytes 0–2 hold the marker, which
					// resyncPacket places at index 0.
					switch (abFrameBuf[3])
					{
						case -7://fixed-size block
							// Fixed 24-byte block, skipped without decoding. It also resets the
							// try counter.
							iAdvance = 20 + 4;
							cntNextPacketTry = 0;
							break;

						case -3://non-key video frame, 4-byte size
							// Size at bytes 4–7 plus an 8-byte block header. For example, 5000
							// gives 5008, and the frame is bytes 8 to 5007. A result below 8 means
							// a negative size, so the stream is resynced.
							int iLen = ByteUtils.convert4BytesLittleEndianToInt(abFrameBuf, 4) + 8;
							if (iLen < 8)
							{
								if (!resyncPacket())
									return null;
								bKeyFrameOnly = true;
								cntNextPacketTry = 1;
								continue;
							}
							if (iLen > iInnerLength)
							{
								// incomplete, read the next outer packet; counts as one try
								cntNextPacketTry = 1;
								bNextOuter = true;
								continue;
							}
							// Non-key frames are decoded only once a key frame has set up the
							// codec, and only outside key-frame-only mode.
							if (!bKeyFrameOnly && isCodecInited())
							{
								bmReturn = decodeVideoFrame(bbSrc,
									8, iLen - 8, iWidthMax, iHeightMax);
							}
							iAdvance = iLen;
							break;

						case -4://key video frame, 4-byte size
						{
							if (!isCodecInited())
							{
								// The codec is chosen once, from byte 20 of the first key frame
								// seen.
								if (abFrameBuf[20] == 0x40)
									setCodec(4, 0);
								else
									setCodec(0, 0);
							}
							// Frame size at bytes 12–15, with the payload from byte 16. For
							// example, 40000 gives iAdvance 40016.
							int iFrameLen = ByteUtils.convert4BytesLittleEndianToInt(abFrameBuf, 12);
							// A size that cannot fit in the buffer after its 16-byte header could
							// never complete, so the stream is resynced instead of waiting for
							// more data.
							if (iFrameLen < 0 || iFrameLen > abFrameBuf.length - 16)
							{
								if (!resyncPacket())
									return null;
								bKeyFrameOnly = true;
								cntNextPacketTry = 1;
								continue;
							}
							iAdvance = 16 + iFrameLen;
							if (iAdvance <= iInnerLength)
							{
								bmReturn = decodeVideoFrame(bbSrc,
									16, iFrameLen, iWidthMax, iHeightMax);
							}
							else
							{
								// incomplete, read the next outer packet; counts as one try
								cntNextPacketTry = 1;
								bNextOuter = true;
								continue;
							}
							break;
						}
						case -6://audio, 1word size
							// Payload size at bytes 6–7 plus an 8-byte header. For example, 320
							// gives 328, and bytes 8 to 327 go to the audio queue.
							iAdvance = ByteUtils.convert2BytesLittleEndianToInt(abFrameBuf, 6);
							iAdvance += 8;
							if (iAdvance > iInnerLength)
							{
								// incomplete, read the next outer packet; counts as one try
								cntNextPacketTry = 1;
								bNextOuter = true;
								continue;
							}
							else
							{
								cntNextPacketTry = 0;
								synchronized (_audioLock)
								{
									// Audio is delivered only when the active audio object is the
									// AudioPushBlocks that createAudio returns.
									if (_audio != null && _audio instanceof AudioPushBlocks)
									{
										((AudioPushBlocks)_audio).addPlaybackBlock(abFrameBuf, 8, iAdvance-8);
									}
								}
							}
							break;
						default:
							if (!resyncPacket())
								return null;
							bKeyFrameOnly = true;
							cntNextPacketTry = 1;
							continue;
					}

					// Consumes the block and shifts the rest to index 0. For example, with 10000
					// buffered and a 5008-byte block, 4992 bytes move.
					if (iAdvance > 0)
					{
						iInnerLength -= iAdvance;
						if (iInnerLength > 0)
							System.arraycopy(abFrameBuf, iAdvance, abFrameBuf, 0, iInnerLength);
					}
					// Fixed and audio blocks leave the counter at 1, while each frame that yields
					// no bitmap raises it. For example, 20 skipped non-key frames in
					// key-frame-only mode end the loop with null. The incomplete-block paths set
					// it to 1 instead.
					cntNextPacketTry++;
					if (bmReturn != null)
					{
						_bFrameReceived = true;
						// Sent on the control socket only from calls that produced a bitmap, and
						// at most every 15 s. A failed send makes the call return null.
						if ((System.currentTimeMillis() - lLastKeepAlive) > 15000)
						{
							if (!sendKeepAlive(hostInfo, _sControl, m_byteSessionId, m_strSessionId, (lLastKeepAlive != 0)))
								return null;

							lLastKeepAlive = System.currentTimeMillis();
						}
						break;
					}
				}
				return bmReturn;
			}
		}
		catch (OutOfMemoryError e)
		{
			// Frees cached bitmaps and requests collection, then falls through to return bmReturn.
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
			// The connection is kept only for foreground calls that returned a bitmap on newer
			// models. Anything else is torn down so the next call reconnects.
			if ((bmReturn == null || !bForeground) || _bOlderModel)
				disconnect();
			// Runs whatever the outcome, so the next caller for this host is not blocked.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		return bmReturn;
	}
	/**
	 * Sends Stop on the control socket only if a frame was received and the session and both
	 * sockets exist; write errors are ignored. It then closes both sockets and clears the session
	 * string and bbSrc, so the next getBitmap logs in again and reallocates the buffer.
	 */
	void disconnect()
	{
		if (_bFrameReceived && m_strSessionId != null && _sControl != null && _sData != null)
		{
			try
			{
				byte[] tmp2, tmp = ResourceUtils.getReadBuf();
				OutputStream s1 = _sControl.getOutputStream();
				
				tmp2 = String.format(START_DATA,
					"Stop", m_strChannel0Based, m_strSessionId).getBytes();
				if (_iStream0Based == 1)
					tmp2 = new String(tmp2).replaceFirst("\"Main\"", "\"Extra1\"").getBytes();
				
				// Same header as Start in getBitmap: 0xff lead byte, the session bytes, 0x82 and
				// 0x05. Byte 16 is set freshly for the shorter "Stop" body.
				Arrays.fill(tmp, 0, 20, (byte)0);
				tmp[0] = (byte)0xff;
				System.arraycopy(m_byteSessionId, 0, tmp, 4, m_byteSessionId.length);
				tmp[15] = 0x05;
				tmp[16] = (byte)tmp2.length;
				System.arraycopy(tmp2, 0, tmp, 20, tmp2.length);
				tmp[14] = (byte)0x82;
				
				s1.write(tmp, 0, 20 + tmp2.length);
				
			}
			catch (IOException e) {}
		}
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
		m_strSessionId = null;
		bbSrc = null;
	}
	

	@Override
	public void lostFocus()
	{
		// Drops the stream before the base class handles losing focus.
		disconnect();
		super.lostFocus();
	}
	
	/**
	 * True only when a socket is given and the PTZ reply read returns at least one byte; IO errors
	 * give false. Callers pass _sControl, which is null after disconnect, so PTZ succeeds only
	 * while getBitmap keeps the connection open.
	 */
	static boolean internalPtz(HostInfo hostInfo, Socket s,
		byte[] byteSessionId, String strSessionId,
		int iChannel0Based, String strCommand, int iPreset1Based)
	{
		boolean bReturn = false;
		try
		{
			if (s != null && sendCmdPtz(hostInfo, s.getInputStream(), s.getOutputStream(), byteSessionId, strSessionId,
				iChannel0Based, strCommand, iPreset1Based) > 0)
			{
				bReturn = true;
			}
		}
		catch (IOException e)
		{
		}
		return bReturn;
	}

	public static boolean internalGotoPreset(HostInfo hostInfo, Socket socketSession,
		byte[] byteSessionId, String strSessionId, int iChannel0Based, int iPreset1Based)
	{
		return internalPtz(hostInfo, socketSession, byteSessionId, strSessionId, iChannel0Based, "GotoPreset", iPreset1Based);
	}
	@Override
	public boolean gotoPreset(int iPresetOneBased)
	{
		// Older models report PTZ as unsupported without sending anything.
		if (_bOlderModel)
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Channel as set by setCamInstance, for example "2" for DVR input "3,2".
		int iChannel0Based = StringUtils.toint(m_strChannel0Based);
		
		boolean bRet = internalGotoPreset(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel0Based, iPresetOneBased);
		return bRet;
	}

	public static boolean internalSetPreset(HostInfo hostInfo, Socket socketSession,
		byte[] byteSessionId, String strSessionId, int iChannel0Based, int iPreset1Based)
	{
		return internalPtz(hostInfo, socketSession, byteSessionId, strSessionId, iChannel0Based, "SetPreset", iPreset1Based);
	}
	@Override
	public boolean setPreset(int iPresetOneBased)
	{
		
		if (_bOlderModel)
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel0Based = StringUtils.toint(m_strChannel0Based);
		boolean bRet = internalSetPreset(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel0Based, iPresetOneBased);
		
		return bRet;
	}

	public static boolean internalPanKeyDown(HostInfo hostInfo, Socket socketSession,
		byte[] byteSessionId, String strSessionId, int iChannel0Based, PanDirection Direction)
	{
		String strDirection = null;
		switch (Direction)
		{
		case Left:
			strDirection = "DirectionLeft";
			break;
		case Right:
			strDirection = "DirectionRight";
			break;
		case Up:
			strDirection = "DirectionUp";
			break;
		case Down:
			strDirection = "DirectionDown";
			break;
		default:
			break;
		}
		
		// Any other direction leaves the command null, which String.format writes as the text
		// null. The preset field carries 0xFFFF (65535).
		return internalPtz(hostInfo, socketSession, byteSessionId, strSessionId, iChannel0Based, strDirection, 0xFFFF);
	}
	@Override
	public boolean panKeyDown(PanDirection Direction)
	{
		if (_bOlderModel)
			return false;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel0Based = StringUtils.toint(m_strChannel0Based);
		boolean bRet = internalPanKeyDown(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel0Based, Direction);
		
		return bRet;
	}

	/**
	 * The same stop request is sent for every direction: DirectionLeft with Preset -1.
	 */
	public static boolean internalPanKeyUp(HostInfo hostInfo, Socket socketSession,
		byte[] byteSessionId, String strSessionId, int iChannel0Based, PanDirection Direction)
	{
		//dir key up
		return internalPtz(hostInfo, socketSession, byteSessionId, strSessionId, iChannel0Based, "DirectionLeft", -1);
	}
	@Override
	public boolean panKeyUp(PanDirection Direction)
	{
		if (_bOlderModel)
			return false;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel0Based = StringUtils.toint(m_strChannel0Based);
		boolean bRet = internalPanKeyUp(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel0Based, Direction);

		return bRet;
	}

	/**
	 * IN maps to ZoomTile and OUT to ZoomWide. Any other value sends a null command, as in
	 * internalPanKeyDown.
	 */
	public static boolean internalZoomKeyDown(HostInfo hostInfo, Socket socketSession,
		byte[] byteSessionId, String strSessionId, int iChannel0Based, CameraInterface.ZOOM Direction)
	{
		String strDirection = null;
		switch (Direction)
		{
		case IN:
			strDirection = "ZoomTile";
			break;
		case OUT:
			strDirection = "ZoomWide";
			break;
		default:
			break;
		}

		return internalPtz(hostInfo, socketSession, byteSessionId, strSessionId, iChannel0Based, strDirection, 0xFFFF);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM Direction)
	{
		if (_bOlderModel)
			return false;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel0Based = StringUtils.toint(m_strChannel0Based);
		boolean bRet = internalZoomKeyDown(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel0Based, Direction);
		return bRet;
	}

	/**
	 * Sends ZoomTile with Preset -1 whatever the direction.
	 */
	public static boolean internalZoomKeyUp(HostInfo hostInfo, Socket socketSession,
		byte[] byteSessionId, String strSessionId, int iChannel0Based, CameraInterface.ZOOM Direction)
	{
		return internalPtz(hostInfo, socketSession, byteSessionId, strSessionId, iChannel0Based, "ZoomTile", -1);
	}
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM Direction)
	{
		if (_bOlderModel)
			return false;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		int iChannel0Based = StringUtils.toint(m_strChannel0Based);
		boolean bRet = internalZoomKeyUp(hostInfo, _sControl, m_byteSessionId, m_strSessionId, iChannel0Based, Direction);

		return bRet;
	}

	/**
	 * Only newer models get an audio object. getBitmap pushes the payload of type -6 blocks into
	 * it.
	 */
	@Override
	public AudioStub createAudio()
	{
		if (_bOlderModel)
			return null;
		
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo pi)
	{
		// Probes DEFAULT_PORT.
		return canConnectPort(pi, DEFAULT_PORT, false, false, true);
	}
	@Override
	public boolean needsPossibleDeinterlace()
	{
		// Deinterlacing is requested only for the CAMERA_HISUNG_DVR key.
		return CAMERA_HISUNG_DVR.equals(getProvider().getCameraMakeModel());
	}
	
	/**
	 * Variant for single cameras. Its isDvr returning false makes setCamInstance fix channel 0 and
	 * read only a stream number.
	 */
	public static class CameraProvider2 extends CameraProvider
	{
		public CameraProvider2(String strMake, String strModel)
		{
			super(strMake, strModel);
		}
		@Override
		public boolean isDvr()
		{
			return false;
		}
		@Override
		public String getComment()
		{
			return "Default TCP Port is 34567. Enter stream in Ch.# field.";
		}
	};
}
