/*
 * Process-wide holder for background audio state: status text and its error flag, the last
 * exception, the URL root, video connection and motion flags. Setters store values, and the status
 * and motion setters also notify at most one registered listener. Frame and connection events are
 * forwarded without storing anything. Exceptions thrown by the listener are swallowed. reset
 * restores the defaults but keeps the listener.
 */
package com.obmetra.ipcamviewer.background;

public class AudioStatus {

    /**
     * Created lazily in getSingleton with double-checked locking; volatile makes the published
     * instance visible to all threads.
     */
    static volatile AudioStatus g_singleton;
    String _strCurrStatus = DEFAULT_STATUS_OFF;
    boolean _bCurrStatusIsError;
    /**
     * Single slot, so adding a listener replaces the previous one.
     */
    AudioStatusListener _listenerStatus;
    Throwable _lastException;
    String _strUrlRoot;
    boolean _bVideoConnected;
    boolean _bMotionDetected;
    /**
     * Public and not final; reset and new instances use whatever value it holds at that moment.
     */
    static public String DEFAULT_STATUS_OFF = "Background Audio - OFF";

    private AudioStatus() {
    }

    /**
     * Leaves the listener registered.
     */
    public void reset() {
        _strCurrStatus = DEFAULT_STATUS_OFF;
        _bCurrStatusIsError = false;
        _lastException = null;
        _strUrlRoot = null;
        _bVideoConnected = false;
        _bMotionDetected = false;
    }

    /**
     * The values are stored before the listener runs, so a listener that calls getStatus sees the
     * new text.
     */
    public void setStatus(String strStatus, boolean bError) {
        _strCurrStatus = strStatus;
        _bCurrStatusIsError = bError;
        notifyStatusChange(strStatus, bError);
    }

    public String getStatus() {
        return _strCurrStatus;
    }

    public boolean isCurrStatusInError() {
        return _bCurrStatusIsError;
    }

    public void addBackgroundAudioStatusListener(AudioStatusListener listener) {
        _listenerStatus = listener;
    }

    /**
     * Clears only when the same instance is passed, so a late remove from an old listener does not
     * drop a newer one.
     */
    public void removeBackgroundAudioStatusListener(AudioStatusListener listener) {
        if (_listenerStatus == listener) _listenerStatus = null;
    }

    /**
     * Listener exceptions are ignored so that the caller's flow continues.
     */
    private void notifyStatusChange(String strStatus, boolean bInErrorState) {
        if (_listenerStatus != null) {
            try {
                _listenerStatus.onStatusChange(strStatus, bInErrorState);
            } catch (Exception ex) {
            }
        }
    }

    public void setLastException(Throwable t) {
        _lastException = t;
    }

    public Throwable getLastException() {
        return _lastException;
    }

    public void setUrlRoot(String strUrlRoot) {
        _strUrlRoot = strUrlRoot;
    }

    public String getUrlRoot() {
        return _strUrlRoot;
    }

    public void setVideoConnection(boolean bConnected) {
        _bVideoConnected = bConnected;
    }

    public boolean getVideoConnection() {
        return _bVideoConnected;
    }

    /**
     * Forwards the event without storing any state.
     */
    public void notifyVideoFrame() {
        if (_listenerStatus != null) {
            try {
                _listenerStatus.notifyVideoFrame();
            } catch (Exception ex) {
            }
        }
    }

    public void notifyConnectionNotAvailable() {
        if (_listenerStatus != null) {
            try {
                _listenerStatus.notifyConnectionNotAvailable();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The flag is stored before the listener is told, so a getMotionDetectionStatus call from the
     * listener matches bMotionDetected.
     */
    public void setMotionDetectionStatus(boolean bMotionDetected) {
        _bMotionDetected = bMotionDetected;
        notifyMotionDetectionStatusChanged(bMotionDetected);
    }

    public boolean getMotionDetectionStatus() {
        return _bMotionDetected;
    }

    private void notifyMotionDetectionStatusChanged(boolean bNewStatus) {
        if (_listenerStatus != null) {
            try {
                _listenerStatus.notifyMotionDetectionStatusChanged(bNewStatus);
            } catch(Exception ex) {
            }
        }

    }

    public static AudioStatus getSingleton() {
        if (g_singleton == null) {
            synchronized (AudioStatus.class) {
                if (g_singleton == null) {
                    g_singleton = new AudioStatus();
                }
            }
        }
        return g_singleton;
    }
}
