/*
 * Pulls JPEG frames from a Milestone XProtect server over a raw socket. getBitmap first resolves
 * the camera id from the server's systeminfo.xml, then opens the socket and sends an XML connect
 * call. When the server asks for them, it retries with the camera GUID and a SOAP login token,
 * then starts the live stream and reads frames split on the Imag marker. System info and login
 * tokens sit in static maps keyed by URL root, which getCamName, getConnToken and logout access
 * under the class lock; lostFocus closes the socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public class CameraMilestoneXProtect extends CameraInterface.Stub
{
    public static final String CAMERA_MILESTONE_XPROTECT = "Milestone XProtect";
	public static final String CAMERA_ONSSI_NVR = "OnSSI NVR";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Milestone", "Milestone Enterprise 7.0", CAMERA_MILESTONE_XPROTECT),
			new CameraProviderInterface.CompatibleMakeModel("Milestone", "Milestone Enterprise 8.0", CAMERA_MILESTONE_XPROTECT),
			};
	}

	final static int CAPABILITIES = 17;

	/**
	 * Open stream and socket of the live connection, where null means getBitmap must connect
	 * again.
	 */
	InputStream 				m_in;
	Socket						m_socket;
	
	/**
	 * Camera id and GUID for this instance, which getCamName sets together once the id is found.
	 */
	String						_strCamName;
	String						_strCamGuid;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
	
	public CameraMilestoneXProtect(CameraProviderInterface camera_provider, String strUrl, String strUsername, String strPassword)
	{
		super(camera_provider, strUrl, strUsername, strPassword);
		// The first instance creates the static maps, and every later instance reuses them.
		if ( _mapSystemInfo == null ) {
			_mapSystemInfo = new HashMap<String, String>();
		}
		if ( _mapConnToken == null ) {
			_mapConnToken = new HashMap<String, String>();
		}
	}
	
	static HashMap<String, String> _mapSystemInfo;
		
	String getCamName() 
	{
		if ( _strCamName != null ) {
			return _strCamName;
		}
		String strSystemInfo;
		synchronized(CameraMilestoneXProtect.class) {
			strSystemInfo = _mapSystemInfo.get(m_strUrlRoot);
		}
		// On a cache miss the XML is fetched, but it is cached only if it contains a <cameras>
		// section, so a reply without one is fetched again next time.
		if ( strSystemInfo == null ) {
			strSystemInfo = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/systeminfo.xml", getUsername(), getPassword(), 15000);
			if ( strSystemInfo == null ) {
				return null;
			}
		}
		String strCameras = "<cameras>";
		int iCameras = strSystemInfo.indexOf(strCameras);
		if ( iCameras < 0 ) {
			return null;
		}
		synchronized(CameraMilestoneXProtect.class) {
			_mapSystemInfo.put(m_strUrlRoot, strSystemInfo);
		}
		
		String strCamera = "<camera cameraid=\"";
		int iCameraIndex = 0;
		// The camera instance is a 1-based index into the camera entries, defaulting to 1, so
		// instance 2 picks the second entry. With fewer entries the loop ends and null is returned
		// with nothing cached.
		int iDestCameraIndex = StringUtils.toint(getCamInstance(), 1) - 1;
		// The position returned with true is used as the start of the id, so the substring up to
		// the next quote is the id itself.
		for ( int iCamera = iCameras; (iCamera=StringUtils.indexOf(strSystemInfo, strCamera, iCamera, true)) >= 0; ) {
			if ( iCameraIndex == iDestCameraIndex ) {
				int iEnd = strSystemInfo.indexOf("\"", iCamera);
				_strCamName = strSystemInfo.substring(iCamera, iEnd);
				_strCamName = _strCamName.replaceAll("[^\\p{ASCII}]", "?"); // replace any non ascii with question marks
				// also get the guid
				String strGuid = "<guid>";
				// The GUID is the text after the first <guid> following this camera's id, up to
				// the next tag.
				int iGuid = StringUtils.indexOf(strSystemInfo, strGuid, iEnd, true);
				_strCamGuid = strSystemInfo.substring(iGuid, strSystemInfo.indexOf("<", iGuid));
				break;
			}
			iCameraIndex++;
		}
		return _strCamName;
	}

	static HashMap<String, String> _mapConnToken;
	
	String getConnToken() 
	{
		// Lookup, login post and store all run under the class lock, so concurrent instances on
		// one server share a single login.
		synchronized(CameraMilestoneXProtect.class) {
			String strToken = _mapConnToken.get(m_strUrlRoot);
			if ( strToken != null ) {
				return strToken;
			}
			String strXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><Login xmlns=\"http://videoos.net/2/XProtectCSServerCommand\"><instanceId>6de0beb7-b785-4959-9a8d-420049591865</instanceId><currentToken /></Login></soap:Body></soap:Envelope>";
			String strUrl = m_strUrlRoot+"/servercommandservice/servercommandservice.asmx";
			String strResponse = WebCamUtils.postWebCamTextManual(strUrl, 
					getUsername(), 
					getPassword(), 
					15000, 
					strXml);
			if ( strResponse == null ) {
				return null;
			}
			String strTokenDesc = "<Token>";
			int iToken = StringUtils.indexOf(strResponse, strTokenDesc, 0, true);
			if ( iToken < 0 ) {
				return null;
			}
			// The token is the text between <Token> and the next tag, and it stays cached until
			// logout removes it.
			String strConnToken = strResponse.substring(iToken, strResponse.indexOf("<", iToken));
			_mapConnToken.put(m_strUrlRoot, strConnToken);
			return strConnToken;
		}
	}
	
	/**
	 * The live stream is first skipped up to these four bytes, and each frame read stops at them.
	 */
	final static byte END_MARKER[] = "Imag".getBytes();
				
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		String strCamName = getCamName();
		if ( strCamName == null ) {
			return null;
		}
		try {
			if ( m_socket == null ) {
				try {
					m_socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					m_in = m_socket.getInputStream();
					if ( !m_in.markSupported() ) {
						m_in = new BufferedInputStream(m_in, ResourceUtils.READBUF_SIZE);
					}
					OutputStream out = m_socket.getOutputStream();
					String strGetMJPEG = "<?xml version=\"1.0\" encoding=\"utf-8\"?><methodcall><requestid>0</requestid>"
							+"<methodname>connect</methodname><username>"+getUsername()+"</username><password>"
							+getPassword()+"</password><cameraid>"
							+strCamName+"</cameraid><alwaysstdjpeg>yes</alwaysstdjpeg><connectparam></connectparam></methodcall>\r\n\r\n";
					byte buf[] = strGetMJPEG.getBytes();
					out.write(buf);
					byte arBuf[] = ResourceUtils.getReadBuf();
					int iRead = m_in.read(arBuf);
					if ( iRead < 0 ) {
						lostFocus();
						logout();
						return null;
					}
					String strRead = new String(arBuf, 0, iRead);
					// This reply means the server wants the GUID and a connection token, so
					// connect is sent again with both in connectparam, the token URL-encoded.
					if ( strRead.contains("Failed to open database") ) {
						// server wants the camera guid and a connection token
						String strConnToken = getConnToken();
						if ( strConnToken == null ) {
							lostFocus();
							logout();
							return null;
						}
						// and try again with the proper guid and token
						strGetMJPEG = "<?xml version=\"1.0\" encoding=\"utf-8\"?><methodcall><requestid>0</requestid>"
								+"<methodname>connect</methodname><username>"+getUsername()+"</username><password>"
								+getPassword()+"</password><cameraid>"
								+strCamName+"</cameraid><alwaysstdjpeg>yes</alwaysstdjpeg><connectparam>id="
								+_strCamGuid+"&amp;connectiontoken="+EncodingUtils.urlEncode(strConnToken)+"</connectparam></methodcall>\r\n\r\n";
						buf = strGetMJPEG.getBytes();
						out.write(buf);
						iRead = m_in.read(arBuf);
						if ( iRead < 0 ) {
							lostFocus();
							logout();
							return null;
						}
						strRead = new String(arBuf, 0, iRead);
					}
					// Only a reply containing <connected>yes counts as success, and every failure
					// path closes the socket and logs out so the next call starts over.
					if ( !strRead.contains("<connected>yes") ) {
						lostFocus();
						logout();
						return null;
					}
					// request the live stream
					String strGetFirst = "<?xml version=\"1.0\" encoding=\"utf-8\"?><methodcall><requestid>1</requestid>"
							+"<methodname>live</methodname><compressionrate>100</compressionrate><attributes framerate=\"full\" motiononly=\"no\"/></methodcall>\r\n\r\n";
					out.write(strGetFirst.getBytes());
					
					// now we have to search for the marker
					if ( !com.obmetra.webcamdrivers.ResourceUtils.skipUntilMarker(m_in, 2048, END_MARKER[0], END_MARKER[1], END_MARKER[2], END_MARKER[3]) ) {
						lostFocus();
						logout();
						return null;
					}
				}
				catch ( Exception e ) {
					lostFocus();
					logout();
					return null;
				}
			}
			if ( m_in == null ) {
				lostFocus();
				logout();
				return null;
			}
			Bitmap bitmap = null;
			try {
				int iScaleDown = getScaleState().getScaleDown(bForeground);
				// Reads one frame at the current scale-down up to END_MARKER. An exception leaves
				// bitmap null, which closes the connection below.
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(m_in, false, iScaleDown, END_MARKER, null, 0);
			}
			catch ( Exception e ) {
			}
			// keep the stream open only for foreground requests while the thread is running
			if ( bForeground && bitmap != null && !Thread.currentThread().isInterrupted() ) {
				return bitmap;
			}
			// Any other outcome closes the connection after returning this frame. A null frame or
			// a background request therefore forces a fresh connect.
			lostFocus();
			logout();
			return bitmap;
		}
		catch ( Throwable e ) {
			lostFocus();
			logout();
			throw e;
		}
	}
			
	@Override
	public void lostFocus() 
	{
		// The stream is closed before the socket, and both are nulled so the next getBitmap
		// reconnects.
		CloseUtils.close(m_in); m_in = null;
		CloseUtils.close(m_socket); m_socket = null;
	}
	@Override
	public void logout() 
	{
		// if we logged in, we have to log out
		synchronized(CameraMilestoneXProtect.class) {
			String strToken = _mapConnToken.get(m_strUrlRoot);
			// Only a cached token leads to a Logout post. It is removed first, so every instance
			// on this URL root has to log in again.
			if ( strToken != null ) {
				_mapConnToken.remove(m_strUrlRoot);
				String strUrl = m_strUrlRoot+"/servercommandservice/servercommandservice.asmx";
				String strXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><Logout xmlns=\"http://videoos.net/2/XProtectCSServerCommand\"><instanceId>6de0beb7-b785-4959-9a8d-420049591865</instanceId><currentToken>"+strToken+"</currentToken></Logout></soap:Body></soap:Envelope>\r\n\r\n";
				try {
					// The flag is reset in finally, so it is cleared even if the post throws. The
					// post runs under the class lock, blocking token lookups by other instances
					// until it returns.
					WebCamUtils.setIgnoreThreadCancelled(true);
					WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, strXml, null);
				}
				finally { WebCamUtils.setIgnoreThreadCancelled(false); }
			}
		}
		super.logout();
	}
}
