/*
 * Holds a camera's wake-on-LAN setting (an enabled flag, a type and a MAC address) and converts it
 * to and from a comma-separated key-value string.
 */
package com.obmetra.webcamdrivers.cameras;

import android.util.Log;

import com.obmetra.common.StringUtils;

import java.io.Serializable;
import java.util.HashMap;

public class WakeOnLanInfo implements Serializable, Cloneable
{
	// WakeOnLan settings
	public enum WAKE_ON_LAN_TYPE { WAKE_ON_LAN_CONTROL_PORT_UDP };

	public boolean _bEnabled = false;

	public WAKE_ON_LAN_TYPE _wakeOnLanType = WAKE_ON_LAN_TYPE.WAKE_ON_LAN_CONTROL_PORT_UDP;

	public String _strMacAddress = "";

	public String toString()
	{
		StringBuilder buf = new StringBuilder();

		// With no MAC address, toString returns an empty string, even when the setting is enabled.
		if(!StringUtils.isEmpty(_strMacAddress))
		{
			buf.append("enabled='"+ _bEnabled +"'");
			buf.append(",type='"+ _wakeOnLanType.toString() +"'");
			buf.append(",macAddress='"+ _strMacAddress +"'");
		}

		return buf.toString();
	}

	public static WakeOnLanInfo fromString(String strSettings)
	{
		WakeOnLanInfo wakeOnLanInfo = new WakeOnLanInfo();

		if(!StringUtils.isEmpty(strSettings))
		{
			HashMap<String, String> hash = StringUtils.parseKeyValuePairs(strSettings, ",", true);
			if(hash != null)
			{
				// The fields are set in order, so a failure keeps the earlier ones: a missing TYPE
				// makes valueOf throw, which leaves _bEnabled parsed and the MAC address at its
				// empty default.
				try
				{
					wakeOnLanInfo._bEnabled = StringUtils.toBoolean(hash.get("ENABLED"));
					wakeOnLanInfo._wakeOnLanType = WAKE_ON_LAN_TYPE.valueOf(hash.get("TYPE"));
					wakeOnLanInfo._strMacAddress = hash.get("MACADDRESS");
				} catch(Exception e)
				{
					Log.e("Exception on parsing WakeOnLanInfo", e.toString());
				}
			}
		}

		return wakeOnLanInfo;
	}

	@Override
	public WakeOnLanInfo clone()
	{
		// The copy shares the String and enum values, and both of these are immutable.
		WakeOnLanInfo wakeOnLanInfo = new WakeOnLanInfo();

		wakeOnLanInfo._bEnabled = this._bEnabled;
		wakeOnLanInfo._wakeOnLanType = this._wakeOnLanType;
		wakeOnLanInfo._strMacAddress = this._strMacAddress;

		return wakeOnLanInfo;
	}
}
