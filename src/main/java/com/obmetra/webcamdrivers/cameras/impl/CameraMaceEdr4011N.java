/*
 * Drives a recorder that serves single images from a fixed path after a session login.
 * doLoginIfNeeded first resets paths when the per-host login time is more than ten minutes old. If
 * no login time is recorded, it sends the login request over a socket under the HostInfo lock and
 * stores the time only when the reply is not the login page. getJpegUrl hands out the image URL
 * only after that check succeeds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.Socket;

public class CameraMaceEdr4011N extends CameraStubMjpeg
{
	public CameraMaceEdr4011N(CameraProviderInterface pi, String strUrlRoot, String strUsername, String strPassword) { super(pi, strUrlRoot, strUsername, strPassword); }
	
	@Override
	void resetPaths(boolean bJpeg, boolean bMjpeg)
    {
        HostInfo.close(m_strUrlRoot);
        resetAudioPathsFfmpeg();
		super.resetPaths(bJpeg, bMjpeg);
    }	
	
	/**
	 * 10 × 60 × 1000 = 600000 ms, i.e. ten minutes.
	 */
	static final long MAX_LOGIN_AGE_MS = 10*60*1000;
	void resetPathsIfNeeded()
	{
	    HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
	    synchronized(hostInfo)
		{
			// With _miscTime still 0 the difference is the full current time, so this also
			// triggers before the first login.
			if ((System.currentTimeMillis()-hostInfo._miscTime) > MAX_LOGIN_AGE_MS)
				resetPaths(true, true);
	    }
	}
	
	boolean doLoginIfNeeded()
	{
		resetPathsIfNeeded();
	    HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
	    // The unlocked check skips the lock once logged in. The recheck inside the lock stops two
	    // threads from both sending the login.
	    if (hostInfo._miscTime == 0)
		{
	    	synchronized(hostInfo)
			{
				if (hostInfo._miscTime == 0)
				{
					String strUrl = m_strUrlRoot + String.format("/login1?user=%1$s&pw=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
					Socket socket = null;
					try
					{
						socket = WebCamUtils.createSocketManual(strUrl, null, null, null, 15000, (String)null);
						String strResponse = ResourceUtils.readAsStringFromInputStream(socket.getInputStream(), -1, 2048);
						// login page returned again means credentials were rejected
						if (strResponse.contains("User name"))
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						else
							hostInfo._miscTime = System.currentTimeMillis();
					}
					catch (Exception e)	{}
					finally { CloseUtils.close(socket); }
				}
		    }
		}

		// Zero here means the login was rejected or threw; getJpegUrl then returns null.
		if (hostInfo._miscTime == 0)
			return false;
		return true;
	}
	
	@Override
	protected String getJpegUrl(int nDisplayWidth, int nDisplayHeight, boolean bForeground)
	{
		if (!doLoginIfNeeded())
			return null;
		
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
	
	@Override
	public boolean needsPossibleDeinterlace() { return true; }
	
	public static final String CAMERA_MACE_EXXIS_EDR4011N = "Mace Exxis EDR4011N";
	static final String URL_PATH_IMAGE = "/dms.jpg";
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{ public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); } }
}
