/*
 * Switches one camera relay on or off as a background task, with motion detection paused around
 * the call. The INVERT_RELAY option flips the state that is sent. The PULSE_RELAY_ON option turns
 * an "on" request into a short pulse.
 */
package com.obmetra.ipcamviewer.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class BackgroundCameraTaskRelay extends BackgroundCameraTask {

	int _iRelay;
	boolean _bOnOff;

	public BackgroundCameraTaskRelay(CameraInterface ci, MotionDetection md, int iRelay, boolean bOnOff) {
		super(ci, md);
		_iRelay = iRelay;
		_bOnOff = bOnOff;
	}

	@Override
	public void run() {
		if (_camInstance.hasCapability(CameraCapability.HAS_RELAYS) == false) {
			return;
		}

		try {
			if (_md != null) {
				_md.setDisableMotionDetectionState(true, 0);
			}

			boolean bOnOff = _bOnOff;
			// INVERT_RELAY flips only the state sent to the relay.
			if (_camInstance.isOptionSet(PerCameraBitOptions.INVERT_RELAY)) {
				bOnOff = !bOnOff;
			}

			// The pulse test uses the requested _bOnOff, not the inverted value, so with both
			// options set an "on" request sends false and then true. A pulse sets the state, waits
			// 100 ms, then tries the opposite state up to three times, stopping at the first call
			// where setRelay returns true.
			if (_bOnOff && _camInstance.isOptionSet(PerCameraBitOptions.PULSE_RELAY_ON)) {
				_camInstance.setRelay(_iRelay, bOnOff);
				boolean bOff = !bOnOff;
				try { Thread.sleep(100); } catch (Exception e) { }
				for (int i = 0; i < 3; ++i) {
					if (_camInstance.setRelay(_iRelay, bOff)) {
						break;
					}
				}
			}
			else {
				_camInstance.setRelay(_iRelay, bOnOff);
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
