/*
 * Fetches DVR video frames over a raw TCP socket rather than by HTTP. On the first call, getBitmap
 * finds the data port from the web pages, a "DATA" override or DEFAULT_PORT. It then connects,
 * sends a 42-byte login record, checks the reply and asks for a frame on the channel built from
 * the Ch.# field. Each frame is read by getVideoPacket and passed to the inherited
 * decodeVideoFrame. The open socket in _sData carries over between calls, and disconnect closes it
 * after a failure, a background request or lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTecVozMpeg4Dvr extends CameraStubMpeg4
{

	public final static String CAMERA_TECVOZ_MPEG4_DVR = "TECVOZ MPEG4 DVR";
	public final static String CAMERA_TALON_MPEG4_NVR = "Talon MPEG4 NVR";
	public final static String CAMERA_DIVIS_DVR_2 = "DiVis DVR (2)";
	
	final static int DEFAULT_PORT = 3000;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake,
				strModel, CAPABILITIES);
		}
	    
	    @Override
		public int getPortOverrideCount()
		{
			return 1;
		}
	    
	    @Override
	    public String getPortOverrideName(int nIndex)
	    {
	    	return "DATA";
	    }
	}
	
	final static int CAPABILITIES = 17;
	
	Socket _sData;
	String _strGetIFrame;
	String _strGetPFrame;
	
	public CameraTecVozMpeg4Dvr(CameraProviderInterface cameraProvider,
					String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider,
			strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads one frame as a 40-byte "DG" header, a 10-byte "M4" header, the payload and 3 trailing
	 * bytes, then returns the payload byte count; a short header or wrong magic bytes return -1.
	 */
	int getVideoPacket(
			InputStream in,
			byte[] outBuf) throws IOException
	{
		int nRval;
		byte[] buf = ResourceUtils.getReadBuf();
		
		// 40-byte frame header starting with "DG"
		int nLen = 40;
		if(ResourceUtils.readIntoBuffer(in, buf, 0, nLen) < nLen
			|| buf[0] != 'D' || buf[1] != 'G')
		{
			return -1;
		}
		
		// 10-byte packet header starting with "M4", payload length at offset 4
		nLen = 10;
		nRval = ResourceUtils.readIntoBuffer(in, buf, 0,
					nLen);
		
		if(nRval < nLen || buf[0] != 'M' || buf[1] != '4')
		{
			return -1;
		}
		
		int nByteCount = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
		
		// -9 marks a payload too large for outBuf and leaves it unread, so the stream is no longer
		// aligned; getBitmap stops on any negative result and the socket is closed.
		if(nByteCount > outBuf.length) return -9;
		
		nRval = ResourceUtils.readIntoBuffer(in, outBuf, 0, nByteCount);
		
		// Skipping these 3 bytes makes the next call start exactly at the following "DG" header it
		// checks for.
		ResourceUtils.skipBytes(in, 3);
		
		return nRval;
	}
	
	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		int nRval;
		String strUrl;
	
		try
		{
			OutputStream out;
			InputStream in;
			
			// Port discovery, connection and login run only when no socket is open; later calls go
			// straight to reading frames.
			if(_sData == null)
			{
				strUrl = m_strUrlRoot + "/void.html";
				String strHtml = WebCamUtils.loadWebCamTextManual(
					strUrl, null, null,
					15000);
				
				String strCamInstance = StringUtils.getValueBetween(
						strHtml, "g_nImage = ", ";");
				int nCamInstance = StringUtils.toint(strCamInstance, -1);
				// A non-negative g_nImage value from void.html is used as the port itself, and the
				// override and default steps below are skipped.
				int nPort = nCamInstance;
				
				if(nPort < 0)
				{
					strUrl = m_strUrlRoot + "/";
					strHtml = WebCamUtils.loadWebCamTextManual(
						strUrl, null, null,
						15000);
					
					String strPort = StringUtils.getValueBetween(strHtml,
							"GeneralPort\" VALUE=\"", "\"");
					
					if(strPort == null)
					{
						// windows.html is tried only when the root page has no GeneralPort field.
						strUrl = m_strUrlRoot + "/windows.html";
						strHtml = WebCamUtils.loadWebCamTextManual(
							strUrl, null, null,
							15000);
						
						strPort = StringUtils.getValueBetween(strHtml,
							"GeneralPort\" VALUE=\"", "\"");
					}
					
					nPort = StringUtils.toint(strPort, -1);
					
					// A configured override replaces the port scraped from the pages. DEFAULT_PORT is
					// used when neither is available.
					String strDataOverridePort = getPortOverrides().get("DATA");
					int nDataOverridePort = StringUtils.toint(strDataOverridePort, -1);
					if(nDataOverridePort > 0) nPort = nDataOverridePort;
					else if(nPort < 0) nPort = DEFAULT_PORT;
					
					if(nPort < 0) return null;
				}
				
				String strUrlPort = WebCamUtils.changeToOptionalHttpAndPort(
							m_strUrlRoot, nPort);
				_sData = WebCamUtils.createSocketAndConnect(strUrlPort, nPort,
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				in = _sData.getInputStream();
				out = _sData.getOutputStream();
				
				byte[] buf = ResourceUtils.getReadBuf();
				// Zeroing all 42 bytes pads the username field (bytes 2–21) and the password field
				// (bytes 22–41) with zeros after the text.
				Arrays.fill(buf, 0, "FA".length() + 40, (byte)0);

				buf[0] = 'F';
				buf[1] = 'A';
				
				byte[] bytes = getUsername().getBytes();
				System.arraycopy(bytes, 0, buf, 2, bytes.length);
				
				bytes = getPassword().getBytes();
				System.arraycopy(bytes, 0, buf, 22, bytes.length);
								
				out.write(buf, 0, "FA".length() + 40);
				
				// The login reply is 64 bytes starting with "FA" or "FZ"; a "FZ" reply has two
				// more bytes, which are skipped.
				nRval = ResourceUtils.readIntoBuffer(in, buf, 0, "FA".length() + 62);
				if(nRval < "FA".length() + 62 ||
					(buf[0] != 'F' || (buf[1] != 'A' && buf[1] != 'Z')) ) return null;
				
				if(buf[1] == 'Z')
					ResourceUtils.skipBytes(in, 2);
					
				// A third reply byte other than 'O' is taken as rejected login, and 401 is
				// recorded as the last URL response so callers see an auth failure.
				if(buf[2] != 'O')
				{
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}

				// The request strings are built once per instance from Ch.# minus one, padded to
				// two digits: Ch.# 3 gives "02" and the request "DG02SS"; an empty Ch.# defaults
				// to 1, giving "DG00SS".
				if(_strGetIFrame == null)
				{
					String strChannel = Integer.toString(
						StringUtils.toint(m_strCamInstance, 1) - 1);
					if(strChannel.length() < 2)
						strChannel = "0" + strChannel;
					
					_strGetIFrame = "DG" + strChannel + "SS";
					_strGetPFrame = "DG" + strChannel + "11";
				}
				
				out.write(_strGetIFrame.getBytes()); 
			}
			
			if(_sData == null) return null;
			
			in = _sData.getInputStream();
			
			out = _sData.getOutputStream();
		
			// outBuf is the ByteBuffer's backing array, so packet bytes read into it are what
			// decodeVideoFrame decodes from buf.
			ByteBuffer buf = getVideoByteBuffer(1024 * 100);
			byte[] outBuf = buf.array();
			
			int nTries = 0;
			
			// Up to 20 packets are read until one decodes, which allows for packets that yield no
			// bitmap; a read error or thread cancellation ends the loop early.
			while(nTries < 20 && !WebCamUtils.isThreadCancelled())
			{
				nRval = getVideoPacket(in, outBuf);
				if(nRval < 0) break;
				
				bitmap = decodeVideoFrame(buf, 0, nRval,
						nMaxWidth, nMaxHeight);
				if(bitmap != null)
				{
					// Requesting the next frame now means a kept socket already has one on its way
					// when getBitmap is next called.
					out.write(_strGetIFrame.getBytes());
					break;
				}
				nTries++;
			}
		}
		catch(OutOfMemoryError ex)
		{
			// Clearing the bitmap cache frees memory before the next attempt.
			LastBitmapCache.clearCache();
			System.gc();
			
			Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "failed to get frame", ex);
		}
		finally
		{
			// The socket is kept only after a decoded frame for a foreground request. Any failure
			// or background request closes it, so the next call reconnects and logs in again.
			if(bitmap == null || !bForeground) disconnect();
		}
		return bitmap;
	}
	
	/**
	 * Clears _sData as well as closing it, so the next getBitmap reconnects and logs in again.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}
	
}
