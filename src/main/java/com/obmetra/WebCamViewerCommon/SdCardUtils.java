/*
 * Reads and writes whole text files at a path, builds a shareable content URI for a file, and
 * checks whether the app is installed on external storage. The NoEx variants call the throwing
 * methods and turn any exception into false or null, so callers that only need success or failure
 * skip try blocks.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.obmetra.common.CloseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SdCardUtils
{

	/**
	 * Replaces any existing content using the platform default charset; the writer is closed in
	 * finally even when write throws, and the exception still reaches the caller.
	 */
	public static void writeToFile(String strSdCardPath, String strContent) throws IOException
	{
		FileWriter out = null;
		try
		{
		    out = new FileWriter(strSdCardPath);
		    out.write(strContent);
		}
		finally
		{
			CloseUtils.close(out);
		}
	}
	
	public static String readFromFile(String strSdCardPath) throws FileNotFoundException, IOException
	{
	    BufferedReader in = null;
	    final StringBuilder output = new StringBuilder();
		String line;
		try
		{
			in = new BufferedReader(new FileReader(strSdCardPath));
			// readLine strips line endings and each line gets "\n" back, so a file without a final
			// newline reads back with one, and \r\n endings come back as \n.
			while ((line = in.readLine()) != null)
				output.append(line).append("\n");
		}
		finally
		{
			CloseUtils.close(in);
		}

	    return output.toString();
	}
	// as writeToFile; false when it fails
	public static boolean writeToFileNoEx(String strSdCardPath, String strContent)
	{
		try
		{
			writeToFile(strSdCardPath, strContent);
			return true;
		}
		catch (Exception e)
		{
			Log.w(SdCardUtils.class.getSimpleName(), "writeToFile " + strSdCardPath, e);
			return false;
		}
	}

	// as readFromFile; null when it fails
	public static String readFromFileNoEx(String strSdCardPath)
	{
		try
		{
			return readFromFile(strSdCardPath);
		}
		catch (Exception e)
		{
			// Unlike writeToFileNoEx, the failure is not logged.
			return null;
		}
	}

	// a content:// URI that other apps (e-mail, share) may read, through the manifest's FileProvider
	public static Uri getFileUriViaFileProvider(Context context, String strPath)
	{
		// The authority must match a provider declared in the manifest as the package name plus
		// ".fileprovider", and the path must lie under its configured paths, or getUriForFile
		// throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(strPath));
	}

	// true when the app has been moved to external storage
	public static boolean isAppProbablyInstalledOnSdcard(Context context)
	{
		ApplicationInfo ai = context.getApplicationInfo();
		return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}
}
