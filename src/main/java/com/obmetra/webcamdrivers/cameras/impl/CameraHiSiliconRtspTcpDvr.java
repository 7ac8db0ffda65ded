/*
 * Builds RTSP URLs for a family of DVRs that share one scheme, listed under several make names.
 * The channel and stream are parsed from the camera instance, e.g. "3,2". getRtspUrl picks one of
 * two path layouts based on _iUseRtspPath. getBitmap sets that field by trying each layout in turn
 * until one returns a frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraHiSiliconRtspTcpDvr extends CameraStubRtsp {
	public final static String CAMERA_HISILICON_RTSP_TCP_DVR = "HiSilicon RTSP(TCP) DVR";
	public final static String CAMERA_QSEE_RTSP_TCP_DVR = "Q-See RTSP(TCP) DVR";
	public final static String CAMERA_SWANN_RTSP_TCP_DVR = "Swann RTSP(TCP) DVR";
	public final static String CAMERA_NIGHTOWL_RTSP_TCP_DVR = "Night Owl RTSP(TCP) DVR";
	public final static String CAMERA_ZMODO_RTSP_TCP_DVR = "Zmodo RTSP(TCP) DVR";
	public final static String CAMERA_SAMSUNG_SDR_RTSP = "Samsung SDR-75300";
    final static int CAPABILITIES = 4113;
    final static String TAG = "CameraHiSiliconRtspTcpDvr";
    final static String URL_PATH_RTSP = "/%1$d";
    final static String URL_PATH_RTSP_2 = "/ch%1$s/%2$d";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String cameraMake, String cameraModel) {
            super(cameraMake, cameraModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
        	return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
    }
    
    public CameraHiSiliconRtspTcpDvr(CameraProviderInterface camera_provider,
    		String strUrlRoot, String strUsername, String strPassword) {
    	super(camera_provider, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
    	Ptr<Integer> pStream = new Ptr<Integer>();
    	int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream, 1, 2);
    	// The stream is written into the URL zero-based, so the "3,2" from the provider hint gives
    	// a stream value of 1.
    	int iStream = pStream.get() - 1;
    	// For the Samsung model the channel is lowered by one, so channel 3 becomes "/2" in the
    	// first layout.
    	if (CAMERA_SAMSUNG_SDR_RTSP.equals(getProvider().getCameraMakeModel()))
    		iChannel--;
    	String urlpath = null;
    	// Layout 0 puts only the channel in the path, while layout 1 adds "/ch", the channel
    	// formatted by StringUtils, and the stream.
    	switch (_iUseRtspPath) {
    	case 0:
    		urlpath = String.format(URL_PATH_RTSP, iChannel);
    		break;
    	case 1:
    		urlpath = String.format(URL_PATH_RTSP_2, StringUtils.toStringMinDecimalPlaces(iChannel, 2), iStream);
    		break;
    	}
    	String urlStr = m_strUrlRoot + urlpath;
		return convertHttpUrlToRtsp(urlStr, getUsername(), getPassword(), true, false);
	}
    
    /**
     * -1 means no working layout has been found yet.
     */
    int _iUseRtspPath = -1;
    // Tries each known RTSP path until one returns an image, then sticks with it.
    @Override
    public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {
    	// Once a layout has worked it is used from then on, and it is not probed again if later
    	// frames fail.
    	if (_iUseRtspPath >= 0)
    		return super.getBitmap(iMaxWidth, iMaxHeight, bForeground);
    	// The loop uses the field itself, because the base getBitmap calls getRtspUrl, which reads
    	// the current candidate from it.
    	for (_iUseRtspPath = 0; _iUseRtspPath < 2; ++_iUseRtspPath) {
    		Bitmap ret = super.getBitmap(iMaxWidth, iMaxHeight, bForeground);
    		if (ret != null)
    			return ret;
    	}
    	// When both layouts fail, the field is reset so the next call probes them again.
    	_iUseRtspPath = -1;
    	return null;
    }
    
    /**
     * This maps other make and model names onto the HiSilicon DVR entry of this driver.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        CameraProviderInterface.CompatibleMakeModel ret[] = {
        		new CameraProviderInterface.CompatibleMakeModel("Camius", "Camius IPVault160P NVR", CAMERA_HISILICON_RTSP_TCP_DVR),
        };
        return ret;
    }
}
