/*
 * Stores small string key/value settings for one host, user and extra value in a JSON file whose
 * name is the MD5 hex of "host:user:extra", inside an internal app directory. The constructor
 * loads the file into a map, setValue changes the map and marks it dirty, and save writes the
 * whole map back only when it is dirty.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HostInfoPersisted {
	private static final String TAG = HostInfoPersisted.class.getSimpleName();

	String _strFilepath;
	HashMap<String, String> _mapInfo = new HashMap<String, String>();
	/**
	 * Set by setValue and cleared by a successful save, so an unchanged map is never rewritten.
	 */
	boolean _bDirtyMap;

	/**
	 * The directory path is cached after the first successful lookup; if no internal files
	 * directory is returned it stays null and is looked up again on the next call.
	 */
	public static final String getDefaultSettingsDir(Context ctx) {
		if (_strHostInfoDir != null) {
			return _strHostInfoDir;
		}

		File fDir = FragmentationUtils.getInternalFilesDir(ctx);
		if (fDir != null) {
			_strHostInfoDir = fDir.getAbsolutePath() + "/IpCamViewer/HostedInfo";
		}

		return _strHostInfoDir;
	}
	static String _strHostInfoDir;

	/**
	 * Every value is read with getString, and a parse error is only logged, leaving the map with
	 * whatever entries were added before the failure.
	 */
	private void setFromJson(String sJson) {
		try {
			if (!StringUtils.isEmpty(sJson)) {
				JSONObject jobj = new JSONObject(sJson);
				Iterator<String> itr = jobj.keys();
				while (itr.hasNext()) {
					String sKey = itr.next();
					String sVal = jobj.getString(sKey);
					_mapInfo.put(sKey, sVal);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "HostInfoPersisted parsing failed", e);
		}
	}

	public HostInfoPersisted(String strHost, String strUser, String strExtra) {
		// A null user or extra adds nothing, so host "cam", user null and extra "x" give the key
		// "cam::x" before hashing.
		StringBuilder sb = new StringBuilder(strHost);
		sb.append(":");
		if (strUser != null) {
			sb.append(strUser);
		}
		sb.append(":");
		if (strExtra != null) {
			sb.append(strExtra);
		}
		String	sFilename = EncodingUtils.md5EncodeHex(sb.toString());

		Context ctx = CameraFactory.g_appContext;
		_strFilepath = getDefaultSettingsDir(ctx) + "/" + sFilename;
		setFromJson(ResourceUtils.readAsStringFromFilepath(_strFilepath));
		_bDirtyMap = false;
	}

	public String getValue(String sKey) {
		return _mapInfo.get(sKey);
	}

	public void setValue(String sKey, String sValue) {
		// A null value removes the key, so the key is absent from the next saved JSON.
		if (sValue == null) {
			_mapInfo.remove(sKey);
		} else {
			_mapInfo.put(sKey, sValue);
		}
		_bDirtyMap = true;
	}

	public void save() {
		if (!_bDirtyMap) {
			return;
		}

		// The dirty flag is tested again under the lock so that concurrent callers write the file
		// only once.
		synchronized (this) {
			if (_bDirtyMap) {
				JSONObject jobj = new JSONObject(_mapInfo);
				String sJson = jobj.toString();
				Context ctx = CameraFactory.g_appContext;
				String strInfoDir = getDefaultSettingsDir(ctx);
				File f = new File(strInfoDir);
				f.mkdirs();
				ResourceUtils.dumpSomeToFile(sJson, _strFilepath);
				_bDirtyMap = false;
			}
		}
	}
}
