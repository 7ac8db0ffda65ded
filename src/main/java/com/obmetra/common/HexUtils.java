package com.obmetra.common;

import java.io.IOException;
import java.io.Writer;

public class HexUtils
{
	// handy tool to append a byte to a string buffer as a hex value
	private static final char bcdLookup[] =
		{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	public static void appendHex(StringBuilder sb, byte bIn)
	{
		// ">> 4" sign-extends negative bytes, but "& 0xf" keeps only the high nibble, e.g.
		// (byte)0xAB gives "AB".
		sb.append(bcdLookup[(bIn >> 4) & 0xf]);
		sb.append(bcdLookup[bIn & 0xf]);
	}
	
	/**
	 * Formats iSize bytes starting at iOffset; zero or negative iSize gives "".
	 */
	public static final String bytesToHexStr(byte[] pData, int iOffset, int iSize, boolean bSpaceIt)
	{
		StringBuilder out=new StringBuilder();
		
		int pos=iOffset;
		while (iSize > 0) {
			// adds separators if we are supposed to do that: a line break after every 16 bytes,
			// two spaces after every 8 bytes, else a single space
			if (bSpaceIt && pos > iOffset) {
				int zeroOffsetPos=pos-iOffset;				
				if ((zeroOffsetPos%16)==0) {
					out.append("\r\n");
				} else if ((zeroOffsetPos%8)==0) {
					out.append("  ");
				} else {
					out.append(" ");
				}
			}
			byte b=pData[pos++];
			--iSize;
			
			out.append(bcdLookup[(b>>>4) & 0xf]);
			out.append(bcdLookup[b & 0xf]);
		}

		return out.toString();
	}

	// returns null if the string is null; spaces are ignored
	public static final byte[] hexStrToBytes(String str)
	{
            byte[] bytes;
            if (str == null) {
                  return null;
            }
            if (str.contains(" ")) {
                  str=str.replaceAll(" ", "");
            }

            int len=str.length();
            // Only spaces are removed. An odd length gets a leading 0, e.g. "ABC" gives {0x0A,
            // 0xBC}.
            bytes=new byte[(len+1)/2];
            for (int p=0, b=0; p < len;) {
                  if (p == 0 && (len % 2) == 1) {
                        // if there's an odd number of hex values, treat the first one as having a leading 0
                        bytes[b++] = (byte)Character.digit(str.charAt(p++), 16);
                  } else {
                        bytes[b++] = (byte)((Character.digit(str.charAt(p++), 16) << 4) + Character.digit(str.charAt(p++), 16));
                  }
            }
            return bytes;
      }
	
	protected static void printHexBlock(Writer out, String hexstr)
	{
		// this only prints on 16-byte blocks
		int block=16*3;  // 16 bytes on a line * 3 chars per byte

		int strlen=hexstr.length();

		byte[] addrabuf=new byte[4];
		for (int i=0; i < strlen; i+=block+2) {  // each row is followed by "\r\n"
			// output the address
			try {
                            try {
                                    ByteUtils.writeIntTo4BytesBigEndian(i/(block+2)*16, addrabuf, 0);
                                    out.write(bytesToHexStr(addrabuf, 0, 4, false));
                                    out.write("  ");  // indent 2 spaces

                                    // A last row shorter than 48 chars makes substring throw, and
                                    // the catch then writes the remainder.
                                    out.write(hexstr.substring(i, i+block) + "\r\n");
                            } catch (StringIndexOutOfBoundsException ex) {
                                    // see if we need to write out a partial row
                                    ByteUtils.writeIntTo4BytesBigEndian(i/(block+2)*16, addrabuf, 0);
                                    out.write(bytesToHexStr(addrabuf, 0, 4, false));
                                    out.write("  ");  // indent 2 spaces

                                    out.write(hexstr.substring(i) + "\r\n");
                            }
                        } catch (IOException ioex) {
                            // nothing to do
                        }
		}
	}

	public static void printHexBlock(Writer out, byte[] pData)
	{
		printHexBlock(out, bytesToHexStr(pData, 0, pData.length, true));
	}

};
