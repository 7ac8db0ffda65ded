/*
 * Pulls one encoded H.264 still out of a camera byte stream and manages the temp filenames and
 * directory such stills are written to. Each readAndWriteH264StillFragment overload scans reads
 * for a 00 00 00 01 start code followed by a wanted NAL header (SPS by default). It copies from
 * there until the next slice NAL's start code, then appends NAL_END; the two longest overloads
 * also drop vendor packet headers from the copied bytes. Every overload gives up on end of stream,
 * after a byte limit, after about 15 seconds, or on an exception. initialize must run before
 * filenames are borrowed, and switchTempDirectory flips between external and internal storage when
 * a write fails.
 */
package com.obmetra.h264;

import android.content.Context;
import android.util.Log;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class H264Utils {
	private static final String TAG = H264Utils.class.getSimpleName();
    
    /**
     * Written after the copied data as a terminator: a start code followed by a zero header byte.
     */
    public static final byte[] NAL_END = new byte[] {0,0,0,1,0}; // 00 00 00 01 00
    
    /**
     * Defaults: give up after 10000 bytes without a match, and look for a header with NAL type 7.
     */
    public static boolean readAndWriteH264StillFragment(InputStream in, OutputStream outputStream) {
    	return readAndWriteH264StillFragment(in, outputStream, 10000,0);
    }

    /**
     * Returns true only after the wanted NAL unit and everything after it, up to the next slice
     * NAL, has been written. nalMagic 0 means any header whose low five bits are 7. Any other
     * value must equal the whole header byte, and that byte is compared as a signed byte, so
     * nalMagic has to lie in -128..127. Returns false on end of stream, on passing limit when
     * limit is positive, on timeout, or on any exception.
     */
    public static boolean readAndWriteH264StillFragment(InputStream in, OutputStream outputStream, int limit, int nalMagic) {
        byte[] buffer = ResourceUtils.getReadBuf();
        
        try {
	        long nTimeStart = System.currentTimeMillis();
	        // mode counts the zero bytes of the start code matched so far
	        int mode = 0;
	        // Counted only when limit is positive; for example, with limit 10000 and reads of 4096
	        // bytes, the third read (12288 in total) returns false.
	        int uStreamByteCount = 0;
	        int uIterations = 0;
	        do {
	        	int length = in.read(buffer);
	            if (length < 0) {
	                return false;
	            }
	            int num_bytes = length;
	            int index = 0;
	            // mode keeps its value across reads, so zeros at the end of one read still count
	            // toward a start code in the next.
	            while (index < length) {
	                byte value = buffer[index];
	                if (mode == 0) {
	                	if (value == 0) {
	                		mode = 1;
	                	}
	                	else if (num_bytes > 3) {
	                		// skip ahead over non-zero bytes, a start code needs zeros
	                		int next = index + 1;
	                		// num_bytes is the count of unscanned bytes from index to the end of
	                		// the read, so num_bytes > 3 keeps index+3 in range. With bytes 5 6 7
	                		// 8 at index 0, index becomes 3 and the bottom index++ makes it 4, so
	                		// four non-zero bytes pass in one step. If a zero sits at index+1, +2
	                		// or +3, index stops just before it so the bottom index++ lands on
	                		// that zero. num_bytes drops by the same amount as index.
	                		if (buffer[next] != 0) {
	                			num_bytes--;
	                			index = next + 1;
	                			if (buffer[index] != 0) {
	                				num_bytes--;
	                				next = index + 1;
	                				if (buffer[next] != 0) {
	                					num_bytes--;
	                					index = next;
	                				}
	                			}
	                			else {
	                				index = next;
	                			}
	                		}
	                	}
	                }
	                else if (mode == 1) {
	                	if (value == 0) {
	                		mode = 2;
	                	}
	                	else {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 2) {
	                	if (value == 0) {
	                		mode = 3;
	                	}
	                	else {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 3) {
	                	// A fourth zero keeps mode at 3. num_bytes > 1 keeps buffer[index+1], the
	                	// header byte, inside this read. For example, a header 0x67 matches for
	                	// nalMagic 0 since 0x67 & 0x1f is 7.
	                	if ((value == 1) && (num_bytes > 1)
	                			&& (((nalMagic == 0) && ((buffer[index+1] & 0x1f) == 0x07)) || ((nalMagic != 0) && (buffer[index+1] == nalMagic)))) {
	                		// found the start of the wanted NAL unit (SPS by default)
	                		outputStream.write(0);
	                		outputStream.write(0);
	                		outputStream.write(0);
	                        // buffer[index] is the 01 byte, so together with the three zeros just
	                        // written the output begins with a full 00 00 00 01 start code and the
	                        // header.
	                        outputStream.write(buffer, index, length - index);

	                        int copyLength;
	                        // Copies at least 6144 more bytes without scanning them; each read
	                        // takes whatever the stream gives, so the total can overshoot, e.g.
	                        // two reads of 4000 copy 8000. The slice search starts only after
	                        // this.
	                        for (int toCopy = 6144; toCopy > 0; toCopy -= copyLength) {
	                        	copyLength = in.read(buffer);
	                        	if (copyLength < 0) {
	                        		return false;
	                        	}
	                        	outputStream.write(buffer, 0, copyLength);
	                        }

	                        // copy until the start code of the next slice NAL unit
	                        int endMode = 0;
	                        // endMode repeats the start-code matcher on the copied data and keeps
	                        // its value across reads, so a start code split between two reads is
	                        // still seen.
	                        while (true) {
	                        	int read = in.read(buffer);
	                        	if (read < 0) {
	                        		return false;
	                        	}
	                        	int remaining = read;
	                        	int pos = 0;
	                        	while (pos < read) {
	                        		byte endValue = buffer[pos];
	                        		if (endMode == 0) {
	                        			if (endValue == 0) {
	                        				endMode = 1;
	                        			}
	                        			else if (remaining > 3) {
	                        				int next = pos + 1;
	                        				if (buffer[next] != 0) {
	                        					remaining--;
	                        					pos = next + 1;
	                        					if (buffer[pos] != 0) {
	                        						remaining--;
	                        						next = pos + 1;
	                        						if (buffer[next] != 0) {
	                        							remaining--;
	                        							pos = next;
	                        						}
	                        					}
	                        					else {
	                        						pos = next;
	                        					}
	                        				}
	                        			}
	                        		}
	                        		else if (endMode == 1) {
	                        			if (endValue == 0) {
	                        				endMode = 2;
	                        			}
	                        			else {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 2) {
	                        			if (endValue == 0) {
	                        				endMode = 3;
	                        			}
	                        			else {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 3) {
	                        			// Extra zeros keep endMode at 3, so 00 00 00 00 01 still
	                        			// counts as a start code.
	                        			if (endValue == 1) {
	                        				endMode = 4;
	                        			}
	                        			else if (endValue != 0) {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 4) {
	                        			// slice NAL unit (type 1 or 5)
	                        			if ((endValue & 0x1b) == 1) {
	                        				// The mask 0x1b ignores bit 2 and the nal_ref_idc
	                        				// bits, so types 1 and 5 both give 1 (0x65 & 0x1b = 1,
	                        				// 0x41 & 0x1b = 1). This read is written up to three
	                        				// bytes before the header byte, then NAL_END closes
	                        				// the output.
	                        				int end = pos - 3;
	                        				if (end > 0) {
	                        					outputStream.write(buffer, 0, end);
	                        				}
	                        				outputStream.write(NAL_END);
	                        				return true;
	                        			}
	                        			// Any other NAL type resets the matcher, and copying goes
	                        			// on.
	                        			endMode = 0;
	                        		}
	                        		pos++;
	                        		remaining--;
	                        	}
	                        	// Reached only when this read held no slice start; it is passed
	                        	// through whole.
	                        	outputStream.write(buffer, 0, read);
	                        }
	                	}
	                	// A start code whose header does not match resets the search, while extra
	                	// zeros keep mode at 3.
	                	if (value != 0) {
	                		mode = 0;
	                	}
	                }
	            	index++;
	            	num_bytes--;                    	
	            }
	            if (limit > 0) {
	            	uStreamByteCount += length;
	            	if (uStreamByteCount > limit) {
	            		return false;
	            	}
	            }
	            // The clock is checked only on every fifth read. Reading goes on while the count
	            // is not a multiple of 5 or while no more than 15000 ms have passed, so a slow
	            // stream can run up to four reads past 15 seconds.
	            uIterations++;
	        } while ((uIterations % 5 != 0) || (System.currentTimeMillis() - nTimeStart <= 15000L));
	        // Timed out without finding the wanted NAL.
	        return false;

        } catch (Exception e) {
        	Log.e(TAG, "readAndWriteH264StillFragment exception", e);

        	// Writing one byte probes the output. If that write fails, the temp directory is
        	// swapped, and because that clears the filename pool, later borrowed names point into
        	// the other directory.
        	try {
				outputStream.write(0);
			} catch (IOException e1) {
				switchTempDirectory();
			}
        	return false;
        }
    }
    
    /**
     * Variant for streams wrapped in fixed-size vendor packets. Once the wanted NAL is found, any
     * run keyFB keyFC keyFD (and keyFE unless it is -1) seen while endMode is 0 marks a header of
     * skip bytes that is left out of the output. Unlike the first overload, the header byte is
     * examined in its own step, so it is found even when it arrives in the next read, and there is
     * no 6144-byte blind copy.
     */
    public static boolean readAndWriteH264StillFragment(InputStream in, OutputStream outputStream, int limit, int nalMagic, byte keyFB, byte keyFC, byte keyFD, byte keyFE, int skip) {
        byte[] buffer = ResourceUtils.getReadBuf();
        
        try {
	        long nTimeStart = System.currentTimeMillis();
	        // mode counts the bytes of the 00 00 00 01 start code matched so far
	        int mode = 0;
	        int uStreamByteCount = 0;
	        int uIterations = 0;
	        do {
	        	// Searching reads at most 1024 bytes at a time, so limit is checked in steps of at
	        	// most 1024.
	        	int length = in.read(buffer, 0, 1024);
	            if (length < 0) {
	                return false;
	            }
	            int num_bytes = length;
	            int index = 0;
	            while (index < length) {
	                byte value = buffer[index];
	                if (mode == 0) {
	                	if (value == 0) {
	                		mode = 1;
	                	}
	                	else if (num_bytes > 3) {
	                		// skip ahead over non-zero bytes, a start code needs zeros
	                		int next = index + 1;
	                		if (buffer[next] != 0) {
	                			num_bytes--;
	                			index = next + 1;
	                			if (buffer[index] != 0) {
	                				num_bytes--;
	                				next = index + 1;
	                				if (buffer[next] != 0) {
	                					num_bytes--;
	                					index = next;
	                				}
	                			}
	                			else {
	                				index = next;
	                			}
	                		}
	                	}
	                }
	                else if (mode == 1) {
	                	if (value == 0) {
	                		mode = 2;
	                	}
	                	else {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 2) {
	                	if (value == 0) {
	                		mode = 3;
	                	}
	                	else {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 3) {
	                	// After 00 00 00 01, mode 4 treats the next byte as the NAL header, even
	                	// if that byte is the first one of the next read.
	                	if (value == 1) {
	                		mode = 4;
	                	}
	                	else if (value != 0) {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 4) {
	                	if (((nalMagic == 0) && ((value & 0x1f) == 0x07)) || ((nalMagic != 0) && (value == nalMagic))) {
	                		// found the start of the wanted NAL unit (SPS by default)
	                		outputStream.write(0);
	                		outputStream.write(0);
	                		outputStream.write(0);
	                		// The full start code is written again because its bytes may have come
	                		// from earlier reads; the copy then goes on from the header byte at
	                		// index.
	                		outputStream.write(1);
	                        outputStream.write(buffer, index, length - index);

	                        // copy until the start code of the next slice NAL unit, dropping
	                        // the vendor packet headers that start with the key bytes
	                        int pos = 0;
	                        // pos carries over between reads: it is where scanning of the next
	                        // read begins, taken from nextPos when a packet header runs past the
	                        // end of a read.
	                        int endMode = 0;
	                        while (true) {
	                        	int read = in.read(buffer);
	                        	if (read < 0) {
	                        		return false;
	                        	}
	                        	// remaining counts the bytes from pos to the end of this read; the
	                        	// key test needs remaining >= 4 so that buffer[pos+3] lies inside
	                        	// it.
	                        	int remaining = read - pos;
	                        	int nextPos = 0;
	                        	int copyStart = pos;
	                        	while (pos < read) {
	                        		byte endValue = buffer[pos];
	                        		if (endMode == 0) {
	                        			// Key bytes are tested only while endMode is 0, so a
	                        			// header that falls inside a partly matched start code is
	                        			// copied through rather than dropped.
	                        			if ((endValue == keyFB) && (remaining >= 4) && (buffer[pos+1] == keyFC)
	                        					&& (buffer[pos+2] == keyFD) && ((keyFE == -1) || (buffer[pos+3] == keyFE))) {
	                        				// Writes everything before the header, then pos jumps
	                        				// over it.
	                        				outputStream.write(buffer, copyStart, pos - copyStart);
	                        				// header continues into the next read
	                        				if (remaining < skip) {
	                        					nextPos = skip - remaining;
	                        				}
	                        				// The loop's pos++ below also runs, so the byte right
	                        				// after the header is copied (copyStart points at it)
	                        				// but not scanned.
	                        				pos += skip;
	                        				remaining -= skip;
	                        				copyStart = pos;
	                        			}
	                        			else if (endValue == 0) {
	                        				endMode = 1;
	                        			}
	                        		}
	                        		else if (endMode == 1) {
	                        			if (endValue == 0) {
	                        				endMode = 2;
	                        			}
	                        			else {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 2) {
	                        			if (endValue == 0) {
	                        				endMode = 3;
	                        			}
	                        			else {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 3) {
	                        			if (endValue == 1) {
	                        				endMode = 4;
	                        			}
	                        			else if (endValue != 0) {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 4) {
	                        			// slice NAL unit (type 1 or 5)
	                        			if ((endValue & 0x1b) == 1) {
	                        				// Writes from copyStart up to three bytes before the
	                        				// slice header byte, leaving out any headers dropped
	                        				// earlier in this read, then NAL_END.
	                        				int end = pos - 3;
	                        				if (end > 0) {
	                        					outputStream.write(buffer, copyStart, end - copyStart);
	                        				}
	                        				outputStream.write(NAL_END);
	                        				return true;
	                        			}
	                        			endMode = 0;
	                        		}
	                        		pos++;
	                        		remaining--;
	                        	}
	                        	// Passes through the tail after the last dropped header; when a
	                        	// header ran past the end of the read, copyStart is beyond read
	                        	// and nothing is written.
	                        	if (copyStart < read) {
	                        		outputStream.write(buffer, copyStart, read - copyStart);
	                        	}
	                        	// nextPos is 0 unless a header was cut off, so the next read is
	                        	// normally scanned from its first byte.
	                        	pos = nextPos;
	                        }
	                	}
	                	if (value != 0) {
	                		mode = 0;
	                	}
	                }
	            	index++;
	            	num_bytes--;                    	
	            }
	            // Unlike the first overload, limit always applies: with limit 0 the search gives
	            // up after the first non-empty read that has no match.
	            uStreamByteCount += length;
	            if (uStreamByteCount > limit) {
	            	return false;
	            }
	            uIterations++;
	        } while ((uIterations % 5 != 0) || (System.currentTimeMillis() - nTimeStart <= 15000L));
	        return false;

        } catch (Exception e) {
        	Log.e(TAG, "readAndWriteH264StillFragment exception", e);

        	try {
				outputStream.write(0);
			} catch (IOException e1) {
				switchTempDirectory();
			}
        	return false;
        }
    }

    /**
     * Variant where each vendor packet header has delimiters instead of a fixed length: it starts
     * with magicOne to magicFour and ends after magicFive to magicEight. The four start bytes must
     * lie in the same read, and no header state carries over between reads.
     */
    public static boolean readAndWriteH264StillFragment(InputStream in, OutputStream outputStream, int limit, int nalMagic, byte magicOne, byte magicTwo, byte magicThree, byte magicFour, byte magicFive, byte magicSix, byte magicSeven, byte magicEight) {
        byte[] buffer = ResourceUtils.getReadBuf();
        
        try {
	        long nTimeStart = System.currentTimeMillis();
	        int uStreamByteCount = 0;
	        int uIterations = 0;
	        // mode counts the bytes of the 00 00 00 01 start code matched so far
	        int mode = 0;
	        do {
	        	int length = in.read(buffer, 0, 1024);
	            if (length < 0) {
	                return false;
	            }
	            int num_bytes = length;
	            int index = 0;
	            while (index < length) {
	                byte value = buffer[index];
	                if (mode == 0) {
	                	if (value == 0) {
	                		mode = 1;
	                	}
	                	else if (num_bytes > 3) {
	                		// skip ahead over non-zero bytes, a start code needs zeros
	                		int next = index + 1;
	                		if (buffer[next] != 0) {
	                			num_bytes--;
	                			index = next + 1;
	                			if (buffer[index] != 0) {
	                				num_bytes--;
	                				next = index + 1;
	                				if (buffer[next] != 0) {
	                					num_bytes--;
	                					index = next;
	                				}
	                			}
	                			else {
	                				index = next;
	                			}
	                		}
	                	}
	                }
	                else if (mode == 1) {
	                	if (value == 0) {
	                		mode = 2;
	                	}
	                	else {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 2) {
	                	if (value == 0) {
	                		mode = 3;
	                	}
	                	else {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 3) {
	                	if (value == 1) {
	                		mode = 4;
	                	}
	                	else if (value != 0) {
	                		mode = 0;
	                	}
	                }
	                else if (mode == 4) {
	                	if (((nalMagic == 0) && ((value & 0x1f) == 0x07)) || ((nalMagic != 0) && (value == nalMagic))) {
	                		// found the start of the wanted NAL unit (SPS by default)
	                		outputStream.write(0);
	                		outputStream.write(0);
	                		outputStream.write(0);
	                		outputStream.write(1);
	                        // The output begins with a full start code plus the rest of this read
	                        // from the header byte on.
	                        outputStream.write(buffer, index, length - index);

	                        // copy until the start code of the next slice NAL unit, dropping
	                        // the vendor packet headers between the first and second magic
	                        int endMode = 0;
	                        while (true) {
	                        	int read = in.read(buffer);
	                        	if (read < 0) {
	                        		return false;
	                        	}
	                        	// Each read is scanned from its first byte, with remaining set to
	                        	// the read's length.
	                        	int remaining = read + 0;
	                        	int pos = 0;
	                        	int copyStart = 0;
	                        	while (pos < read) {
	                        		byte endValue = buffer[pos];
	                        		if (endMode == 0) {
	                        			if ((endValue == magicOne) && (remaining >= 4) && (buffer[pos+1] == magicTwo)
	                        					&& (buffer[pos+2] == magicThree) && (buffer[pos+3] == magicFour)) {
	                        				outputStream.write(buffer, copyStart, pos - copyStart);
	                        				int skip;
	                        				// With no end marker, the loop stops with skip at
	                        				// max(4, remaining - 3), dropping all but the last 3
	                        				// bytes; for example, remaining 100 drops 97. A marker
	                        				// found at offset k gives skip = k + 4, dropping
	                        				// through the marker.
	                        				for (skip = 4; skip < remaining - 3; skip++) {
	                        					if ((buffer[pos+skip] == magicFive) && (buffer[pos+skip+1] == magicSix)
	                        							&& (buffer[pos+skip+2] == magicSeven) && (buffer[pos+skip+3] == magicEight)) {
	                        						skip += 4;
	                        						break;
	                        					}
	                        				}
	                        				// As in the key-byte overload, the loop's pos++ also
	                        				// runs, so the byte after the dropped span is copied
	                        				// but not scanned.
	                        				pos += skip;
	                        				remaining -= skip;
	                        				copyStart = pos;
	                        			}
	                        			else if (endValue == 0) {
	                        				endMode = 1;
	                        			}
	                        		}
	                        		else if (endMode == 1) {
	                        			if (endValue == 0) {
	                        				endMode = 2;
	                        			}
	                        			else {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 2) {
	                        			if (endValue == 0) {
	                        				endMode = 3;
	                        			}
	                        			else {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 3) {
	                        			if (endValue == 1) {
	                        				endMode = 4;
	                        			}
	                        			else if (endValue != 0) {
	                        				endMode = 0;
	                        			}
	                        		}
	                        		else if (endMode == 4) {
	                        			// slice NAL unit (type 1 or 5)
	                        			if ((endValue & 0x1b) == 1) {
	                        				int end = pos - 3;
	                        				if (end > 0) {
	                        					outputStream.write(buffer, copyStart, end - copyStart);
	                        				}
	                        				outputStream.write(NAL_END);
	                        				return true;
	                        			}
	                        			endMode = 0;
	                        		}
	                        		pos++;
	                        		remaining--;
	                        	}
	                        	// Copies the tail after the last dropped span; a span that ends
	                        	// exactly at the end of the read leaves copyStart equal to read,
	                        	// and nothing is written.
	                        	if (copyStart < read) {
	                        		outputStream.write(buffer, copyStart, read - copyStart);
	                        	}
	                        }
	                	}
	                	if (value != 0) {
	                		mode = 0;
	                	}
	                }
	            	index++;
	            	num_bytes--;                    	
	            }
	            // limit applies here whatever its value, as in the key-byte overload.
	            uStreamByteCount += length;
	            if (uStreamByteCount > limit) {
	            	return false;
	            }
	            uIterations++;
	        } while ((uIterations % 5 != 0) || (System.currentTimeMillis() - nTimeStart <= 15000L));
	        return false;

        } catch (Exception e) {
        	Log.e(TAG, "readAndWriteH264StillFragment exception", e);

        	try {
				outputStream.write(0);
			} catch (IOException e1) {
				switchTempDirectory();
			}
        	return false;
        }
    }

	public static boolean g_bUseNewerQseeCode = false;
	/**
	 * Chooses the temp directory. Setup runs whenever the current choice is null, gone or not
	 * writable, and the check is repeated inside the lock so that a thread entering after
	 * another's setup finds the directory already set. It prefers a "temp" folder under external
	 * storage and falls back to the app cache dir.
	 */
	public static void initialize(Context context) {
		if ((_cacheBitmapDirectoryFile == null) || (_cacheBitmapDirectoryFile.exists() == false) || (!_cacheBitmapDirectoryFile.canWrite())) {
			synchronized (H264Utils.class) {
				if ((_cacheBitmapDirectoryFile == null) || (_cacheBitmapDirectoryFile.exists() == false) || (!_cacheBitmapDirectoryFile.canWrite())) {
					File fileSdcardMounted = FragmentationUtils.getExternalStorageDirectory(context);
			        String filename = fileSdcardMounted.getAbsolutePath()+"/temp";
			        
			        // The external File stays in _cacheBitmapDirectoryFileSdcard even if it proves
			        // unusable below, so switchTempDirectory can move to it later once it exists.
			        _cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileSdcard = new File(filename);
			        if (_cacheBitmapDirectoryFile.exists() == false) {
			        	if (!_cacheBitmapDirectoryFile.mkdirs()) {
			        		_cacheBitmapDirectoryFile = null;
			        	}
			        }
			        else {
			        	if ((_cacheBitmapDirectoryFile.isDirectory() == false) || (!_cacheBitmapDirectoryFile.canWrite())) {
				        	_cacheBitmapDirectoryFile = null;
			        	}
			        }
			        // The cache dir is recorded as the internal candidate on every setup, whether
			        // or not external storage worked.
			        _cacheBitmapDirectoryFileInternal = context.getCacheDir();
			        if (_cacheBitmapDirectoryFile == null) {
			        	_cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileInternal;
			        }
			        
			        if (_cacheBitmapDirectoryFile != null) {
			    		// hide this temp dir from MediaStore using .nomedia
			    		File fileNoMedia = new File(_cacheBitmapDirectoryFile+"/.nomedia");
			    		if (!fileNoMedia.exists()) {
			    			try {
			    				// A failure here is ignored and does not change the chosen
			    				// directory.
			    				fileNoMedia.createNewFile();
			    			} catch (Exception ex) {
			    			}
			    		}
			        }
				}
			}
		}
	}

	/**
	 * Directory that borrowed filenames point into; the next two fields hold the external and
	 * internal candidates that switchTempDirectory moves between.
	 */
	static File _cacheBitmapDirectoryFile;
	static File _cacheBitmapDirectoryFileSdcard;
	static File _cacheBitmapDirectoryFileInternal;
	
	public static File getCacheBitmapDirectoryFile() {
		return _cacheBitmapDirectoryFile;
	}

	/**
	 * Moves to the other candidate only if that one exists. The pool is cleared so names in the
	 * old directory are not handed out again, and numbering goes on in the new one, e.g. from
	 * image10. If the current directory is neither candidate, nothing changes.
	 */
	public static void switchTempDirectory() {
		synchronized (H264Utils.class) {
			if (_cacheBitmapDirectoryFile == _cacheBitmapDirectoryFileSdcard) {
				if ((_cacheBitmapDirectoryFileInternal != null) && (_cacheBitmapDirectoryFileInternal.exists())) {
					_cacheBitmapFilenames.clear();
					_cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileInternal;
				}
			}
			else if (_cacheBitmapDirectoryFile == _cacheBitmapDirectoryFileInternal) {
				if ((_cacheBitmapDirectoryFileSdcard != null) && (_cacheBitmapDirectoryFileSdcard.exists())) {
					_cacheBitmapFilenames.clear();
					_cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileSdcard;
				}
			}
		}
	}

	/**
	 * Next number for a new image filename; it only grows, so no number is issued twice.
	 */
	static int _cacheBitmapFilenameCount;
	static ConcurrentLinkedQueue<String> _cacheBitmapFilenames;
	
	/**
	 * Hands out a temp path from a FIFO pool. On first use the pool is filled with image0 to
	 * image9 in the current directory, so initialize must have set the directory by then. When the
	 * pool is empty, the next ten numbers are added: after image0 to image9 are all borrowed, the
	 * next call adds image10 to image19 and returns image10.
	 */
	public static String borrowTempCacheBitmapFilename() {
		if (_cacheBitmapFilenames == null) {
			synchronized (H264Utils.class) {
				if (_cacheBitmapFilenames == null) {

					_cacheBitmapFilenames = new ConcurrentLinkedQueue<String>();

					for (_cacheBitmapFilenameCount=0; (_cacheBitmapFilenameCount < 10); _cacheBitmapFilenameCount++) {
						String filename = _cacheBitmapDirectoryFile.getAbsolutePath()+"/image"+_cacheBitmapFilenameCount;
						_cacheBitmapFilenames.add(filename);
					}
				}
			}
		}
		// The refill and the remove share one lock, so two callers cannot both see an empty pool
		// and refill it twice.
		synchronized (H264Utils.class) {
			if (_cacheBitmapFilenames.size() == 0) {
				int limit = _cacheBitmapFilenameCount+10;
				for (; (_cacheBitmapFilenameCount < limit); _cacheBitmapFilenameCount++) {
					String filename = _cacheBitmapDirectoryFile.getAbsolutePath()+"/image"+_cacheBitmapFilenameCount;
					_cacheBitmapFilenames.add(filename);
				}
			}
			return _cacheBitmapFilenames.remove();
		}
	}
	
	/**
	 * Deletes the file and puts its name back in the pool; a name whose file does not exist is
	 * returned as well. If the delete fails, the file is only marked for deletion at JVM exit and
	 * its name is not reused. A name whose parent is not the current directory, as after
	 * switchTempDirectory, is dropped too.
	 */
	public static void returnTempCacheBitmapFilename(String filename) {
		boolean bSuccess = true;
		File file = new File(filename);
		if (file.exists()) {
			bSuccess = file.delete();
			if (!bSuccess) {
				file.deleteOnExit();
			}
		}
		if (bSuccess) {
			synchronized (H264Utils.class) {
				if ((_cacheBitmapDirectoryFile != null) && _cacheBitmapDirectoryFile.getAbsolutePath().equals(file.getParent())) {
					_cacheBitmapFilenames.add(filename);
				}
			}
		}
	}

}
