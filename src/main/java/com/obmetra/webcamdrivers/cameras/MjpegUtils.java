package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MjpegUtils
{
	/**
	 * Reads one part's headers, then its body into bBuf, either by Content-Length or by scanning
	 * for boundary b. Returns the body size, or -1 when there are no headers, when there is
	 * neither a length nor a boundary, or when the body reaches sizeMax.
	 */
	public static int getNextBoundaryBlock(InputStream inputstream, byte[] b, byte[] bBuf, int sizeMax, Ptr<String> pheaderBuffer) throws IOException
	{
		int size = -1;

		String headers = WebCamUtils.readResponseHeaders(inputstream);
		if(headers == null)
			return -1;
		
		if(pheaderBuffer != null)
			pheaderBuffer.set(headers);
		
		// if headers don't contain a content-length, then we'll read until the boundary
		int sizeFromHeaders = -1;
		
		// "ength: " matches both "Content-Length" and "Content-length". The value runs to the
		// newline, and trim drops the '\r'. A non-numeric value gives -1.
		String strContentLength = StringUtils.getValueBetween(headers , "ength: ", "\n");
		if(strContentLength != null)
			sizeFromHeaders = StringUtils.toint(strContentLength.trim(), -1);

		// we have no recourse if not content-length info and no boundary seperator defined
		if(sizeFromHeaders <= 0 && b == null)
			return -1;				
		
		// Try to read without boundary and then find boundary first, most common way first
		if(sizeFromHeaders <= 0)
		{
			// Here we have to skip to the end of the stream, which is the boundary
			// to find the size of the frame
			byte[] readBuf = ResourceUtils.getReadBuf();
			
			Thread curThread = Thread.currentThread();
			
			// I'm sure this could be optimized, but I've been messing with this
			// for too long so keeping it simple and relying on reset/skip
			int imatches = 0;
			
			byte firstBoundaryByte = b[0];
			
			// The mark covers one full read, so reset() can return to the start of the current
			// chunk. It is re-marked after each chunk without a match.
			inputstream.mark(readBuf.length);
			
			// size stays -1 unless the boundary is found
			int sizeRead = 0;
			while(true)
			{
				int ibytesread = inputstream.read(readBuf);
				// On end of stream or interrupt, size stays -1.
				if(ibytesread < 0 || curThread.isInterrupted())
					break;
				
				boolean bFoundBoundary = false;
				
				for(int i = 0; i < ibytesread; i++)
				{
					// not found match yet
					if(imatches == 0)
					{
						if(readBuf[i] == firstBoundaryByte)
							imatches++;
					} else if(readBuf[i] == b[imatches])
						imatches++;
					else {
						
						if(readBuf[i] == firstBoundaryByte)
							imatches = 1;	// restart imatches at the seed value
						else 
							imatches = 0;

					}
					
					if(imatches >= b.length)
					{
						bFoundBoundary = true;
						
						// here we have to calculate how many bytes we actually put into our buffers = total read - matches
						int ibytesread2 = i - (b.length-1);
						// If the boundary began in an earlier chunk, the offset is clamped to 0
						// for this chunk. Example: b is 4 bytes and the match completes at i=10,
						// so the boundary starts at 7 and 7 body bytes come from this chunk.
						if(ibytesread2 <= 0)
							ibytesread2 = 0;
						
						// Rewind and skip only the body bytes, so the stream is left at the
						// boundary's first byte.
						inputstream.reset();
						
						inputstream.skip(ibytesread2);
						
						// we want the correct count for next buffer operation
						ibytesread = ibytesread2;
						
						break;
					}
				}
					
				if(ibytesread > 0)
				{
					System.arraycopy(readBuf, 0, bBuf, sizeRead, ibytesread);
					
					sizeRead += ibytesread;
					
					// The size is checked after the copy, so bBuf takes one more chunk before the
					// limit applies.
					if(sizeRead >= sizeMax)
						// too big, something's wrong getting the boundary
						return -1;
				}
								
				if(bFoundBoundary)
				{
					// we have a match
					size = sizeRead;
					break;
				} else {
					// no match, keep reading into bBuf
					inputstream.mark(readBuf.length);
				}
			}
		} else if(sizeFromHeaders > sizeMax)
			// too big, must be something wrong up the line
			return -1;
		else
		{
			// read the right amount
			
			size = ResourceUtils.readIntoBuffer(inputstream, bBuf, 0, sizeFromHeaders, sizeFromHeaders);
		}
		
		// Consume through the next '\n' unless the boundary already ends in one. This drops the
		// boundary line or the CRLF after a length-sized body.
		if(size > 0 && (b == null || b[b.length-1] != '\n') && !Thread.currentThread().isInterrupted())
		{
			// our boundary might not end in a newline, so read until a newline come next
			int ibyte = 0;
			while(true)
			{
				ibyte = inputstream.read();
				if(ibyte < 0 || ibyte == '\n')
					break;
			}
		}

		return size;
	}
	
	/**
	 * Same as the byte-array version, but it uses readMjpegHeader and collects the body into the
	 * ByteArrayOutputStream from ResourceUtils.getBaBuf. It returns null wherever the other
	 * returns -1.
	 */
	public static ByteArrayOutputStream getNextBoundaryBlock(InputStream inputstream, byte[] b, int sizeMax, Ptr<String> pheaderBuffer) throws IOException
	{
		ByteArrayOutputStream baos = null;

		String headers = WebCamUtils.readMjpegHeader(inputstream);
		if(headers == null)
			return null;
		
		if(pheaderBuffer != null)
			pheaderBuffer.set(headers);
		
		// if headers don't contain a content-length, then we'll read until the boundary
		int sizeFromHeaders = -1;
		
		String strContentLength = StringUtils.getValueBetween(headers , "ength: ", "\n");
		if(strContentLength != null)
			sizeFromHeaders = StringUtils.toint(strContentLength.trim(), -1);

		// we have no recourse if not content-length info and no boundary seperator defined
		if(sizeFromHeaders <= 0 && b == null)
			return null;				
		
		// Try to read without boundary and then find boundary first, most common way first
		if(sizeFromHeaders <= 0)
		{
			// Here we have to skip to the end of the stream, which is the boundary
			// to find the size of the frame
			ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
			
			byte[] readBuf = ResourceUtils.getReadBuf();
			
			Thread curThread = Thread.currentThread();
			
			// I'm sure this could be optimized, but I've been messing with this
			// for too long so keeping it simple and relying on reset/skip
			int imatches = 0;
			
			byte firstBoundaryByte = b[0];
			
			inputstream.mark(readBuf.length);
			
			// baos stays null unless the boundary is found
			while(true)
			{
				int ibytesread = inputstream.read(readBuf);
				if(ibytesread < 0 || curThread.isInterrupted())
					break;
				
				boolean bFoundBoundary = false;
				
				for(int i = 0; i < ibytesread; i++)
				{
					// not found match yet
					if(imatches == 0)
					{
						if(readBuf[i] == firstBoundaryByte)
							imatches++;
					} else if(readBuf[i] == b[imatches])
						imatches++;
					else {
						
						if(readBuf[i] == firstBoundaryByte)
							imatches = 1;	// restart imatches at the seed value
						else 
							imatches = 0;

					}
					
					if(imatches >= b.length)
					{
						bFoundBoundary = true;
						
						// here we have to calculate how many bytes we actually put into our buffers = total read - matches
						int ibytesread2 = i - (b.length-1);
						if(ibytesread2 <= 0)
							ibytesread2 = 0;
						
						inputstream.reset();
						
						inputstream.skip(ibytesread2);
						
						// we want the correct count for next buffer operation
						ibytesread = ibytesread2;
						
						break;
					}
				}
					
				if(ibytesread > 0)
				{
					baBuf.write(readBuf, 0, ibytesread);
					
					// The limit applies to the whole frame collected so far, checked after each
					// write.
					if(baBuf.size() >= sizeMax)
						// too big, something's wrong getting the boundary
						return null;
				}
								
				if(bFoundBoundary)
				{
					// we have a match
					baos = baBuf;
					break;
				} else {
					// no match, keep reading into baBuf
					inputstream.mark(readBuf.length);
				}
			}
		} else if(sizeFromHeaders > sizeMax)
			// too big, must be something wrong up the line
			return null;
		else
		{
			// read the right amount
			
			baos = ResourceUtils.readIntoBuffer(inputstream, sizeFromHeaders, sizeFromHeaders);
		}
		
		if(baos != null && (b == null || b[b.length-1] != '\n') && !Thread.currentThread().isInterrupted())
		{
			// our boundary might not end in a newline, so read until a newline come next
			int ibyte = 0;
			while(true)
			{
				ibyte = inputstream.read();
				if(ibyte < 0 || ibyte == '\n')
					break;
			}
		}

		return baos;
	}
}
