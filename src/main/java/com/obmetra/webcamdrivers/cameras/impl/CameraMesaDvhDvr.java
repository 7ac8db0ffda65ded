/*
 * Loads snapshots from Mesa DVH, Apex AL, Nuvico AL and Hunt HDR-16RP recorders and sends their
 * pan and zoom commands. The first getBitmap requests jpg.cgi with channel, credentials and size
 * in the query. If the reply text holds a /jview/ path, that path becomes the image URL; otherwise
 * the jpg.cgi URL itself is used once it gives a bitmap. The chosen URL is cached in _strImageUrl
 * and reused by later calls with HTTP credentials. Pan and zoom key presses send ptzcmd letters to
 * the same jpg.cgi and count any text reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMesaDvhDvr extends CameraInterface.Stub {
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }        
    }

    public static final String CAMERA_APEX_AL = "Apex AL DVR";
    public static final String CAMERA_NUVICO_AL = "Nuvico AL DVR";
    public static final String CAMERA_HUNT_HDR16RP = "Hunt HDR-16RP";
    
    /**
     * Maps the Mesa DVH DVR and the second Nuvico EasyNet entry onto the Apex AL and Nuvico AL
     * models handled here.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {                
                new CameraProviderInterface.CompatibleMakeModel("Mesa", "Mesa DVH DVR", CAMERA_APEX_AL),
                new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico EasyNet DVR (2)", CAMERA_NUVICO_AL),                
        };
    }
    
    static final int CAPABILITIES = 281; 
    
    /**
     * Placeholders, in order: channel, URL-encoded username, URL-encoded password, width, height.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/jpg.cgi?refresh=0&channel=%1$s&id=%2$s&pass=%3$s&resolution=%4$sx%5$s&oldbrowser=1";

    /**
     * Nothing in this class clears it, so discovery runs only until a URL is first cached.
     */
    String _strImageUrl = null;

    public CameraMesaDvhDvr(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
            String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bitmap = null;
        int sd = getScaleState().getScaleDown(bForeground);
        String strUrl;
        // Once a URL is cached, the width and height of later calls no longer change the request.
        if (_strImageUrl != null) {
            strUrl = _strImageUrl;
            bitmap = WebCamUtils.loadWebCamBitmapManual(
                    strUrl, getUsername(), getPassword(), sd);
        }
        else {
            // Example: channel 2 at 640x480 gives a URL ending in
            // "channel=2&id=…&pass=…&resolution=640x480&oldbrowser=1".
            strUrl = m_strUrlRoot + String.format(
                URL_PATH_IMAGE, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded(), width, height);
            // Credentials already travel in the query, so no HTTP credentials are passed for this
            // discovery request.
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
            if (strText != null) {
                final String KEY = "/jview/";
                int i = strText.indexOf(KEY);
                if (i >= 0) {
                    // The path runs from /jview/ up to the next single quote, and it is cached
                    // before loading, so it is kept even if this load returns null.
                    int j = strText.indexOf("'", i);
                    strUrl = m_strUrlRoot + strText.substring(i, j);
                    _strImageUrl = strUrl;
                    bitmap = WebCamUtils.loadWebCamBitmapManual(
                            strUrl, getUsername(), getPassword(), sd);
                }
                else {
                    // With no /jview/ link, the jpg.cgi URL is tried as an image and cached only
                    // if a bitmap comes back.
                    bitmap = WebCamUtils.loadWebCamBitmapManual(
                            strUrl, getUsername(), getPassword(), sd);
                    if (bitmap != null)
                        _strImageUrl = strUrl;
                }
            }
            else {
                // No text came back, so the same URL is still tried as an image and cached only on
                // success.
                bitmap = WebCamUtils.loadWebCamBitmapManual(
                        strUrl, getUsername(), getPassword(), sd);
                if (bitmap != null)
                    _strImageUrl = strUrl;
            }
        }
        return bitmap;
    }
    
    @Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }
    
    @Override
    public boolean panKeyDown(PanDirection pan) {
        String strUrlPath = null;
        switch (pan) {
            case Up:
                strUrlPath = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=U";
                break;
            case Down:
                strUrlPath = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=D";
                break;
            case Left:
                strUrlPath = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=L";
                break;
            case Right:
                strUrlPath = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=R";
                break;
        }
        // Directions other than the four handled above leave the path null, and the method returns
        // false without sending a request.
        if (strUrlPath == null)
            return false;
        // Arguments here are username, password, channel, a different order from URL_PATH_IMAGE,
        // where the channel comes first.
        String strUrl = m_strUrlRoot + String.format(strUrlPath, getUsernameUrlEncoded(), getPasswordUrlEncoded(), getCamInstance());
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // Any non-null reply counts as success; its content is not checked.
        return strText != null;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String strUrlPath = null;
        switch (zoom) {
            case IN:
                strUrlPath = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=I";
                break;
            case OUT:
                strUrlPath = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=O";
                break;
        }
        // Zoom values other than IN and OUT return false without sending a request.
        if (strUrlPath == null)
            return false;
        String strUrl = m_strUrlRoot + String.format(strUrlPath, getUsernameUrlEncoded(), getPasswordUrlEncoded(), getCamInstance());
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strText != null;
    }
}
