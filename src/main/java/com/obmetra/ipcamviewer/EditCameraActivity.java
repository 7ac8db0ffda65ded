/*
 * Lets the user create or edit one camera row, seeded from an intent extra, from a row left by
 * EditCameraMoreActivity, or from a shared http(s) or ipcam URL, and saves it to WebCamCamerasDb.
 * Four spinners cascade: the category fills the type list, and the type resolves a
 * CameraProviderInterface that decides which URL, IP/port, credential and cam instance fields
 * show, after which the root URL and cam instance lists follow. updateRowFromUi copies the form
 * into _row before every camera build, save, More click or back check. The Test button runs one
 * fetch on a single-thread executor and the long-lived ImageLoader thread fetches previews; both
 * report to the UI thread through m_handler messages.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditCameraActivity extends BaseActivity
{
	private static final String TAG = EditCameraActivity.class.getSimpleName();

	/**
	 * Message "what" codes for m_handler: one for the Test result posted by the executor task, one
	 * for a preview bitmap posted by ImageLoader. They only need to differ from each other.
	 */
	private static final int HANDLER_TEST_DONE = 0xdeadbeef;
	private static final int HANDLER_PREVIEW_DONE = 0xdeadbef0;
	
	/**
	 * Intent extra keys; CAMERA_ROW_KEY carries the CameraRow to edit, RETURN_TO_LAST_ACTIVITY
	 * makes startLastActivity just finish back to the caller.
	 */
	public static final String CAMERA_ROW_KEY = "cameraRow";
	public static final String RETURN_TO_LAST_ACTIVITY = "returnToLastActivity";
	/**
	 * The row being edited; the UI is filled from it in onCreate and written back into it by
	 * updateRowFromUi before testing, saving, opening More or leaving.
	 */
	CameraRow _row;
	/**
	 * Baseline hash for doBack's unsaved-changes check; set from the intent's row when returning
	 * from the More screen, otherwise at the end of onCreate.
	 */
	int _initialRowHash;
	/**
	 * True when the row was built from a plain http(s) URL handed in by another app;
	 * startLastActivity then opens WebCamViewerActivity instead of CamerasActivity.
	 */
	boolean bAddFromBrowser;
	boolean bReturnToLastActivity;
	/**
	 * Progress dialog shown while a test runs; dismissed by the HANDLER_TEST_DONE message or in
	 * onStop.
	 */
	ProgressDialog _pd;
	ScrollView _scrollView;
	EditText viewName;
	EditText viewUrl;
	TextView labelIp;
	EditText editIp;
	TextView labelPort;
	EditText editPort;
	/**
	 * SSL checkbox for the main port; it picks the https scheme in setViewUrlFromPartsIfNeeded and
	 * the 443/80 hint in setPortHint.
	 */
	CheckBox _chkPortSsl;

	/**
	 * Up to two extra named ports the provider declares through getPortOverrideCount; filled in
	 * enableDisableUiForIpCamUrl and read back in updateRowFromUi.
	 */
	ViewGroup _layoutPortOverrides;
	TextView _lblPortOverride1;
	EditText _editPortOverride1;
	CheckBox _chkPortSslOverride1;
	TextView _lblPortOverride2;
	EditText _editPortOverride2;
	CheckBox _chkPortSslOverride2;
	
	Spinner spinnerCamCategories;
	Spinner spinnerCamType;
	Spinner spinnerUrlType;
	EditText editCamInstance;
	Spinner spinnerCamInstance;
	EditText editUsername;
	EditText editPassword;
	private Handler m_handler;

	ImageView imagePreview;
	WifiManager.WifiLock _wifiLock;
	PowerManager.WakeLock _wl;
	Button _btnFind;
	boolean _bIsWebCam;

	/**
	 * Single preview thread created in onCreate; volatile because it is read from the UI thread
	 * and from callbacks, and it is handed cameras through setCamera.
	 */
	volatile ImageLoader m_currThread;
	GestureDetectorCompat _gestureDetector;
	/**
	 * Set when an ACTION_DOWN lands inside the preview's vertical band, cleared when a touch falls
	 * outside it; onFling only changes spinners while it is true.
	 */
	boolean _bDownInsidePreview;

	/**
	 * Static, so the fling tip toast appears once per process, not once per activity instance.
	 */
	static boolean g_spinnerChangeTipShown;

	/**
	 * Created in onStart and shut down in onStop, so at most one test runs at a time and none
	 * outlive the visible activity.
	 */
	ExecutorService m_executorTest;
	
	/**
	 * 2FA code typed in the dialog after a test asked for one; the next Test click passes it to
	 * the camera and clears it, and a type change also clears it.
	 */
	String _strNext2faCode = null;
	
	/**
	 * Clears EditCameraMoreActivity._row so onCreate does not take a row left over from an earlier
	 * More screen in place of the row passed here.
	 */
	public static void startActivity(Activity activity, CameraRow row)
	{
		Intent intent = new Intent(activity, EditCameraActivity.class);
		intent.putExtra(CAMERA_ROW_KEY, row);
		activity.startActivity(intent);
		EditCameraMoreActivity._row = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_camera);

		Ptr<Settings> pBRestarted = new Ptr<Settings>();
		// One-time background initialisation; the Ptr receives an output value from that call.
		BackgroundService.runOneTimeInit(getApplicationContext(), pBRestarted);

		ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				doBack();
			}
		});

	
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null)
		{
			// A row left in the static field by the More screen replaces the intent's row and is
			// consumed once. The baseline hash comes from the intent's row, so edits made on the
			// More screen count as unsaved changes in doBack.
			_row = (CameraRow) intent.getExtras().get(CAMERA_ROW_KEY);

			if (EditCameraMoreActivity._row != null)
			{
				_initialRowHash = _row != null ? _row.hashCode() : 0;
				_row = EditCameraMoreActivity._row;
				EditCameraMoreActivity._row = null;
			}
		}
		// No row extra: treat the intent as a shared link, trying the data URI first and then
		// EXTRA_TEXT, which is kept only when it starts with http: or https:.
		if (_row == null)
		{
			boolean bValid = false;
			String strData = intent != null ? intent.getDataString() : null;
			if (strData == null && intent != null)
			{
				strData = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (strData != null && !strData.startsWith("http:") && !strData.startsWith("https:"))
					strData = null;
				
			}

			if (strData != null)
			{

				// Unupgraded installs are capped at six cameras; with six rows already saved,
				// iCount is 6, the test 6 >= 6 holds and the activity shows a toast and finishes.
				boolean bTooManyCams = false;
				if (!UpgradeUtils.isUpgraded(this))
				{
					WebCamCamerasDb db = new WebCamCamerasDb(this);
					db.open();
					int iCount = WebCamCamerasDbUtils.getTotalCameraCount(db);
					db.close();
			
					bTooManyCams = iCount >= 6;
				}
				if (bTooManyCams)
				{
					Toast toast = Toast.makeText(this,
							getResources().getString(R.string.max_cameras_reached, 6),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					finish();
					return;
				}

				if (strData.contains(".ipcam?"))
					strData = strData.replace("https://", "ipcam://").replace("http://", "ipcam://");

				// A plain web link becomes a generic URL camera named "from browser" with no
				// credentials; the type string must match the generic provider name that
				// getProvider looks up later.
				if (strData.startsWith("http:") || strData.startsWith("https:"))
				{
					_row = new CameraRow();
					_row.name = "from browser";
					_row.type = " Generic URL (e.g. http://x.com/image.jpg)";
					_row.url = strData;
					_row.username = null;
					_row.password = null;
					bAddFromBrowser = true;
					bValid = true;
				}
				else if (strData.startsWith("ipcam:"))
				{
					// ipcam links are parsed into a row and kept only when
					// DemoCams.isValidCameraRow accepts it; otherwise bValid stays false and the
					// activity finishes.
					_row = CameraRow.createFromIpcamScheme(strData);
					if (_row != null)
					{
						if (!DemoCams.isValidCameraRow(this, _row))
							_row = null;
						else
							bValid = true;
					}
				}
			}
			

			// Any other input, or a rejected ipcam row, ends with a toast and finish, so the rest
			// of onCreate can assume _row is non-null.
			if (!bValid)
			{
				Toast toast = Toast.makeText(this, 
						R.string.url_is_not_image,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				finish();
				return;
			}
		}
		
		bReturnToLastActivity = getIntent().getBooleanExtra(RETURN_TO_LAST_ACTIVITY, false);

		// The loader starts idle, sleeping until setCamera hands it a camera; as a daemon it does
		// not keep the VM alive.
		m_currThread = new ImageLoader();
		m_currThread.setDaemon(true);
		m_currThread.start();

		imagePreview = (ImageView) findViewById(R.id.preview);
		_gestureDetector = new GestureDetectorCompat(EditCameraActivity.this, new SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Flings act only when the gesture started on the preview and the cam instance
				// spinner is shown. The distance threshold is 80 dp in pixels, e.g. density 2.0
				// gives (int)(160 + 0.5) = 160 px.
				if (_bDownInsidePreview
						&& spinnerCamInstance.getVisibility() != View.GONE
						&& e1 != null
						&& e2 != null)
				{
					final int MIN_DPI = 80;
					int minPixels = (int) ((MIN_DPI * getResources().getDisplayMetrics().density) + 0.5f);
					int dx = (int) (e2.getRawX() - e1.getRawX());
					int dy = (int) (e2.getRawY() - e1.getRawY());

					// The dominant axis picks the spinner: horizontal flings step the cam
					// instance, vertical flings step the root URL list.
					if (Math.abs(dx) > Math.abs(dy))
					{
						if (Math.abs(dx) > minPixels)
						{
							int iSelected = spinnerCamInstance.getSelectedItemPosition();
							// Right steps back, left steps forward, wrapping at both ends; with 5
							// items at position 0 a right fling gives -1, which wraps to 4.
							if (dx > 0)
							{
								// dragged right
								iSelected--;
								if (iSelected < 0)
									iSelected = spinnerCamInstance.getCount() - 1;
								
							}
							else
							{
								// dragged left
								iSelected++;
								if (iSelected >= spinnerCamInstance.getCount())
									iSelected = 0;
								
							}
							spinnerCamInstance_setSelection(iSelected);
							spinnerCamInstance.requestFocusFromTouch();
							// Scrolls 1000 px down after the change; ScrollView clamps the scroll
							// to its content end.
							_scrollView.scrollBy(0, 1000);

						}
					}
					else
					{
						if (Math.abs(dy) > minPixels)
						{
							// Down steps forward and up steps back through the root URL list,
							// wrapping the same way; the URL change then refills the cam instance
							// list.
							int iSelected = spinnerUrlType.getSelectedItemPosition();
							if (dy > 0)
							{
								// dragged down
								iSelected++;
								if (iSelected >= spinnerUrlType.getCount())
									iSelected = 0;
								
							}
							else
							{
								// dragged up
								iSelected--;
								if (iSelected < 0)
									iSelected = spinnerUrlType.getCount() - 1;
								
							}
							spinnerUrlType_setSelection(iSelected);
							spinnerUrlType.requestFocusFromTouch();
							_scrollView.scrollBy(0, 1000);
						}
					}
				}
				return true;
			}
		});

		_scrollView = (ScrollView) findViewById(R.id.scrollView);
		_scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Computes the preview's visible rectangle in the scroll view's coordinates and
				// compares only the touch Y with it, so a touch anywhere across the preview's band
				// counts as inside.
				Rect rectPreview = new Rect();
				imagePreview.getDrawingRect(rectPreview);
				_scrollView.getChildVisibleRect(imagePreview, rectPreview, null);

				float fMotionY = event.getY();
				boolean bInside = fMotionY >= rectPreview.top && fMotionY <= rectPreview.bottom;
				// Outside the preview the event is not consumed and the scroll view scrolls
				// normally; inside, the event goes to the gesture detector and is consumed, so the
				// page does not scroll while flinging the preview.
				if (!bInside)
				{
					_bDownInsidePreview = false;
					return false;
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					_bDownInsidePreview = true;
				}

				_gestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// Created on the UI thread, so both the test task and ImageLoader can post here and all
		// view changes happen on that thread.
		m_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if (msg.what == HANDLER_TEST_DONE)
					{
						_pd.dismiss();

						// msg.obj is a Bitmap on success, a String used as the format argument of
						// the arg1 message for some failures (host name or media port), or null.
						Bitmap bitmap = msg.obj != null && msg.obj instanceof Bitmap
								? (Bitmap) msg.obj : null;
						
						String strExtra = msg.obj != null && msg.obj instanceof String ? (String) msg.obj : null;
						// arg1 is always a string resource id set by the test task; the extra is
						// substituted into it when the string has a placeholder.
						String strResult = getString(msg.arg1, strExtra);
						boolean bEnteredValidCode = false;
						if (msg.arg1 == R.string.test_camera_enter_2fa_code)
							bEnteredValidCode = true;

						// A request for a 2FA code swaps the preview for the help text and asks
						// for the code, which is only stored; the user must press Test again to
						// send it.
						if (bEnteredValidCode)
						{
							TextView help = (TextView) findViewById(R.id.help_content);
							help.setVisibility(View.VISIBLE);
							imagePreview.setVisibility(View.GONE);
							DialogUtils.askSimpleQuestionDialog(EditCameraActivity.this, R.string.test_camera_enter_2fa_title, R.string.test_camera_enter_2fa_code, (String) null,
									new DialogUtils.Stub()
									{
										@Override
										public void notifyOk(String strResult)
										{
											if (StringUtils.isEmpty(strResult))
												return;
											
											_strNext2faCode = strResult;
										}

										@Override
										public void notifyCancel()
										{
										}
									});
						}
						else
						{
							// Every other result is shown in a dialog, and the preview shows the
							// test bitmap or the "not available" image.
							AlertDialog.Builder builder = new AlertDialog.Builder(EditCameraActivity.this);
							AlertDialog dialog = builder
									.setMessage(strResult)
									.setPositiveButton(android.R.string.ok, null)
									.create();
							dialog.show();
							imagePreview.setVisibility(View.VISIBLE);
		
							if (bitmap != null)
							{
								TextView help = (TextView) findViewById(R.id.help_content);
								help.setVisibility(View.GONE);
								imagePreview.setImageBitmap(bitmap);
							}
							else
								imagePreview.setImageBitmap(LastBitmapCache.getBitmapNotAvailable(getResources()));
						}
					}
					else if (msg.what == HANDLER_PREVIEW_DONE)
					{
						Bitmap bitmap = (Bitmap) msg.obj;
						if (bitmap != null)
							imagePreview.setImageBitmap(bitmap);
						else
							imagePreview.setImageBitmap(LastBitmapCache.getBitmapNotAvailable(getResources()));
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "failed to handle msg " + msg.what, e);
				}
				// Re-enabled after every message, including preview results and failures caught
				// above, which undoes the disable done on a Test click.
				Button btnTest = (Button) findViewById(R.id.btnTest);
				btnTest.setEnabled(true);
			}
		};

		viewName = (EditText) findViewById(R.id.name);
		if (_row != null && _row.name != null)
			viewName.setText(_row.name);

		viewUrl = (EditText) findViewById(R.id.url);

		labelIp = (TextView) findViewById(R.id.ip_label);
		editIp = (EditText) findViewById(R.id.ip);
		labelPort = (TextView) findViewById(R.id.port_label);
		editPort = (EditText) findViewById(R.id.port);
		_chkPortSsl = (CheckBox) findViewById(R.id.portSsl);
		// Toggling SSL changes only the port hint, since setPortHint falls back to 443 or 80 by
		// this box. The type comes from the spinner once it exists, else from the row, with the
		// compatible-type map as fallback.
		_chkPortSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String strType = _row.type;
				if (spinnerCamType != null && spinnerCamType.getSelectedItem() != null)
					strType = spinnerCamType.getSelectedItem().toString();
				CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(strType);
				if (cpi == null)
				{
					// Each fallback lookup in this class calls getSortedMakeModelsWithCompatibles
					// before reading getMapTypeToCompatibleType; keep that order when adding
					// lookups.
					CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
					Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
					strType = mapTypeToCompatibleType.get(strType);
					cpi = CameraFactory.getSingleton().getProvider(strType);
				}
				
				if (cpi != null)
					setPortHint(cpi);
			}
		});
		
		// Blank or whitespace-only URLs leave the field empty.
		String s = _row.url;
		if (s != null && s.trim().length() > 0)
			viewUrl.setText(s);

		_layoutPortOverrides = (ViewGroup) findViewById(R.id.portOverridesLayout);
		_lblPortOverride1 = (TextView) findViewById(R.id.portOverrideLabel1);
		_editPortOverride1 = (EditText) findViewById(R.id.portOverrideEdit1);
		_chkPortSslOverride1 = (CheckBox) findViewById(R.id.portSslOverride1);
		_lblPortOverride2 = (TextView) findViewById(R.id.portOverrideLabel2);
		_editPortOverride2 = (EditText) findViewById(R.id.portOverrideEdit2);
		_chkPortSslOverride2 = (CheckBox) findViewById(R.id.portSslOverride2);

		// A stored type with no provider of its own is replaced by its compatible type when that
		// type has a provider, and this change is part of the baseline hash taken at the end of
		// onCreate.
		s = _row.type;
		CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(s);
		if (cpi == null)
		{
			CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
			Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
			if (mapTypeToCompatibleType != null)
			{
				s = mapTypeToCompatibleType.get(_row.type);
				if (s != null)
				{
					cpi = CameraFactory.getSingleton().getProvider(s);
					if (cpi != null)
						_row.type = s;
				}
			}
		}

		// Runs before spinnerCamType and spinnerUrlType are assigned, which is why
		// enableDisableUiForIpCamUrl checks spinnerCamType for null. A null cpi hides all URL and
		// IP/port fields.
		enableDisableUiForIpCamUrl(cpi, true);

		spinnerUrlType = (Spinner) findViewById(R.id.url_type);
		// Same work as spinnerUrlType_onItemSelected: the chosen root URL yields a sorted cam
		// instance list, and the row's cam instance is reselected, else position 0.
		spinnerUrlType.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String s = spinnerCamType.getSelectedItem().toString();
				CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(s);
				if (cpi == null)
				{
					CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
					Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
					s = mapTypeToCompatibleType.get(s);
					cpi = CameraFactory.getSingleton().getProvider(s);
				}
				String strRootUrl = getRootUrl(cpi);
				if (strRootUrl != null)
				{
					String[] cams = cpi.getSelectableCamInstances(EditCameraActivity.this, strRootUrl);
					Arrays.sort(cams);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditCameraActivity.this, android.R.layout.simple_spinner_item, cams);
					adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					spinnerCamInstance.setAdapter(adapter);

					int iSelected = 0;
					for (int i = 0; i < spinnerCamInstance.getCount(); i++)
					{
						if (spinnerCamInstance.getItemAtPosition(i).equals(_row.camInstance))
						{
							iSelected = i;
							break;
						}
					}

					spinnerCamInstance_setSelection(iSelected);
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
				// With no root URL chosen there are no cam instances, so the instance spinner is
				// emptied.
				spinnerCamInstance.setAdapter(null);
			}
		});

		editCamInstance = (EditText) findViewById(R.id.camInstance);
		editCamInstance.setText(_row.camInstance != null ? _row.camInstance : "");

		spinnerCamInstance = (Spinner) findViewById(R.id.cam_instance_type);
		spinnerCamInstance.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				spinnerCamInstance_onItemSelected(parent, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
				// Clearing the instance selection stops any running preview fetch and blanks the
				// image.
				stopPreview();
			}
		});

		_bIsWebCam = false;

		// Types that still have no provider fall back to the generic URL provider, so cpi is
		// non-null for the rest of onCreate.
		if (cpi == null)
		{
			_row.type = " Generic URL (e.g. http://x.com/image.jpg)";
			cpi = CameraFactory.getSingleton().getProvider(_row.type);
		}

		// IS_WEBCAM sets _bIsWebCam, which swaps the labels and hides Find and More.
		if (cpi.hasCapability(CameraCapability.IS_WEBCAM))
			_bIsWebCam = true;

		TextView tvActivityTitle = (TextView) findViewById(R.id.activityTitle);
		tvActivityTitle.setText(_bIsWebCam ? R.string.browse_camera_name : R.string.edit_camera_name);

		if (_bIsWebCam)
		{
			((TextView) findViewById(R.id.cam_category_label)).setText(R.string.edit_webcamera_category_label);
			((TextView) findViewById(R.id.cam_type_label)).setText(R.string.edit_webcamera_type_label);
			((TextView) findViewById(R.id.url_label)).setText(R.string.edit_webcamera_url_label);
			((TextView) findViewById(R.id.camInstance_label)).setText(R.string.edit_webcamera_cam_instance_label);
		}

		spinnerCamType = (Spinner) findViewById(R.id.cam_type);
		spinnerCamType.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				spinnerCamType_onItemSelected(parent, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
				TextView typeComments = (TextView) findViewById(R.id.typeCompatible);
				typeComments.setVisibility(View.GONE);
				typeComments = (TextView) findViewById(R.id.comments);
				typeComments.setVisibility(View.GONE);
			}
		});

		String strCategory = cpi.getCategory();
		// Webcam types list only webcam categories; other cameras list categories that include
		// compatible types.
		String[] ocameraCategories = _bIsWebCam ? CameraFactory.getSingleton().getCameraCategories(_bIsWebCam)
				: CameraFactory.getSingleton().getCompatibleCameraCategories();

		spinnerCamCategories = (Spinner) findViewById(R.id.cam_category);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ocameraCategories);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerCamCategories.setAdapter(adapter);

		// Preselect the provider's category, or the first category when it is not listed.
		int iSelected = 0;
		boolean bFound = false;
		for (int i = 0; i < spinnerCamCategories.getCount(); i++)
		{
			if (spinnerCamCategories.getItemAtPosition(i).equals(strCategory))
			{
				iSelected = i;
				bFound = true;
				break;
			}
		}
		if (!bFound)
			iSelected = 0;

		spinnerCamCategories.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				spinnerCamCategories_onItemSelected(parent, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Starts the cascade: category selection fills and selects the type, the type sets up the
		// fields and root URL list, and that fills the cam instance list.
		spinnerCamCategories_setSelection(iSelected);

		_btnFind = (Button) findViewById(R.id.btnFind);
		// Hidden for webcams; the chosen type comes back through onActivityResult under
		// RESULT_FIND_CAMERA_TYPE.
		_btnFind.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);
		_btnFind.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = FindCameraTypeActivity.createIntent(
						EditCameraActivity.this.getApplicationContext());

				startActivityForResult(intent, RESULT_FIND_CAMERA_TYPE);
			}
		});

		editUsername = (EditText) findViewById(R.id.username);
		editUsername.setText(_row.username);

		editPassword = (EditText) findViewById(R.id.password);
		editPassword.setText(_row.password);

		Button btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The row is synced first so the More screen edits current form values; it returns
				// the row through EditCameraMoreActivity._row, which onCreate reads.
				updateRowFromUi();
				Intent intent = EditCameraMoreActivity.createIntent(EditCameraActivity.this, _row);
				startActivity(intent);
			}
		});
		btnMore.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Cancel leaves without the unsaved-changes prompt that doBack shows.
				startLastActivity();	
				finish();
			}
		});

		Button btnTest = (Button) findViewById(R.id.btnTest);
		btnTest.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				Button btnTest = (Button) findViewById(R.id.btnTest);
				// Disabled until m_handler handles the result message, which prevents overlapping
				// tests.
				btnTest.setEnabled(false);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_scrollView.getWindowToken(), 0);

				// getCameraInterface also refreshes _row from the form, so the test uses what is
				// on screen, not what is saved.
				final CameraInterface camera = getCameraInterface();

				
				// A pending 2FA code goes only to the background-method camera and is used once.
				if (EditCameraActivity.this._strNext2faCode != null)
				{
					camera.set2faCode(EditCameraActivity.this._strNext2faCode);
					EditCameraActivity.this._strNext2faCode = null;
				}

				// separate camera interface for the foreground bitmap test
				final CameraInterface cameraForeground = getCameraInterface();

				Ptr<String> pstrHost = new Ptr<String>();
				Ptr<Integer> piPort = new Ptr<Integer>();
				Ptr<Boolean> pbIsHttps = new Ptr<Boolean>();
				// The progress text shows the target as host:port, or just the host part for P2P
				// cameras, whose host field holds a device ID.
				WebCamUtils.getHostAndPortFromUrl(camera.getUrlRoot(), camera.getProvider().getDefaultPort(), pstrHost, piPort,
						pbIsHttps);
				String strHostPort = pstrHost.get();
				if (camera.getProvider().getProtocol() != CameraProviderInterface.PROTOCOL.P2P)
					strHostPort = strHostPort + ":" + piPort.get();
				Resources res = getResources();
				String strTitle = res.getString(R.string.testing_title);
				String strDescr = res.getString(R.string.testing_descr, strHostPort);
				_pd = ProgressDialog.show(EditCameraActivity.this, strTitle, strDescr, true, false);
				
				// Runs on the single test thread; iTextResult starts as the generic failure text
				// and objResult as null, and both are overwritten only by the branches below.
				m_executorTest.submit(new Runnable()
				{
					@Override
					public void run()
					{
						Object objResult = null;
						int iTextResult = R.string.alert_test_failed;
						boolean bHasNetwork = NetworkUtils.hasNetwork(EditCameraActivity.this, true);
						if (!bHasNetwork)
							iTextResult = R.string.alert_determine_type_no_network;
						else
						{
							// The socket check is skipped for IS_WEBCAM, for P2P, and for
							// HAS_WAKE_ON_LAN when wake-on-LAN is enabled. Only the remaining
							// types get a plain host/port connect test first.
							boolean bCanConnect = camera.getProvider().hasCapability(CameraCapability.IS_WEBCAM)
									|| camera.getProvider().getProtocol() == CameraProviderInterface.PROTOCOL.P2P
									|| (camera.getProvider().hasCapability(CameraCapability.HAS_WAKE_ON_LAN) && camera.getWakeOnLanInfo()._bEnabled)
									|| WebCamUtils.canConnectToHostPort(pstrHost.get(), piPort.get(), false, camera.getTestCameraType());
							// When the socket check fails, the last recorded URL response tells
							// SSL failures and unknown host names (reported with the host name)
							// apart from a plain connection failure.
							if (!bCanConnect)
							{
								if (WebCamUtils.getLastUrlResponse().getStatusCode() == WebCamUtils.CUSTOM_HTTP_STATUS_CODE_SSL_ERROR)
									iTextResult = R.string.alert_determine_type_ssl_error;
								else if (WebCamUtils.getLastUrlResponse().getStatusCode() == WebCamUtils.CUSTOM_HTTP_STATUS_CODE_UNKNOWN_HOSTNAME)
								{
									iTextResult = R.string.alert_determine_type_unknown_hostname;
									objResult = pstrHost.get();
								}
								else
									iTextResult = R.string.alert_determine_type_no_conn;
							}
							else
							{
								try
								{
									// Resets the shared last-response record and clears host info
									// and digest authentication caches before fetching, so the
									// status read afterwards and any authentication come from this
									// test alone.
									WebCamUtils.UrlResponse response = WebCamUtils.setUrlResponse(null, -1, -2, -1, null);
									HostInfo.clear();
									DigestAuthUtils.clearDigestCache();
									// The cache directory File is captured before the fetch; a
									// different File object afterwards is reported as a storage
									// write failure when no bitmap came back.
									File fileSdCardCacheDir = H264Utils.getCacheBitmapDirectoryFile();
									// Fetches a 320x240 image by the background method; when the
									// provider's background and foreground methods differ, the
									// first camera is disconnected and the second instance fetches
									// by the foreground method, and only that second result
									// counts.
									Bitmap bitmap = camera.getBitmap(320, 240, false);
									if (bitmap != null && camera.isBackgroundForegroundBitmapMethodsDifferent())
									{
										CameraUtils.disconnect(camera, true, true);
										bitmap = cameraForeground.getBitmap(320, 240, true);
									}
									if (bitmap != null)
									{
										// A successful image gets the row's image options and is
										// cached under the root URL, so the preview can reuse it.
										bitmap = CameraUtils.performImageOptions(camera, bitmap);
										LastBitmapCache.setBitmap(camera.getUrlRoot(), bitmap);
										objResult = bitmap;
										iTextResult = R.string.alert_test_succeeded;
									}
									else
									{
										// Without a bitmap the status decides the text: 401 means
										// bad credentials, and the custom codes map to their
										// messages, with the media port from HostInfo as the
										// format argument for the port and 2FA cases.
										int iStatus = response.getStatusCode();
										if (iStatus == 401)
											iTextResult = R.string.alert_test_invalid_username_password;
										else if (iStatus == WebCamUtils.CUSTOM_HTTP_STATUS_CODE_REDIRECT_SERVICE_FAILED)
											iTextResult = R.string.alert_test_http_redirect_failed;
										else if (iStatus == WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED)
											iTextResult = R.string.alert_test_device_conn_maxed;
										else if (iStatus == WebCamUtils.CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE)
										{
											iTextResult = R.string.alert_test_video_port_not_available;
											objResult = Integer.toString(HostInfo.getHostInfo(_row.url, camera.getClass())._iMediaPort); 
										}
										else if (iStatus == WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE)
										{
											iTextResult = R.string.alert_test_rtsp_port_not_available;
											objResult = Integer.toString(HostInfo.getHostInfo(_row.url, camera.getClass())._iMediaPort); 
										}
										else if (iStatus == WebCamUtils.CUSTOM_HTTP_STATUS_CODE_NEED_OTP_CODE)
										{
											iTextResult = R.string.test_camera_enter_2fa_code;
											objResult = Integer.toString(HostInfo.getHostInfo(_row.url, camera.getClass())._iMediaPort); 
										}
										else if (H264Utils.getCacheBitmapDirectoryFile() != fileSdCardCacheDir)
											iTextResult = R.string.alert_test_sdcard_write_failed;
									}
								}
								catch (OutOfMemoryError ex)
								{
									// Out of memory drops all cached bitmaps and requests a GC;
									// the user sees a toast and the result stays the generic
									// failure.
									LastBitmapCache.clearCache();
									System.gc();
		
									final String strMsg = getString(R.string.error_msg, ex.toString());
									runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											Toast toast = Toast.makeText(EditCameraActivity.this, 
													R.string.out_of_memory,
													Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}
									});
								}
								catch (Exception ex)
								{
									Log.e(TAG, "test exception", ex);
								}
								finally
								{
									// Both camera instances are disconnected, logged out and
									// discarded whatever the outcome, including exceptions.
									CameraUtils.disconnect(camera, true, true);
									CameraUtils.logout(camera);
									CameraUtils.discard(camera);
									
									CameraUtils.disconnect(cameraForeground, true, true);
									CameraUtils.logout(cameraForeground);
									CameraUtils.discard(cameraForeground);
								}
							}
						}

						// The result is posted on every path, including no network, so the handler
						// always dismisses the dialog and re-enables Test.
						Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, objResult);
						msg.arg1 = iTextResult;
						m_handler.sendMessage(msg);
					}
				});
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// updateRowFromUi returns the resolved provider used for the saved preferences.
				final CameraProviderInterface cpi = updateRowFromUi();

				boolean bIpVisible = editIp.getVisibility() == View.VISIBLE;
				boolean bPortVisible = editPort.getVisibility() == View.VISIBLE;
				// No warning when the IP or port field is hidden, the IP is private, or the port
				// and every visible override are filled. Example: public IP, port 8080, first
				// override shown but empty gives false, so the warning dialog appears.
				boolean bIsPrivateIP = !bIpVisible
						|| !bPortVisible
						|| NetworkUtils.isPrivateIP(editIp.getText().toString().trim())
						|| (!StringUtils.isEmpty(editPort.getText().toString().trim())
								&& (_layoutPortOverrides.getVisibility() != View.VISIBLE
										|| _editPortOverride1.getVisibility() != View.VISIBLE
										|| (!StringUtils.isEmpty(_editPortOverride1.getText().toString().trim())
													&& (_editPortOverride2.getVisibility() != View.VISIBLE
															|| !StringUtils.isEmpty(_editPortOverride2.getText().toString().trim()))))); 

				if (bIsPrivateIP)
					internalDoSave(cpi);
				else
				{
					// The warning can be accepted to save anyway or cancelled to keep editing.
					AlertDialog.Builder builder = new AlertDialog.Builder(EditCameraActivity.this);
					AlertDialog dialog = builder
							.setTitle(R.string.edit_camera_tip_portoverride_title)
							.setMessage(R.string.edit_camera_tip_portoverride)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									internalDoSave(cpi);
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									/* nothing to do */
								}
							})
							.create();
					dialog.show();
				}
				
			}
		});

		// Help text comes from a raw resource; on an IOException the fallback message stays.
		TextView help = (TextView) findViewById(R.id.help_content);
		String strHelp = "\ncould not load help";
		try
		{
			strHelp = ResourceUtils.readAsStringFromInputStream(getResources()
					.openRawResource(R.raw.edit_camera_help));
		}
		catch (IOException e)
		{ /* ignore */}
		help.setText(strHelp);

		if (!Settings.isFireTv())
			Linkify.addLinks(help, Linkify.WEB_URLS);
		
		// Skipped when the baseline was already taken from the intent's row after a More round
		// trip; taking it here includes the type normalisation done above.
		if (_initialRowHash == 0)
			_initialRowHash = _row.hashCode();
	}

	/**
	 * A row with _id <= 0 is new and gets ordinal max + 1 to sort last; _bWasAdded lets
	 * startLastActivity select or scroll to it. Existing rows are updated in place.
	 */
	void internalDoSave(CameraProviderInterface cpi)
	{
		WebCamCamerasDb db = new WebCamCamerasDb(EditCameraActivity.this);
		db.open();
		if (_row._id <= 0)
		{
			_row.ordinal = db.getMaxOrdinal() + 1;
			db.createRow(_row);
			_bWasAdded = true;
		}
		else
			db.updateRow(_row);
		db.close();

		// save most recently used values
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		// Remembers the most recent type, URL and credentials in the "SharedPrefs" file, keeping
		// webcam type and URL apart from IP camera ones.
		Settings settings = Settings.createFromSharedPreferences(prefs);
		if (cpi.hasCapability(CameraCapability.IS_WEBCAM))
		{
			settings.setTypeWebCam(_row.type);
			settings.setUrlWebCam(_row.url);
		}
		else
		{
			settings.setType(_row.type);
			// With SELECTABLE_ROOT_URL the URL comes from a fixed list, so it is not remembered as the
			// last typed URL.
			if (!cpi.hasCapability(CameraCapability.SELECTABLE_ROOT_URL))
				settings.setUrl(_row.url);
		}
		// With NO_USER_PASS the username layout is hidden and the credentials are null, so the
		// last saved ones are left alone.
		if (!cpi.hasCapability(CameraCapability.NO_USER_PASS))
		{
			settings.setUsername(_row.username);
			settings.setPassword(_row.password);
		}
		// Port overrides and wake-on-LAN settings are remembered for every type.
		settings.setPortOverrides(_row.portOverrides);
		settings.setWakeOnLanInfo(_row.wakeOnLan.toString());
		settings.saveToSharedPreferences(prefs);
		
		// Navigation happens only after both the database and preferences are written.
		startLastActivity();
		finish();
	}

	/**
	 * Besides setSelection, when Settings.isFireTv() is true this posts a direct call to the item
	 * handler, so the cascade runs even if the spinner fires no listener; the handler can then run
	 * from both the listener and the posted call.
	 */
	void spinnerCamCategories_setSelection(final int iSelected)
	{
		spinnerCamCategories.setSelection(iSelected);

		if (Settings.isFireTv())
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					long id = spinnerCamCategories.getItemIdAtPosition(iSelected);
					spinnerCamCategories_onItemSelected(null, null, iSelected, id);
				}
			});
		}
	}
	
	/**
	 * Fills the type spinner with the category's makes and models and selects the first item that
	 * _row.type ends with, else position 0; suffix matching lets a stored type with extra leading
	 * characters still match.
	 */
	void spinnerCamCategories_onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		String strCategory = spinnerCamCategories.getSelectedItem().toString();
		String[] ocameraMakeModels = CameraFactory.getSingleton().getCompatibleCategoryMakeModels(strCategory);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditCameraActivity.this, android.R.layout.simple_spinner_item,
				ocameraMakeModels);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerCamType.setAdapter(adapter);

		int iSelected = 0;
		for (int i = 0; i < spinnerCamType.getCount(); i++)
		{
			if (_row.type != null && _row.type.endsWith((String) spinnerCamType.getItemAtPosition(i)))
			{
				iSelected = i;
				break;
			}
		}

		spinnerCamType_setSelection(iSelected);
	}
	
	void spinnerCamType_setSelection(final int iSelected)
	{
		spinnerCamType.setSelection(iSelected);

		if (Settings.isFireTv())
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					long id = spinnerCamType.getItemIdAtPosition(iSelected);
					spinnerCamType_onItemSelected(null, null, iSelected, id);
				}
			});
		}
	}
	
	/**
	 * Resolves the provider for the selected type; when only a compatible type has one, the label
	 * text is built in url and shown in the compatibility line, otherwise that line is hidden.
	 */
	public void spinnerCamType_onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		String url = null;
		String s = spinnerCamType.getSelectedItem().toString();
		CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(s);
		if (cpi == null)
		{
			CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
			Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
			s = mapTypeToCompatibleType.get(s);
			cpi = CameraFactory.getSingleton().getProvider(s);
			
			url = "Compatible with '" + s.trim() + "'";
		}

		TextView typeComments = (TextView) findViewById(R.id.typeCompatible);
		typeComments.setVisibility(url != null ? View.VISIBLE : View.GONE);
		if (url != null)
			typeComments.setText(url);

		// The provider's comment, if any, is shown below the type.
		boolean bHasComments = false;
		if (cpi != null && cpi.getComment() != null)
			bHasComments = true;

		typeComments = (TextView) findViewById(R.id.comments);
		typeComments.setVisibility(bHasComments ? View.VISIBLE : View.GONE);
		if (bHasComments)
		{
			typeComments.setText(cpi.getComment());

			if (!Settings.isFireTv())
				Linkify.addLinks(typeComments, Linkify.WEB_URLS);
		}

		// NO_USER_PASS hides the credentials block, and updateRowFromUi then stores null username
		// and password.
		boolean bNoUserPass = cpi.hasCapability(CameraCapability.NO_USER_PASS);
		((ViewGroup) findViewById(R.id.usernameLayout)).setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);

		// SELECTABLE_ROOT_URL replaces the host/port fields with a list of root URLs. Selecting one
		// fills the cam instance spinner.
		if (cpi.hasCapability(CameraCapability.SELECTABLE_ROOT_URL))
		{
			enableDisableUiForIpCamUrl(cpi, false);
			spinnerUrlType.setVisibility(View.VISIBLE);

			// Root URLs are sorted and the row's URL is reselected, else position 0; selecting
			// fills the cam instance list.
			String[] selectableRootUrls = cpi.getSelectableRootUrls(this);
			Arrays.sort(selectableRootUrls);
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, selectableRootUrls);
			adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinnerUrlType.setAdapter(adapter2);

			int iSelected = 0;
			for (int i = 0; i < spinnerUrlType.getCount(); i++)
			{
				if (spinnerUrlType.getItemAtPosition(i).equals(_row.url))
				{
					iSelected = i;
					break;
				}
			}
			spinnerUrlType_setSelection(iSelected);
		}
		else
		{
			// leaving root url selection: restore the last used url from SharedPrefs
			if (spinnerUrlType.getVisibility() == View.VISIBLE)
			{
				// A visible URL list means the previous type used root URL selection, so the URL
				// and cam instance it set are replaced by the last saved URL and instance "1".
				SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
				Settings settings = Settings.createFromSharedPreferences(prefs);
				_row.url = settings._strUrl;
				viewUrl.setText(_row.url);
				editCamInstance.setText("1");
			}

			enableDisableUiForIpCamUrl(cpi, true);
			spinnerUrlType.setVisibility(View.GONE);
		}

		// HAS_MULTIPLE_CAMS shows a cam instance field; SELECTABLE_CAM_INSTANCE makes it a spinner instead of
		// free text.
		boolean bHasCamInstance = cpi.hasCapability(CameraCapability.HAS_MULTIPLE_CAMS);
		// Visibility is read before it changes, so the instance text is cleared only when a
		// visible field is being hidden.
		boolean bCamInstanceVisible = editCamInstance.getVisibility() == View.VISIBLE;
		if (bHasCamInstance)
		{
			((TextView) findViewById(R.id.camInstance_label)).setVisibility(View.VISIBLE);
			if (cpi.hasCapability(CameraCapability.SELECTABLE_CAM_INSTANCE))
			{
				editCamInstance.setVisibility(View.GONE);
				spinnerCamInstance.setVisibility(View.VISIBLE);
			}
			else
			{
				editCamInstance.setVisibility(View.VISIBLE);
				spinnerCamInstance.setVisibility(View.GONE);
				
			}
		}
		else
		{
			((TextView) findViewById(R.id.camInstance_label)).setVisibility(View.GONE);
			editCamInstance.setVisibility(View.GONE);
			spinnerCamInstance.setVisibility(View.GONE);
			if (bCamInstanceVisible)
				editCamInstance.setText("");
			
		}

		// clear 2fa code
		_strNext2faCode = null;
		
		// For NO_USER_PASS types Test and help are hidden and the preview shows instead, with a
		// one-time tip about flinging it.
		Button btnTest = (Button) findViewById(R.id.btnTest);
		btnTest.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);

		TextView help = (TextView) findViewById(R.id.help_content);
		help.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);

		imagePreview.setVisibility(bNoUserPass ? View.VISIBLE : View.GONE);
		if (bNoUserPass && !g_spinnerChangeTipShown)
		{
			g_spinnerChangeTipShown = true;
			Toast toast = Toast.makeText(this, R.string.toast_preview_fling, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
		// More is hidden for webcams, matching the setup in onCreate.
		Button btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);
	}

	/**
	 * Same posted-call pattern as spinnerCamCategories_setSelection.
	 */
	void spinnerCamInstance_setSelection(final int iSelected)
	{
		spinnerCamInstance.setSelection(iSelected);

		if (Settings.isFireTv())
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					long id = spinnerCamInstance.getItemIdAtPosition(iSelected);
					spinnerCamInstance_onItemSelected(null, null, iSelected, id);
				}
			});
		}
	}

	public void spinnerCamInstance_onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// For webcams the name follows the selected instance when the row is new or the instance
		// changed, and is selected so typing replaces it.
		if (_bIsWebCam && (_row._id <= 0 || !spinnerCamInstance.getSelectedItem().toString().equals(_row.camInstance)))
		{
			viewName.setText(spinnerCamInstance.getSelectedItem().toString());
			viewName.selectAll();
		}
		// Stops the previous fetch before a new camera is built, so ImageLoader does not post an
		// image for the old selection.
		stopPreview();

		CameraInterface camera = getCameraInterface();
		// A cached image for the root URL is shown at once without fetching; otherwise a loading
		// image shows and the camera goes to ImageLoader, which disposes of it after the fetch.
		Bitmap bitmap = LastBitmapCache.getLastBitmap(camera.getUrlRoot());
		if (bitmap != null)
		{
			imagePreview.setImageBitmap(bitmap);
		}
		else
		{
			imagePreview.setImageBitmap(LastBitmapCache.getBitmapLoading(getResources()));
			m_currThread.setCamera(camera);
		}
	}
	
	/**
	 * Same posted-call pattern as spinnerCamCategories_setSelection.
	 */
	void spinnerUrlType_setSelection(final int iSelected)
	{
		spinnerUrlType.setSelection(iSelected);

		if (Settings.isFireTv())
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					long id = spinnerUrlType.getItemIdAtPosition(iSelected);
					spinnerUrlType_onItemSelected(null, null, iSelected, id);
				}
			});
		}
	}
	
	/**
	 * Refills the cam instance spinner for the chosen root URL and reselects the row's instance,
	 * else position 0; nothing changes when no root URL is available.
	 */
	public void spinnerUrlType_onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id)
	{
		String s = spinnerCamType.getSelectedItem().toString();
		CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(s);
		if (cpi == null)
		{
			CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
			Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
			s = mapTypeToCompatibleType.get(s);
			cpi = CameraFactory.getSingleton().getProvider(s);
		}
		String strRootUrl = getRootUrl(cpi);
		if (strRootUrl != null)
		{
			String[] cams = cpi.getSelectableCamInstances(this, strRootUrl);
			Arrays.sort(cams);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditCameraActivity.this, android.R.layout.simple_spinner_item, cams);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinnerCamInstance.setAdapter(adapter);

			int iSelected = 0;
			for (int i = 0; i < spinnerCamInstance.getCount(); i++)
			{
				if (spinnerCamInstance.getItemAtPosition(i).equals(_row.camInstance))
				{
					iSelected = i;
					break;
				}
			}

			spinnerCamInstance_setSelection(iSelected);
		}
	}

	/**
	 * Copies the form into _row and returns the provider. An unknown type is stored as its
	 * compatible type, the URL comes from getRootUrl, which may rebuild the URL field from IP and
	 * port, and hidden credential fields give null.
	 */
	CameraProviderInterface updateRowFromUi()
	{
		_row.name = CameraRow.filterName(viewName.getText() != null ? viewName.getText().toString() : "");
		_row.type = spinnerCamType.getSelectedItem().toString();
		CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(_row.type);
		if (cpi == null)
		{
			CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
			Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
			_row.type = mapTypeToCompatibleType.get(_row.type);
			cpi = CameraFactory.getSingleton().getProvider(_row.type);
		}
		_row.url = getRootUrl(cpi);
		_row.camInstance = getCamInstance(cpi);

		boolean bCredentialsVisible = findViewById(R.id.usernameLayout).getVisibility() == View.VISIBLE;
		_row.username = bCredentialsVisible && editUsername.getVisibility() == View.VISIBLE ? editUsername.getText().toString().trim() : null;
		_row.password = bCredentialsVisible && editPassword.getVisibility() == View.VISIBLE ? editPassword.getText().toString().trim() : null;

		// A row without an enabled flag is stored as enabled.
		_row.enabled = _row.enabled != null ? _row.enabled : Boolean.TRUE.toString();

		if (cpi.getPortOverrideCount() > 0)
		{
			// Overrides are keyed by the visible label text and stored through
			// WebCamUtils.getSavePort, which folds in the SSL box; a result of 0 is stored as an
			// empty string.
			HashMap<String, String> mapPortOverrides = _row.getPortOverrideMap();

			if (_editPortOverride1.getVisibility() == View.VISIBLE)
			{
				int iPort = StringUtils.toint(_editPortOverride1.getText().toString());
				iPort = WebCamUtils.getSavePort(iPort, _chkPortSslOverride1.isChecked());
				String strPort = iPort != 0 ? StringUtils.toString(iPort) : "";
				mapPortOverrides.put(_lblPortOverride1.getText().toString(), strPort);
			}
			if (_editPortOverride2.getVisibility() == View.VISIBLE)
			{
				int iPort = StringUtils.toint(_editPortOverride2.getText().toString());
				iPort = WebCamUtils.getSavePort(iPort, _chkPortSslOverride2.isChecked());
				String strPort = iPort != 0 ? StringUtils.toString(iPort) : "";
				mapPortOverrides.put(_lblPortOverride2.getText().toString(), strPort);
			}

			_row.setPortOverrideMap(mapPortOverrides);
		}
		return cpi;
	}

	/**
	 * Every call refreshes _row from the form first. If the type has no factory camera, its
	 * compatible type is tried; the result can still be null.
	 */
	CameraInterface getCameraInterface()
	{
		updateRowFromUi();
		CameraInterface camera = CameraFactory.getSingleton().createCamera(this, _row.type, _row.url, _row.username, _row.password, _row.camInstance);
		if (camera == null)
		{
			CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
			Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
			String strCompatibleType = mapTypeToCompatibleType.get(_row.type);
			if (strCompatibleType != null)
			{
				camera = CameraFactory.getSingleton().createCamera(this, strCompatibleType, _row.url, _row.username, _row.password, _row.camInstance);
			}
		}

		if (camera != null)
		{
			// Applies the row's options, port overrides and wake-on-LAN settings, and an initial
			// scale of 1, 1, before anything fetches.
			camera.setBitOptions(_row.bitOptions);
			camera.setPortOverrides(_row.getPortOverrideMap());
			camera.setWakeOnLanInfo(_row.wakeOnLan);
			
			camera.getScaleState().setInitialScaleDown(1, 1);
		}

		return camera;
	}

	/**
	 * Request code for FindCameraTypeActivity.
	 */
	static final int RESULT_FIND_CAMERA_TYPE = 1;
	boolean _bWasAdded;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed searches leave the form unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == RESULT_FIND_CAMERA_TYPE)
		{
			String newType = data.getStringExtra("addType");
			if (newType != null)
			{
				CameraProviderInterface cpi = CameraFactory.getSingleton().getProvider(newType);
				if (cpi != null)
				{
					// The found type is written to _row first, because the category and type
					// cascade selects types by suffix match against _row.type.
					_row.type = newType;
					String strCategory = cpi.getCategory();
					int iSelected = 0;
					boolean bFound = false;
					for (int i = 0; i < spinnerCamCategories.getCount(); i++)
					{
						if (spinnerCamCategories.getItemAtPosition(i).equals(strCategory))
						{
							iSelected = i;
							bFound = true;
							break;
						}
					}
					if (!bFound)
						iSelected = 0;

					// A different category triggers the cascade, which selects the new type by
					// itself, so the method returns; otherwise the type is selected directly in
					// the current list.
					if (spinnerCamCategories.getSelectedItemPosition() != iSelected)
					{
						spinnerCamCategories_setSelection(iSelected);
						return;
					}

					iSelected = 0;
					for (int i = 0; i < spinnerCamType.getCount(); i++)
					{
						if (_row.type != null && _row.type.endsWith((String) spinnerCamType.getItemAtPosition(i)))
						{
							iSelected = i;
							break;
						}
					}
					spinnerCamType_setSelection(iSelected);
				}
			}
		}
	}

	/**
	 * Interrupts ImageLoader, which wakes it from its sleep or, during a fetch, stops that result
	 * from being posted; the preview is then blanked.
	 */
	void stopPreview()
	{
		if (m_currThread != null)
		{
			try
			{
				m_currThread.interrupt();
			}
			catch (Exception ex)
			{
				// nothing to do
			}
		}
		imagePreview.setImageBitmap(null);
	}

	/**
	 * One long-lived worker fed through setCamera: it takes the pending camera, fetches and caches
	 * an image, posts it, disposes the camera, and sleeps until the next interrupt.
	 */
	public class ImageLoader extends Thread
	{
		/**
		 * Pending camera; setCamera replaces any camera not yet taken, so only the latest
		 * selection is fetched.
		 */
		volatile CameraInterface _camera;

		/**
		 * Storing before interrupting lets the woken thread find the camera on its next loop.
		 */
		void setCamera(CameraInterface camera)
		{
			_camera = camera;
			interrupt();
		}

		@Override
		public void run()
		{
			// Ends once the activity is finishing; while idle it notices this only after an
			// interrupt, such as the one from stopPreview in onStop.
			while (!isFinishing())
			{
				final CameraInterface camera;
				if (_camera != null)
				{
					camera = _camera;
					// Clearing the slot lets the post check below tell whether a newer camera
					// arrived during the fetch.
					_camera = null;
				}
				else
				{
					try
					{
						// Sleeps until interrupted; the interrupt flag is cleared and the loop
						// rechecks for a camera.
						Thread.sleep(Long.MAX_VALUE);
					}
					catch (InterruptedException e)
					{
						Thread.interrupted();
					}
					continue;
				}

				try
				{
					Bitmap bitmap = camera.getBitmap(320, 240, false);
					if (bitmap != null)
					{
						// Before caching, entries older than 2 * 60 * 1000 = 120000 ms are pruned.
						LastBitmapCache.pruneSizeAndOldMillis(2 * 60 * (long) 1000);

						// deinterlace only if the aspect ratio indicates interlacing and the
						// bitmap is not the already cached one.
						if (bitmap.getHeight() * 2 >= bitmap.getWidth()
						|| bitmap == LastBitmapCache.getLastBitmap(camera.getUrlRoot()))
						{
							/* nothing to do */
						}
						// scale down instead of up when width is greater than 640.
						else if (bitmap.getWidth() <= 640)
							bitmap = WebCamUtils.deinterlaceByScalingUpVertically(bitmap, true);
						else
							bitmap = WebCamUtils.deinterlaceByScalingDownHorizontally(bitmap, true);
						
						LastBitmapCache.setBitmap(camera.getUrlRoot(), bitmap);
					}
					
					if (isFinishing())
						break;

					// Posts only if no newer camera is waiting and no stop interrupted this fetch,
					// so a stale image never replaces the current selection.
					if (_camera == null && !Thread.currentThread().isInterrupted())
					{
						Message msg = m_handler.obtainMessage(HANDLER_PREVIEW_DONE, bitmap);
						m_handler.sendMessage(msg);
					}
				}
				catch (OutOfMemoryError oom)
				{
					// Same out-of-memory handling as the Test task: drop the bitmap cache, request
					// a GC and show a toast.
					LastBitmapCache.clearCache();
					System.gc();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Toast toast = Toast.makeText(EditCameraActivity.this, 
									R.string.out_of_memory,
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				}
				catch (Exception ex)
				{
					Log.e(TAG, "image loader", ex);
	
					// Other errors are logged and shown as a toast, and the loop continues with
					// the next camera.
					final String strMsg = getString(R.string.error_msg, ex.toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Toast toast = Toast.makeText(EditCameraActivity.this, 
									strMsg,
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				}
				finally
				{
					// The camera is disposed whatever the outcome, since it is created per
					// selection.
					CameraUtils.disconnect(camera, true, true);
					CameraUtils.logout(camera);
					CameraUtils.discard(camera);

					// Clears any interrupt raised during the fetch, so it is handled here rather
					// than by the next sleep.
					if (Thread.interrupted())
					{
						/* nothing to do */
					}
				}
			}
			Log.d(TAG, "image loader exiting");
		}
	}

	@Override
	protected boolean doBack()
	{
		// Compares the refreshed row with the baseline; only an unchanged, already saved row (_id
		// > 0) leaves without asking, so new rows always get the discard prompt.
		updateRowFromUi();
		if (_row.hashCode() == _initialRowHash && (_row._id > 0))
		{
			startLastActivity();
			finish();
			return true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(EditCameraActivity.this);
		AlertDialog dialog = builder
				.setTitle(R.string.discard_changes_title)
				.setMessage(R.string.discard_changes_desc)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						startLastActivity();
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						/* nothing to do */
					}
				})
				.create();
		dialog.show();

		return true;
	}

	/**
	 * Returns null when the root URL list has no selection. Otherwise, for non-generic types, the
	 * URL field is first rebuilt from the IP and port fields, then normalised by fixUrlRoot.
	 */
	public String getRootUrl(CameraProviderInterface cpi)
	{
		String strRootUrl = null;
		// SELECTABLE_ROOT_URL takes the URL from the list; the other types rebuild it from the IP/port
		// fields (except generic URLs) and then normalise it.
		if (cpi.hasCapability(CameraCapability.SELECTABLE_ROOT_URL))
			strRootUrl = spinnerUrlType.getSelectedItem() != null ? spinnerUrlType.getSelectedItem().toString() : null;
		else
		{
			if (!CameraUtils.isGenericUrl(_row.type))
				setViewUrlFromPartsIfNeeded(cpi);
			
			strRootUrl = CameraUtils.fixUrlRoot(viewUrl.getText().toString().trim());
		}

		return strRootUrl;
	}

	/**
	 * The spinner selection, or null if none, for SELECTABLE_CAM_INSTANCE types; otherwise the
	 * free text, which may be empty.
	 */
	public String getCamInstance(CameraProviderInterface cpi)
	{
		String strCamInstance = cpi.hasCapability(CameraCapability.SELECTABLE_CAM_INSTANCE) ? (
				spinnerCamInstance.getSelectedItem() != null ? spinnerCamInstance.getSelectedItem().toString() : null)
							: editCamInstance.getText().toString();
		return strCamInstance;
	}

	/**
	 * Keeps Wi-Fi and a bright screen on while visible, released in onStop. A new executor is
	 * needed on each start because onStop shuts the previous one down.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		Context context = this.getApplicationContext();
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		_wifiLock = wm.createWifiLock("wifilock");
		_wifiLock.acquire();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getSimpleName());
		_wl.acquire();
		
		m_executorTest = Executors.newSingleThreadExecutor();
	}

	/**
	 * shutdownNow interrupts a running test, and its result message can still be posted
	 * afterwards. The preview stops and the bitmap cache is emptied so nothing is kept while the
	 * activity is hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (m_executorTest != null)
			m_executorTest.shutdownNow();

		if (_pd != null)
		{
			_pd.dismiss();
			_pd = null;
		}

		stopPreview();
		LastBitmapCache.clearCache();
		if (_wifiLock != null)
		{
			_wifiLock.release();
			_wifiLock = null;
		}
		if (_wl != null)
			_wl.release();
	}

	/**
	 * Drops pending messages and posted runnables so none touch views after destroy.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		m_handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Three exits: return to the caller, marking the last row when one was added; open
	 * CamerasActivity selecting the new row id or -1; or, for browser-added cameras, open
	 * WebCamViewerActivity with forceAppPassword set.
	 */
	void startLastActivity()
	{
		if (bReturnToLastActivity)
		{
			if (_bWasAdded)
				CamerasActivity.setLastPositionAsLastRow();			
		}
		else if (!bAddFromBrowser)
		{
			int iSelectId = _bWasAdded ? _row._id : -1;
			Intent intent = CamerasActivity.getActivityIntent(this, iSelectId);
			startActivity(intent);
		}
		else
		{
			if (_bWasAdded)
				CamerasActivity.setLastPositionAsLastRow();			

			Intent intent = new Intent(this, WebCamViewerActivity.class);
			intent.putExtra("forceAppPassword", true);
			startActivity(intent);
		}
	}

	/**
	 * P2P cameras take a device ID in the IP field, so they get a different hint.
	 */
	void setIpHint(CameraProviderInterface cpi)
	{
		String strHint;
		switch (cpi.getProtocol())
		{
		default:
			strHint = getString(R.string.edit_ipcamera_ip_hint);
			break;
		case P2P:
			strHint = getString(R.string.edit_ipcamera_p2p_id_hint);
			break;
		}
		editIp.setHint(strHint);
	}

	/**
	 * Providers without a port label or a positive default port get "443" or "80" according to the
	 * SSL box; others show their default port as the hint.
	 */
	void setPortHint(CameraProviderInterface cpi)
	{
		String strHint;
		if (cpi.getPortLabel() == null || cpi.getDefaultPort() <= 0)
			strHint = _chkPortSsl.isChecked() ? "443" : "80";
		else
			strHint = Integer.toString(cpi.getDefaultPort());
		editPort.setHint(strHint);
	}
	
	void setViewUrlFromPartsIfNeeded(CameraProviderInterface cpi)
	{
		if (editIp.getVisibility() == View.VISIBLE)
		{
			String protocol = editPort.getVisibility() != View.GONE && _chkPortSsl.isChecked() ? "https" : "http";
			
			String host = editIp.getText().toString().trim();
			// A full URL typed into the IP field is reduced to its host, and an explicit port in
			// it is copied into the port field; if parsing fails the text is used unchanged.
			if (host.startsWith("http"))
			{
				try
				{
					URL u = new URL(host);
					host = u.getHost();
					if (host == null || host.length() <= 0)
						host = editIp.getText().toString().trim();
					else
					{
						try
						{
							int port = u.getPort();
							if (port > 0)
								editPort.setText(Integer.toString(port));
						}
						catch (Exception ex)
						{ /* ignore */}
					}
				}
				catch (Exception ex)
				{ /* ignore */}
			}
			// IPv6 hosts get brackets here; enableDisableUiForIpCamUrl strips them again when
			// filling the IP field.
			host = WebCamUtils.addIpv6BracketsIfNeeded(host);

			String port = editPort.getText().toString().trim();
			String url = protocol + "://" + host;
			if (port != null && port.trim().length() > 0)
			{
				int iPort = StringUtils.toint(port.trim(), cpi.getDefaultPort());
				// The port is appended only when it is positive and differs from the provider's
				// default port.
				if (iPort > 0 && iPort != cpi.getDefaultPort())
					url += ":" + port.trim();
			}
			
			viewUrl.setText(url);
		}
	}
	
	/**
	 * With a null provider or bEnable false, all URL and IP/port fields are hidden except the URL
	 * label. Otherwise the URL is first rebuilt from the current IP and port, so the text typed
	 * under the previous type carries over.
	 */
	void enableDisableUiForIpCamUrl(CameraProviderInterface cpi, boolean bEnable)
	{
		if (cpi == null || !bEnable)
		{
			((TextView) findViewById(R.id.url_label)).setVisibility(View.VISIBLE);
			viewUrl.setVisibility(View.GONE);
			labelIp.setVisibility(View.GONE);
			editIp.setVisibility(View.GONE);
			labelPort.setVisibility(View.GONE);
			editPort.setVisibility(View.GONE);
			_chkPortSsl.setVisibility(View.GONE);
			_layoutPortOverrides.setVisibility(View.GONE);
			
			return;
		}

		setViewUrlFromPartsIfNeeded(cpi);
		switch (cpi.getProtocol())
		{
			case GENERIC_URL:
			{
				labelIp.setVisibility(View.GONE);
				editIp.setVisibility(View.GONE);
				labelPort.setVisibility(View.GONE);
				editPort.setVisibility(View.GONE);
				_chkPortSsl.setVisibility(View.GONE);
				
				// switch the url scheme between rtsp and http to match the type
				String strTypeName = cpi.getCameraMakeModel();
				String strUrl = viewUrl.getText().toString();
				String strNewProto = null;
				if (StringUtils.contains(strTypeName, "RTSP") && !StringUtils.startsWith(strUrl, "rtsp"))
					strNewProto = StringUtils.startsWith(strUrl, "https") ? "rtsps" : "rtsp";
				else if (!StringUtils.contains(strTypeName, "RTSP") && StringUtils.startsWith(strUrl, "rtsp"))
					strNewProto = StringUtils.startsWith(strUrl, "rtsps") ? "https" : "http";
				if (strNewProto != null)
				{
					strUrl = WebCamUtils.replaceUrlScheme(strUrl, strNewProto);
					viewUrl.setText(strUrl);
				}
				
				((TextView) findViewById(R.id.url_label)).setVisibility(View.VISIBLE);
				viewUrl.setVisibility(View.VISIBLE);
				if (spinnerCamType != null)
					spinnerCamType.setNextFocusDownId(R.id.url);
				break;
			}

			case CUSTOM_PORT:
			case WEB_HOST_PORT:
			{
				((TextView) findViewById(R.id.url_label)).setVisibility(View.GONE);
				viewUrl.setVisibility(View.GONE);

				String strUrl = viewUrl.getText().toString();
				
				Ptr<String> pstrHost = new Ptr<String>();
				Ptr<Integer> piPort = new Ptr<Integer>();
				Ptr<Boolean> pbIsHttps = new Ptr<Boolean>();
				// 999999 is passed as the default port and compared afterwards, so a URL without
				// its own port leaves the port field empty instead of showing a default.
				WebCamUtils.getHostAndPortFromUrl(strUrl, 999999, pstrHost, piPort, pbIsHttps);
				String strHost = pstrHost.get();
				if (strHost != null && strHost.startsWith("[") && strHost.endsWith("]"))
					strHost = strHost.substring(1, strHost.length() - 1);
				String strPort = piPort.get() == 999999 ? "" : Integer.toString(piPort.get());
				boolean bIsHttps = pbIsHttps.get();

				String strPortLabel = cpi.getPortLabel();
				// WEB_HOST_PORT types, and types without a port label, label the port as HTTP;
				// others use the provider's label. Both keep the SSL box in step with the URL
				// scheme.
				if (cpi.getProtocol() == CameraProviderInterface.PROTOCOL.WEB_HOST_PORT || strPortLabel == null)
				{
					labelPort.setVisibility(View.VISIBLE);
					labelPort.setText(R.string.port_name_http);
					_chkPortSsl.setChecked(bIsHttps);
				}
				else
				{
					labelPort.setVisibility(View.VISIBLE);
					labelPort.setText(strPortLabel);
					_chkPortSsl.setChecked(bIsHttps);
				}

				labelIp.setVisibility(View.VISIBLE);
				labelIp.setText(R.string.edit_ipcamera_ip_label);
				editIp.setVisibility(View.VISIBLE);
				editIp.setText(strHost);
				if (spinnerCamType != null)
					spinnerCamType.setNextFocusDownId(R.id.ip);

				editPort.setVisibility(View.VISIBLE);
				editPort.setText(strPort);
				_chkPortSsl.setVisibility(View.VISIBLE);
				setPortHint(cpi);
				break;
			}
			case P2P:
			{
				((TextView) findViewById(R.id.url_label)).setVisibility(View.GONE);
				viewUrl.setVisibility(View.GONE);

				String strUrl = viewUrl.getText().toString();
				
				Ptr<String> pstrHost = new Ptr<String>();
				// For P2P the URL's host part is the device ID; the port fields are hidden.
				WebCamUtils.getHostAndPortFromUrl(strUrl, 999999, pstrHost, null, null);
				String strHost = pstrHost.get();
				if (strHost != null && strHost.startsWith("[") && strHost.endsWith("]"))
					strHost = strHost.substring(1, strHost.length() - 1);

				labelIp.setVisibility(View.VISIBLE);
				labelIp.setText(R.string.edit_ipcamera_p2p_id_label);
				editIp.setVisibility(View.VISIBLE);
				editIp.setText(strHost);
				setIpHint(cpi);

				if (spinnerCamType != null)
					spinnerCamType.setNextFocusDownId(R.id.ip);

				labelPort.setVisibility(View.GONE);
				editPort.setVisibility(View.GONE);
				_chkPortSsl.setVisibility(View.GONE);
				break;
			}

		}
		
		
		// Up to two override fields are shown. Stored values are decoded by
		// WebCamUtils.getRealPort into a port and an SSL flag, the reverse of getSavePort in
		// updateRowFromUi, and a port of 0 or less shows as empty.
		int iPortOverrideCount = cpi.getPortOverrideCount();
		if (iPortOverrideCount <= 0)
			_layoutPortOverrides.setVisibility(View.GONE);
		else
		{
			HashMap<String, String> mapPortOverrides = _row.getPortOverrideMap();
			if (iPortOverrideCount >= 1)
			{
				String strName = cpi.getPortOverrideName(0);
				_lblPortOverride1.setText(strName);
				String strPort = StringUtils.toString(mapPortOverrides.get(strName), "");
				int iPort = StringUtils.toint(strPort);
				Ptr<Boolean> pbSsl = new Ptr<Boolean>();
				int iRealPort = WebCamUtils.getRealPort(iPort, pbSsl);
				strPort = iRealPort > 0 ? StringUtils.toString(iRealPort) : "";
				_editPortOverride1.setText(strPort);
				_chkPortSslOverride1.setChecked(pbSsl.get());
				_lblPortOverride1.setVisibility(View.VISIBLE);
				_editPortOverride1.setVisibility(View.VISIBLE);
				_chkPortSslOverride1.setVisibility(View.VISIBLE);
			}
			else
			{
				_lblPortOverride1.setVisibility(View.GONE);
				_editPortOverride1.setVisibility(View.GONE);
				_chkPortSslOverride1.setVisibility(View.GONE);
			}
			if (iPortOverrideCount >= 2)
			{
				String strName = cpi.getPortOverrideName(1);
				_lblPortOverride2.setText(strName);
				String strPort = StringUtils.toString(mapPortOverrides.get(strName), "");
				int iPort = StringUtils.toint(strPort);
				Ptr<Boolean> pbSsl = new Ptr<Boolean>();
				int iRealPort = WebCamUtils.getRealPort(iPort, pbSsl);
				strPort = iRealPort > 0 ? StringUtils.toString(iRealPort) : "";
				_editPortOverride2.setText(strPort);
				_chkPortSslOverride2.setChecked(pbSsl.get());
				_lblPortOverride2.setVisibility(View.VISIBLE);
				_editPortOverride2.setVisibility(View.VISIBLE);
				_chkPortSslOverride2.setVisibility(View.VISIBLE);
			}
			else
			{
				_lblPortOverride2.setVisibility(View.GONE);
				_editPortOverride2.setVisibility(View.GONE);
				_chkPortSslOverride2.setVisibility(View.GONE);
			}

			_layoutPortOverrides.setVisibility(View.VISIBLE);
		}
	}
}
