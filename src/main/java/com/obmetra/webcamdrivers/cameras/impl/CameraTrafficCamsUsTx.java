package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsTx extends CameraTrafficCamsGeneric
{
  public CameraTrafficCamsUsTx(Context context, CameraProviderInterface cp,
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
    
    
    Bitmap bitmap = null;

    if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
    {
      int scaledown = getScaleState().getScaleDown(bForeground);
      String url = getUrlRoot();
      
      // URLs with this prefix take the text-and-decode path; any other custom URL is fetched as an
      // image.
      if (url.startsWith("https://its.txdot.gov/its/DistrictIts/GetCctvSnapshotByIcdId"))
      {
        // snapshot comes back as base64 in the "snippet" field of the response
        String lib = "\"snippet\":\"";
        String rc = WebCamUtils.loadWebCamTextManual(url.replace(" ", "%20"), null, null, 15000);          
        // Takes the text between the snippet key and the next quote; when no value is found the
        // result is null and the bitmap stays null.
        String encodedImage = StringUtils.getValueBetween(rc, lib, "\""); 
        if (encodedImage != null)
        {
          byte[] buf = EncodingUtils.base64Decode(encodedImage);
          // A decode that yields null leaves the bitmap null, and delayIfNeeded still runs.
          if (buf != null)
            bitmap = WebCamUtils.decodeBitmapFromBuf(buf, scaledown);
        }
      }
      else
      {
        bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), 
          scaledown);        
      }
    }
    else
      return super.getBitmap(desiredWidth, desiredHeight, bForeground);
    
    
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
}
