/*
 * Searches the local network for ONVIF cameras with a WS-Discovery probe and lets the user pick
 * one to open in the camera editor. The Start button launches a StoppableThread. That thread
 * checks the network, opens a UDP socket, starts a receiver thread and sends the probe. It then
 * waits for the receiver, which parses each reply into a CameraRow. All results and status reach
 * the UI only as messages to m_handler, which updates the static name and row lists behind the
 * list adapter. onStart takes Wi-Fi and wake locks; onStop stops the scan and releases them.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScanOnvifActivity extends BaseListActivity {

	private static final String TAG = ScanOnvifActivity.class.getSimpleName();

	
	private static final String WS_DISCOVERY_ADDRESS_IPv4 = "239.255.255.250";
	private static final int WS_DISCOVERY_PORT = 3702;
	/**
	 * Milliseconds. Used as the socket read timeout, as the reply window counted from the first
	 * answer, and (plus 1000) as the scan thread's wait for the receiver.
	 */
	private static final int WS_DISCOVERY_TIMEOUT = 4000;
	/**
	 * The empty MessageID is filled with a fresh random UUID before each send. The Types element
	 * limits answers to network video transmitters.
	 */
	private static final String WS_DISCOVERY_PROBE_MESSAGE = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
			+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
			+ " xmlns:tns=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
			+ " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
			+ " xmlns:dp0=\"http://www.onvif.org/ver10/network/wsdl\">\r\n"
			+ "   <soap:Header>\r\n"
			+ "      <wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>\r\n"
			+ "      <wsa:MessageID>urn:uuid:</wsa:MessageID>\r\n"
			+ "      <wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>\r\n"
			+ "   </soap:Header>\r\n"
			+ "   <soap:Body>\r\n" + "      <tns:Probe>\r\n"
			+ "         <tns:Types>dp0:NetworkVideoTransmitter</tns:Types>\r\n"
			+ "      </tns:Probe>\r\n" + "   </soap:Body>\r\n"
			+ "</soap:Envelope>";
	
	
	
	public static Intent createIntent(Context context) {
		return new Intent(context, ScanOnvifActivity.class);
	}
		
	ListView _listView;
	
	/**
	 * Static, so results survive activity recreation. _listNames and _arrFound are parallel: index
	 * i in one matches index i in the other, since they are appended together in HANDLER_ADD_TYPE
	 * and cleared together on Start.
	 */
	static ArrayList<String> _listNames;
	static ArrayList<CameraRow> _arrFound;
	
	ArrayAdapter<String> _listAdapter;
	Button _btnAdd;
	ProgressDialog _pd;
	/**
	 * The current scan. The thread compares itself with this field in its finally block to decide
	 * whether to report completion.
	 */
	StoppableThread _threadBackground;
	
	Settings _settings;
	
	private Handler m_handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_onvif);
		
		((ImageButton)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		
		
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", Activity.MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(prefs);
		
		
		_listView = getListView();
		_listView.setItemsCanFocus(false);
		// Single choice is what lets createCameraRow read the selected row through
		// getCheckedItemPosition.
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_btnAdd.setEnabled(true);
			}
			
		});
		
		// Lists are created only once per process, so an earlier result list stays visible when
		// the activity is recreated.
		if(_listNames == null) {
			_listNames = new ArrayList<String>();
			_arrFound = new ArrayList<CameraRow>();
		}
		_listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, _listNames);
		setListAdapter(_listAdapter);
		
		// Created on the main thread in onCreate, so messages posted from the worker threads run
		// here. That keeps every list, adapter and dialog change on the UI thread.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == HANDLER_TEST_DONE) {
					if(_pd != null) {
						_pd.dismiss();
						_pd = null;
					}
					// obj carries the thread's stop flag. The no-cameras text appears only for a
					// scan that ended on its own with zero results; a cancelled scan leaves the
					// empty view blank.
					boolean bStopped = (Boolean) msg.obj;
					if((!bStopped) && (_listNames.size() == 0)) {
						TextView txtEmpty = (TextView)findViewById(android.R.id.empty);
						txtEmpty.setText(getString(R.string.scan_onvif_no_cameras_found));
					}
				}
				else if(msg.what == HANDLER_UPDATE_STATUS) {
					String strStatus = (String) msg.obj;
					if(_pd != null) {
						_pd.setMessage(strStatus);
					}
				}
				else if(msg.what == HANDLER_ADD_TYPE) {
					CameraRow row = (CameraRow) msg.obj;
					_listNames.add(row.name);
					_arrFound.add(row);
					_listAdapter.notifyDataSetChanged();
					SoundUtils.playWavFromRaw(getApplicationContext(), "full");
				}
				else if(msg.what == HANDLER_NO_CONNECTION) {
					if(_pd != null) {
						_pd.dismiss();
						_pd = null;
					}
					String message = (String) msg.obj;
					AlertDialog.Builder bldr = new AlertDialog.Builder(ScanOnvifActivity.this);
					bldr.setMessage(message).setPositiveButton(android.R.string.ok, null);
					AlertDialog dlg = bldr.create();
					dlg.show();
				}
			}
		};
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = CamerasActivity.getActivityIntent(ScanOnvifActivity.this);
	    		startActivity(intent);
	    		finish();
			}
		});
		
		Button btnStart = (Button)findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listNames.clear();
				_arrFound.clear();
				_listAdapter.notifyDataSetChanged();
				_listView.setVisibility(View.VISIBLE);
				_btnAdd.setEnabled(false);
				TextView txtEmpty = (TextView)findViewById(android.R.id.empty);
				txtEmpty.setText("");		
				
				InputMethodManager imm =  (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_listView.getWindowToken(), 0);
				
				// Cancelling this dialog is the user's way to abort a scan.
				_pd = ProgressDialog.show(ScanOnvifActivity.this, "Search Network", "Starting...", true, true);
				_pd.setIndeterminate(true); 
				_pd.setCancelable(true);
				_pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(_threadBackground != null) {
							_threadBackground.setStop();
							_threadBackground.interrupt();
							// Clearing the field makes the thread's own finally check fail, so a
							// cancelled scan never posts HANDLER_TEST_DONE.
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
			@Override
			public void onClick(View v) {
				WebCamCamerasDb db = new WebCamCamerasDb(ScanOnvifActivity.this);
				db.open();
				int nNumCams = WebCamCamerasDbUtils.getTotalCameraCount(db);
				db.close();

				// Without an upgrade, at most 6 cameras: with 6 already saved, the toast is shown
				// and the editor is not opened.
				if((!UpgradeUtils.isUpgraded(ScanOnvifActivity.this)) && (nNumCams >= 6)) {
					String strFormat = getResources().getString(R.string.max_cameras_reached, 6);
					Toast toast = Toast.makeText(ScanOnvifActivity.this, strFormat, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}			

				CameraRow row = createCameraRow();
				Intent intent = new Intent(ScanOnvifActivity.this, EditCameraActivity.class);
	    		intent.putExtra("cameraRow", row);
	    		intent.putExtra("returnToLastActivity", true);
	    		startActivity(intent);
	    		EditCameraMoreActivity._row = null;
			}
		});
	}
	
	/**
	 * Returns the row at the checked position, or null when nothing is checked or the position is
	 * out of range. On a name clash with a saved camera it appends total count + 1, e.g. "Cam"
	 * with 3 saved cameras becomes "Cam 4". The rename changes the object held in _arrFound
	 * itself.
	 */
	CameraRow createCameraRow() {
		int nPos = _listView.getCheckedItemPosition();
		CameraRow row = null;
		if((_arrFound.size() > nPos) && (nPos >= 0)) {
			row = _arrFound.get(nPos);
		}
		if(row != null) {
			// Make sure name is unique
			WebCamCamerasDb db = new WebCamCamerasDb(this);
			db.open();
			CameraRow dbRow = db.fetchRowByCameraName(row.name);
			if(dbRow != null) {
				int nCount = WebCamCamerasDbUtils.getTotalCameraCount(db);
				row.name = row.name + " " + (nCount + 1);
			}
			db.close();
		}
		return row;
	}
	
    /**
     * Message codes that tell m_handler which worker event arrived; only their distinctness
     * matters.
     */
    private static final int HANDLER_TEST_DONE = 0xDEADBEEF;
    private static final int HANDLER_UPDATE_STATUS = 0xDEADBEF0;
    private static final int HANDLER_ADD_TYPE = 0xDEADBEF1;
    private static final int HANDLER_NO_CONNECTION = 0xDEADBEF2;
	
	/**
	 * Held only while the activity is started: acquired in onStart, released in onStop.
	 */
	WifiManager.WifiLock _wifiLock;
	PowerManager.WakeLock _wl;
	@Override
	protected void onStart() {
		super.onStart();
		
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_wifiLock = wm.createWifiLock("wifilock");
		_wifiLock.acquire();
		
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on and bright during the scan.
        _wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
        _wl.acquire();	
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(_threadBackground != null) {
			try {
				_threadBackground.setStop();
				_threadBackground.interrupt();
			}
			catch(Exception ex) {
				
			}
			_threadBackground = null;
		}
		if(_pd != null) {
			_pd.dismiss();
			_pd = null;
		}
		if(_wifiLock != null) {
			_wifiLock.release();
			_wifiLock = null;
		}
        if(_wl != null)
        	_wl.release();
	}
	
	/**
	 * One scan run: network check, probe send, then a bounded wait for the receiver thread that
	 * owns the reply parsing.
	 */
	class StoppableThread extends Thread {
		/**
		 * Volatile because the UI thread sets it and the receiver thread reads it.
		 */
		volatile boolean _bStop;		
		public void setStop() {
			_bStop = true;
		}
		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			
			try
			{
				// With no network, the alert message is posted and run returns. The finally block
				// then still posts HANDLER_TEST_DONE with false, so the empty view shows the
				// no-cameras text.
				if(!NetworkUtils.hasNetwork(ScanOnvifActivity.this, true)) {
					String strMessage = getString(R.string.scan_onvif_alert_no_network);
					Message msg = m_handler.obtainMessage(HANDLER_NO_CONNECTION, strMessage);
					m_handler.sendMessage(msg);					
					return;
				}

				// serverStarted lets the sender wait, for up to 1000 ms, until the receiver has
				// begun. serverFinished lets it block until the receiver ends.
				final CountDownLatch serverStarted = new CountDownLatch(1);
				final CountDownLatch serverFinished = new CountDownLatch(1);
				
		        
				String strMsg = WS_DISCOVERY_PROBE_MESSAGE.replace("<wsa:MessageID>urn:uuid:</wsa:MessageID>", "<wsa:MessageID>urn:uuid:"+ UUID.randomUUID().toString()+"</wsa:MessageID>");
		        // The local port falls in 40000–59999 (random value below 20000, truncated, plus
		        // 40000). The same socket sends and receives, so replies addressed to the probe's
		        // source port arrive here.
		        final DatagramSocket server = new DatagramSocket((int)(Math.random() * 20000) + 40000);
			    server.setSoTimeout(WS_DISCOVERY_TIMEOUT);
			    new Thread() {
			        @Override
			        public void run() {
			            try {
			                serverStarted.countDown();
			                byte[] lpBuffer = new byte[4096];
			                DatagramPacket packetReceive = new DatagramPacket(lpBuffer, lpBuffer.length);
			                final ArrayList<String> listSeen = new ArrayList<String>();
			                // Stays -1 until the first reply, so the 4000 ms window counts from
			                // the first answer, not from the send.
			                long start = -1;
			                do {
			                	// If nothing arrives within the socket timeout, a
			                	// SocketTimeoutException ends the loop. That path skips the
			                	// "Search completed." status.
			                	server.receive(packetReceive);
			                	if(start==-1L) 
			                		start = System.currentTimeMillis();
			                	
			                	String strResponse = new String(packetReceive.getData(), packetReceive.getOffset(), packetReceive.getLength());
								// Device service address and display name from the probe match scopes
								String xaddr = StringUtils.getValueBetween(strResponse, "XAddrs>", "<");
								xaddr = WebCamUtils.replaceUrlPath(xaddr, "/");
								String name = StringUtils.getValueBetween(strResponse, "www.onvif.org/name/", "<");
								// Each scope value is cut again at a space. A missing name becomes
								// empty so the contains check and concatenation below work.
								name = StringUtils.getValueBetween(name, null, " ");
								if(name == null)
									name = "";
								String hardware = StringUtils.getValueBetween(strResponse, "www.onvif.org/hardware/", "<");
								hardware = StringUtils.getValueBetween(hardware, null, " ");
								if(!StringUtils.isEmpty(hardware) && !name.contains(hardware)) {
									if(!StringUtils.isEmpty(name)) name += " ";
									name += hardware;
								}
								Ptr<String> ip = new Ptr<String>();
								WebCamUtils.getHostAndPortFromUrl(xaddr, -1, ip, null, null);
								if(!StringUtils.isEmpty(ip.get())) {
									if(StringUtils.isEmpty(name))
										name = ip.get();
									else
										name += " (" + ip.get() + ")";
								}
								
			                	// A continue in this do-while still goes through the time check,
			                	// so unparsable replies do not extend the window.
			                	if(StringUtils.isEmpty(name) || StringUtils.isEmpty(xaddr)) {
			                		Log.e(TAG, "could not parse onvif discovery: " + strResponse);
			                		continue;
			                	}
			                	// Devices may answer more than once, so replies are de-duplicated
			                	// by display name. The check reads a list kept on this thread only.
			                	if(!_bStop && !listSeen.contains(name)) {
			                		listSeen.add(name);
									CameraRow row = new CameraRow();
									row.name = name;
									row.type = " ONVIF Camera";
									row.url = CameraUtils.fixUrlRoot(xaddr);
									row.camInstance = "";
									row.username = "";
									row.password = "";
									row.enabled = null;
									Message msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, row);
									// Checked again so a scan cancelled while the row was being
									// built posts nothing.
									if(!_bStop)
										m_handler.sendMessage(msg);
			                	}

			                } while((System.currentTimeMillis() - start) < (long)WS_DISCOVERY_TIMEOUT);
							Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "Search completed.");
							m_handler.sendMessage(msg);
			            } catch (SocketTimeoutException stex) {
			               
			            } catch (Exception ex) {
			                ex.printStackTrace();
			            } finally {
			                // Releases the waiting scan thread and closes the socket on every exit
			                // path, including timeout and errors.
			                serverFinished.countDown();
			                server.close();
			            }
			        }
			    }.start();
		        
		        try {
		            // The await result is ignored; after 1000 ms the probe is sent regardless.
		            serverStarted.await(1000, TimeUnit.MILLISECONDS);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
		        
		        // The destination can be overridden with the system property
		        // ipcamviewer.onvifProbeAddress; otherwise it is the WS-Discovery multicast group.
		        DatagramPacket packet = new DatagramPacket(strMsg.getBytes(), strMsg.length(), InetAddress.getByName(System.getProperty("ipcamviewer.onvifProbeAddress", WS_DISCOVERY_ADDRESS_IPv4)), WS_DISCOVERY_PORT);
		        server.send(packet);
				Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "Sent broadcast, waiting...");
				m_handler.sendMessage(msg);		        
		        try {
		            // Blocks the scan thread for up to 5000 ms until the receiver finishes.
		            serverFinished.await(WS_DISCOVERY_TIMEOUT + 1000, TimeUnit.MILLISECONDS);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }		        
			}
			catch(Exception ex) {
				Log.e(TAG, "scan onvif exceptioned", ex);
			}
			finally
			{
				if(thisThread.isInterrupted()) {
					Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "Search cancelled.");
					m_handler.sendMessage(msg);					
				}				
				// Completion is reported only by an uninterrupted thread that is still the current
				// scan, so a stale or cancelled scan cannot dismiss a newer scan's dialog.
				if(!thisThread.isInterrupted() && (thisThread == _threadBackground)) {
					Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, Boolean.valueOf(_bStop));
					m_handler.sendMessage(msg);					
				}
			}
		}		
	}
	
	
	@Override
	protected boolean doBack() {
		Intent intent = CamerasActivity.getActivityIntent(this);
		startActivity(intent);
		
		finish();
		return true;
	}
	

	
	
}
