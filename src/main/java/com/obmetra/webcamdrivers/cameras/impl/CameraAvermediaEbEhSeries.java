/*
 * Pulls JPEG frames from a networked recorder over one raw TCP socket kept in the per-host
 * HostInfo, and sends pan and zoom commands over short-lived sockets of their own. The first time
 * it runs, getBitmap opens that socket and logs in on it when credentials are set. Each call then
 * requests a frame with a fixed 32-byte command, reads a 32-byte text header and, for a length
 * header, reads the JPEG bytes into a reusable buffer and decodes them. Any protocol error or
 * exception calls logout, which closes the shared socket, so the next getBitmap reconnects and
 * logs in again. Socket use is serialized per host by HostInfo's access gate and a lock on the
 * HostInfo object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraAvermediaEbEhSeries extends CameraInterface.Stub {
	public static final String CAMERA_AVERMEDIA_EB_EH = "Avermedia EB/EH Series";
	static final String TAG = CameraAvermediaEbEhSeries.class.getSimpleName();
	static final int CAPABILITIES = 281;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Luxon", "Luxon LIN16-480", CAMERA_AVERMEDIA_EB_EH),
		};
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}

	public CameraAvermediaEbEhSeries(CameraProviderInterface camProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(camProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Reused for every reply header; each header and every command frame is exactly 32 bytes.
	 */
	byte bHeader[] = new byte[32];
	/**
	 * Holds one frame's JPEG bytes and is reused between calls.
	 */
	byte bImage[] = new byte[1024*250];

	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null result means access to this host was not granted, so nothing is fetched and null
		// is returned; once granted, the finally block always releases it.
		Thread threadLock = hostInfo.startSynchronizedAccess();
		if (threadLock != null) {
			try {
				synchronized (hostInfo) {
					Bitmap bm = null;
					try {
						// The socket lives in the shared HostInfo, so it is created and logged
						// into only when no earlier call left one open, or after logout closed it.
						if (hostInfo._sControl == null) {
							hostInfo._sControl = WebCamUtils
									.createSocketAndConnect(m_strUrlRoot,
											-1,
											WebCamUtils.CONN_TIMEOUT,
											WebCamUtils.READ_TIMEOUT);
							int len;
							InputStream _sControlIn = hostInfo._sControl.getInputStream();
							OutputStream _sControlOut = hostInfo._sControl.getOutputStream();

							// Login is sent only when both username and password are non-empty;
							// otherwise frame requests go out on the fresh socket without it.
							if (getUsername().length() > 0 &&
									getPassword().length() > 0)
							{
								// base64 padding characters are stripped from the end
								String strPw = EncodingUtils.base64Encode(getPassword().getBytes());
								while (strPw.charAt(strPw.length()-1) == '=')
									strPw = strPw.substring(0, strPw.length()-1);
								String strRequest = "MOBILE_JAVA_STREAM " +
										getUsername() +
										" " +
										strPw;
								_sControlOut.write(strRequest.getBytes());
								// If the read returns a negative count, the String constructor
								// below throws and the outer catch logs out.
								len = ResourceUtils.readIntoBuffer(_sControlIn, bHeader, 0, bHeader.length);
								String strResponse = new String(bHeader, 0, len);
								// Any reply not starting with OK closes the socket via logout, so
								// the next call reconnects and retries the login.
								if (!strResponse.startsWith("OK")) {
									logout();
									return null;
								}
							}

						}
						if (hostInfo._sControl != null) {
							InputStream _sControlIn = hostInfo._sControl.getInputStream();
							OutputStream _sControlOut = hostInfo._sControl.getOutputStream();
							int nDataLen = 0;
							String s = null;
							// Up to 10 requests are sent while the thread is not interrupted and
							// the socket is connected; NO DATA waits a second and asks again, any
							// other reply ends the loop.
							for (int retryCount = 0;
									(retryCount < 10) &&
									!Thread.currentThread().isInterrupted()
										&& hostInfo._sControl.isConnected();
								retryCount++)
							{

								// Padding with spaces guarantees at least 32 bytes exist, and
								// exactly the first 32 are sent as one fixed-size frame.
								_sControlOut.write(("GET_JPEG_FRAME " + getCamInstance() + "                         ").getBytes(), 0, 32);
								if (ResourceUtils.readIntoBuffer(_sControlIn, bHeader, 0, bHeader.length) < 0)
									return null;
								// All 32 header bytes are decoded, whatever count was read, so any
								// text after the length stays in s.
								s = new String(bHeader);
								if (s.startsWith("NO DATA")) {
									if (!WebCamUtils.isThreadCancelled())
										Thread.sleep(1000);
								}
								else {
									if (!s.startsWith("JPEGLength:")) {
										// An unexpected reply drops the socket and waits a second
										// before leaving the loop; s then fails the JPEGLength
										// check below, so null is returned.
										logout();
										if (!WebCamUtils.isThreadCancelled())
											Thread.sleep(1000);
									}
									break;
								}
							}
							if (s != null && s.startsWith("JPEGLength:")) {
								// For a header of "JPEGLength: 4096 ", the search starts at index
								// 11 and finds the space there, so iStart is 12, iEnd is 16 and
								// nDataLen is 4096; a missing trailing space or non-numeric text
								// throws and ends in logout.
								int iStart = s.indexOf(" ", "JPEGLength:".length()) + 1;
								int iEnd = s.indexOf(" ", iStart);
								nDataLen = Integer.parseInt(s.substring(iStart, iEnd));

								// The frame must be strictly smaller than the 256000-byte buffer,
								// or it is not read and the shared connection is dropped.
								if (nDataLen > 0 && nDataLen < bImage.length) {
									int nRead;
									nRead = ResourceUtils.readIntoBuffer(_sControlIn, bImage, 0, nDataLen);
									// A short read leaves the stream mid-frame, so the socket is
									// dropped rather than reused.
									if (nRead >= nDataLen) {
										BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
										// Holding the WebCamUtils class lock keeps this decode
										// from overlapping any other code that takes the same
										// lock.
										synchronized (WebCamUtils.class) {
											try {
												bm = BitmapFactory.decodeByteArray(bImage, 0, nDataLen, opts);
											}
											catch (OutOfMemoryError e) {
												// On out-of-memory the bitmap cache is emptied and
												// the condition flagged, and null is returned for
												// this frame.
												LastBitmapCache.clearCache();
												LastBitmapCache.setOutOfMemory();
											}
										}
									}
									else
										logout();
								}
								else if (nDataLen >= bImage.length)
									logout();
							}
						}
					} catch (Exception e) {
						// Any exception, such as a failed connect, read timeout or parse error,
						// closes the shared socket.
						logout();
					}
					return bm;
				}
			} finally {
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		}
		return null;
	}

	@Override
	public void logout() {
		// Closes the socket shared by every instance of this driver on the same URL root, under
		// the same HostInfo lock getBitmap uses, before the base logout runs.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo.close();
		}
		super.logout();
	}

	/**
	 * Opens a new socket per command with a 15 second read timeout, writes the first 32 bytes of
	 * strCmd without reading a reply, and always closes the socket; failures are only logged.
	 */
	void sendCmd(String strCmd) {
		Socket s = null;
		try {
			s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			out.write(strCmd.getBytes(), 0, 32);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to command avermedia eb/eh: " + strCmd, e);
		}
		finally {
			CloseUtils.close(s);
		}
	}

	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		String strCmd = null;
		// Only the four pan directions map to a command; any other value returns false and sends
		// nothing.
		switch (eDirection) {
		case Left:
			strCmd = "PTZ_Left " + getCamInstance() + "                                ";
			break;
		case Right:
			strCmd = "PTZ_Right " + getCamInstance() + "                                ";
			break;
		case Up:
			strCmd = "PTZ_Up " + getCamInstance() + "                                ";
			break;
		case Down:
			strCmd = "PTZ_Down " + getCamInstance() + "                                ";
			break;
		}
		if (strCmd != null) {
			sendCmd(strCmd);
			return true;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eDirection) {
		String strCmd = null;
		// Only IN and OUT produce a command; other values return false without opening a socket.
		switch (eDirection) {
		case IN:
			strCmd = "PTZ_ZoomIn " + getCamInstance() + "                                ";
			break;
		case OUT:
			strCmd = "PTZ_ZoomOut " + getCamInstance() + "                                ";
			break;
		}
		if (strCmd != null) {
			sendCmd(strCmd);
			return true;
		}
		return false;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes with the same -1 port argument that the frame and command sockets connect with.
		return canConnectPort(tcpProbeInfo, -1, true, false, true);
	}
}
