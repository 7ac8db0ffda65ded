/*
 * Fetches JPEG snapshots from a recorder whose snapshot URL carries no channel number, so the
 * channel is chosen by first writing a serial command to its MASTER device. setCamInstance works
 * out the channel byte and must run before getBitmap uses it. getBitmap keeps, per URL root, the
 * instance it last switched to in a static map that all instances share. It sends the switch only
 * when that entry is missing or different. All fetches lock on the class, so one instance's
 * channel switch and image fetch cannot interleave with another's.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraAvTechServer extends CameraInterface.Stub {
    public static final String CAMERA_AVTECH_DVR = "AVTECH DVR";
    public static final String CAMERA_MONACOR_DMR524 = "Monacor DMR-524";
    public static final String CAMERA_CPCAM_CPD541D = "CPCAM CPD541D";


    // last selected channel per url root, shared by all instances
    static HashMap<String, String> g_lastCamInstance;

    static final int CAPABILITIES = 17;


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
	public CameraProvider(String make, String model) {
	    super(make, model, CAPABILITIES);
	}

	@Override
	public String getComment() {
	    return "Upgrade to the lastest firmware and use the AVTECH DVR (2) driver. May require admin account.";
	}
    }
    

    public CameraAvTechServer(CameraProviderInterface provider, String urlRoot, String username, String password) {
	super(provider, urlRoot, username, password);

	// The first instance created sets up the shared map; getBitmap assumes the map already exists.
	if (g_lastCamInstance == null)
	    g_lastCamInstance = new HashMap<String, String>();
    }
    

    String m_strChannelHex;

    
    @Override
    public void setCamInstance(String instance) {
	super.setCamInstance(instance);
	// Input that is not numeric gives channel 1; the byte is 0x36 plus the channel, so channel 1
	// gives 0x37 and channel 3 gives 0x39.
	int channel = StringUtils.toint(instance, 1);
	StringBuilder sb = new StringBuilder();
	// The byte cast wraps large values, for example channel 202 gives 0x36+202=256, which becomes
	// 0x00.
	HexUtils.appendHex(sb, (byte)(0x36+channel));
	m_strChannelHex = sb.toString();
    }


    static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG";


    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
	// The class lock spans the switch and the fetch, because the selected channel is device state
	// shared by every instance on the same URL root.
	synchronized (CameraAvTechServer.class) {
	    
	    boolean instanceChanged = false;

	    String camInstance = getCamInstance();
	    
	    String camInstanceLast = g_lastCamInstance.get(m_strUrlRoot);
	    // A missing entry, as on the first fetch for this URL root, also forces a switch.
	    if (camInstanceLast == null || !camInstanceLast.equals(camInstance)) {
		int channel = StringUtils.toint(camInstance, 1);
		String url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&data=02%20" + m_strChannelHex + "%2000";
		// The new instance is stored only when the request returns text, so a failed switch is
		// tried again on the next call.
		if (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null) {
		    g_lastCamInstance.put(m_strUrlRoot, camInstance);
		    instanceChanged = true;
		}
	    }

	    String url = m_strUrlRoot + URL_PATH_IMAGE;
	    
	    // The scale-down factor depends on whether the view is in the foreground and is passed on
	    // as the decode sample size.
	    int inSampleSize =  getScaleState().getScaleDown(bForeground);
	    Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), inSampleSize);
	    if (instanceChanged) {
		// keep fetching for a while after switching channels
		long startTicks = System.currentTimeMillis();			
		// Fetches repeatedly for 2500 ms after a switch and keeps only the last frame; an
		// interrupt ends the loop early. The returned bitmap can still be null.
		while (System.currentTimeMillis()-startTicks < 2500) {
		    bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), inSampleSize);
		    if (Thread.currentThread().isInterrupted())
			break;
		}
	    }
	    return bitmap;
	}
    }


    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbeInfo) {
	return canConnectPort(portProbeInfo, getProvider().getDefaultPort(), false, false, true);
    }

}
