/*
 * Declares a second recorder model that inherits every method of the parent's capture path
 * unchanged. Only its tag, model name, provider, constants and constructor are declared again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Handles display of
 * Pacom PDRH-440
 */

public class CameraWebguard2Ch4 extends CameraWebguard2 {
	static final String TAG = CameraWebguard2Ch4.class.getSimpleName();
	public static final String CAMERA_PACOM_PDRH440 = "Pacom PDRH-440";

    /**
     * Reports the same protocol, port label and default port as the parent's provider, under its
     * own make and model.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String make, String model) {
    		super(make, model, 17);
    	}
        public String getComment() { return "Default " + getPortLabel() + " is " + DEFAULT_PORT; }
        public PROTOCOL getProtocol() { return PROTOCOL.CUSTOM_PORT; }
        public int getDefaultPort() { return DEFAULT_PORT; }
        public String getPortLabel() { return "Data Port"; }
    }

	final static int DEFAULT_PORT = 8016;
    final static int CAPABILITIES = 17;

	/**
	 * Passes everything to the parent, so password hashing and channel selection behave the same.
	 */
	public CameraWebguard2Ch4(CameraProviderInterface camPvdr, String urlRoot, String username, String password) {
		super(camPvdr, urlRoot, username, password);
	}
}
