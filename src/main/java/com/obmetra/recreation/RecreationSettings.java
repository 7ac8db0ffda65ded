/*
 * Keeps the registration state (a registered flag, a transaction id and a registration key) in
 * SharedPreferences and mirrors it to a Properties backup file in the app's private files
 * directory. The backup is tagged with the device's Android ID in encoded form.
 * loadSharedPreferences caches that ID in a static field and then builds an instance whose
 * constructor runs reloadSettings. When the preferences are empty, reloadSettings restores from
 * the backup, but only if the backup's device tag matches the cached ID. Setters change memory
 * only, so saveToSharedPreferences must be called to persist. A separate static check caches
 * whether one package is installed.
 */
package com.obmetra.recreation;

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

public class RecreationSettings {
	/**
	 * These keys are shared by the preferences and the backup file, so either store can be
	 * refilled from the other.
	 */
	private static final String KEY_REGISTERED = "registered";
	private static final String KEY_TRANSACTION_ID = "transactionId";
	private static final String KEY_REG_KEY = "regKey";
	private static final String KEY_DEVICE_INSTANCE = "deviceInstance";

	public static final String LOG_TAG = "RecreationSettings";

	public static final String REG_PREFS_NAME = "RegPrefs";
	/**
	 * This is resolved through getFileStreamPath, so the backup lives in the app-private files
	 * directory.
	 */
	static final String REG_PREFS_BACKUP_FILENAME = "RegPrefs2";

	SharedPreferences _prefs;
	File _fileBackup;

	String _strRegKey;
	boolean _bRegistered;
	String _strTransactionId;

	/**
	 * Shared by all instances and filled once by loadSharedPreferences. While it is null, no
	 * backup matches (the equals check fails) and saveToSharedPreferences writes no backup.
	 */
	static String _strAndroidId;

	/**
	 * Package-private, so instances come from loadSharedPreferences, which sets the Android ID
	 * before reloadSettings runs here.
	 */
	RecreationSettings(SharedPreferences prefs, File fileBackup)
	{
		_prefs = prefs;
		_fileBackup = fileBackup;

		reloadSettings();
	}

	/**
	 * Reads the three values from the preferences. If the flag is false and both strings are null,
	 * the store counts as fresh or cleared, and the backup is tried. If the flag is true but the
	 * backup file is missing, both stores are rewritten, which recreates the backup.
	 */
	public void reloadSettings()
	{
		_bRegistered = _prefs.getBoolean(KEY_REGISTERED, false);
		_strTransactionId = _prefs.getString(KEY_TRANSACTION_ID, null);
		_strRegKey = _prefs.getString(KEY_REG_KEY, null);

		if (!_bRegistered && _strTransactionId == null && _strRegKey == null)
		{
			FileInputStream fis = null;
			if (_fileBackup.exists())
			{
				try
				{
					fis = new FileInputStream(_fileBackup);
					Properties p = new Properties();
					p.load(fis);
					// Closed early so the stream is no longer open when saveToSharedPreferences
					// rewrites this same file; the finally block covers the failure path.
					CloseUtils.close(fis);
					String deviceInstance = EncodingUtils.decodeVar(p.getProperty(KEY_DEVICE_INSTANCE));
					// only restore a backup written on this same device
					if (deviceInstance != null && deviceInstance.equals(_strAndroidId))
					{
						// A missing flag falls back to the false passed as the default.
						_bRegistered = StringUtils.toBoolean(p.getProperty(KEY_REGISTERED), Boolean.valueOf(false));
						_strTransactionId = p.getProperty(KEY_TRANSACTION_ID);
						_strRegKey = p.getProperty(KEY_REG_KEY);
						// Copies the restored values into the preferences and rewrites the backup.
						saveToSharedPreferences();
					}
				}
				catch (Exception ex)
				{
					// On any read or decode failure, the restore is abandoned; the fields keep
					// their preference values, and the finally block still closes the stream.
					return;
				}
				finally
				{
					CloseUtils.close(fis);
				}
			}
		}
		else if (_bRegistered && !_fileBackup.exists())
		{
			// The backup is gone, so saving now recreates it from the preference values.
			saveToSharedPreferences();
		}
	}

