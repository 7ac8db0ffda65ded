/*
 * Drives a camera's pan, tilt, zoom and two focus buttons by sending fixed serial byte sequences
 * through its Serial.cgi HTTP endpoint, and takes everything else from CameraAvTechAvSeries. Each
 * key-down method sends one request: its data field carries the button's sequence, and its data2
 * field carries the sequence that the key-up methods send on their own, which the zoom comments
 * label Zoom Stop. Each key-up method ignores which button was released and always sends that one
 * stop sequence. Before each request, spaces in the byte lists become %20, and a request counts as
 * a success when it returns non-null text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvTechAvx931 extends CameraAvTechAvSeries {
    public static final String CAMERA_AVTECH_AVX931 = "AVTECH AVX931";

    /**
     * Capability value handed to the provider's base constructor; the bits are read elsewhere.
     */
    static final int CAPABILITIES = 4361;


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
	public CameraProvider(String make, String model) {
	    super(make, model, CAPABILITIES);
	}

	@Override
	public String getComment() {
	    // Free text returned to callers of the provider, telling users that movement starts with a
	    // delay.
	    return "PTZ is slow to start.";
	}
    }
    
    public CameraAvTechAvx931(CameraProviderInterface provider, String urlRoot, String username, String password)
    {
	super(provider, urlRoot, username, password);
    }


    @Override
    public boolean panKeyDown(PanDirection d) {
	// Stays null for any PanDirection value outside the four cases, so the method then returns
	// false without sending a request.
	String url = null;
        switch(d) {
        // The data2 sequence here matches the one panKeyUp sends, so one request carries both the
        // move and the Zoom Stop bytes.
        case Left: url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 04 20 20 45 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
        case Right: url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 02 20 20 43 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
        case Up: url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 08 20 20 49 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
        case Down: url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 10 20 20 51 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
	}
	// Space-separated bytes cannot go raw into the query string, so each space becomes %20, for
	// example "07 FF" becomes "07%20FF".
	if (url != null)
	    url = url.replace(" ", "%20");

        // Passes the credentials and a 15000 timeout; true means only that the request returned
        // non-null text, not that the camera moved.
        return url != null ? WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null : false;
    }
    
    @Override
    public boolean panKeyUp(PanDirection d) {
	// always stop
	String url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 00 00 00 01 00 23";
	// Encoded the same way as in panKeyDown, so the stop bytes arrive in the same form as data2.
	url = url.replace(" ", "%20");
	return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
    }
    
    
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM z) {
	//          Zoom In
	//07 FF 01 00 20 00 00 21 00 23
	//          Zoom Out
	//07 FF 01 00 40 00 00 41 00 23
	//          Zoom Stop
	//07 FF 01 00 00 00 00 01 00 23
	String url = null;
	// Only IN and OUT map to requests; any other ZOOM value leaves url null and returns false.
	switch (z) {
	case IN:  url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 20 00 00 21 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
	case OUT: url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 40 00 00 41 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
	}
	if (url != null)
	    url = url.replace(" ", "%20");

        return url != null ? WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null : false;
    }
    
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM z) {
	String url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 00 00 00 01 00 23";
	url = url.replace(" ", "%20");
	// The sequence here is the same one sent as data2 by zoomKeyDown and labelled Zoom Stop above,
	// whichever ZOOM value is passed.
	return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
    }

    
    
    
    
    // Extra
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR };
    
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
	// The lookup goes through g_extraLabels, which lists FOCUS_DECR before FOCUS_INCR, so this
	// driver offers exactly those two buttons.
	return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }
    
        
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL e) {
	String url = null;
	// Labels other than the two focus labels leave url null, so the method returns false without a
	// request.
	switch(e) {
        case FOCUS_DECR: url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 80 00 00 81 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
        case FOCUS_INCR: url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 01 00 00 00 02 00 23&data2=07 FF 01 00 00 00 00 01 00 23"; break;
	}
	if (url != null)
	    url = url.replace(" ", "%20");

        return url != null ? WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null : false;
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL e) {
	// Sends the stop sequence whichever extra button was released, matching the data2 part of
	// extraButtonKeyDown.
	String url = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=1&data=07 FF 01 00 00 00 00 01 00 23";
	url = url.replace(" ", "%20");
	return WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null;
    }
    
    
    
}
