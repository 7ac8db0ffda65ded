/*
 * Fetches still snapshots from a Synology Surveillance Station server through its web API.
 * getSessionId queries the API info list for the auth, encryption, info and camera paths, logs in,
 * and caches the session id, paths and token headers in a HostInfo shared by every instance with
 * the same URL root and class. All access to that shared state locks on the HostInfo object.
 * getBitmap gets the session, maps the channel number to a camera id once per instance, and then
 * requests a snapshot with a copy of the shared headers. A snapshot failure that was not caused by
 * cancellation calls logout, which sends the API logout and closes the shared HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CameraSynologySurveillanceStationApi extends CameraInterface.Stub {
	/**
	 * Per-host data kept in hostInfo._miscData: the API paths found by the info query, plus the
	 * SynoToken from login.
	 */
	class ExtraData {
		String _strAuthPath;
		String _strEncryptionPath;
		String _strCmsInfo;
		String _strCameraPath;
		String _strSynoToken;
	}

	public static final String CAMERA_SYNOLOGY_SURVEILLANCE_STATION_API = "Synology Surveillance Station (API)";
	final static int CAPABILITIES = 17;
	
	/**
	 * Resolved on the first getBitmap call and then reused for the life of this instance.
	 */
	String _strCamId;
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.";
		}
	}
	
	public CameraSynologySurveillanceStationApi(CameraProviderInterface cameraProvider, String strUrl, String strUsername, String strPassword) {
		super(cameraProvider, strUrl, strUsername, strPassword);
	}

	/**
	 * Returns null if any discovery or login step fails. getBitmap calls this while already
	 * holding the same lock, which works because Java monitors are reentrant.
	 */
	public String getSessionId() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			// Only the first caller for a host does discovery and login. Later callers get the
			// cached key.
			if (hostInfo._strSessionKey == null) {
				ExtraData extraData = new ExtraData();
				// Attached before login succeeds, so a failed attempt leaves _strSessionKey null
				// and the next call repeats discovery.
				hostInfo._miscData = extraData;
				// discover the api paths
				String str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webapi/query.cgi?api=SYNO.API.Info&method=query&version=1&query=all", null, null, 15000);
				// The inner call cuts the text from the API name to the next "}". The outer call
				// takes the path inside that entry, so "SYNO.API.Auth":{"path":"auth.cgi",...}
				// gives "auth.cgi".
				extraData._strAuthPath = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "SYNO.API.Auth", "}"), "path\":\"", "\"");
				extraData._strEncryptionPath = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "SYNO.API.Encryption", "}"), "path\":\"", "\"");
				extraData._strCmsInfo = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "SYNO.SurveillanceStation.Info", "}"), "path\":\"", "\"");
				extraData._strCameraPath = StringUtils.getValueBetween(StringUtils.getValueBetween(str, "SYNO.SurveillanceStation.Camera", "}"), "path\":\"", "\"");
				
				if (extraData._strAuthPath == null || extraData._strEncryptionPath == null || extraData._strCmsInfo == null || extraData._strCameraPath == null) {
					return null;
				}

				ArrayList<Header> headers = new ArrayList<Header>();
				// Credentials are URL-encoded so characters such as & or = cannot split the form
				// body.
				String strLogin = String.format("api=SYNO.API.Auth&version=3&method=login&enable_syno_token=yes&account=%1$s&passwd=%2$s", Uri.encode(getUsername()), Uri.encode(getPassword()));
				String strLoginResponse = WebCamUtils.postWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.API.Auth", extraData._strAuthPath), null, null, null, 15000, strLogin, headers);
				if (!StringUtils.contains(strLoginResponse, "\"success\":true")) {
					// Records the failure as HTTP 401 so callers see an authorization error rather
					// than a bare null.
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					return null;
				}
				String strSessionId = StringUtils.getValueBetween(strLoginResponse, "sid\":\"", "\"");
				String strSynoToken = StringUtils.getValueBetween(strLoginResponse, "synotoken\":\"", "\"");
				if (strSessionId == null || strSynoToken == null) {
					return null;
				}
				hostInfo._strSessionKey = strSessionId;
				extraData._strSynoToken = strSynoToken;
				// Later requests send this cookie and token. getBitmap copies the list before
				// using it.
				hostInfo._headers = new ArrayList<Header>();
				hostInfo._headers.add(new Header("Cookie", "id=" + hostInfo._strSessionKey));
				hostInfo._headers.add(new Header("X-SYNO-TOKEN", extraData._strSynoToken));
			}
			return hostInfo._strSessionKey;
		}
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		String strSessionId;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		ExtraData extraData;
		ArrayList<Header> headers;
		synchronized (hostInfo) {
			try {
				strSessionId = getSessionId();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "get session failed", e);
				return null;
			}
			if (strSessionId == null) {
				return null;
			}
			extraData = (ExtraData)hostInfo._miscData;
			// Copied inside the lock so requests made after the lock is released never touch the
			// shared list.
			headers = new ArrayList<Header>(hostInfo._headers);
		}
		if (_strCamId == null) {
			// map the channel number to the n-th camera id in the list
			do {
				String str = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.SurveillanceStation.Camera&method=List&version=1&_sid=%2$s", extraData._strCameraPath, strSessionId), null, null, headers, 15000);
				if (str == null) {
					break;
				}
				// Removing spaces lets the "\"id\": marker match whether or not the JSON has a
				// space after the colon.
				str = str.replaceAll(" ", "");
				// The channel is 1-based, so subtracting 1 gives a list index. For channel 3,
				// nChannel is 2 and the third id found is chosen.
				int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
				Ptr<Integer> ofs = new Ptr<Integer>(0);
				
				do {
					// ofs carries the search position between calls, so the loop visits the ids in
					// list order.
					String strId = StringUtils.getValueBetween(str, "\"id\":", ",", ofs);
					if (strId == null) {
						break;
					}
					if (nChannel == 0) {
						_strCamId = strId;
						break;
					}
					--nChannel;
				} while (true);
				
			} while (false);
			// Used when the list request fails or has fewer cameras than the channel number.
			if (_strCamId == null) {
				_strCamId = getCamInstance();
			}
		}
		Ptr<Integer> camStm = new Ptr<Integer>();
		// This call is made only to fill camStm with the stream part. The channel it returns is
		// ignored here.
		CameraUtils.getChannelAndStream(m_strCamInstance, camStm, 1, 2);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + String.format("/webapi/%1$s?version=1&cameraId=%2$s&camStm=%3$d&api=SYNO.SurveillanceStation.Camera&preview=true&method=GetSnapshot&_sid=%4$s", extraData._strCameraPath, _strCamId, camStm.get(), strSessionId), null, null, getScaleState().getScaleDown(bForeground), null, headers);
		if (bitmap == null) {
			// A cancelled load does not log out, so the session shared with other cameras on this
			// host is kept.
			if (!WebCamUtils.isThreadCancelled()) {
				logout();
			}
		}
		return bitmap;
	}

	@Override
	public void logout() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey != null) {
				try {
					// Ignoring cancellation lets the logout request go out even from a cancelled
					// thread. The finally block restores the flag.
					WebCamUtils.setIgnoreThreadCancelled(true);
					ExtraData extraData = (ExtraData)hostInfo._miscData;
					WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/webapi/%1$s?api=SYNO.API.Auth&method=Logout&version=2&session=SurveillanceStation&_sid=%2$s", extraData._strAuthPath, hostInfo._strSessionKey), null, null, hostInfo._headers, 15000);
					hostInfo.close();
				} finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
				}
			}
		}
		// The base logout runs whether or not a session existed.
		super.logout();
	}

}
