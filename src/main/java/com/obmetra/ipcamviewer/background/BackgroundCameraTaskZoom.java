/*
 * Sends one zoom button press or release to a camera as a background task, and returns early when
 * the camera lacks zoom. Motion detection is disabled before the command and re-enabled with an
 * argument of 5000 afterwards, even if the command throws.
 */
package com.obmetra.ipcamviewer.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

public class BackgroundCameraTaskZoom extends BackgroundCameraTask {

	boolean _bBtnDown;
	CameraInterface.ZOOM _dir;

	public BackgroundCameraTaskZoom(CameraInterface ci, MotionDetection md, boolean bBtnDown, CameraInterface.ZOOM dir) {
		super(ci, md);
		_bBtnDown = bBtnDown;
		_dir = dir;
	}

	@Override
	public void run() {
		if (_camInstance.hasCapability(CameraCapability.HAS_ZOOM) == false) {
			return;
		}

		try {
			if (_md != null) {
				_md.setDisableMotionDetectionState(true, 0);
			}

			// Unlike pan/tilt, the zoom direction is passed on unchanged, with no rotation or
			// inversion options applied.
			if (_bBtnDown) {
				_camInstance.zoomKeyDown(_dir);
			} else {
				_camInstance.zoomKeyUp(_dir);
			}
		} catch (Exception e) {
		}
		finally {
			WebCamUtils.setIgnoreThreadCancelled(false);
			if (_md != null) {
				_md.setDisableMotionDetectionState(false, 5000);
			}
		}
	}
}
