/*
 * Pulls one MPEG-4 still out of a camera byte stream and drives native decoders and encoders
 * through NativeLib. The three readAndWriteMpeg4StillFragment variants scan the input for a 00 00
 * 01 start code. Each copies from there to the output, stops at the end code and writes MPEG4_END
 * in its place, and two variants also cut marked regions out while copying. VideoDecoderWrapper
 * and ContainerEncoderWrapper each own a native context through a Ptr<Long> shared with a
 * GcCallback; whichever of an explicit discard or that callback runs first frees it and zeroes the
 * pointer. Decoding runs processFrame to feed bytes, then grabCurrentFrame to copy the ready frame
 * into an RGB_565 bitmap reused through a StillBuffer.
 */
package com.obmetra.mpeg4;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.common.WeakReferenceWithDealloc.GcCallback;
import com.obmetra.h264.H264Utils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Mpeg4Utils
{
	private static final String TAG = Mpeg4Utils.class.getSimpleName();
	/**
	 * Searched for by removeFirstNalPacketFromStart to find where the next NAL unit begins.
	 */
	public final static byte[] H264_NAL_PREFIX = new byte[]{ 0, 0, 0, 1 };
	public final static byte[] H264_START_IFRAME = new byte[]{ 0, 0, 0, 1, 0x67 };
	/**
	 * Appended to every fragment found complete, replacing the stream's own end code, so a
	 * successful output always ends in 00 00 01 20 whatever endCode was matched.
	 */
	public final static byte[] MPEG4_END = new byte[]{ 0, 0, 0x01, 0x20 };
	
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os)
	{
		// Defaults: give up after about 10000 bytes without finding the start, and use 0x20 both
		// as the code after the prefix that begins the still and as the code that ends it.
		return readAndWriteMpeg4StillFragment(is, os, 10000, 0x20, 0x20);
	}
	/**
	 * Works in three phases: scan for 00 00 01 followed by startCode, copy the rest of that buffer
	 * plus at least 6 KiB without scanning, then copy buffer by buffer until 00 00 01 endCode.
	 * Returns true only when the end code is seen; end of stream in any phase, the timeout or an
	 * exception returns false.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int bytesTimeout, int startCode, int endCode)
	{
		// The states count how many zeros of a 00 00 01 prefix have been seen; COUNTING means the
		// prefix is complete and the next byte is compared with endCode.
		final int ANALYZING = 0, CONFIRMING_FIRST_BYTE = 1, CONFIRMING_SECOND_BYTE = 2, COUNTING = 3;
		int state = ANALYZING;
		int bytesRead = 0;
		byte b1;
		int i, len;
		byte[] buf = ResourceUtils.getReadBuf();
		try{
			while((len = is.read(buf))>=0)
			{
				for(i = 0;i<len;i++){
					final byte b = buf[i];
					switch(state)
					{
						case ANALYZING:
							// Example for the skip: with 05 07 09 at i the loop resumes after 09;
							// with 05 07 00 it resumes on the 00, so no zero is ever passed over.
							if(b==0){
								state = CONFIRMING_FIRST_BYTE;
							}else if(len-i>2 && buf[i+1]!=0){
								// non-zero bytes can't begin a start code, skip over them
								if(buf[i+2]!=0)
									i += 2;	
								else
									i++;
							}
							continue;
						case CONFIRMING_FIRST_BYTE:
							if(b==0)
								state = CONFIRMING_SECOND_BYTE;
							else
								state = ANALYZING;							
							continue;
						case CONFIRMING_SECOND_BYTE:
							// The byte after the 01 must lie in the same buffer; if the 01 is the
							// last byte read, the match is dropped and scanning returns to
							// ANALYZING. The two zeros are written explicitly because the scan may
							// have met them in an earlier buffer, and output then continues from
							// the 01.
							if(b==1 && len-i>1 && (byte)startCode==buf[i+1]){								
								os.write(0x0);
								os.write(0x0);
								os.write(buf, i, len-i);

								// read the next 6K right away
								int bytesToCopy = 6*1024;
								// The last read may overshoot, leaving bytesToCopy negative; an
								// end code inside this span is not looked for, and running out of
								// input here returns false.
								while(bytesToCopy>0){
									if((len = is.read(buf))<0)
										return false;
									os.write(buf, 0, len);
									bytesToCopy -= len;
								}

								// now look for the end code following the next 00 00 01
								int countState = ANALYZING;
								while((len = is.read(buf))>=0)
								{
									for(i = 0;i<len;i++){
										b1 = buf[i];
										switch(countState)
										{
											case ANALYZING:
												if(b1==0)
													countState = CONFIRMING_FIRST_BYTE;
												else if(len-i>2 && buf[i+1]!=0){
													if(buf[i+2]!=0)
														i += 2;	
													else
														i++;
												}
												break;
											case CONFIRMING_FIRST_BYTE:
												if(b1==0)
													countState = CONFIRMING_SECOND_BYTE;
												else
													countState = ANALYZING;
												break;
											case CONFIRMING_SECOND_BYTE:
												// Extra zeros keep this state, so 00 00 00 01 still
												// completes a prefix.
												if(b1==1)
													countState = COUNTING;
												else if(b1!=0)
													countState = ANALYZING;
												break;
											// Only the byte right after the 01 is compared; any
											// other byte, even a zero, restarts at ANALYZING.
											case COUNTING:
												if((byte)endCode==b1){
													// Writes buf[0..i-3], leaving out the two bytes just
													// before the end code. Example: with 00 00 01 B6 at
													// indexes 10..13 and endCode 0xB6, i is 13 and bytes
													// 0 through 10 are written. If the prefix began in
													// the previous buffer, i-2 is not positive and
													// nothing more of this buffer is written.
													if(i-2>0)
														os.write(buf, 0, i-2);
													os.write(MPEG4_END);
													return true;
												}else
													countState = ANALYZING;
												break;
										}
									}
	
									// No end code here, so the whole buffer is passed through;
									// countState carries into the next read, so a prefix split
									// across reads is still tracked.
									os.write(buf, 0, len);
								}

								return false;
							}else if(b!=0)
								state = ANALYZING;							
							
							continue;
					}
				}
				bytesRead += len;
				// Checked only after a whole buffer is scanned, so the buffer that crosses the
				// limit is still searched; a bytesTimeout of 0 or less means no limit.
				if(bytesTimeout>0 && bytesRead>bytesTimeout) 
					break;
			}
			
		}catch(Exception e){
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			try{// error! return but let something get written out, so original frame not shown
				os.write('\0');
			}catch(IOException ee){
				// Reached when even the one-byte write fails; recovery is left to
				// H264Utils.switchTempDirectory.
				H264Utils.switchTempDirectory();
			}
		}
		
		return false;
	}

	
	/**
	 * Like the five-argument form, but the start is the full 00 00 01 startCode. While copying to
	 * the end code, each occurrence of findCode0..findCode3 is cut out with the bytes after it,
	 * skipDelta bytes in all counted from the pattern's first byte, and -1 as findCode3 matches
	 * any fourth byte. Scan-phase reads are capped at 1024 bytes, and the timeout has no zero
	 * check, so 0 stops after the first non-empty read.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int bytesTimeout, int startCode, int endCode, byte findCode0, byte findCode1, byte findCode2, byte findCode3, int skipDelta)
	{
		final int ANALYZING = 0, CONFIRMING_FIRST_BYTE = 1, CONFIRMING_SECOND_BYTE = 2, CONFIRMING_THIRD_BYTE = 3;
		int state = ANALYZING;
		int bytesRead = 0;
		byte[] buf = ResourceUtils.getReadBuf();
		int BUFF_MAX = 1024;
		try{
			while(true)
			{
				int len = is.read(buf, 0, BUFF_MAX);
				if(len<0)
					return false;	
				
				for(int i = 0; i<len;i++){
					final byte b = buf[i];
					switch(state)
					{
						case ANALYZING:
							if(b==0){
								state = CONFIRMING_FIRST_BYTE;
							}else if(len-i>2 && buf[i+1]!=0){
								// non-zero bytes can't begin a start code, skip over them
								if(buf[i+2]!=0)
									i += 2;
								else
									i++;
							}
							continue;
						case CONFIRMING_FIRST_BYTE:
							if(b==0)
								state = CONFIRMING_SECOND_BYTE;
							else
								state = ANALYZING;							
							continue;
							
						case CONFIRMING_SECOND_BYTE:
							if(b==1)
								state = CONFIRMING_THIRD_BYTE;
							else if(b!=0)
								state = ANALYZING;						
							continue;
							
						case CONFIRMING_THIRD_BYTE:
							// Output restarts with an explicit 00 00 01 because those bytes may
							// lie in an earlier buffer. The rest of this buffer is written
							// unscanned, and the search for the end code starts with the next
							// read.
							if((byte)startCode==b){
								os.write(0x0);
								os.write(0x0);
								os.write(0x1);
								os.write(buf, i, len-i);

								// Carries between reads: after a cut that ran past the buffer end
								// it becomes carryOver, so the next buffer is scanned and written
								// only from after the cut bytes.
								int inBufIndex = 0;
								byte inByte = 0;
								int countState = ANALYZING;
	
								while(true)
								{
									len = is.read(buf);
									if(len<0)
										return false;
									
									// Bytes from inBufIndex to the end of this read; it guards the
									// lookaheads and is reduced along with each cut.
									int remainCount = len-inBufIndex;
									int carryOver = 0;
									int startOffset = inBufIndex;
									while(inBufIndex<len){
										inByte = buf[inBufIndex];
		
										switch(countState){
										case ANALYZING:
											if(inByte==findCode0 && remainCount>=4 && buf[inBufIndex+1]==findCode1
													&& buf[inBufIndex+2]==findCode2 && (findCode3==-1 || buf[inBufIndex+3]==findCode3)){
												// drop the found code and the skipDelta bytes that follow it,
												// carrying any overflow into the next read
												os.write(buf, startOffset, inBufIndex-startOffset);
												// Example: len 1024, pattern at 1020 so remainCount
												// is 4, skipDelta 10. carryOver becomes 6,
												// inBufIndex passes the end, nothing more of this
												// buffer is written and the next read starts at
												// index 6.
												if(remainCount<skipDelta)
													carryOver = skipDelta-remainCount;
												// The loop's increment below then passes the byte at
												// the new index without matching it, though
												// startOffset still keeps that byte for output.
												inBufIndex += skipDelta;
												remainCount -= skipDelta;
												startOffset = inBufIndex;
											}else if(inByte==0)
												countState = CONFIRMING_FIRST_BYTE;
											break;
											
										case CONFIRMING_FIRST_BYTE:
											if(inByte!=0)
												countState = ANALYZING;
											else
												countState = CONFIRMING_SECOND_BYTE;
											break;
		
										case CONFIRMING_SECOND_BYTE:
											if(inByte==1)
												countState = CONFIRMING_THIRD_BYTE;
											else if(inByte!=0)
												countState = ANALYZING;
											break;
											
										case CONFIRMING_THIRD_BYTE:
											// Same end handling as the five-argument form, but
											// counted from startOffset so bytes already written or
											// cut are not written again.
											if(inByte==(byte)endCode){
												if(inBufIndex-2>0)
													os.write(buf, startOffset, inBufIndex-2-startOffset);
												os.write(MPEG4_END);
												return true;
											}
											countState = ANALYZING;
											break;
											
										}
		
										inBufIndex++;
										remainCount--;
									}
									
									// Flush what follows the last cut; bytes before startOffset
									// were either written at a cut or dropped.
									if(startOffset<len)
										os.write(buf, startOffset, len-startOffset);
									inBufIndex = carryOver;
								}
								
							}
							// Reached only when the byte after 00 00 01 is not startCode, since a
							// match always returns; a zero here may begin a new prefix.
							if(b==0)
								state = CONFIRMING_FIRST_BYTE;
							else
								state = ANALYZING;						
							continue;
					}
				}
				bytesRead += len;
				if(bytesRead>bytesTimeout) 
					break;
			}
			
		}catch(Exception e){
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			try{// error! return but let something get written out, so original frame not shown
				os.write('\0');
			}catch(IOException ee){
				H264Utils.switchTempDirectory();
			}
		}
		
		return false;
	}
	
	/**
	 * Like the ten-argument form, but each removed region runs from a four-byte start marker
	 * through the next four-byte end marker in the same buffer. inBufIndex restarts at 0 on every
	 * read, so no cut carries over between buffers.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int bytesTimeout, int startCode, int endCode, byte startByte0, byte startByte1, byte startByte2, byte startByte3, byte endByte0, byte endByte1, byte endByte2, byte endByte3)
	{
		final int ANALYZING = 0, CONFIRMING_FIRST_BYTE = 1, CONFIRMING_SECOND_BYTE = 2, CONFIRMING_THIRD_BYTE = 3;
		int state = ANALYZING;
		int bytesRead = 0;
		int i, len;
		byte[] buf = ResourceUtils.getReadBuf();
		final int BUFF_MAX = 1024;
		final byte END_BYTE = (byte) endCode;
		try{
			while(true)
			{
				len = is.read(buf, 0, BUFF_MAX);
				if(len<0)
					return false;
				
				for(i = 0;i<len;i++){
					final byte b = buf[i];
					switch(state)
					{
						case ANALYZING:
							if(b==0){
								state = CONFIRMING_FIRST_BYTE;
							}else if(len-i>2 && buf[i+1]!=0){
								// non-zero bytes can't begin a start code, skip over them
								if(buf[i+2]!=0)
									i += 2;
								else
									i++;
							}
							continue;
						case CONFIRMING_FIRST_BYTE:
							if(b==0)
								state = CONFIRMING_SECOND_BYTE;
							else
								state = ANALYZING;							
							continue;
						case CONFIRMING_SECOND_BYTE:
							if(b==1)
								state = CONFIRMING_THIRD_BYTE;
							else if(b!=0)
								state = ANALYZING;							
							continue;
						case CONFIRMING_THIRD_BYTE:
							if(b==(byte)startCode){
								os.write(0x0);
								os.write(0x0);
								os.write(0x1);
								os.write(buf, i, len-i);

								int countState = ANALYZING;
								byte inByte = 0;

								while(true)
								{
									len = is.read(buf);
									if(len<0)
										return false;
									
									int remainCount = len;
									int inBufIndex = 0;
									int startOffset = 0;
									while(inBufIndex<len){
										inByte = buf[inBufIndex];
		
										switch(countState){
										case ANALYZING:
											if(inByte==startByte0 && remainCount>=4 && buf[inBufIndex+1]==startByte1
													&& buf[inBufIndex+2]==startByte2 && buf[inBufIndex+3]==startByte3){
												os.write(buf, startOffset, inBufIndex-startOffset);
												// drop everything from the start marker through the end marker
												int skip;
												// Searches from offset 4 while skip is below
												// remainCount-8, so pos+3 stays inside the read.
												// Example: an end marker at offset 20 gives skip 24,
												// dropping both markers and the 16 bytes between
												// them. With no end marker in 100 remaining bytes,
												// skip ends at 92 and only the last 8 bytes stay.
												for(skip = 4; skip<remainCount-4-4; skip++){
													int pos = inBufIndex+skip;
													if(buf[pos]==endByte0 && buf[pos+1]==endByte1 && buf[pos+2]==endByte2){
														pos += 3;
														if(buf[pos]==endByte3){
															// Adds the four end-marker bytes, so skip covers
															// from the start marker through the end marker's
															// last byte.
															skip += 4;
															break;
														}
													}
												}
												inBufIndex += skip;
												remainCount -= skip;
												startOffset = inBufIndex;
											}else if(inByte==0)
												countState = CONFIRMING_FIRST_BYTE;
											break;
											
										case CONFIRMING_FIRST_BYTE:
											if(inByte!=0)
												countState = ANALYZING;
											else
												countState = CONFIRMING_SECOND_BYTE;
											break;
		
										case CONFIRMING_SECOND_BYTE:
											if(inByte==1)
												countState = CONFIRMING_THIRD_BYTE;
											else if(inByte!=0)
												countState = ANALYZING;
											break;
											
										case CONFIRMING_THIRD_BYTE:
											// The write leaves out the two bytes before the end
											// byte, and MPEG4_END then supplies the prefix and
											// code.
											if(inByte==END_BYTE){
												if(inBufIndex-2>0)
													os.write(buf, startOffset, inBufIndex-2-startOffset);
												os.write(MPEG4_END);
												return true;
											}
											countState = ANALYZING;
											break;
											
										}
		
										inBufIndex++;
										remainCount--;
									}
									
									// Flush the tail after the last cut; unlike the ten-argument
									// form nothing carries into the next read.
									if(startOffset<len)
										os.write(buf, startOffset, len-startOffset);
								}
								
							}
							if(b==0)
								state = CONFIRMING_FIRST_BYTE;
							else
								state = ANALYZING;						
							continue;
					}
				}
				bytesRead += len;
				if(bytesRead>bytesTimeout) 
					break;
			}
			
		}catch(Exception e){
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			try{// error! return but let something get written out, so original frame not shown
				os.write('\0');
			}catch(IOException ee){
				H264Utils.switchTempDirectory();
			}
		}
		
		return false;
	}


	/**
	 * Returns false when there is no library or no native context, so a decoder that was never set
	 * up or was discarded never reports stale.
	 */
	public static boolean isVideoStale(NativeLib nativeLib, long pDecoder) {
		boolean isStale = false;
		if(nativeLib!=null && pDecoder!=0)
			isStale = nativeLib.isVideoStale(pDecoder);
		return isStale;
	}
	
	
	/**
	 * GC callback for VideoDecoderWrapper. It shares the wrapper's Ptr<Long>, so whichever of
	 * dealloc or discard runs first frees the decoder and zeroes the pointer, and a later call
	 * finds 0 and does nothing.
	 */
	protected static class DeallocFfmpegVideoDecoder implements GcCallback
	{
		NativeLib _lib;
		Ptr<Long> _pCtx;
		protected DeallocFfmpegVideoDecoder(NativeLib lib, Ptr<Long> pCtx)
		{
			_lib = lib;
			_pCtx = pCtx;
		}
		@Override
		public void dealloc() {
			if(_lib!=null && _pCtx!=null){
				final long pCtx = _pCtx.get();
				if(pCtx!=0){
					_lib.deallocVideoDecoder(pCtx);
					_pCtx.set(0L);
				}
			}
		}
	}
	
	
	/**
	 * Disconnects the native container before deallocating it, then zeroes the shared pointer so a
	 * repeat call does nothing.
	 */
	public static class DeallocFfmpegContainer implements GcCallback
	{
		NativeLib _nativeLib;
		Ptr<Long> _pDecoder;
		public DeallocFfmpegContainer(NativeLib nativeLib, Ptr<Long> pDecoder)
		{
			_nativeLib = nativeLib;
			_pDecoder = pDecoder;
		}
		@Override
		public void dealloc() {
			if(_nativeLib!=null && _pDecoder!=null){
				final long pDecoder = _pDecoder.get();
				if(pDecoder!=0){
					_nativeLib.disconnectContainer(pDecoder);
					_nativeLib.deallocContainer(pDecoder);
					_pDecoder.set(0L);
				}
			}
		}
	}
	
	
	/**
	 * Per-decoder cache for grabCurrentFrame: the reused output bitmap, its expected size as
	 * width*height*2 for RGB_565, and its creation time for the one-hour refresh.
	 */
	public static class StillBuffer {
		Bitmap _tempBitmap;
		int _iBufSize;
		long _lBufCreationTime;
	}
	
	
	/**
	 * Holds one lazily created native decoder. Every native call runs inside synchronized(lib), so
	 * calls from several threads are serialised and discard cannot free the context during a
	 * decode or grab.
	 */
	public static class VideoDecoderWrapper {
		NativeLib lib;
		Ptr<Long> _pCtx;
		StillBuffer _stillBuffer;
		int _enumVideoCodecType, _enumVideoColorSpace;
		
		public VideoDecoderWrapper(){
			// Codec type 1 and colour space 0, the same values the standalone extractRawMpeg4Still
			// methods pass.
			this(1, 0);
		}
		public VideoDecoderWrapper(int codecType, int colorSpace){
			lib = new NativeLib();
			_pCtx = new Ptr<Long>(0L);
			// The callback gets only lib and the pointer holder, not the wrapper, and is
			// registered against this wrapper through WeakReferenceWithDealloc.
			GcCallback gcCallback = new DeallocFfmpegVideoDecoder(lib, _pCtx);
			new WeakReferenceWithDealloc(this, gcCallback);
			setCodec(codecType, colorSpace);
		}
		/**
		 * Takes effect only at the next native init: initIfNeeded reads these fields only while no
		 * context exists, so an existing decoder keeps its codec until discard.
		 */
		public void setCodec(int codecType, int colorSpace){
			_enumVideoCodecType = codecType;
			_enumVideoColorSpace = colorSpace;
		}
		
		public boolean isCodecInited(){
			return _pCtx.get()!=0;
		}
		
		/**
		 * Checked twice, the second time under lib. width and height matter only for the first
		 * successful init, and later calls ignore them. On failure nothing is stored, so the next
		 * call tries again.
		 */
		protected boolean initIfNeeded(int width, int height){
			if(_pCtx.get()==0){
				synchronized(lib){
					if(_pCtx.get()==0){
						long pCtx = lib.initVideoDecoder(_enumVideoCodecType, _enumVideoColorSpace, width, height, null, 0);
						int res = 0;
						if(pCtx==0 || (res=lib.getInitVideoResult(pCtx))<0){
							res = lib.getInitVideoResult(pCtx);
							Log.e(TAG, "init decoder failed: "+res);
							if(pCtx!=0)
								lib.deallocVideoDecoder(pCtx);
							return false;
						}
			
						_pCtx.set(pCtx);
						// Output colour space 3 is set on each new context, the same value the
						// standalone extract methods set.
						lib.setDestVideoColorSpace(pCtx, 3);
						// A fresh StillBuffer per context, so a bitmap cached for a discarded
						// decoder is not reused.
						_stillBuffer = new StillBuffer();
					}
				}
			}
			return true;
		}
		public boolean isVideoStale(){
			synchronized(lib){
				final long pDecoder = _pCtx.get();
				return Mpeg4Utils.isVideoStale(lib, pDecoder);
			}
		}
		
		public Bitmap grabCurrentFrame(){
			synchronized(lib){
				final long pDecoder = _pCtx.get();
				return Mpeg4Utils.grabCurrentFrame(lib, pDecoder, _stillBuffer);
			}
		}
		
		/**
		 * Creates the decoder with this size if needed, then feeds the buffer; false means init
		 * failed or no complete frame came out.
		 */
		public boolean processFrame(byte[] imgin, int imginOffset, int imginSize, int width, int height){
			synchronized(lib){
				boolean isFrameAvailable = false;
				if(initIfNeeded(width, height)){
					final long pDecoder = _pCtx.get();
					isFrameAvailable = Mpeg4Utils.processFrame(lib, pDecoder, imgin, imginOffset, imginSize);
				}
				return isFrameAvailable;
			}
		}
		
		/**
		 * When a frame is ready, returns the StillBuffer bitmap, which a later grab on this
		 * wrapper may fill again unless grabCurrentFrame detached it.
		 */
		public Bitmap decodeVideoFrame(byte[] imgin, int imginOffset, int imginSize, int width, int height){
			synchronized(lib){
				Bitmap bitmap = null;
				if(initIfNeeded(width, height)){
					final long pDecoder = _pCtx.get();
					bitmap = Mpeg4Utils.extractRawMpeg4Still(lib, pDecoder, imgin, imginOffset, imginSize, _stillBuffer);
				}
				return bitmap;
			}
		}
		
		public boolean processFrame(ByteBuffer imgin, int imginOffset, int imginSize, int width, int height){
			boolean isFrameAvailable = false;
			// Direct buffers without an array offset take the native direct path under the lock.
			// Any other buffer falls back to its backing array through the byte[] overload, which
			// takes the lock itself.
			if(imgin.isDirect() && imgin.arrayOffset()<=0){
				synchronized(lib){
					if(initIfNeeded(width, height)){
						final long pDecoder = _pCtx.get();
						isFrameAvailable = Mpeg4Utils.processFrame(lib, pDecoder, imgin, imginOffset, imginSize);
					}
				}
			}else
				isFrameAvailable = processFrame(imgin.array(), imginOffset, imginSize, width, height);
			return isFrameAvailable;
		}
		
		public Bitmap decodeVideoFrame(ByteBuffer imgin, int imginOffset, int imginSize, int width, int height){
			if(imgin.isDirect() && imgin.arrayOffset()<=0){
				synchronized(lib){
					Bitmap bitmap = null;
					if(initIfNeeded(width, height)){
						final long pDecoder = _pCtx.get();
						bitmap = Mpeg4Utils.extractRawMpeg4Still(lib, pDecoder, imgin, imginOffset, imginSize, _stillBuffer);
					}
					return bitmap;
				}
			}else
				return decodeVideoFrame(imgin.array(), imginOffset, imginSize, width, height);
		}
		
		/**
		 * Zeroing the pointer makes the GC callback do nothing later; the next processFrame or
		 * decodeVideoFrame call builds a new decoder through initIfNeeded.
		 */
		public void discard(){
			synchronized(lib){
				final long pDecoder = _pCtx.get();
				if(pDecoder!=0){
					lib.deallocVideoDecoder(pDecoder);
					_pCtx.set(0L);
					_stillBuffer = null;
				}
			}
		}
	}
	
	
	/**
	 * Encoder counterpart of DeallocFfmpegVideoDecoder for ContainerEncoderWrapper, with the same
	 * shared-pointer rule.
	 */
	protected static class DeallocFfmpegContainerEncoder implements GcCallback
	{
		NativeLib _lib;
		Ptr<Long> _pCtx;
		protected DeallocFfmpegContainerEncoder(NativeLib lib, Ptr<Long> pCtx)
		{
			_lib = lib;
			_pCtx = pCtx;
		}
		@Override
		public void dealloc() {
			if(_lib!=null && _pCtx!=null){
				final long pCtx = _pCtx.get();
				if(pCtx!=0){
					_lib.deallocEncoder(pCtx);
					_pCtx.set(0L);
				}
			}
		}
	}
	
	
	/**
	 * Returns null unless the decoder has a ready frame. A cached bitmap older than one hour
	 * (1000*60*60 = 3,600,000 ms) is dropped with a System.gc request. When none is cached, a new
	 * RGB_565 bitmap of the decoded size is made. Exceptions are logged and give null.
	 */
	public static Bitmap grabCurrentFrame(NativeLib nativeLib, long pDecoder, StillBuffer stillBuffer) {
		Bitmap bitmap = null;
		if(nativeLib!=null && pDecoder!=0){
			try{
				if(nativeLib.isFrameReady(pDecoder)){
					if(stillBuffer._tempBitmap!=null && stillBuffer._lBufCreationTime>0 && (System.currentTimeMillis()-stillBuffer._lBufCreationTime)>1000*60*60){
						stillBuffer._tempBitmap = null;
						stillBuffer._lBufCreationTime = 0;
						System.gc();
					}
					
					if(stillBuffer._tempBitmap==null){
						final int width = nativeLib.getDecodedFrameWidth(pDecoder);
						final int height = nativeLib.getDecodedFrameHeight(pDecoder);
						// Example: a 640x480 frame gives 614400, two bytes per RGB_565 pixel.
						stillBuffer._iBufSize = width*height*2;
						stillBuffer._tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						stillBuffer._lBufCreationTime = System.currentTimeMillis();
					}
					
					
					// Generation ids taken before and after the native fill show whether the
					// bitmap's pixels were changed.
					int gen1 = stillBuffer._tempBitmap.getGenerationId();
					int res = nativeLib.getDecodedFrameRGBBitmap(pDecoder, stillBuffer._tempBitmap);
					int gen2 = stillBuffer._tempBitmap.getGenerationId();
					if(res>0){
						bitmap = stillBuffer._tempBitmap;
						// The bitmap is returned but detached from the cache when the result
						// exceeds the recorded size, the generation id did not change, or it has
						// passed 162000. The next grab then allocates a new bitmap instead of
						// overwriting this one.
						if(res>stillBuffer._iBufSize || gen1==gen2 || gen1>162000){
							stillBuffer._tempBitmap = null;
							stillBuffer._lBufCreationTime = 0;
						}
					}
				}
			}catch(Exception e){
				Log.e(TAG, "failed to grab mpeg4 frame", e);
			}
		}
		return bitmap;
	}
	/**
	 * Feeds the decoder from imginOffset+pos with the bytes still left, advancing by what each
	 * call consumed. It stops when a call consumes nothing, all input is used, or a frame is ready
	 * and the codec type is 1; other codec types keep decoding the rest. Example: 5000 bytes
	 * consumed as 3000 then 2000 takes two calls, true if a frame was ready after either.
	 */
	public static boolean processFrame(NativeLib nativeLib, final long pDecoder, byte[] imgin, int imginOffset, long imginSize) {
		boolean isFrameAvailable = false;
		if(nativeLib!=null && pDecoder!=0){
			long pos = 0;
			int len = 0;
			try{
				do{
					len = nativeLib.decodeFrame(pDecoder, imgin, imginOffset+pos, imginSize-pos);
					if(len<=0)
						break;
					pos += len;
					if(nativeLib.isFrameReady(pDecoder)){
						isFrameAvailable = true;
						if(nativeLib.getCodecType(pDecoder)==1)
							break;
					}
				}while(pos<imginSize);
			}catch(Exception e){
				Log.e(TAG, "failed to decode mpeg4 frame", e);
			}
		}
		return isFrameAvailable;
	}

	/**
	 * Grabs only when decoding produced a frame, so null also means no complete frame was decoded.
	 */
	public static Bitmap extractRawMpeg4Still(NativeLib nativeLib, final long pDecoder, byte[] imgin, int imginOffset, long imginSize, StillBuffer stillBuffer) {
		Bitmap bitmap = null;
		if(processFrame(nativeLib, pDecoder, imgin, imginOffset, imginSize))
			bitmap = grabCurrentFrame(nativeLib, pDecoder, stillBuffer);
		return bitmap;
	}

	/**
	 * Builds a one-off decoder with codec 1, colour space 0 and output colour space 3. The finally
	 * block frees it, including after the early return on a failed init, and only the bitmap held
	 * in stillBuffer outlives the call.
	 */
	public static Bitmap extractRawMpeg4Still(byte[] imgin, int imginOffset, long imgSize, int width, int height, StillBuffer stillBuffer) {
		long pDecoder = 0;
		Bitmap bitmap = null;
		NativeLib nativeLib = new NativeLib();
		try{
			pDecoder = nativeLib.initVideoDecoder(1, 0, width, height, null, 0);
			if(pDecoder==0 || nativeLib.getInitVideoResult(pDecoder)<0){
				int res = nativeLib.getInitVideoResult(pDecoder);
				Log.e(TAG, "init decoder failed: "+res);
				return null;
			}
			nativeLib.setDestVideoColorSpace(pDecoder, 3);

			bitmap = extractRawMpeg4Still(nativeLib, pDecoder, imgin, imginOffset, imgSize, stillBuffer);
		}catch(Exception e){
			Log.e(TAG, "failed to decode mpeg4 frame", e);
		}finally{
			if(pDecoder!=0)
				nativeLib.deallocVideoDecoder(pDecoder);
		}
		return bitmap;
	}
	
	
	/**
	 * Same consume loop as the byte[] overload, passing the buffer itself to decodeFrameDirect;
	 * other buffers go to the byte[] overload with their backing array.
	 */
	public static boolean processFrame(NativeLib nativeLib, long pDecoder, ByteBuffer imgin, int imginOffset, long imginSize) {
		if(imgin.isDirect() && imgin.arrayOffset()<=0){
			boolean isFrameAvailable = false;
			long pos = 0;
			int len = 0;
			try{
				do{
					len = nativeLib.decodeFrameDirect(pDecoder, imgin, imginOffset+pos, imginSize-pos);
					if(len<=0)
						break;
					pos += len;
					if(nativeLib.isFrameReady(pDecoder)){
						isFrameAvailable = true;
						if(nativeLib.getCodecType(pDecoder)==1)
							break;
					}
				}while(pos<imginSize);
			}catch(Exception e){
				Log.e(TAG, "failed to decode mpeg4 frame", e);
			}
			return isFrameAvailable;
		}else{
			byte[] imginArray = imgin.array();
			return processFrame(nativeLib, pDecoder, imginArray, imginOffset, imginSize);
		}
	}

	public static Bitmap extractRawMpeg4Still(NativeLib nativeLib, long pDecoder, ByteBuffer imgin, int imginOffset, long imginSize, StillBuffer stillBuffer) {
		Bitmap bitmap = null;
		if(processFrame(nativeLib, pDecoder, imgin, imginOffset, imginSize))
			bitmap = grabCurrentFrame(nativeLib, pDecoder, stillBuffer);
		return bitmap;
	}
	
	/**
	 * Direct-buffer counterpart of the byte[] one-off decoder above, with the same init, output
	 * colour space and release in finally.
	 */
	public static Bitmap extractRawMpeg4Still(ByteBuffer imgin, int imginOffset, long imgSize, int width, int height, StillBuffer stillBuffer) {
		if(imgin.isDirect() && imgin.arrayOffset()<=0){
			long pDecoder = 0;
			Bitmap bitmap = null;
			NativeLib nativeLib = new NativeLib();
			try{
				pDecoder = nativeLib.initVideoDecoder(1, 0, width, height, null, 0);
				if(pDecoder==0 || nativeLib.getInitVideoResult(pDecoder)<0){
					int res = nativeLib.getInitVideoResult(pDecoder);
					Log.e(TAG, "init decoder failed: "+res);
					return null;
				}
				nativeLib.setDestVideoColorSpace(pDecoder, 3);
	
				bitmap = extractRawMpeg4Still(nativeLib, pDecoder, imgin, imginOffset, imgSize, stillBuffer);
			}catch(Exception e){
				Log.e(TAG, "failed to decode mpeg4 frame", e);
			}finally{
				if(pDecoder!=0)
					nativeLib.deallocVideoDecoder(pDecoder);
			}
			return bitmap;
		}else{
			byte[] imginArray = imgin.array();
			return extractRawMpeg4Still(imginArray, imginOffset, imgSize, width, height, stillBuffer);
		}
	}
	
	
	/**
	 * Returns the mean of |channel-128| over red, green and blue, from 0 for 128,128,128 up to 128
	 * for black. Example: 130,126,128 gives (2+2+0)/3 = 1.
	 */
	public static int getPixelFromGray(Bitmap bitmap, int x, int y) {
		int gray = 0;
		final int pixel = bitmap.getPixel(x, y);
		
		int red = (pixel >> 16) & 0xFF;
		if(red>=128) 
			red = red - 128;
		else
			red = 128 - red;
		gray += red;
		
		int green = (pixel >> 8) & 0xFF;
		if(green>=128) 
			green = green - 128;
		else
			green = 128 - green;
		gray += green;
		
		int blue = pixel & 0xFF;
		if(blue>=128) 
			blue = blue - 128;
		else
			blue = 128 - blue;
		gray += blue;
		
		gray /= 3;
		return gray;
	}
	/**
	 * True only when four sample points all lie within 10 of mid grey: one pixel in from each
	 * side, at 4/5 of the height and on the second-to-last row. Example: a 100-pixel-high bitmap
	 * is sampled on rows 80 and 98. Null, or 10 pixels or less in either dimension, gives false.
	 */
	public static boolean isFfmpegGray(Bitmap bmp){
		int bottomLeft = 0;
		int bottomRight = 0;
		int midLeft = 0;
		int midRight = 0;
		if(bmp==null || bmp.getWidth()<=10 || bmp.getHeight()<=10)
			return false;
		
		midLeft = getPixelFromGray(bmp, 1, (bmp.getHeight()*4)/5);
		midRight = getPixelFromGray(bmp, bmp.getWidth()-2, (bmp.getHeight()*4)/5);
		bottomLeft = getPixelFromGray(bmp, 1, bmp.getHeight()-2);
		bottomRight = getPixelFromGray(bmp, bmp.getWidth()-2, bmp.getHeight()-2);
		if(midLeft<=10 && midRight<=10 && bottomLeft<=10 && bottomRight<=10)
			return true;
		
		return false;
	}


	/**
	 * Drops the bytes from boff up to the next H264_NAL_PREFIX found by ResourceUtils.findBytes
	 * between boff+4 and boff+256, shifts the rest down to boff and returns the new count. A
	 * result that is not positive leaves the array and count unchanged. Example: boff 0, prefix at
	 * 40, nread 1000: 960 bytes move to index 0 and 960 is returned.
	 */
	public static int removeFirstNalPacketFromStart(byte[] imgin, int boff, int nread) {
		final int start = boff;
		int nalPos = ResourceUtils.findBytes(imgin, start+4, start+256, H264_NAL_PREFIX);
		if(nalPos>0){
			final int srcPos = nalPos;
			final int removeLen = srcPos-start;
			final int destPos = start;
			System.arraycopy(imgin, srcPos, imgin, destPos, nread-removeLen);
			nread -= removeLen;
		}
		return nread;
	}

