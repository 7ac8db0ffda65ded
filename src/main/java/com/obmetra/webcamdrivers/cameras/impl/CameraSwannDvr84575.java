/*
 * Builds the RTSP address for recorders that serve each channel's streams at
 * /ch<channel>/<stream>, and leaves streaming and decoding to CameraStubRtsp. getRtspUrl splits
 * the Ch.# field into a channel and a stream, formats the channel with StringUtils, makes the
 * stream zero-based, and adds the credentials through convertHttpUrlToRtsp. The nested provider
 * passes the capabilities and tells the user how to fill in the field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraSwannDvr84575 extends CameraStubRtsp {

    public static final String	CAMERA_SWANN_DVR8_4575	= "Swann DVR8-4575";
    
    static final int		CAPABILITIES	= 4113;
    static final String     TAG             = "CameraSwannDvr84575";

    /**
     * The first argument is the formatted channel string and the second is the zero-based stream
     * number.
     */
    static final String     URL_PATH_RTSP   = "/ch%1$s/%2$d";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("PI Manufacturing",		"PI Manufacturing DVR-51AA",	CAMERA_SWANN_DVR8_4575),
        		new CameraProviderInterface.CompatibleMakeModel("Night Owl",	"Night Owl HDA10 (rtsp)",	CAMERA_SWANN_DVR8_4575),
        		new CameraProviderInterface.CompatibleMakeModel("Bunker Hill",	"Bunker Hill 63890 (RTSP)",	CAMERA_SWANN_DVR8_4575),
                new CameraProviderInterface.CompatibleMakeModel("Swann",		"Swann SWDVK-849808",		CAMERA_SWANN_DVR8_4575),
                new CameraProviderInterface.CompatibleMakeModel("Swann",		"Swann SWNVK-8758",			CAMERA_SWANN_DVR8_4575),
                new CameraProviderInterface.CompatibleMakeModel("Swann",		"Swann SWDVK-845904",		CAMERA_SWANN_DVR8_4575),
        		};
    }

    public CameraSwannDvr84575(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        _iImageBufferKiloBytes = 300;
    }

    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {

    	final Ptr<Integer> refChannelStream = new Ptr<Integer>();

        int	iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, refChannelStream, 1, 2);
        // The stream comes back one-based, so the "3,2" entry from the provider hint puts 1 in the
        // path for stream 2.
        int	iStream	= refChannelStream.get() - 1;

        String strChannel = StringUtils.toStringMinDecimalPlaces(iChannel, 2);

        // The credentials are handed to convertHttpUrlToRtsp together with the HTTP-style root and
        // path.
        String strUrlRtsp = convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, strChannel, iStream), getUsername(), getPassword(), true, false);

        return strUrlRtsp;
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
    }
    
}
