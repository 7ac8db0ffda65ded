package com.obmetra.common;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
	
	/**
	 * Null until the first allocation probes the platform; after that it caches whether direct
	 * buffers are used.
	 */
	static Boolean g_bUseDirect=null;
	
	/**
	 * Allocates a direct byte buffer if possible, else just allocates a non-direct buffer
	 * with heap storage which supports arrays, so it won't need to do a copy.
	 * 
	 * @param size
	 * @return ByteBuffer
	 */
	public static ByteBuffer allocateDirectWithArrayAccessIfPossible(int size)
	{
		// Direct buffers are chosen only if a test direct buffer also exposes a backing array, so
		// callers can rely on array() either way.
		if (g_bUseDirect == null) {
			try {	
				ByteBuffer bb=ByteBuffer.allocateDirect(4);
				if (bb.hasArray() && bb.array() != null) {
					g_bUseDirect = true;  // this is ok, for now
				}
			} catch (Exception e) {
				// ignore
			}
			
			if (g_bUseDirect == null) {
				g_bUseDirect = false;  // can't use direct buffers in this environment
			}
		}
		
		// now do it.
		ByteBuffer out;
		if (g_bUseDirect) {
			out = ByteBuffer.allocateDirect(size);
		} else {
			out = ByteBuffer.allocate(size);
		}
		
		return out;
	}
}
