/*
 * Drives public Axis webcams, where PTZ and relay commands need control of a shared queue.
 * grabControl fetches a cookie once from ptz.cgi, keeps it as a Cookie header in _headers, and
 * asks ptzqueue.cgi whether this session holds control. Each command calls grabControl first,
 * sends its request with the same headers, and reports success whenever a response body comes
 * back. If no cookie is obtained, _headers stays null, grabControl returns false, and the cookie
 * fetch is retried on the next call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraAxisSharedCam extends CameraAxis {
	public static final String	CAMERA_AXIS_SHARED_WEB_CAM	= "Axis Public WebCam";
	final static int			CAPABILITIES				= 21279;

	public static class CameraProvider extends CameraAxis.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	/**
	 * Null until a cookie is obtained; once set, the same Cookie header is reused for the life of
	 * the object.
	 */
	ArrayList<Header> _headers;

	public CameraAxisSharedCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Reads the number after the first `a name="` in the queue reply. Example: `a name="1"` gives
	 * true, while `a name="3"` or a missing or non-numeric value (-1) gives false.
	 */
	boolean hasControl(String strText) {
		int i = StringUtils.toint(StringUtils.getValueBetween(strText, "a name=\"", "\""), -1);
		return i == 0 || i == 1;
	}

	boolean grabControl() {
		if(_headers == null) {
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?query=position,limits&camera=1&html=no&imagerotation=0";
			String strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
			if(strCookie != null) {
				_headers = new ArrayList<Header>();
				_headers.add(new Header("Cookie", strCookie));
			}
		}
		if(_headers != null) {
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptzqueue.cgi?control=query&tagresponse=yes&camera=1";

			// Control is checked again on every command, because only the cookie is cached.
			return hasControl(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000));
		}
		return false;
	}

	@Override
	public boolean gotoHomePosition() {
		if(!grabControl()) {
			return false;
		}

		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=home";
		// Success here means any non-null response body, not a 200 status, and the request has no
		// camera parameter.
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000) != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		if(!grabControl()) {
			return false;
		}

		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000) != null;
	}

	@Override
	public boolean panKeyDown(PanDirection directionKeyChange) {
		if(!grabControl()) {
			return false;
		}

		String strUrl = null;
		switch(directionKeyChange) {
			case Left:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down";
				break;
		}

		// An unhandled direction returns false only after control has already been requested.
		return strUrl != null && WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000) != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomKeyChange) {
		if(!grabControl()) {
			return false;
		}

		String strUrl = null;
		switch(zoomKeyChange) {
			case IN:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000";
				break;
		}

		return strUrl != null && WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000) != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		if(!grabControl()) {
			return false;
		}

		// Same on/off encoding as the relay URL, "/" for on and "\\" for off, sent with the
		// session cookie.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (bOn ? "/" : "\\");
		return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000) != null;
	}
}
