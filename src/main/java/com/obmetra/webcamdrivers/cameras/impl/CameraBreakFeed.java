/*
 * Shows a slideshow from a picture feed. The feed is refetched at most every POLL_PERIOD, matching
 * image URLs are collected, and one image is downloaded per REFRESH_PERIOD in rotation. All state
 * is static and guarded by the class lock, so every instance shares one URL list and one bitmap.
 * Host, credentials and URL root are ignored.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

//this is for break.com
public class CameraBreakFeed extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL="Photo Feed: Break.com";
	
	static final String ROOT_URL="http://feeds.feedburner.com/break/pictures";
	
	static final int CAPABILITIES=129;
    
	static Bitmap g_lastBitmap;
	static long g_lastUpdate;
	static long g_lastPoll;

	static List<String> g_lastUrls;
	static int g_lastIndex;
	
	// every 12 minutes
	static final int POLL_PERIOD=12*60*1000;
	// every 4 seconds
	static final int REFRESH_PERIOD=4000;

	public CameraBreakFeed(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, null, null, null);
		
	  super.setCamInstance("");
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		// Instance 1 becomes the empty string, the value the constructor sets. Other non-null
		// values lose all spaces, and null passes on unchanged.
		if("1".equals(strCamInstance))
			strCamInstance="";
		else 
			if(strCamInstance!=null) 
				strCamInstance=strCamInstance.replaceAll(" ", "");
		super.setCamInstance(strCamInstance);
	}
	
	@Override
	public Bitmap getBitmap(int targetWidth,int targetHeight, boolean bForeground){
		synchronized(CameraBreakFeed.class)
		{
			// A refetch resets the list and index first. A failed fetch therefore returns null
			// with an empty list, and because g_lastPoll is unchanged the next call retries.
			if(g_lastBitmap==null 
				|| (System.currentTimeMillis()-g_lastPoll>POLL_PERIOD))
			{
				g_lastUrls=new ArrayList<String>();
				g_lastIndex=0;
					String strHtml=WebCamUtils.loadWebCamTextManual(ROOT_URL, null, null, 15000);
					if(strHtml==null)
						return null;
					int iStartIndex=0;
					while(true)
					{
						iStartIndex=strHtml.indexOf("img src=\"",iStartIndex);
						// Scanning stops when no further img src is found; a match at position 0
						// would also stop it.
						if(iStartIndex<=0)
							break;
							
				    if(iStartIndex>0)
				      iStartIndex=iStartIndex+"img src=\"".length();
						int iEndIndex=strHtml.indexOf("\"",iStartIndex);
	      		String strImgUrl=strHtml.substring(iStartIndex,iEndIndex);
						
						// Only URLs containing the feed's site domain are kept, and all others are
						// skipped.
						if(strImgUrl.contains("break.com")){
							// use the full size image instead of the thumbnail
	      			strImgUrl=strImgUrl.replace("_thumb100","");
	      			g_lastUrls.add(strImgUrl);
	      		}
	      		iStartIndex=iEndIndex+1;
					}
				g_lastPoll=System.currentTimeMillis();
			}
			
			if((g_lastBitmap==null 
				|| (System.currentTimeMillis()-g_lastUpdate>REFRESH_PERIOD)) &&
					(null != g_lastUrls)  && (g_lastUrls.size() > 0))
			{
				// With three URLs the index runs 0, 1, 2 and wraps to 0. A download that yields
				// null empties g_lastBitmap, so the next call refetches the feed first.
				String strImgUrl=g_lastUrls.get(g_lastIndex++);
				
				g_lastBitmap=WebCamUtils.loadWebCamBitmapManual(strImgUrl, null, null, 1);
				if(g_lastIndex>=g_lastUrls.size())
					g_lastIndex=0;
				g_lastUpdate=System.currentTimeMillis();
			}
		}
		
		return g_lastBitmap;
	}

    @Override
    public String getUrlWebAdmin(){
			return getUrlRoot();
		}
    @Override
    public String getUrlRoot(){
			return "http://www.break.com";
		}


    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCameraMake, String strCameraModel)
    	{	
    		super(strCameraMake, strCameraModel, CAPABILITIES);
    		
    	}
      @Override
      public String getComment() {
        return "NOTE: Host and IP fields are ignored.";
      }
  	}
}
