/*
 * Finds the still-JPEG path for one camera on a Sighthound Video server and hands it to the MJPEG
 * stub base. On every getJpegUrl call it posts an XML-RPC request that lists all cameras. It then
 * searches the XML text for the camera named in the Ch.# field. If no name matches, it treats the
 * field as a 1-based index instead. The id it finds is placed into "/live/<id>.jpg", and null is
 * returned when no id is found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSighthoundVideo extends CameraStubMjpeg {
	public static final String CAMERA_SIGHTHOUND_VIDEO = "Sighthound Video";
	
	final static int CAPABILITIES = 0x00000011;
	
	final static String URL_PATH_XMLRPC = "/xmlrpc/";
	final static String XMLRPC_GET_ALL_CAMS = "<?xml version=\"1.0\"?><methodCall><methodName>remoteGetAllCamerasDetailsAndRules</methodName><params><param><value><int>10</int></value></param></params></methodCall>"; 
		
	/**
	 * Finds "<name>X</name>" for the given name, then the next "liveJpegUri" entry after it. The
	 * id is the text between the position returned for "<string>/live/" and ".jpg</string>". The
	 * result is null when either input is null or either marker is missing.
	 */
	static String getCamIdByName(String strAll, String strName)
	{
		String strRet = null;
		
		if(strAll!=null && strName!=null)
		{
			int iStart = 0;
			{
				String strSearch = String.format("<name>%1$s</name>", strName);
				int iIndex = StringUtils.indexOf(strAll, strSearch, iStart, false);
				if(iIndex>0)
				{
					iStart = iIndex;
				}
				else
				{
					iStart = -1;
				}
			}
			if(iStart>0)
			{
				String strSearch = "<name>liveJpegUri</name>";
				int iIndex = StringUtils.indexOf(strAll, strSearch, iStart, false);
				if(iIndex>0)
				{
					iStart = iIndex;
					strSearch = "<string>/live/";
					iStart = StringUtils.indexOf(strAll, strSearch, iStart, true);
					strSearch = ".jpg</string>";
					int iEnd = StringUtils.indexOf(strAll, strSearch, iStart, false);
					strRet = strAll.substring(iStart, iEnd);
				}
			}
		}
		return(strRet);
	}

	/**
	 * Moves forward through "<name>status</name>" entries iIndex + 1 times, so index 0 selects the
	 * first entry and index 2 the third. It then takes the id from the next liveJpegUri entry, the
	 * same way getCamIdByName does. The loop stops early and gives null when there are fewer
	 * entries than that.
	 */
	static String getCamIdByIndex(String strAll, int iIndex)
	{
		String strRet = null;
		
		int iStart = -1;
		int iEnd = -1;
		for(int iLoop=0;iLoop<=iIndex;iLoop++)
		{
			String strSearch = "<name>status</name>";
			int iActual = StringUtils.indexOf(strAll, strSearch, iStart, true);
			iStart = iActual;
			if(iActual<0)
				break;
		}

		if(iStart>0)
		{
			String strSearch = "<name>liveJpegUri</name>";
			int iActual = StringUtils.indexOf(strAll, strSearch, iStart, false);
			if(iActual>0)
			{
				iStart = iActual;
				strSearch = "<string>/live/";
				iStart = StringUtils.indexOf(strAll, strSearch, iStart, true);
				strSearch = ".jpg</string>";
				iEnd = StringUtils.indexOf(strAll, strSearch, iStart, false);
				strRet = strAll.substring(iStart, iEnd);
			}				
		}
		return(strRet);
	}
	
	/**
	 * @hide
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub 
	{
		public CameraProvider(String strMake, String strModel) 
		{
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() { return("Enter camera index or name in Ch.# field."); }
	}	//	public static class CameraProvider

	public CameraSighthoundVideo(CameraProviderInterface spi, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(spi, strUrlRoot, strUsername, strPassword);
		// The server is contacted over HTTP 1.1, which is set on the base class when the object is
		// built.
		setHttpVersion("1.1");
	}
	
	@Override
	protected String getJpegUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground)
	{
		String strRet = null;
		
		final String kstrUrl = m_strUrlRoot + URL_PATH_XMLRPC;
		// A null response means no id can be found, so the method returns null.
		String strAll = WebCamUtils.postWebCamTextManual(kstrUrl, getUsername(), getPassword(), 15 * 1000, XMLRPC_GET_ALL_CAMS);
		String strCamId = null;
		if(strAll!=null)
		{
			// The name is tried first, so a camera whose name is "2" is chosen over the second
			// camera in the list.
			strCamId = getCamIdByName(strAll, m_strCamInstance);
			if(strCamId==null)
			{
				// Ch.# "3" gives index 2, the third camera. An empty or non-numeric field defaults
				// to 1, which gives index 0.
				int iIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
				strCamId = getCamIdByIndex(strAll, iIndex);
			}
		}
		if(StringUtils.isEmpty(strCamId)==false)
		{
			strRet = m_strUrlRoot + String.format("/live/%1$s.jpg", strCamId);
		}
		return(strRet);
	}

}
