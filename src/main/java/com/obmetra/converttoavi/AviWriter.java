package com.obmetra.converttoavi;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Writes a RIFF AVI file with one MJPEG video stream: each frame is one JPEG as given. The
 * headers have a fixed size, so they are reserved first and filled in on close, when the frame
 * count, size and rate are known; the idx1 index follows the movi list.
 */
public class AviWriter implements Closeable
{
	public enum VideoFormat { JPG }

	/** Offsets in the file: the 'movi' type word, and the first frame chunk after it. */
	private static final int MOVI_FOURCC_POS = 220;
	private static final int FIRST_CHUNK_POS = 224;

	private RandomAccessFile _file;
	private final int _iDepth;
	private int _iWidth, _iHeight;
	private int _iRate = 1, _iScale = 1;
	private float _fQuality = -1;
	private int _iFrames, _iMaxFrameSize;
	private int[] _aiIndex = new int[256]; // offset, size pairs

	public AviWriter(File file, VideoFormat format, int iDepth) throws IOException
	{
		_file = new RandomAccessFile(file, "rw");
		try
		{
			_file.setLength(0);
			_file.write(new byte[FIRST_CHUNK_POS]);
		}
		catch (IOException e)
		{
			_file.close();
			throw e;
		}
		_iDepth = iDepth;
	}

	public void setVideoCompressionQuality(float fQuality) { _fQuality = fQuality; }

	public void setVideoDimension(int iWidth, int iHeight) { _iWidth = iWidth; _iHeight = iHeight; }

	/** Frames per time scale: the stream plays iFrameRate / iTimeScale frames a second. */
	public void setFrameRate(int iFrameRate) { _iRate = iFrameRate; }

	public void setTimeScale(int iTimeScale) { _iScale = iTimeScale; }

	/** Bytes written so far. */
	public long getRelativeStreamPosition() throws IOException
	{
		return _file.getFilePointer();
	}

	public void writeFrame(File fileJpeg) throws IOException
	{
		InputStream in = new FileInputStream(fileJpeg);
		try
		{
			writeFrame(in);
		}
		finally
		{
			in.close();
		}
	}

	public void writeFrame(InputStream in) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			baos.write(buf, 0, n);
		byte[] data = baos.toByteArray();

		if (_iFrames*2 == _aiIndex.length)
			_aiIndex = java.util.Arrays.copyOf(_aiIndex, _aiIndex.length*2);
		_aiIndex[_iFrames*2] = (int)(_file.getFilePointer() - MOVI_FOURCC_POS);
		_aiIndex[_iFrames*2+1] = data.length;
		_iFrames++;
		_iMaxFrameSize = Math.max(_iMaxFrameSize, data.length);

		writeFourCC("00dc");
		writeInt(data.length);
		_file.write(data);
		if ((data.length & 1) != 0)
			_file.write(0); // chunks are word aligned
	}

	/** Writes the index and the headers. A second call does nothing. */
	public void close() throws IOException
	{
		if (_file == null)
			return;
		long lMoviEnd = _file.getFilePointer();
		writeFourCC("idx1");
		writeInt(_iFrames*16);
		for (int ii=0; ii<_iFrames; ii++)
		{
			writeFourCC("00dc");
			writeInt(0x10); // AVIIF_KEYFRAME
			writeInt(_aiIndex[ii*2]);
			writeInt(_aiIndex[ii*2+1]);
		}
		long lEnd = _file.getFilePointer();

		_file.seek(0);
		writeFourCC("RIFF"); writeInt((int)(lEnd - 8)); writeFourCC("AVI ");
		writeFourCC("LIST"); writeInt(192); writeFourCC("hdrl");

		writeFourCC("avih"); writeInt(56);
		writeInt((int)(1000000L * _iScale / Math.max(_iRate, 1))); // microseconds per frame
		writeInt(_iMaxFrameSize * Math.max(_iRate / Math.max(_iScale, 1), 1));
		writeInt(0);
		writeInt(0x10); // AVIF_HASINDEX
		writeInt(_iFrames);
		writeInt(0);
		writeInt(1); // streams
		writeInt(_iMaxFrameSize);
		writeInt(_iWidth);
		writeInt(_iHeight);
		writeInt(0); writeInt(0); writeInt(0); writeInt(0);

		writeFourCC("LIST"); writeInt(116); writeFourCC("strl");
		writeFourCC("strh"); writeInt(56);
		writeFourCC("vids"); writeFourCC("MJPG");
		writeInt(0); // flags
		writeInt(0); // priority, language
		writeInt(0); // initial frames
		writeInt(_iScale);
		writeInt(_iRate);
		writeInt(0); // start
		writeInt(_iFrames); // length
		writeInt(_iMaxFrameSize);
		writeInt(_fQuality < 0 ? -1 : (int)(_fQuality * 10000));
		writeInt(0); // sample size
		writeShort(0); writeShort(0); writeShort(_iWidth); writeShort(_iHeight);

		writeFourCC("strf"); writeInt(40);
		writeInt(40);
		writeInt(_iWidth);
		writeInt(_iHeight);
		writeShort(1); // planes
		writeShort(_iDepth);
		writeFourCC("MJPG");
		writeInt(_iWidth * _iHeight * _iDepth / 8);
		writeInt(0); writeInt(0); writeInt(0); writeInt(0);

		writeFourCC("LIST"); writeInt((int)(lMoviEnd - MOVI_FOURCC_POS)); writeFourCC("movi");

		RandomAccessFile file = _file;
		_file = null;
		file.close();
	}

	private void writeFourCC(String str) throws IOException
	{
		_file.writeBytes(str);
	}

	private void writeInt(int i) throws IOException
	{
		_file.write(new byte[] {(byte)i, (byte)(i >> 8), (byte)(i >> 16), (byte)(i >> 24)});
	}

	private void writeShort(int i) throws IOException
	{
		_file.write(new byte[] {(byte)i, (byte)(i >> 8)});
	}
}
