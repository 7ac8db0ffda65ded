/*
 * Gets the RTSP URL by asking the DVR's jvsweb.cgi for its video settings, with the credentials in
 * the query, then picking the chosen channel's stream0 or stream1 URL from the reply. That URL
 * takes its host from the configured root and its port from the "RTSP" override. The credentials
 * are then appended as user and passwd query parameters before the final conversion. A missing
 * reply or an unmatched channel returns null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraFloureonD1Dvr extends CameraStubRtsp {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCameraMake, String strCameraModel) {
        	super(strCameraMake, strCameraModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() {
        	return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
            
        @Override
        public int getPortOverrideCount() {
        	return 1;
        }
        
        @Override
        public String getPortOverrideName(int iPortOverrideIndex) {
        	return "RTSP";
        }
    };
    
    public static final String CAMERA_FLOUREON_D1_DVR = "Floureon D1 DVR";
    static final String TAG = "CameraFloureonD1Dvr";
        
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] { 
				new CameraProviderInterface.CompatibleMakeModel("ELEC", "ELEC CVD-SRxx", CAMERA_FLOUREON_D1_DVR),
				new CameraProviderInterface.CompatibleMakeModel("HOSAFE", "HOSAFE 2MB2G", CAMERA_FLOUREON_D1_DVR) };
	}

    static final int CAPABILITIES = 4113;
 
	public CameraFloureonD1Dvr(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		String newUrl = null;
		Ptr<Integer> p_int = new Ptr<Integer>();
		final String cmdUrl = m_strUrlRoot
				+ String.format(
						"/cgi-bin/jvsweb.cgi?cmd=yst&username=%1$s&password=%2$s&action=get_video",
						getUsernameUrlEncoded(), getPasswordUrlEncoded());

		// The quotes are part of the keys, so only quoted names in the reply match.
		final String strStartStream0 = "\"stream0\"";
		final String strStartStream1 = "\"stream1\"";
		
		final String strStartRtsp = "\"rtsp://";
		final String strEndRtsp = "\"";

		String result = WebCamUtils.loadWebCamTextManual(cmdUrl, null, null,
				15000);

		// The single-pass loop lets each break skip the remaining steps and return newUrl, which
		// is still null in those cases.
		do {
			if (result == null)
				break;
			
			int iStream = 1;
			int iChannelInstance = 1;
			
			// The channel comes from Ch.# as the return value and the stream number goes into
			// p_int, each defaulting to 1; "3,2" gives channel 3 and stream 2.
			iChannelInstance = CameraUtils.getChannelAndStream(m_strCamInstance, p_int, iChannelInstance, iStream);
			
			int iIndex = 0;
			int iCount = 0;
			
			while ((iIndex = StringUtils.indexOf(result, strStartStream0, iIndex,
					true)) > 0) {
				// iCount counts matches of "stream0", so the channel-th match is used: channel 1
				// takes the first match and channel 3 the third.
				if (iCount == iChannelInstance - 1) { // channel instance starts at 1 where else stream is 0 based
					String s = result.substring(iIndex);

					newUrl = "rtsp://" + StringUtils.getValueBetween(s, strStartRtsp, strEndRtsp);

					// stream1 is searched only after the chosen stream0, so its URL belongs to the
					// same channel; stream 1 keeps the stream0 URL, and any other stream number
					// takes stream1's.
					s = StringUtils.getValueBetween(s, strStartStream1, null);

					final String newUrl2 = "rtsp://" + StringUtils.getValueBetween(s, strStartRtsp, strEndRtsp);

					if (p_int.get() != 1) { 
						newUrl = newUrl2;
					}					

					break;
				}
				
				iCount += 1;
			}

			if (newUrl == null)
				break;

			Ptr p_host = new Ptr<String>();

			// Only the host is taken from m_strUrlRoot, replacing whatever host the DVR reported
			// in its URL.
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, p_host, null, null);

			newUrl = WebCamUtils.changeHost(newUrl, (String) p_host.get());
			
			String strRtspPort = getPortOverrides()
					.get("RTSP");

			// A missing or unparseable "RTSP" override becomes -1 and is passed on as it is.
			int iPort = StringUtils.toint(strRtspPort, -1);

			newUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(newUrl,
					iPort);
			
			// The URL-encoded forms are used so that special characters in the username or
			// password survive in the query.
			newUrl += String.format("?user=%1$s&passwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());

			newUrl = convertHttpUrlToRtsp(newUrl, getUsername(),
					getPassword(), true, false);
		} while (false);

		return newUrl;
	}	
	
}
