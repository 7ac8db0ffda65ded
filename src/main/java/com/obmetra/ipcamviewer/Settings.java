/*
 * Holds the app's user settings as one mutable object that is read from and written to
 * SharedPreferences, with a second XML form that carries a subset of them to and from a file.
 * loadFromSharedPreferences fills each field from its key or a default, moves older camera fields
 * into newer ones, and generates web server credentials when none are stored.
 * saveToSharedPreferences writes every field back, commits, and then caches a clone that
 * createFromSharedPreferences copies instead of rereading the preferences. A separate static slot
 * holds the object that the running app marks as current. Static helpers report the package's
 * version, installer and signing certificates, and most of them cache their answer in static
 * fields for the life of the process.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Cloneable is required because the cache write in saveToSharedPreferences and the cache read in
 * createFromSharedPreferences both use Object.clone. Every instance field is a String, a primitive
 * or an enum constant, so the shallow copy shares nothing that either side can change in place.
 */
public class Settings implements Cloneable
{
	public final static String	TAG							= Settings.class.getPackage().getName();
	/**
	 * This is the preference file used by getVersionInstallMillis. isAz reads a different file,
	 * named after the class's simple name.
	 */
	public final static String	SHARED_PREFS_NAME			= "SharedPrefs";

	/**
	 * This webcam type is assigned whenever no webcam type is stored. If the stored camera type
	 * turns out to be a webcam provider, that type replaces it.
	 */
	public static final String	DEFAULT_WEBCAM_TYPE			= "Traffic Cams US,OH";

	/**
	 * These strings are the names under which values sit in SharedPreferences, so renaming one
	 * orphans whatever is already stored under the old name. The XML export writes matching tag
	 * names as literals, so the two have to change together.
	 */
	private static final String	KEY_URL_WEBCAM				= "urlWebCam";
	private static final String	KEY_TYPE_WEBCAM				= "typeWebCam";
	private static final String	KEY_TYPE					= "type";
	private static final String	KEY_URL						= "url";
	private static final String	KEY_USERNAME				= "username";
	private static final String	KEY_PASSWORD				= "password";
	private static final String	KEY_PORTOVERRIDES			= "portOverrides";
	private static final String	KEY_WAKEONLAN				= "wakeOnLan";

	// update frequency when at wifi
	private static final String	KEY_WIDGET_FREQ				= "widgetFreq";

	// update frequency when not at wifi
	private static final String	KEY_WIDGET_CELLULAR_FREQ	= "widgetCellularFreq";

	private static final String	KEY_LAST_POSITION			= "lastPosition";
	private static final String	KEY_LAST_SET_NAME			= "lastSetName";
	private static final String KEY_SNAPSHOT_DIR			= "snapshotDir";
	private static final String KEY_EXPORT_PATHS			= "exportPaths";
	private static final String KEY_ENABLE_AUTO_SCREEN_ORIENTATION = "enableAutoScreenOrientation";
	private static final String KEY_AUTO_HIDE_CONTROLS		= "autoHideControls";
	private static final String KEY_AUTO_HIDE_CAMERA_INFO	= "autoHideCameraInfo";
	private static final String KEY_FORCE_FULL_BRIGHTNESS	= "forceFullBrightness";
	private static final String KEY_USER_AGENT				= "userAgent";
	private static final String KEY_LAST_CHANGE_LOG_SEEN	= "lastChangeLogSeen";
	private static final String KEY_WIDGET_NAME_LOCATION	= "widgetNameLocation";
	private static final String KEY_RECORD_MODE				= "recordMode";
	private static final String KEY_RECORD_MODE_START_IN_MATRIX = "recordModeStartInMatrix";
	private static final String KEY_APP_PASSWORD				= "appPassword";
	private static final String KEY_APP_PASSWORD_TIMEOUT_MILLIS	= "appPasswordTimeoutMillis";

	private static final String KEY_SHOW_STATUS_BAR_GALLERY	= "showStatusBarGallery";
	private static final String KEY_SHOW_STATUS_BAR_MATRIX	= "showStatusBarMatrix";
	private static final String KEY_SHOW_STATUS_BAR_DETAIL	= "showStatusBarDetail";
	private static final String KEY_WIDGET_ROAMING			= "widgetRoaming";
	private static final String KEY_CONNECT_TIMEOUT_SEC		= "connectTimeoutSec";
	private static final String KEY_DIM_DISPLAY_PERCENT		= "dimDisplayPercent";
	private static final String KEY_START_ACTIVITY			= "startActivity";
	private static final String KEY_AUTO_SEQUENCE_SEC		= "autoSequenceSec";
	private static final String KEY_DISABLE_NETWORK_CHECK	= "disableNetworkCheck";
	private static final String KEY_CONN_LOSS_SOUND			= "connLossSound";
	private static final String KEY_MOTION_DETECTION_SOUND	= "motionDetectionSound";
	private static final String KEY_SHOW_CHANGE_LOG			= "showChangeLog";
	private static final String KEY_USE_NEWER_QSEE_CODE		= "useNewerQseeCode";

	private static final String KEY_SHOW_WIDGET_TIMESTAMP	= "showWidgetTimestamp";
	private static final String KEY_SHOW_WIDGET_CAMERA_NAME	= "showWidgetCameraName";
	private static final String KEY_FORCE_RESET_CONNECTION	= "forceResetConnection";
	private static final String KEY_DISABLE_PTZ_GESTURES	= "disablePtzGestures";
	private static final String KEY_BACKGROUND_AUDIO_MODE	= "backgroundAudioMode";

	private static final String KEY_LAST_RUN_VERSION		= "lastRunVersion";
	private static final String KEY_ENABLE_PUBLIC_CAMS		= "enablePublicCams";
	private static final String KEY_ENABLE_PUBLIC_TL_CAMS	= "enablePublicTlCams";

	private static final String KEY_ENABLE_WEBSERVER		= "enableWebServer";
	private static final String KEY_WEBSERVER_IP			= "WebServerIp";
	private static final String KEY_WEBSERVER_PORT			= "WebServerPort";
	private static final String KEY_WEBSERVER_VIEWER_NAME	= "WebServerViewerName";
	private static final String KEY_WEBSERVER_VIEWER_PWD	= "WebServerViewerPwd";
	private static final String KEY_WEBSERVER_ADMIN_NAME	= "WebServerAdminName";
	private static final String KEY_WEBSERVER_ADMIN_PWD		= "WebServerAdminPwd";
	/**
	 * The stored name is spelled "WebServerUserSsl", and the XML tag uses the same spelling.
	 * Existing values are only found if it stays exactly as it is.
	 */
	private static final String KEY_WEBSERVER_USE_SSL		= "WebServerUserSsl";

	private static final String KEY_HIDE_PTZ_MESSAGES		= "hidePtzMessages";
	private static final String KEY_MATRIX_VIEW_COLUMNS		= "matrixViewColumns";
	private static final String KEY_MATRIX_NAME_FONT_SIZE	= "matrixNameFontSize";
	private static final String KEY_MATRIX_VIEW_IGNORE_ASPECT_RATIO = "matrixIgnoreAspectRatio";

	/**
	 * The stored name is "disableNewTlsPlus". Its value is saved as a decimal string, not as an
	 * int preference.
	 */
	private static final String KEY_DISABLE_NEWER_TLS11PLUS	= "disableNewTlsPlus";
	private static final String KEY_AUTOSTART_GUI			= "autostartGui";
	private static final String KEY_DETAIL_VIEW_AUTO_SEQUENCE = "detailViewAutoSequence";
	private static final String KEY_MATRIX_VIEW_AUTO_SEQUENCE = "matrixViewAutoSequence";

	public static final String	LAST_CHANGE_LOG_SEEN_OVERRIDE = "override";



	/**
	 * Each constant is saved under its name via toString and read back with valueOf. If a constant
	 * is renamed, a value stored under the old name throws IllegalArgumentException on load.
	 */
	public enum START_ACTIVITY
	{
		GALLERY_VIEW,
		MATRIX_VIEW,
		RECORD_VIEW,
		BACKGROUND_AUDIO_VIEW,
	}

