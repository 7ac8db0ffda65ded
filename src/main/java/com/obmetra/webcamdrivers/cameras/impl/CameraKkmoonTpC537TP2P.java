/*
 * Reaches a camera identified by a cloud UID over UDP. WanLookup asks a fixed list of lookup
 * servers on port 32100 for an address where the camera can be reached. WanUdpProxy then opens a
 * socket to that address, registers the UID and checks the login. After that it tunnels GET
 * requests and receives HTTP, video and audio messages as numbered, acknowledged fragments. The
 * outer class holds one shared WanUdpProxy in _udpProxy: getBitmap creates it lazily under the
 * object's lock (in PTZ-only mode each PTZ call creates its own), and disconnect tears it down.
 * _iVersion, chosen from the make/model string, selects the lookup server list, the lookup request
 * layout and the stream and snapshot URL parameters, while UdpPacketBuffer parks fragments that
 * arrive ahead of the expected message id so they can be replayed in order.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Camera driver built on CameraStubMpeg4, from which it uses decodeVideoFrame, _audio and
 * _audioLock; m_strUrlRoot holds the camera UID rather than a host URL.
 */
public class CameraKkmoonTpC537TP2P extends CameraStubMpeg4{

	/**
	 * Declares the P2P protocol and the shared CAPABILITIES value. The sample UIDs show both forms
	 * WanLookup parses: "HZD-123456-ABCDE" splits at the hyphens into HZD, 123456 and ABCDE, and
	 * the 15-character "VSTC123456ABCDE" splits by position into VSTC, 123456 and ABCDE.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(
				String make,
				String model){
			super(
					make,
					model,
					CAPABILITIES);
		}
		@Override public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.P2P;
		}
		@Override public String getComment(){
			return "Sample UID: HZD-123456-ABCDE, VSTC123456ABCDE";
		}
	}

	/**
	 * The constructor matches these names by exact equals. The three cloud-ID names begin with a
	 * space, so the space must stay for the version selection to work.
	 */
	public static final String
		CAMERA_KKMOON_TP_C537T_P2P = "TP-C517/537 (p2p)",
		CAMERA_P2P_P2PCAMHD = " P2P Cloud ID (P2PCam_HD)",
		CAMERA_P2P_P2PWIFICAM = " P2P Cloud ID (P2PWIFICAM)",
		CAMERA_P2P_EYE4 = " P2P Cloud ID (Eye4)"; //uses substream param

