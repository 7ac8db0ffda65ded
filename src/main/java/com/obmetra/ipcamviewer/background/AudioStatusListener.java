/*
 * Callbacks that AudioStatus forwards to its one listener: status text changes, video frames, lost
 * connections and motion flag changes.
 */
package com.obmetra.ipcamviewer.background;

public interface AudioStatusListener {
    public void onStatusChange(String message, boolean bInErrorState);
    public void notifyVideoFrame();
    public void notifyConnectionNotAvailable();
    public void notifyMotionDetectionStatusChanged(boolean bNewStatus);
}
