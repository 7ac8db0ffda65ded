/*
 * Fetches still images from a ContaCam-style web server. On first use it scrapes the server's root
 * page to find the URL prefix of the chosen camera. Two page layouts are recognised: a list of
 * links marked by "Select Camera", and an iframe per camera, which sets _iVersion to 9. Each frame
 * is then one authenticated JPEG fetch built from that prefix, with a thumbnail URL for background
 * requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraContaCam extends CameraInterface.Stub {

    public static final String CAMERA_CONTACAM_SERVER = "ContaCam Server";

    /**
     * Passed unchanged to the provider.
     */
    static final int CAPABILITIES = 17;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }

    /**
     * Stays 0 unless the iframe layout is found. It picks the URL suffix in getBitmap.
     */
    int _iVersion;
    public CameraContaCam(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Cached camera path. While it is null, every call reloads the root page, so a failed or
     * unknown layout is retried each time.
     */
    String _strUrlPrefix;

    @Override
    public Bitmap getBitmap(int iRefWidth, int iRefHeight, boolean bForeground) {
        if (_strUrlPrefix == null) {
            // The camera number is 1-based in settings and 0-based here. For example, "2" skips
            // the first match and uses the second.
            int iCamNo = StringUtils.toint(m_strCamInstance, 1) - 1;
            String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", getUsername(), getPassword(), 15000);
            if( strHtml != null && strHtml.contains( "Select Camera" ) ) {
                int iBegAt = 0;
                for (int i = 0; i <= iCamNo; i++) {
                    iBegAt = StringUtils.indexOf(strHtml, "<a href=\"", iBegAt, true);
                    // A camera number past the last link leaves _strUrlPrefix null, so the call
                    // returns null.
                    if( iBegAt < 0 ) {
                        // invalid cam number
                        break;
                    }
                    if( i == iCamNo ) {
                        int iEnd = strHtml.indexOf("\"", iBegAt);
                        // The prefix is the href text up to the closing quote.
                        _strUrlPrefix = strHtml.substring(iBegAt, iEnd);
                        // Spaces in camera names are encoded as %20 so the prefix can be used in a
                        // URL.
                        _strUrlPrefix = _strUrlPrefix.replaceAll(" ", "%20");
                        break;
                    }
                }
            } else if( strHtml != null && strHtml.contains( "<iframe id=\"iframe0\"" ) ) {
                _iVersion = 9;
                int iBegAt = 0;
                for (int i = 0; i <= iCamNo; i++) {
                    iBegAt = StringUtils.indexOf(strHtml, "<iframe id=\"iframe", iBegAt, true);
                    if( iBegAt < 0 ) {
                        // invalid cam number
                        break;
                    }
                    if( i == iCamNo ) {
                        iBegAt = StringUtils.indexOf(strHtml, "src=\"", iBegAt, true);
                        int iEnd = StringUtils.indexOf(strHtml, "snapshot.php", iBegAt, false);
                        // The prefix runs from the iframe's src value up to, but not including,
                        // "snapshot.php".
                        _strUrlPrefix = strHtml.substring(iBegAt, iEnd);
                        break;
                    }
                }
            }
        }
        if( _strUrlPrefix == null ) {
            return null;
        }
        String strFullUrl = null;
        // Older layouts fetch snapshot.jpg, or snapshot_thumb.jpg in the background. Layout 9 asks
        // poll.php for a full image or a thumbnail through the thumb parameter.
        if( _iVersion < 9 ) {
            String strUrlSuffix = bForeground ? "snapshot.jpg" : "snapshot_thumb.jpg";
            strFullUrl = m_strUrlRoot + _strUrlPrefix + strUrlSuffix;
        } else {
            String strUrlSuffix = String.format("poll.php?httpbasicauth=no&thumb=%1$s", bForeground ? "no" : "yes");
            strFullUrl = m_strUrlRoot + _strUrlPrefix + strUrlSuffix;
        }
        Bitmap bitmap = null;
        if( strFullUrl != null ) {
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strFullUrl, getUsername(), getPassword(), iScaleDown);
        }
        return bitmap;
    }

}
