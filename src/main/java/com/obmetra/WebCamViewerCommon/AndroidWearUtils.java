/*
 * Helpers that check for a companion proxy package, open its install page and start a watch app
 * through it. launchWearApp first writes the caller's package name to a text file on external
 * storage. It then sends an ordered initialize broadcast to the proxy, and a positive result makes
 * a background thread send a second ordered launch broadcast. Replies come back as an int "Result"
 * extra that getResultFromBundle reads.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AndroidWearUtils {

	public static boolean isProxyInstalled(Context context)
	{
		return ApplicationUtils.isAppInstalled(context, "com.obmetra.ipc_wear_proxy");
	}
	
	/**
	 * Opens the store listing when the store app package is installed, otherwise a download web
	 * page.
	 */
	public static void launchBrowserPageToInstallProxy(Context context)
	{
		String strUrl;
		if( ApplicationUtils.isAppInstalled(context, "com.android.vending") )
			strUrl = "https://play.google.com/store/apps/details?id=com.obmetra.ipc_wear_proxy";
		else 
			strUrl = "https://proxy-install.example/install_ipc_wear_proxy.html";
		
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
	}
	
	public static int getResultFromBundle(Bundle bundle)
	{
		// A missing "Result" gives -1, which launchWearApp treats as failure.
		return bundle.getInt("Result", -1);
	}	
	
	public static void launchWearApp(final Activity activity, final Runnable runSuccess, final Runnable runFail)
	{
		String strIpcamDir = Environment.getExternalStorageDirectory() + "/IpCamViewer";
		File dir= new File(strIpcamDir);
		boolean bOk= false;
	
		if( dir.exists() || dir.mkdirs() )
			bOk= true;
	
		if( bOk ) {
			String strFile= strIpcamDir + "/ipc4wear.txt";
			StringBuilder sb= new StringBuilder();
			sb.append("AppPackage = ");
			sb.append(activity.getPackageName());
			sb.append("\r\n");
			
			bOk= writeToFile(strFile, sb.toString());
		}
			
		// If the directory or the file write fails, a centered toast is shown and neither callback
		// runs.
		if( bOk == false ) {
			Toast toast= Toast.makeText(activity, R.string.alert_test_sdcard_write_failed, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
	
		Intent initializeIntent= new Intent();
		initializeIntent.setAction("com.obmetra.ipc_wear_proxy.INITIALIZE_PROXY");
		// Lets the broadcast reach the proxy even if it has never been started.
		initializeIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		activity.sendOrderedBroadcast(initializeIntent, null, 
				new BroadcastReceiver() {
	
					@Override
					public void onReceive(Context context, Intent intent) {
						// getResultExtras(true) creates an empty bundle when the proxy sets none,
						// so no reply gives -1 and runFail runs.
						int iResult= getResultFromBundle(getResultExtras(true));
						if( iResult <= 0 ) {
							runFail.run();
						}
						else {
							// if a new instance of proxy was created - we'll delay launching the watch app for a while
								
							final Ptr<Runnable> pRunSuccess= new Ptr<Runnable>(runSuccess);
							// For result 2, runSuccess runs at once and the holder is cleared. The
							// thread then waits 2000 ms before launching, and the launch reply
							// cannot run runSuccess again. For other positive results, runSuccess
							// runs only when the launch reply is 1.
							if( iResult == 2 ) { // a new instance was created
								runSuccess.run();
								pRunSuccess.set(null);
							}
							
							// The new thread keeps the 2-second sleep off the thread that delivers
							// this broadcast.
							new Thread() {
								public void run() 
								{
									if( pRunSuccess.get() == null ) { 
										ThreadUtils.sleep(2000); 
									}
									
									Intent launchIntent= new Intent();
									launchIntent.setAction("com.obmetra.ipc_wear_proxy.LAUNCH_WEAR_APP");
									launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
									activity.sendOrderedBroadcast(launchIntent, null, 
											new BroadcastReceiver() {
												@Override
												public void onReceive(Context context, Intent intent) {
													if( pRunSuccess.get() != null &&
														getResultFromBundle(getResultExtras(true)) == 1 ) 
													{
														pRunSuccess.get().run();
													}
												}
											}, 
											null, -1, null, null);
								}
							}.start();
	
						}
					}
				}, 
				null, -1, null, null);	
	}
	
	/**
	 * Overwrites the file with the text in the platform default charset. Any exception returns
	 * false, and the stream is closed in finally in every case.
	 */
	static boolean writeToFile(String strFile, String strText)
	{
		OutputStream stream= null;
	
		try {
			File file= new File(strFile);
			stream= new FileOutputStream(file);
			stream.write(strText.getBytes());
			return true;
		}
		catch(Exception ex)	{
			return false;
		}
		finally { CloseUtils.close(stream); }
	}	

}
