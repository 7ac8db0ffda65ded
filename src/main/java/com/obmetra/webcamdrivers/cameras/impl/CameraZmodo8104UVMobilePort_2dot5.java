/*
 * Builds the login request for this model variant, which the inherited driver sends after
 * connecting; the rest of the capture path comes from the parent class. The login starts from a
 * fixed byte template. The username, password and a channel byte taken from the camera instance
 * are then written over it. The provider marks the model as a non-DVR and asks the user to put the
 * stream number in the channel field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodo8104UVMobilePort_2dot5 extends CameraZmodo8104UVMobilePort {
	static final String TAG = CameraZmodo8104UVMobilePort_2dot5.class.getSimpleName();
	
	public static final String CAMERA_JN_6108AR_A = "JN-6108AR-A";
	
	static final int DEFAULT_PORT = 15961;
	
	static final byte[] LOGIN_HEADER = {
		0x00, 0x00, 0x00, 0x54, 0x00, 0x00, 0x00, 0x00, 
		0x28, 0x00, 0x04, 0x00, 0x05, 0x00, 0x00, 0x00, 
		0x29, 0x00, 0x44, 0x00, 0x00, 0x64, 0x65, 0x6d, 

		0x6f, 0x75, 0x73, 0x65, 0x72, 0x31, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x70, 0x61, 0x73, 

		0x73, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x01, 0x00, 0x00, 0x00, 0x01, 0x02, 0x00, 0x00
	};
	
	static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr() {
			return false;
		}
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}
	
	int _iDefaultPort = DEFAULT_PORT;
	
	public CameraZmodo8104UVMobilePort_2dot5(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		_iDefaultPort = DEFAULT_PORT;
	}
	
	@Override
	int getLoginHeader(byte[] byaLoginHeader) {
		System.arraycopy(LOGIN_HEADER, 0, byaLoginHeader, 0, LOGIN_HEADER.length);

		// Clears bytes 21 to 79 before writing. The username goes at offset 21 and the password 32
		// bytes later at 53, so the template's own text in those slots never mixes with the user's
		// strings.
		java.util.Arrays.fill(byaLoginHeader, 21, 80, (byte)0);
		byte[] byaUsername = getUsername().getBytes();
		System.arraycopy(byaUsername, 0, byaLoginHeader, 21, byaUsername.length);

		byte[] byaPassword = getPassword().getBytes();
		System.arraycopy(byaPassword, 0, byaLoginHeader, 21+32, byaPassword.length);
		
		// Byte 84 takes the stream number minus one, defaulting to 2. For example, instance "3"
		// sends 2 and an empty instance sends 1.
		byaLoginHeader[60+24] = (byte)(StringUtils.toint(m_strCamInstance, 2)-1);
		return LOGIN_HEADER.length;
	}
}
