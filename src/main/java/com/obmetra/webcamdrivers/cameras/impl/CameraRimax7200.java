/*
 * Controls a simple camera that serves a snapshot and moves through fixed Motor-* CGI paths.
 * Images are fetched with the credentials both in the query and passed to the loader. Home and pan
 * commands count as successful whenever the text request returns a non-null response.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraRimax7200 extends CameraInterface.Stub {
	public static final String CAMERA_RIMAX_7200 = "Rimax 7200";
	public static final String CAMERA_AVIOSYS_9060_IOMP = "AVIOSYS Kamera 9060 I/O/MP";
	
	static final int CAPABILITIES = 11;
    /**
     * Filled with the URL-encoded username and password, so the snapshot request carries the
     * credentials in its query as well.
     */
    static final String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";

    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "May require admin username/password.";
		}
    }


    
    
    public CameraRimax7200(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword
    ) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword
        );
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
    	String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
        int nSampleSize = getScaleState().getScaleDown(bForeground);
        // The credentials are also passed to the loader, along with a sample size that depends on
        // foreground or background display.
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nSampleSize);
    }
    
    @Override
    public boolean gotoHomePosition() {
    	String strUrl = m_strUrlRoot + "/cgi-bin/Motor-center";
        // Success only means a non-null response arrived within 15 seconds.
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }
    
    @Override
    public boolean panKeyDown(PanDirection panDirection) {
        // The camera offers no stop command, and panKeyUp is not overridden here.
        String strUrl = null;
        switch (panDirection) {
            case Left:
            	strUrl = m_strUrlRoot + "/cgi-bin/Motor-left";
                break;
            case Right:
            	strUrl = m_strUrlRoot + "/cgi-bin/Motor-right";
                break;
            case Up:
            	strUrl = m_strUrlRoot + "/cgi-bin/Motor-up";
                break;
            case Down:
            	strUrl = m_strUrlRoot + "/cgi-bin/Motor-down";
                break;
        }

        // A direction that is not listed sends nothing and returns false. Otherwise success means
        // a non-null response.
        return strUrl != null ? WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null : false;
    }

}
