package com.obmetra.common;

import java.util.zip.CRC32;

/**
 * 
 * Utility class with various functions which can return checksums on byte arrays
 * 
 *
 */
public class ChecksumUtils {
	
	/**
	 * Calculate CRC checksum of data bytes specified by data array starting
	 * at offset and length
	 * @param data
	 * @param offset
	 * @param length
	 * @return
	 */
	public static long calculateCrc32(byte[] data, int offset, int length)
	{
		// CRC32 is an unsigned 32 bit value, so it is returned as a long in 0..0xFFFFFFFF and is
		// never negative.
		CRC32 crc32 = new CRC32();
		crc32.update(data, offset, length);
		long crc32Value = crc32.getValue();
		return crc32Value;
	}


	/**
	 * Calculate CRC checksum of data bytes specified by data array
	 * @param data
	 * @return
	 */
	public static long calculateCrc32(byte[] data)
	{
		// Checksums the whole array; data must not be null.
		return calculateCrc32(data, 0, data.length);
	}
	
	

}
