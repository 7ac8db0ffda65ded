/*
 * Wraps another CameraInterface driver and forwards every interface call to it unchanged,
 * returning whatever the delegate returns. Subclasses can override single methods and still
 * inherit the rest of the forwarding. All state lives in the delegate, so settings changed through
 * the wrapper, such as the camera instance, options and port overrides, are the delegate's
 * settings.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.ScaleState;
import com.obmetra.webcamdrivers.cameras.WakeOnLanInfo;

import java.util.HashMap;
import java.util.Map;

public class CameraDelegatedDriver<T extends CameraInterface> implements CameraInterface {

    /**
     * Every method dereferences this, so a null delegate makes each call throw
     * NullPointerException.
     */
    T _delegateDriver;
    
    public CameraDelegatedDriver(T delegateDriver) {
        _delegateDriver = delegateDriver;
    }
    
    /**
     * Exposes the wrapped driver so callers can reach methods outside CameraInterface.
     */
    public T getDelegateDriver() { return _delegateDriver; }
    
    @Override
    public String getUrlRoot() {
        return _delegateDriver.getUrlRoot();
    }

    @Override
    public String getUsername() {
        return _delegateDriver.getUsername();
    }

    @Override
    public String getPassword() {
        return _delegateDriver.getPassword();
    }

    @Override
    public String getUsernameUrlEncoded() {
        return _delegateDriver.getUsernameUrlEncoded();
    }

    @Override
    public String getPasswordUrlEncoded() {
        return _delegateDriver.getPasswordUrlEncoded();
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        // Frame fetching, including any connection reuse and host locking, is done entirely by the
        // delegate.
        return _delegateDriver.getBitmap(iWidth, iHeight, bForeground);
    }

    @Override
    public String getUrlWebAdmin() {
        return _delegateDriver.getUrlWebAdmin();
    }

    @Override
    public boolean hasCapability(int flag) {
        // Capabilities are the delegate's, not those of any provider the wrapper might be
        // registered under.
        return _delegateDriver.hasCapability(flag);
    }

    @Override
    public CameraProviderInterface getProvider() {
        // Returns the delegate's provider, so provider-level labels and ports also come from the
        // wrapped driver.
        return _delegateDriver.getProvider();
    }

    @Override
    public boolean gotoHomePosition() {
        return _delegateDriver.gotoHomePosition();
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        return _delegateDriver.gotoPreset(iPreset);
    }

    @Override
    public boolean setPreset(int iPreset) {
        return _delegateDriver.setPreset(iPreset);
    }

    @Override
    public boolean pan(PanDirection pan) {
        return _delegateDriver.pan(pan);
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
        return _delegateDriver.panKeyDown(pan);
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        return _delegateDriver.panKeyUp(pan);
    }

    @Override
    public boolean setRelay(int iRelay, boolean bOn) {
        return _delegateDriver.setRelay(iRelay, bOn);
    }

    @Override
    public String getCamInstance() {
        return _delegateDriver.getCamInstance();
    }

    /**
     * The delegate parses the instance string itself, so any defaulting such as a channel of 1
     * follows the delegate's rules.
     */
    @Override
    public void setCamInstance(String strCamInstance) {
        _delegateDriver.setCamInstance(strCamInstance);
    }

    /**
     * Continuous zoom and pan are split into key-down and key-up calls below; each half is
     * forwarded separately, so the delegate sees the same press and release order the caller
     * sends.
     */
    @Override
    public boolean zoom(ZOOM in) {
        return _delegateDriver.zoom(in);
    }

    @Override
    public boolean zoomKeyDown(ZOOM in) {
        return _delegateDriver.zoomKeyDown(in);
    }

    @Override
    public boolean zoomKeyUp(ZOOM in) {
        return _delegateDriver.zoomKeyUp(in);
    }

    @Override
    public AudioStub createAudio() {
        return _delegateDriver.createAudio();
    }

    @Override
    public boolean isMicrophoneOn() {
        return _delegateDriver.isMicrophoneOn();
    }

    @Override
    public void turnMicrophoneOn(AudioPlaybackListener listener) {
        _delegateDriver.turnMicrophoneOn(listener);
    }

    @Override
    public void turnMicrophoneOff() {
        _delegateDriver.turnMicrophoneOff();
    }

    @Override
    public boolean isSpeakerOn() {
        return _delegateDriver.isSpeakerOn();
    }

    @Override
    public void turnSpeakerOn(AudioRecordListener listener) {
        _delegateDriver.turnSpeakerOn(listener);
    }

    @Override
    public void turnSpeakerOff() {
        _delegateDriver.turnSpeakerOff();
    }

    /**
     * Lets the delegate release kept-open connections, as drivers that hold a data socket do.
     */
    @Override
    public void lostFocus() {
        _delegateDriver.lostFocus();
    }

    @Override
    public void logout() {
        _delegateDriver.logout();
    }

    /**
     * Discarding the wrapper discards the delegate too, so the delegate should not be reused after
     * this.
     */
    @Override
    public void discard() {
        _delegateDriver.discard();
    }

    /**
     * Forwarded without any locking of its own; any thread-safety comes from the delegate.
     */
    @Override
    public void unsynchronizedInterruptToStop(int flagsEnum) {
        _delegateDriver.unsynchronizedInterruptToStop(flagsEnum);
    }

    @Override
    public boolean isOptionSet(long option) {
        return _delegateDriver.isOptionSet(option);
    }

    @Override
    public long getBitOptions() {
        return _delegateDriver.getBitOptions();
    }

    @Override
    public void setBitOptions(long value) {
        _delegateDriver.setBitOptions(value);
    }

    /**
     * Returns the delegate's map, so edits through this call reach the delegate only if the
     * delegate returns its own map.
     */
    @Override
    public HashMap<String, String> getPortOverrides() {
        return _delegateDriver.getPortOverrides();
    }

    @Override
    public void setPortOverrides(Map<String, String> portsMap) {
        _delegateDriver.setPortOverrides(portsMap);
    }

    @Override
    public WakeOnLanInfo getWakeOnLanInfo() {
        return _delegateDriver.getWakeOnLanInfo();
    }

    @Override
    public void setWakeOnLanInfo(WakeOnLanInfo wakeOnLanInfo) {
        _delegateDriver.setWakeOnLanInfo(wakeOnLanInfo);
    }

    @Override
    public WebCamUtils.RotateMirror getRotateMirror() {
        return _delegateDriver.getRotateMirror();
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iRawButtonIndex) {
        return _delegateDriver.getExtraButtonLabel(iRawButtonIndex);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        return _delegateDriver.getExtraButtonList(strLabel);
    }

    @Override
    public String getExtraButtonDescription(Context context, ExtraButtons.EXTRA_LABEL extraLabel) {
        return _delegateDriver.getExtraButtonDescription(context, extraLabel);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
        return _delegateDriver.extraButtonKeyDown(extraLabel);
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
        return _delegateDriver.extraButtonKeyUp(extraLabel);
    }

    @Override
    public boolean extraButton(ExtraButtons.EXTRA_LABEL extraLabel) {
        return _delegateDriver.extraButton(extraLabel);
    }

    @Override
    public ScaleState getScaleState() {
        return _delegateDriver.getScaleState();
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return _delegateDriver.isBackgroundForegroundBitmapMethodsDifferent();
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo outProbeResults) {
        // Reachability is tested with the delegate's own port and probe settings.
        return _delegateDriver.canConnect(outProbeResults);
    }

    @Override
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
        return _delegateDriver.getTestCameraType();
    }

    @Override
    public void set2faCode(String strCode) {
        _delegateDriver.set2faCode(strCode);
    }

    /**
     * Deinterlace need is decided by the delegate's stream type.
     */
    @Override
    public boolean needsPossibleDeinterlace() {
        return _delegateDriver.needsPossibleDeinterlace();
    }

}
