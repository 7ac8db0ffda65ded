/*
 * Provides the settings screen, which loads stored preferences into checkboxes, spinners and text
 * fields, writes them back, and copies several of them into static flags of the networking, video
 * and SSL code. onCreate reads a Settings object from the private "SharedPrefs" file and fills the
 * widgets. doBack first runs isDataValid, then saveSettings, which re-reads the stored
 * preferences, overlays the widget values, saves them and applies them, and then navigates away.
 * The web-server checkbox saves immediately and starts or stops background-service usage;
 * _bIncrementedWebServerUsage keeps those calls paired with onStart and onStop. The two sound
 * fields open the system ringtone picker, and the picked URI is kept in each field's tag, where
 * saveSettings reads it.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.ForceFinishActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.common.NicUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.background.WidgetCameraProvider;
import com.obmetra.ipcamviewer.webserver.DelayedStopController;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.jsputils.SslUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends ForceFinishActivity implements CommonHandler {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to route the
	 * picked ringtone to the matching field.
	 */
	static final int RESULT_CONN_LOSS_SOUND=1;
	static final int RESULT_MOTION_DETECTION_SOUND=2;
	/**
	 * Static, so it outlives this activity instance. doBack reads it: when true it clears it and
	 * finishes instead of starting the next activity.
	 */
	static boolean _bReturnToManageCameras=false;
	/**
	 * Static guard that lets setupUsingSystemDefaults run its body once per process.
	 */
	static boolean g_bSetupUsingSystemDefaults=false;
	private Handler m_handler;
	/**
	 * True while this activity holds an APP_SETTINGS usage on BackgroundService. Every start call
	 * sets it and every stop call clears it, so a toggle, onStart and onStop never double-start or
	 * double-stop.
	 */
	boolean _bIncrementedWebServerUsage;
	/**
	 * Replaced by saveSettings with a fresh read from preferences before widget values are written
	 * into it.
	 */
	Settings settings;
	Spinner selectWidgetFrequency;
	Spinner selectWidgetCellularFrequency;
	CheckBox cbHidePtzMessages;
	CheckBox cbDisablePtzGestures;
	Spinner selectWidgetNameLocation;
	CheckBox cbEnableRotation;
	CheckBox cbAutoHideControls;
	CheckBox cbAutoHideCameraInfo;
	CheckBox cbShowWidgetTimestamp;
	CheckBox cbShowWidgetCameraName;
	CheckBox cbForceFullBrightness;
	Spinner selectDimDisplayPercent;
	Spinner selectUserAgent;
	Spinner selectConnectTimeoutSec;
	EditText _textAppPassword;
	EditText _textAppPasswordVerify;
	CheckBox _cbAppPasswordTimeout;
	CheckBox cbShowStatusBarGallery;
	CheckBox cbShowStatusBarMatrix;
	CheckBox cbShowStatusBarDetail;
	CheckBox cbWidgetRoaming;
	CheckBox cbDisableNetworkCheck;
	Spinner selectAutoSequenceRate;
	CheckBox cbMatrixViewIgnoreAspectRatio;
	Spinner selectMatrixNameFontSize;
	Spinner selectMatrixViewColumns;
	/**
	 * Shows the ringtone title; the tag holds the URI string or null, as set by updateSound.
	 */
	EditText _textConnLossSound;
	EditText _textMotionDetectionSound;
	CheckBox cbForceResetConnection;
	CheckBox cbUseNewerQseeCode;
	CheckBox cbAutostartGui;
	Spinner selectSslTlsOptions;
	Button _btnServerShowUrl;
	EditText _txtServerIp;
	TextView _txtServerPortName;
	EditText _txtServerPort;
	TextView _txtServerIpAvailable;
	EditText _txtServerViewerName;
	EditText _txtServerViewerPwd;
	EditText _txtServerAdminName;
	EditText _txtServerAdminPwd;
	CheckBox _cbEnableWebServer;
	CheckBox _cbWebServerUseSsl;
	
	static public void setReturnToManageCameras() {
		_bReturnToManageCameras=true;
	}

	/**
	 * Preselects the stored URI from settings, not the one in the field's tag, so a pick that has
	 * not been saved yet is not preselected. The picker lists notification sounds only and hides
	 * the "default" entry.
	 */
	void selectConnLossSound() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		if (!StringUtils.isEmpty(settings.getConnLossSound(this.getApplicationContext())))
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri
					.parse(settings.getConnLossSound(this.getApplicationContext())));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		startActivityForResult(intent, RESULT_CONN_LOSS_SOUND);
	}

	/**
	 * Same flow as selectConnLossSound, but for the motion-detection field and its own request
	 * code.
	 */
	void selectMotionDetectionSound() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		if (!StringUtils.isEmpty(settings.getMotionDetectionSound(this
				.getApplicationContext())))
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri
					.parse(settings.getMotionDetectionSound(this
							.getApplicationContext())));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		startActivityForResult(intent, RESULT_MOTION_DETECTION_SOUND);
	}
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settings);



		// Same file name that saveSettings reads and writes.
		SharedPreferences prefs = getSharedPreferences("SharedPrefs",
				Context.MODE_PRIVATE);
		settings = Settings.createFromSharedPreferences(prefs);

		{
			selectWidgetFrequency = (Spinner)findViewById(R.id.widgetFreq);
			// Options pair display entries with Integer values; selectSpinnerValue then picks the
			// item whose value matches the stored setting.
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.widget_frequency_entries,R.array.widget_frequency_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectWidgetFrequency.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectWidgetFrequency, settings.getWidgetFreq());

			// The cellular frequency spinner shares the same options
			selectWidgetCellularFrequency = (Spinner)findViewById(R.id.widgetCellularFreq);
			// Both spinners share one adapter, so they always offer the same list of values.
			selectWidgetCellularFrequency.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectWidgetCellularFrequency, settings.getWidgetCellularFreq());
		}

		{
			selectWidgetNameLocation = (Spinner)findViewById(R.id.widgetNameLocation);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.widget_name_location_entries,R.array.widget_name_location_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectWidgetNameLocation.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectWidgetNameLocation, settings.getWidgetNameLocation());
		}
		
		cbEnableRotation = (CheckBox)findViewById(R.id.enableRotation);
		cbEnableRotation.setChecked(settings.getEnableAutoScreenOrientation());

		cbHidePtzMessages = (CheckBox)findViewById(R.id.hidePtzMessages);
		cbHidePtzMessages.setChecked(settings.getHidePtzMessages());
		
		cbAutoHideControls = (CheckBox)findViewById(R.id.autoHideControls);
		cbAutoHideControls.setChecked(settings.getAutoHideControls());
		
		cbAutoHideCameraInfo = (CheckBox)findViewById(R.id.autoHideCameraInfo);
		cbAutoHideCameraInfo.setChecked(settings.getAutoHideCameraInfo());
		
		cbForceFullBrightness = (CheckBox)findViewById(R.id.forceFullBrightness);
		cbForceFullBrightness.setChecked(settings.getForceFullBrightness());

		{
			selectDimDisplayPercent = (Spinner)findViewById(R.id.widgetDimDisplayPercent);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.dim_display_percent_entries,R.array.dim_display_percent_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectDimDisplayPercent.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectDimDisplayPercent, settings.getDimDisplayPercent());
		}
		
		{
			selectUserAgent = (Spinner)findViewById(R.id.widgetUserAgent);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.user_agent_entries,R.array.user_agent_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectUserAgent.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectUserAgent, settings.getUserAgent());
		}
		
		{
			selectConnectTimeoutSec = (Spinner)findViewById(R.id.widgetConnectTimeoutSec);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.connect_timeout_sec_entries,R.array.connect_timeout_sec_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectConnectTimeoutSec.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectConnectTimeoutSec, settings.getConnectTimeoutSec());
		}

		_textAppPassword = (EditText)findViewById(R.id.app_password);
		_textAppPassword.setText(settings.getAppPassword());
		_textAppPasswordVerify = (EditText)findViewById(R.id.app_password_verify);
		// The verify field is prefilled with the same password, so isDataValid passes unless the
		// user edits only one of the two fields.
		_textAppPasswordVerify.setText(settings.getAppPassword());
		_cbAppPasswordTimeout = (CheckBox)findViewById(R.id.appPasswordTimeout);
		// Checked when any positive timeout is stored; saveSettings writes back 300000 ms or 0.
		_cbAppPasswordTimeout.setChecked(settings.getAppPasswordTimeoutMillis() > 0);

		cbShowStatusBarGallery = (CheckBox)findViewById(R.id.showStatusBarGallery);
		cbShowStatusBarGallery.setChecked(settings.getShowStatusBarGallery());

		cbShowStatusBarMatrix = (CheckBox)findViewById(R.id.showStatusBarMatrix);
		cbShowStatusBarMatrix.setChecked(settings.getShowStatusBarMatrix());

		cbShowStatusBarDetail = (CheckBox)findViewById(R.id.showStatusBarDetail);
		cbShowStatusBarDetail.setChecked(settings.getShowStatusBarDetail());

		cbWidgetRoaming = (CheckBox)findViewById(R.id.widgetRoaming);
		cbWidgetRoaming.setChecked(settings.getWidgetRoaming());

		cbDisableNetworkCheck = (CheckBox)findViewById(R.id.disableNetworkCheck);
		cbDisableNetworkCheck.setChecked(settings.getDisableNetworkCheck());

		{
			selectAutoSequenceRate = (Spinner)findViewById(R.id.autoSequenceFreq);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.auto_sequence_rate_entries,R.array.auto_sequence_rate_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectAutoSequenceRate.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectAutoSequenceRate, settings.getAutoSequenceSec());
		}

		cbMatrixViewIgnoreAspectRatio = (CheckBox)findViewById(R.id.matrixIgnoreAspectRatio);
		cbMatrixViewIgnoreAspectRatio.setChecked(settings.getMatrixViewIgnoreAspectRatio());

		{
			selectMatrixNameFontSize = (Spinner)findViewById(R.id.matrixFontSize);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.font_size_entries,R.array.font_size_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectMatrixNameFontSize.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectMatrixNameFontSize, settings.getMatrixNameFontSize());
		}

		{
			selectMatrixViewColumns = (Spinner)findViewById(R.id.matrixViewColumns);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.column_count_entries,R.array.column_count_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectMatrixViewColumns.setAdapter(adapter);

			SpinnerUtils.selectSpinnerValue(selectMatrixViewColumns, settings.getMatrixViewColumns());
		}

		_textConnLossSound = (EditText)findViewById(R.id.connection_loss_sound);
		updateSound(_textConnLossSound, settings
				.getConnLossSound(this.getApplicationContext()));

		// Opens the picker on finger up only. Returning false lets the EditText still handle the
		// touch itself.
		_textConnLossSound.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;  // Only act on finger up
				selectConnLossSound();
				return false;
			}
		});

		// Devices without a touchscreen deliver no touch events here, so a click listener opens
		// the picker instead.
		if (!SystemFeatureUtils.hasSystemFeature(this.getApplicationContext(), PackageManager.FEATURE_TOUCHSCREEN, true))
			_textConnLossSound.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectConnLossSound();
				}
			});

		_textMotionDetectionSound = (EditText)findViewById(R.id.motion_detection_sound);
		updateSound(_textMotionDetectionSound, settings
				.getMotionDetectionSound(this.getApplicationContext()));

		_textMotionDetectionSound.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;  // Only act on finger up
				selectMotionDetectionSound();
				return false;
			}
		});

		if (!SystemFeatureUtils.hasSystemFeature(this.getApplicationContext(), PackageManager.FEATURE_TOUCHSCREEN, true))
			_textMotionDetectionSound.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectMotionDetectionSound();
				}
			});

		cbDisablePtzGestures = (CheckBox)findViewById(R.id.disablePtzGestures);
		cbDisablePtzGestures.setChecked(settings.getDisablePtzGestures());

		cbUseNewerQseeCode = (CheckBox)findViewById(R.id.useNewerQseeCode);
		cbUseNewerQseeCode.setChecked(settings.getUseNewerQseeCode());
		
		cbAutostartGui = (CheckBox)findViewById(R.id.autostartGui);
		cbAutostartGui.setChecked(settings.getAutostartGui());

		cbShowWidgetTimestamp = (CheckBox)findViewById(R.id.widgetShowTimestamp);
		cbShowWidgetTimestamp.setChecked(settings.getShowWidgetTimestamp());

		cbShowWidgetCameraName = (CheckBox)findViewById(R.id.widgetShowCameraName);
		cbShowWidgetCameraName.setChecked(settings.getShowWidgetCameraName());
		
		cbForceResetConnection = (CheckBox)findViewById(R.id.forceResetConnection);
		cbForceResetConnection.setChecked(settings.getForceResetConnection());
        
		{
			selectSslTlsOptions = (Spinner)findViewById(R.id.sslTlsOptions);
			List options = SpinnerUtils.loadSpinnerOptions(this, R.array.ssl_tls_option_entries,R.array.ssl_tls_option_values,Integer.class);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			selectSslTlsOptions.setAdapter(adapter);

			// The stored TLS setting is an Integer and selects the matching spinner value.
			SpinnerUtils.selectSpinnerValue(selectSslTlsOptions, settings.getDisableNewerTls11Plus());
			
			// Hide option before Android 5.1
	        if (FragmentationUtils.getSdkInt() < Build.VERSION_CODES.LOLLIPOP_MR1)
	        	((LinearLayout)findViewById(R.id.sslTlsOptionsLayout)).setVisibility(View.GONE);
		}
		
		_cbEnableWebServer=(CheckBox)findViewById(R.id.webServerEnable);
		_txtServerIp = (EditText)findViewById(R.id.server_ip);
		_txtServerPortName = (TextView)findViewById(R.id.server_port_name);
		_txtServerPort = (EditText)findViewById(R.id.server_port);
		_txtServerIpAvailable = (TextView)findViewById(R.id.server_ip_available);
		_txtServerViewerName = (EditText)findViewById(R.id.server_viewer_name);
		_txtServerViewerPwd = (EditText)findViewById(R.id.server_viewer_pwd);
		_txtServerAdminName = (EditText)findViewById(R.id.server_admin_name);
		_txtServerAdminPwd = (EditText)findViewById(R.id.server_admin_pwd);
		_cbWebServerUseSsl = (CheckBox)findViewById(R.id.server_ssl);
		// Registered before the stored SSL state is applied, so a change to checked relabels the
		// port as HTTPS. If the stored value is false the state does not change and the label
		// keeps its layout text.
		_cbWebServerUseSsl.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				_txtServerPortName.setText(getString(isChecked?R.string.settings_webserver_port_https:R.string.settings_webserver_port));
			}
		});
		
		_cbEnableWebServer.setChecked(settings.getEnableWebServer());
		_txtServerIp.setText(settings.getWebServerIp());
		_txtServerPort.setText(Integer.toString(settings.getWebServerPort()));
		// The list of usable IPs is shown with "(default)" after the first one.
		_txtServerIpAvailable.setText(getString(R.string.settings_webserver_ip_available,getIpAvailable(true)));
		_txtServerViewerName.setText(settings.getWebServerViewerName());
		_txtServerViewerPwd.setText(settings.getWebServerViewerPwd());
		_txtServerAdminName.setText(settings.getWebServerAdminName());
		_txtServerAdminPwd.setText(settings.getWebServerAdminPwd());

		_btnServerShowUrl = (Button)findViewById(R.id.btnShowWebServer);
		
		// updateWebServerFields must run after both checkboxes hold their stored state, because it
		// locks the fields according to the enable box.
		_cbWebServerUseSsl.setChecked(settings.getWebServerUseSsl());
		updateWebServerFields();

		// Registered after the initial setChecked, so loading the stored state neither saves
		// settings nor starts the server.
		_cbEnableWebServer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Enabling requires valid fields. Unchecking here re-enters this listener with
				// false, which runs the else branch: it saves the settings and releases the usage.
				if (isChecked && !isDataValid()) {
					_cbEnableWebServer.setChecked(false);
				} else {
					updateWebServerFields();
					// Saves at once rather than waiting for back, so the server starts with the
					// values now on screen.
					saveSettings();
	
					if (_cbEnableWebServer.isChecked()) {
						DelayedStopController.setEnableWebServer(true);
						// onStart may already have taken the usage when the box was checked at
						// start, so this avoids a second start.
						if (!_bIncrementedWebServerUsage) {
							BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
							_bIncrementedWebServerUsage = true;
						}
					} else {
						if (_bIncrementedWebServerUsage) {
							BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, SettingsActivity.this);
							_bIncrementedWebServerUsage = false;
						}
	
						DelayedStopController.setEnableWebServer(false);
					}
				}
			}
		});
		
		_btnServerShowUrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// A missing server instance and a null URL both show the failure message.
				String url = IpCamWebServerSingleton.getSingleton()==null?null:IpCamWebServerSingleton.getSingleton().getWebServerUrl();
				String msg = (url!=null?getString(R.string.webserver_current_url,url):getString(R.string.webserver_failed_start));
				new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
			}
		});
		
		ImageButton back=(ImageButton)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});
		
		// Keeps the soft keyboard closed when the screen opens, even though it holds many text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// This handler acts on no message, since the recall-group case only breaks; it is exposed
		// through getHandler, and onStop clears its queue.
		m_handler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case COMMON_HANDLER_ID_RECALL_GROUP:
					break;
				}
			}
		};
	}

	/**
	 * Re-reads stored preferences first, so values that this screen does not edit keep their
	 * latest saved state. Only the widget values are then written over them.
	 */
	void saveSettings() {
		boolean bWebServerSetEnabled=false;
		SharedPreferences prefs = getSharedPreferences("SharedPrefs",
				Context.MODE_PRIVATE);
		// Each runtime static below is assigned right after its setting, because
		// setupUsingSystemDefaults applies them once per process and would not pick up later
		// changes.
		settings = Settings.createFromSharedPreferences(prefs);

		int widgetFreq = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetFrequency);
		settings.setWidgetFreq(widgetFreq);

		int widgetCellularFreq = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetCellularFrequency);
		settings.setWidgetCellularFreq(widgetCellularFreq);
		
		int widgetNameLocation = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetNameLocation);
		settings.setWidgetNameLocation(widgetNameLocation);

		settings.setEnableAutoScreenOrientation(cbEnableRotation.isChecked());
		
		settings.setHidePtzMessages(cbHidePtzMessages.isChecked());
		
		settings.setAutoHideControls(cbAutoHideControls.isChecked());
		
		settings.setAutoHideCameraInfo(cbAutoHideCameraInfo.isChecked());
		
		settings.setForceFullBrightness(cbForceFullBrightness.isChecked());
		
		int dimDisplayPercent = (Integer)SpinnerUtils.getSpinnerValue(selectDimDisplayPercent);
		settings.setDimDisplayPercent(dimDisplayPercent);
		
		int userAgent = (Integer)SpinnerUtils.getSpinnerValue(selectUserAgent);
		settings.setUserAgent(userAgent);
		// The spinner value is used directly as an index into BROWSER_USERAGENTS, so every
		// user_agent value must be a valid index.
		WebCamUtils.BROWSER_USERAGENT_DEFAULT = WebCamUtils.BROWSER_USERAGENTS[userAgent];
		
		int connectTimeoutSec = (Integer)SpinnerUtils.getSpinnerValue(selectConnectTimeoutSec);
		settings.setConnectTimeoutSec(connectTimeoutSec);
		// Seconds to milliseconds, for example 15 becomes 15000.
		WebCamUtils.CONN_TIMEOUT = settings.getConnectTimeoutSec()*1000;
		
		String appPassword = _textAppPassword.getText().toString();
		// The password is stored only when both fields match; otherwise the stored one is kept.
		if (StringUtils.equals(appPassword,_textAppPasswordVerify.getText().toString()))
			settings.setAppPassword(appPassword);
		// 300000 ms is five minutes; unchecked stores 0, which onCreate reads as unchecked.
		settings.setAppPasswordTimeoutMillis(_cbAppPasswordTimeout.isChecked()?300000:0);
		
		
		settings.setShowStatusBarGallery(cbShowStatusBarGallery.isChecked());
		settings.setShowStatusBarMatrix(cbShowStatusBarMatrix.isChecked());
		settings.setShowStatusBarDetail(cbShowStatusBarDetail.isChecked());
		settings.setWidgetRoaming(cbWidgetRoaming.isChecked());
		settings.setDisableNetworkCheck(cbDisableNetworkCheck.isChecked());
		NetworkUtils.g_bDisableNetworkCheck = settings.getDisableNetworkCheck();
		int autoSequenceRate = (Integer)SpinnerUtils.getSpinnerValue(selectAutoSequenceRate);
		settings.setAutoSequenceSec(autoSequenceRate);

		settings.setMatrixViewIgnoreAspectRatio(cbMatrixViewIgnoreAspectRatio.isChecked());
		int fontSize = (Integer)SpinnerUtils.getSpinnerValue(selectMatrixNameFontSize);
		settings.setMatrixNameFontSize(fontSize);
		int matrixViewColumns = (Integer)SpinnerUtils.getSpinnerValue(selectMatrixViewColumns);
		settings.setMatrixViewColumns(matrixViewColumns);

		// The tag is null or empty when the field shows "Silent".
		String connLossSound = (String) _textConnLossSound.getTag();
		settings.setConnLossSound(connLossSound);
		String motionDetectionSound = (String) _textMotionDetectionSound
				.getTag();
		settings.setMotionDetectionSound(motionDetectionSound);

		settings.setDisablePtzGestures(cbDisablePtzGestures.isChecked());
		settings.setUseNewerQseeCode(cbUseNewerQseeCode.isChecked());
		H264Utils.g_bUseNewerQseeCode = settings.getUseNewerQseeCode();
		
		settings.setAutostartGui(cbAutostartGui.isChecked());
		
		settings.setShowWidgetTimestamp(cbShowWidgetTimestamp.isChecked());
		settings.setShowWidgetCameraName(cbShowWidgetCameraName.isChecked());
		
		settings.setForceResetConnection(cbForceResetConnection.isChecked());
		WebCamUtils.g_bDefaultLingerResetConnection = settings.getForceResetConnection();
		
		int sslTlsOptions = (Integer)SpinnerUtils.getSpinnerValue(selectSslTlsOptions);
		settings.setDisableNewerTls11Plus(sslTlsOptions);
		SslUtils.MySSLSocketFactory.setDisableNewerTls11Plus(settings.getDisableNewerTls11Plus());
		
		String sSavedWebServerViewerUsername = _txtServerViewerName.getText().toString();
		// An empty viewer name keeps the stored name, but the viewer password is saved even when
		// empty.
		if (!StringUtils.isEmpty(sSavedWebServerViewerUsername))
			settings.setWebServerViewerName(sSavedWebServerViewerUsername);
		String sSavedWebServerViewerPassword = _txtServerViewerPwd.getText().toString();
		settings.setWebServerViewerPwd(sSavedWebServerViewerPassword);
		String sSavedWebServerAdminUsername = _txtServerAdminName.getText().toString();
		String sSavedWebServerAdminPassword = _txtServerAdminPwd.getText().toString();
		// The admin name and password are replaced only as a pair, and only when both are
		// non-empty.
		if (!StringUtils.isEmpty(sSavedWebServerAdminUsername) &&
			!StringUtils.isEmpty(sSavedWebServerAdminPassword)) {
			settings.setWebServerAdminName(sSavedWebServerAdminUsername);
			settings.setWebServerAdminPwd(sSavedWebServerAdminPassword);
		}
		// Pushes the current credentials to the web server without needing a restart.
		IpCamWebServerSingleton.refreshLoginInfo(settings);
		
		{
			String sSavedWebServerIp = _txtServerIp.getText().toString();
			boolean bNeedServerRestart=false;
			// A changed IP, port or SSL flag marks the server for a restart through
			// DelayedStopController.initialize below.
			if (!StringUtils.equals(sSavedWebServerIp,settings.getWebServerIp())) {
				settings.setWebServerIp(sSavedWebServerIp);
				bNeedServerRestart=true;
			}
			// Non-numeric text becomes 0 and fails the range check. Any port outside 1025..65535
			// (for example "80") skips the port, SSL and enable updates entirely.
			int savedWebServerPort = StringUtils.toint(_txtServerPort.getText().toString(), 0);
			if (savedWebServerPort > 1024 && savedWebServerPort <= 65535) {
				if (settings.getWebServerPort()!=savedWebServerPort) {
					settings.setWebServerPort(savedWebServerPort);
					bNeedServerRestart=true;
				}
				boolean bSavedWebServerUseSsl = settings.getWebServerUseSsl();
				settings.setWebServerUseSsl(_cbWebServerUseSsl.isChecked());
				if (_cbWebServerUseSsl.isChecked() != bSavedWebServerUseSsl)
					bNeedServerRestart=true;
				
				// bWebServerSetEnabled is set only when the enable state changes, so
				// setEnableWebServer at the end runs only on a transition.
				boolean bEnableServer = settings.getEnableWebServer();
				if (bEnableServer != _cbEnableWebServer.isChecked()) {
					settings.setEnableWebServer(_cbEnableWebServer.isChecked());
					bWebServerSetEnabled=true;
				}
			}

			// Preferences are always saved, even when the port block was skipped, and a
			// transferable copy goes to external storage.
			settings.saveToSharedPreferences(prefs);
			settings.saveTransferrableSettingsToSdcard(getApplicationContext());
			if (bNeedServerRestart)
				DelayedStopController.initialize(getApplicationContext(),settings);
		}
		
		if (bWebServerSetEnabled) {
			DelayedStopController.setEnableWebServer(settings.getEnableWebServer());
		}
	}

	/**
	 * Applies device date and time formats and copies stored settings into static runtime flags;
	 * it is guarded by g_bSetupUsingSystemDefaults so later calls return at once.
	 */
	public static void setupUsingSystemDefaults(Context context,Settings settings) {
		if (g_bSetupUsingSystemDefaults) // Make sure this only runs once
			return;
		else
			g_bSetupUsingSystemDefaults=true;
		
		String dateFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
		// The system date setting is used only if it contains "yyyy"; otherwise the locale pattern
		// is tried, and "MM/dd/yyyy" is the last fallback.
		if (dateFormat==null || !dateFormat.contains("yyyy")) {
			dateFormat = ((SimpleDateFormat)DateFormat.getDateFormat(context)).toPattern();
			if (dateFormat==null || !dateFormat.contains("yyyy"))
				dateFormat = "MM/dd/yyyy";
			else {
				// Single-letter month and day are widened; for example "M/d/yyyy" becomes
				// "MM/d/yyyy" and then "MM/dd/yyyy". A pattern that already has "MM" or "dd" is
				// left alone.
				if (!dateFormat.contains("MM"))
					dateFormat = dateFormat.replace("M", "MM");
				if (!dateFormat.contains("dd"))
					dateFormat = dateFormat.replace("d", "dd");
			}
		}
		boolean is24HourFormat = DateFormat.is24HourFormat(context);
		StringUtils.useDateFormat(dateFormat, is24HourFormat);
		
		int userAgent = settings.getUserAgent();
		// Index 0 and out-of-range values leave BROWSER_USERAGENT_DEFAULT at its current value.
		if (userAgent > 0 && userAgent < WebCamUtils.BROWSER_USERAGENTS.length)
			WebCamUtils.BROWSER_USERAGENT_DEFAULT = WebCamUtils.BROWSER_USERAGENTS[userAgent];
		WebCamUtils.CONN_TIMEOUT = settings.getConnectTimeoutSec()*1000;
		NetworkUtils.g_bDisableNetworkCheck = settings.getDisableNetworkCheck();
		H264Utils.g_bUseNewerQseeCode = settings.getUseNewerQseeCode();
		WebCamUtils.g_bDefaultLingerResetConnection = settings.getForceResetConnection();
		
		// Public cameras are switched on when they are off and neither isAm nor isSg returns true.
		if (!settings.getEnablePublicCams() && !Settings.isAm(context) && !Settings.isSg(context))
			settings.setEnablePublicCams(true);
		
		// The static flag is set to the inverse of the stored public TL cameras setting.
		CameraFactory.g_bIgnoreTL = !settings.getEnablePublicTlCams();
		SslUtils.MySSLSocketFactory.setDisableNewerTls11Plus(settings.getDisableNewerTls11Plus());
		
		// Server start-up failures are logged and not rethrown, so the caller continues.
		try {
			DelayedStopController.reinitialize(context, settings);
		} catch(Exception e) {
			Log.e(Settings.TAG,"Failed to initialize web server",e);
		}
	}
	
	@Override
	public Handler getHandler() {
		return m_handler;
	}

	/**
	 * Releases any held APP_SETTINGS usage when the screen is hidden; onStart takes it again if
	 * the server is still enabled.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		CommonHandlerUtils.removeMessages(m_handler);
		if (_bIncrementedWebServerUsage) {
			BackgroundService.stopAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, this);
			_bIncrementedWebServerUsage = false;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Uses the checkbox rather than the flag, because onStop always clears the flag.
		if (_cbEnableWebServer.isChecked()) {
			BackgroundService.startAppActivity(BackgroundService.ACTIVE_MODE.APP_SETTINGS, this);
			_bIncrementedWebServerUsage=true;
		}
	}

	/**
	 * Returns true even when validation fails, so back is consumed and the user stays on the
	 * screen with the error dialog.
	 */
	@Override
	protected boolean doBack() {
		if (!isDataValid())
			return true;
		saveSettings();
		// Widget services are enabled only when at least one widget instance exists.
		if (WidgetCameraProvider.getProviderInstances(this)>0) {
			BackgroundService.setWidgetServicesEnabled(getApplicationContext(), true, null);
		}
		// Runs once per process; on later visits saveSettings has already applied the runtime
		// flags.
		setupUsingSystemDefaults(getApplicationContext(),settings);
		AppWideActivityUtils.getSingletonActivityHooks(this.getApplicationContext(),settings);

		// Consumes the one-shot flag, so the next visit to this screen navigates normally unless
		// setReturnToManageCameras is called again.
		if (_bReturnToManageCameras) {
			_bReturnToManageCameras = false;
	        finish();
		} else
			WebCamViewerActivity.startNextActivity(this, settings, -1l);
		return true;
	}

	/**
	 * Shows the ringtone title and stores the URI in the tag. An empty URI shows "Silent" and
	 * keeps the empty value. If the ringtone cannot be resolved or has no title, the exception
	 * leaves "Silent" and the tag becomes null.
	 */
	void updateSound(EditText textView, String toneUri) {
		String title = "Silent";
		if (!StringUtils.isEmpty(toneUri))
			try {
				Ringtone rt = RingtoneManager.getRingtone(this, Uri
						.parse(toneUri));
				title = rt.getTitle(this);
			} catch (Exception e) {
				toneUri = null;
			}
		textView.setText(title);
		textView.setTag(toneUri);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		String sUri;
		// Cancelling the picker leaves the current selection as it is.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case RESULT_CONN_LOSS_SOUND:
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI, as when silence is chosen, leads updateSound to show "Silent"
			// with a null tag.
			sUri = uri!=null?uri.toString():null;
			updateSound(_textConnLossSound, sUri);
			break;
		case RESULT_MOTION_DETECTION_SOUND:
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			sUri = uri!=null?uri.toString():null;
			updateSound(_textMotionDetectionSound, sUri);
			break;
		}
	}
	
	/**
	 * Joins the first address of each non-local interface with ", ". When bSpecifyDefaultIp is
	 * set, "(default)" is added directly after the first one, giving for example "A(default), B".
	 * Interfaces without an address are skipped, and none yields "".
	 */
	static String getIpAvailable(boolean bSpecifyDefaultIp) {
		StringBuilder ipsAvailable = new StringBuilder();
		for(NetworkInterface nic:NicUtils.getNonLocalNicList()) {
			InetAddress addr = NicUtils.getFirstInetAddress(nic,true);
			if (addr!=null) {
				boolean bLeadIp = ipsAvailable.length()==0;
				String ip = addr.getHostAddress();
				if (!bLeadIp)
					ipsAvailable.append(", ");
				ipsAvailable.append(ip);
				if (bLeadIp && bSpecifyDefaultIp)
					ipsAvailable.append("(default)");
			}
		}
		return ipsAvailable.toString();
	}
	
	/**
	 * Checks the password match, server IP, port, viewer name and admin pair in that order, and
	 * stops at the first failure. It shows one dialog and focuses the field at fault. An empty
	 * server IP is accepted.
	 */
	boolean isDataValid() {
		boolean ret = true;
		if (!_textAppPassword.getText().toString().equals(_textAppPasswordVerify.getText().toString())) {
			ret=false;
			new AlertDialog.Builder(this)
				.setMessage(R.string.app_setting_password_mismatch)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
			_textAppPassword.requestFocus();
		}
		if (ret) {
			String pref = _txtServerIp.getText().toString();
			if (!StringUtils.isEmpty(pref)) {
				pref = pref.toLowerCase();
				// The entered IP must match one entry of the available list case-insensitively;
				// the list is built without the "(default)" tag.
				if (!Arrays.asList(getIpAvailable(false).toLowerCase().split(", ")).contains(pref)) {
					ret=false;
					new AlertDialog.Builder(SettingsActivity.this)
						.setMessage(getString(R.string.settings_webserver_ip_invalid,getIpAvailable(false)))
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
					_txtServerIp.requestFocus();
				}
			}
		}
		if (ret) {
			int pref = StringUtils.toint(_txtServerPort.getText().toString(), 0);
			// The same 1025..65535 range that saveSettings enforces before storing the port.
			if (pref <= 1024 || pref > 65535) {
				ret=false;
				new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(R.string.settings_webserver_port_invalid)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
				_txtServerPort.requestFocus();
			}
		}
		if (ret) {
			if (StringUtils.isEmpty(_txtServerViewerName.getText().toString())) {
				ret=false;
				new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(R.string.settings_webserver_viewer_required)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
				_txtServerViewerName.requestFocus();
			}
		}
		if (ret) {
			String pref1 = _txtServerAdminName.getText().toString();
			String pref2 = _txtServerAdminPwd.getText().toString();
			// Both admin fields are required here, while saveSettings replaces them only when both
			// are filled.
			if (StringUtils.isEmpty(pref1) || StringUtils.isEmpty(pref2)) {
				ret=false;
				new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(R.string.settings_webserver_admin_required)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
				_txtServerAdminName.requestFocus();
			}
		}

		return ret;
	}
	
	/**
	 * While the server is enabled, every configuration field is locked and only the show-URL
	 * button works, so the settings must be changed with the server off.
	 */
	void updateWebServerFields() {
		boolean b = _cbEnableWebServer.isChecked();
		_txtServerIp.setEnabled(!b);
		_txtServerPort.setEnabled(!b);
		_txtServerViewerName.setEnabled(!b);
		_txtServerViewerPwd.setEnabled(!b);
		_txtServerAdminName.setEnabled(!b);
		_txtServerAdminPwd.setEnabled(!b);
		_btnServerShowUrl.setEnabled(b);
		_cbWebServerUseSsl.setEnabled(!b);
	}
}
