package com.obmetra.ipcamviewer.background;

import android.graphics.Bitmap;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.RecordSettings;
import com.obmetra.webcamdrivers.NativeLibUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class BackgroundRecordBuffers {

	/**
	 * Running total of committed bytes, counting both native slot sizes and renamed file lengths;
	 * nothing here resets it.
	 */
	public static long g_lBytesWritten = 0;

	static final boolean NDK_BUFFER_ENABLE = true;
	/**
	 * Pool size is cameras times frames: 40 × 5 = 200 slots on SDK 11 and later, otherwise 20 × 5
	 * = 100.
	 */
	public static int NDK_BUFFER_MAX_CAMERAS = (FragmentationUtils.getSdkInt() >= 11) ? 40 : 20;
	static final int NDK_BUFFER_FRAMES_PER_CAMERA = 5;
	/**
	 * Each slot holds at most 640 × 480 = 307200 JPEG bytes; larger frames go to a file.
	 */
	static final int NDK_BUFFER_MAX_JPEG_BYTES = 640 * 480;
	public static final String BUFFER_SCHEME = "buffer://";

	/**
	 * A value of -1 means allocation has not been tried yet. A value of 0 means it was tried and
	 * failed, and it is never retried. A positive value is the slot count.
	 */
	static int g_iNdkBufferCount = -1;
	static long[] g_arrNdkBufferPointers;
	/**
	 * Byte count of the JPEG stored in each slot; 0 marks the slot as free.
	 */
	static int[] g_arrNdkBufferCountUsed;
	static String[] g_arrNdkBufferRealFilepaths;

	static int getDefaultNdkBufferCount() { return NDK_BUFFER_MAX_CAMERAS * NDK_BUFFER_FRAMES_PER_CAMERA; }

	@SuppressWarnings("resource")
	synchronized
	static String saveToFileOrBuffer(String realFilepath, Bitmap bitmap, boolean BUFF_IN_MEMORY, boolean forceToFile, RecordSettings settings, Ptr<Boolean> viaFile, RecordStatus recordStatus) throws FileNotFoundException, IOException {
		viaFile.set(false);
		String filepath = null;
		OutputStream os = null;
		ByteArrayOutputStream ndk_baos = null;

		// Allocation happens once, on the first in-memory request. If any ndk_malloc returns 0,
		// everything allocated so far is freed and the count stays 0, so every later call writes
		// files.
		if (BUFF_IN_MEMORY && g_iNdkBufferCount < 0 && NativeLibUtils._bNativeLoaded) {
			boolean native_ok = true;
			g_iNdkBufferCount = 0; //we are trying..
			g_arrNdkBufferPointers = new long[getDefaultNdkBufferCount()];
			Arrays.fill(g_arrNdkBufferPointers, 0);
			for (int ii = 0; ii < getDefaultNdkBufferCount(); ++ii) {
				g_arrNdkBufferPointers[ii] = NativeLib.getNativeLib().ndk_malloc(NDK_BUFFER_MAX_JPEG_BYTES);
				if (g_arrNdkBufferPointers[ii] == 0) {
					native_ok = false;
					break;
				}
			}
			if (native_ok == false) {
				//free any we allocated
				for (int ii = 0; ii < getDefaultNdkBufferCount(); ++ii) {
					// Entries after the failing index are still 0 from the fill, so only real
					// allocations are freed.
					if (g_arrNdkBufferPointers[ii] != 0) {
						NativeLib.getNativeLib().ndk_free(g_arrNdkBufferPointers[ii]);
					}
				}
				g_arrNdkBufferPointers = null;
				recordStatus.getLogger().logError("RecordMode", "alloc native buffers failed (" + getDefaultNdkBufferCount() + ")", null);
			}
			if (g_arrNdkBufferPointers != null) {
				g_arrNdkBufferCountUsed = new int[getDefaultNdkBufferCount()];
				Arrays.fill(g_arrNdkBufferCountUsed, 0);
				g_arrNdkBufferRealFilepaths = new String[getDefaultNdkBufferCount()];
				Arrays.fill(g_arrNdkBufferRealFilepaths, null);
				g_iNdkBufferCount = getDefaultNdkBufferCount();
			}
		}

		int bestJpegQuality = settings.getRecordQuality();

		//forceToFile skips the native buffers
		if (BUFF_IN_MEMORY && forceToFile == false && g_iNdkBufferCount > 0) {
			byte[] jpeg_bytes = null;
			int iNdkBufferNum = -1;

			// First-fit search for a free slot; when every slot is occupied, the frame falls
			// through to the file path.
			for (int ii = 0; ii < g_iNdkBufferCount; ++ii) {
				if (g_arrNdkBufferCountUsed[ii] == 0) {
					iNdkBufferNum = ii;
					break;
				}
			}

			if (iNdkBufferNum >= 0) {
				ndk_baos = ResourceUtils.getBaBuf();

				//save to memory
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, bestJpegQuality, ndk_baos)) {
					jpeg_bytes = ndk_baos.toByteArray();
					// For example, a frame that compresses to 400000 bytes exceeds 307200. Its
					// bytes stay in ndk_baos and are written to the file below without compressing
					// again.
					if (jpeg_bytes.length > NDK_BUFFER_MAX_JPEG_BYTES) {
						//probably a really high resolution image, re-save files instead of storing in memory
						jpeg_bytes = null;
					}
				} else {
					recordStatus.getLogger().logError("RecordMode", "compress failed for " + bitmap.getWidth() + "x" + bitmap.getHeight(), null);
					// Clearing ndk_baos makes the file branch compress the bitmap again instead of
					// writing empty output.
					ndk_baos = null;
				}
			}

			if (jpeg_bytes != null && iNdkBufferNum >= 0) {

				//put the jpeg bytes in native memory
				int jpeg_size = jpeg_bytes.length;
				NativeLib.getNativeLib().ndk_copyToNdk(g_arrNdkBufferPointers[iNdkBufferNum], 0, jpeg_bytes, 0, jpeg_size);
				g_arrNdkBufferRealFilepaths[iNdkBufferNum] = realFilepath;
				g_arrNdkBufferCountUsed[iNdkBufferNum] = jpeg_size;

				filepath = BUFFER_SCHEME + iNdkBufferNum;

				//free jpeg bytes
				ndk_baos = null;
			}
		}

		// Reached when the pool is unavailable, forceToFile is set, no slot is free, compression
		// failed, or the frame was too large.
		if (filepath == null) {
			//NDK buffer failed, save directly to file
			viaFile.set(true);
			File fileTemp = new File(realFilepath);
			File fileDirTemp = fileTemp.getParentFile();
			if (fileDirTemp.exists() == false && fileDirTemp.mkdirs() == false) {
				return null;
			}

			try {
				os = new FileOutputStream(fileTemp);
				filepath = realFilepath;
				if (ndk_baos != null) {
					os.write(ndk_baos.toByteArray());
				} else {
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, bestJpegQuality, os) == false) {
						recordStatus.getLogger().logError("RecordMode", "compress failed for " + bitmap.getWidth() + "x" + bitmap.getHeight(), null);
						CloseUtils.close(os);
						fileTemp.delete();
						filepath = null;
					}
				}
			} catch (IOException ex) {
				recordStatus.getLogger().logError("RecordMode", "write temp file failed: " + realFilepath, ex);
				CloseUtils.close(os);
				try {
					new File(realFilepath).delete();
				} catch (Exception ex2) { }
				throw ex;
			} finally {
				CloseUtils.close(os);
				os = null;
			}
		}

		return filepath;
	}

	@SuppressWarnings("resource")
	synchronized
	static void discardFileOrBuffer(String filepath) {
		if (StringUtils.startsWith(filepath, BUFFER_SCHEME)) {
			filepath = filepath.substring(BUFFER_SCHEME.length());
			int iBufferNum = StringUtils.toint(filepath, -1);
			if (iBufferNum >= 0) {
				g_arrNdkBufferCountUsed[iBufferNum] = 0;
			}
		} else if (filepath != null) {
			File file = new File(filepath);
			File fileDir = file.getParentFile();
			if (file.delete()) {
				FileUtils.deleteEmptyDirectoryAndUp(fileDir, 3);
			}
		}
	}

	@SuppressWarnings("resource")
	synchronized
	static boolean commitFileOrBuffer(String filepath, RecordStatus recordStatus) throws Exception {
		boolean ret = false;

		if (StringUtils.startsWith(filepath, BUFFER_SCHEME)) {
			String origNdkBuffer = filepath.substring(BUFFER_SCHEME.length());
			int iBufferNum = StringUtils.toint(origNdkBuffer, -1);
			if (iBufferNum >= 0) {
				int iBufferSize = g_arrNdkBufferCountUsed[iBufferNum];
				// A slot that is already free, because it was committed or discarded, leaves ret
				// false.
				if (iBufferSize > 0) {
					String realFilepath = g_arrNdkBufferRealFilepaths[iBufferNum];
					// For example, "a/b.jpg.tttemppp" becomes "a/b.jpg"; replace removes every
					// occurrence.
					realFilepath = realFilepath.replace(".tttemppp", "");

					OutputStream fos = null;
					try {
						// The array is at least the slot maximum, so any stored frame fits; only
						// the first iBufferSize bytes are written.
						byte[] bytes = ResourceUtils.getArrayMinSize(NDK_BUFFER_MAX_JPEG_BYTES);
						NativeLib.getNativeLib().ndk_copyFromNdk(bytes, 0, g_arrNdkBufferPointers[iBufferNum], 0, iBufferSize);
						File fileFinal = new File(realFilepath);
						File fileDir = fileFinal.getParentFile();
						// If the directory cannot be made, ret stays false but finally still frees
						// the slot, so the frame is dropped.
						if (fileDir.exists() || fileDir.mkdirs()) {
							fos = new FileOutputStream(realFilepath);
							fos.write(bytes, 0, iBufferSize);
							ret = true;
							g_lBytesWritten += iBufferSize;
						}
					} catch (Exception ex) {
						recordStatus.getLogger().logError("RecordMode", "write final file failed" + realFilepath, ex);
						CloseUtils.close(fos);
						try {
							new File(realFilepath).delete();
						} catch (Exception ex2) { }
						throw ex;
					} finally {
						CloseUtils.close(fos);
						fos = null;
						g_arrNdkBufferCountUsed[iBufferNum] = 0;
					}
				}
			}
		} else if (filepath != null) {
			File fileOrig = new File(filepath);
			String filepathFinal = filepath.replace(".tttemppp", "");
			File fileFinal = new File(filepathFinal);
			// On a failed rename, the temporary file is left where it is and its bytes are not
			// counted.
			ret = fileOrig.renameTo(fileFinal);
			if (ret == false) {
				recordStatus.getLogger().logError("RecordMode", "rename final file failed" + filepathFinal, null);
			} else {
				g_lBytesWritten += fileFinal.length();
			}
		}

		return ret;
	}
}