	/**
	 * Each instance field mirrors one preference key. loadFromSharedPreferences and
	 * saveToSharedPreferences must handle the same set of fields, and only the fields named in the
	 * XML methods travel with the transferable settings.
	 */
	String			_strUrlWebCam;
	String			_strType;
	String			_strTypeWebCam;
	String			_strUrl;
	String			_strUsername;
	String			_strPassword;
	String			_strPortOverrides;
	String			_strWakeOnLanInfo;
	int				_iWidgetFreq;
	int				_iWidgetCellularFreq;
	int				_iLastPosition;
	String			_strLastSetName;
	String			_strSnapshotDir;
	String			_strExportPaths;
	START_ACTIVITY	_startActivity;
	boolean			_bEnableAutoScreenOrientation;
	boolean			_bHidePtzMessages;
	boolean			_bAutoHideControls;
	boolean			_bAutoHideCameraInfo;
	boolean			_bForceFullBrightness;
	int				_iUserAgent;
	String			_strLastChangeLogSeen;
	int				_iWidgetNameLocation;
	boolean			_bRecordMode;
	boolean			_bRecordModeStartInMatrix;
	/**
	 * The app password is held here in decoded form. It is encoded with encodeVar only when it is
	 * written to preferences.
	 */
	String			_strAppPassword;
	int				_iAppPasswordTimeoutMillis;
	boolean			_bShowStatusBarGallery;
	boolean			_bShowStatusBarMatrix;
	boolean			_bShowStatusBarDetail;
	boolean			_bWidgetRoaming;
	int				_iConnectTimeoutSec;
	int				_iDimDisplayPercent;
	int				_iAutoSequenceSec;
	boolean			_bDisableNetworkCheck;
	String			_strConnLossSound;
	String			_strMotionDetectionSound;
	boolean			_bShowChangeLog;
	boolean			_bUseNewerQseeCode;
	boolean			_bShowWidgetTimestamp;
	boolean			_bForceResetConnection;
	boolean			_bDisablePtzGestures;
	int				_iBackgroundAudioMode;
	boolean			_bEnablePublicCams;
	boolean			_bEnablePublicTlCams;
	String			_strLastRunVersion;
	boolean			_bEnableWebServer;
	String			_strWebServerIp;
	/**
	 * When no port is stored, this is filled from IpCamWebServerSingleton.getRandomPort on every
	 * load until a save persists it.
	 */
	int				_iWebServerPort;
	String			_strWebServerViewerName;
	String			_strWebServerViewerPwd;
	String			_strWebServerAdminName;
	String			_strWebServerAdminPwd;
	boolean			_bWebServerUseSsl;
	boolean			_bShowWidgetCameraName;
	boolean			_bDetailViewAutoSequence;
	boolean			_bMatrixViewAutoSequence;
	int				_iMatrixNameFontSize;
	boolean			_bMatrixViewIgnoreAspectRatio;
	int				_iMatrixViewColumns;
	/**
	 * This is an int rather than a boolean because it is parsed from a stored string with a
	 * fallback of 1. The first-run default string is "1" or "0" depending on whether a last-run
	 * version exists.
	 */
	int				_iDisableNewerTls11Plus;
	boolean			_bAutostartGui;



	/**
	 * This is the snapshot from the most recent saveToSharedPreferences in this process. It is
	 * null until the first save, and clone access to it is synchronized on Settings.class.
	 */
	static Settings	g_lastSettings;
	/**
	 * This is a one-shot override for getStartActivity. The first read clears it.
	 */
	static START_ACTIVITY	_tempLastActivity;

	public static boolean	g_isAzRetrieved;
	/**
	 * These Boolean caches use null to mean "not computed yet". Once one is set, the helper that
	 * owns it returns the stored value for the rest of the process.
	 */
	static Boolean			g_isAz;
	static Boolean			g_isAm;
	static Boolean			g_isSg;
	static Boolean			g_ll;

	/**
	 * These directory paths are computed lazily by getDefaultSnapshotDir and
	 * getDefaultSettingsDir. They stay null until the app's internal files directory resolves.
	 */
	static String		_strDefaultSnapshotDir=null;
	static String		_strDefaultSettingsDir=null;

	/**
	 * Fills every field from prefs, using a default for each missing key. Several defaults depend
	 * on values read earlier, chiefly _strLastRunVersion and _strLastChangeLogSeen, so the order
	 * of these reads matters.
	 */
	protected void loadFromSharedPreferences(SharedPreferences prefs)
	{
		_strType = prefs.getString(KEY_TYPE, " ONVIF Camera"); // note the leading space in the onvif type string
		_strUrl = prefs.getString(KEY_URL, null);
		_strUsername = prefs.getString(KEY_USERNAME, null);
		_strPassword = prefs.getString(KEY_PASSWORD, null);
		_strPortOverrides = prefs.getString(KEY_PORTOVERRIDES, "");
		_strWakeOnLanInfo = prefs.getString(KEY_WAKEONLAN, "");
		_iWidgetFreq = prefs.getInt(KEY_WIDGET_FREQ, 300);
		_iWidgetCellularFreq = prefs.getInt(KEY_WIDGET_CELLULAR_FREQ, 900);
		_iLastPosition = prefs.getInt(KEY_LAST_POSITION, 0);
		_strLastSetName = prefs.getString(KEY_LAST_SET_NAME, null);
		_strSnapshotDir = prefs.getString(KEY_SNAPSHOT_DIR, null);
		_strExportPaths = prefs.getString(KEY_EXPORT_PATHS, "");
		_bEnableAutoScreenOrientation = prefs.getBoolean(KEY_ENABLE_AUTO_SCREEN_ORIENTATION, true);
		_bHidePtzMessages = prefs.getBoolean(KEY_HIDE_PTZ_MESSAGES, false);
		_bAutoHideControls = prefs.getBoolean(KEY_AUTO_HIDE_CONTROLS, true);
		_bAutoHideCameraInfo = prefs.getBoolean(KEY_AUTO_HIDE_CAMERA_INFO, false);
		_bForceFullBrightness = prefs.getBoolean(KEY_FORCE_FULL_BRIGHTNESS, false);
		_iUserAgent = prefs.getInt(KEY_USER_AGENT, 6);
		_strTypeWebCam = prefs.getString(KEY_TYPE_WEBCAM, null);
		_strUrlWebCam = prefs.getString(KEY_URL_WEBCAM, null);

		// A missing webcam type means these prefs predate the separate webcam fields. The type
		// falls back to DEFAULT_WEBCAM_TYPE, unless the stored camera type's provider reports
		// IS_WEBCAM. In that case the stored type moves into the webcam slot and the camera
		// type is cleared.
		if ( _strTypeWebCam == null )
		{
			// The default is assigned first, so the migration check below only needs to override
			// it when the old camera type was a webcam.
			_strTypeWebCam = DEFAULT_WEBCAM_TYPE;

			if ( _strType != null )
			{
				// An unknown type returns no provider and leaves the camera type in place.
				CameraProviderInterface camProvider = CameraFactory.getSingleton().getProvider(_strType);
				if ( camProvider != null && camProvider.hasCapability(CameraCapability.IS_WEBCAM) )
				{
					_strTypeWebCam = _strType;
					_strType = null;
				}
			}
		}

		_strLastChangeLogSeen = prefs.getString(KEY_LAST_CHANGE_LOG_SEEN, null);
		_iWidgetNameLocation = prefs.getInt(KEY_WIDGET_NAME_LOCATION, 4);
		_bRecordMode = prefs.getBoolean(KEY_RECORD_MODE, false);
		_bRecordModeStartInMatrix = prefs.getBoolean(KEY_RECORD_MODE_START_IN_MATRIX, false);

		// The app password is stored encoded, and s1 keeps the raw stored text for the comparison
		// below.
		String s1=prefs.getString(KEY_APP_PASSWORD, null);
		String s2=EncodingUtils.decodeVar(s1);

		_strAppPassword = s2;

		// If decodeVar returns the stored text unchanged, the value is discarded. The app password
		// is therefore only taken from text that decoding actually transformed.
		if ( StringUtils.equals(s1, s2) )
			_strAppPassword = null;

		_iAppPasswordTimeoutMillis = prefs.getInt(KEY_APP_PASSWORD_TIMEOUT_MILLIS, 0);

		_bShowStatusBarGallery = prefs.getBoolean(KEY_SHOW_STATUS_BAR_GALLERY, false);
		_bShowStatusBarMatrix = prefs.getBoolean(KEY_SHOW_STATUS_BAR_MATRIX, false);
		_bShowStatusBarDetail = prefs.getBoolean(KEY_SHOW_STATUS_BAR_DETAIL, false);
		_bWidgetRoaming = prefs.getBoolean(KEY_WIDGET_ROAMING, false);
		_iConnectTimeoutSec = prefs.getInt(KEY_CONNECT_TIMEOUT_SEC, 15);
		_iDimDisplayPercent = prefs.getInt(KEY_DIM_DISPLAY_PERCENT, 0);
		_iAutoSequenceSec = prefs.getInt(KEY_AUTO_SEQUENCE_SEC, 10);
		_bDisableNetworkCheck = prefs.getBoolean(KEY_DISABLE_NETWORK_CHECK, false);
		_strConnLossSound = prefs.getString(KEY_CONN_LOSS_SOUND, null);
		// The sentinel default resolves to the system notification sound in
		// getMotionDetectionSound. The connection-loss sound defaults to null instead.
		_strMotionDetectionSound = prefs.getString(KEY_MOTION_DETECTION_SOUND, DEFAULT_SOUND_VALUE);
		_bShowChangeLog = prefs.getBoolean(KEY_SHOW_CHANGE_LOG, true);
		// With no stored choice, this flag defaults to true only when no change-log version has
		// ever been recorded.
		_bUseNewerQseeCode = prefs.getBoolean(KEY_USE_NEWER_QSEE_CODE, _strLastChangeLogSeen == null);
		_bShowWidgetTimestamp = prefs.getBoolean(KEY_SHOW_WIDGET_TIMESTAMP, true);
		_bShowWidgetCameraName = prefs.getBoolean(KEY_SHOW_WIDGET_CAMERA_NAME, false);
		_bForceResetConnection = prefs.getBoolean(KEY_FORCE_RESET_CONNECTION, true);
		_bDisablePtzGestures = prefs.getBoolean(KEY_DISABLE_PTZ_GESTURES, false);
		_iBackgroundAudioMode = prefs.getInt(KEY_BACKGROUND_AUDIO_MODE, 0);
		_strLastRunVersion = prefs.getString(KEY_LAST_RUN_VERSION, null);

		// The value is stored as the string "1" or "0". With nothing stored, it defaults to "1"
		// when a last-run version exists and to "0" otherwise. For example, prefs with
		// _strLastRunVersion set and no key give true.
		String strEnablePublicCams = prefs.getString(KEY_ENABLE_PUBLIC_CAMS, null);
		if ( strEnablePublicCams == null )
			strEnablePublicCams = ( this._strLastRunVersion != null ) ? "1" : "0";
		_bEnablePublicCams = StringUtils.equals(strEnablePublicCams, "1");

		String strEnablePublicTlCams = prefs.getString(KEY_ENABLE_PUBLIC_TL_CAMS, null);
		if ( strEnablePublicTlCams == null )
			strEnablePublicTlCams = ( this._strLastRunVersion != null ) ? "1" : "0";
		_bEnablePublicTlCams = StringUtils.equals(strEnablePublicTlCams, "1");

		strEnablePublicTlCams = prefs.getString(KEY_ENABLE_PUBLIC_TL_CAMS, null);
		if ( strEnablePublicTlCams == null )
			strEnablePublicTlCams = ( this._strLastRunVersion != null ) ? "1" : "0";
		_bEnablePublicTlCams = StringUtils.equals(strEnablePublicTlCams, "1");

		_bEnableWebServer		= prefs.getBoolean(KEY_ENABLE_WEBSERVER, true);
		_strWebServerIp			= prefs.getString(KEY_WEBSERVER_IP, "");
		// A fresh random port is drawn on each load while none is stored. Only
		// saveToSharedPreferences fixes it.
		_iWebServerPort			= prefs.getInt(KEY_WEBSERVER_PORT, IpCamWebServerSingleton.getRandomPort());
		_strWebServerViewerName = EncodingUtils.decodeVar(prefs.getString(KEY_WEBSERVER_VIEWER_NAME, "viewer"));
		_strWebServerViewerPwd	= EncodingUtils.decodeVar(prefs.getString(KEY_WEBSERVER_VIEWER_PWD, null));
		
		// When no viewer password is stored, one is generated as a six-character decimal string.
		// For example, nextInt giving 1234567 yields 1334567, which is cut to "133456". Like the
		// port, it is only persisted by a later save.
		if ( _strWebServerViewerPwd == null )
		{
			Random rnd = new SecureRandom();
			_strWebServerViewerPwd = Integer.toString(100000+(Math.abs(rnd.nextInt())));

			_strWebServerViewerPwd = _strWebServerViewerPwd.substring(0, 6);
		}

		_strWebServerAdminName	= EncodingUtils.decodeVar(prefs.getString(KEY_WEBSERVER_ADMIN_NAME, "admin"));
		_strWebServerAdminPwd	= EncodingUtils.decodeVar(prefs.getString(KEY_WEBSERVER_ADMIN_PWD, null));
		
		// The admin password is generated the same way as the viewer password, from its own
		// SecureRandom draw.
		if ( _strWebServerAdminPwd == null )
		{
			Random rnd = new SecureRandom();
			_strWebServerAdminPwd = Integer.toString(100000+(Math.abs(rnd.nextInt())));

			_strWebServerAdminPwd = _strWebServerAdminPwd.substring(0, 6);
		}

		_bWebServerUseSsl		= prefs.getBoolean(KEY_WEBSERVER_USE_SSL, false);

		// -1 is the "not set" default. Any other value is whatever the user last chose.
		_iMatrixNameFontSize	= prefs.getInt(KEY_MATRIX_NAME_FONT_SIZE, -1);
		_bMatrixViewIgnoreAspectRatio = prefs.getBoolean(KEY_MATRIX_VIEW_IGNORE_ASPECT_RATIO, false);
		_iMatrixViewColumns		= prefs.getInt(KEY_MATRIX_VIEW_COLUMNS, 0);

		// The value is stored as a decimal string. With nothing stored, it defaults to "1" when a
		// last-run version exists and to "0" otherwise, and toint falls back to 1.
		String strDisableNewTlsPlus = prefs.getString(KEY_DISABLE_NEWER_TLS11PLUS, null);
		if ( strDisableNewTlsPlus == null )
			strDisableNewTlsPlus = ( this._strLastRunVersion != null ) ? "1" : "0";
		_iDisableNewerTls11Plus = StringUtils.toint(strDisableNewTlsPlus, 1);

		_bAutostartGui = prefs.getBoolean(KEY_AUTOSTART_GUI, false);

		_bDetailViewAutoSequence = prefs.getBoolean(KEY_DETAIL_VIEW_AUTO_SEQUENCE, false);
		_bMatrixViewAutoSequence = prefs.getBoolean(KEY_MATRIX_VIEW_AUTO_SEQUENCE, false);

		// valueOf needs the exact constant name. GALLERY_VIEW's name is the default when nothing
		// is stored.
		_startActivity = START_ACTIVITY.valueOf(prefs.getString(KEY_START_ACTIVITY, START_ACTIVITY.GALLERY_VIEW.toString()));
	}



