/*
 * Drives WatchNET DVRs that speak a variant of the CameraDahuaDvr protocol on port 4000.
 * getControlKey logs in on a control socket and caches the 4-byte key from the reply in
 * m_controlKey. It keeps m_controlSocket open only when a key was obtained. The ENC-04POE model
 * sends a longer login message than the other models.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CameraDahuaWatchnet extends CameraDahuaDvr
{
	static final String TAG = "CameraDahuaWatchnet";
	
	static final int CAPABILITIES = 285;


	public static final String CAMERA_WATCHNET_E96032RT = "WatchNET E-96032RT";
	public static final String CAMERA_WATCHNET_ENC04POE = "WatchNET ENC-04POE";

	static final int DEFAULT_PORT = 4000;
	
	public CameraDahuaWatchnet(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	byte [] getControlKey()
	{
		// lastIndexOf(':') past index 5 skips the scheme colon of http: or https:, so this check
		// applies only when the root carries an explicit port; getPortInfo must then succeed or
		// there is no key.
		if (m_strUrlRoot.lastIndexOf(':') > 5 && !getPortInfo()) {
			return null;
		}
		else if (m_controlKey == null) {
			try {	// for finally
				try {
					m_controlSocket = createSocket();
					
					InputStream is = m_controlSocket.getInputStream();
					OutputStream os = m_controlSocket.getOutputStream();
					byte rb[] = ResourceUtils.getReadBuf();
					if ("WatchNET ENC-04POE".equals(getProvider().getCameraMakeModel())) {
						// The header is zeroed and bytes 32 to 39 are filled with 3 before the
						// encoded user overwrites them; "&&" and then the password follow from
						// byte 40.
						Arrays.fill(rb, 0, 32, (byte)0);
						Arrays.fill(rb, 32, 40, (byte)3);
						byte user[] = PasswordUtils.encodeDahuaWatchnet(getUsername());
						System.arraycopy(user, 0, rb, 32, user.length);
						rb[41] = '&';
						rb[40] = '&';
						byte pass[] = getPassword().getBytes();
						System.arraycopy(pass, 0, rb, 42, pass.length);
						rb[0] = (byte)0xa0;	// operation = login
						rb[24] = 4; rb[25] = 1;
						rb[30] = (byte)0xa1; rb[31] = (byte)0xaa;
						rb[3] = 0x60;
						rb[30] = (byte)0xa1; rb[31] = (byte)0xaa;
						// The payload length counts 8 user bytes, the two separators and the
						// password, so a 6-byte password gives 16 and a 48-byte write.
						rb[4] = (byte)(pass.length + 10);
						os.write(rb, 0, 32 + rb[4]);
					}
					else {
						// Other models fit the user at offset 8 and the password at offset 16,
						// inside the 32-byte header alone.
						Arrays.fill(rb, 0, 32, (byte)0);
						byte user[] = PasswordUtils.encodeDahuaWatchnet(getUsername());
						System.arraycopy(user, 0, rb, 8, user.length);
						byte pass[] = getPassword().getBytes();
						System.arraycopy(pass, 0, rb, 16, pass.length);
						rb[0] = (byte)0xa0;	// operation = login
						rb[24] = 4; rb[25] = 1;
						rb[3] = 0x60;
						rb[30] = (byte)0xa1; rb[31] = (byte)0xaa;
						os.write(rb, 0, 32);
					}

					// A single read must return exactly 32 bytes, the reply code must be 0xb0 and
					// byte 8 must be zero; a nonzero byte 8 is reported as a 401.
					if (is.read(rb) != 32) {
						return null;
					}
					if (rb[0] != (byte)0xb0) { 
						return null; 
					}
					else if (rb[8] != 0) {
	                	WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);	// notify caller we've been rejected
						return null;
					}
					// The key is the four bytes at offset 16 of the reply, cached so later calls
					// skip the network.
					m_controlKey = new byte[4];
					System.arraycopy(rb, 16, m_controlKey, 0, m_controlKey.length);
				}
				catch (Exception ignore) {} 
			}
			finally {
				// Every path that ends without a key, including swallowed exceptions and early
				// returns, closes the socket and clears the field.
				if (m_controlKey == null) {
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
			}
		}
		
		return m_controlKey;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbeInfo)
	{
		// Probes the fixed port 4000.
		return canConnectPort(portProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strCameraMakeModelsKey)
		{
			super(strMake, strCameraMakeModelsKey, CAPABILITIES);
		}
		
		public String getComment()
		{
			return String.format("The default %1$s is %2$d but enter WEB port for ptz control.", 
					getPortLabel(),
					getDefaultPort());
		}

		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "TCP Port";
		}
	}

}
