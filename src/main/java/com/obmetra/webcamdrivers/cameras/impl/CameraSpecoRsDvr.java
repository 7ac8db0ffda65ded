/*
 * Streams a multi-channel DVR over RTSP through CameraStubRtsp and builds the path from a
 * zero-based channel index. getBitmap locks the HostInfo object obtained for the URL root and
 * class, so threads that get that same object fetch frames one at a time. After a foreground
 * stream that has already delivered frames fails, the session is torn down and the thread waits a
 * second.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraSpecoRsDvr extends CameraStubRtsp
{
	final static String TAG = "CameraSpecoRsDvr";
	final static String URL_PATH_RTSP = "/Live/Channel=%1$d";

	public static final String
		CAMERA_SPECO_RS_DVR = "Speco Tech RS DVR",
		CAMERA_VONNIC_VVR4008HM = "Vonnic VVR4008HM",
		CAMERA_NADATEL_SDVR = "Nadatel SDVR-4500/9000/16000"
		;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] {
		new CameraProviderInterface.CompatibleMakeModel("VisionQuest", "VisionQuest HD Series", CAMERA_SPECO_RS_DVR), 
		new CameraProviderInterface.CompatibleMakeModel("Microcam", "Microcam WebViewer v2.0.5.1", CAMERA_SPECO_RS_DVR), 
		new CameraProviderInterface.CompatibleMakeModel("LG", "LG LE4016D-NH", CAMERA_VONNIC_VVR4008HM),
		new CameraProviderInterface.CompatibleMakeModel("Speco Tech", "Speco Tech D8/16VT", CAMERA_SPECO_RS_DVR), 
	}; }
	
	final static int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
			{ super(strMake, strModel, CAPABILITIES); }
	}

	/////////////////////////////////////////////////////////

	public CameraSpecoRsDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Counts foreground frames and is never reset here, so after the first frame every failed
	 * foreground call triggers the teardown.
	 */
	int _iForegroundFrameCount;
	
	@Override protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		// The Ch.# field is one-based, and an empty or non-numeric value counts as 1; for example,
		// "3" gives /Live/Channel=2 and "1" gives /Live/Channel=0.
		int idxChannel = StringUtils.toint(m_strCamInstance, 1)-1;
		
		return convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, idxChannel), 
			getUsername(), getPassword(), true, false);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bmpRet = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		// Without access the call returns null before the try, so endSynchronizedAccessViaUrlRoot
		// is not called for it.
		if (hostInfo.startSynchronizedAccess() == null)
			return bmpRet;
		
		// The finally ends the host access on every path once it has been granted, including
		// exceptions from the base getBitmap.
		try {
			
		synchronized (hostInfo)
		{

		if (!bForeground)
		{
			bmpRet = super.getBitmap(iWidth, iHeight, bForeground);
		}
		else
		{
			bmpRet = super.getBitmap(iWidth, iHeight, bForeground);
			
			_iForegroundFrameCount += bmpRet != null ? 1 : 0;
			
			// Disconnects, drops focus and logs out in that order, so the next call opens a fresh
			// session.
			if (bmpRet == null &&
					_iForegroundFrameCount > 0)
			{
				disconnect();
				lostFocus();
				logout();
				
				// The one-second pause is skipped when the thread has been cancelled.
				if (!WebCamUtils.isThreadCancelled())
					ThreadUtils.sleep(1000);
			}
		}

		}
		
		} finally { hostInfo.endSynchronizedAccessViaUrlRoot(); }
		
		return bmpRet;
	}
}
