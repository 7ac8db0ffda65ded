package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsTn extends CameraTrafficCamsGeneric
{

  public CameraTrafficCamsUsTn(Context context, CameraProviderInterface cp,
      String strCamId)
  {
    super(context, cp, strCamId);
  }

  @Override
  public Bitmap getBitmap(int desiredWidth, int desiredHeight,
      boolean bForeground)
  {
    TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
    if (rootInfo == null)
      return null;
    
    int scaledown = getScaleState().getScaleDown(bForeground);

    Bitmap bitmap = null;
    if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND)
    {
      String pubToken = getPubToken();
      if (pubToken == null)
        return null;
      
      String url = String.format(getUrlRoot(), pubToken);
      
      bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), 
        scaledown);
    }
    else
    {
      bitmap = WebCamUtils.loadWebCamBitmapManual(getUrlRoot(), getUsername(), getPassword(), 
        scaledown);
    }
    
    
    delayIfNeeded(bitmap, bForeground);
    return bitmap;
  }

  public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
  {
    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel);
    }

  }

  
  
  
  /**
   * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
   */
  final static long TOKEN_LIMIT_MILLIS = 10 * 60 * 1000;
  static String g_strPubToken;
  static long g_lastPubToken;
  
  public static synchronized String getPubToken()
  {
    long now = System.currentTimeMillis();
    
    // A token cached at time t is cleared by any call made at t + 600000 ms or later.
    if (g_strPubToken != null && now - g_lastPubToken >= TOKEN_LIMIT_MILLIS)
      g_strPubToken = null;
      
    if (g_strPubToken == null)
    {
      String str = "http://embed.trafficland.com/tdot/trafficland_singlecam.php?webid=8400&key=YOUR_TRAFFICLAND_KEY&ver=5";
      
      String val = WebCamUtils.loadWebCamTextManual(str, null, null, 15000);
      // A failed fetch returns null without caching anything, so the next call tries again.
      if (val == null)
        return null;
      
      String startPattern = "&pubtoken=";
      int iStartPattern = val.indexOf(startPattern);
      // The <= 0 test rejects a match at index 0 as well as a missing one (-1).
      if (iStartPattern <= 0)
        return null;
      
      
      int iStart = iStartPattern  + startPattern.length();
      // The token runs up to the next '&' after it; for example, "x&pubtoken=abc&v=1" yields
      // "abc".
      int iEnd = val.indexOf("&", iStart);
      if (iEnd <= 0)
        return null;
      
      
      g_strPubToken = val.substring(iStart, iEnd);
      // The time taken at the start of the call marks the token's age.
      g_lastPubToken = now;
      
    }
    return g_strPubToken;
  }
}
