/*
 * Reuses the CameraFlexWatchNvr driver for FlexWatch H.264 cameras, which its provider reports as
 * non-DVR, and fixes the module to 0.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlexWatch1179H264 extends CameraFlexWatchNvr {
	public static final String CAMERA_FLEXWATCH_FW7500_H264 = "FlexWatch FW7500 (h264)";
	public static final String CAMERA_FLEXWATCH_FW11XX_H264 = "FlexWatch FW11xx (h264)";
	final static int CAPABILITIES = 4895;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}
		
	public CameraFlexWatch1179H264(CameraProviderInterface cp, String urlBase,
			String username, String password) {
		super(cp, urlBase, username, password);
	}
	
	public void setCamInstance(String sz) {
		super.setCamInstance(sz);
		
		m_iModInstance = 0;
		// The fallback is 2, so unparsable text selects channel index 1, while "3" selects 2; the
		// module is always reset to 0.
		m_iCamInstance = StringUtils.toint(sz,2)-1;
	}
}
