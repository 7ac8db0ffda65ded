/*
 * Edits extra per-camera options of a CameraRow that reaches the screen through a static field set
 * by createIntent. onCreate fills checkboxes, spinners and wake-on-LAN fields from the row. It
 * also disables controls whose capability the provider for the row's camera type lacks. Checkbox
 * listeners write each change into the row at once, while the spinner values and wake-on-LAN
 * settings are copied back only in onStop. onStop also releases the Wi-Fi and screen locks taken
 * in onStart and finishes the activity. doBack keeps the user on the screen while the MAC address
 * fails validation.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.androidutils.KeyboardUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.List;

public class EditCameraMoreActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = EditCameraMoreActivity.class.getSimpleName();
	
	CheckBox cbRemoveBottomHalf;
	CheckBox cbPulseRelayOn;
	CheckBox cbInvertRelay;
	CheckBox cbInvertTilt;
	CheckBox cbInvertPan;
	CheckBox cbPreferQuality;
	CheckBox cbMirrorImage;

	CheckBox _cbViewerUseMd;
	CheckBox _cbRecordOnlyMotion;
	CheckBox _cbRecordPlaySoundMotion;
	CheckBox _cbRecordNotifyMotion;
	
	Spinner selectRotateImage;

	Spinner _spinnerRecordStartHour;
	Spinner _spinnerRecordStopHour;
	Spinner _spinnerMotionSensitivity;
	
	CheckBox cbAutoListen;
	CheckBox cbFullDuplexAudio;

	CheckBox _cbEnableWakeOnLan;
	EditText _editMacAddress;
	
	/**
	 * Both locks are acquired in onStart and released in onStop, so they are held only while the
	 * activity is visible.
	 */
	PowerManager.WakeLock _wl;
	WifiManager.WifiLock _wifiLock;
	
	/**
	 * The row arrives through this static field rather than Intent extras. It is edited in place,
	 * so the CameraRow object passed to createIntent sees every change, and the field is shared by
	 * all instances of this activity.
	 */
	static CameraRow _row;
	
	/**
	 * Must be called before the activity starts, since onCreate reads _row.type and would throw on
	 * a null row.
	 */
	public static Intent createIntent(Context ctx, CameraRow row) {
		Intent intent = new Intent(ctx, EditCameraMoreActivity.class);
		_row = row;
		return intent;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_camera_more);
		
		((ImageButton)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (doBack() == false) {
					KeyboardUtils.hideKeyboard(EditCameraMoreActivity.this);
					finish();
				}
			}});

		getIntent();
		// This provider's capabilities decide below which controls stay enabled.
		CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);
		
		selectRotateImage = (Spinner)findViewById(R.id.rotate_image);
		// Rotation options are loaded as Integer values and matched to the row's stored rotation
		// by value, not by list position. onStop reads the selected value back the same way.
		List<Object> listOptions = SpinnerUtils.loadSpinnerOptions(this, R.array.rotation_entries, R.array.rotation_values, Integer.class);
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, listOptions);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		selectRotateImage.setAdapter(adapter);
		SpinnerUtils.selectSpinnerValue(selectRotateImage, PerCameraBitOptions.getRotateOption(_row.bitOptions));
		
		cbMirrorImage = (CheckBox)findViewById(R.id.mirror_image); 
		cbMirrorImage.setChecked(_row.isOptionSet(PerCameraBitOptions.MIRROR_VIDEO_LR));
		cbMirrorImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.MIRROR_VIDEO_LR, isChecked);
			}});
		
		cbInvertPan = (CheckBox)findViewById(R.id.invertPan); 
		cbInvertPan.setChecked(_row.isOptionSet(PerCameraBitOptions.INVERT_PAN));
		cbInvertPan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.INVERT_PAN, isChecked);
			}});
		// A missing capability only disables the control. The checkbox still shows the row's
		// stored option, and its listener stays attached.
		if (provider.hasCapability(CameraCapability.HAS_PAN_TILT) == false)
			cbInvertPan.setEnabled(false);
		
		cbInvertTilt = (CheckBox)findViewById(R.id.invertTilt); 
		cbInvertTilt.setChecked(_row.isOptionSet(PerCameraBitOptions.INVERT_TILT));
		cbInvertTilt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.INVERT_TILT, isChecked);
			}});
		if (provider.hasCapability(CameraCapability.HAS_PAN_TILT) == false)
			cbInvertTilt.setEnabled(false);
		
		cbInvertRelay = (CheckBox)findViewById(R.id.invertRelay); 
		cbInvertRelay.setChecked(_row.isOptionSet(PerCameraBitOptions.INVERT_RELAY));
		cbInvertRelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.INVERT_RELAY, isChecked);
			}});
		if (provider.hasCapability(CameraCapability.HAS_RELAYS) == false)
			cbInvertRelay.setEnabled(false);
		
		cbPulseRelayOn = (CheckBox)findViewById(R.id.pulseRelayOn); 
		cbPulseRelayOn.setChecked(_row.isOptionSet(PerCameraBitOptions.PULSE_RELAY_ON));
		cbPulseRelayOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.PULSE_RELAY_ON, isChecked);
			}});
		if (provider.hasCapability(CameraCapability.HAS_RELAYS) == false)
			cbPulseRelayOn.setEnabled(false);

		cbPreferQuality = (CheckBox)findViewById(R.id.preferQuality); 
		cbPreferQuality.setChecked(_row.isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED));
		cbPreferQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED, isChecked);
			}});
		
		cbRemoveBottomHalf = (CheckBox)findViewById(R.id.removeBottomHalf); 
		cbRemoveBottomHalf.setChecked(_row.isOptionSet(PerCameraBitOptions.REMOVE_BOTTOM_HALF));
		cbRemoveBottomHalf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.REMOVE_BOTTOM_HALF, isChecked);
			}});
		
		
		cbFullDuplexAudio = (CheckBox)findViewById(R.id.fullDuplexAudio);
		cbFullDuplexAudio.setChecked(_row.isOptionSet(PerCameraBitOptions.FULL_DUPLEX_AUDIO));
		cbFullDuplexAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.FULL_DUPLEX_AUDIO, isChecked);
			}});
		// Full-duplex audio needs both a microphone and a speaker, so lacking either one disables
		// it.
		if (
				(provider.hasCapability(CameraCapability.HAS_MICROPHONE) == false) ||
				(provider.hasCapability(CameraCapability.HAS_SPEAKER) == false))
			cbFullDuplexAudio.setEnabled(false);
		
		cbAutoListen = (CheckBox)findViewById(R.id.autoListen);
		cbAutoListen.setChecked(_row.isOptionSet(PerCameraBitOptions.AUTO_LISTEN));
		cbAutoListen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.AUTO_LISTEN, isChecked);
			}});
		if (provider.hasCapability(CameraCapability.HAS_MICROPHONE) == false)
			cbAutoListen.setEnabled(false);
		
	
		_spinnerRecordStartHour = (Spinner)findViewById(R.id.recordStartHour);
		_spinnerRecordStopHour = (Spinner)findViewById(R.id.recordStopHour);
		
		// Both hour spinners share one adapter. Unlike rotation, the hours are selected here and
		// saved in onStop by list position, so the stored value is an index into this list; for
		// example, a stored start of 7 selects the eighth entry.
		List<Object> listRecordIntervals = SpinnerUtils.loadSpinnerOptions(this, R.array.playback_hour_entries, R.array.playback_hour_values, String.class);
		ArrayAdapter<Object> adapterRecord = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, listRecordIntervals);
		adapterRecord.setDropDownViewResource(R.layout.spinner_dropdown_item);

		_spinnerRecordStartHour.setAdapter(adapterRecord);
		_spinnerRecordStopHour.setAdapter(adapterRecord);
		
		int nHourStart = PerCameraBitOptions.getRecordStartHour(_row.bitOptions);
		_spinnerRecordStartHour.setSelection(nHourStart);
		int nHourStop = PerCameraBitOptions.getRecordStopHour(_row.bitOptions);
		_spinnerRecordStopHour.setSelection(nHourStop);


		_cbRecordOnlyMotion = (CheckBox)findViewById(R.id.recordOnlyMotion);
		_cbRecordOnlyMotion.setChecked(_row.isOptionSet(PerCameraBitOptions.RECORD_ONLY_MOTION));
		_cbRecordOnlyMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.RECORD_ONLY_MOTION, isChecked);
			}});
		
		_cbRecordPlaySoundMotion = (CheckBox)findViewById(R.id.recordPlaySoundMotion);
		_cbRecordPlaySoundMotion.setChecked(_row.isOptionSet(PerCameraBitOptions.RECORD_PLAY_SOUND_MOTION));
		_cbRecordPlaySoundMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.RECORD_PLAY_SOUND_MOTION, isChecked);
			}});
		

		_cbRecordNotifyMotion = (CheckBox)findViewById(R.id.recordNotifyMotion);
		_cbRecordNotifyMotion.setChecked(_row.isOptionSet(PerCameraBitOptions.RECORD_NOTIFY_MOTION));
		_cbRecordNotifyMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.RECORD_NOTIFY_MOTION, isChecked);
			}});
		
		_cbViewerUseMd = (CheckBox)findViewById(R.id.viewerUseMd);
		_cbViewerUseMd.setChecked(_row.isOptionSet(PerCameraBitOptions.VIEWER_USE_MD));
		_cbViewerUseMd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_row.setOption(PerCameraBitOptions.VIEWER_USE_MD, isChecked);
			}});
		

		// Like rotation, sensitivity is selected and saved by Integer value rather than by
		// position.
		List<Object> listMdSensitivities = SpinnerUtils.loadSpinnerOptions(this, R.array.motion_sensitivity_entries, R.array.motion_sensitivity_values, Integer.class);
		_spinnerMotionSensitivity = (Spinner)findViewById(R.id.spinnerSensitivity);
		ArrayAdapter<Object> adapterMdSensitivity = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, listMdSensitivities);
		adapterMdSensitivity.setDropDownViewResource(R.layout.spinner_dropdown_item);
        _spinnerMotionSensitivity.setAdapter(adapterMdSensitivity);
	
		int nMotionSensitivity = PerCameraBitOptions.getMotionSensitivityInt(_row.bitOptions);
		SpinnerUtils.selectSpinnerValue(_spinnerMotionSensitivity, nMotionSensitivity);
		
		
		
		_cbEnableWakeOnLan = (CheckBox)findViewById(R.id.enable_wakeonlan);
		_editMacAddress = (EditText)findViewById(R.id.mac_address);
		
		_cbEnableWakeOnLan.setChecked(_row.wakeOnLan._bEnabled);
		_editMacAddress.setText(StringUtils.isEmpty(_row.wakeOnLan._strMacAddress) ? "" : _row.wakeOnLan._strMacAddress);
		
		// Without wake-on-LAN capability, the checkbox, address field and label are all disabled.
		// doBack then skips MAC validation, because it checks whether the checkbox is enabled.
		boolean bHasCapability = (provider.hasCapability(CameraCapability.HAS_WAKE_ON_LAN));
		_cbEnableWakeOnLan.setEnabled(bHasCapability);
		_editMacAddress.setEnabled(bHasCapability);
		((TextView)findViewById(R.id.mac_address_label)).setEnabled(bHasCapability);
    }
    
	@Override
	protected boolean doBack() {
		// Validation runs only when wake-on-LAN is available. With it checked, the address must
		// pass isMacAddressValid. With it unchecked, an empty field is accepted without that call,
		// but any non-empty text must still be valid.
		if (_cbEnableWakeOnLan.isEnabled()) {
			String str = _editMacAddress.getText().toString();
			
			boolean bInvalid = _cbEnableWakeOnLan.isChecked() ? false == NetworkUtils.isMacAddressValid(str) : (StringUtils.isEmpty(str) == false && false == NetworkUtils.isMacAddressValid(str));
			// Returning true keeps the user on the screen. The dialog cannot be dismissed except
			// by OK, which moves focus back to the address field.
			if (bInvalid) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.more_options_network_WOL_mac_address)
				.setMessage(R.string.more_options_network_WOL_mac_address_invalid)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						_editMacAddress.requestFocus();
					}
				});

				builder.setCancelable(false);
				builder.create().show();

				return true;
			}
		}
		
		return false;
	}

	/**
	 * The Wi-Fi lock is taken from the application context and the screen-bright wake lock from
	 * this activity. Both are released in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_wifiLock = wm.createWifiLock("wifilock");
		_wifiLock.acquire();
		
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
		_wl.acquire();
	}


	@Override
	protected void onStop() {
		super.onStop(); 

		
		
		// The spinners and wake-on-LAN fields are copied into the row only here, not by listeners.
		// Each PerCameraBitOptions setter returns the updated bitOptions, which is stored back
		// before the next setter runs, so the changes build on one another.
		if (_row != null) {
			int nRotation = (Integer)SpinnerUtils.getSpinnerValue(selectRotateImage);
			_row.bitOptions = PerCameraBitOptions.setRotateOption(_row.bitOptions, nRotation);
			
			int nPositionStart = _spinnerRecordStartHour.getSelectedItemPosition();
			_row.bitOptions = PerCameraBitOptions.setRecordStartHour(_row.bitOptions, nPositionStart);
			int nPositionStop = _spinnerRecordStopHour.getSelectedItemPosition();
			_row.bitOptions = PerCameraBitOptions.setRecordStopHour(_row.bitOptions, nPositionStop);

			
			// The value is unboxed straight from the spinner, so it relies on the Integer values
			// loaded in onCreate.
			int nMotionSensitivity = (Integer)SpinnerUtils.getSpinnerValue(_spinnerMotionSensitivity);
			_row.bitOptions = PerCameraBitOptions.setMotionSensitivityInt(_row.bitOptions, nMotionSensitivity);
			
			
			// The address text is saved as typed, even when wake-on-LAN is unchecked or the field
			// is disabled.
			_row.wakeOnLan._bEnabled = _cbEnableWakeOnLan.isChecked();
			_row.wakeOnLan._strMacAddress = _editMacAddress.getText().toString();
		}
		
		if (_wifiLock != null) {
			_wifiLock.release();
			_wifiLock = null;
		}

		if (_wl != null)
			_wl.release();
		
		// Finishing in onStop means the activity ends whenever it is hidden, for example by
		// leaving the app, instead of staying in the back stack.
		finish();
	}

}
