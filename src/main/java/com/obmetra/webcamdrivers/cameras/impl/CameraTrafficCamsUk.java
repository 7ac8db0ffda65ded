/*
 * Fetches a traffic-camera image for one point, using the root info from the generic traffic-cam
 * base class. Points whose call type is CUSTOM get their image directly from the root URL with
 * credentials, scaled down by the visibility state. Other call types are passed to the generic
 * loader, and missing root info yields null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUk extends CameraTrafficCamsGeneric {
	
	public CameraTrafficCamsUk(Context context, CameraProviderInterface factory, String strPointId) {
		super(context, factory, strPointId);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bVisible) {
		final TrafficCamUtils.RootUrlInfo rooturlinfo = getRootInfo();
		if (rooturlinfo==null)
			return null;
		
		if (rooturlinfo._call==TrafficCamUtils.CALL.CUSTOM) {
			final int SCALE_DOWN = getScaleState().getScaleDown(bVisible);
			Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(getUrlRoot(), getUsername(), getPassword(), SCALE_DOWN);
			// The base class's pacing delay is applied whether or not the download produced a
			// bitmap.
			delayIfNeeded(bitmap, bVisible);
			return bitmap;
		}
		return super.getBitmap(nWidth, nHeight, bVisible);
	}

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(final String make, final String model) {
			super(make, model);
		}
	}
}
