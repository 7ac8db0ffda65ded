/*
 * Holds one row of the cameras table as a plain object. createContentValues and setFromCursor
 * convert to and from the table's columns, with camInstance, enabled, setNames and bitOptions kept
 * in extra1 to extra4. Set membership lives in setNames as a "'a', 'b', " string: addSetName,
 * removeSetName and isInSetName edit or test it, and getSetNames parses it. appendXml writes the
 * camera as one XML element, and hashCode is built from that text.
 */
package com.obmetra.ipcamviewer.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CameraRow implements Serializable
{
	/**
	 * Upper bound enforced by filterName.
	 */
	public static final int MAX_LENGTH_NAME = 25;
		
	public String name;
	public String type;
	public String url;
	public String username;
	public String password;
	public String camInstance;
	public String enabled;
	public String setNames;
	public int bitOptions = 0;
	public int _id;		
	public int ordinal;
	
	/**
	 * _id is left out, so an insert gets a fresh autoincrement key and an update cannot change the
	 * key; bitOptions is stored as text.
	 */
	public ContentValues createContentValues()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("type", type);
		initialValues.put("url", url);
		initialValues.put("username", username);
		initialValues.put("password", password);
		initialValues.put("extra1", camInstance);
		initialValues.put("extra2", enabled);
		initialValues.put("extra3", setNames);
		initialValues.put("extra4", Integer.toString(bitOptions));
		initialValues.put("ordinal", ordinal);		
		return initialValues;
	}
	
	/**
	 * Reads by position, so the cursor's columns must come in the order WebCamCamerasDb queries
	 * them: _id, name, type, url, username, password, extra1 to extra4, ordinal.
	 */
	public void setFromCursor(Cursor cursor)
	{
		int iCol = 0;
		_id = cursor.getInt(iCol);				
		
		iCol++;
		name = cursor.getString(iCol); 
		iCol++;
		type = cursor.getString(iCol);
		iCol++;
		url = cursor.getString(iCol);
		iCol++;
		username = cursor.getString(iCol);
		iCol++;
		password = cursor.getString(iCol);		
		iCol++;
		camInstance = cursor.getString(iCol);
		iCol++;
		enabled = cursor.getString(iCol);
		iCol++;
		setNames = cursor.getString(iCol);
		// A stored literal "null" is treated the same as a missing value.
		if (setNames == null || setNames.equals("null"))
		{
			setNames = "";
		}
		
		iCol++;
		String strOptions = cursor.getString(iCol);
		bitOptions = StringUtils.toint(strOptions, 0);
		iCol++;
		ordinal = cursor.getInt(iCol);
	}

	/**
	 * Example: "'Home', 'Work', " splits on ", " into 'Home' and 'Work', and the quotes are
	 * stripped. Names already in listOutput are skipped, so several rows can be merged into one
	 * list.
	 */
	public static void getSetNames(String strSetNames, List<String> listOutput)
	{
		String[] sets = strSetNames.split(", ");
		for (String tmp: sets)
		{
			if (tmp != null && tmp.length() > 0)
			{
				tmp = tmp.replaceAll("'", "");
				if (!listOutput.contains(tmp))
				{
					listOutput.add(tmp);
				}
			}
		}

	}

	public List<String> getSetNames()
	{
		List<String> output = new ArrayList<String>();
		getSetNames(setNames, output);
		return output;
	}
	
	/**
	 * Each name is stored as quote, name, quote, comma, space: adding "Home" to an empty list
	 * gives "'Home', ", and adding it again returns false.
	 */
	public boolean addSetName(String strSetName)
	{
		boolean bAdded = false;
		
		String strWithQuotesAndComma = "'" + strSetName + "', ";
		if (setNames == null)
		{
			setNames = "";
		}
		
		if (!setNames.contains(strWithQuotesAndComma))
		{
			setNames += strWithQuotesAndComma;
			bAdded = true;
		}		
		
		return bAdded;
	}
	
	public boolean removeSetName(String strSetName)
	{
		boolean bRemoved = false;
		
		String strWithQuotesAndComma = "'" + strSetName + "', ";		
		if (setNames.contains(strWithQuotesAndComma))
		{
			// replace removes every occurrence of the quoted entry.
			setNames = setNames.replace(strWithQuotesAndComma, "");
			bRemoved = true;
		}		
		
		return bRemoved;
	}

	/**
	 * Matching includes the quotes, so "Home" is not found in "'HomeOffice', ".
	 */
	public boolean isInSetName(String strSetName)
	{
		boolean bExists = false;
		
		String strWithQuotesAndComma = "'" + strSetName + "', ";
		bExists = setNames.contains(strWithQuotesAndComma); 				
		
		return bExists;
	}

	public boolean isOptionSet(int option)
	{
		return PerCameraBitOptions.isOptionSet(bitOptions, option);
	}

	public int setOption(int option, boolean bValue)
	{
		bitOptions = PerCameraBitOptions.setOption(bitOptions, option, bValue);		
		
		return bitOptions;
	}

	/**
	 * Null passes through unchanged; a 30-character name is cut to its first 25 characters.
	 */
	public static String filterName(String name)
	{
		String out = name;
		if (out != null && out.length() > MAX_LENGTH_NAME)
		{
			out = out.substring(0,MAX_LENGTH_NAME);
		}
		return out;
	}
	
	/**
	 * Every text attribute goes through xmlEscape except password, which goes through encodeVar;
	 * _id and ordinal are not written.
	 */
	public void appendXml(StringBuilder b)
	{
		b.append("<camera name=\"").append(EncodingUtils.xmlEscape(name, true)).append("\" ");
		b.append("type=\"").append(EncodingUtils.xmlEscape(type, true)).append("\" ");
		b.append("url=\"").append(EncodingUtils.xmlEscape(url, true)).append("\" ");
		b.append("camInstance=\"").append(EncodingUtils.xmlEscape(camInstance, true)).append("\" ");
		b.append("username=\"").append(EncodingUtils.xmlEscape(username, true)).append("\" ");

		String password = this.password;
		b.append("password=\"").append(EncodingUtils.encodeVar(password)).append("\" ");
		b.append("enabled=\"").append(EncodingUtils.xmlEscape(enabled, true)).append("\" ");
		b.append("setNames=\"").append(EncodingUtils.xmlEscape(setNames, true)).append("\" ");
		b.append("bitOptions=\"").append(bitOptions).append("\" ");
		b.append("/>");
	}
	
	/**
	 * Because the hash comes from the XML text, rows that differ only in _id or ordinal hash
	 * alike.
	 */
	@Override
	public int hashCode()
	{
		StringBuilder buf = new StringBuilder();
		appendXml(buf);
		return buf.toString().hashCode();
	}
	

}
