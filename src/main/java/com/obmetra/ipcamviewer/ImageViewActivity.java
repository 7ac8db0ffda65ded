/*
 * Shows one camera's live picture full screen, with digital pan and zoom, camera pan/tilt/zoom,
 * presets, relay and extra buttons, listen and talk audio, motion and connection-loss alerts,
 * display dimming and ads. onCreate picks the camera row at the saved last position, builds its
 * CameraInterface and wires the controls. onGlobalLayout then sets _pictureSize from the view
 * size, and the image thread (run) waits for that before it fetches frames. Each frame is cached
 * in LastBitmapCache, fed to the optional MotionThread and posted to the UI thread. The UI thread
 * fits it through the shared matrix fields. Camera commands go through a one-thread executor, with
 * m_cmdCount and m_currCmdThread shared between the UI and worker threads, while audio toggles
 * wait in int request fields that run() applies. onStart creates the threads, locks and executor,
 * and onStop releases them in the opposite order.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.mopub.mobileads.MoPubView;
import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.androidutils.ViewUtils;
import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Acts as the touch listener for the image view's drag and pinch gestures. It is also the Runnable
 * body of the frame thread, and it receives the audio playback and record callbacks.
 */
public class ImageViewActivity
	extends ForceFinishActivity
	implements
	View.OnTouchListener,
	Runnable,
	AudioPlaybackListener,
	AudioRecordListener
{
	private static final String TAG=ImageViewActivity.class.getSimpleName();
	/**
	 * Message code for the delayed interstitial; m_handler acts on it, and onStop removes it.
	 */
	private static final int HANDLER_INTERSTITIAL=0xbeadbee0;
	
	/**
	 * Live transform of the picture, applied to _imageView after each change.
	 */
	Matrix matrix = new Matrix();
	/**
	 * Copy of matrix taken when a drag or pinch starts; each move rebuilds matrix from it so small
	 * steps do not add up as drift.
	 */
	Matrix savedMatrix = new Matrix();
	/**
	 * Fit-to-view transform saved by the last full recentering; double tap, and any pinch-out
	 * below view size, return to it.
	 */
	Matrix _centeredMatrix = new Matrix();
	private GestureDetectorCompat _gestureDetector;
	private ProgressBar m_busyIndicator;

	/**
	 * Gesture state for onTouch: NONE between gestures, DRAG with one finger, ZOOM_2 during a
	 * two-finger pinch.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM_2 = 2;
	int mode = NONE;
	/**
	 * start is where the drag finger went down, mid is the pinch centre, and oldDist is the finger
	 * spacing when the pinch began.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	/**
	 * View size seen at the last centering; centerImageIfNeeded re-constrains the matrix when it
	 * changes.
	 */
	int _iLastImageViewWidth;
	int _iLastImageViewHeight;
	/**
	 * Worker thread running the current camera command, so a newer command can interrupt it;
	 * volatile because a pool thread writes it and the UI thread reads it.
	 */
	volatile Thread m_currCmdThread;
	ImageView _imageView;
	ImageButton _imageToggleControls;
	ImageView _imageDisconnected;
	/**
	 * Bitmap now shown; null after onStop; the zoom buttons and constrainMatrixToBorders do
	 * nothing while it is null.
	 */
	Bitmap _lastImageViewBitmap;
	MoPubView m_adview;
	CameraInterface _cameraInterface;
	Settings _settings;
	/**
	 * Frame thread; run() leaves its loop once this no longer refers to the running thread.
	 */
	Thread _threadImage;
	/**
	 * Request code passed to AudioUtils and returned in onRequestPermissionsResult.
	 */
	static final int PERMISSION_CODE_RECORD=2;
	/**
	 * Records which button asked for the record-audio permission, so that a grant can repeat that
	 * button's click.
	 */
	enum WhyPermission
	{
		ListenToCamera,
		TalkToCamera,
	};
	/**
	 * Checks only the first result. A denial shows a dialog pointing to device settings. A grant
	 * calls performClick on the button named in _whyPermission, so the action the user first asked
	 * for now goes ahead.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults)
	{
		if(grantResults!=null&&grantResults.length>0)
		{
			if(grantResults[0]==PackageManager.PERMISSION_DENIED)
			{
				new AlertDialog.Builder(this)
					.setTitle(R.string.app_permission_title)
					.setMessage(R.string.record_audio_permission_change_in_device_setttings)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							return;
						}
					})
					.setCancelable(false)
					.create()
					.show();
			}
			else if(grantResults[0]==PackageManager.PERMISSION_GRANTED)
			{
				switch(_whyPermission)
				{
					case ListenToCamera:
					_uiMic.performClick();
					break;
					case TalkToCamera:
					_uiRec.performClick();
					break;
				}
			}
		}
		return;
	}
	/**
	 * Set by the talk button just before the permission check.
	 */
	WhyPermission _whyPermission=null;
	/**
	 * True at start and after each configuration change; the next non-initial layout pass
	 * recenters fully and then clears it.
	 */
	boolean _bForceRecenterImage=true;
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Settings come from the "SharedPrefs" preferences file and decide brightness,
		// orientation, status bar, PTZ messages and dimming.
		_settings=Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs",0));
		if(_settings.getForceFullBrightness())
		{
			WindowManager.LayoutParams lp=getWindow().getAttributes();
			lp.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(lp);
		}
		setTheme(R.style.Theme_Black);
		if(!_settings.getEnableAutoScreenOrientation())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!_settings.getShowStatusBarDetail())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		{
			setContentView(R.layout.image_view_ad);
		}
		// The multitouch probe runs once per process; its results live in static fields shared by
		// all instances.
		if(!g_checkedMultitouch)
			checkMultitouch(this);
		_imageView=(ImageView)findViewById(R.id.imageView);
		_imageView.setOnTouchListener(this);
		// Double tap switches between the fitted view and a 2x zoom. The other callbacks return
		// true so the detector keeps receiving the event stream that onTouch forwards.
		_gestureDetector=new GestureDetectorCompat(this,new GestureDetector.SimpleOnGestureListener()
		{
			public boolean onSingleTapConfirmed(MotionEvent motionEvent)
			{
				return true;
			}
			public boolean onDoubleTap(MotionEvent motionEvent)
			{
				// Matrix.equals compares values: when the picture is fitted, it is doubled about
				// the tap point, which stays fixed on screen; any other state resets to the fitted
				// matrix.
				if(matrix.equals(_centeredMatrix))
				{
					matrix.postScale(2f,2f,motionEvent.getX(),motionEvent.getY());
					_imageView.setImageMatrix(matrix);
				}
				else
				{
					matrix.set(_centeredMatrix);
					_imageView.setImageMatrix(matrix);
				}
				return true;
			}
			public boolean onDown(MotionEvent motionEvent)
			{
				return true;
			}
			public boolean onFling(
				MotionEvent event1,
				MotionEvent event2,
				float velocityX,
				float velocityY)
			{
				return true;
			}
		});
		m_busyIndicator=(ProgressBar)findViewById(R.id.busySpinner);
		// The saved position indexes the camera list; any value outside 0..size-1 falls back to
		// the first row.
		int i=_settings.getLastPosition();
		{
			WebCamCamerasDb db=new WebCamCamerasDb(this);
			db.open();
			List<CameraRow> ll=db.fetchAllRows(true);
			db.close();
			if(i<0||i>=ll.size())
				i=0;
			_cameraRow=ll.get(i);
		}
		// A null camInstance is passed as an empty string.
		String sCamInstance="";
		if(_cameraRow.camInstance!=null)
			sCamInstance=_cameraRow.camInstance;
		_cameraInterface=CameraFactory.getSingleton().createCamera(
			this,
			_cameraRow.type,
			_cameraRow.url,
			_cameraRow.username,
			_cameraRow.password,
			sCamInstance);
		_cameraInterface.setBitOptions(_cameraRow.bitOptions);
		_cameraInterface.setPortOverrides(_cameraRow.getPortOverrideMap());
		_cameraInterface.setWakeOnLanInfo(_cameraRow.wakeOnLan);
		_cameraInterface.getScaleState().setInitialScaleDown(1,1);
		{
			// Digital zoom in: scales by 1.25 about the view centre and does nothing before a
			// bitmap and picture size exist. In then out gives 1.25*0.75 = 0.9375, not exactly 1.
			ImageButton button=(ImageButton)findViewById(R.id.digital_in);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					resetDelayDimDisplay();
					if(_lastImageViewBitmap==null||_pictureSize==null)
						return;
					matrix.postScale(
						1.25f,
						1.25f,
						_imageView.getWidth()/2,
						_imageView.getHeight()/2);
					_imageView.setImageMatrix(matrix);
				}
			});
		}
		{
			// Digital zoom out by 0.75 about the view centre; as with zoom in, no border
			// constraint is applied here.
			ImageButton button=(ImageButton)findViewById(R.id.digital_out);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					resetDelayDimDisplay();
					if(_lastImageViewBitmap==null||_pictureSize==null)
						return;
					matrix.postScale(
						0.75f,
						0.75f,
						_imageView.getWidth()/2,
						_imageView.getHeight()/2);
					_imageView.setImageMatrix(matrix);
				}
			});
		}
		_layoutTop=(LinearLayout)findViewById(R.id.layoutTop);
		{
			// Saves the last cached frame for this camera's URL root, not the drawn view, so any
			// digital zoom is not part of the snapshot.
			ImageButton button=(ImageButton)findViewById(R.id.snapshot);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					resetDelayDimDisplay();
					Bitmap bitmap=LastBitmapCache.getLastBitmap(_cameraInterface.getUrlRoot());
					if(bitmap!=null)
					{
						SnapshotUtils.saveCurrentBitmap(ImageViewActivity.this,_settings,_cameraRow.name,bitmap);
					}
				}
			});
		}
		_layoutRightControls=(LinearLayout)findViewById(R.id.layoutRightControls);
		_layoutRightControls2=(LinearLayout)findViewById(R.id.layoutRightControls2);
		_uiPresetLayout=(ViewGroup)findViewById(R.id.layoutPreset);
		_uiPtzLayout=(ViewGroup)findViewById(R.id.layoutPtz);
		_uiExtraLayout=(ViewGroup)findViewById(R.id.layoutExtras);
		// Needs _cameraInterface, because capability checks decide which controls are enabled.
		setupPresetPtzControls();
		{
			// Listen button: enabled only when the camera reports a microphone; it does nothing
			// but toast unless the app is upgraded.
			_uiMic=(ImageButton)findViewById(R.id.mic);
			boolean bHasCapability=_cameraInterface.hasCapability(CameraCapability.HAS_MICROPHONE);
			_uiMic.setEnabled(bHasCapability);
			_uiMic.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					resetDelayDimDisplay();
					if(!UpgradeUtils.isUpgraded(ImageViewActivity.this))
					{
						Toast toast=Toast.makeText(ImageViewActivity.this,R.string.determine_type_upgrade,Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER,0,0);
						toast.show();
						return;
					}
					boolean b=_cameraInterface.isMicrophoneOn();
					// Queues the opposite of the current state (0 = off, 1 = on) for run() to
					// apply after a good frame; the button stays disabled until run() reports back
					// on the UI thread.
					_iUserActionTurnOnOffListenToCamera=b?0:1;
					_uiMic.setEnabled(false);
				}
			});
		}
		{
			_uiRec=(ImageButton)findViewById(R.id.rec);
			// Talk needs both a camera speaker and a device microphone, plus the record-audio
			// permission.
			boolean bHasCapability=_cameraInterface.hasCapability(CameraCapability.HAS_SPEAKER)
				&&SystemFeatureUtils.hasSystemFeature(this,PackageManager.FEATURE_MICROPHONE);
			_uiRec.setEnabled(bHasCapability);
			_uiRec.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					resetDelayDimDisplay();
					if(!UpgradeUtils.isUpgraded(ImageViewActivity.this))
					{
						Toast toast=Toast.makeText(ImageViewActivity.this,R.string.determine_type_upgrade,Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER,0,0);
						toast.show();
						return;
					}
					// Set before the permission check so that a later grant can repeat this click.
					_whyPermission=WhyPermission.TalkToCamera;
					if(!AudioUtils.hasRecordAudioPermissionOrTellUser(
						ImageViewActivity.this,
						PERMISSION_CODE_RECORD))
						return;
					boolean b=_cameraInterface.isSpeakerOn();
					_iUserActionTurnOnOffSpeakToCamera=b?0:1;
					_uiRec.setEnabled(false);
				}
			});
		}
		_imageToggleControls=(ImageButton)findViewById(R.id.imageToggleControls);
		_imageToggleControls.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				resetDelayDimDisplay();
				// The visibility of the top bar decides the direction for every group; the extras
				// group is shown only if the camera has a label for extra button 0.
				boolean b=_layoutTop.getVisibility()==View.INVISIBLE;
				setViewVisibilityWithAnimation(_layoutTop,b?View.VISIBLE:View.INVISIBLE);
				setViewVisibilityWithAnimation(_layoutRightControls2,b?View.VISIBLE:View.INVISIBLE);
				setViewVisibilityWithAnimation(_uiPresetLayout,b?View.VISIBLE:View.INVISIBLE);
				setViewVisibilityWithAnimation(
					_uiExtraLayout,
					b&&_cameraInterface.getExtraButtonLabel(0)!=null
						?View.VISIBLE
						:View.INVISIBLE);
				setViewVisibilityWithAnimation(_uiPtzLayout,b?View.VISIBLE:View.INVISIBLE);
				_imageToggleControls.setImageResource(b
					?R.drawable.expander_ic_maximized
					:R.drawable.expander_ic_minimized);
			}
		});
		_imageDisconnected=(ImageView)findViewById(R.id.imageDisconnected);
		{
			final View rootView=findViewById(android.R.id.content);
			// The listener fires on every layout pass, including rotations and ad insertion, so
			// the picture size and centering follow the view.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					public void onGlobalLayout()
					{
						ImageViewActivity.this.onGlobalLayout();
					}
				});
		}
		// Runs on the UI thread. Shows the interstitial only if, at delivery time, the activity is
		// not paused and the app is not upgraded; the dim and hide runnables are posted here too.
		m_handler=new Handler()
		{
			public void handleMessage(Message message)
			{
				if(message.what==HANDLER_INTERSTITIAL
					&&!_bIsPaused
					&&!UpgradeUtils.isUpgraded(ImageViewActivity.this))
					InterstitialAdActivity.showInterstitialAd(ImageViewActivity.this,null);
			}
		};
		// On devices with a navigation bar, each time the bar comes back the toggle button
		// reappears and another hide check is scheduled HIDE_STATUS_BAR_MILLIS later.
		if(FragmentationUtils.hasIcsNavBar(this))
			FragmentationUtils.setOnSystemUiVisibilityChangeListener(
				this,
				new FragmentationUtils.ViewOnSystemUiVisibilityChangeListener()
			{
				public void onSystemUiVisibilityChange(int iVisibility)
				{
					boolean bNavigationHidden=(iVisibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)!=0;
					if(!bNavigationHidden)
					{
						setViewVisibilityWithAnimation(_imageToggleControls,View.VISIBLE);
						m_handler.postDelayed(_delayedHideStatusBar,HIDE_STATUS_BAR_MILLIS);
					}
				}
			});
	}
	/**
	 * Asks the camera for twice the view size, e.g. a 640x360 view gives a 1280x360 request...
	 * more exactly 1280x720, and lays the control bars out horizontally in portrait mode. The
	 * first pass shows the cached frame or the loading placeholder; later passes recenter the last
	 * bitmap, fully when _bForceRecenterImage is set.
	 */
	void onGlobalLayout()
	{
		int iNewWidth=_imageView.getWidth();
		int iNewHeight=_imageView.getHeight();
		_pictureSize=new WebCamUtils.PictureSize(2*iNewWidth,2*iNewHeight);
		_layoutTop.setOrientation(_pictureSize._inPortraitMode
			?LinearLayout.HORIZONTAL
			:LinearLayout.VERTICAL);
		_layoutRightControls2.setOrientation(_pictureSize._inPortraitMode
			?LinearLayout.HORIZONTAL
			:LinearLayout.VERTICAL);
		if(_bInitialLayout)
		{
			_bInitialLayout=false;
			Bitmap bitmap=LastBitmapCache.getLastBitmap(_cameraInterface.getUrlRoot());
			// The loading and not-available placeholders count as having no real frame, so the
			// spinner is shown.
			if(bitmap==null
				||bitmap==LastBitmapCache.getBitmapLoading(getResources())
				||bitmap==LastBitmapCache.getBitmapNotAvailable(getResources()))
			{
				bitmap=LastBitmapCache.getBitmapLoading(getResources());
				m_busyIndicator.setVisibility(View.VISIBLE);
			}
			if(bitmap!=null)
			{
				_layoutZoom=(ViewGroup)findViewById(R.id.layoutZoom);
				// Zoom buttons are hidden when the reflective multitouch lookup succeeded, since
				// pinch is available; otherwise they are shown.
				setViewVisibilityWithAnimation(_layoutZoom,g_methodGetPointerCount!=null?View.GONE:View.VISIBLE);
				_imageView.setImageBitmap(bitmap);
				centerImageIfNeeded(bitmap);
				_lastImageViewBitmap=bitmap;
			}
		}
		else
		{
			if(_lastImageViewBitmap!=null)
			{
				// A forced recenter is used once and then cleared, so later passes keep the user's
				// zoom.
				centerImageIfNeeded(_lastImageViewBitmap,_bForceRecenterImage);
				_bForceRecenterImage=false;
			}
		}
	}
	/**
	 * When the new bitmap has the same size as the one shown and no force is asked, the user's
	 * zoom and pan are kept and only re-constrained if the view size changed. Otherwise the bitmap
	 * centre is moved to the view centre and scaled uniformly by the smaller ratio. Example: a
	 * 640x480 bitmap in a 1280x720 view gives left 320, top 120 and scale min(2.0, 1.5) = 1.5,
	 * drawing it 960x720 from x 160 to 1120.
	 */
	void centerImageIfNeeded(Bitmap bitmap,boolean bForce)
	{
		//centers image
		if(bitmap==null||_pictureSize==null)
			return;
		int iBitmapWidth=bitmap.getWidth();
		int iBitmapHeight=bitmap.getHeight();
		int iWidth=_imageView.getWidth();
		int iHeight=_imageView.getHeight();
		// Compared with the previous bitmap, because callers update _lastImageViewBitmap only
		// after this call.
		if(_lastImageViewBitmap!=null
			&&iBitmapWidth==_lastImageViewBitmap.getWidth()
			&&iBitmapHeight==_lastImageViewBitmap.getHeight()
			&&!bForce)
		{
			if(_iLastImageViewWidth!=iWidth
				||_iLastImageViewHeight!=iHeight)
			{
				_iLastImageViewWidth=iWidth;
				_iLastImageViewHeight=iHeight;
				constrainMatrixToBorders(matrix);
				_imageView.setImageMatrix(matrix);
			}
		}
		else
		{
			_iLastImageViewWidth=iWidth;
			_iLastImageViewHeight=iHeight;
			matrix.reset();
			// Integer halving: odd sizes lose up to half a pixel of offset.
			int left=(iWidth/2)-(iBitmapWidth/2);
			int top=(iHeight/2)-(iBitmapHeight/2);
			matrix.postTranslate(left,top);
			float scaleX=(float)iWidth/(float)iBitmapWidth;
			float scaleY=(float)iHeight/(float)iBitmapHeight;
			float fScale=scaleX<scaleY?scaleX:scaleY;
			matrix.postScale(fScale,fScale,iWidth/2,iHeight/2);
			_imageView.setImageMatrix(matrix);
			// Saved so that double tap and constrainMatrixToBorders can return to this fit.
			_centeredMatrix.set(matrix);
		}
	}
	void centerImageIfNeeded(Bitmap bitmap)
	{
		centerImageIfNeeded(bitmap,false);
	}
	/**
	 * Alpha out of 255 used for disabled image buttons.
	 */
	static final int DISABLED_ALPHA=100;
	/**
	 * Besides disabling, it sets image views to alpha 100 when disabled and 255 when enabled, so
	 * the state is visible.
	 */
	void setEnabledButton(View view,boolean b)
	{
		view.setEnabled(b);
		if(view instanceof ImageView)
			((ImageView)view).setAlpha(b?255:DISABLED_ALPHA);
	}
	/**
	 * Capabilities are read once to enable each control; listeners send presses to the PTZ,
	 * preset, relay and extra methods below.
	 */
	void setupPresetPtzControls()
	{
		boolean bPresetGoto=_cameraInterface.hasCapability(CameraCapability.HAS_HOME_PRESET);
		boolean bPreset=_cameraInterface.hasCapability(CameraCapability.HAS_PRESETS);
		boolean bPresetSet=_cameraInterface.hasCapability(CameraCapability.SET_PRESETS);
		boolean bPan=_cameraInterface.hasCapability(CameraCapability.HAS_PAN_TILT);
		boolean bZoom=_cameraInterface.hasCapability(CameraCapability.HAS_ZOOM);
		boolean bRelay=_cameraInterface.hasCapability(CameraCapability.HAS_RELAYS);
		{
			ImageButton button=(ImageButton)findViewById(R.id.preset_goto);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Capabilities are read again at click time to decide what the preset dialog
					// offers.
					boolean bGotoPreset=_cameraInterface.hasCapability(CameraCapability.HAS_HOME_PRESET);
					boolean bPreset=_cameraInterface.hasCapability(CameraCapability.HAS_PRESETS);
					PresetDialog.CallbackInterface callback=new PresetDialog.CallbackInterface()
					{
						public void notifyPreset(int iPreset)
						{
							// Preset 0 from the dialog means the home position.
							if(iPreset==0)
								gotoHome();
							else
								gotoPreset(iPreset);
						}
					};
					PresetDialog.askPresetDialog(
						ImageViewActivity.this,
						getString(R.string.preset_goto_control),
						bGotoPreset,
						bPreset,
						callback);
				}
			});
			setEnabledButton(button,bPresetGoto||bPreset);
		}
		{
			ImageButton button=(ImageButton)findViewById(R.id.preset_set);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					PresetDialog.CallbackInterface callback=new PresetDialog.CallbackInterface()
					{
						public void notifyPreset(int iPreset)
						{
							// Only positive preset numbers are stored; the dialog is opened
							// without the home choice.
							if(iPreset>0)
							{
								setPreset(iPreset);
							}
						}
					};
					PresetDialog.askPresetDialog(
						ImageViewActivity.this,
						getString(R.string.preset_set_control),
						false,
						true,
						callback);
				}
			});
			setEnabledButton(button,bPresetSet);
		}
		// Shared by buttons p1 to p5, which map by their label text: a one-character label such as
		// "3" goes to preset 3, and any longer label goes home.
		View.OnClickListener listenerPreset=new View.OnClickListener()
		{
			public void onClick(View view)
			{
				resetDelayDimDisplay();
				String s=((Button)view).getText().toString();
				if(s.length()>1)
					gotoHome();
				else
				{
					int iPreset=StringUtils.toint(s,1);
					gotoPreset(iPreset);
				}
			}
		};
		{
			Button button=(Button)findViewById(R.id.p1);
			setEnabledButton(button,bPreset);
			button.setOnClickListener(listenerPreset);
		}
		{
			Button button=(Button)findViewById(R.id.p2);
			setEnabledButton(button,bPreset);
			button.setOnClickListener(listenerPreset);
		}
		{
			Button button=(Button)findViewById(R.id.p3);
			setEnabledButton(button,bPreset);
			button.setOnClickListener(listenerPreset);
		}
		{
			Button button=(Button)findViewById(R.id.p4);
			setEnabledButton(button,bPreset);
			button.setOnClickListener(listenerPreset);
		}
		{
			Button button=(Button)findViewById(R.id.p5);
			setEnabledButton(button,bPreset);
			button.setOnClickListener(listenerPreset);
		}
		{
			View.OnClickListener listenerPanTilt=new View.OnClickListener()
			{
				public void onClick(View view)
				{
				}
			};
			// Each pan button gets one listener for both touch and click: touch sends press and
			// release on touch screens, and click acts only on devices without one.
			PanTouchListener l=new PanTouchListener(PanDirection.Left);
			ImageButton button=(ImageButton)findViewById(R.id.left);
			setEnabledButton(button,bPan);
			button.setOnClickListener(l);
			button.setOnTouchListener(l);
		}
		{
			PanTouchListener l=new PanTouchListener(PanDirection.Right);
			ImageButton button=(ImageButton)findViewById(R.id.right);
			setEnabledButton(button,bPan);
			button.setOnClickListener(l);
			button.setOnTouchListener(l);
		}
		{
			PanTouchListener l=new PanTouchListener(PanDirection.Up);
			ImageButton button=(ImageButton)findViewById(R.id.up);
			setEnabledButton(button,bPan);
			button.setOnClickListener(l);
			button.setOnTouchListener(l);
		}
		{
			PanTouchListener l=new PanTouchListener(PanDirection.Down);
			ImageButton button=(ImageButton)findViewById(R.id.down);
			setEnabledButton(button,bPan);
			button.setOnClickListener(l);
			button.setOnTouchListener(l);
		}
		{
			ZoomTouchListener l=new ZoomTouchListener(CameraInterface.ZOOM.IN);
			ImageButton button=(ImageButton)findViewById(R.id.in);
			setEnabledButton(button,bZoom);
			button.setOnClickListener(l);
			button.setOnTouchListener(l);
		}
		{
			ZoomTouchListener l=new ZoomTouchListener(CameraInterface.ZOOM.OUT);
			ImageButton button=(ImageButton)findViewById(R.id.out);
			setEnabledButton(button,bZoom);
			button.setOnClickListener(l);
			button.setOnTouchListener(l);
		}
		{
			ImageButton button=(ImageButton)findViewById(R.id.off);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					resetDelayDimDisplay();
					// Relay dialog: choosing the first entry means on, anything else means off;
					// relay 0 is always the target.
					final ArrayList ll=new ArrayList();
					ll.add(getString(R.string.relay_on));
					ll.add(getString(R.string.relay_off));
					DialogUtils.Stub callback=new DialogUtils.Stub()
					{
						public void notifyOk(String selectedOption)
						{
							boolean bOn=StringUtils.equals((String)ll.get(0),selectedOption);
							int iRelay=0;
							doRelay(iRelay,bOn);
						}
					};
					DialogUtils.askSimpleQuestionDialog(
						ImageViewActivity.this,
						getString(R.string.relay_control),
						null,
						ll,
						callback);
				}
			});
			setEnabledButton(button,bRelay);
		}
		// Extra buttons fill the ten fixed slots by index; only slots whose label exists are made
		// visible with that label's icon.
		for(int iButton=0;iButton<g_extraIds.length;++iButton)
		{
			ExtraButtons.EXTRA_LABEL label=_cameraInterface.getExtraButtonLabel(iButton);
			if(label!=null)
			{
				ExtraTouchListener l=new ExtraTouchListener(iButton);
				ImageButton button=(ImageButton)findViewById(g_extraIds[iButton]);
				button.setImageResource(label.getResIcon());
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(l);
				button.setOnTouchListener(l);
			}
		}
	}
	/**
	 * Maps the bitmap's corners (0,0) and (w,h) through the matrix. If the picture is smaller than
	 * the view both ways, the fitted matrix is restored. Otherwise, on each axis larger than the
	 * view, an edge gap is closed, and a smaller axis is centred. Example with view width 1000: x
	 * 100..1600 moves by -100 to 0..1500, and x 0..600 moves by (1000-600)/2-0 = 200 to 200..800.
	 */
	void constrainMatrixToBorders(Matrix matrix)
	{
		if(_lastImageViewBitmap==null||_pictureSize==null)
			return;
		int iWidth=_imageView.getWidth();
		int iHeight=_imageView.getHeight();
		float[] aValues=new float[4];
		aValues[0]=0;
		aValues[1]=0;
		aValues[2]=_lastImageViewBitmap.getWidth();
		aValues[3]=_lastImageViewBitmap.getHeight();
		matrix.mapPoints(aValues);
		if(aValues[2]-aValues[0]<iWidth
			&&aValues[3]-aValues[1]<iHeight)
		{
			// Only this path sets the image view itself; the translations below change the matrix
			// and leave drawing to the caller.
			matrix.set(_centeredMatrix);
			_imageView.setImageMatrix(matrix);
			return;
		}
		if(aValues[2]-aValues[0]>iWidth)
		{
			//left not equal to border then fill it
			if(aValues[0]>0&&aValues[2]>iWidth)
				matrix.postTranslate(-aValues[0],0);
			//right not equal to border then fill it
			else if(aValues[0]<0&&aValues[2]<iWidth)
				matrix.postTranslate(iWidth-aValues[2],0);
		}
		else
			//center
			matrix.postTranslate((iWidth-(aValues[2]-aValues[0]))/2-aValues[0],0);
		if(aValues[3]-aValues[1]>iHeight)
		{
			//top not equal to border then fill it
			if(aValues[1]>0&&aValues[3]>iHeight)
				matrix.postTranslate(0,-aValues[1]);
			//bottom not equal to border then fill it
			else if(aValues[1]<0&&aValues[3]<iHeight)
				matrix.postTranslate(0,iHeight-aValues[3]);
		}
		else
			matrix.postTranslate(0,(iHeight-(aValues[3]-aValues[1]))/2-aValues[1]);
	}
	/**
	 * DOWN starts a drag from a copy of the matrix. A second finger more than 10 px away starts a
	 * pinch. UP of any finger ends the gesture. After each event the matrix is drawn and the event
	 * passes to the gesture detector for double tap, and returning true keeps the rest of the
	 * stream coming here.
	 */
	public boolean onTouch(View view,MotionEvent motionEvent)
	{
		ImageView imageView=(ImageView)view;
		resetDelayDimDisplay();
		int iAction=motionEvent.getAction();
		switch(iAction&MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(motionEvent.getX(),motionEvent.getY());
				Log.d(TAG,"mode=DRAG");
				mode=DRAG;
				break;
			// Uses the class's copy of the pointer-down code, 5.
			case ACTION_POINTER_DOWN:
				oldDist=spacing(motionEvent);
				Log.d(TAG,"oldDist="+oldDist);
				if(oldDist>10f)
				{
					savedMatrix.set(matrix);
					midPoint(mid,motionEvent);
					mode=ZOOM_2;
					Log.d(TAG,"mode=ZOOM");
				}
				break;
			case MotionEvent.ACTION_UP:
			case ACTION_POINTER_UP:
				mode=NONE;
				Log.d(TAG,"mode=NONE");
				break;
			case MotionEvent.ACTION_MOVE:
				if(mode==DRAG)
				{
					float fX=motionEvent.getX();
					float fY=motionEvent.getY();
					float dx=fX-start.x;
					float dy=fY-start.y;
					// A drag moves the picture only once the finger is more than 10 px away; e.g.
					// dx 6, dy 8 is exactly 10 and moves nothing, so taps do not nudge it.
					boolean bAdjust=Math.sqrt(dx*dx+dy*dy)>10;
					if(bAdjust)
					{
						matrix.set(savedMatrix);
						matrix.postTranslate(dx,dy);
						constrainMatrixToBorders(matrix);
					}
				}
				else if(mode==ZOOM_2)
				{
					float fNewDist=spacing(motionEvent);
					if(fNewDist>10f)
					{
						matrix.set(savedMatrix);
						// Scale is relative to the spacing at pinch start: fingers going from 100
						// px to 150 px apart scale the saved matrix by 1.5 about the pinch centre.
						float scale=(fNewDist/oldDist);
						matrix.postScale(scale,scale,mid.x,mid.y);
						constrainMatrixToBorders(matrix);
					}
				}
				break;
		}
		imageView.setImageMatrix(matrix);
		_gestureDetector.onTouchEvent(motionEvent);
		return true;
	}
	/**
	 * Debug helper that logs the action name, the pointer index for pointer up and down, and each
	 * pointer's id and position.
	 */
	private void dumpEvent(MotionEvent event) {
	   String[] names = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	      "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	   StringBuilder sb = new StringBuilder();
	   int action = event.getAction();
	   int actionCode = action & MotionEvent.ACTION_MASK;
	   sb.append("event ACTION_" ).append(names[actionCode]);
	   if (actionCode == ACTION_POINTER_DOWN || actionCode == ACTION_POINTER_UP) {
	      sb.append("(pid " ).append(action >> ACTION_POINTER_ID_SHIFT);
	      sb.append(")" );
	   }
	   sb.append("[" );
	   for (int i = 0, iCount=getPointerCount(event); i < iCount; i++) {
	      sb.append("#" ).append(i);
	      int pointerId=getPointerId(event,i);
	      sb.append("(pid " ).append(pointerId);
	      float fX=getX(event, i);
	      float fY=getY(event, i);
	      sb.append(")=" ).append(fX).append("," ).append(fY);
	      if (i + 1 < iCount)
	         sb.append(";" );
	   }
	   sb.append("]" );
	   Log.d(TAG, sb.toString());
	}
	/**
	 * Distance between pointers 0 and 1; a negative second x returns 0, which is below the 10 px
	 * pinch threshold.
	 */
	private float spacing(MotionEvent event) {
	   float x = getX(event, 0);
	   float y = getY(event, 0);
	   float fX=getX(event,1);
	   if(fX<0)
	   	return 0.0f;
	   float fY=getY(event,1);
	   x-=fX;
	   y-=fY;
	   return(float)Math.sqrt(x * x + y * y);
	}
	/**
	 * Midpoint of the first two pointers, written into point.
	 */
	private void midPoint(PointF point,MotionEvent event) {
	   float x = getX(event, 0) + getX(event, 1);
	   float y = getY(event, 0) + getY(event, 1);
	   point.set(x / 2, y / 2);
	}
	/**
	 * Back goes to WebCamViewerActivity.startNextActivity with -1, and the key is reported as
	 * handled.
	 */
	protected boolean doBack()
	{
		WebCamViewerActivity.startNextActivity(this,_settings,-1);
		return true;
	}
	/**
	 * On devices without a touch screen, the first back press only hides the controls if they are
	 * shown; any other key, or back with controls hidden, goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		resetDelayDimDisplay();
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(!SystemFeatureUtils.hasSystemFeature(getApplicationContext(),PackageManager.FEATURE_TOUCHSCREEN,true))
			{
				if(_layoutTop.getVisibility()==View.VISIBLE)
				{
					_imageToggleControls.performClick();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode,event);
	}
	/**
	 * Copies of MotionEvent action constants; the shift moves the pointer index out of the action
	 * value in dumpEvent.
	 */
	public static final int ACTION_POINTER_DOWN=5;
	public static final int ACTION_POINTER_UP=6;
	
	public static final int ACTION_MASK=0x000000ff;    
	public static final int ACTION_POINTER_ID_SHIFT=8;
	/**
	 * Set once per process by checkMultitouch; a null method means that call is unavailable, and
	 * hasMultitouch reports a null pointer-count method as no multitouch.
	 */
	static boolean g_checkedMultitouch;
	static Method g_methodGetPointerCount;
	static Method g_methodGetPointerId;
	static Method g_methodGetX;
	static Method g_methodGetY;
	/**
	 * The checked flag is set first so a failed probe is not repeated. Methods are looked up only
	 * when the device reports multitouch, and any exception is swallowed, leaving the rest null.
	 */
	public static void checkMultitouch(Context context)
	{
		g_checkedMultitouch=true;
		try
		{
			if(SystemFeatureUtils.hasSystemFeature(context,PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
			{
				g_methodGetPointerCount=MotionEvent.class.getMethod("getPointerCount");
				g_methodGetPointerId=MotionEvent.class.getMethod("getPointerId",int.class);
				g_methodGetX=MotionEvent.class.getMethod("getX",int.class);
				g_methodGetY=MotionEvent.class.getMethod("getY",int.class);
			}
		}
		catch(Exception ex)
		{
		}
	}
	public static boolean hasMultitouch(Context context)
	{
		if(!g_checkedMultitouch)
			checkMultitouch(context);
		return g_methodGetPointerCount!=null;
	}
	/**
	 * Returns 1 when the reflected method is missing or its call throws, so callers treat the
	 * event as single-touch.
	 */
	public static int getPointerCount(MotionEvent me)
	{
		int i=1;
		if(g_methodGetPointerCount!=null)
		{
			try
			{
				i=((Integer)g_methodGetPointerCount.invoke(me)).intValue();
			}
			catch(Exception ex)
			{
				Log.e(TAG,"g_methodGetPointerCount",ex);
			}
		}
		return i;
	}
	/**
	 * Pointer id through reflection; 0 when unavailable or the call fails.
	 */
	public static int getPointerId(MotionEvent me,int i)
	{
		int iPointerId=0;
		if(g_methodGetPointerId!=null)
		{
			try
			{
				iPointerId=((Integer)g_methodGetPointerId.invoke(me,i)).intValue();
			}
			catch(Exception ex)
			{
				Log.e(TAG,"g_methodGetPointerId",ex);
			}
		}
		return iPointerId;
	}
	/**
	 * Pointer x through reflection; if the call throws, it is logged and 0 is returned.
	 */
	public static float getX(MotionEvent me,int iPointerIndex)
	{
		float f=0.0f;
		if(g_methodGetX!=null)
		{
			try
			{
				f=((Float)g_methodGetX.invoke(me,iPointerIndex)).floatValue();
			}
			catch(Exception ex)
			{
				Log.e(TAG,"g_methodGetX",ex);
			}
		}
		else
		{
			me.getX();
		}
		return f;
	}
	/**
	 * Pointer y through reflection, with the same failure handling as getX.
	 */
	public static float getY(MotionEvent me,int iPointerIndex)
	{
		float f=0.0f;
		if(g_methodGetY!=null)
		{
			try
			{
				f=((Float)g_methodGetY.invoke(me,iPointerIndex)).floatValue();
			}
			catch(Exception ex)
			{
				Log.e(TAG,"g_methodGetY",ex);
			}
		}
		else
		{
			me.getY();
		}
		return f;
	}
	/**
	 * DOWN and UP come from touch press and release and map to the camera's key-down and key-up
	 * calls; CLICK comes from non-touch clicks and maps to the single-step call.
	 */
	enum ACTION_TYPE
	{
		CLICK,
		DOWN,
		UP,
	};
	/**
	 * Null until the first layout pass; run() polls until it is set.
	 */
	WebCamUtils.PictureSize _pictureSize;
	CameraRow _cameraRow;
	/**
	 * Set in onStart for auto-listen cameras when upgraded; run() uses it once, after the first
	 * good frame.
	 */
	boolean _bAutoAudioNext;
	boolean _bInitialLayout=true;
	/**
	 * Takes a Wi-Fi lock and a bright-screen wake lock, both released in onStop, and registers the
	 * detail view with BackgroundService. It then starts the optional motion thread, the frame
	 * thread and a one-thread PTZ executor so camera commands run one at a time, and schedules
	 * dimming, navigation hiding and ads.
	 */
	protected void onStart()
	{
		super.onStart();
		{
			// WifiManager is taken from the application context, as Android requires, so the
			// service does not hold the activity.
			WifiManager wm=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			_wifiLock=wm.createWifiLock("wifilock");
			_wifiLock.acquire();
		}
		{
			PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
			_wl=pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,getClass().getSimpleName());
			_wl.acquire();
		}
		BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.DETAIL_VIEW,this);
		// The disconnected marker shows until run() reports a good frame.
		_imageDisconnected.setVisibility(View.VISIBLE);
		if(_cameraInterface.isOptionSet(PerCameraBitOptions.AUTO_LISTEN)&&UpgradeUtils.isUpgraded(this))
		{
			_bAutoAudioNext=true;
		}
		// -1 clears any audio toggle left over from the last visit.
		_iUserActionTurnOnOffListenToCamera=-1;
		_iUserActionTurnOnOffSpeakToCamera=-1;
		// Motion detection runs only when the camera enables it and a motion sound is set;
		// otherwise _motionThread stays null and every use is skipped.
		if(_cameraInterface.isOptionSet(PerCameraBitOptions.VIEWER_USE_MD))
		{
			if(_settings.getMotionDetectionSound(getApplicationContext())!=null)
			{
				_motionThread=new MotionThread();
				_motionThread.setDaemon(true);
				_motionThread.start();
			}
		}
		// Reset so that the first repeated motion on this visit counts as a change and plays the
		// sound.
		_bMotionDetectionLastState=false;
		_threadImage=new Thread(this);
		_threadImage.setDaemon(true);
		_threadImage.start();
		// A new executor is made on each start, because onStop shuts the last one down and a
		// shut-down executor takes no tasks.
		m_executorPtz=Executors.newScheduledThreadPool(1);
		resetDelayDimDisplay();
		if(FragmentationUtils.hasIcsNavBar(this))
			m_handler.postDelayed(_delayedHideStatusBar,HIDE_STATUS_BAR_MILLIS);
		// The ad starts at once only if the shared ad view already exists; otherwise run() starts
		// it after the first frame.
		if(!UpgradeUtils.isUpgraded(this))
			if(AdUtils.getAdViewWithoutCreation(this)!=null)
				startAdview();
		if(!UpgradeUtils.isUpgraded(this))
		{
			// Interstitial scheduled INTERSTITIAL_AT_MILLIS after start; onStop removes it if not
			// yet delivered.
			Message msg=m_handler.obtainMessage(HANDLER_INTERSTITIAL,this);
			m_handler.sendMessageDelayed(msg,InterstitialAdActivity.INTERSTITIAL_AT_MILLIS);
		}
	}
	/**
	 * Returning from the snapshot e-mail intent removes the temporary snapshot files.
	 */
	protected void onActivityResult(int iRequestCode,int iResultCode,Intent intent)
	{
		super.onActivityResult(iRequestCode,iResultCode,intent);
		switch(iRequestCode)
		{
			case SnapshotUtils.EMAIL_REQUEST_CODE:
			//cleanup snapshot temp files
			SnapshotUtils.cleanupTempFiles();
			break;
		}
	}
	WifiManager.WifiLock _wifiLock;
	PowerManager.WakeLock _wl;
	ScheduledExecutorService m_executorPtz;
	/**
	 * Stops timers and messages, interrupts the camera, ends the frame, command and motion
	 * threads, releases the locks, resets the view to the loading placeholder, closes any progress
	 * dialog, deregisters from BackgroundService and removes the ad.
	 */
	protected void onStop()
	{
		super.onStop();
		CommonHandler.CommonHandlerUtils.removeMessages(m_handler);
		m_handler.removeMessages(HANDLER_INTERSTITIAL);
		// If dimmed, this restores brightness first; any dim check it posts is removed on the next
		// line, and the 0 that follows lets the next start schedule a new one.
		resetDelayDimDisplay();
		m_handler.removeCallbacks(_delayedDimDisplay);
		_timeBeforeDimDisplay=0;
		m_handler.removeCallbacks(_delayedHideStatusBar);
		if(_cameraInterface!=null)
			_cameraInterface.unsynchronizedInterruptToStop(1);
		WebCamUtils.shutdownThreadStructs(isBackgrounding());
		interruptThread(_threadImage);
		// Nulling the field ends run()'s loop even when the interrupt is absorbed by a caught
		// InterruptedException.
		_threadImage=null;
		interruptThread(m_currCmdThread);
		if(m_executorPtz!=null)
			m_executorPtz.shutdownNow();
		if(_motionThread!=null)
		{
			// _bStop is set before the interrupt, because the thread catches the exception from
			// wait() and then reads this flag to leave.
			_motionThread._bStop=true;
			_motionThread.interrupt();
			_motionThread=null;
		}
		if(_wifiLock!=null)
		{
			_wifiLock.release();
			_wifiLock=null;
		}
		if(_wl!=null)
			_wl.release();
		Bitmap bitmapLoading=LastBitmapCache.getBitmapLoading(getResources());
		// The loading placeholder in the view lets run() switch to the not-available image if the
		// next visit's first fetch fails.
		_imageView.setImageBitmap(bitmapLoading);
		_lastImageViewBitmap=null;
		m_busyIndicator.setVisibility(View.VISIBLE);
		if(_pd!=null)
		{
			_pd.dismiss();
			_pd=null;
		}
		BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.DETAIL_VIEW,this);
		removeAdview();
	}
	/**
	 * Press sends zoomKeyDown and release zoomKeyUp; clicks act only on devices without a touch
	 * screen, so touch devices do not get a second command from the click.
	 */
	class ZoomTouchListener
		implements View.OnTouchListener,View.OnClickListener
	{
		CameraInterface.ZOOM _dir;
		ZoomTouchListener(CameraInterface.ZOOM zoomDirection)
		{
			_dir=zoomDirection;
		}
		public boolean onTouch(View view,MotionEvent motionEvent)
		{
			int i=motionEvent.getAction();
			switch(i)
			{
				case MotionEvent.ACTION_UP:
					resetDelayDimDisplay();
					doZoom(ACTION_TYPE.UP,_dir);
					break;
				case MotionEvent.ACTION_DOWN:
					resetDelayDimDisplay();
					doZoom(ACTION_TYPE.DOWN,_dir);
					break;
			}
			//onTouch must return false so the click is still delivered
			return false;
		}
		public void onClick(View view)
		{
			if(!SystemFeatureUtils.hasSystemFeature(getApplicationContext(),PackageManager.FEATURE_TOUCHSCREEN,true))
			{
				resetDelayDimDisplay();
				doZoom(ACTION_TYPE.CLICK,_dir);
			}
		}
	}
	/**
	 * Like ZoomTouchListener, but for an extra button index, turned into its label when the action
	 * runs.
	 */
	class ExtraTouchListener
		implements View.OnTouchListener,View.OnClickListener
	{
		int _iButtonIndex;
		ExtraTouchListener(int iButtonIndex)
		{
			_iButtonIndex=iButtonIndex;
		}
		public boolean onTouch(View view,MotionEvent motionEvent)
		{
			int i=motionEvent.getAction();
			switch(i)
			{
				case MotionEvent.ACTION_DOWN:
					resetDelayDimDisplay();
					doExtra(ACTION_TYPE.DOWN,_iButtonIndex);
					break;
				case MotionEvent.ACTION_UP:
					resetDelayDimDisplay();
					doExtra(ACTION_TYPE.UP,_iButtonIndex);
					break;
			}
			return false;
		}
		public void onClick(View view)
		{
			if(!SystemFeatureUtils.hasSystemFeature(getApplicationContext(),PackageManager.FEATURE_TOUCHSCREEN,true))
			{
				resetDelayDimDisplay();
				doExtra(ACTION_TYPE.CLICK,_iButtonIndex);
			}
		}
	}
	/**
	 * Like ZoomTouchListener for pan and tilt; doPan adjusts the direction for rotation and
	 * inversion options.
	 */
	class PanTouchListener
		implements View.OnTouchListener,View.OnClickListener
	{
		PanDirection _dir;
		PanTouchListener(PanDirection panDirection)
		{
			_dir=panDirection;
		}
		public boolean onTouch(View view,MotionEvent motionEvent)
		{
			int i=motionEvent.getAction();
			switch(i)
			{
				case MotionEvent.ACTION_UP:
					resetDelayDimDisplay();
					doPan(ACTION_TYPE.UP,_dir);
					break;
				case MotionEvent.ACTION_DOWN:
					resetDelayDimDisplay();
					doPan(ACTION_TYPE.DOWN,_dir);
					break;
			}
			//onTouch must return false so the click is still delivered
			return false;
		}
		public void onClick(View view)
		{
			if(!SystemFeatureUtils.hasSystemFeature(getApplicationContext(),PackageManager.FEATURE_TOUCHSCREEN,true))
			{
				resetDelayDimDisplay();
				doPan(ACTION_TYPE.CLICK,_dir);
			}
		}
	}
	ImageButton _uiMic;
	ImageButton _uiRec;
	/**
	 * Number of camera commands submitted and not yet finished. Each task skips itself if the
	 * count is above 1 when it starts, so only the newest queued command runs. Example: three
	 * quick taps raise it to 3; the first two tasks see 3 and then 2 and return, and the third
	 * sees 1 and runs.
	 */
	volatile int m_cmdCount;
	/**
	 * Synchronized because += on a volatile is not atomic, and the UI thread and the worker both
	 * change it.
	 */
	private synchronized void addCmdCount(int iDelta)
	{
		m_cmdCount+=iDelta;
	}
	/**
	 * Does nothing while paused. It toasts only when no command is pending, interrupts the running
	 * command so a blocked request does not delay this one, and runs gotoHomePosition on the PTZ
	 * executor.
	 */
	void gotoHome()
	{
		if(_bIsPaused)
			return;
		if(m_cmdCount==0&&!_settings.getHidePtzMessages())
			toastPtz(
				R.string.preset_change_initiated,
				false);
		interruptThread(m_currCmdThread);
		addCmdCount(1);
		m_executorPtz.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if(m_cmdCount>1)
						return;
					m_currCmdThread=Thread.currentThread();
					boolean bSuccess=false;
					// Motion detection is switched off while the camera moves and switched back on
					// in finally with a PTZ_MOTION_DETECTION_DELAY_MILLIS (5000 ms) delay.
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(true,0);
					if(_cameraInterface.gotoHomePosition())
					{
						bSuccess=true;
						Log.d(getClass().getSimpleName(),"doHome succeeded");
					}
					if(!bSuccess&&!_settings.getHidePtzMessages())
						runOnUiThread(
							new Runnable()
							{
								public void run()
								{
									toastPtz(
										R.string.preset_change_failed,
										true);
								}
							});
				}
				catch(Exception ex)
				{
					Log.e(
						getClass().getSimpleName(),
						"failed goto home: "+_cameraInterface.getUrlRoot(),
						ex);
				}
				finally
				{
					// Cleared only if still this thread, since a newer command may already have
					// stored its own.
					if(m_currCmdThread==Thread.currentThread())
						m_currCmdThread=null;
					addCmdCount(-1);
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(false,PTZ_MOTION_DETECTION_DELAY_MILLIS);
				}
			}
		});
	}
	/**
	 * Same flow as gotoHome, calling gotoPreset with the chosen number.
	 */
	void gotoPreset(final int iPreset)
	{
		if(_bIsPaused)
			return;
		if(m_cmdCount==0&&!_settings.getHidePtzMessages())
			toastPtz(
				R.string.preset_change_initiated,
				false);
		interruptThread(m_currCmdThread);
		addCmdCount(1);
		m_executorPtz.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if(m_cmdCount>1)
						return;
					m_currCmdThread=Thread.currentThread();
					boolean bSuccess=false;
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(true,0);
					if(_cameraInterface.gotoPreset(iPreset))
					{
						bSuccess=true;
					}
					if(!bSuccess&&!_settings.getHidePtzMessages())
						runOnUiThread(
							new Runnable()
							{
								public void run()
								{
									toastPtz(
										R.string.preset_change_failed,
										true);
								}
							});
				}
				catch(Exception ex)
				{
					Log.e(
						getClass().getSimpleName(),
						"failed preset: "+_cameraInterface.getUrlRoot(),
						ex);
				}
					finally
					{
						if(m_currCmdThread==Thread.currentThread())
							m_currCmdThread=null;
						addCmdCount(-1);
						if(_motionThread!=null)
							_motionThread._md.setDisableMotionDetectionState(false,PTZ_MOTION_DETECTION_DELAY_MILLIS);
					}
			}
		});
	}
	/**
	 * Same flow as gotoHome, storing the current position under the given preset number.
	 */
	void setPreset(final int iPreset)
	{
		if(_bIsPaused)
			return;
		if(m_cmdCount==0&&!_settings.getHidePtzMessages())
			toastPtz(
				R.string.preset_change_initiated,
				false);
		interruptThread(m_currCmdThread);
		addCmdCount(1);
		m_executorPtz.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if(m_cmdCount>1)
						return;
					m_currCmdThread=Thread.currentThread();
					boolean bSuccess=false;
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(true,0);
					if(_cameraInterface.setPreset(iPreset))
					{
						bSuccess=true;
					}
					if(!bSuccess&&!_settings.getHidePtzMessages())
						runOnUiThread(
							new Runnable()
							{
								public void run()
								{
									toastPtz(
										R.string.preset_change_failed,
										true);
								}
							});
				}
				catch(Exception ex)
				{
					Log.e(
						getClass().getSimpleName(),
						"failed preset: "+_cameraInterface.getUrlRoot(),
						ex);
				}
					finally
					{
						if(m_currCmdThread==Thread.currentThread())
							m_currCmdThread=null;
						addCmdCount(-1);
						if(_motionThread!=null)
							_motionThread._md.setDisableMotionDetectionState(false,PTZ_MOTION_DETECTION_DELAY_MILLIS);
					}
			}
		});
	}
	/**
	 * Only a press interrupts the running command, so a release queues behind its press instead of
	 * cutting it off; releases neither toast nor report failure.
	 */
	void doPan(
		final ACTION_TYPE actionType,
		final PanDirection dir)
	{
		if(_bIsPaused)
			return;
		if(m_cmdCount==0&&actionType!=ACTION_TYPE.UP&&!_settings.getHidePtzMessages())
			toastPtz(
				R.string.pan_tilt_initiated,
				false);
		if(actionType==ACTION_TYPE.DOWN)
			interruptThread(m_currCmdThread);
		addCmdCount(1);
		m_executorPtz.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if(m_cmdCount>1)
						return;
					m_currCmdThread=Thread.currentThread();
					boolean bSuccess=false;
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(true,0);
					PanDirection panDirection=dir;
					// The rotation swap is applied first, then pan and tilt inversion on the
					// swapped direction, so with both set the inversion follows the rotated axes.
					if(_cameraInterface.isOptionSet(PerCameraBitOptions.ROTATE_VIDEO_0))
						panDirection=CameraUtils.swapPanTiltAxis(
							_cameraInterface.isOptionSet(PerCameraBitOptions.ROTATE_VIDEO_1)?1:0,
							panDirection
							);
					if(_cameraInterface.isOptionSet(PerCameraBitOptions.INVERT_PAN))
						panDirection=CameraUtils.invertPan(panDirection);
					if(_cameraInterface.isOptionSet(PerCameraBitOptions.INVERT_TILT))
						panDirection=CameraUtils.invertTilt(panDirection);
					if(actionType==ACTION_TYPE.DOWN
						?_cameraInterface.panKeyDown(panDirection)
						:actionType==ACTION_TYPE.UP
							?_cameraInterface.panKeyUp(panDirection)
							:_cameraInterface.pan(panDirection))
					{
						bSuccess=true;
					}
					if(!bSuccess&&actionType!=ACTION_TYPE.UP&&!_settings.getHidePtzMessages())
						runOnUiThread(
							new Runnable()
							{
								public void run()
								{
									toastPtz(
										R.string.pan_tilt_failed,
										true);
								}
							});
				}
				catch(Exception ex)
				{
					Log.w(
						getClass().getSimpleName(),
						"failed pan: "+_cameraInterface.getUrlRoot(),
						ex);
				}
				finally
				{
					if(m_currCmdThread==Thread.currentThread())
						m_currCmdThread=null;
					addCmdCount(-1);
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(false,PTZ_MOTION_DETECTION_DELAY_MILLIS);
				}
			}
		});
	}
	/**
	 * Same flow as doPan for zoom: press calls zoomKeyDown, release zoomKeyUp, and a click the
	 * one-step zoom.
	 */
	void doZoom(
		final ACTION_TYPE actionType,
		final CameraInterface.ZOOM dir)
	{
		if(_bIsPaused)
			return;
		if(m_cmdCount==0&&actionType!=ACTION_TYPE.UP&&!_settings.getHidePtzMessages())
			toastPtz(
				R.string.pan_zoom_initiated,
				false);
		if(actionType==ACTION_TYPE.DOWN)
			interruptThread(m_currCmdThread);
		addCmdCount(1);
		m_executorPtz.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if(m_cmdCount>1)
						return;
					m_currCmdThread=Thread.currentThread();
					boolean bSuccess=false;
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(true,0);
					if(actionType==ACTION_TYPE.DOWN
						?_cameraInterface.zoomKeyDown(dir)
						:actionType==ACTION_TYPE.UP
							?_cameraInterface.zoomKeyUp(dir)
							:_cameraInterface.zoom(dir))
					{
						bSuccess=true;
					}
					if(!bSuccess&&actionType!=ACTION_TYPE.UP&&!_settings.getHidePtzMessages())
						runOnUiThread(
							new Runnable()
							{
								public void run()
								{
									toastPtz(
										R.string.pan_zoom_failed,
										true);
								}
							});
				}
				catch(Exception ex)
				{
					Log.w(
						getClass().getSimpleName(),
						"failed zoom: "+_cameraInterface.getUrlRoot(),
						ex);
				}
				finally
				{
					if(m_currCmdThread==Thread.currentThread())
						m_currCmdThread=null;
					addCmdCount(-1);
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(false,PTZ_MOTION_DETECTION_DELAY_MILLIS);
				}
			}
		});
	}
	/**
	 * Unlike the motion commands, it does not interrupt a running command; the worker task follows
	 * the shared count and motion-detection rules.
	 */
	void doRelay(
		final int iRelay,
		final boolean bOn)
	{
		if(_bIsPaused)
			return;
		if(m_cmdCount==0&&!_settings.getHidePtzMessages())
			toastPtz(
				R.string.relay_initiated,
				false);
		addCmdCount(1);
		m_executorPtz.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if(m_cmdCount>1)
						return;
					m_currCmdThread=Thread.currentThread();
					boolean bSuccess=false;
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(true,0);
					boolean bOnRelay=bOn;
					// INVERT_RELAY swaps the on/off sense before anything is sent. The pulse
					// branch still tests the caller's bOn, not the swapped value.
					if(_cameraInterface.isOptionSet(PerCameraBitOptions.INVERT_RELAY))
						bOnRelay=!bOnRelay;
					// With PULSE_RELAY_ON set, "on" becomes a pulse: switch on, wait 100 ms, then
					// switch back off, trying up to 3 times. The off result is what gets reported.
					if(bOn&&_cameraInterface.isOptionSet(PerCameraBitOptions.PULSE_RELAY_ON))
					{
						bSuccess=_cameraInterface.setRelay(iRelay,bOnRelay);
						boolean bOffRelay=!bOnRelay;
						try
						{
							Thread.sleep(100);
						}
						catch(Exception ex)
						{
						}
						final int RETRY=3;
						for(int iIndex=0;iIndex<RETRY;++iIndex)
						{
							bSuccess=_cameraInterface.setRelay(iRelay,bOffRelay);
							if(bSuccess)
								break;
						}
					}
					else
						bSuccess=_cameraInterface.setRelay(iRelay,bOnRelay);
					if(bSuccess)
					{
						Log.d(getClass().getSimpleName(),"doRelay "+iRelay+" succeeded");
					}
					else
					{
						if(!_settings.getHidePtzMessages())
							runOnUiThread(
								new Runnable()
								{
									public void run()
									{
										toastPtz(
											R.string.relay_failed,
											true);
									}
								});
					}
				}
				catch(Exception ex)
				{
					Log.w(
						getClass().getSimpleName(),
						"failed relay: "+_cameraInterface.getUrlRoot(),
						ex);
				}
				finally
				{
					if(m_currCmdThread==Thread.currentThread())
						m_currCmdThread=null;
					addCmdCount(-1);
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(false,PTZ_MOTION_DETECTION_DELAY_MILLIS);
				}
			}
		});
	}
	/**
	 * Sends one extra-button action for a known label; the start toast uses the camera's own
	 * description of the label when it has one.
	 */
	void doExtra(
		final ACTION_TYPE actionType,
		final ExtraButtons.EXTRA_LABEL label)
	{
		if(_bIsPaused)
			return;
		if(m_cmdCount==0&&actionType!=ACTION_TYPE.UP&&!_settings.getHidePtzMessages())
		{
			String sMsg=_cameraInterface.getExtraButtonDescription(
				getApplicationContext(),
				label);
			if(sMsg!=null)
				toastPtz(
					sMsg,
					false);
			else
				toastPtz(
					R.string.extra_button_initiated,
					false);
		}
		addCmdCount(1);
		m_executorPtz.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if(m_cmdCount>1)
						return;
					m_currCmdThread=Thread.currentThread();
					boolean bSuccess=false;
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(true,0);
					if(actionType==ACTION_TYPE.DOWN
						?_cameraInterface.extraButtonKeyDown(label)
						:actionType==ACTION_TYPE.UP
							?_cameraInterface.extraButtonKeyUp(label)
							:_cameraInterface.extraButton(label))
					{
						bSuccess=true;
					}
					if(!bSuccess&&actionType!=ACTION_TYPE.UP&&!_settings.getHidePtzMessages())
						runOnUiThread(
							new Runnable()
							{
								public void run()
								{
									toastPtz(
										R.string.extra_button_failed,
										true);
								}
							});
				}
				catch(Exception ex)
				{
					Log.w(
						getClass().getSimpleName(),
						"failed extra "+label+": "+_cameraInterface.getUrlRoot(),
						ex);
				}
				finally
				{
					if(m_currCmdThread==Thread.currentThread())
						m_currCmdThread=null;
					addCmdCount(-1);
					if(_motionThread!=null)
						_motionThread._md.setDisableMotionDetectionState(false,PTZ_MOTION_DETECTION_DELAY_MILLIS);
				}
			}
		});
	}
	/**
	 * Looks up the label for a slot; an empty slot does nothing. A list label fetches its entries
	 * on a new thread behind a progress dialog on press or click, then offers them, and runs the
	 * chosen entry as a CLICK; releases of list labels are ignored.
	 */
	void doExtra(
		final ACTION_TYPE actionType,
		int iButtonIndex)
	{
		if(_bIsPaused)
			return;
		final ExtraButtons.EXTRA_LABEL label=_cameraInterface.getExtraButtonLabel(iButtonIndex);
		if(label==null)
			return;
		if(label.isList())
		{
			if(actionType!=ACTION_TYPE.UP)
			{
				_pd=ProgressDialog.show(
					ImageViewActivity.this,
					label.getDescription(getApplicationContext(),label),
					getString(R.string.loading),true,false);
				new Thread()
				{
					public void run()
					{
						try
						{
							final ExtraButtons.EXTRA_LABEL[] aLabels=_cameraInterface.getExtraButtonList(label.getLabel());
							if(aLabels==null)
							{
								runOnUiThread(
									new Runnable()
									{
										public void run()
										{
											if(_pd!=null)
											{
												_pd.dismiss();
											}
											toastPtz(
												R.string.extra_button_failed,
												true);
										}
									});
								return;
							}
							final ArrayList ll=new ArrayList();
							for(int iIndex=0;iIndex<aLabels.length;++iIndex)
							{
								ExtraButtons.EXTRA_LABEL label=aLabels[iIndex];
								ll.add(label.getDescription(
									getApplicationContext(),
									label));
							}
							// If the activity paused during the fetch, no choice dialog is posted.
							if(!_bIsPaused)
								runOnUiThread(
									new Runnable()
									{
										public void run()
										{
											if(_pd!=null)
											{
												_pd.dismiss();
											}
											DialogUtils.Stub callback=new DialogUtils.Stub()
											{
												public void notifyOk(String selectedOption)
												{
													// The choice maps back by text, so when two entries
													// share a description the first one is used.
													int iIndex=ll.indexOf(selectedOption);
													ExtraButtons.EXTRA_LABEL labelSelected=aLabels[iIndex];
													doExtra(
														ACTION_TYPE.CLICK,
														labelSelected);
												}
											};
											DialogUtils.askSimpleQuestionDialog(
												ImageViewActivity.this,
												label.getDescription(getApplicationContext(),label),
												null,
												ll,
												callback);
										}
									});
						}
						catch(Exception ex)
						{
							runOnUiThread(
								new Runnable()
								{
									public void run()
									{
										if(_pd!=null)
										{
											_pd.dismiss();
										}
									}
								});
						}
					}
				}.start();
			}
			return;
		}
		doExtra(actionType,label);
	}
	
	/**
	 * Null-safe interrupt; any exception from the interrupt call is swallowed.
	 */
	static void interruptThread(Thread thread)
	{
		if(thread!=null)
		{
			try
			{
				thread.interrupt();
			}
			catch(Exception ex)
			{
			}
		}
	}
	/**
	 * One toast reused for command messages, so a new message replaces the one shown.
	 */
	Toast m_toastPtz;
	/**
	 * With bRegardlessPtzCount true the message always shows; otherwise only when no command is
	 * pending and PTZ messages are not hidden.
	 */
	void toastPtz(String sMsg,boolean bRegardlessPtzCount)
	{
		resetDelayDimDisplay();
		if(!bRegardlessPtzCount)
			bRegardlessPtzCount=m_cmdCount==0&&!_settings.getHidePtzMessages();
		if(!bRegardlessPtzCount)
			return;
		if(m_toastPtz==null)
		{
			m_toastPtz=Toast.makeText(this,sMsg,Toast.LENGTH_SHORT);
			m_toastPtz.setGravity(Gravity.TOP|Gravity.RIGHT,0,0);
		}
		else
			m_toastPtz.setText(sMsg);
		m_toastPtz.show();
	}
	void toastPtz(int iMsg,boolean bRegardlessPtzCount)
	{
		toastPtz(
			getString(iMsg),
			bRegardlessPtzCount);
	}
	/**
	 * Audio toggle requests: -1 none, 0 turn off, 1 turn on. Click handlers set them, run()
	 * applies them, and the UI thread resets them to -1.
	 */
	int _iUserActionTurnOnOffSpeakToCamera;
	int _iUserActionTurnOnOffListenToCamera;
	/**
	 * Audio callbacks may arrive off the UI thread, so each posts to it; this one resets the
	 * listen icon to its off image and shows the failure.
	 */
	public void playbackFailed()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_uiMic.setImageResource(R.drawable.ic_volume_small);
				toastPtz(R.string.mic_failed,true);
			}
		});
	}
	public void playbackStopped()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_uiMic.setImageResource(R.drawable.ic_volume_small);
			}
		});
	}
	/**
	 * Resets the talk icon to its off image and shows the record failure.
	 */
	public void recordFailed()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_uiRec.setImageResource(R.drawable.ic_vd_mic_on_small);
				toastPtz(R.string.rec_failed,true);
			}
		});
	}
	public void recordStopped()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_uiRec.setImageResource(R.drawable.ic_vd_mic_on_small);
			}
		});
	}
	/**
	 * Queues the frame for the motion detector and wakes the motion thread through its monitor
	 * only when work is pending; _motionThread must be non-null.
	 */
	void internalQueueFrame(Bitmap bitmap,boolean bSkipped)
	{
		_motionThread._md.queueFrame(bitmap,bSkipped);
		if(_motionThread._md.needProcessing())
			synchronized(_motionThread)
		{
			_motionThread.notify();
		}
	}
	/**
	 * Outcome of the last fetch; written by the frame thread and read on the UI thread, hence
	 * volatile.
	 */
	volatile boolean _bLastUpdateWasSuccessful;
	/**
	 * Forces a full recenter on the next layout pass, since the view size is likely to change.
	 */
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		_bForceRecenterImage=true;
		resetDelayDimDisplay();
	}
	/**
	 * Frame loop. The speed choice is made once: full picture size on fast networks,
	 * PREFER_QUALITY_OVER_SPEED or webcams, else the size capped for speed. Each pass fetches,
	 * processes and caches a frame, posts the result to the UI thread, then applies any pending
	 * audio change. It exits when _threadImage changes or the thread is interrupted, then
	 * disconnects and discards the camera.
	 */
	public void run()
	{
		final boolean bAssumeHighSpeed=NetworkUtils.wasHasSpeed()||_cameraInterface.isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)||_cameraInterface.hasCapability(CameraCapability.IS_WEBCAM);
		Thread thisThread=Thread.currentThread();
		while(true)
		{
			if(_pictureSize==null)
			{
				// The exit check is repeated here so that a thread still waiting for a picture
				// size can end too.
				if(_threadImage!=thisThread||thisThread.isInterrupted())
					break;
				ThreadUtils.sleep(500);
				continue;
			}
			int iWidth=bAssumeHighSpeed?_pictureSize._pictureWidth:_pictureSize._pictureWidthCappedForSpeed;
			int iHeight=bAssumeHighSpeed?_pictureSize._pictureHeight:_pictureSize._pictureHeightCappedForSpeed;
			Bitmap bitmap=null;
			try
			{
				// After a failure with no network, fetching is skipped for a second and the motion
				// detector gets an empty, skipped frame.
				if(!_bLastUpdateWasSuccessful&&!NetworkUtils.hasNetwork(ImageViewActivity.this,true))
				{
					if(_motionThread!=null)
						_motionThread._md.queueFrame(null,true);
					Thread.sleep(1000);
				}
				else
				{
					bitmap=_cameraInterface.getBitmap(iWidth,iHeight,true);
					_bLastUpdateWasSuccessful=bitmap!=null;
					if(bitmap!=null)
					{
						bitmap=CameraUtils.performImageOptions(_cameraInterface,bitmap);
					}
					if(_motionThread!=null)
						internalQueueFrame(bitmap,false);
					LastBitmapCache.setBitmap(_cameraInterface.getUrlRoot(),bitmap);
				}
			}
			catch(OutOfMemoryError ex)
			{
				// On out-of-memory the bitmap cache is cleared and flagged; the UI thread then
				// shows the out-of-memory toast once the cache asks for it.
				LastBitmapCache.clearCache();
				LastBitmapCache.setOutOfMemory();
			}
			catch(Exception ex)
			{
				_bLastUpdateWasSuccessful=false;
				Log.e(TAG,"get frame exceptioned "+_cameraRow.name,ex);
			}
			finally
			{
				// Any pass without a bitmap (failure, exception or no network) disconnects the
				// camera before the next try.
				if(bitmap==null)
					CameraUtils.disconnect(_cameraInterface,false,true);
			}
			final Bitmap fImage=bitmap;
			runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(_bIsPaused)
							return;
						Bitmap bitmapToShow=fImage;
						// A failed frame replaces the picture only while the loading placeholder
						// is shown, changing it to not-available; otherwise the last good frame
						// stays.
						if(bitmapToShow==null
							&&((BitmapDrawable)_imageView.getDrawable()).getBitmap()==LastBitmapCache.getBitmapLoading(getResources()))
							bitmapToShow=LastBitmapCache.getBitmapNotAvailable(getResources());
						// The spinner shows while fetching fails.
						m_busyIndicator.setVisibility(_bLastUpdateWasSuccessful?View.GONE:View.VISIBLE);
						if(bitmapToShow!=null)
						{
							_imageView.setImageBitmap(bitmapToShow);
							if(_layoutZoom==null)
							{
								_layoutZoom=(ViewGroup)findViewById(R.id.layoutZoom);
								setViewVisibilityWithAnimation(_layoutZoom,g_methodGetPointerCount!=null?View.GONE:View.VISIBLE);
							}
							centerImageIfNeeded(bitmapToShow);
							_lastImageViewBitmap=bitmapToShow;
						}
						else
						{
							if(LastBitmapCache.shouldNotifyOutOfMemory())
							{
								Toast toast=Toast.makeText(ImageViewActivity.this,R.string.out_of_memory,Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER,0,0);
								toast.show();
							}
						}
						{
							// True when the marker disagrees with the last result, i.e. the
							// connection state changed. Example: marker visible and fetch
							// succeeded gives false != true, so the marker is hidden. The loss
							// sound plays only on a change to failure.
							boolean bConnectionLost=_imageDisconnected.getVisibility()==View.INVISIBLE
								!=_bLastUpdateWasSuccessful;
							if(bConnectionLost)
							{
								_imageDisconnected.setVisibility(_bLastUpdateWasSuccessful?View.INVISIBLE:View.VISIBLE);
								if(!_bLastUpdateWasSuccessful)
								{
									SoundUtils.playRingtoneNotification(getApplicationContext(),_settings.getConnLossSound(getApplicationContext()));
									resetDelayDimDisplay();
								}
							}
						}
						// The motion sound plays only when repeated motion changes from false to
						// true, not on every frame while motion lasts.
						if(_motionThread!=null&&_bMotionDetectionLastState
							!=_motionThread._md.wasMotionDetectedRepeatedly())
						{
							_bMotionDetectionLastState=_motionThread._md.wasMotionDetectedRepeatedly();
							if(_motionThread._md.wasMotionDetectedRepeatedly())
							{
								SoundUtils.playRingtoneNotification(
									getApplicationContext(),_settings.getMotionDetectionSound(getApplicationContext()));
								resetDelayDimDisplay();
							}
						}
						// The banner ad starts after the first real frame if no ad view exists
						// yet.
						if(fImage!=null&&m_adview==null)
							if(!UpgradeUtils.isUpgraded(ImageViewActivity.this))
								startAdview();
					}
				});
			try
			{
				if(_bLastUpdateWasSuccessful&&_bAutoAudioNext)
				{
					_bAutoAudioNext=false;
					// Auto-listen turns the microphone on only if it is off and the listen button
					// is enabled.
					if(!_cameraInterface.isMicrophoneOn()&&_uiMic.isEnabled())
					{
						_cameraInterface.turnMicrophoneOn(this);
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								boolean b=_cameraInterface.isMicrophoneOn();
								_uiMic.setImageResource(
									b
										?R.drawable.ic_volume_off_small
										:R.drawable.ic_volume_small);
								_uiMic.setEnabled(true);
							}
						});
					}
				}
				// The camera audio calls run on this thread after a good frame; the UI thread then
				// reads the new state, sets the icon, re-enables the button and clears the
				// request.
				if(_bLastUpdateWasSuccessful
					&&_iUserActionTurnOnOffListenToCamera>-1)
				{
					if(_iUserActionTurnOnOffListenToCamera==0)
						_cameraInterface.turnMicrophoneOff();
					else
						_cameraInterface.turnMicrophoneOn(this);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							boolean b=_cameraInterface.isMicrophoneOn();
							_uiMic.setImageResource(
								b
									?R.drawable.ic_volume_off_small
									:R.drawable.ic_volume_small);
							_uiMic.setEnabled(true);
							if(b)
								toastPtz(
									R.string.mic_on,
									false);
							_iUserActionTurnOnOffListenToCamera=-1;
						}
					});
				}
				if(_bLastUpdateWasSuccessful
					&&_iUserActionTurnOnOffSpeakToCamera>-1)
				{
					if(_iUserActionTurnOnOffSpeakToCamera==0)
						_cameraInterface.turnSpeakerOff();
					else
						_cameraInterface.turnSpeakerOn(this);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							boolean b=_cameraInterface.isSpeakerOn();
							_uiRec.setImageResource(
								b
									?R.drawable.ic_vd_mic_off_small
									:R.drawable.ic_vd_mic_on_small);
							_uiRec.setEnabled(true);
							if(b)
								toastPtz(
									R.string.rec_on,
									false);
							_iUserActionTurnOnOffSpeakToCamera=-1;
						}
					});
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG,"failed audio "+_cameraRow.name,ex);
			}
			// Checked after each pass; onStop both interrupts and nulls _threadImage.
			if(_threadImage!=thisThread||thisThread.isInterrupted())
				break;
		}
		CameraUtils.disconnect(_cameraInterface,true,true);
		CameraUtils.discard(_cameraInterface);
		Log.i(TAG,"image view thread exiting");
	}
	/**
	 * Shows the banner only when not upgraded, not already shown and the ad library is
	 * initialized. The guard keeps the 54-unit push-down of the picture and controls from being
	 * applied twice; removeAdview undoes it with -54.
	 */
	void startAdview()
	{
		if(UpgradeUtils.isUpgraded(this))
			return;
		if(m_adview!=null)
			return;
		if(!AdUtils.isInitializedMoPub())
			return;
		ViewGroup vgAdContainer=(ViewGroup)findViewById(R.id.layoutAdmob);
		vgAdContainer.setVisibility(View.VISIBLE);
		// Blocking descendant focus keeps the ad from taking key focus from the camera controls.
		vgAdContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		m_adview=AdUtils.getAdViewSingleton(this);
		float fScale=getResources().getDisplayMetrics().density;
		// Ad height is 50 density-independent pixels, e.g. 100 px at density 2.0.
		AdUtils.addAdViewToViewGroup(vgAdContainer,
			new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int)(50*fScale)
			));
		final int iPushDown=54;
		{
			RelativeLayout.LayoutParams lp;
			lp=ViewUtils.moveDownRelativeLayoutMarginTop(ImageViewActivity.this,_imageView,iPushDown,false);
			_imageView.setLayoutParams(lp);
			lp=ViewUtils.moveDownRelativeLayoutMarginTop(ImageViewActivity.this,_imageToggleControls,iPushDown,false);
			_imageToggleControls.setLayoutParams(lp);
			lp=ViewUtils.moveDownRelativeLayoutMarginTop(ImageViewActivity.this,_layoutRightControls,iPushDown,false);
			_layoutRightControls.setLayoutParams(lp);
		}
	}
	void removeAdview()
	{
		if(m_adview!=null)
		{
			ViewGroup vgAdContainer=(ViewGroup)findViewById(R.id.layoutAdmob);
			AdUtils.removeAdViewFromViewGroup(vgAdContainer);
			vgAdContainer.setVisibility(View.GONE);
			m_adview=null;
			final int iPushDown=-54;
			{
				RelativeLayout.LayoutParams lp;
				lp=ViewUtils.moveDownRelativeLayoutMarginTop(ImageViewActivity.this,_imageView,iPushDown,false);
				_imageView.setLayoutParams(lp);
				lp=ViewUtils.moveDownRelativeLayoutMarginTop(ImageViewActivity.this,_imageToggleControls,iPushDown,false);
				_imageToggleControls.setLayoutParams(lp);
				lp=ViewUtils.moveDownRelativeLayoutMarginTop(ImageViewActivity.this,_layoutRightControls,iPushDown,false);
				_layoutRightControls.setLayoutParams(lp);
			}
		}
	}
	/**
	 * Null unless motion detection is enabled for this camera with a sound set; every use checks
	 * for null.
	 */
	MotionThread _motionThread;
	/**
	 * Holds the motion detector, whose sensitivity comes from the camera row's bit options. It
	 * waits on its own monitor until a queued frame needs processing and is woken by
	 * internalQueueFrame; onStop ends it through _bStop plus interrupt.
	 */
	class MotionThread
		extends Thread
	{
		MotionDetection _md=new MotionDetection();
		boolean _bStop;
		MotionThread()
		{
			MotionDetection.SENSITIVITY sensitivity=PerCameraBitOptions.getMotionSensitivity(_cameraRow.bitOptions);
			_md.setSensitivity(sensitivity);
		}
		public void run()
		{
			while(!Thread.currentThread().isInterrupted())
			{
				// Waits only when nothing is pending; internalQueueFrame notifies this same
				// monitor.
				if(!_md.needProcessing())
					synchronized(this)
					{
						try
						{
							this.wait();
						}
						catch(Exception ex)
						{
						}
					}
				// An InterruptedException from wait() clears the interrupt flag, so the loop
				// condition alone would not end the thread; this flag does.
				if(_bStop)
					break;
				if(_md.needProcessing())
					try
					{
						_md.doProcessing();
					}
					catch(Exception ex)
					{
					}
			}
			Log.d(getClass().getSimpleName(),"image MotionThread exited.");
		}
	}
	boolean _bMotionDetectionLastState;
	ViewGroup _uiPresetLayout;
	ViewGroup _uiPtzLayout;
	ViewGroup _uiExtraLayout;
	ViewGroup _layoutZoom;
	LinearLayout _layoutTop;
	LinearLayout _layoutRightControls;
	LinearLayout _layoutRightControls2;
	ProgressDialog _pd;
	/**
	 * Idle time before the navigation bar is hidden, also the re-check interval: 10 s.
	 */
	private static final int HIDE_STATUS_BAR_MILLIS=10000;
	private Handler m_handler;
	/**
	 * Dim timer state: 0 = no check scheduled, above 0 = time of last activity while a check is
	 * scheduled, below 0 = display dimmed now.
	 */
	long _timeBeforeDimDisplay;
	long _timeBeforeHideStatusBar;
	/**
	 * Delay before motion detection resumes after a camera command: 5 s.
	 */
	static final int PTZ_MOTION_DETECTION_DELAY_MILLIS=5000;
	/**
	 * Layout ids of the ten extra button slots; the slot index is the camera's extra button index.
	 */
	static final int[] g_extraIds=
	{
			R.id.extra0,
			R.id.extra1,
			R.id.extra2,
			R.id.extra3,
			R.id.extra4,
			R.id.extra5,
			R.id.extra6,
			R.id.extra7,
			R.id.extra8,
			R.id.extra9,
	};
	/**
	 * Called on any user action. If dimmed, it restores full alpha and the saved brightness. When
	 * dimming is on it records the time and schedules the 15 s check only if none is pending. It
	 * always restarts the navigation hide timer.
	 */
	void resetDelayDimDisplay()
	{
		if(_timeBeforeDimDisplay<0)
		{
			_timeBeforeDimDisplay=0;
			WindowManager.LayoutParams lp=getWindow().getAttributes();
			lp.alpha=1.0f;
			lp.screenBrightness=_preDimScreenBrightness;
			getWindow().setAttributes(lp);
		}
		if(_settings.getDimDisplayPercent()>0)
		{
			if(_timeBeforeDimDisplay>0)
				_timeBeforeDimDisplay=System.currentTimeMillis();
			else if(_timeBeforeDimDisplay==0)
			{
				_timeBeforeDimDisplay=System.currentTimeMillis();
				m_handler.postDelayed(_delayedDimDisplay,15000L);
			}
		}
		_timeBeforeHideStatusBar=System.currentTimeMillis();
	}
	void resetDelayHideStatusBar()
	{
		_timeBeforeHideStatusBar=System.currentTimeMillis();
	}
	/**
	 * Polls every 15 s and dims after more than 30 s without activity. Example: 70% dimming sets
	 * alpha and brightness to 0.30; 100% gives alpha 0 with brightness kept at least 0.01. When
	 * paused it stops and resets the state to 0 so the next reset restarts it.
	 */
	class DelayedDimDisplay
		implements Runnable
	{
		public void run()
		{
			if(_bIsPaused)
			{
				_timeBeforeDimDisplay=0;
				return;
			}
			if(System.currentTimeMillis()-_timeBeforeDimDisplay>30000L)
			{
				_timeBeforeDimDisplay=-1;
				WindowManager.LayoutParams lp=getWindow().getAttributes();
				lp.alpha=(float)(100-_settings.getDimDisplayPercent())/100;
				// The original brightness is saved only while none is saved (0), so repeated dims
				// do not store the dimmed value.
				if(_preDimScreenBrightness==0)
					_preDimScreenBrightness=lp.screenBrightness;
				lp.screenBrightness=Math.max((float)(100-_settings.getDimDisplayPercent())/100,0.01f);
				getWindow().setAttributes(lp);
			}
			else
			{
				m_handler.postDelayed(_delayedDimDisplay,15000L);
			}
		}
	}
	DelayedDimDisplay _delayedDimDisplay=new DelayedDimDisplay();
	float _preDimScreenBrightness;
	/**
	 * Hides the navigation bar and the toggle button after HIDE_STATUS_BAR_MILLIS idle with the
	 * controls hidden; otherwise it checks again after the same interval. After hiding it is not
	 * reposted, and the visibility listener set in onCreate schedules it again when the bar
	 * returns.
	 */
	class DelayedHideStatusBar
		implements Runnable
	{
		public void run()
		{
			if(_bIsPaused)
			{
				return;
			}
			if(System.currentTimeMillis()-_timeBeforeHideStatusBar>HIDE_STATUS_BAR_MILLIS
				&&_layoutTop.getVisibility()!=View.VISIBLE)
			{
				ViewUtils.setSystemUiVisibility(
					getWindow().getDecorView(),View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				setViewVisibilityWithAnimation(_imageToggleControls,View.INVISIBLE);
				_timeBeforeHideStatusBar=System.currentTimeMillis();
			}
			else
			{
				m_handler.postDelayed(_delayedHideStatusBar,HIDE_STATUS_BAR_MILLIS);
			}
		}
	}
	DelayedHideStatusBar _delayedHideStatusBar=new DelayedHideStatusBar();
}
