/*
 * Reads JPEG frames for one recorder channel using two sockets: a text control socket and a binary
 * data socket. getBitmap holds the per-host HostInfo lock and calls setChannel. setChannel logs in
 * with PASSWD and START, learns the data port, and sends XSETCAM whenever the selected instance
 * changes. Each frame loop sends POLL on the control socket, then scans the data stream for the
 * 0x12 0x34 marker and a channel byte. closeConnections drops both sockets and the remembered
 * channel, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraEverfocusEdsrSeries extends CameraInterface.Stub
{
	static final String TAG = CameraEverfocusEdsrSeries.class.getSimpleName();

	public static final String CAMERA_EDSR					= "Everfocus EDSR Series";

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 6666;

	/**
	 * Zero-based channel index; it picks the digit set in the XSETCAM mask and is matched against
	 * the channel byte after each marker.
	 */
	byte m_bChannel;

	/**
	 * Exposes control port 6666 as the default and one override named "Data", the key setChannel
	 * reads to replace the data port.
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
			return "Default port is " + DEFAULT_PORT + ". Use a non-admin user because only one admin user can be logged in.";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

		@Override
		public int getPortOverrideCount()
		{
			return 1;
		}

		@Override
		public String getPortLabel()
		{
			return "Control Port";
		}

		@Override
		public String getPortOverrideName(int nIndex)
		{
			// Every index gets the same name, which matches the single override count.
			return "Data";
		}
	}	// CameraProvider

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Maxvision", "Maxvision MVDRS400", CAMERA_EDSR)
			};
	}

	public CameraEverfocusEdsrSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		// Null credentials stay null; others are upper-cased before setChannel copies them into
		// the PASSWD command.
		super(provider, strUrlRoot, strUsername == null ? null : strUsername.toUpperCase(), strPassword == null ? null : strPassword.toUpperCase());
	}

	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}

	@Override
	public void lostFocus()
	{
	}	// lostFocus

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);

		// Example: instance "3" gives channel 2, and "17" wraps to 0; the fallback of 1 used by
		// toint gives channel 0.
		m_bChannel = (byte)((StringUtils.toint(strCamInstance, 1) - 1) % 16);
	}

	@Override
	public Bitmap getBitmap(int nDesiredWidth, int nDesiredHeight, boolean bForeground)
	{
		Bitmap bmp = null;
		int nScaleDown = getScaleState().getScaleDown(bForeground);

		HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread thread = info.startSynchronizedAccess();
		if (thread == null)
			return null;

		try
		{
			synchronized (info)
			{
				boolean bHaveControlSocket = info._sControl != null;
				boolean bSetChannel = setChannel(info);
				// A failed setChannel on an existing control socket has closed the connections, so
				// the recursive call retries with a fresh login unless the thread was interrupted.
				if (!bSetChannel && bHaveControlSocket)
				{
					if (Thread.currentThread().isInterrupted())
						return null;
					return getBitmap(nDesiredWidth, nDesiredHeight, bForeground);
				}

				if (bSetChannel && !Thread.currentThread().isInterrupted())
				{
					try
					{
						if (info._sData == null)
						{
							String strDataUrlRoot = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, info._iMediaPort);
							// The port comes from the ACKSTART reply or the "Data" override set in
							// setChannel.
							info._sData = WebCamUtils.createSocketAndConnect(strDataUrlRoot, info._iMediaPort, WebCamUtils.CONN_TIMEOUT, 15000);
							info._isData = info._sData.getInputStream();
							// Wraps the stream when needed, so the stream given to the MJPEG
							// reader supports mark.
							if (!info._isData.markSupported())
								info._isData = new BufferedInputStream(info._isData, ResourceUtils.READBUF_SIZE);
						}

						bmp = null;
						int nMaxChannels = 16;	// frames of other channels accepted before falling back to the cached bitmap

						// Each pass polls the control connection, then searches for one marker;
						// the pass ends by returning or by breaking out after a frame from another
						// channel.
						while (!Thread.currentThread().isInterrupted() && info._sData != null)
						{
							if (!pollControl(info))
							{
								closeConnections(info);
								return null;
							}

							// markers are 0x12 0x34 channel#
							int nPrev = 0;
							int nCount = 0;
							while (true)
							{
								int nByte = info._isData.read();
								if (nByte < 0 || Thread.currentThread().isInterrupted() || info._sData == null)	// closeConnections makes info._sData null
								{
									closeConnections(info);
									return null;
								}

								// Example: bytes 0x12 0x34 0x02 start a frame for channel 2, which
								// is instance "3".
								if (nByte == 0x34 && nPrev == 0x12)
								{
									int nChannel = info._isData.read();
									bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(info._isData, false, nScaleDown, END_MARKER_BINARY, null, 0);
									if (bmp == null)
									{
										closeConnections(info);
										return null;
									}

									// frames of other channels are processed and cached under their own channel url
									String strTag = m_strUrlRoot + "/" + (nChannel + 1);
									// Frames for other channels still get image options and are
									// cached under their own channel URL, so those cameras can
									// show them.
									if (nChannel != m_bChannel)
									{
										bmp = CameraUtils.performImageOptions(this, bmp);
										LastBitmapCache.setBitmap(strTag, bmp);
									}

									if (nChannel == m_bChannel)
										return bmp;	// got one

									// too many frames from other channels, fall back to the last cached bitmap
									nMaxChannels--;
									// After 16 frames from other channels, returns this camera's
									// cached bitmap, or null if the cache holds only the loading
									// or not-available placeholder.
									if (nMaxChannels == 0)
									{
										bmp = LastBitmapCache.getLastBitmap(getUrlRoot());
										bmp = bmp != LastBitmapCache.getBitmapLoading(null) && bmp != LastBitmapCache.getBitmapNotAvailable(null) ? bmp : null;
										return bmp;
									}
									bmp = null;
									break;
								}
								nCount++;
								// 40000 bytes without a marker means the stream is out of step;
								// closing forces a fresh login and data connection.
								if (nCount > 40000)	// we're looping thru a lot of data, not doing any useful search, so we're almost definitely way offsync
								{
									closeConnections(info);
									return null;
								}
								nPrev = nByte;
							}	// while
						}	// while
					}
					catch (Exception ex)
					{
						Log.d(TAG, "failed to get everfocus edsr image", ex);
						closeConnections(info);
					}
					return bmp;
				}	// if bSetChannel and not canceled
			}
		}
		finally
		{
			info.endSynchronizedAccessViaUrlRoot();
		}

		// Reached when setChannel failed with no earlier control socket, or when the thread was
		// interrupted.
		return null;
	}	// getBitmap

	/**
	 * Returns true once the channel is selected, or was already selected on this host's control
	 * socket; failures after login close both connections.
	 */
	boolean setChannel(HostInfo info)
	{
		try
		{
			if (info._sControl == null)
			{
				info._sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = info._sControl.getInputStream();
				OutputStream os = info._sControl.getOutputStream();

				// The username and password are copied into the blank fixed-width fields at byte
				// offsets 7 and 15.
				byte[] byCommand = "PASSWD                 \n".getBytes();
				System.arraycopy(getUsername().getBytes(), 0, byCommand, 7, getUsername().getBytes().length);
				System.arraycopy(getPassword().getBytes(), 0, byCommand, 15, getPassword().getBytes().length);

				os.write(byCommand);
				os.flush();

				byte[] byBuf = ResourceUtils.getReadBuf();
				int nRead = is.read(byBuf);
				if (nRead <= 0)
					return false;

				String strResponse = new String(byBuf, 0, nRead).trim();
				// Only a reply starting with "ACKPASSWD 1" counts as a successful login.
				if (strResponse != null && !strResponse.startsWith("ACKPASSWD 1"))
				{
					closeConnections(info);
					return false;
				}

				os.write("START\n".getBytes());

				nRead = is.read(byBuf);
				strResponse = new String(byBuf, 0, nRead).trim();
				if (strResponse != null && !strResponse.startsWith("ACKSTART"))
				{
					closeConnections(info);
					return false;
				}

				// the data port is the last token of the ACKSTART response
				info._iMediaPort = Integer.parseInt(strResponse.substring(strResponse.lastIndexOf(' ') + 1));
				// A "Data" port override replaces the parsed port; without one, the parsed port
				// stays.
				info._iMediaPort = StringUtils.toint(getPortOverrides().get("Data"), info._iMediaPort);
			}

			if (info._sControl != null)
			{
				String strCamInstance = getCamInstance();
				if (strCamInstance != null && strCamInstance.length() > 0)
				{
					// Skips XSETCAM when this instance is already selected, so repeated calls cost
					// no round trip.
					if (strCamInstance.equals(info._strLastChannel))
						return true;

					InputStream is = info._sControl.getInputStream();
					OutputStream os = info._sControl.getOutputStream();

					byte[] byBuf = ResourceUtils.getReadBuf();
					byte[] byCommand = "XSETCAM 1 0000000000000000\n".getBytes();
					// The 16 mask digits start at offset 10; channel 2 sets index 12, which sends
					// "XSETCAM 1 0010000000000000".
					byCommand[10 + m_bChannel] = '1';

					os.write(byCommand);
					int nRead = is.read(byBuf);
					if (nRead < 0)
					{
						closeConnections(info);
						return false;
					}

					String strResponse = new String(byBuf, 0, nRead);
					if (!strResponse.startsWith("ACKXSETCAM 1"))
					{
						closeConnections(info);
						return false;
					}
					// Remembered per host so the next call can skip XSETCAM; closeConnections
					// clears it.
					info._strLastChannel = strCamInstance;
				}
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, "set channel error", ex);
			closeConnections(info);
			return false;
		}

		return true;
	}	// setChannel

	/**
	 * Reads a fixed 9-byte reply and accepts it only if it starts with "AC"; I/O errors reach the
	 * catch in getBitmap, which closes both connections.
	 */
	boolean pollControl(HostInfo info) throws IOException
	{
		OutputStream os = info._sControl.getOutputStream();
		os.write("POLL\n".getBytes());

		byte[] byBuf = ResourceUtils.getReadBuf();
		InputStream is = info._sControl.getInputStream();
		if (ResourceUtils.readIntoBuffer(is, byBuf, 0, 9) < 9 || byBuf[0] != 'A' || byBuf[1] != 'C')
			return false;

		return true;
	}	// pollControl

	public void closeConnections(HostInfo info)
	{
		info.closeData();
		info.closeControl();
		// Clearing the channel forces XSETCAM again after the next login.
		info._strLastChannel = null;
	}	// closeConnections

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info)
	{
		// Probes only the control port.
		return canConnectPort(info, DEFAULT_PORT, false, false, true);
	}
}
