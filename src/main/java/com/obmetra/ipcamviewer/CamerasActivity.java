/*
 * Manages the list of configured cameras. It shows them from a database cursor, lets the user add,
 * edit, clone, enable, disable, delete and reorder cameras, and lets them save or recall named
 * sets. Rows flow from WebCamCamerasDb through the SimpleCursorAdapter built in fillData into the
 * ListView. After each change, the handlers requery that cursor and call updateButtons, so the
 * buttons follow the checked row. onStart takes a wifi lock and a wake lock, reopens the database
 * if needed and restores the scroll position and checked row from static fields; onStop saves
 * those fields and releases the locks and the database. Import and export move the camera list as
 * XML through local files, content URIs, https downloads, Dropbox and share intents, and imports
 * run on a single-thread executor with their own database connection.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.lamerman.FileDialog;
import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.DialogUtils.Stub;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.androidutils.KeyboardUtils.CustomOptionsMenu;
import com.obmetra.androidutils.KeyboardUtils.CustomOptionsMenu.CustomMenuItem;
import com.obmetra.androidutils.KeyboardUtils.CustomOptionsMenu.CustomMenus;
import com.obmetra.androidutils.supportv4.content.pm.ShortcutInfoCompat;
import com.obmetra.androidutils.supportv4.content.pm.ShortcutManagerCompat;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.dropbox.DropboxUtils;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.background.RecordService;
import com.obmetra.ipcamviewer.background.WidgetCameraProvider;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements CommonHandler so that code holding this activity can post recall-group and
 * cameras-changed messages to m_handler, which handles them on the UI thread.
 */
public class CamerasActivity extends BaseListActivity implements CommonHandler {

	private static final String TAG = "CamerasActivity";
	
	/**
	 * Default name offered in the Dropbox export dialog; the user can change it before the file is
	 * written.
	 */
	public final static String DROPBOX_FILENAME = "camerasDropbox.xml";
	/**
	 * Passed through EncodingUtils.decodeVar in importFromDropbox, and the decoded result is the
	 * key given to DbxChooser.
	 */
	final static String DROPBOX_APPKEY_CODED = "_.-*2iovDnUwcfGjQMVVsXGzFcUwgY";
	public final static String DRIVE_FILENAME = "camerasDrive.xml";
	/**
	 * Static, so it outlives the activity instance. Dropbox and share exports add the temporary
	 * files they write here, and the next onStart deletes each listed file and empties the list. A
	 * file is therefore kept until the screen starts again, which leaves time for the receiving
	 * app to read it.
	 */
	static ArrayList<String> g_arrTempFilesToDelete = new ArrayList<String>();
	public static final String EXTRA_KEY_SELECT_CAM_ID = "selectCamId";
	/**
	 * Sentinel for _lastPosition, separate from -1, which means no saved position. While it is
	 * set, onStop keeps the saved values and onStart turns it into the index of the last row.
	 */
	static final int SELECT_LAST_ROW = -2;
	/**
	 * Counts presses of the on-screen back button. doBack(true) shows its toast only while the
	 * count is below 2. On the eighth press, if public cams are still disabled and the app is
	 * upgraded, both public cam settings are turned on and saved.
	 */
	int _iTopTitleCount = 0;
	PowerManager.WakeLock _wl;
	
	/**
	 * Cached result of the package lookup in addCamera. It stays null until that lookup succeeds,
	 * so the package manager is queried again while it is null.
	 */
	static Boolean _bTrafficAppInstalled = null;
	
	/**
	 * Limit for apps that are not upgraded. addCamera and the clone menu item refuse new cameras
	 * at this count, and internalImportCameras passes it to importXml as the capacity.
	 */
	public static final int MAX_CAMERAS = 6;
	
	ImageButton _btnGrouping;
	ImageButton _btnReorder;
	ImageButton _btnDelete;
	ImageButton _btnEdit;
	ImageButton _btnAdd;
	
	SharedPreferences 		_prefs;
	Settings 				_settings;
	WifiManager.WifiLock 	_wifiLock;
	Cursor					_cursor;  
	SimpleCursorAdapter 	_listAdapter;
	WebCamCamerasDb 		mDbHelper;
	ProgressDialog 			_pd;
	ExecutorService 		m_executor;
	
	ListView 				_listView;
	
	/**
	 * Static, so the values survive the activity being finished and recreated. onStop writes them
	 * and onStart reads them back: the first visible row, the checked row, and the pixel offset of
	 * the first visible child from the list's top padding.
	 */
	static int _lastPosition = -1;
	static int _lastPositionSelected = -1;
	static int _lastPositionOffset;
	
	private Handler 		m_handler;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and any other
	 * code goes to the superclass.
	 */
	static final int DBX_CHOOSER_REQUEST = 0;  // The request code
	static final int IMPORT_BROWSE_REQUEST = 1;  // The browse request code
	static final int SELECT_XML_FILE_SHARED_DIRECTORY = 2;
	static final int CREATE_XML_FILE_SHARED_DIRECTORY = 3;
	
	/**
	 * Paths are built on first use and cached for the process. They stay null, and are tried again
	 * on the next call, while the internal files directory is null.
	 */
	static String _strEmailFilepath = null;
	static String _strImportExportFilepath = null; 
	
	/**
	 * Id of the upgrade entry. onBeforeShow inserts it at index 0 of the custom options menu when
	 * the app is not upgraded, and onOptionsItemSelected handles it.
	 */
	private static final int MENU_UPGRADE	=512;	
	
	public static String getDefaultSetName(Context c) {
		return c.getString(R.string.default_set_name);
	}
	
