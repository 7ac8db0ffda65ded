/*
 * Hong Kong cameras reuse the generic driver; the provider's first string becomes the model and
 * its second the asset name under tc/.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsHongKong extends CameraTrafficCamsGeneric {
	public static final String CAMERA_MAKE_MODEL = "Traffic Cams Hong Kong";

	public
	CameraTrafficCamsHongKong(Context c, CameraProviderInterface provider, String strRootUrl) {
		super(c, provider, strRootUrl);
	}


	public static class
	CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public
		CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
	}

}
