/*
 * Reads frames from a streamed HTTP connection in which each packet is a header block whose
 * DataSize value gives the length of the payload that follows. Payloads that start with 00 00 00
 * 01 are decoded as video. Payloads with the other fixed four-byte prefix go to the push-block
 * audio player. Background calls first try a single JPEG snapshot. A foreground call that returns
 * a bitmap keeps the socket in _socketResponse so the next call reads on from the same stream, and
 * every other outcome, plus lostFocus, closes it through disconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSpecoO2D3 extends CameraStubMpeg4
{
	static final String URL_PATH_IMAGE = "/stillimg.jpg";
	static final String URL_PATH_VIDEO = "/stream.cgi?Ch%1$s";
	
	/**
	 * A packet whose DataSize is larger than this makes getDataPacket return -9.
	 */
	static final int PACKET_SIZE = 100*1024;

	public static final String
		CAMERA_SPECO_TECH_O2D3 = "Speco Tech O2D3"
		;
	
	final static int CAPABILITIES = 4113;
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
			{ super(strMake, strModel, CAPABILITIES); }

		@Override public String getComment() { return "Enter stream number in Ch.# field."; }
		@Override public boolean isDvr() { return false; }
	};

	/**
	 * Non-null only while a stream is open between calls, and null means the next call must
	 * connect again and treats its packets as the first frame.
	 */
	WebCamUtils.CreateSocketResponse _socketResponse = null;

	public CameraSpecoO2D3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	
	/**
	 * Returns the readIntoBuffer result for DataSize bytes, or a negative code: -1 no headers, -2
	 * MediaInfo requested but absent, -3 DataSize missing or not a number, -9 payload larger than
	 * the buffer. Headers and payload are read back to back, so the stream is left at the next
	 * packet's headers.
	 */
	int getDataPacket(InputStream is, byte bytPacket[], StringBuilder sbMediaInfo) throws IOException
	{
		String strHeaders = WebCamUtils.readResponseHeaders(is);
		if (strHeaders == null) return -1;

		String strTmp;
		if (sbMediaInfo != null)
		{
			// MediaInfo is parsed only when a builder is passed, and getBitmap always passes null.
			strTmp = StringUtils.getValueBetween(strHeaders, "MediaInfo: ", "\r");
			if (strTmp == null) return -2;
			
			sbMediaInfo.setLength(0);
			sbMediaInfo.append(strTmp);
		}
		
		strTmp = StringUtils.getValueBetween(strHeaders, "DataSize: ", "\r");
		if (strTmp == null) return -3;
		
		// A non-numeric value becomes -1 and is rejected just like a missing header.
		int iDataSize = StringUtils.toint(strTmp.trim(), -1); 
		
		if (iDataSize < 0) return -3;

		if (iDataSize > bytPacket.length) return -9;

		int iRet = ResourceUtils.readIntoBuffer(is, bytPacket, 0, iDataSize);

		return iRet;
	}

	Bitmap getSnapshot(boolean bForeground)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), getScaleState().getScaleDown(bForeground));
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bmp = null;
		
		// Background calls fall back to the stream only when the snapshot fails and the thread is
		// not cancelled.
		if (!bForeground)
		{
			bmp = getSnapshot(bForeground);
			if (bmp != null || WebCamUtils.isThreadCancelled())
				return bmp;
		}
		
		try {
		boolean bSuccess = false;
		
		try {
			
		// Recorded before connecting, so it stays true for every packet read in the call that
		// opens the stream.
		boolean bFirstFrame = _socketResponse == null;
		
		if (_socketResponse == null)
		{
			if (!isCodecInited()) setCodec(0, 0);
			
			// An empty Ch.# field selects stream 2.
			String strChannel = !StringUtils.isEmpty(m_strCamInstance) ? getCamInstance() : "2";

			_socketResponse = WebCamUtils.createSocketResponse(
				m_strUrlRoot + String.format(URL_PATH_VIDEO, strChannel), 
				getUsername(), 
				getPassword(), 
				null, 
				WebCamUtils.READ_TIMEOUT, 
				(String) null, 
				true);
			
			// Returning here leaves bSuccess false and bmp null, so both finally blocks call
			// disconnect.
			if (_socketResponse.getStatusCode() != 200)
				return bmp;
		}

		if (_socketResponse == null)
			return bmp;
		
		InputStream is = _socketResponse.getInputStream();
		
		StringBuilder sbMediaInfo = null;
		
		int iDataSize;
		
		// bytInput is the buffer's backing array, so each packet read into it is exactly what
		// decodeVideoFrame receives.
		ByteBuffer bbVideoData = getVideoByteBuffer(PACKET_SIZE);
		byte bytInput[] = bbVideoData.array();
		
		// At most 20 packets are read per call, and if none of them decodes, bmp stays null and
		// the outer finally closes the stream.
		for (int i=0; i<20; i++)
		{
			if (WebCamUtils.isThreadCancelled())
				break;
			
			iDataSize = getDataPacket(is, bytInput, sbMediaInfo);
			if (iDataSize < 0)
				return bmp;
			
			// ---- Video compressed data ---- 
			if (bytInput[0] == 0 && bytInput[1] == 0 && bytInput[2] == 0 && bytInput[3] == 1)
			{
				// On a newly opened stream, video packets whose fifth byte is 97 are skipped
				// without decoding.
				if (bFirstFrame && bytInput[4] == 97)
					continue;
				bmp = decodeVideoFrame(bbVideoData, 0, iDataSize, iWidth, iHeight);
				if (bmp != null)
					break;
			}
			
			// ---- Audio compressed data ---- 
			else if (bytInput[0] == 0 && bytInput[1] == 1 && bytInput[2] == 0x50 && bytInput[3] == 0)
			{
				// The null check is repeated under _audioLock because _audio may change between
				// the first check and taking the lock; the 4-byte prefix is stripped from the
				// block.
				if (_audio != null)
				{
					synchronized (_audioLock)
					{
						if (_audio != null)
							((AudioPushBlocks)_audio).addPlaybackBlock(bytInput, 4, iDataSize-4);
					}
				}
			}
		}
		
		bSuccess = true;

		}
		catch (OutOfMemoryError err) {
			// Frees the cached bitmaps before asking for garbage collection; the call still
			// returns whatever bmp holds.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", err);
		}
		catch (Exception err) {
			Log.d(TAG, "failed to get frame", err);
		}
		finally {
			// bSuccess is false after any exception or early return, so those paths always drop
			// the connection.
			if (!bSuccess)
				disconnect();
		}

		}
		finally {
			// Only a foreground call that produced a bitmap keeps the socket open for the next
			// frame.
			if (bmp == null || !bForeground)
			{
				disconnect();
			}
		}
		
		return bmp;
	}
	
	void disconnect()
	{
		WebCamUtils.close(_socketResponse);
		_socketResponse = null;
	}
	
	@Override
	public void lostFocus()
	{
		// Closes the stream before the base class handles lost focus.
		disconnect();
		
		super.lostFocus();
	}

	@Override
	public AudioStub createAudio() { return new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_32K, 512); }

}
