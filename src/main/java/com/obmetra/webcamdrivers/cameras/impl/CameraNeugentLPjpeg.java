/*
 * Fetches JPEG snapshots from a Neugent LP DVR card that shows one camera at a time per host.
 * Before a grab, it reads an agent id from the DVR's web page. When the wanted camera differs from
 * the one last selected, it sends a switch command through ExecCmd.cgi. The agent id and last
 * selection live in a static map keyed by URL root, so all instances aimed at one DVR share them.
 * Each getBitmap runs inside the host's HostInfo access guard and lock, so switches and grabs from
 * different instances do not interleave.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraNeugentLPjpeg extends CameraInterface.Stub
{
	public final static String	CAMERA_RAPIDOS_LINUX_DVR_CARD	= "RapidOS Linux DVR Card";
	public final static String	CAMERA_NEUGENT_JPEG	= "Neugent LP jpeg DVR";	
    static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/cgi-bin/grabJPEG?06678";
	
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels(){return new CameraProviderInterface.CompatibleMakeModel[]{new CameraProviderInterface.CompatibleMakeModel("DVRUSA", "DVRUSA LX DVR Card", CAMERA_NEUGENT_JPEG) };}
	
    /**
     * Browser-style headers sent with the page and switch requests; the image grab does not pass
     * them.
     */
    ArrayList<Header> m_headers;
    /**
     * One-based camera number from Ch.#, defaulting to 1 when Ch.# is not a number.
     */
    int m_iCamInstance;
    
    /**
     * Shared by URL root across instances; every get and put is done under the class lock.
     */
    static HashMap<String, InstanceInfo> g_lastCamInstance;
    
    public CameraNeugentLPjpeg(CameraProviderInterface cp, String url, String username, String password)
    {
    	super(cp, url, username, password);
        m_headers = new ArrayList<Header>();
        m_headers.add(new Header("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5"));
        m_headers.add(new Header("Accept-Language", "en-us"));
        m_headers.add(new Header("Accept-Encoding", "gzip, deflate"));
        if (g_lastCamInstance == null)
        {
        	g_lastCamInstance = new HashMap<String, InstanceInfo>();
        }
    }
    
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		m_iCamInstance = StringUtils.toint(strCamInstance, 1);
	}    
    
    @Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null here means access was not granted, so no frame is loaded. Past this point the
		// finally block always ends the access.
		if (hi.startSynchronizedAccess() == null)
		{
			return null;
		}		
		Bitmap bitmap;
		try
		{
			synchronized(hi)
			{
		    	
				boolean bChangedCamera = false;
				InstanceInfo instanceData;
				synchronized (CameraNeugentLPjpeg.class)
				{
					instanceData = g_lastCamInstance.get(m_strUrlRoot);
				}
				
				if (instanceData == null)
				{
					instanceData = new InstanceInfo();
					String response = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/webview/index2.php", null, null, m_headers, 15000);
					if (response == null)
					{
						return null;
					}
					int iIndex = response.indexOf("OD-16480-");
					// The marker "OD-16480-" is 9 characters long, so the agent id starts right
					// after it and runs to the next single quote. If the marker or quote is
					// missing, null is returned.
					int iIndexStart = iIndex+9;
					int iIndexEnd = response.indexOf('\'', iIndexStart);
					if (iIndex < 0 || iIndexEnd < 0)
					{
						return null;
					}
					instanceData._agentId = response.substring(iIndexStart, iIndexEnd);
					if (instanceData._agentId == null)
					{
						return null;
					}				
				}
				
				if (instanceData._lastCamInstance != m_iCamInstance)
				{
					String strOd16480 = "OD-16480-"+ instanceData._agentId;
					String strResponse = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/ExecCmd.cgi?"+strOd16480 + "camera" + m_iCamInstance, null, null, m_headers, 15000);
					if (strResponse == null)
					{
						instanceData._lastCamInstance = -1;
						return null;
					}
					// A new entry or one whose last switch failed holds -1, so it is put in the
					// shared map only once a switch succeeds. An entry that never switches
					// successfully is rebuilt from the web page on the next call.
					if (instanceData._lastCamInstance == -1) // first one
					{
						synchronized (CameraNeugentLPjpeg.class)
						{
							g_lastCamInstance.put(m_strUrlRoot, instanceData);
						}
					}
					instanceData._lastCamInstance = m_iCamInstance;
					bChangedCamera = true;
				}
			
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				int iScale = getScaleState().getScaleDown(bForeground);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
				if (bChangedCamera)
				{
					// Load a second image after a camera switch.
					bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
				}
			}
		}
		finally
		{
			hi.endSynchronizedAccessViaUrlRoot();
		}
		return bitmap;
	}	    
    
	public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strMake, String strModel)
    	{
    		super(strMake, strModel, CAPABILITIES);
    	}
    }
	
	class InstanceInfo
	{
		/**
		 * -1 means no camera is known to be selected on the DVR.
		 */
		int _lastCamInstance = -1;
		String _agentId;
	}
}