	/**
	 * Returns one entry, built from the first model-name constant, which the constructor maps to
	 * version 1.
	 */
	static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){
		CameraProviderInterface.CompatibleMakeModel[] arr = {
			new CameraProviderInterface.CompatibleMakeModel("KKMOON", "KKMOON " + CAMERA_KKMOON_TP_C537T_P2P, CAMERA_KKMOON_TP_C537T_P2P)
		};
		return arr;
	}

	static final int CAPABILITIES = 36879;

	//lookup servers, contacted on udp port 32100
	static final String[] WAN_IP_LOOKUP_SERVERS_P2PCAMHD = {
		"182.92.103.41", "182.92.68.225", "58.96.175.203"
	};
	/**
	 * Server list used when _iVersion is 2; getCameraUdpIpPort picks the list above for version 1
	 * and the next list for any other version.
	 */
	static final String[] WAN_IP_LOOKUP_SERVERS_P2PWIFICAM = {
		"54.221.213.97", "52.221.17.158", "52.221.17.159",
		"52.8.0.180", "58.96.170.32", "123.56.143.155", "123.56.143.156", "121.42.208.86", "120.24.37.48"
	};
	static final String[] WAN_IP_LOOKUP_SERVERS_EYE4 = {
		"52.8.110.102", "114.55.218.176", "47.91.90.222",
		"107.20.134.235", "50.16.197.146", "54.223.48.100"
	};

	//body of the camera ip lookup request, id and client port get written into it
	static final byte[] GET_WAN_IP_PORT = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 42, -51,
		15, 2, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Request template for versions 2 and 3. Both templates are 36 bytes long, and
	 * getCameraUdpIpPort overwrites offsets 0, 8 and 12 with the UID parts; for these versions it
	 * also writes the client port at offset 22.
	 */
	static final byte[] GET_WAN_IP_PORT_V2 = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Upper-cases the UID so that a lower-case entry parses and is sent the same way. Example: a
	 * provider whose make/model is CAMERA_P2P_EYE4 gets version 3, and any unmatched string,
	 * including CAMERA_KKMOON_TP_C537T_P2P and CAMERA_P2P_P2PCAMHD, gets version 1.
	 */
	public CameraKkmoonTpC537TP2P(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot == null ? null : strUrlRoot.toUpperCase(), strUsername, strPassword);
		setCodec(0, 0);

		String strCameraMakeModel = cpi.getCameraMakeModel();
		if(CAMERA_P2P_EYE4.equals(strCameraMakeModel))
			_iVersion = 3; //Eye4, substream
		else if(CAMERA_P2P_P2PWIFICAM.equals(strCameraMakeModel))
			_iVersion = 2; //P2PWIFICAM
		else
			_iVersion = 1; //P2PCam_HD
	}

	/**
	 * 1, 2 or 3; copied into each WanUdpProxy and its WanLookup when they are created.
	 */
	int _iVersion;
	/**
	 * Set only after the matching start request was sent, so disconnect sends a stop request only
	 * for a stream that was started.
	 */
	boolean _bVideoStreamStarted;
	boolean _bAudioStreamStarted;

	/**
	 * Volatile so that the unlocked null check in getBitmap, and the reads in the PTZ and audio
	 * methods, see a proxy published inside the synchronized block.
	 */
	volatile WanUdpProxy _udpProxy;

	/**
	 * When set, each PTZ call opens its own connection and closes it afterwards instead of sharing
	 * the streaming connection.
	 */
	boolean _bUseAsPtzDriverOnly;
	void setUseAsPtzDriverOnly(){
		_bUseAsPtzDriverOnly = true;
	}

	/**
	 * Written with subtractions so that srcPos + nLength cannot overflow int. A negative length
	 * fails, and so does a fragment shorter than its header, whose computed copy length goes
	 * negative. Example: src.length 100, srcPos 16, nLength 90 gives 16 <= 10, which is false.
	 */
	private static boolean isCopyInBounds(
		byte[] src,
		int srcPos,
		byte[] dest,
		int destPos,
		int nLength){
		return
			nLength >= 0 &&
			srcPos >= 0 &&
			destPos >= 0 &&
			srcPos <= src.length - nLength &&
			destPos <= dest.length - nLength;
	}

	/**
	 * Writes the 4-byte frame header used by every message here: marker byte -0xf, the command,
	 * then the body length as 2 big-endian bytes. Returns 4, the offset where the body starts.
	 */
	static int getUdpHeader(
		byte[] bufRet,
		byte nCommand,
		int nBodyLength){
		bufRet[0] = -0xf;
		bufRet[1] = nCommand;
		ByteUtils.writeIntTo2BytesBigEndian(
			nBodyLength, bufRet, 2);
		return 4;
	}

	/**
	 * Retries receive after each socket timeout until a packet arrives, nTimeout ms have passed or
	 * the thread is cancelled; it then rethrows the last timeout. With the 1000 ms socket timeout
	 * and a 10000 ms limit this makes about ten attempts.
	 */
	static void recv(
		DatagramSocket s,
		DatagramPacket p,
		long nTimeout)
		throws IOException{
		// With nTimeout <= 0 the start stays 0, so the elapsed check is true at once and only one
		// receive is tried.
		long nTimeStart = 0;
		if(nTimeout > 0)
			nTimeStart = System.currentTimeMillis();

		SocketTimeoutException e = null;
		boolean bDone = false;
		while(!bDone) {
			try {
				s.receive(p);
				bDone = true;
				e = null;
			} catch (SocketTimeoutException ex) {
				e = ex;
			}

			bDone = bDone ||
					e == null ||
					WebCamUtils.isThreadCancelled() ||
					System.currentTimeMillis() - nTimeStart >= nTimeout;
		}

		if(e != null)
			throw e;
	}

	/**
	 * Receives one datagram into bufTemp, waiting up to 10 s. Returns 4, the body offset, and
	 * reports the type and the body length declared in the header. Returns -1 for a datagram
	 * shorter than 4 bytes or one without the marker byte; timeouts propagate as exceptions.
	 */
	static int readRawResponse(
		DatagramSocket s,
		byte[] bufTemp,
		Ptr<Integer> inType,
		Ptr<Integer> outBodyLength)
		throws IOException{

		int iRead = -1;
		DatagramPacket p = new DatagramPacket(bufTemp, bufTemp.length);
		recv(s, p, (long)10000);
		int nLength = p.getLength();
		if(
			nLength >= 4 &&
			bufTemp[0] == -0xf){

			int nType = ((int)bufTemp[1]) & 0xff;
			if(inType != null)
				inType.set(nType);
			int nBodyLength = ByteUtils.convert2BytesBigEndianToInt(bufTemp, 2);
			if(outBodyLength != null)
				outBodyLength.set(nBodyLength);

			iRead = 4;
		}
		return iRead;
	}

	/**
	 * In the foreground it reads the live stream and decodes frames; in the background it fetches
	 * one snapshot over the tunnelled HTTP channel. Any null result or a cancelled thread drops
	 * the connection so the next call reconnects from scratch.
	 */
	@Override
	public Bitmap getBitmap(
		int width,
		int height,
		boolean bForeground) {
		Bitmap ret = null;

		//connect
		if (_udpProxy == null) {
			// Double-checked creation: only one thread connects, and the proxy is published only
			// after connect and, in the foreground, the stream start have both succeeded.
			synchronized (this) {
				if (_udpProxy == null) {
					WanUdpProxy proxy = new WanUdpProxy(
						m_strUrlRoot,
						getUsername(),
						getPassword(),
						_iVersion);
					// A failed connect stores nothing, so the next call tries again; connect has
					// already closed its own socket.
					if (!proxy.connect()) {
						return null;
					}

					// Substream 1 is requested. Versions below 3 leave this parameter out of the
					// URL.
					if (bForeground) {
						try {
							proxy.sendStartVideoStream(1);
							_bVideoStreamStarted = true;
						} catch (IOException e) {
							proxy.close();
							return null;
						}
					}
					_udpProxy = proxy;
				}
			}
		}
		WanUdpProxy udpProxy = _udpProxy;
		if(
			udpProxy != null &&
			bForeground) { //use video stream

			// Each readUntilCompleteResponse call returns once any one channel has a whole
			// message, so up to 50 messages of any kind are examined in search of a decodable
			// frame.
			for(int iImage=0; iImage<50; iImage++){
				if(
					WebCamUtils.isThreadCancelled() ||
					!udpProxy.readUntilCompleteResponse())
					break;

				// getStreamPacket resets the stream counters and returns the shared reassembly
				// buffer, so the frame must be decoded before the next read overwrites it. A frame
				// that decodes to null lets the loop go on.
				if(udpProxy.isStreamPacketComplete()){
					Ptr<Integer> outSize = new Ptr<>();
					byte[] buf = udpProxy.getStreamPacket(outSize);

					ret = decodeVideoFrame(buf, 0, outSize.get(), width, height);

					if(ret != null)
						break;
				}
				else if(udpProxy.isHttpResponseComplete()){
					// HTTP responses that nobody waits for are discarded so the HTTP channel can
					// assemble the next one.
					udpProxy.resetHttpResponse();
				}
				else if(udpProxy.isAudioPacketComplete()){
					Ptr<Integer> outSize = new Ptr<>();
					byte[] buf = udpProxy.getAudioPacket(outSize);

					//play audio
					if(_audio != null) {
						synchronized (_audioLock) {
							if(_audio != null && _audio instanceof AudioPushBlocks)
								((AudioPushBlocks)_audio).addPlaybackBlock(buf, 0, outSize.get());
						}
					}
				}
			}
		}
		else if(
			udpProxy != null &&
			!bForeground){ //use snapshot

			// Version 3 adds res=1; both forms end with the auth query string.
			String strUrl = null;
			if(_iVersion < 3)
				strUrl = "/snapshot.cgi?" + udpProxy._strAuthPostfix;
			else
				strUrl = "/snapshot.cgi?res=1&" + udpProxy._strAuthPostfix;
			ret = udpProxy.loadHttpBitmap(strUrl);
		}

		if (
			ret == null ||
			WebCamUtils.isThreadCancelled()) {

			disconnect();
		}

		return ret;
	}

	/**
	 * The disconnect steps run in order: stop readers, send stop requests, close. Exceptions from
	 * the stop requests are swallowed, and close runs in finally, so the socket is released even
	 * when sending fails.
	 */
	synchronized void disconnect(){
		if (_udpProxy != null) {
			try {
				// Threads already inside readUntilCompleteResponse see this at their next loop
				// test and return.
				_udpProxy._lLastPong = -1; //makes readUntilCompleteResponse stop
				if (_bVideoStreamStarted)
					_udpProxy.sendStopVideoStream();
				if (_bAudioStreamStarted)
					_udpProxy.sendStopAudioStream();
			} catch (Exception ex) {
			} finally {
				_udpProxy.close();
			}
		}

		_udpProxy = null;
	}

	/**
	 * Drops any open connection and, unless cancelled, waits one second before the superclass's
	 * lostFocus runs.
	 */
	@Override
	public void lostFocus() {
		if (_udpProxy != null) {

			disconnect();

			if (!WebCamUtils.isThreadCancelled())
				ThreadUtils.sleep(1000);
		}
		super.lostFocus();
	}

	/**
	 * In PTZ-only mode it opens a fresh connection; otherwise it only reports whether a streaming
	 * connection already exists. A false return means the PTZ request cannot be sent.
	 */
	synchronized boolean initPtzIfNeeded(){
		if(_bUseAsPtzDriverOnly &&
		   _udpProxy == null){
			_udpProxy = new WanUdpProxy(
				m_strUrlRoot,
				getUsername(),
				getPassword(),
				_iVersion);
			if(!_udpProxy.connect()){
				_udpProxy = null;
				return false;
			}
		}
		return _udpProxy != null;
	}
	/**
	 * Closes only connections opened for PTZ-only use, so in normal mode the shared streaming
	 * connection stays open after a PTZ call.
	 */
	synchronized void closePtzIfNeeded(){
		if(_bUseAsPtzDriverOnly &&
		   _udpProxy != null){
			disconnect();
		}
	}

	/**
	 * Sends command 25. A true result means only that the datagram was sent; no reply is awaited.
	 */
	@Override
	public boolean gotoHomePosition(){
		if(!initPtzIfNeeded())
			return false;

		boolean bOk = false;
		String strUrl = "GET /decoder_control.cgi?command=25&onestep=0&" + _udpProxy._strAuthPostfix;
		try {
			_udpProxy.sendHttpRequest(strUrl);
			bOk = true;
		}
		catch(IOException e){}
		finally{
			closePtzIfNeeded();
		}
		return bOk;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		if(!initPtzIfNeeded())
			return false;

		boolean bOk = false;
		// Each preset uses two command codes: recall is 31 + 2*(iPreset-1), so preset 1 gives 31
		// and preset 3 gives 35.
		String strUrl = "GET /decoder_control.cgi?command=" + (((iPreset-1)*2)+31);
		strUrl += "&onestep=0&" + _udpProxy._strAuthPostfix;
		try {
			_udpProxy.sendHttpRequest(strUrl);
			bOk = true;
		}
		catch(IOException e){}
		finally{
			closePtzIfNeeded();
		}
		return bOk;
	}

	@Override
	public boolean setPreset(int iPreset) {
		if(!initPtzIfNeeded())
			return false;

		boolean bOk = false;
		// Store is one less than recall: preset 1 gives 30 and preset 3 gives 34.
		String strUrl = "GET /decoder_control.cgi?command=" + (((iPreset-1)*2)+30);
		strUrl += "&onestep=0&" + _udpProxy._strAuthPostfix;
		try {
			_udpProxy.sendHttpRequest(strUrl);
			bOk = true;
		}
		catch(IOException e){}
		finally{
			closePtzIfNeeded();
		}
		return bOk;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		if(!initPtzIfNeeded())
			return false;

		boolean bOk = false;

		String strUrl = null;
		// Start-move codes are Up 0, Down 2, Left 4 and Right 6. Any other direction leaves strUrl
		// null, and the method returns false without sending.
		switch(panDirection){
			case Left:
				strUrl = "/decoder_control.cgi?command=4&onestep=0";
				break;
			case Right:
				strUrl = "/decoder_control.cgi?command=6&onestep=0";
				break;
			case Up:
				strUrl = "/decoder_control.cgi?command=0&onestep=0";
				break;
			case Down:
				strUrl = "/decoder_control.cgi?command=2&onestep=0";
				break;
		}
		if(strUrl != null){
			strUrl = String.format("GET %1$s&%2$s", strUrl, _udpProxy._strAuthPostfix);
			try{
				_udpProxy.sendHttpRequest(strUrl);
				bOk = true;
			}
			catch(IOException e){}
			finally{
				closePtzIfNeeded();
			}
		}
		return bOk;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		if(!initPtzIfNeeded())
			return false;

		boolean bOk = false;

		String strUrl = null;
		// Stop codes are the start codes plus one: Up 1, Down 3, Left 5, Right 7.
		switch(panDirection){
			case Left:
				strUrl = "/decoder_control.cgi?command=5&onestep=0";
				break;
			case Right:
				strUrl = "/decoder_control.cgi?command=7&onestep=0";
				break;
			case Up:
				strUrl = "/decoder_control.cgi?command=1&onestep=0";
				break;
			case Down:
				strUrl = "/decoder_control.cgi?command=3&onestep=0";
				break;
		}
		if(strUrl != null){
			strUrl = String.format("GET %1$s&%2$s", strUrl, _udpProxy._strAuthPostfix);
			try{
				_udpProxy.sendHttpRequest(strUrl, 2); //send twice
				bOk = true;
			}
			catch(IOException e){}
			finally{
				closePtzIfNeeded();
			}
		}
		return bOk;
	}

	/**
	 * Returns null when there is no connection. Otherwise it sends the audio start request and
	 * returns a 2048-block ADPCM player that getBitmap feeds. If the start request fails, the
	 * player is still returned but no stop request will be sent later.
	 */
	@Override
	public AudioStub createAudio(){
		AudioPushBlocks a;

		if(_udpProxy != null){
			WanUdpProxy p = _udpProxy;
			a = new AudioPushBlocks(
				AudioPushBlocks.ENCODING.ADPCM_ORIG, 2048);

			try{
				p.sendStartAudioStream();
				_bAudioStreamStarted = true;
			}
			catch(IOException e){}
		}
		else
			a = null;
		return a;
	}

	/**
	 * Always true: the camera is reached through the UDP lookup, so no TCP port probe applies.
	 */
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info) {
		return true;
	}

	/**
	 * One UDP session with the camera. It holds the socket, a message-id counter for outgoing
	 * requests, and three independent reassembly channels: HTTP (0), video (1) and audio (2). Each
	 * channel has an expected message id, a total length and a fill offset.
	 */
	static class WanUdpProxy{
		String 	_strUsername,
				_strPassword;
		/**
		 * Login query fragment appended to every request. It carries the username and password
		 * under two pairs of keys, inserted as given, and ends with '&'.
		 */
		String _strAuthPostfix;
		DatagramSocket _s;
		WanLookup _wanLookup;

		/**
		 * _bufSendHttp is reused for each outgoing request and _bufTemp for each received
		 * datagram, ack and ping. _bufHttp holds the reassembled HTTP response and, during
		 * connect, the handshake messages.
		 */
		byte[] 	_bufSendHttp,
				_bufTemp,
				_bufHttp;

		/**
		 * _lLastPing holds the time the last ping was sent, 0 before the first. _lLastPong holds
		 * the time of the last reply, and -1 is the stop signal set by disconnect.
		 */
		long _lLastPing;
		long _lLastPong;

		int _iNextMsgId = 0;

		/**
		 * For each channel: TotalLength -1 means no message has started yet, Offset counts the
		 * bytes copied so far, and MsgId is the next fragment id accepted in order, wrapping at 16
		 * bits.
		 */
		int _iHttpResponseMsgId = 0;
		int _iHttpResponseTotalLength = -1;
		int _iHttpResponseOffset = 0;

		int _iStreamMsgId = 0;
		int _iStreamPacketTotalLength = -1;
		int _iStreamPacketOffset = 0;

		int _iAudioMsgId = 0;
		int _iAudioPacketTotalLength = -1;
		int _iAudioPacketOffset = 0;

		/**
		 * The HTTP parking buffer is created here with 5 slots; the video and audio buffers, with
		 * 10 slots each, are created when the first packet of that kind arrives.
		 */
		UdpPacketBuffer _httpBuffers;
		UdpPacketBuffer _streamBuffers;
		UdpPacketBuffer _audioBuffers;

		byte[] 	_bufStream,
				_bufAudio;
		int _iVersion;
		/**
		 * Allocates the buffers and parses the UID, but does no network work; connect must run
		 * before any send or read.
		 */
		WanUdpProxy(
			String strUid,
			String strUsername,
			String strPassword,
			int iVersion){

			_iVersion = iVersion;

			_wanLookup = new WanLookup(strUid, _iVersion);
			_strUsername = strUsername;
			_strPassword = strPassword;
			_strAuthPostfix =
				String.format("loginuse=%1$s", _strUsername) +
				String.format("&loginpas=%1$s", _strPassword) +
				String.format("&user=%1$s", _strUsername) +
				String.format("&pwd=%1$s", _strPassword) +
				"&";

			int iPacketSize = 65536;
			_bufSendHttp = new byte[iPacketSize];
			_bufTemp = new byte[iPacketSize];

			_bufHttp = new byte[iPacketSize];
			_httpBuffers = new UdpPacketBuffer(5);

			_bufStream = null;
			_streamBuffers = null;

			_bufAudio = null;
			_audioBuffers = null;
		}

		/**
		 * Does nothing while no socket is open. Otherwise it frames the request text as one 0xd0
		 * datagram with the next message id. Synchronized because PTZ and streaming threads share
		 * _bufSendHttp and the id counter.
		 */
		void sendHttpRequest(String strUrl, int iRepeatCount) throws IOException{
			if(_s == null)
				return;

			synchronized(this){
				int nMsgId = _iNextMsgId++;

				byte[] bufHttp = strUrl.getBytes();
				// The body holds 12 bytes of fields before the text. Example: "GET /x", 6 bytes,
				// gives a body length of 18 and a 22-byte datagram, with the text at bytes 16 to
				// 21.
				int nLengthToSend = 4 + 8 + bufHttp.length;

				int iOffset = getUdpHeader(_bufSendHttp, (byte)0xd0, nLengthToSend);
				// The fill sets channel byte 5 to 0, the HTTP channel, and zeroes the spare bytes
				// 10-11 and 14-15.
				Arrays.fill(_bufSendHttp, iOffset, iOffset + nLengthToSend, (byte)0);

				_bufSendHttp[4] = (byte)0xd1;
				ByteUtils.writeIntTo2BytesBigEndian(nMsgId, _bufSendHttp, 6);

				// The same two bytes readUntilCompleteResponse looks for to recognise the first
				// fragment of an HTTP reply.
				_bufSendHttp[8] = 1;
				_bufSendHttp[9] = 10;

				ByteUtils.writeIntTo2BytesLittleEndian(bufHttp.length, _bufSendHttp, 12);

				System.arraycopy(
					bufHttp,
					0,
					_bufSendHttp,
					16,
					bufHttp.length);

				DatagramPacket p = new DatagramPacket(
					_bufSendHttp,
					iOffset + nLengthToSend); //offset + body

				for(int i = 0; i < iRepeatCount; i++){
					_s.send(p);
				}
			}
		}
		void sendHttpRequest(String strUrl) throws IOException{
			sendHttpRequest(strUrl, 1);
		}

		/**
		 * True once at least the announced number of bytes has been copied; a total of -1 or 0
		 * never counts as complete.
		 */
		boolean isHttpResponseComplete(){
			return
				_iHttpResponseTotalLength > 0 &&
				_iHttpResponseOffset >= _iHttpResponseTotalLength;
		}
		boolean isStreamPacketComplete(){
			return
				_iStreamPacketTotalLength > 0 &&
				_iStreamPacketOffset >= _iStreamPacketTotalLength;
		}
		boolean isAudioPacketComplete(){
			return
				_iAudioPacketTotalLength > 0 &&
				_iAudioPacketOffset >= _iAudioPacketTotalLength;
		}

		/**
		 * Returns the shared _bufHttp itself and resets the channel counters, so the caller must
		 * use the outSize bytes before the next read overwrites them.
		 */
		byte[] getHttpResponse(Ptr<Integer> outSize){

			byte[] bufRet = _bufHttp;
			if(outSize != null)
				outSize.set(_iHttpResponseTotalLength);

			resetHttpResponse();

			return bufRet;
		}
		synchronized void resetHttpResponse(){
			_iHttpResponseTotalLength = -1;
			_iHttpResponseOffset = 0;
		}
		byte[] getStreamPacket(Ptr<Integer> outSize){

			byte[] bufRet = _bufStream;
			if(outSize != null)
				outSize.set(_iStreamPacketTotalLength);

			resetStreamPacket();

			return bufRet;
		}
		synchronized void resetStreamPacket(){
			_iStreamPacketTotalLength = -1;
			_iStreamPacketOffset = 0;
		}
		byte[] getAudioPacket(Ptr<Integer> outSize){

			byte[] bufRet = _bufAudio;
			if(outSize != null)
				outSize.set(_iAudioPacketTotalLength);

			resetAudioPacket();

			return bufRet;
		}
		synchronized void resetAudioPacket(){
			_iAudioPacketTotalLength = -1;
			_iAudioPacketOffset = 0;
		}

		/**
		 * Acknowledges one fragment with a 6-byte body: 0xd1, the channel, a count of 1 and the
		 * message id, all 2-byte fields big-endian. The packet is 10 bytes in all.
		 */
		void sendAck(
			DatagramSocket s,
			byte nType,
			int nMsgId)
			throws IOException{
			int body = 0x6;
			int nOffsetBody = getUdpHeader(_bufTemp, (byte)0xd1, body);
			DatagramPacket p = new DatagramPacket(_bufTemp, nOffsetBody+body);
			_bufTemp[4] = (byte)0xd1;
			_bufTemp[5] = nType;
			ByteUtils.writeIntTo2BytesBigEndian(1, _bufTemp, 6);
			ByteUtils.writeIntTo2BytesBigEndian(nMsgId, _bufTemp, 8);
			s.send(p);
		}

		/**
		 * Reads and answers packets until one channel holds a whole message, for at most 200
		 * packets. It stops early on cancellation, on the stop signal, on a malformed datagram,
		 * when a ping goes unanswered, or on an I/O error, including the 10 s receive timeout.
		 * Returns true only if a message completed.
		 */
		boolean readUntilCompleteResponse(){
			boolean bRet = false;

			try {
				Ptr<Integer>
						inResponseType = new Ptr<>(),
						outReadResultContentLength = new Ptr<>();

				int nResponseStart = 0;
				for (int iIteration = 0;
						!bRet &&
						iIteration < 200 &&
						!WebCamUtils.isThreadCancelled() &&
						_lLastPong >= 0;
						++iIteration) {

					// Buffered stream, HTTP and audio packets come first, in that order; else one is read raw.
					int nBytesRead = _streamBuffers != null ? _streamBuffers.fetchUdpPacket(_iStreamMsgId, _bufTemp, 0) : -1;
					if (nBytesRead <= 0)
						nBytesRead = _httpBuffers.fetchUdpPacket(_iHttpResponseMsgId, _bufTemp, 0);
					if (nBytesRead <= 0 && _audioBuffers != null)
						nBytesRead = _audioBuffers.fetchUdpPacket(_iAudioMsgId, _bufTemp, 0);
					// Parked datagrams were saved with their 4-byte header, so the type comes from
					// byte 1 and the body length is the saved length minus 4.
					if (nBytesRead > 0) {
						nResponseStart = 4;
						inResponseType.set(_bufTemp[1] & 0xff);

						outReadResultContentLength.set(nBytesRead - 4);
					}
					else {
						nResponseStart = readRawResponse(_s, _bufTemp, inResponseType, outReadResultContentLength);
					}
					// readRawResponse found no valid header, so reading stops with bRet false.
					if (nResponseStart < 0){
						break;
					}

					int nResponseType = inResponseType.get();

					if (nResponseType == 0xd0) {
						byte nPacketType = _bufTemp[5]; //video is 01, audio is 02
						int iMsgId = ByteUtils.convert2BytesBigEndianToInt(_bufTemp, 6);

						if (nPacketType == 0) {
							// Fragments with a higher id are parked and acknowledged but not
							// copied yet. Fragments with a lower id match neither branch and are
							// dropped without an ack.
							if (iMsgId > _iHttpResponseMsgId) {

								//arrived early, keep it for later
								int nBytesWritten = _httpBuffers.tryToSaveUdpPacket(
										iMsgId,
										_bufTemp,
										0,
										outReadResultContentLength.get() + nResponseStart);
								// When the parking buffer is full, the channel gives up on the
								// current message and restarts at this id. The dropped fragment
								// itself is acknowledged but not kept.
								if (nBytesWritten < 0) {
									resetHttpResponse();
									_iHttpResponseMsgId = iMsgId;
									_httpBuffers.clear();
								}
								sendAck(_s, (byte) 0, iMsgId);
								continue;
							}
							else if (iMsgId == _iHttpResponseMsgId) {

								synchronized (this) {
									// A first fragment must carry the bytes 1, 10 at 8-9 and gives
									// the total length at 12-13 (little-endian). Example: a body
									// of 1000 bytes copies 988 payload bytes, starting at datagram
									// offset 16. A fragment without those bytes is acknowledged
									// and skipped.
									if (_iHttpResponseTotalLength < 0) {
										if (_bufTemp[8] == 1 &&
												_bufTemp[9] == 10) {

											_iHttpResponseTotalLength = ByteUtils.convert2BytesLittleEndianToInt(_bufTemp, 12);
											int nBytesToCopy = outReadResultContentLength.get() - 12;

											if (isCopyInBounds(_bufTemp, 16, _bufHttp, _iHttpResponseOffset, nBytesToCopy)) {
												System.arraycopy(
														_bufTemp,
														16,
														_bufHttp,
														_iHttpResponseOffset,
														nBytesToCopy);
												_iHttpResponseOffset += nBytesToCopy;
											}
											else
												resetHttpResponse();
										}
									}
									else {
										// Later fragments carry their payload from offset 8; a
										// body of 1000 bytes adds 996 bytes.
										int nBytesToCopy = outReadResultContentLength.get() - 4;
										if (isCopyInBounds(_bufTemp, 8, _bufHttp, _iHttpResponseOffset, nBytesToCopy)) {
											System.arraycopy(
													_bufTemp,
													8,
													_bufHttp,
													_iHttpResponseOffset,
													nBytesToCopy);

											_iHttpResponseOffset += nBytesToCopy;
										}
										else
											resetHttpResponse();
									}

									// Every in-order fragment is acknowledged and the expected id
									// advances, wrapping 65535 to 0, even when its copy was
									// refused.
									sendAck(_s, (byte) 0, _iHttpResponseMsgId);
									_iHttpResponseMsgId = ((_iHttpResponseMsgId + 1) & 0xffff);
								}
							}
						} else if (nPacketType == 1) { //video

							// The reassembly buffer is requested with a minimum of 200 * 1024
							// bytes. A frame whose data would run past it fails isCopyInBounds and
							// is reset.
							if (_bufStream == null) {
								_bufStream = ResourceUtils.getArrayMinSize(200 * 1024);
								_streamBuffers = new UdpPacketBuffer(10);
							}

							if (iMsgId > _iStreamMsgId) {

								int nBytesWritten = _streamBuffers.tryToSaveUdpPacket(
										iMsgId,
										_bufTemp,
										0,
										outReadResultContentLength.get() + nResponseStart);
								if (nBytesWritten < 0) {
									resetStreamPacket();
									_iStreamMsgId = iMsgId;
									_streamBuffers.clear();
								}
								sendAck(_s, (byte) 1, iMsgId);
								continue;
							}
							else if (iMsgId == _iStreamMsgId) {

								synchronized (this) {
									// The first frame fragment starts with 0x55, 0xaa at bytes 8-9
									// and gives the frame length at bytes 24-25 (little-endian);
									// its payload starts at offset 40, so a 1000-byte body copies
									// 964 bytes.
									if (_iStreamPacketTotalLength < 0) {
										if (_bufTemp[8] == 0x55 &&
												_bufTemp[9] == (byte) 0xaa) {

											_iStreamPacketTotalLength = ByteUtils.convert2BytesLittleEndianToInt(_bufTemp, 24);
											int nBytesToCopy = outReadResultContentLength.get() - 36;

											if (isCopyInBounds(_bufTemp, 40, _bufStream, _iStreamPacketOffset, nBytesToCopy)) {
												System.arraycopy(
														_bufTemp,
														40,
														_bufStream,
														_iStreamPacketOffset,
														nBytesToCopy);
												_iStreamPacketOffset += nBytesToCopy;
											}
											else
												resetStreamPacket();
										}
									} else {
										int nBytesToCopy = outReadResultContentLength.get() - 4;

										if (isCopyInBounds(_bufTemp, 8, _bufStream, _iStreamPacketOffset, nBytesToCopy)) {
											System.arraycopy(
													_bufTemp,
													8,
													_bufStream,
													_iStreamPacketOffset,
													nBytesToCopy);

											_iStreamPacketOffset += nBytesToCopy;
										}
										else
											resetStreamPacket();
									}

									sendAck(_s, (byte) 1, _iStreamMsgId);
									_iStreamMsgId = ((_iStreamMsgId + 1) & 0xffff);
								}
							}

						} else if (nPacketType == 2) { //audio

							// Audio messages use the same header layout as video, in a buffer
							// requested with a minimum of 64 * 1024 bytes.
							if (_bufAudio == null) {
								_bufAudio = ResourceUtils.getArrayMinSize(64 * 1024);
								_audioBuffers = new UdpPacketBuffer(10);
							}

							if (iMsgId > _iAudioMsgId) {

								int nBytesWritten = _audioBuffers.tryToSaveUdpPacket(
										iMsgId,
										_bufTemp,
										0,
										outReadResultContentLength.get() + nResponseStart);
								if (nBytesWritten < 0) {
									resetAudioPacket();
									_iAudioMsgId = iMsgId;
									_audioBuffers.clear();
								}
								sendAck(_s, (byte) 2, iMsgId);
								continue;
							}
							else if (iMsgId == _iAudioMsgId) {

								synchronized (this) {
									if (_iAudioPacketTotalLength < 0) {
										if (_bufTemp[8] == 0x55 &&
												_bufTemp[9] == (byte) 0xaa) {

											_iAudioPacketTotalLength = ByteUtils.convert2BytesLittleEndianToInt(_bufTemp, 24);
											int nBytesToCopy = outReadResultContentLength.get() - 36;

											if (isCopyInBounds(_bufTemp, 40, _bufAudio, _iAudioPacketOffset, nBytesToCopy)) {
												System.arraycopy(
														_bufTemp,
														40,
														_bufAudio,
														_iAudioPacketOffset,
														nBytesToCopy);
												_iAudioPacketOffset += nBytesToCopy;
											}
											else
												resetAudioPacket();
										}
									} else {
										int nBytesToCopy = outReadResultContentLength.get() - 4;
										if (isCopyInBounds(_bufTemp, 8, _bufAudio, _iAudioPacketOffset, nBytesToCopy)) {
											System.arraycopy(
													_bufTemp,
													8,
													_bufAudio,
													_iAudioPacketOffset,
													nBytesToCopy);

											_iAudioPacketOffset += nBytesToCopy;
										}
										else
											resetAudioPacket();
									}

									sendAck(_s, (byte) 2, _iAudioMsgId);
									_iAudioMsgId = ((_iAudioMsgId + 1) & 0xffff);
								}
							}
						}
					}
					else if(nResponseType == 0xe0){
						int iOffset = getUdpHeader(_bufTemp, (byte)0xe1, 0);
						DatagramPacket p = new DatagramPacket(_bufTemp, iOffset + 0);
						_s.send(p);
					}
					else if(nResponseType == 0xe1){
						//get a reply from my ping
						if(_lLastPong >= 0)
							_lLastPong = System.currentTimeMillis();
					}

					// Sends a ping at most every 5 s. Connect sets _lLastPing to 0, so the first
					// check always pings.
					long nNow = System.currentTimeMillis();
					if(nNow - _lLastPing > 5000){

						// A pong older than the last ping means the camera stayed silent for a
						// whole interval, and reading stops with bRet false.
						if(_lLastPing > 0 &&
							_lLastPong - _lLastPing < 0){ //no reply to the last ping

							break;
						}

						//ping
						int nOffset = CameraKkmoonTpC537TP2P.getUdpHeader(_bufTemp, (byte) 0xe0, 0);
						DatagramPacket p = new DatagramPacket(_bufTemp, nOffset + 0);
						_s.send(p);

						_lLastPing = System.currentTimeMillis();
					}

					// Whichever channel completed, the caller must check which one with the
					// is…Complete methods.
					bRet = isHttpResponseComplete() ||
							isStreamPacketComplete() ||
							isAudioPacketComplete();
				}
			}
			catch(IOException e){
				Log.e(CameraInterface.TAG, "readUntilCompleteResponse error", e);
			}

			return bRet;
		}

		/**
		 * Finds the camera through WanLookup, sends the 0x41 registration with the UID, waits for
		 * 0x42, pings, and then confirms the login through /check_user.cgi. Returns true only when
		 * result=0; any other outcome closes the socket.
		 */
		synchronized boolean connect(){
			boolean bRet = false;

			try{
				Ptr<Integer> outPort = new Ptr<>();
				String strHost = _wanLookup.getCameraUdpIpPort(outPort);
				if(strHost == null){
					return false;
				}
				InetAddress addr = InetAddress.getByName(strHost);

				// The 1 s socket timeout is retried by recv for up to 10 s. Connecting the socket
				// limits received datagrams to the camera's address.
				_s = new DatagramSocket();
				_s.setSoTimeout(1000);
				_s.connect(addr, outPort.get());
				// Resets ping state so readUntilCompleteResponse runs (it needs _lLastPong >= 0)
				// and pings on its first pass.
				_lLastPing = 0;
				_lLastPong = 0;

				Ptr<Integer> outBodyLength = new Ptr<>();

				//send the camera id
				int iBodyOffset = getUdpHeader(_bufHttp, (byte) 0x41, 20);
				Arrays.fill(_bufHttp, iBodyOffset, iBodyOffset+16, (byte) 0);
				System.arraycopy(_wanLookup._strIdPrefix.getBytes(), 0, _bufHttp, iBodyOffset, _wanLookup._strIdPrefix.getBytes().length);
				ByteUtils.writeIntTo4BytesBigEndian(_wanLookup._iIdMiddle, _bufHttp, iBodyOffset+8);
				System.arraycopy(
					_wanLookup._strIdPostfix.getBytes(),
					0,
					_bufHttp,
					iBodyOffset+12,
					_wanLookup._strIdPostfix.getBytes().length);
				DatagramPacket p = new DatagramPacket(
					_bufHttp,
					iBodyOffset + 20);
				_s.send(p);
				_s.send(p);

				//wait for the camera's reply
				if(WanLookup.readUntilRawResponse(_s, _bufHttp, 0x42, outBodyLength) < 0)
					return false;

				//ping
				iBodyOffset = getUdpHeader(_bufHttp, (byte)0xe0, 0);
				p = new DatagramPacket(_bufHttp, iBodyOffset + 0);
				_s.send(p);

				// The reply text is expected to hold "result=<n>;". A missing value or a
				// non-number gives -1, which is treated as a failed login.
				String strResponse = loadHttpText("/check_user.cgi?" + _strAuthPostfix);
				strResponse = StringUtils.getValueBetween(strResponse, "result=", ";");
				strResponse = strResponse == null ? strResponse : strResponse.trim();
				int nResult = StringUtils.toint(strResponse, -1);
				if(nResult == 0){ //valid login

					bRet = true;
				}
				else{

					// Records a 401 status in WebCamUtils.getLastUrlResponse().
					WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
				}
			}
			catch(IOException e){

				Log.e(CameraInterface.TAG, "connect failed", e);
			}
			finally{
				//keep the socket open only after a valid login
				if(!bRet)
					close();
			}

			return bRet;
		}

		/**
		 * Both checks are needed because readUntilCompleteResponse also returns true when a video
		 * or audio message completes. The text is decoded with the platform default charset, and
		 * null means no HTTP reply arrived.
		 */
		String loadHttpText(String strUrl) throws IOException{

			sendHttpRequest("GET " + strUrl);
			String str = null;

			if(readUntilCompleteResponse() && isHttpResponseComplete()){
				Ptr<Integer> outSize = new Ptr<>();
				byte[] buf = getHttpResponse(outSize);
				if(buf == null)
					return null;
				str = new String(buf, 0, outSize.get());
			}
			return str;
		}

		/**
		 * Same request-and-wait sequence as loadHttpText, but the reply bytes are decoded into a
		 * bitmap; a send failure or an incomplete reply gives null.
		 */
		Bitmap loadHttpBitmap(String strUrl){

			String strRequest = "GET " + strUrl;
			try {
				sendHttpRequest(strRequest);
			}
			catch(Exception e){ return null; }

			if(readUntilCompleteResponse() && isHttpResponseComplete()){
				Ptr<Integer> outSize = new Ptr<>();
				byte[] buf = getHttpResponse(outSize);
				if(buf == null)
					return null;

				return WebCamUtils.decodeBitmapFromBuf(buf, 0, 1);
			}
			return null;
		}

		/**
		 * Versions below 3 ignore iVideoStream.
		 */
		void sendStartVideoStream(int iVideoStream) throws IOException {
			String strStartStream = null;
			if(_iVersion < 3)
				strStartStream = String.format(
					"GET /livestream.cgi?streamid=10&%1$s",
					_strAuthPostfix);
			else
				strStartStream = String.format(
					"GET /livestream.cgi?streamid=10&substream=%1$d&%2$s",
					iVideoStream,
					_strAuthPostfix);
			sendHttpRequest(strStartStream);
		}
		/**
		 * Both stop requests use streamid=16, on the livestream and audiostream paths
		 * respectively.
		 */
		void sendStopVideoStream() throws IOException {
			String strStopStream = String.format(
				"GET /livestream.cgi?streamid=16&%1$s",
				_strAuthPostfix);
			sendHttpRequest(strStopStream);
		}

		void sendStartAudioStream() throws IOException {
			String strStartStream = String.format(
				"GET /audiostream.cgi?streamid=1&%1$s",
				_strAuthPostfix);
			sendHttpRequest(strStartStream);
		}
		void sendStopAudioStream() throws IOException {
			String strStopStream = String.format(
				"GET /audiostream.cgi?streamid=16&%1$s",
				_strAuthPostfix);
			sendHttpRequest(strStopStream);
		}

		/**
		 * Sends a -0x10 message with an empty body before closing, ignoring errors. Since _s is
		 * then null, repeated calls do nothing, and later sends are skipped.
		 */
		synchronized void close(){
			if(_s != null){

				try {
					//tell the camera we're closing
					int nOffset = getUdpHeader(_bufHttp, (byte)-0x10, 0);
					DatagramPacket p = new DatagramPacket(_bufHttp, nOffset + 0);
					_s.send(p);
				}
				catch(Exception e){}

				_s.close();
				_s = null;
			}
		}
	}

	/**
	 * Splits the UID into prefix, number and postfix, then finds the camera's address in two
	 * rounds with the lookup servers: first the client's own public address, then the camera's LAN
	 * and WAN addresses.
	 */
	static class WanLookup {

		String _strUid;
		boolean _bUseCameraLanIpPort;
		String _strCameraLanIp, _strCameraWanIp;
		int _iCameraLanPort, _iCameraWanPort;

		byte[] _clientUdpIp = new byte[4];
		String _strRouterUdpIp;
		int _iRouterUdpPort;

		int _iClientUdpPort;

		String _strIdPrefix;
		int _iIdMiddle;
		String _strIdPostfix;

		int _iVersion;
		/**
		 * Example: "ABC-000123-XYZWV" splits into "ABC", 123 and "XYZWV". A UID that starts with a
		 * hyphen, or a 14/15-character form that does not fit, leaves _strIdPrefix null, and
		 * getCameraUdpIpPort then returns null.
		 */
		WanLookup(String strUid, int iVersion){

			_strUid = strUid;

			Ptr<String> path = new Ptr<>();

			WebCamUtils.getHostAndPortFromUrl(
				strUid,
				-1,
				path,
				null,
				null);

			String strHost = path.get();

			if(strHost.contains("-")){
				int
					i1 = strHost.indexOf('-'),
					i2 = strHost.lastIndexOf('-');

				if(i1 > 0 &&
				   i2 > 0){
					_strIdPrefix = path.get().substring(0, i1);
					_iIdMiddle = StringUtils.toint(path.get().substring(i1 + 1, i2));
					_strIdPostfix = path.get().substring(i2 + 1);
				}
			}
			else{ //no hyphen
				// A hyphen-free 14-character UID is read as 3 + 6 + 5 characters.
				if(strHost.length() == 14){ //3 letter prefix
					_strIdPrefix = path.get().substring(0, 3);
					_iIdMiddle = StringUtils.toint(path.get().substring(3, 3 + 6));
					_strIdPostfix = path.get().substring(3+6, 3+6+5);
				}
				else if(strHost.length() == 15){ //4 letter prefix, e.g. VSTC
					_strIdPrefix = path.get().substring(0, 4);
					_iIdMiddle = StringUtils.toint(path.get().substring(4, 4 + 6));
					_strIdPostfix = path.get().substring(4+6, 4 + 6 + 5);
				}
			}

			_iVersion = iVersion;
		}

		/**
		 * Reads up to 50 datagrams, answering camera pings (0xe0) with 0xe1. Returns 4 when the
		 * expected type arrives, or -1 after 50 other packets or on a malformed one. A 10 s
		 * receive timeout propagates as an exception.
		 */
		static int readUntilRawResponse(
			DatagramSocket s,
			byte[] bufTemp,
			int nExpectedType,
			Ptr<Integer> outContentLength)
			throws IOException{

			Ptr<Integer> outType = new Ptr<>();

			for(int i = 0; i < 50 && !WebCamUtils.isThreadCancelled(); i++){

				int nResponseOffset = CameraKkmoonTpC537TP2P.readRawResponse(
					s,
					bufTemp,
					outType,
					outContentLength);
				if(nResponseOffset < 0)
					break;

				int nThisType = outType.get();
				if(nThisType == nExpectedType){
					return nResponseOffset;
				}
				else if(nThisType == 0xe0){
					int iOffset = getUdpHeader(bufTemp, (byte) 0xe1, 0);
					DatagramPacket p = new DatagramPacket(bufTemp, iOffset + 0);
					s.send(p);
				}
			}
			return -1;
		}

		/**
		 * Returns the camera's LAN address when its WAN address equals the client's public
		 * address, otherwise the WAN address. The port goes through outPort. Returns null, with
		 * port 0, when nothing usable was received.
		 */
		String getCameraUdpIpPort(Ptr<Integer> outPort){

			String[] arr = null;
			if(_strIdPrefix == null)
				return null;

			if(_iVersion == 1){
				arr = WAN_IP_LOOKUP_SERVERS_P2PCAMHD;
			}
			else if(_iVersion == 2){
				arr = WAN_IP_LOOKUP_SERVERS_P2PWIFICAM;
			}
			else{
				arr = WAN_IP_LOOKUP_SERVERS_EYE4;
			}

			byte[] bufTemp = ResourceUtils.getReadBuf();

			DatagramSocket s = null;
			try{
				//say hello to the lookup servers
				s = new DatagramSocket();
				s.setSoTimeout(1000);
				int i;
				// Empty type-0 messages go to every server, and the first type-1 reply is used.
				for(i = 0; i < arr.length && !WebCamUtils.isThreadCancelled(); i++){
					InetAddress addr = InetAddress.getByName(arr[i]);
					int nOffset = getUdpHeader(bufTemp, (byte) 0, 0);
					DatagramPacket p = new DatagramPacket(bufTemp, nOffset + 0, addr, 32100);
					s.send(p);
				}

				// Round one lasts about 10 s, although a receive timeout exception inside
				// readUntilRawResponse ends the whole lookup sooner.
				long nTimeStarted = System.currentTimeMillis();
				while(true){

					//get router wan ip and port
					if(readUntilRawResponse(s, bufTemp, (byte)1, new Ptr<Integer>()) > 0){
						//ip from bytes 8-11, little endian port from bytes 6-7
						_strRouterUdpIp = String.format(
							"%1$d.%2$d.%3$d.%4$d",
							bufTemp[11]&0xff,
							bufTemp[10]&0xff,
							bufTemp[9]&0xff,
							bufTemp[8]&0xff);
						_iRouterUdpPort = ByteUtils.convert2BytesLittleEndianToInt(bufTemp, 6);
						// The socket's local address and port are stored for the version 2 and 3
						// requests written below.
						System.arraycopy(s.getLocalAddress().getAddress(), 0, _clientUdpIp, 0, 4);
						_iClientUdpPort = s.getLocalPort();
						break;
					}

					if(System.currentTimeMillis() - nTimeStarted >= 10000 ||
						WebCamUtils.isThreadCancelled())

						break;
				}

				if(_strRouterUdpIp == null ||
				   WebCamUtils.isThreadCancelled())

					return null;

				//ask the lookup servers for the camera's ip and port
				for(i = 0; i < arr.length && !WebCamUtils.isThreadCancelled(); i++){
					InetAddress addr = InetAddress.getByName(arr[i]);
					// Version 1 sends the UID only; version 2 adds the client port at +22 and the
					// local address bytes in reverse order at +24..27; version 3 adds only the
					// port.
					byte[] buf = _iVersion == 1 ? GET_WAN_IP_PORT : GET_WAN_IP_PORT_V2;
					int iOffset = getUdpHeader(bufTemp, (byte) 0x20, buf.length);
					System.arraycopy(buf, 0, bufTemp, iOffset, buf.length);

					int iOffsetIdPrefix = iOffset + 0;
					int iOffsetIdMiddle = iOffset + 8;
					int iOffsetIdPostfix = iOffset + 12;

					System.arraycopy(
						_strIdPrefix.getBytes(),
						0,
						bufTemp,
						iOffsetIdPrefix,
						_strIdPrefix.getBytes().length);

					ByteUtils.writeIntTo4BytesBigEndian(
						_iIdMiddle,
						bufTemp,
						iOffsetIdMiddle);

					System.arraycopy(
						_strIdPostfix.getBytes(),
						0,
						bufTemp,
						iOffsetIdPostfix,
						_strIdPostfix.getBytes().length);

					if(_iVersion == 1){
						//nothing to write here
					}
					else if(_iVersion == 2){
						ByteUtils.writeIntTo2BytesLittleEndian(_iClientUdpPort, bufTemp, iOffset+22);
						bufTemp[iOffset+24] = _clientUdpIp[3];
						bufTemp[iOffset+25] = _clientUdpIp[2];
						bufTemp[iOffset+26] = _clientUdpIp[1];
						bufTemp[iOffset+27] = _clientUdpIp[0];
					}
					else{
						ByteUtils.writeIntTo2BytesLittleEndian(_iClientUdpPort, bufTemp, iOffset+22);
					}

					DatagramPacket p = new DatagramPacket(bufTemp, iOffset + buf.length, addr, 32100);
					s.send(p);
				}

				// Round two collects type 0x40 replies for up to 15 s, and several servers may
				// answer.
				nTimeStarted = System.currentTimeMillis();
				while(true){
					if(readUntilRawResponse(s, bufTemp, (byte)0x40, new Ptr<Integer>()) > 0){
						//ip from bytes 8-11, little endian port from bytes 6-7
						String strIp = String.format(
							"%1$d.%2$d.%3$d.%4$d",
							bufTemp[11]&0xff,
							bufTemp[10]&0xff,
							bufTemp[9]&0xff,
							bufTemp[8]&0xff);
						int nPort = ByteUtils.convert2BytesLittleEndianToInt(bufTemp, 6);
						int n0 = bufTemp[11]&0xff;
						int n1 = bufTemp[10]&0xff;
						// A first octet of 10 or 192, or 172 with a second octet of 16 to 31, is
						// stored as the camera's LAN address.
						if(n0 == 10 || n0 == 192 || (n0 == 172 && n1 >= 16 && n1 < 32)){
							_strCameraLanIp = strIp;
							_iCameraLanPort = nPort;
						}
						else{
							// Replies carrying the fixed address in this comparison are not
							// stored.
							if(!StringUtils.equals("12.34.56.78", strIp)){

								_strCameraWanIp = strIp;
								_iCameraWanPort = nPort;
								// When the camera shares the client's public address, both are
								// treated as being on one network, and the LAN address is used.
								if(StringUtils.equals(_strRouterUdpIp, _strCameraWanIp)){

									_bUseCameraLanIpPort = true;
								}
							}
						}
					}

					//keep getting ip's until we get a LAN ip and a WAN
					if((_strCameraLanIp != null && _strCameraWanIp != null) ||
						System.currentTimeMillis() - nTimeStarted >= 15000 ||
						WebCamUtils.isThreadCancelled()){

						break;
					}
				}
			}
			catch(IOException e){

				Log.e(CameraInterface.TAG, "get wan ip error", e);
			}
			finally{
				CloseUtils.close(s);
			}
			String strRet;
			if(_bUseCameraLanIpPort){
				strRet = _strCameraLanIp;
				outPort.set(_iCameraLanPort);
			}
			else{
				strRet = _strCameraWanIp;
				outPort.set(_iCameraWanPort);
			}
			return strRet;
		}
	}

	/**
	 * Fixed pool of 64 KiB slots for fragments that arrived early. An id of -1 marks a free slot,
	 * so any message id >= 0 can be stored.
	 */
	static class UdpPacketBuffer{
		int _iCount;
		byte[][] _bufHttpUdpPackets;
		int[] _bufHttpUdpPacketIds;
		int[] _bufHttpUdpPacketLength;

		UdpPacketBuffer(int nCount){
			_iCount = nCount;
			_bufHttpUdpPackets = new byte[_iCount][65536];
			_bufHttpUdpPacketIds = new int[_iCount];
			_bufHttpUdpPacketLength = new int[_iCount];

			clear();
		}
		void clear(){

			for(int i = 0; i < _bufHttpUdpPacketIds.length; i++)
				_bufHttpUdpPacketIds[i] = -1;
		}


		/**
		 * Copies the datagram into the first free slot and returns that slot index. Returns -1
		 * when every slot is taken or the data would not fit in a slot; the caller treats -1 as an
		 * overflow.
		 */
		int tryToSaveUdpPacket(
			int iMsgId,
			byte[] buf,
			int iOffset,
			int nLength){

			int iIndex;
			for(iIndex = 0; iIndex < _bufHttpUdpPacketIds.length; iIndex++){
				if(_bufHttpUdpPacketIds[iIndex] < 0){ //look for an empty slot
					break;
				}
			}
			if(iIndex < _bufHttpUdpPacketIds.length &&
			   isCopyInBounds(buf, iOffset, _bufHttpUdpPackets[iIndex], 0, nLength)){
				_bufHttpUdpPacketIds[iIndex] = iMsgId;
				_bufHttpUdpPacketLength[iIndex] = nLength;
				System.arraycopy(
					buf,
					iOffset,
					_bufHttpUdpPackets[iIndex],
					0,
					nLength);
			}
			else{
				iIndex = -1;
			}

			return iIndex;
		}
		/**
		 * Returns the parked datagram's length after copying it into buf and freeing its slot, or
		 * -1 if it is not parked. Example: with slot ids [3, 7, 5] and iMsgId 5, slot 0 is freed
		 * as stale, slot 1 is kept, and slot 2 is returned.
		 */
		int fetchUdpPacket(
			int iMsgId,
			byte[] buf,
			int iOffset){

			int iIndex;
			for(iIndex = 0; iIndex < _bufHttpUdpPacketIds.length; iIndex++){
				if(_bufHttpUdpPacketIds[iIndex] == iMsgId){
					break;
				}
				else if(_bufHttpUdpPacketIds[iIndex] < iMsgId){ //we missed an earlier packet. clear
					_bufHttpUdpPacketIds[iIndex] = -1;
				}
			}

			int nLength;
			if(iIndex < _bufHttpUdpPacketIds.length &&
			   isCopyInBounds(_bufHttpUdpPackets[iIndex], 0, buf, iOffset, _bufHttpUdpPacketLength[iIndex])){
				nLength = _bufHttpUdpPacketLength[iIndex];
				System.arraycopy(
					_bufHttpUdpPackets[iIndex],
					0,
					buf,
					iOffset,
					nLength);
				_bufHttpUdpPacketIds[iIndex] = -1;
			}
			else
				nLength = -1;

			return nLength;
		}
	}
}
