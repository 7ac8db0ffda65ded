/*
 * Drives a recorder whose channels are reached through CGI URLs that carry the channel index and
 * URL-encoded credentials in the query string. getRtspUrl hands the parent an HTTP view.cgi URL
 * for the stream, and getBitmap chooses between that stream and snapshot.cgi JPEGs, switching to
 * snapshots for good after the first failed stream frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraUnknownJa7216nc extends CameraStubRtsp 
{
    public static final String CAMERA_UNKNOWN_JA7216NC = "JA7216NC DVR";

    static final int CAPABILITIES = 4113;
    
    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
            new CameraProviderInterface.CompatibleMakeModel("Sunluxy", "Sunluxy JA72xx", CAMERA_UNKNOWN_JA7216NC),
            new CameraProviderInterface.CompatibleMakeModel("Defeway", "Defeway D5010WH4", CAMERA_UNKNOWN_JA7216NC),
            new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "TV-8108HE", CAMERA_UNKNOWN_JA7216NC),
            new CameraProviderInterface.CompatibleMakeModel("Annke", "Annke Ease NVR", CAMERA_UNKNOWN_JA7216NC),
        };
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CAPABILITIES);
        }
    }
    
    /**
     * Channel %1$d is zero-based: instance "1" (or a missing or unparsable one) maps to chn=0, and
     * "4" maps to chn=3.
     */
    final static String URL_PATH_JPEG = "/cgi-bin/snapshot.cgi?chn=%1$d&u=%2$s&p=%3$s";
    final static String URL_PATH_VIDEO = "/cgi-bin/view.cgi?chn=%1$d&u=%2$s&p=%3$s";
    

    public CameraUnknownJa7216nc(CameraProviderInterface delegate, String urlRoot, String username, String password)
    {
        super(delegate, urlRoot, username, password);
    }
    
    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground)
    {
        int n = StringUtils.toint(m_strCamInstance, 1);
        n--;
        String suffix = String.format(URL_PATH_VIDEO, n, getUsernameUrlEncoded(), getPasswordUrlEncoded());
        return m_strUrlRoot + suffix;
    }

    int _iSnapshotOnly = -1;
    @Override
    public Bitmap getBitmap(int maxWidth, int maxHeight, boolean bForeground)
    {
        // Read once. PREFER_QUALITY_OVER_SPEED forces snapshot-only mode.
        if (_iSnapshotOnly < 0)
            _iSnapshotOnly = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) ? 1 : 0;
        // Snapshots serve background calls, snapshot-only mode, and the case where the native
        // stream code is not loaded.
        if (!bForeground || _iSnapshotOnly == 1 || !isNativeLoaded())
        {
            int n = StringUtils.toint(m_strCamInstance, 1);
            n--;
            String suffix = String.format(URL_PATH_JPEG, n, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            int inSampleSize = getScaleState().getScaleDown(bForeground);
            return WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + suffix, getUsername(), getPassword(), inSampleSize);
        }
        Bitmap ret = super.getBitmap(maxWidth, maxHeight, bForeground);
        // The first failed foreground stream frame in stream mode switches to snapshot-only for
        // good and retries once. The recursion ends because the state is now 1, and the retry is
        // skipped if the thread was cancelled.
        if (ret == null && _iSnapshotOnly == 0)
        {
            _iSnapshotOnly = 1;
            if (!WebCamUtils.isThreadCancelled())
                ret = getBitmap(maxWidth, maxHeight, bForeground);
        }
        return ret;
    }
}