//	==================== container =======
	public static class ContainerEncoderWrapper
	{
		/**
		 * Each wrapper locks on its own lib for every native call and shares its pointer holder
		 * with a DeallocFfmpegContainerEncoder.
		 */
		NativeLib lib;
		Ptr<Long> _pCtx;
		int _enumContainerSrcFormat, _enumContainerEncoding;
		public ContainerEncoderWrapper(String path, int width, int height, int videoFormat, int containerFormat){
			lib = new NativeLib();
			_pCtx = new Ptr<Long>(0L);
			DeallocFfmpegContainerEncoder dealloc = new Mpeg4Utils.DeallocFfmpegContainerEncoder(lib, _pCtx);
			new WeakReferenceWithDealloc(this, dealloc);
			
			// Created at construction, unlike the lazy decoder wrapper; the returned pointer is
			// stored as is.
			long pCtx = lib.initContainerEncoderPath(path, width, height, videoFormat, containerFormat);
			_pCtx.set(pCtx);
			
		}
		
		public int create(int imgCodecType)
		{
			synchronized(lib){
				final long pCtx = _pCtx.get();
				return lib.encoderCreate(pCtx, imgCodecType);
			}
		}
		
		public int encodeSrcFrameBuffer(int srcColorSpace, Bitmap bitmap)
		{
			synchronized(lib){
				final long pCtx = _pCtx.get();
				return lib.encodeSrcFrameBuffer(pCtx, srcColorSpace, bitmap);
			}
		}
		
		public long getBytesWrittenApproximate() {
			synchronized(lib){
				final long pCtx = _pCtx.get();
				return lib.getBytesWrittenApproximate(pCtx);
			}
		}
		
		/**
		 * Only calls encoderClose; the pointer stays set, so discard or the GC callback still
		 * frees the context.
		 */
		public int close(){
			synchronized(lib){
				final long pCtx = _pCtx.get();
				return lib.encoderClose(pCtx);
			}
		}
		
		/**
		 * Frees the encoder once; zeroing the pointer makes repeat calls and the GC callback do
		 * nothing.
		 */
		public void discard(){
			synchronized(lib){
				final long pCtx = _pCtx.get();
				if(pCtx!=0){
					lib.deallocEncoder(pCtx);
					_pCtx.set(0L);
				}
			}
		}
	}

}
