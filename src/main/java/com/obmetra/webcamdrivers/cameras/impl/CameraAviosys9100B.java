/*
 * Grabs JPEG snapshots from a multi-channel video server where several camera instances share one
 * host and one still-image URL. Before each fetch it switches the server to this instance's
 * channel, but only when the last channel recorded for the host differs. The host's
 * synchronized-access slot and its monitor keep the channel switch and the snapshot of one
 * instance from interleaving with another's. The last channel per host is kept in a static map
 * shared by all instances.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraAviosys9100B extends CameraInterface.Stub {
	public static final String CAMERA_AVIOSYS_9100B = "AVIOSYS 9100B";
	public static final String CAMERA_GRANDTEC_GD425 = "Grandtec GD-425 4-Port Video Server";

	static final int CAPABILITIES = 4113;
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	/**
	 * Starting value for each host. -1 makes the first fetch on a host always send SetChannel.
	 */
	static int g_lastCamInstance = -1;
	/**
	 * Last channel set on each host, read and written while holding that host's lock.
	 */
	static final Map<HostInfo, Integer> g_lastCamInstanceByHost = new ConcurrentHashMap<HostInfo, Integer>();
	
	/**
	 * Zero-based channel index sent to SetChannel.cgi.
	 */
	int _iCamInstance;

	public CameraAviosys9100B(CameraProviderInterface provider,
			String urlRoot, String strUsername, String strPassword) {
		super(provider, urlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String str) {
		super.setCamInstance(str);
		// Converts the one-based instance string to zero-based, with 1 as the fallback value, e.g.
		// "3" gives channel 2 and the fallback gives 0.
		_iCamInstance = StringUtils.toint(str, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		// HostInfo is keyed by URL root and class, so every instance pointing at the same server
		// shares one lock and one map entry.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
						
		// Acquires the host slot before any request; the finally block releases it on every path
		// after this point, including early returns and exceptions.
		if (hostInfo.startSynchronizedAccess() == null) {
			// thread cancelled
			return null;
		}		
		try {
			synchronized (hostInfo) {
				Integer lastCamInstance = g_lastCamInstanceByHost.get(hostInfo);
				// A host with no map entry is compared with g_lastCamInstance, so its first fetch
				// always switches channel.
				if ((lastCamInstance == null ? g_lastCamInstance : lastCamInstance) != _iCamInstance) {
					String url = m_strUrlRoot + "/SetChannel.cgi?Channel=" + _iCamInstance;

					WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15 * 1000);
					// The channel is recorded whether or not the SetChannel request returned text.
					g_lastCamInstanceByHost.put(hostInfo, _iCamInstance);
	
					// setting channel can take a while
					if (!WebCamUtils.isThreadCancelled()) {
						// Waits 200 ms after a switch so the server can change channel before the
						// snapshot is taken; the wait is skipped if the thread has been cancelled.
						ThreadUtils.sleep(200);
					}
				}
							
				String url = m_strUrlRoot + URL_PATH_IMAGE;
				
				int scalePower = getScaleState().getScaleDown(bForeground);
				// The snapshot is taken while still holding the host monitor, so no other instance
				// can change the channel between the switch and this fetch.
				return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scalePower);
			}
		}
		finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
	}
	
	@Override
	public AudioStub createAudio() {
		String url = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		return new AudioRawPcm(url, getUsername(), getPassword());
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String company, String model) { super(company, model, CAPABILITIES); }
		@Override public String getComment() { return "If video rotates through channels, try using an admin account."; }
	}
}
