package com.obmetra.WebCamViewerCommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Undoes the Content-Encoding of an HTTP body.
 */
public class HttpContentEncodingUtils
{
	// the bytes of a gzip-compressed body, unpacked
	public static byte[] decompressGzip(byte[] bufData) throws IOException
	{
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bufData));
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(bufData.length * 4);
			byte[] buf = new byte[8192];
			int iRead;
			while ((iRead = in.read(buf)) > 0)
				out.write(buf, 0, iRead);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
