package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.HttpContentEncodingUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.callbacks.AsyncCallbackInterface;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.jsputils.SslUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

public class WebCamUtils
{
	public static final String LOG_TAG = WebCamUtils.class.getSimpleName();
	
	/**
	 * Sentinel user name that getBasicAuthString turns into an empty user name, so the Basic
	 * credential becomes ":password" while the stored user-name field itself is not empty.
	 */
	public static final String PASS_BLANK_USERNAME = "PASS_BLANK_USERNAME";
	public static final String BROWSER_USERAGENT_IE6 = "Mozilla/4.0 (compatible; MSIE 6.1; Windows XP)";
	public static final String BROWSER_USERAGENT_IE7 = "Mozilla/5.0 (Windows; U; MSIE 7.0; Windows NT 6.0; en-US)";
	public static final String BROWSER_USERAGENT_FIREFOX3 = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6";
	public static final String BROWSER_USERAGENT_NEXUS_ONE = "Mozilla/5.0 (Linux; U; Android 2.2.1; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	public static final String BROWSER_USERAGENT_SAMSUNG_S7 = "Mozilla/5.0 (Linux; Android 6.0; SAMSUNG SM-G930F Build/MMB29K) AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/4.0 Chrome/44.0.2403.133 Mobile Safari/537.36";
	
	/**
	 * Read timeout in milliseconds for short command requests such as getStatusCode,
	 * getClosedSocketResponse and doPut, and for the probe sockets opened by canConnectToHostPort.
	 */
	public static final int CMD_READ_TIMEOUT = 15000 ;
	
	/**
	 * Negative pseudo status codes stored in the per-thread UrlResponse; because they are below
	 * zero they fail every "status > 0" test in the request code and can't be confused with real
	 * HTTP statuses.
	 */
	public static final int CUSTOM_HTTP_STATUS_CODE_UNKNOWN_STATUS=-1;
	public static final int CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE=-9303;
	public static final int CUSTOM_HTTP_STATUS_CODE_VIDEO_PORT_NOT_AVAILABLE = -9302 ;
	public static final int CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED = -9301 ;
	public static final int CUSTOM_HTTP_STATUS_CODE_REDIRECT_SERVICE_FAILED = -9300 ;
	public static final int CUSTOM_HTTP_STATUS_CODE_UNKNOWN_HOSTNAME=-9304;
	public static final int CUSTOM_HTTP_STATUS_CODE_NEED_OTP_CODE=-9305;
	public static final int CUSTOM_HTTP_STATUS_CODE_SSL_ERROR=-9801;
	public static final int CUSTOM_HTTP_STATUS_CODE_UNSET_SENTINAL = -2 ;
	
	/**
	 * Bit 16 flags SSL in a packed port value whose low 16 bits hold the port itself; for example
	 * 0x10000 | 443 = 65979 means port 443 over SSL.
	 */
	static final int PORT_BIT_SSL = 0x10000 ;
	
	/**
	 * Connect timeout in milliseconds used by createSocketManual and canConnectToHostPort; it is
	 * mutable and read at call time.
	 */
	public static int CONN_TIMEOUT = 15000 ;
	
	public static final int READ_TIMEOUT_FAST_NETWORK = CMD_READ_TIMEOUT;
	public static final int READ_TIMEOUT_SLOW_NETWORK = 20000 ;
	/**
	 * Read at call time by loadWebCamBitmapManual and loadWebCamBinaryManual; it starts at the
	 * slow-network value and can be switched to the faster one.
	 */
	public static int READ_TIMEOUT = READ_TIMEOUT_SLOW_NETWORK ; // network speed dependent
	
	/**
	 * User-Agent that the request builders send whenever the caller's header list has no
	 * User-Agent entry; mutable, and read per request.
	 */
	public static String BROWSER_USERAGENT_DEFAULT = BROWSER_USERAGENT_IE6 ;
	public static final String BROWSER_USERAGENTS[] = new String[] 
	{
		BROWSER_USERAGENT_IE6,
		BROWSER_USERAGENT_IE7,
		BROWSER_USERAGENT_FIREFOX3,
		BROWSER_USERAGENT_NEXUS_ONE,
		"Mozilla/5.0 (Linux; U; Android 2.2; fr-fr; GT-I9000 Build/FROYO) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
		"IPCamViewer/3.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
		BROWSER_USERAGENT_SAMSUNG_S7,
	};
	
	/**
	 * Maximum heap in megabytes, used to decide how often to force a GC and whether PictureSize
	 * may choose sizes above 640 x 480.
	 */
	public static final int SYSTEM_HEAP_MB = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024 ;
	/**
	 * Number of decodes between forced GCs: a 64 MB heap gives max(2, 64 + 2 - 16) = 50, while a
	 * 16 MB heap gives the floor of 2.
	 */
	static final int SYSTEM_GC_SKIP = Math.max(2, SYSTEM_HEAP_MB + 2 - 16) ;
	static volatile int _systemGcSkip = SYSTEM_GC_SKIP ;
	static List<Header> g_firefoxRequestHeader = null ;
	
	/**
	 * Called once per decode by decodeBitmapFromBuf; the counter counts down from SYSTEM_GC_SKIP
	 * and, on reaching zero, is reloaded and System.gc() runs, so a 64 MB heap forces a collection
	 * every 50th frame.
	 */
	public static void systemGcIfNeeded()
	{
		if(--_systemGcSkip <= 0)
		{
			_systemGcSkip = SYSTEM_GC_SKIP ;
			System.gc() ;
		}
	}
	
	public static String replaceDefaultPort(String strUrl, int iPort)
	{
		String strProtocol = null ;
		String strUrlParse = strUrl ;
		if(strUrl != null) 
		{
			// java.net.URL rejects schemes it has no handler for, such as rtsp, so the scheme is
			// swapped to http for parsing and the original is remembered in strProtocol for the
			// rebuild.
			if(!strUrl.startsWith("http"))
			{
				int idx = strUrl.indexOf( "://") ;
				if(idx > 0)
				{
					strProtocol = strUrl.substring(0, idx) ;
					strUrlParse = "http" + strUrl.substring(idx) ;
				}
			}
		}
		try
		{
			URL url = new URL(strUrlParse) ;
			if(strProtocol == null) strProtocol = url.getProtocol() ;
			// SSL is judged from the original scheme, not from the http scheme used only for
			// parsing.
			boolean bSsl = (strProtocol.startsWith("https") || strProtocol.startsWith("rtsps") || strProtocol.startsWith("rtmps")) ;
			String strHost = url.getHost() ;
			int iThisPort = url.getPort() ;
			if(iThisPort < 0)
			{
				if(iPort > 0)
				{
					iThisPort = iPort ;
				}
				else if(strProtocol.startsWith("rtsp")) iThisPort = 554 ;
				else iThisPort = (!bSsl ? 80 : 443) ;
			}
			String strQueryPath = url.getQuery() != null ? "?" + url.getQuery() : "" ;
			String strPathAndBeyond = url.getPath() + strQueryPath ;
			
			
			String strUserInfo = url.getUserInfo() ;
			// Rebuilt as scheme, optional "user:pass@", host, explicit port, path and query; any
			// fragment is not carried over.
			strUrl = strProtocol + "://" 
					+ (!StringUtils.isEmpty(strUserInfo) ? strUserInfo + "@" : "") 
					+ strHost + ":" + iThisPort + strPathAndBeyond ;
		}
		catch(Exception ex)
		{
			// On any parse failure, including a null URL, the input string is returned unchanged.
			Log.e(LOG_TAG, "failed to alter port", ex) ;
		}
		return strUrl ;
	}
	
