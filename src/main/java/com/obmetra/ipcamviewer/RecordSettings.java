/*
 * Holds the recording preferences in one process-wide instance, which getSingleton loads lazily
 * from a private SharedPreferences file and saveToSharedPreferences writes back. When no path is
 * stored, the record directory defaults to the first writable entry in a fixed list of mount
 * points, then to external storage, with "/IpCamViewer/Record" appended. The same fields can also
 * be exported to an XML string or a file in the settings directory, and imported from one. On
 * import, the current values are the fallbacks for each field. A static motion e-mail count lives
 * outside the instance and is not written by either save path.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;

public class RecordSettings
	{
	public static final String TAG = RecordSettings.class.getPackage().getName();

	
	/**
	 * Array order is priority: the first writable path wins. For example, if only
	 * "/storage/sdcard1" is writable, the result is "/storage/sdcard1/IpCamViewer/Record". Returns
	 * null when neither a listed path nor external storage is available.
	 */
	public static String getDefaultRecordDirectory(Context context)
		{
		String strDefaultDirectory = null;

		for ( String s : g_arrMicroSdPaths )
			{
			File f = new File(s);
			if ( ResourceUtils.canWriteReally(f) )
				{
				strDefaultDirectory = f.getAbsolutePath();
				break;
				}
			}
		
		if ( strDefaultDirectory == null )
			{
			File f = FragmentationUtils.getExternalStorageDirectory(context);
			if ( f != null )
				{
				strDefaultDirectory = f.getAbsolutePath();
				}
			}

		if ( strDefaultDirectory == null )
			{
			return null;
			}

		String strAppDirectory = "/IpCamViewer/Record";
		return strDefaultDirectory + strAppDirectory;
		}
	
	static final String[] g_arrMicroSdPaths = {
		"/mnt/usb_storage",
		"/mnt/external_sd",
		"/sdcard/_ExternalSD",
		"/Removable/MicroSD",
		"/mnt/media",
		"/storage/sdcard0",
		"/storage/usb0",
		"/storage/usbdisk0",
		"/storage/extSdCard",
		"/storage/sdcard1",
		};
	
	/**
	 * Scanning from the last entry picks the last writable directory in the returned array.
	 * Earlier entries are used only when no later one is writable. The method returns null when
	 * the array is null or empty, or when no entry is writable.
	 */
	public static File getSecondaryStorageDirectoryRoot(Context context)
		{
		File dir = null;
		File[] arrDir = FragmentationUtils.getExternalFilesDirs(context, null);
		if ( arrDir != null && arrDir.length > 0 )
			{
			// we want secondary, so search from the end
			for ( int ii = arrDir.length -1; ii >= 0; ii-- )
				{
				File d = arrDir[ii];
				if ( ResourceUtils.canWriteReally(d) )
					{
					dir = d;
					break;
					}
				}
			}

		return dir;
		}
	
	public static String getSecondaryStorageDirectory(Context context)
		{
		File dir = getSecondaryStorageDirectoryRoot(context);
		if ( dir != null )
			{
			// Adds "/Record" to the chosen root, for example "<root>/Record".
			return dir.getAbsolutePath() + "/Record";
			}
		else
			{
			return null;
			}
		}
	
	public static final int DEFAULT_NOTIF_AVAILABLE_VALUE = -1;
	/**
	 * Static and shared by every caller; it starts at -1 and is included in neither the
	 * preferences save nor the XML export.
	 */
	static long _lRecordMotionEmailCountAvailable = DEFAULT_NOTIF_AVAILABLE_VALUE;
	
	static final String SHARED_RECORD_PREFS_NAME = "SharedRecordPrefs";

	private static final String KEY_SHOW_HELP_ON_START = "showHelpOnStart";
	private static final String KEY_RECORD_PATH = "recordPath";
	private static final String KEY_RECYCLE_AT_MB = "recycleAtMb";
	private static final String KEY_RATE_IPCAM_SECONDS = "rateIpcam";
	private static final String KEY_RATE_WEBCAM_SECONDS = "rateWebcam";
	private static final String KEY_RECORD_QUALITY = "recordQuality";
	private static final String KEY_STAY_IN_MD_SECONDS = "stayInMd";
	private static final String KEY_RECORD_MOTION_NOTIF_ENABLE = "recordMotionNotifEnable";
	private static final String KEY_RECORD_MOTION_EMAIL_ADDRESS = "recordMotionEmailAddress";
	private static final String KEY_RECORD_DISCARD_AFTER_DAYS = "recordDiscardAfterDays";
	
	/**
	 * The first call creates the instance under the class lock and loads it. Later calls return
	 * that same object, so the context only matters on the first call.
	 */
	public static RecordSettings getSingleton(Context context)
		{
		if ( g_singleton == null )
			{
			synchronized (RecordSettings.class)
				{
				if ( g_singleton == null )
					{
					SharedPreferences prefs = context.getSharedPreferences(SHARED_RECORD_PREFS_NAME, Context.MODE_PRIVATE);
					RecordSettings singleton = new RecordSettings();
					singleton.loadFromSharedPreferences(context, prefs);
					g_singleton = singleton;
					}
				}
			}

		return g_singleton;
		}

	
	static RecordSettings g_singleton;
	
	/**
	 * Each missing key falls back to a fixed default: help shown (true), 500 for recycle, -1 for
	 * the IP camera rate, 1800 for the web camera rate, 80 for quality, 0xf (15) for motion-detect
	 * stay, notifications off, no e-mail, and 30 days for discard.
	 */
	void loadFromSharedPreferences(Context context, SharedPreferences prefs)
		{
		_bShowHelpOnStart = prefs.getBoolean(KEY_SHOW_HELP_ON_START, true);
		_strRecordPath = prefs.getString(KEY_RECORD_PATH, null);
		if ( _strRecordPath == null )
			{
			// The default directory is computed at load time and can still be null if no writable
			// storage is found.
			_strRecordPath = RecordSettings.getDefaultRecordDirectory(context);
			}
		
		_iRecycleAtMb = prefs.getInt(KEY_RECYCLE_AT_MB, 500);

		_iRateIpcamSeconds = prefs.getInt(KEY_RATE_IPCAM_SECONDS, -1);
		_iRateWebcamSeconds = prefs.getInt(KEY_RATE_WEBCAM_SECONDS, 1800);

		_iRecordQuality = prefs.getInt(KEY_RECORD_QUALITY, 80);
		
		_iStayInMdSeconds = prefs.getInt(KEY_STAY_IN_MD_SECONDS, 0xf);

		_bRecordMotionNotifEnable = prefs.getBoolean(KEY_RECORD_MOTION_NOTIF_ENABLE, false);
		
		_strRecordMotionEmailAddress = prefs.getString(KEY_RECORD_MOTION_EMAIL_ADDRESS, null);

		_iDiscardAfterDays = prefs.getInt(KEY_RECORD_DISCARD_AFTER_DAYS, 30);
		}


	/**
	 * All fields are written in a single editor and committed synchronously. Per the Android docs,
	 * putString with a null value removes that key, so a null record path is recomputed as the
	 * default on the next load.
	 */
	public void saveToSharedPreferences(Context context)
		{
		SharedPreferences prefs = context.getSharedPreferences(SHARED_RECORD_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(KEY_SHOW_HELP_ON_START, _bShowHelpOnStart);
		editor.putString(KEY_RECORD_PATH, _strRecordPath);
		editor.putInt(KEY_RECYCLE_AT_MB, _iRecycleAtMb);
		editor.putInt(KEY_RATE_IPCAM_SECONDS, _iRateIpcamSeconds);
		editor.putInt(KEY_RATE_WEBCAM_SECONDS, _iRateWebcamSeconds);
		editor.putInt(KEY_RECORD_QUALITY, _iRecordQuality);
		editor.putInt(KEY_STAY_IN_MD_SECONDS, _iStayInMdSeconds);
		editor.putBoolean(KEY_RECORD_MOTION_NOTIF_ENABLE, _bRecordMotionNotifEnable);
		editor.putString(KEY_RECORD_MOTION_EMAIL_ADDRESS, _strRecordMotionEmailAddress);
		editor.putInt(KEY_RECORD_DISCARD_AFTER_DAYS, _iDiscardAfterDays);
		editor.commit();
		}
	
	
	/**
	 * RecordHelpActivity.createIntent reads this flag to decide whether the help screen opens
	 * first.
	 */
	boolean _bShowHelpOnStart;
	public boolean isShowHelpOnStart()
		{
		return _bShowHelpOnStart;
		}
	public void setShowHelpOnStart(boolean bShowHelpOnStart)
		{
		_bShowHelpOnStart = bShowHelpOnStart;
		}

	
	String _strRecordPath;
	public String getRecordPath()
		{
		return _strRecordPath;
		}
	
	int _iRecycleAtMb;
	public long getRecycleAtMb()
		{
		return _iRecycleAtMb;
		}
	
	int _iRateIpcamSeconds;
	public int getRateIpCamSeconds()
		{
		return _iRateIpcamSeconds;
		}
	
	int _iRateWebcamSeconds;
	public int getRateWebCamSeconds()
		{
		return _iRateWebcamSeconds;
		}
	
	int _iRecordQuality;
	public int getRecordQuality()
		{
		return _iRecordQuality;
		}
	
	int _iStayInMdSeconds;
	public int getStayInMdSeconds()
		{
		return _iStayInMdSeconds;
		}
	public void setStayInMdSeconds(int stayInMd)
		{
		_iStayInMdSeconds = stayInMd;
		}
	
	boolean _bRecordMotionNotifEnable;
	public boolean getRecordMotionNotifEnable()
		{
		return _bRecordMotionNotifEnable;
		}
	public void setRecordMotionNotifEnable(boolean rmne)
		{
		_bRecordMotionNotifEnable = rmne;
		}
	
	String _strRecordMotionEmailAddress;
	public String getRecordMotionEmailAddress()
		{
		return _strRecordMotionEmailAddress;
		}
	public void setRecordMotionEmailAddress(String v)
		{
		_strRecordMotionEmailAddress = v;
		}

	int _iDiscardAfterDays;
	public int getDiscardAfterDays()
		{
		return _iDiscardAfterDays;
		}
	public void setDiscardAfterDays(int iDays)
		{
		_iDiscardAfterDays = iDays;
		}

	
	public static long getRecordMotionEmailCountAvailable()
		{
		return _lRecordMotionEmailCountAvailable;
		}
	public static void setRecordMotionEmailCountAvailable(long v)
		{
		_lRecordMotionEmailCountAvailable = v;
		}
	

	// ==================================================================================
	// transferrable settings
	// ==================================================================================

	public String saveTransferrableSettingsToXml()
		{
		// Builds a <recordsettings> block with one fragment per persisted key, in the same order
		// as saveToSharedPreferences, and ends each line with CRLF.
		StringBuilder buf = new StringBuilder();
		
		buf.append("<recordsettings>" + "\r\n");

		Settings.appendXmlFragment(buf, KEY_SHOW_HELP_ON_START, _bShowHelpOnStart);
		Settings.appendXmlFragment(buf, KEY_RECORD_PATH, _strRecordPath);
		Settings.appendXmlFragment(buf, KEY_RECYCLE_AT_MB, _iRecycleAtMb);
		Settings.appendXmlFragment(buf, KEY_RATE_IPCAM_SECONDS, _iRateIpcamSeconds);
		Settings.appendXmlFragment(buf, KEY_RATE_WEBCAM_SECONDS, _iRateWebcamSeconds);
		Settings.appendXmlFragment(buf, KEY_RECORD_QUALITY, _iRecordQuality);
		Settings.appendXmlFragment(buf, KEY_STAY_IN_MD_SECONDS, _iStayInMdSeconds);
		Settings.appendXmlFragment(buf, KEY_RECORD_MOTION_NOTIF_ENABLE, _bRecordMotionNotifEnable);
		Settings.appendXmlFragment(buf, KEY_RECORD_MOTION_EMAIL_ADDRESS, _strRecordMotionEmailAddress);
		Settings.appendXmlFragment(buf, KEY_RECORD_DISCARD_AFTER_DAYS, _iDiscardAfterDays);
			
		buf.append("</recordsettings>" + "\r\n");

		return buf.toString();
		}

	public boolean saveTransferrableSettingsToSdcard(Context context)
		{
		// Returns false without writing if the settings directory is missing or not writable.
		// Otherwise the result comes from writeToFileNoEx.
		File fileSettingsDir = new File(Settings.getDefaultSettingsDir(context));
		if ( !fileSettingsDir.exists() || !fileSettingsDir.canWrite() )
			return false;
		
		String strXml = saveTransferrableSettingsToXml();
		String fileCfg = Settings.getDefaultSettingsDir(context) + "/recordsettings-l.xml";
		return SdCardUtils.writeToFileNoEx(fileCfg, strXml);
		}

	public void loadTransferrableSettingsFromXml(String strXml)
		{
		// Every conversion below is given the field's current value as its fallback argument.
		_bShowHelpOnStart = StringUtils.toboolean(Settings.getXmlFragment(strXml, KEY_SHOW_HELP_ON_START), _bShowHelpOnStart);

		String strRecordPath = StringUtils.toString(Settings.getXmlFragment(strXml, KEY_RECORD_PATH), null);
		// An imported path is accepted only if it exists and is writable on this device. For
		// example, a path taken from another device's removable card that is absent here leaves
		// the current path unchanged.
		if ( strRecordPath != null )
			{
			File recordPath = new File(strRecordPath);
			if ( recordPath.exists() && recordPath.canWrite() )
				{
				_strRecordPath = strRecordPath;
				}
			}

		_iRecycleAtMb = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECYCLE_AT_MB), _iRecycleAtMb);
		_iRateIpcamSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RATE_IPCAM_SECONDS), _iRateIpcamSeconds);
		_iRateWebcamSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RATE_WEBCAM_SECONDS), _iRateWebcamSeconds);
		_iRecordQuality = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECORD_QUALITY), _iRecordQuality);
		_iStayInMdSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_STAY_IN_MD_SECONDS), _iStayInMdSeconds);
		_bRecordMotionNotifEnable = StringUtils.toboolean(Settings.getXmlFragment(strXml, KEY_RECORD_MOTION_NOTIF_ENABLE), _bRecordMotionNotifEnable);
		_strRecordMotionEmailAddress = StringUtils.toString(Settings.getXmlFragment(strXml, KEY_RECORD_MOTION_EMAIL_ADDRESS), _strRecordMotionEmailAddress);
		_iDiscardAfterDays = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECORD_DISCARD_AFTER_DAYS), _iDiscardAfterDays);
		}

	/**
	 * Returns false if the file does not exist or its read returns null, and returns true after
	 * applying the XML. Only the in-memory fields change; a separate saveToSharedPreferences call
	 * is needed to persist them.
	 */
	public boolean loadTransferrableSettingsFromSdcard(Context context)
		{
		String fileCfg = Settings.getDefaultSettingsDir(context) + "/recordsettings-l.xml";
		File fCfg = new File(fileCfg);
		if ( !fCfg.exists() )
			return false;
		
		String strXml = SdCardUtils.readFromFileNoEx(fileCfg);
		if ( strXml == null )
			return false;
		
		loadTransferrableSettingsFromXml(strXml);
		return true;
		}

	}
