/*
 * Shows a grid with the latest frame of each camera row loaded in onCreate, refreshed by a
 * background thread while the activity is started; a tap saves that camera's index in the
 * preferences and opens ImageViewActivity. The thread posts each frame to _handler's thread, and
 * _bFetching together with a generation counter ends an old thread after onStop or a new onStart.
 * Messages on _handler go to handleCommonMessage, which switches screens or queues camera commands
 * on a single-thread executor that exists only between onStart and onStop.
 */
package com.obmetra.ipcamviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.common.Tuple;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskExtra;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskPanTilt;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskRecallPreset;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskRelay;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskZoom;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gallery of the enabled cameras' frames; a tap opens the camera in ImageViewActivity. The camera
 * list, the frame fetching and the CommonHandler messages are shared with MatrixViewActivity.
 */
public class GalleryViewActivity extends ForceFinishActivity implements CommonHandler
{
	/**
	 * Created in onCreate on the UI thread, so posted frames and handled messages both run there.
	 */
	Handler _handler;
	public Handler getHandler() {return _handler;}

	Settings _settings;
	/**
	 * _cameras, _camInstances and _frames share one index: entry ii of each, and grid position ii,
	 * belong to the same camera.
	 */
	List<CameraRow> _cameras;
	CameraInterface[] _camInstances;
	Bitmap[] _frames;
	BaseAdapter _adapter;
	/**
	 * Read by the fetch thread, hence volatile; each onStart raises _iFetchGen, so a thread from
	 * an earlier start exits even when _bFetching has been set true again before it checks.
	 */
	volatile boolean _bFetching;
	volatile int _iFetchGen;
	/**
	 * Runs camera commands one at a time off the UI thread; a new one is made in each onStart and
	 * shut down in onStop.
	 */
	ExecutorService _executorPtz;

	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The same "SharedPrefs" file is written back by openCamera, the record-mode case and the
		// menu handlers.
		_settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", 0));
		if (!showStatusBar())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WebCamCamerasDb db = new WebCamCamerasDb(this);
		db.open();
		// The rows are read once and kept for the activity's life; a changed camera list takes
		// effect only through recreate().
		_cameras = db.fetchAllRows(true);
		db.close();
		_camInstances = new CameraInterface[_cameras.size()];
		_frames = new Bitmap[_cameras.size()];
		for (int ii=0; ii<_camInstances.length; ii++)
		{
			CameraRow row = _cameras.get(ii);
			// A row with a null camInstance is passed an empty string.
			_camInstances[ii] = CameraFactory.getSingleton().createCamera(this, row.type, row.url, row.username, row.password, row.camInstance == null ? "" : row.camInstance);
			_camInstances[ii].setBitOptions(row.bitOptions);
			_camInstances[ii].setPortOverrides(row.getPortOverrideMap());
		}

