/*
 * Reads a camera stream in which each block starts with a fixed 56-byte header, and the header's
 * last four bytes give the payload length in little-endian order. getBitmap opens the HTTP stream
 * lazily into _s, then reads block after block. It stops at the first JPEG or video block that
 * yields a bitmap, passes audio blocks to an AudioPushBlocks player when one exists, and skips
 * every other block by its length. The audio encoding found in the stream is kept in
 * _audioEncoding, and createAudio can only return a player once that is set. lostFocus closes _s,
 * so the next getBitmap reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraQnapVioStor4012 extends CameraStubMpeg4 {
	public static final String CAMERA_QNAP_VIOSTOR_4012 = "QNAP VioStor 4012";
	static final String URL_PATH_STREAM = "/cgi-bin/getstream.cgi?ch=%1$d&stream_id=%2$d";
	static final int CAPABILITIES = 4113;
	
	public CameraQnapVioStor4012(CameraProviderInterface cpFactory, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpFactory, strUrlRoot, strUsername, strPassword);
	}

	int _iCamInstance;
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The instance string counts from 1 while the channel in the URL counts from 0, so "3"
		// gives channel 2.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	/**
	 * Starts at -1 meaning not yet chosen; it then steps down 2→1→0 on refused connections and
	 * keeps the lowered value for later calls.
	 */
	int _iStream = -1;
	/**
	 * The open stream response; null means no connection, and getBitmap reconnects.
	 */
	WebCamUtils.CreateSocketResponse _s;
	
	/**
	 * Reads exactly 56 header bytes and stores the payload length from bytes 52–55 in
	 * piStreamBlockLength; a short read returns null.
	 */
	byte[] readBlockHeader(InputStream is, Ptr<Integer> piStreamBlockLength) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iSizeOfHeader = 56;
		if (ResourceUtils.readIntoBuffer(is, buf, 0, iSizeOfHeader) < iSizeOfHeader)
			return null;

		piStreamBlockLength.set(ByteUtils.convert4BytesLittleEndianToInt(buf, 52));
		return buf;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap b = null;
		
		if (_s == null) {
			if (_iStream < 0)
				_iStream = bForeground ? 2 : 1;
			String strUrl;
			// Example: instance "1" in the foreground gives "?ch=0&stream_id=2".
			strUrl = m_strUrlRoot + String.format(URL_PATH_STREAM, _iCamInstance, _iStream);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
				// A non-200 reply drops the connection and retries with the next lower stream id;
				// at stream 0 it returns null, so the recursion is at most two levels deep.
				if (_s.getStatusCode() != 200) {
					lostFocus();
					if (_iStream != 0) {
						if (_iStream == 2)
							_iStream = 1;
						else
							_iStream = 0;
						if (Thread.currentThread().isInterrupted())
							return null;
						return getBitmap(iWidth, iHeight, bForeground);
					}
					return null;
				}
			}
			catch (Exception e) {
				// On failure _s stays null, the read section below is skipped and null is
				// returned.
				Log.d(TAG, "create connection failed", e);
			}
		}
		
		if (_s != null) {
			try {
				
				InputStream is = _s.getInputStream();
				
				Ptr<Integer> piStreamBlockLength = new Ptr<Integer>();
				
				// Caps one call at 50 blocks, so a stream of only audio or skipped blocks cannot
				// hold the caller indefinitely.
				int iSanityCheck = 0;
				do {
					if (iSanityCheck++ == 50 || WebCamUtils.isThreadCancelled())
						break;

					byte[] bufHeader = readBlockHeader(is, piStreamBlockLength);

	                //  look for JPEG image
					if ((bufHeader[0] == 0x71 || bufHeader[0] == 0x51) && bufHeader[1] == 0x49 && bufHeader[2] == 0x56 && bufHeader[3] == 0x47)
					{
						// Decodes the JPEG straight from the stream, limited to the block length,
						// and ends the loop.
						b = WebCamUtils.readBitmapFromInputStream(is, false, getScaleState().getScaleDown(bForeground), null, null, piStreamBlockLength.get());
						break;
					}
					//  audio, G726 or PCM
					else if (bufHeader[0] == 0x47 && bufHeader[1] == 0x37 && bufHeader[2] == 0x32 && bufHeader[3] == 0x36)
					{
						int iHdrLen = 8;
						// Audio payloads begin with an 8-byte sub-header, read over the start of
						// the header buffer, and byte 4 of it picks the encoding; a block length
						// of 520 leaves 512 data bytes.
						if (ResourceUtils.readIntoBuffer(is, bufHeader, 0, 8) < iHdrLen)
							break;
						int iDataLen = piStreamBlockLength.get() - iHdrLen;
						
						// Only the first recognised audio block fixes the encoding; an unknown
						// code leaves it null, so createAudio keeps returning null.
						if (_audioEncoding == null) {
							if (bufHeader[4] == 3)
								_audioEncoding = AudioPushBlocks.ENCODING.G726_24K;
							else if (bufHeader[4] == 4)
								_audioEncoding = AudioPushBlocks.ENCODING.G726_32K;
							else if (bufHeader[4] == 0x10)
								_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
						}
						
						// A break inside this synchronized block leaves the whole read loop, not
						// just the lock.
						synchronized (_audioLock) {
							if (_audio != null && _audio instanceof AudioPushBlocks) {
								AudioPushBlocks audio = (AudioPushBlocks)_audio;
								
								byte[] buf = audio.getPlaybackInBuf();
								// A payload that does not fit the player's input buffer ends the
								// loop for this call.
								if (iDataLen < 0 || iDataLen > buf.length)
									break;
								if (ResourceUtils.readIntoBuffer(is, buf, 0, iDataLen) != iDataLen)
									break;
								audio.addPlaybackBlock(buf, 0, iDataLen);
							}
							else
								ResourceUtils.skipBytes(is, iDataLen);
						}
					}
					//  look for video, 0x51 0x4D 0x50 0x34
					else if (bufHeader[0] == 0x51 && bufHeader[1] == 0x4D && bufHeader[2] == 0x50 && bufHeader[3] == 0x34)
					{
						// The codec is set once, on the first video block.
						if (!isCodecInited()) {
							setCodec(0x01, 0);
						}

						int iVideoBufSize = 100*1024;
						ByteBuffer videoByteBuffer = getVideoByteBuffer(iVideoBufSize);
						int iBlockLength = piStreamBlockLength.get();
						// A block longer than the 100 KB buffer ends the loop without a frame.
						if (iBlockLength < 0 || iBlockLength > videoByteBuffer.array().length)
							break;
						int iBytesRead = ResourceUtils.readIntoBuffer(is, videoByteBuffer.array(), 0, iBlockLength);
						if (iBytesRead <= 0)
							break;
						
						b = decodeVideoFrame(videoByteBuffer, 0, iBytesRead, iWidth, iHeight);
						
						break;
					}
					else
					{
						if (bufHeader[0] == 0x46 && bufHeader[1] == 0x41 && bufHeader[2] == 0x41 && bufHeader[3] == 0x43)
						{
		                    //  just skip
							ResourceUtils.skipBytes(is, piStreamBlockLength.get());
						}
						//  audio, G711
						else if (bufHeader[0] == 0x47 && bufHeader[1] == 0x37 && bufHeader[2] == 0x31 && bufHeader[3] == 0x31)
						{
							int iHdrLen = 8;
							// Same 8-byte sub-header layout as the other audio block, but the
							// encoding here is fixed.
							if (ResourceUtils.readIntoBuffer(is, bufHeader, 0, 8) < iHdrLen)
								break;
							int iDataLen = piStreamBlockLength.get() - iHdrLen;
							
							if (_audioEncoding == null)
								_audioEncoding = AudioPushBlocks.ENCODING.G711;
							
							synchronized (_audioLock) {
								if (_audio != null && _audio instanceof AudioPushBlocks) {
									AudioPushBlocks audio = (AudioPushBlocks)_audio;
									
									byte[] buf = audio.getPlaybackInBuf();
									if (iDataLen < 0 || iDataLen > buf.length)
										break;
									if (ResourceUtils.readIntoBuffer(is, buf, 0, iDataLen) != iDataLen)
										break;
									audio.addPlaybackBlock(buf, 0, iDataLen);
								}
								else
									ResourceUtils.skipBytes(is, iDataLen);
							}
						}
						else
						{
							//  skip
							if (ResourceUtils.skipBytes(is, piStreamBlockLength.get()) < piStreamBlockLength.get())
								break;
						}
					}
				} while (true);
			}
			catch (Exception e) {
			}
			
			// The connection is kept only after a successful foreground read. Background reads,
			// failures and interrupts close it, so the next call reconnects.
			if (!bForeground || b == null)
				lostFocus();
			else {
				// Even a successful foreground read drops the connection when the thread was
				// interrupted.
				if (Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}
		
		return b;
	}
	
	@Override
	public void lostFocus() {
		// _iStream is not reset here, so a reconnect reuses any lowered stream id.
		WebCamUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}

	AudioPushBlocks.ENCODING _audioEncoding;

	@Override
	public AudioStub createAudio() {
		// Returns null until an audio block has set _audioEncoding.
		if (_audioEncoding != null)
			return new AudioPushBlocks(_audioEncoding, 4132);
		else
			return null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
