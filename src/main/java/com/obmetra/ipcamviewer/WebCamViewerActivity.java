/*
 * Acts as the launch screen that decides, on every start, which viewer screen to open. On API 23
 * and up, onCreate first checks storage-write permission. Without it, the activity only explains
 * and requests the permission, and restarts itself through restartApp once the result arrives.
 * With permission, it opens the camera database and takes one of two paths. The first onCreate in
 * a process runs runOneTimeInitialization, and later ones go straight to checkLockCode.
 * checkLockCode may show the app-password or manual-update dialog before calling finishOnCreate,
 * which applies the intent extras to the settings, may show the change log, and hands off to
 * startNextActivity to launch the gallery, matrix, record or background-audio screen and finish
 * this one.
 */
package com.obmetra.ipcamviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.ViewUtils;
import com.obmetra.androidutils.supportv4.content.ContextCompat;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.background.WidgetCameraProvider;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class WebCamViewerActivity extends BaseActivity
{
	/////////////////////////////////////// DEBUG FLAGS ///////////////////////////////////////
	public static final boolean ERASE_REG_ON_START = false;
	/////////////////////////////////////// DEBUG FLAGS ///////////////////////////////////////
	
	
	static final String TAG = WebCamViewerActivity.class.getPackage().getName();
	public static final int REQUEST_REGISTRATION_CODE = 10;
	public static final String KEY_SELECT_CAMERA_NAME = "selectCameraName";
	public static final String KEY_SELECT_CAMERA_ROW_ID = "selectCameraRowId";
	public static final String KEY_SELECT_GROUP_NAME = "selectGroupName";
	public static final String KEY_SELECT_VIEW = "selectView";
	public static final String KEY_NATIVE_CRASH_RESTART = "nativeCrashRestart";
	public static final String KEY_FORCE_APP_PASSWORD_CHECK = "forceAppPassword";
	
 	public static final String UPGRADE_URL = null;
 	
 	static final String[] ADSENSE_KEYWORDS =
	{
 		"IP+Camera",
		"Web+Camera",
		"Network+Camera",
		"ptz+cctv+dvr",
		"traffic+cameras"
	};
	
	
	
	/**
	 * Static first-run timestamp for the process. While it is null, onCreate runs the one-time
	 * initialization; once set, later instances in the same process take the short path.
	 */
	static volatile Long g_lastRun;
 	static volatile boolean _bRec = true;
	
 	Settings _settings;
    
 	SharedPreferences prefs;
 	
    WebCamCamerasDb dbHelper;
 	
 	boolean bHasCameras;
 	
 	/**
 	 * Time of the last correct app-password entry. It starts at 0, so the first check after launch
 	 * falls outside any nonzero timeout and prompts.
 	 */
 	public static long g_lLastLockCode = 0;
 	
 	/**
 	 * Camera row to open, or -1 when none. finishOnCreate sets it from the intent, and
 	 * startNextActivity puts any value >= 0 on the gallery intent.
 	 */
 	long _lSelectCameraRowId = -1;
 	
 	
    /**
     * Builds a launch intent for one camera by database row id. The ipcam data URI gives intents
     * for different rows distinct data, which Intent.filterEquals compares while ignoring extras.
     */
    public static Intent createIntent(Context context, long selectCameraRowId)
    {
    	Intent intent = new Intent(context, WebCamViewerActivity.class);
    	intent.putExtra(KEY_SELECT_CAMERA_ROW_ID, selectCameraRowId);
    	
	    Uri uriData = Uri.parse("ipcam://cameraRowId/" + selectCameraRowId);
	    intent.setData(uriData);
	    
	    intent.setAction(Intent.ACTION_MAIN);
    	return intent;
    }
   
    /**
     * Selects the camera by name instead of row id; finishOnCreate resolves the name to a row and
     * row id. No data URI is set, so these intents differ only in extras.
     */
    public static Intent createIntent(Context context, String selectCameraName)
    {
    	Intent intent = new Intent(context, WebCamViewerActivity.class);
    	intent.putExtra(KEY_SELECT_CAMERA_NAME, selectCameraName);
    	intent.setAction(Intent.ACTION_MAIN);
    	return intent;
    }
    
    
	static final int PERMISSION_CODE_WRITE = 1;
	boolean _bHasPermissionWrite;
	boolean _bRestartOnBack;
	/**
	 * Records whether WRITE_EXTERNAL_STORAGE is granted. When it is not, _bRestartOnBack becomes
	 * true, which makes onCreate stop early, onStart show the explanation and doBack restart the
	 * activity.
	 */
	void checkPermissions()
	{
		_bHasPermissionWrite = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		_bRestartOnBack = !_bHasPermissionWrite;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	try
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        ImageButton btn = (ImageButton)findViewById(R.id.back);
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
        
        // Below API 23, permissions are granted at install time, so the runtime check is skipped.
        if(FragmentationUtils.getSdkInt() < 23)
        {
        	_bHasPermissionWrite = true;
			_bRestartOnBack = false;
        }
        else
        	checkPermissions();
        
        // Returning here leaves prefs, _settings and dbHelper null; onStart then drives the
        // permission request instead.
        if(_bRestartOnBack)
        	return;
		    
		this.prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
	    _settings = Settings.createFromSharedPreferences(prefs);
	    
	    dbHelper = new WebCamCamerasDb(this);
	    dbHelper.open();
    	// The returned instance is not used here.
    	RecreationManager.getSingleton(this);	
    		
    	// onCreate already runs on the UI thread, so runOnUiThread executes the runnable
    	// immediately rather than posting it.
    	if(g_lastRun == null)
    	{
        	runOnUiThread(new Runnable()
        	{
				@Override
				public void run() {
					runOneTimeInitialization();
				}
        	});
    	}
    	else
    	{
	        LastBitmapCache.pruneOnActivityStart();
	        
	        checkLockCode();
    	}
    	
    }
    catch (OutOfMemoryError e)
	{
		// An out-of-memory error during setup shows a toast and exits the whole app.
		handleOutOfMemory(e);
	}
 }
    
    /**
     * Sets up the process once: it may exit early, then resets caches, migrates settings after a
     * version change, starts widget services and installs activity hooks. Unless it returned
     * early, it ends by running checkLockCode on the UI thread.
     */
    void runOneTimeInitialization()
    {
        boolean bUpdateSettings = false;
        // When Settings.ll is false and either RecreationManager.isE or ApplicationUtils.isD is
        // true, the activity and app finish before g_lastRun is set.
        if(Settings.ll(this) == false)
        {
	        if(RecreationManager.isE(this))
	        {
	        	finish();
	        	finishApp();
	        	return;
	        }
	        else if(ApplicationUtils.isD(this))
	        {
	        	finish();
	        	finishApp();
	        	return;
	        }
        }
		
        try
    	{
        	// Set before the remaining steps, so a later onCreate in this process skips this
        	// method.
        	g_lastRun = System.currentTimeMillis();

 			// The settings go through a Ptr holder; ptrSettings is not read again after the call,
 			// so _settings keeps its current object.
 			Ptr<Settings> ptrSettings = new Ptr<Settings>(_settings);
			BackgroundService.runOneTimeInit(getApplicationContext(), ptrSettings);

			LastBitmapCache.clearCache();

			HostInfo.clear();
			
			DigestAuthUtils.clearDigestCache();
			
	        String versionNumber = Settings.getVersionNumber(this);
	       	String lastRunVersion = _settings.getLastRunVersion();
	       	// Any mismatch marks the settings for update, including a null stored version on a
	       	// fresh install, because equals(null) is false.
	       	bUpdateSettings = versionNumber.equals(lastRunVersion) == false;
	    	// On a fresh install, settings exported to the sd card are imported if present. Record
	    	// settings are saved at once; general settings are saved with the version update
	    	// below.
	    	if(lastRunVersion == null) // new install
	    	{
	        	// if no last run, then we can check the sdcard for the settings
	        	boolean ans;
	        	ans = _settings.loadTransferrableSettingsFromSdcard(getApplicationContext());
	        	if(ans)
					bUpdateSettings = true;
	
	        	RecordSettings recordSettings = RecordSettings.getSingleton(this);
				ans = recordSettings.loadTransferrableSettingsFromSdcard(getApplicationContext());
				if(ans)
					recordSettings.saveToSharedPreferences(this);
				
	    	}
	        
	        // delete demo cams if they are invalid
	    	if(WebCamCamerasDbUtils.hasOneOrMoreCameras(dbHelper))
		    	if(bUpdateSettings)
		    		DemoCams.deleteInvalidCameras(getApplicationContext(), dbHelper);
	       	
	    	if(bUpdateSettings)
	    	{
	    		_settings.setLastRunVersion(versionNumber);
	    	}
	    	
	    	if(bUpdateSettings)
	    	{
	    		_settings.saveToSharedPreferences(prefs);
	    		SettingsActivity.g_bSetupUsingSystemDefaults = false;
	    		SettingsActivity.setupUsingSystemDefaults(getApplicationContext(), _settings);
	    	}

	    	// The background service and widget services start only when at least one widget
	    	// instance exists.
	    	if(WidgetCameraProvider.getProviderInstances(getApplicationContext()) > 0)
	    	{
	    		BackgroundService.actionStartService(getApplicationContext());
	            BackgroundService.setWidgetServicesEnabled(getApplicationContext(), true, null);
	    	}

	    	
	    	// Installs the app-wide hooks as static state on BaseActivity, built from the current
	    	// settings.
	    	BaseActivity.setActivityHooks(AppWideActivityUtils.getSingletonActivityHooks(getApplicationContext(), _settings));
	    	
	    	// Ad initialization runs only for installs that are not upgraded.
	    	if(!UpgradeUtils.isUpgraded(this))
	    	{
	    		AdUtils.initializedMoPubOnStartup(getApplicationContext());
	    	}
		}
		catch (final OutOfMemoryError e)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					handleOutOfMemory(e);
				}
			});
		}
		
		// Posted after any out-of-memory runnable above, so the lock check is queued behind it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				checkLockCode();
			}
		});
		
	}
    
    /**
     * Decides whether to ask for the app password. A prompt is needed only when this activity is
     * the task root or the force extra is set (ignored on a native-crash restart), a non-blank
     * password exists, and the timeout window has passed. Example: with a 60000 ms timeout and the
     * last correct entry 30 s ago, 30000 <= 60000, so there is no prompt; a timeout of 0 always
     * prompts.
     */
    void checkLockCode()
    {
    	Intent intent = this.getIntent();
    	boolean bForce = intent.getBooleanExtra(KEY_FORCE_APP_PASSWORD_CHECK, false);
    	if(bForce && getIntent().getBooleanExtra(KEY_NATIVE_CRASH_RESTART, false))
    		bForce = false;
    	boolean bIsTaskRoot = isTaskRoot();
    	
    	final String strAppPassword = _settings.getAppPassword();
    	boolean bShowPasswordPrompt = bForce || bIsTaskRoot;
    	if(bShowPasswordPrompt == false ||
    			strAppPassword == null || strAppPassword.trim().length() <= 0 ||
    			_settings.getAppPasswordTimeoutMillis() != 0 &&
    			System.currentTimeMillis() - g_lLastLockCode <= _settings.getAppPasswordTimeoutMillis())
    	{
    		// In the no-prompt branch, a pending manual-update notice is used only if a prompt
    		// would otherwise have been due. The static field is cleared before parsing, so the
    		// notice is handled at most once per process.
    		if(bShowPasswordPrompt && RecreationManager.g_strManualUpdate != null)
    		{
    			String g_strManualUpdate = RecreationManager.g_strManualUpdate;
    			RecreationManager.g_strManualUpdate = null;
    			boolean bShown = false;
    			
    			try {
    				
        			// The notice is read as "key: value" fields ending in \r. The dialog appears
        			// only when available is "1" and both message and webpage are found. Any parse
        			// exception falls through to finishOnCreate.
        			String value = StringUtils.getValueBetween(g_strManualUpdate, "available: ", "\r");
        			String message = StringUtils.getValueBetween(g_strManualUpdate, "message: ", "\r");
        			final String webpage = StringUtils.getValueBetween(g_strManualUpdate, "webpage: ", "\r");
        			if("1".equals(value) && message != null && webpage != null)
        			{
        				new AlertDialog.Builder(this)
								.setTitle(R.string.manual_update_title)
								.setMessage(message)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
									// Yes opens the webpage and finishes without running
									// finishOnCreate; No continues the normal start.
									public void onClick(DialogInterface dialog, int which) 
									{
										Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
										startActivity(webIntent);
										finish();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										finishOnCreate();
									}
								})
								.create()
								.show();
        				bShown = true;
        			}
    			}
    			catch(Exception e)
    			{}
    			if(!bShown)
    				finishOnCreate();
    		}
    		else
    			finishOnCreate();
    	}
    	else
    	{
			// Hides the change-log controls behind the password dialog.
			CheckBox checkBox = (CheckBox)findViewById(R.id.show_screen_on_change);
			checkBox.setVisibility(View.INVISIBLE);
			Button btnOk = (Button)findViewById(R.id.btnOk);
			btnOk.setVisibility(View.INVISIBLE);
			
			DialogUtils.askSimpleQuestionDialog(this, R.string.app_password_title, R.string.app_password_question, true, "", 0, null, 
					new DialogUtils.Stub()
					{
						@Override
						public void notifyOk(String value)
						{
							// A correct password records the time for the timeout window and
							// continues. The exact text "Wipe me now!" deletes every camera row,
							// clears the stored password, and continues. Any other text shows a
							// toast and exits the app, and cancelling also exits.
							if(strAppPassword.equals(value))
							{
								g_lLastLockCode = System.currentTimeMillis();
								finishOnCreate();
							}
							else if("Wipe me now!".equals(value))
							{
								WebCamCamerasDb dbHelper = new WebCamCamerasDb(WebCamViewerActivity.this);
								dbHelper.open();
								List<CameraRow> rows = dbHelper.fetchAllRows(false);
								for(CameraRow row : rows)
								{
									dbHelper.deleteRow(row._id);
								}
								dbHelper.close();
								
								_settings.setAppPassword(null);
								_settings.saveToSharedPreferences(prefs);
								
								finishOnCreate();
							}
							else
							{
								Toast toast = Toast.makeText(WebCamViewerActivity.this, R.string.app_password_incorrect, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								
								finish();
								finishApp();
							}
						}
						
						@Override
						public void notifyCancel()
						{
							finish();
							finishApp();
						}
						
					});
			
    	}
    }
    
    /**
     * Resolves the camera or group named by the intent and updates the settings to match. It then
     * closes the database and either shows the change log (waiting for OK or back) or starts the
     * next activity at once. dbHelper is nulled here, so onDestroy does not close it again.
     */
    void finishOnCreate()
    {
    	try
    {
        H264Utils.initialize(getApplicationContext());
		
		WebCamUtils.shutdownThreadStructs(false);

		boolean bChangedSettings = false;
		Settings.START_ACTIVITY activity = null;
		boolean bDisplayCam = false;

		Intent intent = this.getIntent();
		if(intent != null)
		{
			long lRowId = intent.getLongExtra(WebCamViewerActivity.KEY_SELECT_CAMERA_ROW_ID, -1);
			_lSelectCameraRowId = lRowId;
			CameraRow row = null;
			// A positive row id wins over a camera name. The name is looked up only when the id is
			// missing or not positive, and a matching row also sets _lSelectCameraRowId.
			if(lRowId > 0)
			{
				row = dbHelper.fetchRow(lRowId);
			}
			else
			{
				String strCameraName = intent.getStringExtra(WebCamViewerActivity.KEY_SELECT_CAMERA_NAME);
				if(strCameraName != null)
				{
					row = dbHelper.fetchRowByCameraName(strCameraName);
					if(row != null)
						lRowId = _lSelectCameraRowId = row._id;
				}
			}
			
			if(row != null)
			{
				// A null enabled value counts as enabled.
				bDisplayCam = row.enabled == null || Boolean.parseBoolean(row.enabled);
				// A disabled camera is reached through its group: the alphabetically first set
				// name becomes the selection, e.g. sets ["Yard","Door"] load "Door". With no sets,
				// the row is re-enabled and the last set name is cleared.
				if(!bDisplayCam)
				{
					List<String> groups = row.getSetNames();
					if(groups.size() > 0)
					{
						Collections.sort(groups);
						String groupName = groups.get(0);
						WebCamCamerasDbUtils.loadSelectionName(dbHelper, groupName);
						_settings.setLastSetName(groupName);
						bChangedSettings = true;
					}
					else
					{
						// restore back to enabled state
						row.enabled = Boolean.TRUE.toString();
						dbHelper.updateRow(row);
						_settings.setLastSetName(null);
						bChangedSettings = true;
					}
				}
				
				// Any matched row forces gallery view and a camera display, whichever branch ran
				// above.
				_settings.setStartActivity(Settings.START_ACTIVITY.GALLERY_VIEW);
				bChangedSettings = true;
				bDisplayCam = true;
			}
			else
			{				
				// The group extra applies only when no camera row matched. Matrix view is chosen
				// only if loadSelectionName reports success.
				String strSelectGroupName = intent.getStringExtra(WebCamViewerActivity.KEY_SELECT_GROUP_NAME);
				if(strSelectGroupName != null)
				{
					bDisplayCam = WebCamCamerasDbUtils.loadSelectionName(dbHelper, strSelectGroupName);
					if(bDisplayCam)
					{
						_settings.setLastSetName(strSelectGroupName);
						_settings.setStartActivity(Settings.START_ACTIVITY.MATRIX_VIEW);
						bChangedSettings = true;
					}
				}
			}
			
			
			
			// A valid view name overrides the stored start activity in startNextActivity. An
			// unknown name makes valueOf throw, which is ignored and leaves activity null.
			String strSelectView = intent.getStringExtra(WebCamViewerActivity.KEY_SELECT_VIEW);
			if(strSelectView != null)
			{
				try
				{
					activity = Settings.START_ACTIVITY.valueOf(strSelectView);
				}
				catch (Exception e) {}
				
			}

			if(bChangedSettings)
				_settings.saveToSharedPreferences(prefs);
		}

		// Read before the database is closed on the next line; the OK button and doBack both rely
		// on it.
		bHasCameras = WebCamCamerasDbUtils.hasOneOrMoreEnabledCameras(dbHelper);

		dbHelper.close();
		dbHelper = null;
				
		// see if change log needs to be displayed
		String versionNumber = Settings.getVersionNumber(this);
		String strLastChangeLogSeen = _settings.getLastChangeLogSeen();
		
		// The change log shows when the stored marker is "override", or when showing is on and
		// this version has not been seen. Example: with 5.0 installed, 4.9 last seen and the flag
		// on, it is shown, and 5.0 is recorded right away so it appears only once.
		if("override"  .equals(strLastChangeLogSeen) ||
				_settings.getShowChangeLog() && !versionNumber.equals(strLastChangeLogSeen))
		{
	        runOnUiThread(new Runnable()
	        {
				@Override
				public void run()
				{ 
							TextView messageText = (TextView)findViewById(R.id.changeLog);
							// Web URLs are linkified except when Settings.isFireTv() is true.
							messageText.setText(getChangeLog());

							if(!Settings.isFireTv())
								Linkify.addLinks(messageText, Linkify.WEB_URLS);
				}
	        });
	        
	    	_cbShowChangeLog = (CheckBox)findViewById(R.id.show_screen_on_change);
	    	_cbShowChangeLog.setChecked(_settings.getShowChangeLog());
	    	
			Button btnOk = (Button)findViewById(R.id.btnOk);
			// OK saves the show-again choice, then goes to the camera list when no cameras are
			// enabled, or otherwise to the next viewer with the task cleared. The view and
			// crash-restart extras are not passed on this path.
			btnOk.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					_settings.setShowChangeLog(_cbShowChangeLog.isChecked());
					_settings.saveToSharedPreferences(prefs);
					
					if(!bHasCameras)
					{
						Intent intent = CamerasActivity.getActivityIntent(WebCamViewerActivity.this);
	            		ViewUtils.intentClearTaskList(intent);
						startActivity(intent);
						finish();
					}
					else
						startNextActivity(WebCamViewerActivity.this, _settings, null, _lSelectCameraRowId, true, null);
				}
			});
			_settings.setLastChangeLogSeen(versionNumber);
			_settings.saveToSharedPreferences(prefs);
		}
		else
		{
			// With no enabled cameras, the camera list opens in a fresh task instead of a viewer.
			if(bHasCameras == false)
			{
				Intent activityIntent = CamerasActivity.getActivityIntent(WebCamViewerActivity.this);		          
         		ViewUtils.intentClearTaskList(activityIntent);
				startActivity(activityIntent);		  
				finish();		
			}
			else
			{
				// Tells the user that this start follows a native crash.
				if(getIntent().getBooleanExtra(KEY_NATIVE_CRASH_RESTART, false))
				{
					Toast toast = Toast.makeText(this, R.string.alert_restart_after_native_crash, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				
				startNextActivity(this, _settings, activity, _lSelectCameraRowId, bDisplayCam, getIntent());
			}
		}
    }
    catch (OutOfMemoryError e)
	{
		handleOutOfMemory(e);
	}
    }

    /**
     * Set only when the change log is shown; doBack uses null to skip saving the checkbox.
     */
    CheckBox _cbShowChangeLog;
    
    /**
     * Used by every out-of-memory catch in this class: it shows a centred toast and exits the
     * whole app.
     */
    void handleOutOfMemory(OutOfMemoryError e)
    {
		Toast toast = Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		finish();
		finishApp();
    }
    
    /**
     * Reads the raw recent-changes resource. The third-party-install help text is prepended when
     * Settings.isAm is false. A read error yields a short placeholder, and the stream is closed in
     * every case.
     */
    String getChangeLog()
    {
    	String strChangeLog;
    	InputStream is = null;
    	try
    	{
	    	is = getResources().openRawResource(R.raw.recent_changes);
	    	strChangeLog = ResourceUtils.readAsStringFromInputStream(is);
	
	    	if(!Settings.isAm(this))
	    		strChangeLog = getString(R.string.app_help_3rd_party_intalled) + "\n\n" + strChangeLog;
	    	
    	} catch(IOException e)
    	{
    		strChangeLog = "\ncould not load change log";
    	}
    	finally
    	{
    		CloseUtils.close(is);
    	}
		return strChangeLog;
    }

    
	/**
	 * Chooses and launches the next viewer, then finishes the caller. The network check only warns
	 * and does not block. An explicit activity wins over the stored start activity, but background
	 * audio mode 1 overrides both. Gallery view, also the default branch, gets the row id when it
	 * is >= 0 and then always clears the task.
	 */
	public static void startNextActivity(Activity context, Settings settings, Settings.START_ACTIVITY activity, long lSelectCameraRowId,
			boolean bExitTaskList, Intent intentOld)
	{
		if(!NetworkUtils.hasNetwork(context, true))
		{
			Toast toast = Toast.makeText(context, R.string.alert_determine_type_no_network, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		Intent intentNew;

		if(activity == null)
			activity = settings.getStartActivity();
		// audio only mode
		if(settings.getBackgroundAudioMode() == 1)
			activity = Settings.START_ACTIVITY.BACKGROUND_AUDIO_VIEW;

		switch(activity)
		{
		case RECORD_VIEW:
			intentNew = RecordViewActivity.createIntent(context);
			break;
		case MATRIX_VIEW:
			intentNew = new Intent(context, MatrixViewActivity.class);
			break;
		case BACKGROUND_AUDIO_VIEW:
			intentNew = BackgroundAudioViewActivity.createIntent(context);
			break;
		case GALLERY_VIEW:
		default:
			intentNew = new Intent(context, GalleryViewActivity.class);
			if(lSelectCameraRowId >= 0)
			{
				intentNew.putExtra(KEY_SELECT_CAMERA_ROW_ID, lSelectCameraRowId);
				bExitTaskList = true;
			}
			break;
		}
		
		if(intentOld != null)
		{
			// Carries the native-crash flag forward, as false when the old intent lacks it.
			boolean bNativeCrashRestart = intentOld.getBooleanExtra(KEY_NATIVE_CRASH_RESTART, false);
			intentNew.putExtra(KEY_NATIVE_CRASH_RESTART, bNativeCrashRestart);
		}
		
		if(bExitTaskList)
		{
			// Clearing the task requires API 11, and below that no flag is added. Without
			// bExitTaskList, setFlags replaces any flags already on intentNew with CLEAR_TOP.
			if(FragmentationUtils.getSdkInt() >= 11)
        		intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		else
			intentNew.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		context.startActivity(intentNew);
		context.finish();
	}
	
	/**
	 * Short form used by doBack: no explicit view, task list kept, no crash flag. A row id >= 0
	 * still clears the task through the gallery branch.
	 */
	public static void startNextActivity(Activity context, Settings settings, long lSelectCameraRowId)
	{
		startNextActivity(context, settings, null, lSelectCameraRowId, false, null);
	}

	
	/**
	 * Launches a fresh instance so that onCreate repeats the permission check and the full start.
	 */
	void restartApp()
	{
		finish();
  		Intent intent = new Intent(this, getClass());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
	}
	
	/**
	 * The back button restarts while permission is missing. Otherwise it saves the change-log
	 * checkbox when it was shown and moves on like OK, except that the task list is kept unless a
	 * camera row is selected.
	 */
	@Override
	protected boolean doBack()
	{
		if(_bRestartOnBack)
		{
			restartApp();
			return true;
		}
			
		if(_settings != null && _cbShowChangeLog != null)
		{
			_settings.setShowChangeLog(_cbShowChangeLog.isChecked());
			_settings.saveToSharedPreferences(prefs);
		}
			
		if(!bHasCameras)
		{
			Intent intent = CamerasActivity.getActivityIntent(this);
    		ViewUtils.intentClearTaskList(intent);
			startActivity(intent);  
			finish();
		}
		else
			startNextActivity(this, _settings, _lSelectCameraRowId);
		
		return true;
	}
	
	/**
	 * Allows the rationale dialog to appear once before the next system request; askPermission
	 * re-arms it when it asks the system directly.
	 */
	boolean _bCanTellUserAboutPermissions = true;
    /**
     * Does nothing once write permission is held. Otherwise it shows the rationale dialog when
     * allowed and suggested by the system, and if not, requests the permission with
     * PERMISSION_CODE_WRITE.
     */
    void askPermission()
    {
        if(!_bHasPermissionWrite)
        {
	        
            boolean bShouldShowRequestPermissionRationale = 
            	    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        if(_bCanTellUserAboutPermissions && bShouldShowRequestPermissionRationale)
	        	tellUserAboutPermissions();
	        else
	        {
	        	_bCanTellUserAboutPermissions = true;
	            ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						PERMISSION_CODE_WRITE);
	        }
        }
    }

    /**
     * Time of the last denial, used to spot denials that come back almost at once.
     */
    long _lLastPermissionDenyMillis;
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Two denials less than 500 ms apart show a dialog pointing to device settings instead of
		// re-requesting. Example: a denial at t=1000 then another at t=1300 gives 300 < 500, so
		// the dialog appears; OK asks again.
		if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
		{
			if(_lLastPermissionDenyMillis > 0 && (System.currentTimeMillis() - _lLastPermissionDenyMillis) < 500)
			{
				new AlertDialog.Builder(this)
				.setTitle(R.string.app_permission_title)
				.setMessage(R.string.app_permission_change_in_device_setttings)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						askPermission();
					}
				})
				.setCancelable(false)
				.create()
				.show();
				return;
			}
			
			_lLastPermissionDenyMillis = System.currentTimeMillis();
		}	
		
		// Every other result is re-checked, and requestCode is not tested. If permission is still
		// missing it asks again; if granted it restarts so onCreate runs the full start.
		checkPermissions();
		
		if(_bRestartOnBack)
			askPermission();
		else
			restartApp();
	}
	
    void tellUserAboutPermissions()
    {
    	// Cleared before the dialog, so OK sends askPermission straight to the system request. The
    	// dialog cannot be cancelled.
    	_bCanTellUserAboutPermissions = false;
		new AlertDialog.Builder(this)
		.setTitle(R.string.app_permission_title)
		.setMessage(R.string.app_permission_explain)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				askPermission();
			}
		})
		.setCancelable(false)
		.create()
		.show();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
        // Runs on every start. While permission is missing, it hides the change-log controls and
        // begins the permission explanation.
        if(_bRestartOnBack)
        {
			CheckBox checkBox = (CheckBox)findViewById(R.id.show_screen_on_change);
			checkBox.setVisibility(View.INVISIBLE);
			Button btnOk = (Button)findViewById(R.id.btnOk);
			btnOk.setVisibility(View.INVISIBLE);
			tellUserAboutPermissions();
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
		// The activity finishes whenever it is stopped, so a stopped instance is not kept.
		finish();
    }
    
    @Override
    protected void onDestroy()
    {
    	// dbHelper is null when onCreate returned early for permissions or finishOnCreate already
    	// closed it.
    	if(dbHelper != null)
    	{
    		dbHelper.close();
    		dbHelper = null;
    	}
    	super.onDestroy();
    }
 }
