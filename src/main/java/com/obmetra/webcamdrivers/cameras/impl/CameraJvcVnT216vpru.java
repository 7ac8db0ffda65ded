/*
 * Reads a persistent multipart stream from getstream.cgi and turns the next usable part into a
 * Bitmap. Each part is handled by its Content-Type as H.264, MPEG-4 or JPEG. The connection (_s,
 * _is) and the boundary marker taken from its response headers stay open across getBitmap calls.
 * lostFocus drops them whenever a call ends without a frame or the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraJvcVnT216vpru extends CameraStubMpeg4
{
   final static int CAPABILITIES = 17;
   public static final String CAMERA_JVC_VN_T216VPRU = "JVC-VN-T216VPRU";
   /**
    * %1$s receives getCamInstance(), so the Ch.# value selects the VideoType.
    */
   static final String URL_PATH_VIDEO = "/cgi-bin/getstream.cgi?VideoType=%1$s";
   public static final String CAMERA_SIEMENS_CVMS2025 = "Siemens CVMS2025-IR";
   
   WebCamUtils.CreateSocketResponse _s;
   InputStream _is;
   /**
    * Multipart boundary bytes read from the response headers, falling back to END_MARKER_BINARY;
    * they are used to split the stream into parts.
    */
   byte[] endMarker;

   public CameraJvcVnT216vpru(CameraProviderInterface cameraProvider, String urlRoot, String username,
         String password)
   {
      super(cameraProvider, urlRoot, username, password);
      
      getScaleState().setInitialScaleDown(2, 4);
   }
   
   @Override
   public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
   {
      // Captured before reconnecting, so the SPS check below applies only to frames from a freshly
      // opened stream.
      final boolean bIsNewConnection = _is == null;
      if (_is == null)
      {
         final String url = m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());
         
         try
         {
            _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
            _is = _s.getInputStream();
            endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
         }
         catch (Exception e)
         {
            // On failure the method falls through. If _is was never set, the call returns null and
            // the next call tries to connect again.
            Log.d(TAG, "create mjpeg connection failed", e);
         }
      }
      Bitmap bitmap = null;
      if (_is != null)
      {
         try
         {
            ByteBuffer bb = getVideoByteBuffer(307200);
            byte[] bd = bb.array();
            Ptr<String> ptr = ThreadLocalVariables.getPtrString();
            final int HEADERS_SIZE = 36;
            // Reads at most 20 parts per call and stops early on cancellation or once a frame
            // decodes. This keeps a run of undecodable parts from holding the caller indefinitely.
            for (int i = 0; i < 20 && !WebCamUtils.isThreadCancelled() && bitmap == null; i++)
            {
               WebCamUtils.readResponseHeaders(_is);
               // Part bytes go into bd with a 2 MiB cap, and the part's header text comes back
               // through ptr for the Content-Type lookup.
               int nSize = MjpegUtils.getNextBoundaryBlock(_is, endMarker, bd, 2 * 1024 * 1024, ptr);
   
               // A size of zero or less ends the loop with no frame, and the connection is dropped
               // below.
               if (nSize <= 0)
                  break;
               int headersLength = HEADERS_SIZE;
               // Video payload follows a fixed 36-byte header. For example, a 5000-byte part
               // decodes 4964 bytes starting at offset 36.
               int frameSize = nSize - headersLength;
               String strContentType = StringUtils.getValueBetween(ptr.get(), "Content-Type: ", "\n");
               if (strContentType.startsWith("video/h264"))
               {
                  // on a new connection, skip frames until one starts with an SPS (NAL header 0x67)
                  if (bIsNewConnection && bd[HEADERS_SIZE + 4] != (byte)0x67)
                     continue;
                  if (!isCodecInited())
                  {
                     setCodec(0, 0);
                  }
                  bitmap = decodeVideoFrame(bb, headersLength, frameSize, iWidth, iHeight);
               }
               else if (strContentType.startsWith("image/mpeg4"))
               {
                  bitmap = decodeVideoFrame(bb, headersLength, frameSize, iWidth, iHeight);
               }
               else if (strContentType.startsWith("image/jpeg"))
               {
                  final int iScaleDown = getScaleState().getScaleDown(bForeground);
                  // JPEG parts are decoded from the start of bd, without the 36-byte offset, using
                  // the scale-down from getScaleState.
                  bitmap = WebCamUtils.decodeBitmapFromBuf(bd, iScaleDown);
               }
               if (bitmap != null)
                  break;
            }
         }
         catch (Exception e)
         {
            // stop reading on any stream error
         }
         
         // The connection is kept for the next call only after a successful frame. Otherwise it is
         // closed, so the next call reconnects and the SPS check applies again.
         if (bitmap == null || Thread.currentThread().isInterrupted())
            lostFocus();
      }
      
      return bitmap;
   }
   
   @Override
   public void lostFocus()
   {
      // The stream is closed before the response that owns it, and both are nulled so getBitmap
      // knows to reconnect.
      CloseUtils.close(_is);
      _is = null;
      
      WebCamUtils.close(_s);
      _s = null;
      
      super.lostFocus();
   }
   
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
         return "Enter stream number in the Ch.# field.";
      }
   }
}
