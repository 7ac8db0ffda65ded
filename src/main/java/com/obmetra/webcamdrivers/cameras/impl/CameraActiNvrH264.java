/*
 * Pulls H.264 frames from an ACTi NVR over a raw TCP data port. When no connection is open,
 * getBitmap reads the camera's configuration as XML over HTTP and picks the streaming port. It
 * then logs in with a length-prefixed binary packet, sends a camera-selection packet built from
 * the XML fields, and asks for video. Later calls reuse the socket in _sData and only read
 * packets. getDataPacket frames every reply, and disconnect resets the shared socket so the next
 * call repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiNvrH264 extends CameraStubMpeg4 {
	public static final String CAMERA_ACTI_NVR_H264 = "ACTi NVR H.264";

	static final int CAPABILITIES = 17;
	static final byte[] DATA_LOGIN_PACKET_PREFIX = {0x13, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x10};
	static final byte[] DATA_SET_CAMERA_PREFIX = {(byte)0xd8, 0x01, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x10};
	static final byte[] DATA_START_VIDEO = {0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x30, 0x01};

	/**
	 * Data-port connection shared between getBitmap calls; null means the next call must look up
	 * the port and log in again, and only disconnect clears it.
	 */
	Socket _sData;
	
	public CameraActiNvrH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		
		@Override
		public int getPortOverrideCount() {
			// One override is exposed, and getPortOverrideName ignores the index and always
			// answers "DATA", the key getBitmap looks up.
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int portIndex) {
			return "DATA";
		}
	}

	/**
	 * Reads one packet: a 12-byte preamble with the little-endian length in bytes 0-3 and the type
	 * in byte 4, then the payload into data. Returns the count read, or -1 for a short preamble,
	 * -2 when a non-type-3 length exceeds 255 (bytes 1-3 nonzero), -3 for a short header skip and
	 * -9 when the payload would not fit in data. The type goes to bfooter when one is given.
	 */
	int getDataPacket(InputStream is, byte[] data, Ptr<Integer> bfooter) throws IOException {
		byte[] preamble = ResourceUtils.getReadBuf();
		int ret = ResourceUtils.readIntoBuffer(is, preamble, 0, 12);
		if (ret < 12)
			return -1;
		if (preamble[4] != 3 && (preamble[1] != 0 || preamble[2] != 0 || preamble[3] != 0))
			return -2;
		if (bfooter != null)
			bfooter.set(new Integer(preamble[4]));
		int ndata = ByteUtils.convert4BytesLittleEndianToInt(preamble, 0);
		if (preamble[4] == 0x3) {
			// type 3 packets carry an extra 44-byte header that is counted in the length
			ret = ResourceUtils.skipBytes(is, 44);
			if (ret < 44)
				return -3;
			// The header is counted in the length, so a length of 1044 leaves 1000 payload bytes.
			ndata -= ret;
		}
		if (ndata > data.length)
			return -9;
		ret = ResourceUtils.readIntoBuffer(is, data, 0, ndata);
		return ret;
	}
	
	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		// True only on a call that opens a new connection, so that call must not start decoding on
		// a 0x41 slice.
		boolean bSPSPPS = _sData == null;
		
		Bitmap bitmap = null;
	    try {
			if (_sData == null) {

				String strGetDataPortXml =	m_strUrlRoot + 
											"/customization/asp/utility_get_setting_data_xml.asp?SQL=Select%20*%20From%20CAMERA_CONFIGURATION%20Where%20CAMERA_ID%20%3D%20CAMERA_ID%20Order%20By%20CAMERA_ID";
				String strDataPortXml = WebCamUtils.postWebCamTextManual(strGetDataPortXml, null, null, 15*1000, "SQL=undefined&CURPAGE=1&PAGESIZE=0&FORMAT=XML&TITLE=");
				
				// Narrows the XML to this camera's record, from its CAMERA_ID tag up to the next
				// </DATA>, so every later tag lookup searches only that record.
				strDataPortXml = StringUtils.getValueBetween(strDataPortXml, String.format("<CAMERA_ID><![CDATA[%1$s]]>", getCamInstance()), "</DATA>");
				if (strDataPortXml == null) 
					return null;
				
				int nDataPortNum = StringUtils.toint(StringUtils.getValueBetween(strDataPortXml, "<STREAMING_ENGINE_VIDEO_PORT><![CDATA[", "]]>"),-1);
				String strPortOverrideNum = getPortOverrides().get("DATA");
				// A positive DATA override replaces the port from the XML; a missing or
				// non-numeric one becomes -1 and is ignored.
				if (StringUtils.toint(strPortOverrideNum, -1) > 0)
					nDataPortNum = StringUtils.toint(strPortOverrideNum, -1);
				if (nDataPortNum <= 0)
					return null;
				
				String strUrlRootNoUser = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, nDataPortNum);
				_sData = WebCamUtils.createSocketAndConnect(strUrlRootNoUser, nDataPortNum, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				// setup login data to be sent back to data port
		    	byte[] data = ResourceUtils.getReadBuf();
		    	System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, data, 0, DATA_LOGIN_PACKET_PREFIX.length);
		    	Arrays.fill(data, 12, 64, (byte)0);
		    	
		    	// The login payload follows the 12-byte prefix: the username length at byte 12,
		    	// the username from byte 16, the password length in the next 4 bytes, then the
		    	// password. Only the low byte of each length is stored. For "admin" and "1234",
		    	// ndata goes 9, 13, 17, data[0] becomes 17 and 29 bytes are sent.
		    	byte[] tmp = getUsername().getBytes();
		    	data[12] = (byte)tmp.length;
		    	System.arraycopy(tmp, 0, data, 4+12, tmp.length);
				int ndata = 4 + tmp.length;
		    	tmp = getPassword().getBytes();
		    	data[ndata+12] = (byte)tmp.length;
				ndata += 4;
		    	System.arraycopy(tmp, 0, data, ndata+12, tmp.length);
				ndata += tmp.length;
				data[0] = (byte)ndata;
		    	
		    	osData.write(data, 0, ndata+12);
		    	
		    	ndata = getDataPacket(isData, data, null);
		    	if (ndata < 1) {
					disconnect();
		    		return null;
		    	}

		    	// A nonzero first reply byte is taken as rejected credentials and recorded as HTTP
		    	// 401 for the caller.
		    	if (data[0] != 0) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					disconnect();
		    		return null;
		    	}
				
				// tell the camera we want to get data
		    	System.arraycopy(DATA_SET_CAMERA_PREFIX, 0, data, 0, DATA_SET_CAMERA_PREFIX.length);
		    	// The camera-selection fields sit at fixed offsets: server IP at 20, username at
		    	// 308, password at 372, and the register, streaming and control ports as
		    	// little-endian ints at 436, 440 and 444, with 5 at 476, for 484 bytes in all. A
		    	// tag missing from the record throws here, which the catch logs and the finally
		    	// turns into a disconnect.
		    	Arrays.fill(data, 12, 512, (byte)0);
		    	data[12] = 0x05;
		    	data[16] = 0x01;
		    	tmp = StringUtils.getValueBetween(strDataPortXml, "<SERVER_IP><![CDATA[", "]]>").getBytes();
		    	System.arraycopy(tmp, 0, data, 20, tmp.length);
		    	tmp = StringUtils.getValueBetween(strDataPortXml, "<USERNAME><![CDATA[", "]]>").getBytes();
		    	System.arraycopy(tmp, 0, data, 20+288, tmp.length);
		    	tmp = StringUtils.getValueBetween(strDataPortXml, "<PASSWORD><![CDATA[", "]]>").getBytes();
		    	System.arraycopy(tmp, 0, data, 20+288+64, tmp.length);
		    	ByteUtils.writeIntTo4BytesLittleEndian(Integer.valueOf(StringUtils.getValueBetween(strDataPortXml, "<REGISTER_PORT><![CDATA[", "]]>")), data, 20+416);
		    	ByteUtils.writeIntTo4BytesLittleEndian(Integer.valueOf(StringUtils.getValueBetween(strDataPortXml, "<STREAMING_PORT><![CDATA[", "]]>")), data, 20+416+4);
		    	ByteUtils.writeIntTo4BytesLittleEndian(Integer.valueOf(StringUtils.getValueBetween(strDataPortXml, "<CONTROL_PORT><![CDATA[", "]]>")), data, 20+416+4+4);
		    	data[20+416+40] = 5;
		    	ndata = 20+416+48;
		    	
		    	osData.write(data, 0, ndata);
		    	
		    	ndata = getDataPacket(isData, data, null);
		    	// Only a read failure stops the handshake here; the reply's content is not
		    	// checked.
		    	if (ndata < 0) {
					disconnect();
		    		return null;
		    	}

		    	osData.write(DATA_START_VIDEO);
		    	
		    	if (!isCodecInited()) 
		    		setCodec(0, 0);
			}

			if (_sData != null) {
				InputStream isData = _sData.getInputStream();
		    	ByteBuffer videoByteBuffer = getVideoByteBuffer(320*480);
		    	byte[] data = videoByteBuffer.array();
		    	
		    	Ptr<Integer> bfooter = new Ptr<Integer>();
				int no_of_retries = 20;
				// Reads up to 20 packets per call and stops at the first one that decodes to a
				// bitmap.
				for (int i = 0; i < no_of_retries; i++) {
		    		if (WebCamUtils.isThreadCancelled())
		    			break;

		    		int ndata = getDataPacket(isData, data, bfooter);
					// bitmap is always null at this point because the loop breaks once a frame
					// decodes, so this path disconnects and returns null. It also covers packets
					// too large for the array.
					if (ndata < 0) {
						if (bitmap == null || !bForeground)
							disconnect();
			    		return bitmap;
					}
					
					int bfoot = bfooter.get();
					if (bfoot == 0x3 && // packet type that carries video
						data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 &&  // let's make sure it is an h264 packet
						(!bSPSPPS || data[4] != 0x41)) { // while waiting for the first frame, skip non-key slices
						
						bitmap = decodeVideoFrame(videoByteBuffer, 0, ndata, nMaxWidth, nMaxHeight);
						if (bitmap != null)
							break;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// Drops cached bitmaps and asks for a collection so that later calls have memory to
			// decode into.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
        } finally {
			// The socket is kept only when a frame was produced and the request is a foreground
			// one. Otherwise every call does a full login.
			if (bitmap == null || !bForeground)
				disconnect();
        }
	    
		return bitmap;
	}

	/**
	 * Closing and nulling the socket makes the next getBitmap redo the XML lookup and the login.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
}
