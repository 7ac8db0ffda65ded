/*
 * Holds one camera's configuration and converts it between four forms. The forms are a database
 * row (ContentValues out, Cursor read back by column position), an XML element, a shareable
 * ".ipcam?" URL with parameters numbered 0 to 12, and another CameraRow. Set membership is kept in
 * one string of quoted names, each followed by ", ". Port overrides are kept as quoted key=value
 * pairs. getIpcamSchemeUrl splits the url into protocol, host, port and path, and
 * createFromIpcamSchemeParams reassembles them.
 */
package com.obmetra.webcamdatabase;

import android.content.ContentValues;
import android.database.Cursor;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;
import com.obmetra.webcamdrivers.cameras.WakeOnLanInfo;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraRow implements Serializable {
	public int _id;
	public String name;
	public String type;
	public String url;
	public String camInstance;
	public String username;
	public String password;
	/**
	 * Kept as text; createFromIpcamSchemeParams sets it to "true".
	 */
	public String enabled;
	/**
	 * Format is 'name', followed by a comma and a space for each entry, e.g. "'Home', 'Garage', ".
	 */
	public String setNames;
	public long bitOptions = PerCameraBitOptions.DEFAULT_OPTIONS;
	public int ordinal;
	/**
	 * Format written by setPortOverrideMap: 'key'='value' pairs joined by commas, with the keys
	 * sorted.
	 */
	public String portOverrides;
	public WakeOnLanInfo wakeOnLan = new WakeOnLanInfo();

	static public final int MAX_LENGTH_NAME  = 50;

	/**
	 * camInstance, enabled, setNames and bitOptions go into the generic extra1 to extra4 columns;
	 * bitOptions is stored as decimal text.
	 */
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", type);
		values.put("url", url);
		values.put("username", username);
		values.put("password", password);
		values.put("extra1", camInstance);
		values.put("extra2", enabled);
		values.put("extra3", setNames);
		values.put("extra4", Long.toString(bitOptions));
		values.put("ordinal", ordinal);
		values.put("portoverrides", portOverrides);
		values.put("wakeOnLan", wakeOnLan.toString());

		return values;
	}

	/**
	 * Reads by position, so the cursor must return _id, name, type, url, username, password,
	 * extra1, extra2, extra3, extra4, ordinal, portoverrides and wakeOnLan, in that order.
	 */
	public void setFromCursor(Cursor cursor) {
		int index = 0;
		_id = cursor.getInt(index++);
		name = cursor.getString(index++);
		type = cursor.getString(index++);
		url = cursor.getString(index++);
		username = cursor.getString(index++);
		password = cursor.getString(index++);
		camInstance = cursor.getString(index++);
		enabled = cursor.getString(index++);

		setNames = cursor.getString(index++);
		// The literal text "null" is treated as empty, the same as SQL NULL.
		if (setNames == null || setNames.equals("null"))
		{
			setNames = "";
		}

		// 0L is passed as the fallback, not PerCameraBitOptions.DEFAULT_OPTIONS.
		bitOptions = StringUtils.tolong(cursor.getString(index++), 0L);
		ordinal = cursor.getInt(index++);
		portOverrides = cursor.getString(index++);
		if (portOverrides == null || portOverrides.equals("null"))
		{
			portOverrides = "";
		}
		String strWakeOnLanInfo = cursor.getString(index++);
		wakeOnLan = WakeOnLanInfo.fromString(strWakeOnLanInfo);
	}

	/**
	 * Splits on ", " and strips every single quote. Empty pieces and names already in the list are
	 * skipped, and existing list entries are kept. For example, "'Home', 'Garage', " appends Home
	 * and Garage.
	 */
	public static void getSetNames(String strSetNames, List<String> setNames)
	{
		if (strSetNames == null) { return; }
		String[] parts = strSetNames.split(", ");
		String currentSetName;
		for (String s : parts)
		{
			if (s != null && s.length() > 0)
			{
				currentSetName = s.replaceAll("'", "");

				if (!setNames.contains(currentSetName))
				{
					setNames.add(currentSetName);
				}
			}
		}
	}

	public List<String> getSetNames()
	{
		ArrayList<String> setNames = new ArrayList<String>();
		getSetNames(this.setNames, setNames);
		return setNames;
	}

	public boolean addSetName(String setName)
	{
		boolean bAdded = false;

		// Keeps only word characters and spaces, so "Front-Door!" becomes "FrontDoor". This also
		// keeps quotes and commas out of the stored format.
		setName = setName.replaceAll("[^\\w ]", "");

		if (StringUtils.isEmpty(setName)) { return bAdded; }

		String stringPlusDelimiter = "'" + setName + "', ";

		if (setNames == null) { setNames = ""; }

		// The duplicate test matches the whole quoted token with its delimiter, so "Home" does not
		// match inside "'MyHome', ".
		if (!setNames.contains(stringPlusDelimiter))
		{
			setNames = setNames + stringPlusDelimiter;
			bAdded = true;
		}

		return bAdded;
	}

	/**
	 * Unlike addSetName, the name is not filtered, so pass the stored form; setNames must be
	 * non-null here.
	 */
	public boolean removeSetName(String setName)
	{
		boolean bRemoved = false;
		String stringPlusDelimiter = "'" + setName + "', ";

		if (setNames.contains(stringPlusDelimiter))
		{
			setNames = setNames.replace(stringPlusDelimiter, "");
			bRemoved = true;
		}

		return bRemoved;
	}

	public boolean isInSetName(String setName)
	{
		boolean bInSet = false;
		String stringPlusDelimiter = "'" + setName + "', ";
		if (setNames.contains(stringPlusDelimiter))
		{
			bInSet = true;
		}
		return bInSet;
	}

	public boolean isOptionSet(long optionValue)
	{
		return PerCameraBitOptions.isOptionSet(bitOptions, optionValue);
	}
	public long setOption(long optionValue, boolean bSet)
	{
		// Stores the new mask and also returns it.
		return bitOptions = PerCameraBitOptions.setOption(bitOptions, optionValue, bSet);
	}

	public HashMap<String, String> getPortOverrideMap()
	{
		return StringUtils.parseKeyValuePairs(portOverrides, ",", false);
	}

	/**
	 * Replaces all overrides with a string built from the map. Keys are sorted so the same map
	 * always gives the same string, and null or empty values are dropped. For example, {rtsp=554,
	 * http=8080} gives "'http'='8080','rtsp'='554'", and an empty map gives "".
	 */
	public void setPortOverrideMap(Map<String, String> values)
	{
		StringBuilder newStringToSet = new StringBuilder();

		Set<String> set = values.keySet();
		String[] keys = set.toArray(new String[]{});
		if (keys != null) {
			Arrays.sort(keys);
			String value;
			for (String key : keys)
			{
				value = values.get(key);
				if (!StringUtils.isEmpty(value))
				{
					if (newStringToSet.length() > 0)
					{
						newStringToSet.append(",");
					}
					newStringToSet.append("'").append(key).append("'").append("=").append("'").append(value).append("'");
				}
			}
		}
		portOverrides = newStringToSet.toString();
	}

	/**
	 * Cuts to the first 50 characters; null passes through.
	 */
	public static String filterName(String name)
	{
		if (name != null && name.length() > 50)
		{
			name = name.substring(0, 50);
		}
		return name;
	}

	/**
	 * Appends one self-closing camera element. The password goes through encodeVar instead of XML
	 * escaping, and _id and ordinal are not written. portOverrides and wakeOnLan appear only when
	 * non-empty.
	 */
	public void appendXml(StringBuilder sb)
	{
		sb.append("<camera name=\"").append(EncodingUtils.xmlEscape(name, true)).append("\" ")
			      .append("type=\"").append(EncodingUtils.xmlEscape(type, true)).append("\" ")
			      .append("url=\"").append(EncodingUtils.xmlEscape(url, true)).append("\" ")
			      .append("camInstance=\"").append(EncodingUtils.xmlEscape(camInstance, true)).append("\" ")
			      .append("username=\"").append(EncodingUtils.xmlEscape(username, true)).append("\" ")
			      .append("password=\"").append(EncodingUtils.encodeVar(password)).append("\" ")
			      .append("enabled=\"").append(enabled).append("\" ")
			      .append("setNames=\"").append(setNames==null ? "" : EncodingUtils.xmlEscape(setNames, true)).append("\" ")
			      .append("bitOptions=\"").append(bitOptions).append("\" ");
		if (!StringUtils.isEmpty(portOverrides)) {
			sb.append("portOverrides=\"").append(EncodingUtils.xmlEscape(portOverrides, true)).append("\" ");
		}
		String wakeOnLanString = wakeOnLan.toString();
		if (!StringUtils.isEmpty(wakeOnLanString))
		{
			sb.append("wakeOnLan=\"").append(wakeOnLanString).append("\" ");
		}
		sb.append("/>");
	}

	/**
	 * Derived from the XML form, so rows with equal exported fields hash alike, whatever their _id
	 * or ordinal.
	 */
	@Override
	public int hashCode()
	{
		StringBuilder sb = new StringBuilder();
		appendXml(sb);
		return sb.toString().hashCode();
	}

	/**
	 * Each value is URL-decoded. Keys are 0 name, 1 type, 2 protocol, 3 host, 4 port, 5 path, 6
	 * instance, 7 user, 8 password, 9 options, 10 sets, 11 port overrides and 12 wake-on-LAN. An
	 * exception returns null if thrown before the row exists, otherwise the partly filled row.
	 */
	public static CameraRow createFromIpcamSchemeParams(Map<String, String> params)
	{
		CameraRow newCamera = null;

		try
		{
			if (params == null) { return null; }

			String strName = EncodingUtils.urlDecode(params.get("0"));
			String strType = EncodingUtils.urlDecode(params.get("1"));
			String strProtocol = EncodingUtils.urlDecode(params.get("2"));
			String strHost = EncodingUtils.urlDecode(params.get("3"));
			String strPort = EncodingUtils.urlDecode(params.get("4"));
			String strPath = EncodingUtils.urlDecode(params.get("5"));
			String strCamInstance = EncodingUtils.urlDecode(params.get("6"));
			String strUsername = EncodingUtils.urlDecode(params.get("7"));
			strUsername = EncodingUtils.decodeVar(strUsername);
			String strPassword = EncodingUtils.decodeVar(EncodingUtils.urlDecode(params.get("8")));
			long nBitOptions = StringUtils.tolong(EncodingUtils.urlDecode(params.get("9")), 0L);
			String strSetNames = EncodingUtils.urlDecode(params.get("10"));
			String strPortOverrides = EncodingUtils.urlDecode(params.get("11"));
			String strWakeOnLanInfo = EncodingUtils.urlDecode(params.get("12"));

			String strUrl = null;
			if (strProtocol != null)
			{
				strHost = WebCamUtils.addIpv6BracketsIfNeeded(strHost);
				strUrl = strProtocol + "://" + strHost;
				if (strPort != null && strPort.length() > 0)
				{
					strUrl += ":" + strPort;
				}
				if (strPath != null && strPath.length() > 0)
				{
					strUrl += strPath;
				}
			}
			else
			{
				strUrl = strHost;
			}

			newCamera = new CameraRow();

			newCamera.name = strName;
			newCamera.type = strType;
			newCamera.url = strUrl;
			newCamera.username = strUsername;
			newCamera.password = strPassword;
			if (strProtocol != null)
			{
				newCamera.camInstance = strCamInstance;
			}
			else
			{
				newCamera.camInstance = strPath;
			}
			newCamera.enabled = "true";
			newCamera.setNames = strSetNames;
			newCamera.bitOptions = nBitOptions;
			newCamera.portOverrides = strPortOverrides;
			newCamera.wakeOnLan = WakeOnLanInfo.fromString(strWakeOnLanInfo);
		}
		catch (Exception ex) {
		}

		return newCamera;
	}

	public static CameraRow createFromIpcamScheme(String strIpcamScheme)
	{
		CameraRow newCamera = null;

		if (strIpcamScheme != null) {
			int indexOfExtension = StringUtils.indexOf(strIpcamScheme, ".ipcam?", 0, true);

			if (indexOfExtension >= 0) {
				// Parameters are taken from the ".ipcam?" match onward and split on "&", then on
				// "=". A pair that doesn't split into exactly two parts, such as a value
				// containing "=", is dropped.
				String strParams = strIpcamScheme.substring(indexOfExtension);
				String[] splitParams = strParams.split("&");

				HashMap<String, String> params = new HashMap<String, String>();
				for (String s : splitParams) {
					String[] keyValuePair = s.split("=");
					if (keyValuePair.length == 2 && keyValuePair[0] != null && keyValuePair[1] != null) {
						params.put(keyValuePair[0], keyValuePair[1]);
					}
				}

				newCamera = CameraRow.createFromIpcamSchemeParams(params);
			}
		}

		return newCamera;
	}

	/**
	 * For http urls, this splits the url with java.net.URL. IPv6 brackets are removed here and
	 * re-added on import, and the query is appended to the path. Any other url goes out whole as
	 * the host, with camInstance sent as the path. A url that fails to parse leaves these parts
	 * null.
	 */
	public String getIpcamSchemeUrl() {
		StringBuilder ipcamUrl = new StringBuilder();
		ipcamUrl.append("http://links.example/link.ipcam?");
		ipcamUrl.append("0=").append(EncodingUtils.urlEncode(name));
		ipcamUrl.append("&1=").append(EncodingUtils.urlEncode(type));

		String strProtocol = null;
		String strHost = null;
		String strPort = null;
		String strPath = null;
		String strCamInstance = null;

		try {
			if (url.startsWith("http")) {
				URL url2 = new URL(url);
				strProtocol = url2.getProtocol();
				strHost = url2.getHost();
				if (strHost != null && strHost.startsWith("[") && strHost.endsWith("]"))
				{
					strHost = strHost.substring(1, strHost.length()-1);
				}
				strPort = null;
				int port = url2.getPort();
				// getPort returns -1 when the url has no explicit port, so the port parameter is
				// then omitted.
				if (port > 0) {
					strPort = Integer.toString(port);
				}
				strPath = url2.getPath();
				String query = url2.getQuery();
				if (query != null && query.length() > 0) {
					strPath += "?" + query;
				}
				strCamInstance = camInstance;
			} else {
				strProtocol = null;
				strHost = url;
				strPort = null;
				strPath = camInstance;
				strCamInstance = null;
			}
		} catch (Exception ex) {
		}

		if (!StringUtils.isEmpty(strProtocol)) {
			ipcamUrl.append("&2=").append(EncodingUtils.urlEncode(strProtocol));
		}
		ipcamUrl.append("&3=").append(EncodingUtils.urlEncode(strHost));
		if (!StringUtils.isEmpty(strPort)) {
			ipcamUrl.append("&4=").append(EncodingUtils.urlEncode(strPort));
		}
		if (!StringUtils.isEmpty(strPath)) {
			ipcamUrl.append("&5=").append(EncodingUtils.urlEncode(strPath));
		}
		if (!StringUtils.isEmpty(strCamInstance)) {
			ipcamUrl.append("&6=").append(EncodingUtils.urlEncode(strCamInstance));
		}
		if (!StringUtils.isEmpty(username)) {
			// Credentials pass through encodeVar and then URL encoding; import reverses both
			// steps.
			ipcamUrl.append("&7=").append(EncodingUtils.urlEncode(EncodingUtils.encodeVar(username)));
		}
		if (!StringUtils.isEmpty(password)) {
			ipcamUrl.append("&8=").append(EncodingUtils.urlEncode(EncodingUtils.encodeVar(password)));
		}
		// Only a positive mask is written; otherwise the parameter is left out and an import reads
		// 0.
		if (bitOptions > 0) {
			ipcamUrl.append("&9=").append(Long.toString(bitOptions));
		}
		if (!StringUtils.isEmpty(setNames)) {
			ipcamUrl.append("&10=").append(EncodingUtils.urlEncode(setNames));
		}
		if (!StringUtils.isEmpty(portOverrides)) {
			ipcamUrl.append("&11=").append(EncodingUtils.urlEncode(portOverrides));
		}
		String wakeOnLanString = wakeOnLan.toString();
		if (!StringUtils.isEmpty(wakeOnLanString))
		{
			ipcamUrl.append("&12=").append(EncodingUtils.urlEncode(wakeOnLanString));
		}
		return ipcamUrl.toString();
	}

	/**
	 * Copies every field except _id, name and ordinal. wakeOnLan is cloned so the two rows don't
	 * share one instance.
	 */
	public void copyFromAnotherRow(CameraRow source)
	{
		this.type = source.type;
		this.url = source.url;
		this.username = source.username;
		this.password = source.password;
		this.camInstance = source.camInstance;
		this.enabled = source.enabled;
		this.setNames = source.setNames;
		this.bitOptions = source.bitOptions;
		this.portOverrides = source.portOverrides;
		this.wakeOnLan = source.wakeOnLan.clone();
	}
}
