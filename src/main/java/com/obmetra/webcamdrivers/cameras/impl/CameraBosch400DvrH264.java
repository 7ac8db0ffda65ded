/*
 * Streams live H.264 from Bosch 440/480/600 and the listed Everfocus DVRs over HTTP Live.cgi, and
 * decodes it with the CameraStubMpeg4 base. getBitmap holds the per-host lock while it works. It
 * builds a stream URL with getH264Url (an optional User.cgi login, then register_stream, then a
 * start request), keeps the socket in socketResponse, and pulls framed packets through
 * getDataPacket until one decodes. The connection survives only while frames decode: any call that
 * ends without a bitmap closes it, and so does logout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraBosch400DvrH264 extends CameraStubMpeg4
{
	public static final String CAMERA_BOSCH_400_600_H264 = "Bosch DVR H.264 440/480/600";
	public static final String CAMERA_EVERFOCUS_EDRHD4H4_V2 = "Everfocus EDRHD4H4 v2";
	public static final String CAMERA_EVERFOCUS_EPHD08 = "Everfocus EPHD08";
	static final int CAPABILITIES = 17;
	/**
	 * This is the buffer size asked of getVideoByteBuffer, 640*480/2 = 153600 bytes; if a packet's
	 * data will not fit, getDataPacket returns -9.
	 */
	static final int PACKET_SIZE = 640*480/2;

	WebCamUtils.CreateSocketResponse socketResponse = null;
	/**
	 * Field initialisers run after the superclass constructor, so getProvider() is already set
	 * here; only the EDRHD4H4 v2 model skips the User.cgi login and login_id.
	 */
	boolean _bUserLogin = !CAMERA_EVERFOCUS_EDRHD4H4_V2.equals(getProvider().getCameraMakeModel());

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{ super(strMake, strModel, CAPABILITIES); }
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] 
		{
			new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch DVR 650", CAMERA_BOSCH_400_600_H264),
			new CameraProviderInterface.CompatibleMakeModel("Bosch", "Bosch DVR 670", CAMERA_BOSCH_400_600_H264),
		};
	}

	public CameraBosch400DvrH264(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{ super(cameraProvider, strUrlRoot, strUsername, strPassword); }

	String getH264Url()
	{
		String login = null;
		if (_bUserLogin)
		{
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized(hostInfo)
			{
				// Through HostInfo, the login is shared by every instance of this class on the
				// same URL root, and it is repeated at most once every 30000 ms.
				if (System.currentTimeMillis()-hostInfo._miscTime > 30000)
				{
					String username = Uri.encode(EncodingUtils.base64Encode(StringUtils.toString(getUsername()).getBytes()));
					String password = Uri.encode(EncodingUtils.base64Encode(StringUtils.toString(getPassword()).getBytes()));
					String urlLogin = m_strUrlRoot+String.format("/User.cgi?cmd=get_login&username=%1$s&password=%2$s", username, password);
					String loginResult = WebCamUtils.loadWebCamTextManual(urlLogin, null, null, 15000);
					// Only a non-null reply that lacks the success marker counts as refused; a 401
					// is then recorded as the last URL response and no URL is returned.
					if (loginResult != null && !StringUtils.contains(loginResult, "<USER_LOGIN><result>1<"))
					{
						WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
						return null;
					}
					hostInfo._miscTime = System.currentTimeMillis();
				}
			}

			// The login_id is the current time in milliseconds modulo 99999999999999.
			login = Long.toString(System.currentTimeMillis()%99999999999999L);
		}

		String urlRegister = m_strUrlRoot+"/Live.cgi?cmd=register_stream&video_type=1";
		if (login != null) urlRegister += "&login_id="+login;
		String id = WebCamUtils.loadWebCamTextManual(urlRegister, getUsername(), getPassword(), 15000);
		String rval = null;
		if (id != null)
		{
			id = id.trim();

			// camera selection is a bit mask, one bit per channel
			int camera = (1<<StringUtils.toint(m_strCamInstance, 1)-1);

			rval = m_strUrlRoot+String.format("/Live.cgi?stream_id=%1$s&camera=%2$d&cmd=stream_ctrl&action=start&video_type=1", id, camera);
		}
		return rval;
	}

	int getDataPacket(InputStream is, byte[] dataBuf, int dataPos, Ptr<Integer> outChannel)
	throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();

		// header starts with 0x80 00 00 00, header length at offset 8, channel at offset 11, data length at offset 32
		int read = ResourceUtils.readIntoBuffer(is, buf, 0, 10);
		// Every failure is a negative code: -2 for a bad or oversized header, -9 for data too big
		// for dataBuf, -3 for a short sub-header, -4 for a short payload, -5 for a length
		// mismatch.
		if (read < 10) return -2;
		if (buf[0]!=(byte)'\200'||buf[1]!=0||buf[2]!=0||buf[3]!=0) return -2;
		int len = ByteUtils.convert2BytesBigEndianToInt(buf, 8);
		if (len < 0 || 10+len > buf.length) return -2;
		read = ResourceUtils.readIntoBuffer(is, buf, 10, len);
		int lenData = (buf[33]&0x000000ff)|((((int) buf[32])<<8)&0x0000ff00);
		outChannel.set((int) buf[11]);
		if (dataPos+lenData > dataBuf.length) return -9;
		read = 0;
		// The data arrives in pieces, each behind a 10-byte header with a big-endian length in
		// bytes 8 and 9; a header whose first byte is neither 0 nor 64 is skipped without reading
		// a payload.
		while (read < lenData)
		{
			len = ResourceUtils.readIntoBuffer(is, buf, 0, 10);
			if (len < 10) return -3;
			if (buf[0] != 0 && buf[0] != ((byte) 64)) continue;
			len = (((buf[9])&0x000000ff)|(((((int) buf[8])<<8)&0x0000ff00)));
			if (dataPos+read+len > dataBuf.length) return -9;
			if (ResourceUtils.readIntoBuffer(is, dataBuf, dataPos+read, len) < len) return -4;
			read += len;
		}
		if (read != lenData) return -5;
		return lenData;
	}

	public Bitmap getBitmap(int w, int h, boolean bForeground)
	{
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null thread means access to this host was not granted, so no frame is read.
		Thread thread = hostInfo.startSynchronizedAccess();
		if (thread == null) return null;
		try
		{
			synchronized (hostInfo)
			{
				Bitmap bitmap = null;
				try
				{
					if (socketResponse == null)
					{
						if (!isCodecInited()) setCodec(0, 0);
						String url = getH264Url();
						if (url == null) { disconnect(); return null; }
						socketResponse = WebCamUtils.createSocketResponse(
								url, 
								getUsername(), 
								getPassword(), 
								null, 
								WebCamUtils.READ_TIMEOUT, 
								(String) null, 
								true);
					}

					if (socketResponse != null)
					{
						int attempts = 0;
						InputStream is = socketResponse.getInputStream();

						ByteBuffer byteBuffer = getVideoByteBuffer(PACKET_SIZE);
						byte[] buf = byteBuffer.array();
						// At most 20 packets are read per call; the first one that decodes is
						// returned, and the socket stays open for the next call.
						while (attempts < 20 && !WebCamUtils.isThreadCancelled())
						{
							Ptr<Integer> outCamera = new Ptr<Integer>();
							int lenData = getDataPacket(is, buf, 0, outCamera);
							if (lenData < 0) { if (bitmap == null) { disconnect(); return null; } else { return bitmap; } }

							bitmap = decodeVideoFrame(byteBuffer, 0, lenData-32, w, h);

							if (bitmap != null) return bitmap;

							++attempts;
						}
					}
				}
				catch (OutOfMemoryError e)
				{
					// On low memory the bitmap cache is cleared before giving up, and the finally
					// block then disconnects.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e); 
				}
				catch (Exception e) 
				{ Log.d(TAG, "failed to get frame", e); }
				finally
				{
					if (bitmap == null)
					{ disconnect(); }
				}
				return bitmap;
			}
		}
		finally
		{
			// This is released in the outer finally, so early returns inside the lock still end
			// the host access.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
	}

	void disconnect()
	{ WebCamUtils.close(socketResponse); socketResponse = null; }

	public void logout()
	{ disconnect(); super.logout(); }
}
