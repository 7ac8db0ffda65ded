/*
 * Drives a DVR that is reached through a session cookie: getAuthKey logs in over HTTP, setChannel
 * switches the displayed channel with a hand-built RS485 command request, and getBitmap reads JPEG
 * frames from a long-lived streaming socket. The cookie, the stream socket and the last channel
 * set are kept per URL root in a static map, so every instance for the same DVR shares one
 * session; getCamStruct and disconnect use the class lock, and getBitmap also holds the HostInfo
 * lock for that host. getBitmap must get a cookie before it switches the channel or opens the
 * stream, and disconnect clears the cookie so the next call logs in again. The PTZ methods reuse
 * the shared cookie, or log in afresh when there is none.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

public class CameraAvTech7xxSeries extends CameraInterface.Stub {

	@SuppressWarnings("unused")
	static final String TAG = CameraAvTech7xxSeries.class.getSimpleName();

	/**
	 * Static, so it is shared by all instances and hosts: it records whether the last getBitmap
	 * call was in the foreground, so that a background call right after one can be served from the
	 * bitmap cache.
	 */
	static volatile boolean _bLastIsVisible;

	public static final String CAMERA_AVTECH_7xx = "AVTECH 7xx DVR Series";
	public static final String CAMERA_SUPERCIRCUITS_DVQ2 = "SuperCircuits DVQ-2";
	public static final String CAMERA_SWANN_DVR4_PRO_NET = "Swann DVR4-Pro-Net";
	public static final String CAMERA_TSM_CCTVDVR = "TSM CCTVDVR MPEG4";
	public static final String CAMERA_CPCAM_5xx = "CPCAM 5xx DVR Series";

	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Arm Electronics", "Arm Electronics RT4", CAMERA_CPCAM_5xx), 
			new CameraProviderInterface.CompatibleMakeModel("CPCAM", "CPCAM DR040", CAMERA_CPCAM_5xx), 
				};
	}
	
	public CameraAvTech7xxSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	
		// The map is static, so the first instance creates it and every later instance uses the
		// same one.
		if (g_camStructs == null)
			g_camStructs = new HashMap<String, CamStruct>();
		
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String makeStr, String modelStr) {
			super(makeStr, modelStr, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter 0 in Ch.# field for 2x2 channel.";
		}
		
	}
	
	final static int CAPABILITIES = 31;

	static final String URL_PATH_IMAGE = "/Getvideo.cgi?Cookie=";

	/**
	 * One entry per URL root, holding the session cookie, the open stream socket and its input
	 * stream, and the channel instance that was last switched to successfully.
	 */
	static class CamStruct {
	
		InputStream _is;
		Socket _s;
		
		String _strCookie;
		
		String _lastCamInstance;
		
	}
	
	static HashMap<String, CamStruct> g_camStructs;

	
	/**
	 * Logs in through Login.cgi and returns the text between "Session-ID=" and the next ";"; for
	 * example, a response containing "Session-ID=AB12;" yields "AB12". Returns null when there is
	 * no response or the marker is absent.
	 */
	String getAuthKey() {
		
		String strRet = null;
		
		String strUrl = m_strUrlRoot + "/Login.cgi?Username=" + getUsernameUrlEncoded() + "&Password=" + getPasswordUrlEncoded() + "&Applet=1";

		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		
		int pos = -1;

		String strSearch = "Session-ID=";
		
		if (strResult != null)
			pos = strResult.indexOf(strSearch);

		if (pos >= 0) {
			
			pos += strSearch.length();
			
			int posEnd = strResult.indexOf(";", pos);
			
			strRet = strResult.substring(pos, posEnd);
			
		}
	
		return strRet;
		
	}
	
	/**
	 * The request is written by hand because the four command bytes must follow the headers as a
	 * 4-byte body, which the Content-Length header announces. Success means only that "200"
	 * appears somewhere in the response bytes read; any exception gives false.
	 */
	boolean sendCmd(String strCookie, byte b1, byte b2, byte b3, byte b4) {
		
		boolean bOkay = false;

		String strUrl = m_strUrlRoot + "/RS485Cmd.cgi?Control=787E&MASTER=1&Cookie=" + strCookie;
		
		Socket socket = null;

		try {

			URL urlTmp = new URL(strUrl);

			String strHost = urlTmp.getHost();
			String strProtocol = urlTmp.getProtocol();

			boolean bIsHttps = strProtocol.startsWith("https");

			int nPort = urlTmp.getPort();

			// A URL without an explicit port falls back to the scheme default.
			if (nPort < 0)
				nPort = bIsHttps ? 443 : 80;

			String strPath = urlTmp.getPath();
			
			String strQuery = urlTmp.getQuery();
			
			// getPath omits the query, and the query carries Control, MASTER and Cookie, so it has
			// to be re-attached.
			if (strQuery != null && strQuery.length() > 0)
				strPath += "?" + strQuery;
			
			String strSent  = "GET " + strPath + " HTTP/1.1\r\n" +
			    "Accept: */*\r\n" +
			    "Accept-Language: zh-tw\r\n" +
			    "Content-Length: 4\r\n" +
			    "Accept-Encoding: gzip, deflate\r\n" +
			    "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n" +
			    "Host: " + strHost + "\r\n" +
			    "Connection: Keep-Alive\r\n\r\n";

			
			byte[] arrSent = strSent.getBytes();
			
			int nLen = arrSent.length;
			
			byte[] arrTmp = new byte[nLen + 4];
			
			System.arraycopy(arrSent, 0, arrTmp, 0, nLen);
			
			// the 4 command bytes form the body, in reverse order
			arrTmp[nLen++] = b4;
			arrTmp[nLen++] = b3;
			arrTmp[nLen++] = b2;
			arrTmp[nLen++] = b1;
			
			socket = WebCamUtils.createSocketAndConnect(strHost, nPort, bIsHttps, WebCamUtils.CONN_TIMEOUT, 15000);

			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			
			os.write(arrTmp);
			os.flush();

			byte[] arr = ResourceUtils.readFromInputStream(is, 1024);

			is.close();
			
			if (arr != null) {
				
				String str = new String(arr);
				
				if (str.contains("200"))
					bOkay = true;
				
			}
			
		} catch(Exception ex) {
			Log.d(TAG, "failed to change channel", ex);
		} finally {
			if (socket != null)
				CloseUtils.close(socket);
		}
		
		return bOkay;
		
	}
	
	/**
	 * Looks up or creates the shared entry for this URL root under the class lock, so two
	 * instances for the same DVR never end up with separate entries.
	 */
	CamStruct getCamStruct() {

		synchronized(CameraAvTech7xxSeries.class) {
		
			CamStruct camStruct = g_camStructs.get(m_strUrlRoot);
			
			if (camStruct == null) {
				camStruct = new CamStruct();
				g_camStructs.put(m_strUrlRoot, camStruct);
			}
			
			return camStruct;
		
		}
		
	}
	
	/**
	 * Callers pass the bytes as 0x32, 0x01, camera, 0x01, and sendCmd writes them in reverse. The
	 * channel is recorded only on success, so a failed switch is tried again on the next
	 * getBitmap.
	 */
	boolean setChannel(String strCookie, String strCamInstance) {
		
		int ch = StringUtils.toint(strCamInstance, 1);
		
		byte btCam;
		
		//
		// 0x1a for 'render all cameras on screen'
		//
		
		if (ch == 0) {
			btCam = 0x1a;
		} else {
			// Channels map linearly, e.g. channel 3 gives 3 + 0x36 = 0x39.
			btCam = (byte)(ch + 0x36);
		}
		
		boolean bOk = sendCmd(strCookie, (byte) 0x32, (byte) 0x01, btCam, (byte) 0x01);
		
		if (bOk) {
			getCamStruct()._lastCamInstance = strCamInstance;
		}
		
		return bOk;
		
	}
	
	@Override
	public Bitmap getBitmap(int nBmpWidth, int nBmpHeight, boolean bForeground) {
		
		Bitmap bitmap = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass()); 

		// If access to the host can't be obtained, nothing is touched and no frame is returned.
		if (hostInfo.startSynchronizedAccess() == null)
			return null;
		
		try {
		
			synchronized(hostInfo) {

				CamStruct camStruct = getCamStruct();
				
				boolean bNew = false;
				
				///
				//
				//		If the last request was for the hires screen and this
				//	one is not, return the last cached bitmap if there is one.
				//
				///
				
				if (!bForeground && _bLastIsVisible) {
					
					_bLastIsVisible = false;
					
					bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
					
					if (bitmap != null) {
						return bitmap;
					}
					
				}
				
				// Remembered so the next background call can tell that a foreground call came
				// before it.
				_bLastIsVisible = bForeground;

				// Logs in only when there is no cookie; disconnect clears it, so any failure leads
				// to a fresh login.
				if (camStruct._strCookie == null)
					camStruct._strCookie = getAuthKey();
				
				if (camStruct._strCookie == null) {
					return null;
				}
					
				String strCamInstance = getCamInstance();
				
				boolean bCamInstanceChanged = false;
				
				// Also true on the first call for a DVR, because no channel has been recorded yet.
				if (camStruct._lastCamInstance == null || !camStruct._lastCamInstance.equals(strCamInstance)) {

					bCamInstanceChanged = true;
					
					if (!setChannel(camStruct._strCookie, strCamInstance)) {
						// A failed switch drops the whole session so the next call starts with a
						// new login.
						disconnect();
						return null;
					}
					
				}
					
				// The stream URL carries the cookie, so it can only be opened after a successful
				// login.
				if (camStruct._s == null) {
					
					bNew = true;
					
					String strUrl = m_strUrlRoot + URL_PATH_IMAGE + camStruct._strCookie;
				
					try {
						
						camStruct._s = WebCamUtils.createSocketManual(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null);
				
						camStruct._is = camStruct._s.getInputStream();
			
						// Wrapped so the stream supports mark and reset.
						if (!camStruct._is.markSupported()) {
							camStruct._is = new BufferedInputStream(camStruct._is, ResourceUtils.READBUF_SIZE);
						}
						
						// disconnect leaves _lastCamInstance set, so after a reconnect the change
						// check above does not fire; the channel is re-sent here instead, and its
						// result is ignored.
						setChannel(camStruct._strCookie, strCamInstance);

					} catch(Exception ex) {
						Log.d(TAG, "create mjpeg connection failed", ex);
					}
					
				}
				
				if (camStruct._s != null) {

					int scaleDown = getScaleState().getScaleDown(bForeground);
					
					try {
						
						bitmap = WebCamUtils.readBitmapFromInputStream(camStruct._is, false, scaleDown, END_MARKER_BINARY, null, -1);

						//
						// Keep reading for 2 more seconds to skip the frames shown while the channel switches
						// 
						
						if (bCamInstanceChanged && !bNew) {
							// Runs only when the channel changed on a stream that was already
							// open. It keeps the last frame read and stops after 2000 ms or on
							// interrupt; each read can block, so the loop may run past 2 s.
							long start = System.currentTimeMillis();
							do {
								long used = System.currentTimeMillis() - start;
								if (used >= 2000)
									break;
								bitmap = WebCamUtils.readBitmapFromInputStream(camStruct._is, false, scaleDown, END_MARKER_BINARY, null, -1);
								if (Thread.currentThread().isInterrupted())
									break;
							} while(true);
						}
						
					} catch(Exception ex) {
						Log.d(TAG, "read mjpeg bitmap failed", ex);
						disconnect();
					}
					
					// The stream stays open only after a successful foreground read, so every
					// background refresh reconnects and logs in again.
					if (bitmap == null || !bForeground) {
						disconnect();	
					} 
					
				}
				
			}
			
		} finally {
			
			// Runs on the early returns too, so host access is always released.
			hostInfo.endSynchronizedAccessViaUrlRoot();
			
		}			
		
		return bitmap;
		
	}

	/**
	 * The cookie is checked again under the class lock so that overlapping calls close the socket
	 * only once. Clearing the cookie is what forces the next getBitmap to log in again.
	 */
	public void disconnect() {
		
		CamStruct camStruct = getCamStruct();

		// Double check just in case we get re-entrant calls
		if (camStruct._strCookie != null) {
			
			synchronized(CameraAvTech7xxSeries.class) {
			
				if (camStruct._strCookie != null) {
					camStruct._strCookie = null;
					CloseUtils.close(camStruct._is);
					camStruct._is = null;
					CloseUtils.close(camStruct._s);
					camStruct._s = null;
				}
				
			}
			
		}

	}
	
	@Override
	public void logout() {
		disconnect();
		super.logout();
	}
	
	/**
	 * A cookie from a fresh login is used for this one command only and is not stored in the
	 * shared entry.
	 */
	private String getCmdCookie(CamStruct camStruct) {
		String strCookie = camStruct._strCookie;
		return strCookie != null ? strCookie : getAuthKey();
	}
	
	@Override
	public boolean gotoHomePosition() {
		
		CamStruct camStruct = getCamStruct();
		// Uses the cookie from the shared session, which getBitmap sets, or a new login if there is none.
		boolean bOk = sendCmd(getCmdCookie(camStruct), (byte) 0x32, (byte) 0x01, (byte) 0x05, (byte) 0x01);
		return bOk;
		
	}
	
	@Override
	public boolean gotoPreset(int nPresetId) {
		
		CamStruct camStruct = getCamStruct();
		// A preset maps to 0x05 plus its id, e.g. preset 2 gives 0x07; home sends 0x05, the same
		// as preset 0.
		boolean bOk = sendCmd(getCmdCookie(camStruct), (byte) 0x32, (byte) 0x01, (byte) (0x05 + nPresetId), (byte) 0x01);
		return bOk;
		
	}
	
	@Override
	public boolean panKeyDown(PanDirection direction) {

		// Any direction without a case, Up included, sends 0.
		int dir = 0;
		switch(direction) {
		case Left: 			dir = 2; break;
		case Right: 		dir = 3; break;
		case Down:			dir = 1; break;
		}
		CamStruct camStruct = getCamStruct();
		boolean bOk = sendCmd(getCmdCookie(camStruct), (byte) 0x32, (byte) 0x01, (byte) dir, (byte) 0x01);
		return bOk;

	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		return canConnectPort(tcpPortProbeInfo, getProvider().getDefaultPort(), false, false, true);
	}

}
