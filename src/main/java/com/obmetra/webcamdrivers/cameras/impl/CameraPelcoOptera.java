/*
 * Serves four channel images that are cut from one tall JPEG, which the MJPEG base class fetches
 * from the camera's /jpeg path. Every channel instance on the same host shares one HostInfo, which
 * holds a cache with four slots. A getBitmap call first takes exclusive host access. It returns
 * its channel's cached slice if there is one; otherwise it downloads the full image once and
 * stores all four slices. Each slice is cleared after it is handed out, so later calls for that
 * channel trigger a fresh download.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraPelcoOptera extends CameraStubMjpeg
{
	public static final String CAMERA_PELCO_OPTERA = "Pelco Optera";
	static final String URL_PATH_IMAGE = "/jpeg";
	/**
	 * Applied only to the fourth (bottom) slice before it is cached.
	 */
	WebCamUtils.RotateMirror	_rotate90 = new WebCamUtils.RotateMirror(1, false);
	static final int CAPABILITIES = 17;


	public CameraPelcoOptera(CameraProviderInterface cp, String strUrlRoot, String strUserName, String strPassword)
	{
		super(cp, strUrlRoot, strUserName, strPassword);
	}

	@Override
	public String	getUrlRoot()
	{
		// Built on first call and reused afterwards; appending the instance gives each channel on
		// one host its own key while m_strUrlRoot stays shared.
		if(m_strCamHash==null){
			m_strCamHash = m_strUrlRoot + "/" + getCamInstance();
		}
		
		return m_strCamHash;
	}

	@Override
	protected String getJpegUrl(int nMinWidth, int nMinHeight, boolean bForeground)
	{
		// Size and foreground hints are ignored, and the base m_strUrlRoot is used, so every
		// channel downloads the same full image.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	public Bitmap getBitmap(int nMinWidth, int nMinHeight, boolean bForeground)
	{
		// Keyed by URL root and class, so all channels of one device meet on the same HostInfo and
		// its per-channel cache.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null result means access was not granted; the call returns without touching the cache.
		if(hostInfo.startSynchronizedAccess()==null){	//this will block until this camera can be used
			return null;
		}
		try{
			synchronized(hostInfo){
				
				// The 1-based instance number becomes a slot index, e.g. "3" gives 2, while "7"
				// gives 6 and is clamped to 3 below.
				int nChanIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
				if(nChanIndex>3){	//channels above 4 use image 3
					nChanIndex = 3;
				}
				final int c_nNumChannels = 4;
				HostInfo.PerChannel perChanFinal = hostInfo.getPerChannel(c_nNumChannels, nChanIndex);
				Bitmap bitmapFinal = perChanFinal.getBitmap();
				// Only a cache miss downloads; if a sibling channel already fetched the image,
				// this channel's slice is waiting here.
				if(bitmapFinal==null){
					//grab new bitmap
					int w = 864, h = 2680;
					// Keeps the 864x2680 aspect ratio at the requested width, e.g. nMinWidth 432
					// gives h = 432*2680/864 = 1340; multiplying before dividing avoids losing
					// precision.
					h = nMinWidth * h / w;
					w = nMinWidth;
					Bitmap bitmap = super.getBitmap(w, h, bForeground);
					if(bitmap!=null){
						//the first three images are each 600 of the 2680 rows, the rest is the last image
						h = bitmap.getHeight() * 600 / 2680;
						
						// With a 1340-row image, h = 1340*600/2680 = 300, so the slices start at
						// rows 0, 300 and 600; the fourth takes rows 900 to 1340 (440 rows) and
						// absorbs any rounding.
						Bitmap bitmap1_top = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), h);
						hostInfo.getPerChannel(c_nNumChannels, 0).setBitmap(bitmap1_top);
				
						Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, h, bitmap.getWidth(), h);
						hostInfo.getPerChannel(c_nNumChannels, 1).setBitmap(bitmap2);
				
						Bitmap bitmap3 = Bitmap.createBitmap(bitmap, 0, h * 2, bitmap.getWidth(), h);
						hostInfo.getPerChannel(c_nNumChannels, 2).setBitmap(bitmap3);
				
						Bitmap bitmap4_bottom = Bitmap.createBitmap(bitmap, 0, h * 3, bitmap.getWidth(), bitmap.getHeight() - (h * 3));
						Bitmap bitmap4 = _rotate90.rotateAndMirror(bitmap4_bottom, true);
						hostInfo.getPerChannel(c_nNumChannels, 3).setBitmap(bitmap4);
						// Read back from the cache because this channel's own slice was just
						// stored by one of the four setBitmap calls.
						bitmapFinal = perChanFinal.getBitmap();
					}
				}

				if(bitmapFinal!=null){
					//remove the bitmap from per channel info so it is only returned once
					perChanFinal.setBitmap(null);
				}

				return bitmapFinal;
			} //synchronized(hostInfo){

		}finally{
			// Runs even when the download throws or yields null, so the host is never left locked.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}

	}
	
}
