/*
 * Decides whether the device has a usable connection and records whether that connection looked
 * fast. hasNetwork walks CHECK_NET_TYPES, starting with the active network, and stops at the first
 * connected entry that passes the roaming rule. Along the way it sets the shared g_bWasHighSpeed
 * flag that wasHasSpeed later reports, so that flag only means something after a hasNetwork call
 * that actually ran the check.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils
{
	//
	// network types to check in order; -1 means the active network
	//
	static final int[] CHECK_NET_TYPES = {
	                               -1,
	                               ConnectivityManager.TYPE_WIFI,
                                   9 /* ConnectivityManager.TYPE_ETHERNET */,
	                               ConnectivityManager.TYPE_WIMAX,
                                   ConnectivityManager.TYPE_MOBILE,
	                               ConnectivityManager.TYPE_MOBILE_DUN,
	                               7 /* ConnectivityManager.TYPE_BLUETOOTH */,
	                               ConnectivityManager.TYPE_MOBILE_HIPRI,
	                               ConnectivityManager.TYPE_MOBILE_MMS,                               
		                           ConnectivityManager.TYPE_MOBILE_SUPL
		                          };
	
	static final int ConnectivityManager_TYPE_BLUETOOTH = 7;
	static final int ConnectivityManager_TYPE_ETHERNET = 9;

	
	
	/**
	 * When true, hasNetwork returns true without asking the system and leaves the speed flag
	 * untouched.
	 */
	public static boolean g_bDisableNetworkCheck = false;
	static boolean g_bWasHighSpeed = false;

	
	public static boolean wasHasSpeed()
	{
		return g_bWasHighSpeed;
	}
	
    public static synchronized boolean hasNetwork(Context context, boolean bAllowRoaming) 
    {
        boolean bReturn = true;
        
        // A null context also gives true, the same as a disabled check.
        if (context != null && !g_bDisableNetworkCheck)
        {
            g_bWasHighSpeed = false;
            
        	bReturn = false;
        
        	ConnectivityManager mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	if (mConnectivity != null)
        	{
        		for (int i=0; i<CHECK_NET_TYPES.length; i++)
        		{
        		    int iType = CHECK_NET_TYPES[i];
        		    NetworkInfo netInfo = null;
        		    if (iType >= 0)
        		    {
        		        netInfo = mConnectivity.getNetworkInfo(iType);
        		    }
        		    else
        		    {
        		        netInfo = mConnectivity.getActiveNetworkInfo();
        		    }
        		    
        		    // The type is read again from netInfo because the -1 entry stands for
        		    // whichever network is active.
        		    if (netInfo != null &&
        		    	netInfo.isConnected())
        		    {
        		    	//
        		    	// Assume these are fast: wifi, ethernet or wimax
        		    	//
        		        iType = netInfo.getType();
        		    	// These types return at once, before the roaming test, so a roaming wifi
        		    	// connection is still accepted.
        		    	if (iType == ConnectivityManager.TYPE_WIFI ||
        		    		iType == ConnectivityManager_TYPE_ETHERNET ||
        		    		iType == ConnectivityManager.TYPE_WIMAX)
        		    	{
                	        g_bWasHighSpeed = true;
                            return true;								
        		    	}

        		    	//
        		    	// these mobile subtypes are treated as slow
        		    	//
        		    	int iSubType = netInfo.getSubtype();
        		    	// Any subtype not listed, including unknown ones, counts as fast.
        		    	switch (iSubType)
        		    	{
        		    	case TelephonyManager.NETWORK_TYPE_EDGE:
        		    	case TelephonyManager.NETWORK_TYPE_GPRS:
        		    	case TelephonyManager.NETWORK_TYPE_1xRTT:
        		    	case TelephonyManager.NETWORK_TYPE_IDEN:
        		    		break;
        		    	default:
            	    		g_bWasHighSpeed = true;
        		    		break;
        		    	}
        		    	
        		    	// A roaming network clears the flag and the loop moves on to the next
        		    	// type. For example, a mobile network fails here while roaming, but a
        		    	// later connected wifi entry can still return true. Besides netInfo, the
        		    	// test also consults the telephony service's roaming state.
        		    	if (!bAllowRoaming)
        		    	{
        		    		if (netInfo.isRoaming())
        		    		{
        		    			g_bWasHighSpeed = false;
        		    			continue;
        		    		}
        		    		else
        		    		{
	        		        	TelephonyManager mTelephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        		        	if (mTelephony != null && mTelephony.isNetworkRoaming())
	        		        	{	        		        	
	        		        		g_bWasHighSpeed = false;
	        		        		continue;
	        		        	}
        		    		}
        		    	}
        		    	
        		    	// Reaching this line means a connected network passed the roaming rule; if
        		    	// the loop finds none, bReturn stays false.
        		    	bReturn = true;
        		    	break;
        		    }
        		}
        	}
        }
        
        return bReturn;
    }
}
