/*
 * Keeps the parent's cookie login and JPEG fetch, but sends camera control as SOAP envelopes to
 * /control/ services. Presets go to ScriptControl-1, pan and tilt velocity to
 * PositioningControl-1, and zoom to LensControl-1. Every post reuses the parent's m_headers, and a
 * non-null reply counts as success. Pan key-down and key-up are wrapped in the base class's
 * downCmdStart/downCmdEnd and upCmdStart calls; zoom is not.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPelcoSpectraIvIpCamera2 extends CameraPelcoSpectraIvIpCamera
{
	public static final String CAMERA_PELCO_SPECTRA_IV_2 = "Pelco Spectra IV (2)";
	static final int CAPABILITIES = 271;
	
	

	public CameraPelcoSpectraIvIpCamera2(CameraProviderInterface cp, String strUrlRoot, String strUserName, String strPassword)
	{
		super(cp, strUrlRoot, strUserName, strPassword);
	}
	
	@Override
	public boolean gotoHomePosition() {
		boolean bReturn;
		// Home runs the PRESET30 script, the same preset number the parent uses for home.
		String strUrl = m_strUrlRoot + "/control/ScriptControl-1";
		String strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ExecuteScript xmlns=\"urn:schemas-pelco-com:service:ScriptControl:1\"><scriptName>PRESET30</scriptName></ExecuteScript></s:Body></s:Envelope>";

		String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
		bReturn = strReturn!=null;		
		return bReturn;
	}
	
	@Override
	public boolean gotoPreset(int nPreset) {
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/control/ScriptControl-1";
		// The preset number is appended to the script name, e.g. nPreset 5 runs PRESET5.
		String strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ExecuteScript xmlns=\"urn:schemas-pelco-com:service:ScriptControl:1\"><scriptName>PRESET" + nPreset + "</scriptName></ExecuteScript></s:Body></s:Envelope>";

		String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
		bReturn = strReturn!=null;
		return bReturn;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/control/PositioningControl-1";
		String strPost = null;
		
		// Horizontal moves set rotation x to ±6000 and vertical moves set y to ±900; the camera
		// keeps moving at that velocity until panKeyUp sends zero.
		switch(dir){
		case Left:
			strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><x>-6000</x></rotation></velocity></SetVelocity></s:Body></s:Envelope>";
			break;
		case Right:
			strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><x>6000</x></rotation></velocity></SetVelocity></s:Body></s:Envelope>";
			break;
		case Up:
			strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><y>900</y></rotation></velocity></SetVelocity></s:Body></s:Envelope>";
			break;
		case Down:
			strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><y>-900</y></rotation></velocity></SetVelocity></s:Body></s:Envelope>";
			break;
		}
		
		if(strPost!=null){
			
			// Called just before the post, with downCmdEnd receiving the post's result afterwards;
			// unmatched directions skip both calls.
			downCmdStart();

			String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
			bReturn = strReturn!=null;
			
			downCmdEnd(bReturn);
		}else{
			bReturn = false;
		}
		return bReturn;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		// Called first, before the stop request is built or sent.
		upCmdStart(200);
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/control/PositioningControl-1";
		// Sets both x and y to zero, so a single stop message halts motion in any direction.
		String strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><SetVelocity xmlns=\"urn:schemas-pelco-com:service:PositioningControl:1\"><velocity><rotation><x>0</x><y>0</y></rotation></velocity></SetVelocity></s:Body></s:Envelope>";

		String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
		bReturn = strReturn!=null;		
		return bReturn;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/control/LensControl-1";
		String strPost = null;
		
		switch(zoom){
		case IN:
			// inOut 2 zooms in and 1 zooms out; zoomKeyUp sends 0 to stop the lens.
			strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Zoom xmlns=\"urn:schemas-pelco-com:service:LensControl:1\"><inOut>2</inOut></Zoom></s:Body></s:Envelope>";
			break;
		case OUT:
			strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Zoom xmlns=\"urn:schemas-pelco-com:service:LensControl:1\"><inOut>1</inOut></Zoom></s:Body></s:Envelope>";
			break;
		}
		
		if(strPost!=null){

			String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
			bReturn = strReturn!=null;
		}else{
			bReturn = false;
		}
		
		return bReturn;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/control/LensControl-1";
		String strPost = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Zoom xmlns=\"urn:schemas-pelco-com:service:LensControl:1\"><inOut>0</inOut></Zoom></s:Body></s:Envelope>";
		
		String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
		bReturn = strReturn!=null;
		return bReturn;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}

	
}
