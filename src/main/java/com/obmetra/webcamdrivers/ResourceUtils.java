/*
 * Static helpers that pull bounded amounts of data from input streams into memory: fixed byte
 * counts, bytes up to a byte marker, HTTP chunked bodies, and a single JPEG cut out between the FF
 * D8 FF start bytes and a caller-given text marker, plus small file read and write helpers. Reads
 * go through one scratch read buffer and one ByteArrayOutputStream per thread, and the stream's
 * internal array is reached by reflection so callers can fill it directly. Because those buffers
 * are reused, a stream or backing array handed back by one call stays valid only until the next
 * call on the same thread takes the buffer again. Most read methods refuse sizes above
 * MAX_DATA_IN_MEMORY and return null or a negative count on end of stream, cancellation or
 * interruption, and several also give up on a stream that stalls.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ResourceUtils
{
	// upper limit on how much data the read functions will buffer in memory.
	final public static int MAX_DATA_IN_MEMORY = 2 * 1024 * 1024;
	
	/**
	 * Starting capacity of each thread's output stream, also used when resetBaBuf replaces an
	 * oversized one.
	 */
	public static int BYTE_ARRAY_BUF_SIZE = 16384;
	/**
	 * Length of each thread's read buffer; it is read when a thread first calls getReadBuf, so a
	 * later change only affects threads that have not used it yet.
	 */
	public static int READBUF_SIZE = 4096;
	
	/**
	 * Holds one read buffer per thread, so concurrent readers never share it; the raw ThreadLocal
	 * type is why getReadBuf casts.
	 */
	private static ThreadLocal _readBuf = new ThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			return new byte[READBUF_SIZE];
		}
	};	

	/**
	 * Any method here that reads through this buffer overwrites it, so callers must copy what they
	 * need before calling back into this class.
	 */
	public static byte[] getReadBuf()
	{
		return (byte[])_readBuf.get();
	}
	
	/**
	 * One growable output stream per thread; every read that returns a ByteArrayOutputStream hands
	 * back this same object.
	 */
	private static ThreadLocal<ByteArrayOutputStream> _baBuf = new ThreadLocal<ByteArrayOutputStream>()  
	{
		protected synchronized ByteArrayOutputStream initialValue()
		{
			return new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE);
		}
	};

	/**
	 * Null when the internal array of ByteArrayOutputStream cannot be reached;
	 * getBaBufBackingArray then returns null and its callers take their slower paths.
	 */
	static Field g_baBufArrayField;
	
	static
	{
		// reflection workaround to gain array access to ByteArrayOutputStream.
		try
		{
			Field field = ByteArrayOutputStream.class.getDeclaredField("buf");
			// The field is stored before setAccessible runs, so the catch must clear it again if
			// making it accessible throws.
			g_baBufArrayField = field;
			if (g_baBufArrayField != null)
				g_baBufArrayField.setAccessible(true);
		}
		catch (Exception e)
		{
			g_baBufArrayField = null;
		}
	}
	
	/**
	 * A single array for all threads; skipBytes only writes into it and never reads the contents
	 * back.
	 */
	static byte[] g_bufSkip;
	static
	{
		g_bufSkip = new byte[512];
	}
	
	/**
	 * The result is this thread's shared stream, emptied here, so whatever an earlier caller still
	 * held from it is discarded.
	 */
	public static ByteArrayOutputStream getBaBuf()
	{
		ByteArrayOutputStream ret = _baBuf.get();
		// reset resets the position but not the buffer.
		ret.reset();
		return ret;
	}
	
	/**
	 * size() counts bytes written, not capacity: after writing 1.5 MiB the stream is closed and
	 * replaced by a fresh 16 KiB one, while after 200 KiB it is only emptied and keeps its grown
	 * array.
	 */
	public static void resetBaBuf()
	{
		ByteArrayOutputStream buf = _baBuf.get();
		// reuse up to 1meg.
		if (buf.size() < 1024 * 1024)
		{
			buf.reset();
		}
		else
		{
			try
			{
				buf.close();
			}
			catch (Exception e)
			{
			}
			_baBuf.set(new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE));
		}
	}
	
	/**
	 * Returns the stream's current internal array, which may be longer than size() and hold stale
	 * bytes past it; null when reflection is unavailable or fails.
	 */
	public static byte[] getBaBufBackingArray(ByteArrayOutputStream baBuf)
	{
		try
		{
			if (g_baBufArrayField != null)
				return (byte[])g_baBufArrayField.get(baBuf);			
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	
	/**
	 * Hands out this thread's output stream array when it is big enough, growing the stream first
	 * if needed; the returned array is therefore overwritten by later use of that stream on the
	 * same thread.
	 */
	public static byte[] getArrayMinSize(int minSize)
	{
		byte[] retbuf = null;
		if (minSize > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return null;
		}
		
		ByteArrayOutputStream buf = _baBuf.get();
		byte[] arrBuf = getBaBufBackingArray(buf);
		// When reflection is unavailable arrBuf is null, this branch is skipped, and the null
		// result falls through to a plain new array below.
		if (arrBuf != null && arrBuf.length < minSize)
		{
			try
			{
				buf.close();
			}
			catch (Exception e)
			{
			}
			
			// round up to nearest 1k:
			minSize = ((minSize + 1023) / 1024) * 1024;			
			
			// The new capacity is rounded up to whole kilobytes, e.g. a request for 5000 bytes
			// gives a 5120-byte stream.
			_baBuf.set(new ByteArrayOutputStream(minSize));
			byte[] newArr = getBaBufBackingArray(_baBuf.get());
			if (newArr.length >= minSize)
				retbuf = newArr;
			else
				Log.e(ResourceUtils.class.getSimpleName(), "failed to set backing array size");
		}
		else
		{
			retbuf = arrBuf;
		}
		
		// Covers the no-reflection case and the case where the grown array came back too short.
		if (retbuf == null)
			retbuf = new byte[minSize];
		
		return retbuf;
	}
	
	
	
	/**
	 * Returns a copy of one JPEG: first scans for FF D8 FF, then copies bytes until the text
	 * marker detectFirstTextAfterJpg is seen or maxBufToRead bytes are collected. The stream must
	 * support mark and reset, since both the header and the marker are located by rewinding to the
	 * start of the buffer they were found in. Returns null on end of stream, interruption, a
	 * header not found within about 100,000 bytes, or a stall.
	 */
	public static byte[] readFirstJpegFromInputStream(InputStream is, int maxBufToRead, byte[] detectFirstTextAfterJpg) throws Exception
	{
		// Without a marker this becomes a plain bounded read of maxBufToRead bytes.
		if (detectFirstTextAfterJpg == null)
			return readFromInputStream(is, maxBufToRead);

		if (maxBufToRead > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return null;
		}
		
		Thread currThread = Thread.currentThread();
		if (currThread.isInterrupted())
			return null;
		
		ByteArrayOutputStream baBuf = getBaBuf();
		byte[] readBuf = getReadBuf();
		
		// scan for the jpg header (ff d8 ff), then copy the data while searching for the text marker.
		// if none are found then abort.

		final int LOOKING_FOR_STARTJPG_FF1 = 0;
		// State k means k bytes of FF D8 FF have matched: 0 wants the first ff, 1 wants d8, 2
		// wants the final ff, and 3 means the full header was seen. State survives between reads,
		// so a header split across two buffers is still found.
		final int LOOKING_FOR_STARTJPG_FF2 = 1;
		final int LOOKING_FOR_STARTJPG_D8 = 2;
		final int DETECTED_JPG = 3;
				
		int nTotal = 0;
		int nreads = 0;
		long nlastTimeout = 0;
		int state = LOOKING_FOR_STARTJPG_FF1;		
		int nread = -1;
		// mark so we can rewind to just past the jpg header once it's found.
		is.mark(readBuf.length);
		// The mark set before each read lets reset return to the start of the current buffer,
		// which is where the skip offsets below count from.
		do
		{
			nread = is.read(readBuf);
			if (nread < 0 || currThread.isInterrupted())
				break;
			nTotal += nread;
			// Limits how far the header search runs, counted in bytes read, not in bytes examined.
			if (nTotal > 100 * 1000)
				break;
			
			nreads++;
			// After 80 reads a clock starts, and every 20th read after that checks whether 30
			// seconds have passed, so a trickling stream is abandoned instead of read forever.
			if (nreads > 80)
			{
				if (nlastTimeout == 0)
					nlastTimeout = System.currentTimeMillis();
				else
				{
					if (nreads % 20 == 0)
					{
						long nDiff = System.currentTimeMillis() - nlastTimeout;
						// give up on a stalled stream.
						if (nDiff > 30 * 1000)
						{
							// Breaking out with the state below DETECTED_JPG makes the method
							// return null.
							nTotal = -2;
							break;
						}
					}
				}
			}
			
			// leftinbuf counts bytes from i to the end of this buffer, so the look-ahead below
			// never reads past nread.
			for (int i=0, leftinbuf = nread;  i < nread;  i++)
			{
				byte b = readBuf[i];
				switch (state)
				{
				case LOOKING_FOR_STARTJPG_FF1: 
					{
						if (b == (byte)0xff)
						{
							state = LOOKING_FOR_STARTJPG_FF2;
						}
						else if (leftinbuf > 3)
						{
							// skip ahead past bytes that can't start the header.
							if (readBuf[i+1] != (byte)0xff)
							{
								// Each step moves over one byte already known not to be ff, at
								// most three, so the loop's own increment lands on the next byte
								// that might start the header.
								i++;
								leftinbuf--;
								if (readBuf[i+1] != (byte)0xff)
								{
									i++;
									leftinbuf--;
									if (readBuf[i+1] != (byte)0xff)
									{
										i++;
										leftinbuf--;
									}
								}
							}
						}
						
						break;
					}
					
				case LOOKING_FOR_STARTJPG_FF2:
					{
						if (b == (byte)0xd8)
						{
							// we found the jpg.
							state = LOOKING_FOR_STARTJPG_D8;
						}
						else if (b != (byte)0xff)
						{
							// A second ff keeps state 1, so a run like ff ff d8 still matches.
							state = LOOKING_FOR_STARTJPG_FF1;
						}
						// else still looking.
						break;
					}
					
				case LOOKING_FOR_STARTJPG_D8:
					{
						if (b == (byte)0xff)
						{
							// we found the end of some stream header.
							is.reset();
							// After reset the stream is at buffer index 0, so skipping i + 1
							// leaves it just past the final ff; the three header bytes are written
							// out by hand below.
							is.skip(i + 1);
							
							// we're done buffering.
							state = DETECTED_JPG;
						}						
						else
						{
							// still looking.
							state = LOOKING_FOR_STARTJPG_FF1;
						}
						break;
					}
				}
				
				if (state == DETECTED_JPG)
					break;
				
				leftinbuf--;
			}
			
			if (state == DETECTED_JPG)
			{
				break;
			}
			else
			{
				// update our mark.  
				is.mark(readBuf.length);
			}
			
		} while (true);
		
		if (state < DETECTED_JPG)
			return null;
		
		// write the 3 jpg magic bytes now.		
		baBuf.write(255);
		baBuf.write(216);
		baBuf.write(255);
		// The header bytes count toward maxBufToRead.
		nTotal = 3;
		
		// With maxBufToRead equal to the 2 MiB limit this bulk copy is skipped and every byte goes
		// through the marker search.
		if (maxBufToRead < MAX_DATA_IN_MEMORY)
		{
			// read right up to max buf, then we'll continue looking for the text.
			// we opt for manual looping since we can easily exit at exactly the right point.
			int nLeftforBuf = maxBufToRead - 3 - (readBuf.length + 128);
			// Reserves one read buffer plus 128 bytes: with maxBufToRead 100000 and a 4096-byte
			// buffer, 95773 bytes are copied blindly. Since each read adds at most one buffer
			// while this count is still positive, the bulk copy always stops at least 128 bytes
			// short of maxBufToRead.
			if (nLeftforBuf < 0)
				nLeftforBuf = 0;
			
			while (nLeftforBuf > 0)
			{
				nread = is.read(readBuf);
				if (nread < 0 || currThread.isInterrupted())
					break;				

				baBuf.write(readBuf, 0, nread);
				nTotal += nread;
				nLeftforBuf -= nread;
			}
			// End of stream during the bulk copy gives null; an interrupt instead falls through
			// and is caught by the next read below.
			if (nread < 0)
				return null;
		}
		
		// output everything off our little buffered stream up to the text marker.
		// we will use a dumb search for the text marker.
		final byte validMarker = detectFirstTextAfterJpg[0];
		int i = 0;
		// From here state is the number of marker bytes matched so far.
		state = 0;
		is.mark(readBuf.length);
		do
		{
			nread = is.read(readBuf);
			if (nread < 0 || currThread.isInterrupted())
				return null;
			
			for (i=0;  i < nread;  i++)
			{
				if (state == 0)
				{
					if (readBuf[i] == validMarker)
						state++;
				}
				else
				{
					// check for match.
					if (readBuf[i] == detectFirstTextAfterJpg[state])
					{
						state++;
					}
					else
					{
						// On a mismatch the search restarts at 1 only when the current byte equals
						// the marker's first byte, otherwise at 0.
						state = (readBuf[i] == validMarker) ? 1 : 0;
					}
				}
				
				// if we found the marker we must reset the input stream.
				if (state >= detectFirstTextAfterJpg.length)
				{
					// i is the index of the last marker byte, so only bytes before it are kept and
					// the stream is left at that byte; with a one-byte marker the marker itself
					// stays unread for the next reader.
					is.reset();
					is.skip(i);
					nread = i;
					break;
				}
			}
			
			// Once the output reaches maxBufToRead the JPEG is returned without the footer, even
			// if the marker was not seen.
			if (nread > 0)
			{
				baBuf.write(readBuf, 0, nread);
				nTotal += nread;
				// if we output enough for max buf, exit.
				// the count includes the 3 magic header bytes.
				if (nTotal >= maxBufToRead)
					return baBuf.toByteArray();
			}
			
			if (state >= detectFirstTextAfterJpg.length)
			{
				// now add magic jpg footer.
				baBuf.write(255);
				baBuf.write(217);
				baBuf.write(0);
				return baBuf.toByteArray();
			}
			else
			{
				// Re-marked so a marker found in the next buffer can rewind to its start.
				is.mark(readBuf.length);
			}
			
		} while (true);
	}
	
	
	
	/**
	 * Reads until countToRead bytes, end of stream or cancellation, in pieces of at most
	 * READBUF_SIZE, and returns a copy of what was collected; a countToRead of 0 gives an empty
	 * array.
	 */
	public static byte[] readFromInputStream(InputStream is, int countToRead) throws Exception
	{
		byte[] buf = null;
		
		if (countToRead > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return null;
		}
		
		if (WebCamUtils.isThreadCancelled())
			return null;
		
		ByteArrayOutputStream baBuf = getBaBuf();
		
		int nreads = 0;
		long nlastTimeout = 0;
		try
		{
			byte[] arr = getReadBuf();
			int readLen = READBUF_SIZE;
			if (countToRead <= readLen)
				readLen = countToRead;
			
			int nlen = readLen;
			int nread;
			while ((nread = is.read(arr, 0, nlen)) >= 0 && !WebCamUtils.isThreadCancelled())
			{
				baBuf.write(arr, 0, nread);
				countToRead -= nread;
				if (countToRead > 0)
				{
					nreads++;
					if (nreads > 80)
					{
						if (nlastTimeout == 0)
							nlastTimeout = System.currentTimeMillis();
						else
						{
							if (nreads % 20 == 0)
							{
								// A stalled read returns null: the return value is fixed before
								// the finally block runs, so its later assignment to buf does not
								// change it.
								long nDiff = System.currentTimeMillis() - nlastTimeout;
								// give up on a stalled stream.
								if (nDiff > 30 * 1000)
									return null;
							}
						}						
					}
					
					// The final read is shortened to what is still owed, so no more than
					// countToRead bytes are consumed: 10000 requested reads 4096, 4096, then 1808.
					nlen = readLen;
					if (countToRead <= readLen)
						nlen = countToRead;
					continue;
				}

				break;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// End of stream and swallowed exceptions both land here, so the caller receives a
			// partial array rather than null.
			buf = baBuf.toByteArray();
		}
		
		return buf;
	}
	
	/**
	 * Fills exactly nBytesToRead bytes of the caller's array from bufOffset and returns that
	 * count, -1 on end of stream, cancellation or an oversized request, and -2 after the stall
	 * check trips; a request of 0 returns 0 without reading unless already cancelled.
	 */
	public static int readIntoBuffer(InputStream is, byte[] buf, int bufOffset, int nBytesToRead) throws IOException
	{
		if (nBytesToRead > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return -1;
		}
		
		if (WebCamUtils.isThreadCancelled())
			return -1;
		
		int nreads = 0;
		long nlastTimeout = 0;
		int nread;
		int nleft = nBytesToRead;
		while (nleft > 0)
		{
			nread = is.read(buf, bufOffset, nleft);
			if (nread < 0 || WebCamUtils.isThreadCancelled())
			{
				nBytesToRead = -1;
				break;
			}
			
			bufOffset += nread;
			nleft -= nread;
			nreads++;
			if (nreads > 80)
			{
				if (nlastTimeout == 0)
					nlastTimeout = System.currentTimeMillis();
				else
				{
					if (nreads % 20 == 0)
					{
						long nDiff = System.currentTimeMillis() - nlastTimeout;
						// give up on a stalled stream.
						if (nDiff > 30 * 1000)
						{
							nBytesToRead = -2;
							break;
						}
					}					
				}				
			}
			
		}
		
		return nBytesToRead;
	}
	
	/**
	 * Returns this thread's shared stream holding exactly nBytesToRead bytes, so the caller must
	 * consume it before the next call that takes that stream; on end of stream or cancellation the
	 * stream is reset and null is returned.
	 */
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, int nBytesToRead) throws IOException
	{
		if (nBytesToRead > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return null;		
		}
		
		if (WebCamUtils.isThreadCancelled())
			return null;
		
		ByteArrayOutputStream baOut = getBaBuf();
		
		byte[] buf = getReadBuf();
		int nread;
		int nBufSize = buf.length;
		
		int nleft = nBytesToRead;
		while ((nread = is.read(buf, 0, nleft < nBufSize ? nleft : nBufSize)) >= 0 && !WebCamUtils.isThreadCancelled())
		{
			nleft -= nread;
			baOut.write(buf, 0, nread);
			if (nleft <= 0)
				return baOut;
		}
		
		resetBaBuf();
		return null;
	}
		
	/**
	 * Two modes: a positive nBytesToRead must be read in full or -1 is returned, while a negative
	 * one reads until nBytesBufsize bytes are filled or the stream ends and returns whatever
	 * arrived, -1 only if nothing did. Only nBytesBufsize is checked against the array, so a
	 * positive nBytesToRead must not exceed it.
	 */
	public static int readIntoBuffer(InputStream is, byte[] outBuf, int offs, int nBytesToRead, int nBytesBufsize) throws IOException
	{
		if (nBytesToRead > MAX_DATA_IN_MEMORY || nBytesBufsize > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return -1;
		}
		
		if (outBuf.length < offs + nBytesBufsize)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "buffer too small");
			return -1;
		}
		
		int ntotalread = 0;
		
		if (nBytesToRead == 0)
			return 0;

		if (nBytesToRead > 0)
			nBytesBufsize = nBytesToRead;
		
		int nread;
		do
		{
			nread = is.read(outBuf, offs, nBytesBufsize);
			
			// A read of 0 counts as end of stream here.
			if (nread <= 0)
			{
				if (ntotalread > 0 && nBytesToRead < 0)
					return ntotalread;
				return -1;
			}
			
			offs += nread;
			ntotalread += nread;
			nBytesBufsize -= nread;
		} while (nBytesBufsize > 0);
		
		return ntotalread;
	}
		
	
	/**
	 * Same two modes as the array overload, collecting into this thread's shared stream; a
	 * nBytesToRead of 0 returns the emptied stream, and a short positive read returns null.
	 */
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, int nBytesToRead, int nBytesBufsize) throws IOException
	{
		if (nBytesToRead > MAX_DATA_IN_MEMORY || nBytesBufsize > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return null;		
		}
		
		ByteArrayOutputStream out = getBaBuf();
		byte[] readbuf;
		int nread;
		int ntotalread = 0;
		
		if (nBytesToRead == 0)
			return out;
		
		readbuf = getReadBuf();
		if (nBytesToRead > 0)
			nBytesBufsize = nBytesToRead;		

		do
		{
			// Each read is capped at the read buffer, e.g. 10000 wanted with a 4096-byte buffer
			// takes at least three reads.
			if (readbuf.length < nBytesBufsize)
			{
				nread = is.read(readbuf);
			}
			else
			{
				nread = is.read(readbuf, 0, nBytesBufsize);
			}
			
			if (nread <= 0)
			{
				if (ntotalread > 0 && nBytesToRead < 0)
					return out;				
				return null;
			}
			
			out.write(readbuf, 0, nread);
			ntotalread += nread;
			nBytesBufsize -= nread;
		} while (nBytesBufsize > 0);
		
		return out;
	}
	
	
	/**
	 * Copies bytes into outBuf from offs until the last bytes read equal b1 b2 b3, and returns the
	 * count copied including the marker. A b3 of 0xff means only b1 b2 are matched. Returns -1 on
	 * end of stream, interruption, more bytes than outBuf.length, or any exception, including
	 * writing past the array end.
	 */
	public static int readIntoBufferUntilBytes(InputStream is, byte[] outBuf, int offs, byte b1, byte b2, byte b3) throws IOException
	{
		if (outBuf.length > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return -1;		
		}

		try
		{
			int read;
			byte n1, n2 = 0, n3 = b3;	
			
			read = is.read();
			if (read < 0)
				return -1;
			n1 = (byte)read;
			outBuf[offs++] = n1;
			
			read = is.read();
			if (read < 0)
				return -1;
			n2 = (byte)read;
			outBuf[offs++] = n2;

			int nTotal = 2;

			if (b3 != (byte)0xff)
			{
				read = is.read();
				if (read < 0)
					return -1;
				n3 = (byte)read;
				outBuf[offs++] = n3;
				nTotal++;
			}

			Thread thread = Thread.currentThread();
			while (true)
			{
				if (thread.isInterrupted())
					return -1;
				
				// Example with b3 0xff: for stream bytes x y b1 b2, the window slides twice and
				// the method returns 4.
				if (n1 == b1 && n2 == b2 && (b3 == (byte)0xff || n3 == b3))
				{
					// we found the start of whatever we were looking for.
					break;
				}
				
				if (b3 != (byte)0xff)
				{
					// shift left one into our outbuf.
					n1 = n2;
					n2 = n3;
					read = is.read();
					if (read < 0)
						return -1;
					n3 = (byte)read;
					outBuf[offs++] = n3;
					
					nTotal++;
				}
				else
				{
					n1 = n2;
					read = is.read();
					if (read < 0)
						return -1;
					n2 = (byte)read;
					outBuf[offs++] = n2;
					
					nTotal++;
				}
				
				// The cap is the whole array length regardless of offs; writing past the array end
				// throws and is reported as -1 through the catch.
				if (nTotal > outBuf.length)
					return -1;
			}
			
			return nTotal;
		}
		catch (Exception e)
		{
		}

		return -1;
	}	
	

	/**
	 * Four-byte form of the method above, with b4 of 0xff meaning only b1 b2 b3 must match. Its
	 * failures are told apart: -1 end of stream or oversized array, -4 interruption, -2 more bytes
	 * than outBuf.length, -3 any exception.
	 */
	public static int readIntoBufferUntilBytes(InputStream is, byte[] outBuf, int offs, byte b1, byte b2, byte b3, byte b4) throws IOException
	{
		if (outBuf.length > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return -1;		
		}

		try
		{
			int read;
			byte n1, n2, n3, n4 = b4;		
			read = is.read();
			if (read < 0)
				return -1;
			n1 = (byte)read;
			
			outBuf[offs++] = n1;
			
			read = is.read();
			if (read < 0)
				return -1;
			n2 = (byte)read;
			
			
			outBuf[offs++] = n2;
			
			read = is.read();
			if (read < 0)
				return -1;
			n3 = (byte)read;
			
			outBuf[offs++] = n3;

			int nTotal = 3;

			if (b4 != (byte)0xff)
			{
				read = is.read();
				if (read < 0)
					return -1;
				n4 = (byte)read;

				outBuf[offs++] = n4;
				nTotal++;
			}

			Thread thread = Thread.currentThread();
			while (true)
			{
				if (thread.isInterrupted())
					return -4;
				
				if (n1 == b1 && n2 == b2 && n3 == b3 && (b4 == (byte)0xff || n4 == b4))
				{
					// we found the start of whatever we were looking for.
					break;
				}
				
				if (b4 != (byte)0xff)
				{
					// shift left one into our outbuf.
					n1 = n2;
					n2 = n3;
					n3 = n4;
					read = is.read();
					if (read < 0)
						return -1;
					n4 = (byte)read;

					outBuf[offs++] = n4;
					
					nTotal++;
				}
				else
				{
					n1 = n2;
					n2 = n3;
					read = is.read();
					if (read < 0)
						return -1;
					n3 = (byte)read;
					
					outBuf[offs++] = n3;
					
					nTotal++;
				}

				if (nTotal > outBuf.length)
					return -2;
			}

			return nTotal;
		}
		catch (Exception e)
		{
		}

		return -3;
	}	

	/**
	 * Consumes nBytesToSkip bytes by reading them, 512 at a time, and returns that count or -1 on
	 * end of stream or cancellation; a read of 0 simply loops again.
	 */
	public static int skipBytes(InputStream is, int nBytesToSkip) throws IOException
	{
		if (WebCamUtils.isThreadCancelled())
			return -1;
		
		byte[] arr = g_bufSkip;
		long nskip;
		int nleft = nBytesToSkip;
		int ntoskip;
		
		while (nleft > 0)
		{
			ntoskip = nleft > arr.length ? arr.length : nleft;
			nskip = is.read(arr, 0, ntoskip);
			if (nskip < 0 || WebCamUtils.isThreadCancelled())
				return -1;
			nleft -= nskip;
		}
		
		return nBytesToSkip;
	}
	
	/**
	 * Copies the stream into the file until end of stream, or until at least bufAtLeast bytes when
	 * it is positive; whole buffers are written, so a limit of 5000 with full 4096-byte reads
	 * writes 8192 bytes. Errors are swallowed and the file is always closed.
	 */
	public static void dumpSomeToFile(InputStream is, String file, int bufAtLeast)
	{
		byte[] buf = getReadBuf();
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			int nTotal = 0;
			while (true)
			{
				int nread = is.read(buf);
				if (nread < 0)
					break;
				nTotal += nread;
				fos.write(buf, 0, nread);
				if (bufAtLeast > 0 && nTotal >= bufAtLeast)
					break;				
			}
		}
		catch (Exception e)
		{	
		}
		finally
		{
			CloseUtils.close(fos);
		}
	}
		
	/**
	 * The inner copy swallows its own I/O errors, so false only reports failures raised here, such
	 * as a null string. Bytes use the platform default charset.
	 */
	public static boolean dumpSomeToFile(String str, String file)
	{
		boolean ret = true;
		ByteArrayInputStream bais = null;
		try
		{
			bais = new ByteArrayInputStream(str.getBytes());
			dumpSomeToFile(bais, file, -1);
		}
		catch (Exception e)
		{
			ret = false;
		}
		finally
		{
			CloseUtils.close(bais);
		}
		return ret;
	}
	
	/**
	 * Writes nlen bytes from offs into the file, replacing it; errors are swallowed.
	 */
	public static void dumpSomeToFile(byte[] arr, int offs, int nlen, String file)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			fos.write(arr, offs, nlen);
		}
		catch (Exception e)
		{	
		}
		finally
		{
			CloseUtils.close(fos);
		}
	}
	
	/**
	 * Returns -1 only when the file cannot be opened; after that it returns the bytes read so far,
	 * which is less than lenToLoad if the file is shorter or a read fails.
	 */
	public static int readSomeFromFile(String file, byte[] outbuf, int lenToLoad)
	{
		int nTotalRead = -1;
		FileInputStream fis = null;
		try
		{
			int nread;
			fis = new FileInputStream(file);
			nTotalRead = 0;
			while (nTotalRead < lenToLoad && (nread = fis.read(outbuf, nTotalRead, lenToLoad - nTotalRead)) >= 0)
				nTotalRead += nread;
		}
		catch (Exception e)
		{
		}
		finally
		{
			CloseUtils.close(fis);
		}
				
		return nTotalRead;
	}
	
	/**
	 * Loads the whole file, so outbuf must be at least the file length; if it is smaller the first
	 * read throws inside and the result is 0. -1 when the file does not exist.
	 */
	public static int readSomeFromFile(String file, byte[] outbuf)
	{
		File f = new File(file);
		if (f.exists())
			return readSomeFromFile(file, outbuf, (int)f.length());
		return -1;
	}
	
	/**
	 * Decodes up to MAX_DATA_IN_MEMORY bytes with the platform default charset; null when the read
	 * gives up.
	 */
	public static String readAsStringFromInputStream(InputStream is)  throws IOException
	{
		String ret = null;
		try
		{
			byte[] data = ResourceUtils.readFromInputStream(is, MAX_DATA_IN_MEMORY);
			if (data != null)
				ret = new String(data);
		}
		catch (Exception e)
		{
		}
		
		return ret;	
	}
	
	
	/**
	 * With a positive len that fits the thread's output stream array, the bytes are read straight
	 * into that array and decoded from it, skipping a copy; e.g. len 100 against a 16384-byte
	 * array. Otherwise the stream overload of readIntoBuffer is used with the same len and bufsize
	 * modes; a len of 0 yields an empty string.
	 */
	public static String readAsStringFromInputStream(InputStream is, int len, int bufsize)  throws IOException
	{
		if (len > 0)
		{
			// read straight into the backing array if it's big enough.
			ByteArrayOutputStream dummy = getBaBuf();
			byte[] backingArr = getBaBufBackingArray(dummy);
			if (backingArr != null && len <= backingArr.length)
			{
				// now read directly into backing array of dummy.
				int nread = readIntoBuffer(is, backingArr, 0, len, backingArr.length);
				if (nread < 0)
					return null;
				return new String(backingArr, 0, nread);
			}
		}
		ByteArrayOutputStream baBuf = readIntoBuffer(is, len, bufsize);
		if (baBuf == null)
			return null;
		return baBuf.toString();	
	}

	
	/**
	 * Decodes an HTTP chunked body: each chunk starts with a hex size line, data follows, then a
	 * line end, and a zero size ends the body. Returns a copy of the decoded data, or null on a
	 * malformed size line, a chunk or running total beyond limit, end of stream, cancellation or
	 * any exception.
	 */
	public static byte[] readFromInputStreamChunked(InputStream is, int limit, Ptr<Integer> totalLenRet) throws Exception
	{
		byte[] buf = null;
		
		if (limit > MAX_DATA_IN_MEMORY)
		{
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			return null;		
		}
		
		if (WebCamUtils.isThreadCancelled())
			return null;

		int nTotal = 0;
		ByteArrayOutputStream baBuf = getBaBuf();
		
		try
		{
			byte[] arr = getReadBuf();

			int chunkLen = 0;
			int nread;
			while (true)
			{
				// chunkLen stays non-zero while a chunk is only partly read, so the size line is
				// parsed only at chunk boundaries.
				if (chunkLen == 0)
				{
					// we're at the start of the chunk, get the chunk len.
					boolean inExtension = false;
					int b;
					int total = 0;
					while (true)
					{
						// A size line of more than 257 bytes, line end included, is rejected.
						if (total++ > 256)
							return null;
						b = is.read();
						if (b < 0)
							return null;
						// Everything after \r up to \n is ignored, as are extensions after a space
						// or ';'.
						if (b == '\r')
						{
							inExtension = true;
							continue;
						}
						if (b == '\n')
						{
							break;
						}
						if (inExtension)
							continue;
						if (b >= '0' && b <= '9')
						{
							// Hex digits build the size: "1a" gives 1, then 16 + 10 = 26.
							chunkLen = (chunkLen << 4) | (b - '0');
						}
						else if (b >= 'a' && b <= 'f')
						{
							chunkLen = (chunkLen << 4) | (b - 'a' + 10);
						}
						else if (b >= 'A' && b <= 'F')
						{
							chunkLen = (chunkLen << 4) | (b - 'A' + 10);
						}
						else if (b == ' ' || b == ';')
						{
							// we are on to extensions.
							inExtension = true;
						}
						else
						{
							return null;
						}
					}
				}
				
				// For the last chunk only the first of the two line-end bytes read is checked.
				if (chunkLen == 0)
				{
					// last chunk, expect the trailing line end.
					is.read(arr, 0, 2);
					if (arr[0] != '\r' && arr[0] != '\n')
						return null;
					break;
				}
				
				if (chunkLen > limit)
				{
					// that's crazy.
					return null;
				}
				
				// Example: limit 1000, 900 bytes so far and a 200-byte chunk fails here before any
				// of it is read.
				if (nTotal + chunkLen > limit)
					return null;

				// A chunk larger than the read buffer is taken over several passes of the outer
				// loop.
				nread = is.read(arr, 0, Math.min(READBUF_SIZE, chunkLen));
				if (nread <= 0)
					return null;
				baBuf.write(arr, 0, nread);
				nTotal += nread;
				chunkLen -= nread;
				
				if (WebCamUtils.isThreadCancelled())
					return null;

				// The two bytes after the chunk data are read and discarded unchecked, and the
				// body ends early once the total reaches limit.
				if (chunkLen == 0)
				{
					// this is the end of the chunk, skip the \r\n
					is.read(arr, 0, 2);
					if (nTotal >= limit)
						break;
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			// This finally block also runs after the early "return null" paths. totalLenRet then
			// still reports the bytes collected, while the method returns null.
			if (nTotal > 0)
				buf = baBuf.toByteArray();
			
			if (totalLenRet != null)
				totalLenRet.set(nTotal);
		}

		// buf stays null when no data bytes were collected, so a body consisting only of the
		// zero-size chunk also returns null.
		return buf;
	}
	

	// note 255 216 is the start of a jpeg.

	public static boolean skipUntilMarker(InputStream is, int limit, byte b1, byte b2, byte b3, byte b4)
	{
		// Reads through the stream with a sliding four-byte window until it equals b1 b2 b3 b4,
		// leaving the stream just after the marker. limit counts bytes read past the first four,
		// so a limit of 0 requires the marker at the very start; false on exceeding it, end of
		// stream, cancellation or exception.
		int read;
		
	    try
		{
			read = is.read();
			if (read < 0)
				return false;
			byte n1 = (byte)read;			

			read = is.read();
			if (read < 0)
				return false;
			byte n2 = (byte)read;
			
			read = is.read();
			if (read < 0)
				return false;
			byte n3 = (byte)read;

			read = is.read();
			if (read < 0)
				return false;
			byte n4 = (byte)read;

			int nCurr = 0;
			while (n1 != b1 || n2 != b2 || n3 != b3 || n4 != b4)
			{
				nCurr++;
				if (nCurr > limit)
					return false;

				// Cancellation is polled only every 2048 bytes.
				if (nCurr % 2048 == 0)
				{
					if (WebCamUtils.isThreadCancelled())
						return false;
				}
				
				read = is.read();
				if (read < 0)
					return false;

				// shift left one
				n1 = n2;
				n2 = n3;
				n3 = n4;
				n4 = (byte)read;
			}
			return true;
	    }
		catch (Exception e)
		{
			return false;
		}
	}			

	
	/**
	 * Same scan as the four-byte version with a three-byte window.
	 */
	public static boolean skipUntilMarker(InputStream is, int limit, byte b1, byte b2, byte b3)
	{
		int read;
		
	    try
		{
			read = is.read();
			if (read < 0)
				return false;
			byte n1 = (byte)read;
			
			read = is.read();
			if (read < 0)
				return false;
			byte n2 = (byte)read;
			
			read = is.read();
			if (read < 0)
				return false;
			byte n3 = (byte)read;

			int nCurr = 0;
			while (n1 != b1 || n2 != b2 || n3 != b3)
			{
				nCurr++;
				if (nCurr > limit)
					return false;
				
				if (nCurr % 2048 == 0)
				{
					if (WebCamUtils.isThreadCancelled())
						return false;
				}
				
				read = is.read();
				if (read < 0)
					return false;

				// shift left one
				n1 = n2;
				n2 = n3;
				n3 = (byte)read;
			}
			return true;
	    }
		catch (Exception e)
		{
			return false;
		}
	}

	
	/**
	 * Same scan with a two-byte window.
	 */
	public static boolean skipUntilMarker(InputStream is, int limit, byte b1, byte b2)
	{
		int read;
		
	    try
		{
			read = is.read();
			if (read < 0)
				return false;
			byte n1 = (byte)read;
			
			read = is.read();
			if (read < 0)
				return false;
			byte n2 = (byte)read;

			int nCurr = 0;
			while (n1 != b1 || n2 != b2)
			{
				nCurr++;
				if (nCurr > limit)
					return false;
				
				if (nCurr % 2048 == 0)
				{
					if (WebCamUtils.isThreadCancelled())
						return false;
				}
				
				read = is.read();
				if (read < 0)
					return false;

				// shift left one
				n1 = n2;
				n2 = (byte)read;
			}
			return true;
	    }
		catch (Exception e)
		{
			return false;
		}
	}		
	
	/**
	 * Returns the index in buf of the first byte of a match of seqToFind within [offs, end), or
	 * -1. seqToFind must be non-empty, since its first byte is read up front.
	 */
	public static int findBytes(byte[] buf, int offs, int end, byte[] seqToFind)
	{
		final byte matchstart = seqToFind[0];
		int i = offs;
		int j = 0;
		while (i < end)
		{
			// scan for potential match.
			if (j == 0)
			{
				if (buf[i] == matchstart)
					j++;
			}
			else if (buf[i] != seqToFind[j])
			{
				// After a mismatch only the current byte is reconsidered, as a possible first
				// byte.
				j = (buf[i] == matchstart) ? 1 : 0;
			}
			else 
			{
				j++;
			}
			
			if (j >= seqToFind.length)
			{
				// Example: searching "abc" in "xxabc" completes the match at i = 4, giving 4 - 2 =
				// 2.
				return i - (seqToFind.length - 1);
			}

			i++;
		}
		
		return -1;
	}	

	/**
	 * Returns the file decoded as a string, or null when opening it fails, which is logged; the
	 * stream is closed in every case.
	 */
	public static String readAsStringFromFilepath(String filepath)
	{
		FileInputStream fis = null; 
		String ret = null;
		
		try
		{
			fis = new FileInputStream(filepath);
			ret = readAsStringFromInputStream(fis);
		}
		catch (IOException e)
		{
			Log.e(ResourceUtils.class.getSimpleName(),  "readAsStringFromFilepath " + filepath + " exceptioned: " + e.toString());
		}
		finally
		{
			CloseUtils.close(fis);
		}
		
		return ret;
	}
	
	
	/**
	 * Checks that file is an existing directory reported writable, then proves it by writing
	 * "test" to test.txt inside it, reading it back and comparing. Any existing test.txt there is
	 * overwritten.
	 */
	public static boolean canWriteReally(File file)
	{
		if (file == null)
			return false;
		
		if (file.exists() == false)
			return false;
		
		if (file.isDirectory() == false)
			return false;
		
		if (!file.canWrite())
			return false;
		
		boolean ret = true;
		String testfile = file.getAbsolutePath() + "/test.txt";
		String dummy = "test";
		if (!dumpSomeToFile(dummy, testfile))
			return false;
		
		String readtest = readAsStringFromFilepath(testfile);
		ret = StringUtils.equals(readtest, dummy);

		// cleanup
		file = new File(testfile);
		// If immediate deletion fails the test file is left for removal when the JVM exits.
		if (!file.delete())
			file.deleteOnExit();

		return ret;
	}
}
