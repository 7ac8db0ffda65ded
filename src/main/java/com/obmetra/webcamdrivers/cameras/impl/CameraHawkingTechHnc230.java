/*
 * Reads JPEG frames from Hawking cameras over a raw TCP connection to a data port, 4321 by
 * default, rather than over HTTP. Each getBitmap writes DATA_HEADER, reads up to four bytes of
 * reply, writes DATA_HEADER again and then reads one image up to END_MARKER_BINARY. The socket in
 * dataSocket is reused between foreground calls, and lostFocus closes it on failure or background
 * use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraHawkingTechHnc230 extends CameraInterface.Stub {

	public static final String CAMERA_HAWKING_HNC230 = "Hawking Tech HNC230";
	public static final String CAMERA_HAWKING_HNC210 = "Hawking Tech HNC210";

	static final int DEFAULT_PORT = 4321;
	/**
	 * The ASCII digits 0110 followed by CR LF, written twice for each frame.
	 */
	static final byte[] DATA_HEADER = new byte[] { '0', '1', '1', '0', 0x0d, 0x0a};

	static final String TAG = "CameraHawkingTechHnc230";
	static final int CAPABILITIES = 1;
	Socket dataSocket;
	InputStream dataInput;

	public CameraHawkingTechHnc230(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		try {
			
			byte[] buf = ResourceUtils.getReadBuf();
			if (dataSocket == null) {
				// Connects to m_strUrlRoot as the host on DEFAULT_PORT, with the shared connect
				// and read timeouts.
				dataSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				dataInput = dataSocket.getInputStream();
				// Wraps the stream when needed so that dataInput always supports mark.
				if( ! dataInput.markSupported() ) {
					dataInput = new BufferedInputStream(dataInput, ResourceUtils.READBUF_SIZE);
				}
			}

			OutputStream os = dataSocket.getOutputStream();
			os.write(DATA_HEADER);
			
			
			// ugly bit: get header length
			int headerReadMax = 4;
			// The bytes land in the shared read buffer and are not used further. Only a negative
			// result, meaning end of stream, matters here, and it drops the connection.
			int headerRead = ResourceUtils.readIntoBuffer(dataInput, buf, 0, headerReadMax);
			if( headerRead < 0 ) {
				lostFocus();
				return null;
			}
			
			// not sure what this is, maybe heartbeat?
			os.write(DATA_HEADER);
		
			// read image data
	    	int scaleDown = getScaleState().getScaleDown(bForeground);			
			Bitmap bm = WebCamUtils.readBitmapFromInputStream(dataInput, false, scaleDown, END_MARKER_BINARY, null, -1);
			// The connection is kept only for foreground requests and only after a good frame.
			if( bm == null || !bForeground )
				lostFocus();
			return bm;
		} catch (Exception e) {
			Log.d(TAG, "failed to get hawking mjpeg", e);
			lostFocus();
		}
		return null;
	}

	@Override
	public void lostFocus() {
		// Only the socket is closed and cleared; dataInput is replaced when the next call
		// reconnects because dataSocket is null.
		CloseUtils.close(dataSocket);
		dataSocket = null;
	} 
	
	@Override
	public boolean canConnect( NetworkUtils.TcpPortProbeInfo info ) 
	{
		// The reachability probe targets the data port rather than an HTTP port.
		return canConnectPort(info, DEFAULT_PORT, false, false, true);

	}
	
	 public static class CameraProvider extends CameraProviderInterface.ClassStub {
			public CameraProvider(String make, String model) {
				super(make, model, CAPABILITIES);
			}
			
			@Override
			public CameraProviderInterface.PROTOCOL getProtocol() {
				// CUSTOM_PORT, together with the default of 4321, lets the user set the data port
				// that the label and the comment describe.
				return CameraProviderInterface.PROTOCOL.CUSTOM_PORT ;
			}
			
			@Override
			public int getDefaultPort()
			{
				return DEFAULT_PORT;
			}
			
			@Override
			public String getPortLabel() {
				return "Data Port";
			}
			
			@Override
			public String getComment() {			
				return "The default Data Port is " + DEFAULT_PORT + "."  ;
			}
	 }

}
