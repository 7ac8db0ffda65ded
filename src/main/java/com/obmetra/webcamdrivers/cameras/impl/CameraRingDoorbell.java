/*
 * Fetches still snapshots of a doorbell or camera from a cloud API. It logs in with an OAuth
 * password grant, which may need a 2FA code, then opens a client session, and keeps tokens,
 * session and hardware id in HostInfoPersisted. getBitmap goes through getSnapshot, which resolves
 * the camera id from the device list, reads the server's last snapshot timestamp, asks for a
 * refresh when that snapshot is stale, and downloads the image or falls back to LastBitmapCache.
 * The three request helpers reuse a stored session and, on a 401, clear it and retry once with a
 * new one. When login reports that a code is needed, set2faCode must supply it before the next
 * getBitmap call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.common.Tuple;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.HostInfoPersisted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ring doorbell / camera snapshots through the Ring cloud API.
 */
public class CameraRingDoorbell extends CameraInterface.Stub {

	private final static boolean DEBUG = false;

	static final int CAPABILITIES = 17;
	/**
	 * Maximum snapshot age in milliseconds before a refresh is requested: 60000 (one minute) when
	 * visible and 300000 (five minutes) in the background; getSnapshot compares it with the age of
	 * the server timestamp.
	 */
	static final long REFRESH_MILLIS_VISIBLE = 60000L;
	static final long REFRESH_MILLIS_INVISIBLE = 300000L;
	/**
	 * Sent as a query parameter on GETs, as a body field on JSON calls and in the session
	 * metadata.
	 */
	static final String API_VERSION = "11";
	public static final String CAMERA_RING_CAMERA = "Ring Camera";


	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr() { return false; }
		@Override
		public String getComment() { return "Enter 'api.ring.com' in IP field. Enter camera name in Ch.# field. Press Test to enter 2FA code once. Test may fail if no snapshots are available."; }
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Ring", "Ring Doorbell", CAMERA_RING_CAMERA),
			};
	}


	/**
	 * strUrlRoot is not used; the root is fixed, so the value entered in the IP field does not
	 * change the endpoint.
	 */
	public CameraRingDoorbell(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword) {
		super(parent, "https://api.ring.com", strUsername, strPassword);
	}

	/**
	 * Set by set2faCode and used by exactly one login attempt in createAccessTokenUsingOtp, which
	 * then clears it.
	 */
	String _strNext2faCode = null;
	/**
	 * Cached after the first successful lookup and never reset in this class, so later calls skip
	 * the device list request.
	 */
	String _strCameraId = null;
	/**
	 * True while a refresh request may be sent. It becomes false after the refresh PUT returns 204
	 * and true again once a new image is downloaded, so a pending refresh is not requested over
	 * and over.
	 */
	boolean _bWaitingRefreshSnapshot = true;
	/**
	 * Local wall-clock time of the last successful download; 0 means nothing downloaded yet, which
	 * forces the refresh branch.
	 */
	long _lbitmapCachedTimestamp = 0;


	/**
	 * Keyed by root plus username, so each account keeps its own persisted tokens and session.
	 */
	private HostInfo getHostInfo() {
		return HostInfo.getHostInfo(m_strUrlRoot + "/" + getUsername(), getClass());
	}
	private HostInfoPersisted getPersistedInfo(HostInfo hostInfo) {
		return hostInfo.getPersistedInfo(m_strUrlRoot, getUsername(), getPassword());
	}


	/**
	 * Every persisted value is a string under a fixed key; expiresAtMillis is stored as a decimal
	 * string and read back with tolong.
	 */
	private String getPersistedHardwareId(HostInfoPersisted persisted) {
		return persisted.getValue("hardwareId");	
	}
	public void setPersistedHardwareId(HostInfoPersisted persisted, String strHardwareId) {
		persisted.setValue("hardwareId", strHardwareId);	
	}

	private String getPersistedSession(HostInfoPersisted persisted) {
		return persisted.getValue("session");	
	}
	private void setPersistedSession(HostInfoPersisted persisted, String strSession) {
		persisted.setValue("session", strSession);	
	}

	private String getPersistedAccessToken(HostInfoPersisted persisted) {
		return persisted.getValue("access_token");
	}
	private void setPersistedAccessToken(HostInfoPersisted persisted, String strAccessToken) {
		persisted.setValue("access_token", strAccessToken);
	}
	private String getPersistedRefreshToken(HostInfoPersisted persisted) {
		return persisted.getValue("refresh_token");
	}
	private void setPersistedRefreshToken(HostInfoPersisted persisted, String strRefreshToken) {
		persisted.setValue("refresh_token", strRefreshToken);
	}
	private long getPersistedExpiresAtMillis(HostInfoPersisted persisted) {
		return StringUtils.tolong(persisted.getValue("expiresAtMillis"));
	}
	public void setPersistedExpiresAtMillis(HostInfoPersisted persisted, long lExpiresAtMillis) {
		persisted.setValue("expiresAtMillis", Long.toString(lExpiresAtMillis));
	}

	/**
	 * getString and getInt throw on a missing field. A missing refresh_token or expires_in
	 * therefore persists nothing, yet the access token already read is still returned. Returns
	 * null if the body is not JSON or has no access_token.
	 */
	private String saveOAuthResponse(HostInfoPersisted persisted, String strResponse) {
		String strAccessToken = null;
		try {
			JSONObject json = new JSONObject(strResponse);

			strAccessToken = json.getString("access_token");
			String strRefreshToken = json.getString("refresh_token");
			int iExpiresInSecondsTotal = json.getInt("expires_in");

			if(strAccessToken != null) {
				setPersistedAccessToken(persisted, strAccessToken);
				setPersistedRefreshToken(persisted, strRefreshToken);
				// Example: expires_in 3600 stores now + 3600000 ms.
				setPersistedExpiresAtMillis(persisted, System.currentTimeMillis() + (iExpiresInSecondsTotal * 1000));
			}
		} catch(JSONException ex) {
			Log.d(TAG, "saveOAuthResponse parsing failed", ex);
		}
		return strAccessToken;
	}

	/**
	 * The hardware id is created once and persisted, so the token request, the session and later
	 * calls all send the same id. Without a pending code, this posts the password grant, and a 412
	 * marks the last response with the custom NEED_OTP status for the caller. With a code pending,
	 * the plain request is skipped and the grant is posted with the 2FA headers.
	 */
	private String createAccessTokenUsingOtp(HostInfoPersisted persisted) {
		String strHardwareId = getPersistedHardwareId(persisted);
		if(strHardwareId == null) {
			strHardwareId = UUID.randomUUID().toString();
			setPersistedHardwareId(persisted, strHardwareId);
		}

		ArrayList<Header> headerParams = new ArrayList<Header>();
		headerParams.add(new Header("content-type", "application/json"));
		
		// JSONObject.quote escapes each value and wraps it in quotes, so any characters in the
		// password and username stay valid JSON strings.
		String strBodyJson = String.format("{\"client_id\": \"ring_official_android\", \"grant_type\": \"password\", \"password\": %1$s, \"scope\": \"client\", \"username\": %2$s}", JSONObject.quote(getPassword()), JSONObject.quote(getUsername()));
		String strResponse = null;
		// Preset to 412 so that, with a code pending, the first request is skipped and the 2FA
		// branch runs directly.
		int iStatusCode = 412;
		if(_strNext2faCode == null) {
			strResponse = WebCamUtils.postWebCamTextManual("https://oauth.ring.com/oauth/token", null, null, headerParams, 15000, strBodyJson);
			iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
		}

		// 412 means a 2FA code is required
		if(iStatusCode == 412 && _strNext2faCode == null) {
			// report to the caller that a 2FA code must be entered
			WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_NEED_OTP_CODE, -1, null);

		} else if(iStatusCode == 412 && _strNext2faCode != null) {
			headerParams.add(new Header("2fa-support", "true"));
			headerParams.add(new Header("2fa-code", _strNext2faCode));
			headerParams.add(new Header("hardware_id", strHardwareId));
			strResponse = WebCamUtils.postWebCamTextManual("https://oauth.ring.com/oauth/token", null, null, headerParams, 15000, strBodyJson);
			iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
			// Cleared whatever the outcome, so a rejected code is not sent again; the user must
			// enter a new one.
			_strNext2faCode = null;
		}
		
		// Any non-null body, including an error body, is parsed; saveOAuthResponse returns null
		// when it finds no token.
		return strResponse != null ? saveOAuthResponse(persisted, strResponse) : null;
	}

	/**
	 * Exchanges the persisted refresh token for a new access token and saves the new token set;
	 * the status code is not checked.
	 */
	private String createAccessTokenUsingRefreshToken(HostInfoPersisted persisted) {
		String strRefreshToken = getPersistedRefreshToken(persisted);
		ArrayList<Header> headerParams = new ArrayList<Header>();
		headerParams.add(new Header("content-type", "application/json"));
		String strJson = String.format("{\"client_id\": \"ring_official_android\", \"grant_type\": \"refresh_token\", \"refresh_token\": \"%1$s\", \"scope\": \"client\"}", strRefreshToken);
		String strResponse = WebCamUtils.postWebCamTextManual("https://oauth.ring.com/oauth/token", null, null, headerParams, 15000, strJson);
		int iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
		return strResponse != null ? saveOAuthResponse(persisted, strResponse) : null;
	}

	/**
	 * Registers the hardware id with the session endpoint using the bearer token. A 401 clears the
	 * access token, so the next getSession goes back to password login. A 429 waits one second and
	 * returns null. Only a 201 yields profile.authentication_token, which is persisted as the
	 * session.
	 */
	private String createSession(HostInfoPersisted persisted) {
		String strHardwardId = getPersistedHardwareId(persisted);
		String strAccessToken = getPersistedAccessToken(persisted);
		ArrayList<Header> headerParams = new ArrayList<Header>();
		headerParams.add(new Header("content-type", "application/json"));
		headerParams.add(new Header("authorization", "Bearer " + strAccessToken));
				
		String strJson = String.format("{\"device\":{\"hardware_id\":\"%1$s\",\"metadata\":{\"api_version\":\"%2$s\",\"device_model\":\"ring-client-api\"},\"os\":\"android\"}}", strHardwardId, API_VERSION);
		String strResponse = WebCamUtils.postWebCamTextManual("https://api.ring.com/clients_api/session", null, null, headerParams, 15000, strJson);
		int iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
		String strAuthenticationToken;
		if(iStatusCode == 401) {
			setPersistedAccessToken(persisted, null);
			strAuthenticationToken = null;
		} else if(iStatusCode == 429) {
			ThreadUtils.sleep(1000);
			strAuthenticationToken = null;
		} else if(iStatusCode == 201) {
			try {
				JSONObject json = new JSONObject(strResponse);
				strAuthenticationToken = json.getJSONObject("profile").getString("authentication_token");

				if(strAuthenticationToken != null) {
					setPersistedSession(persisted, strAuthenticationToken);
				}
			} catch(JSONException ex) {
				Log.d(TAG, "createSession parsing failed", ex);
				strAuthenticationToken = null;
			}
		} else {
			strAuthenticationToken = null;
		}
		return strAuthenticationToken;
	}

	/**
	 * Order of steps: get an access token, by password login if none is stored; return a stored
	 * session if present; otherwise create one. If that fails with a stored token, try one
	 * refresh-token exchange and one more session.
	 */
	private String getSession(HostInfoPersisted persisted) {
		boolean bUsedAccessToken = true;
		String strSession;

		String strAccessToken = getPersistedAccessToken(persisted);
		if(strAccessToken == null) {
			strAccessToken = createAccessTokenUsingOtp(persisted);
			bUsedAccessToken = false;
			// A freshly obtained token always gets a new session rather than one stored earlier.
			setPersistedSession(persisted, null);
		    if(strAccessToken == null) return null;
		}
		
		strSession = getPersistedSession(persisted);
		if(strSession != null) {
			return strSession;
		}
		if(strAccessToken != null) {
			strSession = createSession(persisted);
			// Only a stored token may be stale; a token just obtained by login is not refreshed.
			if(strSession == null && bUsedAccessToken) {
				//Might have an expired access key, try getting a new one with an existing refresh token
				if(getPersistedRefreshToken(persisted) != null && createAccessTokenUsingRefreshToken(persisted) != null) {
				    strSession = createSession(persisted);
				}
			}
		}
		return strSession;
	}
	
	/**
	 * Sends the bearer token and hardware id as headers and the session as auth_token. On a 401
	 * with a stored session, it clears that session and calls itself once. In the retry the
	 * session is created new, so bUsedSession is false and the recursion stops.
	 */
	private String doGetCall(HostInfoPersisted persisted, String strUrl) {
		boolean bUsedSession;
		String strSession = getPersistedSession(persisted);
		bUsedSession = strSession != null;
		if(strSession == null) {
			strSession = getSession(persisted);
		}
		String strResponse = null;
		if(strSession != null) {
			String strAccessToken = getPersistedAccessToken(persisted);
			String strHardwardId = getPersistedHardwareId(persisted);
			ArrayList<Header> headerParams = new ArrayList<Header>();
			headerParams.add(new Header("authorization", "Bearer " + strAccessToken));
			headerParams.add(new Header("hardware_id", strHardwardId));
			headerParams.add(new Header("User-Agent", "android:com.ringapp"));

			ArrayList<Tuple<String, String>> queryParams = new ArrayList<Tuple<String, String>>();
			queryParams.add(new Tuple<String, String>("api_version", API_VERSION));
			queryParams.add(new Tuple<String, String>("auth_token", strSession));
			// Example result: strUrl?api_version=11&auth_token=<session>.
			String strFullUrl = strUrl + "?" + ParamUtils.toQueryString(queryParams);

			strResponse = WebCamUtils.loadWebCamTextManual(strFullUrl, null, null, headerParams, 15000);
			if(WebCamUtils.getLastUrlResponse().getStatusCode() == 401) {
				if(bUsedSession) {
					//Might have an expired session token, try getting a new one
					setPersistedSession(persisted, null);
					strResponse = doGetCall(persisted, strUrl);
				}
			}
		}
		
		return strResponse;
	}
	
	/**
	 * Same session and retry rules as doGetCall, but api_version and auth_token go into the JSON
	 * body built from mapData.
	 */
	private String doPostPutJsonCall(HostInfoPersisted persisted, String strHttpMethod, String strUrl,
			Map<String, Object> mapData) throws JSONException {
		boolean bUsedSession;
		String strSession = getPersistedSession(persisted);
		bUsedSession = strSession != null;
		if(strSession == null) {
			strSession = getSession(persisted);
		}
		String strResponse = null;
		if(strSession != null) {
			String strAccessToken = getPersistedAccessToken(persisted);
			String strHardwardId = getPersistedHardwareId(persisted);
			ArrayList<Header> headerParams = new ArrayList<Header>();
			headerParams.add(new Header("authorization", "Bearer " + strAccessToken));
			headerParams.add(new Header("hardware_id", strHardwardId));
			headerParams.add(new Header("User-Agent", "android:com.ringapp"));
			headerParams.add(new Header("content-type", "application/json"));

			JSONObject json = new JSONObject(mapData);
			json.put("api_version", API_VERSION);
			json.put("auth_token", strSession);
			String strData = json.toString();
			
			try {
				// The override turns the POST helper into PUT or POST. It is reset in finally so
				// later requests do not keep the method even if the post throws.
				WebCamUtils.setMethodOverride(strHttpMethod);
				strResponse = WebCamUtils.postWebCamTextManual(strUrl, null, null, headerParams, 15000, strData);
			} finally {
				WebCamUtils.setMethodOverride(null);
			}
			if(WebCamUtils.getLastUrlResponse().getStatusCode() == 401) {
				if(bUsedSession) {
					//Might have an expired session token, try getting a new one
					setPersistedSession(persisted, null);
					strResponse = doPostPutJsonCall(persisted, strHttpMethod, strUrl, mapData);
				}
			}
		}

		return strResponse;
	}
	

	/**
	 * Scans the device list as text, not as parsed JSON. It takes an id after {"id": and the
	 * following description from each of two arrays. An empty channel field picks the first
	 * camera; otherwise the last camera whose description equals it exactly wins. With no match it
	 * returns null and the lookup repeats on the next call.
	 */
	private String getCameraId(HostInfoPersisted persisted) {

		if(_strCameraId != null) return _strCameraId;

		String strSession = getSession(persisted);
		if(strSession != null) {
			String strDevicesResponse = doGetCall(persisted, "https://api.ring.com/clients_api/ring_devices");

			if(strDevicesResponse != null) {
				ArrayList<Tuple<String, String>> alCameras = new ArrayList<Tuple<String, String>>();

				String[] astrArrayLabels = { "stickup_cams", "doorbots" };
				for(String strArrayLabel : astrArrayLabels) {
					// Only finds an array that is followed by a comma in the response text.
					String strArray = StringUtils.getValueBetween(strDevicesResponse, "\"" + strArrayLabel + "\":[", "],");
					// One shared position pointer makes each description follow its id, and the
					// loop ends when either search fails.
					Ptr<Integer> pi = new Ptr<Integer>(0);
					while(strArray != null) {
						String strCameraId = StringUtils.getValueBetween(strArray, "{\"id\":", ",", pi);
						String strCameraName = StringUtils.getValueBetween(strArray, "\"description\":\"", "\",", pi);
						if(strCameraId != null && strCameraName != null) {
							alCameras.add(new Tuple<String, String>(strCameraId, strCameraName));
						} else {
							break;
						}
					}
				}

				if(alCameras.size() > 0) {
					if(StringUtils.isEmpty(m_strCamInstance)) {
						_strCameraId = alCameras.get(0).get();
					} else {
						for(Tuple<String, String> cameraInfo : alCameras) {
							if(StringUtils.equals(m_strCamInstance, cameraInfo.get2())) {
								_strCameraId = cameraInfo.get();
							}
						}
					}
				}
			}
		}

        return _strCameraId;
	}


	private Bitmap doGetImage(HostInfoPersisted persisted, String strUrl) {
		boolean bUsedSession;
		String strSession = getPersistedSession(persisted);
		bUsedSession = strSession != null;
		if(strSession == null) {
			strSession = getSession(persisted);
		}
		Bitmap bitmap = null;
		if(strSession != null) {
			String strAccessToken = getPersistedAccessToken(persisted);
			String strHardwardId = getPersistedHardwareId(persisted);
			ArrayList<Header> headerParams = new ArrayList<Header>();
			headerParams.add(new Header("authorization", "Bearer " + strAccessToken));
			headerParams.add(new Header("hardware_id", strHardwardId));
			headerParams.add(new Header("User-Agent", "android:com.ringapp"));

			ArrayList<Tuple<String, String>> queryParams = new ArrayList<Tuple<String, String>>();
			queryParams.add(new Tuple<String, String>("api_version", API_VERSION));
			queryParams.add(new Tuple<String, String>("auth_token", strSession));
			String strFullUrl = strUrl + "?" + ParamUtils.toQueryString(queryParams);

			bitmap = WebCamUtils.loadWebCamBitmapManual(strFullUrl, null, null, getScaleState().getScaleDown(true), null, headerParams);
			if(WebCamUtils.getLastUrlResponse().getStatusCode() == 401) {
				if(bUsedSession) {
					setPersistedSession(persisted, null);
					bitmap = doGetImage(persisted, strUrl);
				}
			}
		}

		return bitmap;
	}
	
	/**
	 * Posts the camera id as an integer list and returns the text after the first {"timestamp": up
	 * to the next comma, or null when absent.
	 */
	private String getLastSnapshotTimestamp(HostInfoPersisted persisted, String strCameraId) throws JSONException {
        Map<String, Object> mapPostData = new HashMap<String, Object>();
        ArrayList<Integer> alIds = new ArrayList<Integer>();
        alIds.add(StringUtils.toInteger(strCameraId));
        mapPostData.put("doorbot_ids", alIds);
        String strResponse = doPostPutJsonCall(persisted, "POST", "https://api.ring.com/clients_api/snapshots/timestamps", mapPostData);
        String strTimestamp = StringUtils.getValueBetween(strResponse, "{\"timestamp\":", ",");
		return strTimestamp;
	}
	
	/**
	 * Requests a server refresh when the snapshot is missing or stale. It waits up to five seconds
	 * for a timestamp, then downloads the image only if it is newer than the last download;
	 * otherwise it returns the cached last bitmap.
	 */
	private Bitmap getSnapshot(boolean bVisible) {
		HostInfo hostInfo = getHostInfo();
		HostInfoPersisted persisted = getPersistedInfo(hostInfo);

		Bitmap bitmap = null;
		String strCameraId = getCameraId(persisted);
		if(strCameraId != null) {
			try {
				String strLastSnapshotTimestamp = getLastSnapshotTimestamp(persisted, strCameraId);
				long ltimestamp = StringUtils.tolong(strLastSnapshotTimestamp, 0);

				// Example: visible, snapshot taken 90000 ms ago, so 90000 > 60000 and a refresh is
				// requested. A null timestamp parses to 0 and also takes this branch.
				long lLifeMills = bVisible ? REFRESH_MILLIS_VISIBLE : REFRESH_MILLIS_INVISIBLE;
				if(strLastSnapshotTimestamp == null || _lbitmapCachedTimestamp == 0 ||
						System.currentTimeMillis() - ltimestamp > lLifeMills) {
					if(_bWaitingRefreshSnapshot) {

						// first step in failed or forced refresh (second step is to retry last snapshot till available, third step is cached last bitmap)
						Map<String, Object> mapPostData = new HashMap<String, Object>();
						ArrayList<Integer> alIds = new ArrayList<Integer>();
						alIds.add(StringUtils.toInteger(strCameraId));
						mapPostData.put("doorbot_ids", alIds);
						mapPostData.put("refresh", true);
						// The response body is ignored; only status 204 marks the refresh as sent.
						doPostPutJsonCall(persisted, "PUT", "https://api.ring.com/clients_api/snapshots/update_all", mapPostData);
				        int iStatusCode = WebCamUtils.getLastUrlResponse().getStatusCode();
						if(iStatusCode == 204)
							_bWaitingRefreshSnapshot = false;

					}
				}

				if(WebCamUtils.isThreadCancelled()) {
					return null;
				}

				// Polls once a second for up to five tries and leaves early if the thread is
				// cancelled.
				if(strLastSnapshotTimestamp == null) {
					// re-read snapshot 5 times over 5 seconds to let server renew it unless WebCamUtils.isThreadCancelled()
					for(int i = 0; i < 5; i++) {
						ThreadUtils.sleep(1000);

						if(WebCamUtils.isThreadCancelled()) {
							return null;
						}
						strLastSnapshotTimestamp = getLastSnapshotTimestamp(persisted, strCameraId);
						ltimestamp = StringUtils.tolong(strLastSnapshotTimestamp, 0);

						if(strLastSnapshotTimestamp != null) {
							break;
						}
					}

				}

				// Requires a positive server timestamp newer than the local download time;
				// otherwise the last bitmap kept for this root is returned.
				if(ltimestamp > 0 && ltimestamp > _lbitmapCachedTimestamp) {
					String strUrl = String.format("https://api.ring.com/clients_api/snapshots/image/%1$s", strCameraId);
					bitmap = doGetImage(persisted, strUrl);
					if(bitmap != null) {
						// Stores local time, not the server timestamp, so the same snapshot is not
						// downloaded again.
						_lbitmapCachedTimestamp = System.currentTimeMillis();
						_bWaitingRefreshSnapshot = true;
					}
				} else {
					bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
				}

			} catch(JSONException ex) {
				Log.d(TAG, "getSnapshot failed", ex);
			}
		}
		// Writes back any token, session or hardware id changes made during this call, on success
		// or failure.
		persisted.save();
		return bitmap;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		return getSnapshot(bForeground);
	}

	@Override
	public void set2faCode(String s) {
		_strNext2faCode = s;
	}

}
