/*
 * A screen that turns background audio from the last selected camera on and off and shows its
 * status, its latest frame and controls for a floating image overlay. The activity registers with
 * the AudioStatus singleton as a listener. Each callback posts a message to _handler, which was
 * created on the main thread and updates the views there. changeAudioMode starts or stops
 * AudioService and saves mode 1 or 0 to "SharedPrefs", then updateStatus switches which controls
 * are visible. The listener is added in onStart and removed in onStop, where pending messages are
 * also cleared.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.background.AudioService;
import com.obmetra.ipcamviewer.background.AudioStatus;
import com.obmetra.ipcamviewer.background.AudioStatusListener;
import com.obmetra.ipcamviewer.background.BackgroundAudio;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.util.Date;
import java.util.List;

public class BackgroundAudioViewActivity extends BaseActivity implements AudioStatusListener {

	static final String TAG = "BackgroundAudioViewActivity";

	TextView _editCameraName;
	TextView _editStatus;
	TextView _textDatetime;
	TextView _textHelp;
	ImageView _imageLast;
	Button _uiToggleOnOff;
	Button _btnShowHideFloatingImage;
	Button _btnRelocateFloatingImage;
	Spinner _spinnerFloatingImageSize;

	/**
	 * Message codes for _handler; they are distinct, so handleMessage can dispatch on msg.what
	 * alone.
	 */
	public static final int HANDLER_UPDATE_STATUS = 0xdeadbeef;
	private static final int HANDLER_UPDATE_IMAGE = 0xdeadbeee;
	private static final int HANDLER_UPDATE_MOTION = 0xdeadbeeb;
	private static final int HANDLER_CONNECTION_NOT_AVAILABLE = 0xdeadbeec;

	/**
	 * 0 means no override; motion detection sets it to orange, which updateLastBitmap then uses in
	 * place of green.
	 */
	int _colorStatusOverride;

	Handler _handler;
	Settings _appSettings;
	/**
	 * Lets the name and time turn red only when the connection drops after having been up, not
	 * before the first frame.
	 */
	boolean _bLastVideoConnected;
	/**
	 * Mirrors the saved background audio mode (1 means on) and is reloaded in every onStart.
	 */
	boolean _bAudioModeOn;
	ProgressBar _busyIndicator;

	public static Intent createIntent(Context ctx) {
		return new Intent(ctx, BackgroundAudioViewActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this view is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The volume keys adjust the music stream used for playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		_appSettings = Settings.createFromSharedPreferences(getSharedPreferences(
				"SharedPrefs", 0));
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (!_appSettings.getShowStatusBarGallery()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.background_audio_view);
		_editCameraName = (TextView) findViewById(R.id.camera_name);
		_editStatus = (TextView) findViewById(R.id.text_status);
		_textDatetime = (TextView) findViewById(R.id.text_datetime);
		_imageLast = (ImageView) findViewById(R.id.image_last);
		_textHelp = (TextView) findViewById(R.id.help_content);
		_busyIndicator = (ProgressBar) findViewById(R.id.busySpinner);

		_spinnerFloatingImageSize = (Spinner) findViewById(R.id.floating_image_size);
		
		String[] saFloatingSizes = new String[]{"1X", "2X", "3X", "4X"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, saFloatingSizes);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerFloatingImageSize.setAdapter(adapter);
		// Index 1 is "2X", which the show button maps to 160 dp.
		_spinnerFloatingImageSize.setSelection(1); //2X
		
		_btnShowHideFloatingImage = (Button)findViewById(R.id.btn_show_hide_floating_image);
		_btnShowHideFloatingImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Showing the overlay needs overlay permission; without it the click returns with
				// nothing changed, and onActivityResult repeats the click once permission is
				// granted.
				boolean bShowFloatingImage = !AudioService.getShowFloatingImage();
				
				if (bShowFloatingImage) {
					if (!FragmentationUtils.hasOverlayPermission(BackgroundAudioViewActivity.this, true, REQUEST_CODE_OVERLAY_PERMISSION))
						return;
				}
				
				AudioService.setShowFloatingImage(bShowFloatingImage);
				_btnShowHideFloatingImage.setText(bShowFloatingImage ? R.string.background_audio_hide_floating_image : R.string.background_audio_show_floating_image);
				if (bShowFloatingImage) 
				{
					int nIndex = _spinnerFloatingImageSize.getSelectedItemPosition();
					
					// Maps the spinner index to a width: 0 gives 120, 1 gives 160, 2 gives 240 and
					// 3 gives 320 dp. Any other index, including no selection, keeps 120.
					int nWidthDp = 120;
					switch (nIndex) {
					case 0:	nWidthDp = 120; break;
					case 1:	nWidthDp = 160; break;
					case 2:	nWidthDp = 240; break;
					case 3:	nWidthDp = 320; break;
					}
					
					AudioService.setFloatImageWidthDp(nWidthDp);
					
					AudioService.showFloatingImageIfNeeded();
					// The relocate button is shown only on Fire TV.
					if (Settings.isFireTv()) _btnRelocateFloatingImage.setVisibility(View.VISIBLE);
				}
				else {
					AudioService.hideFloatingImage();
					_btnRelocateFloatingImage.setVisibility(View.GONE);
				}
			}
		});

		_uiToggleOnOff = (Button) findViewById(R.id.btn_toogle_on_off);
		_uiToggleOnOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stays disabled until the next status message re-enables it, or until
				// changeAudioMode refuses the switch, so repeated taps cannot start overlapping
				// switches.
				_uiToggleOnOff.setEnabled(false);
				changeAudioMode(!_bAudioModeOn);
			}
		});
		
		_btnRelocateFloatingImage = (Button)findViewById(R.id.btn_relocate_floating_image);
		_btnRelocateFloatingImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AudioService.relocationFloatingImage();				
			}
		});
		_btnRelocateFloatingImage.setVisibility(View.GONE);

		_handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_UPDATE_STATUS) {
					// Status and image updates are skipped while the activity is paused
					// (_bIsPaused); onStart calls updateStatus again.
					if (!_bIsPaused) {
						updateStatus();
						_uiToggleOnOff.setEnabled(true);
					}
				} else if (msg.what == HANDLER_UPDATE_IMAGE) {
					if (!_bIsPaused) {
						updateLastBitmap();
						// A received frame counts as a connection for the red-on-drop check in
						// updateStatus.
						_bLastVideoConnected = true;
					}
				} else if (msg.what == HANDLER_UPDATE_MOTION) {
					// Only changes the color; it takes effect at the next frame in
					// updateLastBitmap.
					boolean bMotionDetected = AudioStatus.getSingleton()
							.getMotionDetectionStatus();
					if (bMotionDetected) _colorStatusOverride = 0xFFFF6A00;
					else _colorStatusOverride = 0;
				} else if (msg.what == HANDLER_CONNECTION_NOT_AVAILABLE) {
					// Runs even while paused; shows the "not available" bitmap and refreshes the
					// status.
					_bLastVideoConnected = false;
					Bitmap bitmap = LastBitmapCache
							.getBitmapNotAvailable(getResources());
					_imageLast.setImageBitmap(bitmap);
					updateStatus();
				}
			}
		};

		// The database is opened, read and closed right away; only the row list is kept.
		WebCamCamerasDb db = new WebCamCamerasDb(getApplicationContext());
		db.open();
		List<CameraRow> rows = db.fetchAllRows(true);
		db.close();

		boolean bError = false;
		CameraRow row = null;
		String strError = null;

		int nsize = rows.size();

		if (nsize == 0) {
			bError = true;
			strError = "No enabled cameras.";
		}

		if (!bError) {
			int npos = _appSettings.getLastPosition();
			// The saved position must index into the list: with 3 rows, a position of 3 or -1
			// produces "No selected camera."
			if (npos >= 0 && npos < rows.size()) {
				row = rows.get(npos);
			} else {
				bError = true;
				strError = "No selected camera.";
			}
		}

		if (row != null) {
			_editCameraName.setText(row.name);
			
			// If the saved mode is on but the audio is not running, the service is started again
			// so the screen matches the saved state.
			if (_appSettings.getBackgroundAudioMode() == 1)
			{
				if (!BackgroundAudio.getSingleton().isRunning()) {
					_btnShowHideFloatingImage.setText(AudioService.getShowFloatingImage() ? R.string.background_audio_hide_floating_image : R.string.background_audio_show_floating_image);
					AudioService.actionStartService(BackgroundAudioViewActivity.this);
				}
			}
		}

		// With an error the toggle stays disabled, because there is no camera to play.
		if (bError) {
			_editStatus.setText(strError);
			_uiToggleOnOff.setEnabled(false);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Repeats the show click only if permission was granted; otherwise the overlay stays
		// hidden.
		if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
			if (FragmentationUtils.hasOverlayPermission(this, false, 0))
				_btnShowHideFloatingImage.performClick();
		}
	}

	static final int REQUEST_CODE_OVERLAY_PERMISSION = 1;
	
	
	@Override
	protected void onStart() {
		super.onStart();

		// Paired with stopAppActivity in onStop for the BACKGROUND_AUDIO mode.
		BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.BACKGROUND_AUDIO, BackgroundAudioViewActivity.this);

		AudioStatus.getSingleton().addBackgroundAudioStatusListener(this);

		// Re-read on each start, so updateStatus reflects the saved mode.
		_bAudioModeOn = _appSettings.getBackgroundAudioMode() == 1;

		updateStatus();
		
		FragmentationUtils.isRestrictedBackgroundNetwork(this, R.string.background_network_restricted);
	}

	@Override
	protected void onStop() {
		super.onStop();

		AudioStatus.getSingleton().removeBackgroundAudioStatusListener(this);

		// Pending handler messages are dropped so none update views after the listener is gone.
		CommonHandler.CommonHandlerUtils.removeMessages(_handler);

		_handler.removeMessages(HANDLER_UPDATE_STATUS);
		_handler.removeMessages(HANDLER_UPDATE_IMAGE);
		_handler.removeMessages(HANDLER_UPDATE_MOTION);

		// The shared status is kept while audio mode is on, and reset only when it is off.
		if (!_bAudioModeOn) {
			AudioStatus.getSingleton().reset();
		}

		BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.BACKGROUND_AUDIO, BackgroundAudioViewActivity.this);
	}

	void updateLastBitmap() {
		// The frame time and bitmap are looked up in LastBitmapCache by the URL root of the camera
		// being played.
		String strUrlRoot = AudioStatus.getSingleton().getUrlRoot();

		// time of last bitmap
		long lMillis = LastBitmapCache.getLastBitmapTime(strUrlRoot);
		String strDT = StringUtils.dateTimeToString(new Date(lMillis));

		_textDatetime.setText(strDT);

		// Green unless motion set an override color.
		int nIntColor = _colorStatusOverride != 0 ? _colorStatusOverride
				: 0xFF00FF00;

		_editCameraName.setTextColor(nIntColor);
		_textDatetime.setTextColor(nIntColor);

		Bitmap bitmap = LastBitmapCache.getLastBitmap(strUrlRoot);
		_imageLast.setImageBitmap(bitmap);

		// A frame has arrived, so the busy spinner is hidden.
		_busyIndicator.setVisibility(View.GONE);
	}

	void updateStatus() {

		AudioStatus audioStatus = AudioStatus.getSingleton();

		_editStatus.setText(audioStatus.getStatus());

		// On a fatal error, changeAudioMode(false) clears _bAudioModeOn before its own nested
		// updateStatus call, so that call takes the off branch and does not recurse again.
		if (_bAudioModeOn &&
				 BackgroundAudio.getSingleton().isFatalErrorOccurred()) 
		{
			changeAudioMode(false);
			_bAudioModeOn = false;
		}
		
		if (_bAudioModeOn) {

			// Red only when video was connected before and is now lost.
			if (!audioStatus.getVideoConnection() && _bLastVideoConnected) {
				_editCameraName.setTextColor(0xFFFF0000);
				_textDatetime.setTextColor(0xFFFF0000);
			}

			_textDatetime.setVisibility(View.VISIBLE);
			_imageLast.setVisibility(View.VISIBLE);
			_textHelp.setVisibility(View.GONE);
			_spinnerFloatingImageSize.setVisibility(View.VISIBLE);
			_btnShowHideFloatingImage.setText(AudioService.getShowFloatingImage() ? R.string.background_audio_hide_floating_image : R.string.background_audio_show_floating_image);
			_btnShowHideFloatingImage.setVisibility(View.VISIBLE);
			_uiToggleOnOff.setText(R.string.background_audio_stop);
			
			if (AudioService.getShowFloatingImage() && Settings.isFireTv()) {
				_btnRelocateFloatingImage.setVisibility(View.VISIBLE);
			}

			// Saved for the next comparison; the spinner shows while there is no video.
			_bLastVideoConnected = audioStatus.getVideoConnection();

			_busyIndicator.setVisibility(_bLastVideoConnected ? View.GONE
					: View.VISIBLE);

		} else {
			// The off state resets the colors and hides everything except the help text and the
			// start button.
			_editCameraName.setTextColor(0xFFFFFFFF);
			_textDatetime.setTextColor(0xFFFFFFFF);

			_textDatetime.setVisibility(View.INVISIBLE);
			_imageLast.setVisibility(View.GONE);
			_textHelp.setVisibility(View.VISIBLE);
			_spinnerFloatingImageSize.setVisibility(View.GONE);
			_btnShowHideFloatingImage.setVisibility(View.GONE);
			_uiToggleOnOff.setText(R.string.background_audio_start);
			_btnRelocateFloatingImage.setVisibility(View.GONE);
			_busyIndicator.setVisibility(View.GONE);
		}

	}

	void changeAudioMode(boolean bAudioMode) {

		// Turning on requires an upgrade; when refused, nothing is changed or saved and the button
		// is enabled again. Turning off is always allowed.
		if (bAudioMode && !UpgradeUtils.isUpgraded(getApplicationContext())) 
		{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.determine_type_upgrade, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			_uiToggleOnOff.setEnabled(true);
			return;
		}

		// Every switch restores white text and clears any motion color.
		_editCameraName.setTextColor(0xFFFFFFFF);
		_textDatetime.setTextColor(0xFFFFFFFF);
		_colorStatusOverride = 0;

		if (bAudioMode) 
		{
			_bAudioModeOn = true;
			_bLastVideoConnected = false;

			// Each start begins with the floating image hidden.
			AudioService.setShowFloatingImage(false);
			AudioService.actionStartService(BackgroundAudioViewActivity.this);

			_appSettings.setBackgroundAudioMode(1);

			// Shows a loading image until the first frame message arrives.
			_imageLast.setImageBitmap(LastBitmapCache
					.getBitmapLoading(getResources()));
		} 
		else 
		{
			_bAudioModeOn = false;
			AudioService.actionStopService(BackgroundAudioViewActivity.this);

			_appSettings.setBackgroundAudioMode(0);
		}

		// Saves to the same "SharedPrefs" file that onCreate reads, so the mode survives a
		// restart.
		SharedPreferences preferences = getSharedPreferences(
				"SharedPrefs", 0);
		_appSettings.saveToSharedPreferences(preferences);

		updateStatus();
	}

	@Override
	protected boolean doBack() {
		// When audio is off, back goes to the next activity and reports the key as handled; when
		// audio is on, false is returned and back handling is left to the caller.
		if (!_bAudioModeOn) {
			WebCamViewerActivity.startNextActivity(
					BackgroundAudioViewActivity.this, _appSettings, -1L);
			return true;
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////
	// AudioStatusListener

	@Override
	public void onStatusChange(String strStatus, boolean bInErrorState) {

		// The status text and error flag are ignored, because updateStatus reads them from
		// AudioStatus; removing any pending message first keeps at most one status update queued.
		_handler.removeMessages(HANDLER_UPDATE_STATUS);
		Message msg = _handler
				.obtainMessage(HANDLER_UPDATE_STATUS, BackgroundAudioViewActivity.this);
		_handler.sendMessage(msg);
	}

	@Override
	public void notifyVideoFrame() {
		// remove any pending messages so we don't spam the handler
		_handler.removeMessages(HANDLER_UPDATE_IMAGE);

		Message msg = _handler
				.obtainMessage(HANDLER_UPDATE_IMAGE, BackgroundAudioViewActivity.this);
		_handler.sendMessage(msg);

	}

	@Override
	public void notifyConnectionNotAvailable() {
		// Keeps at most one pending connection-lost message.
		_handler.removeMessages(HANDLER_CONNECTION_NOT_AVAILABLE);

		Message msg = _handler.obtainMessage(HANDLER_CONNECTION_NOT_AVAILABLE,
				BackgroundAudioViewActivity.this);
		_handler.sendMessage(msg);
	}

	@Override
	public void notifyMotionDetectionStatusChanged(boolean bMotionDetected) {
		// remove any pending messages so we don't spam the handler
		_handler.removeMessages(HANDLER_UPDATE_MOTION);

		Message msg = _handler
				.obtainMessage(HANDLER_UPDATE_MOTION, BackgroundAudioViewActivity.this);
		_handler.sendMessage(msg);
	}

}
