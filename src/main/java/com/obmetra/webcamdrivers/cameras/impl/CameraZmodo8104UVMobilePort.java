/*
 * Speaks the same mobile-port protocol as its parent but is offered as a custom-port camera whose
 * default port is 15961. The provider reports that port and its label to the UI, and the
 * constructor writes the same port into _iDefaultPort.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Zmodo mobile-port protocol, as CameraZmodo8104UVMobilePort_3 speaks it, on a custom port.
 * Subclasses change the port (_iDefaultPort) and the login (getLoginHeader).
 */
public class CameraZmodo8104UVMobilePort extends CameraZmodo8104UVMobilePort_3 {
	static final int DEFAULT_PORT = 15961;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			// Gives "Default Mobile Port is 15961".
			return "Default " + getPortLabel() + " is " + getDefaultPort();
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		@Override
		public String getPortLabel() {
			return "Mobile Port";
		}
	}

	public CameraZmodo8104UVMobilePort(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		// Set after super returns, so this port replaces whatever default the parent constructor
		// left.
		_iDefaultPort = DEFAULT_PORT;
	}
}
