/*
 * Fetches MPEG-4 video frames over a raw socket that stays open between calls. On first use
 * getBitmap connects, sends a login command, checks that the 32-byte reply starts with the packet
 * prefix, and then sends a command that selects the camera instance. It then reads framed packets
 * through getDataPacket, skips some channel codes, and passes the payload to decodeVideoFrame. The
 * socket in _sData is shared across calls and used inside synchronized(hostInfo). disconnect
 * closes it, and lostFocus calls disconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraMantisH4BA extends CameraStubMpeg4 {
	public static final String CAMERA_MANTIS_H4BA = "Mantis H4BA";
	static final int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Android", "SecuViewer", CAMERA_MANTIS_H4BA),
				new CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis netDVR T410", CAMERA_MANTIS_H4BA),
		};
	}

	public CameraMantisH4BA(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	/**
	 * Written before every command, and expected as the first four bytes of the login reply.
	 */
	static final byte[] DATA_PACKET_PREFIX = {0, 0, 1, (byte)0xfe};
	/**
	 * Open data socket kept between calls; null means the next getBitmap must reconnect and log in
	 * again.
	 */
	Socket _sData;

	/**
	 * Reads one packet with a 32-byte header: bytes 0-3 hold the total length little-endian and
	 * bytes 24-25 the channel code. Returns the payload length, or -1 for a short or rejected
	 * header, -2 for a length below 32, -3 for a short skip, -9 if the payload exceeds buf, and
	 * -10 for a short payload. Example: a length of 1032 gives 1000 bytes, and for channel 0x801
	 * the first 20 are skipped and 980 are read.
	 */
	int getDataPacket(InputStream is, byte buf[],
			Ptr<Integer> pctChannel) throws IOException
	{
		byte SYNC_EXTEND_HEADER[] = ResourceUtils.getReadBuf();
		int n;

		n = ResourceUtils.readIntoBuffer(is, SYNC_EXTEND_HEADER, 0, 32);
		if (n < 32)
			return -1;

		// This is the high byte of the little-endian length, so any length of 16 MB or more is
		// rejected.
		if (SYNC_EXTEND_HEADER[3] != 0)
			return -1;

		long lChannel = ByteUtils.convert2BytesLittleEndianToInt(SYNC_EXTEND_HEADER, 24);

		if (pctChannel != null)
			pctChannel.set((int)lChannel);

		n = ByteUtils.convert4BytesLittleEndianToInt(SYNC_EXTEND_HEADER, 0) - 32;
		if (n < 0)
			return -2;

		int nSkip = 0;
		if (lChannel == 0x801)
			nSkip = 20;

		if (nSkip > 0) {
			int n1 = ResourceUtils.skipBytes(is, nSkip);
			if (n1 < nSkip)
				return -3;
			n -= n1;
		}

		if (n > buf.length)
			return -9;

		int n1 = ResourceUtils.readIntoBuffer(is, buf, 0, n);
		if (n1 < n)
			return -10;

		return n1;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		Thread t = hostInfo.startSynchronizedAccess();
		if (t == null)
			return null;
			
		Bitmap bm = null;
		InputStream is = null;
		synchronized (hostInfo) {
			try {
				// True only when this call opens the socket; the loop then discards 0x800 and
				// 0x400 packets.
				boolean bConnected = _sData == null;
				
				if (_sData == null) {
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT,
							WebCamUtils.READ_TIMEOUT);
					is = _sData.getInputStream();
					OutputStream os = _sData.getOutputStream();
					// The command is ASCII text placed after the binary prefix; its tail is the
					// MD5 hex of the username followed by the password.
					String strCmd = "002C0081" + EncodingUtils.md5EncodeHex(getUsername() + getPassword());
		
					byte byBuf[] = ResourceUtils.getReadBuf();
					System.arraycopy(DATA_PACKET_PREFIX, 0, byBuf, 0, DATA_PACKET_PREFIX.length);
					byte byCmd[] = strCmd.getBytes();
					System.arraycopy(byCmd, 0, byBuf, DATA_PACKET_PREFIX.length, byCmd.length);
					os.write(byBuf, 0, DATA_PACKET_PREFIX.length + byCmd.length);
					// A single read must return at least 32 bytes starting with the prefix;
					// otherwise null is returned and finally closes the socket.
					int n = is.read(byBuf, 0, 32);
					if (n >= 32 && byBuf[0] == DATA_PACKET_PREFIX[0] && byBuf[1] == DATA_PACKET_PREFIX[1] &&
							byBuf[2] == DATA_PACKET_PREFIX[2] && byBuf[3] == DATA_PACKET_PREFIX[3]) {
						// Instance N (default 1) sets bit N-1 of a two-byte big-endian mask sent
						// as four hex digits, e.g. instance 3 gives 0x0004 and the text "0004".
						ByteUtils.writeIntTo2BytesBigEndian(1 << (StringUtils.toint(m_strCamInstance, 1) - 1), byBuf, 0);
						strCmd = "00100094" + HexUtils.bytesToHexStr(byBuf, 0, 2, false);
						System.arraycopy(DATA_PACKET_PREFIX, 0, byBuf, 0, DATA_PACKET_PREFIX.length);
						byCmd = strCmd.getBytes();
						System.arraycopy(byCmd, 0, byBuf, DATA_PACKET_PREFIX.length, byCmd.length);
						os.write(byBuf, 0, DATA_PACKET_PREFIX.length + byCmd.length);
					} else {
						return null;
					}
				}

				if (_sData != null) {
					is = _sData.getInputStream();
	
					ByteBuffer bb = getVideoByteBuffer(200 * 1024);
					final byte [] FRBData = bb.array();
					Ptr<Integer> pctChannel = new Ptr<Integer>();
					int nFrames = 0;
					int nDryLoops = 0;
	
					// Ends after 20 packets in a row that neither break nor reset the counter, or
					// on cancellation. 0x801 packets and discarded 0x800/0x400 packets reset it,
					// so they can repeat without limit.
					for (; nDryLoops < 20 && !WebCamUtils.isThreadCancelled(); nDryLoops++) {
						int n = getDataPacket(is, FRBData, pctChannel);
						if (n < 0)
						{
							// In the foreground, an already decoded frame is returned and the
							// socket is kept; in every other case the connection is dropped.
							if (bm != null && bForeground)
								return bm;

							disconnect();
							return null;
						}

						int ch = pctChannel.get();
						if (bConnected || !bForeground) {
							if (ch == 0x800 || ch == 0x400)
							{
								nDryLoops = 0;
								continue;
							}
						}

						if (ch == 0x801)
						{
							nDryLoops = 0;
							continue;
						}

						// Only these four channel codes are decoded; any other packet still uses
						// up a dry loop.
						if (ch != 0x802 && ch != 0x800 &&
							ch != 0x402 && ch != 0x400)
						{
							continue;
						}

						bm = decodeVideoFrame(bb, 0, n, iWidth, iHeight);
						if (bm == null) {
							continue;
						}

						nFrames++; // count decoded frames; a full view waits for the second one

						// if the image is gray, keep trying to get another.
						if (Mpeg4Utils.isFfmpegGray(bm)) {
							continue;
						}

						// Foreground returns the first non-gray frame; background needs two
						// decoded frames, and gray ones count toward that.
						if (bForeground || nFrames >= 2)
							break;
					}
				}
			} catch (OutOfMemoryError e) {
				// Frees cached bitmaps before logging, so the next attempt has memory; bm may
				// still be null here.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// The socket is kept open only after a foreground call that produced a bitmap, so
				// the next call continues the stream without logging in.
				if (bm==null || !bForeground)
					disconnect();
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		}

		return bm;
	}
	
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	/**
	 * Closes the socket before the base handling so a later call reconnects.
	 */
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
}
