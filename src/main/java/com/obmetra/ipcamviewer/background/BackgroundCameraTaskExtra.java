/*
 * Runs one extra-button command (light or motion on/off) against a camera as a Runnable: it
 * presses the button, optionally holds it, then releases it. A given motion detector is paused
 * during the command and resumes after a five-second delay. Two static lookups map a label name or
 * a localized description to one of the four allowed labels.
 */
package com.obmetra.ipcamviewer.background;

import android.content.Context;
import android.util.Log;

import com.obmetra.common.ThreadUtils;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class BackgroundCameraTaskExtra extends BackgroundCameraTask {
    final static ExtraButtons.EXTRA_LABEL[] g_arrValidExtraButtons = {ExtraButtons.EXTRA_LABEL.LIGHT_ON,
                                                                      ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
                                                                      ExtraButtons.EXTRA_LABEL.MOTION_ON,
                                                                      ExtraButtons.EXTRA_LABEL.MOTION_OFF,
                                                                     };
    
    ExtraButtons.EXTRA_LABEL _extra;
    int _iDownMillis;
    
    public BackgroundCameraTaskExtra(CameraInterface camInstance, MotionDetection md, ExtraButtons.EXTRA_LABEL extra, int iDownMillis) {
        super(camInstance, md);
        
        _extra = extra;
        // The hold time is capped at the motion-detection delay: 8000 becomes 5000, while 200
        // stays 200.
        _iDownMillis = Math.min(iDownMillis, MOTION_DETECTION_DELAY_MILLIS);
    }

    @Override
    public void run() {
        // This return comes before the try, so motion detection is left untouched when the camera
        // lacks the button.
        if(!CameraUtils.hasExtraButton(_camInstance, _extra)) {
            return;
        }
        
        try {
            if(_md != null) {
                // Disabled with no timeout here; the finally block re-enables it with a 5000 ms
                // delay, even if the key calls throw.
                _md.setDisableMotionDetectionState(/*bNewState*/true, /*iDisableForMillis*/0);
            }
            
            _camInstance.extraButtonKeyDown(_extra);
            if(_iDownMillis > 0) {
                ThreadUtils.sleep(_iDownMillis);
                // Set only after a hold, so the key-up call runs with cancellation ignored; the
                // finally block always clears the flag.
                WebCamUtils.setIgnoreThreadCancelled(true);
            }
            _camInstance.extraButtonKeyUp(_extra);
        }
        catch(Exception e) {
            Log.e("BackgroundCameraTaskExtra", "Extra button command failed", e);
        }
        finally {
            WebCamUtils.setIgnoreThreadCancelled(false);
            if(_md != null) {
                _md.setDisableMotionDetectionState(/*bNewState*/false, /*iDisableForMillis*/MOTION_DETECTION_DELAY_MILLIS);
            }
        }
    }
    
    /**
     * Matches the enum constant name exactly and returns null for any other label, including valid
     * labels outside the four allowed ones.
     */
    public static ExtraButtons.EXTRA_LABEL getBackgroundValidExtra(final String sLabel) {
        for(ExtraButtons.EXTRA_LABEL b : g_arrValidExtraButtons) {
            if(b.name().equals(sLabel)) {
                return b;
            }
        }
        
        return null;
    }
    
    public static ExtraButtons.EXTRA_LABEL getBackgroundValidExtraFromDescription(Context ctx, final String sDescription) {
        for(ExtraButtons.EXTRA_LABEL b : g_arrValidExtraButtons) {
            if(b.getDescription(ctx).equals(sDescription)) {
                return b;
            }
        }
        
        return null;
    }

}
