/*
 * Base for Runnable commands run against a camera in background mode, holding the camera and an
 * optional motion detector that tasks pause while they run.
 */
package com.obmetra.ipcamviewer.background;

import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

public abstract class BackgroundCameraTask implements Runnable {
    final static int MOTION_DETECTION_DELAY_MILLIS = 5000; // temporarily disable motion detection for 5 seconds when running background commands

    MotionDetection _md;
    CameraInterface _camInstance;

    public BackgroundCameraTask(CameraInterface camInstance, MotionDetection md) {
        _camInstance = camInstance;
        _md = md;
    }
}