	/**
	 * Returns the cached object itself, not a clone. Changes made through it alter what later
	 * createFromSharedPreferences calls copy, and the result is null before the first save.
	 */
	public static Settings getCachedSharedPreferences()
	{
		return g_lastSettings;
	}



	/**
	 * Once any save has happened, this returns a private clone of the cached snapshot and ignores
	 * prefs entirely. Otherwise it builds a new object from prefs, which is also what happens if
	 * the clone fails.
	 */
	public static Settings createFromSharedPreferences(SharedPreferences prefs)
	{
		if ( g_lastSettings != null )
		{
			synchronized(Settings.class)
			{
				Settings lastSettings = null;

				try
				{
					// Cloning inside the lock means a concurrent save cannot swap g_lastSettings
					// in the middle of the copy.
					lastSettings = (Settings) g_lastSettings.clone();
				}
				catch ( CloneNotSupportedException e )
				{
					e.printStackTrace();
				}

				if ( lastSettings != null )
					return lastSettings;
			}
		}

		// This path runs before the first save in the process, and also after a failed clone.
		Settings settings = new Settings();
		settings.loadFromSharedPreferences(prefs);
		return settings;
	}



	/**
	 * Checks the raw stored keys rather than a loaded object, so it is unaffected by the cache.
	 * Both values must exist, but either may be empty.
	 */
	public static boolean isUsernamePasswordSetup(SharedPreferences prefs)
	{
		String username = prefs.getString(KEY_USERNAME, null);
		String password = prefs.getString(KEY_PASSWORD, null);

		return username != null && password != null;
	}



