/*
 * Reads JPEG stills from a pan/tilt camera over HTTP and controls it by requesting /cmmd= paths
 * with the stored credentials. When a load fails, getBitmap sends one command and retries, and it
 * does this only once. The pan, home and extra-button calls each map a choice to one command path,
 * send it, and ignore the reply.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraUnknownFoscamLookalike1 extends CameraInterface.Stub
{
  public final static String CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1 = "WPA Wifi P/T IP Cam";
  static final int CAPABILITIES = 11;

  static final String URL_PATH_IMAGE = "/image.jpg";
  /**
   * Set on the first failed load and never cleared here, so the fallback command is sent at most
   * once for the life of the object.
   */
  boolean _bTry320x240;

  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
  {
	  return new CameraProviderInterface.CompatibleMakeModel[]
	  {
		  new CameraProviderInterface.CompatibleMakeModel("EasyN","EasyN F1",CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1),
	  };
  }

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strMfr,String strModel)
    {
      super(strMfr,strModel,CAPABILITIES);
    }
  }

 public CameraUnknownFoscamLookalike1(CameraProviderInterface cp,String strUrlRoot,String strUsername,String strPassword)
  {
    super(cp,strUrlRoot,strUsername,strPassword);
  }

  @Override
  public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground)
  {
	  String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
	  // Scale-down factor that the scale state picks for foreground or background use, passed on
	  // to the loader.
	  int nScaleDown = getScaleState().getScaleDown(bForeground);
	  Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),nScaleDown);
	  // A cancelled thread skips the fallback, so no further request follows a cancel.
	  if (bm==null&&!WebCamUtils.isThreadCancelled()&&!_bTry320x240)
	  {
		  _bTry320x240=true;
		  WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cmmd=1801",getUsername(),getPassword(),15000);
		  // The recursive call sees the flag already set, so it returns its result without
		  // recursing again.
		  bm=getBitmap(nWidth,nHeight,bForeground);
	  }
	  return bm;
  }

  public boolean gotoHomePosition()
  {
	  WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cmmd=290301",getUsername(),getPassword(),15000);
	  return true;
  }

  public boolean panKeyDown(PanDirection panDir)
  {
	  String strPanUrl=null;
	  // Only the four listed directions map to a path; any other leaves strPanUrl null, sends
	  // nothing and returns false.
	  switch (panDir)
	  {
	  case Left: strPanUrl = m_strUrlRoot+"/cmmd=290001"; break;
	  case Right: strPanUrl = m_strUrlRoot+"/cmmd=290002"; break;
	  case Up: strPanUrl = m_strUrlRoot+"/cmmd=290003"; break;
	  case Down: strPanUrl = m_strUrlRoot+"/cmmd=290004"; break;
	  }
	  if (strPanUrl != null)
		  WebCamUtils.loadWebCamTextManual(strPanUrl,getUsername(),getPassword(),15000);
	  return strPanUrl!=null;
  }

  /**
   * The order here sets which label each extra-button index returns.
   */
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
  {
	  ExtraButtons.EXTRA_LABEL.PAN_HORZ,
      ExtraButtons.EXTRA_LABEL.PAN_VERT,
      ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
      ExtraButtons.EXTRA_LABEL.INDOOR_MODE,
      ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
  };

  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nNumExtraLabel)
  {
	  return ExtraButtons.getExtraButtonLabel(g_extraLabels,nNumExtraLabel);
  }

  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel)
  {
	  String strUrl = null;
	  // Labels outside the five cases send nothing and return false; the indoor case sends two
	  // codes joined by & in a single request.
	  switch (extraLabel)
	  {
      case PAN_HORZ: strUrl = "/cmmd=290404"; break;
      case PAN_VERT: strUrl = "/cmmd=290405"; break;
      case INDOOR_MODE: strUrl = "/cmmd=1E00&1D00"; break;
      case OUTDOOR_MODE: strUrl = "/cmmd=1E01"; break;
      case NIGHT_MODE: strUrl = "/cmmd=1D01"; break;
	  }
	  if (strUrl != null)
		  WebCamUtils.loadWebCamTextManual(m_strUrlRoot+strUrl,getUsername(),getPassword(),15000);
	  return strUrl!=null;
   }
}
