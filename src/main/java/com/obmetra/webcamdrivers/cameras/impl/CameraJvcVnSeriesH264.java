/*
 * Drives a camera over an HTTP API whose video endpoint returns H.264. Each frame request opens a
 * stream for the configured instance, reads one still fragment and decodes it with the inherited
 * video codec. Pan, tilt, zoom and preset moves are single authenticated GET requests to
 * /api/param with a 15-second timeout. _bHasPtzPrefix chooses between two command forms:
 * single-value commands such as pan=+s45, or start requests on key down paired with stop requests
 * on key up. The socket in _s is shared between getBitmap and lostFocus, which closes it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CameraJvcVnSeriesH264 extends CameraStubMpeg4
{
   static final String TAG = "CameraJvcVnSeriesH264";
   public static final String CAMERA_VN_SERIES_H264 = "JVC VN H264";
   /**
    * %1$s is filled with getCamInstance(), so the stream number entered in Ch.# picks the encoded
    * stream; for example "2" gives /api/video?encode=h264(2).
    */
   static final String URL_PATH_VIDEO = "/api/video?encode=h264(%1$s)";
   
   final static int CAPABILITIES = 287;
   
   /**
    * Open video response. It is non-null only while getBitmap runs, because every exit path of
    * getBitmap ends in lostFocus, which closes and clears it.
    */
   WebCamUtils.CreateSocketResponse _s;
   /**
    * Nothing in this class assigns it, so within this class it keeps its default false and the
    * start/stop command form is used.
    */
   boolean _bHasPtzPrefix;
   
   public CameraJvcVnSeriesH264(CameraProviderInterface cameraProvider, String urlRoot, String username,
         String password)
   {
      super(cameraProvider, urlRoot, username, password);
   }
   
   @Override
   public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
   {
      try
      {
         // The codec is set up lazily on the first frame request, so decodeVideoFrame has a
         // decoder to use.
         if (!isCodecInited())
            setCodec(0, 0);
         
         if (_s == null)
         {
            _s = WebCamUtils.createSocketResponse(m_strUrlRoot +
                  String.format(URL_PATH_VIDEO, getCamInstance()), getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, false);
            // Any status other than 200 yields no frame; the finally block still closes the
            // response.
            if (_s.getStatusCode() != 200)
               return null;
         }
         
         if (_s == null)
            return null;
         
         InputStream is = _s.getInputStream();
         ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
         // Reads one still fragment into the shared buffer. On success the connection is released
         // before decoding, since only the buffered bytes are needed from here on.
         if (H264Utils.readAndWriteH264StillFragment(is, baBuf))
            lostFocus();
         else
            return null;

         // toByteArray returns a copy of the collected bytes, so the decode works on its own array
         // rather than the shared buffer.
         final byte[] buf = baBuf.toByteArray();
         return decodeVideoFrame(buf, 0, buf.length, iWidth, iHeight);
      }
      catch (Exception e)
      {
         Log.d(TAG, "failed to get frame", e);

         return null;
      }
      finally
      {
         // Runs on success, failure and exception alike, so every call begins the next frame with
         // a new connection.
         lostFocus();
      }
   }
   
   @Override
   public void lostFocus()
   {
      // Closes and then clears the response, so the next getBitmap reconnects instead of reusing a
      // closed socket.
      WebCamUtils.close(_s);
      _s = null;
      
      super.lostFocus();
   }

   @Override
   public boolean gotoHomePosition()
   {
      // The result is ignored, so true is returned even if the request fails. Position 0 is the
      // one sent as home.
      WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/api/param?camera.position(0).status=goto", getUsername(),
            getPassword(), 15000);
      
      return true;
   }
   
   @Override
   public boolean gotoPreset(int iPosIdx)
   {
      // Success here means only that some response text came back (non-null), not that the camera
      // reported a move.
      return WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/api/param?camera.position(" + iPosIdx + ").status=goto",
         getUsername(), getPassword(), 15000) != null;
   }
   
   @Override
   public boolean panKeyDown(PanDirection eDir)
   {
      String url = null;

      // Prefixed form: one request per key press, carrying a direction sign and a fixed 45 value.
      // panKeyUp sends no stop for this form.
      if (_bHasPtzPrefix)
      {
         switch (eDir)
         {
            case Left:
               url = m_strUrlRoot + "/api/param?camera.motion.pan=-s45";
               break;
            case Right:
               url = m_strUrlRoot + "/api/param?camera.motion.pan=+s45";
               break;
            case Up:
               url = m_strUrlRoot + "/api/param?camera.motion.tilt=-s45";
               break;
            case Down:
               url = m_strUrlRoot + "/api/param?camera.motion.tilt=+s45";
               break;
         }
      }
      else
      {
         switch (eDir)
         {
            case Left:
               url = m_strUrlRoot + "/api/param?camera.motion.pan.mode=left&camera.motion.pan.status=start";
               break;
            case Right:
               url = m_strUrlRoot + "/api/param?camera.motion.pan.mode=right&camera.motion.pan.status=start";
               break;
            case Up:
               url = m_strUrlRoot + "/api/param?camera.motion.tilt.mode=up&camera.motion.tilt.status=start";
               break;
            case Down:
               url = m_strUrlRoot + "/api/param?camera.motion.tilt.mode=down&camera.motion.tilt.status=start";
               break;
         }
      }
      // A direction outside the four handled cases leaves url null, and the press is reported as
      // not handled.
      if (url != null)
      {
         WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
         return true;
      }
      
      return false;
   }
   
   @Override
   public boolean panKeyUp(PanDirection eDir)
   {
      String url = null;

      // Only the start/stop form needs a stop request. With the prefix flag set, url stays null
      // and false is returned.
      if (!_bHasPtzPrefix)
      {
         switch (eDir)
         {
            case Left:
            case Right:
               url = m_strUrlRoot + "/api/param?camera.motion.pan.status=stop";
               break;
            case Up:
            case Down:
               url = m_strUrlRoot + "/api/param?camera.motion.tilt.status=stop";
               break;
         }
      }
      if (url != null)
      {
         WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
         return true;
      }
      
      return false;
   }
   
   @Override
   public boolean zoomKeyDown(CameraInterface.ZOOM eDir)
   {
      String url = null;

      // The prefixed form sends +x1.5 or -x1.5, and the other form sends +1 or -1. This class has
      // no zoomKeyUp override.
      if (_bHasPtzPrefix)
      {
         switch (eDir)
         {
            case IN:
               url = m_strUrlRoot + "/api/param?camera.motion.zoom=+x1.5";
               break;
            case OUT:
               url = m_strUrlRoot + "/api/param?camera.motion.zoom=-x1.5";
               break;
         }
      }
      else
      {
         switch (eDir)
         {
            case IN:
               url = m_strUrlRoot + "/api/param?camera.motion.zoom=+1";
               break;
            case OUT:
               url = m_strUrlRoot + "/api/param?camera.motion.zoom=-1";
               break;
         }
      }
      if (url != null)
      {
         WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
         return true;
      }

      return false;
   }

   /**
    * Registers the model under CAPABILITIES. getComment is shown to the user and points to the
    * Ch.# field, which becomes the instance inserted into URL_PATH_VIDEO.
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub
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
      
      @Override
      public String getComment()
      {
         return "Lower resolution/stream if image is garbled. Enter stream number in Ch.# field.";
      }
   }
}
