/*
 * Fetches still frames from a camera that needs a logged-in session. The first getBitmap call
 * posts the admin credentials to the login page and keeps the returned cookie in m_headers, and
 * later requests reuse it. Each frame takes two requests: a refresh post to the motion-input page,
 * whose text names the current snapshot, and a binary load of that snapshot with the cookie
 * attached. When the load or decode gives no bitmap, the cookie is dropped and the next call logs
 * in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraEtrovisionEv3000 extends CameraInterface.Stub {

   public final static String CAMERA_ETROVISION_EV3000 = "Etrovision EV3000";

   /**
    * Lists other-brand models served by this driver, each mapped to CAMERA_EV3000's name constant.
    */
   public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
      return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus IP Cam", CAMERA_ETROVISION_EV3000),
            new CameraProviderInterface.CompatibleMakeModel("Yoko Tech", "Yoko Tech IP-631-02", CAMERA_ETROVISION_EV3000),
      };
   }

   final static int CAPABILITIES = 1;
   public static class CameraProvider extends CameraProviderInterface.ClassStub {
      public CameraProvider(String strMake, String strModel) {
         super(strMake, strModel, CAPABILITIES);
      }

      @Override
      public String getComment() {
         return "Requires admin user account.";
      }

   }

   /**
    * Session cookie header. Null means not logged in. It is set only when login returns a cookie
    * and cleared when a frame yields no bitmap.
    */
   List<Header> m_headers;

   public CameraEtrovisionEv3000(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
      super(provider, strUrlRoot, strUsername, strPassword);
      getScaleState().setInitialScaleDown(2, 4);
   }

   @Override
   public Bitmap getBitmap(int maxWidth, int maxHeight, boolean bForeground) {
      if (m_headers == null) {
         // Credentials go URL-encoded in the form body with s_type=admin, so no basic-auth
         // username or password is passed.
         String cookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/index.asp", null, null, "user=" + getUsernameUrlEncoded() + "&passwd=" + getPasswordUrlEncoded() + "&s_type=admin&submitImage.x=31&submitImage.y=9");

         if (cookie != null) {
            m_headers = new ArrayList<>();
            m_headers.add(new Header("Cookie", cookie));
         }
      }

      // Login gave no cookie, so return without further requests; the next call retries the login.
      if (m_headers == null) {
         return null;
      }

      // The page returned for this post carries the current snapshot reference, e.g.
      // msnapshot.jpg?<token>.
      String inputStatus = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/admin/einput_motion.asp", null, null, m_headers, 15000, "type=refresh&");

      String snapName = null;


      /*
      Locate and extract: msnapshot.jpg?1347492172_05
       */
      if (inputStatus != null) {
         int index = StringUtils.indexOf(inputStatus, "msnapshot.jpg?", 0, true);
         if (index > 0) {
            // The snapshot name runs from the match up to the next double quote.
            int end = inputStatus.indexOf('"', index);
            snapName = inputStatus.substring(index, end);
         }
      }

      // If the page has no snapshot reference, return null but keep the cookie.
      if (snapName == null) {
         return null;
      }

      boolean bLoadMonitorJpeg = false;
      if (inputStatus != null) {
         bLoadMonitorJpeg = true;
      }

      Bitmap bitmap = null;
      byte[] buf = null;

      if (bLoadMonitorJpeg) {
         String strUrl = m_strUrlRoot + "/msnapshot.jpg?" + snapName;
         int iSubSample = getScaleState().getScaleDown(bForeground);

         // Sends both basic credentials and the cookie; the image bytes are read from the shared
         // ResourceUtils buffer, not from the return value.
         if (WebCamUtils.loadWebCamBinaryManual(strUrl, getUsername(), getPassword(), m_headers, null) != null) {
            buf = ResourceUtils.getBaBufBackingArray(ResourceUtils.getBaBuf());
            // append JPEG end-of-image marker
            buf = Arrays.copyOf(buf, buf.length + 2);
            buf[buf.length - 2] = (byte) 0xff;
            buf[buf.length - 1] = (byte) 0xd9;

            bitmap = WebCamUtils.decodeBitmapFromBuf(buf, iSubSample);
         }
      }

      // Clearing the headers stops a stale cookie from being reused on the next call.
      if (bitmap == null) {
         // discard headers
         m_headers = null;
      }
      return bitmap;
   }
}
