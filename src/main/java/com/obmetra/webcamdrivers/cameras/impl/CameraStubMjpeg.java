/*
 * Fetches camera frames over HTTP, either from a multipart MJPEG stream or as single JPEG
 * snapshots, and turns them into Bitmaps. getBitmap resolves the two URLs once, picks a mode, and
 * may hold one open socket (_s/_is) across calls; the same fields serve both modes. When a freshly
 * opened MJPEG stream yields no frame, MJPEG is switched off and the call retries as JPEG.
 * lostFocus, logout and each failure path funnel through disconnect, and logout also clears the
 * resolved paths so the next call resolves them again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class CameraStubMjpeg extends CameraInterface.Stub {
	/**
	 * Default end marker; endMarker holds the one chosen from the response headers of the current
	 * MJPEG connection.
	 */
	byte[] END_MARKER = END_MARKER_BINARY;
	byte[] endMarker;
	
	/**
	 * When set, supplies both URLs in place of the overridable getJpegUrl/getMjpegUrl; a null
	 * return turns that mode off.
	 */
	public static interface PathProvider {
		public String getJpegUrl(int width, int height, boolean bForeground);
		public String getMjpegUrl(int width, int height, boolean bForeground);
	}
	
	
	/**
	 * Counts lostFocus calls since the last disconnect, which resets it to 0.
	 */
	protected int _iLostFocusCount;
	protected boolean _bKeepConnectionUntilLogout;
	/**
	 * Also skips the same content-type check on the keep-alive JPEG connection, not only on MJPEG.
	 */
	protected boolean _bIgnoreMjpegContentType;
	protected boolean _bCloseMjpegIfSingleImage;
	/**
	 * Set by setHttpVersion, and cleared at run time when a keep-alive JPEG response has no length
	 * or says Connection: close.
	 */
	protected boolean _bJpegUseHttp11;

	/**
	 * Cached serialized GET request that is rewritten on a reused keep-alive socket; cleared by
	 * resetPaths.
	 */
	protected String _strJpegUseHttp11Request;

	protected List<Header> _headers;

	/**
	 * null means the path is not yet resolved, and getPaths fills it in; false means unavailable
	 * or disabled.
	 */
	Boolean _bUseJpeg;
    String _strJpegUrl;
    Boolean _bUseMjpeg;
    String _strMjpegUrl;
    /**
     * When true, getBitmapInternal serializes frame fetches per host through HostInfo.
     */
    boolean _bSynchronizeAccess;
	/**
	 * One connection shared by whichever mode opened it; both are null together after disconnect.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	boolean _bIgnoreMjpegBoundaryContentLength;
	
	protected String _strHttpVersion = null;
	
	/**
	 * Reused by the JPEG keep-alive branch as its own chunked flag.
	 */
	boolean _bMjpegChunked;
	byte[] _bufMjpegChunked;
	int _iBufMjpegChunkedIndex;

	PathProvider _pathProvider;

	
	public CameraStubMjpeg(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	public void setIgnoreMjpegContentType(boolean bIgnore) {
		_bIgnoreMjpegContentType = bIgnore;
	}
	
	public void setCloseMjpegIfSingleImage(boolean bCloseMjpegIfSingleImage) {
		_bCloseMjpegIfSingleImage = bCloseMjpegIfSingleImage;
	}


	public void setIgnoreMjpegBoundaryContentLength(boolean bIgnoreMjpegBoundaryContentLength) {
		_bIgnoreMjpegBoundaryContentLength = bIgnoreMjpegBoundaryContentLength;
	}
	
	/**
	 * "1.1" also turns on the keep-alive JPEG path; any other value turns it off.
	 */
	public void setHttpVersion(String strHttpVersion) {
	    _strHttpVersion = strHttpVersion;
	    _bJpegUseHttp11 = "1.1".equals(strHttpVersion);
	}
	
	public void setPathProvider(PathProvider pathProvider) {
		_pathProvider = pathProvider;
	}
	
	/**
	 * Each path is resolved only while its flag is null, so later calls keep the first result even
	 * if width, height or bForeground change.
	 */
	protected void getPaths(int width, int height, boolean bForeground) {
        if (_bUseJpeg == null) {
        	if (_pathProvider != null)
        		_strJpegUrl = _pathProvider.getJpegUrl(width, height, bForeground);
        	else
        		_strJpegUrl = getJpegUrl(width, height, bForeground);
            _bUseJpeg = _strJpegUrl != null;
        }
        if (_bUseMjpeg == null) {
        	if (_pathProvider != null)
        		_strMjpegUrl = _pathProvider.getMjpegUrl(width, height, bForeground);
        	else
        		_strMjpegUrl = getMjpegUrl(width, height, bForeground);
            _bUseMjpeg = _strMjpegUrl != null;
        }
        // With PREFER_QUALITY_OVER_SPEED set and a JPEG path present, MJPEG is never used.
        if (_bUseJpeg && isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
            _bUseMjpeg = false;
        }
	}

	protected String getJpegUrl(int width, int height, boolean bForeground) {
	    return null;
	}
	
	protected String getMjpegUrl(int width, int height, boolean bForeground) {
        return null;
    }
	
	/**
	 * URL strings are left in place, but the null flags make getPaths overwrite them on the next
	 * call.
	 */
	void resetPaths(boolean bJpeg, boolean bMjpeg) {
        if (bJpeg)
            _bUseJpeg = null;
        if (bMjpeg)
            _bUseMjpeg = null;
        disconnect();
        _strJpegUseHttp11Request = null;
	}
	
	/**
	 * Returns the headers for the first request on a new socket and caches the same request as
	 * text for reuse.
	 */
	List<Header> computeJpegUseHttp11Request() throws MalformedURLException {
        List<Header> headers = new ArrayList<Header>();
        if (_headers != null)
            headers.addAll(_headers);
        headers.add(new Header("Connection", "keep-alive"));
        _strJpegUseHttp11Request = WebCamUtils.getHttpRequestAndHeaders(_strJpegUrl, null, null, null, getUsername(), getPassword(), "GET", _strHttpVersion, headers, null).toString();
        return headers;
	}

	/**
	 * Runs one fetch without locking; it may recurse through getBitmapInternal once MJPEG has been
	 * disabled or a reused JPEG socket failed.
	 */
	private Bitmap getBitmapInternalNoSync(final int width, final int height, boolean bForeground) {
	    Bitmap bitmap;
	    // A frame already available from the audio/ffmpeg side is returned before any path lookup
	    // or network work.
	    bitmap = getLastFrameFromAudioFfmpeg();
        if (bitmap != null)
            return bitmap;

        // Stays true only when this call opens the connection, which decides whether a failure may
        // fall back or retry.
        boolean bNewConnection = true;
		getPaths(width, height, bForeground);
		
        int contentLength;

        bitmap = null;
        
        // && binds tighter than ||, so MJPEG is used for foreground requests when an MJPEG path
        // exists, or when only an MJPEG path exists. getPaths has already set both flags to
        // non-null, so unboxing here cannot see null.
        if (bForeground && _bUseMjpeg || !_bUseJpeg && _bUseMjpeg) {
        	boolean bNewMjpegConnection = _is == null;
        	// falling back to jpeg is only tried on a new connection when a jpeg path exists
        	if (!bNewMjpegConnection || _bUseJpeg == null || !_bUseJpeg)
        		bNewConnection = false;
            if (_is == null) {
                try {
                	// The version is set per thread only for this connect and is always reset to
                	// "1.0" in finally.
                	if (_strHttpVersion != null)
                		WebCamUtils.setThreadLocalHttpVersion(_strHttpVersion);
                    _s = WebCamUtils.createSocketResponse(_strMjpegUrl, getUsername(), getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
                    List<Header> responseHeaders = _s.getResponseHeadersMap();
                    // When the check fails, disconnect leaves _is null so the read below is
                    // skipped, and logout also resets both path flags.
                    if (!_bIgnoreMjpegContentType) {
	                    // if mjpeg page is actually text/html or video/mpeg, then that means it
	                    // can't be logged in
	                    String contentType = _s.getContentType();
	                    if (StringUtils.startsWith(contentType, "text/html") || StringUtils.startsWith(contentType, "video/mpeg")) {
	                        disconnect();
	                        logout();
	                    }
                    }
                    endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
                    String transferEncoding = WebCamUtils.getHeaderValue(responseHeaders, "Transfer-Encoding");
                    _bMjpegChunked = StringUtils.contains(transferEncoding, "chunked");
                    if (_bMjpegChunked) {
                        // A 640*480 = 307200 byte accumulation buffer that keeps unused bytes
                        // across calls while the stream stays open.
                        _bufMjpegChunked = new byte[640 * 480];
                        _iBufMjpegChunkedIndex = 0;
                    }
                } catch (Exception e) {
                	Log.d(TAG, "create mjpeg connection failed", e);
                    disconnect();
                    logout();
                } finally {
                	if (_strHttpVersion != null)
                		WebCamUtils.setThreadLocalHttpVersion("1.0");
                }
            }
            if (_is != null) {
            	int scaleDown = getScaleState().getScaleDown(bForeground);
                try {
                    if (_bMjpegChunked) {
                        Ptr<Integer> pcbRead = new Ptr<Integer>(0);
                        while (!WebCamUtils.isThreadCancelled()) {
                            // More than 4 bytes must be buffered before searching; the end-marker
                            // search starts at offset 4 and the start search covers only bytes
                            // before the marker.
                            if (_iBufMjpegChunkedIndex > 4) {
                                int iEndMarker = ResourceUtils.findBytes(_bufMjpegChunked, 4, _iBufMjpegChunkedIndex, endMarker);
                                if (iEndMarker > 0) {
                                    int iStart = ResourceUtils.findBytes(_bufMjpegChunked, 0, iEndMarker, CameraInterface.JPEG_START);
                                    if (iStart > 0) {
                                        bitmap = WebCamUtils.decodeBitmapFromBuf(_bufMjpegChunked, iStart, scaleDown);
                                        if (bitmap != null) {
                                            // Bytes from iEndMarker on are moved to the front;
                                            // e.g. with index 50000 and marker at 30000, 20000
                                            // bytes move and the index becomes 20000.
                                            System.arraycopy(_bufMjpegChunked, iEndMarker, _bufMjpegChunked, 0, _iBufMjpegChunkedIndex - iEndMarker);
                                            _iBufMjpegChunkedIndex -= iEndMarker;
                                        }
                                    }
                                    // A marker found with no decodable frame drops the stream, so
                                    // the next call reconnects with an empty buffer.
                                    if (bitmap == null)
                                        disconnect();
                                    break; 
                                }
                            }
                            final int cbChunk = 10 * 1024;
                            // Reads at most 10 KB and never past the buffer end; at index 307000
                            // only 200 bytes are requested, and a full buffer requests 0 and ends
                            // the loop.
                            final int cbReadRequested = Math.min(cbChunk, _bufMjpegChunked.length - _iBufMjpegChunkedIndex);
                            byte[] buf = ResourceUtils.readFromInputStreamChunked(_is, cbReadRequested, pcbRead);
                            // A null buffer or fewer than 4 bytes read ends the loop without a
                            // frame.
                            if (buf == null || pcbRead.get() < 4)
                                break;
                            System.arraycopy(buf, 0, _bufMjpegChunked, _iBufMjpegChunkedIndex, pcbRead.get());
                            _iBufMjpegChunkedIndex += pcbRead.get();
                        }
                    }
                    else {
                    	// The two readers differ only in the method used and in the last argument,
                    	// -1 versus 0.
                    	if (_bIgnoreMjpegBoundaryContentLength)
                    		bitmap = WebCamUtils.readBitmapFromInputStream(_is, false, scaleDown, endMarker, null, -1);
                    	else
                    		bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
                    }
                    // The stream is kept open only when bForeground or keep-until-logout applies, a
                    // frame was decoded and the thread was not interrupted.
                    if (!(bForeground || _bKeepConnectionUntilLogout) || bitmap == null || Thread.currentThread().isInterrupted())
                        disconnect();
                } catch (Exception e) {
                	Log.d(TAG, "read mjpeg bitmap failed", e);
                	disconnect();
                }
            }
            if (bitmap == null) {
            	// Only a connection opened by this call with a JPEG path falls back; setting
            	// _bUseMjpeg to false makes getPaths keep MJPEG off on the retry.
            	if (bNewConnection) {
            		_bUseMjpeg = false;
	                if (!Thread.currentThread().isInterrupted())
	                    return getBitmapInternal(width, height, bForeground);
            	}
            }
            else
            	if (_bCloseMjpegIfSingleImage && bNewMjpegConnection)
            		disconnect();
            if (bitmap == null && !Thread.currentThread().isInterrupted()) {
                logout();
            }
        }
        else if (_bUseJpeg) {
        	// Foreground fetches with HTTP/1.1 keep the JPEG socket open between calls; background
        	// fetches and HTTP/1.0 use a one-shot load.
        	if (bForeground && _bJpegUseHttp11) {
        		if (_is != null)
        			bNewConnection = false;
        		// On a new socket, createSocketResponse has already sent the request and read the
        		// headers, so the read below starts at the body.
        		if (_is == null) {
                    try {
                        List<Header> headers = computeJpegUseHttp11Request();
                        if (_strHttpVersion != null)
                        	WebCamUtils.setThreadLocalHttpVersion(_strHttpVersion);
                        _s = WebCamUtils.createSocketResponse(_strJpegUrl, getUsername(), getPassword(), headers, WebCamUtils.READ_TIMEOUT, null, true);
                        _is = _s.getInputStream();
                        List<Header> mapResponseHeaders = _s.getResponseHeadersMap();

                        if (!_bIgnoreMjpegContentType) {
	                        String strContentType = _s.getContentType();
	                        if (StringUtils.startsWith(strContentType, "text/html") || StringUtils.startsWith(strContentType, "video/mpeg")) {
	                        	disconnect();
	                            logout();
	                        }
                        }
                        
                        String transferEncoding = WebCamUtils.getHeaderValue(mapResponseHeaders, "Transfer-Encoding");
                        _bMjpegChunked = StringUtils.contains(transferEncoding, "chunked");
                        contentLength = _s.getContentLength();
                        // Without a length or chunked encoding, the response can't be framed on a
                        // reused socket, so keep-alive is turned off for later calls and nothing
                        // is read.
                        if (contentLength <= 0 && !_bMjpegChunked) {
                        	disconnect();
                        	_bJpegUseHttp11 = false;
                        }
                        else {
	                        String strConnection = WebCamUtils.getHeaderValue(mapResponseHeaders, "Connection");
	                        // Keep-alive is turned off for later calls, but this response is still
	                        // read below.
	                        if ("close".equalsIgnoreCase(strConnection))
	                            _bJpegUseHttp11 = false;
                        }
                    } catch (Exception e) {
                    	Log.d(TAG, "create jpeg connection failed", e);
                        disconnect();
                        logout();
                    } finally {
                    	if (_strHttpVersion != null)
                    		WebCamUtils.setThreadLocalHttpVersion("1.0");
                    }
                }

        		if (_is != null) {
        			// The length comes from the socket response here and is overwritten below when
        			// a request is resent.
        			contentLength = _s.getContentLength();
            		try {
            			// an already open keep-alive connection needs a new request
		                if (!bNewConnection) {
		                	if (_strJpegUseHttp11Request == null)
		                		computeJpegUseHttp11Request();
		                    _s.getOutputStream().write(_strJpegUseHttp11Request.getBytes());
		                    WebCamUtils.readStatusCode(_is, null);
		                    String strHeaders = WebCamUtils.readResponseHeaders(_is);
		                    _bMjpegChunked = StringUtils.contains(WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Transfer-Encoding"), "chunked");
		                    String strContentLength = WebCamUtils.getHeaderValueFromHeaderBlock(strHeaders, "Content-Length");
		                    contentLength = StringUtils.toint(strContentLength, -1);
		                    // contentLength stays -1 when the header is missing or can't be
		                    // parsed, so this also covers a missing Content-Length.
		                    if (contentLength <= 0 && !_bMjpegChunked) {
		                        disconnect();
		                        logout();
		                    }
		                }
		                if (contentLength > 0 || _bMjpegChunked) {
		                	int scaleDown = getScaleState().getScaleDown(bForeground);
			                if (_bMjpegChunked) {
								// An unknown chunked length is capped at 2 * 1024 * 1024 = 2097152
								// bytes.
								if (contentLength < 0)
									contentLength = 2 * 1024 * 1024;
								Ptr<Integer> pcbRead = new Ptr<Integer>(0);
								byte[] buf = ResourceUtils.readFromInputStreamChunked(_is, contentLength, pcbRead);
			                    if (buf != null) {
			                        if (pcbRead.get() > 0)
			                            bitmap = WebCamUtils.decodeBitmapFromBuf(buf, scaleDown);
			                    }
			                }
			                else
			                    bitmap = WebCamUtils.readBitmapFromInputStream(_is, false, scaleDown, null, null, contentLength);
			                // The socket stays open only for a foreground frame that was read,
			                // with no interrupt and keep-alive still on.
			                if (!bForeground || bitmap == null || Thread.currentThread().isInterrupted() || !_bJpegUseHttp11)
			                	disconnect();
		                }
            		} catch (Exception e) {
            			Log.d(TAG, "read jpeg bitmap failed", e);
            			disconnect();
            			// a reused keep-alive connection may have been closed by the server, so
            			// one new connection is tried
            			if (!bNewConnection && !Thread.currentThread().isInterrupted())
            				return getBitmapInternal(width, height, bForeground);
            		}
        		}
        	}
        	else { 
        		// Opens, reads and closes a connection on each call, so _is and _s are not used
        		// here.
        		int scaleDown = getScaleState().getScaleDown(bForeground);
	            bitmap = WebCamUtils.loadWebCamBitmapManual(_strJpegUrl, getUsername(), getPassword(), scaleDown, null, _headers);
        	}
            if (bitmap == null && !Thread.currentThread().isInterrupted()) {
                logout();
            }
        }

        return bitmap;
	}
    
    /**
     * Wraps every fetch, including the retries made from getBitmapInternalNoSync.
     */
    private Bitmap getBitmapInternal(final int width, final int height, boolean bForeground) {
    	if (_bSynchronizeAccess) {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
            // If access to the host is not granted, the call returns null without touching the
            // camera.
            boolean bAccess = hostInfo.startSynchronizedAccess() != null;
            if (!bAccess)
                return null;
            try {
                // The finally block releases access whether the fetch returns or throws.
                synchronized (hostInfo) {
                    return getBitmapInternalNoSync(width, height, bForeground);
                }
            }
            finally {
                hostInfo.endSynchronizedAccessViaUrlRoot();
            }
    	}
    	return getBitmapInternalNoSync(width, height, bForeground);
    }
    
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
        return getBitmapInternal(width, height, bForeground);
	}

	/**
	 * Safe to call repeatedly; each failure path and each mode switch ends here.
	 */
	void disconnect() {
	    CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		_iLostFocusCount = 0;
	}

	/**
	 * Reports the socket response, not the stream, as the connection state.
	 */
	protected boolean isConnected() {
	    return _s != null;
	}
	
    @Override
	public void lostFocus() {
    	boolean bLogout;
		// With keep-until-logout, only the second call counts; the first gives 1 and keeps the
		// stream, the second gives 2 and disconnects.
		if (_bKeepConnectionUntilLogout)
			bLogout = ++_iLostFocusCount >= 2;
		else
			bLogout = true;
		
		if (bLogout) {
			disconnect();
			super.lostFocus();
		}
	}
	
	@Override
	public void logout() {
    	// Also drops _headers, so extra request headers are not sent after logout until they are
    	// set again.
    	disconnect();
    	resetPaths(true, true);
    	_bUseJpeg = null;
    	_strJpegUrl = null;
    	_bUseMjpeg = null;
    	_strMjpegUrl = null;
    	_headers = null;
    	super.logout();
	}

}
