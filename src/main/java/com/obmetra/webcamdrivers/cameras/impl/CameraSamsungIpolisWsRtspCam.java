/*
 * Sets up a camera driver that streams RTSP over a WebSocket. The constructor uses a 500 KB image
 * buffer and fixes the DESCRIBE path to an rtsp URL built from the channel field; the provider's
 * comment tells users to put the profile in that field. getRtspUrl supplies the WebSocket endpoint
 * on the camera's root URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraSamsungIpolisWsRtspCam extends CameraStubRtspManualOverWebSocket {
	public static final String CAMERA_HANWHA_XNV8080 = "Hanwha XNV-8080R (WS)";

	final static int CAPABILITIES = 1;

	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Hanwah","Hanwah XVN-8080R (WS)", CAMERA_HANWHA_XNV8080)
		};
	}	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		public String getComment() {
			return "Enter profile in Ch.# field.";
		}

	}

	public CameraSamsungIpolisWsRtspCam(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_iImageBufferKiloBytes = 500;
		
		String strForceDescribePath = 
				String.format(URL_PATH_RTSP, StringUtils.isEmpty(m_strCamInstance) ? "PLUGINFREE" : m_strCamInstance);
		
		setForceDescribePath(strForceDescribePath);
	}
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// Requested size and foreground flag are ignored, so every stream uses the same WebSocket
		// path.
		return m_strUrlRoot + URL_PATH_WS;
	}
	final static String URL_PATH_RTSP = "rtsp://whatever/%1$s/media.smp";	
	final static String URL_PATH_WS = "/StreamingServer/";



}
