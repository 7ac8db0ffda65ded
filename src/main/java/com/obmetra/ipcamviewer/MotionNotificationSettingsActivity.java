/*
 * Shows the motion-alert email settings screen and loads that email's notification status from a
 * server each time the screen starts. onStart shows a cancellable loading dialog and starts a
 * StoppableThread, which calls the server with the stored email, pulls tagged values out of the
 * reply, saves the available count into RecordSettings and posts one message carrying itself to
 * _handler. On the UI thread the handler acts only if the message's thread is still
 * _threadLoading: it dismisses the dialog, then shows either an error toast or the loaded fields,
 * and decides whether "add more" is enabled. Cancelling the dialog or stopping the activity clears
 * _threadLoading, so that thread's late message is dropped.
 */
package com.obmetra.ipcamviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

public class MotionNotificationSettingsActivity extends BaseActivity {
	static final int DIALOG_LOADING = 1;

	public static final String TAG = "MotionNotificationSettingsActivity";
	
	RecordSettings _recordSettings;
	Button _btnAddMore;

	public static void showActivity(Context ctx) {
		Intent i = new Intent(ctx, MotionNotificationSettingsActivity.class);
		ctx.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.motion_notification_settings);
		
		((ImageButton)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// The singleton's stored email address is used by the worker's query and by the add-more
		// URL.
		_recordSettings = RecordSettings.getSingleton(this);

		// The handler is built here on the UI thread, so handleMessage runs there; it must exist
		// before onStart starts a worker that posts to it.
		_handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HANDLER_LOADING_DONE: {
					// a message from an earlier, stopped or cancelled load is ignored
					if (msg.obj != _threadLoading) return;
					// while paused, keep the finished thread's results for later
					if (_bIsPaused) return;
					
					dismissDialogNoException(DIALOG_LOADING);
					
					// msg.obj is the worker itself, passed to obtainMessage in run, so its result
					// fields are read directly.
					String strError = ((StoppableThread)msg.obj)._strError;
					if (strError != null) {
						Toast t = Toast.makeText(MotionNotificationSettingsActivity.this, strError, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
					else {
						// A message from a cancelled or stopped load was ignored above, so no
						// stale results are shown.
						if (_threadLoading != null) {
							TextView tv = (TextView)findViewById(R.id.email_address_label);
							String strVerified = _threadLoading._bVerified ? "Verified" : "Unverified";
							tv.setText(getString(R.string.motion_notif_email_label, strVerified));
							
							// With a datetime D and status S the text is "D S"; with a datetime
							// but no status it is "D N/A"; with neither it is "N/A".
							StringBuilder sb = new StringBuilder();

							if (!StringUtils.isEmpty(_threadLoading._strLastDatetime)) {
								sb.append(_threadLoading._strLastDatetime).append(" ");
							}

							if (!StringUtils.isEmpty(_threadLoading._strLastStatus)) {
								sb.append(_threadLoading._strLastStatus);
							}
							else {
								sb.append("N/A");
							}
							
							((EditText)findViewById(R.id.last_notif)).setText(sb.toString());
							
							((EditText)findViewById(R.id.notif_available)).setText(_threadLoading._strNotifAvailable);
							
							// A missing or non-numeric count becomes -1, which always leaves the
							// button disabled below.
							int nNotifAvail = StringUtils.toint(_threadLoading._strNotifAvailable, -1);
							// Counts of 0 to 900 or above 5000 allow buying more: 500 and 6000
							// enable the button, while 1200 and -1 disable it.
							if (UpgradeUtils.isUpgraded(MotionNotificationSettingsActivity.this) && 
									_threadLoading._bEnabled &&
									nNotifAvail >= 0 && (nNotifAvail <= 900 || nNotifAvail > 5000)) {
								_btnAddMore.setEnabled(true);
							}
							else {
								_btnAddMore.setEnabled(false);
							}
						}
					}
				}
				}
				
				// Runs for every message that gets past the early returns, so later cancel or stop
				// calls find no worker to stop.
				_threadLoading = null;
			}
		};
		
		
		((TextView)findViewById(R.id.email_address_label)).setText(getString(R.string.motion_notif_email_label, ""));
		((EditText)findViewById(R.id.email_address)).setText(_recordSettings.getRecordMotionEmailAddress());
		_btnAddMore = (Button)findViewById(R.id.add_more);
		_btnAddMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MotionNotificationSettingsActivity.this)
				.setTitle(R.string.motion_notif_add_more)
				.setMessage(R.string.alert_3rd_party_install)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                      
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The email is encoded so characters such as '@' or '+' survive inside the
						// query string.
						String url = "https://notifications.example/notification_credits.html?email=" + EncodingUtils.encodeVar(_recordSettings.getRecordMotionEmailAddress());

						WebActivity.showUrlActivity(MotionNotificationSettingsActivity.this, getString(R.string.motion_notif_credit), url, 
								RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), false);
					}
				} )
				.setCancelable(false)
				.create()
				.show();
			}
		});
		// Stays disabled until a successful load decides otherwise.
		_btnAddMore.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	
		// Every start shows the dialog and begins a fresh load, and onStop tears it down, so
		// returning to the screen reloads the status.
		showDialog(DIALOG_LOADING);
		_threadLoading = new StoppableThread();
		_threadLoading.start();
	}


	StoppableThread _threadLoading;
	
	private static final int HANDLER_LOADING_DONE = 0xdeadbeef;
	private Handler _handler;
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_LOADING: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					// Clearing the reference makes the handler's identity check drop this worker's
					// later message.
					if (_threadLoading != null) {
						_threadLoading.setStop();
						_threadLoading.interrupt();
						_threadLoading = null;
					}
				}
			});
			
			return dialog;
		}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The dialog is dismissed here because the handler will ignore the dropped worker's
		// message and would not dismiss it.
		dismissDialogNoException(DIALOG_LOADING);

		if (_threadLoading != null) {
			_threadLoading.setStop();
			_threadLoading.interrupt();
			_threadLoading = null;
		}
	}

	/**
	 * The result fields are written in run before the message is posted and are read only by the
	 * handler on the UI thread.
	 */
	class StoppableThread extends Thread {
		boolean _bStop;
		
		String _strLastStatus;
		String _strLastDatetime;
		String _strNotifAvailable;
		String _strError;
		boolean _bVerified;
		boolean _bEnabled;
		
		public void setStop() {
			_bStop = true;
		}

		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			
			String strError = null;
			try {
				// Without a network, no request is made and only the error text is reported.
				if (!NetworkUtils.hasNetwork(MotionNotificationSettingsActivity.this, true)) {
					strError = getString(R.string.alert_determine_type_no_network);
				}
				else {
					// get notification status and alert count
					String strEmail = EncodingUtils.encodeVar(_recordSettings.getRecordMotionEmailAddress());
					String strUrl = RecreationManager.GET_MOTION_EMAIL + "?email=" + strEmail;
					
					String strReply = WebCamUtils.loadWebCamTextManual(strUrl, 
							RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), 15000);
					
					_strLastStatus = StringUtils.getValueBetween(strReply, "<LastEmailStatusDescr>", "</LastEmailStatusDescr>");
					_strLastDatetime = StringUtils.getValueBetween(strReply, "<LastMotionDatetime>", "</LastMotionDatetime>");
					

					_strNotifAvailable = StringUtils.getValueBetween(strReply, "<CountAvailable>", "</CountAvailable>");

					String strValid = StringUtils.getValueBetween(strReply, "<Verified>", "</Verified>");
					_bVerified = "1".equals(strValid);
					
					String strEnabled = StringUtils.getValueBetween(strReply, "<Enabled>", "</Enabled>");
					// A null Enabled value counts as enabled, while Verified must be exactly "1".
					_bEnabled = strEnabled == null || "1".equals(strEnabled);
					
					
					// The stored count is -1 when the reply has no numeric count.
					RecordSettings.setRecordMotionEmailCountAvailable(StringUtils.toint(_strNotifAvailable, -1));
				}
			}
			catch(Exception e) {
				// Any exception, including one caused by interrupt from cancel or stop, is
				// replaced by one generic failure text.
				strError = getString(R.string.motion_notif_loading_failed);
			}
			finally {
				// This runs in finally, so every load posts exactly one done message, carrying this
				// thread with a null error on success or an error text. The current load's loading
				// dialog is therefore always dismissed.
				_strError = strError;
				Message msg = _handler.obtainMessage(HANDLER_LOADING_DONE, this);
				_handler.sendMessage(msg);
			}
		}
	}
	
		
}
