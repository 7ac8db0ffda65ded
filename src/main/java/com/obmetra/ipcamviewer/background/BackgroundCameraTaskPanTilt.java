/*
 * Sends one pan/tilt button press or release to a camera as a background task, and returns early
 * if the camera has no pan/tilt capability. When motion detection is present, it is switched off
 * before the command and switched back on in the finally block with an argument of 5000, even if
 * the command throws. Before the command is sent, the requested direction is remapped through the
 * camera's rotation and inversion options.
 */
package com.obmetra.ipcamviewer.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class BackgroundCameraTaskPanTilt extends BackgroundCameraTask {
	boolean _bBtnDown;
	PanDirection _dir;

	public BackgroundCameraTaskPanTilt(CameraInterface ci, MotionDetection md, boolean bBtnDown, PanDirection dir) {
		super(ci, md);
		_bBtnDown = bBtnDown;
		_dir = dir;
	}

	@Override
	public void run() {
		if (_camInstance.hasCapability(CameraCapability.HAS_PAN_TILT) == false) {
			return;
		}

		try {
			if (_md != null) {
				_md.setDisableMotionDetectionState(true, 0);
			}

			PanDirection dir = _dir;
			// Order matters here: the axis swap comes first, with ROTATE_VIDEO_1 choosing mode 1
			// or 0, and each inversion then acts on the direction after any swap.
			if (_camInstance.isOptionSet(PerCameraBitOptions.ROTATE_VIDEO_0)) {
				dir = CameraUtils.swapPanTiltAxis(_camInstance.isOptionSet(PerCameraBitOptions.ROTATE_VIDEO_1) ? 1 : 0, dir);
			}
			if (_camInstance.isOptionSet(PerCameraBitOptions.INVERT_PAN)) {
				dir = CameraUtils.invertPan(dir);
			}
			if (_camInstance.isOptionSet(PerCameraBitOptions.INVERT_TILT)) {
				dir = CameraUtils.invertTilt(dir);
			}

			// The same remapped direction is used for both press and release, so a matching key-up
			// stops the movement that the key-down started.
			if (_bBtnDown) {
				_camInstance.panKeyDown(dir);
			} else {
				_camInstance.panKeyUp(dir);
			}
		} catch (Exception e) {
		}
		finally {
			// Exceptions above are swallowed, so this reset and the re-enabling of motion
			// detection always run.
			WebCamUtils.setIgnoreThreadCancelled(false);
			if (_md != null) {
				_md.setDisableMotionDetectionState(false, 5000);
			}
		}
	}
}
