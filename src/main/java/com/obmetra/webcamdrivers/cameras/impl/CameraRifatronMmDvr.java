/*
 * Fetches a single JPEG per call from a CGI path whose query is the camera instance. The instance
 * goes through CameraUtils.decrementInteger before it is stored. The loader gets the inherited
 * END_MARKER_BINARY, and the driver reports that frames may need deinterlacing. The constructor
 * passes the provider, URL and credentials on unchanged, and one capability value covers the four
 * model names.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraRifatronMmDvr extends CameraInterface.Stub {
	public static final String CAMERA_RIFATRON_MM_DVR = "Rifatron MM Series DVR";    
	public static final String CAMERA_RIFATRON_MH_DVR = "Rifatron MH Series DVR";
	public static final String CAMERA_RIFATRON_HD1_DVR = "Rifatron HD1 Series DVR";
	public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_D1 = "Digital Watchdog VMAX-D1 Mobile";
	
	static final int CAPABILITIES = 17;
    static final String TAG = "CameraRifatronMmDvr";
    /**
     * The whole query is the stored camera instance string, so an instance of "0" gives
     * "/cgi-bin/animate.cgi?0".
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/animate.cgi?%1$s";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
    }
	
    /**
     * Maps the Vectus VTDVR04G and the Veilux SVR-1648D1 onto the MM Series model name.
     */
    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Vectus", "Vectus VTDVR04G", CAMERA_RIFATRON_MM_DVR),
                new CameraProviderInterface.CompatibleMakeModel("Veilux", "Veilux SVR-1648D1", CAMERA_RIFATRON_MM_DVR)
        };
    }

    
    public CameraRifatronMmDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword
    ) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword
        );
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        // The stored value is what getBitmap later puts in the query, not the value the user
        // entered.
        super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
    }
    
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
    	String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
        int nSampleSize = getScaleState().getScaleDown(bForeground);
        // Unlike the plain image loads elsewhere, this passes the inherited END_MARKER_BINARY to
        // the loader as its marker argument.
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nSampleSize, END_MARKER_BINARY, null, null);
    }
    
    
	@Override
	public boolean needsPossibleDeinterlace() {
		// Always reports that frames from these DVRs may need deinterlacing.
		return true;
	}
}
