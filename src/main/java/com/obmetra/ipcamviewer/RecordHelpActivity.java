/*
 * Shows a help screen before record mode and lets the user choose whether it should appear again.
 * createIntent uses the stored preference to decide whether to open this screen or go straight to
 * the record view. onCreate fills the screen with text loaded from a raw resource. The close
 * button and the back action both go through startRecordMode, which saves the checkbox state into
 * the shared RecordSettings instance and then launches the record view.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class RecordHelpActivity extends BaseActivity
	{

	CheckBox _cbShowHelpOnStart;
	RecordSettings _recordSettings;
	
	public static Intent createIntent(Context context, boolean bHonorShowHelpPref)
		{
		// The settings come from the process-wide instance, which is loaded from SharedPreferences
		// on its first use.
		RecordSettings settings = RecordSettings.getSingleton(context);
		// skip the help screen only when the preference is honored and help is turned off
		if ( !bHonorShowHelpPref || settings.isShowHelpOnStart())
			{
			return new Intent(context, RecordHelpActivity.class);
			}
		else
			{
			return new Intent(context, RecordViewActivity.class);
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
			
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or the request
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.record_help);
		
		// set up X buttons
		ImageButton ibX = (ImageButton) this.findViewById(R.id.back);
		ibX.setOnClickListener( new View.OnClickListener()
			{
			public void onClick(View v)
				{
				doBack();
				}
			} );	

		TextView tvTitle = (TextView) this.findViewById(R.id.activityTitle);
		// Appends " (v" plus the version number and ")" to whatever title text the layout already
		// holds.
		tvTitle.setText(tvTitle.getText() + " (v" + Settings.getVersionNumber(this) + ")");

		// help content
		_recordSettings = RecordSettings.getSingleton(getApplicationContext());
		TextView tvHelp = (TextView) findViewById(R.id.help_content);
		tvHelp.setText(this.getHelpContent());
		// Web addresses in the help text become clickable links unless Settings.isFireTv() returns
		// true.
		if ( !Settings.isFireTv() )
			Linkify.addLinks(tvHelp, Linkify.WEB_URLS);
		
		_cbShowHelpOnStart = (CheckBox) this.findViewById(R.id.show_help_on_start);
		// The box starts from the stored flag, so closing without touching it keeps the current
		// setting.
		_cbShowHelpOnStart.setChecked(_recordSettings.isShowHelpOnStart());


		Button btnClose = (Button) this.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				startRecordMode();
				finish();
				}
			});		
		}
	
	/**
	 * Returns the raw help resource as one string, or the fallback message if reading throws
	 * IOException. The stream is closed in finally whether or not the read succeeded.
	 */
	String getHelpContent()
		{
		InputStream inputStream = null;
		String strReturnHelpContent = "\ncould not load help";

		try
			{
			inputStream = getResources().openRawResource(R.raw.record_help);
			String strInputStream = ResourceUtils.readAsStringFromInputStream(inputStream);
			strReturnHelpContent = strInputStream;
			}
		catch (IOException e)
			{
			}
		finally
			{
			CloseUtils.close(inputStream);
			}
		
		return strReturnHelpContent;
		}

	@Override
	protected boolean doBack()
		{
		startRecordMode();
		finish();
		return true;
		}

	void startRecordMode()
		{
		// Persisting the box's state here means the next createIntent(context, true) sees the new
		// value through the same singleton.
		boolean bShowOnNextStart = _cbShowHelpOnStart.isChecked();
		_recordSettings.setShowHelpOnStart(bShowOnNextStart);
		_recordSettings.saveToSharedPreferences(RecordHelpActivity.this);

		Intent newIntent;
		newIntent = RecordViewActivity.createIntent(RecordHelpActivity.this);
		startActivity(newIntent);		
		finish();
		}
	
	}
