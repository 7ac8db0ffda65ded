/*
 * Loads a Java properties file once, at construction, and serves lookups with defaults. A missing
 * or unreadable file leaves the set empty, so every lookup returns its default.
 */
package com.obmetra.WebCamViewerCommon;

import com.obmetra.common.CloseUtils;

import java.io.FileInputStream;
import java.util.Properties;

public class AppProperties {

	Properties _props;
	
	public AppProperties(String strFilename)
	{
		_props= new Properties();
		
		FileInputStream streamIn= null;
		
		try {
			streamIn= new FileInputStream(strFilename);
			_props.load(streamIn);
		}
		catch(Exception ex) {	
		}
		finally { CloseUtils.close(streamIn); }
	}
	
	public String getProperty(String strKey, String strDefault)
	{
		return _props.getProperty(strKey, strDefault);
	}
}
