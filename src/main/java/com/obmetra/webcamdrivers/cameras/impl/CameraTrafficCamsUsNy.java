/*
 * Loads New York camera images through one of three URL routes, chosen by the root info's call
 * type. The custom route fetches text from the root URL plus the camera's instance and uses that
 * text as the image URL. The token route formats the URL root with a public token looked up by
 * camera id. Any other route uses the URL root as given. The chosen URL is loaded as a bitmap at
 * the scale state's scale-down, and delayIfNeeded runs even when no URL was found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraTrafficCamsUsNy extends CameraTrafficCamsGeneric
{

  public CameraTrafficCamsUsNy(Context context, CameraProviderInterface cp,
      String strCamId)
  {
    super(context, cp, strCamId);
    // Sets both initial scale-down values to 1 for this camera.
    getScaleState().setInitialScaleDown(1,1);
  }

  
  /**
   * Cached once per camera object: after the first non-null response, later calls return it with
   * no network request, whatever instance is passed.
   */
  String _redirectedUrl;
  String getRedirectedUrl(TrafficCamUtils.RootUrlInfo rootUrlInfo, String instance)
  {
    if (_redirectedUrl != null)
      return _redirectedUrl;
    
    
    String url = rootUrlInfo._strRootUrl + instance;
    String str = WebCamUtils.loadWebCamTextManual(url, null, null,
        WebCamUtils.getFirefoxRequestHeader(), 15000);
    // A failed load gives null and leaves the cache empty, so the next call tries again.
    if (str != null)
      _redirectedUrl = str;
    
    return _redirectedUrl;    
  }
  
  
  
  @Override
  public Bitmap getBitmap(int desiredWidth, int desiredHeight,
      boolean bForeground)
  {
    TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
    if (rootInfo == null)
      return null;
    
    
    int scaledown = getScaleState().getScaleDown(bForeground);
    String redirectedUrl = null;
    
    if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
    {
      String instance = rootInfo._camInstances.get(getCamInstance());    
      redirectedUrl = getRedirectedUrl(rootInfo, instance);
    }
    
    else if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND)
    {
      String pubToken = TrafficLandUtils.getPubToken(getCamId());
      // A missing token returns null at once, so delayIfNeeded is skipped on this path.
      if (pubToken == null)
        return null;
      
      redirectedUrl = String.format(getUrlRoot(), pubToken);
      // Spaces left in the formatted URL are escaped as %20.
      redirectedUrl = redirectedUrl.replace(" ", "%20");
    }
    else
      redirectedUrl = getUrlRoot();
    
    Bitmap bitmap = null;
    if (redirectedUrl != null)
    {
      bitmap = WebCamUtils.loadWebCamBitmapManual(redirectedUrl, getUsername(), getPassword(), 
        scaledown, null, _headers, null);    
    }
    delayIfNeeded(bitmap, bForeground);
    return bitmap;
  }

  static ArrayList<Header> _headers = null;
  
  public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider
  {
    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel);
    }

  }

}
