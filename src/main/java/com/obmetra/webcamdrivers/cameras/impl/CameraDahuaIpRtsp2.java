/*
 * Variant of the Dahua RTSP driver that uses stream 2 when no stream number is given. For two
 * listed model names it also enables RTSP over TCP on the HTTP port. When neither a web URL nor an
 * RTSP URL is known, it sets _miscData to 1 on the host's HostInfo and then hands off to the
 * parent's port lookup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraDahuaIpRtsp2 extends CameraDahuaIpRtsp
{
    final static String TAG = "CameraDahuaIpRtsp2";
    public static final String CAMERA_DAHUA_CAMERA_RTSP_2 = "Dahua Camera RTSP (2)";
    public static final String CAMERA_DAHUA_CAMERA_RTSP_3 = "Dahua Camera RTSP (3)";
    public static final String CAMERA_LOREX_LNZ3522RB = "Lorex LNZ3522RB";

    static final int CAPABILITIES = 4381;

    public static CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CompatibleMakeModel[] {
                new CompatibleMakeModel( "Winic", "Winic W-IPSD3282D (2)", CAMERA_DAHUA_CAMERA_RTSP_2),
        };
    }


    public CameraDahuaIpRtsp2(CameraProviderInterface cameraProvider, String controlHostUrl, String username, String password)
    {
        super(cameraProvider, controlHostUrl, username, password);

        final String strModel = cameraProvider.getCameraMakeModel();
        // The flag starts false, so only the two model strings below turn it on.
        _bRtspOverTcpUsingHttpPort = false;
        if (CAMERA_DAHUA_CAMERA_RTSP_3.equals(strModel)) {
            _bRtspOverTcpUsingHttpPort = true;
        }
        if (CAMERA_LOREX_LNZ3522RB.equals(strModel)) {
            _bRtspOverTcpUsingHttpPort = true;
        }
    }

    boolean getPortInfo()
    {
        if ((_strUrlWeb == null) && (_strUrlRtsp == null)) {
            // looks like this camera has no port info. Let's just try default.
            HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // The HostInfo object is shared per host and class, so it is written under its own
            // lock.
            synchronized (hi) {
                hi._miscData = 1;
            }
        }

        return super.getPortInfo();
    }

    protected String getRtspUrl(int maxWidth, int maxHeight, boolean bForeground)
    {
        if (StringUtils.isEmpty(m_strCamInstance)) {
            // The field itself is written, so later calls also see "2". The parent turns this into
            // stream index 1, which means ExtraFormat and subtype=1.
            m_strCamInstance = "2";
        }

        String strUrl = super.getRtspUrl(maxWidth, maxHeight, bForeground);
        return strUrl;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Enter stream number in Ch.# field.";
        }

        public boolean isDvr()
        {
            return false;
        }
    }



}
