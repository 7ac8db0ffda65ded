/*
 * Streams a camera's cached frames to an HTTP client as multipart/x-mixed-replace JPEG parts
 * separated by myboundary. serve applies the same viewer check and name-or-id lookup as
 * StreamLastFrame, additionally requires UpgradeUtils.isUpgraded, and hands NanoHTTPD a
 * VideoFrameBuffer marked as streaming. VideoFrameBuffer is an InputStream holding one encoded
 * part at a time. When the current part has been fully read, it waits for LastBitmapCache to
 * report a newer frame time for the URL root, then encodes that frame behind a part header. A
 * blocking read therefore waits up to about 15 seconds for each new frame, and returns -1 when
 * none arrives.
 */
package com.obmetra.ipcamviewer.webserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamLastFrameMjpeg extends BaseWebServer.CommonGatewayInterface {
	/**
	 * Upper bound on how long a blocking read keeps polling, once a second, for a newer frame
	 * before giving up.
	 */
	static final long	WAIT_FOR_FRAME_MILLIS	= 15000;

	/**
	 * _baBufferArray is the finished part and _iBufferIndex the next byte to hand out.
	 * _lLastFrameMillis is the cache time of the last encoded frame, used to avoid sending the
	 * same frame twice.
	 */
	static class VideoFrameBuffer extends InputStream {
		String		_strUrlRoot;
		ByteArrayOutputStream _baBuffer;
		byte []		_baBufferArray;
		long		_lLastFrameMillis;
		int			_iBufferIndex;

		VideoFrameBuffer(String strUrlRoot) {
			_strUrlRoot = strUrlRoot;
			_baBuffer = new ByteArrayOutputStream();
			_baBufferArray = null;
			_lLastFrameMillis = 0;
			_iBufferIndex = 0;
		}

		/**
		 * Refills only when no part exists or every byte of the current one has been read, and
		 * otherwise returns true at once. A cache time of 0, or one equal to the last frame sent,
		 * means there is no new frame; with bWait false it then returns false without waiting.
		 */
		boolean fetchFrameIfNeeded(boolean bWait) {
			boolean bRet = true;
			if( _baBufferArray == null || _iBufferIndex >= _baBufferArray.length ) {
				_baBuffer.reset();
				_baBufferArray = null;
				_iBufferIndex = 0;

				//wait until we get a new frame, then get it
				long lLastBitmapTime = LastBitmapCache.getLastBitmapTime(_strUrlRoot);
				boolean bBreakLoop = false;
				// On the first call _lLastFrameMillis is 0, so any frame already cached is sent at
				// once without waiting.
				if( lLastBitmapTime == 0 || lLastBitmapTime == _lLastFrameMillis ) {
					if( bWait ) {
						try {
							long lStartMillis = System.currentTimeMillis();
							while( true ) {
								// Polls each second and stops on a new time, after
								// WAIT_FOR_FRAME_MILLIS, or on interrupt; only the first case sets
								// bBreakLoop.
								Thread.sleep(1000);
								lLastBitmapTime = LastBitmapCache.getLastBitmapTime(_strUrlRoot);
								if( lLastBitmapTime != 0 && lLastBitmapTime != _lLastFrameMillis ) {
									bBreakLoop = true;
									break;
								}
								if( System.currentTimeMillis() - lStartMillis >= WAIT_FOR_FRAME_MILLIS )
									break;
								if( Thread.interrupted() )
									break;
							}
						} catch(InterruptedException ex) {
						}
					}
				} else
					bBreakLoop = true;

				if( bBreakLoop ) {
					Bitmap bmp = LastBitmapCache.getLastBitmap(_strUrlRoot);
					if( bmp != null ) {
						// The time is recorded only when a bitmap is present, so a missing bitmap
						// is looked for again on the next call.
						_lLastFrameMillis = lLastBitmapTime;
						try {
							// Header, JPEG and a closing CRLF form one part. The header is 68
							// bytes, and its length digits start at byte 30, which is 14 bytes of
							// boundary line plus 16 of field name.
							String strBoundary = "--myboundary\r\nContent-Length: 12345678\r\nContent-Type: image/jpeg\r\n\r\n";
							byte[] baBoundary = strBoundary.getBytes();
							_baBuffer.write(baBoundary);
							bmp.compress(Bitmap.CompressFormat.JPEG, StreamLastFrame.FRAME_COMPRESSION, _baBuffer);
							_baBuffer.write("\r\n".getBytes());
							_baBufferArray = _baBuffer.toByteArray();

							//modify content-length
							String strContentLength = StringUtils.toStringMinDecimalPlaces((_baBufferArray.length - baBoundary.length - 2), 8);
							byte[] baContentLength = strContentLength.getBytes();
							System.arraycopy(baContentLength, 0, _baBufferArray, 30, baContentLength.length);
						} catch( Exception ex ) {
							Log.e(StreamLastFrameMjpeg.class.getSimpleName(), "stream exception", ex);
						}
					}
				}
			}
			// A false result becomes -1 in read and 0 in available.
			if( _baBufferArray == null || _baBufferArray.length <= 0 )
				bRet = false;
			return bRet;
		}

		/**
		 * Never blocks: it encodes a new frame only if one is already cached, and otherwise
		 * reports 0.
		 */
		@Override public int available() throws IOException {
			if( !fetchFrameIfNeeded(false) )
				return 0;
			return _baBufferArray.length - _iBufferIndex;
		}

		@Override public int read() throws IOException {
			if( !fetchFrameIfNeeded(true) )
				return -1;
			return _baBufferArray[_iBufferIndex++] & 0xff;
		}

		@Override public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			if( !fetchFrameIfNeeded(true) )
				return -1;
			// Copies at most the rest of the current part, so a single call never spans two
			// frames.
			if( byteCount > _baBufferArray.length - _iBufferIndex )
				byteCount = _baBufferArray.length - _iBufferIndex;
			System.arraycopy(_baBufferArray, _iBufferIndex, buffer, byteOffset, byteCount);
			_iBufferIndex += byteCount;
			return byteCount;
		}

		@Override public void close() throws IOException {
			CloseUtils.close(_baBuffer);
			_baBuffer = null;
			_baBufferArray = null;
		}
	}

	@Override public NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo info) {
		if( CgiAuthUtils.getAuthUser(info).getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel() ) {
			NanoHTTPD.Response r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, 
							"text/html", "");
			CgiAuthUtils.addHeaderRequestAuth(r);
			return r;
		}

		Context ctx = IpCamWebServerSingleton.getApplicationContext();
		// Without the upgrade, the response is the upgrade message string instead of a stream.
		if( !UpgradeUtils.isUpgraded(ctx) ) {
			NanoHTTPD.Response r = new NanoHTTPD.Response(ctx.getString(R.string.determine_type_upgrade));
			return r;
		}
		int iId = StringUtils.toint(info.parms.get("id"), -1);
		NanoHTTPD.Response r = null;
		String strError = null;
		CameraRow cr = null;
		// Unlike the single-frame handler there is no enabledIndex choice; id wins over name.
		if( iId < 0 ) {
			String strFind = info.parms.get("name");
			if( StringUtils.isEmpty(strFind) ) {
				strError = "camera name or id is required";
			} else {
				cr = StreamLastFrame.getCameraRowByNameFromCacheFirst(ctx, strFind);
				if( cr != null )
					iId = cr._id;
			}
		} else {
			cr = StreamLastFrame.getCameraRowByIdFromCacheFirst(ctx, iId);
		}

		String strUrlRoot = null;
		if( strError == null ) {
			if( cr == null )
				strError = "camera not found";
			else if( !Boolean.valueOf(cr.enabled) )
				strError = "camera not enabled";
		}
		if( strError == null ) {
			CameraInterface ci = CameraFactory.getSingleton().
									createCamera(ctx, cr.type,
												  cr.url, cr.username, cr.password,
												  cr.camInstance);
			if( ci == null )
				strError = "failed to create camera";
			else
				strUrlRoot = ci.getUrlRoot();
		}

		if( strError == null ) {
			InputStream is = new VideoFrameBuffer(strUrlRoot);
			r = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, 
								"multipart/x-mixed-replace; boundary=myboundary",
							    is);
			// The response is marked as streaming because VideoFrameBuffer has no fixed length or
			// end.
			r.setIsStreaming(true);
		} else
			r = new NanoHTTPD.Response(strError);
		return r;
	} //serve
}
