/*
 * Probes an address entered by the user against each registered camera make/model and lists those
 * that return a usable image, so one can be chosen and passed on for editing. The Test button
 * saves the entered fields to shared preferences, clears the result lists and starts a
 * StoppableThread. That thread posts status, found-type, no-connection and finish messages to
 * m_handler, which updates the progress dialog, the list and the empty-view text on the UI thread.
 * Found types and the port each was found at are appended to the static lists _listTypes and
 * _arrFoundPorts at the same index, and the Add button reads both back through the list's checked
 * position. Cancelling the progress dialog or stopping the activity sets the stop flag, interrupts
 * the thread and clears _threadBackground, which the thread checks before posting results.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DigestAuthUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DetermineTypeActivity extends BaseListActivity {
	private static final String TAG = DetermineTypeActivity.class.getSimpleName();

	/**
	 * Camera instance given to every created camera and stored in new rows; on the scan path a
	 * spinner value above 1 is appended to it.
	 */
	static final String DEFAULT_CAM_INSTANCE = "";

	/**
	 * Distinct message codes for m_handler; the worker thread sends them and handleMessage
	 * dispatches on msg.what.
	 */
	private static final int HANDLER_TEST_DONE = 0xdeadbeef;
	private static final int HANDLER_UPDATE_STATUS = 0xdeadbef0;
	private static final int HANDLER_ADD_TYPE = 0xdeadbef1;
	private static final int HANDLER_NO_CONNECTION = 0xdeadbef2;
	
	/**
	 * Builds a plain explicit intent with no extras; the screen takes its starting values from
	 * shared preferences in onCreate instead.
	 */
	public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DetermineTypeActivity.class);

        return intent;
	}
	
		
	TextView _labelIp;
	EditText _editIp;
	TextView _labelPort;
	EditText _editPort;
	CheckBox _cbSsl;
	EditText _editUsername;
	EditText _editPassword;
	Settings _settings;
	ListView _listView;
	ArrayAdapter<String> _listAdapter;

	Button _btnAdd;
	ProgressDialog _pd;
	Spinner _spinnerCamType;
	StoppableThread _threadBackground;
	/**
	 * Static, so found types and ports outlive a recreated activity in the same process; onCreate
	 * allocates them only when null, and both lists are appended in pairs so they stay the same
	 * length.
	 */
	static ArrayList<String> _listTypes;
	static ArrayList<Integer> _arrFoundPorts;
	PowerManager.WakeLock _wl;
	WifiManager.WifiLock _wifiLock;
	private Handler m_handler;
	
	/**
	 * Worker that scans providers one at a time; it ends early when _bStop is set, when it is
	 * interrupted, or when it is no longer the current _threadBackground.
	 */
	class StoppableThread extends Thread
	{
		boolean _bStop;
		
		public void setStop() {
			_bStop = true;
		}
		
		@Override
		public void run() {
			// Kept so later checks can compare against _threadBackground: once cancel or onStop
			// clears or replaces that field, this thread stops posting results and the finish
			// message.
			Thread threadThis = Thread.currentThread();

			try {
				// With no network the scan ends at once with an alert; the finally block below
				// still runs after this return.
				if (!NetworkUtils.hasNetwork(DetermineTypeActivity.this, true)) {
					CharSequence s = getString(R.string.alert_determine_type_no_network);
					Message msg = m_handler.obtainMessage(HANDLER_NO_CONNECTION, s);
					m_handler.sendMessage(msg);
					return;
				}
				
				String url = CameraUtils.fixUrlRoot(getUrlFromParts(false));
				String username = _editUsername.getText().toString();
				String password = _editPassword.getText().toString();
				Ptr<String> hostPtr = new Ptr<String>();
				Ptr<Integer> portPtr = new Ptr<Integer>();
				Ptr<Boolean> sslPtr = new Ptr<Boolean>();
				// The spinner value drives provider filtering below: 0 skips DVR providers, 10
				// keeps only P2P providers, and other positive values keep only DVR providers.
				int camType = ((Integer)SpinnerUtils.getSpinnerValue(_spinnerCamType));
				WebCamUtils.getHostAndPortFromUrl(url, -2, hostPtr, portPtr, sslPtr);
				NetworkUtils.TcpPortProbeInfo tcpProbe = new NetworkUtils.TcpPortProbeInfo(hostPtr.get(), sslPtr.get());
	
				// Only an explicit port is probed up front; if no TCP connection can be made
				// there, the whole scan is abandoned with an alert, except for spinner value 10,
				// where the address field holds a P2P ID.
				if (portPtr.get() > 0) {
					Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, String.format("Testing connection to %1$s:%2$d", hostPtr.get(), portPtr.get()));
					m_handler.sendMessage(msg);
		
					if ((camType == 0 || portPtr.get() > 0) && camType != 10) {
						if (!tcpProbe.tcpProbePort(portPtr.get()).canConnect()) {
							if (!threadThis.isInterrupted() && threadThis == _threadBackground) {
								CharSequence s = getString(R.string.alert_determine_type_no_conn);
								Message msg2 = m_handler.obtainMessage(HANDLER_NO_CONNECTION, s);
								m_handler.sendMessage(msg2);
							}
							return;
						}
					}
				}
				
				CameraFactory factory = CameraFactory.getSingleton();
				CameraProviderInterface p;
				String[] camTypes;
				
				camTypes = factory.getCameraMakeModels(false);
				
				// providers sharing a class are only tested once; later aliases reuse the port found
				HashSet<Class<?>> setTestedClasses = new HashSet<Class<?>>();
				HashMap<Class<?>, Integer> mapFoundAtPorts = new HashMap<Class<?>, Integer>();
				
				int iTypeFinalIndex;
				// nCountTest advances for every entry, skipped or tested, so the status counts
				// against the full list; for example, after four earlier entries the fifth shows
				// as "(5/N) name".
				int nCountTest = 0;
				for (iTypeFinalIndex=0; iTypeFinalIndex<camTypes.length; iTypeFinalIndex++) {
					if (_bStop) {
						break;
					}

					String camType2 = camTypes[iTypeFinalIndex];
					CameraInterface cam, cam2;
					String urlTest;
					
					// Host and digest-auth caches are cleared before each provider, so each one
					// starts without anything cached by earlier attempts.
					HostInfo.clear();
					DigestAuthUtils.clearDigestCache();
					
					// Generic URL entries are counted but never tested.
					if (CameraUtils.isGenericUrl(camType2)) {
						nCountTest++;
						continue;
					}
					
					p = factory.getProvider(camType2);

					// Providers for which hasCapability reports the combined root-URL,
					// cam-instance and no-user-pass mask are counted and skipped.
					if (p.hasCapability(CameraCapability.SELECTABLE_ROOT_URL | CameraCapability.SELECTABLE_CAM_INSTANCE | CameraCapability.NO_USER_PASS)) {
						nCountTest++;
						continue;
					}
					
					Class<?> tag = p.getClass();
					if (!setTestedClasses.contains(tag)) {
						setTestedClasses.add(tag);
					}
					else {
						// A repeat of an already tested provider class is listed only if that
						// class succeeded, and it reuses the port recorded for it.
						if (mapFoundAtPorts.containsKey(tag)) {
							Message msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, camType2);
							msg.arg1 = mapFoundAtPorts.get(tag);
							m_handler.sendMessage(msg);
						}
						
						nCountTest++;
						continue;
					}

					if (camType == 0) {
						if (p.isDvr()) {
							nCountTest++;
							continue;
						}
					}
					else if (camType == 10) {
						if (p.getProtocol() != CameraProviderInterface.PROTOCOL.P2P) {
							nCountTest++;
							continue;
						}
					}
					else if (camType > 0 && !p.isDvr()) {
						nCountTest++;
						continue;
					}
				
					Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "(" + (nCountTest+1) + "/" + camTypes.length + ") " + camType2);
					m_handler.sendMessage(msg);
						
					// At most two attempts per provider; the loop breaks on the first image, so a
					// provider is listed at most once.
					for (int iTry=0; iTry<2; iTry++) {
						if (_bStop) {
							break;
						}

						// -1 stands for the entered port; getUrlFromParts substitutes a recorded
						// port only when it is above 0.
						int iPort = -1;
						
						urlTest = url;

						// second try uses the provider's default port, only for a private non-ssl host
						if (iTry == 1) {
							int iPortPass;
							
					    	if (NetworkUtils.isPrivateIP(hostPtr.get()) && !sslPtr.get() && portPtr.get() > 0) {
								iPortPass = p.getDefaultPort();
							
								// The default port is tried only if it differs from the entered
								// one and a probe to it connects, or spinner value 10 is set, or a
								// non-zero spinner value comes with a non-positive default.
								// Example: entered 8080, default 80, probe to 80 connects, so the
								// test URL switches to port 80 and 80 is recorded on success.
								if (portPtr.get() != iPortPass
									&& ((camType != 0 && iPortPass <= 0) || camType == 10 || tcpProbe.tcpProbePort(iPortPass).canConnect())) {
									iPort = iPortPass;
									urlTest = WebCamUtils.changePort(url, iPortPass);
								}
								else {
									continue;
								}
					    	}
					    	else {
					    		continue;
					    	}
						}

						// Two instances are needed because, when a camera's background and
						// foreground bitmap methods differ, the first loses focus and the second
						// fetches the foreground image; the finally block releases both.
						cam = p.createCamera(DetermineTypeActivity.this, camType2, urlTest, username, password, DEFAULT_CAM_INSTANCE);
						cam2 = p.createCamera(DetermineTypeActivity.this, camType2, urlTest, username, password, DEFAULT_CAM_INSTANCE);

						Bitmap bm = null;
						try {
							if (camType == 10) {
								;
							}
							else if (camType > 1) {
								cam.setCamInstance(DEFAULT_CAM_INSTANCE + camType);
								cam2.setCamInstance(DEFAULT_CAM_INSTANCE + camType);
							}
							
							// continue still runs the finally block, so both cameras are released
							// before the next try.
							if (!cam.canConnect(tcpProbe)) {
								continue;
							}

							// A 320x240 image is requested; one narrower than 50 pixels counts as
							// no image, so the provider is not matched.
							bm = cam.getBitmap(320, 240, false);
							
							if (bm != null) {
								if (bm.getWidth() < 50) {
									bm = null;
								}
							}
							
							if (bm != null) {
						    	if (Settings.ll(DetermineTypeActivity.this))
						    		Log.i(TAG, "* get background image ok for (" + cam.getClass().getSimpleName() + ") " + p.getCameraMakeModel());

								// When the two methods differ, a match also needs the foreground
								// fetch from cam2; a null result there means the provider is not
								// listed.
								if (cam.isBackgroundForegroundBitmapMethodsDifferent()) {
							    	cam.lostFocus();
							    	
							    	System.gc();
							    	bm = cam2.getBitmap(320, 240, true);

							    	if (bm != null) {
								    	if (Settings.ll(DetermineTypeActivity.this))
								    		Log.i(TAG, "** get foreground image ok for (" + cam2.getClass().getSimpleName() + ") " + p.getCameraMakeModel());
							    	}
								}

								if (bm != null && cam.hasCapability(CameraCapability.HAS_PAN_TILT)) {
									Log.i(TAG, "*** has ptz");
								}
							}
					    }
						catch (OutOfMemoryError me) {
							LastBitmapCache.clearCache();
							
							System.gc();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast t = Toast.makeText(DetermineTypeActivity.this, R.string.out_of_memory, Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER, 0, 0);
									t.show();
								}
							});
						}
						catch (Exception ex) {
				    		// Other errors are logged and the try counts as failed.
				    		Log.e(TAG, "scan camera error", ex);
						}
						finally {
							CameraUtils.disconnect(cam, true, true);
							CameraUtils.logout(cam);
							CameraUtils.discard(cam);

							CameraUtils.disconnect(cam2, true, true);
							CameraUtils.logout(cam2);
							CameraUtils.discard(cam2);
						}
						
						System.gc();
						
						// Stops when cancelled or replaced, before any result from this try is
						// posted.
						if (threadThis.isInterrupted()) {
							break;
						}
						
						if (threadThis != _threadBackground) {
							break;
						}
						
						// The port is recorded under the provider class so later aliases of that
						// class are listed with it; the type is posted with the port in arg1.
						if (bm != null) {
							mapFoundAtPorts.put(tag, iPort);
							msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, camType2);
							msg.arg1 = iPort;
							m_handler.sendMessage(msg);
							break;
						}
					}
					nCountTest++;
				}
			}
			catch (Exception ex) {
	    		Log.e(TAG, "determine camera type exceptioned", ex);
			}
			finally {
				// The finish message is posted after normal completion, errors or a stop request,
				// but only from a thread that is neither interrupted nor replaced; msg.obj carries
				// whether a stop was requested.
				if (!threadThis.isInterrupted() && threadThis == _threadBackground) {
					Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, Boolean.valueOf(_bStop));
					m_handler.sendMessage(msg);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.determine_type);
		
		ImageButton button = (ImageButton)findViewById(R.id.back);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				doBack();
			}
		});

		// Fields are prefilled from the values last saved by saveToSettings.
		_settings = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", 0));

		_labelIp = (TextView)findViewById(R.id.ipLabel);
		_editIp = (EditText)findViewById(R.id.ip);
		_labelPort = (TextView)findViewById(R.id.portLabel);
		_editPort = (EditText)findViewById(R.id.port);
		_cbSsl = (CheckBox)findViewById(R.id.ssl);
		String sIp = null;
		int iPort = -1;
		boolean bUseSsl = false;
		
		// A missing or malformed saved URL leaves the host null and the port field empty;
		// URL.getPort returns -1 when the URL gives no port.
		try {
			URL url = new URL(_settings.getUrl());
			bUseSsl = url.getProtocol().startsWith("https");
			sIp = url.getHost();
			iPort = url.getPort();
		}
		catch (Exception ex) {
		}
		_editIp.setText(sIp);
		if (iPort > 0) {
			_editPort.setText(Integer.toString(iPort));
		}
		_cbSsl.setChecked(bUseSsl);

		_editUsername = (EditText)findViewById(R.id.username);
		_editUsername.setText(_settings.getUsername());
		_editPassword = (EditText)findViewById(R.id.password);
		_editPassword.setText(_settings.getPassword());

		_listView = getListView();
		_listView.setItemsCanFocus(false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				_btnAdd.setEnabled(true);
			}
		});

		if (_listTypes == null) {
			_listTypes = new ArrayList<String>();
			_arrFoundPorts = new ArrayList<Integer>();
		}
		_listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, _listTypes);
	
	    setListAdapter(_listAdapter);

		// The handler is created on the UI thread, so every message from the worker is handled
		// here, where views may be changed.
		m_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				String s;
	
				if (msg.what == HANDLER_TEST_DONE)
				{
					if (_pd != null) {
						_pd.dismiss();
						_pd = null;
					}
	
					// The empty-list text is set only when the scan was not stopped and found
					// nothing.
					if ((Boolean)msg.obj == false && _listTypes.size() == 0) {
						s = getString(R.string.no_camera_types);
						TextView tv = (TextView)findViewById(android.R.id.empty);
						tv.setText(s);
					}
				}
				else if (msg.what == HANDLER_UPDATE_STATUS)
				{
					s = (String)msg.obj;
					if (_pd != null) {
						_pd.setMessage(s);
					}
				}
				else if (msg.what == HANDLER_ADD_TYPE)
				{
					s = (String)msg.obj;
					_listTypes.add(s);
					_listAdapter.notifyDataSetChanged();
					
					// The port is appended at the same index as its type, keeping the two lists
					// aligned for getUrlFromParts.
					int iPort = msg.arg1;
					_arrFoundPorts.add(iPort);
					
					SoundUtils.playWavFromRaw(getApplicationContext(), "full");
				}
				else if (msg.what == HANDLER_NO_CONNECTION)
				{
					String str = (String)msg.obj;
	
					if (_pd != null) {
						_pd.dismiss();
						_pd = null;
					}

					AlertDialog.Builder b = new AlertDialog.Builder(DetermineTypeActivity.this)
						.setMessage(str)
						.setPositiveButton(android.R.string.ok, null);
					b.create().show();
				}
			}
		};

		_spinnerCamType = (Spinner)findViewById(R.id.cam_type);
		List<SpinnerUtils.Option> options = SpinnerUtils.loadSpinnerOptions(this, R.array.cam_type_entries, R.array.cam_type_values, Integer.class);
		ArrayAdapter<SpinnerUtils.Option> adapter = new ArrayAdapter<SpinnerUtils.Option>(this, android.R.layout.simple_spinner_item, options);
    	adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		_spinnerCamType.setAdapter(adapter);
		// Spinner value 10 relabels the address field for a P2P ID and hides the port, matching
		// the scan's handling of that value.
		_spinnerCamType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SpinnerUtils.Option option = (SpinnerUtils.Option)_spinnerCamType.getItemAtPosition(position);
				int iType = (Integer)option.value;
				
				if (iType == 10) {
					_labelIp.setText(R.string.determine_type_label_p2p_id);
					_editIp.setHint(R.string.determine_type_p2p_id_hint);
					_labelPort.setVisibility(View.GONE);
					_editPort.setVisibility(View.GONE);
				}
				else {
					_labelIp.setText(R.string.determine_type_label_ip);
					_editIp.setHint(R.string.determine_type_ip_hint);
					_labelPort.setVisibility(View.VISIBLE);
					_editPort.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		SpinnerUtils.selectSpinnerValue(_spinnerCamType, -1);
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = CamerasActivity.getActivityIntent(DetermineTypeActivity.this);
				startActivity(intent);
				finish();
			}
		});

	    Button btn = (Button)findViewById(R.id.btnTest);
	    btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Test saves the entered fields first so they are prefilled next time, then resets
				// the results and starts a new worker.
				CameraRow cr = createCameraRow(false);
				saveToSettings(cr);
				
		        _listTypes.clear();
		        _arrFoundPorts.clear();
		        _listAdapter.notifyDataSetChanged();
		        _listView.setVisibility(View.VISIBLE);
		        _btnAdd.setEnabled(false);
		        
    			TextView tv = (TextView)findViewById(android.R.id.empty);
    			tv.setText("");

	    		//making sure the IME is always hidden at this point
		        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(_listView.getWindowToken(), 0);
		        
 	        	String label = SpinnerUtils.getSpinnerLabel(_spinnerCamType);

		        _pd = ProgressDialog.show(
		        		DetermineTypeActivity.this,
		        		"Checking " + label,
		        		"For possible matches...",
		        		true, true);
		        _pd.setIndeterminate(true);
		        _pd.setCancelable(true);
		        // Cancelling clears _threadBackground; the worker compares itself against that
		        // field before posting, so a cancelled scan sends no finish message.
		        _pd.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (_threadBackground != null) {
							_threadBackground.setStop();
							_threadBackground.interrupt();
							_threadBackground = null;
						}
					}
		        });

				_threadBackground = new StoppableThread();
				_threadBackground.setDaemon(true);
				_threadBackground.start();
			}
		});
	    
		_btnAdd = (Button)findViewById(R.id.btnAdd);
		_btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
		    	int nCameras = 0;
		    	WebCamCamerasDb db = new WebCamCamerasDb(DetermineTypeActivity.this);
		    	db.open();
		    	
		    	nCameras = WebCamCamerasDbUtils.getTotalCameraCount(db);
		    	db.close();
		    	
			    // Without an upgrade, adding is refused once 6 cameras exist.
			    if (!UpgradeUtils.isUpgraded(DetermineTypeActivity.this)) {
			    	if (nCameras >= 6) {
						String s = getResources().getString(R.string.max_cameras_reached, 6);
						Toast t = Toast.makeText(DetermineTypeActivity.this, s, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						
						return;
				    }
			    }
			    
				// Passing true makes the URL use the port recorded for the checked type when that
				// port is above 0.
				CameraRow cr = createCameraRow(true);

				Intent intentFinal = new Intent(DetermineTypeActivity.this, EditCameraActivity.class);
				intentFinal.putExtra("cameraRow", cr);
				intentFinal.putExtra("returnToLastActivity", true);
				
				startActivity(intentFinal);
				EditCameraMoreActivity._row = null;
			}
		});
	}

	String getUrlFromParts(boolean bUseFoundPortIfChecked) {
		StringBuilder sb = new StringBuilder();
		int iPort;
		boolean bSsl;
		
		bSsl = _cbSsl.isChecked();
		if (bSsl)
			sb.append("https://");
		else
			sb.append("http://");

		sb.append(_editIp.getText().toString().trim());
		
		iPort = StringUtils.toint(_editPort.getText().toString(), -1);
		if (bUseFoundPortIfChecked == true && _arrFoundPorts != null) {
			int iIndex = _listView.getCheckedItemPosition();
			int iFoundPort = _arrFoundPorts.get(iIndex);
			if (iFoundPort > 0) {
				iPort = iFoundPort;
			}
		}
		
		if (iPort > 0) {
			sb.append(":").append(iPort);
		}
		
		return sb.toString();
	}
	
	/**
	 * Opens the database only to count cameras for the default name, so 3 existing cameras give
	 * "Camera 4"; the type stays null unless the list has a valid checked row.
	 */
	CameraRow createCameraRow(boolean bUseFoundPortIfChecked) {
        WebCamCamerasDb db = new WebCamCamerasDb(this);
        db.open();

        CameraRow cr = new CameraRow();
        int nTotal = WebCamCamerasDbUtils.getTotalCameraCount(db);
        cr.name = "Camera " + (nTotal + 1);
        int index = _listView.getCheckedItemPosition();
		cr.type = (_listTypes.size() > index && index >= 0) ? _listTypes.get(index) : null;		
        cr.url = CameraUtils.fixUrlRoot(getUrlFromParts(bUseFoundPortIfChecked));
        cr.camInstance = DEFAULT_CAM_INSTANCE;
        cr.username = _editUsername.getText().toString();
        cr.password = _editPassword.getText().toString();
        cr.enabled = null;
        
        db.close();
        
		return cr;
	}

	/**
	 * A null type or URL leaves the stored value unchanged, while the username and password are
	 * always overwritten.
	 */
	void saveToSettings(CameraRow cr) {
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
		Settings s = Settings.createFromSharedPreferences(prefs);
		
		if (cr.type != null) s.setType(cr.type);
		if (cr.url != null) s.setUrl(cr.url);
		s.setUsername(cr.username);
		s.setPassword(cr.password);
		
		s.saveToSharedPreferences(prefs);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		{
			// A Wi-Fi lock and a screen-bright wake lock are held from onStart, which keeps Wi-Fi
			// and the screen on while the activity is visible; onStop releases both.
			WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			_wifiLock = wifi.createWifiLock("wifilock");
			_wifiLock.acquire();

			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			_wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getSimpleName());
			_wl.acquire();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops any running scan the same way as cancelling the progress dialog.
		if (_threadBackground != null) {
			try {
				_threadBackground.setStop();
				_threadBackground.interrupt();
			}
			catch (Exception ex) {
			}
			
			_threadBackground = null;
		}
		
		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}
		
		if (_wifiLock != null) {
			_wifiLock.release();
			_wifiLock = null;
		}

		if (_wl != null) {
			_wl.release();
		}
	}

	@Override
	protected boolean doBack() {
		// Back opens the camera list and finishes this screen.
		startActivity(CamerasActivity.getActivityIntent(this));
		finish();
		return true;
	}
}
