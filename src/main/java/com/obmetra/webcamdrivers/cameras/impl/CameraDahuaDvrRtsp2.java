/*
 * Builds RTSP URLs for a DVR's realmonitor path from a channel and a stream read from the camera
 * instance text, and leaves streaming to CameraStubRtsp. getCompatibleMakeModels pairs two further
 * models with this driver's model names. The constructor sets the inherited image buffer field to
 * 350, and the provider tells users how to enter channel and stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDahuaDvrRtsp2 extends CameraStubRtsp
{
	/////////////////////////////
	// camera consts
	public static final String CAMERA_DAHUA_DVR_RTSP_3 = "Dahua DVR RTSP (3)";
	static final String TAG = "CameraDahuaDvrRtsp2";

	/////////////////////////////
	// camera consts
	public static final String CAMERA_AMCREST_NV4116 = "Amcrest NV4116";
    public static final String CAMERA_AMCREST_AMDV10814 = "Amcrest AMDV10814";


    //////////////////////////////////
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Each entry pairs a make and model with one of the model constants declared above.
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest AMDVTENL8", CAMERA_AMCREST_AMDV10814)
				,new CameraProviderInterface.CompatibleMakeModel("Intelbras", "Intelbras ND3208P", CAMERA_AMCREST_NV4116)
        };
	}

	/////////////////////////////
	// constants
	final static int CAPABILITIES = 4113;

	/////////////////////////////
	// paths
	//rtsp://192.168.1.100:554/cam/realmonitor?channel=1&subtype=1
	static final String URL_PATH_RTSP = "/cam/realmonitor?channel=%1$d&subtype=%2$d";

	//////////////////////////////////
	public CameraDahuaDvrRtsp2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);

		// This is set after super returns, so it replaces whatever the base constructor left in
		// the field.
		_iImageBufferKiloBytes = 350;
	}

	/////////////////////////////'
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
        Ptr<Integer> subtypePtr = new Ptr<Integer>();
        // For "3,2" this yields channel 3 and stream 2, which gives channel=3&subtype=1. Empty
        // text falls back to channel 1, stream 2, which also gives subtype=1.
        int instance = CameraUtils.getChannelAndStream(m_strCamInstance, subtypePtr, 1, 2); // defaults to channel 1, stream 2
        int subtype = subtypePtr.get() - 1; // Dahua subtypes start at 0

        String tail = String.format(URL_PATH_RTSP, instance, subtype);

        return convertHttpUrlToRtsp(m_strUrlRoot + tail, getUsername(), getPassword(),
                true, false);
	}

	//////////////////////////////////
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

		@Override
		public String getComment() {
			return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
		}
	}
}
