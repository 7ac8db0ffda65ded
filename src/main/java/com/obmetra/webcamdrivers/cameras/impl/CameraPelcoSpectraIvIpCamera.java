/*
 * Talks to the camera through its PHP web pages using a cookie session. login() first fetches a
 * cookie into m_headers, then posts the login form once, and getBitmap sends that cookie with each
 * JPEG request. If a JPEG read fails, both m_headers and m_bLoggedIn are cleared, so the next call
 * starts a new session. The PTZ, relay and extra-button methods post to inc.ptz.php or
 * inc.ptzalarms.php with whatever m_headers holds at that moment, so they carry the cookie only
 * after getBitmap has logged in. Any non-null reply counts as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraPelcoSpectraIvIpCamera extends CameraInterface.Stub
{
	public static final String CAMERA_PELCO_SPECTRA_IV = "Pelco Spectra IV";
	static final String URL_PATH_IMAGE = "/jpeg";
	static final int CAPABILITIES = 783;
	/**
	 * Order defines the extra-button index: 0 is TRIGGER_OFF, 1 is TRIGGER_ON.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
			ExtraButtons.EXTRA_LABEL.TRIGGER_OFF, ExtraButtons.EXTRA_LABEL.TRIGGER_ON
	};
	/**
	 * Holds the single Cookie header; it stays null until a cookie is obtained, and it is reset to
	 * null whenever an image read fails.
	 */
	List<Header>	m_headers;
	/**
	 * Set once the login post succeeds or when no password is configured; it is cleared together
	 * with m_headers.
	 */
	boolean m_bLoggedIn;


	public CameraPelcoSpectraIvIpCamera(CameraProviderInterface cp, String strUrlRoot, String strUserName, String strPassword)
	{
		super(cp, strUrlRoot, strUserName, strPassword);
	}

	boolean login()
	{
		// A cookie is requested only when no header list exists; if none comes back, m_headers
		// stays null and the method returns m_bLoggedIn, which is false after any reset.
		if(m_headers==null){
			String cookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/content/login.php", getUsername(), getPassword(), null);
			if(cookie!=null){
				m_headers = new ArrayList<Header>();
				m_headers.add(new Header("Cookie", cookie));
			}
		}
		if(m_headers!=null && !m_bLoggedIn){
			// The login form is posted only when a password is set; an empty or null password is
			// treated as already logged in.
			if(getPassword()!=null && getPassword().length() > 0){
				String strUrl = m_strUrlRoot + "/content/login.php";
				// Credentials are URL-encoded so characters such as & or = cannot break the form
				// body.
				String parms = "username=" + EncodingUtils.urlEncode(getUsername()) + "&password=" + EncodingUtils.urlEncode(getPassword()) + "&remember-me=on&language=eng";
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, m_headers, 15000, parms);
				// A reply that still shows "Log In" means the login page came back, so the session
				// is not marked as logged in; the next call will post again with the same cookie.
				if(strHtml!=null && !strHtml.contains("Log In")){
					m_bLoggedIn = true;
				}
			}else{
				m_bLoggedIn = true;
			}
		}
		return m_bLoggedIn;
	}

	@Override
	public Bitmap getBitmap(int nMinWidth, int nMinHeight, boolean bForeground)
	{
		if(login()==false){
			return null;
		}
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		int scaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown, null, m_headers);
		// A failed read drops the session so the next getBitmap fetches a fresh cookie and logs in
		// again.
		if(bitmap==null){
			m_headers = null;
			m_bLoggedIn = false;
		}
		return bitmap;
	}

	@Override
	public boolean gotoHomePosition()
	{
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
		// Home is preset 30 on this device, sent with the same gopreset action that gotoPreset
		// uses.
		String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, "action=gopreset&preset=30");
		bReturn = strReturn!=null;
		return bReturn;
	}

	@Override
	public boolean gotoPreset(int nPreset)
	{
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
		String strPost = "action=gopreset&preset=" + nPreset;

		String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
		bReturn = strReturn!=null;
		return bReturn;
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
		String strPost = null;

		// Each direction moves ±50 on one axis through objectview; a direction that is not listed
		// leaves strPost null and returns false without a request.
		switch(dir){
		case Left:
			strPost = "action=objectview&xaxis=-50&yaxis=0";
			break;
		case Right:
			strPost = "action=objectview&xaxis=50&yaxis=0";
			break;
		case Up:
			strPost = "action=objectview&xaxis=0&yaxis=50";
			break;
		case Down:
			strPost = "action=objectview&xaxis=0&yaxis=-50";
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
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
		String strPost = null;

		switch(zoom){
		case IN:
			// zoom=2 zooms in and zoom=1 zooms out; zoomKeyUp stops the lens with the lensstop
			// action.
			strPost = "action=lenszoom&zoom=2";
			break;
		case OUT:
			strPost = "action=lenszoom&zoom=1";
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
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		boolean bReturn;

		String strPost = "action=lensstop";

		String strReturn = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/content/ptz/inc.ptz.php", getUsername(), getPassword(), m_headers, 15000, strPost);
		bReturn = strReturn!=null;
		return bReturn;
	}

	@Override
	public boolean setRelay(int nRelay, boolean fOn)
	{
		boolean bReturn;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptzalarms.php";
		// The relay ID is fixed at 0 whatever nRelay is; fOn maps to mode 1 and off maps to 0.
		String strPost = "action=triggerrelay&relayID=0&mode=" + (fOn ? "1" : "0");

		String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
		bReturn = strReturn!=null;
		return bReturn;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nIndex)
	{
		// Resolves nIndex against g_extraLabels, so the index follows that array's order.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		boolean bReturn;
		String strPost = null;
		String strUrl = m_strUrlRoot + "/content/ptz/inc.ptzalarms.php";

		// The extra buttons switch relay 1, which is separate from the relay 0 that setRelay
		// drives, using mode 0 for off and 1 for on.
		switch(label){
		case TRIGGER_OFF:
			strPost = "action=triggerrelay&relayID=1&mode=0";
			break;

		case TRIGGER_ON:
			strPost = "action=triggerrelay&relayID=1&mode=1";
			break;
		}

		if(strUrl!=null){
			String strReturn = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, 15000, strPost);
			bReturn = strReturn!=null;
		}else{
			bReturn = false;
		}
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
