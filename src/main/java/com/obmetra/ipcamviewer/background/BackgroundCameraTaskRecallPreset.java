/*
 * Recalls a stored camera preset as a background task and returns early when the camera has no
 * presets. Motion detection is paused around the move, in the same way as the other camera tasks.
 */
package com.obmetra.ipcamviewer.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

public class BackgroundCameraTaskRecallPreset extends BackgroundCameraTask {

	int _iPreset;

	public BackgroundCameraTaskRecallPreset(CameraInterface ci, MotionDetection md, int iPreset) {
		super(ci, md);
		_iPreset = iPreset;
	}

	@Override
	public void run() {
		if (_camInstance.hasCapability(CameraCapability.HAS_PRESETS) == false) {
			return;
		}

		try {
			if (_md != null) {
				_md.setDisableMotionDetectionState(true, 0);
			}

			// Preset numbers outside 1 to 20 are silently ignored, but motion detection is still
			// disabled and then re-enabled by the finally block.
			if (_iPreset >= 1 && _iPreset <= 20) {
				_camInstance.gotoPreset(_iPreset);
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
