/*
 * Fetches still images from a remote REST camera service and arms or disarms its motion detection.
 * getBitmap returns a cached bitmap for up to 15 minutes; otherwise getBitmapInternal logs in
 * through doLogin, which keeps the session token, region base URL and login time in a HostInfo
 * looked up by root URL and username, then resolves network and camera IDs from the zero-based
 * indices set by setCamInstance. Requests for one username are serialized on a per-user lock
 * object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraBlink extends CameraInterface.Stub {
	static final String TAG = "CameraBlink";

	static final int CAPABILITIES = 17;

	/**
	 * Maps each username to the String used as its lock, so every instance for that username
	 * synchronizes on one object; guarded by the CameraBlink class lock in getPerUserLock.
	 */
	static HashMap<String, String> g_mapPerUserLock = new HashMap<String, String>();

	static public final String CAMERA_BLINK_CAMERA = "Blink Camera";

	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS };

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strBrandModel) {
			super(strMake, strBrandModel, CAPABILITIES);
		}

		/**
		 * info to display on add camera page/activity
		 */
		@Override
		public String getComment() {
			return "Enter blinkforhome.com into IP field. Only updates every 15 minutes to save battery. Enter 2 in Ch.# field for camera 2. Enter 3,2 for network 3, camera 2.";
		}
	}

	/**
	 * True once a photo has been loaded; tells getBitmapInternal to request a fresh thumbnail
	 * before the next one, and getHomescreen clears it.
	 */
	boolean _bNeedUpdateImage;
	/**
	 * Zero-based indices set by setCamInstance, counting only onboarded networks and camera-type
	 * devices respectively.
	 */
	int _iNetworkIndex, _iCameraIndex;
	/**
	 * Resolved by doLogin and getHomescreen; _strNetworkId goes back to null when the camera
	 * lookup fails, so the next login repeats the network search.
	 */
	String _strPhotoUrl, _strNetworkId, _strCameraId;
	Bitmap _bitmapCache;
	long _lLastCacheUpdate;

	public CameraBlink(CameraProviderInterface camProvider, String urlRoot, String username, String password) {
		// urlRoot is not used: login goes to this fixed host, and later calls use the region base
		// stored in HostInfo._miscString.
		super(camProvider, "https://rest.prod.immedia-semi.com", username, password);
	}

	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		Ptr<Integer> indexInStreams = new Ptr<Integer>();
		// Both values become zero-based; without a stream the channel picks the camera on network
		// 0, with one the channel picks the network. Example: channel 3, stream 2 gives network 2,
		// camera 1.
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, indexInStreams, 1, -1) - 1;
		if (indexInStreams.get() < 0) { // no stream specified, ie 2
			_iNetworkIndex = 0; // default to first network found
			_iCameraIndex = iChannel;
		} else { // stream spcified, ie 1,2
			_iNetworkIndex = iChannel;
			_iCameraIndex = indexInStreams.get() - 1;
		}
	}

	@Override
	public String getUrlRoot() {
		if (m_strCamHash == null) {
			m_strCamHash = m_strUrlRoot + "/" + getUsername() + "/" + getCamInstance();
		}
		return m_strCamHash;
	}

	HostInfo getHostInfo() {
		// Looked up by root and username only, not the camera instance; doLogin stores the session
		// token, region base URL and login time in it.
		return HostInfo.getHostInfo(m_strUrlRoot + "/" + getUsername(), getClass());
	}

	/**
	 * Takes the devices array text up to its first ']' and walks its {...} objects with ptrI as
	 * the scan position, counting only camera-type devices. Example: with _iCameraIndex 1 and
	 * devices [non-camera, camera A, camera B], camera B's device_id and thumbnail URL are stored.
	 * Returns false if no network ID is set, the request fails or the list runs out first.
	 */
	boolean getHomescreen(HostInfo hostInfo) {
		if (_strNetworkId != null) {
			ArrayList<Header> arrayHeaders = new ArrayList<Header>();
			arrayHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));
			String strUrl = String.format("/network/%1$s/homescreen", _strNetworkId);
			strUrl = hostInfo._miscString + strUrl;
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, null, null, arrayHeaders, 15000);
			if (!StringUtils.contains(strData, "\"devices\":[")) {
				return false;
			}
			strData = StringUtils.getValueBetween(strData, "\"devices\":[", "]");
			Ptr<Integer> ptrI = new Ptr<Integer>(0);
			int cams = 0;
			// non-camera devices are skipped until the list runs out
			while (cams <= _iCameraIndex) {
				String strData2 = StringUtils.getValueBetween(strData, "{", "}", ptrI);
				if (strData2 == null) {
					return false;
				}
				if (StringUtils.contains(strData2, "\"device_type\":\"camera\"")) {
					if (cams == _iCameraIndex) {
						_strCameraId = StringUtils.getValueBetween(strData2, "\"device_id\":", ",");
						String strThumbnail = StringUtils.getValueBetween(strData2, "\"thumbnail\":\"", "\"");
						_strPhotoUrl = hostInfo._miscString + strThumbnail + ".jpg";
						_bNeedUpdateImage = false;
						return true;
					}
					cams++;
				}
			}
		}
		return false;
	}

	boolean doLogin() {
		HostInfo hostInfo = getHostInfo();
		// Locked on the HostInfo so concurrent logins for one account do not overwrite each
		// other's token.
		synchronized (hostInfo) {
			long lCurrentTime = System.currentTimeMillis();
			// A token younger than 24 hours (86,400,000 ms since _miscTime) is kept; otherwise it
			// is cleared and a fresh login follows.
			boolean bRelogin = (lCurrentTime - hostInfo._miscTime < 24 * 60 * 60 * 1000);
			if (!bRelogin) {
				hostInfo._strSessionKey = null;
			}
			String strApiPart = null;
			if (hostInfo._strSessionKey == null) {
				strApiPart = "/login";
				ArrayList<Header> arrayHeaders = new ArrayList<Header>();
				arrayHeaders.add(new Header("Content-Type", "application/json"));
				String strParams = String
						.format("{ \"password\" : \"%1$s\", \"client_specifier\" : \"iPhone 9.2 | 2.2 | 222\", \"email\" : \"%2$s\" }",
								getPassword(), getUsername());
				String strUrl = m_strUrlRoot + strApiPart;
				String strData = WebCamUtils.postWebCamTextManual(strUrl, null, null, arrayHeaders, 15000, strParams);
				String strToken = StringUtils.getValueBetween(strData, "\"authtoken\":\"", "\"");
				if (strToken == null) {
					if (StringUtils.contains(strData, "Invalid credentials")) {
						WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
					}
					return false;
				}
				String strRegion = StringUtils.getValueBetween(strData, "\"region\":{\"", "\"");
				if (strRegion == null) {
					return false;
				}
				hostInfo._miscString = String.format("https://rest.%1$s.immedia-semi.com", strRegion);
				hostInfo._strSessionKey = strToken;
				hostInfo._miscTime = System.currentTimeMillis();
			}
			if (_strNetworkId == null) {
				String strApiPart2 = "/networks";
				ArrayList<Header> arrayHeaders = new ArrayList<Header>();
				arrayHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));
				String strUrl = hostInfo._miscString + strApiPart2;
				String strNetData = WebCamUtils.loadWebCamTextManual(strUrl, null, null, arrayHeaders, 15000);
				if (!StringUtils.contains(strNetData, "\"summary\"")) {
					return false;
				}
				// Only the text between "summary" and "networks" is scanned; each iteration takes
				// the next quoted string as a network ID, then the onboarded value after it, both
				// advancing ptrI.
				strNetData = StringUtils.getValueBetween(strNetData, "\"summary\"", "\"networks\"");
				Ptr<Integer> ptrI = new Ptr<Integer>(0);
				int nets = 0;
				// networks not onboarded are skipped until the list runs out
				while (nets <= _iNetworkIndex) {
					String strData2 = StringUtils.getValueBetween(strNetData, "\"", "\"", ptrI);
					if (strData2 == null) {
						return false;
					}
					String strOnboarded = StringUtils.getValueBetween(strNetData, "\"onboarded\":", "}", ptrI);
					if (StringUtils.equals(strOnboarded, "true")) {
						if (nets == _iNetworkIndex) {
							_strNetworkId = strData2;
							break;
						}
						nets++;
					}
				}
				if (_strNetworkId == null) {
					return false;
				}
				// A failed camera lookup clears the network ID so the whole search repeats on the
				// next call.
				if (!getHomescreen(hostInfo)) {
					_strNetworkId = null;
					return false;
				}
			}
		}
		// Checked outside the lock: a reused session with an already resolved network skips both
		// lookups, so success then rests on a camera ID found earlier.
		if (_strCameraId == null) {
			return false;
		}
		return true;
	}

	/**
	 * Polls every 500 ms until the command reports complete, the timeout passes or the thread is
	 * cancelled; completion counts as success only with "Command succeeded" in the reply. A 10000
	 * ms timeout allows at most 20 polls to start.
	 */
	boolean waitForCommandToFinish(List<Header> arrayHeaders, String strCommandId, long lTimeout) {
		long lStartTime = System.currentTimeMillis();
		String strUrl = String.format("/network/%1$s/command/%2$s", _strNetworkId, strCommandId);
		strUrl = getHostInfo()._miscString + strUrl;
		while (!WebCamUtils.isThreadCancelled()) {
			if (System.currentTimeMillis() - lStartTime < lTimeout) {
				ThreadUtils.sleep(500);
				if (WebCamUtils.isThreadCancelled()) {
					return false;
				}
				String strData = WebCamUtils.loadWebCamTextManual(strUrl, null, null, arrayHeaders, 15000);
				if (StringUtils.contains(strData, "\"complete\":true")) {
					if (StringUtils.contains(strData, "\"Command succeeded\"")) {
						return true;
					}
					return false;
				}
			} else
				break;
		}
		return false;
	}

	String getPerUserLock() {
		synchronized (CameraBlink.class) {
			String sUser = getUsername();
			String strMutex = g_mapPerUserLock.get(sUser);
			if (strMutex == null) {
				g_mapPerUserLock.put(sUser, sUser);
				strMutex = sUser;
			}
			return strMutex;
		}
	}

	boolean serializeCommand(HostInfo hostInfo, String strUrl) {
		synchronized (getPerUserLock()) { // per user serialize
			if (hostInfo._strSessionKey == null) {
				return false;
			}
			ArrayList<Header> arrayHeaders = new ArrayList<Header>();
			arrayHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));
			String strParams = "";
			String strData = WebCamUtils.postWebCamTextManual(strUrl, null, null, arrayHeaders, 15000, strParams);
			String strCmdId = StringUtils.getValueBetween(strData, "\"id\":", ",");
			if (strCmdId == null || WebCamUtils.isThreadCancelled()) {
				return false;
			}
			if (!waitForCommandToFinish(arrayHeaders, strCmdId, 10000) || WebCamUtils.isThreadCancelled()) {
				return false;
			}
			return true;
		}
	}

	Bitmap getBitmapInternal(int width, int height, boolean bForeground) {
		if (getUsername() == null) {
			return null;
		}
		Bitmap bitmap;
		synchronized (getPerUserLock()) { // per user serialize
			if (!doLogin()) {
				return null;
			}

			HostInfo hostInfo = getHostInfo();

			// From the second photo on, a thumbnail command is posted and awaited and the
			// homescreen is re-read for the new image URL; the first photo uses the URL doLogin's
			// homescreen read supplied.
			if (_bNeedUpdateImage) {
				String strUrl = String.format("/network/%1$s/camera/%2$s/thumbnail", _strNetworkId, _strCameraId);
				strUrl = hostInfo._miscString + strUrl;
				if (!serializeCommand(hostInfo, strUrl)) {
					return null;
				}
				if (WebCamUtils.isThreadCancelled()) {
					return null;
				}
				if (!getHomescreen(hostInfo)) {
					return null;
				}
			}

			int scaleDown = getScaleState().getScaleDown(bForeground);

			ArrayList<Header> arrayHeaders = new ArrayList<Header>();
			arrayHeaders.add(new Header("TOKEN_AUTH", hostInfo._strSessionKey));

			bitmap = WebCamUtils.loadWebCamBitmapManual(_strPhotoUrl, null, null, scaleDown, null, arrayHeaders);
			_bNeedUpdateImage = true; // after first photo, each next photo will require
			// thumbnail to have been updated by doing a get homescreen
			if (bitmap != null) {
				_bitmapCache = bitmap;
				_lLastCacheUpdate = System.currentTimeMillis();
			}
		}
		// Sleeps after releasing the per-user lock, so other cameras of the account are not held
		// up: 500 ms for background calls, 1000 ms for foreground ones unless cancelled.
		if (bitmap != null && !bForeground) {
			ThreadUtils.sleep(500); // prevent error, don't poll too quickly, camera needs to respond
		} else if (bitmap != null && !WebCamUtils.isThreadCancelled()) {
			ThreadUtils.sleep(1000);
		}
		return bitmap;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap;
		// 900000 ms is 15 minutes. A cached image is returned whatever the width, height or
		// bForeground argument.
		if ((bitmap = _bitmapCache) != null && System.currentTimeMillis() - _lLastCacheUpdate < 900000) {
			;
		} else {
			bitmap = getBitmapInternal(width, height, bForeground);
		}
		return bitmap;
	}

	@Override
	public void logout() {
		_bitmapCache = null;
		_lLastCacheUpdate = 0;
		super.logout(); // resets all save values
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {
		String strUrl = null;
		// Only MOTION_ON and MOTION_OFF build a URL (arm or disarm); they use _strNetworkId from
		// an earlier doLogin, and other labels return false.
		switch (eLabel) {
		case MOTION_ON:
		case MOTION_OFF: {
			boolean bOn = eLabel == ExtraButtons.EXTRA_LABEL.MOTION_ON;
			HostInfo hostInfo = getHostInfo();
			String action = bOn ? "arm" : "disarm";
			strUrl = String.format("/network/%1$s/%2$s", _strNetworkId, action);
			strUrl = hostInfo._miscString + strUrl;
		}
			break;
		default:
			break;
		}

		if (strUrl != null) {
			return serializeCommand(getHostInfo(), strUrl);
		}

		return false;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iWhich) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iWhich);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
			return ExtraButtons.g_extraLabelsMotion;
		} else {
			return null;
		}
	}
}
