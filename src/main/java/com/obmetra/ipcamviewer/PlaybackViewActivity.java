/*
 * Shows recorded camera frames one at a time. The user picks a camera, date, hour and ten-minute
 * slot, then steps, plays, fast-forwards or rewinds through them. A search runs on a
 * StoppableThread that copies the spinner values into a SearchUtil, or fills it from the newest
 * motion event or recording when looking for defaults. It then positions the PlaybackTracker and
 * posts HANDLER_SEARCH_DONE back to the UI handler. A single LoadThread reads the tracker's
 * current file, decodes it and hands the bitmap to the UI handler, waiting on the image view until
 * the handler has shown it. Playback speed lives in the tracker; UI controls change it and wake
 * the loader, which advances that many frames each quarter second.
 */
package com.obmetra.ipcamviewer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.RecentListDialogUtils.IconTextItem;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.MotionEventMarkers;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaybackViewActivity extends BaseActivity
{
	private static final String TAG = PlaybackViewActivity.class.getSimpleName();
	Settings _settings;
	RecordSettings _recordSettings;
	/**
	 * Shared by the UI thread, the search thread and the load thread; it holds the current frame
	 * position and the playback speed.
	 */
	PlaybackTracker _playbackTracker;
	Spinner _spinnerCameraNames;
	Spinner _spinnerDate;
	Spinner _spinnerHour;
	Spinner _spinnerMinute;
	Button _btnSearch;
	TextView _txtDatetime;
	ImageView _imageView;
	TextView _txtSpeed;
	ImageButton _btnFastRewind;
	ImageButton _btnBack;
	ImageButton _btnPause;
	ImageButton _btnPlay;
	ImageButton _btnFastForward;
	ImageButton _btnSwitchCamera;
	/**
	 * Set when an ACTION_DOWN lands over the visible part of the image and cleared by any touch
	 * outside it; flings are acted on only while it is true.
	 */
	boolean _bDownInsidePreview;
	/**
	 * True until the first non-null bitmap is shown and again after each configuration change;
	 * while true, showing a bitmap schedules one HANDLER_LAYOUT_UI resize.
	 */
	boolean _bNeedAdjustImageViewSize = true;
	ScrollView _scrollView;
	Handler _mHandler;
	LoadThread _loadThread;
	/**
	 * Frame and caption produced by LoadThread and consumed by the HANDLER_NEW_BITMAP branch; the
	 * handshake on the _imageView monitor keeps the loader from overwriting them before they are
	 * shown.
	 */
	Bitmap _bNextBitmap;
	ArrayList<String> _camNames;
	GestureDetectorCompat _gestureDetector;
	/**
	 * The search in progress, or null. It is nulled when it reports back, in onStop and on dialog
	 * cancel, so a late HANDLER_SEARCH_DONE from an abandoned search no longer matches and is
	 * ignored.
	 */
	StoppableThread _threadSearch;
	String _strNextDatetime;
	/**
	 * Static, so the fling hint appears after the first successful search in the process, not once
	 * per activity.
	 */
	static boolean g_bShowInitialTooltip = true;
	
	/**
	 * Distinct message codes for _mHandler.
	 */
	private static final int HANDLER_NEW_BITMAP = 0xDEADBEEF;
	private static final int HANDLER_SEARCH_DONE = 0xDEAFBEEF;
	private static final int HANDLER_LAYOUT_UI = 0xDEEDBEEF;

	public static Intent createIntent(Context context) 
	{
		Intent intent = new Intent(context, PlaybackViewActivity.class);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Must come before setContentView, since requesting a window feature after content is set
	    // throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.playback_view);
        
		// Mode 0 is private mode.
		SharedPreferences prefs = getSharedPreferences("SharedPrefs",
				0);
		_settings = Settings.createFromSharedPreferences(prefs);

		// Created on the UI thread, so every message it handles runs there; the load and search
		// threads reach the views only through it.
		_mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_NEW_BITMAP) {
					// Runs under the monitor the loader holds while posting, so the notify() here
					// releases LoadThread only after the view has the new bitmap. The loader posts
					// while holding the lock and gives it up only when it starts waiting, so this
					// notify cannot come before that wait.
					synchronized (_imageView) {
						_txtDatetime.setText(_strNextDatetime);
						_imageView.setImageBitmap(_bNextBitmap);
						_imageView.notify();
						// doSearch hides the switch-camera button, and the first frame shown
						// afterwards brings it back.
						if (_btnSwitchCamera.getVisibility() != View.VISIBLE)
							_btnSwitchCamera.setVisibility(View.VISIBLE);
						if (_bNeedAdjustImageViewSize && _bNextBitmap != null)
						{
							_bNeedAdjustImageViewSize = false;
							// Delayed half a second so the layout has settled before positions are
							// measured.
							Message msgAdjustImageViewSize = _mHandler.obtainMessage(HANDLER_LAYOUT_UI);
							_mHandler.sendMessageDelayed(msgAdjustImageViewSize, 500);
						}
					}
				} else if (msg.what == HANDLER_LAYOUT_UI)
				{
					try
					{
						// Fills the space from the image's top down to the rewind button's top,
						// less 5 pixels, with a floor of 480. Example: an image top of 120 and a
						// rewind top of 700 give 575; a rewind top of 500 would give 375, which is
						// raised to 480.
						int [] ary = new int [2];
						_imageView.getLocationInWindow(ary);
						int iImageTop = ary[1];

						_btnFastRewind.getLocationInWindow(ary);
						int iRewindTop = ary[1];
						
						int height = iRewindTop - iImageTop;
						height -= 5; // fudge factor
						if (height < 480)
							height = 480;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
						_imageView.setLayoutParams(params);
					} catch (Exception ex)
					{
						// nothing to do here
					}
				} else if (msg.what == HANDLER_SEARCH_DONE && msg.obj == _threadSearch)
				{
					// Reached only when the finished thread is still the current search.
					dismissDialogNoException(DIALOG_SEARCH);
					String strErrMsg = ((StoppableThread)msg.obj)._strErrMsg;
					if (strErrMsg != null)
					{
						Toast msgToast = Toast.makeText(PlaybackViewActivity.this, strErrMsg, Toast.LENGTH_LONG);
						msgToast.setGravity(Gravity.CENTER, 0, 0);
						msgToast.show();
					} else
					{
						// A default search may have replaced the requested camera, date, hour and
						// minute, so the spinners are synced to the values it actually used.
						if (_threadSearch != null)
						{
							_spinnerDate.setSelection(_threadSearch._searchUtil._iDateIndex);
							_spinnerHour.setSelection(_threadSearch._searchUtil._iHourIndex);
							_spinnerMinute.setSelection(_threadSearch._searchUtil._iMinuteIndex);
							int iCamIndex = _camNames.indexOf(_threadSearch._searchUtil._strCameraDirName);
							_spinnerCameraNames.setSelection(iCamIndex);
							// Loads the frame the tracker was positioned on.
							wakeLoadThread();
							
							// show initial tooltip
							if (g_bShowInitialTooltip)
							{
								g_bShowInitialTooltip = false;
								if (!Settings.isFireTv())  // can't touch screen with firetv
								{
									Toast msgToast = Toast.makeText(PlaybackViewActivity.this, R.string.playback_fling_toast, Toast.LENGTH_LONG);
									msgToast.setGravity(Gravity.CENTER, 0, 0);
									msgToast.show();
								}
							}
						}
					}
					// Cleared whether the search failed or succeeded, so the next doSearch starts
					// from a clean state.
					_threadSearch = null;
				}
			}
		};
		

		// _recordSettings and _playbackTracker must exist before any StoppableThread is built,
		// because its constructor passes them to SearchUtil.
		_recordSettings = RecordSettings.getSingleton(this);
		_playbackTracker = new PlaybackTracker(_recordSettings);
	
		// get widgets
		_spinnerCameraNames = (Spinner) findViewById(R.id.cameraName);
		_spinnerDate = (Spinner) findViewById(R.id.date);
		_spinnerHour = (Spinner) findViewById(R.id.hour);
		_spinnerMinute = (Spinner) findViewById(R.id.minute);
		_btnSearch = (Button) findViewById(R.id.btnSearch);
		
		_txtDatetime = (TextView) findViewById(R.id.datetime);
		_imageView = (ImageView) findViewById(R.id.image);
		_txtSpeed = (TextView) findViewById(R.id.speed);
		_btnFastRewind = (ImageButton) findViewById(R.id.btnFastRew);
		_btnFastRewind.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				playbackFastRewind();
			}
		});
		_btnBack = (ImageButton) findViewById(R.id.btnBack);
		_btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				playbackBack();
			}
		});
		_btnPause = (ImageButton) findViewById(R.id.btnPause);
		_btnPause.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				playbackStop();
			}
		});
		_btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		_btnPlay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				playbackPlay();
			}
		});
		_btnFastForward = (ImageButton) findViewById(R.id.btnFastFwd);
		_btnFastForward.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				playbackFastForward();
			}
		});
		
		_btnSwitchCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);
		_btnSwitchCamera.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				playbackSwitchCamera();
			}
		});
		
		// hook up cameranames
				WebCamCamerasDb camerasDb = new WebCamCamerasDb(this);
				camerasDb.open();
				// Spinner items are the recording directory names derived from each camera row, so
				// they compare directly with directory names from searches and motion events.
				ArrayList<CameraRow> rows = (ArrayList<CameraRow>) camerasDb
						.fetchAllRows(false);
				camerasDb.close();
		
				_camNames = new ArrayList();
				for (int i = 0; i < rows.size(); i++)
				{
					CameraRow row = rows.get(i);
					String strDirName = BackgroundRecord.createDirNameForCameraRow(row);
					_camNames.add(strDirName);
				}
		
				ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _camNames);
				arr.setDropDownViewResource(R.layout.spinner_dropdown_item);
				_spinnerCameraNames.setAdapter(arr);
				
		// hook up date
		ArrayList<String> arrDate = _playbackTracker.getFilenamesDate();
		arr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrDate);
		arr.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerDate.setAdapter(arr);
	
		// select the most recent date
		if (arrDate.size() > 0)
			_spinnerDate.setSelection(arrDate.size()-1);
		
		// hook up hour
		{
			List<String> arrHour = SpinnerUtils.loadSpinnerOptions(this, R.array.playback_hour_entries, R.array.playback_hour_values, String.class);	
			arr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrHour);
			arr.setDropDownViewResource(R.layout.spinner_dropdown_item);
			_spinnerHour.setAdapter(arr);
		}
		
		// hook up minute
		{
			List<String> arrMinute = SpinnerUtils.loadSpinnerOptions(this, R.array.playback_minute_entries, R.array.playback_minute_values, String.class);
			arr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrMinute);
			arr.setDropDownViewResource(R.layout.spinner_dropdown_item);
			_spinnerMinute.setAdapter(arr);
		}
		
		{
			// Defaults to the current time. The hour spinner index is the hour, and the minute
			// spinner holds ten-minute slots, so 14:37 selects hour 14 and slot 3. These values
			// are overwritten when the initial search below reports success.
			Date date = new Date();
			int iHour = date.getHours();
			_spinnerHour.setSelection(iHour);
			int iMinute = date.getMinutes();
			_spinnerMinute.setSelection(iMinute/10);
		}
			
		_btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual search uses the spinners as they stand, with no minute offset and no
				// specific image.
				doSearch(false, 0, null);
			}
		});
		
		Button btnRecent = (Button) findViewById(R.id.btnRecent);
		btnRecent.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				doRecentMotionEvents();
			}
		});
		
		_gestureDetector = new GestureDetectorCompat(this, new SimpleOnGestureListener(){
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (!_bDownInsidePreview)
					return true;
				if (e1 == null || e2 == null)
					return true;
				// Minimum swipe of 80dp converted to pixels; at density 2.0 that is 160.5,
				// truncated to 160.
				final int iMinSwipeDest = (int) (80 * (getResources().getDisplayMetrics().density) + 0.5f);  // 80dp
				int iXDist = (int) (e2.getRawX() - e1.getRawX());
				int iYDist = (int) (e2.getRawY() - e1.getRawY());
				playbackStop();
				// The dominant axis decides: horizontal swipes step one frame and vertical ones
				// change camera. A swipe shorter than the threshold only stops playback.
				if (Math.abs(iXDist) > Math.abs(iYDist))
				{
					// Swiping right moves back in time and swiping left moves forward.
					if (iXDist > iMinSwipeDest)
					{
						playbackStepBackward(1);
						wakeLoadThread();
					}
					else if (iXDist < -iMinSwipeDest)
					{
						playbackStepForward(1);
						wakeLoadThread();
					}
				} else
				{
					// Swiping down passes +1 to switchCamera and swiping up passes -1.
					if (iYDist > iMinSwipeDest)
					{
						switchCamera(1);
					}
					else if (iYDist < -iMinSwipeDest)
					{
						switchCamera(-1);
					}
				}
				return true;
			}
			
	        // A single tap pauses. A double tap opens the current frame for zooming instead, since
	        // single taps are only confirmed once no second tap follows.
	        public boolean onSingleTapConfirmed(MotionEvent e)
	        {
	        	playbackStop();
	            return true;
	        }
	        
	        public boolean onDoubleTap(MotionEvent e)
	        {
	        	doDigitalZoom();
	            return true;
	        }

	        public boolean onDown(MotionEvent e) {
	            return true;
	        }			
		});
		
		_scrollView = (ScrollView) findViewById(R.id.scrollView);
		_scrollView.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Takes the image's visible rectangle within the scroll view and tests the touch's
				// y against it.
				Rect scrollBounds = new Rect();
				_imageView.getDrawingRect(scrollBounds);
				_scrollView.getChildVisibleRect(_imageView, scrollBounds, null);
				float y = event.getY();
				if (y >= scrollBounds.top && y <= scrollBounds.bottom)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						_bDownInsidePreview = true;
					_gestureDetector.onTouchEvent(event);
					// Returns false even when the gesture detector used the event, so the scroll
					// view still scrolls.
					return false;
				} else
					_bDownInsidePreview = false;
				return false;
			}
			
		});

		ImageButton btn = (ImageButton) findViewById(R.id.back);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				finish();
			}	
		});
		btn = (ImageButton) findViewById(R.id.menu);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The menu button and onCreateOptionsMenu both show the same options menu through
				// KeyboardUtils, with _mHandler passed along.
				KeyboardUtils.showOptionsMenu(PlaybackViewActivity.this, R.string.options, R.menu.playback_view_options, _mHandler);	
			}	
		});
        
		// Initial search with bFindDefaultSettings true: SearchUtil replaces the spinner values
		// with the newest motion event or newest recording before positioning the tracker.
		doSearch(true, 0, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The resize is redone after rotation. If nothing is shown yet, the flag alone makes the
		// next displayed bitmap schedule it.
		_bNeedAdjustImageViewSize = true;
		if (_imageView.getDrawable() != null)
		{
			Message msgAdjustImageViewSize = _mHandler.obtainMessage(HANDLER_LAYOUT_UI);
			_mHandler.sendMessageDelayed(msgAdjustImageViewSize, 500);
		}
	}

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Both worker threads are stopped and dropped here. onStart creates neither, and
        // wakeLoadThread builds a fresh loader on next use.
        if (_threadSearch != null)
        {
        	dismissDialogNoException(DIALOG_SEARCH);
        	_threadSearch.setStop();
        	_threadSearch.interrupt();
        	_threadSearch = null;
        }
        
        if (_loadThread != null)
        {
        	// setStop also notifies the loader, and interrupt breaks a sleep or wait, so the loop
        	// sees _bStop promptly.
        	_loadThread.setStop();
        	_loadThread.interrupt();
        	_loadThread = null;
        }
    }

    void doRecentMotionEvents() 
    {
		playbackStop();
		ArrayList<IconTextItem> arrSelections = new ArrayList();
		final String [] motionEvents = MotionEventMarkers.getMotionEventMarkers(_recordSettings.getRecordPath());
		// Lists events newest first, so list position i maps back to motionEvents[length - 1 - i].
		for (int i = motionEvents.length-1; i >= 0; i--)
		{
			String strEvent = motionEvents[i];
			IconTextItem item = new IconTextItem();
			item._strIconPath = MotionEventMarkers.getFramePathFromMotionEventMarker(_recordSettings.getRecordPath(), strEvent);
			item._strText1 = MotionEventMarkers.prettyPrintEventTitle(strEvent, false, false);
			arrSelections.add(item);
		}
		
		// setup default selection
		final Ptr<Integer> iDefaultSelect = new Ptr(-1);
		File tempFile = _playbackTracker.getCurrentImageFile();
		if (tempFile != null && arrSelections.size() > 0)
		{
			long lTimeDiff = Long.MAX_VALUE;
			try
			{
				long lCurrentFrame = BackgroundRecord.parseImageFilenameDateTime(tempFile.getName()).getTime();
				
				for (int i = 0; i < arrSelections.size(); i++)
				{
					String strEvent = motionEvents[motionEvents.length-1-i];
					long lEvent = BackgroundRecord.parseImageFilenameDateTime(new File(strEvent).getName()).getTime();
					long lCurrentDiff = Math.abs(lCurrentFrame - lEvent);
					if (lCurrentDiff < lTimeDiff)
					{
						iDefaultSelect.set(i);
						lTimeDiff = lCurrentDiff;
					}
				}
			} catch (ParseException e)
			{
				// ignore exception
			}
		}
		
		RecentListDialogUtils.askRecentListDialog(this, R.string.playback_recent_motion_events, R.string.playback_select_recent_motion_event, arrSelections, new RecentListDialogUtils.Stub() 
		{

			@Override
			public void notifyOk(IconTextItem item) 
			{
				// Undoes the newest-first ordering to find the chosen event's marker.
				int iItem = arrSelections.indexOf(item);
				int pos = motionEvents.length-iItem-1;
				String strEvent = motionEvents[pos];
				File fileFrame = new File(MotionEventMarkers.getFramePathFromMotionEventMarker(_recordSettings.getRecordPath(), strEvent));
				// Nothing happens if the marker's frame file no longer exists.
				if (fileFrame.exists())
				{
					Ptr<String> dateNamePtr = new Ptr();
					Ptr<String> cameraDirNamePtr = new Ptr();
					Ptr<Integer> iHourPtr = new Ptr();
					Ptr<Integer> iMinutePtr = new Ptr();
					Ptr<String> imageNamePtr = new Ptr();
					int iHour = -1;
					int iMinute = -1;
					String cameraDirName = null;
					String dateName = null;
					String imageName = null;
					int iDateOffset = -1;
					boolean bOk = MotionEventMarkers.getMotionEventMarkerInfo(strEvent, dateNamePtr, cameraDirNamePtr, iHourPtr, iMinutePtr, imageNamePtr);
					if (bOk)
					{
						dateName = dateNamePtr.get();
						cameraDirName = cameraDirNamePtr.get();
						iHour = iHourPtr.get();
						iMinute = iMinutePtr.get();
						imageName = imageNamePtr.get();

						// determine date offset
						List<File> arrOrig = _playbackTracker.getFilesDate();
						// The date index is the position of the folder whose name matches the
						// event's date; with no match the selection is abandoned.
						for (int i = 0; i < arrOrig.size(); i++)
						{
							File file = arrOrig.get(i);
							String strOrigDate = file.getName();
							if (dateName.equals(strOrigDate))
							{
								iDateOffset = i;
								break;
							}
						}
						if (iDateOffset < 0)
							bOk = false;
					}
					
					if (bOk)
					{
						// Spinners are set to the event's camera, date, hour and ten-minute slot.
						// The remaining minute digit and the image name go to the search, so
						// minute 37 selects slot 3 and passes offset 7.
						int iCamIndex = _camNames.indexOf(cameraDirName);
						_spinnerCameraNames.setSelection(iCamIndex);
						_spinnerDate.setSelection(iDateOffset); 
						_spinnerHour.setSelection(iHour);
						_spinnerMinute.setSelection(iMinute/10);
						
						doSearch(false, iMinute%10, imageName);
					}
				}
			}
			
			public int getDefaultSelection()
			{
				return iDefaultSelect.get();
			}
		});	
    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the platform from showing its own menu; the options appear through
		// KeyboardUtils instead.
		super.onCreateOptionsMenu(menu);
		KeyboardUtils.showOptionsMenu(PlaybackViewActivity.this, R.string.options, R.menu.playback_view_options, _mHandler);		
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.digitalZoom:
			doDigitalZoom();
			break;
		case R.id.emailFrame:
			doEmailFrame();
			break;
		case R.id.recent_motion_events:
			doRecentMotionEvents();
			break;
		case R.id.snapshot:
		{
			playbackStop();
			// Saves the recorded file behind the current frame; does nothing when no frame is
			// current.
			File tempFile = _playbackTracker.getCurrentImageFile();
			if (tempFile != null)
				SnapshotUtils.saveRecordedFile(this, _settings, tempFile);
		}
		break;
		case R.id.convert_to_video:
		{
			playbackStop();
			// Playback is paused before leaving for the converter, which is built from the
			// tracker.
			Intent intent = ConvertToVideoFileActivity.createIntent(this, _playbackTracker);
			startActivity(intent);
		}
		break;
		}
		return true;
	}	
	
	void doDigitalZoom()
	{
		// Pauses first so the file opened is the frame on screen.
		playbackStop();
		File tempFile = _playbackTracker.getCurrentImageFile();
		if (tempFile != null)
		{
			WebActivity.showUrlActivity(this, tempFile.getName(), "file://" + tempFile.getAbsolutePath(), null, null, false);
		}
	}
	
	void doEmailFrame()
	{
		playbackStop();
		File tempFile = _playbackTracker.getCurrentImageFile();
		if (tempFile != null)
		{
			try
			{
				String strSubject = "Frame: " + tempFile.getName();
				String strBody = "IP Cam Viewer captured frame: " + tempFile.getName();
				// Shares the frame as an attachment through a FileProvider URI. Any failure, such
				// as no app handling ACTION_SEND, is logged and shown as a toast.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, strSubject);
				i.putExtra(Intent.EXTRA_TEXT, strBody);
				i.putExtra(Intent.EXTRA_STREAM, SdCardUtils.getFileUriViaFileProvider(this, tempFile.getAbsolutePath()));
				startActivity(i);
			} catch (Exception ex)
			{
				Log.e(TAG, "failed to launch email app: " + ex);
				Toast msgToast = Toast.makeText(this, R.string.failed_launch_email, Toast.LENGTH_LONG);
				msgToast.setGravity(Gravity.CENTER, 0, 0);
				msgToast.show();
			}
		}
	}

	/**
	 * Id of the progress dialog shown while a search runs.
	 */
	private static final int DIALOG_SEARCH = 1;
	
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_SEARCH)
        {
        	ProgressDialog dialog = new ProgressDialog(this);
        	dialog.setMessage(getResources().getString(R.string.playback_searching));
        	dialog.setIndeterminate(true);
        	// The user cannot cancel it; the cancel listener runs only if the dialog is cancelled
        	// in code.
        	dialog.setCancelable(false);
        	dialog.setOnCancelListener(new OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog)
				{
			        if (_threadSearch != null)
			        {
			        	_threadSearch.setStop();
			        	_threadSearch.interrupt();
			        	_threadSearch = null;
			        }
				}
        		
        	});
            return dialog;
        }
        return super.onCreateDialog(id);
    }
    
    void doSearch(boolean bFindDefaultSettings, int iMinuteOffset, String strImageName) 
    {
    	// Playback is paused first so the loader does not keep stepping while the search
    	// repositions the tracker.
    	playbackStop();
    	
    	// Returns with no dialog and no thread when no camera is selected or there are no date
    	// folders, so HANDLER_SEARCH_DONE never arrives and the switch-camera button keeps its
    	// state.
    	if (_spinnerCameraNames.getSelectedItem() == null)
    		return;
    	if (_playbackTracker.getFilesDate().size() <= 0)
    		return;
    	
    	// Hidden until the first frame after the search is shown.
    	_btnSwitchCamera.setVisibility(View.INVISIBLE);
    	showDialog(DIALOG_SEARCH);
    	_threadSearch = new StoppableThread();
    	// All spinner values are read here on the UI thread and copied into the SearchUtil; the
    	// worker never touches the views.
    	_threadSearch._searchUtil._bFindDefaultSettings = bFindDefaultSettings;
    	_threadSearch._searchUtil._strCameraDirName = (String) _spinnerCameraNames.getSelectedItem();
    	_threadSearch._searchUtil._iDateIndex = _spinnerDate.getSelectedItemPosition();
    	_threadSearch._searchUtil._iHourIndex = _spinnerHour.getSelectedItemPosition();
    	_threadSearch._searchUtil._iMinuteIndex = _spinnerMinute.getSelectedItemPosition();
    	_threadSearch._searchUtil._iMinuteOffset = iMinuteOffset;
    	_threadSearch._searchUtil._strImageName = strImageName;
    	// Daemon, so a running search does not keep the JVM alive.
    	_threadSearch.setDaemon(true);
    	_threadSearch.start();
    }
    
    void updatePlaybackControls()
    {
		// Posted to the UI thread because playbackStop is also called from LoadThread when
		// playback reaches the end.
		runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				// Shows the tracker's speed, which LoadThread uses as the number of frames to step
				// on each 250 ms tick.
				_txtSpeed.setText("x " + _playbackTracker.getFramesPerSecond());	
			}
	    	
	    });
    }
    
    void playbackStop()
    {
    	_playbackTracker.playbackStop();
		updatePlaybackControls();
    }
    
    void playbackStepForward(int iCnt)
    {
    	playbackStop();
    	_playbackTracker.imageStepForward(iCnt);
    	wakeLoadThread();
    }

    void playbackStepBackward(int iCnt)
    {
    	playbackStop();
    	_playbackTracker.imageStepBackward(iCnt);
    	wakeLoadThread();
    }
    
    void playbackPlay()
    {
    	// Each speed change only alters the tracker. Waking the loader makes it act on the new
    	// speed at once, even if it is blocked in wait() at zero speed.
    	_playbackTracker.playbackPlay();
    	wakeLoadThread();
		updatePlaybackControls();
    }

    void playbackFastForward()
    {
    	_playbackTracker.playbackFastForward();
    	wakeLoadThread();
		updatePlaybackControls();
    }

    void playbackBack()
    {
    	_playbackTracker.playbackBack();
    	wakeLoadThread();
		updatePlaybackControls();
    }

    void playbackFastRewind()
    {
    	_playbackTracker.playbackFastRewind();
    	wakeLoadThread();
		updatePlaybackControls();
    }
    
    void switchCamera(int iDirection)
    {
    	playbackStop();
    	// The loader is woken only when the tracker reports that the camera changed.
    	if (_playbackTracker.switchCamera(iDirection))
    		wakeLoadThread();
    }
    
    void playbackSwitchCamera()
    {
    	playbackStop();
    	// This overload takes a callback that wakes the loader; the tracker decides when it runs.
    	_playbackTracker.switchCamera(this, new Runnable() {
			@Override
			public void run()
			{
				wakeLoadThread();
			}
    	});
    }

    void wakeLoadThread()
    {
    	// Creates the loader on first use or after onStop dropped it. Otherwise it notifies the
    	// loader, holding its monitor as notify() requires, to end a wait() entered at zero speed.
    	if (_loadThread == null)
    	{
    		_loadThread = new LoadThread();
    		_loadThread.setDaemon(true);
    		_loadThread.start();
    	} else
    	{
			synchronized (_loadThread) {
				_loadThread.notify();
			}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    	{
    		// Toggles on the tracker's speed: zero means paused, so it plays; any other value
    		// pauses.
    		if (_playbackTracker.getFramesPerSecond() == 0)
    			_btnPlay.performClick();
    		else
    			_btnPause.performClick();
    		return true;
    	} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)
    	{
    		_btnFastRewind.performClick();
    		return true;
    	} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
    	{
    		_btnFastForward.performClick();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    /**
     * Loops until setStop. Each pass shows the current frame, then either waits for a wake-up at
     * zero speed or advances the tracker by the speed and paces the next frame to 250 ms.
     */
    class LoadThread extends Thread
	{
    	/**
    	 * volatile so a value set from the UI thread is seen by the loop.
    	 */
    	volatile boolean _bStop;
    	
    	public void setStop()
    	{
    		_bStop = true;
    		wakeLoadThread();
    	}
    	
    	public void run()
    	{
    		boolean bLoadFrame = true;
    		while (!_bStop)
    		{
    			long startTime = System.currentTimeMillis();
    			try
    			{
    				// bLoadFrame is false only right after playback hit the end; every other path
    				// through the loop, exceptions included, sets it true.
    				if (bLoadFrame)
    					loadCurrentFrame();	        				
				
    				// determine next action based on playback speed
    				int iFPS = _playbackTracker.getFramesPerSecond();
    				bLoadFrame = false;
    				// At zero speed the thread blocks until wakeLoadThread, setStop or an
    				// interrupt, then reloads the frame because the tracker may have moved.
    				if (iFPS == 0)
    				{
    	            	synchronized (this) {
    	            		wait();
    	            	}
    				} else
    				{
    					boolean bAtEndPlayback = false;
	    	            // A positive speed steps that many frames forward, and a negative one
	    	            // steps back by its magnitude, so -3 steps back three frames. A false
	    	            // return from the tracker marks the end of playback.
	    	            if (iFPS > 0)
	    	            	bAtEndPlayback = !_playbackTracker.imageStepForward(iFPS);
	    	            else if (iFPS < 0)
	    	            	bAtEndPlayback = !_playbackTracker.imageStepBackward(-iFPS);
	    	            
	    	            if (bAtEndPlayback)
	    	            {
	    	            	// stop without reloading the frame already shown
	    	            	playbackStop();
	    	            	continue;
	    	            } else if (iFPS != 0)
	    	            {
		    	            // Paces frames to one per 250 ms, load time included. Example: if
		    	            // loading and stepping took 90 ms the thread sleeps 160 ms; if they
		    	            // took 300 ms it does not sleep.
		    	            long lElapsedTime = System.currentTimeMillis() - startTime;
		    	            long lDesiredFrameDelay = 250;
		    	        	lDesiredFrameDelay -= lElapsedTime;
		    	        	if (lDesiredFrameDelay > 0)
		    	        		Thread.sleep(lDesiredFrameDelay);	
	    	            }
    				}
    				bLoadFrame = true;
            	} catch (InterruptedException ex)
            	{
            		// An interrupt from onStop lands here, and the loop then rechecks _bStop.
            		bLoadFrame = true;
            	} catch (Exception ex)
            	{
            		Log.e(TAG, "load thread exception", ex);
            		// Other failures are logged and the loop carries on instead of ending the
            		// thread.
            		bLoadFrame = true;
            	}
    		}
    		Log.d(TAG, "load thread exited");
    	}
    			
    	void loadCurrentFrame() throws InterruptedException
    	{
            // A null file leaves an empty caption and a null bitmap, which clears the image view.
            File tempFile = _playbackTracker.getCurrentImageFile();
            _strNextDatetime = "";
            _bNextBitmap = null;
            if (tempFile != null)
            {
	            try
	            {
	        		_strNextDatetime = MotionEventMarkers.prettyPrintEventTitle(tempFile.getName(), false, true);
	            	_bNextBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
	            } catch (Exception ex)
	            {
	            	// An exception while building the caption or decoding shows the not-available
	            	// bitmap captioned Error.
	            	_strNextDatetime = "Error";
	            	_bNextBitmap = LastBitmapCache.getBitmapNotAvailable(getResources());
	            }
            }
            synchronized (_imageView)
            {
	            // Posting while holding the lock and then waiting on it blocks this thread until
	            // the handler has shown the frame; wait() releases the lock so the handler can
	            // enter. An interrupt ends the wait with InterruptedException.
	            Message msg = _mHandler.obtainMessage(HANDLER_NEW_BITMAP, null);
	            _mHandler.sendMessage(msg);
	            _imageView.wait();
            }
    	}
	}
    
	/**
	 * Holds the search parameters and the logic that picks defaults. It touches no views, so it
	 * can run on the search thread.
	 */
	public static class SearchUtil
	{
		public boolean _bFindDefaultSettings;
		public String _strCameraDirName;
		public int _iDateIndex;
		public int _iHourIndex;
		public int _iMinuteIndex;
		public int _iMinuteOffset;
		public String _strImageName;
		RecordSettings _recordSettings;
		List<String> _camNames;
		PlaybackTracker _playbackTracker;
		
		public SearchUtil(RecordSettings recordSettings, List<String> camNames, PlaybackTracker playbackTracker)
		{
			_recordSettings = recordSettings;
			_camNames = camNames;
			_playbackTracker = playbackTracker;
		}
		
		/**
		 * Copies the newest motion event's camera, date index, hour, ten-minute slot, minute
		 * offset and image name into the fields. Returns false without changing them if there are
		 * no events, its frame file is missing, the marker cannot be parsed or its date folder is
		 * not among the tracker's dates.
		 */
		public boolean useMostRecentEventParams()
		{
			final String [] motionEvents = MotionEventMarkers.getMotionEventMarkers(_recordSettings.getRecordPath());
			if (motionEvents == null || motionEvents.length <= 0)
				return false;
			String strEvent = motionEvents[motionEvents.length-1];  // most recent event
			File fileFrame = new File(MotionEventMarkers.getFramePathFromMotionEventMarker(_recordSettings.getRecordPath(), strEvent));
			if (fileFrame.exists())
			{
				Ptr<String> dateNamePtr = new Ptr();
				Ptr<String> cameraDirNamePtr = new Ptr();
				Ptr<Integer> iHourPtr = new Ptr();
				Ptr<Integer> iMinutePtr = new Ptr();
				Ptr<String> imageNamePtr = new Ptr();
				String dateName = null;
				String cameraDirName = null;
				int iHour = -1;
				int iMinute = -1;
				String imageName = null;
				int iDateOffset = -1;
				boolean bOk = MotionEventMarkers.getMotionEventMarkerInfo(strEvent, dateNamePtr, cameraDirNamePtr, iHourPtr, iMinutePtr, imageNamePtr);
				if (bOk)
				{
					dateName = dateNamePtr.get();
					cameraDirName = cameraDirNamePtr.get();
					iHour = iHourPtr.get();
					iMinute = iMinutePtr.get();
					imageName = imageNamePtr.get();

					// determine date offset
					List<File> arrOrig = _playbackTracker.getFilesDate();
					for (int i = 0; i < arrOrig.size(); i++)
					{
						File file = arrOrig.get(i);
						String strOrigDate = file.getName();
						if (dateName.equals(strOrigDate))
						{
							iDateOffset = i;
							break;
						}
					}
					if (iDateOffset < 0)
						bOk = false;
				}
				
				if (bOk)
				{
					_strCameraDirName = cameraDirName;
					_iDateIndex = iDateOffset;
					_iHourIndex = iHour;
					// Minute 37 becomes slot 3 and offset 7, matching the minute spinner's
					// ten-minute entries.
					_iMinuteIndex = iMinute/10;
					_iMinuteOffset = iMinute % 10;
					_strImageName = imageName;
				}
				return bOk;
			}
			return false;
		}
		
		/**
		 * Fills in defaults if asked, then positions the tracker. Exceptions propagate to
		 * StoppableThread, which reports them as a failed search.
		 */
		public void doSearch()
		{
			// if find most recent, loop thru date folders looking for most recent non-empty dir
			// and then update search settings
			if (_bFindDefaultSettings)
			{
				// A motion event takes precedence; only without one are the recordings scanned.
				if (!useMostRecentEventParams())
				{
					boolean bFound = false;
					List<File> files = _playbackTracker.getFilesDate();
					
					// Scans date folders newest first and, within each, hour folders in the order
					// getRecordDirFiles returns them. The first hour folder whose first camera
					// folder is a known camera ends the scan. The fields are written as it goes,
					// so with no match they hold the values of the last folder visited.
					for (int iDateIndex = files.size()-1; iDateIndex >= 0; iDateIndex--)
					{
						_iDateIndex = iDateIndex;
							
						File dir1 = files.get(iDateIndex);
						ArrayList<File> arrHourDirs = PlaybackTracker.getRecordDirFiles(dir1, true);
						for (File hourDir  : arrHourDirs)
						{
							String strHour = hourDir.getName();

							// Hour folder names carry the hour in their first two characters and
							// the minute in characters 3 and 4. Example: a name starting with 08,
							// one more character, then 25 gives hour 8, slot 2 and offset 5.
							_iHourIndex = StringUtils.toint(strHour.substring(0, 2));
							int minute = StringUtils.toint(strHour.substring(3, 5));
							_iMinuteIndex = minute / 10;
							_iMinuteOffset = minute % 10;
							ArrayList<File> arrCameraDirs = PlaybackTracker.getRecordDirFiles(hourDir, false);
	
							if (arrCameraDirs != null && arrCameraDirs.size() > 0)
							{
								String cameraDirName = arrCameraDirs.get(0).getName();
								for (int i = 0; i < _camNames.size(); i++)
								{
									if (cameraDirName.equals(_camNames.get(i)))
									{
										bFound = true;
										_strCameraDirName = _camNames.get(i);
										break;
									}
								}
							}
							if (bFound)
								break;
						}
						
						if (bFound)
							break;
					}
					
				}
			}
			// Rebuilds the minute from slot and offset: slot 3 and offset 7 give 37.
			int iMinute = _iMinuteIndex*10 + _iMinuteOffset;
			_playbackTracker.doSearch(_strCameraDirName, _iDateIndex, _iHourIndex, iMinute, _strImageName);
		}
	}	    

	/**
	 * Runs one SearchUtil off the UI thread and posts HANDLER_SEARCH_DONE with itself as the
	 * message object, which the handler compares with _threadSearch.
	 */
	class StoppableThread extends Thread
	{
		boolean _bStop;
		SearchUtil _searchUtil;
		String _strErrMsg;
		
		StoppableThread()
		{
			// Reads the activity's fields, so it must be built after onCreate has set them.
			_searchUtil = new SearchUtil(_recordSettings, _camNames, _playbackTracker); 
		}
		
    	public void setStop()
    	{
    		_bStop = true;
    	}
    	
    	@Override
		public void run() 
    	{
    		String strErrMsg = null;
    		try
    		{
	    		try
	    		{
		    		_searchUtil.doSearch();
	    		} catch (Exception ex)
	    		{
	    			// Any exception from the search becomes a localized failure message, which the
	    			// handler shows as a toast.
	    			strErrMsg = 
	    				PlaybackViewActivity.this.getString(R.string.playback_search_failed);
	    		}
    		} catch (Throwable t)
    		{
    			// still notify the UI so the search dialog gets dismissed
    			Message msg = _mHandler.obtainMessage(HANDLER_SEARCH_DONE, StoppableThread.this);
    			_mHandler.sendMessage(msg);
    			throw t;
    		}

    		// Set before posting so the UI thread sees it when it handles the message.
    		_strErrMsg = strErrMsg;
    		Message msg = _mHandler.obtainMessage(HANDLER_SEARCH_DONE, StoppableThread.this);
			_mHandler.sendMessage(msg);
    		
    	}
	}
}
