/*
 * Drives a network camera over a binary TCP protocol. getBitmap opens a data socket, sends a
 * 112-byte login carrying the encoded username and password, then collects framed packets until it
 * has a complete JPEG to decode. Every incoming packet, on both sockets, goes through getPacket,
 * which checks a two-byte header signature and reads a length-prefixed payload. Pan, zoom, focus,
 * iris, light, preset and relay requests are passed to the nested Ptz class, which keeps its own
 * logged-in control socket open between calls. lostFocus closes both sockets, and the provider
 * classes describe the port and capabilities shown to the user.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraAnxinMjpeg extends CameraInterface.Stub
{
	static final String TAG = "CameraAnxinMjpeg";

	public static final String CAMERA_GT_DVS_WH900 = "GOING GT-DVS-WH900";
	public static final String CAMERA_GT_NMS_D2W = "GOING GT-NMS-D2W";

	public static final String CAMERA_BEWARD_B_SERIES_MJPEG = "Beward B Series (MJPEG)";

	Socket _sData;
	/**
	 * Reassembly buffer for one JPEG frame (320*480 = 153,600 bytes); getBitmap stops reading once
	 * its write offset reaches the end.
	 */
	byte[] _bufImage = new byte[320*480];

	InputStream isData;
	OutputStream osData;

	/**
	 * Same as CameraProvider, with the multiple-camera flag added to the CAPABILITIES mask.
	 */
	static public class DvrProvider extends CameraProvider
	{
		public DvrProvider( String strMake, String strModel )
		{
			super( strMake, strModel );
			_iCapabilities|=CameraCapability.HAS_MULTIPLE_CAMS; // DVR capability
		}
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider( String strMake, String strModel )
		{
			// Every camera of this provider starts from the fixed CAPABILITIES mask.
			super( strMake, strModel, CAPABILITIES );
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment()
		{
			return "Must use MJPEG coding in camera settings for stream 1. Default Data Port is "+DEFAULT_PORT+".";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Data Port";
		}
	}

	static public class Ptz
	{
		static final byte[] PRESET_GOTO = {0x14,0x01,0x00};;
		static final byte[] PRESET_SET = {0x13,0x01,0x00};;

		static final byte[] PTZ_LEFT          = {0x03,0x32,0x00};
		static final byte[] PTZ_LEFT_STOP     = {0x20,0x00,0x00};
		static final byte[] PTZ_RIGHT         = {0x04,0x32,0x00};
		static final byte[] PTZ_RIGHT_STOP    = {0x21,0x00,0x00};
		static final byte[] PTZ_UP            = {0x01,0x00,0x32};
		static final byte[] PTZ_UP_STOP       = {0x1e,0x00,0x00};
		static final byte[] PTZ_DOWN          = {0x02,0x00,0x32};
		static final byte[] PTZ_DOWN_STOP     = {0x1f,0x00,0x00};

		static final byte[] PTZ_ZOOMIN = {0x09,0x00,0x00};
		static final byte[] PTZ_ZOOMIN_STOP = {0x26,0x00,0x00};
		static final byte[] PTZ_ZOOMOUT = {0x0a,0x00,0x00};
		static final byte[] PTZ_ZOOMOUT_STOP = {0x27,0x00,0x00};

		static final byte[] LIGHT_ON = {0x0d,0x00,0x00};
		static final byte[] LIGHT_OFF = {0x0e,0x00,0x00};

		static final byte[] FOCUS_PLUS = {0x05,0x00,0x00};
		static final byte[] FOCUS_PLUS_STOP = {0x22,0x00,0x00};
		static final byte[] FOCUS_MINUS = {0x06,0x00,0x00};
		static final byte[] FOCUS_MINUS_STOP = {0x23,0x00,0x00};

		static final byte[] IRIS_PLUS = {0x07,0x00,0x00};
		static final byte[] IRIS_PLUS_STOP = {0x24,0x00,0x00};
		static final byte[] IRIS_MINUS = {0x08,0x00,0x00};
		static final byte[] IRIS_MINUS_STOP = {0x25,0x00,0x00};

		static final byte[] RELAY_ON = {0x00,0x01};
		static final byte[] RELAY_OFF = {0x00,0x00};

		static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
		{
			ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
			ExtraButtons.EXTRA_LABEL.FOCUS_INCR,

			ExtraButtons.EXTRA_LABEL.IRIS_DECR,
			ExtraButtons.EXTRA_LABEL.IRIS_INCR,

			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		};

		/**
		 * Control connection, created and logged in lazily by sendCmd, and dropped by close or
		 * after any exception.
		 */
		Socket _sControl;
		String _strUrlRoot;
		String _strUsername;
		String _strPassword;

		public Ptz( String strUrlRoot, String strUsername, String strPassword )
		{
			_strUrlRoot = strUrlRoot;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

        /**
         * Builds and sends one control packet, logging in first if no control socket is open. Only
         * command 6 and command 2 are built; any other command returns false without sending.
         * Success means the camera answered with a packet whose 28-byte header passes getPacket.
         */
        boolean sendCmd(byte command, byte[] bufIn)
		{
			boolean ret = false;

			try
			{
				if( _sControl==null )
				{
					_sControl = WebCamUtils.createSocketAndConnect(_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					InputStream is = _sControl.getInputStream();
					OutputStream os = _sControl.getOutputStream();

					byte[] buf = new byte[1024];

					// login
					{
						// The login packet is 112 bytes: the LOGIN_PART1 prefix with byte 4
						// cleared, the username at offset 12, the password at offset 29, and zeros
						// elsewhere.
						Arrays.fill(buf,0,112,(byte)0); // mostly empty packet
						System.arraycopy(LOGIN_PART1,0,buf,0,LOGIN_PART1.length);
						buf[4]=0;
						
						byte[] bufUsername = PasswordUtils.encodeSzGoingCn(_strUsername);
						System.arraycopy(bufUsername,0,buf,12,bufUsername.length);

						byte[] bufPassword = PasswordUtils.encodeSzGoingCn(_strPassword);
						System.arraycopy(bufPassword,0,buf,29,bufPassword.length);

						// send login and check for response
						os.write(buf,0,112);
						if( getPacket(is,28,buf,0) < 0 ) { close(); return false; } // failed to login
					}
				}

				if( _sControl!=null )
				{
					InputStream is = _sControl.getInputStream();
					OutputStream os = _sControl.getOutputStream();
					byte[] buf = new byte[1024];

					Arrays.fill(buf,0,48,(byte)0); // mostly empty packet
					System.arraycopy(LOGIN_PART1,0,buf,0,LOGIN_PART1.length);

					// Bytes 5 and 12 and the command byte at 24 are the same for both command
					// types; byte 4 is set per command below.
					buf[5]=4;
					buf[12]=3;
					buf[24]=command;

					switch( command )
					{
						case 2:
							buf[4]=9;
							System.arraycopy(bufIn,0,buf,28,bufIn.length);
							break;

						// Command 6 puts 0xff at offset 30 and its three argument bytes at offsets
						// 31 to 33.
						case 6:
							buf[4]=5;
							buf[30]=(byte)0xff;
							System.arraycopy(bufIn,0,buf,31,bufIn.length);
							break;

						default:
							return ret;
					}

					// The length is 28 plus the command value, which ends exactly at the argument:
					// 28+6 = 34 covers offset 33, and 28+2 = 30 covers offset 29.
					os.write(buf,0,28+command);
					if( getPacket(is,28,buf,0)>=0 )
					{
						ret = true;
					}
				}
			}
			catch( Exception ex )
			{
				// Any I/O failure drops the control socket, so the next call reconnects and logs
				// in again.
				CloseUtils.close(_sControl);
				_sControl = null;
			}

			return ret;
		}

		public void close()
		{
			CloseUtils.close(_sControl);
			_sControl = null;
		}

		/**
		 * Copies the template so the shared constant stays unchanged, then stores the preset
		 * number in the middle byte, truncated to a byte (256 becomes 0).
		 */
		public boolean gotoPreset(int iPreset)
		{
			byte[] buf = new byte[PRESET_GOTO.length];
			System.arraycopy(PRESET_GOTO,0,buf,0,PRESET_GOTO.length);
			buf[1]=(byte)iPreset;
			return sendCmd((byte) 6,buf);
		}

		/**
		 * Same layout as gotoPreset, but with the PRESET_SET opcode.
		 */
		public boolean setPreset(int iPreset)
		{
			byte[] buf = new byte[PRESET_SET.length];
			System.arraycopy(PRESET_SET,0,buf,0,PRESET_SET.length);
			buf[1]=(byte)iPreset;
			return sendCmd((byte) 6,buf);
		}

		/**
		 * Directions outside the four cases send nothing and return false.
		 */
		public boolean panKeyDown(PanDirection dir)
		{
			boolean ret = false;
			switch( dir )
			{
				case Up: ret = sendCmd((byte) 6,PTZ_UP); break;
				case Down: ret = sendCmd((byte) 6,PTZ_DOWN); break;
				case Left: ret = sendCmd((byte) 6,PTZ_LEFT); break;
				case Right: ret = sendCmd((byte) 6,PTZ_RIGHT); break;
			}
			return ret;
		}

		/**
		 * Each stop packet pairs with the start packet that panKeyDown sent for the same
		 * direction.
		 */
		public boolean panKeyUp(PanDirection dir)
		{
			boolean ret = false;
			switch( dir )
			{
				case Up: ret = sendCmd((byte) 6,PTZ_UP_STOP); break;
				case Down: ret = sendCmd((byte) 6,PTZ_DOWN_STOP); break;
				case Left: ret = sendCmd((byte) 6,PTZ_LEFT_STOP); break;
				case Right: ret = sendCmd((byte) 6,PTZ_RIGHT_STOP); break;
			}
			return ret;
		}

		public boolean zoomKeyDown(CameraInterface.ZOOM dir)
		{
			boolean ret = false;

			switch( dir )
			{
				case IN: ret = sendCmd((byte) 6,PTZ_ZOOMIN); break;
				case OUT: ret = sendCmd((byte) 6,PTZ_ZOOMOUT); break;
			}

			return ret;
		}

		public boolean zoomKeyUp(CameraInterface.ZOOM dir)
		{
			boolean ret = false;

			switch( dir )
			{
				case IN: ret = sendCmd((byte) 6,PTZ_ZOOMIN_STOP); break;
				case OUT: ret = sendCmd((byte) 6,PTZ_ZOOMOUT_STOP); break;
			}

			return ret;
		}

		/**
		 * The only caller of the command 2 branch in sendCmd, which copies its two-byte argument
		 * to offset 28.
		 */
		public boolean setRelay(int iRelay,boolean bOn)
		{
			return sendCmd((byte) 2,bOn?RELAY_ON:RELAY_OFF);
		}

		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIdx)
		{
			return ExtraButtons.getExtraButtonLabel(g_extraLabels,iIdx);
		}

		/**
		 * Only the LIGHT_OPTIONS button opens a sublist (the shared light on/off labels); every
		 * other label yields null.
		 */
		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
		{
			if( ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel) )
				return ExtraButtons.g_extraLabelsLight;
			else
				return null;
		}

		/**
		 * Labels with no command here, such as LIGHT_OPTIONS, report success without sending
		 * anything.
		 */
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
		{
			boolean ret = false;

			switch( label )
			{
				case FOCUS_DECR:	ret = sendCmd((byte) 6,FOCUS_MINUS); break;
				case FOCUS_INCR:	ret = sendCmd((byte) 6,FOCUS_PLUS); break;
				case IRIS_DECR:		ret = sendCmd((byte) 6,IRIS_MINUS); break;
				case IRIS_INCR:		ret = sendCmd((byte) 6,IRIS_PLUS); break;
				case LIGHT_ON:		ret = sendCmd((byte) 6,LIGHT_ON); break;
				case LIGHT_OFF:		ret = sendCmd((byte) 6,LIGHT_OFF); break;
				default: ret = true; break;
			}

			return ret;
		}

		/**
		 * Light on and off are one-shot commands with no stop packet, so they fall to the default
		 * and return true.
		 */
		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label)
		{
			boolean ret = false;

			switch( label )
			{
				case FOCUS_DECR:	ret = sendCmd((byte) 6,FOCUS_MINUS_STOP); break;
				case FOCUS_INCR:	ret = sendCmd((byte) 6,FOCUS_PLUS_STOP); break;
				case IRIS_DECR:		ret = sendCmd((byte) 6,IRIS_MINUS_STOP); break;
				case IRIS_INCR:		ret = sendCmd((byte) 6,IRIS_PLUS_STOP); break;
				default: ret = true; break;
			}

			return ret;
		}
	}

	/**
	 * Reads iHdr header bytes into the shared read buffer and returns -1 if the read is short or
	 * the header does not begin with 0x67 0x45. The payload length is a 16-bit little-endian value
	 * at header offsets iHdr-4 and iHdr-3. For example, with a 28-byte header and bytes 24,25 =
	 * 0x00,0x04, the payload is 1024 bytes. The payload is read into buf at iOffset, and
	 * readIntoBuffer's result is returned.
	 */
	public static int getPacket( InputStream is, int iHdr, byte[] buf, int iOffset ) throws IOException
	{
		int cb;
		byte[] bufRead = ResourceUtils.getReadBuf();
		if( (cb=ResourceUtils.readIntoBuffer(is,bufRead,0,iHdr)) < iHdr || bufRead[0]!=0x67 || bufRead[1]!=0x45 )
			return -1;

		// payload length is little endian at the end of the header
		cb = ((bufRead[iHdr-4]&0xff) | ((bufRead[iHdr-3]&0xff)<<8));
		// Rejects a length over 16,000 bytes, or one that would not fit in buf after iOffset, so a
		// corrupt length cannot write past the caller's buffer.
		if( cb > (160*100) || iOffset < 0 || cb > buf.length - iOffset )
		{
			return -1;
		}

		return ResourceUtils.readIntoBuffer(is,buf,iOffset,cb);
	}

	static final int CAPABILITIES = 33549;

	/**
	 * Fixed TCP port used by both the data and control sockets, and reported as the provider's
	 * default.
	 */
	static final int DEFAULT_PORT = 5000;

	static final byte[] END_MARKER = {0x67,0x45,0,0};
	/**
	 * Prefix copied into every outgoing packet; its first two bytes are the signature getPacket
	 * requires on incoming headers.
	 */
	static final byte[] LOGIN_PART1 = {0x67,0x45,0,0,0x01};
	static final byte[] LOGIN_PART2 = {0x64,0x7e,0x72,0x76,0x15,0x15,0x13,0x6d};

	/**
	 * Maps other makes and models onto the GT-NMS-D2W driver name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[]
		{
			new CameraProviderInterface.CompatibleMakeModel( "Anxin", "AX-HD420SIR/HD520SIR", CAMERA_GT_NMS_D2W ),
			new CameraProviderInterface.CompatibleMakeModel( "Kong Electronics", "Kong Electronics CMP-NWIPCAM11", CAMERA_GT_NMS_D2W ),
			new CameraProviderInterface.CompatibleMakeModel( "GOING", "GOING GT-NMS-DIR80W", CAMERA_GT_NMS_D2W ),
		};
	}

	/**
	 * Control-side helper, built with the same host and credentials as the data connection.
	 */
	Ptz _ptz;

	public CameraAnxinMjpeg(CameraProviderInterface cameraProvider,
			String strUrlRoot, String username, String password)
	{
		super(cameraProvider, strUrlRoot, username, password);
		_ptz = new Ptz(strUrlRoot,username,password);
	}

	/**
	 * The finally block always disconnects, so each call opens a new data socket and logs in again
	 * before reading a frame. Data packets use a 32-byte header, and their payloads are appended
	 * to _bufImage. Returns null on login failure, read error, decode failure, interruption, or
	 * when more than 10,000 bytes arrive without a JPEG start.
	 */
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		try
		{
			if( _sData==null )
			{
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
				isData = _sData.getInputStream();
				osData = _sData.getOutputStream();
	
				byte[] buf = ResourceUtils.getReadBuf();
	
				// login
				{
					Arrays.fill(buf,0,112,(byte)0); // mostly empty packet
					System.arraycopy(LOGIN_PART1,0,buf,0,LOGIN_PART1.length);
					// Unlike the control login, the data login also carries LOGIN_PART2 at offset
					// 46.
					System.arraycopy(LOGIN_PART2,0,buf,46,LOGIN_PART2.length);
					
					byte[] bufUsername = PasswordUtils.encodeSzGoingCn(getUsername());
					System.arraycopy(bufUsername,0,buf,12,bufUsername.length);

					byte[] bufPassword = PasswordUtils.encodeSzGoingCn(getPassword());
					System.arraycopy(bufPassword,0,buf,29,bufPassword.length);

					// For a DVR, byte 8 selects the channel as the camera instance minus one,
					// parsed with default 1, so instance "3" sends 2.
					if( getProvider().isDvr() )
						buf[8]=(byte)((StringUtils.toint(m_strCamInstance,1))-1);

					// send login and check for response
					osData.write(buf,0,112);
					if( getPacket(isData,28,buf,0)<0 )
						return null; // failed to login
				}
			}
	
			// The scale-down factor is read once per frame and passed to the JPEG decoder.
			int iScale = getScaleState().getScaleDown(bForeground);
            byte[] buf = ResourceUtils.getReadBuf();
			int iOffset = 0;
			int cbRecv = 0;
	
			while(true)
			{
				int cb;
	
				if( (cb=getPacket(isData,32,_bufImage,iOffset))<0 )
				{
					break;
				}
	
				// skip packets until one carries the JPEG start marker
				if( iOffset==0 && (_bufImage[44]!=(byte)0xff || _bufImage[45]!=(byte)0xd8) )
				{
					cbRecv += cb;
					// Skipped packets are each overwritten at offset 0; ten 1024-byte packets
					// (10,240 bytes) are enough to give up.
					if( cbRecv > 10000 )
						break; // bad
					continue;
				}
	
				// drop the 44 byte header in front of the JPEG data
				int iSkipped=0;
				if( iOffset==0 )
				{
					System.arraycopy(_bufImage,44,_bufImage,0,cb-44);
					// Subtracting 44 before cb is added leaves iOffset at cb-44, the number of
					// JPEG bytes kept. For example, a first payload of 1024 bytes leaves iOffset
					// at 980.
					iOffset-=44;
					iSkipped=44;
				}
	
				iOffset += cb;
	
				// A frame ends when its last two bytes are the JPEG end marker 0xff 0xd9, or when
				// a payload is shorter than 1024 bytes. The packet holding the start marker
				// (iSkipped 44) is never tested, so decoding waits for at least one more packet.
				if( iSkipped==0 && ((_bufImage[iOffset-2]==(byte)0xff && _bufImage[iOffset-1]==(byte)0xd9) || cb<1024) )
				{
					Bitmap bitmap = WebCamUtils.decodeBitmapFromBuf(_bufImage,iScale);
					if( bitmap!=null )
						return bitmap;
					break; // error
				}

				// Stops on thread interruption, or once the frame buffer is full.
				if( Thread.currentThread().isInterrupted() || iOffset >= _bufImage.length )
					break;
			}
		}
		catch( Exception ex )
		{
			Log.d(TAG,"failed to get anxin mjpeg",ex);
		}
		finally
		{
			disconnect();
		}
				
		return null;
	}
	/**
	 * Closes the streams before the socket and clears _sData so the next getBitmap reconnects.
	 */
	void disconnect()
	{
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
	}

	/**
	 * Releases both the data socket and the Ptz control socket.
	 */
	@Override
	public void lostFocus()
	{
		disconnect();
		_ptz.close();
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		return _ptz.gotoPreset(iPreset);
	}

	@Override
	public boolean setPreset(int iPreset)
	{
		return _ptz.setPreset(iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		return _ptz.panKeyDown(dir);
	}

	@Override
	public boolean panKeyUp(PanDirection dir)
	{
		return _ptz.panKeyUp(dir);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		return _ptz.zoomKeyDown(dir);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		return _ptz.zoomKeyUp(dir);
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		return _ptz.setRelay(iRelay,bOn);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIdx)
	{
		return _ptz.getExtraButtonLabel(iIdx);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList( String strLabel)
	{
		return _ptz.getExtraButtonList(strLabel);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		return _ptz.extraButtonKeyDown(label);
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label)
	{
		return _ptz.extraButtonKeyUp(label);
	}

	/**
	 * Reachability is tested on DEFAULT_PORT, the same fixed port both sockets connect to.
	 */
	@Override
	public boolean canConnect( NetworkUtils.TcpPortProbeInfo portProbe )
	{
		return canConnectPort(portProbe,DEFAULT_PORT,false,false,true);
	}
}