	/**
	 * Writes every field under its key and commits. The clone cached afterwards becomes the source
	 * for createFromSharedPreferences, so an object that is never saved is never seen by later
	 * callers.
	 */
	public void saveToSharedPreferences(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_TYPE, _strType);
		editor.putString(KEY_URL, _strUrl);
		editor.putString(KEY_USERNAME, _strUsername);
		editor.putString(KEY_PASSWORD, _strPassword);
		editor.putString(KEY_PORTOVERRIDES, _strPortOverrides);
		editor.putString(KEY_WAKEONLAN, _strWakeOnLanInfo);
		editor.putInt(KEY_WIDGET_FREQ, _iWidgetFreq);
		editor.putInt(KEY_WIDGET_CELLULAR_FREQ, _iWidgetCellularFreq);
		editor.putInt(KEY_LAST_POSITION, _iLastPosition);
		editor.putString(KEY_LAST_SET_NAME, _strLastSetName);
		editor.putString(KEY_SNAPSHOT_DIR, _strSnapshotDir);
		editor.putString(KEY_EXPORT_PATHS, _strExportPaths);
		// _startActivity has to be non-null here, because toString is called on it.
		editor.putString(KEY_START_ACTIVITY, _startActivity.toString());
		editor.putBoolean(KEY_ENABLE_AUTO_SCREEN_ORIENTATION, _bEnableAutoScreenOrientation);
		editor.putBoolean(KEY_HIDE_PTZ_MESSAGES, _bHidePtzMessages);
		editor.putBoolean(KEY_AUTO_HIDE_CONTROLS, _bAutoHideControls);
		editor.putBoolean(KEY_AUTO_HIDE_CAMERA_INFO, _bAutoHideCameraInfo);
		editor.putBoolean(KEY_FORCE_FULL_BRIGHTNESS, _bForceFullBrightness);
		editor.putInt(KEY_USER_AGENT, _iUserAgent);
		editor.putString(KEY_TYPE_WEBCAM, _strTypeWebCam);
		editor.putString(KEY_URL_WEBCAM, _strUrlWebCam);
		editor.putString(KEY_LAST_CHANGE_LOG_SEEN, _strLastChangeLogSeen);
		editor.putInt(KEY_WIDGET_NAME_LOCATION, _iWidgetNameLocation);
		editor.putBoolean(KEY_RECORD_MODE, _bRecordMode);
		editor.putBoolean(KEY_RECORD_MODE_START_IN_MATRIX, _bRecordModeStartInMatrix);
		// This is encoded with encodeVar so that the decode-and-compare check in
		// loadFromSharedPreferences accepts it on the next load.
		editor.putString(KEY_APP_PASSWORD, EncodingUtils.encodeVar(_strAppPassword));
		editor.putInt(KEY_APP_PASSWORD_TIMEOUT_MILLIS, _iAppPasswordTimeoutMillis);
		editor.putBoolean(KEY_SHOW_STATUS_BAR_GALLERY, _bShowStatusBarGallery);
		editor.putBoolean(KEY_SHOW_STATUS_BAR_MATRIX, _bShowStatusBarMatrix);
		editor.putBoolean(KEY_SHOW_STATUS_BAR_DETAIL, _bShowStatusBarDetail);
		editor.putBoolean(KEY_WIDGET_ROAMING, _bWidgetRoaming);
		editor.putInt(KEY_CONNECT_TIMEOUT_SEC, _iConnectTimeoutSec);
		editor.putInt(KEY_DIM_DISPLAY_PERCENT, _iDimDisplayPercent);
		editor.putInt(KEY_AUTO_SEQUENCE_SEC, _iAutoSequenceSec);
		editor.putBoolean(KEY_DISABLE_NETWORK_CHECK, _bDisableNetworkCheck);
		editor.putString(KEY_CONN_LOSS_SOUND, _strConnLossSound);
		editor.putString(KEY_MOTION_DETECTION_SOUND, _strMotionDetectionSound);
		editor.putBoolean(KEY_SHOW_CHANGE_LOG, _bShowChangeLog);
		editor.putBoolean(KEY_USE_NEWER_QSEE_CODE, _bUseNewerQseeCode);
		editor.putBoolean(KEY_SHOW_WIDGET_TIMESTAMP, _bShowWidgetTimestamp);
		editor.putBoolean(KEY_SHOW_WIDGET_CAMERA_NAME, _bShowWidgetCameraName);
		editor.putBoolean(KEY_FORCE_RESET_CONNECTION, _bForceResetConnection);
		editor.putBoolean(KEY_DISABLE_PTZ_GESTURES, _bDisablePtzGestures);
		editor.putInt(KEY_BACKGROUND_AUDIO_MODE, _iBackgroundAudioMode);
		editor.putString(KEY_LAST_RUN_VERSION, _strLastRunVersion);
		// Written as "1" or "0" strings because the loader parses these two keys as strings, not
		// as booleans.
		editor.putString(KEY_ENABLE_PUBLIC_CAMS, _bEnablePublicCams ? "1" : "0");
		editor.putString(KEY_ENABLE_PUBLIC_TL_CAMS, _bEnablePublicTlCams ? "1" : "0");

		editor.putBoolean(KEY_ENABLE_WEBSERVER, _bEnableWebServer);
		editor.putString(KEY_WEBSERVER_IP, _strWebServerIp);
		editor.putInt(KEY_WEBSERVER_PORT, _iWebServerPort);
		editor.putString(KEY_WEBSERVER_VIEWER_NAME, EncodingUtils.encodeVar(_strWebServerViewerName));
		editor.putString(KEY_WEBSERVER_VIEWER_PWD, EncodingUtils.encodeVar(_strWebServerViewerPwd));
		editor.putString(KEY_WEBSERVER_ADMIN_NAME, EncodingUtils.encodeVar(_strWebServerAdminName));
		editor.putString(KEY_WEBSERVER_ADMIN_PWD, EncodingUtils.encodeVar(_strWebServerAdminPwd));
		editor.putBoolean(KEY_WEBSERVER_USE_SSL, _bWebServerUseSsl);

		editor.putInt(KEY_MATRIX_NAME_FONT_SIZE, _iMatrixNameFontSize);
		editor.putBoolean(KEY_MATRIX_VIEW_IGNORE_ASPECT_RATIO, _bMatrixViewIgnoreAspectRatio);
		editor.putInt(KEY_MATRIX_VIEW_COLUMNS, _iMatrixViewColumns);

		// Stored as a string to match the getString read in loadFromSharedPreferences.
		editor.putString(KEY_DISABLE_NEWER_TLS11PLUS, Integer.toString(_iDisableNewerTls11Plus));
		editor.putBoolean(KEY_AUTOSTART_GUI, _bAutostartGui);
		editor.putBoolean(KEY_DETAIL_VIEW_AUTO_SEQUENCE, _bDetailViewAutoSequence);
		editor.putBoolean(KEY_MATRIX_VIEW_AUTO_SEQUENCE, _bMatrixViewAutoSequence);

		// commit is synchronous, so the preferences are on disk before the in-memory cache below
		// is replaced.
		editor.commit();

