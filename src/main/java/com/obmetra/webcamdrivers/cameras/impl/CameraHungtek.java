/*
 * Drives a pan-tilt network camera over two channels. Stills come over HTTP with the credentials
 * in the query string. Movement, stop, centering, extra-button and relay commands all go through
 * sendBinary as fixed binary packets on one socket that stays open between calls. The first send
 * builds the login packet and runs a three-step handshake. A socket error closes the connection
 * through lostFocus, so the next command reconnects and repeats the handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraHungtek extends CameraInterface.Stub {

	public static final String  CAMERA_WIFI_CAM = "Hungtek WiFi Cam";
	
	static final int CAPABILITIES = 523;
	
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String a_strMake, String a_strModel) {
			super(a_strMake, a_strModel, CAPABILITIES);
		}
	}

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel  res[] = {
			new CameraProviderInterface.CompatibleMakeModel("TriVision", "TriVision NC-306W", CAMERA_WIFI_CAM),
		};
		return(res);
	}

	
	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s";
	
	
	
	public CameraHungtek(CameraProviderInterface a_provider, String a_strBaseUrl, String a_strUsername, String a_strPassword) {
		super(a_provider, a_strBaseUrl, a_strUsername, a_strPassword);
	}
	
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean a_bIVisibleToUser) {
		// The query string gets URL-encoded credentials, and the raw username and password are
		// also handed to the loader.
		String strUrlPath = String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded()); 
		Bitmap myBitmap = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot+strUrlPath, getUsername(), getPassword(), getScaleState().getScaleDown(a_bIVisibleToUser));
		return(myBitmap);
	}

	

	@Override
	public boolean gotoHomePosition() {
		boolean bGoodSend = this.sendBinary(m_strUrlRoot, getUsername(), getPassword(), CMD_CENTER);
		return(bGoodSend);
	}
	
	//--------------------------------------------------------------------
	
	static final byte CMD_UP = 0x00;
    static final byte CMD_DOWN = 0x02;
    static final byte CMD_LEFT = 0x04;
    static final byte CMD_RIGHT = 0x06;
    static final byte CMD_CENTER = 0x19;
    static final byte CMD_STOP = 0x01;
    static final byte CMD_PAN_HORZ = 0x1c;
    static final byte CMD_PAN_VERT = 0x1a;
    static final byte CMD_RELAY_ON = 0x5e;
    static final byte CMD_RELAY_OFF = 0x5f;
    
	@Override
	public boolean  panKeyDown(PanDirection panDirection) {
		boolean bGoodSend = false;

		String strUrlRoot = m_strUrlRoot;
		// -1 marks an unmatched direction, since every real command code is non-negative, so
		// unmatched directions send nothing and return false.
		byte cmdTouse = -1;
    	switch(panDirection) {
    	case Left: cmdTouse = CMD_LEFT; break;
    	case Right: cmdTouse = CMD_RIGHT; break;
    	case Up: cmdTouse = CMD_UP; break;
    	case Down: cmdTouse = CMD_DOWN; break;
    	}
		if(cmdTouse != -1) {
			downCmdStart();
			bGoodSend= this.sendBinary(strUrlRoot, getUsername(), getPassword(), cmdTouse);
			downCmdEnd(bGoodSend);
		}
		return(bGoodSend);
	}
    
	@Override
	public boolean  panKeyUp(PanDirection panDirection) {
		upCmdStart(500);
		boolean bGoodSend = this.sendBinary(m_strUrlRoot, getUsername(), getPassword(), CMD_STOP);
		return(bGoodSend);
	}
	
	@Override
	public boolean setRelay(int iRelayNum,  boolean bOn) {
		boolean bGoodSend = this.sendBinary(m_strUrlRoot, getUsername(), getPassword(), bOn?CMD_RELAY_ON:CMD_RELAY_OFF);
		return(bGoodSend);
	}
	
	
	/**
	 * Handshake packets are sent in the order CONN_START, login copy, CONN_SET, with one reply
	 * read after each.
	 */
	static final byte [] CONN_START = {
		0x4d, 0x4f, 0x5f, 0x4f, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
  
	/**
	 * This is a template of 48 bytes: sendBinary copies it and writes the username from offset
	 * 0x17 and the password from 0x24 into the copy.
	 */
	static final byte[] CONN_LOGIN = {
		0x4d, 0x4f, 0x5f, 0x4f, 0x02, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1a, 
		0x00, 0x00, 0x00, 0x1a, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x03, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
	static final byte[] CONN_SET = {
		0x4d, 0x4f, 0x5f, 0x4f, 0x10, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	
	/**
	 * This 24-byte movement template has its last byte, 0x17, replaced by the command code.
	 */
	static final byte [] CMD_PTZ = {
		0x4d, 0x4f, 0x5f, 0x4f, 0x0e, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 
		0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00};

	/**
	 * This connection state is shared by every command; lostFocus closes and nulls the socket.
	 */
	Socket m_socket;
    InputStream m_in;
    OutputStream m_out;
    byte [] m_connLogin;  //user/password included
    
    public boolean sendBinary(String strHostname, String user, String pass, byte cmdIn) {
		boolean bGoodSend = false;
		
		// The login packet is built once and reused on every reconnect, so it holds the
		// credentials from the first call.
		if(m_connLogin == null) {
			m_connLogin = new byte[CONN_LOGIN.length];
			System.arraycopy(CONN_LOGIN, 0, m_connLogin, 0, CONN_LOGIN.length);
			byte[] bUsername = user.getBytes();
			// At most 7 bytes are copied, each followed by a zero. For example, "admin" fills
			// 0x17..0x1b with a zero at 0x1c.
			for(int ii=0;bUsername != null && ii < bUsername.length && ii < 0x07;ii++) {  //limit 0x07
				m_connLogin[0x17+ii] = bUsername[ii]; m_connLogin[0x17+ii+1] = 0;
			}
			byte[] bPassword = pass.getBytes();
			// Up to 11 bytes are copied; the eleventh sits at 0x2e and its zero at 0x2f, the
			// packet's last index.
			for(int ii=0;bPassword != null && ii < bPassword.length && ii < 0x0b;ii++) {  //limit 0x0b
				m_connLogin[0x24+ii] = bPassword[ii]; m_connLogin[0x24+ii+1] = 0;
			}
		}
		
		//essentially share socket across calls
		byte[] bData = new byte[1024];
		if(m_socket == null) {
			try {
				// The final argument is 15,000 ms (6 s plus 9 s).
				m_socket = WebCamUtils.createSocketAndConnect(strHostname, -1, WebCamUtils.CONN_TIMEOUT,  6*1000+9*1000);
				m_in = m_socket.getInputStream();
				m_out = m_socket.getOutputStream();
				// Replies are read into bData only to consume them; their contents are never
				// checked.
				m_out.write(CONN_START);
				m_in.read(bData);  
				m_out.write(m_connLogin);
				m_in.read(bData);
				m_out.write(CONN_SET);
				m_in.read(bData);
			}
			catch(Exception ex) { lostFocus(); }
		}
		if(m_socket != null) {
			try {
				// All 1024 bytes of bData are written, with the command template at the start.
				System.arraycopy(CMD_PTZ, 0, bData, 0, CMD_PTZ.length);
				bData[0x17] = cmdIn;
				m_out.write(bData);
			    m_out.flush();
			    bGoodSend = true;
			}
			catch(Exception ex) { lostFocus(); }
		}
		return(bGoodSend);
    }
	
    @Override
	public void lostFocus() {
		// Nulling the socket makes the next sendBinary reconnect and redo the handshake.
		CloseUtils.close(m_socket); m_socket = null;
	}
	
    
  //--------------------------------------------------------------------
    
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL  getExtraButtonLabel(int iIndex) {
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex));
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bGoodSend = false;
		String strUrlRoot = m_strUrlRoot;
		// -1 marks a label with no command, and such a press returns false without sending.
		byte cmdTouse = -1;
		switch(extraLabel) {
		case PAN_HORZ:  cmdTouse = CMD_PAN_HORZ; break;
		case PAN_VERT:  cmdTouse = CMD_PAN_VERT; break;
		case STOP:  cmdTouse = CMD_STOP; break;
		}
		if(cmdTouse != -1) {
			bGoodSend = this.sendBinary(strUrlRoot, getUsername(), getPassword(), cmdTouse);
		}
		return(bGoodSend);
	}
	
	
}
