/*
 * Reads frames from the camera's MJPEG stream over a socket that stays open between calls.
 * getBitmap opens the stream when none is open, taking the frame end marker from the response
 * headers, then decodes one frame scaled down by the factor for foreground or background use.
 * lostFocus closes and nulls both the stream and the socket response. That null stream is what
 * makes the next getBitmap reconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraVideoIQiCvrHd extends CameraInterface.Stub
{
    public static final String CAMERA_VIDEOIQ_ICVR_HD = "VideoIQ iCVR-HD";
    static final int CAPABILITIES = 1;
    /**
     * Non-null only while a connection is open; getBitmap decides whether to reconnect by testing
     * this field.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Read from the response headers on each connect, with END_MARKER passed in alongside them.
     */
    byte[] endMarker;
    static final String URL_PATH_MJPEG = "/viqcam.mjpg";
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        String _strCategory;
        String _strModel;

        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    public CameraVideoIQiCvrHd(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(2, 4);
    }

    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        if (_is == null)
        {
            String strFullPath = m_strUrlRoot + URL_PATH_MJPEG;

            try
            {
                _s = WebCamUtils.createSocketResponse(strFullPath, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
                _is = _s.getInputStream();
                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
            } catch (Exception e)
            {
                Log.d(TAG, "create mjpeg connection failed", e);
                // A failed connect goes through lostFocus so neither field keeps a half-opened
                // value. _is stays null, this call returns null, and the next call tries to
                // connect again.
                lostFocus();
            }
        }

        Bitmap bmp = null;
        if (_is != null)
        {
            int iScaleDown = getScaleState().getScaleDown(bForeground);

            try
            {
                bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
            } catch (Exception e)
            {
            }

            // The stream stays open only while foreground frames keep decoding on a thread that is
            // not interrupted. A background grab is always followed by a close.
            if (!bForeground || bmp == null || Thread.currentThread().isInterrupted()) lostFocus();
        }

        return bmp;
    }

    @Override
    public void lostFocus()
    {
        CloseUtils.close(_is);
        _is = null;

        WebCamUtils.close(_s);
        _s = null;
    }
}
