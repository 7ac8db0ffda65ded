/*
 * Shows the status and latest frames of the cameras stored in the database while a background
 * record service runs, and lets the user start or stop recording, browse cameras by spinner or
 * swipe, switch to a grid matrix view and send relay, preset, pan/tilt and zoom commands. One
 * Handler drives the screen: a status message re-posts itself every 1 s in record mode and every 3
 * s otherwise, pulling text from RecordStatus and frames from LastBitmapCache, while other message
 * ids arrive from menus and matrix controls. Camera commands go to a single-thread executor that
 * lives from onStart to onStop. The lists _cameras, _camInstances and _camInfos share one index,
 * which is also the spinner and matrix position. A timer dims the window after inactivity in the
 * matrix view, and user actions call resetDelayDimDisplay to undo it.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.obmetra.DriverCommonUi.MatrixView;
import com.obmetra.WebCamViewerCommon.AppLogFile;
import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.LogViewerActivity;
import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskPanTilt;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskRecallPreset;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskRelay;
import com.obmetra.ipcamviewer.background.BackgroundCameraTaskZoom;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.background.RecordService;
import com.obmetra.ipcamviewer.background.RecordStatus;
import com.obmetra.ipcamviewer.background.RecordStatusListener;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * getHandler exposes the handler built in onCreate, which is where the COMMON_HANDLER_ID_*
 * messages handled below are delivered.
 */
public class RecordViewActivity extends ForceFinishActivity implements CommonHandler
{
	static final String TAG = "RecordViewActivity";

	/**
	 * The dim check runs every 15 s, so the screen dims somewhere between 30 s and about 45 s
	 * after the last reset.
	 */
	static final int DIM_DISPLAY_DELAY_MILLIS = 30000;
	/**
	 * These ids are only compared against msg.what, so they need only differ from each other and
	 * from the COMMON_HANDLER_ID_* values handled by the same handler.
	 */
	private static final int HANDLER_LAYOUT_UI = 0xdeedbeef;
	public static final int HANDLER_UPDATE_STATUS = 0xdeadbeef;
	private static final int HANDLER_PLAY_MOTION_SOUND = 0xdeadbeed;
	/**
	 * Returns null until onCreate has assigned the handler.
	 */
	public Handler getHandler() {return _handler;};
	Handler _handler;

	/** Set by OnOffReceiver before an autostart: the next record view opens in the matrix. */
	public static boolean g_bNextLaunchShowMatrixView;
	
    /**
     * Loaded once in onCreate; changes made to it reach SharedPreferences only where
     * saveToSharedPreferences is called on it.
     */
    Settings _appSettings;
	
	/**
	 * Single thread, so camera commands run one at a time in the order they were submitted; null
	 * between onStop and the next onStart.
	 */
	ExecutorService m_executorPtz;

	/**
	 * Registered with BackgroundRecord in onStart and unregistered in onStop, so it only reaches
	 * the matrix view while the activity is started.
	 */
	class MdListener implements BackgroundRecord.MotionDetectionListener
	{
		public void notifyMotionDetectionStatusChanged(int iCameraDbId, boolean bIsOn)
		{
			
			// Motion events can arrive before the camera list or matrix view exist; they are
			// ignored then.
			if (_cameras == null || _matrixView==null)
				return;
			
			// The matrix is indexed by position in _cameras, not by database id, so the id is
			// mapped by a linear search.
			int iMatrixIndex = -1;
			for (int ii=0; ii<_cameras.size(); ii++)
			{
				CameraRow row = _cameras.get(ii);
				if (row._id == iCameraDbId)
				{
					iMatrixIndex = ii;
					break;
				}
			}
			
			// A camera that is not in the current list has no matrix cell and is skipped.
			if (iMatrixIndex < 0)
				return;

			// Motion on paints the cell's text orange; 0 removes the override, as onStart and
			// changeRecordMode also do.
			_matrixView.setTextColorOverride(iMatrixIndex, bIsOn ? 0xFFFF6A00 : 0);
			
		}
		
		public void notifyMotionDetectionPlaySound(int iCameraDbId)
        {
            // If a sound message is still queued, this one is dropped, so a burst of motion from
            // several cameras plays one sound per pass of the handler.
            if (_handler.hasMessages(HANDLER_PLAY_MOTION_SOUND))
                return;
            
            // The sound is played from handleMessage on the handler's thread, which also resets
            // the dim timer.
            Message msg = _handler.obtainMessage(HANDLER_PLAY_MOTION_SOUND, MdListener.this);
            _handler.sendMessage(msg);
        }
		
	};
	
	
	
	/**
	 * In-memory mode; the stored mode in _appSettings is changed only when changeRecordMode is
	 * called with bPersist true.
	 */
	boolean _bRecordMode;
	/**
	 * Index ii of this list matches _camInstances[ii], _camInfos[ii], the spinner position and the
	 * matrix cell.
	 */
	ArrayList<CameraRow> _cameras;
	CameraInterface[] _camInstances;
	CameraInfo[] _camInfos;
	

	/**
	 * Per-camera display state kept beside _cameras by index.
	 */
	class CameraInfo
	{
		/**
		 * True until the first cached frame is seen; selects the "loading" placeholder instead of
		 * the "not available" one.
		 */
		boolean _bInitialLoading;
		/**
		 * Bit h set means hour h of the day is an active hour; for example at 14:00 the test is
		 * 1<<14 = 16384 against this mask, and a clear bit shows the record-off image.
		 */
		int _iHourBits;
	};
	
	
	Spinner _spinnerCameras;
	
	Button _uiToggleOnOff;
	
	EditText _uiStatus, _uiTotalFps, _uiFreeSpace;
	
	ImageView _imagePreview;
	/**
	 * When true, the next shown bitmap queues a HANDLER_LAYOUT_UI resize; cleared once that
	 * message is queued.
	 */
	boolean _bNeedAdjustImageViewSize = true;
	
	MatrixView _matrixView;
	ImageButton _btnMatrix;
	GestureDetectorCompat _gestureDetector;
	/**
	 * Set by the scroll view touch listener; flings count only when the gesture started over the
	 * visible part of the preview.
	 */
	boolean _bDownInsidePreview;
	
	ProgressBar m_busyIndicator;

