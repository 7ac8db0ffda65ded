package com.obmetra.ipcamviewer;

import com.obmetra.common.CloseUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SdCardUtils
{

	public static void writeToFile(String strSdCardPath, String strContent) throws IOException
	{
		FileWriter out = null;
		try
		{
		    // FileWriter replaces any existing file and uses the platform default charset.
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
			while ((line = in.readLine()) != null)
				output.append(line).append("\n");
		}
		finally
		{
			CloseUtils.close(in);
		}

	    return output.toString();
	}
}
