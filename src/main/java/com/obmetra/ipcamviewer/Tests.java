/*
 * Smoke-tests the camera drivers by asking CameraFactory to create a camera for every make/model
 * it lists, using a fixed URL. Each make/model whose creation returns null is logged as an error,
 * then "done." is logged.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.util.Log;

import com.obmetra.webcamdrivers.cameras.CameraFactory;

public class Tests {
	static final String TAG = "Tests";
	
	
	public static void createAllIpCameras(Context cx) {
		CameraFactory singleton = CameraFactory.getSingleton();
		for(String strMakeModel : singleton.getCameraMakeModels(false)) {
			if(CameraFactory.getSingleton().createCamera(cx, strMakeModel, "http://www.google.com", null, null, "1") == null) {
				Log.e(TAG, "failed to create camera for make/model: " + strMakeModel);
			}
		}
		Log.d(TAG, "done.");
	}
}
