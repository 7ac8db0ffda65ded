/*
 * Builds the RTSP-over-HTTP stream URL for a Wavestore VMS camera from a 5-character hex camera
 * ID. It takes the ID from Ch.# as given, or from Ch.# as a number turned into hex, or, when Ch.#
 * is not numeric, from the first line of the server's camera list. With no ID it returns no URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraWavestoreVms extends CameraStubRtspManualOverHttp {
    public final static String CAMERA_WAVESTORE_VMS = "Wavestore VMS";
    static final String URL_PATH_VIDEO = "/rtsp/%1$s";
    final static int CAPABILITIES = 4113;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        public String getComment() {
            return "Enter camera ID into Ch.# field.";
        }
    }

    public CameraWavestoreVms(CameraProviderInterface cg, String strUrlRoot, String strUsername, String strPassword) {
        super(cg, strUrlRoot, strUsername, strPassword);
        _iRetryType = 0;
    }

    @Override
    protected String getRtspHttpUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
        String strCamInstanceHex = null;
        // A 5-character Ch.# that starts with '0' is used as the hex ID verbatim, so "00255" is
        // taken as it is and not converted from decimal.
        if(m_strCamInstance != null && m_strCamInstance.length() == 5 && m_strCamInstance.charAt(0) == '0')
            strCamInstanceHex = m_strCamInstance;
        else {
            int iCamNum = StringUtils.toint(m_strCamInstance, -1);
            // Without a numeric Ch.#, load the camera list (15000 timeout) and use the first 5
            // characters of its first line. A first line shorter than 5 gives no URL.
            if(iCamNum == -1) {
                // Connect to /simple/Cameras to check for list
                // Get first cam num, char 0 to 5
                String strCamerasList = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/simple/Cameras", getUsername(), getPassword(), 15000);
                // A null list leaves the ID unset, so the method returns null.
                if(strCamerasList != null){
                    String[] astrCamListLines = strCamerasList.split("\r\n");
                    if(astrCamListLines != null && astrCamListLines.length >= 1 && astrCamListLines[0].length() >= 5)
                        strCamInstanceHex = astrCamListLines[0].substring(0, 5);
                }   
            }
            else{
                // A numeric Ch.# is written in uppercase hex and padded with '0' to 5 places: 255
                // becomes FF, then 000FF.
                String strCamNumHex = String.format("%1$X", iCamNum);
                String strCamNumHex5 = StringUtils.toStringMinPlaces(strCamNumHex, 5, '0');
                strCamInstanceHex = strCamNumHex5;
            }
        }
        if(strCamInstanceHex == null)
            return null;

        String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, strCamInstanceHex);
        // The http URL is converted for the parent's RTSP-over-HTTP transport; Ch.# 255 gives
        // m_strUrlRoot + "/rtsp/000FF" before conversion.
        strUrl = convertHttpUrlToRtspHttp(strUrl);
        return strUrl;
    }
}
