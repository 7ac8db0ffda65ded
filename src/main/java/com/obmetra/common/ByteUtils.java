/*
 * Static helpers that read and write ints as 2-byte or 4-byte fields in a byte array, big-endian
 * or little-endian, at a caller-given offset. Readers mask each byte with 0xff so sign bits do not
 * spread, and writers keep only the low 16 or 32 bits.
 */
package com.obmetra.common;

public class ByteUtils {

	private ByteUtils() {}

	public static int convert2BytesBigEndianToInt(byte[] b, int off) {
		// The result is always 0..65535; for example, bytes 0x12,0x34 give 0x1234 = 4660.
		return ((b[off + 0] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	public static int convert4BytesBigEndianToInt(byte[] b, int off) {
		// A first byte of 0x80 or above sets the sign bit, so the result is a negative int.
		return ((b[off + 0] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8)
				| (b[off + 3] & 0xff);
	}

	public static void writeIntTo2BytesBigEndian(int data, byte[] buffer, int startPos) {
		buffer[startPos + 0] = (byte) ((data >> 8) & 0xff);
		buffer[startPos + 1] = (byte) (data & 0xff);
	}

	public static void writeIntTo4BytesBigEndian(int data, byte[] buffer, int startPos) {
		buffer[startPos++] = (byte) ((data >> 24) & 0xff);
		buffer[startPos++] = (byte) ((data >> 16) & 0xff);
		buffer[startPos++] = (byte) ((data >> 8) & 0xff);
		buffer[startPos++] = (byte) (data & 0xff);
	}

	public static int convert2BytesLittleEndianToInt(byte[] b, int off) {
		return (b[off + 0] & 0xff) | ((b[off + 1] & 0xff) << 8);
	}

	public static int convert4BytesLittleEndianToInt(byte[] b, int off) {
		// The off++ steps advance only the local copy, so the caller's offset is unchanged.
		return (b[off++] & 0xff) | ((b[off++] & 0xff) << 8) | ((b[off++] & 0xff) << 16)
				| ((b[off++] & 0xff) << 24);
	}

	public static void writeIntTo2BytesLittleEndian(int data, byte[] buffer, int startPos) {
		buffer[startPos + 0] = (byte) (data & 0xff);
		buffer[startPos + 1] = (byte) ((data >> 8) & 0xff);
	}

	public static void writeIntTo4BytesLittleEndian(int data, byte[] buffer, int startPos) {
		buffer[startPos++] = (byte) (data & 0xff);
		buffer[startPos++] = (byte) ((data >> 8) & 0xff);
		buffer[startPos++] = (byte) ((data >> 16) & 0xff);
		buffer[startPos++] = (byte) ((data >> 24) & 0xff);
	}

}
