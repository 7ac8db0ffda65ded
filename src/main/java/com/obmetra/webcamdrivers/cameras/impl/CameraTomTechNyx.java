/*
 * Fetches still frames from a TomTech NYX DVR in two HTTP steps and caches a session key between
 * calls. getSessionKey requests a key once and keeps it in m_strSessionKey. getBitmap sends that
 * key and the channel to get a relative image path as text, then loads the bitmap from the URL
 * root plus that path. When either step fails, the cached key is dropped, so the next call asks
 * for a new session. The static provider and make/model table let the camera be listed under its
 * compatible models.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

//------------------------------------------------------------------------------
public class CameraTomTechNyx 
extends CameraInterface.Stub 
{
	static final int CAPABILITIES = 17;
	
	//--------------------------------------------------------------------------
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]{
			 new CameraProviderInterface.CompatibleMakeModel("Gravo", "Gravo GSA-4P00", CAMERA_TOMTECH_NYX)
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

	static public final String CAMERA_TOMTECH_NYX = "TomTech NYX DVR";
	
	/**
	 * Session key kept across getBitmap calls; null means the next call must request one, and
	 * getBitmap resets it to null after any failed step.
	 */
	String m_strSessionKey;
	
	//--------------------------------------------------------------------------
	public CameraTomTechNyx(
		CameraProviderInterface cpi
	,	String strUrlRoot
	,	String strUserName
	,	String strPassword
	){
		super(cpi, strUrlRoot, strUserName, strPassword);
	}
	
	//--------------------------------------------------------------------------
	@Override
	public void setCamInstance(String strCamInstance) 
	{
		// The instance is passed through CameraUtils.decrementInteger before being stored, and
		// getBitmap sends that stored value as the ch parameter.
		super.setCamInstance(
			CameraUtils.decrementInteger(strCamInstance));
	}
	
	//--------------------------------------------------------------------------
	String getSessionKey()
	{
		// Only asks the DVR when no key is cached; if the request returns null, the field stays
		// null and getBitmap returns null without further requests.
		if(m_strSessionKey == null){
			m_strSessionKey = WebCamUtils.loadWebCamTextManual(
				m_strUrlRoot + "/cgi-bin/jpeg.fcgi?action=session"
			,	getUsername()
			,	getPassword()
			,	15000
			);
			
			// The response is plain text, so surrounding whitespace such as a trailing newline is
			// trimmed before the key is put into later URLs.
			if(m_strSessionKey != null){
				m_strSessionKey = m_strSessionKey.trim();
			}
		}
		
		return m_strSessionKey;
	}

	//--------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) 
	{
		Bitmap bitmap = null;
		String strSessionKey = getSessionKey();
		if(strSessionKey != null){
			String strUrl = m_strUrlRoot + "/cgi-bin/jpeg.fcgi?action=get&sid=" + strSessionKey + "&ch=" + getCamInstance();
			String strImageUrl = WebCamUtils.loadWebCamTextManual(
				strUrl 
			,	getUsername()
			,	getPassword()
			,	15000
			);
			
			// A null reply is taken as a dead session, so the key is cleared and the next call
			// starts a new one.
			if(strImageUrl == null){
				m_strSessionKey = null;
			}else{
				strImageUrl = strImageUrl.trim();
				// The reply is a path relative to the host, so it is appended to the URL root
				// before the bitmap is loaded with the same credentials.
				strImageUrl = m_strUrlRoot + strImageUrl;
				
				int nScaleDown = getScaleState().getScaleDown(bForeground);
				
				bitmap = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), nScaleDown);
				if(bitmap == null){
					m_strSessionKey = null;
				}
			}
		}

		return bitmap;
	}
}