		synchronized(Settings.class)
		{
			try
			{
				// A clone is cached so that later changes to this object do not leak into the
				// snapshot.
				g_lastSettings = (Settings) this.clone();
			}
			catch ( CloneNotSupportedException e )
			{
				e.printStackTrace();
			}
		}
	}



	static final String	UNKNOWN_VERSION	= "?";



	public String getType()
	{
		return _strType;
	}



	public void setType(String strType)
	{
		_strType = strType;
	}



	public String getUrl()
	{
		return _strUrl;
	}



	public void setUrl(String strUrl)
	{
		_strUrl = strUrl;
	}



	public String getUsername()
	{
		return _strUsername;
	}



	public void setUsername(String strUsername)
	{
		_strUsername = strUsername;
	}



	public String getPassword()
	{
		return _strPassword;
	}



	public void setPassword(String strPassword)
	{
		_strPassword = strPassword;
	}



	public String getPortOverrides()
	{
		return _strPortOverrides;
	}



	public void setPortOverrides(String strPortOverrides)
	{
		_strPortOverrides = strPortOverrides;
	}



	public String getWakeOnLanInfo()
	{
		return _strWakeOnLanInfo;
	}



	public void setWakeOnLanInfo(String strWakeOnLanInfo)
	{
		_strWakeOnLanInfo = strWakeOnLanInfo;
	}



	public int getWidgetFreq()
	{
		return _iWidgetFreq;
	}



	public void setWidgetFreq(int widgetFreq)
	{
		_iWidgetFreq = widgetFreq;
	}



	public int getWidgetCellularFreq()
	{
		return _iWidgetCellularFreq;
	}



	public void setWidgetCellularFreq(int widgetFreq)
	{
		_iWidgetCellularFreq = widgetFreq;
	}



	public int getLastPosition()
	{
		return _iLastPosition;
	}



	public void setLastPosition(int lastPosition)
	{
		// Negative positions are clamped to 0. For example, -3 is stored as 0 and 7 stays 7.
		_iLastPosition = (lastPosition>=0) ? lastPosition : 0;
	}



	public String getLastSetName()
	{
		return _strLastSetName;
	}



	public void setLastSetName(String strLastSetName)
	{
		_strLastSetName = strLastSetName;
	}



	/**
	 * A stored null means "use the default". The default is computed from the app's internal files
	 * directory and may itself be null.
	 */
	public String getSnapshotDir(Context ctx)
	{
		if ( _strSnapshotDir == null )
			return getDefaultSnapshotDir(ctx);

		return _strSnapshotDir;
	}



	public void setSnapshotDir(String snapshotDir)
	{
		_strSnapshotDir = snapshotDir;
	}



	/**
	 * Splits on the exact ", " separator written by setExportPaths. Only entries that name an
	 * existing regular file are kept. An empty string yields one empty piece, which is skipped, so
	 * the result is an empty list.
	 */
	public static List<String> getExportPaths(String exportPaths)
	{
		List<String>			pathList		= new ArrayList<String>();
		String[]	splits=exportPaths.split(", ");

		for ( String s : splits )
		{
			if ( s != null && s.length() > 0 )
			{
				File file = new File(s);
				// Missing files and directories are dropped silently, so the result can be shorter
				// than the stored list.
				if ( file.exists() && file.isFile() )
					pathList.add(s);
			}
		}

		return pathList;
	}



	public List<String> getExportPaths()
	{
		return getExportPaths(_strExportPaths);
	}



	/**
	 * Every path, including the last one, is followed by ", ". For example, ["/a.xml", "/b.xml"]
	 * becomes "/a.xml, /b.xml, ", and String.split drops the trailing empty piece when reading.
	 */
	public void setExportPaths(List<String> list)
	{
		StringBuilder exportPaths = new StringBuilder();

		for (String path : list)
		{
			exportPaths.append(path);
			exportPaths.append(", ");
		}

		_strExportPaths = exportPaths.toString();
	}



	public boolean getEnableAutoScreenOrientation()
	{
		return _bEnableAutoScreenOrientation;
	}



	public void setEnableAutoScreenOrientation(boolean enableAutoScreenOrientation)
	{
		_bEnableAutoScreenOrientation = enableAutoScreenOrientation;
	}



	public boolean getHidePtzMessages()
	{
		return _bHidePtzMessages;
	}



	public void setHidePtzMessages(boolean hidePtzMessages)
	{
		_bHidePtzMessages = hidePtzMessages;
	}



	public boolean getAutoHideControls()
	{
		return _bAutoHideControls;
	}



	public void setAutoHideControls(boolean autoHideControls)
	{
		_bAutoHideControls = autoHideControls;
	}



	public boolean getAutoHideCameraInfo()
	{
		return _bAutoHideCameraInfo;
	}



	public void setAutoHideCameraInfo(boolean autoHideCameraInfo)
	{
		_bAutoHideCameraInfo = autoHideCameraInfo;
	}



	public boolean getForceFullBrightness()
	{
		return _bForceFullBrightness;
	}



	public void setForceFullBrightness(boolean forceFullBrightness)
	{
		_bForceFullBrightness = forceFullBrightness;
	}



	public int getUserAgent()
	{
		return _iUserAgent;
	}



	public void setUserAgent(int userAgent)
	{
		_iUserAgent = userAgent;
	}



	public String getTypeWebCam()
	{
		return _strTypeWebCam;
	}



	public void setTypeWebCam(String typeWebCam)
	{
		_strTypeWebCam = typeWebCam;
	}



	public String getUrlWebCam()
	{
		return _strUrlWebCam;
	}



	public void setUrlWebCam(String urlWebCam)
	{
		_strUrlWebCam = urlWebCam;
	}



	public String getLastChangeLogSeen()
	{
		return _strLastChangeLogSeen;
	}



	public void setLastChangeLogSeen(String lastChangeLogSeen)
	{
		_strLastChangeLogSeen = lastChangeLogSeen;
	}



	public int getWidgetNameLocation()
	{
		return _iWidgetNameLocation;
	}



	public void setWidgetNameLocation(int widgetNameLocation)
	{
		_iWidgetNameLocation = widgetNameLocation;
	}



	/**
	 * Returns the time at which this method first ran for the current version name, stored as an
	 * entry per version. A failed version lookup makes the key use "?", so every such run shares
	 * one entry.
	 */
	public static long getVersionInstallMillis(Context context)
	{
		long millis=0;

		SharedPreferences prefs = context.getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		String strKey = "installMillis_" + getVersionNumber(context);

		millis = prefs.getLong(strKey, 0);

		// 0 means no entry yet. The current time is recorded and committed, so later calls for the
		// same version return this first value.
		if ( millis == 0 )
		{
			millis = System.currentTimeMillis();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(strKey, millis);
			editor.commit();
		}

		return millis;
	}



	/**
	 * The choice goes in priority order: record mode always wins, then a pending one-shot
	 * activity, then the stored preference.
	 */
	public START_ACTIVITY getStartActivity()
	{
		if ( _bRecordMode )
			return START_ACTIVITY.RECORD_VIEW;

		// The one-shot value is read and then cleared, so only the first call after
		// setTempLastActivity sees it. The field is static, so that call may come from any
		// Settings instance.
		START_ACTIVITY a = _tempLastActivity;
		if ( a != null )
		{
			_tempLastActivity = null;
			return a;
		}

		return _startActivity;
	}



	/**
	 * RECORD_VIEW is never stored. Record view is reached only through the record-mode flag, which
	 * getStartActivity checks first.
	 */
	public void setStartActivity(START_ACTIVITY activity)
	{
		if ( activity != START_ACTIVITY.RECORD_VIEW )
			_startActivity = activity;
	}



	public boolean getRecordMode()
	{
		return _bRecordMode;
	}



	public void setRecordMode(boolean recordMode)
	{
		_bRecordMode = recordMode;
	}

	public boolean getRecordModeStartInMatrix()
	{
		return _bRecordModeStartInMatrix;
	}

	public void setRecordModeStartInMatrix(boolean bStartInMatrix)
	{
		_bRecordModeStartInMatrix = bStartInMatrix;
	}



	public String getAppPassword()
	{
		return _strAppPassword;
	}



	/**
	 * Surrounding whitespace is trimmed. null is kept as null, and loading treats that as no
	 * password.
	 */
	public void setAppPassword(String strAppPassword)
	{
		if ( strAppPassword != null )
			strAppPassword = strAppPassword.trim();

		_strAppPassword = strAppPassword;
	}



	public int getAppPasswordTimeoutMillis()
	{
		return _iAppPasswordTimeoutMillis;
	}



	public void setAppPasswordTimeoutMillis(int iAppPasswordTimeoutMillis)
	{
		_iAppPasswordTimeoutMillis = iAppPasswordTimeoutMillis;
	}



	public boolean getShowStatusBarGallery()
	{
		return _bShowStatusBarGallery;
	}



	public void setShowStatusBarGallery(boolean showStatusBarGallery)
	{
		_bShowStatusBarGallery = showStatusBarGallery;
	}



	public boolean getShowStatusBarMatrix()
	{
		return _bShowStatusBarMatrix;
	}



	public void setShowStatusBarMatrix(boolean showStatusBarMatrix)
	{
		_bShowStatusBarMatrix = showStatusBarMatrix;
	}



	public boolean getShowStatusBarDetail()
	{
		return _bShowStatusBarDetail;
	}



	public void setShowStatusBarDetail(boolean showStatusBarDetail)
	{
		_bShowStatusBarDetail = showStatusBarDetail;
	}



	public boolean getWidgetRoaming()
	{
		return _bWidgetRoaming;
	}



	public void setWidgetRoaming(boolean widgetRoaming)
	{
		_bWidgetRoaming = widgetRoaming;
	}



	public int getConnectTimeoutSec()
	{
		return _iConnectTimeoutSec;
	}



	public void setConnectTimeoutSec(int connectTimeoutSec)
	{
		this._iConnectTimeoutSec = connectTimeoutSec;
	}



	public int getDimDisplayPercent()
	{
		return this._iDimDisplayPercent;
	}



	public void setDimDisplayPercent(int dimDisplayPercent)
	{
		_iDimDisplayPercent = dimDisplayPercent;
	}



	/**
	 * This is the app-wide "current" settings object. It is independent of the g_lastSettings save
	 * cache, and this class never sets it.
	 */
	static Settings	g_webCamSettings;



	public static void setCurrentSettings(Settings settings)
	{
		g_webCamSettings = settings;
	}



	public static Settings getCurrentSettings()
	{
		return g_webCamSettings;
	}



	public int getAutoSequenceSec()
	{
		return _iAutoSequenceSec;
	}



	public void setAutoSequenceSec(int autoSequenceSec)
	{
		_iAutoSequenceSec = autoSequenceSec;
	}



	public boolean getDisableNetworkCheck()
	{
		return _bDisableNetworkCheck;
	}



	public void setDisableNetworkCheck(boolean disableNetworkCheck)
	{
		_bDisableNetworkCheck = disableNetworkCheck;
	}



	/**
	 * Turns a stored sound value into a URI string. Both the system notification URI and the
	 * sentinel resolve to the device's default notification sound, or to null if there is none.
	 * Any other value, including "", is returned unchanged.
	 */
	static String getSoundWithDefaultCheck(String strUri, Context ctx)
	{
		// The system notification URI is normalised to the sentinel first, so that both forms go
		// through the lookup below.
		if ( "content://settings/system/notification_sound".equals(strUri) )
			strUri = DEFAULT_SOUND_VALUE;

		if ( DEFAULT_SOUND_VALUE.equals(strUri) )
		{
			// This is cleared before the lookup, so a missing default sound gives null rather than
			// the sentinel text.
			strUri = null;

			Uri defaultUri = SoundUtils.getDefaultNotificationSound(ctx);
			if ( defaultUri != null )
				strUri = defaultUri.toString();
		}

		return strUri;
	}



	public String getConnLossSound(Context ctx)
	{
		return getSoundWithDefaultCheck(_strConnLossSound, ctx);
	}



	/**
	 * null is stored as "". getSoundWithDefaultCheck passes "" through unchanged, whereas the
	 * sentinel is resolved to the default sound.
	 */
	public void setConnLossSound(String soundUri)
	{
		if ( soundUri == null )
			soundUri = "";

		_strConnLossSound = soundUri;
	}



	/**
	 * This sentinel stands for the system default notification sound. It is stored in preferences
	 * and in the XML export, and it is only resolved to a real URI when read.
	 */
	private static final String	DEFAULT_SOUND_VALUE	= "***Default***";



	public String getMotionDetectionSound(Context ctx)
	{
		return getSoundWithDefaultCheck(_strMotionDetectionSound, ctx);
	}



	/**
	 * Same rule as the connection-loss sound: null becomes "".
	 */
	public void setMotionDetectionSound(String soundUri)
	{
		if ( soundUri == null )
			soundUri = "";

		_strMotionDetectionSound = soundUri;
	}



	public boolean getShowChangeLog()
	{
		return _bShowChangeLog;
	}



	public void setShowChangeLog(boolean showChangeLog)
	{
		_bShowChangeLog = showChangeLog;
	}



	public boolean getUseNewerQseeCode()
	{
		return _bUseNewerQseeCode;
	}



	public void setUseNewerQseeCode(boolean useNewerQseeCode)
	{
		_bUseNewerQseeCode = useNewerQseeCode;
	}



	public boolean getShowWidgetTimestamp()
	{
		return _bShowWidgetTimestamp;
	}



	public void setShowWidgetTimestamp(boolean showWidgetTimestamp)
	{
		_bShowWidgetTimestamp = showWidgetTimestamp;
	}



	public boolean getShowWidgetCameraName()
	{
		return _bShowWidgetCameraName;
	}



	public void setShowWidgetCameraName(boolean showWidgetCameraName)
	{
		_bShowWidgetCameraName = showWidgetCameraName;
	}



	public boolean getForceResetConnection()
	{
		return _bForceResetConnection;
	}



	public void setForceResetConnection(boolean forceResetConnection)
	{
		_bForceResetConnection = forceResetConnection;
	}



	public boolean getDisablePtzGestures()
	{
		return _bDisablePtzGestures;
	}



	public void setDisablePtzGestures(boolean disablePtzGestures)
	{
		_bDisablePtzGestures = disablePtzGestures;
	}



	public int getBackgroundAudioMode()
	{
		return _iBackgroundAudioMode;
	}



	public void setBackgroundAudioMode(int iBackgroundAudioMode)
	{
		_iBackgroundAudioMode = iBackgroundAudioMode;
	}



	public String getLastRunVersion()
	{
		return _strLastRunVersion;
	}



	public void setLastRunVersion(String version)
	{
		_strLastRunVersion = version;
	}



	public boolean getEnablePublicCams()
	{
		return _bEnablePublicCams;
	}



	public void setEnablePublicCams(boolean enable)
	{
		_bEnablePublicCams = enable;
	}



	public boolean getEnablePublicTlCams()
	{
		return _bEnablePublicTlCams;
	}



	public void setEnablePublicTlCams(boolean enable)
	{
		_bEnablePublicTlCams = enable;
	}


	public boolean getEnableWebServer()
	{
		return _bEnableWebServer;
	}
	
	public void setEnableWebServer(boolean enableWebServer)
	{
		_bEnableWebServer = enableWebServer;
	}
	
	
	public void setWebServerIp(String ip)
	{
		_strWebServerIp = ip;
	}
	
	public String getWebServerIp()
	{
		return _strWebServerIp;
	}
	
	
	public void setWebServerPort(int port)
	{
		_iWebServerPort = port;
	}
	
	public int getWebServerPort()
	{
		return _iWebServerPort;
	}
	
	
	public String getWebServerViewerName()
	{
		return _strWebServerViewerName;
	}

	
	public void setWebServerViewerName(String strViewerName)
	{
		_strWebServerViewerName = strViewerName;
	}

	
	
	public String getWebServerViewerPwd()
	{
		return _strWebServerViewerPwd;
	}

	
	public void setWebServerViewerPwd(String strViewerPwd)
	{
		_strWebServerViewerPwd = strViewerPwd;
	}


	
	public String getWebServerAdminName()
	{
		return _strWebServerAdminName;
	}

	
	public void setWebServerAdminName(String value)
	{
		_strWebServerAdminName = value;
	}

	
	
	public String getWebServerAdminPwd()
	{
		return _strWebServerAdminPwd;
	}

	
	public void setWebServerAdminPwd(String value)
	{
		_strWebServerAdminPwd = value;
	}


	public boolean getWebServerUseSsl()
	{
		return _bWebServerUseSsl;
	}

	
	public void setWebServerUseSsl(boolean value)
	{
		_bWebServerUseSsl = value;
	}



	public int getMatrixNameFontSize()
	{
		return _iMatrixNameFontSize;
	}


	
	public void setMatrixNameFontSize(int matrixNameFontSize)
	{
		_iMatrixNameFontSize = matrixNameFontSize;
	}


	
	public boolean getMatrixViewIgnoreAspectRatio()
	{
		return _bMatrixViewIgnoreAspectRatio;
	}


	
	public void setMatrixViewIgnoreAspectRatio(boolean matrixViewIgnoreAspectRatio)
	{
		_bMatrixViewIgnoreAspectRatio = matrixViewIgnoreAspectRatio;
	}


	
	public int getMatrixViewColumns()
	{
		return _iMatrixViewColumns;
	}


	
	public void setMatrixViewColumns(int matrixViewColumns)
	{
		_iMatrixViewColumns = matrixViewColumns;
	}


	public int getDisableNewerTls11Plus()
	{
		return _iDisableNewerTls11Plus;
	}


	public void setDisableNewerTls11Plus(int disableNewerTls11Plus)
	{
		_iDisableNewerTls11Plus = disableNewerTls11Plus;
	}



	public boolean getAutostartGui()
	{
		return _bAutostartGui;
	}



	public void setAutostartGui(boolean autostartGui)
	{
		_bAutostartGui = autostartGui;
	}


	public boolean getDetailViewAutoSequence()
	{
		return _bDetailViewAutoSequence;
	}



	public void setDetailViewAutoSequence(boolean detailViewAutoSequence)
	{
		_bDetailViewAutoSequence = detailViewAutoSequence;
	}



	public boolean getMatrixViewAutoSequence()
	{
		return _bMatrixViewAutoSequence;
	}



	public void setMatrixViewAutoSequence(boolean matrixViewAutoSequence)
	{
		_bMatrixViewAutoSequence = matrixViewAutoSequence;
	}


	/**
	 * Writes one "<name>val</name>" line ending in CRLF. A null string is skipped entirely, so the
	 * loader finds no tag and keeps its current value. The value is written as is, without
	 * escaping.
	 */
	public static void appendXmlFragment(StringBuilder sb, String name, String val)
	{
		if ( val == null )
			return;

		sb.append("<");
		sb.append(name);
		sb.append(">");
		sb.append(val);
		sb.append("</");
		sb.append(name);
		sb.append(">\r\n");
	}



	/**
	 * Unlike the String overload, the primitive overloads always write a tag.
	 */
	public static void appendXmlFragment(StringBuilder sb, String name, int val)
	{
		sb.append("<");
		sb.append(name);
		sb.append(">");
		sb.append(val);
		sb.append("</");
		sb.append(name);
		sb.append(">\r\n");
	}



	public static void appendXmlFragment(StringBuilder sb, String name, boolean val)
	{
		sb.append("<");
		sb.append(name);
		sb.append(">");
		sb.append(val);
		sb.append("</");
		sb.append(name);
		sb.append(">\r\n");
	}


	public static void appendXmlFragment(StringBuilder sb, String name, float val)
	{
		sb.append("<");
		sb.append(name);
		sb.append(">");
		sb.append(val);
		sb.append("</");
		sb.append(name);
		sb.append(">\r\n");
	}



	/**
	 * Builds the portable subset of settings as one flat element. Camera type, URL and
	 * credentials, the app password, the last position and set name, and the start activity are
	 * all left out. Web server names and passwords are run through encodeVar, just as in
	 * preferences.
	 */
	public String saveTransferrableSettingsToXml()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<appsettings>\r\n");
		appendXmlFragment(sb, "widgetFreq", _iWidgetFreq);
		appendXmlFragment(sb, "widgetCellularFreq", _iWidgetCellularFreq);
		// A null snapshot directory produces no tag here, and the importer then keeps its own.
		appendXmlFragment(sb, "snapshotDir", _strSnapshotDir);
		appendXmlFragment(sb, "exportPaths", _strExportPaths);
		appendXmlFragment(sb, "enableAutoScreenOrientation", _bEnableAutoScreenOrientation);
		appendXmlFragment(sb, "hidePtzMessages", _bHidePtzMessages);
		appendXmlFragment(sb, "autoHideControls", _bAutoHideControls);
		appendXmlFragment(sb, "autoHideCameraInfo", _bAutoHideCameraInfo);
		appendXmlFragment(sb, "forceFullBrightness", _bForceFullBrightness);
		appendXmlFragment(sb, "userAgent", _iUserAgent);
		appendXmlFragment(sb, "widgetNameLocation", _iWidgetNameLocation);
		appendXmlFragment(sb, "appPasswordTimeoutMillis", _iAppPasswordTimeoutMillis);
		appendXmlFragment(sb, "showStatusBarGallery", _bShowStatusBarGallery);
		appendXmlFragment(sb, "showStatusBarMatrix", _bShowStatusBarMatrix);
		appendXmlFragment(sb, "showStatusBarDetail", _bShowStatusBarDetail);
		appendXmlFragment(sb, "widgetRoaming", _bWidgetRoaming);
		appendXmlFragment(sb, "connectTimeoutSec", _iConnectTimeoutSec);
		appendXmlFragment(sb, "dimDisplayPercent", _iDimDisplayPercent);
		appendXmlFragment(sb, "autoSequenceSec", _iAutoSequenceSec);
		appendXmlFragment(sb, "disableNetworkCheck", _bDisableNetworkCheck);
		appendXmlFragment(sb, "connLossSound", _strConnLossSound);
		appendXmlFragment(sb, "motionDetectionSound", _strMotionDetectionSound);
		appendXmlFragment(sb, "useNewerQseeCode", _bUseNewerQseeCode);
		appendXmlFragment(sb, "showWidgetTimestamp", _bShowWidgetTimestamp);
		appendXmlFragment(sb, "forceResetConnection", _bForceResetConnection);
		appendXmlFragment(sb, "disablePtzGestures", _bDisablePtzGestures);
		appendXmlFragment(sb, "enablePublicCams", _bEnablePublicCams);
		appendXmlFragment(sb, "enablePublicTlCams", _bEnablePublicTlCams);

		appendXmlFragment(sb, "enableWebServer", _bEnableWebServer);
		appendXmlFragment(sb, "WebServerIp", _strWebServerIp);
		appendXmlFragment(sb, "WebServerPort", _iWebServerPort);
		appendXmlFragment(sb, "WebServerViewerName", EncodingUtils.encodeVar(_strWebServerViewerName));
		appendXmlFragment(sb, "WebServerViewerPwd", EncodingUtils.encodeVar(_strWebServerViewerPwd));
		appendXmlFragment(sb, "WebServerAdminName", EncodingUtils.encodeVar(_strWebServerAdminName));
		appendXmlFragment(sb, "WebServerAdminPwd", EncodingUtils.encodeVar(_strWebServerAdminPwd));
		appendXmlFragment(sb, "WebServerUserSsl", _bWebServerUseSsl);

		appendXmlFragment(sb, "matrixNameFontSize", _iMatrixNameFontSize);
		appendXmlFragment(sb, "matrixIgnoreAspectRatio", _bMatrixViewIgnoreAspectRatio);
		appendXmlFragment(sb, "matrixViewColumns", _iMatrixViewColumns);
		// Written as a string for symmetry with the preference storage. The int overload would
		// produce the same text.
		appendXmlFragment(sb, "disableNewTlsPlus", Integer.toString(_iDisableNewerTls11Plus));
		appendXmlFragment(sb, "autostartGui", _bAutostartGui);

		sb.append("</appsettings>\r\n");

		return sb.toString();
	}



	/**
	 * Returns true only if the default settings directory exists, is writable and SdCardUtils
	 * reports a successful write. Otherwise nothing is written and the method returns false.
	 */
	public boolean saveTransferrableSettingsToSdcard(Context context)
	{
		boolean rc = false;

		File file = new File(getDefaultSettingsDir(context));

		if ( file.exists() && file.canWrite() )
		{
			rc = SdCardUtils.writeToFileNoEx(getDefaultSettingsDir(context) + "/appsettings-l.xml", saveTransferrableSettingsToXml());
		}

		return rc;
	}



	/**
	 * Returns the text between the first opening and closing tag of name, as extracted by
	 * StringUtils.getValueBetween. The literal text "null" becomes a real null.
	 */
	public static String getXmlFragment(String s, String name)
	{
		String frag=StringUtils.getValueBetween(s, "<"+name+">", "</"+name+">");

		if ( "null".equals(frag))
		{
			frag=null;
		}

		return frag;
	}



	/**
	 * Overwrites each transferable field from its tag, passing the current value as the fallback
	 * for a missing or unreadable tag. Fields without a tag keep their values, so the result
	 * merges with the receiving device's settings.
	 */
	public void loadTransferrableSettingsFromXml(String s)
	{
		_iWidgetFreq = StringUtils.toint(getXmlFragment(s, "widgetFreq"), _iWidgetFreq);
		_iWidgetCellularFreq = StringUtils.toint(getXmlFragment(s, "widgetCellularFreq"), _iWidgetCellularFreq);

		// A snapshot directory is only adopted if it exists and is writable on this device.
		// Otherwise the current one stays.
		String snapshotDir = StringUtils.toString(getXmlFragment(s, "snapshotDir"), null);
		if ( snapshotDir != null )
		{
			File dir = new File(snapshotDir);
			if ( dir.exists() && dir.canWrite() )
				_strSnapshotDir = snapshotDir;
		}

		// Imported export paths are filtered twice, first to existing regular files by
		// getExportPaths and then to readable ones. The stored list is replaced only when the tag
		// is present.
		String strExportPaths = StringUtils.toString(getXmlFragment(s, "exportPaths"), null);

		if ( strExportPaths != null )
		{
			List<String> list = getExportPaths(strExportPaths);

			List<String> newList = new ArrayList<String>();

			for ( String p : list)
			{
				File file = new File(p);
				if ( file.exists() && file.canRead())
					newList.add(p);
			}

			this.setExportPaths(newList);
		}

		_bEnableAutoScreenOrientation = StringUtils.toboolean(getXmlFragment(s, "enableAutoScreenOrientation"), _bEnableAutoScreenOrientation);
		_bHidePtzMessages = StringUtils.toboolean(getXmlFragment(s, "hidePtzMessages"), _bHidePtzMessages);
		_bAutoHideControls = StringUtils.toboolean(getXmlFragment(s, "autoHideControls"), _bAutoHideControls);
		_bAutoHideCameraInfo = StringUtils.toboolean(getXmlFragment(s, "autoHideCameraInfo"), _bAutoHideCameraInfo);
		_bForceFullBrightness = StringUtils.toboolean(getXmlFragment(s, "forceFullBrightness"), _bForceFullBrightness);
		_iUserAgent = StringUtils.toint(getXmlFragment(s, "userAgent"), _iUserAgent);
		_iWidgetNameLocation = StringUtils.toint(getXmlFragment(s, "widgetNameLocation"), _iWidgetNameLocation);
		_iAppPasswordTimeoutMillis = StringUtils.toint(getXmlFragment(s, "appPasswordTimeoutMillis"), _iAppPasswordTimeoutMillis);
		_bShowStatusBarGallery = StringUtils.toboolean(getXmlFragment(s, "showStatusBarGallery"), _bShowStatusBarGallery);
		_bShowStatusBarMatrix = StringUtils.toboolean(getXmlFragment(s, "showStatusBarMatrix"), _bShowStatusBarMatrix);
		_bShowStatusBarDetail = StringUtils.toboolean(getXmlFragment(s, "showStatusBarDetail"), _bShowStatusBarDetail);
		_bWidgetRoaming = StringUtils.toboolean(getXmlFragment(s, "widgetRoaming"), _bWidgetRoaming);
		_iConnectTimeoutSec = StringUtils.toint(getXmlFragment(s, "connectTimeoutSec"), _iConnectTimeoutSec);
		_iDimDisplayPercent = StringUtils.toint(getXmlFragment(s, "dimDisplayPercent"), _iDimDisplayPercent);
		_iAutoSequenceSec = StringUtils.toint(getXmlFragment(s, "autoSequenceSec"), _iAutoSequenceSec);
		_bDisableNetworkCheck = StringUtils.toboolean(getXmlFragment(s, "disableNetworkCheck"), _bDisableNetworkCheck);
		_strConnLossSound = StringUtils.toString(getXmlFragment(s, "connLossSound"), _strConnLossSound);
		_strMotionDetectionSound = StringUtils.toString(getXmlFragment(s, "motionDetectionSound"), _strMotionDetectionSound);
		// This tag is read but not written by saveTransferrableSettingsToXml, so the current value
		// is normally kept.
		_bShowChangeLog = StringUtils.toboolean(getXmlFragment(s, "showChangeLog"), _bShowChangeLog);
		_bUseNewerQseeCode = StringUtils.toboolean(getXmlFragment(s, "useNewerQseeCode"), _bUseNewerQseeCode);
		_bShowWidgetTimestamp = StringUtils.toboolean(getXmlFragment(s, "showWidgetTimestamp"), _bShowWidgetTimestamp);
		_bForceResetConnection = StringUtils.toboolean(getXmlFragment(s, "forceResetConnection"), _bForceResetConnection);
		_bDisablePtzGestures = StringUtils.toboolean(getXmlFragment(s, "disablePtzGestures"), _bDisablePtzGestures);
		_bEnablePublicCams = StringUtils.toboolean(getXmlFragment(s, "enablePublicCams"), _bEnablePublicCams);
		_bEnablePublicTlCams = StringUtils.toboolean(getXmlFragment(s, "enablePublicTlCams"), _bEnablePublicTlCams);

		_bEnableWebServer = StringUtils.toboolean(getXmlFragment(s, "enableWebServer"), _bEnableWebServer);
		_strWebServerIp = StringUtils.toString(getXmlFragment(s, "WebServerIp"), _strWebServerIp);
		_iWebServerPort = StringUtils.toint (getXmlFragment(s, "WebServerPort"), _iWebServerPort);
		// The XML carries these values encoded, so they are decoded after the fallback is chosen.
		// The fallback is the field's current value.
		_strWebServerViewerName = EncodingUtils.decodeVar(StringUtils.toString(getXmlFragment(s, "WebServerViewerName"), _strWebServerViewerName));
		_strWebServerViewerPwd = EncodingUtils.decodeVar(StringUtils.toString(getXmlFragment(s, "WebServerViewerPwd"), _strWebServerViewerPwd));
		_strWebServerAdminName = EncodingUtils.decodeVar(StringUtils.toString(getXmlFragment(s, "WebServerAdminName"), _strWebServerAdminName));
		_strWebServerAdminPwd = EncodingUtils.decodeVar(StringUtils.toString(getXmlFragment(s, "WebServerAdminPwd"), _strWebServerAdminPwd));
		_bWebServerUseSsl = StringUtils.toboolean(getXmlFragment(s, "WebServerUserSsl"), _bWebServerUseSsl);

		_iMatrixNameFontSize = StringUtils.toint(getXmlFragment(s, "matrixNameFontSize"), _iMatrixNameFontSize);
		_bMatrixViewIgnoreAspectRatio = StringUtils.toboolean(getXmlFragment(s, "matrixIgnoreAspectRatio"), _bMatrixViewIgnoreAspectRatio);
		_iMatrixViewColumns = StringUtils.toint(getXmlFragment(s, "matrixViewColumns"), _iMatrixViewColumns);
		_iDisableNewerTls11Plus = StringUtils.toint(getXmlFragment(s, "disableNewTlsPlus"), _iDisableNewerTls11Plus);
		_bAutostartGui = StringUtils.toboolean(getXmlFragment(s, "autostartGui"), _bAutostartGui);
	}



	/**
	 * Reads appsettings-l.xml from the default settings directory. Returns true once the file is
	 * read and applied, and false if the file is absent or the read returns null.
	 */
	public boolean loadTransferrableSettingsFromSdcard(Context context)
	{
		boolean rc=false;

		String strPath = getDefaultSettingsDir(context) + "/appsettings-l.xml";

		File file = new File(strPath);

		if ( file.exists() )
		{
			String s = SdCardUtils.readFromFileNoEx(strPath);
			if ( s != null )
			{
				loadTransferrableSettingsFromXml(s);
				rc=true;
			}
		}

		return rc;
	}



	/**
	 * Checks whether the device model string starts with "AFT". A null model gives whatever
	 * StringUtils.startsWith returns for null.
	 */
	public static boolean isFireTv()
	{
		return StringUtils.startsWith(Build.MODEL, "AFT");
	}



	/**
	 * The value is stored statically and consumed by the next getStartActivity call on any
	 * instance.
	 */
	public static void setTempLastActivity(START_ACTIVITY activity)
	{
		_tempLastActivity = activity;
	}



	/**
	 * Returns -1 when the package lookup fails. The failure is logged.
	 */
	public static int getVersionCode(Context context)
	{
		int versionCode = -1;

		try
		{
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Package name not found", e);
		}

		return versionCode;
	}



	/**
	 * Returns UNKNOWN_VERSION ("?") when the lookup fails. getVersionInstallMillis builds its key
	 * from this value.
	 */
	public static String getVersionNumber(Context context)
	{
		String versionNumber = UNKNOWN_VERSION;

		try
		{
			versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Package name not found", e);
		}

		return versionNumber;
	}



	/**
	 * Calls a PackageManager method through reflection with this app's package name, where the
	 * method name comes from decodeVar. Any failure, including a missing method, is logged and
	 * gives null. isAm, isAz and isSg treat null as "no installer".
	 */
	public static String getInstaller(Context ctx)
	{
		String strInstaller=null;

		try
		{
			Method method = PackageManager.class.getMethod(EncodingUtils.decodeVar("_EncodedAAsBPR0DEw8ZGBYCNw8WHxIXAiAUGRY="), String.class);

			if ( method != null )
			{
				strInstaller = (String) method.invoke(ctx.getPackageManager(), ctx.getPackageName());
			}
		}
		catch ( Exception e )
		{
			Log.e(TAG, "InstallerPackageName name not found", e);
		}

		return strInstaller;
	}



	/**
	 * Computed once per process. Returns true when PackageManager finds an installed package under
	 * the name obtained by base64-decoding the embedded string.
	 */
	public static boolean ll(Context context)
	{
		if ( g_ll == null )
		{
			// The flag is set to false before the lookup, so NameNotFoundException leaves it false
			// and cached.
			g_ll = false;

			PackageManager packageManager = context.getPackageManager();

			try
			{
				PackageInfo packageInfo = packageManager.getPackageInfo(new String(EncodingUtils.base64Decode("Y29tLnJjcmVhdGlvbnMuZHNjYWxhcm1tb25pdG9ycGFpZA==")), 0);
				if ( packageInfo != null )
					g_ll = true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}

		return g_ll;
	}



	/**
	 * Computed once per process and defaults to true. With no installer, it stays true only when
	 * the OS release string is null or starts with "1.". With an installer, it stays true only if
	 * the installer equals one of two decoded names.
	 */
	public static boolean isAm(Context context)
	{
		if ( g_isAm == null )
		{
			g_isAm=true;

			String strInstaller=getInstaller(context);

			if ( strInstaller == null )
			{
				if ( Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.startsWith("1.") )
				{
				}
				else
				{
					g_isAm=false;
				}
			}
			else
			{
				if ( StringUtils.equals(strInstaller, EncodingUtils.decodeVar("_.-*XnP8BZOwE9FiU1Nwk8XWw7NgoiVys+dgg1XSY4OQ07")) )
				{
				}
				else if ( StringUtils.equals(strInstaller, EncodingUtils.decodeVar("_.-*2LU56UUSM4G1c7Vj46XFJ7RCk7UV87VQ==")) )
				{
				}
				else
				{
					g_isAm=false;
				}
			}
		}

		return g_isAm;
	}



	/**
	 * Not cached. Returns true if the MD5 hex digest of any signing certificate of this package
	 * equals the decoded expected value, and any exception gives false.
	 */
	public static boolean isSbAz(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if ( packageInfo != null )
			{
				Signature[] signatures = packageInfo.signatures;
				if ( signatures != null && signatures.length > 0 )
				{
					String expectedSigHash = EncodingUtils.decodeVar("_.-*G1PO5XfgZgfHNpdQETeQ1ucQkWfgwecnUReQxtBgRkdgBgdAA=");

					for ( Signature sig : signatures )
					{
						String hash = EncodingUtils.md5EncodeHex(sig.toByteArray());

						if ( expectedSigHash.equals(hash) )
							return true;
					}
				}
			}
		}
		catch ( Exception e )
		{
		}

		return false;
	}



	/**
	 * Computed once per process. A positive "azdeter" value stored in the "Settings" preference
	 * file short-circuits the check to true. Otherwise the installer name is compared against two
	 * decoded names, and as a last resort the isAm and isSbAz checks are used.
	 */
	public static boolean isAz(Context ctx)
	{
		if ( g_isAz == null )
		{
			String strPrefsName = Settings.class.getSimpleName();
			SharedPreferences prefs = ctx.getSharedPreferences(strPrefsName, Context.MODE_PRIVATE);
			int forceDeter = prefs.getInt("azdeter", -1);
			boolean saveResult = false;

			// Only values above 0 are honoured. Since the write below only runs after a true
			// result, a stored entry is always 1.
			if ( forceDeter > 0 )
			{
				g_isAz = ( forceDeter > 0 ) ? true : false;
				g_isAzRetrieved = true;
			}
			else
			{
				g_isAz = false;

				String strCheck1 = EncodingUtils.decodeVar("_EncodedBAEYWhIdBhQaGl0GAgAQDhoR");
				String strCheck2 = EncodingUtils.decodeVar("_.-*58YcIEVlc0TSgoVEI2DWcoZlA2E2ckW1wrDCAh");

				final String strInstaller = getInstaller(ctx);

				// A match on either decoded name is persisted, so later processes skip the
				// installer lookup.
				if ( StringUtils.equals(strInstaller, strCheck1) || StringUtils.equals(strInstaller, strCheck2) )
				{
					g_isAz = true;
					saveResult = true;
				}
				else
				{
					// This fallback applies only when no installer is reported. It needs isAm to
					// be false and a matching signature, and its result is not persisted.
					if ( strInstaller == null )
					{
						if ( !isAm(ctx) && isSbAz(ctx) )
						{
							g_isAz = true;
						}
					}
				}

				if ( saveResult )
				{
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("azdeter", g_isAz.booleanValue() ? 1 : 0);
					edit.commit();
				}
			}
		}

		return g_isAz;
	}



	/**
	 * Computed once per process. It is true only when the installer name equals the decoded name.
	 */
	public static boolean isSg(Context ctx)
	{
		if ( g_isSg == null )
		{
			g_isSg = false;

			if ( StringUtils.equals(getInstaller(ctx), EncodingUtils.decodeVar("_.-*2cCRslUQwufAAJUU0iPBceXQonfBIcQk0wMx4fRw0kMwMcQQ==")) )
				g_isSg = true;
		}

		return g_isSg;
	}



    /**
     * The path is cached statically after the first successful resolution. If the internal files
     * directory is null, null is returned and the next call tries again.
     */
    static public final String getDefaultSnapshotDir(Context context)
    {
		if ( Settings._strDefaultSnapshotDir != null )
			return Settings._strDefaultSnapshotDir;

    	File dir=FragmentationUtils.getInternalFilesDir(context);
    	if ( dir != null )
    	{
			Settings._strDefaultSnapshotDir = dir.getAbsolutePath() + "/IpCamViewer/snapshots";
    	}

		return Settings._strDefaultSnapshotDir;
    }
    
    
    /**
     * Works the same way as getDefaultSnapshotDir, without the snapshots subfolder. Both the XML
     * export and import use this directory.
     */
    static public final String getDefaultSettingsDir(Context context)
    {
		if ( Settings._strDefaultSettingsDir != null )
		{
			return Settings._strDefaultSettingsDir;
		}

		File dir=FragmentationUtils.getInternalFilesDir(context);
    	if ( dir != null )
		{
			Settings._strDefaultSettingsDir = dir.getAbsolutePath() + "/IpCamViewer";
		}

		return Settings._strDefaultSettingsDir;
    }

}