	ImageButton _btnShowWebServer;
	
	/**
	 * Settings, the database and the handler are set up before any code that posts to the handler;
	 * the spinner reports selections during layout, and the Fire TV path posts them, so the
	 * callbacks run after the views assigned later in this method exist.
	 */
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Window win = getWindow();
		// The window keeps the screen on for as long as this activity is shown.
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.record_view);
		
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		_appSettings = Settings.createFromSharedPreferences(prefs);
		
		_bRecordMode = _appSettings.getRecordMode();
		// Consumed here so the request applies to one launch only; the start-in-matrix flag is
		// changed in memory and is stored only if _appSettings is saved later.
		if (g_bNextLaunchShowMatrixView)
		{
			g_bNextLaunchShowMatrixView = false;
			_appSettings.setRecordModeStartInMatrix(true);
		}

		_recordSettings = RecordSettings.getSingleton(getApplicationContext());

		_dbHelper = new WebCamCamerasDb(this);
		_dbHelper.open();
		_cameras = (ArrayList<CameraRow>)_dbHelper.fetchAllRows(true);
		
		// Built with no Looper argument on the main thread, so every branch below runs on the UI
		// thread.
		_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == HANDLER_UPDATE_STATUS)
				{
					// While paused the message is consumed without rescheduling, which ends the
					// loop until onStart starts a new one.
					if (!_bIsPaused)
					{
						updateRecordStatus();
						setupNextUpdate();
					}
				}
				else if (msg.what==HANDLER_PLAY_MOTION_SOUND)
                {
                    resetDelayDimDisplay();
                    String motion = _appSettings.getMotionDetectionSound(getApplicationContext());
                    SoundUtils.playRingtoneNotification(getApplicationContext(), motion);
                }
				else if (msg.what==COMMON_HANDLER_ID_START_STOP_RECORD_MODE) // change record mode
				{
				    resetDelayDimDisplay();
					// arg1 of 1 requests record mode; nothing happens when the mode already
					// matches.
					boolean bNewRecordMode = msg.arg1==1;
					if (bNewRecordMode != _bRecordMode)
					{	
						// When stopping, the next start of recording is flagged to restart the
						// log.
						if (_bRecordMode)
						    BackgroundRecord.getSingleton().setRestartLogOnNextStart(true);
						// Clicks the toggle so the same path as a user tap runs, including the
						// cache clear and the one-time toast.
						_uiToggleOnOff.performClick();
					}
				}
				else if (msg.what==COMMON_HANDLER_ID_RECALL_GROUP) // load set name
				{
                    resetDelayDimDisplay();
					String strSetName = (String)msg.obj;
			        // Names not among the stored selection names are ignored.
			        List<String> listSetNames = WebCamCamerasDbUtils.getSelectionNames(_dbHelper);
			        if (!listSetNames.contains(strSetName))
			        	return;
					recallGroup(strSetName);
				}
				else if (msg.what==COMMON_HANDLER_ID_CAMERAS_CHANGED) // restart
				{
                    resetDelayDimDisplay();
					// The camera list and all arrays built from it are fixed in onCreate, so a
					// change is handled by recreating the activity.
					restartActivity();
				}
				else if (msg.what==HANDLER_LAYOUT_UI)
				{
				    resetDelayDimDisplay();
					try
					{
						// Preview height is the gap from the top of the image layout to the top of
						// the toggle button, less 5 px, with a minimum of 480; for example tops at
						// 120 and 900 give 775, while tops at 120 and 500 give 375, raised to 480.
						RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_image);
						int[] aiTopLeft = new int[2];
						layout.getLocationInWindow(aiTopLeft);
						int iTopLayout = aiTopLeft[1];
						
						_uiToggleOnOff.getLocationInWindow(aiTopLeft);
						int iTopToggleButton = aiTopLeft[1];
						
						int iHeight = iTopToggleButton - iTopLayout - 5;
						if (iHeight < 480)
							iHeight = 480;
						
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, iHeight);
						_imagePreview.setLayoutParams(params1);
						
					}
					catch (Exception e)
					{
					}
				}
				else if (msg.what==COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF) // matrix view relay
				{
                    resetDelayDimDisplay();
					// Commands are sent only in record mode, because the camera instance is taken
					// from BackgroundRecord by unique name; if it is not found there, the command
					// is dropped.
					if (!_bRecordMode)
						return;
					String uiniqueName = (String)msg.obj;
					int iOnOff = msg.arg1;
					boolean bOn = iOnOff==1;
					
			        Ptr<CameraInterface> ptrInst = new Ptr<CameraInterface>();
			        Ptr<MotionDetection> ptrMd = new Ptr<MotionDetection>();
			        boolean bFoundInstAndMd = BackgroundRecord.getSingleton().getCameraInstanceAndMd(uiniqueName, ptrInst, ptrMd);
			        if (!bFoundInstAndMd)
			        	return;
			        CameraInterface inst = ptrInst.get();
			        MotionDetection md = ptrMd.get();
					
					// The command is run on the PTZ executor, off the UI thread.
					BackgroundCameraTaskRelay task = new BackgroundCameraTaskRelay(inst, md, 0, bOn);
					m_executorPtz.submit(task);
				}
				else if (msg.what==COMMON_HANDLER_ID_CONTROL_RECALL_PRESET) // matrix view recall preset
				{
                    resetDelayDimDisplay();
					if (!_bRecordMode)
						return;
					String uiniqueName = (String)msg.obj;
					// arg1 carries the preset index passed to the recall task.
					int iPresetIndex = msg.arg1;
					
			        Ptr<CameraInterface> ptrInst = new Ptr<CameraInterface>();
			        Ptr<MotionDetection> ptrMd = new Ptr<MotionDetection>();
			        boolean bFoundInstAndMd = BackgroundRecord.getSingleton().getCameraInstanceAndMd(uiniqueName, ptrInst, ptrMd);
			        if (!bFoundInstAndMd)
			        	return;
			        CameraInterface inst = ptrInst.get();
			        MotionDetection md = ptrMd.get();
					
					BackgroundCameraTaskRecallPreset task = new BackgroundCameraTaskRecallPreset(inst, md, iPresetIndex);
					m_executorPtz.submit(task);
				}
				else if (msg.what==COMMON_HANDLER_ID_CONTROL_PAN_TILT) // matrix view pan/tilt
				{
                    resetDelayDimDisplay();
					if (!_bRecordMode)
						return;
					String uiniqueName = (String)msg.obj;
					// arg1 of 1 means the button is pressed; arg2 is an ordinal of PanDirection,
					// and a value outside the enum throws ArrayIndexOutOfBoundsException.
					boolean bBtnDown = msg.arg1 == 1;
					PanDirection panDir = PanDirection.values()[msg.arg2];
					
			        Ptr<CameraInterface> ptrInst = new Ptr<CameraInterface>();
			        Ptr<MotionDetection> ptrMd = new Ptr<MotionDetection>();
			        boolean bFoundInstAndMd = BackgroundRecord.getSingleton().getCameraInstanceAndMd(uiniqueName, ptrInst, ptrMd);
			        if (!bFoundInstAndMd)
			        	return;
			        CameraInterface inst = ptrInst.get();
			        MotionDetection md = ptrMd.get();
					
					BackgroundCameraTaskPanTilt task = new BackgroundCameraTaskPanTilt(inst, md, bBtnDown, panDir);
					m_executorPtz.submit(task);
				}
				else if (msg.what==COMMON_HANDLER_ID_CONTROL_ZOOM) // matrix view zoom
				{
                    resetDelayDimDisplay();
					if (!_bRecordMode)
						return;
					String uiniqueName = (String)msg.obj;
					boolean bBtnDown = msg.arg1 == 1;
					// arg2 is an ordinal of CameraInterface.ZOOM, read the same way as the pan
					// direction.
					CameraInterface.ZOOM zoomType = CameraInterface.ZOOM.values()[msg.arg2];
					
			        Ptr<CameraInterface> ptrInst = new Ptr<CameraInterface>();
			        Ptr<MotionDetection> ptrMd = new Ptr<MotionDetection>();
			        boolean bFoundInstAndMd = BackgroundRecord.getSingleton().getCameraInstanceAndMd(uiniqueName, ptrInst, ptrMd);
			        if (!bFoundInstAndMd)
			        	return;
			        CameraInterface inst = ptrInst.get();
			        MotionDetection md = ptrMd.get();
					
			        BackgroundCameraTaskZoom task = new BackgroundCameraTaskZoom(inst, md, bBtnDown, zoomType);
					m_executorPtz.submit(task);
				}
				
			}
		};
		
		_uiStatus = (EditText)findViewById(R.id.text_status);
		_uiTotalFps = (EditText)findViewById(R.id.text_total_fps);
		_uiFreeSpace = (EditText)findViewById(R.id.text_free_space);
		
		_spinnerCameras = (Spinner)findViewById(R.id.spinner_camera);
		_spinnerCameras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				spinnerCameras_onItemSelected(arg0, arg1, arg2, arg3);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}});

		ArrayList<String> listNames = new ArrayList<String>();
		// One driver instance per camera row; here it is used only for getUrlRoot, the key into
		// LastBitmapCache.
		_camInstances = new CameraInterface[_cameras.size()];
		_camInfos = new CameraInfo[_cameras.size()];
		for (int ii=0; ii<_camInstances.length; ii++)
		{
			CameraRow row = _cameras.get(ii);
			
			listNames.add(row.name);
			
			_camInstances[ii] = CameraFactory.getSingleton().createCamera(this, row.type, row.url, row.username, row.password, row.camInstance);
			
			_camInfos[ii] = new CameraInfo();
			_camInfos[ii]._bInitialLoading = true;
			_camInfos[ii]._iHourBits = PerCameraBitOptions.getHourBits(row.bitOptions);
			
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listNames);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    _spinnerCameras.setAdapter(adapter);
	    
	    // The saved position is restored only while it is still below the camera count, since the
	    // list may have shrunk since it was saved.
	    int iStartPos = _appSettings.getLastPosition();
	    if (iStartPos < _cameras.size())
	    	spinnerCameras_setSelection(iStartPos);
		
		
		_imagePreview = (ImageView)findViewById(R.id.image_last);
		
		_gestureDetector =  new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener()
		{
	        // Returning true on down lets the detector go on to report flings and taps.
	        public boolean onDown(MotionEvent e) {
	            return true;
	        }

	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	if (!_bDownInsidePreview)
	        		return true;
	        	
	        	if (e1==null || e2==null)
	        		return true;
	        	
	        	int iDistThresholdPx = 80;
	        	// 80 dp converted to pixels with rounding; at density 2.0 this is 160.5, truncated
	        	// to 160.
	        	iDistThresholdPx = (int)( (getResources().getDisplayMetrics().density * iDistThresholdPx) + 0.5f);
	        	
	        	int iCurrentPosition = _spinnerCameras.getSelectedItemPosition();
	        	int iNewPosition = iCurrentPosition;
	        	
	        	int iDeltaX = (int) (e2.getRawX() - e1.getRawX());
	        	int iDeltaY = (int) (e2.getRawY() - e1.getRawY());
	        	
	        	// Only a mostly horizontal swipe longer than the threshold changes camera.
	        	if (Math.abs(iDeltaX) > Math.abs(iDeltaY))
	        	{
	        		if (Math.abs(iDeltaX) > iDistThresholdPx)
	        		{
	        			// swiped right: previous camera
	        			if (iDeltaX > 0)
	        			{
	        				// Positions wrap; with 5 cameras, swiping right at position 0 selects
	        				// 4, and swiping left at 4 selects 0.
	        				iNewPosition--;
	        				if (iNewPosition < 0)
	        					iNewPosition = _spinnerCameras.getCount()-1;
	        			}
	        			// swiped left: next camera
	        			else 
	        			{
	        				iNewPosition++;
	        				if (iNewPosition >= _spinnerCameras.getCount())
	        					iNewPosition = 0;
	        			}
	        			
	                	spinnerCameras_setSelection(iNewPosition);
	                	_spinnerCameras.requestFocusFromTouch();
	        		}
	        	}
	        	
            	return true;
	        }
	        
	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e)
	        {
	        	// A tap on the preview opens the matrix and stores that choice, but only in record
	        	// mode.
	        	if (_bRecordMode)
	        		showHideMatrixView(true, true);
	        	return true;
	        }

	    });
		
		_imageRecordOff = (ImageView)findViewById(R.id.imageRecordingOff);
		
		_scrollView = (ScrollView)findViewById(R.id.scrollView);
		_scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// The preview's visible rectangle inside the scroll view limits which touches
				// reach the gesture detector.
				Rect r = new Rect();
				_imagePreview.getDrawingRect(r);
				_scrollView.getChildVisibleRect(_imagePreview, r, null);
				
				float fTouchY = event.getY();
				if (fTouchY < r.top || fTouchY > r.bottom)
				{
					// A touch outside the preview also clears the flag, so a later fling that
					// started elsewhere is ignored.
					_bDownInsidePreview = false;
					return false;
				}
				
				if (event.getAction()==MotionEvent.ACTION_DOWN)
				{
					_bDownInsidePreview = true;
				}
				_gestureDetector.onTouchEvent(event);
				return false; // return false so that the scroll view still handles these events.
			}
		});
		
		m_busyIndicator = (ProgressBar)findViewById(R.id.busySpinner);
		
		_matrixView = (MatrixView)findViewById(R.id.matrix);
		_matrixView.setSounds(_appSettings.getConnLossSound(getApplicationContext()));
		_matrixView.setIgnoreAspectRatio(_appSettings.getMatrixViewIgnoreAspectRatio());
		_matrixView.setNameFontSize(_appSettings.getMatrixNameFontSize());
		_matrixView.setImageBackground(0xFF000000);
		_matrixView.setCameraCount(_cameras.size());
		_matrixView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				resetDelayDimDisplay();
				// Only the down event acts; the listener returns true for every event, so the
				// matrix view consumes them all.
				if (event.getAction()==MotionEvent.ACTION_DOWN)
				{
					int x = (int)event.getX();
					int y = (int)event.getY();
					
					int iItemPos = _matrixView.getCameraIndexForPixel(x, y);
					// A pixel with no camera gives a negative index; the matrix still closes and
					// the spinner keeps its selection.
					if (iItemPos >= 0)
					{
						spinnerCameras_setSelection(iItemPos);
					}
					
					// Leaving the matrix this way stores that the next start should not open in
					// the matrix.
					showHideMatrixView(false, true);
				}
				return true;
			}});
		
		_btnMatrix = (ImageButton)findViewById(R.id.matrixbutton);
		_btnMatrix.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showHideMatrixView(true, true);
			}
		});
		
		_btnShowWebServer = (ImageButton)findViewById(R.id.btnShowWebServer);
		_btnShowWebServer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the web server URL in a browser; nothing happens when the server singleton
				// or its URL is null.
				if (IpCamWebServerSingleton.getSingleton() == null)
					return;
				String strUrl = IpCamWebServerSingleton.getSingleton().getWebServerUrl();
				if (strUrl == null)
					return;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				startActivity(i);
			}
		});
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		_btnShowWebServer.setVisibility(_appSettings.getEnableWebServer() ? View.VISIBLE : View.INVISIBLE);
		
		Button btnViewLog = (Button)findViewById(R.id.btnViewLog);
		btnViewLog.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The log viewer reads the current log once, then gets new lines through a
				// RecordStatusListener that setupAppend adds and closeAppend removes; closeAppend
				// expects setupAppend to have run first.
				LogViewerActivity.GetLogInterface getLogi = new LogViewerActivity.GetLogInterface()
				{
					public String getLogTitle() { return getString(R.string.record_log_title); }
					public String getAppInfo() {return getString(R.string.app_name) + " v" + Settings.getVersionNumber(RecordViewActivity.this);}
					public String getLogContent()
					{
						RecordStatus status = RecordStatus.getSingleton(getApplicationContext());
						AppLogFile logger = status.getLogger();
						// An empty string is shown when no logger exists yet.
						return logger==null ? "" : logger.getCurrentLogContent();
					}
					
					RecordStatusListener _statusListener;
					LogViewerActivity _logActivity;
					public void setupAppend(LogViewerActivity a)
					{
						_logActivity = a;
						_statusListener = new RecordStatusListener()
						{
							public void onLogMsg(String strMsg)
							{
								_logActivity.appendTextLine(strMsg);
							}
							
							public void onStatusChange(String strStatus, boolean bIsWarningOrError) {}
						};
						RecordStatus status = RecordStatus.getSingleton(getApplicationContext());
						status.addListener(_statusListener);
						
					}
					public void closeAppend(LogViewerActivity a)
					{
						RecordStatus status = RecordStatus.getSingleton(getApplicationContext());
						status.removeListener(_statusListener);
						_statusListener = null;
						
						_logActivity = null;
					}
				};

				
				Intent i = LogViewerActivity.createIntent(RecordViewActivity.this, getLogi);
				startActivity(i);
			}
		});
		
		
		_uiToggleOnOff = (Button)findViewById(R.id.btn_toogle_on_off);
		_uiToggleOnOff.setText(_appSettings.getRecordMode() ? R.string.record_stop : R.string.record_start);
		_uiToggleOnOff.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Turning recording on starts from an empty bitmap cache.
				if (!_bRecordMode)
					LastBitmapCache.clearCache();
				changeRecordMode(!_bRecordMode);
				
				// The hint is shown at most once per activity instance, and only if recording
				// actually started; when changeRecordMode refuses, _bRecordMode stays false.
				if (!_bToastedFling && _bRecordMode)
				{
					_bToastedFling = true;
					if (!Settings.isFireTv())
					{
						Toast t = Toast.makeText(RecordViewActivity.this, R.string.record_fling_toast, Toast.LENGTH_LONG);
						t.setGravity(Gravity.BOTTOM, 0, 0);
						t.show();
					}
				}
				
			}
		});
		
		
		// Brings the controls in line with the mode read from settings.
		updateUiOnRecordModeChange();
		
		// When the stored mode is on, the record service is started on every create, passing on
		// the crash-restart flag from the intent.
		if (_appSettings.getRecordMode())
		{
			boolean bCrashRestart = getIntent().getBooleanExtra("nativeCrashRestart", false);
			RecordService.actionStartService(this, bCrashRestart);
		}

		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				doBack();
			}
		});
		
		ImageButton btnMenu = (ImageButton)findViewById(R.id.menu);
		btnMenu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    resetDelayDimDisplay();
				KeyboardUtils.showOptionsMenu(RecordViewActivity.this, R.string.options, R.menu.record_view_options, _handler);
			}
		});
		
		
	}

	boolean _bToastedFling = false;
	
	/**
	 * Sets the spinner position; on Fire TV the item-selected handler is also called from a posted
	 * runnable with that position and its id.
	 */
	void spinnerCameras_setSelection(final int iSelected)
	{
		_spinnerCameras.setSelection(iSelected);
	    
	    if (Settings.isFireTv())
	    {
	    	_handler.post(new Runnable()
	    	{
	    		public void run()
	    		{
	    			long lSelectedId = _spinnerCameras.getItemIdAtPosition(iSelected);
	    			spinnerCameras_onItemSelected(null, null, iSelected, lSelectedId);
	    		}
	    	});
	    }
	}
	
	/**
	 * Outside record mode there are no frames, so selection changes nothing.
	 */
	public void spinnerCameras_onItemSelected( AdapterView<?> parent, View view, int position, long id)
	{
		if (_bRecordMode)
		{
			updateLastBitmap(position);
		}
	}
	
	
	
	/**
	 * After a configuration change the preview is resized 500 ms later, once the new layout
	 * exists; without an image the flag makes updateLastBitmap queue the resize when one appears.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		resetDelayDimDisplay();
		
		_bNeedAdjustImageViewSize = true;
		
        Drawable drawImageView = _imagePreview.getDrawable();
        if (drawImageView != null)
        {
    		Message msg = _handler.obtainMessage(HANDLER_LAYOUT_UI);
    		_handler.sendMessageDelayed(msg, 500);
        }
	}
	
	
	/**
	 * Period of the status loop in record mode; OFF_UPDATE_PERIOD_MILLIS is used otherwise.
	 */
	public static final int ON_UPDATE_PERIOD_MILLIS = 1000;
	public static final int OFF_UPDATE_PERIOD_MILLIS = 3000;

	ImageView _imageRecordOff;
	
	WebCamCamerasDb _dbHelper;

	ScrollView _scrollView;
    
    RecordSettings _recordSettings;
	
    /**
     * Reopens the database if onStop closed it, shows the loading placeholder in every cell and in
     * the preview, registers for motion events, creates the PTZ executor and starts the status
     * loop; onStop undoes each step.
     */
    protected void onStart()
    {
        super.onStart();
        
        if (_dbHelper == null)
        {
        	_dbHelper = new WebCamCamerasDb(this);
        	_dbHelper.open();
        }
        
        Bitmap bmpLoading = LastBitmapCache.getBitmapLoading(getResources());
        for (int ii=0; ii<_camInstances.length; ii++)
        {
        	// Every camera counts as loading again, so a missing frame shows "loading" rather than
        	// "not available" until a frame arrives.
        	_camInfos[ii]._bInitialLoading = true;
        	CameraRow row = _cameras.get(ii);
        	_matrixView.setCamera(ii, row.name, null, false, bmpLoading, false);
        	_matrixView.setTextColorOverride(ii, 0);
        }
        
        _imagePreview.setImageBitmap(bmpLoading);
        _imageRecordOff.setVisibility(View.INVISIBLE);
        
		// Paired with stopAppActivity in onStop.
		BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.RECORD_MODE, this);
		
        
		BackgroundRecord.getSingleton().setMotionDetectionListener(new MdListener());
		
		RecordStatus status = RecordStatus.getSingleton(getApplicationContext());
		// The last exception is only logged, not shown.
		Throwable e = status.getLastException();
		if (e != null)
		{
			Log.e(TAG, "! last record mode exception: " + e, e);
		}
        
		// Static flag, so the warning appears at most once per process.
		if (!g_bSdcardWarnedAlready && SdCardUtils.isAppProbablyInstalledOnSdcard(getApplicationContext()))
		{
			g_bSdcardWarnedAlready = true;
			Toast t = Toast.makeText(this, R.string.record_sdcard_warning, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}

		if (m_executorPtz == null)
			m_executorPtz = Executors.newSingleThreadExecutor();
		
		setupNextUpdate();

		FragmentationUtils.isRestrictedBackgroundNetwork(this, R.string.background_network_restricted);
	}

	static boolean g_bSdcardWarnedAlready;
    
	/**
	 * Pending messages are removed so nothing updates the views while stopped.
	 */
	protected void onStop()
	{
		super.onStop();
		
    	CommonHandlerUtils.removeMessages(_handler);
    	
    	_handler.removeMessages(HANDLER_UPDATE_STATUS);
    	_handler.removeMessages(HANDLER_PLAY_MOTION_SOUND);
    	
    	// Restores brightness if dimmed; the dim check it may post is cancelled by removeCallbacks
    	// just after, and 0 makes the next reset arm a fresh timer.
    	resetDelayDimDisplay();
    	_handler.removeCallbacks(_delayedDimDisplay);
    	_timeBeforeDimDisplay = 0;

    	
    	if (_dbHelper != null)
    	{
    		_dbHelper.close();
    		_dbHelper = null;
    	}
		
		BackgroundRecord.getSingleton().setMotionDetectionListener(null);

		// Only the last position is changed in the stored settings, using a copy freshly read from
		// preferences.
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		Settings streamSettings = Settings.createFromSharedPreferences(prefs);
		streamSettings.setLastPosition(_spinnerCameras.getSelectedItemPosition());
		streamSettings.saveToSharedPreferences(prefs);
		
		// The matrix view is destroyed only when the activity is finishing; after a plain stop the
		// same view is reused in onStart.
		if (isFinishing())
			_matrixView.destroy();
		
		if (m_executorPtz != null)
		{
			// shutdownNow interrupts a running command and discards queued ones.
			m_executorPtz.shutdownNow();
			m_executorPtz = null;
		}
		
		BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.RECORD_MODE, this);
	}

	/**
	 * Switches between the scroll view with the preview and the matrix; bPersist stores the choice
	 * as the start-in-matrix setting.
	 */
	void showHideMatrixView(boolean bShowMatrix, boolean bPersist)
	{
	    resetDelayDimDisplay();
		_scrollView.setVisibility(bShowMatrix ? View.INVISIBLE : View.VISIBLE);

		_btnMatrix.setVisibility(bShowMatrix ? View.INVISIBLE : View.VISIBLE);
		_uiToggleOnOff.setVisibility(bShowMatrix ? View.INVISIBLE : View.VISIBLE);
		
		_matrixView.setVisibility(bShowMatrix ? View.VISIBLE : View.INVISIBLE);

		if (bShowMatrix)
		{
			// The preview is cleared while hidden and gets the loading placeholder on return; the
			// next status tick puts the real frame back.
			_imagePreview.setImageBitmap(null);
		}
		else
		{
			Bitmap bmp = LastBitmapCache.getBitmapLoading(getResources());
			_imagePreview.setImageBitmap(bmp);
		}
		
		if (bPersist)
		{
			_appSettings.setRecordModeStartInMatrix(bShowMatrix);
			SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
			_appSettings.saveToSharedPreferences(prefs);
		}
	}



	/**
	 * Each handled status message schedules exactly one successor, so onStart must make the first
	 * call.
	 */
	void setupNextUpdate()
	{
		Message msg = _handler.obtainMessage(HANDLER_UPDATE_STATUS, this); 
		_handler.sendMessageDelayed(msg, _bRecordMode ? ON_UPDATE_PERIOD_MILLIS : OFF_UPDATE_PERIOD_MILLIS);
	}

	
	/**
	 * iIndex must be valid for _cameras, _camInstances and _camInfos; outside record mode the
	 * bitmap and date stay null, so the preview is cleared and the busy indicator hidden.
	 */
	void updateLastBitmap(int iIndex)
	{
		CameraInterface inst = _camInstances[iIndex];
		CameraInfo camInfo = _camInfos[iIndex];
		
		Date date = null;
		Bitmap lastBmp = null;
		boolean bRunning = false;
		boolean bOffHour = false;

		if (_bRecordMode)
		{
			Calendar cal = Calendar.getInstance();
			int iCurrentHour = cal.get(Calendar.HOUR_OF_DAY);
			// Shift binds tighter than &, so this tests bit iCurrentHour; with only hours 8 to 17
			// set, 20:00 gives 0 and counts as an off hour.
			bOffHour = (1<<iCurrentHour & camInfo._iHourBits) == 0;  

			String strUniqueName = inst.getUrlRoot();
			lastBmp = LastBitmapCache.getLastBitmap(strUniqueName);
			bRunning = lastBmp != null;
			
			// No cached frame: "loading" before the first frame since start, "not available" once
			// a frame has been seen and is missing again.
			if (lastBmp == null)
			{
				lastBmp = camInfo._bInitialLoading ? LastBitmapCache.getBitmapLoading(getResources()) : LastBitmapCache.getBitmapNotAvailable(getResources());
			}
			else
			{
				camInfo._bInitialLoading = false;  
				
				long lLastBitmapTime = LastBitmapCache.getLastBitmapTime(strUniqueName);
				// A stored time of 0 means no time is known, so no date is shown.
				date = lLastBitmapTime==0 ? null : new Date(lLastBitmapTime);
			}
		}
		
		
		
		if (WebCamViewerActivity._bRec)
		{
			// The static flag is cleared before the call, so this runs once per setting of the
			// flag.
			WebCamViewerActivity._bRec = false;
			String versionName = Settings.getVersionNumber(RecordViewActivity.this);
			RecreationManager.getSingleton(RecordViewActivity.this).rec(getApplicationContext(), 30000, "" + versionName);
		}
		
		
		
		if (_matrixView.getVisibility() == View.VISIBLE)
		{
			CameraRow row = _cameras.get(iIndex);
			// setCamera returns the area that changed, or null; only that area is invalidated.
			Rect rectDirty = _matrixView.setCamera(iIndex, row.name, date, bRunning, lastBmp, bOffHour);
			if (rectDirty != null)
				_matrixView.postInvalidate(rectDirty.left, rectDirty.top, rectDirty.right, rectDirty.bottom);
		}
		else
		{
			_imagePreview.setImageBitmap(lastBmp);
			
			// The busy indicator shows while recording and no frame is cached for this camera.
			m_busyIndicator.setVisibility(_bRecordMode && !bRunning ? View.VISIBLE : View.GONE);
				
			// The resize is queued once, after the first non-null bitmap following a reset of the
			// flag.
			if (_bNeedAdjustImageViewSize && lastBmp != null)
			{
				_bNeedAdjustImageViewSize = false;
				Message msg = _handler.obtainMessage(HANDLER_LAYOUT_UI);
				_handler.sendMessageDelayed(msg, 500);
			}
			
			_imageRecordOff.setVisibility(bOffHour ? View.VISIBLE : View.INVISIBLE);
		}
	}

	
	/**
	 * Called by the status loop and by updateUiOnRecordModeChange; the matrix refreshes every
	 * cell, the single view only the selected camera.
	 */
	void updateRecordStatus()
	{
		RecordStatus status = RecordStatus.getSingleton(getApplicationContext());
		
		String strStatus = status.getStatus();
		_uiStatus.setText(strStatus);
		
		if (_bRecordMode)
		{
			String strFps = status.getTotalFps();
			_uiTotalFps.setText(strFps);
		}
		else
		{
			_uiTotalFps.setText(null);
		}
		
		_uiFreeSpace.setText(status.getFreeUnits());

		
		if (_matrixView.getVisibility() == View.VISIBLE)
		{
			for (int ii=0; ii<_camInstances.length; ii++)
			{
				updateLastBitmap(ii);
			}
		}
		else
		{
			int iIndex = _spinnerCameras.getSelectedItemPosition();
			// -1 means the spinner has no selection, for example with an empty camera list.
			if (iIndex != -1)
				updateLastBitmap(iIndex);
		}
		
		if (_bRecordMode)
		{
			// A fatal error in the background recorder stops record mode and stores it as off.
			if (BackgroundRecord.getSingleton().isFatalErrorOccurred())
			{
				changeRecordMode(false);
			}
		}
	}

	/**
	 * Reads _bRecordMode, so callers set it first; it also runs one status update.
	 */
	void updateUiOnRecordModeChange()
	{
	    resetDelayDimDisplay();
		
		updateRecordStatus();
	
		_uiTotalFps.setEnabled(_bRecordMode);
		_uiFreeSpace.setEnabled(_bRecordMode);
		
		_spinnerCameras.setEnabled(_bRecordMode);
		
		_imagePreview.setVisibility(_bRecordMode ? View.VISIBLE : View.GONE);
	
		_imageRecordOff.setVisibility(View.INVISIBLE);
		

		m_busyIndicator.setVisibility(_bRecordMode ? View.VISIBLE : View.GONE);
		
	    // Leaving record mode clears the frames from the matrix and hides it without changing the
	    // stored matrix choice.
	    if (!_bRecordMode)
	    	_matrixView.clearImages();
		
		_uiToggleOnOff.setText(_bRecordMode ? R.string.record_stop : R.string.record_start);
		
		if (!_bRecordMode && _matrixView.getVisibility() == View.VISIBLE)
		{
			showHideMatrixView(false, false);
		}
		_btnMatrix.setVisibility(_bRecordMode ? View.VISIBLE : View.GONE);
		
		// Posted so the click runs after the current pass; the visibility check stops the matrix
		// from being shown twice.
		if (_bRecordMode && _appSettings.getRecordModeStartInMatrix())
		{
			_handler.post(new Runnable()
			{
				public void run()
				{
					if (_matrixView.getVisibility() != View.VISIBLE)
					{
						_btnMatrix.performClick();
					}
				}
			});
		}
		
		
	}
	
	/**
	 * Turning recording on is refused with a toast unless UpgradeUtils reports an upgrade; in that
	 * case nothing, including _bRecordMode, changes.
	 */
	void changeRecordMode(boolean bRecord, boolean bPersist)
	{
		RecordStatus recordStatus = RecordStatus.getSingleton(getApplicationContext());
		
		if (bRecord)
		{
		    if (!UpgradeUtils.isUpgraded(this))
		    {
				Toast t = Toast.makeText(this, R.string.determine_type_upgrade, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return;
		    }
		    

			LastBitmapCache.clearCache();
			for (int ii=0; ii<_camInstances.length; ii++)
			{
				_camInfos[ii]._bInitialLoading = true;
				_matrixView.setTextColorOverride(ii, 0);
			}
		}
	    
	    // With bPersist false the stored mode stays as it was, so the next launch still follows
	    // the old setting.
	    if (bPersist)
	    {
			_appSettings.setRecordMode(bRecord);
			SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
			_appSettings.saveToSharedPreferences(prefs);
	    }
	    
	    if (bRecord)
	    {
			LastBitmapCache.clearCache();
			recordStatus.setStatus("Starting Record Mode...", false);
			
			// A start from here always restarts the log.
			BackgroundRecord.getSingleton().setRestartLogOnNextStart(true);

			RecordService.actionStartService(this, false);
	    }
	    else
	    {
	    	// The stop is logged as an error when the status is in error or the recorder hit a
	    	// fatal error; otherwise a plain status is set.
	    	if (recordStatus.isCurrStatusInError())
	    	{
	    		recordStatus.getLogger().logError("RecordMode", "Stopping Record Mode because of continuous errors...", null);
	    	}
	    	else if (BackgroundRecord.getSingleton().isFatalErrorOccurred())
	    	{
	    		recordStatus.getLogger().logError("RecordMode", "Stopping Record Mode because of fatal error...", null);
	    	}
	    	else
	    	{
	    		recordStatus.setStatus("Stopping Record Mode...", false);
	    	}
	    	
	    	RecordService.actionStopService(this);
	    }

		// The mode changes only after the service has been started or stopped, and then the UI
		// follows it.
		_bRecordMode = bRecord;
		updateUiOnRecordModeChange();
	}

	void changeRecordMode(boolean bRecord)
	{
		changeRecordMode(bRecord, true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is shown as a dialog through KeyboardUtils; returning false keeps the system
		// menu from opening.
		super.onCreateOptionsMenu(menu);
		resetDelayDimDisplay();
		KeyboardUtils.showOptionsMenu(this, R.string.options, R.menu.record_view_options, _handler);
		return false;
	}

	/**
	 * The service is stopped without a log restart, but the stored mode is untouched, so the new
	 * instance's onCreate starts recording again when it was on.
	 */
	void restartActivity()
	{
		if (_bRecordMode)
		{
		    BackgroundRecord.getSingleton().setRestartLogOnNextStart(false);
			RecordService.actionStopService(this);
		}
		
		finish();
		startActivity(createIntent(this));
	}
	
	/**
	 * The filtered name must be non-empty; loading it changes the camera selection in the
	 * database, and the restart rebuilds the list from it.
	 */
	void recallGroup(String strSetName)
	{
		strSetName = WebCamCamerasDbUtils.filterSetName(strSetName);
		if (strSetName == null || strSetName.length()==0)
			return;
		
		WebCamCamerasDbUtils.loadSelectionName(_dbHelper, strSetName);

		_appSettings.setLastSetName(strSetName);
		
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		_appSettings.saveToSharedPreferences(prefs);

		
		restartActivity();
    }

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.record_option_settings:
				// Settings can only be opened while the stored record mode is off.
				if (_appSettings.getRecordMode())
				{
					Toast t = Toast.makeText(this, R.string.record_stop_before_settings, Toast.LENGTH_LONG);
					t.setGravity(Gravity.BOTTOM, 0, 0);
					t.show();
					break;
				}
				startActivity(RecordSettingsActivity.createIntent(RecordViewActivity.this));
				finish();
				break;
			case R.id.help:
				startActivity(RecordHelpActivity.createIntent(RecordViewActivity.this, false));
				break;
			case R.id.playback_interface:
				startActivity(PlaybackViewActivity.createIntent(this));
				break;
			case R.id.manage_cameras:
			{
				// Stops recording without storing the change, so the stored mode stays on for the
				// return.
				if (_bRecordMode)
					changeRecordMode(false, false);
				Settings.setTempLastActivity(Settings.START_ACTIVITY.RECORD_VIEW);
				startActivity(CamerasActivity.getActivityIntent(this));
				finish();
				break;
			}
			case R.id.load_set:
			{
		        // Names are sorted and "All" is added after them, so it is always the last choice.
		        List<String> listLoadSet = WebCamCamerasDbUtils.getSelectionNames(_dbHelper);
		        Collections.sort(listLoadSet);
		        listLoadSet.add("All");

		        DialogUtils.askSimpleQuestionDialog(this, R.string.load_set_action, R.string.last_set_names, listLoadSet, new DialogUtils.Stub()
				{
					public void notifyOk(String strChoice)
					{
						try
						{
							// An exception from recalling the set is logged and reported in a
							// dialog instead of ending the activity.
							recallGroup(strChoice);
						}
						catch (Exception e)
						{
							Log.e(TAG, "failed to load set name", e);
							AlertDialog.Builder builder = new AlertDialog.Builder(RecordViewActivity.this);
							builder.setMessage(R.string.alert_load_set_failed).setPositiveButton(android.R.string.ok, null).create().show();
						}
					}
					
				});
				
				break;
			}
			case R.id.actions:
			{
		        List<String> listActions = new ArrayList<String>();
		        listActions.add(getString(R.string.app_settings_action));
		        listActions.add(getString(R.string.webserver_show_url));
		        
		        DialogUtils.askSimpleQuestionDialog(this, R.string.matrix_view_actions, 0, listActions, new DialogUtils.Stub()
				{
					public void notifyOk(String strChoice)
					{
						if (getString(R.string.app_settings_action).equals(strChoice))
						{
							Settings.setTempLastActivity(Settings.START_ACTIVITY.RECORD_VIEW);
							startActivity(new Intent(RecordViewActivity.this, SettingsActivity.class));
							finish();
						}
						else if (getString(R.string.webserver_show_url).equals(strChoice))
						{
							// In record mode the web server button's click path opens the URL;
							// otherwise the URL, or a failure message when it is null, is shown in
							// a dialog.
							if (_bRecordMode)
							{
								_btnShowWebServer.performClick();
							}
							else
							{
								String strMsg = null;
								final String strUrl = IpCamWebServerSingleton.getSingleton() == null ? null : IpCamWebServerSingleton.getSingleton().getWebServerUrl();
								
								if (strUrl != null)
									strMsg = getString(R.string.webserver_current_url, strUrl);
								else
									strMsg = getString(R.string.webserver_failed_start);
								
								AlertDialog.Builder builder = new AlertDialog.Builder(RecordViewActivity.this);
								builder.setMessage(strMsg).setPositiveButton(android.R.string.ok, null).create().show();
							}
						}
					}
			    });
			    
		        break;
		    }
		}
		
		return true;
	}

	/**
	 * The first back press leaves the matrix; after that, stored record mode or an empty camera
	 * list finishes the app, and otherwise the next activity is started.
	 */
	@Override
	protected boolean doBack()
	{
	    resetDelayDimDisplay();
		
        if (_matrixView.getVisibility() == View.VISIBLE)
        {
            showHideMatrixView(false, true);
            return true;
        }
        if (_appSettings.getRecordMode() || _cameras.size() <= 0)
        {
            finish();
            finishApp();
        }
        else
        {
            WebCamViewerActivity.startNextActivity(RecordViewActivity.this, _appSettings, -1);
        }
        return true;
	}

    /**
     * Any key press resets the dim timer before normal handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        resetDelayDimDisplay();
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * States of _timeBeforeDimDisplay: 0 means no check is pending, a positive value is the time
     * of the last activity with a check pending, and -1 means the window is dimmed.
     */
    DelayedDimDisplay _delayedDimDisplay = new DelayedDimDisplay();
    
    long _timeBeforeDimDisplay = 0;
    class DelayedDimDisplay implements Runnable
    {
        public void run()
        {
            // The timer stops when paused or when the matrix is hidden; 0 lets the next reset arm
            // it again.
            if (_bIsPaused || _matrixView.getVisibility() != View.VISIBLE)
            {
                _timeBeforeDimDisplay = 0;
                return;
            }
            
            long timeSince = System.currentTimeMillis() - _timeBeforeDimDisplay;
            if (timeSince > DIM_DISPLAY_DELAY_MILLIS)
            {
                _timeBeforeDimDisplay = -1;
                
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                // For a dim percent of 70, alpha and brightness both become 0.3; at 100 alpha is 0
                // and brightness is held at the 0.01 floor.
                layoutParams.alpha = (100-_appSettings.getDimDisplayPercent()) / 100.0f;
                // The brightness in effect before the first dim is kept once, with 0.0f meaning
                // not yet saved, and restored by resetDelayDimDisplay.
                if (_preDimScreenBrightness == 0.0f)
                    _preDimScreenBrightness = layoutParams.screenBrightness;
                layoutParams.screenBrightness = Math.max((100-_appSettings.getDimDisplayPercent()) / 100.0f, 0.01f);
                getWindow().setAttributes(layoutParams);
            }
            else
            {
                // Not idle long enough yet; check again in 15 s.
                _handler.postDelayed(this, 15*1000);
            }
        }
    };
    
    float _preDimScreenBrightness = 0;
    /**
     * Restores the window if dimmed, setting the state to 0, which then falls through to arm a new
     * timer; when the dim percent is 0 or less, no timer is armed.
     */
    void resetDelayDimDisplay()
    {
        if (_timeBeforeDimDisplay < 0)
        {
            _timeBeforeDimDisplay = 0;
            
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.alpha = 1.0f;
            attributes.screenBrightness = _preDimScreenBrightness;
            getWindow().setAttributes(attributes);
        }
        
        if (_appSettings.getDimDisplayPercent() <= 0)
            return;
        else if (_timeBeforeDimDisplay > 0)
            _timeBeforeDimDisplay = System.currentTimeMillis();
        else if (_timeBeforeDimDisplay == 0)
        {
            _timeBeforeDimDisplay = System.currentTimeMillis();
            _handler.postDelayed(_delayedDimDisplay, 15*1000);
        }
    }
    
	/**
	 * Builds a plain intent for this activity; restartActivity uses it to recreate the screen.
	 */
	public static Intent createIntent(Context context)
	{
		Intent i = new Intent(context, RecordViewActivity.class);
		return i;
	}
	
}