		_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				handleCommonMessage(msg);
			}
		};

		createView();
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				KeyboardUtils.showOptionsMenu(GalleryViewActivity.this, R.string.options, R.menu.gallery_view_options, _handler, getMenuEvents());
			}
		});

		// A camera shortcut opens its camera right away.
		long lRowId = getIntent().getLongExtra(WebCamViewerActivity.KEY_SELECT_CAMERA_ROW_ID, -1);
		// Only on a fresh start (icicle null), so recreating the activity does not reopen the
		// camera; the row id is narrowed to int and boxed, so findCamera matches it against row
		// ids, not names.
		int iCam = lRowId >= 0 && icicle == null ? findCamera((int)lRowId) : -1;
		if (iCam >= 0)
			openCamera(iCam);
	}

	/**
	 * Package-level hooks that onCreate, onStart, onStop and the message handler read instead of
	 * fixed values.
	 */
	boolean showStatusBar()
	{
		return _settings.getShowStatusBarGallery();
	}

	BackgroundService.ACTIVE_MODE getActiveMode()
	{
		return BackgroundService.ACTIVE_MODE.GALLERY_VIEW;
	}

	/** Items that a subclass adds to the options menu; the gallery adds none. */
	KeyboardUtils.CustomOptionsMenu.MenuEvents getMenuEvents()
	{
		return null;
	}

	void createView()
	{
		setContentView(R.layout.gallery_view);
		GridView grid = (GridView)findViewById(R.id.gallery);
		_adapter = new BaseAdapter()
		{
			public int getCount() { return _cameras.size(); }
			public Object getItem(int position) { return _cameras.get(position); }
			public long getItemId(int position) { return _cameras.get(position)._id; }
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
				// Until a camera's first good frame arrives, its tile shows the loading bitmap.
				Bitmap bmp = _frames[position];
				((ImageView)convertView.findViewById(R.id.image)).setImageBitmap(bmp != null ? bmp : LastBitmapCache.getBitmapLoading(getResources()));
				((TextView)convertView.findViewById(R.id.name)).setText(_cameras.get(position).name);
				return convertView;
			}
		};
		grid.setAdapter(_adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openCamera(position);
			}
		});
	}

	/** Called on the UI thread with each fetched frame (null: the fetch failed). */
	void showFrame(int iCam, Bitmap bmp)
	{
		// A failed fetch keeps the last good frame; the grid is refreshed either way.
		if (bmp != null)
			_frames[iCam] = bmp;
		_adapter.notifyDataSetChanged();
	}

	protected void onStart()
	{
		super.onStart();
		BackgroundService.startAppActivity(getActiveMode(), this);
		// A fresh executor each start, because onStop shut down the previous one.
		_executorPtz = Executors.newSingleThreadExecutor();
		_bFetching = true;
		// This thread keeps the generation it was started with; a later onStart makes it stale, so
		// it stops at its next check.
		final int iGen = ++_iFetchGen;
		new Thread(new Runnable()
		{
			public void run()
			{
				// One frame of each camera in turn, for as long as the screen is started.
				while (_bFetching && iGen == _iFetchGen && _camInstances.length > 0)
				{
					// The flag and generation are rechecked before each camera, so a stop takes
					// effect mid-round; with no cameras the outer loop never runs and the thread
					// ends at once.
					for (int ii=0; ii<_camInstances.length && _bFetching && iGen == _iFetchGen; ii++)
					{
						Bitmap bmp = null;
						try
						{
							// Frames are asked for at 320x240; an exception counts the same as a
							// null frame.
							bmp = _camInstances[ii].getBitmap(320, 240, false);
						}
						catch (Exception e) {}
						// Only good frames go to LastBitmapCache, keyed by the camera's URL root.
						if (bmp != null)
							LastBitmapCache.setBitmap(_camInstances[ii].getUrlRoot(), bmp);
						final int iCam = ii;
						final Bitmap bmpFinal = bmp;
						_handler.post(new Runnable()
						{
							public void run()
							{
								// Checked again on the UI thread, because the runnable can run
								// after onStop has cleared the flag.
								if (_bFetching)
									showFrame(iCam, bmpFinal);
							}
						});
					}
					// A 200 ms pause after each full round; an interrupt ends the thread.
					try { Thread.sleep(200); } catch (InterruptedException e) { break; }
				}
			}
		}, getClass().getSimpleName()).start();
	}

	protected void onStop()
	{
		super.onStop();
		_bFetching = false;
		CommonHandlerUtils.removeMessages(_handler);
		// shutdownNow drops commands still queued and tries to interrupt the one that is running.
		_executorPtz.shutdownNow();
		BackgroundService.stopAppActivity(getActiveMode(), this);
	}

	void openCamera(int iCam)
	{
		// ImageViewActivity shows the enabled camera at the saved position.
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		// A fresh Settings is read from the preferences, not _settings, and only the position is
		// changed before saving; tapping the third tile saves position 2.
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setLastPosition(iCam);
		settings.saveToSharedPreferences(prefs);
		startActivity(new Intent(this, ImageViewActivity.class));
	}

	/** The index of the camera given as a boxed row id or as a name, -1 if none. */
	int findCamera(Object objCamera)
	{
		for (int ii=0; ii<_cameras.size(); ii++)
		{
			CameraRow row = _cameras.get(ii);
			// A boxed Integer is matched against the row id, any other object by equals against
			// the name: Integer 7 finds the row with _id 7, while the string "7" looks for a
			// camera named 7.
			if (objCamera instanceof Integer ? row._id == (Integer)objCamera : row.name.equals(objCamera))
				return ii;
		}
		return -1;
	}

	void handleCommonMessage(Message msg)
	{
		// Every message's obj goes through findCamera; where obj is a set name, a Tuple or a
		// label, that case does not use the result.
		int iCam = msg.obj == null ? -1 : findCamera(msg.obj);
		CameraInterface inst = iCam >= 0 ? _camInstances[iCam] : null;
		switch (msg.what)
		{
		case COMMON_HANDLER_ID_START_STOP_RECORD_MODE:
			// Only a start means anything here; record mode stays behind the upgrade check.
			if (msg.arg1 == 1 && UpgradeUtils.isUpgraded(this))
			{
				_settings.setRecordMode(true);
				_settings.saveToSharedPreferences(getSharedPreferences("SharedPrefs", 0));
				WebCamViewerActivity.startNextActivity(this, _settings, Settings.START_ACTIVITY.RECORD_VIEW, -1, false, null);
			}
			break;
		case COMMON_HANDLER_ID_GO_BACK:
			doBack();
			break;
		case COMMON_HANDLER_ID_RECALL_GROUP:
		{
			// A set name that filters to null or empty is ignored.
			String strSetName = WebCamCamerasDbUtils.filterSetName((String)msg.obj);
			if (strSetName == null || strSetName.length() == 0)
				break;
			WebCamCamerasDb db = new WebCamCamerasDb(this);
			db.open();
			WebCamCamerasDbUtils.loadSelectionName(db, strSetName);
			db.close();
			_settings.setLastSetName(strSetName);
			_settings.saveToSharedPreferences(getSharedPreferences("SharedPrefs", 0));
			// recreate() runs onCreate again, which reads the camera rows of the set just loaded.
			recreate();
			break;
		}
		case COMMON_HANDLER_ID_CAMERAS_CHANGED:
			recreate();
			break;
		case COMMON_HANDLER_ID_GOTO_SCREEN:
		{
			// The Tuple's first item is the target mode; for DETAIL_VIEW the second is the camera,
			// as a row id or a name.
			Tuple<?, ?> tuple = (Tuple<?, ?>)msg.obj;
			BackgroundService.ACTIVE_MODE mode = (BackgroundService.ACTIVE_MODE)tuple.get();
			// Asking for the screen already shown does nothing.
			if (mode == getActiveMode())
				break;
			Settings.START_ACTIVITY activity = null;
			switch (mode)
			{
			case GALLERY_VIEW: activity = Settings.START_ACTIVITY.GALLERY_VIEW; break;
			case MATRIX_VIEW: activity = Settings.START_ACTIVITY.MATRIX_VIEW; break;
			case RECORD_MODE: activity = Settings.START_ACTIVITY.RECORD_VIEW; break;
			case BACKGROUND_AUDIO: activity = Settings.START_ACTIVITY.BACKGROUND_AUDIO_VIEW; break;
			case DETAIL_VIEW:
				// No camera given means index 0; a camera that is not found opens nothing.
				iCam = tuple.get2() == null ? 0 : findCamera(tuple.get2());
				if (iCam >= 0)
					openCamera(iCam);
				break;
			case MANAGE_CAMERAS:
				// This screen and the settings screen replace the gallery, which finishes after
				// starting them.
				startActivity(CamerasActivity.getActivityIntent(this));
				finish();
				break;
			case APP_SETTINGS:
				startActivity(new Intent(this, SettingsActivity.class));
				finish();
				break;
			default:
				break;
			}
			if (activity != null)
				WebCamViewerActivity.startNextActivity(this, _settings, activity, -1, false, null);
			break;
		}
		case COMMON_HANDLER_ID_MASS_ACTION:
		{
			// arg1 is the ordinal of the mass action type, arg2 the relay state (1 on) or the
			// preset number, and obj the label for EXTRA_LABEL; the same command is queued once
			// per camera, in list order.
			CommonHandlerUtils.MASS_ACTION_TYPE type = CommonHandlerUtils.MASS_ACTION_TYPE.values()[msg.arg1];
			for (CameraInterface ci : _camInstances)
			{
				if (type == CommonHandlerUtils.MASS_ACTION_TYPE.EXTRA_LABEL)
					_executorPtz.submit(new BackgroundCameraTaskExtra(ci, null, (ExtraButtons.EXTRA_LABEL)msg.obj, 0));
				else if (type == CommonHandlerUtils.MASS_ACTION_TYPE.RELAY)
					_executorPtz.submit(new BackgroundCameraTaskRelay(ci, null, 0, msg.arg2 == 1));
				else
					_executorPtz.submit(new BackgroundCameraTaskRecallPreset(ci, null, msg.arg2));
			}
			break;
		}
		case COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA:
			// A camera that is not found is ignored here, as in each control case below.
			if (iCam >= 0)
				openCamera(iCam);
			break;
		case COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF:
			// arg1 1 means on for a relay; for pan/tilt and zoom arg1 1 becomes the boolean, and
			// arg2 must be an ordinal of PanDirection or ZOOM, or values()[arg2] throws.
			if (inst != null)
				_executorPtz.submit(new BackgroundCameraTaskRelay(inst, null, 0, msg.arg1 == 1));
			break;
		case COMMON_HANDLER_ID_CONTROL_RECALL_PRESET:
			if (inst != null)
				_executorPtz.submit(new BackgroundCameraTaskRecallPreset(inst, null, msg.arg1));
			break;
		case COMMON_HANDLER_ID_CONTROL_PAN_TILT:
			if (inst != null)
				_executorPtz.submit(new BackgroundCameraTaskPanTilt(inst, null, msg.arg1 == 1, PanDirection.values()[msg.arg2]));
			break;
		case COMMON_HANDLER_ID_CONTROL_ZOOM:
			if (inst != null)
				_executorPtz.submit(new BackgroundCameraTaskZoom(inst, null, msg.arg1 == 1, CameraInterface.ZOOM.values()[msg.arg2]));
			break;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.switch_view:
		{
			// When getActiveMode reports MATRIX_VIEW the gallery is chosen, otherwise the matrix;
			// the choice is also saved as the start activity.
			Settings.START_ACTIVITY activity = getActiveMode() == BackgroundService.ACTIVE_MODE.MATRIX_VIEW ? Settings.START_ACTIVITY.GALLERY_VIEW : Settings.START_ACTIVITY.MATRIX_VIEW;
			_settings.setStartActivity(activity);
			_settings.saveToSharedPreferences(getSharedPreferences("SharedPrefs", 0));
			WebCamViewerActivity.startNextActivity(this, _settings, activity, -1, false, null);
			break;
		}
		case R.id.load_set:
		{
			WebCamCamerasDb db = new WebCamCamerasDb(this);
			db.open();
			List<String> listSetNames = WebCamCamerasDbUtils.getSelectionNames(db);
			db.close();
			// The set names are sorted and then "All" is added last, outside the sort; the choice
			// comes back through _handler as a recall-group message.
			Collections.sort(listSetNames);
			listSetNames.add("All");
			DialogUtils.askSimpleQuestionDialog(this, R.string.load_set_action, R.string.last_set_names, listSetNames, new DialogUtils.Stub()
			{
				public void notifyOk(String strChoice)
				{
					CommonHandlerUtils.sendRecallGroup(_handler, strChoice);
				}
			});
			break;
		}
		case R.id.manage_cameras:
			startActivity(CamerasActivity.getActivityIntent(this));
			finish();
			break;
		case R.id.app_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			finish();
			break;
		}
		return true;
	}

	@Override
	protected boolean doBack()
	{
		// Back finishes this screen and then calls finishApp instead of returning to an earlier
		// screen.
		finish();
		finishApp();
		return true;
	}
}