	/**
	 * Writes an XML export to the fixed email file and offers it through an ACTION_SEND chooser.
	 * The camera id is passed unchanged to exportCamerasToXml: emailSelectedCameras passes null or
	 * -1, and the context menu passes a real row id. If no app can handle the intent, or if any
	 * step throws, a centred toast appears instead.
	 */
	public static void emailCamera(Context c, WebCamCamerasDb db, Integer iCameraId, String strSubject, String strMainText) {
		try {
			String strText = strMainText;
			// The ipcam link and QR-code link text is added only for a real row id (zero or more),
			// so the null and -1 calls send just the main text.
			if (iCameraId != null && iCameraId.intValue() >= 0) {
				CameraRow row = db.fetchRow(iCameraId.intValue());
				String strIpcamSchemeUrl = row.getIpcamSchemeUrl();
				String strPart1 = c.getResources().getString(R.string.email_camera_ipcam_link, strIpcamSchemeUrl);
				strText += "\n"+strPart1;
				
				String strQrCodeUrl = CameraUtils.getQrCodeImageUrl(strIpcamSchemeUrl);
				String strPart2 = c.getResources().getString(R.string.email_camera_ipcam_qrcode_link, strQrCodeUrl);
				strText += "\n"+strPart2;
			}
			String strExport = WebCamCamerasDbUtils.exportCamerasToXml(db, iCameraId);
			// Each email reuses the same file path, so a new email overwrites the attachment of
			// the previous one.
			String strFilepath = CamerasActivity.getEmailFilepath(c);
			FileUtils.writeToFile(strFilepath, strExport);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/xml");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, strText);
			// The internal file is exposed as a FileProvider URI, because other apps cannot open a
			// raw path in this app's internal storage.
			Uri uri = SdCardUtils.getFileUriViaFileProvider(c, strFilepath);
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			
			PackageManager pm = c.getPackageManager();
			// Resolving the intent first decides between the chooser and the "not supported"
			// toast; without this check, startActivity would throw when no app handles
			// ACTION_SEND.
			ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (ri != null) {
				c.startActivity(Intent.createChooser(intent, strSubject));
			} else {
				Toast toast = Toast.makeText(c, R.string.email_not_supported, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch (Exception ex) {
			Log.e(TAG, "failed to email camera(s) "+iCameraId, ex);
			Toast toast = Toast.makeText(c, R.string.alert_export_failed, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	public static Intent getActivityIntent(Context context) {
		Intent intent = new Intent(context, CamerasActivity.class);
		return intent;
	}
	/**
	 * A negative id is not put into the intent, so onStart's getIntExtra falls back to -1 and no
	 * camera is preselected from the intent.
	 */
	public static Intent getActivityIntent(Context context, int selectCameraId) {
		Intent intent = new Intent(context, CamerasActivity.class);
		if (selectCameraId >= 0) {
			intent.putExtra(CamerasActivity.EXTRA_KEY_SELECT_CAM_ID, selectCameraId);
		}
		return intent;
	}
	
	@Override
	public Handler getHandler() { return m_handler; }
	/**
	 * Makes the next onStart check the last row and scroll to it, and stops onStop from
	 * overwriting that choice in the meantime.
	 */
	public static void setLastPositionAsLastRow() { _lastPosition = SELECT_LAST_ROW; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cameras); // must be after requestWindowFeature
		
		_prefs = getSharedPreferences("SharedPrefs",MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);

		// When background recording is running, or the background audio mode is 1, doBack(false)
		// runs and onCreate returns before the list, buttons and handler are set up.
		if (BackgroundRecord.getSingleton().isRunning() || 
				_settings.getBackgroundAudioMode() == 1) {
			// abort, we are running in background, prevent interacting in UI mode
			doBack(false);
			return;
		}
		_listView = getListView();
		
		// Single choice mode makes getCheckedItemPosition return the one row that the edit and
		// delete buttons act on, or -1 when no row is checked.
		_listView.setItemsCanFocus(false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// A tap refreshes the button states and opens the row's context menu, so tapping leads
		// straight to the per-camera actions.
		_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				updateButtons();
				view.showContextMenu();
			}
		});
		
		// Besides inflating the menu, this checks the long-pressed row, so the edit and delete
		// buttons afterwards target the same camera as the menu. info can be null when the menu is
		// not opened from a list position.
		_listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				  MenuInflater inflater = getMenuInflater();
				  inflater.inflate(R.menu.camera_item_option, menu);
				  
				  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				  if (info != null) {
					  int position = info.position;
					  _listView.setItemChecked(position, true);
				  }
			
			}
		});
		
		// Keyboard and remote support on the focused row: space acts like a tap, and media
		// play/pause toggles the camera's enabled state. Any other key, or a key with no row
		// selected, returns false so the list keeps its default handling.
		_listView.setOnKeyListener(new OnKeyListener() {		
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_SPACE: {
						// select the row and open its context menu
						View view = _listView.getSelectedView();
						if (view != null) {
							int position = _listView.getPositionForView(view);
							_listView.setItemChecked(position, true); 
							// performItemClick goes through the OnItemClickListener above, so the
							// context menu opens just as it does for a touch tap.
							_listView.performItemClick(v, position, _listView.getItemIdAtPosition(position));
						 	return true;
						}
					}	break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
						View view = _listView.getSelectedView();
						if (view != null) {
							// toggle the enabled check box
							CameraRowView row = (CameraRowView)view; 
							boolean bEnabled = row.getCheckBox().isChecked();
							bEnabled = !bEnabled;
							// The database is written first; setCameraEnabledInDb then requeries
							// the cursor, and the check box is set directly so the visible row
							// changes at once.
							setCameraEnabledInDb(row.getCameraId(), bEnabled);
							row.getCheckBox().setChecked(bEnabled);
							return true;
						}
					}	break;
					}
				}
				return false;
			}
		});
		
		// The helper opened here is closed in onStop and set to null, and onStart reopens it when
		// it finds null.
		mDbHelper = new WebCamCamerasDb(this);
		mDbHelper.open();
		fillData();
		
		ImageButton btnImportExport = (ImageButton)this.findViewById(R.id.btnImportExport);
		btnImportExport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				importExportShare();
			}
		});
		
		_btnGrouping = (ImageButton)this.findViewById(R.id.btnGrouping);
		_btnGrouping.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doGrouping();
			}
		});
		
		// The edit and delete buttons act on the checked position. updateButtons disables both
		// when getCheckedItemPosition returns -1, so they never receive that value from a click.
		_btnDelete = (ImageButton)findViewById(R.id.btnDelete);
		_btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView camListView = getListView();
				int position = camListView.getCheckedItemPosition();
				deleteCamera(position);
			}
		});
		
		_btnEdit = (ImageButton)findViewById(R.id.btnEdit);
		_btnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView camListView = getListView();
				int position = camListView.getCheckedItemPosition();
				editCamera(position);
			}
		});
		
		_btnAdd = (ImageButton)this.findViewById(R.id.btnAdd);
		_btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCamera();
			}
		});
		
		// Focus goes to the add button when the list is empty, so remote and keyboard users start
		// on the only useful action.
		if (_listView.getCount() == 0) {
			_btnAdd.requestFocus();
		} else {
			_listView.requestFocus();
		}
		
		_btnReorder = (ImageButton)this.findViewById(R.id.btnOrder);
		// Set once here from the adapter count; updateButtons keeps it current after later
		// changes.
		_btnReorder.setEnabled(_listAdapter.getCount() > 0);
		_btnReorder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doReordering();
			}
		});
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press tries to leave the screen first; the counter rises whether or not it
				// leaves. Example: with no camera enabled, presses one and two show the toast and
				// later presses stay silent.
				doBack(true);
				_iTopTitleCount++;
				// At the eighth press, an upgraded app gets both public cam settings turned on and
				// saved to SharedPrefs. Nothing happens when the app is not upgraded or public
				// cams are already enabled.
				if (_iTopTitleCount >= 8 && !_settings.getEnablePublicCams()) {
					boolean bUpgraded = UpgradeUtils.isUpgraded(CamerasActivity.this);
					if (bUpgraded) {
						_settings.setEnablePublicCams(true);
						_settings.setEnablePublicTlCams(true);
						SharedPreferences prefs = getSharedPreferences("SharedPrefs",MODE_PRIVATE);
						_settings.saveToSharedPreferences(prefs);
					}
				}
			}
		});

		ImageButton btnMenu = (ImageButton)findViewById(R.id.menu);
		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the same custom options menu as onCreateOptionsMenu, with the upgrade
				// entry added at the top for apps that are not upgraded.
				KeyboardUtils.showOptionsMenu(CamerasActivity.this,
				        R.string.options, R.menu.cameras_options, m_handler, 
				        new CustomOptionsMenu.MenuEvents() {
							@Override
							public void onBeforeShow(CustomMenus menus) {
								boolean bUpgraded = UpgradeUtils.isUpgraded(CamerasActivity.this);
								if (!bUpgraded) {
									menus.insertMenuItem(new CustomMenuItem(MENU_UPGRADE, 
											CamerasActivity.this.getString(R.string.menu_upgrade)), 0);
								}
							}
				        });
			}
		});
		
		// Created last in onCreate; the listeners above read m_handler when they run, not when
		// they are built. COMMON_HANDLER_ID_RECALL_GROUP carries the set name in msg.obj and
		// ignores a null name; COMMON_HANDLER_ID_CAMERAS_CHANGED reloads the list rows.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == COMMON_HANDLER_ID_RECALL_GROUP) {  // recall group
					String strName = (String)msg.obj;
					if (strName != null) {
						recallGroup(strName);
					}
				} else if (msg.what == COMMON_HANDLER_ID_CAMERAS_CHANGED) {  // refresh camera list
					_listAdapter.getCursor().requery();
					_listAdapter.notifyDataSetChanged();
					updateButtons();
				}
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		_settings.setLastSetName(null);
		SharedPreferences prefs = getSharedPreferences("SharedPrefs",MODE_PRIVATE);
		_settings.saveToSharedPreferences(prefs);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Removes pending messages so that no recall or refresh runs against the cursor and
		// database closed below.
		CommonHandler.CommonHandlerUtils.removeMessages(m_handler);
		
		if (_lastPosition != SELECT_LAST_ROW) {
			_lastPosition = _listView.getFirstVisiblePosition();
			_lastPositionSelected = _listView.getCheckedItemPosition();
			
			View v = _listView.getChildAt(0);
			// The offset lets setSelectionFromTop restore a half-scrolled row exactly. Example: a
			// first child with top 4 and top padding 10 gives -6, so that row is put back 6 pixels
			// above the padding edge. An empty list gives 0.
			_lastPositionOffset = (v == null) ? 0 : v.getTop() - _listView.getPaddingTop();
		}
		
		LastBitmapCache.clearCache();

		if (m_executor != null) {
			// shutdownNow interrupts a running import, which opened its own database in
			// internalImportCameras and closes it itself.
			m_executor.shutdownNow();
			m_executor = null;
		}
		
		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}
				
		// The cursor is closed before its database. Both closes swallow exceptions, and both
		// fields become null so onStart rebuilds them.
		if (mDbHelper != null) {
			try {
				if (_cursor != null) {
					_cursor.close();
				}
			} catch (Exception ex) {  // avoid ANR, during shutdown
			}
			_cursor = null;
			
			try {
				mDbHelper.close();
			} catch (Exception ex) {
			}
			mDbHelper = null;
		}
		BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.MANAGE_CAMERAS, this);
		if (_wifiLock != null) {
			_wifiLock.release();
			_wifiLock = null;
		}
		if (_wl != null) {
			_wl.release();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_wifiLock = wm.createWifiLock("wifilock");
		_wifiLock.acquire();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
				this.getClass().getSimpleName());
		_wl.acquire();
		
		BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.MANAGE_CAMERAS, this);
		
		// reload settings, in case another activity changed them
		_settings = Settings.createFromSharedPreferences(_prefs);
		
		// mDbHelper is null after onStop, so a restart opens a new connection and builds a new
		// adapter on a fresh cursor.
		if (mDbHelper == null) {
			mDbHelper = new WebCamCamerasDb(this);
			mDbHelper.open();
			fillData();
		}
		
		// Sentinel case: with 5 rows, the position and checked row both become 4 with offset 0,
		// and the sentinel is replaced so later stops save positions normally.
		if (_lastPosition == SELECT_LAST_ROW) {
			_lastPosition = _listView.getCount()-1;
			_lastPositionSelected = _lastPosition;
			_lastPositionOffset = 0;
		} else {
			
			// A camera id from the launching intent, or -1 when absent. When no position is saved,
			// this id is replaced by the id of the first row that fetchAllRows(true) returns,
			// provided that list is not empty.
			int iCamId = getIntent().getIntExtra(CamerasActivity.EXTRA_KEY_SELECT_CAM_ID, -1);
			if (_lastPosition < 0) {  // no saved position, select the first enabled cam
				List<CameraRow> listCams = mDbHelper.fetchAllRows(true);
				if (listCams != null && listCams.size() > 0) {
					iCamId = listCams.get(0)._id;
				}				
			}
			
			// Maps the camera id to its list index by linear search. If no row has that id, the
			// saved position values stay unchanged.
			if (iCamId >= 0) {
				for (int i=0; i<_listView.getCount(); i++) {
					long id = _listView.getItemIdAtPosition(i);
					if (iCamId == id) {
						_lastPosition = i;
						_lastPositionSelected = i;
						_lastPositionOffset = 0;
						break;
					}
				}
			}
		}
		
		// Checks the saved row only when the index is inside the list, and scrolls only when that
		// row is outside the visible range, so a row already on screen does not jump.
		if (_lastPosition >= 0 && _lastPosition < _listView.getCount()) {
			_listView.setItemChecked(_lastPositionSelected, true); 
			int firstVisible = _listView.getFirstVisiblePosition();
			int lastVisible = _listView.getLastVisiblePosition();
			if (_lastPosition < firstVisible || _lastPosition > lastVisible) {
				_listView.setSelectionFromTop(_lastPosition, _lastPositionOffset);  // offset also
			}
		}
		updateButtons();
		// Recreated here because onStop shuts the executor down and sets it to null.
		if (m_executor == null) {
			m_executor = Executors.newSingleThreadExecutor();
		}
		
		// remove temporary export files from earlier runs
		for (String strPath : g_arrTempFilesToDelete) {
			File file = new File(strPath);
			// A failed delete is ignored, and the list is still cleared below, so each file is
			// tried only once.
			if (file.exists()) file.delete();
		}
		g_arrTempFilesToDelete.clear();
		
		// note: we do this every time we open the camera screen, this means user sees msg once if
		//  widget is installed and not enabled, then whenever he opens camera screen
		int iProviderInstances = WidgetCameraProvider.getProviderInstances(this.getApplicationContext());
		// The background-network check runs only when at least one widget instance exists.
		if (iProviderInstances > 0) {
			FragmentationUtils.isRestrictedBackgroundNetwork(this, R.string.background_network_restricted);
		}
	}

	/**
	 * Builds a new adapter on a fresh cursor over all camera rows and installs it on the list. The
	 * binder reads columns by fixed index (0 for id, 1 for name, 8 for sets) and "extra2" by name,
	 * so it depends on the column order of fetchAllCursor.
	 */
	private void fillData() {
		// Get all of the cameras from the database and create the item list
		_cursor = mDbHelper.fetchAllCursor();
		
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.name };
		
		_listAdapter = new SimpleCursorAdapter(this, R.layout.camera_row2, _cursor, from, to);
		_listAdapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// 0 id
				// 1 name
				// 8 camera sets
				
				CameraRowView vFrame = (CameraRowView)view.getParent();
				
				int id = cursor.getInt(0);
				vFrame.setRowInfo(CamerasActivity.this, id);
				
				String strEnabled = cursor.getString(cursor.getColumnIndex("extra2"));
				// A null "extra2" value counts as enabled; otherwise Boolean.parseBoolean decides,
				// so any text other than "true" (ignoring case) shows the camera as disabled.
				boolean bEnabled = (strEnabled != null) ? Boolean.parseBoolean(strEnabled) : true;
				vFrame.getCheckBox().setChecked(bEnabled);
				
				String strName = cursor.getString(1);
				TextView textView = vFrame.getNameTextView();
				textView.setText(strName);
				
				String strSets = cursor.getString(8);
				TextView tv = vFrame.getGroupTextView();
				// Example: a stored value whose set names are "Yard" and "Home" is shown as
				// "[Home, Yard]" after sorting and merging. A null or empty value hides the label
				// with GONE, so it takes no space.
				if (strSets != null && strSets.length() > 0) {
					ArrayList<String> arrSets = new ArrayList<String>();
					CameraRow.getSetNames(strSets, arrSets);
					Collections.sort(arrSets);
					String strMergedSets = StringUtils.merge(arrSets, ", ");
					tv.setText("[" + strMergedSets + "]");
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
				
				// Returning false lets SimpleCursorAdapter also do its default binding of the
				// "name" column into the text view, which matches the text set above.
				return false;
			}});
		setListAdapter(_listAdapter);
	}
	
	/**
	 * Edit and delete need a checked row. Grouping and reorder need at least one row, except when
	 * Settings.isFireTv() is true, where they stay enabled.
	 */
	protected void updateButtons() {
		// -1 means no row is checked.
		int iPosition = getListView().getCheckedItemPosition();
		boolean bSelected = iPosition != -1;
		_btnDelete.setEnabled(bSelected);
		_btnEdit.setEnabled(bSelected);
		_btnGrouping.setEnabled(Settings.isFireTv() || _listView.getCount() > 0);
		_btnReorder.setEnabled(Settings.isFireTv() || _listView.getCount() > 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		KeyboardUtils.showOptionsMenu(CamerasActivity.this,
		        R.string.options, R.menu.cameras_options, m_handler, 
		        new CustomOptionsMenu.MenuEvents() {
					@Override
					public void onBeforeShow(CustomMenus menus) {
						boolean bUpgraded = UpgradeUtils.isUpgraded(CamerasActivity.this);
						if (!bUpgraded) {
							menus.insertMenuItem(new CustomMenuItem(MENU_UPGRADE, 
									CamerasActivity.this.getString(R.string.menu_upgrade)), 0);
						}
					}
		        });
		return false;
	}
	
	/**
	 * Asks for a set name, offering the default name and the existing set names. It stores the
	 * current selection under the filtered name, remembers it as the last set, and reloads the
	 * list. Failures show an alert.
	 */
	void saveGroup() {
		List<String> listlast = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
		String strDefaultName = getDefaultSetName(this);
		DialogUtils.askSimpleQuestionDialog(this,
				R.string.save_set_title,
				R.string.save_set_question,
				false, strDefaultName, R.string.last_set_names, listlast,
				new Stub() {
					public void notifyOk(String answer) {
						try {
							String strName = WebCamCamerasDbUtils.filterSetName(answer);
							if (strName != null && strName.length() != 0) {
								// "None" and "All" are rejected without a message, because
								// recallGroup lists them as fixed entries ahead of the saved
								// names.
								if ("None".equals(strName) || "All".equals(strName))
									return;
								WebCamCamerasDbUtils.saveSelectionAsName(mDbHelper, strName);
								
								_settings.setLastSetName(strName);
								SharedPreferences prefs = getSharedPreferences("SharedPrefs",MODE_PRIVATE);
								_settings.saveToSharedPreferences(prefs);

								_listAdapter.getCursor().requery();
								_listAdapter.notifyDataSetChanged();
								
								updateButtons();
							}
						} catch (Exception ex) {
							Log.e(TAG, "failed to save set name", ex);
							AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
							adb.setMessage(R.string.alert_save_set_failed).setPositiveButton(android.R.string.ok, null)
							.create().show();
						}
					}
		});
	}
	/**
	 * Loads the named selection into the database and remembers the name as the last set. The
	 * cursor must then be requeried, or the rows would still show the old enabled states.
	 * m_handler also calls this for COMMON_HANDLER_ID_RECALL_GROUP messages.
	 */
	void recallGroup(String strName) {
		WebCamCamerasDbUtils.loadSelectionName(mDbHelper, strName);
		
		_settings.setLastSetName(strName);
		SharedPreferences prefs = getSharedPreferences("SharedPrefs",MODE_PRIVATE);
		_settings.saveToSharedPreferences(prefs);
		
		_listAdapter.getCursor().requery();
		_listAdapter.notifyDataSetChanged();
		
		updateButtons();
	}
	/**
	 * Offers the saved set names, sorted, after two fixed entries. Because both are inserted at
	 * index 0, "All" ends up first and "None" second.
	 */
	void recallGroup() {
		List<String> listlast = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
		Collections.sort(listlast);
		
		// add 'All' and 'None' options at the top
		listlast.add(0, "None");
		listlast.add(0, "All");
		
		DialogUtils.askSimpleQuestionDialog(this,
				R.string.load_set_action,
				R.string.last_set_names, listlast,
				new Stub() {
					public void notifyOk(String answer) {
						try {
							String strName = WebCamCamerasDbUtils.filterSetName(answer);
							if (strName != null && strName.length() != 0) {
								// "All" and "None" reach loadSelectionName like any other name,
								// after filterSetName.
								recallGroup(strName);
							}
						} catch (Exception ex) {
							Log.e(TAG, "failed to load set name", ex);
							AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
							adb.setMessage(R.string.alert_load_set_failed).setPositiveButton(android.R.string.ok, null)
							.create().show();
						}
					}
		});
	}
	/**
	 * Lists the saved set names sorted, deletes the chosen one, and reloads the list, since rows
	 * show the sets they belong to.
	 */
	void deleteGroup() {
		List<String> listlast = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
		Collections.sort(listlast);
		DialogUtils.askSimpleQuestionDialog(this,
				R.string.delete_set_action,
				R.string.last_set_names, listlast,
				new Stub() {
					public void notifyOk(String answer) {
						try {
							String strName = WebCamCamerasDbUtils.filterSetName(answer);
							if (strName != null && strName.length() != 0) {
								WebCamCamerasDbUtils.deleteSelectionName(mDbHelper, strName);

								_listAdapter.getCursor().requery();
								_listAdapter.notifyDataSetChanged();
								
								updateButtons();
							}
						} catch (Exception ex) {
							Log.e(TAG, "failed to delete set name", ex);
							AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
							adb.setMessage(R.string.alert_delete_set_failed).setPositiveButton(android.R.string.ok, null)
							.create().show();
						}
					}
		});
	}
	/**
	 * Lets the user pick a saved set and puts a launcher shortcut for it on the home screen; the
	 * shortcut opens the viewer in matrix view with that set. Errors are only logged.
	 */
	void addHomescreenIconGroup() {
		List<String> listlast = WebCamCamerasDbUtils.getSelectionNames(mDbHelper);
		Collections.sort(listlast);
		DialogUtils.askSimpleQuestionDialog(this,
				R.string.add_homescreen_set_action,
				R.string.last_set_names, listlast,
				new Stub() {
					public void notifyOk(String answer) {
						try {
							String strName = WebCamCamerasDbUtils.filterSetName(answer);
							if (strName != null && strName.length() != 0) {
								
								Intent intent = new Intent(getApplicationContext(),
										WebCamViewerActivity.class);
								// NEW_TASK is needed because the intent is launched from the
								// launcher, and CLEAR_TOP lets it replace an existing viewer
								// instance in the task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								intent.putExtra("selectView", "MATRIX_VIEW");
								intent.putExtra("selectGroupName", strName);
								
								intent.setAction(Intent.ACTION_MAIN);
								
								// On API 26 and later, a pinned shortcut is requested with the set
								// name as its id, so pinning the same set again reuses that id.
								// Older versions use the legacy install broadcast, and only that
								// path shows a confirmation toast.
								if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.O) {
									Bitmap bmp = BitmapFactory.decodeResource(getResources(), 
											R.drawable.ic_launcher_folder_dark);
									ShortcutInfoCompat scutInfo = new ShortcutInfoCompat.Builder(getApplicationContext(), strName)
									  .setIcon(bmp)
									  .setShortLabel(strName)
									  .setIntent(intent)
									  .build();
									ShortcutManagerCompat.requestPinShortcut(getApplicationContext(), scutInfo, null);
								} else {
									Intent shortcut = new Intent();
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, strName);
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
											.fromContext(getApplicationContext(), R.drawable.camera));
									shortcut.putExtra("duplicate", false);
									shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
									getApplicationContext().sendBroadcast(shortcut);
									Toast toast = Toast.makeText(CamerasActivity.this, 
											R.string.homescreen_shortcut_added, Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							}
						} catch (Exception ex) {
							Log.e(TAG, "failed to add homescreen shortcut for set", ex);
						}
					}
		});
	}
	
	/**
	 * Returns the cached path of the fixed email attachment under the internal files dir, or null
	 * when that dir is null.
	 */
	public static String getEmailFilepath(Context c) {
		if (_strEmailFilepath != null) return _strEmailFilepath;
		final File dir = FragmentationUtils.getInternalFilesDir(c);
		if (dir != null) {
			_strEmailFilepath = dir.getAbsolutePath()+"/camerasEmail.xml";
		}
		return _strEmailFilepath;
	}
	/**
	 * Default path prefilled in the import and export dialogs; it is cached like the email path.
	 */
	public static String getImportExportFilepath(Context c) {
		if (_strImportExportFilepath != null) return _strImportExportFilepath;
		final File dir = FragmentationUtils.getInternalFilesDir(c);
		if (dir != null) {
			_strImportExportFilepath = dir.getAbsolutePath()+"/cameras.xml";
		}
		return _strImportExportFilepath;
	}
	
	/**
	 * When the root of the SD card cannot be read directly, the system document picker is used.
	 * Otherwise a dialog asks for a path, prefilled with the default path and listing earlier
	 * paths. Its extra button opens a file browser that returns through IMPORT_BROWSE_REQUEST.
	 */
	void importCameras() {
		boolean needsShared = !FragmentationUtils.canReadWriteRootSdcardPathDirectly();
		if (needsShared) {
			selectXmlFileSharedDirectory(getString(R.string.import_cameras_title));
			return;
		}
		
		final List<String> exportPaths = _settings.getExportPaths();
		DialogUtils.askSimpleQuestionDialog(this, R.string.import_cameras_title,
				R.string.export_cameras_question, false,
				getImportExportFilepath(getBaseContext()), R.string.last_exports, exportPaths, 
				new Stub() {
					@Override
					public void notifyOk(String strPath) {
						// bSavePath is true only here, so only a path typed or chosen in this
						// dialog is added to the saved path history.
						internalImportCameras(strPath, true, exportPaths);
					}
					@Override
					public String getOptionalButtonText() {
						return getString(R.string.import_cameras_browse_title);
					}
					@Override
					public void notifyInputButton(String strPathDefault) {
						Intent intent = new Intent(getBaseContext(), FileDialog.class);
						intent.putExtra("START_PATH", strPathDefault);

						//can user select directories or not
						intent.putExtra("CAN_SELECT_DIR", false);

						// open an existing file, filtered to xml
						intent.putExtra("SELECTION_MODE", 1);
						intent.putExtra("FORMAT_FILTER", new String[] {".xml"});
						intent.putExtra("ACTIVITY_TITLE", getString(R.string.import_cameras_title));
						startActivityForResult(intent, IMPORT_BROWSE_REQUEST);
					}
		});
	}
	
	/**
	 * Opens the system document picker for XML files. The chosen content URI returns through
	 * SELECT_XML_FILE_SHARED_DIRECTORY, and internalImportCameras reads it through the
	 * ContentResolver. A chooser that cannot start is only logged.
	 */
	private void selectXmlFileSharedDirectory(String strTitle) {
		Intent dviewPowerUserMode = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		dviewPowerUserMode.addCategory(Intent.CATEGORY_OPENABLE);
		dviewPowerUserMode.setType("application/xml");
		String[] mimeTypes = {"text/xml"};
		dviewPowerUserMode.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		
		try {
			startActivityForResult(Intent.createChooser(dviewPowerUserMode, strTitle), SELECT_XML_FILE_SHARED_DIRECTORY); 
		} catch (Exception ex) {
			Log.d(TAG, "Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}", ex);
		}
	}
	void internalImportCameras(final String strFilePath, final boolean bSavePath, final List<String> exportPaths) {
		_pd = ProgressDialog.show(CamerasActivity.this, 
				getResources().getString(R.string.import_cameras_title),
      			getResources().getString(R.string.loading),
      			true, false);
		
		if (m_executor == null) {
			m_executor = Executors.newSingleThreadExecutor();
		}
		m_executor.submit(new Runnable() {
			@Override
			public void run() {
				// A private database is opened here and closed once the import finishes, so the
				// activity releasing its own helper does not affect the import.
				WebCamCamerasDb db = null;
				// Records whether open() succeeded, so the close at the end runs only on a
				// database that was actually opened.
				boolean bOpenedDb = false;
				
				InputStream is = null;
				try {
					db = new WebCamCamerasDb(getApplicationContext());
					db.open();
					bOpenedDb = true;
					// -1 means nothing was downloaded, since the source is not https; 0 means the
					// download returned no body. In both cases importXml decides the status,
					// except for 0, which skips the import.
					int iStatus = -1;
					if (strFilePath.startsWith("https://")) {
						String strBody = WebCamUtils.loadWebCamTextManual(strFilePath, null, null, WebCamUtils.READ_TIMEOUT);
						if (strBody == null) {
							iStatus = 0;
						} else {
							is = new ByteArrayInputStream(strBody.getBytes());
							iStatus = 1;
						}
					} else {
						if (strFilePath.startsWith("content://")) {
							Uri uri = Uri.parse(strFilePath);
							is = getContentResolver().openInputStream(uri);
						} else {
							is = new FileInputStream(strFilePath);
						}
					}
					if (iStatus != 0) {
						Ptr<Integer> ptrFirstImportedId = new Ptr<Integer>(-1);
						Ptr<Boolean> ptrDidModifyList = new Ptr<Boolean>(false);
						// The capacity argument is Integer.MAX_VALUE for upgraded apps and
						// MAX_CAMERAS otherwise. importXml reports through the two Ptr objects
						// whether the list changed and which id was imported first.
						iStatus = WebCamCamerasDbUtils.importXml(db, 
								UpgradeUtils.isUpgraded(CamerasActivity.this) ? Integer.MAX_VALUE : MAX_CAMERAS,
								ptrDidModifyList,
								is, ptrFirstImportedId);
						// After every parsed import, demo cameras that DemoCams judges invalid are
						// removed, before the result message is chosen.
						DemoCams.deleteInvalidCameras(CamerasActivity.this, db);
						// Any positive status saves the path, including status 2 (limit reached),
						// as long as the path is new and bSavePath is true.
						if (iStatus > 0 && bSavePath) {
							if (!exportPaths.contains(strFilePath)) {
								exportPaths.add(strFilePath);
								_settings.setExportPaths(exportPaths);
								SharedPreferences prefs = getSharedPreferences("SharedPrefs",MODE_PRIVATE);
								_settings.saveToSharedPreferences(prefs);
							}
						}
						// Status 1 gives the success message, or the "no overwrite" message when
						// ptrDidModifyList stayed false. Status 2 gives the limit message with
						// MAX_CAMERAS (6). Any other value gives the failure message.
						final String strMsg = iStatus == 1 ? getString(ptrDidModifyList.get() ? 
								R.string.alert_import_succeeded : R.string.alert_import_succeeded_no_overwrite) : 
		        			iStatus == 2 ? getString(R.string.max_cameras_reached, MAX_CAMERAS) : 
		        			getString(R.string.alert_import_failed);
						showImportResult(strMsg);
					} else {
						showImportResult(getString(R.string.alert_import_failed));
					}
				} catch (final Exception e) {
					Log.e(TAG, "failed to import cameras", e);
					runOnUiThread(new Runnable() {
						public void run() {
		        			if (_pd != null) {
		        				_pd.dismiss();
		        				_pd = null;
		        			}
		        			// _bIsPaused comes from the base class; while it is set, no alert is
		        			// shown.
		        			if (!_bIsPaused) {
			        			if (e instanceof FileNotFoundException) {
			        				final String strMsg = getString(R.string.file_not_found, strFilePath);
			        				AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
			        				adb.setMessage(strMsg).setPositiveButton(android.R.string.ok, null)
			        				.create().show();
			        			} else {
			        				AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
			        				adb.setMessage(R.string.alert_import_failed).setPositiveButton(android.R.string.ok, null)
			        				.create().show();
			        			}
		        			}
						}
					});
				}
				// The stream and the private database are released after both the success and the
				// failure paths.
				CloseUtils.close(is);
				if (bOpenedDb) {
					try {
						db.close();
					} catch (Exception ex) {}
				}
			}
			
			// Dismisses the progress dialog and shows the result. The list is requeried only when
			// the user dismisses that dialog, so new cameras appear after the message is
			// acknowledged; while paused, neither the dialog nor that refresh happens.
			void showImportResult(final String strMsg) {
				runOnUiThread(new Runnable() {
					public void run() {
	        			if (_pd != null) {
	        				_pd.dismiss();
	        				_pd = null;
	        			}
	        			if (!_bIsPaused) {
		        			AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
		        			AlertDialog dlg = adb.setMessage(strMsg).setPositiveButton(android.R.string.ok, null)
		        			.create();
		        			dlg.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									_listAdapter.getCursor().requery();
									_listAdapter.notifyDataSetChanged();
									updateButtons();
								}
							});
		        			dlg.show();
	        			}
					}
				});
			}
		});
	}
	
	/**
	 * Opens the system create-document screen with "cameras.xml" as the suggested name. The
	 * created URI returns through CREATE_XML_FILE_SHARED_DIRECTORY, where the export is written.
	 */
	private void createXmlFileSharedDirectory(String strTitle) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/xml");
		String[] mimeTypes = {"text/xml"};
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		intent.putExtra(Intent.EXTRA_TITLE, "cameras.xml");		
		
		try {
			startActivityForResult(intent, CREATE_XML_FILE_SHARED_DIRECTORY); 
		} catch (Exception ex) {
			Log.d(TAG, "Unable to resolve Intent.ACTION_CREATE_DOCUMENT {}", ex);
		}
	}	
	
	/**
	 * Uses the same routing as importCameras: the document screen when direct SD card access is
	 * not possible, otherwise a path dialog. The chosen path gets the full export written on the
	 * UI thread and is added to the path history if it is new. A dialog reports success or
	 * failure.
	 */
	void exportCameras() {
		boolean needsShared = !FragmentationUtils.canReadWriteRootSdcardPathDirectly();
		if (needsShared) {
			createXmlFileSharedDirectory(getString(R.string.export_cameras_title));
			return;
		}
		
		final List<String> exportPaths = _settings.getExportPaths();
		DialogUtils.askSimpleQuestionDialog(this, 
				R.string.export_cameras_title,
				R.string.export_cameras_question, false,
				getImportExportFilepath(getBaseContext()), R.string.last_exports, exportPaths,
				new Stub() {
					@Override
					public void notifyOk(String strPath) {
						try {
							String strExport = WebCamCamerasDbUtils.exportCamerasToXml(mDbHelper, null);
							FileUtils.writeToFile(strPath, strExport);
							if (!exportPaths.contains(strPath)) {
								exportPaths.add(strPath);
								_settings.setExportPaths(exportPaths);
								SharedPreferences prefs = getSharedPreferences("SharedPrefs",MODE_PRIVATE);
								_settings.saveToSharedPreferences(prefs);
							}
							AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
							adb.setMessage(R.string.alert_export_succeeded).setPositiveButton(android.R.string.ok, null)
							.create().show();
						} catch (Exception ex) {
							Log.e(TAG, "failed to export cameras", ex);
							AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
							adb.setMessage(R.string.alert_export_failed).setPositiveButton(android.R.string.ok, null)
							.create().show();
						}
					}
		});
	}
	
	/**
	 * Requires the Dropbox app, otherwise shows a toast. It launches the Dropbox chooser asking
	 * for file content, and the result returns through DBX_CHOOSER_REQUEST. Any exception shows
	 * the import-failed alert.
	 */
	void importFromDropbox() {
		try {
			boolean bInstalled = DropboxUtils.isDropboxInstalled(CamerasActivity.this);
			if (!bInstalled) {
				Toast toast = Toast.makeText(CamerasActivity.this, 
						R.string.dbx_install_main, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			String appKey = EncodingUtils.decodeVar(DROPBOX_APPKEY_CODED);
			DbxChooser mChooser = new DbxChooser(appKey);
		    mChooser.forResultType(DbxChooser.ResultType.FILE_CONTENT)
		    	.launch(this, DBX_CHOOSER_REQUEST);
		} catch (Exception ex) {
			Log.e(TAG, "failed to import cameras", ex);
			AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
			adb.setMessage(R.string.alert_import_failed).setPositiveButton(android.R.string.ok, null)
			.create().show();
		}
	}
	
	/**
	 * Writes the export to the internal files dir under the name the user enters, lists that file
	 * for deletion on the next onStart, and hands it to DropboxUtils. An empty name does nothing,
	 * and cancel has no action.
	 */
	void exportToDropbox() {
		boolean bInstalled = DropboxUtils.isDropboxInstalled(CamerasActivity.this);
		if (!bInstalled) {
			Toast toast = Toast.makeText(CamerasActivity.this, 
					R.string.dbx_install_main, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.export_cameras_dropbox_title,
				R.string.enter_dropbox_filename,
				DROPBOX_FILENAME,
				new Stub() {
					@Override
					public void notifyOk(String strFilename) {
						if (!StringUtils.isEmpty(strFilename)) {
							try {
								File file = FragmentationUtils.getInternalFilesDir(getApplicationContext());
								// The entered name is appended to the directory path as is, so it
								// becomes the file name in the internal files dir.
								String strFilepath = file+"/"+strFilename;
								String strExport = WebCamCamerasDbUtils.exportCamerasToXml(mDbHelper, null);
								FileUtils.writeToFile(strFilepath, strExport);

								// schedule for cleanup on next start
								g_arrTempFilesToDelete.add(strFilepath);
								
								DropboxUtils.sendFileToDropbox(CamerasActivity.this, "text/xml", strFilepath);
							} catch (Exception ex) {
								Log.e(TAG, "failed to export cameras", ex);
								AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
								adb.setMessage(R.string.alert_export_failed).setPositiveButton(android.R.string.ok, null)
								.create().show();
							}
						}
					}
					@Override
					public void notifyCancel() {
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    switch (requestCode) {
	        case DBX_CHOOSER_REQUEST: {
	            if (resultCode == RESULT_OK) {
	                DbxChooser.Result result = new DbxChooser.Result(intent);
	                Uri uri = result.getLink();
	                String strUrl = (uri != null) ? uri.toString() : null;
	           
	                if (strUrl != null) {
	                	// The link is URL-decoded before its scheme is checked, so escaped
	                	// characters in a file path become real path characters.
	                	String strFilePath = EncodingUtils.urlDecode(strUrl);
	                	// if the file is missing, try the legacy path
	                	// ex: /storage/emulated/0/  =>  /storage/emulated/legacy/
	                	
	                	if (strFilePath.startsWith("file://")) {
	                		strFilePath = strFilePath.substring(7);
	                		File f = new File(strFilePath);
	                		if (!f.exists() && strFilePath.startsWith("/storage/emulated/0/")) {
	                			strFilePath = strFilePath.replace("/storage/emulated/0/", "/storage/emulated/legacy/");
	                		}
	                		internalImportCameras(strFilePath, false, null);
	                	} else if (strFilePath.startsWith("https://")) {
	                		internalImportCameras(strFilePath, false, null);
	                	}
	                }
	            }
	        }	break;
	        case IMPORT_BROWSE_REQUEST: {
	            if (resultCode == RESULT_OK) {
                	// RESULT_PATH holds the absolute path chosen in the file browser; a null path
                	// means nothing is imported.
                	String strPath = intent.getStringExtra("RESULT_PATH");
                	if (strPath != null) {
                		internalImportCameras(strPath, false, null);
                	}
            	}
	        }	break;
	        case SELECT_XML_FILE_SHARED_DIRECTORY: {
	        	if (resultCode == RESULT_OK) {
	        		if (intent != null && intent.getData() != null) {
	        			String strFilePath = intent.getData().toString();
		        		internalImportCameras(strFilePath, false, null);
	        		} else {
	        			Log.d(TAG, "File uri not found {}");
	        		}
	            }
	        }	break;
	        case CREATE_XML_FILE_SHARED_DIRECTORY: {
	        	if (resultCode == RESULT_OK) {
	        		Uri treeUri = intent.getData();
	        		// mDbHelper is null after onStop. In that case a private connection is opened
	        		// here, and bOpenedDb makes the finally block close only that one, never the
	        		// activity's helper.
	        		WebCamCamerasDb db = mDbHelper;
	        		boolean bOpenedDb = false;
	        		try {
	        			if (db == null) {
	        				db = new WebCamCamerasDb(getApplicationContext());
	            			db.open();
	            			bOpenedDb = true;
	        			}

	        			String strExport = WebCamCamerasDbUtils.exportCamerasToXml(db, null);
	        			// The "w" mode writes the export into the document the user created.
	        			// Failures show an error dialog. The success dialog appears only when a
	        			// descriptor was opened.
	        			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(treeUri, "w");
	            		if (pfd != null) {
	            		    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
	            		    try {
	            		        // The XML text is encoded with the platform default charset before
	            		        // it is written.
	            		        fileOutputStream.write(strExport.getBytes());
	            		    } finally {
	            		        try {
	            		            fileOutputStream.close();
	            		        } finally {
	            		            pfd.close();
	            		        }
	            		    }
							AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
							adb.setMessage(R.string.alert_export_succeeded).setPositiveButton(android.R.string.ok, null)
							.create().show();
	            		}
	        		} catch (Exception e) {
	        			Log.e(TAG, "failed to export cameras", e);
						AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
						adb.setMessage(R.string.alert_export_failed).setPositiveButton(android.R.string.ok, null)
						.create().show();
	        		} finally {
	        			if (bOpenedDb) {
	        				try {
	        					db.close();
	        				} catch (Exception ex) {}
	        			}
	        		}
	        	}
	        }	break;
	        default: {
	        	// Other request codes go to the superclass.
	        	super.onActivityResult(requestCode, resultCode, intent);
	        } break;
	    }
	}
	
	/**
	 * Offers either the selected cameras or all cameras and passes the choice to
	 * emailSelectedCameras. Choices are matched by comparing localized strings.
	 */
	void shareCameras() {
		List<String> listOptions = new ArrayList<String>();
		listOptions.add(getString(R.string.email_selected_cameras_action));
		listOptions.add(getString(R.string.email_all_cameras_action));

		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.email_cameras_action,
				0, listOptions, 
				new Stub() {
					@Override
					public void notifyOk(String strOption) {
						if (getString(R.string.email_selected_cameras_action).equals(strOption)) {
							emailSelectedCameras(false);
						} else if (getString(R.string.email_all_cameras_action).equals(strOption)) {
							emailSelectedCameras(true);
						}
					}
		});
	}
	
	void emailSelectedCameras(boolean bAll) {
		String strSubject = getString(R.string.email_cameras_title);
		String strText = getString(R.string.email_cameras_text);
		// null marks the all-cameras export and -1 the selected one. Neither is zero or more, so
		// emailCamera adds no per-camera link or QR text.
		CamerasActivity.emailCamera(this, mDbHelper, bAll ? null : -1, strSubject, strText);
	}
	
	/**
	 * Top-level import/export dialog. Each option is matched against its localized string, so the
	 * display order can differ from the order of the checks.
	 */
	void importExportShare() {
		List<String> listOptions = new ArrayList<String>();
		listOptions.add(getString(R.string.import_cameras_title));
		listOptions.add(getString(R.string.export_cameras_title));
		listOptions.add(getString(R.string.email_cameras_action));
		listOptions.add(getString(R.string.import_cameras_cloud_title));
		listOptions.add(getString(R.string.export_cameras_cloud_title));

		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.import_export,
				0, listOptions, 
				new Stub() {
					@Override
					public void notifyOk(String strOption) {
						if (getString(R.string.import_cameras_title).equals(strOption)) {
							importCameras();
						} else if (getString(R.string.export_cameras_title).equals(strOption)) {
							exportCameras();
						} else if (getString(R.string.import_cameras_cloud_title).equals(strOption)) {
							importCloud();
						} else if (getString(R.string.export_cameras_cloud_title).equals(strOption)) {
							exportCloud();
						} else if (getString(R.string.email_cameras_action).equals(strOption)) {
							shareCameras();
						}
					}
		});
	}
	
	/**
	 * Only shows a dialog describing how to import, with the app's help name filled in; nothing is
	 * imported here.
	 */
	void importFromDrive() {
		String appName = getString(R.string.app_help_name);
		String strMsg = getString(R.string.import_cameras_drive_descr, appName);
    	AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
		adb.setMessage(strMsg).setPositiveButton(android.R.string.ok, null)
			.create().show();
	}
	
	/**
	 * Writes the export to a temporary internal file, like exportToDropbox, and offers it through
	 * a generic ACTION_SEND chooser with the file name as subject and chooser title. If no app can
	 * handle it, a toast appears.
	 */
	void exportToDrive() {
		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.export_cameras_drive_title,
				R.string.export_cameras_drive_descr,
				DRIVE_FILENAME,
				new Stub() {
					@Override
					public void notifyOk(String strFilename) {
						if (!StringUtils.isEmpty(strFilename)) {
							try {
								File file = FragmentationUtils.getInternalFilesDir(CamerasActivity.this.getApplicationContext());
								String strFilepath = file+"/"+strFilename;
								String strExport = WebCamCamerasDbUtils.exportCamerasToXml(mDbHelper, null);
								FileUtils.writeToFile(strFilepath, strExport);

								// schedule for cleanup on next start
								g_arrTempFilesToDelete.add(strFilepath);
								
								String strText = getString(R.string.email_cameras_text);
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("text/xml");
								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strFilename);
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strText);
								Uri uri = SdCardUtils.getFileUriViaFileProvider(CamerasActivity.this, strFilepath);
							    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

							    PackageManager pm = getPackageManager();
								ResolveInfo ri = pm.resolveActivity(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
								if (ri != null) {
									startActivity(Intent.createChooser(emailIntent, strFilename));
								} else {
									Toast toast = Toast.makeText(CamerasActivity.this, 
											R.string.export_cameras_cloud_not_supported, Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							} catch (Exception ex) {
								Log.e(TAG, "failed to export cameras", ex);
								AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
								adb.setMessage(R.string.alert_export_failed).setPositiveButton(android.R.string.ok, null)
								.create().show();
							}
						}
					}
					@Override
					public void notifyCancel() {
					}
				});
	}

	/**
	 * Cloud import choice, dispatched by comparing localized option strings.
	 */
	void importCloud() {
		List<String> listOptions = new ArrayList<String>();
		listOptions.add(getString(R.string.import_cameras_dropbox_title));
		listOptions.add(getString(R.string.import_cameras_drive_title));
		
		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.import_export,
				0, listOptions, 
				new Stub() {
					@Override
					public void notifyOk(String strOption) {
						if (getString(R.string.import_cameras_dropbox_title).equals(strOption)) {
							importFromDropbox();
						} else if (getString(R.string.import_cameras_drive_title).equals(strOption)) {
							importFromDrive();
						}
					}
		});
	}
	/**
	 * Cloud export choice, dispatched like importCloud.
	 */
	void exportCloud() {
		List<String> listOptions = new ArrayList<String>();
		listOptions.add(getString(R.string.export_cameras_dropbox_title));
		listOptions.add(getString(R.string.export_cameras_drive_title));
		
		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.import_export,
				0, listOptions, 
				new Stub() {
					@Override
					public void notifyOk(String strOption) {
						if (getString(R.string.export_cameras_dropbox_title).equals(strOption)) {
							exportToDropbox();
						} else if (getString(R.string.export_cameras_drive_title).equals(strOption)) {
							exportToDrive();
						}
					}
		});
	}
	
	/**
	 * Opens the set menu (load, save, delete, home-screen icon) only when at least one camera
	 * exists; otherwise it shows a toast asking the user to add one.
	 */
	void doGrouping() {
		if (!WebCamCamerasDbUtils.hasOneOrMoreCameras(mDbHelper)) {
			Toast toast = Toast.makeText(this, R.string.cameras_please_add_camera, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		List<String> listOptions = new ArrayList<String>();
		listOptions.add(getString(R.string.load_set_action));
		listOptions.add(getString(R.string.save_set_action));
		listOptions.add(getString(R.string.delete_set_action));
		listOptions.add(getString(R.string.add_homescreen_set_action));
		
		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.groups_title,
				0, listOptions, 
				new Stub() {
					@Override
					public void notifyOk(String strOption) {
						if (getString(R.string.save_set_action).equals(strOption)) {
							saveGroup();
						} else if (getString(R.string.load_set_action).equals(strOption)) {
							recallGroup();
						} else if (getString(R.string.delete_set_action).equals(strOption)) {
							deleteGroup();
						} else if (getString(R.string.add_homescreen_set_action).equals(strOption)) {
							addHomescreenIconGroup();
						}
					}
		});
	}
	
	/**
	 * Needs at least one camera. The reorder screen is started and this activity finishes, so
	 * onCreate runs again when the user returns here.
	 */
	void doReordering() {
		if (!WebCamCamerasDbUtils.hasOneOrMoreCameras(mDbHelper)) {
			Toast toast = Toast.makeText(this, R.string.cameras_please_add_camera, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		Intent intent = ReorderActivity.createIntent(this);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Checks the camera limit for apps that are not upgraded, then builds the list of add options.
	 * Example: with 6 cameras and no upgrade, only the limit toast appears. Most choices hand a
	 * prefilled CameraRow to EditCameraActivity or open a scan screen and finish this activity;
	 * the demo option adds cameras in place.
	 */
	void addCamera() {
		boolean bUpgraded = UpgradeUtils.isUpgraded(this);
		if (!bUpgraded) {
			int iCameras = WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper);
			if (iCameras >= MAX_CAMERAS) {
				String strMsg = getResources().getString(R.string.max_cameras_reached, MAX_CAMERAS);
				Toast toast = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		}
		
		List<String> listOptions = new ArrayList<String>();
		listOptions.add(getResources().getString(R.string.manage_cameras_option_add_ip));
		
		final String strAddGeneric  = getResources().getString(R.string.manage_cameras_option_add_generic);
		listOptions.add(strAddGeneric);
		
		final String strAddWeb = getResources().getString(R.string.manage_cameras_option_add_web);
		boolean bTrafficAvailable = _settings.getEnablePublicCams();
		if (!bTrafficAvailable && _bTrafficAppInstalled == null) {  // only query the package manager when needed
			PackageManager pm = this.getPackageManager();
			try {
				// If the package is missing, getPackageInfo throws NameNotFoundException, which
				// leaves the cache null, so the next addCamera call checks again.
				_bTrafficAppInstalled = pm.getPackageInfo("com.obmetra.trafficcams", 0) != null;
				if (!_bTrafficAppInstalled) {
					_bTrafficAppInstalled = !Settings.isAm(this);
				}
			} catch (NameNotFoundException e) {
			}
		}
		if (bTrafficAvailable || (_bTrafficAppInstalled != null && _bTrafficAppInstalled)) {
			listOptions.add(strAddWeb);
		}

		final String strAddDemoCams = getResources().getString(R.string.manage_cameras_option_add_democams);
		// The demo option appears only while the list is empty and the "demoCamsCreated" flag has
		// never been set.
		if (_listAdapter.getCount() == 0 && !_prefs.getBoolean("demoCamsCreated", false)) {
			listOptions.add(strAddDemoCams);
		}
		
		final String strScanCamera = getResources().getString(R.string.determine_type_action);
		listOptions.add(strScanCamera);
		
		final String strScanOnvif = getResources().getString(R.string.scan_onvif_action);
		listOptions.add(strScanOnvif);
		
		DialogUtils.askSimpleQuestionDialog(CamerasActivity.this, 
				R.string.manage_cameras_option_add_type,
				R.string.manage_cameras_option_add_question,
				listOptions, 
				new Stub() {
					@Override
					public void notifyOk(String strOption) {
						if (strScanCamera.equals(strOption)) {
							Intent intent = DetermineTypeActivity.createIntent(CamerasActivity.this);
							startActivity(intent);
							finish();
						} else if (strScanOnvif.equals(strOption)) {
							Intent intent = ScanOnvifActivity.createIntent(CamerasActivity.this);
							startActivity(intent);
							finish();
						} else if (strAddWeb.equals(strOption)) {
							CameraRow camera = new CameraRow();
							int iTotalCameras = WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper);
							// New cameras are named after the total count; with 3 cameras stored,
							// the suggestion is "Camera 4". The row is not saved here, since
							// EditCameraActivity receives it unsaved.
							camera.name = "Camera " + (iTotalCameras+1);
							
							// If the saved web type has no provider in CameraFactory, a fixed
							// default type is used without a URL; otherwise the saved web type and
							// URL are prefilled.
							if (CameraFactory.getSingleton().getProvider(_settings.getTypeWebCam()) == null) {
								camera.type = "Traffic Cams US,OH";
							} else {
								camera.type = _settings.getTypeWebCam();
								camera.url = _settings.getUrlWebCam();
							}
							camera.username = null;
							camera.password = null;
							
							EditCameraActivity.startActivity(CamerasActivity.this, camera);
							finish();
						} else if (strAddDemoCams.equals(strOption)) {
							SharedPreferences.Editor editor = _prefs.edit();
							// The flag is committed before the demo cameras are added, so the demo
							// option is not offered again.
							editor.putBoolean("demoCamsCreated", true);
							editor.commit();
							
							DemoCams.addDemoCams(CamerasActivity.this, mDbHelper);
							_listAdapter.getCursor().requery();
							_listAdapter.notifyDataSetChanged();
							updateButtons();
						} else {
							// This branch handles the IP option and the generic option. Both start
							// from the saved type, URL, credentials and port overrides, and the
							// generic option replaces the type string.
							String strCamtype = _settings.getType();
							if (strAddGeneric.equals(strOption)) {
								strCamtype = " Generic RTSP over TCP";
							}
							
							CameraRow camera = new CameraRow();
							int iTotalCameras = WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper);
							camera.name = "Camera " + (iTotalCameras+1);
							camera.type = strCamtype;
							camera.url = _settings.getUrl();
							camera.username = _settings.getUsername();
							camera.password = _settings.getPassword();
							camera.portOverrides = _settings.getPortOverrides();
							
							EditCameraActivity.startActivity(CamerasActivity.this, camera);
							finish();
						}
					}
		});
	}
	
	/**
	 * After confirmation, deletes each row returned by fetchAllRows(true), the same query onStart
	 * uses to pick a first camera, then reloads the list.
	 */
	void deleteSelectedCameras() {
		String strMsg = getString(R.string.confirm_delete_camera_question, "selected cameras");
		AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
		adb.setTitle(R.string.clear_all_action)
		.setMessage(strMsg)
		.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	List<CameraRow> listSources = mDbHelper.fetchAllRows(true);
            	for (CameraRow camera : listSources) {
            		mDbHelper.deleteRow(camera._id);
            	}
    			_listAdapter.getCursor().requery();
    			_listAdapter.notifyDataSetChanged();
						
    			updateButtons();
            }
        }).setNegativeButton(android.R.string.no, null)
		.create().show();
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case MENU_UPGRADE: {
				RecreationManager rec = RecreationManager.getSingleton(this);
				Intent intentBackSave = new Intent(this, WebCamViewerActivity.class);
		    	UpgradeUtils.startUpgradeActivity(this, intentBackSave, null, WebCamViewerActivity.UPGRADE_URL, 
		    		rec.getRegistrationListener());
		    	finish();
			}	return true;
		    case R.id.actions:
		    	List<String> options = new ArrayList<String>();
		    	options.add(getString(R.string.manage_cameras_add));
		    	options.add(getString(R.string.reorder_activity_title));
		    	options.add(getString(R.string.clear_all_action));
		    	
		    	DialogUtils.askSimpleQuestionDialog(this,
		    			R.string.matrix_view_actions, 0,
		    			options, new Stub() {
    	           	public void notifyOk(String value) {
    	           		if (getString(R.string.manage_cameras_add).equals(value)) {
        	           		addCamera();
        	           	} else if (getString(R.string.reorder_activity_title).equals(value)) {
        	           		doReordering();
        	           	} else if (getString(R.string.clear_all_action).equals(value)) {
        	           		deleteSelectedCameras();
        	           	}
    	           	}
    	       	});
		        break;
		    case R.id.groups:
		    	doGrouping();
		        break;
		    case R.id.import_export:
		    	importExportShare();
		        break;
		    case R.id.app_settings:
		    	// Marks that settings should return to this screen before starting the settings
		    	// activity.
		    	SettingsActivity.setReturnToManageCameras();
		    	startActivity(new Intent(CamerasActivity.this, SettingsActivity.class));
		        break;
		    case R.id.determine_type:
		    	startActivity(DetermineTypeActivity.createIntent(this));
		    	finish();
		    	break;
		    case R.id.help:
		    	Intent back = new Intent(this, CamerasActivity.class);
		    	WebCamHelpActivity.showHelpContent(this, back);
				break;
		}
		return true;
	}
	
	/**
	 * With at least one enabled camera, it restarts the record service when record mode is on and
	 * moves to the viewer with -1L. With none, bAdviseMustEnableCams keeps the user here (showing
	 * a toast while _iTopTitleCount is 0 or 1), and false finishes both this activity and the app.
	 */
	void doBack(boolean bAdviseMustEnableCams) {
		boolean bEnabled = WebCamCamerasDbUtils.hasOneOrMoreEnabledCameras(mDbHelper);
		if (bEnabled) {
			if (_settings.getRecordMode()) {
				RecordService.actionRestartService(this);
			}
			WebCamViewerActivity.startNextActivity(this, _settings, -1L);
		} else {
			if (bAdviseMustEnableCams) {
				// stay on this screen, user must enable a camera first
				if (_iTopTitleCount < 2) {
					Toast toast = Toast.makeText(CamerasActivity.this, 
							R.string.manage_cameras_back_need_enabled_cameras, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				finish();
				finishApp();
			}
		}
	}
	
	@Override
	protected boolean doBack() {
		boolean bEnabled = WebCamCamerasDbUtils.hasOneOrMoreEnabledCameras(mDbHelper);
		if (!bEnabled && FragmentationUtils.isAppInLockTaskMode(this.getApplicationContext())) {
			doBack(true);
			_iTopTitleCount++;
		} else {
			doBack(false);
		}
		return true;
	}
	
	/**
	 * Does nothing when the database is closed, since mDbHelper is null after onStop. The enabled
	 * flag is stored as the text "true" or "false". The matching row is then checked so the
	 * selection follows the toggled camera, and the cursor is requeried.
	 */
	public void setCameraEnabledInDb(int camera_id, boolean bEnabled) {
		if (mDbHelper == null) {
			return;
		}
		
		CameraRow row = mDbHelper.fetchRow((long)camera_id);
		row.enabled = Boolean.toString(bEnabled);
		mDbHelper.updateRow(row);
		
		for (int i=0; i<_listView.getCount(); i++) {
			long iRowId = _listView.getItemIdAtPosition(i);
			if (iRowId == camera_id) {
				_listView.setItemChecked(i, true);
				break;
			}
		}
		
		_listAdapter.getCursor().requery();
		_listAdapter.notifyDataSetChanged();
		updateButtons();
	}
	
	/**
	 * Turns the list position into a row id, loads that row, opens it in EditCameraActivity and
	 * finishes this screen.
	 */
	void editCamera(int position) {
		long id = getListView().getItemIdAtPosition(position);
		CameraRow row = mDbHelper.fetchRow(id);
		EditCameraActivity.startActivity(this, row);
		finish();
	}
	
	/**
	 * The id is captured before the dialog opens, so the confirm handler deletes the camera named
	 * in the message even if the list changes meanwhile.
	 */
	void deleteCamera(int position) {
		final long id = getListView().getItemIdAtPosition(position);
		CameraRow row = mDbHelper.fetchRow(id);
		
		String strMsg = getString(R.string.confirm_delete_camera_question, row.name);
		AlertDialog.Builder adb = new AlertDialog.Builder(CamerasActivity.this);
		adb.setTitle(R.string.confirm_delete_camera_title).setMessage(strMsg)
		.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	mDbHelper.deleteRow(id);
    			_listAdapter.getCursor().requery();
    			_listAdapter.notifyDataSetChanged();
    			
    			updateButtons();
            }
        }).setNegativeButton(android.R.string.no, null)
		.create().show();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  int position = (info != null) ? info.position :  getListView().getSelectedItemPosition();
	  
	  switch (item.getItemId()) {
	    case R.id.clone_camera:
	    	if (!UpgradeUtils.isUpgraded(this)) {
				int iCameras = WebCamCamerasDbUtils.getTotalCameraCount(mDbHelper);
				if (iCameras >= MAX_CAMERAS) {
					String strMsg = getResources().getString(R.string.max_cameras_reached, MAX_CAMERAS);
					Toast toast = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
    		}
	    	
	    	// A clone is built in memory from the source row and passed unsaved to
	    	// EditCameraActivity. wakeOnLan is cloned, not shared, and the ordinal is one above
	    	// the source's.
	    	Integer id = (int)getListView().getItemIdAtPosition(position);
			CameraRow source = mDbHelper.fetchRow(id.intValue());
			
			CameraRow dest = new CameraRow();
			dest.name = source.name + " 2";
			dest.type = source.type;
			dest.url = source.url;
			dest.username = source.username;
			dest.password = source.password;
			dest.bitOptions = source.bitOptions;
			dest.portOverrides = source.portOverrides;
			dest.wakeOnLan = source.wakeOnLan.clone();
			
			dest.ordinal = source.ordinal + 1;
			
			// for DVR cameras, the clone points to the next channel
			if (source.url != null && source.url.contains("://") && CameraFactory.getSingleton().getProvider(source.type).isDvr()) {
				// For a DVR provider with a URL containing "://", the clone moves to the next
				// channel, capped at 32. Example: camInstance "3" and name "Garage 3" give "4" and
				// "Garage 4"; a missing camInstance counts as 1, giving "2"; "32" stays "32".
				int dvrChannel = StringUtils.toint(source.camInstance, 1);
				// The source's camInstance is rewritten as the parsed number so that the
				// name-suffix check below compares against the same text used to build the new
				// channel. The source row is not saved here.
				source.camInstance = ""+(dvrChannel);
				dest.camInstance = Integer.toString(Math.min(32, dvrChannel+1));
				if (source.name != null && source.name.endsWith(source.camInstance)) {
					dest.name = source.name.substring(0, source.name.length()-source.camInstance.length())+dest.camInstance;
				}
			}
			
			EditCameraActivity.startActivity(this, dest);
			
			finish();
			
			return true;
		case R.id.enable_disable_camera: {
			// A selected view exists when the menu came from the keyboard, and its check box is
			// toggled directly. Otherwise the row is read from the database, where a null enabled
			// value counts as enabled.
			View view = _listView.getSelectedView();
			if (view != null) {
				CameraRowView row = (CameraRowView)view; 
				boolean bEnabled = row.getCheckBox().isChecked();
				bEnabled = !bEnabled;
				setCameraEnabledInDb(row.getCameraId(), bEnabled);
				row.getCheckBox().setChecked(bEnabled);
			} else {
				Integer camera_id = (int)getListView().getItemIdAtPosition(position);
				CameraRow row = mDbHelper.fetchRow(camera_id.intValue());
				boolean bEnabled = (row.enabled != null) ? Boolean.parseBoolean(row.enabled) : true;
				bEnabled = !bEnabled;
				setCameraEnabledInDb(camera_id, bEnabled);
			}
		}	return true;
	    case R.id.delete_camera:
	    	deleteCamera(position);
	    	return true;
	    case R.id.edit_camera:
	    	editCamera(position);
	    	return true;
	    case R.id.camera_add_homescreen_icon: {
		    	// Builds a launcher shortcut that opens the viewer's gallery view on this camera
		    	// by name. On API 26 and later, the row id is the shortcut id, so pinning the same
		    	// camera again reuses it.
		    	Integer camera_id = (int)getListView().getItemIdAtPosition(position);
				CameraRow row = mDbHelper.fetchRow(camera_id.intValue());
				
				Intent intent = new Intent(getApplicationContext(),
						WebCamViewerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				intent.putExtra("selectView", "GALLERY_VIEW");
				intent.putExtra("selectCameraName", row.name);
				
				intent.setAction(Intent.ACTION_MAIN);				
				
				if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.O) {
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), 
							R.drawable.camera);
					ShortcutInfoCompat scutInfo = new ShortcutInfoCompat.Builder(getApplicationContext(), Integer.toString(row._id))
					  .setIcon(bmp)
					  .setShortLabel(row.name)
					  .setIntent(intent)
					  .build();
					ShortcutManagerCompat.requestPinShortcut(getApplicationContext(), scutInfo, null);
				} else {
					Intent shortcut = new Intent();
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, row.name);
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
							Intent.ShortcutIconResource.fromContext(
							getApplicationContext(), R.drawable.camera));
					shortcut.putExtra("duplicate", false);
					shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					getApplicationContext().sendBroadcast(shortcut);
					Toast toast = Toast.makeText(this, 
							R.string.homescreen_shortcut_added, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
	    	}	return true;
	    case R.id.email_camera: {
	    	// A real row id of zero or more makes emailCamera add the ipcam link and QR-code link
	    	// to the message text.
	    	Integer id_email = (int)getListView().getItemIdAtPosition(position);
			CameraRow row = mDbHelper.fetchRow(id_email.intValue());
			String strSubject = getString(R.string.email_camera_title)+row.name;
			String strText = getString(R.string.email_camera_text);
			CamerasActivity.emailCamera(this, mDbHelper, id_email, strSubject, strText);
	    }	return true;
	    case R.id.show_camera_qrcode: {
	    	Integer id_email = (int)getListView().getItemIdAtPosition(position);
			CameraRow row = mDbHelper.fetchRow(id_email.intValue());
			String strIpcamSchemeUrl = row.getIpcamSchemeUrl();
			// The QR-code image URL built from the camera's ipcam scheme URL is opened with
			// ACTION_VIEW, so whichever app handles that URL shows it.
			String strQrUrl = CameraUtils.getQrCodeImageUrl(strIpcamSchemeUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strQrUrl));
			startActivity(intent);
	    }	return true;
	  }
	  
	  // Menu ids not handled above go to the superclass.
	  return super.onContextItemSelected(item);
	}

}
