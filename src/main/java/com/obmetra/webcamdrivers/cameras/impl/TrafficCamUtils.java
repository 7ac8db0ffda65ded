/*
 * Reads and writes a text catalogue of camera root URLs, keyed by section name. Each entry holds a
 * call type, two scale values, an optional referer and cookie, and a map of camera instances.
 * dumpRootUrlInfosToFile writes the block format that createRootUrlInfosFromInputStream parses
 * with a three-state machine. createRootUrlInfosFromAsset runs that parser on an Android asset and
 * turns any failure into a single placeholder entry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class TrafficCamUtils
{
	static final String TAG = "TrafficCamUtils";
	/**
	 * WAIT_SECTION lasts until a "{" line, PARSE_SECTION reads key lines until ":", and
	 * PARSE_ENTRIES reads instance lines until "}".
	 */
	enum PARSE_STATE
	{
		WAIT_SECTION,
		PARSE_SECTION,
		PARSE_ENTRIES,
	}

	public static void dumpRootUrlInfosToFile(String strFileName, Map<String, RootUrlInfo> rootUrlInfos) throws IOException
	{
		OutputStream ostream = new FileOutputStream(strFileName);
		// PrintStream does not throw on write errors, so they are detected only through checkError
		// after close.
		PrintStream pstream = new PrintStream(ostream, true, "UTF8");
		for (Entry<String, RootUrlInfo> entry : rootUrlInfos.entrySet())
		{
			String strSN = entry.getKey();
			RootUrlInfo info = entry.getValue();
			pstream.println("{");
			pstream.println("SN: " + strSN);
			pstream.println("RU: " + info._strRootUrl);
			pstream.println("TY: " + info._call);
			pstream.println("VY: " + info._iScaleVisible);
			pstream.println("VN: " + info._iScaleNotVisible);
			// A null referer or cookie is written as empty, and the parser reads it back as ""
			// rather than null.
			pstream.println("RF: " + (info._strReferer != null ? info._strReferer : ""));
			pstream.println("CK: " + (info._strCookie != null ? info._strCookie : ""));
			pstream.println(":");
			for (Entry<String, String> entryCam  : info._camInstances.entrySet())
			{
				pstream.println(entryCam.getKey() + " : " + entryCam.getValue());
			}
			
			pstream.println("}");
			pstream.println("");
		}
		
		pstream.close();
		if (pstream.checkError())
			throw new IOException("write failed: " + strFileName);
	}
	
	public static Map<String, RootUrlInfo> createRootUrlInfosFromInputStream(InputStream istream) throws Exception
	{
		Map<String, RootUrlInfo> mapRootUrls = new HashMap<String, RootUrlInfo>();
		
		PARSE_STATE state = PARSE_STATE.WAIT_SECTION;

		BufferedReader br = new BufferedReader(new InputStreamReader(istream, "UTF8"));

		String line = null;
		String strSN = null;
		RootUrlInfo info = null;
		
		try
		{
			while((line = br.readLine()) != null)
			{
				// skip block comments including the closing line
				if (line.startsWith("/*"))
				{
					while ((line = br.readLine()) != null)
					{
						if (line.startsWith("*/"))
							break;
					}
					if (line == null)
						break;
					continue;
				}
				
				if (line.length() == 0 || line.startsWith("//"))
					continue;

				// A line starting with a space is ignored entirely, so indenting a line disables
				// it.
				if (line.charAt(0) == ' ')
					continue;

				switch (state)
				{
				case WAIT_SECTION:
					{
						// Anything outside a section before "{" is ignored; each section starts
						// with default values.
						if (line.startsWith("{"))
						{
							state = PARSE_STATE.PARSE_SECTION;

							strSN = null;
							info = new RootUrlInfo();
						}
					}
					break;
				case PARSE_SECTION:
					{
						// Unknown keys are ignored. An unknown TY name or a non-numeric VY/VN
						// throws and becomes the parse error below.
						if (line.startsWith("SN: "))
							strSN = line.substring(4).trim();
						else if (line.startsWith("RU: "))
							info._strRootUrl = line.substring(4).trim();
						else if (line.startsWith("TY: "))
							info._call = CALL.valueOf(line.substring(4).trim());
						else if (line.startsWith("VY: "))
							info._iScaleVisible = Integer.parseInt(line.substring(4).trim());
						else if (line.startsWith("VN: "))
							info._iScaleNotVisible = Integer.parseInt(line.substring(4).trim());
						else if (line.startsWith("RF: "))
						{
							info._strReferer = line.substring(4).trim();
						}
						else if (line.startsWith("CK: "))
						{
							info._strCookie = line.substring(4).trim();
						}
						else if (line.startsWith(":"))
							state = PARSE_STATE.PARSE_ENTRIES;						
					}
					break;
				case PARSE_ENTRIES:
					{
						if (line.startsWith("}"))
						{
							// A "}" closes the section only when SN and RU were both set.
							// Otherwise the state stays PARSE_ENTRIES, so the next "{" line is
							// split as an entry and throws, or the section is dropped at end of
							// file.
							if (strSN != null && info._strRootUrl != null)
							{
								state = PARSE_STATE.WAIT_SECTION;

								{
									// if no connections possible (removed connections), then don't save it
									if (info._camInstances.size() > 0)
									{
										// the user may have set g_bIgnoreTL
										if (!CameraFactory.g_bIgnoreTL || info._call != CALL.TRAFFICLAND)
										{
											// A repeated SN replaces the earlier section.
											mapRootUrls.put(strSN, info);
										}
									}
								}

								info = null;
								strSN = null;
							}
						}
						else
						{
							// The split is at the last " : ", so an instance may contain " : " but
							// its value may not. A line without it makes substring throw.
							int iSeparator = line.lastIndexOf(" : ");
							String strInstance = line.substring(0,  iSeparator).trim();
							String strInstanceValue = line.substring(iSeparator+3).trim();

							info._camInstances.put(strInstance, strInstanceValue);
						}
					}
					break;
				}
			}
			
		}
		catch (Exception ex)
		{
			// if important file is broken, we should fail here...
			Log.e(TAG, "*** parse error ***: " + line, ex);
			// Any failure aborts the whole parse, and the offending line is included in the
			// message.
			throw new Exception("parse error - " + line, ex);
		}
		
		// The reader is not closed here; the caller owns the stream.
		return mapRootUrls;		
	}

	public static Map<String, RootUrlInfo> createRootUrlInfosFromAsset(Context ctx, String strFileName) 
	{
		Map<String, RootUrlInfo> mapRootUrls = new HashMap<String, RootUrlInfo>();
		
		InputStream istream = null;
		try
		{
			istream = ctx.getAssets().open(strFileName);
			// On success the parsed map replaces the empty one.
			mapRootUrls = createRootUrlInfosFromInputStream(istream);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "createRootUrlInfosFromAsset exceptioned", ex);
			RootUrlInfo info = new RootUrlInfo();
			info._strRootUrl = "";
			String strSN = "Load Cameras Failed";
			// The returned map is never empty on failure: its one entry uses the exception message
			// as the instance name, and a null message becomes "null".
			info._camInstances.put("" + ex.getMessage(), "");
			mapRootUrls.put(strSN, info);
		}
		finally
		{
			CloseUtils.close(istream);
		}
		
		return mapRootUrls;
	}

	/**
	 * TY values must match these names exactly, because parsing uses valueOf.
	 */
	enum CALL
	{
		NORMAL,
		MANUAL,
		TRAFFICLAND,
		REFERER,
		CUSTOM,
	}

	/**
	 * Holds one catalogue section; the scales default to 1 and the call type to NORMAL, and
	 * _camInstances maps instance name to value.
	 */
	public static class RootUrlInfo
	{
		String _strRootUrl;
		
		Map<String, String> _camInstances = new HashMap<String, String>();
		int _iScaleVisible = 1;
		int _iScaleNotVisible = 1;
		CALL _call = CALL.NORMAL;
		String _strReferer;
		String _strCookie;
	}
	
}
