package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsOk extends CameraTrafficCamsGeneric
{
  public CameraTrafficCamsUsOk(Context context, CameraProviderInterface cp,
    String strCamId)
  {
    super(context, cp, strCamId);
  }

  /**
   * Current frame in the image loop: it advances after each decoded frame and goes back to 0 after
   * a failure or after frame 99.
   */
  int m_iLoopIndex;
  
  @Override
  public Bitmap getBitmap(int desiredWidth, int desiredHeight,
    boolean bForeground)
  {
    TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
    if (rootInfo == null)
      return null;
    
    int scaledown = getScaleState().getScaleDown(bForeground);
    
    Bitmap bitmap = null;
    
    if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM)
    {
      String instance = rootInfo._camInstances.get(getCamInstance());    

      if (m_iLoopIndex == 0)
      {
        // start of a new image loop: request the camera detail page first
        String url = String.format("http://www.oktraffic.org/cameras/camimg.php?fname=%1$s.jpg&width=749&height=510&valid=1&noresize=1&camdetail=1", instance);
        // The response text is ignored, and this request is made only before frame 0.
        WebCamUtils.loadWebCamTextManual(url, null, null, 15000);        
      }
      
      
      // The loop index fills %2$d, so the first call asks for frame 0 and the next one for frame
      // 1.
      String url = String.format("http://www.oktraffic.org/cameras/show_img.php?fname=%1$s_6969_%2$d.jpg&valid=1&loop_dir=1&err_odot=0", 
        instance, m_iLoopIndex);
      
      
      bitmap = WebCamUtils.loadWebCamBitmapManual(url, null, null, scaledown);  

      if (bitmap != null)
      {
        m_iLoopIndex++;
        // Wraps after frame 99: index 100 becomes 0, so the next call requests the detail page
        // again.
        if (m_iLoopIndex > 99)
          m_iLoopIndex = 0;
      }
      else
      {
        // A failed frame restarts the loop, which is again preceded by the detail-page request.
        m_iLoopIndex = 0;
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
