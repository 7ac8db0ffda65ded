/*
 * Runs the static WebCamUtils text, post and bitmap loaders over HTTP/1.1 keep-alive, reusing one
 * socket state object held per instance. Every public loader overload ends in doHttp11. It
 * installs that object, the 1.1 version and the read-even-with-error flag as thread-local settings
 * in WebCamUtils, adds a keep-alive header, runs the request callback and then restores the
 * defaults. After each call, shouldClose uses the saved response, the socket and the thread's
 * cancel state to decide whether the connection stays open for the next request; close drops it.
 */
package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * Each HttpUtils11 instance makes keep-alive connections.
 * But - only one connection at a time is kept at once.
 */
public class HttpUtils11 {
	/**
	 * Connection state reused across requests; null means no open connection, and the next
	 * doHttp11 creates a fresh one.
	 */
	WebCamUtils.CreateSocketResponse _sr;

	public void close() {
		if (_sr != null) {
			_sr.close();
			_sr = null;
		}
	}

	/**
	 * Returns false when there is no connection. Example: status 200, content length 512, socket
	 * open, last response HTTP/1.1 and thread not cancelled keeps the connection.
	 */
	boolean shouldClose() {
		if (_sr != null) {
			if (_sr._iStatusCode < 0 ||		//status code not set
				_sr._contentLength < 0 ||	//length of content not set
				(_sr._s != null && _sr._s.isClosed()) || //socket closed
				(WebCamUtils.getLastUrlResponse()!=null && WebCamUtils.getLastUrlResponse()._iHttpVersion < 11) || //HTTP 1.1 is not supported
				WebCamUtils.isThreadCancelled()) {
				return true;
			}
		}
		return false;
	}

    // Performs the request with the given headers
    public interface DoHttp11<Response> {
    	/**
    	 * Implementations here call WebCamUtils loaders, which pick up the thread-local socket and
    	 * flags that doHttp11 installs before calling this.
    	 */
    	Response doMethod(ArrayList<Header> headers);
    }

	//On any error, connection has to be automatically closed for it to be generic
	public <Response> Response doHttp11(List<Header> usedHeaders, DoHttp11<Response> doHttp11) {
		// Stays null if doMethod throws, so the finally block then closes the connection before
		// the exception propagates.
		Response rtn = null;
		try {
			if (_sr == null) {
				_sr = new WebCamUtils.CreateSocketResponse();
			}
			// These settings affect only WebCamUtils calls on this thread; the finally block
			// resets them to 1.0, no socket and no error-body reading, so later plain requests do
			// not reuse this connection.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			WebCamUtils.setCreateSocketResponse(_sr);
			WebCamUtils.setReadResponseEvenWithError(true);
			// Copied so the caller's header list is not modified; the keep-alive header goes last.
			ArrayList<Header> newHeaders = new ArrayList<Header>();
			if (usedHeaders != null) {
				newHeaders.addAll(usedHeaders);
			}
			newHeaders.add(new Header("Connection", "keep-alive"));
			rtn = doHttp11.doMethod(newHeaders);
		} finally {
			WebCamUtils.setThreadLocalHttpVersion("1.0");
			WebCamUtils.setCreateSocketResponse(null);
			WebCamUtils.setReadResponseEvenWithError(false);
			// A null result is treated as failure and always closes; otherwise the connection
			// stays open only if shouldClose finds nothing wrong.
			if (_sr != null && (rtn==null || shouldClose())) {
				close();
			}
		}
		return rtn;
	}

	public String loadWebCamTextManual(final String strUrl, final String strUsername, final String strPassword, List<Header> usedHeaders, final int iReadTimeoutMillis, final List<Header> responseHeaders) {
		return doHttp11(usedHeaders, new DoHttp11<String>() {
			@Override
			public String doMethod(ArrayList<Header> headers) {
				return WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, headers, iReadTimeoutMillis, responseHeaders);
			}
		});
	}
	/**
	 * Passes null for the response header list, so response headers are not collected.
	 */
	public String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> usedHeaders, int iReadTimeoutMillis) {
		return loadWebCamTextManual(strUrl, strUsername, strPassword, usedHeaders, iReadTimeoutMillis, null);
	}

	public String loadWebCamTextManual(String strUrl, String strUsername, String strPassword, int iReadTimeoutMillis) {
		return loadWebCamTextManual(strUrl, strUsername, strPassword, null, iReadTimeoutMillis, null);
	}

	public String postWebCamTextManual(final String strUrl, final String strUsername, final String strPassword, List<Header> usedHeaders, final int iReadTimeoutMillis, final List<WebCamUtils.PostPart> postParts, final List<Header> responseHeaders) {
		return doHttp11(usedHeaders, new DoHttp11<String>() {
			@Override
			public String doMethod(ArrayList<Header> headers) {
				return WebCamUtils.postWebCamTextManual(strUrl, strUsername, strPassword, headers, iReadTimeoutMillis, postParts, responseHeaders);
			}
		});
	}

	/**
	 * A null text sends no parts; otherwise the whole text becomes a single part.
	 */
	public String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> usedHeaders, int iReadTimeoutMillis, String postTextToSend, List<Header> responseHeaders) {
		ArrayList<WebCamUtils.PostPart> postParts = null;
		if (postTextToSend != null) {
			postParts = new ArrayList<WebCamUtils.PostPart>();
			// The part length is the encoded byte count.
			byte[] postBytes = postTextToSend.getBytes();
			postParts.add(new WebCamUtils.PostPart(postBytes, postBytes.length));
		}
		return postWebCamTextManual(strUrl, strUsername, strPassword, usedHeaders, iReadTimeoutMillis, postParts, responseHeaders);
	}

	public String postWebCamTextManual(String strUrl, String strUsername, String strPassword, List<Header> usedHeaders, int iReadTimeoutMillis, String postTextToSend) {
		return postWebCamTextManual(strUrl, strUsername, strPassword, usedHeaders, iReadTimeoutMillis, postTextToSend, null);
	}

	public String postWebCamTextManual(String strUrl, String strUsername, String strPassword, int iReadTimeoutMillis, String postTextToSend) {
		return postWebCamTextManual(strUrl, strUsername, strPassword, null, iReadTimeoutMillis, postTextToSend, null);
	}

	public Bitmap loadWebCamBitmapManual(final String strUrl, final String strUsername, final String strPassword, final int iSubSample, final byte[] endMarker, List<Header> usedHeaders, final List<Header> responseHeaders) {
		return doHttp11(usedHeaders, new DoHttp11<Bitmap>() {
			@Override
			public Bitmap doMethod(ArrayList<Header> headers) {
				return WebCamUtils.loadWebCamBitmapManual(strUrl, strUsername, strPassword, iSubSample, endMarker, headers, responseHeaders);
			}
		});
	}

	public Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iSubSample, byte[] endMarker, List<Header> usedHeaders) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iSubSample, endMarker, usedHeaders, null);
	}

	/**
	 * No end marker and no header lists; iSubSample is passed through unchanged.
	 */
	public Bitmap loadWebCamBitmapManual(String strUrl, String strUsername, String strPassword, int iSubSample) {
		return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iSubSample, null, null, null);
	}

}
