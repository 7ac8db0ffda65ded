/*
 * Gets DVR frames through a remote web relay rather than from the recorder directly. getBitmap
 * keeps one State per URL root in a static map. On first use it gets a guest cookie and posts the
 * DVR's host, port and credentials to log in. It selects the channel on the relay when the channel
 * changes, then downloads the capture image with the cookie. Any call that yields no image drops
 * that root's State, so the next call starts with a new cookie and login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

public class CameraTrueHDvr extends CameraInterface.Stub {
    public static final String CAMERA_MAKE_MODEL = "True-H DVR";
    
	public static final String CAMERA_DIGIMERGE_DH200_2 = "Digimerge DH200 (2)";
	public static final String CAMERA_NUVICO_EVL400N_2 = "Nuvico EVL-400N (2)";
	public static final String CAMERA_PINETRON_PDR_S2000 = "Pinetron PDR-S2000";
	public static final String CAMERA_TELVIEW_SWB1612_2 = "TelView SWB1612 (2)";

	static final int CAPABILITIES = 17;

	/**
	 * Takes no channel parameter, so it returns the picture for whichever channel was last
	 * selected in the session named by the cookie headers.
	 */
	static final String URL_PATH_IMAGE = "http://mobile.dvrhost.com/images/capture.php?";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		int _iDefaultPort;
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
			// The model named by CAMERA_PINETRON_PDR_S2000 defaults to 80 with an "HTTP Port"
			// label; every other model defaults to 7000 with a "Data Port" label.
			_iDefaultPort = CAMERA_PINETRON_PDR_S2000.equals(strModel) ? 80 :  7000;
		}

		@Override
		public String getComment() {
			return "The default "+getPortLabel()+" is "+_iDefaultPort;
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return (_iDefaultPort==80 ? "HTTP Port" : "Data Port");
		}

		@Override
		public int getDefaultPort() {
			return _iDefaultPort;
		}
	}
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico EVL-800N (2)", CAMERA_NUVICO_EVL400N_2)
				};
	}

	/**
	 * Holds the per-recorder session: whether login succeeded, the cookie headers, and the channel
	 * last selected on the relay. Fields are read and written only while holding the State's own
	 * monitor.
	 */
	class State {
		boolean _bLoggedIn;
		List<Header> _headers;
		String _strLastCamInstance;
	}

	/**
	 * Shared by every instance and keyed by URL root; getBitmap reads and changes it under the
	 * class lock.
	 */
	static HashMap<String, State> m_mapDvrState;
	
	public CameraTrueHDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);

		if (m_mapDvrState == null)
			m_mapDvrState = new HashMap<String, State>();
	}

	@Override
	public Bitmap getBitmap (int iScreenWidth, int iScreenHeight, boolean bIsVisible){
		Bitmap output = null;

		State state;
		String strUrl;
		// The lookup or creation happens under the class lock. The slow network work then runs
		// under the per-state lock, so different recorders do not block each other.
		synchronized (CameraTrueHDvr.class) {
			state = m_mapDvrState.get(m_strUrlRoot);
			if (state == null) {
				state = new State();
				m_mapDvrState.put(m_strUrlRoot, state);
			}
		}
		
		synchronized (state) {
		if (!state._bLoggedIn) {
		
			// Without a cookie no login is attempted, the output stays null, and the state is
			// removed at the end.
			if (state._headers == null) {
				String strCookie  = WebCamUtils.getCookieManual("http://mobile.dvrhost.com/xhtml/guest.php", null, null, null);
				if (strCookie != null) {
					state._headers = new ArrayList<Header>();
					state._headers.add(new Header("Cookie", strCookie));
				}
			}
			
			if (!state._bLoggedIn && state._headers != null) {
			try {
				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				int iPort = url.getPort();
				// URL.getPort gives -1 when the root has no explicit port, which is replaced by
				// the provider default of 80 or 7000.
				if (iPort < 0)
					iPort = getProvider().getDefaultPort();
				
				strUrl = "http://mobile.dvrhost.com/xhtml/dvr.php";
				String strPost = "ip="+strIp+"&port="+iPort+"&username="+getUsernameUrlEncoded()+"&pass="+getPasswordUrlEncoded();
				String html = WebCamUtils.postWebCamTextManual(strUrl, null, null, state._headers, 15000, strPost);
				
				// A reply containing a channel link counts as a successful login. Any exception is
				// logged and leaves the state logged out.
				if (html.contains("cam.php?channel=")) {
					state._bLoggedIn = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to parse/login to true-h dvr: "+m_strUrlRoot, e);
			}
			}
		}


		if (state._bLoggedIn) {
			boolean bChannelOk = false;

			strUrl = URL_PATH_IMAGE;

			// The channel page is loaded only when the instance differs from the one last
			// selected; a successful load records the new instance.
			if (state._strLastCamInstance != null && state._strLastCamInstance.equals(getCamInstance())) {
				bChannelOk = true;
			} else {
			String strCamPage = String.format("http://mobile.dvrhost.com/xhtml/cam.php?channel=%1$s", getCamInstance());
			String html = WebCamUtils.loadWebCamTextManual(strCamPage, null, null, state._headers, 15000);
			if (html != null) {
				state._strLastCamInstance = getCamInstance();
				bChannelOk = true;
			}
			}
			
			if (bChannelOk) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, state._headers);
				if (output != null) {
					int pixel = output.getPixel(50, 50); //a black pixel here marks the frame as bad
					// The alpha bits are masked off, so only an RGB value of zero at (50,50)
					// discards the frame.
					if ((pixel & 0xffFFff) == 0)
						output = null;
				}
			}

		}
		}
		
		// Any null result, from the cookie, login, channel selection, download or black-pixel
		// check, removes the state for this root.
		if (output == null) {
			synchronized (CameraTrueHDvr.class) {
				m_mapDvrState.remove(m_strUrlRoot);
			}
		}
		
		return output;
	}

	@Override
	public String getUrlWebAdmin() {
		// Appends "/reports/" to the URL root.
		return m_strUrlRoot + "/reports/";
	}

    @Override
	public boolean canConnect (NetworkUtils.TcpPortProbeInfo tcpProbeInfo){
		return true;
	}



}