	public static String changePort(String strUrl, int iPort) 
	{
		String strProtocol = null ;
		String strUrlParse = strUrl ;
		if(strUrl != null) 
		{
			if(!strUrl.startsWith("http"))
			{
				int idx = strUrl.indexOf( "://") ;
				if(idx > 0)
				{
					strProtocol = strUrl.substring(0, idx) ;
					strUrlParse = "http" + strUrl.substring(idx) ;
				}
			}
		}
		try
		{
			URL url = new URL(strUrlParse) ;
			
			String strHost = url.getHost() ;
			
			String strQueryPath = url.getQuery() != null ? "?" + url.getQuery() : "" ;
			String strPathAndBeyond = url.getPath() + strQueryPath ;
			
			if(strProtocol == null) strProtocol = url.getProtocol() ;
			
			String strUserInfo = url.getUserInfo() ;
			strUrl = strProtocol + "://" 
					+ (!StringUtils.isEmpty(strUserInfo) ? strUserInfo + "@" : "") 
					+ strHost + (iPort > 0 ? ":" + iPort : "") + strPathAndBeyond ;
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "failed to alter port", ex) ;
		}
		return strUrl ;
	}
	
	public static String changeToOptionalRtspTcpUdpAndPort(String strUrl, int iPort)
	{
		if(iPort < 0) return strUrl ;
		// COMBINATION OF PORT, FLAGS:
		// port	- 0 to 2^16-1 (65535)
		// rtsps	- 2^16 - 2^17-1
		// reserved - 2^17-1
		
		int iPortOnly = 0xffff & iPort ;
		// A port part of zero keeps the URL's current port and only the scheme is changed.
		if(iPortOnly > 0)
		{
			strUrl = changePort(strUrl, iPortOnly) ;
		}				
		boolean bRtsps = (iPort & PORT_BIT_SSL) > 0 ;
		return bRtsps ? replaceUrlScheme(strUrl, "rtsps") : replaceUrlScheme(strUrl, "rtsp");
	}

	public static String changeToOptionalHttpAndPort(String strUrl, int iPort)
	{
		if(iPort < 0) return strUrl ;
		// COMBINATION OF PORT, FLAGS:
		// port		- 0 to 2^16-1 (65535)
		// https	- 2^16 - 2^17-1
		// reserved - 2^17-1
		
		int iPortOnly = 0xffff & iPort ;
		if(iPortOnly > 0)
		{
			strUrl = changePort(strUrl, iPortOnly) ;
		}				
		boolean bHttps = (iPort & PORT_BIT_SSL) > 0 ;
		return bHttps ? replaceUrlScheme(strUrl, "https") : replaceUrlScheme(strUrl, "http");
	}
	
	/**
	 * Unpacks a stored port: 65979 yields 443 with ptrSsl set to true, while 80 yields 80 with
	 * false. Zero or negative input is returned as is with SSL reported false, so "no port" values
	 * pass through.
	 */
	public static int getRealPort(int iPort, Ptr<Boolean> ptrSsl)
	{
		if(iPort <= 0)
		{
			if(ptrSsl != null) ptrSsl.set(false);
			return iPort ;
		}
		// port		- 0 to 2^16-1 (65535)		- 16 bits
		// ssl		- 2^16 - 2^17-1				- 1 bit
		// reserved - 2^17-1					- 15 bits
		
		int iPortOnly = 0xffff & iPort ;
		boolean bSsl = (iPort & PORT_BIT_SSL) > 0 ;
		if(ptrSsl != null) ptrSsl.set(bSsl);
		return iPortOnly ;
	}
	
	
	
	/**
	 * Swaps the host of a URL for another. The old host is found by getHostAndPortFromUrl, so rtsp
	 * URLs and bracketed IPv6 hosts are handled the same way as http.
	 */
	public static String changeHost(String strUrl, String strNewHost)
	{
		if((strUrl != null) && (strNewHost != null))
		{
			Ptr<String> ptrHost = new Ptr<String>() ;
			getHostAndPortFromUrl(strUrl, -1, ptrHost, null, null) ;
			// String.replaceFirst treats the old host as a regular expression and replaces only
			// its first match in the whole URL string.
			strUrl = strUrl.replaceFirst(ptrHost.get(), strNewHost) ;
		}
		return strUrl ;
	}
	
	/**
	 * Picks the frame size to request from a camera, normalised to landscape, plus a second size
	 * held to at most 640 x 480.
	 */
	public static class PictureSize
	{
		public int _pictureWidth ;
		public int _pictureHeight ;
		public boolean _inPortraitMode ;
		public int _pictureWidthCappedForSpeed ;
		public int _pictureHeightCappedForSpeed ;
		
		/**
		 * Portrait input is swapped to landscape and flagged. Sizes are then reduced to one of
		 * four 4:3 steps: 1024 x 768 or 800 x 600 (with a 640 x 480 capped size) only when the
		 * heap is at least 256 MB and NetworkUtils.wasHasSpeed() is true; otherwise 640 x 480 when
		 * both sides exceed 320 x 240, else 320 x 240. For example 1920 x 1080 on a large heap
		 * with speed gives 1024 x 768 and 640 x 480, and 480 x 640 gives 640 x 480 with
		 * _inPortraitMode set.
		 */
		public PictureSize(int width, int height)
		{
			if(width < height)
			{
				// flip the config values
				_pictureWidth = height ;
				_pictureHeight = width ;
				_inPortraitMode = true ;
			}
			else
			{
				_pictureWidth = width ;
				_pictureHeight = height ;
			}
			if((SYSTEM_HEAP_MB >= 256) && (NetworkUtils.wasHasSpeed()) && (_pictureWidth >= 1024) && (_pictureHeight >= 768))
			{
				// we'll do high-res 1024 x 768
				_pictureWidth = 1024 ;
				_pictureHeight = 768 ;
				_pictureWidthCappedForSpeed = 640 ;
				_pictureHeightCappedForSpeed = 480 ;
			}
			else if((SYSTEM_HEAP_MB >= 256) && (NetworkUtils.wasHasSpeed()) && (_pictureWidth >= 800) && (_pictureHeight >= 600))
			{
				// we'll do high-res 800 x 600
				_pictureWidth = 800 ;
				_pictureHeight = 600 ;
				_pictureWidthCappedForSpeed = 640 ;
				_pictureHeightCappedForSpeed = 480 ;
			}
			else if((_pictureWidth > 320) && (_pictureHeight > 240))
			{
				// we'll do 640 x 480 max, even if higher available
				_pictureWidth = _pictureWidthCappedForSpeed = 640 ;
				_pictureHeight = _pictureHeightCappedForSpeed = 480 ;
			}
			else
			{
				// if width,height smaller than 320, we'll do 320
				_pictureWidth = _pictureWidthCappedForSpeed = 320 ;
				_pictureHeight = _pictureHeightCappedForSpeed = 240 ;
			}
		}
	}
	/**
	 * Decodes bytes from iOffset to the end of the array, using the cached BitmapFactory.Options
	 * for iScaleDown. The class lock serialises decodes with the other bitmap helpers, and each
	 * call also counts towards the periodic forced GC. It returns null when decoding fails or
	 * memory runs out.
	 */
	public static synchronized Bitmap decodeBitmapFromBuf(byte[] bufData, int iOffset, int iScaleDown)
	{
		Bitmap bitmap = null ;
		systemGcIfNeeded() ;
		BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown) ;
		try
		{
			int iLen = bufData.length ;
			bitmap = BitmapFactory.decodeByteArray(bufData, iOffset, iLen - iOffset, options) ;
			// Retries only for a buffer longer than 256 bytes that starts with the JPEG start
			// bytes FF D8 FF but doesn't end with the FF D9 end marker; a copy two bytes longer
			// with the marker appended is decoded instead.
			if((bitmap == null) && (bufData.length > 256) && (bufData[0] == (byte)0xff) && (bufData[1] == (byte)0xd8) && (bufData[2] == (byte)0xff) && !((bufData[iLen-2] == (byte)0xff) && (bufData[iLen-1] == (byte)0xd9)))
			{
				// JPEG without end marker, append one and try again
				byte[] bufExtra = new byte[2] ;
				bufExtra[0] = (byte)0xff ;
				bufExtra[1] = (byte)0xd9 ;
				byte[] bufJpegNew = new byte[iLen+bufExtra.length] ;
				System.arraycopy(bufData, 0, bufJpegNew, 0, iLen) ;
				System.arraycopy(bufExtra, 0, bufJpegNew, iLen, bufExtra.length) ;
				bitmap = BitmapFactory.decodeByteArray(bufJpegNew, iOffset, bufJpegNew.length-iOffset, options) ;
			}
		}
		catch(OutOfMemoryError oom)
		{
        	// After running out of memory the cached last bitmap is dropped and the out-of-memory
        	// state is flagged in LastBitmapCache; the method then returns null.
        	LastBitmapCache.clearCache() ;
			LastBitmapCache.setOutOfMemory() ;
		}
		return bitmap ;
	}
	
	/**
	 * Read caps in bytes: 1 MiB for text bodies, 2 MiB for images when no smaller Content-Length
	 * is known.
	 */
	static final int MAX_TEXT_SIZE = 1048576 ;
	public static final int MAX_IMAGE_SIZE = 2097152 ;
	
	public static synchronized Bitmap decodeBitmapFromBuf(byte[] bufData, int iScaleDown)
	{
		return decodeBitmapFromBuf(bufData,  0, iScaleDown) ;
	}

	/**
	 * The JPEG end-of-image marker, passed as the end marker when a response looks like JPEG or
	 * multipart but gives no usable length.
	 */
	static final byte END_MARKER_BINARY[] = new byte[] {(byte)0xff, (byte)0xd9} ;
	
	
	/**
	 * Reads the first JPEG from the stream, capped at maxImageSize (MAX_IMAGE_SIZE when negative),
	 * and stopping at bufEndMarker when one is given. The stream is closed here only when bClose
	 * is set. The optional pre-decoder may rewrite the bytes first, and the decode is skipped if
	 * the thread has been interrupted.
	 */
	public static Bitmap readBitmapFromInputStream(InputStream stream, boolean bClose, int iScaleDown, byte[] bufEndMarker, BitmapPreDecoder preDecoder, int maxImageSize) throws Exception 
	{
		byte bufData[] = ResourceUtils.readFirstJpegFromInputStream(stream, maxImageSize < 0 ? MAX_IMAGE_SIZE : maxImageSize, bufEndMarker) ;
		if(bClose) CloseUtils.close(stream);
		if((bufData != null) && (preDecoder != null))
		{
			bufData = preDecoder.preDecode(bufData) ;
		}
		Bitmap bitmap = null ;
		if((bufData != null) && (!Thread.currentThread().isInterrupted())) 
		{
			bitmap = decodeBitmapFromBuf(bufData, iScaleDown) ;
		}
		// Runs after the decode has finished with bufData, and also when nothing was read.
		ResourceUtils.resetBaBuf() ;
		return bitmap ;
	}

	/**
	 * Reads byte by byte into the ResourceUtils read buffer until a blank line ends the MJPEG part
	 * header. It returns the text up to, but not including, the final '\n'; for example
	 * "--b\r\nContent-Type: image/jpeg\r\n\r\n" yields everything before the last '\n'. It returns
	 * null on end of stream, on an I/O error, or when the buffer fills first.
	 */
	public static String readMjpegHeader(InputStream stream)
	{
		String strMjpegHeader = null ;
		try 
		{
			byte bufData[] = ResourceUtils.getReadBuf();
			int iRead ;
			int iLineFeedSum = 0 ;
			for (int iIdx = 0 ; ; iIdx++)
			{
				if(iIdx < bufData.length)
				{
					iRead = stream.read() ;
					if(iRead == -1)
					{
						Log.d(LOG_TAG, "failed to read mjpeg header end") ;
						break ;
					}
					bufData[iIdx] = (byte) iRead ;
					// Two line feeds in a row end the header, and one '\r' between them is
					// allowed; any other byte resets the count.
					if(iRead == '\n')
					{
						iLineFeedSum++ ;
						if(iLineFeedSum == 2)
						{
							strMjpegHeader = new String(bufData, 0, iIdx) ;
							break;
						}
					}
					else if((iRead == '\r') && (iLineFeedSum == 1))
					{
						// NOP
					}
					else
					{
						iLineFeedSum = 0 ;
					}
				}
				else
				{
					break ;
				}
			}
		}
		catch (IOException ex) 
		{
			Log.d(LOG_TAG, "failed to read mjpeg header end", ex) ;
		}
		return strMjpegHeader ;
	}
	/**
	 * Hook for camera-specific framing. customReadBitmapFromInputStream gets the peeked header
	 * text and the size found so far and may return null to fall back to the standard JPEG reader;
	 * preDecode may transform the raw image bytes before BitmapFactory sees them.
	 */
	public interface BitmapPreDecoder {
		public Bitmap customReadBitmapFromInputStream(String strHeaders, int iContentLength, InputStream stream, boolean bClose, int iScaleDown, byte[] bufEndMarker) throws IOException;
		public byte [] preDecode(byte[] abImage);
	}
	
	
	/**
	 * Reads one MJPEG frame. A positive maxSize is taken as the content length. Otherwise, when an
	 * end marker is given, up to 256 bytes are peeked under mark/reset to find a Content-Length
	 * and the end of the part header; the header is then skipped and its length used as the read
	 * cap, so the stream must support mark. Without an end marker, the 2 MiB cap applies.
	 */
	public static Bitmap readBitmapFromInputStreamMjpeg(InputStream stream, boolean bClose, int iScaleDown, byte[] bufEndMarker, BitmapPreDecoder preDecoder, int maxSize) throws Exception 
	{
		int iMaxSize = MAX_IMAGE_SIZE ;
		if(maxSize <= 0)
		{
			if(bufEndMarker != null)
			{
				iMaxSize = MAX_IMAGE_SIZE ;
				byte bufData[] = ResourceUtils.getReadBuf() ;
				// The mark lets the peeked bytes be handed back with reset() after parsing, so
				// they are not lost from the frame.
				stream.mark(256) ;
				String strMjpegHeader = null ;
				int iRead = stream.read(bufData, 0, 256) ;
				int iSkip = 0 ;
				if(iRead >= 0)
				{
					try 
					{
						strMjpegHeader = new String(bufData, 0, iRead)  ;
						// Searching for "ength: " matches both "Content-Length: " and
						// "content-length: ". The digits after any spaces are accumulated, so
						// "Content-Length:  5000\r\n" gives 5000.
						iSkip = strMjpegHeader.indexOf("ength: ") ;
						if(iSkip > 0)
						{
							iSkip += 7 ;
							while((bufData[iSkip] == ' ')) iSkip++ ;
							int iByte = bufData[iSkip++]  ;
							int iContentLength = 0 ;
							while((iByte >= '0') && (iByte <= '9'))
							{
								iContentLength = (iContentLength * 10) + (iByte - '0') ;
								iByte = bufData[iSkip++] ;
							}
							if(iContentLength > 0)
							{
								// content length is only used once the end of the header text is found
								for(int iIdx = iSkip; iIdx < 254; iIdx++)
								{
									byte bBufIdx = bufData[iIdx] ;
									if((bBufIdx == (byte)'\n') && (bufData[iIdx+2] == (byte)'\n'))
									{
										iSkip = iIdx + 3 ;
										iMaxSize = iContentLength ;
										break; // found end of header text
									}
									else if(bBufIdx == -1)
									{
										// probably found start of image
										iSkip = iIdx ;
										iMaxSize = iContentLength ;
										break ;
									}
								}
							}
						}
					} 
					catch (Exception ex) 
					{
						// Any exception while parsing, for example an index past the end of a
						// short peek, falls back to the 2 MiB cap with no header skip.
						iMaxSize = MAX_IMAGE_SIZE ;
					}
				}
				else
				{
					// End of stream before any byte was peeked means no frame; null is returned.
					return null ;
				}
				// After reset, the header bytes are skipped only when a content length was found;
				// otherwise the whole peeked region goes to the JPEG reader, which searches for
				// the image start itself.
				stream.reset() ;
				if(iMaxSize < MAX_IMAGE_SIZE)
				{
					stream.skip(iSkip) ;
				}
				// The custom reader gets the first chance with the peeked text, which can hold
				// more than the header, and the stream already positioned past the header; a null
				// result falls through to the standard reader.
				if((preDecoder != null) && (strMjpegHeader != null))
				{
					Bitmap bitmap = preDecoder.customReadBitmapFromInputStream(strMjpegHeader, iMaxSize, stream, bClose, iScaleDown, bufEndMarker) ;
					if(bitmap != null) return bitmap ;
				}
			}
			else
			{
				iMaxSize = MAX_IMAGE_SIZE ;
			}
		}
		else
		{
			// content length supplied in args
			iMaxSize = maxSize ;
		}
		return readBitmapFromInputStream(stream, bClose, iScaleDown, bufEndMarker, preDecoder, iMaxSize) ;
	}

	/**
	 * True when the thread has been interrupted and has not opted out through
	 * setIgnoreThreadCancelled; the connect path checks this to give up early.
	 */
	public static boolean isThreadCancelled()
	{
		return Thread.currentThread().isInterrupted() && !getIgnoreThreadCancelled() ;
	}
	
	/**
	 * Builds the Base64 value for a Basic Authorization header from "user:password", for example
	 * "admin" and "1234" give the Base64 form of "admin:1234". It returns null when both the user
	 * and the password are null or empty. Both values go through EncodingUtils.decodeVar first,
	 * and the bytes use the platform default charset.
	 */
	public static String getBasicAuthString(String strUserName, String strPassWord)
	{
		String strAuth = null ;
		if(((strUserName != null) && (strUserName.length() > 0)) || ((strPassWord != null) && (strPassWord.length() > 0)))
		{
			if((strUserName == null) || (PASS_BLANK_USERNAME.equals(strUserName))) strUserName = "" ;
			if(strPassWord == null) strPassWord = "" ;
			// substitute encoded vars in user name and password
			strUserName = EncodingUtils.decodeVar(strUserName) ;
			strPassWord = EncodingUtils.decodeVar(strPassWord) ;
			
			String strUserPass = strUserName + ":" + strPassWord ;
			String strEncoded = EncodingUtils.base64Encode(strUserPass.getBytes()) ;
			strAuth = strEncoded ;
		}
		return strAuth ;
	}
	
	/**
	 * Compiled lazily by createSslSocket on first use; it matches dotted IPv4 literals so that SNI
	 * is not set for them.
	 */
	static Pattern g_patternIpV4NumericAddress = null ;
	
	
	/**
	 * Holder for one thread's request options and reusable objects; it is created by _threadLocal
	 * on the thread's first access and registered in g_allThreadStructs.
	 */
	static class ThreadLocalStruct
	{
		volatile boolean _bIgnoreThreadCancelled ;
		boolean _bAllowRedirect ;
		boolean _bLingerResetConnection ;
		boolean _bTcpNoDelay ;
		String _strHttpVersion ;
		Ptr<Bitmap> ptrBitmap ;
		Ptr<String> ptrString ;
		StringBuilder stringBuilder ;
		UrlResponse urlResponse ;
		Thread _thread ;
		boolean _bReadResponseEvenWithError ;
		int _iHttpProxyPort ;
		String _strMethodOverride ;
		/**
		 * A connection installed by setCreateSocketResponse; when set, doForUrlContentManual
		 * passes it to createSocketResponse to reuse its socket and leaves it open after a good
		 * status.
		 */
		CreateSocketResponse _sr ;
	}
	
	/**
	 * Registry of every per-thread struct, so shutdownThreadStructs can reach threads other than
	 * the caller.
	 */
	static ConcurrentLinkedQueue<ThreadLocalStruct> g_allThreadStructs = new ConcurrentLinkedQueue<ThreadLocalStruct>() ;
	/**
	 * Initial linger setting copied into each new thread's struct; changing it affects only
	 * threads that have not yet touched the thread-local.
	 */
	public static boolean g_bDefaultLingerResetConnection = true ;
	
	/**
	 * With bShutdownAll, interrupts each registered live thread and unregisters every entry;
	 * otherwise it only unregisters entries whose thread has ended. The concurrent queue allows
	 * removal while iterating. An unregistered live thread keeps its own struct through the
	 * ThreadLocal and can still use it.
	 */
	public static synchronized void shutdownThreadStructs(boolean bShutdownAll)
	{
		Iterator<ThreadLocalStruct> it = g_allThreadStructs.iterator() ;
		while(it.hasNext())
		{
			ThreadLocalStruct tls = it.next() ;
			if(bShutdownAll || ((tls._thread != null) && (!tls._thread.isAlive())))
			{
				if((tls._thread != null) && (tls._thread.isAlive()))
				{
					tls._thread.interrupt() ;
				}
				tls._thread = null ;
				g_allThreadStructs.remove(tls) ;
			}
		}
	}
	/**
	 * Lazily creates each thread's struct with defaults: HTTP/1.0, redirects allowed, TCP_NODELAY
	 * on, linger from g_bDefaultLingerResetConnection, no proxy, no method override and
	 * cancellation honoured. DEFAULT_HTTP_VERSION is a compile-time constant, so its declaration
	 * below this field has no effect on the value seen here.
	 */
	private static ThreadLocal _threadLocal = new ThreadLocal()
	{
		protected synchronized Object  initialValue()
		{
			ThreadLocalStruct structRet = new ThreadLocalStruct() ;
			structRet._strHttpVersion = DEFAULT_HTTP_VERSION ;
			structRet._thread = Thread.currentThread() ;
			g_allThreadStructs.add(structRet) ;
			
			structRet.ptrBitmap = new Ptr<Bitmap>() ;
			structRet.ptrString = new Ptr<String>() ;
			structRet.stringBuilder = new StringBuilder() ;
			structRet.urlResponse = new UrlResponse() ;
			structRet._bAllowRedirect = true ;
			structRet._bLingerResetConnection = g_bDefaultLingerResetConnection ;
			structRet._bTcpNoDelay = true ;
			structRet._bIgnoreThreadCancelled = false ;
			
			structRet._bReadResponseEvenWithError = false ;
			structRet._iHttpProxyPort = 0 ;
			structRet._strMethodOverride = null ;
			return structRet;
		}
	} ;
	public static final String HTTP_VERSION_1_0 = "1.0";
	public static final String HTTP_VERSION_1_1 = "1.1";
	public static final String DEFAULT_HTTP_VERSION = HTTP_VERSION_1_0;
	/**
	 * The version written into request lines. readResponseString and the keep-alive logic in
	 * createSocketResponse compare it with "1.1" to decide whether to read error bodies and
	 * whether to reuse sockets.
	 */
	public static String getThreadLocalHttpVersion()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._strHttpVersion ;
	}
	
	public static void setThreadLocalHttpVersion(String strHttpVersion)
	{
		// Null restores the default, HTTP/1.0.
		if(strHttpVersion == null) strHttpVersion = DEFAULT_HTTP_VERSION ;
		((ThreadLocalStruct)_threadLocal.get())._strHttpVersion = strHttpVersion ;
	}
	
	/**
	 * Returns this thread's shared holder, cleared; the bitmap loader returns its content, and the
	 * next call on the same thread clears it again.
	 */
	public static Ptr<Bitmap> getPtrBitmap()
	{
		Ptr<Bitmap> ptrBitmap = ((ThreadLocalStruct)_threadLocal.get()).ptrBitmap ;
		ptrBitmap.clear();
		return ptrBitmap ;
	}
	public static Ptr<String> getPtrString()
	{
		Ptr<String> ptrString = ((ThreadLocalStruct)_threadLocal.get()).ptrString ;
		ptrString.clear();
		return ptrString ;
	}
	/**
	 * Returns this thread's single builder, emptied. Both request builders use it, so the text
	 * must be turned into a String before the next call on the same thread.
	 */
	public static StringBuilder getStringBuilder()
	{
		StringBuilder sb = ((ThreadLocalStruct)_threadLocal.get()).stringBuilder ;
		sb.setLength(0) ;
		return sb ;
	}
	
	/**
	 * Overwrites this thread's single UrlResponse in place and returns it; callers keep no
	 * separate copy.
	 */
	public static UrlResponse setUrlResponse(CreateSocketResponse sr, int iHttpVersion, int iStatusCode, int iContentLength, String strContentType)
	{
		UrlResponse urlResponse = ((ThreadLocalStruct)_threadLocal.get()).urlResponse ;
		urlResponse.set(sr, iHttpVersion, iStatusCode, iContentLength, strContentType) ;
		return urlResponse ;
	}
	/**
	 * Reflects the most recent readStatusCode, createSocketResponse or canConnectToHostPort on
	 * this thread, including negative pseudo statuses.
	 */
	public static UrlResponse getLastUrlResponse()
	{
		return ((ThreadLocalStruct)_threadLocal.get()).urlResponse ;
	}

	/**
	 * Read by createSocketResponse when the status is 301, 302 or 303; when it is false the
	 * redirect response itself is returned.
	 */
	public static boolean getAllowRedirect()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._bAllowRedirect ;
	}
	public static void setAllowRedirect(boolean bAllowRedirect)
	{
		((ThreadLocalStruct)_threadLocal.get())._bAllowRedirect = bAllowRedirect  ;
	}

	/**
	 * When true, createSocketAndConnect sets SO_LINGER to zero, which makes close() reset the
	 * connection instead of running the normal TCP close.
	 */
	public static boolean getLingerResetConnection()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._bLingerResetConnection ;
	}
	public static void setLingerResetConnection(boolean bLingerResetConnection)
	{
		((ThreadLocalStruct)_threadLocal.get())._bLingerResetConnection = bLingerResetConnection ;
	}
	
	/**
	 * Used by the createSocketAndConnect overloads that take no explicit TCP_NODELAY argument.
	 */
	public static boolean getTcpNoDelay()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._bTcpNoDelay ;
	}
	public static void setTcpNoDelay(boolean bTcpNoDelay)
	{
		((ThreadLocalStruct)_threadLocal.get())._bTcpNoDelay = bTcpNoDelay ;
	}

	public static boolean getIgnoreThreadCancelled()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._bIgnoreThreadCancelled ;
	}
	public static void setIgnoreThreadCancelled(boolean bIgnoreThreadCancelled)
	{
		((ThreadLocalStruct)_threadLocal.get())._bIgnoreThreadCancelled = bIgnoreThreadCancelled ;
	}
	
	/**
	 * When true, readResponseString reads the body even for 401, 403, 404 and 5xx statuses under
	 * HTTP/1.0.
	 */
	public static boolean getReadResponseEvenWithError()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._bReadResponseEvenWithError ;
	}
	public static void setReadResponseEvenWithError(boolean bReadResponseEvenWithError)
	{
		((ThreadLocalStruct)_threadLocal.get())._bReadResponseEvenWithError = bReadResponseEvenWithError ;
	}

	public static int getHttpProxyPort()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._iHttpProxyPort ;
	}
	public static void setHttpProxyPort(int iHttpProxyPort)
	{
		((ThreadLocalStruct)_threadLocal.get())._iHttpProxyPort = iHttpProxyPort ;
	}
	
	/**
	 * When non-null, replaces the GET or POST chosen from the presence of post parts; doPut sets
	 * it around its request and clears it afterwards.
	 */
	public static String getMethodOverride()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._strMethodOverride ;
	}
	public static void setMethodOverride(String strMethodOverride)
	{
		((ThreadLocalStruct)_threadLocal.get())._strMethodOverride = strMethodOverride ;
	}

	
	
	
	public static CreateSocketResponse getCreateSocketResponse()
	{
		return ((ThreadLocalStruct)_threadLocal.get())._sr ;
	}
	public static void setCreateSocketResponse(CreateSocketResponse sr)
	{
		((ThreadLocalStruct)_threadLocal.get())._sr = sr ;
	}

	/**
	 * Runs one request with redirects temporarily disabled and the command read timeout, then
	 * closes the connection, so only the status and headers remain usable in the returned object.
	 * The caller's redirect setting is restored afterwards, and null is returned if the request
	 * threw.
	 */
	public static CreateSocketResponse getClosedSocketResponse(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, String strPostContent)
	{
		boolean bAllowRedirect = getAllowRedirect() ;
		setAllowRedirect(false) ;
		CreateSocketResponse sr ;
		try
		{
			sr = createSocketResponse(strUrl, strUserName, strPassWord, listHeaderRequest, CMD_READ_TIMEOUT, strPostContent, false) ;
		}
		catch(Exception ex)
		{
			Log.d(LOG_TAG, "failed to get response from url: " + strUrl, ex) ;
			sr = null ;
		}
		close(sr) ;
		setAllowRedirect(bAllowRedirect) ;
		return sr ;
	}

	public static List<Header> getHeaders(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, String strPostContent)
	{
		CreateSocketResponse sr = getClosedSocketResponse(strUrl, strUserName, strPassWord, listHeaderRequest, strPostContent) ;
		// Headers are returned only for a real status; failed requests and negative pseudo
		// statuses give null.
		if((sr != null) && (sr.getStatusCode() > 0))
		{
			return sr.getResponseHeadersMap() ;
		}
		return null ;
	}

	/**
	 * Requests the URL without redirects and joins its Set-Cookie values into one Cookie header
	 * value, or returns null when no headers could be read.
	 */
	public static String getCookieManual(String strUrl, String strUserName, String strPassWord, String strPostContent)
	{
		List<Header> listHeaders = getHeaders(strUrl, strUserName, strPassWord, null, strPostContent) ;
		return listHeaders != null ? getCookie(listHeaders) : null ;
	}

	/**
	 * Case-insensitive lookup that returns the first matching header's value, or null when there
	 * is none.
	 */
	public static String getHeaderValue(List<Header> listHeaders, String strName)
	{
		String strNameUpper = strName.toUpperCase() ;
		for(Header header : listHeaders)
		{
			if(strNameUpper.equals(header.getName().toUpperCase()))
			{
				return header.getValue() ;
			}
		}
		return null ;
	}

	/**
	 * Removes only the first header whose name matches case-insensitively; the method returns
	 * straight after the removal, so the for-each iterator is never advanced over the changed
	 * list.
	 */
	public static boolean removeHeader(List<Header> listHeaders, String strName)
	{
		String strNameUpper = strName.toUpperCase() ;
		for(Header header : listHeaders)
		{
			if(strNameUpper.equals(header.getName().toUpperCase()))
			{
				listHeaders.remove(header) ;
				return true ;
			}
		}
		return false ;
	}

	/**
	 * Joins every "Set-Cookie" header into one Cookie value, keeping only the name=value part
	 * before the first ';'. For example "a=1; Path=/" and "b=2" give "a=1; b=2". The name match is
	 * case-sensitive, and null is returned when there is no such header.
	 */
	public static String getCookie(List<Header> listHeaders)
	{
		String strCookie = null ;
		for(Header header : listHeaders)
		{
			if("Set-Cookie".equals(header.getName()))
			{
				String strValue = header.getValue() ;
				if(strValue != null)
				{
					// keep only the name=value part
					int idx = strValue.indexOf(';') ;
					if(idx > 0)
					{
						strValue = strValue.substring(0, idx) ;
					}
				}
				if(strCookie == null)
				{
					strCookie = strValue ;
				}
				else
				{
					strCookie = strCookie + "; " + strValue ;
				}
			}
		}
		return strCookie ;
	}
	
	
	
	/**
	 * Boundary used in both the multipart Content-Type header and the part delimiters built by
	 * postWebCamTextManualMultipartFormData.
	 */
	static final String MULTIPART_BOUNDARY = "webKitBoundary" ;
	/**
	 * One multipart form field; only the first lenValue bytes of bufValue are sent, and the file
	 * name, content type and transfer encoding lines are written only when non-null.
	 */
	public static class MultipartParam
	{
		public String strName ;
		public String strFilename ;
		public String strEncoding ;
		public String strContentType ;
		public byte[] bufValue ;
		public int lenValue ;
		
		/**
		 * The value is encoded with the platform default charset, and its full length is used.
		 */
		public static MultipartParam newStringParam(String strName, String strValue)
		{
			MultipartParam mp = new MultipartParam() ;
			mp.strName = strName ;
			mp.bufValue = strValue.getBytes() ;
			mp.lenValue = mp.bufValue.length ;
			return mp ;
		}
		public static MultipartParam newBinaryParam(String strName, byte[] bufValue, int lenValue, String strFilename, String strContentType, String strEncoding)
		{
			MultipartParam mp = new MultipartParam() ;
			mp.strName = strName ;
			mp.bufValue = bufValue ;
			mp.lenValue = lenValue ;
			mp.strFilename = strFilename ;
			mp.strContentType = strContentType ;
			mp.strEncoding = strEncoding ;
			return mp ;
		}
	}
	/**
	 * A slice of a byte array written verbatim after the request headers; each part's lenItem adds
	 * to the Content-Length sum.
	 */
	public static class PostPart
	{
		byte[] bufItem ;
		int iOffset ;
		int lenItem ;
		public PostPart(byte[] bufItem, int iOffset, int lenItem)
		{
			this.bufItem = bufItem ;
			this.iOffset = iOffset ;
			this.lenItem = lenItem ;
		}
		public PostPart(byte[] bufItem, int lenItem)
		{
			this(bufItem, 0, lenItem) ;
		}
	}
	/**
	 * Per-thread record of the latest response: status, HTTP version as 10 or 11, length, type and
	 * raw headers, read by readResponseString, readResponseBitmap and the binary loader.
	 */
	public static class UrlResponse
	{
		
		/**
		 * A weak reference keeps this per-thread record from holding a finished
		 * CreateSocketResponse and its socket reachable; getInputStream returns null once the
		 * object has been collected.
		 */
		WeakReference<CreateSocketResponse> _wSr ;
		int _iHttpVersion ;
		int _iStatusCode ;
		int _contentLength ;
		String _contentType ;
		String _strResponseHeaders ;
		String _transferEncoding ;
		String _contentEncoding ;
		UrlResponse()
		{
			
		}
		/**
		 * Resets the header-derived fields to null; the callers that have header text fill them in
		 * afterwards.
		 */
		public void set(CreateSocketResponse sr, int iHttpVersion, int iStatusCode, int contentLength, String contentType)
		{
			_wSr = new WeakReference<CreateSocketResponse>(sr) ;
			_iHttpVersion = iHttpVersion ;
			_iStatusCode = iStatusCode ;
			_contentLength = contentLength ;
			_contentType = contentType ;
			_strResponseHeaders = null ;
			_transferEncoding = null ;
			_contentEncoding = null ;
		}
		public InputStream getInputStream()
		{
			CreateSocketResponse sr = _wSr.get() ;
			return sr != null ? sr._is : null ;
		}
		public int getStatusCode()
		{
			return _iStatusCode ;
		}
		public String getResponseHeaders()
		{
			return _strResponseHeaders ;
		}
		public int getContentLength()
		{
			return _contentLength ;
		}
		public void set(CreateSocketResponse sr, int iStatusCode, String strResponseHeaders)
		{
			set(sr, -1, iStatusCode, strResponseHeaders) ;
		}
		/**
		 * Parses Content-Length and Content-Type from a raw header block; an unparsable or missing
		 * length stays -1.
		 */
		public void set(CreateSocketResponse sr, int iHttpVersion, int iStatusCode, String strResponseHeaders)
		{
			// older callers pass (status code, content length -1, content type) in these slots
			if(iStatusCode == -1 && strResponseHeaders == null) { iStatusCode = iHttpVersion ; iHttpVersion = -1 ; }
			int contentLength = -1 ;
			String contentType = null ;
			if(strResponseHeaders != null)
			{
				try
				{
					String strContentLength = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length")  ;
					contentLength = Integer.parseInt(strContentLength) ;
				}
				catch(Exception ex)
				{
					
				}
				contentType = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Type")  ;
			}
			
			set(sr, iHttpVersion, iStatusCode, contentLength, contentType) ;
			if(strResponseHeaders != null)
			{
				_strResponseHeaders = strResponseHeaders ;
				_transferEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Transfer-Encoding") ;
				_contentEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Encoding") ;
			}
		}
	}
	
	/**
	 * Probes whether a TCP (or SSL) connection to host and port succeeds, with linger 0, the
	 * command read timeout and CONN_TIMEOUT. NOP returns true without connecting.
	 * SEND_JUNK_URL_REQUEST also writes a request for a page that should not exist. SSL handshake
	 * and unknown-host failures are recorded as pseudo statuses in the per-thread UrlResponse;
	 * other failures are only logged. The socket is always closed.
	 */
	public static boolean canConnectToHostPort(String strHost, int iPort, boolean bSsl, TEST_CAMERA_TYPE testCameraType)
	{
		boolean canConnect = false ;
		if(testCameraType == TEST_CAMERA_TYPE.NOP) return true ;
		Socket sCanConnect = null ;
		try 
		{
			String strHostActual = NetworkUtils.removeLiteralIpv6Brackets(strHost) ;
			strHostActual = NetworkUtils.resolveIpAddressIfNeeded(strHostActual, false) ;
			InetSocketAddress socketAddress = new InetSocketAddress(strHostActual, iPort);
	
	        if(bSsl)
	        {
				// The SSL socket gets the host as given, for SNI, while the connect uses the
				// resolved address without IPv6 brackets.
				sCanConnect = createSslSocket(strHost) ;
	        }
	        else
	        {
	            sCanConnect = new Socket();
	        }
			
			sCanConnect.setSoLinger(true, 0) ;
			sCanConnect.setReuseAddress(true) ;
	        sCanConnect.setSoTimeout(CMD_READ_TIMEOUT);
	        sCanConnect.setTcpNoDelay(true) ;
	        sCanConnect.connect(socketAddress, CONN_TIMEOUT);

			canConnect = sCanConnect.isConnected() ;
			if(canConnect)
			{
				// With SSL, the handshake starts on the first I/O rather than on connect, so only
				// this write can raise the handshake failure caught below.
				if(testCameraType == TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST)
				{
					OutputStream os = sCanConnect.getOutputStream() ;
					os.write(JUNK_HTTP_REQUEST.getBytes()) ;
				}
			}
		} 
		catch (SSLHandshakeException ex) 
		{
			getLastUrlResponse().set(null, -1, CUSTOM_HTTP_STATUS_CODE_SSL_ERROR, null);
		} 
		catch (UnknownHostException ex) 
		{
			getLastUrlResponse().set(null, -1, CUSTOM_HTTP_STATUS_CODE_UNKNOWN_HOSTNAME, null);
		} 
		catch (Exception ex) 
		{
			Log.d(LOG_TAG, ex.getMessage(), ex) ;
		} 
		finally
		{
	        CloseUtils.close(sCanConnect);
		}
		return canConnect ;
	}
	
	/**
	 * Splits a URL into host, port and SSL flag, writing each into the non-null pointers.
	 * java.net.URL is tried first; schemes it rejects, such as rtsp, fall back to manual parsing.
	 * A missing port becomes iDefaultPort when that is at least 0; with -1 it becomes 554 for rtsp
	 * and rtsps, else 443 for SSL, else 80. A null URL reports a null host, port -1 and no SSL.
	 */
	public static void getHostAndPortFromUrl(String strUrl, int iDefaultPort, Ptr<String> ptrHost, Ptr<Integer> ptrPort, Ptr<Boolean> ptrSsl)
	{
		String strHostBeforeUri = null ;
		int iPort = -1 ;
		boolean bSsl = false ;
		boolean bRtsp = false ;
		if(strUrl == null) 
		{
			if(ptrHost != null) ptrHost.set(strHostBeforeUri);
			if(ptrPort != null) ptrPort.set(iPort);
			if(ptrSsl != null) ptrSsl.set(bSsl);
			return ;
		}
		
		if(iDefaultPort >= 0) iPort = iDefaultPort ;
		
		//	From : http://192.168.11.67:80/yes.html/
		//		into : 192.168.11.67
		
		try
		{
			URL url = new URL(strUrl) ;
			strHostBeforeUri = url.getHost() ;
			// On this path only https counts as SSL and the rtsp default cannot be chosen.
			bSsl = url.getProtocol().startsWith("https") ;
			iPort = url.getPort() ;
		}
		catch(Exception ex)
		{
			// Manual parse: the part after the scheme separator is stripped of any "user:pass@"
			// prefix, then cut at the first '/' and '?', leaving host and optional port.
			bSsl = strUrl.startsWith("https://") || strUrl.startsWith("rtsps://") || strUrl.startsWith("rtmps://") ;
			bRtsp = strUrl.startsWith("rtsp://") || strUrl.startsWith("rtsps://") ;
			String strUrlEdit = strUrl ;
			int idx = StringUtils.indexOf(strUrlEdit, "://", 0, true) ;
			if(idx > 0)
			{
				strUrlEdit = strUrlEdit.substring(idx) ;
				// user:pass@hostOrIP:port
				idx = StringUtils.indexOf(strUrlEdit, "@", 0, true) ;
				if(idx > 0)
				{
					int idxColon = strUrlEdit.indexOf(':');
					if((idxColon > 0) && (idxColon < idx))
					{
						strUrlEdit = strUrlEdit.substring(idx) ;
					}
				}
				idx = strUrlEdit.indexOf("/") ;
				if(idx > 0)
				{
					strUrlEdit = strUrlEdit.substring(0, idx) ;
				}
				idx = strUrlEdit.indexOf("?") ;
				if(idx > 0)
				{
					strUrlEdit = strUrlEdit.substring(0, idx) ;
				}
				// A bracketed IPv6 literal keeps its brackets in the host, and the port is read
				// only from a ':' right after the closing bracket.
				if((strUrlEdit.length() > 0) && (strUrlEdit.charAt(0) == '['))
				{
					int iEndIpv6 = strUrlEdit.indexOf("]") ;
					if(iEndIpv6 > 0)
					{
						strHostBeforeUri = strUrlEdit.substring(0, iEndIpv6+1) ;
						strUrlEdit = strUrlEdit.substring(iEndIpv6+1) ;
						if((strUrlEdit.length() > 0) && (strUrlEdit.charAt(0) == ':'))
						{
							iPort = StringUtils.toint(strUrlEdit.substring(1), -1) ;
						}
					}
				}
				else
				{
					idx = strUrlEdit.indexOf(":") ;
					if(idx > 0)
					{
						strHostBeforeUri = strUrlEdit.substring(0, idx) ;
						if(idx < strUrlEdit.length() - 1)
						{
							// A port text that doesn't parse as a number gives -1, which then
							// falls through to the default-port rules below.
							iPort = StringUtils.toint(strUrlEdit.substring(idx+1), -1) ;
						}
					}
					else
					{
						strHostBeforeUri = strUrlEdit ;
					}
				}
			}
		}
		// A zero port is also treated as missing. iDefaultPort values below -1 leave the port at
		// -1.
		if(iPort <= 0) 
		{
			iPort = iDefaultPort >= 0 ? iDefaultPort : -1 ;
			if(iDefaultPort == -1)
			{
				if(bRtsp)
				{
					iPort = (iDefaultPort > 0) ? iDefaultPort : 554 ;
				}
				else
				{
					iPort = (iDefaultPort > 0) ? iDefaultPort : (bSsl ? 443 : 80) ;
				}
			}
		}
		
		if(ptrHost != null) ptrHost.set(strHostBeforeUri);
		if(ptrPort != null) ptrPort.set(iPort);
		if(ptrSsl != null) ptrSsl.set(bSsl);
		return ;
	}
	
	/**
	 * 
	 * @param strUrl
	 * @param iDefaultPort
	 * @param testCameraType - can have 3 types: NOP, do connection only, and do connection and junk http request
	 * @return whether a connection was made, or bogus request sent (if option requested)
	 */
	public static boolean canConnectToUrl(String strUrl, int iDefaultPort, TEST_CAMERA_TYPE testCameraType)
	{
		Ptr<String> ptrHost = new Ptr<String>() ;
		Ptr<Integer> ptrPort = new Ptr<Integer>() ;
		Ptr<Boolean> ptrSsl = new Ptr<Boolean>() ;
		
		getHostAndPortFromUrl(strUrl, iDefaultPort, ptrHost, ptrPort, ptrSsl);
		return WebCamUtils.canConnectToHostPort(ptrHost.get(), ptrPort.get(), ptrSsl.get(), testCameraType) ;
	}
	/**
	 * An HTTP/1.0 request for a page that should not exist, ended by the blank line, so the camera
	 * sees a complete request.
	 */
	static final String JUNK_HTTP_REQUEST = "GET /xxxxxxxx.html HTTP/1.0\r\n\r\n";
	/**
	 * Wraps any host containing ':' in square brackets unless it already starts with '[', for
	 * example "fe80::1" becomes "[fe80::1]".
	 */
	public static String addIpv6BracketsIfNeeded(String strHost)
	{				
		if(StringUtils.contains(strHost, ":"))
		{
			if(strHost.charAt(0) != '[')
			{
				strHost = "[" + strHost + "]" ;
			}
		}
		return strHost ;
	}
	
	
	/**
	 * Reads the body of the per-thread response as text. It returns null for a negative status or
	 * a read failure and "" for a filtered 204. A gzip body with a positive length is
	 * decompressed, a chunked body with unknown length is de-chunked, and anything else is read
	 * plainly; chunked and plain reads are capped at 1 MiB.
	 */
	public static String readResponseString(UrlResponse urlResponse)
	{
		InputStream stream = urlResponse.getInputStream() ;
		String resultString = null ;
		int iStatusCode = urlResponse.getStatusCode() ;
		if(iStatusCode <= 0)
		{
			return null ;
		}
		// 200=ok, 401=unauth, 403=forbidden, 404=not found, 500=internal server error, 501=not impl, 503=service unavail
		// For HTTP 1.1, or when requested, the response is read even with an error status
		if((iStatusCode == 200) || (!HTTP_VERSION_1_1.equals(getThreadLocalHttpVersion()) && !getReadResponseEvenWithError()))
		{
			if (iStatusCode == 204) // No contents - empty response
			{ 
				return "" ;
			}
			if (iStatusCode == 401 || iStatusCode == 403
					// auth fail
					|| iStatusCode == 404 || iStatusCode >= 500)
			{
				return null ;
			}
		}
		// Gzip is handled only when the length is known and the encoding is exactly "gzip"; errors
		// are swallowed and leave null.
		if((urlResponse._contentLength > 0) && (urlResponse._contentEncoding != null) && (urlResponse._contentEncoding.equals("gzip")))
		{
			// Content-Encoding: gzip
			try 
			{
				byte[] bufData = ResourceUtils.readFromInputStream(stream, urlResponse._contentLength) ;
				if(bufData != null)
				{
					resultString = StringUtils.toString(HttpContentEncodingUtils.decompressGzip(bufData)) ;
				}
			} 
			catch (Exception ex) 
			{
				
			} 
		}
		else if((urlResponse._contentLength < 0) && (urlResponse._transferEncoding != null) && (urlResponse._transferEncoding.equals("chunked")))
		{
			// Transfer-Encoding: chunked
			try 
			{
				Ptr<Integer> iByteSize = new Ptr<Integer>() ;
				byte[] bufData = ResourceUtils.readFromInputStreamChunked(stream, MAX_TEXT_SIZE, iByteSize) ;
				resultString = new String(bufData, 0, iByteSize.get().intValue()) ;
			} 
			catch (Exception ex) 
			{
				resultString = null ;
			}
		}
		else
		{
			try 
			{
				// A missing length (-1) is passed on with the 1 MiB cap, so the read size is left
				// to ResourceUtils.
				resultString = ResourceUtils.readAsStringFromInputStream(stream, urlResponse._contentLength, MAX_TEXT_SIZE);
			} 
			catch (Exception ex) 
			{
				
			} 
		}
		return resultString ;
	}
	
	/**
	 * Decodes the per-thread response body into a bitmap, scaled down by iSub. It returns null for
	 * 204, 401, 403, 404 and 5xx, on any exception and after running out of memory. Chunked bodies
	 * are collected whole before decoding; other bodies go through readBitmapFromInputStream with
	 * the Content-Length as the cap.
	 */
	public static Bitmap readResponseBitmap(UrlResponse urlResponse, int iSub, byte[] bufEndMarker)
	{
		int iStatusCode = urlResponse.getStatusCode() ;
		if((iStatusCode == 204) || 
				(iStatusCode == 401) || (iStatusCode == 403) // auth fail
				|| (iStatusCode == 404) || (iStatusCode >= 500))
		{
			return null ;
		}
		else
		{
			try 
			{
				Bitmap bitmap = null ;
				if((urlResponse._transferEncoding != null) && (urlResponse._transferEncoding.equals("chunked")))
				{
					Ptr<Integer> iByteSize = new Ptr<Integer>() ;
					
					int maxImageSize = urlResponse._contentLength >= 0 ? urlResponse._contentLength : MAX_IMAGE_SIZE ;
					byte[] bufData = ResourceUtils.readFromInputStreamChunked(urlResponse.getInputStream(), maxImageSize, iByteSize) ;
					if((bufData != null) && (iByteSize.get().intValue() > 0))
					{
						bitmap = decodeBitmapFromBuf(bufData, iSub) ;
					}
				}
				else
				{
					// With no marker given and no usable length (missing, or above 2 MiB), a JPEG
					// or multipart Content-Type selects the JPEG end marker so that reading can
					// stop at the image end. An empty marker array means no marker at all.
					byte[] bufEndMarker2 = bufEndMarker ;
					if((bufEndMarker == null) && ((urlResponse._contentLength <= 0) || (urlResponse._contentLength > MAX_IMAGE_SIZE)) && (urlResponse._contentType != null))
					{
						if(urlResponse._contentType.contains("image/jpeg") || urlResponse._contentType.contains("boundary="))
						{
							bufEndMarker2 = END_MARKER_BINARY ;
						}
					}
					else if((bufEndMarker != null) && (bufEndMarker.length == 0))
					{
						// zero-length array byte[0] indicates, don't pass any end marker, even if we might by default with MJPEG
						bufEndMarker2 = null ;
					}
					bitmap = readBitmapFromInputStream(urlResponse.getInputStream(), false, iSub, bufEndMarker2, null, urlResponse._contentLength) ;
				}
				if(bitmap != null) return bitmap ;
			} 
			catch (OutOfMemoryError eoom)
			{
	        	LastBitmapCache.clearCache() ;
				System.gc() ;
				Log.e(LOG_TAG, "OutOfMemoryError", eoom) ;
			}
			catch (Exception ex)
			{
				
			}
		}
		return null ;
		
	}
	
	
	
	/**
	 * Creates an unconnected SSL socket from SslUtils' factory and, for names that are not IP
	 * literals, sets the SNI host name through reflection. On API 17 and later it calls the
	 * factory's setHostname(Socket, String); before that it calls the socket's own
	 * setHostname(String). When SNI can't be set, the failure is logged and the socket is still
	 * returned.
	 */
	public static Socket createSslSocket(String strHost) throws IOException
	{		
		SSLSocketFactory sslSocketFactory = SslUtils.ignoreSslServerCertErrors() ;
		Socket sslSocket = sslSocketFactory.createSocket() ;
		
		if(g_patternIpV4NumericAddress == null)
		{
			g_patternIpV4NumericAddress = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$") ;
		}
		// Bracketed IPv6 literals and dotted IPv4 literals are skipped, since SNI carries host
		// names only.
		if(!strHost.startsWith("[") && !g_patternIpV4NumericAddress.matcher(strHost).matches())
		{
			// set the SNI hostname before the handshake; skipped for numeric IP addresses
			if(FragmentationUtils.getSdkInt() >= 17)
			{
				try
				{
					Method setHostnameMethod = sslSocketFactory.getClass().getMethod("setHostname", Socket.class, String.class);
					if (setHostnameMethod != null) 
					{
						setHostnameMethod.invoke(sslSocketFactory, sslSocket, strHost);
					}
				}
				catch(Exception exSni)
				{
					Log.w(LOG_TAG, "SNI not useable", exSni) ;
				}
			}
			else
			{
				try
				{
					Method setHostnameMethod2 = sslSocket.getClass().getMethod("setHostname", String.class);
					if (setHostnameMethod2 != null) 
					{
						setHostnameMethod2.invoke(sslSocket, strHost) ;
					}
				}
				catch(Exception exSni)
				{
					Log.w(LOG_TAG, "SNI not useable", exSni) ;
				}
			}
		}
		return sslSocket ;
	}
	
	public static Socket createSocketAndConnect(int iBindPort, String strHost, int iPort, boolean bSsl, int iConnTimeout, int iReadTimeout, boolean bTcpNoDelay) throws IOException
	{
		Socket sc = null ;
		boolean bSucceeded = false ;
		String strConnectHost = strHost ;
		int iConnectPort = iPort ;
		int iHttpProxyPort = getHttpProxyPort() ;
		if(iHttpProxyPort > 0) 
		{
			// connect through the local http proxy
			strConnectHost = "127.0.0.1" ;
			iConnectPort = iHttpProxyPort ;
		}
		try 
		{			
			String strHostActual = NetworkUtils.removeLiteralIpv6Brackets(strConnectHost) ;
			long connTime = System.currentTimeMillis() ;
			strHostActual = NetworkUtils.resolveIpAddressIfNeeded(strHostActual, false) ;
			if(isThreadCancelled() || (System.currentTimeMillis() - connTime > iConnTimeout))
			{
				return null ;
			}
	        InetSocketAddress socketAddress = new InetSocketAddress(strHostActual, iConnectPort);
	        sc = bSsl ? createSslSocket(strConnectHost) : new Socket() ;
			if(getLingerResetConnection())
			{
				sc.setSoLinger(true, 0) ;
			}
			sc.setReuseAddress(true) ;
	        sc.setSoTimeout(iReadTimeout) ;
	        sc.setTcpNoDelay(bTcpNoDelay) ;
			// Fixed 32 KiB send and receive buffers are requested before connecting.
			sc.setReceiveBufferSize(32*1024);
			sc.setSendBufferSize(32*1024);
	        if(iBindPort > 0)
	        {
		        InetSocketAddress socketAddressBind = new InetSocketAddress(iBindPort) ;
	        	sc.bind(socketAddressBind) ;
	        }
	        sc.connect(socketAddress, iConnTimeout);
	        bSucceeded = true ;
	        if(iHttpProxyPort > 0)
	        {
	        	String strRequest = "CONNECT " + strHost + ":" + iPort + " HTTP/1.1\r\n\r\n" ;
	        	sc.getOutputStream().write(strRequest.getBytes()) ;
	        	// readResponseHeaders is called with no status read first, so the status line is
	        	// part of the text searched for " 200 OK".
	        	String strResponse = WebCamUtils.readResponseHeaders(sc.getInputStream()) ;
	        	bSucceeded = StringUtils.contains(strResponse, " 200 OK") ;
	        }
		} 
		catch(Throwable ex)
		{
			CloseUtils.close(sc);
			throw ex ;
		}
		if(!bSucceeded)
		{
			CloseUtils.close(sc);
			sc = null ;
		}
		return sc ;
	}
	public static Socket createSocketAndConnect(String strHost, int iPort, boolean bSsl, int iConnTimeout, int iReadTimeout) throws IOException
	{
		return createSocketAndConnect(-1, strHost, iPort, bSsl, iConnTimeout, iReadTimeout, getTcpNoDelay()) ;
	}
	/**
	 * URL form: host, port and SSL come from getHostAndPortFromUrl, with iDefaultPort used when
	 * the URL names no port.
	 */
	public static Socket createSocketAndConnect(int iBindPort, String strUrl, int iDefaultPort, int iConnTimeout, int iReadTimeout, boolean bTcpNoDelay) throws IOException
	{
		Ptr<String> ptrHost = new Ptr<String>() ;
		Ptr<Integer> ptrPort = new Ptr<Integer>() ;
		Ptr<Boolean> ptrSsl = new Ptr<Boolean>() ;
		getHostAndPortFromUrl(strUrl, iDefaultPort, ptrHost, ptrPort, ptrSsl) ;
		return createSocketAndConnect(iBindPort, ptrHost.get(), ptrPort.get(), ptrSsl.get(), iConnTimeout, iReadTimeout, bTcpNoDelay) ;
	}
	public static Socket createSocketAndConnect(String strUrl, int iDefaultPort, int iConnTimeout, int iReadTimeout) throws IOException
	{
		return createSocketAndConnect(-1, strUrl, iDefaultPort, iConnTimeout, iReadTimeout, getTcpNoDelay()) ;
	}

	
	public static StringBuilder getHttpRequestAndHeaders(String strUrl, Ptr<String> ptrHost, Ptr<Integer> ptrPort, Ptr<Boolean> ptrSsl, String strUserName, String strPassWord, String strMethod, String strHttpVersion, List<Header> listHeaderRequest, List<WebCamUtils.PostPart> postParts) throws MalformedURLException 
	{
		URL url = new URL(strUrl) ;
		String strHost = url.getHost() ;
		if(ptrHost != null) ptrHost.set(strHost);
		boolean bHttps = url.getProtocol().startsWith("https") ;
		if(ptrSsl != null) ptrSsl.set(bHttps);
		int iPort = url.getPort() ;
		if(iPort < 0) iPort = bHttps ? 443 : 80 ;
		if(ptrPort != null) ptrPort.set(iPort);
		String strPathName = url.getPath() ;
		if(strPathName.length() == 0) 
		{
			// GET an empty file or page, is same as asking for /
			strPathName = "/" ;
		}
		else
		{
			strPathName = strPathName.replaceAll(" ", "+") ;
		}
		String strQuery = url.getQuery() ;
		if((strQuery != null) && (strQuery.length() > 0))
		{
			strPathName = strPathName + "?" + strQuery ;
		}
				
		StringBuilder sb = getStringBuilder() ;
		sb.append(strMethod) ;
		sb.append(" ");
		sb.append(strPathName) ;
		sb.append(" HTTP/" + strHttpVersion) ;
		sb.append("\r\n") ;
		sb.append("Host: ") ;
		sb.append(strHost) ;
		boolean bAddUserAgentHeader = true;
		boolean bAddAcceptHeader = true;
		boolean bAddRefererHeader = true;
		boolean bAddConnectionHeader = true;
		boolean bAddContentTypeHeader = true;
		boolean bAddAuthorizationHeader = true;
		// Here only port 80 is left out of the Host header, so an https URL on 443 sends "Host:
		// cam:443".
		if((iPort != 80))
		{
			sb.append(":" + iPort) ;
		}
		sb.append("\r\n") ;
		// Caller headers are written first, and each one suppresses the default of the same name,
		// compared case-insensitively.
		if((listHeaderRequest != null) && (listHeaderRequest.size() > 0))
		{
			for(Header header : listHeaderRequest)
			{
				String headerName = header.getName();
				String headerValue = header.getValue() ;
				sb.append(headerName) ;
				sb.append(": ") ;
				sb.append(headerValue) ;
				sb.append("\r\n") ;
				if("User-Agent".equalsIgnoreCase(headerName))
					bAddUserAgentHeader = false;
				else if("Accept".equalsIgnoreCase(headerName))
					bAddAcceptHeader = false;
				else if("Referer".equalsIgnoreCase(headerName))
					bAddRefererHeader = false;
				else if("Content-Type".equalsIgnoreCase(headerName))
					bAddContentTypeHeader = false;
				else if("Connection".equalsIgnoreCase(headerName))
					bAddConnectionHeader = false;
				else if("Authorization".equalsIgnoreCase(headerName))
					bAddAuthorizationHeader = false;
			}
		}
		if(bAddUserAgentHeader)
		{
			sb.append("User-Agent: ").append(WebCamUtils.BROWSER_USERAGENT_DEFAULT).append("\r\n");
		}
		if(bAddAcceptHeader)
		{
			sb.append("Accept: */*\r\n");
		}
		if(bAddRefererHeader)
		{
			sb.append("Referer: ").append(strUrl).append("\r\n");
		}
		if(bAddConnectionHeader)
		{
			sb.append("Connection: close\r\n");
		}
		// Any non-null part list, even an empty one, adds Content-Length, here 0 for an empty
		// list.
		if(postParts != null)
		{
			if(bAddContentTypeHeader)
			{
				sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
			}
			int iContentLength = 0 ;
			for(WebCamUtils.PostPart postPart : postParts)
			{
				iContentLength += postPart.lenItem ;
			}
			sb.append("Content-Length: ").append(iContentLength).append("\r\n") ;
		}
		// A Digest answer cached by DigestAuthUtils for this URL, user, password and method wins;
		// otherwise Basic is sent when credentials exist.
		if(bAddAuthorizationHeader)
		{
			String strAuthHeader = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, strUserName, strPassWord, strMethod)) ;
			
			if(strAuthHeader != null)
			{
				sb.append("Authorization: Digest ").append(strAuthHeader).append("\r\n");
			}
			else
			{
				String strBasicAuthString = WebCamUtils.getBasicAuthString(strUserName, strPassWord) ;
				if(strBasicAuthString != null)
				{
					sb.append("Authorization: Basic ").append(strBasicAuthString).append("\r\n");
				}
			}
		}
		sb.append("\r\n");
		return sb ;
	}
	
	/**
	 * How canConnectToHostPort probes: NOP skips the connection and reports success,
	 * SEND_NO_REQUEST only connects, and SEND_JUNK_URL_REQUEST connects and writes
	 * JUNK_HTTP_REQUEST.
	 */
	public static enum TEST_CAMERA_TYPE
	{
		NOP,
		SEND_NO_REQUEST,
		SEND_JUNK_URL_REQUEST ;
	}
	
	/**
	 * Builds the request like getHttpRequestAndHeaders, but with the thread's HTTP version, the
	 * method override or GET/POST, and a Host header that omits both 80 and 443. It then writes
	 * the request and the post parts to a socket: the one already held by sr when present, else a
	 * new connection whose socket and stream are stored into sr. It returns null without
	 * connecting if the thread is cancelled.
	 */
	public static Socket createSocketManual(CreateSocketResponse sr, String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, List<PostPart> postParts) throws IOException 
	{
		if(isThreadCancelled()) return null ;
		Socket socket = null ;
		URL url = new URL(strUrl) ;
		String strHost = url.getHost() ;
		boolean bHttps = url.getProtocol().startsWith("https") ;
		int iPort = url.getPort() ;
		if(iPort < 0) iPort = bHttps ? 443 : 80 ;
		String strPathName = url.getPath() ;
		if(strPathName.length() == 0) 
		{
			// GET an empty file or page, is same as asking for /
			strPathName = "/" ;
		}
		else
		{
			strPathName = strPathName.replaceAll(" ", "+") ;
		}
		String strQuery = url.getQuery() ;
		if((strQuery != null) && (strQuery.length() > 0))
		{
			strPathName = strPathName + "?" + strQuery ;
		}
		StringBuilder sb = getStringBuilder() ;
		String strMethod = getMethodOverride();
		if(strMethod == null)
		{
			strMethod = postParts == null ? "GET" : "POST" ;
		}
		sb.append(strMethod) ;
		sb.append(" ");
		sb.append(strPathName) ;
		sb.append(" HTTP/" + WebCamUtils.getThreadLocalHttpVersion()) ;
		sb.append("\r\n") ;
		boolean bAddUserAgentHeader = true;
		boolean bAddAcceptHeader = true;
		boolean bAddRefererHeader = true;
		boolean bAddConnectionHeader = true;
		boolean bAddContentTypeHeader = true;
		boolean bAddAuthorizationHeader = true;
		sb.append("Host: ") ;
		sb.append(strHost) ;
		sb.append(iPort != 80 && iPort != 443 ? ":" + iPort : "") ;
		sb.append("\r\n") ;
		if((listHeaderRequest != null) && (listHeaderRequest.size() > 0))
		{
			for(Header header : listHeaderRequest)
			{
				String headerName = header.getName();
				String headerValue = header.getValue() ;
				sb.append(headerName) ;
				sb.append(": ") ;
				sb.append(headerValue) ;
				sb.append("\r\n") ;
				if("User-Agent".equalsIgnoreCase(headerName))
				{
					bAddUserAgentHeader = false;
				}
				else if("Accept".equalsIgnoreCase(headerName))
				{
					bAddAcceptHeader = false;
				}
				else if("Referer".equalsIgnoreCase(headerName))
				{
					bAddRefererHeader = false;
				}
				else if("Content-Type".equalsIgnoreCase(headerName))
				{
					bAddContentTypeHeader = false;
				}
				else if("Connection".equalsIgnoreCase(headerName))
				{
					bAddConnectionHeader = false;
				}
				else if("Authorization".equalsIgnoreCase(headerName))
				{
					bAddAuthorizationHeader = false;
				}
			}
		}
		if(bAddUserAgentHeader)
		{
			sb.append("User-Agent: ").append(WebCamUtils.BROWSER_USERAGENT_DEFAULT).append("\r\n");
		}
		if(bAddAcceptHeader)
		{
			sb.append("Accept: */*\r\n");
		}
		if(bAddRefererHeader)
		{
			sb.append("Referer: ").append(strUrl).append("\r\n");
		}
		if(bAddConnectionHeader)
		{
			sb.append("Connection: close\r\n");
		}
		if(postParts != null)
		{
			if(bAddContentTypeHeader)
			{
				sb.append("Content-Type: application/x-www-form-urlencoded\r\n");
			}
			int iContentLength = 0 ;
			for(WebCamUtils.PostPart postPart : postParts)
			{
				iContentLength += postPart.lenItem ;
			}
			sb.append("Content-Length: ").append(iContentLength).append("\r\n") ;
		}
		if(bAddAuthorizationHeader)
		{
			String strAuthHeader = DigestAuthUtils.getDigestCache(DigestAuthUtils.getDigestCacheKeyMethod(strUrl, strUserName, strPassWord, strMethod)) ;
			
			if(strAuthHeader != null)
			{
				sb.append("Authorization: Digest ").append(strAuthHeader).append("\r\n");
			}
			else
			{
				String strBasicAuthString = WebCamUtils.getBasicAuthString(strUserName, strPassWord) ;
				if(strBasicAuthString != null)
				{
					sb.append("Authorization: Basic ").append(strBasicAuthString).append("\r\n");
				}
			}
		}
		sb.append("\r\n");
		String strRequest = sb.toString() ;
		// Reusing sr's socket is what lets createSocketResponse send a redirected or authenticated
		// request over a kept-alive connection.
		socket = sr != null ? sr._s : null ;
		if(socket == null)
		{
			socket = createSocketAndConnect(strHost, iPort, bHttps, CONN_TIMEOUT, iReadTimeout) ;
		}
		// A socket made here is adopted only when sr had none, so a caller-owned socket is never
		// replaced.
		if((socket != null) && (sr != null) && (sr._s == null))
		{
			sr._s = socket ;
			sr._is = socket.getInputStream() ;
		}
		OutputStream os = socket.getOutputStream() ;
		os.write(strRequest.getBytes()) ;
		if(postParts != null)
		{
			for(WebCamUtils.PostPart postPart : postParts)
			{
				os.write(postPart.bufItem, postPart.iOffset, postPart.lenItem) ;
			}
		}
		return socket ;
	}
	
	public static Socket createSocketManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, List<PostPart> postParts) throws IOException 
	{
		return createSocketManual(null, strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, postParts) ;
	}
	
	public static Socket createSocketManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, String strPostContent) throws IOException 
	{
		List<PostPart> listPostParts = null ;
		if(strPostContent != null)
		{
			listPostParts = new ArrayList<PostPart>() ;
			listPostParts.add(new PostPart(strPostContent.getBytes(), strPostContent.getBytes().length)) ;
		}

		return createSocketManual(strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, listPostParts) ;
	}
	
	/**
	 * Closes the response's stream and socket, ignoring null and any exception raised while
	 * closing.
	 */
	public static void close(CreateSocketResponse sr)
	{
		if(sr != null)
		{
			try
			{
				sr.close() ;
			}
			catch(Exception ex)
			{
				
			}
		}
	}
	
	/**
	 * Holds one request's socket, its input stream, which may be buffered, and the status and
	 * headers read from it. close() releases both and nulls them so the object can't be read
	 * again.
	 */
	public static class CreateSocketResponse
	{
		Socket _s ;
		InputStream _is ;
		int _iStatusCode = -1 ;
		String _strResponseHeaders ;
		ArrayList<Header> _responseHeaders ;
		int _contentLength = -1 ;
		String _contentType ;
		public Socket getSocket()
		{
			return _s ;
		}
		public InputStream getInputStream()
		{
			return _is ;
		}
		public OutputStream getOutputStream() throws IOException
		{
			return _s.getOutputStream() ;
		}
		public void close()
		{
			CloseUtils.close(_is) ;
			_is = null ;
			CloseUtils.close(_s) ;
			_s = null ;
		}
		public int getStatusCode()
		{
			return _iStatusCode ;
		}
		public String getResponseHeadersString()
		{
			return _strResponseHeaders ;
		}
		/**
		 * Parsed from the raw header text on first call and cached; later calls return the same
		 * list.
		 */
		public List<Header> getResponseHeadersMap()
		{
			if(_responseHeaders == null)
			{
				_responseHeaders = new ArrayList<Header>() ;
				getHeaders(_strResponseHeaders, _responseHeaders) ;
			}
			return _responseHeaders ;
		}
		public int getContentLength()
		{
			return _contentLength ;
		}
		public String getContentType()
		{
			return _contentType ;
		}
	}
	
	/**
	 * Sends the request and reads the status and headers. It then follows at most one 301, 302 or
	 * 303, carrying Set-Cookie forward, and retries at most once after a 401 with Digest or Basic
	 * credentials. Finally it records everything in the per-thread UrlResponse and in the returned
	 * object, reusing sr when given. The body is left unread on the returned stream. When the
	 * first request gets no status line, the result carries -1 and no headers.
	 */
	public static CreateSocketResponse createSocketResponse(CreateSocketResponse sr, String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, List<PostPart> postParts, boolean bBuffered) throws IOException
	{
		CreateSocketResponse srRet = sr != null ? sr : new CreateSocketResponse() ;
		Socket socket = srRet._s ;
		InputStream is = srRet._is ;
		String strResponseHeaders = null ;
		Ptr<Integer> iHttpVersion = new Ptr<Integer>(-1) ;
		int iStatusCode = -1 ;
		Socket socketManual = createSocketManual(sr, strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, postParts) ;
		if(socketManual != null)
		{
			is = socketManual.getInputStream() ;
			iStatusCode = readStatusCode(is, iHttpVersion) ;
			if(iStatusCode > 0)
			{
				strResponseHeaders = readResponseHeaders(is) ;
				if(iStatusCode == 301 || iStatusCode == 302 || iStatusCode == 303)
				{
					if(WebCamUtils.getAllowRedirect())
					{
						// 301 = Moved Permanently
						// 302 = Found
						// 303 = See Other
						String strLocation = getHeaderValueFromHeaderBlock(strResponseHeaders, "Location") ;
						if(strLocation != null)
						{
							// A relative Location is resolved against the request URL by
							// replaceUrlPath.
							String strLocationUrl = replaceUrlPath(strUrl, strLocation) ;
							
							// pass the cookie set by the redirect on to the redirected request
							String strSetCookie = WebCamUtils.getHeaderValueFromHeaderBlock(strResponseHeaders, "Set-Cookie") ;
							// Only the first Set-Cookie line is sent back as Cookie, replacing any
							// Cookie header the caller supplied.
							if(strSetCookie != null)
							{
								if(listHeaderRequest == null)
								{
									listHeaderRequest = new ArrayList<Header>() ;
								}
								else
								{
									WebCamUtils.removeHeader(listHeaderRequest, "Cookie") ;
								}
								listHeaderRequest.add(new Header("Cookie", strSetCookie)) ;
							}
							
							// Under HTTP/1.1 on both sides, a response without "Connection: close"
							// that has a Content-Length has its body drained so the socket can
							// carry the next request; a short drain or a missing length closes the
							// socket.
							if((strResponseHeaders != null) && (iHttpVersion.get() >= 11) && (WebCamUtils.HTTP_VERSION_1_1.equals(WebCamUtils.getThreadLocalHttpVersion())))
							{
								boolean bCloseSocket = true ;
								String strSocketConnectionKeepAlive = getHeaderValueFromHeaderBlock(strResponseHeaders, "Connection") ;
								if((strSocketConnectionKeepAlive == null) || (!StringUtils.contains(strSocketConnectionKeepAlive.toLowerCase(), "close")))
								{
									String strContentLength = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length") ;
									int iContentLength = StringUtils.toint(strContentLength, -1) ;
									if(iContentLength >= 0)
									{
										// CLEANUP BODY CONTENT HERE
										int iSkipped = ResourceUtils.skipBytes(is, iContentLength) ;
										bCloseSocket = iSkipped != iContentLength ;
									}
								}
								// Without a caller-supplied sr, the next createSocketManual always
								// opens a new connection, so the old socket is closed even when it
								// was drained.
								if(bCloseSocket || (sr == null))
								{
									CloseUtils.close(is);
									is = null ;
									CloseUtils.close(socketManual);
									socketManual = null ;
								}
							}
							else
							{
								CloseUtils.close(is);
								is = null ;
								CloseUtils.close(socketManual);
								socketManual = null ;
							}

							// Only one redirect is followed: the second response is not checked
							// for another 3xx, though it can still go through the 401 handling
							// below.
							socketManual = createSocketManual(sr, strLocationUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, postParts) ;
							is = socketManual.getInputStream() ;
							iStatusCode = readStatusCode(is, iHttpVersion) ;
							if(iStatusCode > 0)
							{
								strResponseHeaders = readResponseHeaders(is) ;
								// The redirect's cookie is copied into the final headers when that
								// response sets none, so getCookie sees it.
								if((strSetCookie != null) && (strResponseHeaders != null) && (!StringUtils.contains(strResponseHeaders, "Set-Cookie")))
								{
									strResponseHeaders = "Set-Cookie" + ": " + strSetCookie + "\r\n" + strResponseHeaders ;
								}
							}
						}
					}
				}
				// The 401 retry needs a non-empty user name.
				if(iStatusCode == 401)
				{
					if(!StringUtils.isEmpty(strUserName))
					{
						// Looks for the WWW-Authenticate header containing "Basic "; the
						// startsWith test confirms that the value actually found contains it.
						String strAuthenticateLine = getHeaderValueFromHeaderBlock(strResponseHeaders, "WWW-Authenticate", "Basic ");
						boolean bTryBasicAuthAgain = strAuthenticateLine != null && strAuthenticateLine.startsWith("Basic ");
						
						// Stores the Digest challenge keyed by URL, user, password and a method
						// taken from the post parts alone; a non-null key means createSocketManual
						// or getHttpRequestAndHeaders will now send a Digest answer.
						String strDigestCacheKeyMethod = 
								DigestAuthUtils.storeDigestCacheForResponse(strUrl, strUserName, strPassWord, 
										postParts != null ? "POST" :"GET", strResponseHeaders) ;
						if((strDigestCacheKeyMethod != null) || bTryBasicAuthAgain)
						{
							// reuse the keep-alive connection if the body could be skipped, otherwise reconnect
							boolean bCloseSocket = true ;
							if((strResponseHeaders != null) && (iHttpVersion.get() >= 11) && (WebCamUtils.HTTP_VERSION_1_1.equals(WebCamUtils.getThreadLocalHttpVersion())))
							{
								String strSocketConnectionKeepAlive = getHeaderValueFromHeaderBlock(strResponseHeaders, "Connection") ;
								if((strSocketConnectionKeepAlive == null) || (!StringUtils.contains(strSocketConnectionKeepAlive.toLowerCase(), "close")))
								{
									String strContentLength = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length") ;
									int iContentLength = StringUtils.toint(strContentLength, -1) ;
									if(iContentLength >= 0)
									{
										// CLEANUP BODY CONTENT HERE
										int iSkipped = ResourceUtils.skipBytes(is, iContentLength) ;
										bCloseSocket = iSkipped != iContentLength ;
									}
								}
							}
							if(bCloseSocket)
							{
								CloseUtils.close(is);
								is = null ;
								CloseUtils.close(socketManual) ;
								socketManual = null ;
							}
							try
							{
								if(bTryBasicAuthAgain)
								{
									// An explicit Basic header stops the request builders from
									// adding their own Authorization line.
									if(listHeaderRequest == null) listHeaderRequest = new ArrayList<Header>() ;
									String strBasicAuthString = WebCamUtils.getBasicAuthString(strUserName, strPassWord) ;
									listHeaderRequest.add(new Header("Authorization", "Basic " + strBasicAuthString)) ;
								}
								
								// A closed socket means a fresh connection; otherwise the full
								// request and body are written again on the drained keep-alive
								// socket.
								if(bCloseSocket)
								{
									socketManual = createSocketManual(strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, postParts) ;
									is = socketManual.getInputStream() ;
								}
								else 
								{
									String strRequest = getHttpRequestAndHeaders(strUrl, null, null, null, strUserName, strPassWord, getMethodOverride() == null ? postParts == null ? "GET" : "POST" : getMethodOverride(), WebCamUtils.getThreadLocalHttpVersion(), listHeaderRequest, postParts).toString() ;
									OutputStream os = socketManual.getOutputStream() ;
									os.write(strRequest.getBytes()) ;
									if(postParts != null)
									{
										for(WebCamUtils.PostPart postPart : postParts)
										{
											os.write(postPart.bufItem, postPart.iOffset, postPart.lenItem) ;
										}
									}
								}
								iStatusCode = readStatusCode(is, iHttpVersion) ;
								if(iStatusCode > 0)
								{
									strResponseHeaders = readResponseHeaders(is) ;
								}
							}
							finally
							{
								// A 401 after a Digest answer removes the cached digest, so the
								// next request starts without it.
								if((strDigestCacheKeyMethod != null) && (iStatusCode == 401))
								{
									// digest auth still rejected, drop the cached digest
									DigestAuthUtils.storeDigestCache(strDigestCacheKeyMethod, null) ;
								}
							}
						}
					}
				}
			}
		}
		// The length and type are taken from whichever response was read last; a missing or bad
		// Content-Length gives -1.
		int iResponseContentLength = -1 ;
		String strContentType = null ;
		if(strResponseHeaders != null)
		{
			try
			{
				String strContentLength = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Length") ;
				iResponseContentLength = Integer.parseInt(strContentLength) ;
			}
			catch(Exception ex)
			{
				
			}
			strContentType = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Type") ;
		}
		
		// Buffering adds mark/reset, which the MJPEG reader needs for its 256-byte peek. It is
		// skipped for a caller's existing socket, whose stream is reused as it is.
		if(((sr == null) || (sr._s != socketManual)) && (bBuffered) && (is != null) && (!is.markSupported()))
		{
			is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE) ;
		}
		// This UrlResponse refers to srRet weakly, so its stream stays reachable only while the
		// caller holds srRet.
		UrlResponse urlResponse = WebCamUtils.setUrlResponse(srRet, iHttpVersion.get(), iStatusCode, iResponseContentLength, strContentType) ;
		if(strResponseHeaders != null)
		{
			urlResponse._strResponseHeaders = strResponseHeaders ;
			// Transfer-Encoding: chunked
			urlResponse._transferEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Transfer-Encoding") ;
			// Content-Encoding: gzip
			urlResponse._contentEncoding = getHeaderValueFromHeaderBlock(strResponseHeaders, "Content-Encoding") ;
		}

		
		srRet._s = socketManual ;
		srRet._is = is ;
		srRet._iStatusCode = iStatusCode ;
		srRet._strResponseHeaders = strResponseHeaders ;
		srRet._contentLength = iResponseContentLength ;
		srRet._contentType = strContentType ;
		return srRet ;
	}
	
	public static CreateSocketResponse createSocketResponse(CreateSocketResponse sr, String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, String strPostContent, boolean bBuffered) throws IOException
	{
		List<PostPart> listPostParts = null ;
		if(strPostContent != null)
		{
			listPostParts = new ArrayList<PostPart>();
			listPostParts.add(new PostPart(strPostContent.getBytes(), strPostContent.getBytes().length));
		}
		return createSocketResponse(sr, strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, listPostParts, bBuffered) ;
	}

	public static CreateSocketResponse createSocketResponse(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, String strPostContent, boolean bBuffered) throws IOException
	{
		return createSocketResponse((CreateSocketResponse)null, strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, strPostContent, bBuffered) ;
	}

	
	/**
	 * Searches the header block case-insensitively for "Name:" and returns the rest of that line,
	 * trimmed, from the index StringUtils.indexOf reports. With strRequiredValue, later lines are
	 * searched until one contains it; if none does, the last occurrence seen is still returned. A
	 * null block gives null.
	 */
	static String getHeaderValueFromHeaderBlock(String strResponseHeaders, String strKeyword, String strRequiredValue)
	{
		String strVal = null ;
		if(strResponseHeaders == null) return null ;
		int iReadLimit = 0 ;
		for( ; ; )
		{
			// Each pass resumes from the end of the previous matching line; only a positive index
			// counts as found.
			int iIdx = StringUtils.indexOf(strResponseHeaders.toUpperCase(), strKeyword.toUpperCase() + ":", iReadLimit, true) ;
			if(iIdx > 0)
			{
				iReadLimit = strResponseHeaders.indexOf("\n", iIdx) ;
				if(iReadLimit < 0) iReadLimit = strResponseHeaders.length() ;
				strVal = strResponseHeaders.substring(iIdx, iReadLimit) ;
				strVal = strVal.trim() ;
				if((strRequiredValue == null) || (strVal.contains(strRequiredValue)))
				{
					break ; // found a value that matches
				}
				if(iReadLimit >= strResponseHeaders.length()) break ; // we've looked at all responseheaders
			}
			else
			{
				break ;
			}
		}
		return strVal ;
		
	}
	public static String getHeaderValueFromHeaderBlock(String strResponseHeaders, String strKeyword)
	{
		return getHeaderValueFromHeaderBlock(strResponseHeaders, strKeyword, null) ;
	}

	
	/**
	 * Parses an "HTTP/1.x NNN reason" status line from the stream one byte at a time. It returns
	 * the code, or -1 when the line is malformed, unreadable or no code is found, and stores the
	 * result in the per-thread UrlResponse. With a version pointer, "HTTP/1.1" reports 11 and
	 * "HTTP/1.0" reports 10.
	 */
	public static int readStatusCode(InputStream is) 
	{
		return readStatusCode(is, null) ;
	}

	public static int readStatusCode(InputStream is, Ptr<Integer> ptrHttpVersion) 
	{
		int iStatusCode = -1 ;
		boolean bSuccess = false ;
		// The per-thread response is reset to -1 first, so a failure part-way through leaves no
		// earlier status visible.
		getLastUrlResponse().set(null, -1, -1, null) ; // guilty until proven

		try 
		{
			// we're going to read and de-serialize these:
			// "HTTP/1.0 200 OK"
			// "HTTP/1.1 401 Unauthorized"
			// "HTTP/1.1 404 Not Found"
			// "HTTP/1.1 500 Internal Server Error"
			int iChar ;
			iChar = is.read() ;
			// Only "HTTP/1." followed by a digit is accepted, letters in either case; anything
			// else returns -1 after consuming the bytes read so far.
			if((iChar == 'H') || (iChar == 'h'))
			{
				iChar = is.read() ;
				if((iChar == 'T') || iChar == 't')
				{
					iChar = is.read() ;
					if((iChar == 'T') || iChar == 't')
					{
						iChar = is.read() ;
						if((iChar == 'P') || iChar == 'p')
						{
							iChar = is.read() ;
							if(iChar == '/')
							{
								iChar = is.read() ;
								if(iChar == '1')
								{
									iChar = is.read() ;
									if(iChar == '.')
									{
										iChar = is.read() ;
										if((iChar >= '0') && (iChar <= '9'))
										{
											if(ptrHttpVersion != null) ptrHttpVersion.set(10 + (iChar - '0')) ;
											int iCharCount = 0 ;
											byte[] bufData = ResourceUtils.getReadBuf() ;
											int iStart = -1 ;
											int iEnd = -1 ;
											// After the version, bytes are buffered up to the line
											// end. The first space marks the code's start and the
											// second its end; with no reason phrase, the line end
											// is used and a trailing '\r' is dropped. For " 200
											// OK\r\n", the spaces at 0 and 4 give iStart 1 and
											// iEnd 4, so "200" is parsed.
											for(;;)
											{
												iChar = is.read() ;
												if(iChar < 0) 
												{
													break ;
												}
												bufData[iCharCount++] = (byte) iChar ;
												if(iChar == ' ')
												{
													if(iStart == -1) iStart = iCharCount ;
													else if(iEnd == -1) iEnd = iCharCount - 1 ;
												}
												else if(iChar == '\n')
												{
													if((iStart > 0) && (iEnd < 0))
													{
														iEnd = iCharCount - 1 ;
														if(bufData[iEnd-1] == '\r')
														{
															iEnd-- ;
														}
													}
													if((iStart > 0) && (iEnd > 0))
													{
														String strStatusCode = new String(bufData, iStart, iEnd-iStart) ;
														iStatusCode = Integer.parseInt(strStatusCode) ;
														bSuccess = true ;
													}
													break ;
												}
												// A status line longer than 200 bytes is given up
												// on, leaving -1.
												if(iCharCount >= 200)
												{
													break ; 
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			Log.e(LOG_TAG, "get status code failed: " + ex.getMessage()) ;
		}
		getLastUrlResponse()._iStatusCode = iStatusCode ;
		return bSuccess ? iStatusCode : -1 ;
	}

	/**
	 * Reads the header block that follows the status line, up to and including the blank line, and
	 * returns it as raw text. It returns null if the stream ends first, and rethrows I/O errors
	 * after logging them. The text is limited to the ResourceUtils read buffer's length.
	 */
	public static String readResponseHeaders(InputStream is) throws IOException
	{
		String strResponse = null ;
		try 
		{
			int iChar ;
			int iCharCount = 0 ;
			byte[] bufData = ResourceUtils.getReadBuf() ;
			bufData[0] = 0 ;
			// The count starts at 1 because the status reader has already consumed the status
			// line's '\n'. An immediate "\r\n" therefore ends an empty header block; otherwise the
			// first header byte resets the count.
			int iControlCharCount = 1 ;
			for( ; ((iCharCount < bufData.length) && (iControlCharCount < 2)) ; )
			{
				iChar = is.read() ;
				if(iChar < 0) 
				{
					Log.d(LOG_TAG, "failed to read response headers") ;
					return null ;
				}
				bufData[iCharCount++] = (byte) iChar ;
				if(iChar == '\r')
				{
					// NOP
				}
				else if((iChar == '\n') || (iChar == 0))
				{
					iControlCharCount++ ;
				}
				else
				{
					iControlCharCount = 0 ;
				}
			}
			strResponse = new String(bufData, 0, iCharCount) ; 
		} 
		catch (IOException ex) 
		{
			Log.d(LOG_TAG, "failed to read response headers", ex) ;
			throw ex;
		}
		return strResponse ; 
	}
	
	/**
	 * Splits on CRLF or LF and appends one header per line that has a colon after its first
	 * character. The value is everything after the first colon, trimmed, so "Date: Mon, 01
	 * 12:00:00" keeps its later colons, and the status line and blank lines are skipped.
	 */
	public static void getHeaders(String strResponseHeaders, List<Header> listHeaders)
	{
		// "ETag: \"1c3b2f-16f1-464f320250c80\"\r\n" +
		// "Accept-Ranges: bytes\r\n" +
		// "Content-Length: 5873\r\n" +
		// "Content-Type: text/html\r\n" +
		// "\r\n" ;
		if(strResponseHeaders != null)
		{
			String[] saHeaders = strResponseHeaders.split("\r?\n") ;
			for(int iHeaderIdx = 0; iHeaderIdx < saHeaders.length; iHeaderIdx++)
			{
				String strHeader = saHeaders[iHeaderIdx] ;
				int iKeyIdx = strHeader.indexOf(":") ;
				if(iKeyIdx > 0)
				{
					String strKey = strHeader.substring(0, iKeyIdx) ;
					String strValue = strHeader.substring(iKeyIdx+1).trim() ;
					listHeaders.add(new Header(strKey, strValue)) ;
				}
			}
		}
	}
	
	public static List<Header> getHeaders(String strResponseHeaders)
	{
		List<Header> listHeaders = new ArrayList<Header>() ;
		getHeaders(strResponseHeaders, listHeaders) ;
		return listHeaders ;
	}

	/**
	 * Fetches only the status of a GET, with no headers and the command read timeout, and always
	 * closes the connection; any exception gives -1.
	 */
	public static int getStatusCode(String strUrl, String strUserName, String strPassWord)
	{
		CreateSocketResponse sr = null ;
		try
		{
			sr = WebCamUtils.createSocketResponse(strUrl, strUserName, strPassWord, null, CMD_READ_TIMEOUT, (String)null, false) ;
			return sr.getStatusCode() ;
		}
		catch(Exception ex)
		{
			return -1 ;
		}
		finally
		{
			WebCamUtils.close(sr) ;
		}
	}
	
	/**
	 * Like getStatusCode but with caller headers, an optional POST body and the parsed response
	 * headers returned through the pointer; exceptions are swallowed and leave -1.
	 */
	public static int getStatusAndHeadersOnly(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, Ptr<List<Header>> ptrListHeaderResponse, String strPostContent)
	{
		CreateSocketResponse sr = null ;
		int iStatusCode = -1 ;
		try
		{
			sr = WebCamUtils.createSocketResponse(strUrl, strUserName, strPassWord, listHeaderRequest, CMD_READ_TIMEOUT, strPostContent, false) ;
			iStatusCode = sr.getStatusCode() ;
			if(ptrListHeaderResponse != null) ptrListHeaderResponse.set(sr.getResponseHeadersMap());
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			WebCamUtils.close(sr) ;
		}
		return iStatusCode ;
	}
	
	/**
	 * Runs a buffered request and decodes the body in the success callback while the stream is
	 * open. The result goes into this thread's shared bitmap holder, and null is returned on any
	 * failure. The optional response list is refilled with the received headers.
	 */
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUserName, String strPassWord, final int iScaleSize, final byte[] bufEndMarker, List<Header> listHeadersRequest, List<Header> listHeadersResponse)
	{
		final Ptr<Bitmap> ptrBitmap = WebCamUtils.getPtrBitmap() ;
		AsyncCallbackInterface<UrlResponse> aci = new AsyncCallbackInterface<UrlResponse>()
		{
			public void notifySuccess(UrlResponse urlResponse)
			{
				Bitmap bitmap = WebCamUtils.readResponseBitmap(urlResponse, iScaleSize, bufEndMarker) ;
				ptrBitmap.set(bitmap);
			}
			public void notifyFailure(Throwable th)
			{
				
			}
		};
		doForUrlContentManual(strUrl, strUserName, strPassWord, aci, listHeadersRequest, READ_TIMEOUT, (String)null, listHeadersResponse, true) ;
		return ptrBitmap.get() ;
	}
	
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUserName, String strPassWord, int iScaleSize, final byte[] bufEndMarker, List<Header> listHeadersRequest)
	{
		return loadWebCamBitmapManual(strUrl, strUserName, strPassWord, iScaleSize, bufEndMarker, listHeadersRequest, null) ;
	}
	
	public static Bitmap loadWebCamBitmapManual(String strUrl, String strUserName, String strPassWord, int iScaleSize)
	{
		return loadWebCamBitmapManual(strUrl, strUserName, strPassWord, iScaleSize, null, null, null) ;
	}
	
	/**
	 * Runs an unbuffered GET and reads the body as text in the callback; the result is this
	 * thread's shared string holder's content, null on failure.
	 */
	public static String loadWebCamTextManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, List<Header> listHeadersResponse)
	{
		final Ptr<String> ptrString = WebCamUtils.getPtrString() ;
		AsyncCallbackInterface<UrlResponse> aci = new AsyncCallbackInterface<UrlResponse>()
		{
			public void notifySuccess(UrlResponse urlResponse)
			{
				ptrString.set(readResponseString(urlResponse));
			}
			public void notifyFailure(Throwable th)
			{
				
			}
		};
		doForUrlContentManual(strUrl, strUserName, strPassWord, aci, listHeaderRequest, iReadTimeout, (String)null, listHeadersResponse, false) ;
		return ptrString.get() ;
	}
	
	public static String loadWebCamTextManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout)
	{
		return loadWebCamTextManual(strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, null) ;
	}
	
	public static String loadWebCamTextManual(String strUrl, String strUserName, String strPassWord, int iReadTimeout)
	{
		return loadWebCamTextManual(strUrl, strUserName, strPassWord, null, iReadTimeout, null) ;
	}
	
	/**
	 * Sends the parts after the headers as the request body, as POST unless a method override is
	 * set, and returns the response body text or null.
	 */
	public static String postWebCamTextManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, List<PostPart> postParts, List<Header> listHeadersResponse)
	{
		final Ptr<String> ptrString = WebCamUtils.getPtrString() ;
		AsyncCallbackInterface<UrlResponse> aci = new AsyncCallbackInterface<UrlResponse>()
		{
			public void notifySuccess(UrlResponse urlResponse)
			{
				ptrString.set(readResponseString(urlResponse));
			}
			public void notifyFailure(Throwable th)
			{
				
			}
		};
		doForUrlContentManual(strUrl, strUserName, strPassWord, aci, listHeaderRequest, iReadTimeout, postParts, listHeadersResponse, false) ;
		return ptrString.get() ;
	}
	
	public static String postWebCamTextManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, String strPostContent, List<Header> listHeadersResponse)
	{
		List<PostPart> listPostParts = null ;
		if(strPostContent != null)
		{
			listPostParts = new ArrayList<PostPart>();
			listPostParts.add(new PostPart(strPostContent.getBytes(), strPostContent.getBytes().length));
		}
		return postWebCamTextManual(strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, listPostParts, listHeadersResponse) ;
	}
	
	public static String postWebCamTextManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, int iReadTimeout, String strPostContent)
	{
		return postWebCamTextManual(strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, strPostContent, null);
	}

	public static String postWebCamTextManual(String strUrl, String strUserName, String strPassWord, int iReadTimeout, String strPostContent)
	{
		return postWebCamTextManual(strUrl, strUserName, strPassWord, null, iReadTimeout, strPostContent, null);
	}

	/**
	 * Wraps each field as a multipart section and posts them through postWebCamTextManual. A copy
	 * of the caller's headers gets the multipart Content-Type, which also stops the default
	 * form-urlencoded type. One field user=bob gives "--webKitBoundary\r\nContent-Disposition:
	 * form-data; name="user"\r\n\r\nbob\r\n--webKitBoundary--\r\n".
	 */
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUserName, String strPassWord, List<MultipartParam> listMultipartParams, List<Header> listHeaderRequest, int iReadTimeout, List<Header> listHeadersResponse)
	{
		ArrayList<Header> listHeaderRequest_Post = listHeaderRequest != null ? new ArrayList<Header>(listHeaderRequest) : new ArrayList<Header>() ;
		listHeaderRequest_Post.add(new Header("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY)) ;
		StringBuilder sb ;
		byte[] bufItem ;
		ArrayList<PostPart> listPostParts = new ArrayList<PostPart>() ;
		for(MultipartParam mp : listMultipartParams)
		{
			sb = new StringBuilder() ;
			sb.append("--") ;
			sb.append(MULTIPART_BOUNDARY) ;
			sb.append("\r\n") ;
			sb.append("Content-Disposition: form-data; name=\"" + mp.strName + "\"") ;
			if(mp.strFilename != null)
			{
				sb.append("; filename=\"" + mp.strFilename + "\"") ;
				
			}
			sb.append("\r\n") ;
			if(mp.strContentType != null)
			{
				sb.append("Content-Type: ").append(mp.strContentType).append("\r\n") ; // Content-Type: image/png
			}
			if(mp.strEncoding != null)
			{
				sb.append("Content-Transfer-Encoding: ").append(mp.strEncoding).append("\r\n") ; // Content-Transfer-Encoding: base64
			}
			sb.append("\r\n") ;
			bufItem = sb.toString().getBytes() ;
			listPostParts.add(new PostPart(bufItem, bufItem.length)) ;
			listPostParts.add(new PostPart(mp.bufValue, mp.lenValue)) ;
			listPostParts.add(new PostPart("\r\n".getBytes(), 2)) ;
		}
		bufItem = ("--" + MULTIPART_BOUNDARY + "--\r\n").getBytes() ;
		listPostParts.add(new PostPart(bufItem, bufItem.length)) ;

		return postWebCamTextManual(strUrl, strUserName, strPassWord, listHeaderRequest_Post, iReadTimeout, listPostParts, listHeadersResponse) ;
	}
	
	/**
	 * Fields are sent in the HashMap's iteration order, and each value is encoded as a plain
	 * string field.
	 */
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUserName, String strPassWord, HashMap<String, String> hmParams, List<Header> listHeaderRequest, int iReadTimeout, List<Header> listHeadersResponse)
	{
		ArrayList<MultipartParam> listMultipartParams = new ArrayList<MultipartParam>() ;
		Iterator<String> it = hmParams.keySet().iterator() ;
		while(it.hasNext())
		{
			String strName = it.next() ;
			String strValue = hmParams.get(strName) ;
			listMultipartParams.add(MultipartParam.newStringParam(strName, strValue)) ;
		}
		return postWebCamTextManualMultipartFormData(strUrl, strUserName, strPassWord, listMultipartParams, listHeaderRequest, iReadTimeout, listHeadersResponse) ;
	}
	
	public static String postWebCamTextManualMultipartFormData(String strUrl, String strUserName, String strPassWord, HashMap<String, String> hmParams, List<Header> listHeaderRequest, int iReadTimeout)
	{
		return postWebCamTextManualMultipartFormData(strUrl, strUserName, strPassWord, hmParams, listHeaderRequest, iReadTimeout, null) ;
	}
	
	/**
	 * Returns the response body as bytes, or null. Negative statuses, 204, 404 and 5xx give null,
	 * while 401 and 403 bodies are still read. Chunked bodies are capped at the Content-Length or
	 * 2 MiB; other bodies are read using the Content-Length.
	 */
	public static byte[] loadWebCamBinaryManual(String strUrl, String strUserName, String strPassWord, List<Header> listHeaderRequest, List<Header> listHeadersResponse)
	{
		final Ptr<byte[]> ptrData = new Ptr<byte[]>() ;
		AsyncCallbackInterface<UrlResponse> aci = new AsyncCallbackInterface<UrlResponse>()
		{
			public void notifySuccess(UrlResponse urlResponse)
			{
				int iStatusCode = urlResponse.getStatusCode() ;
				if(iStatusCode < 0)
				{
					return ;
				} // 200=ok, 401=unauth, 403=forbidden, 404=not found, 500=internal server error, 501=not impl, 503=service unavail
				if(iStatusCode == 204) // No contents - empty response
				{ 
					return ;
				}
				if((iStatusCode != 401) && (iStatusCode != 403)) // auth fail still reads the body
				{
					if(iStatusCode == 404)
					{
						return ;
					}
					if (iStatusCode >= 500)
					{
						return ;
					}
				}
				try 
				{
					byte[] bufData ;
					if((urlResponse._transferEncoding != null) && (urlResponse._transferEncoding.equals("chunked")))
					{
						Ptr<Integer> iByteSize = new Ptr<Integer>() ;
						
						int maxImageSize = urlResponse._contentLength < 0 ? MAX_IMAGE_SIZE : urlResponse._contentLength ;
						bufData = ResourceUtils.readFromInputStreamChunked(urlResponse.getInputStream(), maxImageSize, iByteSize) ;
					}
					else
					{
						bufData = ResourceUtils.readFromInputStream(urlResponse.getInputStream(), urlResponse.getContentLength());
					}
					ptrData.set(bufData);
				} 
				catch (OutOfMemoryError eoom)
				{
		        	LastBitmapCache.clearCache() ;
					System.gc() ;
					Log.e(LOG_TAG, "OutOfMemoryError", eoom) ;
				}
				catch (Exception ex)
				{
					Log.d(LOG_TAG, "failed to get binary from url: " + strUrl, ex) ;
				}
			}
			public void notifyFailure(Throwable th)
			{
				
			}
		};
		doForUrlContentManual(strUrl, strUserName, strPassWord, aci, listHeaderRequest, READ_TIMEOUT, (String)null, listHeadersResponse, false) ;
		return ptrData.get() ;
	}
	
	public static byte[] loadWebCamBinaryManual(String strUrl, String strUserName, String strPassWord)
	{
		return loadWebCamBinaryManual(strUrl, strUserName, strPassWord, null, null) ;
	}
	
	
	
	
	/**
	 * Runs one request and hands the per-thread UrlResponse to aci.notifySuccess while the stream
	 * is still open. A connection created here is closed after the callback. One installed on the
	 * thread with setCreateSocketResponse stays open after a good status for the caller to keep
	 * reading. Any exception, including one thrown by notifySuccess, closes the connection and is
	 * passed to notifyFailure.
	 */
	public static void doForUrlContentManual(String strUrl, String strUserName, String strPassWord, AsyncCallbackInterface<UrlResponse> aci, List<Header> listHeaderRequest, int iReadTimeout, List<PostPart> postParts, List<Header> listHeadersResponse, boolean bBuffered)
	{
		boolean bSuccess = false ;
		Throwable throwable = null ;
		CreateSocketResponse sr = null ;
		boolean bCreatingOwnResponse = true ;
		try 
		{
			CreateSocketResponse srOrig = WebCamUtils.getCreateSocketResponse() ;
			bCreatingOwnResponse = srOrig == null ;
			sr = WebCamUtils.createSocketResponse(srOrig, strUrl, strUserName, strPassWord, listHeaderRequest, iReadTimeout, postParts, bBuffered) ;
			UrlResponse urlResponse = WebCamUtils.getLastUrlResponse() ;
			if(listHeadersResponse != null)
			{
				listHeadersResponse.clear() ;
				String strResponseHeaders = sr.getResponseHeadersString() ;
				WebCamUtils.getHeaders(strResponseHeaders, listHeadersResponse) ;
			}
			aci.notifySuccess(urlResponse);
			// The same close rule is repeated in finally so the connection is released however the
			// try block ends.
			if((sr != null) && (bCreatingOwnResponse || (sr.getStatusCode() < 0)))
			{
				// IF WEBCAMUTILS CREATED THIS SR IT WILL CLOSE IT
				// ALSO IF WE GOT A BAD STATUS CODE (TIMEOUT ETC) WE CLOSE SR IN THIS CASE
				// IF WE GOT A GOOD STATUS WE'LL LET CALLER READ STREAM DIRECTLY THEN CLOSE SR
				sr.close() ;
				sr = null ;
			}
			bSuccess = true ;
		} 
		catch(Exception ex) 
		{
			// Matched by simple class name, so no direct reference to the platform exception class
			// is needed; only this exception is logged here.
			if(ex.getClass().getSimpleName().equals("NetworkOnMainThreadException"))
			{
				Log.d(LOG_TAG, "failed to get content from url: " + strUrl, ex) ;
			}
			throwable = ex ;
			if(sr != null)
			{
				sr.close() ;
				sr = null ;
			}
		} 
		finally
		{
			if((sr != null) && (bCreatingOwnResponse || (sr.getStatusCode() < 0)))
			{
				sr.close() ;
				sr = null ;
			}
		}
		if(!bSuccess)
		{
			try
			{
				aci.notifyFailure(throwable);
			}
			catch(Exception ex)
			{
				Log.d(LOG_TAG, "notifyFailure exceptioned", ex) ;
			}
		}
	}
	
	public static void doForUrlContentManual(String strUrl, String strUserName, String strPassWord, AsyncCallbackInterface<UrlResponse> aci, List<Header> listHeaderRequest, int iReadTimeout, String strPostContent, List<Header> listHeadersResponse, boolean bBuffered)
	{
		List<PostPart> listPostParts = null ;
		if(strPostContent != null)
		{
			listPostParts = new ArrayList<PostPart>() ;
			listPostParts.add(new PostPart(strPostContent.getBytes(), strPostContent.getBytes().length)) ;
		}
		doForUrlContentManual(strUrl, strUserName, strPassWord, aci, listHeaderRequest, iReadTimeout, listPostParts, listHeadersResponse, bBuffered) ;
	}

	/**
	 * Sends the body with PUT through the POST path, with the command read timeout. The override
	 * is cleared in finally even if the request throws, which resets it to null rather than to any
	 * earlier value.
	 */
	public static String doPut(String strUrl, String strUserName, String strPassWord, String strPostContent)
	{
		try
		{
			setMethodOverride("PUT") ;
			return postWebCamTextManual(strUrl, strUserName, strPassWord, CMD_READ_TIMEOUT, strPostContent);
		}
		finally
		{
			setMethodOverride(null) ;
		}
	}

	/**
	 * Turns a MAC address into 6 bytes. A '.' at index 4 selects the "0011.aabb.1122" form;
	 * otherwise the two-digit groups at fixed offsets of "00:11:aa:bb:11:22" are used. Separators
	 * themselves are never checked, so "00-11-aa-bb-11-22" also works, and shorter strings throw.
	 */
	public static byte[] getMacAddressBytes(String strMac) 
	{
		if(strMac.charAt(4) == '.')
		{
			// Split this string:  "0011.aabb.1122"
			// Into this string: "0011" + "aabb" + "1122"
			byte bufMac[] = HexUtils.hexStrToBytes(strMac.substring(0, 4) + strMac.substring(5,9) + strMac.substring(10,14)) ;
			return bufMac ;
		}
		else
		{
			// Split this string:  "00:11:aa:bb:11:22"
			// Into this string: "0011" + "aabb" + "1122"
			byte bufMac[] = HexUtils.hexStrToBytes(strMac.substring(0, 2) + strMac.substring(3,5) + strMac.substring(6,8) + strMac.substring(9,11) + strMac.substring(12,14) + strMac.substring(15,17)) ;
			return bufMac ;
		}
	}

	
	/**
	 * Sends a Wake-on-LAN magic packet over UDP iRetries times. The packet is 6 bytes of 0xFF
	 * followed by 16 copies of the MAC, 102 bytes in total, with the rest of the 576-byte buffer
	 * zero. It returns true once every send has been made and false on any I/O error, including an
	 * unknown host.
	 */
	public static boolean sendWakeOnLan(String strHost, int iPort, String strMac, int iRetries) 
	{
		final byte bufMagicPacket[] = new byte[576] ;
		bufMagicPacket[0] = (byte) 0xff ;
		bufMagicPacket[1] = (byte) 0xff ;
		bufMagicPacket[2] = (byte) 0xff ;
		bufMagicPacket[3] = (byte) 0xff ;
		bufMagicPacket[4] = (byte) 0xff ;
		bufMagicPacket[5] = (byte) 0xff ;
		
		int iCharIdx = 0 ;
		byte bufMacAddress[] = getMacAddressBytes(strMac) ;
		for(int iMacIdx = 0; iMacIdx < 16; iMacIdx++)
		{
			System.arraycopy(bufMacAddress, 0, bufMagicPacket, 6+iCharIdx*6, 6) ;
			iCharIdx++ ;
		}
		DatagramSocket socket = null;
		try 
		{
			strHost = NetworkUtils.removeLiteralIpv6Brackets(strHost) ;
			strHost = NetworkUtils.resolveIpAddressIfNeeded(strHost, false) ;
			InetAddress address = InetAddress.getByName(strHost);
			int length = bufMagicPacket.length;
			DatagramPacket packet = new DatagramPacket(bufMagicPacket, length, address, iPort);
			socket = new DatagramSocket();
			socket.setSoTimeout(1000) ;
			// send the packet several times
			for(int iAttempt = 0; iAttempt < iRetries; iAttempt++)
			{
				socket.send(packet) ;
			}
			return true ;
		} 
		catch (IOException e) 
		{
			return false ;
		}
		finally 
		{
			CloseUtils.close(socket);
		}

	}
	/**
	 * The UDP port is the URL's port, or its scheme default (80, 443 or 554) when the URL names
	 * none.
	 */
	public static boolean sendWakeOnLan(String strUrl, String strMac, int iRetries) 
	{
		Ptr<String> ptrHost = new Ptr<String>() ;
		Ptr<Integer> ptrPort = new Ptr<Integer>() ;
		
		getHostAndPortFromUrl(strUrl, -1, ptrHost, ptrPort, null) ;
		return sendWakeOnLan(ptrHost.get(), ptrPort.get(), strMac, iRetries) ;
	}

	public static boolean sendWakeOnLan(String strUrl, String strMac) 
	{
		final int DEFAULT_RETRIES_FOR_WAKE_ON_LAN = 3 ;
		return sendWakeOnLan(strUrl, strMac, DEFAULT_RETRIES_FOR_WAKE_ON_LAN) ;
	}


	/**
	 * Returns the path, query and anything after the host, defaulting to "/". A URL with a query
	 * but no path gets a "/" in front, and a string without a scheme is used as is when it starts
	 * with "/" or "?".
	 */
	public static String getUrlPathAndBeyond(String strUrl)
	{
		String strPath = "/" ;
		int idx = StringUtils.indexOf(strUrl, "://", 0, true) ;
		if(idx > 0)
		{
			// with protocol present
			int idy = strUrl.indexOf("/", idx) ;
			if(idy > 0)
			{
				strPath = strUrl.substring(idy) ;
			}
			else 
			{
				int idz = strUrl.indexOf("?", idx) ;
				if(idz > 0) strPath = "/" + strUrl.substring(idz) ;
			}
		}
		else
		{
			if(StringUtils.startsWith(strUrl, "/"))
			{
				strPath = strUrl ;
			}
			else if(StringUtils.startsWith(strUrl, "?"))
			{
				strPath = "/" + strUrl ;
			}
		}
		return strPath ;
	}
	/**
	 * Resolves a Location-style target against a URL. A target beginning with "http" replaces the
	 * URL entirely. One starting with "/" replaces everything after the host. Any other target
	 * replaces the text after the last '/' of the URL. A trailing '/' is removed from the result,
	 * and an empty target returns the URL unchanged.
	 */
	public static String replaceUrlPath(String strUrl, String strPath)
	{
		if(StringUtils.isEmpty(strPath)) return strUrl ;
		if(strPath.startsWith("http"))
		{
			strUrl = strPath ;
		}
		else
		{
			int idx = StringUtils.indexOf(strUrl, "://", 0, true) ;
			if(idx > 0)
			{
				// with protocol
				int idy = strUrl.indexOf("/", idx) ;
				String strRoot ;
				if(idy > 0)
				{
					strRoot = strUrl.substring(0, idy) ;
				}
				else
				{
					strRoot = strUrl ;
				}
				if(strPath.startsWith("/"))
				{
					// absolute path
				}
				else
				{
					// relative path
					if(idy > 0)
					{
						// unpack to last path delimiter (instead of unpacking up to end of query)
						strRoot = strUrl.substring(0, strUrl.lastIndexOf("/") + 1) ;
					}
					else
					{
						strRoot += "/" ;
					}
				}
				strUrl = strRoot + strPath ;
				if(strUrl.endsWith("/")) strUrl = strUrl.substring(0,  strUrl.length()-1) ;
			}
		}
		return strUrl ;
	}
	
	/**
	 * Replaces everything before "://" with the new scheme; null or a string without "://" is
	 * returned unchanged.
	 */
	public static String replaceUrlScheme(String url, String newUrlScheme)
	{
		if(url != null) 
		{
			int idx = url.indexOf( "://") ;
			if(idx > 0)
			{
				String strSuffix = url.substring(idx) ;
				url = newUrlScheme + strSuffix;
			}
		}
		return url ;
	}

	/**
	 * Packs the SSL flag into bit 16 of a port for storage, the inverse of getRealPort: 443 with
	 * true gives 65979, and negative ports are returned unchanged.
	 */
	public static int getSavePort(int iPortOrig, boolean bHttpsOrUdp) 
	{
		if(iPortOrig < 0) return iPortOrig ;
		return bHttpsOrUdp ? (iPortOrig | 0x10000) : iPortOrig ;
	}
	
	
	
	
	/**
	 * One cached BitmapFactory.Options per sample size, so iScaleDown must lie from 0 to 31; the
	 * cached objects are shared by every caller.
	 */
	static BitmapFactory.Options[] _gScaleDownOptions = new BitmapFactory.Options[32] ;

	public static BitmapFactory.Options getScaleDownOptions(int iScaleDown)
	{
		BitmapFactory.Options so = _gScaleDownOptions[iScaleDown] ;
		if(so == null)
		{
			so = new BitmapFactory.Options() ;
			so.inSampleSize = iScaleDown ;
			_gScaleDownOptions[iScaleDown] = so ;
		}
		return so ;
	}
	/**
	 * Doubles the height of a frame holding a single interlaced field, with filtering. After
	 * running out of memory it returns the original bitmap. When asked, the original is recycled
	 * once the new one exists.
	 */
	public static Bitmap deinterlaceByScalingUpVertically(Bitmap bitmap, boolean bRecycleOnHalfSize)
	{
		synchronized(WebCamUtils.class)
		{
			if(bitmap != null)
			{
				Bitmap bitmapScaledUp = null ;
				synchronized(WebCamUtils.class)
				{
					try 
					{
						bitmapScaledUp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight()*2, true) ;
					} 
					catch (OutOfMemoryError e)
					{
			        	LastBitmapCache.clearCache() ;
						System.gc() ;
						Log.e(LOG_TAG, "OutOfMemoryError", e) ;
						bitmapScaledUp = bitmap ;
					}
				}
				if(bRecycleOnHalfSize)
				{
					bitmap.recycle() ;
				}
				return bitmapScaledUp ;
			}
			return null ;
		}
	}

	/**
	 * Halves the width with filtering, the other way to restore the aspect ratio of a single
	 * field. After running out of memory the original is returned; the original is recycled when
	 * asked.
	 */
	public static Bitmap deinterlaceByScalingDownHorizontally(Bitmap bitmap, boolean bRecycleOnHalfSize)
	{
		if(bitmap == null) return null ;
		Bitmap bitmapScaledDown = null ;
		synchronized(WebCamUtils.class)
		{
			try 
			{
				bitmapScaledDown = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight(), true) ;
			} 
			catch (OutOfMemoryError e)
			{
	        	LastBitmapCache.clearCache() ;
				System.gc() ;
				Log.e(LOG_TAG, "OutOfMemoryError", e) ;
				bitmapScaledDown = bitmap ;
			}
		}
		if(bRecycleOnHalfSize)
		{
			bitmap.recycle() ;
		}
		return bitmapScaledDown ;
	}
	
	/**
	 * Crops the frame to its top half, for example 640 x 480 becomes 640 x 240; height/2 rounds
	 * down for odd heights. After running out of memory the original is returned.
	 */
	public static Bitmap removeBottomHalfOfFrame(Bitmap bitmapOrig, boolean bRecycleOnHalfSize)
	{
		if(bitmapOrig == null) return null ;
		Bitmap bitmapTopHalf = null ;
		synchronized(WebCamUtils.class)
		{
			try 
			{
				int iPixelsHigh = bitmapOrig.getHeight() ;
				int iPixelsHighTopHalf = iPixelsHigh / 2 ;
				bitmapTopHalf = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), iPixelsHighTopHalf) ;
			} 
			catch (OutOfMemoryError e)
			{
	        	LastBitmapCache.clearCache() ;
				System.gc() ;
				Log.e(LOG_TAG, "OutOfMemoryError", e) ;
				bitmapTopHalf = bitmapOrig ;
			}
		}
		if(bRecycleOnHalfSize)
		{
			bitmapOrig.recycle() ;
		}
		return bitmapTopHalf ;
	}

	/**
	 * Scales both axes by 1/iSub, so 2 halves each side; iSub must not be zero.
	 */
	public static Bitmap manualSubSample(Bitmap bitmap, int iSub, boolean bRecycleOnHalfSize)
	{
		return scaleBitmap(bitmap, 1.0f/iSub, bRecycleOnHalfSize) ;
	}
	
	/**
	 * Set by flipUpsideDown to the matrix it last built.
	 */
	static Matrix aMatrix = null ;
	
	/**
	 * Mirrors the bitmap vertically; when the third argument is true it also mirrors horizontally,
	 * which amounts to a 180 degree rotation. It returns null after running out of memory, and
	 * recycles the input when asked.
	 */
	public static Bitmap flipUpsideDown(Bitmap bitmap, boolean bRecycle, boolean bRedBodyFix) 
	{
		Matrix matrix = new Matrix();
		matrix.preScale(bRedBodyFix ? -1.0f : 1.0f, -1.0f);
		aMatrix = matrix ;
		Bitmap bitmapVertFlipped = null ;
		synchronized(WebCamUtils.class)
		{
			try
			{
				bitmapVertFlipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			}
			catch(OutOfMemoryError oom) 
			{
	        	LastBitmapCache.clearCache() ;
				System.gc() ;
				Log.e(LOG_TAG, "OutOfMemoryError", oom) ;
			}
		}
		if(bRecycle) bitmap.recycle();
		return bitmapVertFlipped ;
	}
	/**
	 * Scales both axes by fScale with filtering; createBitmap sizes the result from the scaled
	 * bounds. It returns null after running out of memory, and recycles the original when asked.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapOrig, float fScale, boolean bRecycle) 
	{
        Matrix matrix = new Matrix(); 
        matrix.postScale(fScale, fScale);
        Bitmap bitmapScaled = null ;
        synchronized(WebCamUtils.class)
        {
	        try
	        {
		        bitmapScaled = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);
	        }
			catch(OutOfMemoryError oom) 
			{
	        	LastBitmapCache.clearCache() ;
				System.gc() ;
				Log.e(LOG_TAG, "OutOfMemoryError", oom) ;
			}
        }
        if(bRecycle) bitmapOrig.recycle();
        
		return bitmapScaled ;
	}


	/**
	 * Applies a fixed rotation in quarter turns (0 to 3) and an optional mirror to frames, caching
	 * the matrix for the last frame size seen.
	 */
	public static class RotateMirror
	{
		int _iRotate ;// 0 = 0 , 1 = 90 , 2 = 180 , 3 = 270
		boolean _bMirror ;
		int _iWidth ;
		int _iHeight ;
		Matrix _matrix ;

		public RotateMirror(int iRotate, boolean bMirror)
		{
			this._iRotate = iRotate ;
			this._bMirror = bMirror  ;
		}
		
        /**
         * The switch key is the rotation plus 4 when mirrored; for example a 90 degree turn with
         * mirror is key 5, a rotation followed by a horizontal flip. Key 6, 180 degrees plus
         * mirror, reduces to a vertical flip. Key 0 gives the identity. createBitmap offsets the
         * transformed bounds to start at zero, so rotating about the centre or scaling by -1 about
         * the origin both yield a bitmap in place.
         */
        public static Matrix getRotateMirrorMatrix(int width, int height, int _iRotate, boolean _bMirror)
        {
        	Matrix matrix = new Matrix();
            switch(_iRotate+(_bMirror?4:0))
            {
                case 1: 
                    matrix.setRotate(90,width/2,height/2);
                    break;
                case 2:
                    matrix.postScale(-1,-1);
                    break;
                case 3:
                    matrix.setRotate(270,width/2,height/2);
                    break;
                case 4:
                    matrix.postScale(-1,1);
                    break;
                case 5:
                    matrix.setRotate(90,width/2,height/2);
					matrix.postScale(-1,1);
					break;
                case 6:
                    matrix.postScale(1,-1);
					break;
                case 7:
                    matrix.setRotate(270,width/2,height/2);
					matrix.postScale(-1,1);
					break;
                default :
                	break ;
            }
			return matrix ;
        }

	
		/**
		 * Returns the input untouched when there is no rotation and no mirror. Otherwise the
		 * matrix is rebuilt only when the frame size changes, and the transformed copy is
		 * returned, or null after running out of memory. The original is recycled when
		 * bRecycleOnChange is set, even in the null case.
		 */
		public Bitmap rotateAndMirror(Bitmap bitmapOrig, boolean bRecycleOnChange)
		{
			if((_iRotate != 0) || (_bMirror))
			{
				if((_matrix == null) || (bitmapOrig.getWidth() != _iWidth) || (bitmapOrig.getHeight() != _iHeight))
				{
					_iWidth = bitmapOrig.getWidth() ;
					_iHeight = bitmapOrig.getHeight() ;
					_matrix = RotateMirror.getRotateMirrorMatrix(_iWidth, _iHeight, _iRotate, _bMirror) ;
				}
				Bitmap bitmapRotated = null ;
				synchronized(WebCamUtils.class)
				{
			        try 
			        {
			    		bitmapRotated = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), _matrix, false);
			        } 
			        catch (OutOfMemoryError e)
			        {
			        	LastBitmapCache.clearCache() ;
						System.gc() ;
						Log.e(LOG_TAG, "OutOfMemoryError", e) ;
						bitmapRotated = null ;
			        }
				}
				if(bRecycleOnChange) bitmapOrig.recycle() ;
				return bitmapRotated ;
			}
			return bitmapOrig ;
		}

	}
	
	/**
	 * Builds the one-entry Firefox User-Agent header list on first call and hands the same shared
	 * list to every later caller.
	 */
	public static List<Header> getFirefoxRequestHeader()
	{
		if(g_firefoxRequestHeader != null)
		{
			return g_firefoxRequestHeader ;
		}
		List<Header> firefoxRequestHeaders = new ArrayList<Header>() ;
		firefoxRequestHeaders.add(new Header("User-Agent", BROWSER_USERAGENT_FIREFOX3)) ;
		g_firefoxRequestHeader = firefoxRequestHeaders ;
		return g_firefoxRequestHeader ;
	}
}
