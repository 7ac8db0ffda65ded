/*
 * Helpers that talk to a separate cast proxy package through ordered broadcasts, each with a final
 * receiver supplied by the caller. Callers can check that the proxy is installed, open its install
 * page, run it, fetch its device setup, select a device and ask it to play a URL. Replies come
 * back as string extras, read by getResultFromBunder or DeviceSetup.getFromBundle.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.common.StringUtils;

import java.util.ArrayList;

public class ChromecastUtils {

	public static boolean isProxyInstalled(Context context)
	{
		return ApplicationUtils.isAppInstalled(context, "com.obmetra.ipc_cast_proxy");
	}
	
	/**
	 * Opens the store listing if the store package is installed, otherwise a download web page.
	 */
	public static void launchBrowserPageToInstallProxy(Context context)
	{
		String strUrl;
		if( ApplicationUtils.isAppInstalled(context, "com.android.vending") )
			strUrl = "https://play.google.com/store/apps/details?id=com.obmetra.ipc_cast_proxy";
		else 
			strUrl = "https://proxy-install.example/install_ipc_cast_proxy.html";
		
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
	}
	
	public static int getResultFromBunder(Bundle bundle)
	{
		// Reads the result as a string extra, not an int, and passes -1 to StringUtils.toint as
		// the fallback.
		return StringUtils.toint(bundle.getString("Result"), -1);
	}	

	
	public static void runProxy(Context context, BroadcastReceiver broadcastReceiver)
	{
		Intent intent= new Intent();
		intent.setAction("com.obmetra.ipc_cast_proxy.RUN_PROXY");
		// Only this request adds the flag that lets it reach a proxy that has never been started;
		// the other requests go without it.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// With a null scheduler the final receiver runs on the main thread; the initial result
		// code is -1, with no data or extras.
		context.sendOrderedBroadcast(intent, null, broadcastReceiver, null, -1, null, null);		
	}	
	
	public static void getDeviceSetup(Context context, BroadcastReceiver broadcastReceiver)
	{
		Intent intent= new Intent();
		intent.setAction("com.obmetra.ipc_cast_proxy.GET_DEVICE_SETUP");
		context.sendOrderedBroadcast(intent, null, broadcastReceiver, null, -1, null, null);
	}
	
	public static void selectDevice(Context context, String strDevice, BroadcastReceiver broadcastReceiver)
	{
		Intent intent= new Intent();
		intent.setAction("com.obmetra.ipc_cast_proxy.SELECT_DEVICE");
		intent.putExtra("name", strDevice);
		context.sendOrderedBroadcast(intent, null, broadcastReceiver, null, -1, null, null);
	}
	
	public static void playUrl(Context context, String strUrl, String strTitle, String strMime, BroadcastReceiver broadcastReceiver)
	{
		Intent intent= new Intent();
		intent.setAction("com.obmetra.ipc_cast_proxy.PLAY_URL");
		intent.putExtra("url", strUrl);
		intent.putExtra("title", strTitle);
		intent.putExtra("mime", strMime);
		context.sendOrderedBroadcast(intent, null, broadcastReceiver, null, -1, null, null);
	}	
	
	/**
	 * _arrDevices stays null when the "devices" extra is missing or empty.
	 */
	public static class DeviceSetup {
		public String _strSelectedDevice;
		public ArrayList<String> _arrDevices;
				
		public static DeviceSetup getFromBundle(Bundle bundle)
		{
			final DeviceSetup result= new DeviceSetup();
			result._strSelectedDevice= bundle.getString("selectedDevice");
			
			String strDevices= bundle.getString("devices");
			if( StringUtils.isEmpty(strDevices) == false ) {
				// Example: "cam1,tv2" gives [cam1, tv2]. split drops trailing empty entries, so
				// "a," gives [a].
				String strSplit[]= strDevices.split(",");
				result._arrDevices= new ArrayList<String>();
				for (String str : strSplit)
					result._arrDevices.add(str);
			}
						
			return result;
		}
	}
}