	/**
	 * The Android ID is looked up only on the first call in the process; later calls reuse it.
	 */
	public static RecreationSettings loadSharedPreferences(Context context)
	{
		if (RecreationSettings._strAndroidId == null)
		{
			RecreationSettings._strAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		File fileBackup = context.getFileStreamPath(REG_PREFS_BACKUP_FILENAME);

		// The preferences file is named after this class's simple name, in private mode.
		SharedPreferences prefs = context.getSharedPreferences(RecreationSettings.class.getSimpleName(), Context.MODE_PRIVATE);

		return new RecreationSettings(prefs, fileBackup);
	}

	public boolean getRegistered()
	{
		return _bRegistered;
	}
	/**
	 * This and the other setters change only the in-memory value; call saveToSharedPreferences to
	 * persist.
	 */
	public void setRegistered(boolean b)
	{
		_bRegistered = b;
	}
	public String getTransactionId()
	{
		return _strTransactionId;
	}
	public void setTransactionId(String str)
	{
		_strTransactionId = str;
	}
	public String getRegKey()
	{
		return _strRegKey;
	}
	public void setRegKey(String str)
	{
		_strRegKey = str;
	}

	/**
	 * Commits the values to the preferences synchronously, then, if the Android ID is known,
	 * rewrites the whole backup. A null transaction id or key is left out of the backup, so
	 * reading it back yields null, as a missing preference does. Failures while writing the backup
	 * are swallowed after the preferences are already committed.
	 */
	public void saveToSharedPreferences()
	{
		SharedPreferences.Editor editor = _prefs.edit();

		editor.putBoolean(KEY_REGISTERED, _bRegistered);
		editor.putString(KEY_TRANSACTION_ID, _strTransactionId);
		editor.putString(KEY_REG_KEY, _strRegKey);

		editor.commit();

		if (_strAndroidId != null)
		{
			FileOutputStream fos = null;
			try
			{
				Properties p = new Properties();
				p.put(KEY_REGISTERED, Boolean.toString(_bRegistered));
				if (_strTransactionId != null)
				{
					p.put(KEY_TRANSACTION_ID, _strTransactionId);
				}
				if (_strRegKey != null)
				{
					p.put(KEY_REG_KEY, _strRegKey);
				}
				// reloadSettings decodes this device tag with decodeVar and compares it to the
				// Android ID before restoring.
				p.put(KEY_DEVICE_INSTANCE, EncodingUtils.encodeVar(_strAndroidId));

				// Opening without append truncates the file, so each save replaces the previous
				// backup entirely.
				fos = new FileOutputStream(_fileBackup);
				p.save(fos, "backup");

			}
			catch (Exception ex)
			{
				return;
			}
			finally
			{
				CloseUtils.close(fos);
			}
		}
	}

	/**
	 * Null until ll first runs; after that it holds the cached result for the rest of the process.
	 */
	static Boolean g_isLocal;
	/**
	 * Returns whether the package named by the embedded Base64 string is installed. The answer is
	 * computed once; later installs or removals are not seen.
	 */
	public static boolean ll(Context context)
	{
		if (g_isLocal == null)
		{
			// Set to false first, so a NameNotFoundException leaves a cached false.
			g_isLocal = false;
			PackageManager packageManager = context.getPackageManager();
			final String strPackageName = new String(EncodingUtils.base64Decode("Y29tLnJjcmVhdGlvbnMuZHNjYWxhcm1tb25pdG9ycGFpZA=="));
			PackageInfo packageInfo;
			try
			{
				packageInfo = packageManager.getPackageInfo(strPackageName, 0);
				if (packageInfo != null)
				{
					g_isLocal = true;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				//Package not installed
			}
		}

		return g_isLocal;
	}
}
