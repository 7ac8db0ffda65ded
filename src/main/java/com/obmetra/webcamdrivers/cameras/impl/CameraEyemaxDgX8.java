/*
 * Fetches one frame from the DVR over a raw TCP socket. The socket stays open between calls as
 * long as a frame is returned and the view is visible. Every message starts with two marker bytes,
 * then a two-byte little-endian type and a four-byte little-endian length, and getPacket reads one
 * such reply. On a fresh connection getBitmap runs a fixed request/reply handshake, logs in, asks
 * for video and then scans incoming packets for a decodable frame, while a reused connection goes
 * straight to scanning. disconnect sends a logout message and closes the socket; it runs on
 * failure, when the view is hidden and on focus loss.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraEyemaxDgX8 extends CameraStubMpeg4
{
	public static final String CAMERA_EYEMAX_DGX8 = "EYEMAX DG-X8";
	
    static final int CAPABILITIES = 1;
    static final int DEFAULT_PORT = 9013;
	/**
	 * Header for the login message: getBitmap copies it, appends the credentials text at offset 8
	 * and overwrites byte 4 with the text length plus one.
	 */
	static final byte[] DATA_LOGIN_PREFIX = { (byte) 0xaa, (byte) 0x55, 2, 0, 0x11, 0, 0, 0 };

    /**
     * Sent last in the handshake, after the five repeated packets, to request the video stream.
     */
    static final byte[] DATA_START_VIDEO = { (byte) 0xaa, (byte) 0x55, 0x17, (byte) 0x81, 8, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0 };

    /**
     * Written by disconnect just before the socket is closed.
     */
    static final byte[] DATA_LOGOUT = { (byte) 0xaa, (byte) 0x55, 0, 0, 0, 0, 0, 0 };

	
	public CameraEyemaxDgX8(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	/**
	 * Reads one message: an 8-byte header, then its payload into dst from offset 0. It returns the
	 * payload length, or -1 if fewer than 8 header bytes arrive or the marker bytes differ, -2 if
	 * iExpectedType is not -1 and the type differs, -3 if a skipped sub-header is cut short, -9 if
	 * the payload exceeds dst, and -10 if the payload is cut short. A header with bytes 0x01,0x10
	 * at offsets 2 and 3 has type 0x1001.
	 */
	int getPacket(InputStream reader, byte [] dst, int iExpectedType) throws IOException
	{
		int iReturn = -1;

		byte [] buf = ResourceUtils.getReadBuf();
		int iAmt = ResourceUtils.readIntoBuffer(reader, buf, 0, 8);
		if (iAmt >= 8 && buf[0] == (byte) 0xaa && buf[1] == (byte) 0x55)
		{
			int iType = ByteUtils.convert2BytesLittleEndianToInt(buf, 2);
			if (iExpectedType == -1 || iType == iExpectedType)
			{
				int iLen = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);

				int iHdrSize = 0;

				// For type 0x8117 with more than 32 bytes, the first 12 payload bytes are skipped
				// and taken off the length, so a length of 1000 leaves 988 bytes read into dst.
				if (iType == 0x8117 && iLen > 32)
				{
					iHdrSize = 12;		// skip 12 byte header
				}

				if (iHdrSize > 0)
				{
					iAmt = ResourceUtils.skipBytes(reader, iHdrSize);
					if (iAmt < iHdrSize)
					{
						return -3;
					}
					else
					{
						iLen -= iAmt;
					}
				}

				int iBytesToRead = iLen;
				// On -9 the payload is not consumed from the stream.
				if (iBytesToRead > dst.length)
				{						
					iReturn = -9;
				}
				else
				{
					iAmt = ResourceUtils.readIntoBuffer(reader, dst, 0, iBytesToRead);
					if (iAmt < iBytesToRead)
					{
						iReturn = -10;
					}
					else
					{
						iReturn = iBytesToRead;
					}
				}
			}
			else
			{
				iReturn = -2;
			}

		}

		return iReturn;
	}


	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
    	Bitmap bitmap = null;

		// Stays true only when this call opens the socket. It selects the handshake, and it makes
		// the frame loop pass over payloads whose fourth byte is 0xb6.
		boolean bCheckConn = true;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Calls that get the same HostInfo for this URL root and class serialize on it, so they
		// never run the socket exchange at the same time.
		synchronized (hostInfo)
    	{
        	try
        	{
        		if (_sData == null)
        		{
        			_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
        		}
        		else
        		{
        			bCheckConn = false;
        		}
                
        		if (_sData != null)
        		{
        			InputStream isData = _sData.getInputStream();
    				OutputStream osData = _sData.getOutputStream();

        			if (bCheckConn)
        			{
        				// set once the login sequence completed and video was requested
        				boolean bStarted = false;

	        			// Shared read buffer for every handshake reply; each getPacket call
	        			// overwrites it.
	        			byte [] buf = ResourceUtils.getReadBuf();

	        			byte [] packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x01, 0x10, 0, 0, 0, 0 };
	        			osData.write(packet);
	        			
	        			int iAmt;
	        			
	        			// Each step writes one request and needs a reply of the given type. Any
	        			// negative result skips the remaining steps, leaves bStarted false and
	        			// returns null.
	        			iAmt = getPacket(isData, buf, 0x1001);
	        			if (iAmt >= 0)
	        			{
		        			packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x06, 0, 0, 0, 0, 0 };
		        			osData.write(packet);
		        			
			        		iAmt = getPacket(isData, buf, 6);
		        			if (iAmt >= 0)
		        			{
			        			packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x04, 0, 0, 0, 0, 0 };
			        			osData.write(packet);

				        		iAmt = getPacket(isData, buf, 4);
				        		if (iAmt >= 0)
				        		{
				    				packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x05, 0x12, 0x04, 0, 0, 0, 1, 0, 0, 0 };
				        			osData.write(packet);

					        		iAmt = getPacket(isData, buf, 0x1205);
					        		if (iAmt >= 0)
					        		{
					        			packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x05, 0x12, 0x04, 0, 0, 0, 4, 0, 0, 0 };
					        			osData.write(packet);

						        		iAmt = getPacket(isData, buf, 0x1205);
						        		if (iAmt >= 0)
						        		{
						        			packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x10, 0x10, 0, 0, 0, 0 };
						        			osData.write(packet);

							        		iAmt = getPacket(isData, buf, 0x1010);
							        		if (iAmt >= 0)
							        		{
							        			// Zeroing 64 bytes first keeps the byte after the
							        			// credentials text at zero, and the length in byte 4
							        			// counts that byte. For "id:a pwd:b" (10 bytes),
							        			// byte 4 is 11 and 19 bytes are sent.
							        			Arrays.fill(buf, 0, 64, (byte) 0);
							        			System.arraycopy(DATA_LOGIN_PREFIX, 0, buf, 0, DATA_LOGIN_PREFIX.length);

							        			String strAuth = String.format("id:%s pwd:%s", getUsername(), getPassword());
							        			byte [] bData = strAuth.getBytes();
							        			System.arraycopy(bData, 0, buf, 8, bData.length);
							        			buf[4] = (byte) (bData.length + 1);

							        			osData.write(buf, 0, 8 + buf[4] );

							        			int iBytes = getPacket(isData, buf, 2);
							        			if (iBytes >= 8)
							        			{
						            				// A login reply whose payload does not begin with
						            				// "su" counts as rejected credentials. An
						            				// unauthorized status is recorded and null is
						            				// returned, and the finally block disconnects
						            				// because no bitmap was made.
						            				if (buf[0] != 's' || buf[1] != 'u')
						            				{
						            					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						            					return null;
						            				}
						            				
									        		packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x10, (byte) 0x81, 0x0c, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0 };
									        		osData.write(packet);
									        		
							        				iAmt = getPacket(isData, buf, 0x8110);		// maybe unecessary?
							        				if (iAmt < 0)
							        				{
							        					return null;
							        				}

									        		// Five identical packets are written without waiting
									        		// for replies before the start request.
									        		for (int i = 0; i < 5; i++)
									        		{
													    packet = new byte [] { (byte) 0xaa, (byte) 0x55, 0x17, (byte) 0x81, 0x08, 0, 0, 0, 0x02, 0, 0, 0, 0, 0, 0, 0 };
												    	osData.write(packet);
									        		}

									        		osData.write(DATA_START_VIDEO);
									        		bStarted = true;

							        			}	// login successful
							        		}
							        	}
					        		}
				        		}
		        			}
	        			}

	        			// Returning here still runs the finally block, which disconnects because
	        			// bitmap is null.
	        			if (!bStarted)
	        			{
	        				return null;
	        			}
	        		}
        		}
        		
        		
        		if (_sData != null)
        		{
        			InputStream isData = _sData.getInputStream();
    				OutputStream osData = _sData.getOutputStream();

        			// Asks for a 102400-byte buffer; getPacket rejects any payload longer than the
        			// returned array.
        			ByteBuffer videoByteBuffer = getVideoByteBuffer(1024 * 100);
					byte [] videoBuf = videoByteBuffer.array();

					int iAmt;

					// Note the streams don't always start with a header, so look for it.
        			for (int i = 0; i < 50 && !WebCamUtils.isThreadCancelled(); i++)
					{
	    				// Type -1 accepts any message type; any error ends the scan and leaves
	    				// bitmap null.
	    				iAmt = getPacket(isData, videoBuf, -1);
	    				if (iAmt < 0)
	    				{
	    					// connection reset?
	    					break;
	    				}
	    				
	    				// start video
	    				if (videoBuf[0] == 0 && videoBuf[1] == 0 && videoBuf[2] == 1)
	    				{
							// Each payload starting 00 00 01 is answered with this message before
							// a decode is tried.
							byte [] data = new byte [] { (byte) 0xaa, (byte) 0x55, 0x17, (byte) 0x81, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			    			osData.write(data);

			    			// pick "optimal" spot in stream to grab keyframe
			    			// don't want the major reference frame and would rather have more data if it has to start at 0
			    			if (!bCheckConn || videoBuf[3] != (byte) 0xb6)
			    			{				    			
			    				// The first successful decode ends the loop; otherwise up to 50
			    				// packets are read.
			    				bitmap = decodeVideoFrame(videoByteBuffer, 0, iAmt, iScreenWidth, iScreenHeight);
				    			if (bitmap != null)
				    			{
				    				break;
				    			}
			    			}
	    				}
					}
        		}
        	}
        	catch (OutOfMemoryError oome)
    		{
    			LastBitmapCache.clearCache();
    			System.gc();
    			Log.e(TAG, "OutOfMemoryError", oome);
    		}
        	catch (Exception e)
        	{
        		Log.d(TAG, "failed to get frame", e);
        	}
        	finally
			{
        		// A decoded frame on a visible view keeps the socket so the next call skips the
        		// handshake. Otherwise the session is logged out and closed, including after an
        		// exception.
        		if (bitmap == null || !bIsVisible)
        		{
            		disconnect();
        		}
			}
    	}
        
    	return bitmap;
    }

    
    void disconnect()
    {
		if (_sData != null)
		{
			try
			{
				// The flag is set only around the logout write and cleared afterwards. Write
				// errors are swallowed so the socket is still closed and cleared.
				WebCamUtils.setIgnoreThreadCancelled(true);
				_sData.getOutputStream().write(DATA_LOGOUT);
				_sData.getOutputStream().flush();
			}
			catch (Exception ignored)
			{
				
			}
			WebCamUtils.setIgnoreThreadCancelled(false);
		}
		
		CloseUtils.close(_sData);
    	_sData = null;
    }
    
    
    @Override
	public void lostFocus()
	{
		// Ends the session before the superclass handles focus loss.
		disconnect();
		super.lostFocus();
	}


    /**
     * Connection kept across getBitmap calls; null means the next call must connect and run the
     * handshake.
     */
    Socket _sData;


    /**
     * Describes the driver as a custom TCP port protocol with default port 9013, and passes
     * CAPABILITIES to the stub.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CameraEyemaxDgX8.CAPABILITIES);
		}

		
		@Override
		public String getComment()
		{
			return String.format("The default %1$s is %2$d. Dvr can sometimes hang for short periods.", getPortLabel(), getDefaultPort());
		}

		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}


		@Override
		public String getPortLabel()
		{
			return "TCP Port";
		}


		@Override
		public int getDefaultPort()
		{
			return CameraEyemaxDgX8.DEFAULT_PORT;
		}
    }
    

}
