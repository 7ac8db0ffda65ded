/*
 * Shows the plain-text help screen: help text read from a raw resource, a title tagged with the
 * version, and buttons to go back, email the help text, or reset the change-log marker and reopen
 * the main viewer. The caller's return intent is passed through the IntentExtraUtils singleton
 * instead of the launch intent. onCreate reads it back so that doBack can restart that screen.
 * When Settings.ll reports true, diagnostic lines and MD5 hex digests of the package signatures
 * are appended to the text.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebCamHelpActivity extends BaseActivity {

	public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
	
	public static void showHelpContent(Context cx, Intent returnIntent) {

		Intent i = new Intent(cx, WebCamHelpActivity.class);
		// The return intent is stored in the shared singleton under EXTRA_KEY_RETURN_INTENT, not
		// put on i; onCreate fetches it from there.
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
		cx.startActivity(i);
	}
    
	Intent _returnIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.main_help);

		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				doBack();
			}
		});

		// Null when nothing was stored; doBack then returns false.
		_returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);

		TextView cvVersion = (TextView) findViewById(R.id.activityTitle);
		cvVersion.setText(cvVersion.getText() + " (v" + Settings.getVersionNumber(this) + ")");

		TextView cvHelpContent = (TextView) findViewById(R.id.help_content);
		String help = getHelpContent();
		if (Settings.ll(this)) {
			
			// Each diagnostic value goes on its own CRLF-terminated line after this header.
			help += "\r\n=== Extras\r\n";
			help += RecreationManager.getC(this) + "\r\n";
			help += RecreationManager.getInstallerPackageName(this) + "\r\n";
			help += RecreationManager.getDeviceInstanceId(this) + "\r\n";
			
			help += "sigs: ";
	        Context context = getApplicationContext();
	        try {
				// Each signature becomes an MD5 hex digest followed by ", "; if the lookup fails,
				// only the "sigs: " label stays on the line.
				Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures; 
				if ( sigs != null && sigs.length > 0 )
				{
					for (Signature s: sigs)
					{
						help += EncodingUtils.md5EncodeHex(s.toByteArray()) + ", ";	
					}
				}
			}
			catch (Exception e) {
				;
			}
			help += "\r\n";
			
		}
		cvHelpContent.setText(help);
		// Web URLs in the text become clickable unless Settings.isFireTv() is true, in which case
		// the email button is hidden as well.
		if (!Settings.isFireTv())
			Linkify.addLinks(cvHelpContent, Linkify.WEB_URLS);
		
		Button btnEmail = (Button)findViewById(R.id.btnEmailResources);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailResources();
			}
		});
		
		if (Settings.isFireTv())
			btnEmail.setVisibility(View.GONE);
		
		Button btnChangeLog = (Button)findViewById(R.id.btnChangeLog);
		btnChangeLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeLog();
			}
		});
		
	}

	/**
	 * Returns the raw help resource as a string, prefixed with a notice unless Settings.isAm
	 * returns true; an IOException yields a short fallback message, and the stream is closed in
	 * every case.
	 */
	String getHelpContent() {
		
		InputStream is = null;
		String content = null;
		
		try {
			is = getResources().openRawResource(R.raw.main_help);
			content = ResourceUtils.readAsStringFromInputStream(is);
			if (!Settings.isAm(this))
				content = getString(R.string.app_help_3rd_party_intalled) +  "\n\n" + content;
		} catch (IOException e) {
			content = "\ncould not load help";
		} finally {
			CloseUtils.close(is);
		}
		
		return content;
	}
	
	void emailResources() {

		// The email carries only the base help text, without the diagnostic lines that onCreate
		// adds.
		String content = getHelpContent();

		Intent intent = new Intent (Intent.ACTION_SEND);
		intent.setType ("text/plain");
		intent.putExtra (Intent.EXTRA_SUBJECT, "IP Cam Viewer Resources");
		intent.putExtra (Intent.EXTRA_TEXT, content);
		startActivity (intent);
		
	}
	
	void changeLog() {
		
		SharedPreferences sp = getSharedPreferences(
				"SharedPrefs",
				MODE_PRIVATE);
		
		Settings settings = Settings.createFromSharedPreferences(sp);
		// Overwrites the saved last-seen change-log value with "override" and stores it, then
		// opens the main viewer and finishes this screen.
		settings.setLastChangeLogSeen("override");
		settings.saveToSharedPreferences(sp);

		Intent intent = new Intent(this, WebCamViewerActivity.class);
		startActivity(intent);
		finish();

	}
	
    @Override
    protected boolean doBack() {
		// With a stored return intent, back reopens that screen and finishes this one; otherwise
		// it returns false, reporting back as unhandled.
		if (_returnIntent != null) {
			startActivity(_returnIntent);
			finish();
			return true;
		}
				
		return false;
	}

}
