/*
 * Streams video over RTSP but hands snapshots, pan/zoom, presets, relays and extra buttons to a
 * CameraFoscamFiSeries driver built with the "Maginon Supra IPC-1/10/100" provider. Both drivers
 * share a real URL root that is found by following an HTTP 302 redirect on the first getBitmap
 * call. getBitmap assigns that root before it reaches super.getBitmap, and getRtspUrl builds the
 * stream URL from it. lostFocus and logout are applied to both drivers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraMaginonIpc25Hdc extends CameraStubRtsp
{ 
	/**
	 * Null until getBitmap resolves the redirect; the same value is copied into the snapshot
	 * driver.
	 */
	String _strRealUrlRoot;
    CameraFoscamFiSeries _driverSnapshotPtz;
	public CameraMaginonIpc25Hdc(CameraProviderInterface pi, String strUrlRoot, String strUsername, String strPassword)
	{ super(pi, strUrlRoot, strUsername, strPassword); 
        // Reassigning pi only affects the snapshot driver. super has already received the caller's
        // provider, and the Foscam driver gets a different provider looked up by name.
        pi = CameraFactory.getSingleton().getProvider("Maginon Supra IPC-1/10/100");
        _driverSnapshotPtz = new CameraFoscamFiSeries(pi, strUrlRoot, getUsername(), getPassword());
    }
	
	@Override
	protected String getRtspUrl(int nDisplayWidth, int nDisplayHeight, boolean bForeground)
	{
		// The stream path is appended to the redirect-resolved root, not m_strUrlRoot, with
		// credentials added into the URL.
		String strUrl = addAuthToHttpUrl(_strRealUrlRoot + URL_PATH_VIDEO, getUsername(), getPassword());
		return strUrl;
	}
    
    @Override
    public Bitmap getBitmap(int nDisplayWidth, int nDisplayHeight, boolean bForeground)
    {
    	if (_strRealUrlRoot == null)
    		_driverSnapshotPtz._strRealUrlRoot = _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if (_strRealUrlRoot == null)
        	return null;
        
        // Background requests, or PREFER_QUALITY_OVER_SPEED, use the snapshot driver. Only foreground requests without
        // that option go through the stream.
        if (!bForeground || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
        	return _driverSnapshotPtz.getBitmap(nDisplayWidth, nDisplayHeight, bForeground);
        
        return super.getBitmap(nDisplayWidth, nDisplayHeight, bForeground);
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }

    @Override
    public void lostFocus()
    { _driverSnapshotPtz.lostFocus(); super.lostFocus(); }

    @Override
    public void logout() { _driverSnapshotPtz.logout(); super.logout(); }

	/**
	 * Every pan, zoom, preset, relay and extra-button call below is forwarded unchanged to the
	 * snapshot driver, which also uses the resolved root.
	 */
	@Override
	public boolean gotoHomePosition() { return _driverSnapshotPtz.gotoHomePosition(); }

    @Override
    public boolean gotoPreset(int nPresetNumber) { return _driverSnapshotPtz.gotoPreset(nPresetNumber); }

    @Override
    public boolean setPreset(int nPresetNumber) { return _driverSnapshotPtz.setPreset(nPresetNumber); }

    @Override
    public boolean panKeyDown(PanDirection dir) { return _driverSnapshotPtz.panKeyDown(dir); }

    @Override
    public boolean panKeyUp(PanDirection dir) { return _driverSnapshotPtz.panKeyUp(dir); }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) { return _driverSnapshotPtz.zoomKeyDown(zoom); }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) { return _driverSnapshotPtz.zoomKeyUp(zoom); }

	@Override
	public boolean setRelay(int nNum, boolean fOn) { return _driverSnapshotPtz.setRelay(nNum, fOn); }

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nIndex) { return _driverSnapshotPtz.getExtraButtonLabel(nIndex); }

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{ return  _driverSnapshotPtz.getExtraButtonList(strLabel); }
	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) { return _driverSnapshotPtz.extraButtonKeyDown(extraLabel); }

	public static final String CAMERA_MAGINON_SUPRA_IPC_25HDC = "Maginon Supra IPC-25HDC";
	public static final String CAMERA_MAGINON_IPC_100HD = "Maginon IPC-100HD";
	
	static final int CAPABILITIES = 37647;
	static final String TAG = "CameraMaginonIpc25Hdc";
	static final String URL_PATH_VIDEO = "/videostream.flv";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{ public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); } }
}
