/*
 * Pulls still frames from a DVR card over a raw TCP connection on DEFAULT_PORT. On the first
 * getBitmap call with no open socket, it connects and sends a login line, then a channel-select
 * line, then START_VIDEO, checking a reply packet after the first two. It then reads packets
 * through getDataPacket until a JPEG packet decodes. The socket and its input stream live in
 * fields shared between getBitmap and lostFocus, so a kept connection skips the handshake on the
 * next call. lostFocus closes both fields and forces a fresh handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraMammothTechH264DvrCard extends CameraInterface.Stub {
	public final static String CAMERA_MAMMOTH_TECH_H264_DVR_CARD = "Mammoth Tech h.264 DVR Card";
	public final static String CAMERA_DVR_IE_VIDEO = "DVR IE Video";
	public final static String CAMERA_WATCHNET_WTE_DVR = "WatchNET WTE DVR Card";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("NetVision", "NetVision DG4116HC", CAMERA_WATCHNET_WTE_DVR),
				new CameraProviderInterface.CompatibleMakeModel("Android", "myasee2", CAMERA_WATCHNET_WTE_DVR),
				new CameraProviderInterface.CompatibleMakeModel("iOS", "WatchNET E", CAMERA_WATCHNET_WTE_DVR),
				new CameraProviderInterface.CompatibleMakeModel("eDigitalDeals", "eDigitalDeals Hybrid nDVR", CAMERA_DVR_IE_VIDEO),
				};
	}
	/**
	 * Describes the device to the provider framework as a custom-port camera whose port is
	 * labelled "PDA Port" and defaults to DEFAULT_PORT.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMakeName, String strModelName) {
			super(strMakeName, strModelName, CAPABILITIES);
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "PDA Port";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		@Override
		public String getComment() {
			return "The default Data Port is "+DEFAULT_PORT+".";
		}
	}
	String _strFinalCamInstance;
	public CameraMammothTechH264DvrCard(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername,
			String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Converts the one-based instance from the user into the zero-based channel text sent in
		// SET_CHANNEL, with 1 as the toint fallback, so "1" becomes "0" and "12" becomes "11".
		// getBitmap reads this field, so setCamInstance must run before the first fetch.
		_strFinalCamInstance = Integer.toString(StringUtils.toint(strCamInstance, 1)-1);
	}
	final static int CAPABILITIES = 17; 
	final static int DEFAULT_PORT = 5101;
	final static byte[] SET_CHANNEL = {
		'p','c',9,'0',9,'2','3','0',9,'2','0','0',9,'5','0',9,'2','0','3','.','0','.',
		'1','1','3','.','1','1','\n'
	};
	final static byte[] START_VIDEO = {
		'd','r','\n'
	};
	final static String TAG = CameraMammothTechH264DvrCard.class.getSimpleName();
	Socket socket = null;
	InputStream inputStream = null;
	/**
	 * Reads one packet into buf: an 8-byte header whose first three bytes are "MCM" (command) or
	 * "MJP" (JPEG) and whose bytes 4 to 7 hold the little-endian body length, then the body. It
	 * returns the body length, or -1 for a short header or a body longer than buf, -2 for an
	 * unknown tag, and -10 for a short body; pisjpg may be null when the caller ignores the type.
	 */
	int getDataPacket(InputStream inputStream, byte[] buf, Ptr<Boolean> pisjpg) throws IOException {
		byte[] inbuf = ResourceUtils.getReadBuf();
		int r = ResourceUtils.readIntoBuffer(inputStream,inbuf,0,8);
		if ( r < 8)
			return -1;
		if ( inbuf[0] == 'M' && inbuf[1] =='C' && inbuf[2] == 'M' ) {
			// command
			if ( pisjpg != null)
				pisjpg.set(false);
		} else if ( inbuf[0] == 'M' && inbuf[1] == 'J' && inbuf[2] == 'P') {
			if ( pisjpg != null)
				pisjpg.set(true);
		} else
			return -2;
		int dataLen = ByteUtils.convert4BytesLittleEndianToInt(inbuf, 4);
		if ( dataLen > buf.length )
			return -1;
		r = ResourceUtils.readIntoBuffer(inputStream,buf,0, dataLen);
		if ( r < dataLen)
			return -10;
		return dataLen;
	}
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;
		try {
			if (null == socket) {
				socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();
				byte[] outbuf = ResourceUtils.getReadBuf();
				// Builds the login line as 'g','c', tab, username, tab, password, newline in a
				// shared buffer that later also receives the reply.
				int outlen = 3;
				outbuf[0] = 'g';
				outbuf[1] = 'c';
				outbuf[2] = 9;
				byte[] bytes = getUsername().getBytes();
				System.arraycopy(bytes, 0, outbuf, outlen, bytes.length);
				outlen += bytes.length;
				outbuf[outlen] = 9;
				outlen++;
				bytes = getPassword().getBytes();
				System.arraycopy(bytes, 0, outbuf, outlen, bytes.length);
				outlen += bytes.length;
				outbuf[outlen] = 0xa;
				outlen++;
				outputStream.write(outbuf,0,outlen);
				int res = getDataPacket(inputStream, outbuf, null);
				if ( res < 0)
					return null;
				// A 6-byte reply to the login is treated as a rejected login and recorded as HTTP
				// 401 for the caller.
				if ( res == 6)
				{
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				bytes = SET_CHANNEL;
				System.arraycopy(bytes, 0, outbuf, 0, bytes.length);
				outlen = bytes.length;
				// Index 3 of SET_CHANNEL is the single channel digit. A two-digit channel writes
				// its second digit at index 4 and shifts the remaining template bytes right by
				// one, so outlen grows by one.
				outbuf[3] = (byte)_strFinalCamInstance.charAt(0);
				if (_strFinalCamInstance.length() > 1) {
					outlen++;
					outbuf[4] = (byte)_strFinalCamInstance.charAt(1);
					System.arraycopy(bytes, 4, outbuf, 5, bytes.length-4);
				}
				outputStream.write(outbuf,0,outlen);
				res = getDataPacket(inputStream, outbuf, null);
				if ( res < 0)
					return null;
				bytes = START_VIDEO;
				System.arraycopy(bytes, 0, outbuf, 0, bytes.length);
				outputStream.write(outbuf,0,bytes.length);
			}
			if ( null == socket)
				return null;
			// binary data
			byte[] buf = ResourceUtils.getArrayMinSize(50*1024);
			Ptr<Boolean> pisjpg = new Ptr<Boolean>();
			int ngetloop=0;
			// Tries at most 20 packets, and both command packets and JPEGs that fail to decode use
			// up a try, so a stream with no decodable frame ends with null instead of looping.
			while (ngetloop < 20 ) {
				if ( WebCamUtils.isThreadCancelled() )
					return null;
				if ( getDataPacket(inputStream, buf, pisjpg) < 0 ) {
					return null;
				}
				if ( !pisjpg.get() ) {
					ngetloop++;
					continue;
				}
				Bitmap tempBitmap = WebCamUtils.decodeBitmapFromBuf(buf, getScaleState().getScaleDown(bForeground));
				if ( tempBitmap != null ) {
					bitmap = tempBitmap;
					break;
				}
				ngetloop++;
			}
		} catch (OutOfMemoryError e) {
			// On memory exhaustion, the cached bitmaps are dropped and a collection is requested
			// before null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get pdvr image", e);
		} finally {
			// keep the connection open only after a successful hurried fetch
			if ( bitmap == null || !bForeground )
				lostFocus();
		}
		return bitmap;
	}
	@Override
	public void lostFocus()
    {
		// Nulling both fields is what makes the next getBitmap reconnect and repeat the whole
		// handshake.
		CloseUtils.close(inputStream);
		inputStream = null;
    	CloseUtils.close(socket);
    	socket = null;
    }
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
