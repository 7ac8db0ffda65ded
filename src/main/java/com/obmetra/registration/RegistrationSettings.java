/*
 * Keeps registration state (registered flag, transaction id, registration key) in
 * SharedPreferences and mirrors it to a Properties backup file tagged with the encoded Android ID.
 * Loading reads the preferences first. When all three values are unset, it restores from the
 * backup, but only if the backup's device tag matches this device, and then rewrites both stores.
 * Setters change memory only until saveToSharedPreferences writes the preferences and the backup.
 * The static Android ID is filled in by loadSharedPreferences; until then no backup is written or
 * restored.
 */
package com.obmetra.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RegistrationSettings {
	final public static String LOG_TAG = RegistrationSettings.class.getSimpleName();
	
	private final static String KEY_REGISTERED = "registered";
	private final static String KEY_TRANSACTION_ID = "transactionId";
	private final static String KEY_REG_KEY = "regKey";
	private final static String KEY_DEVICE_INSTANCE = "deviceInstance";
	
	public final static String REG_PREFS_NAME = "RegPrefs";
	final static String REG_PREFS_BACKUP_FILENAME = "RegPrefs2";
	
	/**
	 * Cached result of ll; null until the first call.
	 */
	static Boolean g_isLocal;
	/**
	 * Shared by all instances. While it is null, saves skip the backup file and restores reject
	 * every backup, because equals against null is false.
	 */
	static String _strAndroidId;

	boolean _bRegistered;
	String _strTransactionId;
	String _strRegKey;
	SharedPreferences _prefs;
	File _fileBackup;
	
	RegistrationSettings(SharedPreferences prefs, File fileBackup) {
		_prefs = prefs;
		_fileBackup = fileBackup;
		
		reloadSettings();
		
	}

	public void reloadSettings() {
		
		_bRegistered = _prefs.getBoolean(KEY_REGISTERED, false);
		_strTransactionId = _prefs.getString(KEY_TRANSACTION_ID, null);
		_strRegKey = _prefs.getString(KEY_REG_KEY, null);		

		// The backup is consulted only when the preferences hold no registration at all. A backup
		// whose device tag differs from this device's Android ID is ignored.
		if(!_bRegistered && _strTransactionId == null && _strRegKey == null) {
			// try loading the backup file
			if(_fileBackup.exists()) {
				FileInputStream is = null;
				try {
					is = new FileInputStream(_fileBackup);
					Properties props = new Properties();
					props.load(is);
					
					// Closed here so the stream is released before saveToSharedPreferences reopens
					// the same file for writing.
					CloseUtils.close(is);

					String strAndroidId = EncodingUtils.decodeVar(props.getProperty(KEY_DEVICE_INSTANCE));
					if(strAndroidId != null && strAndroidId.equals(_strAndroidId)) {
						_bRegistered = StringUtils.toBoolean(props.getProperty(KEY_REGISTERED), false);
						_strTransactionId = props.getProperty(KEY_TRANSACTION_ID);
						_strRegKey = props.getProperty(KEY_REG_KEY);
						
						saveToSharedPreferences();						
					}
				} catch(Exception ex) {
					
				} finally {
					CloseUtils.close(is); is = null;
				}
			}
		} else {
			// Registered but with no backup file: saving rewrites the preferences and also creates
			// the backup.
			if(_bRegistered && !_fileBackup.exists()) {
				// register, but no backup.. create backup
				saveToSharedPreferences();
			}
		}
	}
	
	public static RegistrationSettings loadSharedPreferences(Context context) {
		
		RegistrationSettings output = null;
		
		if(_strAndroidId == null) {
			_strAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		File fileBackup = context.getFileStreamPath(REG_PREFS_BACKUP_FILENAME);
		SharedPreferences prefs = context.getSharedPreferences(RegistrationSettings.class.getSimpleName(), Context.MODE_PRIVATE);
		output = new RegistrationSettings(prefs, fileBackup);
		return output;
	}
	public boolean getRegistered() {
		return _bRegistered;
	}
	public void setRegistered(boolean value) {
		_bRegistered = value;
	}
	public String getTransactionId() {
		return _strTransactionId;
	}
	public void setTransactionId(String value) {
		_strTransactionId = value;
	}
	public String getRegKey() {
		return _strRegKey;
	}
	public void setRegKey(String value) {
		_strRegKey = value;
	}

	public void saveToSharedPreferences() {
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putBoolean(KEY_REGISTERED, _bRegistered);
		editor.putString(KEY_TRANSACTION_ID, _strTransactionId);
		editor.putString(KEY_REG_KEY, _strRegKey);
		
		// commit writes synchronously, so the preferences are stored before the backup file is
		// attempted.
		editor.commit();
		
		if(_strAndroidId != null) {
			FileOutputStream os = null;

			try {
				Properties props = new Properties();
				props.put(KEY_REGISTERED, Boolean.toString(_bRegistered));
				
				// Properties is a Hashtable and rejects null values, so absent ids are left out;
				// getProperty then reads them back as null on restore.
				if(_strTransactionId != null) {
					props.put(KEY_TRANSACTION_ID, _strTransactionId);
				}
				if(_strRegKey != null) {
					props.put(KEY_REG_KEY, _strRegKey);
				}
				props.put(KEY_DEVICE_INSTANCE, EncodingUtils.encodeVar(_strAndroidId));
				
				os = new FileOutputStream(_fileBackup);
				props.save(os, "backup");
			} catch(Exception ex) {
				
			} finally {
				CloseUtils.close(os); os = null;
			}			
		}
	}
	
	/**
	 * Returns whether the package named by the base64-decoded constant is installed. The first
	 * answer is cached for the process, and a missing package gives false.
	 */
	public static boolean ll(Context context) {
		
		if(g_isLocal == null) {
			g_isLocal = false;
	
			// result is cached: true if the encoded package is installed
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(new String(EncodingUtils.base64Decode("Y29tLnJjcmVhdGlvbnMuZHNjYWxhcm1tb25pdG9ycGFpZA==")), 0);
				if(pi != null) {
					g_isLocal = true;
				}
			} catch(PackageManager.NameNotFoundException ex) {
				
			}		
		}
		
		return g_isLocal; 
	}

	
	
}
