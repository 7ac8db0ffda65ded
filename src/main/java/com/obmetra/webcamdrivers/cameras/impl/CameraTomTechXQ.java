/*
 * Fetches still frames from a TomTech XQ DVR using a session key shared by every instance of this
 * class with the same URL root, held in a HostInfo object. getSessionKey tries the /tom-bin
 * endpoint first, then /cgi-bin, and records which prefix worked so getBitmap builds its URLs
 * under it. getBitmap asks for a relative image path using the session, channel and user id,
 * retries once with a user id read from the device when the path is empty, then loads the bitmap.
 * If no bitmap results and the thread was not interrupted, the shared session is cleared so the
 * next call opens a new one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

//------------------------------------------------------------------------------
public class CameraTomTechXQ
extends CameraInterface.Stub 
{
	static final int CAPABILITIES = 17;
	
	//--------------------------------------------------------------------------
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
			 new CameraProviderInterface.CompatibleMakeModel("Gravo", "Gravo GSA-16P00", CAMERA_TOMTECH_XQ)
			}; 
	}

	//--------------------------------------------------------------------------
	public static class CameraProvider
	extends CameraProviderInterface.ClassStub
	{
		//----------------------------------------------------------------------
		public CameraProvider(
			String strMake
		,	String strModel
		){
			super(
				 strMake
				,strModel
				,CAPABILITIES
			);
		}
	}

	static public final String CAMERA_TOMTECH_XQ = "TomTech XQ DVR";

	//--------------------------------------------------------------------------
	String _strUid;
	
	//--------------------------------------------------------------------------
	public CameraTomTechXQ(
		CameraProviderInterface cpi
	,	String strUrlRoot
	,	String strUserName
	,	String strPassword
	){
		super(cpi, strUrlRoot, strUserName, strPassword);
		
		// The user id starts as the URL-encoded username; getBitmap may replace it with the value
		// from getuser.cgi, and the new value is kept for later calls.
		_strUid = getUsernameUrlEncoded();
	}
	
	//--------------------------------------------------------------------------
	String getSessionKey()
	{
		// HostInfo is looked up by URL root and class, so several cameras on one DVR reuse one
		// session instead of each opening its own.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		if(hostInfo._strSessionKey != null){
			return hostInfo._strSessionKey;
		}else{
			// Fast path above reads without locking; here the key is checked again under the lock
			// so only one thread performs the session requests while others wait and then reuse
			// its result.
			synchronized (hostInfo){
				if(hostInfo._strSessionKey == null){
					String strSessionKey = WebCamUtils.loadWebCamTextManual(
						m_strUrlRoot + "/tom-bin/jpeg.fcgi?action=get_session"
						,	getUsername()
						,	getPassword()
						,	15000
					);
	
					if(strSessionKey != null){
						strSessionKey = strSessionKey.trim();
						
						// Only a positive number is accepted: a reply of " 12345\n" trims to
						// "12345" and is stored as "12345", while "0" or non-numeric text gives 0
						// or the -1 fallback and is rejected.
						long lSessionKey = StringUtils.tolong(strSessionKey, -1L);
						if(lSessionKey > 0){
							hostInfo._strSessionKey = Long.toString(lSessionKey);
							// Remembers which CGI prefix produced the session; getBitmap puts it
							// in front of "/jpeg.fcgi".
							hostInfo._miscString = "/tom-bin";
						}
					}
					
					// Reached when the /tom-bin request failed or returned no positive number.
					if(hostInfo._strSessionKey == null){
						// fall back to the /cgi-bin path
						strSessionKey = WebCamUtils.loadWebCamTextManual(
							m_strUrlRoot + "/cgi-bin/jpeg.fcgi?action=get_session"
							,	getUsername()
							,	getPassword()
							,	15000
						);
		
						if(strSessionKey != null){
							strSessionKey = strSessionKey.trim();
							
							long lSessionKey = StringUtils.tolong(strSessionKey, -1L);
							if(lSessionKey > 0){
								hostInfo._strSessionKey = Long.toString(lSessionKey);
								hostInfo._miscString = "/cgi-bin";
							}
						}
					}
				}
			}
		
			return hostInfo._strSessionKey;
		}
	}

	//--------------------------------------------------------------------------
	void clearSession()
	{
		// Clearing under the same lock as getSessionKey keeps a reset from interleaving with a
		// session being set up.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized (hostInfo){
			hostInfo._strSessionKey = null;
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) 
	{
		Bitmap bitmap = null;
		String strSessionKey = getSessionKey();
		if(strSessionKey != null){
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			
			// Channels are sent zero-based: instance "3" gives chid=2, and an instance that is not
			// a number falls back to 1 and gives chid=0.
			int nChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = m_strUrlRoot + hostInfo._miscString + "/jpeg.fcgi?sid=" + strSessionKey + "&chid=" + nChannel + 
				"&uid=" + _strUid;
			String strImageUrl = WebCamUtils.loadWebCamTextManual(
				strUrl 
			,	getUsername()
			,	getPassword()
			,	15000
			);
			
			// An empty or null reply is retried exactly once, and only when getuser.cgi returns a
			// non-empty id.
			if(StringUtils.isEmpty(strImageUrl)){
				// no image url returned, fetch the current user id and retry
				String strNewUid = WebCamUtils.loadWebCamTextManual(
						m_strUrlRoot + "/cgi-bin/getuser.cgi"
					,	getUsername()
					,	getPassword()
					,	15000
					);
				
				if(!StringUtils.isEmpty(strNewUid)){
					_strUid = strNewUid.trim();
					strUrl = m_strUrlRoot + hostInfo._miscString + "/jpeg.fcgi?sid=" + strSessionKey + "&chid=" + nChannel + 
						"&uid=" + _strUid;
					strImageUrl = WebCamUtils.loadWebCamTextManual(
						strUrl 
					,	getUsername()
					,	getPassword()
					,	15000
					);
				}
			}

			if(!StringUtils.isEmpty(strImageUrl)){
				strImageUrl = strImageUrl.trim();
				strImageUrl = m_strUrlRoot + strImageUrl;
				
				int nScaleDown = getScaleState().getScaleDown(bForeground);
				
				bitmap = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), nScaleDown);
			}
			
			// An interrupted thread skips the reset, so a cancelled fetch does not discard a
			// session that other instances on the same host share.
			if(bitmap == null && !Thread.currentThread().isInterrupted()){
				clearSession();
			}
		}

		return bitmap;
	}
}
